/*
 * Runs one on-screen menu panel: open() picks a mode, drops old content and sets the soft-key
 * labels, and then addItem, setTitle and setMessageById fill it. setTitle wraps the title into
 * lines, and drawMenu paints them inside a clipped, scrollable box with a scroll bar, with the
 * item list in a staircase below and the labels in the bottom corners. A key press either moves
 * the selection past disabled items or sets a scroll flag. updateScroll, called once per frame
 * with the elapsed time, turns those flags into 8-pixel steps and counts down the splash timer
 * that isExpired reports. Most mutators set MainGame.repaintNeeded so that the next frame redraws.
 */
package userapp;

import java.util.Vector;

import vallevel.SpriteCanvas;
import vallevel.StringTable;

final class MenuPanel {

    /**
     * The mode decides which sprites, item position and key handling apply; STATE_SPLASH draws
     * only a full-screen colour with an image at the centre.
     */
    public static final int STATE_IDLE     = 0;
    public static final int STATE_SELECT   = 1;
    public static final int STATE_SCROLL   = 2;
    public static final int STATE_CONFIRM  = 3;
    public static final int STATE_SPLASH   = 4;

    public static final int STATE_DEFAULT  = 1;

    private static int resetDelay = 0;
    /**
     * The title text split by wrapText into lines that fit the box width; layoutTitle rebuilds it
     * and clearState drops it.
     */
    private String[] wrappedLines = null;

    int mode;
    String[] items;
    /**
     * Per-item bit flags, parallel to items; setItemFlag sets and clears the bit of value 1, and
     * navigation in handleKeyPress steps over items that carry it.
     */
    int[] itemFlags;
    String leftLabel;
    String rightLabel;
    /**
     * How many of the maxItems slots addItem has filled; drawing and navigation only look at
     * indices below it.
     */
    int itemCount;
    int selectedIndex;
    int maxItems;
    /**
     * Image and background colour used only by the splash mode, set through setIcon.
     */
    int imageId = -1;
    int colorValue;
    /**
     * Splash countdown, reduced by updateScroll's delta only while mode is STATE_SPLASH; isExpired
     * turns true once it drops below zero.
     */
    int remainingTime = 2000;

    private String title;
    String message;
    /**
     * Pixel step between wrapped title lines, set by layoutTitle.
     */
    int lineHeight;
    private int lineCount;
    /**
     * Pixels of title text scrolled above the top of the box, kept between 0 and maxScroll by
     * updateScroll.
     */
    int scrollOffset;
    int maxScroll;
    /**
     * Inset in pixels on every side of the 210 by 130 text box; open sets it to 2, so the usable
     * area is 206 by 126.
     */
    int margin;
    /**
     * Held-key flags, set on key press and cleared on release or by stopScroll and resetScroll;
     * they persist across frames, so scrolling goes on while a key is held.
     */
    boolean scrollingUp;
    boolean scrollingDown;

    void open(int maxItems, int mode) {
        MainGame.repaintNeeded = true;
        // Clearing first drops the items, labels and title from a previous use, so the arrays
        // below start empty and itemCount starts at 0.
        clearState();

        this.mode = mode;
        this.maxItems = maxItems;
        this.items = new String[this.maxItems];
        this.itemFlags = new int[this.maxItems];

        // The labels are string-table ids: confirm mode gets both corners, scroll mode only the
        // right one, and every other mode gets a left label plus the same right one as scroll
        // mode.
        if (mode == STATE_CONFIRM) {
            setLabel(48, true);
            setLabel(49, false);
        } else if (mode == STATE_SCROLL) {
            setLabel(51, false);
        } else {
            setLabel(50, true);
            setLabel(51, false);
        }

        this.margin = 2;
        // After clearState the title is null, so this call only flags a repaint; setTitle must
        // follow for the text box to appear, and its wrap width relies on the margin set here.
        layoutTitle();
    }

    /**
     * Returns the panel to STATE_IDLE with no items, labels, title or wrapped lines; scroll
     * position, message, splash settings and remainingTime keep their values.
     */
    void clearState() {
        wrappedLines = null;

        if (title != null) {
            title = null;
        }

        if (items != null) {
            for (int i = 0; i < maxItems; i++) {
                if (items[i] != null) {
                    items[i] = null;
                }
            }
            items = null;
        }

        itemFlags = null;
        leftLabel = null;
        rightLabel = null;
        mode = STATE_IDLE;
        maxItems = 0;
        itemCount = 0;
        selectedIndex = 0;
    }

