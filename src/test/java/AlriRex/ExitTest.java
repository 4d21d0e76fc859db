package AlriRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

import app.game.GameConfig;
import app.net.Network;

public class ExitTest {
    @Test
    public void lastMenuEntryExitsTheMidlet() {
        GameCanvas canvas = Phone.start();
        Network connection = canvas.connection;
        Phone.press(-1);
        Phone.press(-5);
        assertEquals(Boolean.FALSE, Phone.get(canvas, "running"));
        // The connection was closed: the next one asked for is a new one.
        assertNotSame(connection, Network.getInstance(canvas));
        assertEquals(1, GameConfig.phase);
    }
}
