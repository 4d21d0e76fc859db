package AlriRex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.game.GameConfig;

public class MenuTest {
    @Test
    public void menuShows() {
        Phone.start();
        assertEquals(1, GameConfig.phase);
        System.out.println("size " + Phone.canvas.getWidth() + "x" + Phone.canvas.getHeight());
    }
}
