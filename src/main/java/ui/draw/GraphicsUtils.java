/*
 * Static drawing and storage helpers for a MIDP screen, all sharing a Graphics supplied by the
 * caller and the screen size and fonts held in GameConfig. Text helpers are layered:
 * drawRightAlignedText trims and aligns a string, then hands it to drawRichText, which splits out
 * "/:" marker codes and uses drawImageTile and drawShadowText to lay icons and text left to right.
 * wrapText breaks text into lines without cutting a marker. Box, panel and number helpers mostly
 * save the current color and restore it before returning, although some reset the clip to the full
 * screen instead of restoring it. The credential pair is kept as two UTF strings in the "register"
 * record store, and loadCredentials must read them back in the order saveCredentials wrote them.
 */
package ui.draw;

import app.game.GameConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Common rendering helpers for drawing rich text, images, panels, and numbers.
 */
public class GraphicsUtils {
    /**
     * Loads an image from a resource path if it has not already been loaded.
     */
    public static Image loadImage(Image image, String path) {
        // The caller has to keep the returned reference. If creation fails, the exception is
        // swallowed and the null passed in comes back, so the next call tries the resource again.
        if (image != null) {
            return image;
        } else {
            try {
                image = Image.createImage(path);
            } catch (Exception e) {
            }

            return image;
        }
    }

    /**
     * Draws centered text inside a rounded information banner.
     */
    public static void drawCenteredBanner(Graphics graphics, String text) {
        // Five pixels of padding on each side, centered horizontally against
        // GameConfig.screenHeight. For example, a 100-pixel text on a 240-pixel extent gives a
        // 110-pixel box at x = (240 - 110) >> 1 = 65.
        int boxX = (GameConfig.screenHeight - (GameConfig.defaultFont.stringWidth(text) + 10)) >> 1;
        drawRoundedBox(graphics, boxX, 78, GameConfig.defaultFont.stringWidth(text) + 10, 32, 15693064, 16775110);
        // Text colour 0 is black, drawn 8 pixels below the 32-pixel-high box's top edge.
        drawShadowText(graphics, text, 0, boxX + 5, 86);
    }

    /**
     * Returns a non-negative random integer modulo maxValue, or -1 without a generator.
     */
    public static int randomInt(Random random, int maxValue) {
        // Masking off the sign bit keeps the remainder in 0..maxValue-1. For example, nextInt() =
        // -5 becomes 2147483643, and % 10 gives 3. maxValue must be positive, because zero throws
        // ArithmeticException.
        return random != null ? ((random.nextInt() & 2147483647) % maxValue) : -1;
    }

