package app.game.model;

/**
 * Card data: suit byte, display name and numeric value, stored without checks.
 */
public class Card {
	public byte suit;
	public String name;
	public int value;
	
	public Card(byte suit, String name, int value) {
		this.suit = suit;
		this.name = name;
		this.value = value;
	}
}
