package app.game.model;

import javax.microedition.lcdui.Font;

/**
 * Wrapping uses maxWidth. availWidth is only kept in wrapWidth.
 */
public class LabeledText extends WrappedText {
	public String subtitle;
	public byte align;
	public String caption;
	
	public LabeledText(String text, String caption, String subtitle, byte align, int maxWidth, Font font, int availWidth) {
		super(text, maxWidth, font, availWidth);
		
		this.subtitle = subtitle;
		this.align = align;
		this.caption = caption;
	}
}
