/*
 * Reads images, tile sets and font sets from a DataInputStream in a fixed binary layout, and
 * records in the static position how many bytes the last read took. Each reader builds on the one
 * below it: readTileSet and readFontSet call readImage, and readImage calls readBytes. Each one
 * adjusts position after that call has set it.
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

        // An image is a four-byte length followed by that many bytes, hence position = length + 4.
        dataLen = input.readInt();
        image = readBytes(input, dataLen);

        Image ret = Image.createImage(image, 0, dataLen);
        position = dataLen + 4;

        return ret;
    }

    public static final TileSet readTileSet(DataInputStream input) throws IOException
    {
        int tileX = 0;
        int tileY = 0;
        int tileCount = 0;
        Image tileImage = null;

        // These are signed bytes, so each value must be at most 127.
        tileX = input.readByte();
        tileY = input.readByte();
        tileCount = input.readByte();
        tileImage = readImage(input);

        TileSet ret = new TileSet(tileImage, tileX, tileY, tileCount);
        position += 3;

        return ret;
    }

    public static final FontSet readFontSet(DataInputStream input) throws IOException
    {
        int charCount = 0;
        int minChar = 0;
        int maxChar = 0;
        int glyphWidth = 0;
        int glyphHeight = 0;
        FontSet ret = null;
        BitmapFont charSet = null;
        Image glyphImage = null;
        // This local shadows the field and totals the font record. With one range 65 to 90 and a
        // 1000-byte image, 1 count byte + 8 header bytes + 26 width bytes + 1004 image bytes gives
        // 1039.
        int position = 0;

        ret = new FontSet();

        charCount = input.readByte();
        position++;

        while (charCount-- > 0)
        {
            minChar = input.readShort();
            maxChar = input.readShort();
            glyphWidth = input.readShort();
            glyphHeight = input.readShort();

            int[] charWidths = new int[maxChar - minChar + 1];
            int i = 0;
            int charCount2 = charWidths.length;

            while (charCount2-- > 0)
            {
                charWidths[i++] = input.readByte();
            }

            glyphImage = readImage(input);
            charSet = new BitmapFont(glyphImage, charWidths, minChar, maxChar, glyphWidth, glyphHeight);
            ret.addGlyphSet(charSet);

            position += ResourceReader.position;
            position += charWidths.length;
            position += 8;
        }

        ResourceReader.position = position;

        return ret;
    }

    public static final byte[] readBytes(DataInputStream input, int count) throws IOException
    {
        int offset = 0;
        int bytesRead = 0;
        byte[] array = new byte[count];

        // read may return fewer bytes than requested, so it repeats until the array is full or the
        // stream ends.
        do
        {
            bytesRead = input.read(array, offset, count - offset);
            offset += bytesRead;
        }
        while (bytesRead >= 0 && offset < array.length);

        ResourceReader.position = count;

        return array;
    }

    public static final int centerOffset(int containerSize, int childSize)
    {
        // Halves the leftover space with a shift: (176 - 150) >> 1 = 13.
        return (containerSize - childSize) >> 1;
    }
}
