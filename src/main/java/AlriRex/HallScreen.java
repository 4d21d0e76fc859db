/*
 * Runs every hall phase of the game from one shared view: enter, leave, onTick, render and onKey
 * each switch on GameConfig.phase and forward to that phase's init, release, tick, draw and key
 * methods. Most in-hall phases draw the frame from drawMainHallView and share its strip of eight
 * icons, whose keys go through handleStripKey. Each tick, processServerCodes and the phase's own
 * checks consume GameConfig.responseCode. Screens send requests through controller.connection and
 * ask for the next phase by writing GameConfig.selectedSlot, often slot 7, the waiting screen
 * whose tick maps the reply code onward. Many fields are reused across phases, so each init resets
 * the ones its phase reads.
 */
package AlriRex;

import app.game.GameConfig;
import app.game.HistoryStack;
import app.game.model.LabeledText;
import app.game.model.StringTriple;
import app.game.model.TitledText;
import ui.draw.GraphicsUtils;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen for the hall phases, chosen by GameConfig.phase: main menu, head selection, server list,
 * room list, rooms, seats, rankings, chat and lobby. Images for a phase are loaded in enter
 * and dropped in leave.
 */
public class HallScreen implements GameView
{
	/**
	 * Shared instance built lazily by getInstance.
	 */
	static HallScreen instance = null;
	GameCanvas controller;
	/**
	 * Cursor reused by nearly every phase with its own meaning: main-menu row, head index, game
	 * row, room, seat, rank page, or the top line of a hint, notice or chat history. Each phase's
	 * init resets it.
	 */
	int selectedIndex = 0;
	/**
	 * True while the eight-icon strip has the keys. It is set when controller.handleKey returns
	 * true, and cleared by key -7 in handleStripKey or after the message form opens.
	 */
	boolean inSubMenu = false;
	/**
	 * Arrow flash flags set by a strip key. processServerCodes clears them on the next tick, so
	 * the highlighted arrow shows for about one frame.
	 */
	boolean leftArrowActive = false;
	boolean rightArrowActive = false;
	/**
	 * Label of the strip icon under cursorIndex, refreshed from getLobbyName after each strip key.
	 */
	String statusText = "";
	/**
	 * Wraps after 1000. It times the announcement rotation (every 9th tick) and the blink of the
	 * centre icon in drawMainHallView (even against odd ticks).
	 */
	int tickCounter = 0;
	/**
	 * Strip icon 0..7. Each init points it at its own phase's icon: 0 for room list and rooms, 1
	 * lobby, 2 chat, 3 ranks, 7 seats.
	 */
	byte cursorIndex = 0;
	String messageText = "";
	/**
	 * Counts ticks while messageText is shown. processServerCodes clears the banner when the count
	 * passes 3, so a banner lasts four ticks.
	 */
	byte messageTimer = 0;
	/**
	 * 0 at rest, 1 after a move to the right, 2 after a move to the left. slideOffset counts the
	 * frames of that move.
	 */
	byte slideState = 0;
	byte slideOffset = 0;
	/**
	 * Palette index and playerInfoLines index of the rotating announcement in the bottom ticker.
	 */
	byte announceColor = 0;
	byte announceIndex = 0;
	boolean toggleFlag = false;
	/**
	 * Copied from GameConfig.mode by initChat and reset to 0 by initChatCommon.
	 */
	int mode = 0;
	/**
	 * Chat history read by drawChatHistory and tickChatScroll. initChatCommon sets it to null, and
	 * only initChat assigns it.
	 */
	HistoryStack pageData;
	/**
	 * Cumulative wrapped-line counts per entry of pageData, built by computeRowEnds. While it is
	 * null the history loop draws nothing.
	 */
	public int[] rowEnds = null;
	Image emotionImage, mainMenuImage, logoImage, menuSelectImage, menuTextImage, serverInfoImage;
	/**
	 * Pending scroll from a key: 1 forward, 2 back, 0 none. tickChatScroll applies it and clears
	 * it.
	 */
	byte scrollRequest = 0;
	byte extraState = 0;
	/**
	 * GameConfig.hint wrapped to 140 px for the hint phase 13.
	 */
	Vector chatLines;
	/**
	 * Per-phase timer. It wraps after 1000 in the main menu and after 44 for the waiting-screen
	 * bar, and counts ticks toward server refreshes in rooms, ranks and chat.
	 */
	int animTimer = 0;
	String roomNotice = "";
	/**
	 * Wrapped notice lines on the waiting screen. They also bound that screen's selectedIndex.
	 */
	public Vector listItems = null;
	String noticeTitle = "";
	String noticeAuthor = "";
	Image arrowImage, bgImage1, bgImage2, serverBottomImage, serverTopImage, titleImage, buttonImage, handImage, serverIconImage;
	/**
	 * Flips 0/1 on each server-list tick to shift the hand pointer by 5 px.
	 */
	byte blinkPhase = 0;
	/**
	 * Server shown in the middle of the carousel. It wraps over session.servers in both
	 * directions.
	 */
	byte serverIndex = 0;
	/**
	 * Marquee text at the bottom of the server list. chatPos is how many characters are revealed
	 * and chatScroll its pixel offset, both advanced by advanceServerMarquee.
	 */
	String chatInput = null;
	int chatPos = 0;
	int chatScroll = 0;
	/**
	 * Pixel limit for that marquee: once chatScroll passes it, chatPos steps past the end and the
	 * marquee restarts.
	 */
	final int chatWidthMax = 206;
	Image roomImage, arrowDownImage = null;
	/**
	 * Flips 0/1 to bob the pointing hand by 5 px. It is held at 0 while the strip is open.
	 */
	byte handFrame = 0;
	/**
	 * GameConfig.lastType as it was when the phase began, saved before lastType is overwritten
	 * with this phase. It is passed to controller.handleKey for the overlay menu.
	 */
	byte previousState;
	Image deskImage, raiseHandsImage, iconImage;
	/**
	 * Local seat state: seated, hand raised, and a request in flight. While seatBusy is set, every
	 * seat key is ignored until a reply code clears it.
	 */
	public boolean hasSeatedPlayer = false;
	public boolean handRaised = false;
	public boolean seatBusy = false;
	// The seat held before a sit request; a taken seat (05) gives it back to currentColumn.
	int heldColumn = -1;
	/**
	 * While open, the seat menu takes the keys. menuChoice counts from the top of the drawn menu,
	 * so it indexes menuItems from the end.
	 */
	boolean seatMenuOpen = false;
	byte menuChoice = 0;
	String[] menuItems = null;
	/**
	 * Name and level of the seat under the cursor, or null for an empty seat. It is scrolled by
	 * advanceSeatText using textPos and textScroll.
	 */
	String seatInfo = null;
	private int textPos = 0;
	private int textScroll = 0;
	/**
	 * Scroll limit of the seat text, 70 px, matching the 68 px text area drawn in drawSeat.
	 */
	final int textMaxWidth = 70;
	/**
	 * Counts ticks between seat polls while no request is pending. Each tick that a request is
	 * pending resets it to 0.
	 */
	int busyTimer = 0;
	/**
	 * Frame 0..14 of the waiting panel drawn while seatBusy is set.
	 */
	int busyFrame = 0;
	String busyText = "";
	Image rankTitleImage, rankSelectImage, rankStarImage, rankText1Image, rankText2Image, rankArrowImage;

	/**
	 * Keeps the controller used for the connection, forms and the overlay menu.
	 */
	public HallScreen(GameCanvas controller)
	{
		this.controller = controller;
	}

	/**
	 * Returns the shared screen, building it with display on the first call. Later calls ignore
	 * their argument.
	 */
	public static HallScreen getInstance(GameCanvas display)
	{
		if (instance == null)
		{
			instance = new HallScreen(display);
		}
		return instance;
	}

	/**
	 * Releases what enter loaded for the current GameConfig.phase, and each case pairs with
	 * the same case there. Phase 19 has nothing to release.
	 */
	public void leave()
	{
		switch (GameConfig.phase)
		{
			case 19:
				noop();
				break;
			case 1:
				releaseMainMenuImages();
				break;
			case 13:
				releaseHintText();
				break;
			case 2:
				releaseServerList();
				break;
			case 15:
				releaseRank();
				break;
			case 6:
				releaseSeat();
				break;
			case 9:
				releaseLobby();
				break;
			case 17:
				releaseSecondRankView();
				break;
			case 16:
				releaseRankView();
				break;
			case 5:
				releaseRoom();
				break;
			case 7:
				leaveRoomList();
				break;
			case 8:
				releaseChat();
				break;
			default:
				break;
		}
	}

	/**
	 * Loads images and resets state for the phase now in GameConfig.phase. Phase values with no
	 * case here, such as 3, load nothing.
	 */
	public void enter()
	{
		switch (GameConfig.phase)
		{
			case 19:
				loadRegisterImages();
				break;
			case 1:
				loadMainMenuImages();
				break;
			case 13:
				initHintText();
				break;
			case 2:
				initServerList();
				break;
			case 15:
				initRank();
				break;
			case 6:
				initSeat();
				break;
			case 9:
				initLobbyState();
				break;
			case 17:
				initSecondRankView();
				break;
			case 16:
				initRankView();
				break;
			case 5:
				initRoom();
				break;
			case 7:
				enterRoomList();
				break;
			case 8:
				initChat();
				break;
			default:
				break;
		}
	}

	/**
	 * Runs one tick of the current phase. Phase 1 only cycles animTimer, and phases 13 and 19 have
	 * no tick work, so no server code is consumed while they are shown.
	 */
	public void onTick()
	{
		switch (GameConfig.phase)
		{
			case 1:
				animTimer++;
				if (animTimer > 1000)
				{
					animTimer = 0;
				}
				break;
			case 2:
				tickServerList();
				break;
			case 15:
				tickRankWait();
				break;
			case 6:
				tickSeat();
				break;
			case 7:
				tickRoomList();
				break;
			case 9:
				tickLobby();
				break;
			case 16:
				tickRankView();
				break;
			case 17:
				tickSecondRankView();
				break;
			case 5:
				tickRoom();
				break;
			case 8:
				tickChat();
				break;
			default:
				break;
		}
	}

	/**
	 * Phase 3 has no images of its own and only draws a centred loading banner.
	 */
	public void render(Graphics g)
	{
		switch (GameConfig.phase)
		{
			case 1:
				drawMainMenu(g);
				break;
			case 13:
				drawHintText(g);
				break;
			case 2:
				drawServerList(g);
				break;
			case 15:
				drawRankSelect(g);
				break;
			case 6:
				drawSeat(g);
				break;
			case 16:
				drawRankFull(g);
				break;
			case 17:
				drawSecondRankView(g);
				break;
			case 5:
				drawRoom(g);
				break;
			case 8:
				drawChat(g);
				break;
			case 19:
				drawRegister(g);
				break;
			case 7:
				drawRoomList(g);
				break;
			case 9:
				drawLobby(g);
				break;
			case 3:
				GraphicsUtils.drawCenteredBanner(g, "正在装载资源");
				break;
			default:
				break;
		}
	}

	/**
	 * Forwards a raw key code to the current phase. Phase 3 and unknown phases drop it.
	 */
	public void onKey(int k)
	{
		switch (GameConfig.phase)
		{
			case 19:
				handleAvatarKey(k);
				break;
			case 1:
				handleMainMenuKey(k);
				break;
			case 13:
				handleHintKey(k);
				break;
			case 2:
				handleServerKey(k);
				break;
			case 15:
				handleRankKey(k);
				break;
			case 6:
				handleSeatSelectKey(k);
				break;
			case 16:
				handleRankViewKey(k);
				break;
			case 17:
				handleSecondRankKey(k);
				break;
			case 5:
				handleRoomKey(k);
				break;
			case 8:
				handleChatKey(k);
				break;
			case 7:
				handleRoomListKey(k);
				break;
			case 9:
				handleLobbyKey(k);
				break;
			default:
				break;
		}
	}

	/**
	 * Key releases are ignored in every phase.
	 */
	public void onKeyReleased(int k)
	{
	}

	/**
	 * Shared setup for phases that draw drawMainHallView. It resets the strip, slide and banner
	 * state and loads the hall images that view reads from GameConfig. statusText is taken for
	 * cursorIndex 0 here, and callers that change cursorIndex afterwards keep that label until the
	 * next strip key.
	 */
	private void resetScreenState()
	{
		inSubMenu = false;
		leftArrowActive = false;
		rightArrowActive = false;
		statusText = "";
		tickCounter = 0;
		cursorIndex = 0;
		messageText = "";
		messageTimer = 0;
		slideState = 0;
		slideOffset = 0;
		announceColor = 0;
		announceIndex = 0;
		GameConfig.iconSheet = GraphicsUtils.loadImage(GameConfig.iconSheet, "/res/pic/hall/hallbackground1.png");
		GameConfig.backgroundImage = GraphicsUtils.loadImage(GameConfig.backgroundImage, "/res/pic/hall/hallbackground2.png");
		GameConfig.cardImage = GraphicsUtils.loadImage(GameConfig.cardImage, "/res/pic/hall/messagebox.png");
		GameConfig.buttonImage = GraphicsUtils.loadImage(GameConfig.buttonImage, "/res/pic/hall/textboxtop.png");
		GameConfig.bannerImage = GraphicsUtils.loadImage(GameConfig.bannerImage, "/res/pic/hall/button.png");
		GameConfig.logoImage = GraphicsUtils.loadImage(GameConfig.logoImage, "/res/pic/hall/menuiconbig.png");
		GameConfig.arrowImage = GraphicsUtils.loadImage(GameConfig.arrowImage, "/res/pic/hall/menuiconsmall.png");
		GameConfig.cursorImage = GraphicsUtils.loadImage(GameConfig.cursorImage, "/res/pic/hall/lrarrow.png");
		GameConfig.shadowImage = GraphicsUtils.loadImage(GameConfig.shadowImage, "/res/pic/hall/lrarrowgreen.png");
		GameConfig.frameImage = GraphicsUtils.loadImage(GameConfig.frameImage, "/res/pic/hall/head.png");
		GameConfig.overlayImage = GraphicsUtils.loadImage(GameConfig.overlayImage, "/res/pic/hall/bugle.png");
		statusText = getLobbyName(cursorIndex);
	}

	/**
	 * Does nothing. Several release methods call it as their last step.
	 */
	private void onLeave()
	{
	}

