/*
 * Shared game state kept in public static fields, with no methods: screen and layout sizes, server
 * address and gateway, timing values, login name, password and session id, menu and scroll
 * positions, text buffers, work queues and loaded images. Code reads and writes these fields
 * directly, so a value set in one place is seen everywhere, and nothing orders or guards that
 * access. Several fields start null, such as session, uniqueStack, titles and every image, and
 * hold nothing until they are assigned.
 */
package app.game;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import app.game.model.Cell;
import app.game.model.TitledText;

public class GameConfig {
	
	// 其他
	public static int screenWidth = 208;
	/**
	 * The default screen is 208 by 176 pixels. maxWidth below is two pixels narrower than
	 * screenWidth.
	 */
	public static int screenHeight = 176;
	// 状态机y起点
	public static int baseY = 100;
	
	// 签名表情
	public static String[] emojiCodes = {"/:0", "/:1", "/:2", "/:3", "/:4", "/:5", "/:6", "/:7", "/:8", "/:9"};
	
	public static String[] tabNames = {"a" + "a", "b" + "b", "\u4F60\u5988" + "B",};
	
	/**
	 * Nine colors packed as 0xRRGGBB, with no alpha byte.
	 */
	public static int[] colorPalette = {
        0xf7091f, 0xe617d0, 0x7411c0, 0x1c2da5,
        0x3d99a7, 0x35bb64, 0x73ce23, 0xcecc23,
        0xdd713d
    };
	
	
	public static int rowHeight = 50;
	public static int columnCount = 10;
	public static int gridWidth = 10;
	public static int gridHeight = 10;
	
	/**
	 * GameSession uses this as the size of its history array. Once that array is full, addHistory
	 * shifts out the oldest entry, so at most 50 entries are kept.
	 */
	public static int historyLimit = 50;
	
	/**
	 * 60 * 1000 = 60000 milliseconds, one minute, computed as an int and then widened to long.
	 */
	public static long refreshIntervalMs = 60 * 1000;
	
	// 分页
	public static int pageSize = 20;
	
	// 接口
	public static String serverUrl = "http://game.example:8888/gserver/";
	// 网关, GameMidlet sets it from the JAD's Gateway-Host
	public static String gateway = "10.0.0.172:80";
	
	// 客户端版本
	public static String clientVersion = "0.2.0";
	
	// 全局模型数据
	public static byte defaultLevel = (byte)4, chatHistorySize = (byte)10, roomRefreshTicks = (byte)55, pollInterval = (byte)60, chatRefreshTicks = (byte)30, rankRefreshTicks = (byte)70;
	public static byte sendInterval = (byte)30; // 心跳间隔
	/**
	 * One shared generator, created when the class loads.
	 */
	public static Random random = new Random();
	public static String pendingText = "";
	public static byte phase; // 阶段标识
	public static Font defaultFont; // 默认字体
	public static String bugleText = null;
	public static int selectedIndex = 0;
	public static int scrollOffset = 0;
	public static int maxWidth = 206;
	/**
	 * Starts at -1, which is not a valid array index.
	 */
	public static byte selectedSlot = -1; // 面板
	public static String responseCode ="";
	public static String responseText = "";
	public static String hint = "";
	public static byte alertNextSlot = (byte)-1;
	public static byte mode = (byte)2; // 选游戏模式
	public static String message = null; // 登陆时服务器的消息, null when none came
	public static String title = "";
	public static byte roomIndex = (byte)-1;
	public static int currentColumn = -1;
	public static String caption = ""; // 总标题
	public static String pendingChat = "";
	public static String footer = ""; // 页脚
	public static Vector pendingBatches = new Vector<>();
	public static Vector cache = new Vector<>();
	public static Vector queue = new Vector<>();
	public static byte defaultTypeId = (byte)28, gameResult = (byte)0, lastType = (byte)-1;
	public static boolean onlineMode = true;
	public static boolean gameStartPending = false; // 开局
	public static TitledText[] titles = null; // 字幕
	/**
	 * lineIndex starts at 0 and maxRows at 10, the same value as columnCount, gridWidth and
	 * gridHeight.
	 */
	public static int maxRows = 10, lineIndex = 0;
	/**
	 * Starts null, so code that dereferences it needs it assigned first.
	 */
	public static GameSession session = null;
	public static UniqueStack uniqueStack = null;
	public static String userName = "";
	public static String password = "";
	public static String sessionId = "";
	public static int wealthRank, levelRank;
	public static Cell defaultCell = new Cell();
	public static String[] playerInfoLines = null; // 自己的资料, 轮流显示
	public static String lastText = ""; // 上一次的
	public static byte lastState = (byte)0; // 上一次状态
	public static boolean isFirstRun = true;
	public static long lastTimestamp = 0;
	public static boolean isOnline = false;
	public static byte[] payload = null;
	public static byte retryCount = (byte)2;
	public static boolean playerMovesFirst = false;
	public static boolean isBusy = false;
	public static byte overlaySelection = (byte)0;
	public static String[] pendingLabels = null;
	public static boolean chatReady = false; // 聊天记录已排好
	public static String loadingTitle = "请稍候。。。"; // 等待页标题
	
	// 游戏资源
	public static Image iconSheet; // 图标
	/**
	 * Like iconSheet, every image field here starts null until it is assigned.
	 */
	public static Image backgroundImage; // 白色
	public static Image cardImage; // 扑克背面
	public static Image buttonImage;
	public static Image bannerImage;
	public static Image logoImage;
	public static Image arrowImage; // 方向
	public static Image cursorImage;
	public static Image shadowImage;
	public static Image frameImage; // 边框
	public static Image overlayImage;
	public static Image splashImage;
}
