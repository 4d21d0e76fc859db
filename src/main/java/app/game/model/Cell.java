package app.game.model;

public class Cell {
	public String nickname;
	public byte gender; // 性别
	public byte level; // 级别
	public byte head; // 头像
	public int score; // 分数
	public byte group; // 分组号 
	public int wins; // 胜局数
	public int games; // 总游戏局数
	public int gold; // 金币
	
	public boolean handRaised = false; // 举手
	
	/**
	 * level, score, group, wins, games and gold stay 0, and the hand starts down.
	 */
	public Cell () {
		nickname = "";
		gender = (byte)0;
		head = (byte)0;
	}
	
	/**
	 * wins, games and gold are not set here, so they stay 0.
	 */
	public Cell (String nickname, byte gender, byte level, byte head, int score, byte group, boolean handRaised) {
		this.nickname = nickname;
		this.gender = gender;
		this.head = head;
		this.level = level;
		this.score = score;
		this.group = group;
		this.handRaised = handRaised;
	}
}
