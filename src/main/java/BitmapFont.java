import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Glyphs lie in a grid in the image, row by row, starting at firstChar.
 */
public final class BitmapFont
{
	private Image image;
	private int[] charWidths;
	private int firstChar, lastChar, columns, cellWidth, cellHeight;
	/**
	 * Scratch fields for drawChar, so one instance should not draw from two threads at once.
	 */
	int glyphIndex, glyphRow, glyphCol;

	/**
	 * Creates a new image font using the given data.
	 * <tt>charWidth</tt> must hold a width for every char
	 * from <tt>firstChar</tt> to <tt>lastChar</tt>.
	 * 
	 * @see BitmapFont#drawChar(Graphics, int, int, char)
	 *
	 * @param fontData an image containing the character data
	 * @param charWidth an array indicating the width of each sign present as glyphs in the picture. Each array index represents one sign. The values in the array represent the width of the sign in pixels.
	 * @param firstChar The Unicode-index of the glyph that appears first in the image, for example 32 for the space.
	 * @param lastChar The Unicode-index of the glyph that appears last in the image, for example 126 for the tilde.
	 * @param rows The count of rows in the font image.
	 * @param columns The count of columns in the font image.
	 */
	public BitmapFont(
			Image fontData,
			int[] charWidth,
			int firstChar, int lastChar,
			int rows, int columns)
	{
		image = fontData;
		this.firstChar = firstChar;
		this.lastChar  = lastChar;
		this.columns = columns;
		charWidths = charWidth;
		
		// For example, a 160x48 image with 16 columns and 3 rows gives 10x16 cells.
		cellWidth  = fontData.getWidth() / columns;
		cellHeight = fontData.getHeight() / rows;
	}

	public final boolean isSupported(char c)
	{
		return c >= firstChar && c <= lastChar;
	}

	public final int getCharWidth(char c)
	{
		// A char outside the range gets half a cell width, for example 5 px for 10 px cells,
		// though drawChar draws nothing for it.
		if(c >= firstChar && c <= lastChar)
			return charWidths[c - firstChar];
		else
			// Return a somewhat narrow width
			return cellWidth >>> 1;
	}

	public final int getCharHeight(char c)
	{
		return cellHeight;
	}

	public final int getCellWidth()
	{
		return cellWidth;
	}

	public final int getCellHeight()
	{
		return cellHeight;
	}

	/**
	 * Draws a char on the given coordinates
	 * 
	 * @param g the Graphics instance to paint on
	 * @param x the left position of the char on the screen in [pixel]
	 * @param y the upper position of the char on the screen in [pixel]
	 * @param c The glyph to paint
	 */
	public final void drawChar(Graphics g, int x, int y, char c)
	{
		// The clip is narrowed to the glyph cell and not restored, so callers must reset it
		// between chars.
		if(c < firstChar || c > lastChar)
			return;

		// Get position in font
		glyphIndex = c - firstChar;
		// For example, with firstChar 32 and 16 columns, 'A' (65) is index 33, which is row 2,
		// column 1.
		glyphRow = glyphIndex / columns;
		glyphCol = glyphIndex % columns;

		// Clip graphics to character cell
		g.clipRect(x, y, getCharWidth(c), getCharHeight(c));
		// Draw character
		g.drawImage(image,
				x - glyphCol * cellWidth,
				y - glyphRow * cellHeight,
				Graphics.LEFT|Graphics.TOP);
	}
}
