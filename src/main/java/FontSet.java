/*
 * Combines up to three bitmap glyph sets into one font: each character is measured with the first
 * set that reports it as supported, and the first set added is the fallback. Drawing keeps the
 * last used set in currentGlyphSet and searches again only when the next character isn't supported
 * by it, so a run of characters from one set skips the lookup. Widths are sums of per-character
 * widths, and drawString and drawSubstring advance x by those same widths.
 */
import javax.microedition.lcdui.Graphics;

public final class FontSet
{
    private BitmapFont[] glyphSets = new BitmapFont[3];
    private int glyphSetCount = 0;
    private BitmapFont currentGlyphSet = null;
    private int clipX, clipY, clipWidth, clipHeight;

    public FontSet()
    {
    }
  
    public final void addGlyphSet(BitmapFont glyphSet)
    {
        if (glyphSetCount < glyphSets.length)
        {
            glyphSets[glyphSetCount++] = glyphSet;
            // Each add resets drawing to the first set; sets beyond the third are ignored.
            currentGlyphSet = glyphSets[0];
        }
    }

    public final int charWidth(char c)
    {
        return glyphSets[findGlyphSet(c)].getCharWidth(c);
    }

    public final int glyphWidth()
    {
        return glyphSets[0].getCellWidth();
    }

    public final int glyphHeight()
    {
        return glyphSets[0].getCellHeight();
    }

    public final int stringWidth(String str)
    {
        int result = 0;
        int i = 0;
        int n = str.length();

        while (n-- > 0)
        {
            result += charWidth(str.charAt(i++));
        }

        return result;
    }

    public final int rangeWidth(String str, int from, int to)
    {
        int result = 0;

        // Both ends are inclusive, so rangeWidth(s, 0, 2) sums three characters; from greater than
        // to gives 0.
        for (int i = from; i <= to; ++i)
        {
            result += charWidth(str.charAt(i));
        }

        return result;
    }

    private final int findGlyphSet(char c)
    {
        for (int i = 0; i < glyphSetCount; ++i)
        {
            if (glyphSets[i].isSupported(c))
            {
                return i;
            }
        }

        return 0;
    }

    private final void selectGlyphSet(char c)
    {
        for (int i = 0; i < glyphSetCount; ++i)
        {
            if (glyphSets[i].isSupported(c))
            {
                currentGlyphSet = glyphSets[i];
                return;
            }
        }

        currentGlyphSet = glyphSets[0];
    }

    public final void drawChar(Graphics g, int x, int y, char c)
    {
        // The clip is saved here and restored after the glyph is drawn, so callers get their clip
        // back unchanged.
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();

        if (!currentGlyphSet.isSupported(c))
        {
            selectGlyphSet(c);
        }

        // Check for the coordinates not to be out of clip bounds
        if (x > clipX + clipWidth || y > clipY + clipHeight || x < clipX - currentGlyphSet.getCharWidth(c) || y < clipY - currentGlyphSet.getCharHeight(c))
        {
            // A character that starts past the right or bottom clip edge, or lies entirely left of
            // or above the clip, is skipped.
            return;
        }

        currentGlyphSet.drawChar(g, x, y, c);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void drawString(Graphics g, int x, int y, String str)
    {
        int charCount = str.length();

        for (int i = 0; i < charCount; ++i)
        {
            drawChar(g, x, y, str.charAt(i));
            x += charWidth(str.charAt(i));
        }
    }

    public final void drawSubstring(Graphics g, int x, int y, String str, int start, int end)
    {
        for (int i = start; i <= end; ++i)
        {
            drawChar(g, x, y, str.charAt(i));
            x += charWidth(str.charAt(i));
        }
    }
}
