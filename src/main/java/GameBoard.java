/*
 * Static on-screen keyboard for searching map items by name: keyChars is laid out as a grid of
 * cells, keys move a cursor over it, and selecting a cell appends to a typed buffer that is looked
 * up through MapRenderer.findItem. All state is static and shared with the game screen, so init
 * must run before painting, and a full paint computes the layout that partial paints then reuse. A
 * partial paint redraws only the old and new cursor cells and the typed area, where the text wraps
 * onto at most three lines and the typed part is highlighted.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameBoard
{
    static GameScreen canvas;

    static FontSet font;
    static int charWidth;
    static int lineHeight;

    private static int screenWidth;
    private static int screenHeight;

    static int cellWidth;
    static int cellHeight;
    static int gridX;
    static int gridY;
    static int gridWidth;
    static int gridHeight;
    static int columns;
    static int rows;

    /**
     * Index into keyChars of the active cell.
     */
    static int cursor = 0;
    /**
     * Cell painted as active by the previous paint, so a partial paint knows which cell to restore
     * to the inactive colour.
     */
    static int lastCursor = 0;

    static int wordX;
    static int wordY;
    static int wordWidth;
    static int wordHeight;
    /**
     * Characters chosen so far; appendLetter stops at 24.
     */
    static StringBuffer typed = new StringBuffer(24);
    /**
     * Match for typed from MapRenderer, or null; when set, its name is displayed instead of the
     * raw typed text.
     */
    static MapItem currentWord = null;

    /**
     * Cursor values index this string; '$' is entered as a space.
     */
    static final String keyChars = "АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ0123456789:-.$";
    static final String separators = " -.";
    static final int separatorCount = separators.length();
    /**
     * Inclusive end index of each wrapped line of the typed area, written by splitWords and read
     * in order by drawWrapped.
     */
    static int[] splitPoints = new int[3];

    /**
     * Must run after MapRenderer.searchFont is set; each cell adds a 1-pixel border on every
     * side of a glyph.
     */
    static final void init(GameScreen canvas)
    {
        GameBoard.canvas = canvas;
        GameBoard.font = MapRenderer.searchFont;

        charWidth = font.glyphWidth();
        lineHeight = font.glyphHeight() + 1;

        cellWidth = charWidth + 2;
        cellHeight = lineHeight + 2;
    }

    static final void reset()
    {
        // With both cursors at 0, a following partial paint treats cell 0 as the only active cell.
        GameBoard.lastCursor = 0;
        GameBoard.cursor = 0;
        typed.setLength(0);
        currentWord = null;
    }

    static final synchronized void setScreenSize(int w, int h)
    {
        // Only stored; the grid geometry is recomputed from these values on the next full paint.
        screenWidth = w;
        screenHeight = h;
    }

    static final void handleKey(int keyCode, boolean pressed)
    {
        // Only presses and repeats have any effect.
        if (!pressed)
        {
            return;
        }

        // Directions for move(): 1 up, 2 down, 3 left, 4 right, 5 select, 6 next word
        switch (keyCode)
        {
            case FullCanvas.KEY_SOFTKEY1:
                deleteLetter();
                break;
            case FullCanvas.KEY_SOFTKEY2:
                // Hands the current match, possibly null, to the screen and switches to the map
                // view.
                canvas.selectItem(currentWord);
                canvas.startMap();
                break;
            case Canvas.KEY_NUM2:
                move(1);
                break;
            case Canvas.KEY_NUM8:
                move(2);
                break;
            case Canvas.KEY_NUM4:
                move(3);
                break;
            case Canvas.KEY_NUM6:
                move(4);
                break;
            case Canvas.KEY_NUM5:
            case FullCanvas.KEY_SOFTKEY3:
                move(5);
                break;
            case Canvas.KEY_NUM0:
                move(6);
                break;
            default:
                try
                {
                    // Keys without their own case go through game actions; getGameAction throws
                    // IllegalArgumentException for codes that are not valid keys, and that is
                    // ignored so the key does nothing.
                    switch (canvas.getGameAction(keyCode))
                    {
                        case Canvas.UP:
                            move(1);
                            break;
                        case Canvas.DOWN:
                            move(2);
                            break;
                        case Canvas.LEFT:
                            move(3);
                            break;
                        case Canvas.RIGHT:
                            move(4);
                            break;
                        case Canvas.FIRE:
                            move(5);
                            break;
                    }
                }

                catch (IllegalArgumentException e)
                {
                }

                break;
        }
    }

    static final synchronized void move(int direction)
    {
        // Synchronized on the class like paint, so the cursor never changes in the middle of a
        // repaint.
        int newPos = cursor;

        switch (direction)
        {
            case 1: // up
                if ((newPos -= columns) < 0)
                {
                    // With 8 columns and 46 keys there are 6 rows, 48 cells: up from 6 gives -2,
                    // wraps to 46, which is past the last key, so the loop below steps back a row
                    // to 38, keeping the column.
                    newPos += columns * rows;
                }

                while (newPos >= keyChars.length())
                {
                    newPos -= columns;
                }

                break;
            case 2: // down
                if ((newPos += columns) >= keyChars.length())
                {
                    // Going down past the last key wraps to the same column in the top row: from
                    // 40 with 8 columns, 48 is past the end, and 48 % 8 gives 0.
                    newPos %= columns;
                }

                break;
            case 3: // left
                if (--newPos < 0)
                {
                    newPos = keyChars.length() - 1;
                }

                break;
            case 4: // right
                newPos++;

                if (newPos >= keyChars.length())
                {
                    newPos = 0;
                }

                break;
            case 5: // select
                // Select and next word leave the cursor where it is, so they return before
                // setCursor.
                appendLetter(newPos);
                return;
            case 6: // next word
                nextWord();
                return;
        }

        setCursor(newPos);
    }

    static final synchronized void setCursor(int newPos)
    {
        // Requests a repaint only when the position actually changes.
        if (newPos != cursor)
        {

            cursor = newPos;

            canvas.requestRepaint(false);
        }
    }

    static final void appendLetter(int cursor)
    {
        int oldLength = typed.length();
        char c = keyChars.charAt(cursor);

        // At 24 characters nothing is appended, so the length check below skips both the search
        // and the repaint.
        if (typed.length() < 24)
        {
            if (c == '$')
            {
                typed.append(' ');
            }
            else
            {
                typed.append(c);
            }
        }

        if (typed.length() != oldLength)
        {
            // Each change searches again with the whole typed text; a null result clears the
            // match.
            currentWord = MapRenderer.findItem(typed.toString());
            canvas.requestRepaint(false);
        }
    }

    static final void deleteLetter()
    {
        // An empty buffer has nothing to delete and triggers no repaint.
        if (typed.length() > 0)
        {
            typed.deleteCharAt(typed.length() - 1);
            currentWord = MapRenderer.findItem(typed.toString());
            canvas.requestRepaint(false);
        }
    }

    static final void nextWord()
    {
        MapItem oldWord = currentWord;
        // The next match comes from MapRenderer's own search state; a repaint follows only if a
        // different item object is returned.
        currentWord = MapRenderer.findNextItem();

        if (oldWord != currentWord)
        {
            canvas.requestRepaint(false);
        }
    }

    private static final void layout()
    {
        // Leaves 6 pixels of margin across the width, and rows get one extra: a 128-pixel width
        // with 14-pixel cells gives 122 / 14 = 8 columns and 46 / 8 + 1 = 6 rows, so every key
        // gets a cell.
        columns = (screenWidth - 6) / cellWidth;
        rows = (keyChars.length() / columns) + 1;
        gridWidth = columns * cellWidth;
        gridHeight = rows * cellHeight;
        gridX = ResourceReader.centerOffset(screenWidth, cellWidth * columns);
        gridY = lineHeight + 3;
        wordX = gridX;
        // The typed area sits 20 pixels below the grid, the caption drawChrome draws lineHeight +
        // 2 pixels above it, and it is two cells tall.
        wordY = gridY + gridHeight + 20;
        wordWidth = gridWidth;
        wordHeight = cellHeight * 2;
    }

    private static final int columnX(int cursor)
    {
        // Position of the glyph one pixel inside its cell, which drawCell subtracts again; with
        // gridX 4, cellWidth 14 and 8 columns, cursor 11 gives 4 + 1 + 14 * 3 = 47.
        return gridX + 1 + cellWidth * (cursor % columns);
    }

    private static final int rowY(int cursor)
    {
        return gridY + 1 + cellHeight * (cursor / columns);
    }

    private static final void drawCell(Graphics g, int cursor, boolean active)
    {
        g.setColor(active ? 0xffd755 : 0x7ea7cf);
        g.fillRect(columnX(cursor) - 1, rowY(cursor) - 1, cellWidth, cellHeight);
    }

    private static final void drawLetter(Graphics g, int cursor)
    {
        font.drawChar(g, columnX(cursor), rowY(cursor), keyChars.charAt(cursor));
    }

    static final void drawGrid(Graphics g)
    {
        // Only the cursor cell gets a fill here; the other cells show the grid background
        // drawChrome painted just before.
        drawCell(g, cursor, true);

        for (int i = 0; i < keyChars.length(); i++)
        {
            drawLetter(g, i);
        }
    }

    static final void drawTyped(Graphics g)
    {
        g.setColor(0x7ea7cf);
        // The area is cleared on every call, so partial paints redraw the text too; with an empty
        // buffer it stays blank.
        g.fillRect(wordX, wordY, wordWidth, wordHeight);
        String typedAsStr;

        if (typed.length() > 0)
        {
            if (currentWord != null)
            {
                // A match shows the item's full name, while drawWrapped highlights only as many
                // characters as were typed.
                typedAsStr = currentWord.name;
            }
            else
            {
                typedAsStr = typed.toString();
            }

            splitWords(typedAsStr);
            drawWrapped(g, typedAsStr);
        }
    }

    static final void drawWrapped(Graphics g, String str)
    {
        int idx = 0;
        // Typed characters still to highlight, counted down line by line.
        int remaining = typed.length();
        int highlightWidth = 0;
        int yPos = wordY;
        int lineStart = 0;
        int lineEnd = str.length() - 1;

        do
        {
            int wrapAt = splitPoints[idx++];

            if (remaining > 0)
            {
                // With 5 typed characters and a first line of indexes 0 to 7, 5 < 8, so indexes 0
                // to 4 are shaded and remaining drops to 0; with a line of 0 to 2, all three are
                // shaded and 2 carry to the next line.
                if (remaining < wrapAt - lineStart + 1)
                {
                    highlightWidth = font.rangeWidth(str, lineStart, lineStart + remaining - 1);
                    remaining = 0;
                }
                else
                {
                    highlightWidth = font.rangeWidth(str, lineStart, wrapAt);
                    remaining -= wrapAt - lineStart + 1;
                }

                g.setColor(0xffd755);
                g.fillRect(wordX, yPos, highlightWidth, font.glyphHeight() + 1);
            }

            font.drawSubstring(g, wordX, yPos, str, lineStart, wrapAt);
            // The loop ends once the next line would start past the last index, which is the final
            // entry splitWords writes.
            lineStart = wrapAt + 1;
            yPos += font.glyphHeight() + 1;
        }
        while (lineStart <= lineEnd);
    }

    /**
     * Fills splitPoints with up to three inclusive line ends. A line ends at the last separator
     * seen before the width overflows, else before the character that overflows it; the final
     * entry is always the last character, and after two wraps the rest goes on the third line.
     */
    static final void splitWords(String str)
    {
        int wrapAt = 0;
        int chWidth = 0;
        int lineEnd = str.length() - 1;
        // Clearing the first two slots lets the overflow check below tell whether a separator was
        // recorded for the current line.
        splitPoints[0] = splitPoints[1] = -1;

        for (int charIndex = 0; charIndex <= lineEnd; charIndex++)
        {
            chWidth += font.charWidth(str.charAt(charIndex));

            if (isSeparator(str.charAt(charIndex)))
            {
                splitPoints[wrapAt] = charIndex;
            }

            if (chWidth > wordWidth)
            {
                if (splitPoints[wrapAt] < 0)
                {
                    // No separator on this line, so it breaks before the overflowing character,
                    // which starts the next line.
                    splitPoints[wrapAt] = charIndex - 1;
                }

                // The width carried into the next line covers the characters after the break up to
                // the current one: breaking at a space at index 4 while index 7 overflows carries
                // the widths of 5 to 7.
                chWidth = font.rangeWidth(str, splitPoints[wrapAt] + 1, charIndex);

                if (++wrapAt == 2)
                {
                    break;
                }
            }
        }

        splitPoints[wrapAt] = lineEnd;
    }

    private static final boolean isSeparator(char c)
    {
        for (int i = 0; i < separatorCount; i++)
        {
            if (c == separators.charAt(i))
            {
                return true;
            }
        }

        return false;
    }

    private static final void drawChrome(Graphics g)
    {
        // Draws the parts that change only on a full paint: title bar, bottom bar with a label at
        // each side, grid background with frames around grid and typed area, and the caption above
        // the typed area.
        String title = "ПОИСК СТАНЦИИ";
        int titleX;
        int labelY;
        g.setColor(0xff6b6b);
        g.fillRect(0, 0, screenWidth, lineHeight);
        titleX = ResourceReader.centerOffset(screenWidth, font.stringWidth(title));
        font.drawString(g, titleX, 0, title);
        labelY = screenHeight - lineHeight;
        g.setColor(0xff6b6b);
        g.fillRect(0, labelY, screenWidth, lineHeight);
        font.drawString(g, 0, labelY, " УДАЛИТЬ");
        // The right-hand label is placed so it ends at the screen edge.
        font.drawString(g, screenWidth - font.stringWidth("КАРТА "), labelY, "КАРТА ");
        g.setColor(0x7ea7cf);
        g.fillRect(gridX, gridY, gridWidth, gridHeight);
        g.setColor(0x1f253a);
        g.drawRect(gridX - 1, gridY - 1, gridWidth + 1, gridHeight + 1);
        g.drawRect(wordX - 1, wordY - 1, wordWidth + 1, wordHeight + 1);
        font.drawString(g, wordX, wordY - (lineHeight + 2), "СТАНЦИЯ: (0 - ПЕРЕБОР)");
    }

    static final synchronized void paint(Graphics g, boolean fullRepaint)
    {
        // A full paint recomputes the layout first, since every drawing helper reads the geometry
        // it sets.
        if (fullRepaint)
        {
            g.setColor(0xafc8f2);
            g.fillRect(0, 0, screenWidth, screenHeight);
            layout();
            drawChrome(g);
            drawGrid(g);
            drawTyped(g);
        }
        else
        {
            // The previously active cell goes back to the inactive colour only if the cursor
            // moved.
            if (lastCursor != cursor)
            {
                drawCell(g, lastCursor, false);
                drawLetter(g, lastCursor);
            }

            drawCell(g, cursor, true);
            drawLetter(g, cursor);
            drawTyped(g);
        }

        // Recorded after drawing, so the next partial paint knows which cell is highlighted.
        lastCursor = cursor;
    }
}
