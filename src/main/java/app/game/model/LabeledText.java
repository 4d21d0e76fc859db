/*
 * Extends WrappedText with sender, head and time. The super call runs first, so lines are already
 * wrapped when these fields are set.
 */
package app.game.model;

import javax.microedition.lcdui.Font;

/**
 * Wrapping uses maxWidth. color is only kept.
 */
public class LabeledText extends WrappedText {
	public String sender;
	public byte head;
	public String time;
	
	public LabeledText(String text, String time, String sender, byte head, int maxWidth, Font font, int color) {
		super(text, maxWidth, font, color);
		
		this.sender = sender;
		this.head = head;
		this.time = time;
	}
}
