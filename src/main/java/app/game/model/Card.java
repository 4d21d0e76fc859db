package app.game.model;

/**
 * Card data: suit byte, display name and online count, stored without checks.
 */
public class Card {
	public byte suit;
	public String name;
	public int onlineCount;
	
	public Card(byte suit, String name, int onlineCount) {
		this.suit = suit;
		this.name = name;
		this.onlineCount = onlineCount;
	}
}
