package app.game.model;

public class Position {
	public byte number, layer;
	public int playerCount;

	/**
	 * Arguments come as number, playerCount, layer, which is not the field declaration order.
	 */
	public Position(byte number, int playerCount, byte layer) {
		this.number = number;
		this.playerCount = playerCount;
		this.layer = layer;
	}
}