    /**
     * Draws one tile from a sprite sheet.
     */
    public static void drawImageTile(Graphics graphics, Image image, int x, int y, int tileWidth, int tileHeight, int index) {
        // Tiles are numbered row by row across the sheet. With 4 columns, index 5 is column 1, row
        // 1, so the sheet is shifted left by one tile width and up by one tile height, and the
        // clip exposes just that cell at (x, y).
        int columns = image.getWidth() / tileWidth;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, tileWidth, tileHeight);
        graphics.drawImage(image, x - index % columns * tileWidth, y - (index / columns) * tileHeight, 0);
        // Restoring the caller's clip lets this be called inside other clipped drawing.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Fills a rectangle with white.
     */
    public static void fillWhiteRect(Graphics graphics, int x, int y, int width, int height) {
        // The colour is left at black afterwards, not at whatever the caller had set.
        graphics.setColor(255, 255, 255);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0, 0, 0);
    }

    /**
     * Fills a rectangle and restores the previous graphics color afterwards.
     */
    public static void fillRectWithColor(Graphics graphics, int color, int x, int y, int width, int height) {
        int savedColor = graphics.getColor();
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(savedColor);
    }

    /**
     * Draws text mixed with small icons selected by emoji-style marker codes.
     */
    public static void drawRichText(Graphics graphics, String text, String[] emojiCodes, Image emojiImage, int imageHeight, int tileWidth, int x, int y, Font font, int maxIcons, int textColor) {
        // Per matched icon, [0] holds where the marker started in the text as it was at that
        // moment and [1] holds the index into emojiCodes, that is, the tile index.
        int[][] emojiPositions = new int[maxIcons][2];
        String[] segments = new String[maxIcons];
        int usedIcons = 0;
        Font savedFont = graphics.getFont();
        graphics.setFont(font);

        int codeStart = 0;
        String emojiCode = "";
        int searchFrom = 0;

        // Each match cuts the consumed prefix and marker off text and restarts the search at 0. A
        // "/:" that matches no code moves searchFrom past it, so it is kept as literal text.
        // Scanning stops after maxIcons icons, and any later markers are drawn as plain text.
        do {
            codeStart = text.indexOf("/:", searchFrom);
            if (codeStart != -1) {
                // Marker codes are "/:" plus one character. A "/:" that ends the text is cut
                // short, matches no code and stays text.
                emojiCode = text.substring(codeStart, Math.min(codeStart + 3, text.length()));

                for (int i = 0; i < emojiCodes.length; ++i) {
                    if (emojiCode.equals(emojiCodes[i])) {
                        segments[usedIcons] = text.substring(0, codeStart);
                        emojiPositions[usedIcons][1] = i;
                        emojiPositions[usedIcons][0] = codeStart;
                        ++usedIcons;
                        text = text.substring(codeStart + emojiCodes[i].length(), text.length());
                        searchFrom = 0;
                        break;
                    }

                    if (i == emojiCodes.length - 1) {
                        searchFrom += 2;
                    }
                }
            }
        } while (usedIcons != maxIcons && codeStart != -1);

        // For "hi/:a yo" with code "/:a", segments[0] is "hi" at position 2, so "hi" is drawn,
        // then the icon, then the leftover " yo". A marker at position 0 has an empty segment, so
        // its icon comes first.
        int cursorX = 0;

        for (int i = 0; i < usedIcons; ++i) {
            if (emojiPositions[i][0] == 0) {
                // Icons sit 3 pixels above the text's top, and each one advances the cursor by one
                // tile width.
                drawImageTile(graphics, emojiImage, x + cursorX, y - 3, tileWidth, imageHeight, emojiPositions[i][1]);
                cursorX += tileWidth;
                drawShadowText(graphics, segments[i], textColor, x + cursorX, y);
                cursorX += font.stringWidth(segments[i]);
            } else {
                drawShadowText(graphics, segments[i], textColor, x + cursorX, y);
                cursorX += font.stringWidth(segments[i]);
                drawImageTile(graphics, emojiImage, x + cursorX, y - 3, tileWidth, imageHeight, emojiPositions[i][1]);
                cursorX += tileWidth;
            }
        }

        // Whatever is left after the last matched marker is drawn, and then the caller's font is
        // restored.
        drawShadowText(graphics, text, textColor, x + cursorX, y);
        graphics.setFont(savedFont);
    }

    /**
     * Splits a long string into multiple vector rows that fit within maxWidth.
     */
    public static Vector wrapText(String text, int maxWidth, Font font) {
        // Lines are built greedily one character at a time, and the result is a Vector of Strings.
        if (text == "") {
            return null;
        } else {
            Vector lines = new Vector();
            String currentLine = "";
            int textLength = text.length();

            for (int i = 0; i < textLength; ++i) {
                // The last character closes the final line here, because no overflow happens to
                // push it.
                if (font.stringWidth(currentLine) + font.stringWidth(text.substring(i, i + 1)) <= maxWidth) {
                    currentLine = currentLine + text.substring(i, i + 1);
                    if (i == textLength - 1) {
                        lines.addElement(currentLine);
                    }
                } else {
                    // Do not split an emoji marker across two lines.
                    if (currentLine.substring(currentLine.length() - 2, currentLine.length()).equals("/:")) {
                        // Example with room for four characters on "abc/:d": at ':' the line
                        // "abc/" ends in "/", so it becomes "abc". The index steps back to '/',
                        // and the loop's ++i restarts the next line at '/', keeping "/:d"
                        // together.
                        currentLine = currentLine.substring(0, currentLine.length() - 2);
                        i -= 2;
                    } else if (currentLine.substring(currentLine.length() - 1, currentLine.length()).equals("/")) {
                        currentLine = currentLine.substring(0, currentLine.length() - 1);
                        --i;
                    }

                    // The --i below cancels the loop's ++i, so the character that did not fit
                    // starts the next line.
                    lines.addElement(currentLine);
                    --i;
                    currentLine = "";
                }
            }

            return lines;
        }
    }

    /**
     * Draws text aligned to the right edge, with optional background and rich-text icons.
     */
    public static void drawRightAlignedText(Graphics graphics, String sourceText, int x, int y, int width, int height, int maxCharacters, int padding, Font font, int backgroundColor, int textColor, Image emojiImage, boolean drawRichText) {
        if (sourceText == "") {
            return;
        }

        // Only the first maxCharacters characters are shown. The padding is applied further down
        // only when that count equals the whole source length.
        String text = sourceText.substring(0, maxCharacters);
        Font previousFont = graphics.getFont();
        int previousColor = graphics.getColor();
        graphics.setFont(font);

        if (backgroundColor != -1) {
            graphics.setColor(backgroundColor);
            graphics.fillRect(x, y, width, height);
        }

        // Everything drawn below is clipped to the box, and the clip is reset to the full screen
        // at the end rather than restored.
        graphics.setClip(x, y, width, height);
        graphics.setColor(textColor);
        int length = text.length();

        if (drawRichText) {
            // Complete a partially cut emoji marker at the end of the visible text.
            if (text.substring(length - 1, length).equals("/")) {
                if (sourceText.length() > length + 1) {
                    // A trailing "/" gets the next two source characters and a trailing ":" gets
                    // one, so a marker cut by maxCharacters is drawn as an icon instead of stray
                    // characters.
                    text = text + sourceText.substring(length, length + 2);
                }
            } else if (text.substring(length - 1, length).equals(":") && sourceText.length() > length) {
                text = text + sourceText.substring(length, length + 1);
            }
        }

        // Characters are dropped from the front until the text fits, so the right-hand end of the
        // text stays visible.
        if (font.stringWidth(text) > width) {
            do {
                text = text.substring(1, text.length());
            } while (font.stringWidth(text) > width);
        }

        if (maxCharacters == sourceText.length()) {
            if (drawRichText) {
                // The sheet's tile width is taken as one eighth of the image width, and at most 20
                // icons are drawn.
                drawRichText(graphics, text, GameConfig.emojiCodes, emojiImage, emojiImage.getHeight(), emojiImage.getWidth() >> 3, x + width - font.stringWidth(text) - padding, y, font, 20, textColor);
            } else {
                int drawColor = graphics.getColor();
                graphics.setColor(16777215);
                // Right-aligned shadow text: a white copy one pixel left at y, then the colored
                // copy at y + 1.
                graphics.drawString(text, x + width - font.stringWidth(text) - padding - 1, y, 0);
                graphics.setColor(drawColor);
                graphics.drawString(text, x + width - font.stringWidth(text) - padding, y + 1, 0);
            }
        } else if (drawRichText) {
            drawRichText(graphics, text, GameConfig.emojiCodes, emojiImage, emojiImage.getHeight(), emojiImage.getWidth() >> 3, x + width - font.stringWidth(text), y, font, 20, textColor);
        } else {
            int drawColor = graphics.getColor();
            graphics.setColor(16777215);
            graphics.drawString(text, x + width - font.stringWidth(text) - 1, y, 0);
            graphics.setColor(drawColor);
            graphics.drawString(text, x + width - font.stringWidth(text), y + 1, 0);
        }

        graphics.setFont(previousFont);
        graphics.setColor(previousColor);
        graphics.setClip(0, 0, GameConfig.screenHeight, GameConfig.screenWidth);
    }

    /**
     * Replaces every occurrence of every string in targets with replaceValue.
     */
    public static String replaceAll(String text, String[] targets, String replaceValue) {
        // A null text or an empty target array is returned unchanged.
        if (text != null && targets.length > 0) {
            int searchIndex = 0;

            for (int i = 0; i < targets.length; ++i) {
                while (true) {
                    // The search goes on after the inserted replaceValue, so a replaceValue that
                    // contains the target is not found again. An empty target never ends the
                    // loop. Later targets also see the results of earlier replacements, so
                    // "aXbX" with ["X"] and "-" becomes "a-b-".
                    searchIndex = text.indexOf(targets[i], searchIndex);
                    if (searchIndex == -1) {
                        break;
                    }

                    String prefix = text.substring(0, searchIndex);
                    String suffix = text.substring(searchIndex + targets[i].length(), text.length());
                    text = prefix + replaceValue + suffix;
                    searchIndex += replaceValue.length();
                }

                // Each target's scan starts again from the beginning of the already-updated text.
                searchIndex = 0;
            }

            return text;
        } else {
            return text;
        }
    }

    /**
     * Saves username and password in record slot 1.
     */
    public static void saveCredentials(String username, String password) {
        RecordStore store = null;
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(output);
            // Passing true creates the store when it is missing. Any write or store failure is
            // swallowed, so the caller gets no sign that saving failed.
            store = RecordStore.openRecordStore("register", true);
            data.writeUTF(username);
            data.writeUTF(password);
            byte[] bytes = output.toByteArray();

            // An empty store gets its first record, which RMS numbers 1, and later saves overwrite
            // record 1 in place.
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Loads saved userName and password credentials from record slot 1.
     */
    public static void loadCredentials() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("register", false);
            byte[] bytes = store.getRecord(1);
            ByteArrayInputStream input = new ByteArrayInputStream(bytes);
            DataInputStream data = new DataInputStream(input);
            // Reads must stay in the same order and format as the two writeUTF calls in
            // saveCredentials. A missing store leaves userName and password unchanged.
            GameConfig.userName = data.readUTF();
            // If the first read succeeds and this one fails, userName is updated while password
            // keeps its old value.
            GameConfig.password = data.readUTF();
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Draws a repeating background and centers the provided emblem image.
     */
    public static void drawTiledBackground(Graphics graphics, Image image, Image emblem) {
        // The extra row and column cover a partial tile at the bottom and right edges.
        int rows = GameConfig.screenWidth / image.getHeight() + 1;
        int columns = GameConfig.screenHeight / image.getWidth() + 1;

        for (int row = 0; row < rows; ++row) {
            for (int column = 0; column < columns; ++column) {
                graphics.drawImage(image, column * image.getWidth(), row * image.getHeight(), 0);
            }
        }

        // The shift binds after the subtraction, so this is (extent - emblemWidth) >> 1. For
        // example, 240 and 100 give 70.
        graphics.drawImage(emblem, GameConfig.screenHeight - emblem.getWidth() >> 1, GameConfig.screenWidth - emblem.getHeight() >> 1, 0);
    }

    /**
     * Left-pads an integer with zeros until it reaches the requested length.
     */
    public static String padNumber(int value, int length) {
        // For example, padNumber(7, 3) gives "007", while a value with more digits than length
        // gives null.
        String text = String.valueOf(value);
        if (text.length() > length) {
            return null;
        }

        int missing = length - text.length();

        for (int i = 0; i < missing; ++i) {
            text = "0" + text;
        }

        return text;
    }

    /**
     * Draws a rounded UI box with nested borders and fill colors.
     */
    public static void drawRoundedBox(Graphics graphics, int x, int y, int width, int height, int outerBorderColor, int innerBorderColor) {
        int previousColor = graphics.getColor();
        // The layers are: a frame in a fixed color, the outerBorderColor shape inset 2 pixels, a
        // square-cornered fill in innerBorderColor, and then fixed-color outlines of both rounded
        // shapes.
        graphics.setColor(12446446);
        graphics.fillRoundRect(x, y, width, height, 8, 8);
        graphics.setColor(outerBorderColor);
        graphics.fillRoundRect(x + 2, y + 2, width - 4, height - 4, 8, 8);
        graphics.setColor(innerBorderColor);
        graphics.fillRect(x + 2, y + 2, width - 5, height - 5);
        graphics.setColor(3233761);
        graphics.drawRoundRect(x, y, width, height, 8, 8);
        graphics.drawRoundRect(x + 2, y + 2, width - 4, height - 4, 8, 8);
        graphics.setColor(previousColor);
    }

    /**
     * Draws the same text twice, first white and then colored, to create a shadow effect.
     */
    public static void drawShadowText(Graphics graphics, String text, int textColor, int x, int y) {
        int previousColor = graphics.getColor();
        graphics.setColor(16777215);
        // The white copy sits one pixel up and left, and anchor 0 places text by its top-left
        // corner.
        graphics.drawString(text, x - 1, y - 1, 0);
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, 0);
        graphics.setColor(previousColor);
    }

    /**
     * Draws a small UI panel that cycles through three icon tiles from the supplied image.
     */
    public static void drawPanel(Graphics graphics, String title, Image image, int baseFrame) {
        // The box and the three tiles use fixed positions. Only the title is centered, against
        // GameConfig.screenHeight.
        drawRoundedBox(graphics, 58, 60, 60, 40, 15693064, 16775110);
        drawShadowText(graphics, title, GameConfig.colorPalette[0], (GameConfig.screenHeight - GameConfig.defaultFont.stringWidth(title)) >> 1, 65);
        int frame = baseFrame;

        // The three 16x16 tiles at x = 64, 80 and 96 show baseFrame and the two frames after it,
        // wrapping after frame 14. For example, baseFrame 13 shows frames 13, 14 and 0.
        for (byte icon = 0; icon < 3; ++icon) {
            drawImageTile(graphics, image, 64 + icon * 16, 83, 16, 16, frame);
            ++frame;
            if (frame >= 15) {
                frame = 0;
            }
        }
    }

    /**
     * Draws up to three digits from a sprite-based numeric font.
     */
    public static void drawNumber(Graphics graphics, Image numberImage, int value, int x, int y, int width) {
        byte[] digits = new byte[3];
        byte currentDigit = -1;

        if (value != 0) {
            // Digits are stored least significant first. For 305: digits[0] = 5, digits[1] = 0,
            // digits[2] = 3, and currentDigit ends at 2. The array has room for three digits only.
            for (int number = value; number > 0; number = (byte) (number / 10)) {
                ++currentDigit;
                if (number >= 10) {
                    digits[currentDigit] = (byte) (number - number / 10 * 10);
                } else {
                    digits[currentDigit] = (byte) number;
                }
            }
        } else {
            currentDigit = 0;
            digits[0] = 0;
        }

        // Drawing runs from the most significant digit, with the group of 10-pixel cells centered
        // within width. Each cell clips a 10x15 window, and the sheet is shifted left by digit ×
        // 10 so that digit shows through.
        for (int i = currentDigit; i >= 0; --i) {
            int drawX = x + (width - (currentDigit + 1) * 10) / 2 + (currentDigit - i) * 10;
            graphics.setClip(drawX, y, 10, 15);
            graphics.drawImage(numberImage, drawX - digits[i] * 10, y, 0);
        }

        numberImage = null;
        graphics.setClip(0, 0, GameConfig.screenHeight, GameConfig.screenWidth);
    }

    /**
     * Fills a rectangle and draws double lines along its top and bottom edges.
     */
    public static void drawBeveledRect(Graphics graphics, int x, int y, int width, int height, int outerLineColor, int innerLineColor, int fillColor) {
        int savedColor = graphics.getColor();
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(outerLineColor);
        // The outer lines run along y and y + height. The inner lines are one pixel inside them
        // and one pixel shorter at each end.
        graphics.drawLine(x, y, x + width, y);
        graphics.drawLine(x, y + height, x + width, y + height);
        graphics.setColor(innerLineColor);
        graphics.drawLine(x + 1, y + 1, x + width - 1, y + 1);
        graphics.drawLine(x + 1, y + height - 1, x + width - 1, y + height - 1);
        graphics.setColor(255, 255, 255);
        graphics.setColor(savedColor);
    }

    /**
     * Fills a rectangle and draws its border using the same base size parameters.
     */
    public static void drawBorderedRect(Graphics graphics, int x, int y, int width, int height, int fillColor, int borderColor) {
        int previousColor = graphics.getColor();
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(borderColor);
        // drawRect covers one pixel more than fillRect in each direction, so the border lies on
        // the fill's right and bottom edges plus one pixel.
        graphics.drawRect(x, y, width, height);
        graphics.setColor(previousColor);
    }
}
