package AlriRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import app.game.GameConfig;
import app.game.model.LabeledText;

/** The chat room (strip entry 2), by keys and the chat form, with a second player by raw requests. */
public class ChatRoomTest {
    static final int UP = -1, DOWN = -2, FIRE = -5;

    static LabeledText top() {
        return (LabeledText) GameConfig.uniqueStack.items[0];
    }

    @Test
    public void chatRoomShowsHistorySendsAndRefreshes() throws Exception {
        // bob spoke before alice entered: his line stands below her entry, older below newer.
        String bob = Online.aliceInChatWithBob("early");
        HallScreen hall = (HallScreen) Phone.canvas.currentScreen;
        Phone.waitFor(() -> hall.rowEnds != null && hall.rowEnds.length == 2 && GameConfig.chatReady, 8000);
        assertEquals("early", ((LabeledText) GameConfig.uniqueStack.items[1]).text);
        assertEquals("进入聊天室", top().text);
        assertEquals("ally", top().sender);
        assertEquals(3, top().head);
        assertTrue(top().time.matches("\\d\\d:\\d\\d:\\d\\d"));

        // The other player says something; the page's own request 22 brings it.
        Online.post("addtalkroommessage", Online.pad(bob) + Online.pad("hi/:1") + "11");
        Phone.waitFor(() -> hall.rowEnds != null && hall.rowEnds.length == 3 && GameConfig.chatReady, 8000);
        assertEquals("bobby", top().sender);
        // Entry 1 is drawn at the top: its head tile, then its text with emoji 1 after "hi".
        Image shown = Phone.screen(), emoji = Image.createImage("/res/pic/hall/emotion.png");
        Image heads = Image.createImage("/res/pic/hall/head.png");
        assertEquals(Phone.pixel(heads, 7 * 16 + 8, 8), Phone.pixel(shown, 18, 30));
        int x = 30 + GameConfig.defaultFont.stringWidth("hi") + 8;
        assertEquals(Phone.pixel(emoji, 16 + 8, 8), Phone.pixel(shown, x, 40 + 5));

        // Up and down move over the three lines and wrap.
        Phone.press(DOWN);
        assertEquals(1, Phone.get(hall, "selectedIndex"));
        Phone.press(UP);
        Phone.press(UP);
        assertEquals(2, Phone.get(hall, "selectedIndex"));

        Phone.press(FIRE);
        Phone.waitFor(() -> ProfileFormScreen.instance != null && Phone.midlet.display.getCurrent() == ProfileFormScreen.instance.form, 3000);
        ProfileFormScreen form = ProfileFormScreen.instance;
        form.commandAction(form.sendCommand, form.form);
        Online.alert("信息内容不能为空");
        // An emoji that would pass the field's size is refused as send refuses it.
        String full = "abcdefghij".repeat(5).substring(1);
        form.chatInputField.setString(full);
        form.commandAction(form.insertEmojiCommand, form.form);
        Online.alert("聊天信息不能超过50个字");
        assertEquals(full, form.chatInputField.getString());
        form.chatInputField.setString("aa hi 你妈B");
        form.emojiGroup.setSelectedIndex(2, true);
        form.commandAction(form.insertEmojiCommand, form.form);
        assertEquals("aa hi 你妈B/:2", form.chatInputField.getString());

        // The stand-in holds its reply while the test holds it: a second fire only says to wait.
        synchronized (Online.server) {
            form.commandAction(form.sendCommand, form.form);
            assertEquals("* hi */:2", GameConfig.pendingChat);
            assertEquals(8, GameConfig.phase);
            Phone.waitFor(() -> Phone.midlet.display.getCurrent() == Phone.canvas, 3000);
            Phone.canvas.keyPressed(FIRE);
            assertEquals("请休息休息再发！", Phone.get(hall, "messageText"));
            assertNull(ProfileFormScreen.instance);
        }
        Phone.waitFor(() -> "消息发送成功！".equals(Phone.get(hall, "messageText")), 5000);
        assertEquals("* hi */:2", top().text);
        assertEquals("", GameConfig.pendingChat);
        assertTrue(Online.post("updatetalkroom", Online.pad(bob) + "10").endsWith("04ally" + top().time + "09* hi */:2"));
    }
}
