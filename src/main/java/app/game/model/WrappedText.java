package app.game.model;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import ui.draw.GraphicsUtils;

public class WrappedText {
	public String text;
	public Vector lines = null;
	public int wrapWidth;
	
	/**
	 * lines are wrapped once here at maxWidth. A later change to text or wrapWidth does not rewrap
	 * them.
	 */
	public WrappedText(String rawText, int maxWidth, Font font, int availWidth) {
		this.text = rawText;
		this.wrapWidth = availWidth;
		
		lines =GraphicsUtils.wrapText(text, maxWidth, font);
	}
}
