package app.game.model;

import javax.microedition.lcdui.Font;

/**
 * detail is the field UniqueStack compares to reject duplicates. Note that font comes last in this
 * constructor.
 */
public class DetailedText extends LabeledText {
	public String detail;
	
	public DetailedText(String text, String caption, String subtitle, byte align, int maxWidth, String detail, int availWidth, Font font) {
		// the two width arguments are handed to the parent in swapped positions
		super(text, caption, subtitle, align, availWidth, font, maxWidth);
		
		this.detail = detail;
	}
}