    /**
     * Called once per frame: a held up key lowers scrollOffset by 8 and a held down key raises it
     * by 8, clamped to 0..maxScroll, and up wins if both flags are set. Example: scrollOffset 4
     * with up held becomes -4 and is clamped to 0.
     */
    void updateScroll(int delta) {
        if (scrollingUp) {
            scrollOffset -= 8;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        } else if (scrollingDown && maxScroll > 0) {
            scrollOffset += 8;
            if (scrollOffset > maxScroll) {
                scrollOffset = maxScroll;
            }
        }

        if (mode == STATE_SPLASH) {
            remainingTime -= delta;
        }
    }

    /**
     * Splits text into lines no wider than width pixels in the given font, breaking at spaces and
     * at each '\n'. Each pass of the outer loop builds one line, and a partly built word carries
     * into the next line when it no longer fits. Empty text yields one empty line.
     */
    public static String[] wrapText(String text, int width, int font) {
        MainGame.repaintNeeded = true;
        Vector vector = new Vector();
        int pos = 0;
        String word = "";
        int wordWidth = 0;
        // A joining space costs its glyph width plus the font spacing.
        int spaceWidth = SpriteCanvas.measureChar(font, ' ') + SpriteCanvas.getSpacing(font);

        do {
            String line = "";
            int lineWidth = 0;
            boolean first = true;

            // Reading one position past the end counts as a space, which flushes the last word
            // into the line.
            while (pos <= text.length()) {
                char ch = pos == text.length() ? ' ' : text.charAt(pos);

                // At a separator the pending word joins the line, after a space if the line
                // already has text; a '\n' then ends the line even if more would fit.
                if (ch == '\n' || ch == ' ') {
                    if (word.length() != 0) {
                        if (line.length() != 0) {
                            line = new StringBuffer().append(line).append(' ').toString();
                            lineWidth += spaceWidth;
                        }
                        line = new StringBuffer().append(line).append(word).toString();
                        lineWidth += wordWidth;
                    }

                    word = "";
                    wordWidth = 0;
                    ++pos;
                    if (ch == '\n') {
                        break;
                    }
                    continue;
                }

                // The flag is reset per line, so only the first character of a line skips the
                // spacing; every later character adds it, including the first letters of later
                // words.
                int charWidth = SpriteCanvas.measureChar(font, ch);
                if (first) {
                    first = false;
                } else {
                    charWidth += SpriteCanvas.getSpacing(font);
                }

                // The joining space counts only when the line already has text. Example with glyph
                // width 5, spacing 1, spaceWidth 6 and width 50: "ab cd" builds "ab" at 11, then c
                // tests 11+6+0+6=23 and d tests 11+6+6+6=29, both fit, so one line "ab cd"
                // results.
                if (lineWidth + (lineWidth == 0 ? 0 : spaceWidth) + wordWidth + charWidth <= width) {
                    word = new StringBuffer().append(word).append(ch).toString();
                    wordWidth += charWidth;
                    ++pos;
                } else if (line.length() <= 0) {
                    // A word longer than the line is cut and put on a line of its own
                    line = new StringBuffer().append(line).append(word).toString();
                    word = "";
                    wordWidth = 0;
                    // pos is not advanced, so the character that did not fit starts the next line.
                    break;
                } else {
                    // The line is full: it is emitted while word, wordWidth and pos keep their
                    // state, so the unfinished word continues on the next line.
                    break;
                }
            }

            vector.addElement(line);
        } while (pos < text.length());

        String[] result = new String[vector.size()];
        vector.copyInto(result);
        return result;
    }

    /**
     * Paints the wrapped title into a w by h box at (x, y), where scroll is the pixel offset of
     * the box top into the text. The box is filled with colour 0 first so that old text does not
     * show through.
     */
    private void drawLines(SpriteCanvas canvas, int x, int y, int scroll, int w, int h) {
        canvas.setClip(x, y, w, h);
        canvas.setColor(0);
        canvas.fillRect(x, y, w, h);

        if (lineCount != 0) {
            canvas.setFont(6);
            canvas.setColor(6332671);

            // Skip lines scrolled out above the box
            int offset = 0;
            int index;
            for (index = 0; index < lineCount && offset + lineHeight < scroll; index++) {
                offset += lineHeight;
            }

            int drawn = 0;
            // Lines are drawn until one would start at or below scroll+h, so at most one partial
            // line shows at each edge.
            while (index < lineCount && offset < scroll + h) {
                canvas.drawString(wrappedLines[index], x, y + (offset - scroll), 20);
                offset += lineHeight;
                index++;
                drawn++;
            }
        }
    }

