package AlriRex;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.microedition.lcdui.Alert;

import app.game.GameConfig;
import gameserver.GameServer;

/**
 * Test helper: the game-server stand-in on a free port of this machine with the phone's gateway
 * pointed at it, the forms filled as a user fills them, and a second player that speaks the
 * protocol directly.
 */
public class Online {
    public static GameServer server;

    public static GameCanvas start() throws Exception {
        GameCanvas canvas = Phone.start();
        if (server == null) {
            server = new GameServer(0);
            server.start();
        }
        GameConfig.gateway = "127.0.0.1:" + server.getPort();
        return canvas;
    }

    /** From the main menu, opens the form of menu entry 1 (login) or 2 (register). */
    public static ProfileFormScreen openForm(int entry) {
        GameConfig.selectedSlot = 1;
        Phone.waitPhase(1);
        Phone.press(-2, entry);
        Phone.press(-5);
        Phone.waitFor(() -> ProfileFormScreen.instance != null && Phone.midlet.display.getCurrent() == ProfileFormScreen.instance.form, 3000);
        return ProfileFormScreen.instance;
    }

    public static void login(String user, String password) {
        ProfileFormScreen form = openForm(1);
        form.userNameField.setString(user);
        form.passwordField.setString(password);
        form.commandAction(form.loginCommand, form.form);
    }

    /** Fills the register form and picks the head; the request goes out with fire. */
    public static void register(String user, String password, String nickname, int gender) {
        ProfileFormScreen form = openForm(2);
        form.userNameField.setString(user);
        form.passwordField.setString(password);
        form.nickNameField.setString(nickname);
        form.genderGroup.setSelectedIndex(gender, true);
        form.commandAction(form.nextCommand, form.form);
        Phone.waitPhase(19);
        Phone.press(-5);
    }

    /**
     * Logs in from the menu, passes the server's message if one came, and chooses the first
     * server: the hall's room list shows.
     */
    public static void enterHall(String user, String password) {
        login(user, password);
        Phone.waitFor(() -> GameConfig.selectedSlot == -1 && (GameConfig.phase == 2 || GameConfig.phase == 13 && GameConfig.alertNextSlot == 2), 10000);
        if (GameConfig.phase == 13)
            Phone.press(-5);
        Phone.waitPhase(2);
        Phone.press(-5);
        Phone.waitPhase(5);
    }

    /** Registers a player straight with the stand-in: gender 0/1, head 0..19. */
    public static void registerRaw(String user, String password, String nickname, int gender, int head) throws Exception {
        post("register", pad(user) + pad(nickname) + pad(password) + "0" + gender + head + "00");
    }

    /** Waits for the form's alert with that text, then for it to time out (2 s). */
    public static void alert(String text) {
        Phone.waitFor(() -> Phone.midlet.display.getCurrent() instanceof Alert
                && text.equals(((Alert) Phone.midlet.display.getCurrent()).getString()), 3000);
        Phone.waitFor(() -> !(Phone.midlet.display.getCurrent() instanceof Alert), 4000);
    }

    /** One request of another player, straight to the stand-in: writeUTF("m=" + payload). */
    public static String post(String endpoint, String payload) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/gserver/" + endpoint).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        DataOutputStream out = new DataOutputStream(c.getOutputStream());
        out.writeUTF("m=" + payload);
        out.close();
        InputStream in = c.getInputStream();
        String reply = new String(in.readAllBytes(), "UTF-8");
        in.close();
        return reply;
    }

    public static String pad(String s) {
        return (s.length() < 10 ? "0" : "") + s.length() + s;
    }

    /** Registers a user by raw requests (gender 0, head digits), logs it in and picks the server: its sid. */
    public static String player(String user, String nickname, int head) throws Exception {
        registerRaw(user, "pw", nickname, 0, head);
        String reply = post("login", pad(user) + pad("pw") + "02" + GameConfig.clientVersion.length() + GameConfig.clientVersion + "01");
        String sid = reply.substring(3, 3 + Integer.parseInt(reply.substring(1, 3)));
        post("wz_server", pad(sid) + "02");
        return sid;
    }

    /**
     * The phone's player alice ("ally", head 3) enters the chat room; bob ("bobby", head 7) is a
     * raw player on the same server, who first says each of said. Returns bob's sid.
     */
    public static String aliceInChatWithBob(String... said) throws Exception {
        start();
        registerRaw("alice", "pw", "ally", 0, 3);
        String bob = player("bob", "bobby", 7);
        for (String text : said)
            post("addtalkroommessage", pad(bob) + pad(text) + "11");
        enterHall("alice", "pw");
        strip(2);
        Phone.waitPhase(8);
        return bob;
    }

    /**
     * On a hall page: the right soft key's overlay, its control-panel entry, then the strip slid to
     * entry (0..7), and fire (pressed without waiting, so that a short message can be read).
     */
    public static void strip(int entry) {
        HallScreen hall = (HallScreen) Phone.canvas.currentScreen;
        Phone.press(-7);
        // The control panel is the middle entry of three (the last page is on top) or the top of two.
        while (GameConfig.overlaySelection != GameConfig.pendingLabels.length - 2)
            Phone.press(-2);
        Phone.press(-5);
        while (((Byte) Phone.get(hall, "cursorIndex")).byteValue() != entry) {
            Phone.press(-4);
            Phone.waitFor(() -> ((Byte) Phone.get(hall, "slideState")).byteValue() == 0, 3000);
        }
        Phone.canvas.keyPressed(-5);
    }
}
