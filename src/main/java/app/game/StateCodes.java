package app.game;

/**
 * Byte codes for the main flow and menu states. The values are not contiguous: 8 is followed by
 * 17.
 */
public interface StateCodes {
	
	// 主流程状态
	// 主页
	byte CODE_0 = (byte)0;
	// 启动
	byte CODE_1 = (byte)1;
	// 游戏中
	byte CODE_2 = (byte)2;
	// 游戏结束
	byte CODE_3 = (byte)3;
	// 已停止
	byte CODE_4 = (byte)4;
	// 关于
	byte CODE_5 = (byte)5;
	// 说明
	byte CODE_6 = (byte)6;
	// 选游戏
	byte CODE_7 = (byte)7;
	// 设定
	byte CODE_8 = (byte)8;
	// 上线
	byte CODE_17 = (byte)17;
	// 下线
	byte CODE_18 = (byte)18;
	// 墙纸
	byte CODE_19 = (byte)19;
	// 屏幕
	byte CODE_20 = (byte)20;
	// 主题
	byte CODE_21 = (byte)21;
	// 夜间
	byte CODE_22 = (byte)22;
	// 激活
	byte CODE_23 = (byte)23;
	// 账户
	byte CODE_24 = (byte)24;
	// 提示项
	byte CODE_25 = (byte)25;
	// 联机
	byte CODE_26 = (byte)26;
	// 单机
	byte CODE_27 = (byte)27;
	// 滚动
	byte CODE_28 = (byte)28;
	// 网络
	byte CODE_29 = (byte)29;
	
}
