package app.game.model;

public class Position {
	public byte rowIndex, layer;
	public int column;

	/**
	 * Arguments come as row, column, layer, which is not the field declaration order.
	 */
	public Position(byte row, int col, byte layer) {
		this.rowIndex = row;
		this.column = col;
		this.layer = layer;
	}
}
