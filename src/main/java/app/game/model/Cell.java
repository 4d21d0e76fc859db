package app.game.model;

public class Cell {
	public String key;
	public byte kind; // 类型
	public byte row; // 行号，有些涉及
	public byte status; // 状态，又些涉及
	public int index; // 位置号，有些涉及
	public byte group; // 分组号 
	public int weight; // 权重，有些涉及
	public int height; // 高度，游戏offset用到
	public int depth; // 深度，游戏offset用到
	
	public boolean active = false; // 显示标识
	
	/**
	 * row, index, group, weight, height and depth stay 0, and the cell starts inactive.
	 */
	public Cell () {
		key = "";
		kind = (byte)0;
		status = (byte)0;
	}
	
	/**
	 * weight, height and depth are not set here, so they stay 0.
	 */
	public Cell (String key, byte kind, byte row, byte status, int index, byte group, boolean actived) {
		this.key = key;
		this.kind = kind;
		this.status = status;
		this.row = row;
		this.index = index;
		this.group = group;
		this.active = actived;
	}
}
