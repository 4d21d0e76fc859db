package AlriRex;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.game.GameConfig;

/**
 * The MIDlet the host starts: builds the GameCanvas and shows it.
 */
public class GameMidlet extends MIDlet {
    public Display display;
    private GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            display = Display.getDisplay(this);
            // The JAD may name the gateway the phone reaches the game server through.
            String gateway = getAppProperty("Gateway-Host");
            if (gateway != null)
                GameConfig.gateway = gateway;
            canvas = new GameCanvas(this);
        } else {
            canvas.resume();
        }
        display.setCurrent(canvas);
    }

    protected void pauseApp() {
        canvas.pause();
    }

    public void destroyApp(boolean unconditional) {
    }
}
