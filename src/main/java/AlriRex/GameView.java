package AlriRex;

import javax.microedition.lcdui.Graphics;

/**
 * A screen that GameCanvas shows: it paints, takes keys, ticks once a frame, and is entered and
 * left as the canvas switches screens.
 */
public interface GameView {
    void render(Graphics g);

    void onKey(int key);

    void onTick();

    void leave();

    void enter();
}
