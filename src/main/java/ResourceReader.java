/*
 * Reads length-prefixed images, tile sets and multi-part fonts from a data stream. The static
 * position records how many bytes the last read call consumed: readBytes sets it to the count,
 * readImage to that plus the 4-byte length, readTileSet adds its 3 header bytes, and readFontSet
 * replaces it with the total over all its parts. Each reader overwrites the shared value, so it is
 * only meaningful right after the call that set it.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ResourceReader
{
    static int position = 0;

    public static final Image readImage(DataInputStream input) throws IOException
    {
        int dataLen = 0;
        byte[] image = null;

        dataLen = input.readInt();
        image = readBytes(input, dataLen);

        Image ret = Image.createImage(image, 0, dataLen);
        position = dataLen + 4;

        return ret;
    }

    public static final TileSet readTileSet(DataInputStream input) throws IOException
    {
        int columns = 0;
        int rows = 0;
        int tileCount = 0;
        Image tileImage = null;

        // Header bytes are signed, so values above 127 read as negative.
        columns = input.readByte();
        rows = input.readByte();
        tileCount = input.readByte();
        tileImage = readImage(input);

        TileSet ret = new TileSet(tileImage, columns, rows, tileCount);
        position += 3;

        return ret;
    }

    public static final FontSet readFontSet(DataInputStream input) throws IOException
    {
        int setCount = 0;
        int minChar = 0;
        int maxChar = 0;
        int rows = 0;
        int columns = 0;
        FontSet ret = null;
        BitmapFont glyphSet = null;
        Image glyphImage = null;
        int bytesRead = 0;

        ret = new FontSet();

        setCount = input.readByte();
        bytesRead++;

        while (setCount-- > 0)
        {
            minChar = input.readShort();
            maxChar = input.readShort();
            rows = input.readShort();
            columns = input.readShort();

            int[] charWidths = new int[maxChar - minChar + 1];
            int i = 0;
            int widthCount = charWidths.length;

            while (widthCount-- > 0)
            {
                charWidths[i++] = input.readByte();
            }

            glyphImage = readImage(input);
            glyphSet = new BitmapFont(glyphImage, charWidths, minChar, maxChar, rows, columns);
            ret.addGlyphSet(glyphSet);

            // readImage has just set position to that image's size plus 4, and the 8 covers the
            // four shorts: one set with 10 widths and a 200-byte image totals 1 + 204 + 10 + 8 =
            // 223.
            bytesRead += position;
            bytesRead += charWidths.length;
            bytesRead += 8;
        }

        position = bytesRead;

        return ret;
    }

    public static final byte[] readBytes(DataInputStream input, int count) throws IOException
    {
        int offset = 0;
        int bytesRead = 0;
        byte[] array = new byte[count];

        do
        {
            // read may return fewer bytes than asked, so this loops until the array is full or the
            // stream ends.
            bytesRead = input.read(array, offset, count - offset);
            offset += bytesRead;
        }
        while (bytesRead >= 0 && offset < array.length);

        ResourceReader.position = count;

        return array;
    }

    public static final int centerOffset(int containerSize, int childSize)
    {
        // Half the difference, rounded down: centering 100 in 128 gives 14, and a child wider than
        // its container gives a negative offset.
        return (containerSize - childSize) >> 1;
    }
}
