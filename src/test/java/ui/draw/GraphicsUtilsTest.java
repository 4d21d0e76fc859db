/*
 * Tests GraphicsUtils' text helpers: wrapText line filling with emoji codes kept whole, replaceAll
 * over several targets, and padNumber's zero padding.
 */
package ui.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.Test;

import AlriRex.Phone;
import app.game.GameConfig;

public class GraphicsUtilsTest {
    @Test
    public void wrapTextFillsLinesAndKeepsEmojiCodesWhole() {
        Phone.start();
        Font font = GameConfig.defaultFont;
        String text = "abcdefghijklmnopqrstuvwxyz0123456789";
        // A line holds exactly the width of ten default-font chars.
        int width = font.stringWidth("abcdefghij");
        Vector lines = GraphicsUtils.wrapText(text, width, font);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            assertTrue(font.stringWidth(line) <= width);
            joined.append(line);
        }
        // Joining the lines gives back the input, so wrapping neither drops nor adds characters.
        // The 36 chars fill four lines.
        assertEquals(text, joined.toString());
        assertEquals(4, lines.size());
        // A code that would straddle two lines moves whole to the next one.
        lines = GraphicsUtils.wrapText("abcdefgh/:3xyz", width, font);
        assertEquals("abcdefgh", lines.elementAt(0));
        assertEquals("/:3xyz", lines.elementAt(1));
        // An empty text gives null, not an empty Vector.
        assertNull(GraphicsUtils.wrapText("", width, font));
    }

    @Test
    public void replaceAllReplacesEveryTargetEverywhere() {
        assertEquals("*x*y*", GraphicsUtils.replaceAll("aaxbbyaa", new String[] { "aa", "bb" }, "*"));
        assertEquals("a-b-", GraphicsUtils.replaceAll("aXbX", new String[] { "X" }, "-"));
        assertEquals("plain", GraphicsUtils.replaceAll("plain", GameConfig.tabNames, "*"));
        assertNull(GraphicsUtils.replaceAll(null, GameConfig.tabNames, "*"));
    }

    /**
     * The timeout turns an endless loop into a failure: a replacement that contains its target
     * must not be scanned again.
     */
    @Test(timeout = 3000)
    public void replaceAllGoesOnAfterAReplacementThatHoldsTheTarget() {
        assertEquals("goo", GraphicsUtils.replaceAll("go", new String[] { "o" }, "oo"));
        assertEquals("[aa] x [aa]", GraphicsUtils.replaceAll("aa x aa", new String[] { "aa" }, "[aa]"));
    }

    @Test
    public void padNumberPadsWithZerosAndRefusesLongerNumbers() {
        assertEquals("05", GraphicsUtils.padNumber(5, 2));
        assertEquals("12", GraphicsUtils.padNumber(12, 2));
        assertEquals("0000", GraphicsUtils.padNumber(0, 4));
        // A number with more digits than the width gives null, not a longer string.
        assertNull(GraphicsUtils.padNumber(123, 2));
    }
}
