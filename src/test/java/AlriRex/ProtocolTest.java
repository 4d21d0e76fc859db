/*
 * Feeds reply strings straight into the canvas's CommandParser and checks what it leaves in
 * GameConfig and the GameSession. A separate test runs whole login requests against a raw socket
 * to check the bytes the phone sends and how it handles a zero byte, a non-200 status and a reply
 * split across writes. Success replies start with 1 and carry fields in the layout Online.pad
 * builds (a two-digit length, then the text). Failure replies start with 0, and the next two
 * digits become responseCode. Each test begins at the main menu with the GameServer up.
 */
package AlriRex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import app.game.GameConfig;
import app.game.GameSession;
import app.game.model.StringTriple;
import app.net.CommandParser;

/** The replies the login jobs rest on, parsed as CommandParser reads them, and the request layout. */
public class ProtocolTest {
    static final int LEFT = -3, RIGHT = -4, FIRE = -5;
    /**
     * The canvas's own parser, so every effect lands in the GameConfig the game loop reads.
     */
    CommandParser parser;

    @Before
    public void atMainMenu() throws Exception {
        // Phase 1 reads no responseCode, so each reply's effect stays to be checked.
        Online.start();
        GameConfig.selectedSlot = 1;
        Phone.waitPhase(1);
        parser = Phone.canvas.messageHandler;
    }

    /**
     * A two-digit decimal length, then the text: pad("4711") is "044711".
     */
    static String pad(String s) {
        return Online.pad(s);
    }

    static int[] counts() {
        // One playerCount per room of the session, in room order.
        int[] c = new int[GameConfig.session.rooms.length];
        for (int i = 0; i < c.length; i++)
            c[i] = GameConfig.session.rooms[i].playerCount;
        return c;
    }

    static StringTriple takeBugle() {
        // Reads the oldest history entry and removes it, so the next call sees the entry after it.
        StringTriple t = GameConfig.session.peekHistory();
        GameConfig.session.removeFirstHistory();
        return t;
    }

    @Test
    public void registerAndLoginReplies() {
        // Command 0 (register): a bare 1 is success and sets L1.
        parser.handleCommand((byte) 0, "1");
        assertEquals("L1", GameConfig.responseCode);
        parser.handleCommand((byte) 0, "003");
        assertEquals("03", GameConfig.responseCode);
        parser.handleCommand((byte) 0, "j");
        assertEquals("L1", GameConfig.responseCode);
        // Command 1 (login) failure 04 keeps the remaining text, (>=0.3), in pendingText.
        parser.handleCommand((byte) 1, "004(>=0.3)");
        assertEquals("04", GameConfig.responseCode);
        assertEquals("(>=0.3)", GameConfig.pendingText);

        GameConfig.message = null;
        // After the sid 4711, each s. name is followed by a three-digit online count: the game
        // with 006 and three servers with 001, 020 and 300. The text after bo. becomes the
        // message.
        parser.handleCommand((byte) 1, "1" + pad("4711") + "0006" + "s.五子棋006s.一区001s.二区020s.三区300bo.欢迎 光临");
        assertEquals("L2", GameConfig.responseCode);
        assertEquals("4711", GameConfig.sessionId);
        assertEquals("五子棋", GameConfig.session.games[0].name);
        assertEquals(6, GameConfig.session.games[0].onlineCount);
        assertEquals(3, GameConfig.session.servers.length);
        assertEquals("三区", GameConfig.session.servers[2].name);
        assertEquals(300, GameConfig.session.servers[2].onlineCount);
        // Icon tiles: the one at retryCount 2 skips a tile.
        assertArrayEquals(new byte[] { 0, 1, 3 }, GameConfig.payload);
        assertEquals("欢迎 光临", GameConfig.message);

        GameConfig.message = null;
        // A reply without a bo. part leaves the message null.
        parser.handleCommand((byte) 1, "1" + pad("42") + "0001" + "s.五子棋001s.一区001");
        assertEquals("42", GameConfig.sessionId);
        assertEquals(1, GameConfig.session.servers[0].onlineCount);
        assertNull(GameConfig.message);
    }

