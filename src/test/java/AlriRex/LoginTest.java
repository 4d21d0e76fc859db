/*
 * Drives the emulated phone through the online jobs against a local GameServer, waiting on
 * GameConfig.phase and GameConfig.hint to see where each request led. Each test fills the profile
 * form through Online or posts raw requests that another client would send. The two helpers
 * capture the two ways a failure surfaces: an alert over the form (alertShown), or a message phase
 * that fire leaves for the main menu (messageThenMenu). GameConfig is static and shared by every
 * later test, so restore runs after each test to undo a repointed gateway or a shortened refresh
 * interval.
 */
package AlriRex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.game.GameConfig;

/** Going online: register, login, server list, hall, and the ways a request fails. */
public class LoginTest {
    /**
     * Key codes the canvas reads: -4 moves right and -5 is fire.
     */
    static final int RIGHT = -4, FIRE = -5;
    /**
     * Held in a static field so the listening socket outlives the test method that opens it.
     */
    static ServerSocket hanging;

    @Before
    public void toMainMenu() throws Exception {
        // Online.start launches the MIDlet and the server only on first use, so all tests share
        // one phone and one server; the helpers steer back to phase 1 themselves.
        Online.start();
    }

    @After
    public void restore() {
        // Puts the gateway back on the GameServer's port after the tests that aimed it at a closed
        // or silent socket; the time-out test also calls it mid-test.
        GameConfig.gateway = "127.0.0.1:" + Online.server.getPort();
        // One minute, undoing the 1000 ms that the time-out test sets.
        GameConfig.refreshIntervalMs = 60 * 1000;
    }

    /**
     * Reads a private field of whatever screen the canvas shows now, so the caller must already be
     * on the screen that owns it.
     */
    static Object hall(String field) {
        return Phone.get(Phone.canvas.currentScreen, field);
    }

    /** The alert a form command showed; the form stays and comes back when the alert ends. */
    static void alertShown(String text) {
        // Captured before the alert so assertSame can prove the command kept the same form
        // instance.
        ProfileFormScreen form = ProfileFormScreen.instance;
        Phone.waitFor(() -> Phone.midlet.display.getCurrent() instanceof Alert, 2000);
        assertEquals(text, ((Alert) Phone.midlet.display.getCurrent()).getString());
        assertSame(form, ProfileFormScreen.instance);
        // The alert then times out; up to 4000 ms is allowed for the display to return to that
        // very form.
        Phone.waitFor(() -> Phone.midlet.display.getCurrent() == form.form, 4000);
    }

    static void messageThenMenu(String hint) {
        // Phase 13 holds the outcome text in GameConfig.hint; fire leaves it, and the helper waits
        // for the main menu, phase 1.
        Phone.waitPhase(13);
        assertEquals(hint, GameConfig.hint);
        Phone.press(FIRE);
        Phone.waitPhase(1);
    }

    @Test
    public void registerAlertsPicksHeadAndSucceeds() {
        ProfileFormScreen form = Online.openForm(2);
        form.userNameField.setString("rita");
        form.passwordField.setString("pw");
        // The nickname is still empty, so the command is refused with an alert and no request goes
        // out.
        form.commandAction(form.nextCommand, form.form);
        alertShown("用户昵称不能为空");
        form.nickNameField.setString("rosa");
        // Index 1 of the gender group; the server's record must later report gender 1.
        form.genderGroup.setSelectedIndex(1, true);
        form.commandAction(form.nextCommand, form.form);
        Phone.waitPhase(19);
        // Two steps right in the head-picking phase 19 choose head 2, asserted after the reply.
        Phone.press(RIGHT, 2);
        Phone.press(FIRE);
        messageThenMenu("恭喜您注册成功，请登陆游戏!");
        assertEquals(2, GameConfig.defaultCell.head);
        assertEquals(1, GameConfig.defaultCell.gender);
    }

    @Test
    public void registerTakenUserNameOrNickname() throws Exception {
        // Registers tom with nickname tommy directly over HTTP, so the next two form registrations
        // collide, first on the user name and then on the nickname.
        Online.registerRaw("tom", "pw", "tommy", 0, 0);
        Online.register("tom", "pw2", "other", 0);
        messageThenMenu("用户名重复，请重新选择");
        Online.register("tim", "pw2", "tommy", 0);
        messageThenMenu("昵称重复，请重新选择!");
    }