	/**
	 * Per-tick work shared by the hall phases: forced-logout codes, the bugle line, announcement
	 * rotation, arrow flashes, slides and timed messages. A code is consumed by setting responseCode to
	 * "-1".
	 */
	private void processServerCodes()
	{
		// Codes 02 and 07 end the tick at once. They request the hint screen, slot 13, with
		// alertNextSlot 1, so dismissing the hint leads to slot 1.
		if (GameConfig.responseCode.equals("02"))
		{
			GameConfig.responseCode = "-1";
			GameConfig.hint = "您已经掉线,请重新登陆!";
			GameConfig.alertNextSlot = 1;
			GameConfig.selectedSlot = 13;
			return;
		}
		// L10 only sets a banner, and the rest of the tick still runs.
		if (GameConfig.responseCode.equals("L10"))
		{
			GameConfig.responseCode = "-1";
			messageText = "大喇叭消息发送成功";
		}
		else if (GameConfig.responseCode.equals("07"))
		{
			GameConfig.responseCode = "-1";
			GameConfig.hint = "您已经在另一台手机上登陆,所以被迫下线!";
			GameConfig.alertNextSlot = 1;
			GameConfig.selectedSlot = 13;
			return;
		}
		// Only one bugle message is shown at a time. The next one is taken from the session only
		// after clearTyping has cleared bugleText.
		if (GameConfig.bugleText != null)
		{
			typeText(GameConfig.bugleText);
		}
		else if (GameConfig.session != null)
		{
			// The oldest unshown entry is formatted but left in the session. clearTyping removes
			// the session's first entry once the text has been fully shown.
			StringTriple data = GameConfig.session.peekHistory();
			if (data != null)
			{
				GameConfig.bugleText = formatBugle(data);
			}
		}
		// tickCounter runs here, so announcement timing and the icon blink advance only in phases
		// whose tick calls this method.
		tickCounter++;
		if (tickCounter > 1000)
		{
			tickCounter = 0;
		}
		if (GameConfig.playerInfoLines != null)
		{
			// Every 9th tick the ticker moves to the next playerInfoLines line and picks a random
			// palette colour. With 3 lines it shows 0, 1, 2, 0 and so on, each for 9 ticks.
			if (tickCounter % 9 == 0)
			{
				announceIndex++;
				if (announceIndex >= GameConfig.playerInfoLines.length)
				{
					announceIndex = 0;
				}
				announceColor = (byte) GraphicsUtils.randomInt(GameConfig.random, GameConfig.colorPalette.length);
			}
		}
		// The flags were set by a key since the last tick, so clearing them here limits the arrow
		// flash to one drawn frame.
		if (leftArrowActive)
		{
			leftArrowActive = false;
		}
		if (rightArrowActive)
		{
			rightArrowActive = false;
		}
		// A slide runs while slideOffset counts 1..5; the sixth increment ends it. handleStripKey
		// ignores keys until then.
		if (slideState != 0)
		{
			slideOffset++;
			if (slideOffset > 5)
			{
				stopSlide();
			}
		}
		// The banner counter only runs while there is text. It is zeroed when the banner clears,
		// so the next banner again gets four ticks.
		if (messageText != "")
		{
			messageTimer++;
			if (messageTimer > 3)
			{
				messageTimer = 0;
				messageText = "";
			}
		}
	}

	/**
	 * Draws the frame shared by the waiting screen, rooms, seats, ranks, chat and lobby: the tiled
	 * background, the top and bottom bars, two soft-key buttons, the strip of icons around
	 * cursorIndex with its arrows, the player's head and the bottom ticker. It reads the
	 * GameConfig images that resetScreenState loads. Horizontal positions are computed from
	 * GameConfig.screenHeight and vertical ones from GameConfig.screenWidth.
	 */
	private void drawMainHallView(Graphics g)
	{
		GraphicsUtils.drawTiledBackground(g, GameConfig.iconSheet, GameConfig.backgroundImage);
		g.drawImage(GameConfig.cardImage, 0, GameConfig.screenWidth - GameConfig.cardImage.getHeight(), 0);
		g.drawImage(GameConfig.buttonImage, 0, 0, 0);
		// bannerImage holds two 38x16 buttons side by side. Tile 0 is drawn at the lower left and
		// tile 1 at the lower right.
		GraphicsUtils.drawImageTile(g, GameConfig.bannerImage, 0, GameConfig.screenWidth - 16, 38, 16, 0);
		GraphicsUtils.drawImageTile(g, GameConfig.bannerImage, GameConfig.screenHeight - 38, GameConfig.screenWidth - 16, 38, 16, 1);
		// With the strip open and no slide running, the centre icon alternates between the large
		// 26 px frame on even ticks and the small 16 px one on odd ticks.
		if (inSubMenu)
		{
			if (slideState == 0)
			{
				if (tickCounter % 2 == 0)
				{
					// One frame is taken as an eighth of the sheet width, and
					// cursorIndex picks the frame. The x is (screenHeight - frameWidth) >> 1.
					GraphicsUtils.drawImageTile(g, GameConfig.logoImage, GameConfig.screenHeight - (GameConfig.logoImage.getWidth() / 8) >> 1,
							GameConfig.screenWidth - 28, 26, 26, cursorIndex);
				}
				else
				{
					GraphicsUtils.drawImageTile(g, GameConfig.arrowImage, GameConfig.screenHeight - 16 >> 1, GameConfig.screenWidth - 23, 16, 16, cursorIndex);
				}
			}
			else if (slideState == 1)
			{
				// Right slide: cursorIndex has already stepped forward, so prev is the icon that
				// was centred. The four small icons start near x 53, centre-4, 104 and 126 and
				// move left 3 px per frame, which is 15 px over five frames. Every index wraps
				// within 0..7.
				int prev = cursorIndex - 1;
				if (prev < 0)
				{
					prev = 7;
				}
				int prev2 = prev - 1;
				if (prev2 < 0)
				{
					prev2 = 7;
				}
				int next = prev + 1;
				if (next > 7)
				{
					next = 0;
				}
				int next2 = next + 1;
				if (next2 > 7)
				{
					next2 = 0;
				}
				GraphicsUtils.drawImageTile(g, GameConfig.arrowImage, 53 - (slideOffset * 3), GameConfig.screenWidth - 21, 16, 16, prev2);
				GraphicsUtils.drawImageTile(g, GameConfig.arrowImage, (GameConfig.screenHeight - 16 >> 1) - 4 - (slideOffset * 3), GameConfig.screenWidth - 21, 16, 16,
						prev);
				GraphicsUtils.drawImageTile(g, GameConfig.arrowImage, 104 - (slideOffset * 3), GameConfig.screenWidth - 21, 16, 16, next);
				GraphicsUtils.drawImageTile(g, GameConfig.arrowImage, 126 - (slideOffset * 3), GameConfig.screenWidth - 21, 16, 16, next2);
			}
			else
			{
				// Left slide: cursorIndex has already stepped back, so next is the old centre. The
				// icons start at x 35, 55, centre+4 and 104 and move right 3 px per frame.
				int next = cursorIndex + 1;
				if (next > 7)
				{
					next = 0;
				}
				int next2 = next + 1;
				if (next2 > 7)
				{
					next2 = 0;
				}
				int prev = next - 1;
				if (prev < 0)
				{
					prev = 7;
				}
				int prev2 = prev - 1;
				if (prev2 < 0)
				{
					prev2 = 7;
				}
				GraphicsUtils.drawImageTile(g, GameConfig.arrowImage, 35 + (slideOffset * 3), GameConfig.screenWidth - 21, 16, 16, prev2);
				GraphicsUtils.drawImageTile(g, GameConfig.arrowImage, 55 + (slideOffset * 3), GameConfig.screenWidth - 21, 16, 16, prev);
				GraphicsUtils.drawImageTile(g, GameConfig.arrowImage, (GameConfig.screenHeight - 16 >> 1) + 4 + (slideOffset * 3), GameConfig.screenWidth - 21, 16, 16,
						next);
				GraphicsUtils.drawImageTile(g, GameConfig.arrowImage, 104 + (slideOffset * 3), GameConfig.screenWidth - 21, 16, 16, next2);
			}
			// The label box is 20 px wider than statusText and centred, and the text is inset 10
			// px inside it. A 40 px label gets a 60 px box.
			int w = GameConfig.defaultFont.stringWidth(statusText);
			GraphicsUtils.drawRoundedBox(g, GameConfig.screenHeight - w - 20 >> 1, GameConfig.screenWidth - 75, w + 20, 18, 4336297, 5404148);
			GraphicsUtils.drawShadowText(g, statusText, GameConfig.colorPalette[GameConfig.colorPalette.length - 1], GameConfig.screenHeight - w >> 1,
					GameConfig.screenWidth - 71);
		}
		else
		{
			// With the strip closed only the large icon of cursorIndex is drawn, with no blink.
			GraphicsUtils.drawImageTile(g, GameConfig.logoImage, GameConfig.screenHeight - (GameConfig.logoImage.getWidth() / 8) >> 1, GameConfig.screenWidth - 28, 26,
					26, cursorIndex);
		}
		// At rest the neighbours cursorIndex-1 and cursorIndex+1, wrapping over 0..7, sit at x 53
		// and 106. During a slide the branches above have already drawn all the neighbours.
		if (slideState == 0)
		{
			byte next = (byte) (cursorIndex + 1);
			if (next > 7)
			{
				next = 0;
			}
			byte prev = (byte) (cursorIndex - 1);
			if (prev < 0)
			{
				prev = 7;
			}
			GraphicsUtils.drawImageTile(g, GameConfig.arrowImage, 53, GameConfig.screenWidth - 21, 16, 16, prev);
			GraphicsUtils.drawImageTile(g, GameConfig.arrowImage, 106, GameConfig.screenWidth - 21, 16, 16, next);
		}
		// Each arrow uses the shadowImage sheet while its flag is set and cursorImage otherwise.
		// Tile 0 points left and tile 1 points right.
		if (leftArrowActive)
		{
			GraphicsUtils.drawImageTile(g, GameConfig.shadowImage, 36, GameConfig.screenWidth - 19, 8, 12, 0);
		}
		else
		{
			GraphicsUtils.drawImageTile(g, GameConfig.cursorImage, 36, GameConfig.screenWidth - 19, 8, 12, 0);
		}
		if (rightArrowActive)
		{
			GraphicsUtils.drawImageTile(g, GameConfig.shadowImage, 132, GameConfig.screenWidth - 19, 8, 12, 1);
		}
		else
		{
			GraphicsUtils.drawImageTile(g, GameConfig.cursorImage, 132, GameConfig.screenWidth - 19, 8, 12, 1);
		}
		// The player's head is the 16x16 frame numbered defaultCell.head on the shared head sheet.
		GraphicsUtils.drawImageTile(g, GameConfig.frameImage, 5, 155, 16, 16, GameConfig.defaultCell.head);
		// Ticker priority: a bugle being typed, then the rotating info line, then a fixed
		// greeting. Since + binds tighter than >>, the x of the last two is (178 - width) / 2, so
		// a 48 px line starts at x 65.
		if (GameConfig.bugleText != null)
		{
			g.drawImage(GameConfig.overlayImage, 37, 157, 0);
			GraphicsUtils.drawRightAlignedText(g, GameConfig.bugleText, 50, 160, 132, 18, GameConfig.selectedIndex, GameConfig.scrollOffset, GameConfig.defaultFont,
					8706047, GameConfig.colorPalette[0], null, false);
		}
		else if (GameConfig.playerInfoLines != null)
		{
			GraphicsUtils.drawShadowText(g, GameConfig.playerInfoLines[announceIndex], GameConfig.colorPalette[announceColor],
					30 + (148 - GameConfig.defaultFont.stringWidth(GameConfig.playerInfoLines[announceIndex])) >> 1, 160);
		}
		else
		{
			String greeting = "Nova欢迎您！";
			GraphicsUtils.drawShadowText(g, greeting, GameConfig.colorPalette[0], 30 + (148 - GameConfig.defaultFont.stringWidth(greeting)) >> 1, 160);
		}
	}

