package AlriRex;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import app.game.GameConfig;

/**
 * Test helper: starts the MIDlet once per test JVM on MicroEmulator's headless device, as the
 * host does, and drives its canvas with key codes.
 */
public class Phone {
    public static GameMidlet midlet;
    public static GameCanvas canvas;

    public interface Condition {
        boolean holds();
    }

    public static synchronized GameCanvas start() {
        if (canvas == null) {
            Headless.main(new String[] { "--appclassloader", "system", "AlriRex.GameMidlet" });
            waitFor(new Condition() {
                public boolean holds() {
                    return MIDletBridge.getCurrentMIDlet() instanceof GameMidlet
                            && ((GameMidlet) MIDletBridge.getCurrentMIDlet()).display.getCurrent() instanceof GameCanvas;
                }
            }, 10000);
            midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
            canvas = (GameCanvas) midlet.display.getCurrent();
        }
        return canvas;
    }

    /** Waits until the loop has switched to the phase and taken no other request since. */
    public static void waitPhase(final int phase) {
        waitFor(() -> GameConfig.phase == phase && GameConfig.selectedSlot == -1, 10000);
    }

    /** Presses a key and lets three frames of the game loop pass. */
    public static void press(int key) {
        canvas.keyPressed(key);
        sleep(3 * GameConfig.baseY + 50);
    }

    public static void press(int key, int times) {
        for (int i = 0; i < times; i++)
            press(key);
    }

    /** Paints the current screen into an image of the display's size. */
    public static Image screen() {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        return image;
    }

    /** One pixel of an image, as getRGB gives it. */
    public static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    public static void waitFor(Condition condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            sleep(20);
        }
    }

    /** Reads a field of the program's own classes, private ones too. */
    public static Object get(Object target, String name) {
        try {
            return field(target, name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object target, String name) {
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** Calls a method of the program's own classes by name, private ones too. */
    public static Object call(Object target, String name, Object... args) {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