    @Test
    public void playerAndRoomCountRepliesWithAndWithoutBugle() {
        // A session with an empty history, so takeBugle later sees only this reply's entry.
        GameConfig.session = GameSession.getInstance();
        while (GameConfig.session.peekHistory() != null)
            GameConfig.session.removeFirstHistory();
        // Player record: score 35, level 2, wins 3, games 4, gold 120, head 7, gender digit 1, a
        // 0, then nickname ann.
        String player = pad("35") + pad("2") + pad("3") + pad("4") + pad("120") + pad("7") + "1" + "0" + pad("ann");
        // Command 3 success with tid: a bugle from 9 named bee saying hello, the player record,
        // room counts 05 and 12, and a bo. title.
        parser.handleCommand((byte) 3, "1tid" + pad("9") + pad("bee") + pad("hello") + player + "0512bo.公告 今天");
        assertEquals("L3", GameConfig.responseCode);
        assertEquals("ann", GameConfig.defaultCell.nickname);
        assertEquals(35, GameConfig.defaultCell.score);
        assertEquals(2, GameConfig.defaultCell.level);
        assertEquals(3, GameConfig.defaultCell.wins);
        assertEquals(4, GameConfig.defaultCell.games);
        assertEquals(120, GameConfig.defaultCell.gold);
        assertEquals(7, GameConfig.defaultCell.head);
        assertEquals(1, GameConfig.defaultCell.gender);
        assertArrayEquals(new int[] { 5, 12 }, counts());
        assertEquals("公告 今天", GameConfig.title);
        GameConfig.title = "";
        StringTriple bugle = takeBugle();
        assertEquals("9", bugle.second);
        assertEquals("bee", bugle.third);
        assertEquals("hello", bugle.first);
        // 3 wins of 4 games gives 75% in the seventh info line, after its three-character label.
        assertEquals("75%", Phone.canvas.buildPlayerInfo(GameConfig.defaultCell)[6].substring(3));

        // Without tid the reply has no bugle: only the counts 01 02 03 change and the title stays
        // empty.
        parser.handleCommand((byte) 3, "1" + player + "010203");
        assertArrayEquals(new int[] { 1, 2, 3 }, counts());
        assertNull(GameConfig.session.peekHistory());
        assertEquals("", GameConfig.title);

        // Reply 4 sets L4 only before any reply 3 or 4 since the request that cleared started.
        parser.started = false;
        // Command 4 with tid: a bugle from 10 named bo saying hi, then room counts 07 and 09.
        parser.handleCommand((byte) 4, "1tid" + pad("10") + pad("bo") + pad("hi") + "0709");
        assertEquals("L4", GameConfig.responseCode);
        assertArrayEquals(new int[] { 7, 9 }, counts());
        assertEquals("hi", takeBugle().first);
        // The preset code shows the second reply 4, coming after started was set, leaves
        // responseCode alone while still updating the counts.
        GameConfig.responseCode = "-1";
        parser.handleCommand((byte) 4, "10102");
        assertEquals("-1", GameConfig.responseCode);
        assertArrayEquals(new int[] { 1, 2 }, counts());

        // A failure on command 3 or 4 still sets its two-digit code.
        parser.handleCommand((byte) 3, "002");
        assertEquals("02", GameConfig.responseCode);
        parser.handleCommand((byte) 4, "007");
        assertEquals("07", GameConfig.responseCode);
    }

    @Test
    public void serverMessageThenServerListSlidesThroughServers() {
        // initNetwork prepares the queue and cache; a login reply is then queued by hand as if the
        // network had delivered it.
        Phone.canvas.initNetwork();
        GameConfig.message = null;
        // A login reply as the phone queues it, seen on the waiting screen.
        GameConfig.queue.addElement("1");
        GameConfig.cache.addElement("1" + pad("77") + "0003" + "s.五子棋003s.一区001s.二区002s.三区000bo.新区开放");
        // Slot 7 asks for the waiting screen, which takes the queued reply and shows its bo. text
        // in phase 13.
        GameConfig.selectedSlot = 7;
        Phone.waitPhase(13);
        assertEquals("新区开放", GameConfig.hint);
        Phone.press(FIRE);
        Phone.waitPhase(2);
        assertEquals("新区开放", Phone.get(Phone.canvas.currentScreen, "chatInput"));
        byte[] seen = new byte[4];
        int[] keys = { RIGHT, RIGHT, RIGHT, LEFT };
        for (int i = 0; i < keys.length; i++) {
            Phone.press(keys[i]);
            seen[i] = ((Byte) Phone.get(Phone.canvas.currentScreen, "serverIndex")).byteValue();
        }
        // With three servers, RIGHT steps 0 to 1, 2, then wraps to 0, and LEFT from 0 wraps to 2.
        assertArrayEquals(new byte[] { 1, 2, 0, 2 }, seen);
        Phone.press(-7);
        Phone.waitPhase(1);
    }

