package app.game.model;

import javax.microedition.lcdui.Font;

/**
 * id is the field UniqueStack compares to reject duplicates. Note that font comes last in this
 * constructor.
 */
public class DetailedText extends LabeledText {
	public String id;
	
	public DetailedText(String text, String time, String sender, byte head, int color, String id, int maxWidth, Font font) {
		super(text, time, sender, head, maxWidth, font, color);
		
		this.id = id;
	}
}
