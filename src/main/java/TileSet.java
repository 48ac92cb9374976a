import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Provides a means to use a single graphics file with several images of similar size.
 */
public final class TileSet
{
    private Image image = null;
    int columns, rows, tileCount, imageWidth, imageHeight, tileWidth, tileHeight;
    private int clipX, clipY, clipWidth, clipHeight;
    
    public TileSet(Image image, int columns, int rows, int tileCount)
    {
        this.image = image;
        this.imageWidth = image.getWidth();
        this.imageHeight = image.getHeight();
        this.columns = columns;
        this.rows = rows;
        
        // Tiles form a grid over the image; pixels past columns * tileWidth or rows * tileHeight
        // are unused.
        this.tileWidth = imageWidth / this.columns;
        this.tileHeight = imageHeight / this.rows;
        this.tileCount = tileCount;
    }
    
    /**
     * Draws a chosen tile onto the specified <code>Graphics</code> object.
     *
     * @param g Target graphics
     * @param x Screen x position
     * @param y Screen y position
     * @param tileNo The tile number
     */
    public final void drawTile(Graphics g, int x, int y, int tileNo)
    {
        if ((tileNo < 0) || (tileNo >= tileCount))
        {
            throw new NumberFormatException("drawTile(): Tile number out of range: " + tileNo);
        }

        // Example: with 4 columns, tile 6 sits at column 2, row 1.
        int srcX = (tileNo % columns) * tileWidth;
        int srcY = (tileNo / columns) * tileHeight;

        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();

        // Clipping to the tile and drawing the whole image shifted by the tile's origin puts only
        // that tile at x, y; the caller's clip is restored afterwards.
        g.clipRect(x, y, tileWidth, tileHeight);
        g.drawImage(image, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