    @Test
    public void loginFormWaitingScreenMessageAndServerList() throws Exception {
        Online.registerRaw("lee", "pw", "leo", 0, 3);
        // The failed login still stores user name and password on the phone.
        Online.login("lee", "wrong");
        messageThenMenu("用户名或密码错误！");
        // The form is filled from the RecordStore, where the last login saved them.
        GameConfig.userName = GameConfig.password = "";
        ProfileFormScreen form = Online.openForm(1);
        // Because the statics were cleared, these values can only come from storage, including the
        // wrong password.
        assertEquals("lee", form.userNameField.getString());
        assertEquals("wrong", form.passwordField.getString());
        form.passwordField.setString("");
        form.commandAction(form.loginCommand, form.form);
        alertShown("密码不能为空");
        form.passwordField.setString("pw");
        form.commandAction(form.loginCommand, form.form);
        // The login command switches to phase 7, the waiting screen, at once; its notice must be
        // one of the first three titles.
        assertEquals(7, GameConfig.phase);
        String notice = (String) hall("roomNotice");
        assertTrue(notice, notice.equals(GameConfig.titles[0].text) || notice.equals(GameConfig.titles[1].text) || notice.equals(GameConfig.titles[2].text));
        // No message on a first login: straight to the server list.
        Phone.waitPhase(2);
        assertEquals("五子棋", GameConfig.session.games[0].name);
        assertEquals("一区", GameConfig.session.servers[0].name);
        int online = GameConfig.session.servers[0].onlineCount;
        // lee's own login makes the first server's count at least one, and the game's count must
        // equal it.
        assertTrue(online >= 1);
        assertEquals(online, GameConfig.session.games[0].onlineCount);

        // The second login brings the server's message first.
        Phone.press(-7);
        Phone.waitPhase(1);
        Online.login("lee", "pw");
        Phone.waitPhase(13);
        // The second login's message is shown in phase 13, then carried into the server list's
        // chat input.
        assertTrue(GameConfig.hint, GameConfig.hint.startsWith("上次登录 "));
        Phone.press(FIRE);
        Phone.waitPhase(2);
        assertEquals(GameConfig.hint, hall("chatInput"));
    }

    @Test
    public void hallShowsOwnDataRotatingAtItsFoot() throws Exception {
        // Gender 1 and head 7 appear as the info line's gender text and as defaultCell.head.
        Online.registerRaw("hal", "pw", "hally", 1, 7);
        Online.enterHall("hal", "pw");
        assertArrayEquals(new String[] { "姓名：hally", "性别：女", "级别：1", "分数：0", "金币：100", "总游戏局数：0", "胜率：0%" },
                GameConfig.playerInfoLines);
        assertEquals(7, GameConfig.defaultCell.head);
        byte shown = ((Byte) hall("announceIndex")).byteValue();
        // announceIndex must change within 3 s with no key pressed, so the foot rotates on its
        // own.
        Phone.waitFor(() -> ((Byte) hall("announceIndex")).byteValue() != shown, 3000);
    }

    @Test
    public void standInDownShowsNetworkErrorThenMenu() throws Exception {
        // Binds a free loopback port and closes it, so the gateway points at a port that refuses
        // connections.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        GameConfig.gateway = "127.0.0.1:" + closed.getLocalPort();
        closed.close();
        Online.login("nobody", "pw");
        messageThenMenu("网络传输错误");
    }

    @Test
    public void hangingRequestTimesOutOnceThenLoginWorks() throws Exception {
        Online.registerRaw("hank", "pw", "hanky", 0, 1);
        // Accepts connections (the kernel does) and never answers; kept open so the hung request
        // stays hung.
        hanging = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        GameConfig.gateway = "127.0.0.1:" + hanging.getLocalPort();
        // A one-second interval lets the time-out arrive within the phase-13 wait instead of after
        // a minute.
        GameConfig.refreshIntervalMs = 1000;
        Online.login("hank", "pw");
        Phone.waitPhase(13);
        assertTrue(GameConfig.hint.startsWith("连接超时"));
        // Once: the time-out leaves no request in flight, so fire is not overridden.
        Phone.sleep(1500);
        assertFalse(GameConfig.isOnline);
        Phone.press(FIRE);
        Phone.waitPhase(1);
        // Points the gateway back at the GameServer so the same user can then log in normally.
        restore();
        Online.enterHall("hank", "pw");
        assertNotNull(GameConfig.playerInfoLines);
    }

    @Test
    public void secondLoginElsewhereSendsTheFirstPhoneAway() throws Exception {
        Online.registerRaw("eve", "pw", "evy", 1, 2);
        Online.enterHall("eve", "pw");
        // eve logs in again from a raw client with the phone's trailing fields: 02, the version
        // length 5, version 0.2.0, then 01.
        String reply = Online.post("login", Online.pad("eve") + Online.pad("pw") + "02" + "5" + "0.2.0" + "01");
        assertTrue(reply.startsWith("1"));
        messageThenMenu("您已经在另一台手机上登陆,所以被迫下线!");
    }
}