    @Test
    public void requestLayoutAndReplyHandling() throws Exception {
        // A scripted HTTP responder answers three connections in turn, recording each request's
        // head and body.
        ServerSocket recorder = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Vector requests = new Vector();
        Thread t = new Thread(() -> {
            try {
                // The first reply ends at a zero byte; the second is not 200; the third comes in two
                // pieces, split at the bar.
                String[] replies = { "HTTP/1.0 200 OK\r\nContent-Length: 7\r\n\r\n004\0old", "HTTP/1.0 500 Oops\r\nContent-Length: 0\r\n\r\n",
                        "HTTP/1.0 200 OK\r\nContent-Length: 38\r\n\r\n1" + pad("77") + "0001s.Go001s.One001bo.Hello| there" };
                for (String reply : replies) {
                    try (Socket s = recorder.accept()) {
                        InputStream in = s.getInputStream();
                        ByteArrayOutputStream head = new ByteArrayOutputStream();
                        // Reads the head one byte at a time until the blank line that ends it.
                        while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n"))
                            head.write(in.read());
                        String h = head.toString("ISO-8859-1");
                        // Content-Length, matched in any letter case, gives the exact body length
                        // to read.
                        int length = Integer.parseInt(h.replaceAll("(?is).*content-length: *(\\d+).*", "$1"));
                        requests.addElement(h);
                        requests.addElement(in.readNBytes(length));
                        OutputStream out = s.getOutputStream();
                        // Each reply goes out in pieces split at the bar, 300 ms apart, so the
                        // phone must join reads.
                        for (String piece : reply.split("\\|")) {
                            out.write(piece.getBytes("ISO-8859-1"));
                            out.flush();
                            Thread.sleep(300);
                        }
                    }
                }
            } catch (Exception e) {
            }
        });
        t.start();
        GameConfig.gateway = "127.0.0.1:" + recorder.getLocalPort();
        GameConfig.pendingText = "";
        try {
            Online.login("amy", "secret");
            Phone.waitPhase(13);
            // The first reply's body stops at the zero byte, so "old" is dropped and code 04 shows
            // its fixed text.
            assertEquals("你的游戏版本太老,请登陆wap.nova-games.example重新下载。", GameConfig.hint);
            String head = (String) requests.elementAt(0);
            assertEquals("POST /gserver/login HTTP/1.1", head.substring(0, head.indexOf("\r\n")));
            // The request goes to the gateway socket and names the game host in X-Online-Host.
            assertEquals("game.example:8888", head.replaceAll("(?is).*\r\nX-Online-Host: *([^\r]*)\r\n.*", "$1"));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Expected body: writeUTF of m= with the padded user and password, then 02, the
            // version length 5, 0.2.0 and 01.
            new DataOutputStream(body).writeUTF("m=03amy06secret" + "02" + "5" + "0.2.0" + "01");
            assertArrayEquals(body.toByteArray(), (byte[]) requests.elementAt(1));
            Phone.press(FIRE);
            Phone.waitPhase(1);

            Online.login("amy", "secret");
            Phone.waitPhase(13);
            // The 500 status is reported as the network transfer error.
            assertEquals("网络传输错误", GameConfig.hint);
            Phone.press(FIRE);
            Phone.waitPhase(1);

            Online.login("amy", "secret");
            Phone.waitPhase(13);
            // The two pieces "Hello" and " there" form one message.
            assertEquals("Hello there", GameConfig.hint);
        } finally {
            // Closing the listener makes a pending accept throw, which ends the responder thread.
            recorder.close();
        }
    }
}