    /**
     * Draws the whole panel for the current mode. The switch chooses the sprite ids and the item
     * anchor, and STATE_IDLE also renders the map through MapView. STATE_SPLASH returns early
     * after its full-screen fill and central image, so it shows no items or labels.
     */
    void drawMenu(SpriteCanvas canvas) {
        int originX = 0;
        int originY = 0;
        int areaW = MainGame.getScreenWidth();
        int areaH = MainGame.getScreenHeight();
        int logoIcon = -1;
        int upperBgIcon = -1;
        int lowerBgIcon = -1;
        int textScreenIcon = -1;
        int labelX = 0;
        int labelY = 0;

        switch (mode) {
            case STATE_IDLE:
                logoIcon = 720;
                upperBgIcon = 721;
                lowerBgIcon = 722;
                MapView.render(canvas);
                labelX = 100;
                labelY = 135;
                break;
            case STATE_SELECT:
            case STATE_CONFIRM:
                logoIcon = 720;
                upperBgIcon = 721;
                lowerBgIcon = 722;
                textScreenIcon = 724;
                labelX = 100;
                labelY = 148;
                break;
            case STATE_SCROLL:
                logoIcon = 720;
                upperBgIcon = 721;
                lowerBgIcon = 722;
                textScreenIcon = 724;
                labelX = 41;
                labelY = 160;
                break;
            case STATE_SPLASH:
                canvas.setDrawMode(1);
                canvas.setFillColor(colorValue);
                canvas.drawRect(0, 0, MainGame.getScreenWidth(), MainGame.getScreenHeight());
                canvas.drawTransformed(imageId, originX + areaW / 2, originY + areaH / 2, 3, 0);
                return;
            default:
                break;
        }

        // Sprites are layered in this order: the lower background at the bottom middle, the upper
        // background and logo at the top middle, then the text screen frame.
        if (lowerBgIcon != -1) {
            canvas.drawFrame(lowerBgIcon, originX + areaW / 2, originY + areaH, 33);
        }
        if (upperBgIcon != -1) {
            canvas.drawTransformed(upperBgIcon, originX + areaW / 2, originY + 0, 17, 0);
        }
        if (logoIcon != -1) {
            canvas.drawTransformed(logoIcon, originX + areaW / 2, originY + 0, 17, 0);
        }
        if (textScreenIcon != -1) {
            canvas.drawFrame(textScreenIcon, 40, 60, 20);
        }

        // The title box is drawn only in the three text modes and only after setTitle; the clip is
        // narrowed to the box for the text and then restored to the full area.
        if ((mode == STATE_SELECT || mode == STATE_SCROLL || mode == STATE_CONFIRM) && title != null) {
            int boxX = originX + 49 + margin;
            int boxY = originY + 85 + margin;
            int boxW = 210 - 2 * margin;
            int boxH = 130 - 2 * margin;

            canvas.setClip(boxX, boxY, boxW, boxH);
            drawLines(canvas, boxX, boxY, scrollOffset, boxW, boxH);
            canvas.setClip(originX, originY, areaW, areaH);

            int iconHeight = SpriteCanvas.getSpriteHeight(725);
            // The check skips the bar for text that fits and keeps the division below from
            // dividing by zero. The thumb centre runs from 80+iconHeight/2 at offset 0 to
            // 210-iconHeight/2 at maxScroll; with a 20-pixel sprite that is 90 to 200.
            if (maxScroll > 0) {
                // Scroll bar track and thumb
                int iconWidth = SpriteCanvas.getSpriteWidth(725);
                canvas.setColor(2507609);
                canvas.fillRect(270 - iconWidth / 2, 80, iconWidth, 130);
                canvas.drawFrame(725, 270, 80 + iconHeight / 2 + ((130 - iconHeight) * scrollOffset) / maxScroll, 3);
            }
        }

        int itemX = originX + labelX;
        int itemY = originY + labelY;

        // Items form a staircase: each next item sits 9 pixels left of and 13 below the one
        // before, e.g. (100, 148), (91, 161) and (82, 174) in select mode. The selected item gets
        // sprite 723 drawn 35 pixels left of and 5 above its text.
        for (int index = 0; index < itemCount; index++) {
            if (index == selectedIndex) {
                canvas.drawFrame(723, itemX - 35, itemY - 5, 20);
            }

            if (index == selectedIndex) {
                canvas.setColor(11596031);
            } else {
                canvas.setColor(21964);
            }

            // Bit 1 marks a disabled item
            if ((itemFlags[index] & 1) != 0) {
                canvas.setFont(4);
            } else {
                canvas.setFont(5);
            }

            canvas.drawString(items[index], itemX, itemY, 20);
            itemX -= 9;
            itemY += 13;
        }

        // The message line shows only in scroll mode, above the text box.
        if (mode == STATE_SCROLL && message != null) {
            canvas.setFont(5);
            canvas.drawString(message, 60, 65, 20);
        }

        canvas.setFont(5);

        // The soft-key labels sit 15 pixels in from the left and right edges, 2 pixels above the
        // bottom.
        if (leftLabel != null) {
            canvas.drawString(leftLabel, originX + 15, originY + areaH - 2, 36);
        }
        if (rightLabel != null) {
            canvas.drawString(rightLabel, originX + (areaW - 15), originY + areaH - 2, 40);
        }
    }

