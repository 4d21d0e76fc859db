package app.game.model;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import ui.draw.GraphicsUtils;

public class WrappedText {
	public String text;
	public Vector lines = null;
	public int color;
	
	/**
	 * lines are wrapped once here at maxWidth. A later change to text does not rewrap
	 * them.
	 */
	public WrappedText(String rawText, int maxWidth, Font font, int color) {
		this.text = rawText;
		this.color = color;
		
		lines =GraphicsUtils.wrapText(text, maxWidth, font);
	}
}
