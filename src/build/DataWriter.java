/*
 * Turns the readable source files into the three binary files the game loads. Each language file
 * becomes a run of writeUTF key and value pairs. pack.res becomes one size-prefixed block holding,
 * in order, a background picture, the map block built by map, four tile pictures, three fonts from
 * writeFont and five square pictures. Every picture goes through writeImage as a PNG with an int
 * length in front, and flat makes the single-colour ones. The pack is built in memory first so
 * that its total size can be written ahead of it.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Build step: writes data/pack.res, data/en.res and data/ru.res, in the layouts that GameScreen,
 * MapRenderer, ResourceReader and Localizer read, from the readable files in src/main/data.
 * Pictures are flat placeholders; the fonts are drawn from the JDK's SansSerif.
 * Usage: java DataWriter.java <src/main/data> <classes/data>
 */
public class DataWriter
{
    /**
     * Column, row, radius and RGB of the circle marker, which map writes right after the grid.
     */
    static final int HOME_COL = 25, HOME_ROW = 28, CIRCLE_RADIUS = 3, CIRCLE_RGB = 0xe02020;

    public static void main(String[] args) throws IOException
    {
        // Two arguments are required: the source folder and the output folder.
        Path in = Paths.get(args[0]), out = Paths.get(args[1]);
        Files.createDirectories(out);
        for (String language : new String[] {"en", "ru"})
        {
            DataOutputStream strings = new DataOutputStream(new FileOutputStream(out.resolve(language + ".res").toFile()));
            for (String line : Files.readAllLines(in.resolve(language + ".txt"), StandardCharsets.UTF_8))
            {
                // Only the first '=' splits the line, so a value may hold more '=' signs; a line
                // with no '=' or one starting with '=' is skipped. For example "map=Map" writes
                // "map" and then "Map".
                int split = line.indexOf('=');
                if (split > 0)
                {
                    strings.writeUTF(line.substring(0, split));
                    strings.writeUTF(line.substring(split + 1));
                }
            }
            strings.close();
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream pack = new DataOutputStream(bytes);
        writeImage(pack, flat(120, 90, 0x3060b0));
        // The map block goes into the pack preceded by its byte count.
        byte[] map = map(in.resolve("map.txt"), in.resolve("stations.txt"));
        pack.writeInt(map.length);
        pack.write(map);
        for (int rgb : new int[] {0xd03030, 0x30a040, 0x3050d0, 0x202020})
        {
            // three line tile sets and the station marker, one tile each
            int size = rgb == 0x202020 ? 5 : 7;
            // Three bytes of 1 come ahead of each picture; the marker colour 0x202020 gets a
            // 5-pixel square and each line colour a 7-pixel one.
            pack.writeByte(1);
            pack.writeByte(1);
            pack.writeByte(1);
            writeImage(pack, flat(size, size, rgb));
        }
        // Regular, bold red and larger bold fonts, each written by writeFont as two glyph ranges.
        writeFont(pack, new Font(Font.SANS_SERIF, Font.PLAIN, 9), 0x000000);
        writeFont(pack, new Font(Font.SANS_SERIF, Font.BOLD, 9), 0xc00000);
        writeFont(pack, new Font(Font.SANS_SERIF, Font.BOLD, 10), 0x000000);
        for (int rgb : new int[] {0xe04040, 0x40a040, 0x4040e0, 0xe0c040, 0xa040c0})
            writeImage(pack, flat(16, 16, rgb));

        // The loader counts about as many progress units as the pack has bytes.
        DataOutputStream file = new DataOutputStream(new FileOutputStream(out.resolve("pack.res").toFile()));
        // The size written also counts these 4 header bytes, so it equals the file length: a
        // 10000-byte pack gives 10004.
        file.writeInt(bytes.size() + 4);
        bytes.writeTo(file);
        file.close();
    }

    /** The block from 'M' on: grid, circle marker, row tables, search order, items by row. */
    static byte[] map(Path grid, Path stations) throws IOException
    {
        List<String> rows = Files.readAllLines(grid, StandardCharsets.UTF_8);
        // Width comes from the first row, so every row must be at least that long or charAt
        // throws; writeByte keeps only the low 8 bits, so width and height must stay below 256.
        int width = rows.get(0).length(), height = rows.size();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream map = new DataOutputStream(bytes);
        map.writeBytes("MAP");
        map.writeByte(1);
        map.writeByte(width);
        map.writeByte(height);
        // '.' is an empty cell, a digit d is tile 0 of tile set d
        for (String row : rows)
            for (int x = 0; x < width; x++)
                map.writeByte(row.charAt(x) == '.' ? 0 : row.charAt(x) - '0');
        // A true flag, then the marker's column, row, radius and colour.
        map.writeBoolean(true);
        map.writeByte(HOME_COL);
        map.writeByte(HOME_ROW);
        map.writeByte(CIRCLE_RADIUS);
        map.writeInt(CIRCLE_RGB);

        // stations.txt: column row label-dx label-dy NAME
        List<String[]> items = new ArrayList<String[]>();
        for (String line : Files.readAllLines(stations, StandardCharsets.UTF_8))
            if (!line.trim().isEmpty())
                items.add(line.trim().split(" ", 5));
        // The sort is stable, so items in one row keep their file order; an item's position in
        // this list is the index that every later table uses.
        items.sort(Comparator.comparingInt((String[] item) -> Integer.parseInt(item[1])));
        // For each grid row, the index of its first item and how many items it has. Items at rows
        // 3, 3, 5 give (0,0) for rows 0 to 2, (0,2) for row 3, (2,0) for row 4 and (2,1) for row
        // 5. An item whose row lies outside 0..height-1 is never reached by this table.
        for (int y = 0, first = 0; y < height; y++)
        {
            int count = 0;
            while (first + count < items.size() && Integer.parseInt(items.get(first + count)[1]) == y)
                count++;
            map.writeShort(first);
            map.writeByte(count);
            first += count;
        }
        // Search order: row-list indexes sorted by name with String.compareTo. indexOf compares
        // arrays by identity, so two items with the same name still get their own indexes.
        List<String[]> byName = new ArrayList<String[]>(items);
        byName.sort(Comparator.comparing((String[] item) -> item[4]));
        for (String[] item : byName)
            map.writeShort(items.indexOf(item));
        // Each item is written as column, row, label dx and label dy in one byte each, then a 0
        // byte, then the name.
        for (String[] item : items)
        {
            for (int i = 0; i < 4; i++)
                map.writeByte(Integer.parseInt(item[i]));
            map.writeByte(0);
            map.writeUTF(item[4]);
        }
        return bytes.toByteArray();
    }

    /** Glyph sets for ' '..'Z' and 'А'..'Я', 16 glyphs to a row of the picture. */
    static void writeFont(DataOutputStream out, Font font, int rgb) throws IOException
    {
        // Metrics come from a throwaway 1x1 image, because the glyph picture's size depends on
        // them.
        FontMetrics metrics = flat(1, 1, 0).createGraphics().getFontMetrics(font);
        // 2, the number of ranges the loop below writes.
        out.writeByte(2);
        for (char[] range : new char[][] {{' ', 'Z'}, {'А', 'Я'}})
        {
            // ' '..'Z' is 59 glyphs, so rows = (59 + 15) / 16 = 4; 'А'..'Я' is 32 glyphs, giving
            // 2.
            int count = range[1] - range[0] + 1, columns = 16, rows = (count + columns - 1) / columns;
            // Every cell is as wide as the widest glyph in the range and as tall as ascent plus
            // descent, so glyph i sits at column i % 16 and row i / 16.
            int cellWidth = 0, cellHeight = metrics.getAscent() + metrics.getDescent();
            for (char c = range[0]; c <= range[1]; c++)
                cellWidth = Math.max(cellWidth, metrics.charWidth(c));
            // A new ARGB image starts fully transparent, so the space around the glyphs stays
            // clear.
            BufferedImage picture = new BufferedImage(columns * cellWidth, rows * cellHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = picture.createGraphics();
            g.setFont(font);
            g.setColor(new Color(rgb));
            out.writeShort(range[0]);
            out.writeShort(range[1]);
            out.writeShort(rows);
            out.writeShort(columns);
            for (int i = 0; i < count; i++)
            {
                char c = (char) (range[0] + i);
                // drawString takes the baseline position, hence the cell's top plus the ascent.
                g.drawString(String.valueOf(c), i % columns * cellWidth, i / columns * cellHeight + metrics.getAscent());
                // Each glyph's own advance width, one byte per glyph in range order, written
                // between the range header and the picture.
                out.writeByte(metrics.charWidth(c));
            }
            writeImage(out, picture);
        }
    }

    /**
     * An opaque picture filled with a single colour.
     */
    static BufferedImage flat(int width, int height, int rgb)
    {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        return picture;
    }

    static void writeImage(DataOutputStream out, BufferedImage picture) throws IOException
    {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The PNG bytes are collected first because their length has to be written before them.
        ImageIO.write(picture, "png", png);
        out.writeInt(png.size());
        png.writeTo(out);
    }
}
