package app.game.model;

import javax.microedition.lcdui.Font;

public class TitledText extends WrappedText {
	public String titleText;
	public String description;
	
	/**
	 * x is used as the wrapping width. color is only stored. headerText becomes titleText and
	 * leftText becomes description.
	 */
	public TitledText(String text, String headerText, String leftText, int x, Font font, int color) {
		super(text, x, font, color);
		
		this.titleText = headerText;
		this.description = leftText;
		
	}
}