	/**
	 * Works only at rest: keys are dropped while a slide animates. Key -4 moves right and key -3
	 * moves left, wrapping over 0..7 and starting a slide. Key -7 closes the strip. Keys -6, -5
	 * and 53 act on the icon. Icons 1 and 5 have no action.
	 */
	private void handleStripKey(int k)
	{
		if (slideState == 0)
		{
			switch (k)
			{
				case -7:
					inSubMenu = false;
					break;
				case -4:
					slideRight();
					cursorIndex++;
					if (cursorIndex > 7)
					{
						cursorIndex = 0;
					}
					rightArrowActive = true;
					break;
				case -3:
					slideLeft();
					cursorIndex--;
					if (cursorIndex < 0)
					{
						cursorIndex = 7;
					}
					leftArrowActive = true;
					break;
				case -6:
				case -5:
				case 53:
					switch (cursorIndex)
					{
						case 0:
							// Icon 0 requests the room list with message 4 and waits in slot 7. It
							// does nothing inside phase 5 or while another slot request is
							// pending.
							if (GameConfig.phase != 5 && GameConfig.selectedSlot == -1)
							{
								controller.connection.flush();
								controller.messageHandler.started = false;
								GameConfig.selectedSlot = 7;
								controller.connection.send((byte) 4);
							}
							break;
						case 7:
							// Icon 7 requests the seats of the chosen room with message 5, but not
							// from phase 6 itself. Without a session a banner asks the player to
							// pick a room first.
							if (GameConfig.session != null)
							{
								if (GameConfig.phase != 6)
								{
									controller.connection.flush();
									controller.messageHandler.introShown = false;
									GameConfig.selectedSlot = 7;
									controller.connection.send((byte) 5);
								}
							}
							else
							{
								messageText = "请先选择房间！";
							}
							break;
						case 3:
							// Icon 3 goes straight to rank selection, slot 15. The request for
							// rank data comes later from that phase's tick.
							if (GameConfig.selectedSlot == -1)
							{
								GameConfig.selectedSlot = 15;
							}
							break;
						case 2:
							// Icon 2 requests the chat history with message 19 unless phase 8 is
							// already shown, and waits in slot 7 if no other slot is pending.
							if (GameConfig.phase != 8)
							{
								controller.connection.flush();
								controller.connection.send((byte) 19);
								if (GameConfig.selectedSlot == -1)
								{
									GameConfig.selectedSlot = 7;
								}
							}
							break;
						case 4:
							// Icon 4 returns to the main menu, slot 1, even while another slot
							// request is pending.
							controller.connection.flush();
							GameConfig.selectedSlot = 1;
							break;
						case 6:
							// Icon 6 opens the bugle form only while GameConfig.caption is empty.
							// Otherwise a banner asks the player to wait before sending again.
							if (GameConfig.caption == "")
							{
								controller.showMessageForm();
								inSubMenu = false;
							}
							else
							{
								messageText = "请休息休息再发！";
							}
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
			// Refreshed after every key at rest, including keys that change nothing.
			statusText = getLobbyName(cursorIndex);
		}
	}

	/**
	 * Starts a right move: processServerCodes or tickServerList then raise slideOffset each tick
	 * until it passes 5.
	 */
	private void slideRight()
	{
		slideState = 1;
		slideOffset = 0;
	}

	/**
	 * Starts a left move, with the same frame count as slideRight.
	 */
	private void slideLeft()
	{
		slideState = 2;
		slideOffset = 0;
	}

	/**
	 * Reveals the text one character every other tick, using toggleFlag. Once it is fully shown,
	 * it scrolls 4px per tick. When scrollOffset passes maxWidth the index steps past the end,
	 * and the message is dropped. A 10-character text takes about 20 ticks to appear. toggleFlag
	 * is shared with advanceServerMarquee and advanceSeatText.
	 */
	private void typeText(String text)
	{
		if (GameConfig.selectedIndex == 0)
		{
			GameConfig.selectedIndex = 1;
		}
		else if (GameConfig.selectedIndex < text.length())
		{
			if (toggleFlag)
			{
				toggleFlag = false;
				GameConfig.selectedIndex++;
			}
			else
			{
				toggleFlag = true;
			}
		}
		else
		{
			GameConfig.scrollOffset += 4;
			if (GameConfig.scrollOffset > GameConfig.maxWidth)
			{
				GameConfig.selectedIndex++;
				GameConfig.scrollOffset = 0;
			}
		}
		if (GameConfig.selectedIndex > text.length())
		{
			clearTyping();
		}
	}

	/**
	 * Resets the shared reveal state and removes the session's first history entry, so
	 * processServerCodes can format the next peeked entry on a later tick. GameConfig.session must
	 * be set.
	 */
	private void clearTyping()
	{
		GameConfig.bugleText = null;
		GameConfig.scrollOffset = 0;
		GameConfig.selectedIndex = 0;
		GameConfig.session.removeFirstHistory();
	}

	private void stopSlide()
	{
		slideState = 0;
	}

	/**
	 * Label for each strip icon 0..7. Any other value gives an empty string. Icons 1 and 5 are
	 * labelled as not yet open.
	 */
	private String getLobbyName(byte index)
	{
		String name = "";
		switch (index)
		{
			case 0:
				name = "大厅";
				break;
			case 1:
				name = "留言板（暂不开放）";
				break;
			case 3:
				name = "排行榜";
				break;
			case 4:
				name = "退出大厅";
				break;
			case 2:
				name = "聊天室";
				break;
			case 5:
				name = "百宝箱（暂不开放）";
				break;
			case 6:
				name = "大喇叭";
				break;
			case 7:
				name = "房间";
				break;
			default:
				break;
		}
		return name;
	}

	/**
	 * Builds "[third]:first". A third of "A" and a first of "hi" give "[A]:hi".
	 */
	private String formatBugle(StringTriple u)
	{
		return "" + "[" + u.third + "]:" + u.first;
	}

	/**
	 * Main menu setup: loads its four images and puts the highlight on row 0.
	 */
	private void loadMainMenuImages()
	{
		mainMenuImage = GraphicsUtils.loadImage(mainMenuImage, "/res/pic/hall/mainmenu.png");
		menuSelectImage = GraphicsUtils.loadImage(menuSelectImage, "/res/pic/hall/menuselect.png");
		menuTextImage = GraphicsUtils.loadImage(menuTextImage, "/res/pic/hall/menutext.png");
		logoImage = GraphicsUtils.loadImage(logoImage, "/res/pic/hall/logo.png");
		selectedIndex = 0;
	}

	private void releaseMainMenuImages()
	{
		mainMenuImage = null;
		menuSelectImage = null;
		logoImage = null;
	}

	/**
	 * The highlight moves 19 px per row from y 71, so row 3 sits at y 128. The logo is anchored to
	 * the lower-right corner, and the version text is drawn in white at y 192 before the old
	 * colour is restored.
	 */
	private void drawMainMenu(Graphics g)
	{
		g.drawImage(mainMenuImage, 0, 0, 0);
		g.drawImage(menuSelectImage, 40, 71 + selectedIndex * 19, 0);
		g.drawImage(menuTextImage, 56, 73, 0);
		g.drawImage(logoImage, GameConfig.screenHeight - logoImage.getWidth(), GameConfig.screenWidth - logoImage.getHeight(), 0);
		String verText = "版本：" + GameConfig.clientVersion;
		int oldColor = g.getColor();
		g.setColor(0xffffff);
		g.drawString(verText, 0, 192, 0);
		g.setColor(oldColor);
	}

	/**
	 * Six rows, 0..5, wrap both ways under keys -2 and -1. Row 0 starts a local game. Rows 1 and 2
	 * start the network and open the login or registration form. Rows 3 and 4 put a text in
	 * GameConfig.hint and call controller.showConnectionError. Row 5 exits.
	 */
	private void handleMainMenuKey(int k)
	{
		switch (k)
		{
			case -2:
				selectedIndex++;
				if (selectedIndex > 5)
				{
					selectedIndex = 0;
				}
				break;
			case -1:
				selectedIndex--;
				if (selectedIndex < 0)
				{
					selectedIndex = 5;
				}
				break;
			case -6:
			case -5:
			case 53:
				switch (selectedIndex)
				{
					case 0:
						GameConfig.onlineMode = false;
						// For a local game, playerMovesFirst is picked at random, 50/50.
						byte r = (byte) GraphicsUtils.randomInt(GameConfig.random, 2);
						if (r == 0)
						{
							GameConfig.playerMovesFirst = true;
						}
						else
						{
							GameConfig.playerMovesFirst = false;
						}
						controller.enterProfile();
						break;
					case 1:
						GameConfig.onlineMode = true;
						controller.initNetwork();
						controller.showLoginForm();
						break;
					case 2:
						GameConfig.onlineMode = true;
						controller.initNetwork();
						controller.showRegisterForm();
						break;
					case 3:
						GameConfig.hint = "游戏规则：双方每次可下一颗棋子，如果游戏一方棋子从横、竖、斜四个方向分别有一个方向的五个棋子相连即为胜利。  操作：方向键控制光标移动 数字键“5”落子";
						controller.showConnectionError();
						break;
					case 4:
						GameConfig.hint = "上海Nova主要致力于各类手机联网游戏的开发。 官方网站：www.nova-games.example  QQ群：12345678 谢谢您的关注！";
						controller.showConnectionError();
						break;
					case 5:
						controller.exit();
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Head-selection setup for phase 19. It loads the head sheet and background and starts on head
	 * 0.
	 */
	private void loadRegisterImages()
	{
		GameConfig.frameImage = GraphicsUtils.loadImage(GameConfig.frameImage, "/res/pic/hall/head.png");
		GameConfig.iconSheet = GraphicsUtils.loadImage(GameConfig.iconSheet, "/res/pic/hall/hallbackground1.png");
		GameConfig.backgroundImage = GraphicsUtils.loadImage(GameConfig.backgroundImage, "/res/pic/hall/hallbackground2.png");
		selectedIndex = 0;
	}

	/**
	 * Stands in for phase 19 in leave, which has nothing to release.
	 */
	private void noop()
	{
	}

	/**
	 * Draws heads in six columns, 27 px apart, and rows 30 px apart, stopping at cell 29. Cell
	 * r*6+c sits at x 8+27c, y 16+30r, so cell 8 is at x 62, y 46. Cells 20 and up also get a
	 * white bordered box, and handleAvatarKey keeps the cursor within 0..19.
	 */
	private void drawRegister(Graphics g)
	{
		GraphicsUtils.drawTiledBackground(g, GameConfig.iconSheet, GameConfig.backgroundImage);
		for (int r = 0; r < 5; r++)
		{
			for (int c = 0; c < 6; c++)
			{
				if (r * 6 + c == 29)
				{
					break;
				}
				if (selectedIndex == r * 6 + c)
				{
					GraphicsUtils.drawRoundedBox(g, 8 + c * 27, 16 + r * 30, 24, 24, 4336297, 5404148);
				}
				if (r * 6 + c >= 20)
				{
					GraphicsUtils.drawBorderedRect(g, 8 + c * 27, 16 + r * 30, 24, 24, 0xffffff, 0);
				}
				GraphicsUtils.drawImageTile(g, GameConfig.frameImage, 12 + c * 27, 20 + r * 30, 16, 16, r * 6 + c);
			}
		}
		GraphicsUtils.drawRoundedBox(g, 0, 185, 40, 20, 9716290, 16755501);
		GraphicsUtils.drawShadowText(g, "注册", 0x33cc, 10, 190);
		GraphicsUtils.drawRoundedBox(g, 135, 185, 40, 20, 9716290, 16755501);
		GraphicsUtils.drawShadowText(g, "返回", 0x33cc, 145, 190);
	}

	/**
	 * Steps 1 across with keys -4 and -3 and 6 with keys -2 and -1, clamping to 0..19 instead of
	 * wrapping: from 17, key -2 gives 23, which clamps to 19. Confirm stores the head in
	 * defaultCell, sends message 0 and waits in slot 7. Key -7 goes back to the registration form.
	 */
	private void handleAvatarKey(int k)
	{
		switch (k)
		{
			case -7:
				controller.showRegisterForm();
				break;
			case -4:
				selectedIndex++;
				if (selectedIndex >= 20)
				{
					selectedIndex = 19;
				}
				break;
			case -3:
				selectedIndex--;
				if (selectedIndex < 0)
				{
					selectedIndex = 0;
				}
				break;
			case -2:
				selectedIndex += 6;
				if (selectedIndex >= 20)
				{
					selectedIndex = 19;
				}
				break;
			case -1:
				selectedIndex -= 6;
				if (selectedIndex < 0)
				{
					selectedIndex = 0;
				}
				break;
			case -6:
			case -5:
			case 53:
				GameConfig.defaultCell.head = (byte) selectedIndex;
				controller.connection.send((byte) 0);
				if (GameConfig.selectedSlot == -1)
				{
					GameConfig.selectedSlot = 7;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Wraps the current hint at 140 px and starts at the first line.
	 */
	private void initHintText()
	{
		selectedIndex = 0;
		chatLines = GraphicsUtils.wrapText(GameConfig.hint, 140, GameConfig.defaultFont);
	}

	private void releaseHintText()
	{
		chatLines = null;
	}

	/**
	 * Draws a white page with a double black frame and up to 10 lines from selectedIndex, 15 px
	 * apart from y 20, then an OK button at the lower left.
	 */
	private void drawHintText(Graphics g)
	{
		GraphicsUtils.fillWhiteRect(g, 0, 0, 176, 208);
		int oldColor = g.getColor();
		g.setColor(0, 0, 0);
		g.drawRect(10, 10, 156, 170);
		g.drawRect(12, 12, 152, 166);
		if (chatLines != null)
		{
			g.setColor(0x0);
			int y = 20;
			for (int i = 0; i < 10; i++)
			{
				if (selectedIndex + i >= chatLines.size())
				{
					break;
				}
				g.drawString((String) chatLines.elementAt(selectedIndex + i), 18, y, 0);
				y += 15;
			}
		}
		g.setColor(oldColor);
		GraphicsUtils.drawRoundedBox(g, 0, 185, 40, 20, 9716290, 16755501);
		GraphicsUtils.drawShadowText(g, "确定", 0x33cc, 10, 190);
	}

	/**
	 * Scrolling wraps between the first and last line. Confirm goes to alertNextSlot, or to the
	 * main menu when it is -1, and then resets it to -1 so a later hint returns to the menu unless
	 * a new slot is set.
	 */
	private void handleHintKey(int k)
	{
		switch (k)
		{
			case -2:
				if (chatLines != null)
				{
					selectedIndex++;
					if (selectedIndex >= chatLines.size())
					{
						selectedIndex = 0;
					}
				}
				break;
			case -1:
				if (chatLines != null)
				{
					selectedIndex--;
					if (selectedIndex < 0)
					{
						selectedIndex = chatLines.size() - 1;
					}
				}
				break;
			case -6:
			case -5:
			case 53:
				if (GameConfig.selectedSlot == -1)
				{
					if (GameConfig.alertNextSlot == -1)
					{
						GameConfig.selectedSlot = 1;
					}
					else
					{
						GameConfig.selectedSlot = GameConfig.alertNextSlot;
					}
					GameConfig.alertNextSlot = -1;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Setup for the waiting screen, phase 7. A fresh GameConfig.title becomes the notice under the
	 * 公告 caption, is appended to GameConfig.titles at lineIndex and is then consumed. Otherwise a
	 * stored notice is picked at random from the first lineIndex entries, with its own caption and
	 * author.
	 */
	private void enterRoomList()
	{
		resetScreenState();
		animTimer = 0;
		roomNotice = "";
		listItems = null;
		noticeTitle = "";
		noticeAuthor = "";
		selectedIndex = 0;
		if (GameConfig.title != "")
		{
			roomNotice = GameConfig.title;
			setNoticeLines(roomNotice);
			noticeTitle = "公告";
			GameConfig.titles[GameConfig.lineIndex] = new TitledText(GameConfig.title, "公告", "", 130, GameConfig.defaultFont, 0);
			GameConfig.lineIndex++;
			GameConfig.title = "";
		}
		else
		{
			int idx = GraphicsUtils.randomInt(GameConfig.random, GameConfig.lineIndex);
			roomNotice = GameConfig.titles[idx].text;
			setNoticeLines(roomNotice);
			noticeTitle = GameConfig.titles[idx].titleText;
			noticeAuthor = GameConfig.titles[idx].description;
		}
		arrowImage = GraphicsUtils.loadImage(arrowImage, "/res/pic/hall/arrow.png");
	}

	/**
	 * Drops the notice lines. The arrow image loaded on entry is kept.
	 */
	private void leaveRoomList()
	{
		listItems = null;
		onLeave();
	}

	/**
	 * Tick of the waiting screen. Shared codes are consumed first, then handleServerCode maps any
	 * remaining reply to the next slot. animTimer wraps after 44 and feeds the bar in
	 * drawTitleBar, which grows 3 px per tick up to 132 px.
	 */
	private void tickRoomList()
	{
		processServerCodes();
		handleServerCode(GameConfig.responseCode);
		animTimer++;
		if (animTimer > 44)
		{
			animTimer = 0;
		}
	}

	/**
	 * Draws the shared frame, then the down arrow, the loading title with its bar, and the notice.
	 */
	private void drawRoomList(Graphics g)
	{
		drawMainHallView(g);
		g.drawImage(arrowImage, 85, GameConfig.screenWidth - 75, 0);
		drawTitleBar(g, GameConfig.loadingTitle);
		drawNoticeLines(g);
	}

	/**
	 * Scrolls the notice a line at a time, clamped so the top line stays within listItems. This
	 * screen has no confirm action.
	 */
	private void handleRoomListKey(int k)
	{
		switch (k)
		{
			case -2:
				if (listItems != null)
				{
					selectedIndex++;
					if (selectedIndex >= listItems.size())
					{
						selectedIndex = listItems.size() - 1;
					}
				}
				break;
			case -1:
				if (listItems != null)
				{
					selectedIndex--;
					if (selectedIndex < 0)
					{
						selectedIndex = 0;
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Wraps at 130 px and restarts at the first line. A null text keeps the previous lines and
	 * cursor.
	 */
	private void setNoticeLines(String text)
	{
		if (text == null)
		{
			return;
		}
		listItems = GraphicsUtils.wrapText(text, 130, GameConfig.defaultFont);
		selectedIndex = 0;
	}

	/**
	 * Maps one-shot server codes to the next slot. Every branch consumes responseCode by setting it to
	 * "-1", and "-1" itself is ignored. Error codes put their text in hint with direction 1.
	 */
	private void handleServerCode(String code)
	{
		if (code.equals("-1"))
		{
			return;
		}
		if (code.equals("L1"))
		{
			GameConfig.responseCode = "-1";
			GameConfig.hint = "恭喜您注册成功，请登陆游戏!";
			GameConfig.alertNextSlot = 1;
			GameConfig.selectedSlot = 13;
		}
		else if (code.equals("L2"))
		{
			// L2 opens the server list, slot 2. If the server sent a message, it is shown first as
			// a hint whose dismissal continues to slot 2.
			if (GameConfig.message != null)
			{
				GameConfig.responseCode = "-1";
				GameConfig.hint = GameConfig.message;
				GameConfig.alertNextSlot = 2;
				GameConfig.selectedSlot = 13;
			}
			else
			{
				GameConfig.responseCode = "-1";
				GameConfig.selectedSlot = 2;
			}
		}
		else if (code.equals("L3"))
		{
			// L3 opens the rooms, slot 5, and rebuilds the ticker lines from the player's cell. L4
			// opens the same slot without that rebuild.
			GameConfig.responseCode = "-1";
			GameConfig.selectedSlot = 5;
			if (GameConfig.defaultCell != null)
			{
				GameConfig.playerInfoLines = controller.buildPlayerInfo(GameConfig.defaultCell);
			}
		}
		else if (code.equals("L5"))
		{
			// L5 leads to the seats (6), L11 to chat (8), and L14 and L15 to the two rank lists
			// (16 and 17).
			GameConfig.responseCode = "-1";
			GameConfig.selectedSlot = 6;
		}
		else if (code.equals("L4"))
		{
			GameConfig.responseCode = "-1";
			GameConfig.selectedSlot = 5;
		}
		else if (code.equals("L11"))
		{
			GameConfig.responseCode = "-1";
			GameConfig.selectedSlot = 8;
		}
		else if (code.equals("L14"))
		{
			GameConfig.responseCode = "-1";
			GameConfig.selectedSlot = 16;
		}
		else if (code.equals("L15"))
		{
			GameConfig.responseCode = "-1";
			GameConfig.selectedSlot = 17;
		}
		else if (code.equals("06"))
		{
			// Each failure code shows a hint whose dismissal returns to the main menu, slot 1.
			GameConfig.responseCode = "-1";
			GameConfig.hint = "昵称重复，请重新选择!";
			GameConfig.alertNextSlot = 1;
			GameConfig.selectedSlot = 13;
		}
		else if (code.equals("03"))
		{
			GameConfig.responseCode = "-1";
			GameConfig.hint = "用户名重复，请重新选择";
			GameConfig.alertNextSlot = 1;
			GameConfig.selectedSlot = 13;
		}
		else if (code.equals("99"))
		{
			GameConfig.responseCode = "-1";
			GameConfig.hint = "未知错误，请与管理员联系，谢谢";
			GameConfig.alertNextSlot = 1;
			GameConfig.selectedSlot = 13;
		}
		else if (code.equals("01"))
		{
			GameConfig.responseCode = "-1";
			GameConfig.hint = "用户名或密码错误！";
			GameConfig.alertNextSlot = 1;
			GameConfig.selectedSlot = 13;
		}
		else if (code.equals("04"))
		{
			GameConfig.responseCode = "-1";
			// Code 04 appends GameConfig.pendingText to its hint.
			GameConfig.hint = "你的游戏版本太老,请登陆wap.nova-games.example重新下载。" + GameConfig.pendingText;
			GameConfig.alertNextSlot = 1;
			GameConfig.selectedSlot = 13;
		}
		else if (code.equals("02"))
		{
			GameConfig.responseCode = "-1";
			GameConfig.hint = "您已经掉线，请重新登陆!";
			GameConfig.alertNextSlot = 1;
			GameConfig.selectedSlot = 13;
		}
		else if (GameConfig.responseCode.equals("07"))
		{
			GameConfig.responseCode = "-1";
			GameConfig.hint = "您已经在另一台手机上登陆,所以被迫下线!";
			GameConfig.alertNextSlot = 1;
			GameConfig.selectedSlot = 13;
		}
	}

	/**
	 * Draws the centred title in shadow text, a fixed line at y 21, and the progress bar: a
	 * rounded box 136 px wide at x 20 with a fill of animTimer*3 px starting at x 23. The old
	 * colour is restored.
	 */
	private void drawTitleBar(Graphics g, String title)
	{
		int oldColor = g.getColor();
		GraphicsUtils.drawShadowText(g, title, 0xff00, GameConfig.screenHeight - GameConfig.defaultFont.stringWidth(title) >> 1, 5);
		g.setColor(0, 0, 0);
		String server = "www.nova-games.example";
		g.drawString(server, GameConfig.screenHeight - GameConfig.defaultFont.stringWidth(server) >> 1, 21, 0);
		GraphicsUtils.drawRoundedBox(g, 20, 33, 136, 13, 0xef7508, 16775110);
		g.setColor(8443370);
		g.fillRoundRect(23, 36, animTimer * 3, 6, 5, 5);
		g.setColor(oldColor);
	}

	/**
	 * Shows the caption, the author in brackets and up to 4 notice lines from selectedIndex, 15 px
	 * apart from y 75. It returns as soon as the lines run out.
	 */
	private void drawNoticeLines(Graphics g)
	{
		if (listItems == null)
		{
			return;
		}
		int oldColor = g.getColor();
		g.setColor(GameConfig.colorPalette[2]);
		g.drawString(noticeTitle, 60, 50, 0);
		g.setColor(0xffffff);
		g.drawString("[" + noticeAuthor + "]", 100, 50, 0);
		int y = 75;
		for (int i = 0; i < 4; i++)
		{
			if (selectedIndex + i >= listItems.size())
			{
				return;
			}
			GraphicsUtils.drawShadowText(g, (String) listItems.elementAt(selectedIndex + i), 0, 30, y + i * 15);
		}
		g.setColor(oldColor);
	}

	/**
	 * Setup for the server list, phase 2. It resets the carousel, cursor and marquee and loads the
	 * list images.
	 */
	private void initServerList()
	{
		selectedIndex = 0;
		blinkPhase = 0;
		chatInput = "";
		chatPos = 0;
		chatScroll = 0;
		slideState = 0;
		slideOffset = 0;
		serverIndex = 0;
		bgImage1 = GraphicsUtils.loadImage(bgImage1, "/res/pic/hall/hallbackground1.png");
		bgImage2 = GraphicsUtils.loadImage(bgImage2, "/res/pic/hall/hallbackground2.png");
		serverBottomImage = GraphicsUtils.loadImage(serverBottomImage, "/res/pic/hall/serverbottom.png");
		serverTopImage = GraphicsUtils.loadImage(serverTopImage, "/res/pic/hall/servertop.png");
		titleImage = GraphicsUtils.loadImage(titleImage, "/res/pic/hall/servertext.png");
		buttonImage = GraphicsUtils.loadImage(buttonImage, "/res/pic/hall/button.png");
		handImage = GraphicsUtils.loadImage(handImage, "/res/pic/hall/hand.png");
		serverIconImage = GraphicsUtils.loadImage(serverIconImage, "/res/pic/hall/servericon.png");
		GameConfig.cursorImage = GraphicsUtils.loadImage(GameConfig.cursorImage, "/res/pic/hall/lrarrow.png");
		serverInfoImage = GraphicsUtils.loadImage(serverInfoImage, "/res/pic/hall/server_info.png");
		// chatInput was just set to the "" literal, and string literals are interned, so this
		// reference check holds and GameConfig.message is always copied.
		if (chatInput == "")
		{
			chatInput = GameConfig.message;
		}
		// no server message: fall back to the default greeting
		if (chatInput == null || chatInput == "")
		{
			chatInput = "Nova游戏世界欢迎您的光临！";
		}
	}

	/**
	 * Also drops GameConfig.payload, which drawServerList indexes for icon tiles, so the carousel
	 * needs it set again before the next draw.
	 */
	private void releaseServerList()
	{
		bgImage1 = null;
		bgImage2 = null;
		serverBottomImage = null;
		serverTopImage = null;
		titleImage = null;
		buttonImage = null;
		serverIconImage = null;
		GameConfig.payload = null;
	}

	/**
	 * Blinks the hand, advances a running slide by one frame, and moves the marquee on.
	 */
	private void tickServerList()
	{
		if (blinkPhase == 0)
		{
			blinkPhase = 1;
		}
		else
		{
			blinkPhase = 0;
		}
		if (slideState != 0)
		{
			slideOffset++;
			if (slideOffset > 5)
			{
				stopSlide();
			}
		}
		advanceServerMarquee(chatInput);
	}

	/**
	 * Draws the server-list page: backgrounds and buttons, the server carousel, the selected
	 * server's name and online count, the game rows, the hand pointer and the bottom marquee. It
	 * reads GameConfig.session.servers, games and GameConfig.payload.
	 */
	private void drawServerList(Graphics g)
	{
		GraphicsUtils.drawTiledBackground(g, bgImage1, bgImage2);
		g.drawImage(serverBottomImage, 0, GameConfig.screenWidth - serverBottomImage.getHeight(), 0);
		g.drawImage(serverTopImage, 0, 0, 0);
		g.drawImage(titleImage, GameConfig.screenHeight - titleImage.getWidth() >> 1, 3, 0);
		GraphicsUtils.drawImageTile(g, buttonImage, 0, GameConfig.screenWidth - 16, 38, 16, 0);
		GraphicsUtils.drawImageTile(g, buttonImage, GameConfig.screenHeight - 38, GameConfig.screenWidth - 16, 38, 16, 1);
		int oldColor = g.getColor();
		GraphicsUtils.drawShadowText(g, "[其他游戏]", 0, 10, 65);
		GraphicsUtils.drawImageTile(g, handImage, 82, 63, 11, 11, 1);
		g.setColor(0xffffff);
		g.fillRect(27, 80, 122, 22);
		g.setColor(7086447);
		g.drawRect(27, 80, 122, 22);
		g.setColor(13588731);
		g.drawRect(28, 81, 120, 20);
		GraphicsUtils.drawImageTile(g, GameConfig.cursorImage, 19, 85, 8, 12, 0);
		GraphicsUtils.drawImageTile(g, GameConfig.cursorImage, 153, 85, 8, 12, 1);
		// At rest, five icons sit 25px apart from x 28, with serverIndex in the middle at x 78.
		// Indices wrap over servers.length, and each icon tile is payload[indices[i]].
		if (slideState == 0)
		{
			byte[] indices = new byte[5];
			indices[2] = serverIndex;
			indices[1] = (byte) (indices[2] - 1);
			if (indices[1] < 0)
			{
				indices[1] = (byte) (GameConfig.session.servers.length - 1);
			}
			indices[0] = (byte) (indices[1] - 1);
			if (indices[0] < 0)
			{
				indices[0] = (byte) (GameConfig.session.servers.length - 1);
			}
			indices[3] = (byte) (indices[2] + 1);
			if (indices[3] >= GameConfig.session.servers.length)
			{
				indices[3] = 0;
			}
			indices[4] = (byte) (indices[3] + 1);
			if (indices[4] >= GameConfig.session.servers.length)
			{
				indices[4] = 0;
			}
			for (int i = 0; i < 5; i++)
			{
				GraphicsUtils.drawImageTile(g, serverIconImage, 28 + 25 * i, 81, 20, 20, GameConfig.payload[indices[i]]);
			}
		}
		else if (slideState == 1)
		{
			// After a right move serverIndex is already the new centre, so the set is built around
			// the old one. Six icons start at x 28 and move left 5 px per frame; after five frames
			// serverIndex sits at x 78, matching the rest layout.
			byte[] indices = new byte[6];
			byte centerIdx = (byte) (serverIndex - 1);
			if (centerIdx < 0)
			{
				centerIdx = (byte) (GameConfig.session.servers.length - 1);
			}
			indices[2] = centerIdx;
			indices[1] = (byte) (indices[2] - 1);
			if (indices[1] < 0)
			{
				indices[1] = (byte) (GameConfig.session.servers.length - 1);
			}
			indices[0] = (byte) (indices[1] - 1);
			if (indices[0] < 0)
			{
				indices[0] = (byte) (GameConfig.session.servers.length - 1);
			}
			indices[3] = (byte) (indices[2] + 1);
			if (indices[3] >= GameConfig.session.servers.length)
			{
				indices[3] = 0;
			}
			indices[4] = (byte) (indices[3] + 1);
			if (indices[4] >= GameConfig.session.servers.length)
			{
				indices[4] = 0;
			}
			indices[5] = (byte) (indices[4] + 1);
			if (indices[5] >= GameConfig.session.servers.length)
			{
				indices[5] = 0;
			}
			for (int i = 0; i < 6; i++)
			{
				GraphicsUtils.drawImageTile(g, serverIconImage, 28 + 25 * i - slideOffset * 5, 81, 20, 20, GameConfig.payload[indices[i]]);
			}
		}
		else
		{
			// After a left move the set centres on the old server, serverIndex+1, in slot 3,
			// starting at x 3 and moving right 5 px per frame; after five frames serverIndex, in
			// slot 2, reaches x 78.
			byte[] indices = new byte[6];
			byte centerIdx = (byte) (serverIndex + 1);
			if (centerIdx >= GameConfig.session.servers.length)
			{
				centerIdx = 0;
			}
			indices[3] = centerIdx;
			indices[2] = (byte) (indices[3] - 1);
			if (indices[2] < 0)
			{
				indices[2] = (byte) (GameConfig.session.servers.length - 1);
			}
			indices[1] = (byte) (indices[2] - 1);
			if (indices[1] < 0)
			{
				indices[1] = (byte) (GameConfig.session.servers.length - 1);
			}
			indices[0] = (byte) (indices[1] - 1);
			if (indices[0] < 0)
			{
				indices[0] = (byte) (GameConfig.session.servers.length - 1);
			}
			indices[4] = (byte) (indices[3] + 1);
			if (indices[4] >= GameConfig.session.servers.length)
			{
				indices[4] = 0;
			}
			indices[5] = (byte) (indices[4] + 1);
			if (indices[5] >= GameConfig.session.servers.length)
			{
				indices[5] = 0;
			}
			for (int i = 0; i < 6; i++)
			{
				GraphicsUtils.drawImageTile(g, serverIconImage, 3 + 25 * i + slideOffset * 5, 81, 20, 20, GameConfig.payload[indices[i]]);
			}
		}
		GraphicsUtils.drawRoundedBox(g, 28, 108, 120, 50, 0xef7508, 16775110);
		// The name and online count are centred on a 176 px width, and the people icon follows 5
		// px after the count.
		String serverName = GameConfig.session.servers[serverIndex].name;
		GraphicsUtils.drawShadowText(g, serverName, GameConfig.colorPalette[2], 176 - GameConfig.defaultFont.stringWidth(serverName) >> 1, 112);
		String online = "在线 " + GameConfig.session.servers[serverIndex].onlineCount;
		GraphicsUtils.drawShadowText(g, online, 0, 176 - GameConfig.defaultFont.stringWidth(online) >> 1, 130);
		GraphicsUtils.drawImageTile(g, serverInfoImage, (176 - GameConfig.defaultFont.stringWidth(online) >> 1) + GameConfig.defaultFont.stringWidth(online) + 5, 130, 12,
				11, 3);
		g.setColor(0xffffff);
		g.fillRect(0, 164, 176, 16);
		g.setColor(7086447);
		g.drawRect(0, 164, 176, 16);
		g.setColor(13588731);
		g.drawRect(1, 165, 174, 14);
		g.setColor(0xffffff);
		int y = 40;
		// One row per game, 25 px apart from y 40. The row at selectedIndex is drawn in shadow
		// text, and each count is followed by the people icon at x 160.
		for (int i = 0; i < GameConfig.session.games.length; i++)
		{
			if (i == selectedIndex)
			{
				GraphicsUtils.drawShadowText(g, GameConfig.session.games[i].name, GameConfig.colorPalette[0], 40, y);
			}
			else
			{
				g.drawString(GameConfig.session.games[i].name, 40, y, 0);
			}
			g.setColor(GameConfig.colorPalette[0]);
			g.drawString("" + GameConfig.session.games[i].onlineCount, 145, y, 0);
			GraphicsUtils.drawImageTile(g, serverInfoImage, 160, y, 12, 11, 3);
			y += 25;
		}
		g.setColor(oldColor);
		// The hand points at the selected game's row, shifted 5 px on alternate ticks by
		// blinkPhase.
		GraphicsUtils.drawImageTile(g, handImage, 15 + (blinkPhase * 5), 40 + 25 * selectedIndex, 11, 11, 0);
		if (chatInput != null)
		{
			GraphicsUtils.drawRightAlignedText(g, chatInput, 0, 166, GameConfig.screenHeight - 2, 13, chatPos, chatScroll, GameConfig.defaultFont, -1, 0, null, false);
		}
	}

	/**
	 * Keys -4 and -3 rotate the carousel with wrap and start a slide. Key -7 returns to the main
	 * menu. Key 54, the '6' key code, asks for slot 2. Confirm clears messageHandler.started,
	 * sends message 3 and waits in slot 7.
	 */
	private void handleServerKey(int k)
	{
		switch (k)
		{
			case -2:
				selectedIndex++;
				if (selectedIndex == 1)
				{
					selectedIndex = 0;
				}
				break;
			case -1:
				selectedIndex--;
				if (selectedIndex < 0)
				{
					selectedIndex = 0;
				}
				break;
			case -4:
				slideRight();
				serverIndex++;
				if (serverIndex >= GameConfig.session.servers.length)
				{
					serverIndex = 0;
				}
				break;
			case -3:
				slideLeft();
				serverIndex--;
				if (serverIndex < 0)
				{
					serverIndex = (byte) (GameConfig.session.servers.length - 1);
				}
				break;
			case -7:
				GameConfig.selectedSlot = 1;
				break;
			case 54:
				if (GameConfig.selectedSlot == -1)
				{
					GameConfig.selectedSlot = 2;
				}
				break;
			case -6:
			case -5:
			case 53:
				if (GameConfig.selectedSlot == -1)
				{
					controller.messageHandler.started = false;
					controller.connection.send((byte) 3);
					GameConfig.selectedSlot = 7;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Follows the same reveal-then-scroll steps as typeText, but when chatPos passes the end it
	 * restarts at 1 instead of dropping the text, so the marquee loops. For a 10-character text,
	 * once it is fully shown it scrolls 52 ticks (208 > 206) and then starts over.
	 */
	private void advanceServerMarquee(String text)
	{
		if (chatPos == 0)
		{
			chatPos = 1;
		}
		else if (chatPos < text.length())
		{
			if (toggleFlag)
			{
				toggleFlag = false;
				chatPos++;
			}
			else
			{
				toggleFlag = true;
			}
		}
		else
		{
			chatScroll += 4;
			if (chatScroll > chatWidthMax)
			{
				chatPos++;
				chatScroll = 0;
			}
		}
		if (chatPos > text.length())
		{
			chatPos = 1;
		}
	}

	/**
	 * Setup for the rooms grid, phase 5. It closes both the strip and the overlay menu, rebuilds
	 * the overlay labels, and saves the old lastType in previousState before recording this phase.
	 * The seat, rank, chat and lobby inits follow the same pattern.
	 */
	private void initRoom()
	{
		resetScreenState();
		roomImage = GraphicsUtils.loadImage(roomImage, "/res/pic/hall/room.png");
		titleImage = GraphicsUtils.loadImage(titleImage, "/res/pic/hall/text.png");
		handImage = GraphicsUtils.loadImage(handImage, "/res/pic/hall/hand.png");
		arrowDownImage = GraphicsUtils.loadImage(arrowDownImage, "/res/pic/hall/arrow.png");
		serverInfoImage = GraphicsUtils.loadImage(serverInfoImage, "/res/pic/hall/server_info.png");
		GameConfig.splashImage = GraphicsUtils.loadImage(GameConfig.splashImage, "/res/pic/hall/smallbutton.png");
		inSubMenu = false;
		cursorIndex = 0;
		GameConfig.isBusy = false;
		GameConfig.overlaySelection = 0;
		GameConfig.pendingLabels = controller.buildMenuItems();
		previousState = GameConfig.lastType;
		GameConfig.lastType = GameConfig.phase;
		handFrame = 0;
		animTimer = 0;
		selectedIndex = 0;
	}

	private void releaseRoom()
	{
		roomImage = null;
		titleImage = null;
		handImage = null;
		arrowDownImage = null;
		onLeave();
	}

	/**
	 * The hand blinks only with the strip closed. The room list is refreshed with message 4 once
	 * animTimer passes roomRefreshTicks, or twice that while the strip is open; with 20 that is
	 * every 21 or 41 ticks.
	 */
	private void tickRoom()
	{
		processServerCodes();
		if (inSubMenu)
		{
			handFrame = 0;
		}
		else if (handFrame == 0)
		{
			handFrame = 1;
		}
		else
		{
			handFrame = 0;
		}
		animTimer++;
		if (!inSubMenu)
		{
			if (animTimer > GameConfig.roomRefreshTicks)
			{
				controller.connection.send((byte) 4);
				animTimer = 0;
			}
		}
		else if (animTimer > GameConfig.roomRefreshTicks * 2)
		{
			controller.connection.send((byte) 4);
			animTimer = 0;
		}
	}

	/**
	 * Rooms are paged six to a screen: page = selectedIndex / 6. Slots 0..2 form the top row and
	 * 3..5 the second, each step being the room width plus 18 px. With selectedIndex 7, page 1
	 * holds rooms 6..11 and the cursor is in slot 1 of the top row.
	 */
	private void drawRoom(Graphics g)
	{
		drawMainHallView(g);
		if (!inSubMenu)
		{
			GraphicsUtils.drawImageTile(g, GameConfig.splashImage, 0, 129, 16, 14, 3);
			if (!GameConfig.isBusy)
			{
				GraphicsUtils.drawImageTile(g, GameConfig.splashImage, 160, 129, 16, 14, 1);
			}
			g.drawImage(arrowDownImage, 85, GameConfig.screenWidth - 75, 0);
		}
		GraphicsUtils.drawImageTile(g, titleImage, GameConfig.screenHeight - 57 >> 1, 4, 57, 14, 0);
		byte startIdx = (byte) (selectedIndex / 6);
		for (byte slot = 0; slot < 6 && startIdx * 6 + slot < GameConfig.session.roomCount; slot++)
		{
			if (slot / 3 < 1)
			{
				g.drawImage(roomImage, 21 + slot * (roomImage.getWidth() + 18), 33, 0);
			}
			else
			{
				g.drawImage(roomImage, 21 + (slot - 3) * (roomImage.getWidth() + 18), 46 + roomImage.getHeight(), 0);
			}
		}
		byte selIdx = (byte) (selectedIndex % 6);
		int oldColor = g.getColor();
		g.setColor(0xffffff);
		if (selIdx / 3 < 1)
		{
			GraphicsUtils.drawImageTile(g, handImage, 5 + handFrame * 5 + selIdx * (roomImage.getWidth() + 18), 43, 11, 11, 0);
			GraphicsUtils.drawBeveledRect(g, 5 + selIdx * (roomImage.getWidth() + 18), 68, 70, 16, 7086447, 13588731, 0xffffff);
			// The load icon depends on the selected room's playerCount: tile 0 under 20, tile 1
			// for 20..45, tile 2 above 45.
			if (GameConfig.session.rooms[selectedIndex].playerCount < 20)
			{
				GraphicsUtils.drawImageTile(g, serverInfoImage, 5 + selIdx * (roomImage.getWidth() + 18), 70, 12, 11, 0);
			}
			else if (GameConfig.session.rooms[selectedIndex].playerCount >= 20 && GameConfig.session.rooms[selectedIndex].playerCount <= 45)
			{
				GraphicsUtils.drawImageTile(g, serverInfoImage, 5 + selIdx * (roomImage.getWidth() + 18), 70, 12, 11, 1);
			}
			else
			{
				GraphicsUtils.drawImageTile(g, serverInfoImage, 5 + selIdx * (roomImage.getWidth() + 18), 70, 12, 11, 2);
			}
			String roomLabel = roomLabel((byte) selectedIndex);
			g.setColor(0, 0, 0);
			g.drawString(roomLabel, 17 + selIdx * (roomImage.getWidth() + 18), 72, 0);
			GraphicsUtils.drawImageTile(g, serverInfoImage, 17 + selIdx * (roomImage.getWidth() + 18) + GameConfig.defaultFont.stringWidth(roomLabel), 70, 12, 11, 3);
		}
		else
		{
			GraphicsUtils.drawImageTile(g, handImage, 5 + handFrame * 5 + (selIdx - 3) * (roomImage.getWidth() + 18), 56 + roomImage.getHeight(), 11, 11, 0);
			GraphicsUtils.drawBeveledRect(g, 5 + (selIdx - 3) * (roomImage.getWidth() + 18), 81 + roomImage.getHeight(), 70, 16, 7086447, 13588731, 0xffffff);
			if (GameConfig.session.rooms[selectedIndex].playerCount < 20)
			{
				GraphicsUtils.drawImageTile(g, serverInfoImage, 5 + (selIdx - 3) * (roomImage.getWidth() + 18), 83 + roomImage.getHeight(), 12, 11, 0);
			}
			else if (GameConfig.session.rooms[selectedIndex].playerCount >= 20 && GameConfig.session.rooms[selectedIndex].playerCount <= 45)
			{
				GraphicsUtils.drawImageTile(g, serverInfoImage, 5 + (selIdx - 3) * (roomImage.getWidth() + 18), 83 + roomImage.getHeight(), 12, 11, 1);
			}
			else
			{
				GraphicsUtils.drawImageTile(g, serverInfoImage, 5 + (selIdx - 3) * (roomImage.getWidth() + 18), 83 + roomImage.getHeight(), 12, 11, 2);
			}
			String roomLabel = roomLabel((byte) selectedIndex);
			g.setColor(0, 0, 0);
			g.drawString(roomLabel, (selIdx - 3) * (roomImage.getWidth() + 18) + 17, 85 + roomImage.getHeight(), 0);
			GraphicsUtils.drawImageTile(g, serverInfoImage, (selIdx - 3) * (roomImage.getWidth() + 18) + 17 + GameConfig.defaultFont.stringWidth(roomLabel),
					83 + roomImage.getHeight(), 12, 11, 3);
		}
		// The overlay menu is drawn last so it covers the grid.
		if (GameConfig.isBusy)
		{
			controller.drawMenu(g, GameConfig.pendingLabels, GameConfig.overlaySelection);
		}
		g.setColor(oldColor);
	}

	/**
	 * Keys go to the strip if it is open, else to the grid, else, while the overlay shows, to
	 * controller.handleKey, whose true result opens the strip. Keys -4 and -3 wrap over roomCount.
	 * Keys -2 and -1 move by a row of 3 and stay put when that would leave the range.
	 */
	private void handleRoomKey(int k)
	{
		if (inSubMenu)
		{
			handleStripKey(k);
		}
		else if (!GameConfig.isBusy)
		{
			switch (k)
			{
				case -4:
					selectedIndex++;
					if (selectedIndex >= GameConfig.session.roomCount)
					{
						selectedIndex = 0;
					}
					break;
				case -3:
					selectedIndex--;
					if (selectedIndex < 0)
					{
						selectedIndex = (byte) (GameConfig.session.roomCount - 1);
					}
					break;
				case -2:
					selectedIndex += 3;
					if (selectedIndex >= GameConfig.session.roomCount)
					{
						selectedIndex -= 3;
					}
					break;
				case -1:
					selectedIndex -= 3;
					if (selectedIndex < 0)
					{
						selectedIndex += 3;
					}
					break;
				case -6:
				case -5:
				case 53:
					// Confirm stores the room in GameConfig.roomIndex and requests its seats with
					// message 5, waiting in slot 7. It is ignored while another slot request is
					// pending.
					if (GameConfig.selectedSlot == -1)
					{
						controller.messageHandler.introShown = false;
						animTimer = 0;
						controller.connection.flush();
						GameConfig.roomIndex = (byte) selectedIndex;
						GameConfig.lastType = GameConfig.phase;
						GameConfig.selectedSlot = 7;
						controller.connection.send((byte) 5);
					}
					break;
				case -7:
					GameConfig.isBusy = true;
					break;
				default:
					break;
			}
		}
		else if (controller.handleKey(k, previousState))
		{
			inSubMenu = true;
		}
	}

	/**
	 * Shows the 1-based room number and player count: number 4 with 12 players gives "5号房 12".
	 */
	private String roomLabel(byte index)
	{
		return (GameConfig.session.rooms[index].number + 1) + "号房" + " " + GameConfig.session.rooms[index].playerCount;
	}

	/**
	 * Setup for seats, phase 6. It loads the desk and hand images and takes the seated and
	 * hand-raised state from the session for GameConfig.currentColumn.
	 */
	private void initSeat()
	{
		resetScreenState();
		inSubMenu = false;
		cursorIndex = 7;
		deskImage = GraphicsUtils.loadImage(deskImage, "/res/pic/hall/desk.png");
		handImage = GraphicsUtils.loadImage(handImage, "/res/pic/hall/hand.png");
		raiseHandsImage = GraphicsUtils.loadImage(raiseHandsImage, "/res/pic/hall/raisehands.png");
		titleImage = GraphicsUtils.loadImage(titleImage, "/res/pic/hall/text.png");
		arrowDownImage = GraphicsUtils.loadImage(arrowDownImage, "/res/pic/hall/arrow.png");
		iconImage = GraphicsUtils.loadImage(iconImage, "/res/pic/icon.png");
		GameConfig.isBusy = false;
		GameConfig.overlaySelection = 0;
		GameConfig.pendingLabels = controller.buildMenuItems();
		previousState = GameConfig.lastType;
		GameConfig.lastType = GameConfig.phase;
		hasSeatedPlayer = false;
		handRaised = false;
		seatBusy = false;
		seatMenuOpen = false;
		// Seat indices pack two per table: table = index / 2. Even indices use slotsA and odd
		// ones use slotsB. handRaised is taken from the seat's handRaised at currentColumn.
		if (GameConfig.currentColumn != -1)
		{
			if (GameConfig.currentColumn % 2 == 0)
			{
				if (GameConfig.session.slotsA[GameConfig.currentColumn / 2] != null)
				{
					hasSeatedPlayer = true;
					if (GameConfig.session.slotsA[GameConfig.currentColumn / 2].handRaised)
					{
						handRaised = true;
					}
					else
					{
						handRaised = false;
					}
				}
			}
			else if (GameConfig.session.slotsB[GameConfig.currentColumn / 2] != null)
			{
				hasSeatedPlayer = true;
				if (GameConfig.session.slotsB[GameConfig.currentColumn / 2].handRaised)
				{
					handRaised = true;
				}
				else
				{
					handRaised = false;
				}
			}
		}
		// The cursor starts on the player's own seat, or on seat 0 when currentColumn is -1.
		selectedIndex = GameConfig.currentColumn;
		if (selectedIndex < 0)
		{
			selectedIndex = 0;
		}
		seatInfo = seatInfoAt(selectedIndex);
		menuChoice = 0;
		handFrame = 0;
		menuItems = null;
		textPos = 0;
		textScroll = 0;
		busyTimer = 0;
		busyFrame = 0;
		busyText = "";
	}

	private void releaseSeat()
	{
		deskImage = null;
		handImage = null;
		raiseHandsImage = null;
		titleImage = null;
		arrowDownImage = null;
		menuItems = null;
		iconImage = null;
		onLeave();
	}

	/**
	 * Seat replies are read only while seatBusy is set and the strip is closed. L6 seats the
	 * player, first removing the old seat by nickname if already seated. L8 raises the hand, L7
	 * clears the seat, L9 lowers the hand, and 05 reports a taken seat. Each of these clears
	 * seatBusy.
	 */
	private void tickSeat()
	{
		processServerCodes();
		if (inSubMenu)
		{
			handFrame = 0;
		}
		else
		{
			// A pending game start hands over to slot 18 in online mode and clears the flag, so it
			// fires once.
			if (GameConfig.gameStartPending)
			{
				controller.connection.flush();
				GameConfig.onlineMode = true;
				GameConfig.selectedSlot = 18;
				GameConfig.gameStartPending = false;
			}
			if (handFrame == 0)
			{
				handFrame = 1;
			}
			else
			{
				handFrame = 0;
			}
			if (seatInfo != null)
			{
				advanceSeatText(seatInfo);
			}
			if (seatBusy)
			{
				busyFrame++;
				if (busyFrame == 15)
				{
					busyFrame = 0;
				}
				if (GameConfig.responseCode.equals("L6"))
				{
					GameConfig.responseCode = "-1";
					if (hasSeatedPlayer)
					{
						GameConfig.session.removeSlot(GameConfig.defaultCell.nickname);
					}
					seatBusy = false;
					hasSeatedPlayer = true;
					handRaised = false;
					GameConfig.session.setSlot(GameConfig.defaultCell, GameConfig.currentColumn);
					GameConfig.session.setSlotActive(GameConfig.currentColumn, false);
				}
				else if (GameConfig.responseCode.equals("L8"))
				{
					GameConfig.responseCode = "-1";
					GameConfig.session.setSlotActive(GameConfig.currentColumn, true);
					handRaised = true;
					seatBusy = false;
				}
				else if (GameConfig.responseCode.equals("L7"))
				{
					GameConfig.responseCode = "-1";
					GameConfig.session.clearSlot(GameConfig.currentColumn);
					seatBusy = false;
					hasSeatedPlayer = false;
					handRaised = false;
				}
				else if (GameConfig.responseCode.equals("L9"))
				{
					GameConfig.responseCode = "-1";
					GameConfig.session.setSlotActive(GameConfig.currentColumn, false);
					seatBusy = false;
					handRaised = false;
				}
				else if (GameConfig.responseCode.equals("05"))
				{
					GameConfig.responseCode = "-1";
					seatBusy = false;
					GameConfig.currentColumn = heldColumn;
					messageText = "此座位已有人！";
				}
				busyTimer = 0;
			}
		}
		// busyTimer runs only while no request is pending. Since each busy tick zeroes it, polling
		// resumes a full interval after a reply.
		if (!seatBusy)
		{
			busyTimer++;
			if (!inSubMenu)
			{
				// Polls every pollInterval ticks, and half as often while the strip menu is open.
				if (busyTimer > GameConfig.pollInterval)
				{
					busyTimer = 0;
					controller.connection.send((byte) 5);
				}
			}
			else if (busyTimer > GameConfig.pollInterval * 2)
			{
				busyTimer = 0;
				controller.connection.send((byte) 5);
			}
		}
	}

	/**
	 * Seats are paged eight to a screen, four tables of two: page = selectedIndex / 8 and table =
	 * page * 4 + slot. Tables 0..1 of a page sit in the top row at y 37 and 2..3 in the row below
	 * at y 90. A table index at GameConfig.pageSize or beyond ends the loop.
	 */
	private void drawSeat(Graphics g)
	{
		drawMainHallView(g);
		int page = selectedIndex / 8;
		if (!inSubMenu)
		{
			if (!seatMenuOpen)
			{
				GraphicsUtils.drawImageTile(g, GameConfig.splashImage, 0, 129, 16, 14, 2);
			}
			if (!GameConfig.isBusy)
			{
				GraphicsUtils.drawImageTile(g, GameConfig.splashImage, 160, 129, 16, 14, 1);
			}
			g.drawImage(arrowDownImage, 85, GameConfig.screenWidth - 75, 0);
		}
		String roomTitle = (GameConfig.roomIndex + 1) + "号房间";
		GraphicsUtils.drawShadowText(g, roomTitle, GameConfig.colorPalette[0], GameConfig.screenHeight - GameConfig.defaultFont.stringWidth(roomTitle) >> 1, 24);
		GraphicsUtils.drawImageTile(g, titleImage, GameConfig.screenHeight - 57 >> 1, 4, 57, 14, 1);
		for (byte slot = 0; slot < 4; slot++)
		{
			int table = page * 4 + slot;
			if (table >= GameConfig.pageSize)
			{
				break;
			}
			int number = page * 4 + slot + 1;
			if (slot / 2 == 0)
			{
				g.setColor(0, 0, 0);
				g.drawString("" + number, 40 + (deskImage.getWidth() + 16) * slot, 30, 0);
				g.drawImage(deskImage, 16 + (deskImage.getWidth() + 16) * slot, 37, 0);
			}
			else
			{
				g.setColor(0, 0, 0);
				g.drawString("" + number, 40 + (deskImage.getWidth() + 16) * (slot - 2), 83, 0);
				g.drawImage(deskImage, 16 + (deskImage.getWidth() + 16) * (slot - 2), 90, 0);
			}
			if (GameConfig.session != null)
			{
				// The player's own seat gets the highlighted box and other seats a plain white
				// border. When both seats at a table have raised hands, one combined icon replaces
				// the two hand icons.
				if (GameConfig.session.slotsA[table] != null)
				{
					if (slot / 2 == 0)
					{
						if (GameConfig.session.slotsA[table].nickname.equals(GameConfig.defaultCell.nickname))
						{
							GraphicsUtils.drawRoundedBox(g, 10 + (deskImage.getWidth() + 16) * slot, 31, 28, 28, 4336297, 5404148);
						}
						else
						{
							GraphicsUtils.drawBorderedRect(g, 14 + (deskImage.getWidth() + 16) * slot, 35, 20, 20, 0xffffff, 0);
						}
						GraphicsUtils.drawImageTile(g, GameConfig.frameImage, 16 + (deskImage.getWidth() + 16) * slot, 37, 16, 16,
								GameConfig.session.slotsA[table].head);
						if (GameConfig.session.slotsA[table].handRaised)
						{
							if (GameConfig.session.slotsB[table] != null && GameConfig.session.slotsB[table].handRaised)
							{
								g.drawImage(iconImage, 38 + (deskImage.getWidth() + 16) * slot, 40, 0);
							}
							else
							{
								GraphicsUtils.drawImageTile(g, raiseHandsImage, 40 + (deskImage.getWidth() + 16) * slot, 45, 8, 11, 0);
							}
						}
					}
					else
					{
						if (GameConfig.session.slotsA[table].nickname.equals(GameConfig.defaultCell.nickname))
						{
							GraphicsUtils.drawRoundedBox(g, 10 + (deskImage.getWidth() + 16) * (slot - 2), 84, 28, 28, 4336297, 5404148);
						}
						else
						{
							GraphicsUtils.drawBorderedRect(g, 14 + (deskImage.getWidth() + 16) * (slot - 2), 88, 20, 20, 0xffffff, 0);
						}
						GraphicsUtils.drawImageTile(g, GameConfig.frameImage, 16 + (deskImage.getWidth() + 16) * (slot - 2), 90, 16, 16,
								GameConfig.session.slotsA[table].head);
						if (GameConfig.session.slotsA[table].handRaised)
						{
							if (GameConfig.session.slotsB[table] != null && GameConfig.session.slotsB[table].handRaised)
							{
								g.drawImage(iconImage, 38 + (deskImage.getWidth() + 16) * (slot - 2), 93, 0);
							}
							else
							{
								GraphicsUtils.drawImageTile(g, raiseHandsImage, 40 + (deskImage.getWidth() + 16) * (slot - 2), 98, 8, 11, 0);
							}
						}
					}
				}
				if (GameConfig.session.slotsB[table] != null)
				{
					if (slot / 2 == 0)
					{
						if (GameConfig.session.slotsB[table].nickname.equals(GameConfig.defaultCell.nickname))
						{
							GraphicsUtils.drawRoundedBox(g, 54 + (deskImage.getWidth() + 16) * slot, 31, 28, 28, 4336297, 5404148);
						}
						else
						{
							GraphicsUtils.drawBorderedRect(g, 58 + (deskImage.getWidth() + 16) * slot, 35, 20, 20, 0xffffff, 0);
						}
						GraphicsUtils.drawImageTile(g, GameConfig.frameImage, 60 + (deskImage.getWidth() + 16) * slot, 37, 16, 16,
								GameConfig.session.slotsB[table].head);
						if (GameConfig.session.slotsB[table].handRaised
								&& (GameConfig.session.slotsA[table] == null || !GameConfig.session.slotsA[table].handRaised))
						{
							GraphicsUtils.drawImageTile(g, raiseHandsImage, 48 + (deskImage.getWidth() + 16) * slot, 45, 8, 11, 1);
						}
					}
					else
					{
						if (GameConfig.session.slotsB[table].nickname.equals(GameConfig.defaultCell.nickname))
						{
							GraphicsUtils.drawRoundedBox(g, 54 + (deskImage.getWidth() + 16) * (slot - 2), 84, 28, 28, 4336297, 5404148);
						}
						else
						{
							GraphicsUtils.drawBorderedRect(g, 58 + (deskImage.getWidth() + 16) * (slot - 2), 88, 20, 20, 0xffffff, 0);
						}
						GraphicsUtils.drawImageTile(g, GameConfig.frameImage, 60 + (deskImage.getWidth() + 16) * (slot - 2), 90, 16, 16,
								GameConfig.session.slotsB[table].head);
						if (GameConfig.session.slotsB[table].handRaised
								&& (GameConfig.session.slotsA[table] == null || !GameConfig.session.slotsA[table].handRaised))
						{
							GraphicsUtils.drawImageTile(g, raiseHandsImage, 48 + (deskImage.getWidth() + 16) * (slot - 2), 98, 8, 11, 1);
						}
					}
				}
			}
		}
		// cell is the seat within the page. For selectedIndex 11 it is 3: top row, second table (3
		// / 2 = 1), and odd, so the right seat at x 61 plus one table step.
		int cell = selectedIndex % 8;
		if (cell < 4)
		{
			if (cell % 2 == 0)
			{
				GraphicsUtils.drawImageTile(g, handImage, 21 + cell / 2 * (deskImage.getWidth() + 16), 25 + handFrame * 5, 11, 11, 1);
			}
			else
			{
				GraphicsUtils.drawImageTile(g, handImage, 61 + cell / 2 * (deskImage.getWidth() + 16), 25 + handFrame * 5, 11, 11, 1);
			}
			if (seatInfo != null)
			{
				int boxX = 16 + cell / 2 * (deskImage.getWidth() + 16);
				int boxY = 64;
				GraphicsUtils.drawBeveledRect(g, boxX, boxY, 74, 19, 7086447, 13588731, 0xffffff);
				GraphicsUtils.drawRightAlignedText(g, seatInfo, boxX + 3, boxY + 3, 68, 13, textPos, textScroll, GameConfig.defaultFont, -1, 0, null, false);
			}
		}
		else
		{
			if (cell % 2 == 0)
			{
				GraphicsUtils.drawImageTile(g, handImage, 21 + (cell - 4) / 2 * (deskImage.getWidth() + 16), 78 + handFrame * 5, 11, 11, 1);
			}
			else
			{
				GraphicsUtils.drawImageTile(g, handImage, 61 + (cell - 4) / 2 * (deskImage.getWidth() + 16), 78 + handFrame * 5, 11, 11, 1);
			}
			if (seatInfo != null)
			{
				int boxX = 16 + (cell - 4) / 2 * (deskImage.getWidth() + 16);
				GraphicsUtils.drawBeveledRect(g, boxX, 117, 74, 19, 7086447, 13588731, 0xffffff);
				GraphicsUtils.drawRightAlignedText(g, seatInfo, boxX + 3, 120, 68, 13, textPos, textScroll, GameConfig.defaultFont, -1, 0, null, false);
			}
		}
		if (seatMenuOpen)
		{
			drawSeatMenu(g);
		}
		if (GameConfig.isBusy)
		{
			controller.drawMenu(g, GameConfig.pendingLabels, GameConfig.overlaySelection);
		}
		// Banner and waiting panel come last so they cover the seats and menus.
		if (messageText != "")
		{
			GraphicsUtils.drawCenteredBanner(g, messageText);
		}
		if (seatBusy)
		{
			GraphicsUtils.drawPanel(g, busyText, GameConfig.frameImage, busyFrame);
		}
	}

	/**
	 * Does nothing while a seat request is pending. With the strip, seat menu and overlay all
	 * closed, keys move over tableCount*2 seats: -4 and -3 wrap, -2 and -1 move 4 (one row of a
	 * page) and stay put at the edges. Any move reloads seatInfo and restarts its scroll.
	 */
	private void handleSeatSelectKey(int k)
	{
		if (!seatBusy)
		{
			if (inSubMenu)
			{
				handleStripKey(k);
			}
			else if (!seatBusy)
			{
				if (!seatMenuOpen && !GameConfig.isBusy)
				{
					int previousIndex = selectedIndex;
					switch (k)
					{
						case -7:
							GameConfig.isBusy = true;
							break;
						case -6:
						case -5:
						case 53:
							if (!seatMenuOpen)
							{
								seatMenuOpen = true;
								menuChoice = 0;
								menuItems = buildSeatMenu();
							}
							break;
						case -4:
							selectedIndex++;
							if (selectedIndex >= GameConfig.session.tableCount * 2)
							{
								selectedIndex = 0;
							}
							break;
						case -3:
							selectedIndex--;
							if (selectedIndex < 0)
							{
								selectedIndex = GameConfig.session.tableCount * 2 - 1;
							}
							break;
						case -2:
							selectedIndex += 4;
							if (selectedIndex >= GameConfig.session.tableCount * 2)
							{
								selectedIndex -= 4;
							}
							break;
						case -1:
							selectedIndex -= 4;
							if (selectedIndex < 0)
							{
								selectedIndex += 4;
							}
							break;
						default:
							break;
					}
					if (previousIndex != selectedIndex)
					{
						seatInfo = seatInfoAt(selectedIndex);
						textPos = 0;
						textScroll = 0;
					}
				}
				else if (seatMenuOpen)
				{
					switch (k)
					{
						case -7:
							seatMenuOpen = false;
							break;
						case -6:
						case -5:
						case 53:
							// The confirm depends on the three seat states. menuChoice counts from
							// the top, so when seated elsewhere choice 0 is the last item, 入新座
							// (new seat), choice 1 is 举手 (raise hand), 2 is 离座 (leave seat), and
							// 3, back, does nothing.
							if (!hasSeatedPlayer && !handRaised)
							{
								switch (menuChoice)
								{
									case 0:
										// A sit request keeps the current seat in heldColumn and
										// moves currentColumn to the target before the reply, so a
										// 05 reply can restore it. A seat already known to be
										// occupied only gets a banner.
										if (!GameConfig.session.hasSlot(selectedIndex))
										{
											busyTimer = 0;
											controller.connection.flush();
											heldColumn = GameConfig.currentColumn;
											GameConfig.currentColumn = selectedIndex;
											seatBusy = true;
											controller.connection.send((byte) 6);
											busyText = "正在入座";
											break;
										}
										messageText = "此座位已经有人";
										break;
									default:
										break;
								}
							}
							else if (hasSeatedPlayer && !handRaised)
							{
								if (selectedIndex != GameConfig.currentColumn)
								{
									switch (menuChoice)
									{
										case 0:
											if (!GameConfig.session.hasSlot(selectedIndex))
											{
												busyTimer = 0;
												controller.connection.flush();
												heldColumn = GameConfig.currentColumn;
												GameConfig.currentColumn = selectedIndex;
												seatBusy = true;
												controller.connection.send((byte) 6);
												busyText = "正在入座";
												break;
											}
											messageText = "此座位已经有人";
											break;
										case 1:
											busyTimer = 0;
											controller.connection.flush();
											seatBusy = true;
											// Raise hand is message 17, lower hand 18 and leave
											// seat 8. Each one sets seatBusy and the text for the
											// waiting panel.
											controller.connection.send((byte) 17);
											busyText = "正在举手";
											break;
										case 2:
											busyTimer = 0;
											controller.connection.flush();
											seatBusy = true;
											controller.connection.send((byte) 8);
											busyText = "正在离座";
											break;
										default:
											break;
									}
								}
								else
								{
									switch (menuChoice)
									{
										case 0:
											busyTimer = 0;
											controller.connection.flush();
											seatBusy = true;
											controller.connection.send((byte) 17);
											busyText = "正在举手";
											break;
										case 1:
											busyTimer = 0;
											controller.connection.flush();
											seatBusy = true;
											controller.connection.send((byte) 8);
											busyText = "正在离座";
											break;
										default:
											break;
									}
								}
							}
							else if (hasSeatedPlayer && handRaised)
							{
								if (selectedIndex != GameConfig.currentColumn)
								{
									switch (menuChoice)
									{
										case 0:
											if (!GameConfig.session.hasSlot(selectedIndex))
											{
												busyTimer = 0;
												controller.connection.flush();
												heldColumn = GameConfig.currentColumn;
												GameConfig.currentColumn = selectedIndex;
												seatBusy = true;
												controller.connection.send((byte) 6);
												busyText = "正在入座";
												break;
											}
											messageText = "此座位已经有人";
											break;
										case 1:
											busyTimer = 0;
											controller.connection.flush();
											seatBusy = true;
											controller.connection.send((byte) 18);
											busyText = "正在放手";
											break;
										case 2:
											busyTimer = 0;
											controller.connection.flush();
											seatBusy = true;
											controller.connection.send((byte) 8);
											busyText = "正在离座";
											break;
										default:
											break;
									}
								}
								else
								{
									switch (menuChoice)
									{
										case 0:
											busyTimer = 0;
											controller.connection.flush();
											seatBusy = true;
											controller.connection.send((byte) 18);
											busyText = "正在放手";
											break;
										case 1:
											busyTimer = 0;
											controller.connection.flush();
											seatBusy = true;
											controller.connection.send((byte) 8);
											busyText = "正在离座";
											break;
										default:
											break;
									}
								}
							}
							// Any confirm closes the menu, including the back entry.
							seatMenuOpen = false;
							break;
						case -2:
							// Keys -2 and -1 move the highlight with wrap over the menu length.
							menuChoice++;
							if (menuChoice >= menuItems.length)
							{
								menuChoice = 0;
							}
							break;
						case -1:
							menuChoice--;
							if (menuChoice < 0)
							{
								menuChoice = (byte) (menuItems.length - 1);
							}
							break;
						default:
							break;
					}
				}
				else if (controller.handleKey(k, previousState))
				{
					inSubMenu = true;
				}
			}
		}
	}

	/**
	 * Items are 20 px tall: the first at y 120 and each next one 20 px higher. The highlighted one
	 * uses a different colour pair.
	 */
	private void drawSeatMenu(Graphics g)
	{
		int top = 120;
		if (menuItems != null)
		{
			int width = 70;
			for (int i = 0; i < menuItems.length; i++)
			{
				// items are stacked upwards, so the last item sits at the top
				if (menuItems.length - i - 1 == menuChoice)
				{
					GraphicsUtils.drawRoundedBox(g, 0, top - i * 20, width, 20, 1856957, 4891895);
				}
				else
				{
					GraphicsUtils.drawRoundedBox(g, 0, top - i * 20, width, 20, 9716290, 12710655);
				}
				GraphicsUtils.drawShadowText(g, menuItems[i], 16755501, 10, top - i * 20 + 5);
			}
		}
	}

	/**
	 * Follows the same looping reveal as advanceServerMarquee, with the 70 px limit: once the text
	 * is fully shown it scrolls 18 ticks (72 > 70) and then restarts at index 1.
	 */
	private void advanceSeatText(String text)
	{
		if (textPos == 0)
		{
			textPos = 1;
		}
		else if (textPos < text.length())
		{
			if (toggleFlag)
			{
				toggleFlag = false;
				textPos++;
			}
			else
			{
				toggleFlag = true;
			}
		}
		else
		{
			textScroll += 4;
			if (textScroll > textMaxWidth)
			{
				textPos++;
				textScroll = 0;
			}
		}
		if (textPos > text.length())
		{
			textPos = 1;
		}
	}

	/**
	 * An even index reads slotsA and an odd one slotsB, both at index / 2, so seat 5 is table 2's
	 * slotsB entry. It returns null for an empty seat or when there is no session.
	 */
	private String seatInfoAt(int index)
	{
		int table = index / 2;
		String info = null;
		if (GameConfig.session == null)
		{
			return info;
		}
		if (index % 2 == 0)
		{
			if (GameConfig.session.slotsA[table] != null)
			{
				String namePart = "姓名:" + GameConfig.session.slotsA[table].nickname;
				info = namePart + " 级别:" + GameConfig.session.slotsA[table].level;
			}
		}
		else if (GameConfig.session.slotsB[table] != null)
		{
			String namePart = "姓名:" + GameConfig.session.slotsB[table].nickname;
			info = namePart + " 级别:" + GameConfig.session.slotsB[table].level;
		}
		return info;
	}

	/**
	 * Entries are listed bottom to top as drawn, and in reverse of menuChoice; the confirm cases
	 * in handleSeatSelectKey depend on this order. Returns null when handRaised is set while
	 * hasSeatedPlayer is not.
	 */
	private String[] buildSeatMenu()
	{
		String[] items = null;
		if (!hasSeatedPlayer && !handRaised)
		{
			items = new String[] { "返回", "入座" };
		}
		else if (hasSeatedPlayer && !handRaised)
		{
			if (selectedIndex != GameConfig.currentColumn)
			{
				items = new String[] { "返回", "离座", "举手", "入新座" };
			}
			else
			{
				items = new String[] { "返回", "离座", "举手" };
			}
		}
		else if (hasSeatedPlayer && handRaised)
		{
			if (selectedIndex != GameConfig.currentColumn)
			{
				items = new String[] { "返回", "离座", "放手", "入新座" };
			}
			else
			{
				items = new String[] { "返回", "离座", "放手" };
			}
		}
		return items;
	}

	/**
	 * Setup for rank selection, phase 15. Two rows pick which ranking to fetch.
	 */
	private void initRank()
	{
		resetScreenState();
		inSubMenu = false;
		cursorIndex = 3;
		GameConfig.isBusy = false;
		GameConfig.overlaySelection = 0;
		GameConfig.pendingLabels = controller.buildMenuItems();
		previousState = GameConfig.lastType;
		GameConfig.lastType = GameConfig.phase;
		rankSelectImage = GraphicsUtils.loadImage(rankSelectImage, "/res/pic/hall/rankselect.png");
		rankTitleImage = GraphicsUtils.loadImage(rankTitleImage, "/res/pic/hall/ranktitle.png");
		selectedIndex = 0;
	}

	private void releaseRank()
	{
		rankSelectImage = null;
		rankTitleImage = null;
		onLeave();
	}

	/**
	 * Once animTimer passes rankRefreshTicks it flushes the connection and sends message 25. Both
	 * rank views reuse this tick.
	 */
	private void tickRankWait()
	{
		processServerCodes();
		animTimer++;
		if (animTimer > GameConfig.rankRefreshTicks)
		{
			animTimer = 0;
			controller.connection.flush();
			controller.connection.send((byte) 25);
		}
	}

	/**
	 * The highlight moves 22 px per row from y 38, behind title tiles at y 40 and 62. The overlay
	 * menu is drawn on top when open.
	 */
	private void drawRankSelect(Graphics g)
	{
		drawMainHallView(g);
		int oldColor = g.getColor();
		GraphicsUtils.drawImageTile(g, GameConfig.splashImage, 0, 129, 16, 14, 3);
		if (!GameConfig.isBusy)
		{
			GraphicsUtils.drawImageTile(g, GameConfig.splashImage, 160, 129, 16, 14, 1);
		}
		g.drawImage(rankSelectImage, 49, 38 + selectedIndex * 22, 0);
		GraphicsUtils.drawImageTile(g, rankTitleImage, 52, 40, 71, 15, 0);
		GraphicsUtils.drawImageTile(g, rankTitleImage, 52, 62, 71, 15, 1);
		if (GameConfig.isBusy)
		{
			controller.drawMenu(g, GameConfig.pendingLabels, GameConfig.overlaySelection);
		}
		g.setColor(oldColor);
	}

	/**
	 * Confirm on row 0 sends message 23 and on row 1 message 24, both waiting in slot 7, whose
	 * tick maps L14 to phase 16 and L15 to phase 17. Keys -2 and -1 wrap over the two rows.
	 */
	private void handleRankKey(int k)
	{
		if (inSubMenu)
		{
			handleStripKey(k);
		}
		else if (!GameConfig.isBusy)
		{
			switch (k)
			{
				case -7:
					GameConfig.isBusy = true;
					break;
				case -6:
				case -5:
				case 53:
					if (selectedIndex == 0)
					{
						if (GameConfig.selectedSlot == -1)
						{
							controller.connection.flush();
							controller.connection.send((byte) 23);
							GameConfig.selectedSlot = 7;
						}
						break;
					}
					if (GameConfig.selectedSlot == -1)
					{
						controller.connection.flush();
						controller.connection.send((byte) 24);
						GameConfig.selectedSlot = 7;
					}
					break;
				case -2:
					selectedIndex++;
					if (selectedIndex >= 2)
					{
						selectedIndex = 0;
					}
					break;
				case -1:
					selectedIndex--;
					if (selectedIndex < 0)
					{
						selectedIndex = 1;
					}
					break;
				default:
					break;
			}
		}
		else if (controller.handleKey(k, previousState))
		{
			inSubMenu = true;
		}
	}

	/**
	 * Setup shared by both rank lists, phases 16 and 17. It starts on page 0 and loads the list
	 * images.
	 */
	private void initRankView()
	{
		resetScreenState();
		inSubMenu = false;
		cursorIndex = 3;
		GameConfig.isBusy = false;
		GameConfig.overlaySelection = 0;
		GameConfig.pendingLabels = controller.buildMenuItems();
		previousState = GameConfig.lastType;
		GameConfig.lastType = GameConfig.phase;
		selectedIndex = 0;
		loadRankImages();
	}

	private void releaseRankView()
	{
		rankTitleImage = null;
		rankStarImage = null;
		rankText1Image = null;
		rankText2Image = null;
		rankArrowImage = null;
	}

	private void tickRankView()
	{
		tickRankWait();
	}

	/**
	 * Draws the shared frame, the first ranking list and, when open, the overlay menu.
	 */
	private void drawRankFull(Graphics g)
	{
		drawMainHallView(g);
		int oldColor = g.getColor();
		drawFirstRankList(g);
		if (GameConfig.isBusy)
		{
			controller.drawMenu(g, GameConfig.pendingLabels, GameConfig.overlaySelection);
		}
		g.setColor(oldColor);
	}

	private void handleRankViewKey(int k)
	{
		if (inSubMenu)
		{
			handleStripKey(k);
		}
		else if (!GameConfig.isBusy)
		{
			handleRankListKey(k);
		}
		else if (controller.handleKey(k, previousState))
		{
			inSubMenu = true;
		}
	}

	private void loadRankImages()
	{
		rankTitleImage = GraphicsUtils.loadImage(rankTitleImage, "/res/pic/hall/ranktitle.png");
		rankStarImage = GraphicsUtils.loadImage(rankStarImage, "/res/pic/hall/rankstar.png");
		rankText1Image = GraphicsUtils.loadImage(rankText1Image, "/res/pic/hall/ranktext1.png");
		rankText2Image = GraphicsUtils.loadImage(rankText2Image, "/res/pic/hall/ranktext2.png");
		rankArrowImage = GraphicsUtils.loadImage(rankArrowImage, "/res/pic/hall/arrow.png");
	}

	/**
	 * Shows five ranks per page, with page = selectedIndex (0 or 1), so ranks 1..10 are reachable.
	 * On page 1, row 2 is index 7, shown as 8. Rows past wealthNames.length show only the star and
	 * the number.
	 */
	private void drawFirstRankList(Graphics g)
	{
		GraphicsUtils.drawImageTile(g, rankTitleImage, GameConfig.screenHeight - rankTitleImage.getWidth() >> 1, 0, 71, 15, 0);
		if (!inSubMenu)
		{
			if (!GameConfig.isBusy)
			{
				GraphicsUtils.drawImageTile(g, GameConfig.splashImage, 160, 129, 16, 14, 1);
			}
			g.drawImage(rankArrowImage, 85, GameConfig.screenWidth - 75, 0);
		}
		g.drawString("你的排名为：" + GameConfig.wealthRank, 20, 25, 0);
		g.drawImage(rankText1Image, 3, 40, 0);
		GraphicsUtils.drawImageTile(g, rankText2Image, 125, 40, 25, 13, 1);
		int top = 55;
		for (byte row = 0; row < 5; row++)
		{
			int rank = row + selectedIndex * 5;
			g.drawImage(rankStarImage, 1, top + row * 18, 0);
			g.setColor(0, 0, 0);
			g.drawString("" + (rank + 1), 18, top + row * 19, 0);
			if (rank < GameConfig.session.wealthNames.length)
			{
				GraphicsUtils.drawImageTile(g, GameConfig.frameImage, 33, top + row * 17, 16, 16, GameConfig.session.wealthHeads[rank]);
				GraphicsUtils.drawShadowText(g, GameConfig.session.wealthNames[rank], GameConfig.colorPalette[2], 53, top + row * 18);
				GraphicsUtils.drawShadowText(g, GameConfig.session.wealthGolds[rank], GameConfig.colorPalette[3], 130, top + row * 18);
			}
		}
	}

	/**
	 * Two pages that wrap under keys -2 and -1. Key -7 opens the overlay menu.
	 */
	private void handleRankListKey(int k)
	{
		switch (k)
		{
			case -7:
				GameConfig.isBusy = true;
				break;
			case -2:
				selectedIndex++;
				if (selectedIndex > 1)
				{
					selectedIndex = 0;
				}
				break;
			case -1:
				selectedIndex--;
				if (selectedIndex < 0)
				{
					selectedIndex = 1;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Phase 17 reuses the setup, images, tick and keys of phase 16. Only the list it draws
	 * differs.
	 */
	private void initSecondRankView()
	{
		initRankView();
	}

	private void releaseSecondRankView()
	{
		releaseRankView();
	}

	private void tickSecondRankView()
	{
		tickRankView();
	}

	private void drawSecondRankView(Graphics g)
	{
		drawMainHallView(g);
		int oldColor = g.getColor();
		drawSecondRankList(g);
		if (GameConfig.isBusy)
		{
			controller.drawMenu(g, GameConfig.pendingLabels, GameConfig.overlaySelection);
		}
		g.setColor(oldColor);
	}

	private void handleSecondRankKey(int k)
	{
		handleRankViewKey(k);
	}

	/**
	 * Uses the same layout as drawFirstRankList but reads the level arrays and levelRank, with
	 * title tile 1, text tile 0 and palette colours 4 and 5.
	 */
	private void drawSecondRankList(Graphics g)
	{
		GraphicsUtils.drawImageTile(g, rankTitleImage, GameConfig.screenHeight - rankTitleImage.getWidth() >> 1, 0, 71, 15, 1);
		if (!inSubMenu)
		{
			if (!GameConfig.isBusy)
			{
				GraphicsUtils.drawImageTile(g, GameConfig.splashImage, 160, 129, 16, 14, 1);
			}
			g.drawImage(rankArrowImage, 85, GameConfig.screenWidth - 75, 0);
		}
		g.drawString("你的排名为：" + GameConfig.levelRank, 20, 25, 0);
		g.drawImage(rankText1Image, 3, 40, 0);
		GraphicsUtils.drawImageTile(g, rankText2Image, 125, 40, 25, 13, 0);
		int top = 55;
		for (byte row = 0; row < 5; row++)
		{
			int rank = row + selectedIndex * 5;
			g.drawImage(rankStarImage, 1, top + row * 18, 0);
			g.setColor(0, 0, 0);
			g.drawString("" + (rank + 1), 18, top + row * 19, 0);
			if (rank < GameConfig.session.levelNames.length)
			{
				GraphicsUtils.drawImageTile(g, GameConfig.frameImage, 33, top + row * 17, 16, 16, GameConfig.session.levelHeads[rank]);
				GraphicsUtils.drawShadowText(g, GameConfig.session.levelNames[rank], GameConfig.colorPalette[4], 53, top + row * 18);
				GraphicsUtils.drawShadowText(g, GameConfig.session.levelScores[rank], GameConfig.colorPalette[5], 130, top + row * 18);
			}
		}
	}

	/**
	 * Shared setup for chat and lobby. It resets the frame, loads the emotion sheet used by
	 * drawRichText, and clears pageData and rowEnds, so the history stays empty until initChat
	 * sets them.
	 */
	private void initChatCommon()
	{
		resetScreenState();
		arrowImage = GraphicsUtils.loadImage(arrowImage, "/res/pic/hall/arrow.png");
		emotionImage = GraphicsUtils.loadImage(emotionImage, "/res/pic/hall/emotion.png");
		inSubMenu = false;
		scrollRequest = 0;
		mode = 0;
		pageData = null;
		selectedIndex = 0;
		rowEnds = null;
	}

	private void releaseChatCommon()
	{
		rowEnds = null;
		arrowImage = null;
		emotionImage = null;
		onLeave();
	}

	/**
	 * Keys only record a scroll request. It is applied here once per tick and wraps within
	 * pageData.totalSize, so several presses between two ticks count as one.
	 */
	private void tickChatScroll()
	{
		processServerCodes();
		if (scrollRequest == 1)
		{
			selectedIndex++;
			if (selectedIndex >= pageData.totalSize)
			{
				selectedIndex = 0;
			}
			scrollRequest = 0;
		}
		else if (scrollRequest == 2)
		{
			selectedIndex--;
			if (selectedIndex < 0)
			{
				selectedIndex = pageData.totalSize - 1;
			}
			scrollRequest = 0;
		}
	}

	/**
	 * Walks display lines from selectedIndex. Line L belongs to the first entry whose rowEnds
	 * value exceeds L. Each entry opens with its number and head, then a sender and time row, then
	 * its text rows, each 18 px, and drawing stops before y 130. The entry pointer only moves
	 * forward, and each move re-arms the header.
	 */
	private void drawChatHistory(Graphics g)
	{
		drawMainHallView(g);
		int showHeader = 1;
		int y = 22;
		int entry = 0;
		int oldColor = g.getColor();
		for (int line = 0; y < 130 && rowEnds != null && selectedIndex + line < rowEnds[rowEnds.length - 1]; line++)
		{
			// advance to the entry that contains this line
			for (; entry < rowEnds.length && selectedIndex + line >= rowEnds[entry]; entry++)
			{
				showHeader = 1;
			}
			if (showHeader != 0)
			{
				showHeader = 0;
				g.setColor(0, 0, 0);
				g.drawString((entry + 1) + "", 2, y, 0);
				GraphicsUtils.drawBorderedRect(g, 10, y - 2, 20, 20, 0xffffff, 0);
				GraphicsUtils.drawImageTile(g, GameConfig.frameImage, 10, y, 16, 16, ((LabeledText) pageData.items[entry]).head);
			}
			if (selectedIndex + line + pageData.items[entry].lines.size() == rowEnds[entry])
			{
				g.setColor(0);
				g.drawString("[" + ((LabeledText) pageData.items[entry]).sender + "]", 38, y, 0);
				g.setColor(204);
				g.drawString(((LabeledText) pageData.items[entry]).time, 118, y, 0);
				y += 18;
				if (y >= 130)
				{
					break;
				}
				GraphicsUtils.drawRichText(g,
						(String) pageData.items[entry].lines
								.elementAt(pageData.items[entry].lines.size() - 1 - (rowEnds[entry] - selectedIndex - line - 1)),
						GameConfig.emojiCodes, emotionImage, 16, 16, 30, y, GameConfig.defaultFont, 3, pageData.items[entry].color);
				y += 18;
			}
			else
			{
				GraphicsUtils.drawRichText(g,
						(String) pageData.items[entry].lines.elementAt(pageData.items[entry].lines.size() - (rowEnds[entry] - selectedIndex - line)),
						GameConfig.emojiCodes, emotionImage, 16, 16, 30, y, GameConfig.defaultFont, 3, pageData.items[entry].color);
				y += 18;
			}
		}
		g.setColor(oldColor);
	}

	/**
	 * Key -2 asks to scroll forward and key -1 back. The move happens on the next tick.
	 */
	private void handleChatScrollKey(int k)
	{
		if (inSubMenu)
		{
			handleStripKey(k);
		}
		else
		{
			switch (k)
			{
				case -2:
					scrollRequest = 1;
					break;
				case -1:
					scrollRequest = 2;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Builds cumulative line counts: ends[i] is the number of wrapped lines in entries 0..i. For
	 * entries of 2, 3 and 1 lines this gives {2, 5, 6}. Returns null for a count of zero or less.
	 * If pageData.items is null the array stays all zeros.
	 */
	private int[] computeRowEnds(int count)
	{
		int total = 0;
		if (count <= 0)
		{
			return null;
		}
		int[] ends = new int[count];
		if (pageData.items != null)
		{
			for (int i = 0; i < pageData.count; i++)
			{
				total += pageData.items[i].lines.size();
				ends[i] = total;
			}
			return ends;
		}
		return ends;
	}

	/**
	 * Setup for chat, phase 8. pageData points at GameConfig.uniqueStack, rowEnds is built from
	 * its count, and chatReady allows drawing.
	 */
	private void initChat()
	{
		initChatCommon();
		mode = GameConfig.mode;
		pageData = GameConfig.uniqueStack;
		cursorIndex = 2;
		GameConfig.chatReady = true;
		arrowDownImage = GraphicsUtils.loadImage(arrowDownImage, "/res/pic/hall/arrow.png");
		titleImage = GraphicsUtils.loadImage(titleImage, "/res/pic/hall/text2.png");
		rowEnds = computeRowEnds(pageData.count);
		GameConfig.isBusy = false;
		GameConfig.overlaySelection = 0;
		GameConfig.pendingLabels = controller.buildMenuItems();
		previousState = GameConfig.lastType;
		GameConfig.lastType = GameConfig.phase;
		animTimer = 0;
	}

	private void releaseChat()
	{
		titleImage = null;
		arrowDownImage = null;
		releaseChatCommon();
	}

	/**
	 * L12, a sent message, and L13 both rebuild rowEnds from pageData.count and set chatReady
	 * again. The history is refreshed with message 22 when animTimer reaches chatRefreshTicks, or
	 * twice that while the strip is open.
	 */
	private void tickChat()
	{
		tickChatScroll();
		if (GameConfig.responseCode.equals("L12"))
		{
			GameConfig.responseCode = "-1";
			messageText = "消息发送成功！";
			rowEnds = computeRowEnds(pageData.count);
			GameConfig.chatReady = true;
		}
		else if (GameConfig.responseCode.equals("L13"))
		{
			GameConfig.responseCode = "-1";
			rowEnds = computeRowEnds(pageData.count);
			GameConfig.chatReady = true;
		}
		animTimer++;
		if (!inSubMenu)
		{
			if (GameConfig.phase == 10)
			{
				if (animTimer >= GameConfig.chatRefreshTicks * 2)
				{
					animTimer = 0;
					controller.connection.send((byte) 22);
				}
			}
			else if (animTimer >= GameConfig.chatRefreshTicks)
			{
				animTimer = 0;
				controller.connection.send((byte) 22);
			}
		}
		else if (animTimer >= GameConfig.chatRefreshTicks * 2)
		{
			animTimer = 0;
			controller.connection.send((byte) 22);
		}
	}

	/**
	 * Skips the whole frame while GameConfig.chatReady is false. Otherwise it draws the history,
	 * soft-key tiles, title, banner and overlay.
	 */
	private void drawChat(Graphics g)
	{
		if (!GameConfig.chatReady)
		{
			return;
		}
		drawChatHistory(g);
		if (!inSubMenu)
		{
			GraphicsUtils.drawImageTile(g, GameConfig.splashImage, 0, 129, 16, 14, 0);
			if (!GameConfig.isBusy)
			{
				GraphicsUtils.drawImageTile(g, GameConfig.splashImage, 160, 129, 16, 14, 1);
			}
			g.drawImage(arrowDownImage, 85, GameConfig.screenWidth - 75, 0);
		}
		GraphicsUtils.drawImageTile(g, titleImage, GameConfig.screenHeight - 43 >> 1, 4, 43, 14, 1);
		if (messageText != "")
		{
			GraphicsUtils.drawCenteredBanner(g, messageText);
		}
		if (GameConfig.isBusy)
		{
			controller.drawMenu(g, GameConfig.pendingLabels, GameConfig.overlaySelection);
		}
	}

	/**
	 * Confirm opens the chat form only while GameConfig.pendingChat is empty, and restarts the
	 * refresh timer. Otherwise a banner asks the player to wait. While the strip is open, keys go
	 * through handleChatScrollKey to handleStripKey.
	 */
	private void handleChatKey(int k)
	{
		if (!inSubMenu)
		{
			if (!GameConfig.isBusy)
			{
				switch (k)
				{
					case -7:
						GameConfig.isBusy = true;
						break;
					case -6:
					case -5:
					case 53:
						if (GameConfig.pendingChat == "")
						{
							animTimer = 0;
							controller.showChatForm();
							break;
						}
						messageText = "请休息休息再发！";
						break;
					default:
						handleChatScrollKey(k);
						break;
				}
			}
			else if (controller.handleKey(k, previousState))
			{
				inSubMenu = true;
			}
		}
		else
		{
			handleChatScrollKey(k);
		}
	}

	/**
	 * Setup for the lobby, phase 9. It uses the chat frame with strip icon 1, and since only
	 * initChat assigns pageData, its history stays empty.
	 */
	private void initLobbyState()
	{
		initChatCommon();
		selectedIndex = 0;
		cursorIndex = 1;
		GameConfig.isBusy = false;
		GameConfig.overlaySelection = 0;
		GameConfig.pendingLabels = controller.buildMenuItems();
		previousState = GameConfig.lastType;
		GameConfig.lastType = GameConfig.phase;
	}

	private void releaseLobby()
	{
		releaseChatCommon();
		titleImage = null;
	}

	private void tickLobby()
	{
		tickChatScroll();
	}

	/**
	 * Shows a back button at the lower right while neither the strip nor the overlay is open. It
	 * uses title tile 0, where chat uses tile 1.
	 */
	private void drawLobby(Graphics g)
	{
		drawChatHistory(g);
		if (!inSubMenu && !GameConfig.isBusy)
		{
			GraphicsUtils.drawRoundedBox(g, 136, 124, 40, 20, 9716290, 16755501);
			GraphicsUtils.drawShadowText(g, "返回", 0x33cc, 146, 129);
		}
		GraphicsUtils.drawImageTile(g, titleImage, GameConfig.screenHeight - 43 >> 1, 4, 43, 14, 0);
		if (GameConfig.isBusy)
		{
			controller.drawMenu(g, GameConfig.pendingLabels, GameConfig.overlaySelection);
		}
	}

	/**
	 * Confirm keys are swallowed. Key -7 opens the overlay, and other keys scroll or, with the
	 * strip open, go to handleStripKey.
	 */
	private void handleLobbyKey(int k)
	{
		if (!inSubMenu)
		{
			if (!GameConfig.isBusy)
			{
				switch (k)
				{
					case -7:
						GameConfig.isBusy = true;
						break;
					case -6:
					case -5:
					case 53:
						break;
					default:
						handleChatScrollKey(k);
						break;
				}
			}
			else if (controller.handleKey(k, previousState))
			{
				inSubMenu = true;
			}
		}
		else
		{
			handleChatScrollKey(k);
		}
	}
}
