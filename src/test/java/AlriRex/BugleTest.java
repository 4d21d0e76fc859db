package AlriRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import app.game.GameConfig;
import gomoku.GomokuBoard;

/** The bugle (strip entry 6), sent from the chat page, and seen on the hall pages and the game board. */
public class BugleTest {
    static final int FIRE = -5;

    @Test
    public void bugleIsSentAndScrollsOnHallPagesAndTheBoard() throws Exception {
        String bob = Online.aliceInChatWithBob();
        HallScreen hall = (HallScreen) Phone.canvas.currentScreen;
        Online.strip(6);
        Phone.waitPhase(14);
        ProfileFormScreen form = ProfileFormScreen.instance;
        Phone.waitFor(() -> Phone.midlet.display.getCurrent() == form.form, 3000);
        form.commandAction(form.sendMessageCommand, form.form);
        Online.alert("消息不能为空！");
        form.messageField.setString("aa go 你妈B");

        // The stand-in holds its reply while the test holds it: a second bugle only says to wait.
        synchronized (Online.server) {
            form.commandAction(form.sendMessageCommand, form.form);
            assertEquals("* go *", GameConfig.caption);
            Phone.waitPhase(8);
            Online.strip(6);
            assertEquals("请休息休息再发！", Phone.get(hall, "messageText"));
            assertNull(ProfileFormScreen.instance);
        }
        Phone.canvas.keyPressed(-7);
        Phone.waitFor(() -> "大喇叭消息发送成功".equals(Phone.get(hall, "messageText")), 5000);
        assertTrue(Online.post("bealive", Online.pad(bob)).contains(Online.pad("ally") + Online.pad("* go *")));

        // The chat page's own refresh brings it here too: it scrolls once over the foot's bar.
        Phone.waitFor(() -> "[ally]:* go *".equals(GameConfig.bugleText), 8000);
        Image shown = Phone.screen();
        int[] rgb = new int[1];
        shown.getRGB(rgb, 0, 1, 52, 177, 1, 1);
        assertEquals(8706047, rgb[0] & 0xffffff);
        Phone.waitFor(() -> GameConfig.bugleText == null, 15000);
        assertNull(GameConfig.session.peekHistory());

        // A game with the other player: a bugle sent meanwhile scrolls at the foot of the board.
        Online.strip(0);
        Phone.waitPhase(5);
        Online.post("wz_room", Online.pad(bob) + "0004");
        Online.post("wz_table", Online.pad(bob) + "0105");
        Online.post("wz_table", Online.pad(bob) + "07");
        Phone.press(FIRE);
        Phone.waitPhase(6);
        Phone.press(FIRE, 2);
        Phone.waitFor(() -> hall.hasSeatedPlayer && !hall.seatBusy, 5000);
        Phone.press(FIRE, 2);
        Phone.waitFor(() -> Phone.canvas.currentScreen instanceof GomokuBoard, 8000);
        Online.post("wz_bugle", Online.pad("bob here") + Online.pad(bob));
        Phone.waitFor(() -> "[bobby] : bob here".equals(GameConfig.bugleText), 8000);
    }
}