    /**
     * Overlays count horizontal bars on the title box: positions[i] is a wrapped-line index and
     * widths[i] a percentage of 189 pixels, so a width of 50 gives 94 pixels. The caller's clip is
     * saved first and restored at the end because the box clip replaces it.
     */
    void drawBars(SpriteCanvas canvas, int count, int[] positions, int[] widths) {
        int clipX = canvas.getClipX();
        int clipY = canvas.getClipY();
        int clipWidth = canvas.getClipWidth();
        int clipHeight = canvas.getClipHeight();

        int baseX = clipX + 49 + margin;
        int baseY = clipY + 85 + margin;
        int maxWidth = 189;
        int barHeight = 6;

        canvas.setClip(baseX, baseY, 210 - 2 * margin, 130 - 2 * margin);
        canvas.setDrawMode(1);
        canvas.setFillColor(16776960);

        int index = 0;
        while (index < count) {
            int barY = clipY + 85 + margin - scrollOffset + positions[index] * lineHeight;
            // A bar is drawn when its top lies between one line height above the box top and the
            // box's lower edge; the clip trims the parts outside the box.
            if (barY >= clipY + 85 + margin - lineHeight && barY < clipY + 85 + 130 - margin) {
                canvas.drawRect(baseX, barY, (maxWidth * widths[index]) / 100, barHeight);
            }
            index++;
        }

        canvas.setDrawMode(1);
        canvas.setFillColor(16776960);

        // The second pass outlines each visible bar as four segments of 189/4 = 47 pixels at
        // offsets 0, 47, 94 and 141, whatever its filled width.
        index = 0;
        while (index < count) {
            int barY = clipY + 85 + margin - scrollOffset + positions[index] * lineHeight;
            if (barY >= clipY + 85 + margin - lineHeight && barY < clipY + 85 + 130 - margin) {
                canvas.setDrawMode(2);
                canvas.setColor(16777215);
                canvas.drawRect(baseX, barY, maxWidth / 4, barHeight);
                canvas.drawRect(baseX + maxWidth / 4, barY, maxWidth / 4, barHeight);
                canvas.drawRect(baseX + maxWidth / 2, barY, maxWidth / 4, barHeight);
                canvas.drawRect(baseX + (maxWidth * 3) / 4, barY, maxWidth / 4, barHeight);
            }
            index++;
        }

        canvas.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Returns true when the key was used. In scroll mode the up and down codes only set a scroll
     * flag, and confirm and splash modes leave them unused. Other modes move the selection with
     * wrap-around, repeating while the item reached has flag bit 1. Example: with 3 items at index
     * 0, up moves to 2, and on to 1 if item 2 is flagged.
     */
    boolean handleKeyPress(int key) {
        switch (key) {
            case -1:
            case 116:
                if (mode == STATE_SCROLL) {
                    scrollingUp = true;
                } else if (mode != STATE_CONFIRM && mode != STATE_SPLASH) {
                    do {
                        selectedIndex--;
                        if (selectedIndex < 0) {
                            selectedIndex = itemCount - 1;
                        }
                    } while ((itemFlags[selectedIndex] & 1) != 0);
                } else {
                    return false;
                }
                return true;
            case -2:
            case 98:
                if (mode == STATE_SCROLL) {
                    scrollingDown = true;
                } else if (mode != STATE_CONFIRM && mode != STATE_SPLASH) {
                    do {
                        selectedIndex++;
                        if (selectedIndex >= itemCount) {
                            selectedIndex = 0;
                        }
                    } while ((itemFlags[selectedIndex] & 1) != 0);
                } else {
                    return false;
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Release reports both key pairs as used in every mode, but only scroll mode has flags to
     * clear.
     */
    boolean handleKeyRelease(int key) {
        switch (key) {
            case -1:
            case 116:
                if (mode == STATE_SCROLL) {
                    scrollingUp = false;
                }
                return true;
            case -2:
            case 98:
                if (mode == STATE_SCROLL) {
                    scrollingDown = false;
                }
                return true;
            default:
                return false;
        }
    }

    public void stopScroll() {
        scrollingUp = false;
        scrollingDown = false;
    }

    /**
     * Returns the text to its top and stops any held scroll; resetDelay is a static shared by
     * every panel.
     */
    void resetScroll() {
        MainGame.repaintNeeded = true;
        resetDelay = 5;
        scrollOffset = 0;
        scrollingUp = false;
        scrollingDown = false;
    }

    void onExit() {
    }

    void setIcon(int imageId, int colorValue) {
        this.imageId = imageId;
        this.colorValue = colorValue;
    }

    /**
     * With the initial 2000 and a delta of 50 per frame, the 41st updateScroll call in splash mode
     * makes this true, since the count must go below zero rather than just reach it.
     */
    boolean isExpired() {
        return remainingTime < 0;
    }

    /**
     * Looks up the text in StringTable and appends it; returns false when all maxItems slots are
     * taken.
     */
    boolean addItemById(int id) {
        MainGame.repaintNeeded = true;
        return addItem(StringTable.getString(id));
    }

    /**
     * Stores a copy of the text in the next free slot; itemCount only grows here, and open or
     * clearState sets it back to 0.
     */
    boolean addItem(String text) {
        if (itemCount < maxItems) {
            items[itemCount] = new String(text);
            itemCount++;
            return true;
        }
        return false;
    }

    void setTitleById(int id) {
        MainGame.repaintNeeded = true;
        setTitle(StringTable.getString(id));
    }

    /**
     * Replaces the title and wraps it again at once, so maxScroll and lineCount match the new text
     * before the next draw.
     */
    void setTitle(String text) {
        if (title != null) {
            title = null;
        }
        title = text;
        layoutTitle();
    }

    void setMessageById(int id) {
        MainGame.repaintNeeded = true;
        message = StringTable.getString(id);
    }

    /**
     * A negative id clears the chosen corner label without flagging a repaint; any other id copies
     * its string-table text into that label.
     */
    void setLabel(int id, boolean left) {
        String label = null;
        if (left) {
            leftLabel = null;
        } else {
            rightLabel = null;
        }

        if (id >= 0) {
            MainGame.repaintNeeded = true;
            label = new String(StringTable.getString(id));
        }

        if (left) {
            leftLabel = label;
        } else {
            rightLabel = label;
        }
    }

    int getSelectedIndex() {
        return selectedIndex;
    }

    int getItemCount() {
        return itemCount;
    }

    /**
     * true clears the bit of value 1 (the mask -2 keeps every other bit) and false sets it;
     * indices outside 0..itemCount-1 are ignored.
     */
    void setItemFlag(int index, boolean clear) {
        if (index >= 0 && index < itemCount) {
            if (clear) {
                itemFlags[index] &= -2;
            } else {
                itemFlags[index] |= 1;
            }
        }
    }

    final String getItem(int index) {
        return items[index];
    }

    /**
     * Clamps into 0..maxItems-1; with maxItems 0 the index first becomes -1 and then 0.
     */
    public void setSelectedIndex(int index) {
        if (index >= maxItems) {
            index = maxItems - 1;
        }
        if (index < 0) {
            index = 0;
        }
        selectedIndex = index;
    }

    /**
     * Wraps the title to the box width (210 minus both margins) in font 6 and derives the scroll
     * range from it. Example: margin 2, lineHeight 14 and 12 lines give maxScroll 12*14+4-130 =
     * 42, while 9 lines give 126+4-130 = 0, so there is no scrolling.
     */
    void layoutTitle() {
        MainGame.repaintNeeded = true;
        if (title == null) {
            return;
        }

        lineHeight = SpriteCanvas.getLineHeight(5) + 2;
        int width = 210 - 2 * margin;
        wrappedLines = wrapText(title, width, 6);
        lineCount = wrappedLines.length;
        maxScroll = lineCount * lineHeight + 2 * margin - 130;
        if (maxScroll < 0) {
            maxScroll = 0;
        }
    }
}
