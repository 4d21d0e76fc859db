package AlriRex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.game.GameConfig;
import gomoku.GomokuBoard;

/**
 * The hall's jobs on one phone: rooms, seats, the two-player game and its end, and the menus.
 * The other player speaks the protocol straight to the stand-in; each test plays in a room of its
 * own, and the phone logs in again before each (which takes it off any seat it kept).
 */
public class HallGameTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final String NICK = "hanako";

    /** A second player: registered, logged in and in the hall, by raw requests. */
    static class Raw {
        final String sid, nick;

        Raw(String user) throws Exception {
            nick = user + "x";
            Online.registerRaw(user, "pw", nick, 0, 3);
            String r = Online.post("login", Online.pad(user) + Online.pad("pw") + "0250.2.001");
            sid = r.substring(3, 3 + Integer.parseInt(r.substring(1, 3)));
            Online.post("wz_server", Online.pad(sid) + "02");
        }

        String room(int room) throws Exception {
            return Online.post("wz_room", Online.pad(sid) + (room < 10 ? "0" : "") + room + "04");
        }

        /** 05 with a seat before it, 06 leave, 07 raise, 08 lower. */
        String table(String code) throws Exception {
            return Online.post("wz_table", Online.pad(sid) + code);
        }

        /** In-game request: code 7 with blocks, 2 loss report, 9 quit. */
        String ingame(char code, String blocks) throws Exception {
            return Online.post("wz_ingame", Online.pad(sid) + "1060" + code + "12345" + blocks);
        }
    }

    @BeforeClass
    public static void registerThePhonesUser() throws Exception {
        Online.start();
        Online.registerRaw("hana", "pw", NICK, 1, 5);
    }

    /** Logs in (again) and reaches the room list; the polls run faster than on a phone. */
    @Before
    public void toTheHall() {
        GameConfig.roomRefreshTicks = 10;
        GameConfig.pollInterval = 10;
        GameConfig.sendInterval = 5;
        Online.enterHall("hana", "pw");
    }

    @After
    public void normalSilence() {
        Online.server.setSilentTimeoutMillis(60000);
    }

    static Object hall(String field) {
        return Phone.get(HallScreen.instance, field);
    }

    static int index() {
        return ((Integer) hall("selectedIndex")).intValue();
    }

    /** Moves the room cursor to a room and enters it. */
    static void enterRoom(int room) {
        Phone.press(RIGHT, room);
        Phone.press(FIRE);
        Phone.waitFor(() -> GameConfig.phase == 6, 5000);
    }

    /** The seat page's cursor starts on the last seat this phone took, in any room. */
    static void toSeat(int seat) {
        while (index() != seat)
            Phone.press(index() < seat ? RIGHT : LEFT);
    }

    /** On the seat page: moves to a seat and confirms menu entry `choice` (0 is the top one). */
    static void seatMenu(int seat, int choice) {
        toSeat(seat);
        Phone.press(FIRE);
        Phone.press(DOWN, choice);
        Phone.press(FIRE);
        Phone.waitFor(() -> !((Boolean) hall("seatBusy")).booleanValue(), 3000);
    }

    /** The phone sits at the odd seat and the other player at the even one; both raise hands. */
    static GomokuBoard startGame(Raw raw, int room, int table) throws Exception {
        raw.room(room);
        raw.table((2 * table < 10 ? "0" : "") + 2 * table + "05");
        raw.table("07");
        enterRoom(room);
        seatMenu(2 * table + 1, 0);
        seatMenu(2 * table + 1, 0);
        Phone.waitFor(() -> GameConfig.phase == 18 && Phone.canvas.currentScreen instanceof GomokuBoard, 5000);
        return (GomokuBoard) Phone.canvas.currentScreen;
    }

    static Object board(GomokuBoard board, String field) {
        return Phone.get(board, field);
    }

    static byte cell(GomokuBoard board, int x, int y) {
        return ((byte[][]) board(board, "boardState"))[y][x];
    }

    /** Polls the stand-in as the other player until its in-game reply holds the text. */
    static String rawAwaits(Raw raw, String text) throws Exception {
        String all = "";
        for (int i = 0; i < 50 && all.indexOf(text) < 0; i++) {
            all += raw.ingame('7', "");
            Phone.sleep(200);
        }
        assertTrue(all, all.indexOf(text) >= 0);
        return all;
    }

    @Test
    public void roomsShowTheirCountsArrowsWrapFireEntersAndTheListRefreshes() throws Exception {
        assertEquals(6, GameConfig.session.roomCount);
        int before = GameConfig.session.rooms[4].playerCount;
        assertEquals("5号房 " + before, Phone.call(Phone.canvas.currentScreen, "roomLabel", (byte) 4));
        Phone.press(LEFT);
        assertEquals(5, index());
        Phone.press(RIGHT);
        assertEquals(0, index());
        Phone.press(DOWN);
        assertEquals(3, index());
        Phone.press(DOWN);
        assertEquals(3, index());
        Phone.press(UP, 2);
        assertEquals(0, index());
        // Request 4 refreshes the counts while the page is shown.
        new Raw("roomer").room(4);
        Phone.waitFor(() -> GameConfig.session.rooms[4].playerCount == before + 1, 5000);
        Phone.press(RIGHT, 2);
        Phone.press(FIRE);
        Phone.waitFor(() -> GameConfig.phase == 6, 5000);
        assertEquals(2, GameConfig.roomIndex);
    }

    @Test
    public void seatsShowPlayersAndTheMenuSitsRaisesLowersMovesAndLeaves() throws Exception {
        Raw raw = new Raw("seater");
        raw.room(1);
        raw.table("0005");
        raw.table("07");
        GameConfig.pollInterval = 60;
        enterRoom(1);
        assertEquals(raw.nick, GameConfig.session.slotsA[0].nickname);
        assertEquals(3, GameConfig.session.slotsA[0].head);
        assertTrue(GameConfig.session.slotsA[0].handRaised);
        assertNull(GameConfig.session.slotsB[0]);
        toSeat(0);
        Phone.press(LEFT);
        assertEquals(39, index());
        Phone.press(RIGHT);
        Phone.press(DOWN);
        assertEquals(4, index());
        Phone.press(UP, 2);
        assertEquals(0, index());
        // Seat 0 is taken on this phone's list: only a message, no request.
        int column = GameConfig.currentColumn;
        Phone.press(FIRE);
        assertArrayEquals(new String[] { "返回", "入座" }, (String[]) hall("menuItems"));
        Phone.canvas.keyPressed(FIRE);
        Phone.waitFor(() -> "此座位已经有人".equals(hall("messageText")), 1000);
        assertEquals(column, GameConfig.currentColumn);

        seatMenu(2, 0);
        assertEquals(2, GameConfig.currentColumn);
        assertEquals(NICK, GameConfig.session.slotsA[1].nickname);
        Phone.press(FIRE);
        assertArrayEquals(new String[] { "返回", "离座", "举手" }, (String[]) hall("menuItems"));
        Phone.press(FIRE);
        Phone.waitFor(() -> GameConfig.session.slotsA[1].handRaised, 3000);
        Phone.press(FIRE);
        assertArrayEquals(new String[] { "返回", "离座", "放手" }, (String[]) hall("menuItems"));
        Phone.press(FIRE);
        Phone.waitFor(() -> !GameConfig.session.slotsA[1].handRaised, 3000);

        Phone.press(RIGHT);
        Phone.press(FIRE);
        assertArrayEquals(new String[] { "返回", "离座", "举手", "入新座" }, (String[]) hall("menuItems"));
        Phone.press(FIRE);
        Phone.waitFor(() -> GameConfig.currentColumn == 3 && !((Boolean) hall("seatBusy")).booleanValue(), 3000);
        assertEquals(NICK, GameConfig.session.slotsB[1].nickname);
        assertNull(GameConfig.session.slotsA[1]);
        // Back from the chat room, the cursor and its info are this phone's seat, not seat 0.
        Online.strip(2);
        Phone.waitPhase(8);
        Online.strip(7);
        Phone.waitPhase(6);
        assertEquals(3, index());
        assertEquals("姓名:" + NICK + " 级别:1", hall("seatInfo"));

        // Seat 5 is taken on the stand-in after this phone's last list: the stand-in says 05.
        raw.table("0505");
        seatMenu(5, 0);
        assertEquals("此座位已有人！", hall("messageText"));
        assertEquals(3, GameConfig.currentColumn);
        // The page polls request 5 and shows the other player's move and hand.
        GameConfig.pollInterval = 10;
        raw.table("07");
        Phone.waitFor(() -> GameConfig.session.slotsB[2] != null && GameConfig.session.slotsB[2].handRaised, 5000);
        assertNull(GameConfig.session.slotsA[0]);

        seatMenu(3, 1);
        assertNull(GameConfig.session.slotsB[1]);
    }

    @Test
    public void theGameMovesPhrasesTheClockAndFiveInARowEndIt() throws Exception {
        Raw raw = new Raw("gamer");
        GomokuBoard board = startGame(raw, 2, 2);
        // The even seat moves first; the board shows the other player as the opponent.
        assertFalse(((Boolean) board(board, "myTurn")).booleanValue());
        assertEquals(raw.nick, ((app.game.model.Cell) board(board, "opponent")).nickname);
        raw.ingame('7', "A0707B");
        Phone.waitFor(() -> cell(board, 7, 7) == 1, 3000);
        assertTrue(((Boolean) board(board, "myTurn")).booleanValue());
        Phone.press(FIRE); // an occupied cell takes no stone
        Phone.press(RIGHT);
        Phone.press(FIRE);
        assertEquals(2, cell(board, 8, 7));
        rawAwaits(raw, "006A0807B");

        Phone.press(LEFT_SOFT);
        Phone.press(RIGHT);
        Phone.press(FIRE);
        rawAwaits(raw, "0061CCCCC");
        raw.ingame('7', "3CCCCC");
        Phone.waitFor(() -> "Hey Man！今天赢了几把了^_^？".equals(board(board, "opponentMessage")), 3000);

        // The clock counts down from the other player's move and plays for the phone at 50 s.
        raw.ingame('7', "A0000B");
        Phone.waitFor(() -> cell(board, 0, 0) == 1, 3000);
        Phone.sleep(1100);
        assertTrue(((Integer) board(board, "elapsedSeconds")).intValue() >= 1);
        Phone.set(board, "turnStartTime", Long.valueOf(System.currentTimeMillis() - 50000));
        Phone.waitFor(() -> !((Boolean) board(board, "myTurn")).booleanValue(), 2000);
        rawAwaits(raw, "006A");

        // Five in a row: the phone loses, reports it and shows its new record.
        int score = GameConfig.defaultCell.score;
        raw.ingame('7', "A0114BA0214BA0314BA0414BA0514B");
        Phone.waitFor(() -> GameConfig.gameResult == 2, 5000);
        assertEquals("你输了！", board(board, "statusText"));
        assertEquals(Math.max(0, score - 5), GameConfig.defaultCell.score);
        assertTrue(GameConfig.lastText.startsWith("积分"));
        assertTrue(rawAwaits(raw, "2").startsWith("2"));
    }

    static boolean raised(GomokuBoard board) {
        return ((Boolean) board(board, "emoteRaised")).booleanValue();
    }

    /** After a result: any key shows the match view, fire raises the hand, the other one raises too. */
    static void rematch(GomokuBoard board, Raw raw) throws Exception {
        Phone.press(DOWN);
        assertTrue(((Boolean) board(board, "matchViewShown")).booleanValue());
        Phone.press(FIRE);
        Phone.waitFor(() -> raised(board), 3000);
        raw.table("07");
        Phone.waitFor(() -> GameConfig.gameResult == 0 && !((Boolean) board(board, "matchViewShown")).booleanValue(), 5000);
    }

    @Test
    public void afterAWinTheMatchViewRaisesAndLowersAHandStartsAgainAndGoesBackToTheSeats() throws Exception {
        Raw raw = new Raw("matcher");
        GomokuBoard board = startGame(raw, 3, 3);
        raw.ingame('7', "A0000B");
        Phone.waitFor(() -> ((Boolean) board(board, "myTurn")).booleanValue(), 3000);
        for (int x = 3; x < 7; x++)
            Phone.call(board, "placePiece", (byte) x, (byte) 12, Boolean.TRUE);
        Phone.set(board, "cursorX", (byte) 7);
        Phone.set(board, "cursorY", (byte) 12);
        int score = GameConfig.defaultCell.score, gold = GameConfig.defaultCell.gold;
        Phone.press(FIRE);
        assertEquals("你赢了！", board(board, "statusText"));
        rawAwaits(raw, "006A0712B");
        assertTrue(raw.ingame('2', "").startsWith("3"));
        Phone.waitFor(() -> GameConfig.gameResult == 1, 5000);
        assertEquals(score + 10, GameConfig.defaultCell.score);
        assertEquals(gold + 10, GameConfig.defaultCell.gold);

        Phone.press(DOWN);
        Phone.press(FIRE);
        Phone.waitFor(() -> raised(board) && GameConfig.session.slotsB[3].handRaised, 3000);
        Phone.press(FIRE);
        Phone.waitFor(() -> !raised(board) && !GameConfig.session.slotsB[3].handRaised, 3000);
        Phone.press(FIRE);
        Phone.waitFor(() -> raised(board), 3000);
        raw.table("07");
        Phone.waitFor(() -> GameConfig.gameResult == 0 && cell(board, 7, 12) == 0, 5000);

        raw.ingame('9', "");
        Phone.waitFor(() -> GameConfig.gameResult == 4, 5000);
        Phone.press(DOWN);
        Phone.press(RIGHT_SOFT);
        Phone.waitFor(() -> GameConfig.phase == 6, 5000);
        assertEquals(NICK, GameConfig.session.slotsB[3].nickname);
    }

    @Test
    public void aQuitterSeesItsResultAndTheOtherSeesItFledOrDropped() throws Exception {
        Raw raw = new Raw("leaver");
        GomokuBoard board = startGame(raw, 4, 4);
        Phone.press(RIGHT_SOFT);
        assertTrue(((Boolean) board(board, "quitDialog")).booleanValue());
        Phone.press(FIRE);
        Phone.waitFor(() -> GameConfig.gameResult == 2, 5000);
        assertTrue(GameConfig.lastText.startsWith("积分"));
        rawAwaits(raw, "5");

        rematch(board, raw);
        raw.ingame('9', "");
        Phone.waitFor(() -> GameConfig.gameResult == 4, 5000);
        Phone.press(DOWN);
        Phone.screen();
        assertEquals(-3, GameConfig.gameResult); // 对手已经逃跑

        rematch(board, raw);
        Online.server.setSilentTimeoutMillis(500);
        Phone.waitFor(() -> GameConfig.gameResult == 3, 5000);
        Phone.press(DOWN);
        Phone.screen();
        assertEquals(-2, GameConfig.gameResult); // 对手已经掉线！
    }

    /** One step of the control panel's strip; keys wait until its slide has ended. */
    static void strip(int key, int entry) {
        Phone.press(key);
        Phone.waitFor(() -> ((Byte) hall("slideState")).byteValue() == 0, 2000);
        assertEquals(entry, ((Byte) hall("cursorIndex")).byteValue());
    }

    /** The right soft key's overlay, then its control panel (the middle entry; the highlight stays where it was left). */
    static void controlPanel() {
        Phone.press(RIGHT_SOFT);
        while (GameConfig.overlaySelection != 1)
            Phone.press(DOWN);
        Phone.press(FIRE);
        assertTrue(((Boolean) hall("inSubMenu")).booleanValue());
    }

    static void pick(int phase) {
        Phone.press(FIRE);
        Phone.waitPhase(phase);
    }

    @Test
    public void theOverlayAndTheControlPanelReachEveryPage() {
        enterRoom(5);
        Phone.press(RIGHT_SOFT);
        assertArrayEquals(new String[] { "取消", "控制面板", "大厅" }, GameConfig.pendingLabels);
        pick(5);
        Phone.press(RIGHT_SOFT);
        assertArrayEquals(new String[] { "取消", "控制面板", "房间" }, GameConfig.pendingLabels);
        Phone.press(DOWN, 2);
        Phone.press(FIRE);
        assertFalse(GameConfig.isBusy || ((Boolean) hall("inSubMenu")).booleanValue());

        controlPanel();
        strip(LEFT, 7);
        strip(RIGHT, 0);
        strip(RIGHT, 1);
        Phone.press(FIRE); // 留言板, not open
        assertEquals(5, GameConfig.phase);
        assertEquals(-1, GameConfig.selectedSlot);
        strip(RIGHT, 2);
        pick(8);
        controlPanel();
        strip(RIGHT, 3);
        pick(15);
        controlPanel();
        strip(RIGHT, 4);
        strip(RIGHT, 5);
        Phone.press(FIRE); // 百宝箱, not open
        assertEquals(15, GameConfig.phase);
        strip(RIGHT, 6);
        Phone.press(FIRE);
        assertEquals(14, GameConfig.phase);
        ProfileFormScreen form = ProfileFormScreen.instance;
        assertTrue(Phone.midlet.display.getCurrent() == form.form);
        form.commandAction(form.backCommand, form.form);
        Phone.waitFor(() -> GameConfig.phase == 15, 3000);
        controlPanel();
        strip(RIGHT, 4);
        strip(RIGHT, 5);
        strip(RIGHT, 6);
        strip(RIGHT, 7);
        pick(6);
        assertEquals(5, GameConfig.roomIndex);
        controlPanel();
        strip(LEFT, 6);
        strip(LEFT, 5);
        strip(LEFT, 4);
        pick(1);
    }
}
