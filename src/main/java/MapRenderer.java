import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Static holder for the map grid, its items and sprites. Every cell is 7 by 7 px.
 */
public final class MapRenderer
{
	// Map info
	static int mapWidth, mapHeight;
	static byte[] tiles;
	static int startCol = 25, startRow = 28;
	private static short[] itemIndex, itemStart;
	private static byte[] itemCount;
	static MapItem[] items;

	// Marker
	private static boolean hasPulse = false;
	private static int pulseX, pulseY, pulseRadius, pulseColor;

	// Map objects
	private static TileSet[] tileSprites = new TileSet[3];
	private static TileSet markerTiles;
	static FontSet itemFont, highlightFont, searchFont;

 	// View state variables
	static int offsetX, offsetY, viewCols, viewRows;
	private static int viewMinX, viewMinY, viewStartRow;
	private static int viewMaxX, viewMaxY, drawOriginX, drawOriginY;

	// List search variables
	private static String searchText = null;
	private static int searchIndex = -1;

	/**
	 * This method loads the map data from the
	 * DataInputStream wrapped argument din
	 * and stores it into the intern arrays
	 * which have to be initialized in this method.
	 */
	static final void loadMap(GameScreen loader, DataInputStream din)
	throws IOException
	{
		// length counts the bytes from the "MAP" header onward and is used only to spread
		// progress. Any other header or version leaves the map unloaded.
		int length = din.readInt();
		if(din.readByte() == 'M' 
		&& din.readByte() == 'A'
		&& din.readByte() == 'P'
		&& din.readByte() == 1)
		{
			// Read map scope
			mapWidth  = din.readByte();
			mapHeight = din.readByte();
			loader.addProgress(10);

			// Read tiles
			int index = 0;
			// The sizes come from signed bytes, so each is at most 127 cells. Tiles are stored row
			// by row.
			tiles = new byte[mapWidth * mapHeight];
			for(int y = 0, x; y < mapHeight; y++)
			{
				for(x = 0; x < mapWidth; x++)
					tiles[index++] = din.readByte();
				loader.addProgress(mapWidth);
			}
			// Bytes remaining after the tiles
			int bytesLeft = length - (index + 6);

			// Read active overlay
			hasPulse = din.readBoolean();
			if(hasPulse)
			{
				pulseX = din.read();
				pulseY = din.read();
				pulseRadius = din.read();
				pulseColor = din.readInt();
				loader.addProgress(8);
			}
			else
				loader.addProgress(1);

			// Read Items
			itemStart = new short[mapHeight];
			// For each row there is a short start index and a byte count: row y owns
			// items[itemStart[y]] up to itemStart[y] + itemCount[y] - 1, at 3 bytes per row.
			itemCount = new byte[mapHeight];
			int totalItems = 0;
			for(int y = 0; y < mapHeight; y++)
			{
				itemStart[y] = din.readShort();
				itemCount[y] = din.readByte();
				totalItems += itemCount[y];
			}
			loader.addProgress(mapHeight * 3);

			// bytesLeft now holds length minus 4 header bytes, 2 size bytes, the tile bytes and
			// the row tables.
			bytesLeft -= mapHeight * 3;
			// itemIndex gives the order in which the search visits items.
			itemIndex = new short[totalItems];

			// Read indexing for names
			for(int i = 0; i < itemIndex.length; i++)
				itemIndex[i] = din.readShort();

			// Read items
			loader.addProgress(itemIndex.length * 2);
			// The remaining bytes are spread over updates every 10 items. For example, 400 bytes
			// and 100 items give 40 per update; whatever is left is added after the loop, which
			// is all of it with fewer than 10 items.
			int progressStep = (bytesLeft -= itemIndex.length * 2) / Math.max(1, itemIndex.length / 10);
			
			items = new MapItem[itemIndex.length];
			for(int i = 0; i < items.length; i++)
			{
				items[i] = new MapItem(din);
				if(i > 0 && (i % 10 == 0))
				{
					loader.addProgress(progressStep);
					bytesLeft -= progressStep;
				}
			}
			if(bytesLeft > 0)
				loader.addProgress(bytesLeft);

			// Read tiles
			tileSprites[0] = ResourceReader.readTileSet(din);
			loader.addProgress(ResourceReader.position);
			tileSprites[1] = ResourceReader.readTileSet(din);
			loader.addProgress(ResourceReader.position);
			tileSprites[2] = ResourceReader.readTileSet(din);
			loader.addProgress(ResourceReader.position);

			// Read item marker tiles
			markerTiles = ResourceReader.readTileSet(din);
			loader.addProgress(ResourceReader.position);
			// Read item fonts
			itemFont = ResourceReader.readFontSet(din);
			loader.addProgress(ResourceReader.position);
			highlightFont = ResourceReader.readFontSet(din);
			loader.addProgress(ResourceReader.position);
			searchFont = ResourceReader.readFontSet(din);
			loader.addProgress(ResourceReader.position);

			// Read game menu icons
			for(int i = 0; i < GameMenu.gameIcons.length; i++)
			{
				// The five icons fill GameMenu.gameIcons in order.
				GameMenu.gameIcons[i] = ResourceReader.readImage(din);
				loader.addProgress(ResourceReader.position);
			}
		}
		else
			System.out.println("Unknown map format!");
	}

	/**
	 * This method should be called if the canvas is
	 * resized so that next painting does not have
	 * to recalculate the offset values.
	 * 
	 * @param totalWidth the width of the canvas
	 * @param totalHeight the height of the canvas
	 */
	static final void setViewport(int totalWidth, int totalHeight)
	{
		// With 7 px cells the leftover pixels become an even margin. For example, 176x208 gives 25
		// columns, 29 rows and offsets 0 and 2.
		viewCols = totalWidth / 7;
		viewRows = totalHeight / 7;
		offsetX = (totalWidth  - 7 * viewCols) / 2;
		offsetY = (totalHeight - 7 * viewRows) / 2;
	}

	/**
	 * Draws circles around the marker position
	 */
	private static final void drawPulse(Graphics g, int x, int y, boolean thinPulse)
	{
		// The centre is the middle of the marker's cell (+3 of 7 px); the radius is given in
		// cells.
		int radius = pulseRadius * 7,
		    centerX = x + pulseX * 7 + 3,
		    centerY = y + pulseY * 7 + 3,
		    i = 3, ringX, ringY, ringWidth, ringHeight;
		
		if(thinPulse)
		{
			g.setColor(pulseColor);
			g.drawArc(centerX - radius, centerY - radius, radius * 2, radius * 2, 0, 360);
			return;
		}
		
		// Otherwise it draws three rings, each about 2 px thick from four arcs offset by 1
		// px, and each ring is inset by 1 px.
		ringX = centerX - radius - 1;
		ringY = centerY - radius - 1;
		ringWidth = radius * 2 + 3;
		ringHeight = ringWidth;

		g.setColor(pulseColor);
		// draw three nested rings, each from four offset arcs
		while(i-- > 0)
		{
			g.drawArc(ringX,ringY,ringWidth-1,ringHeight-1, 0, 360);
			g.drawArc(ringX+1,ringY,ringWidth-1,ringHeight-1, 0, 360);
			g.drawArc(ringX,ringY+1,ringWidth-1,ringHeight-1, 0, 360);
			g.drawArc(ringX+1,ringY+1,ringWidth-1,ringHeight-1, 0, 360);
			ringX++;
			ringY++;
			ringWidth-=2;
			ringHeight-=2;
		}
	}

	final static void drawMap(Graphics g, int startColumn, int startRow, boolean hideText, boolean thinPulse)
	{
		// 1:	Initialize variables containing offset
		viewMinX = startColumn;
		viewMinY = startRow;
		viewMaxY = startRow + viewRows;
		viewMaxX = startColumn + viewCols;
		// The pixel position of cell (0,0). For example, offsetX 0 and column 13 give -91.
		drawOriginX = offsetX - startColumn * 7;
		drawOriginY = offsetY - startRow * 7;

		// Clamp the visible columns
		if(viewMinX < 0)
			viewMinX = 0;
		else if(viewMinX >= mapWidth)
			return;
		// The max bounds are inclusive. The method returns early only when the view lies wholly
		// outside the map.
		if(viewMaxX >= mapWidth)
			viewMaxX = mapWidth - 1;
		else if(viewMaxX < 0)
			return;
		// Clamp the visible rows
		if(viewMinY >= mapHeight)
			return;
		else if(viewMinY < 0)
			viewMinY = 0;
		if(viewMaxY >= mapHeight)
			viewMaxY = mapHeight - 1;
		else if(viewMaxY < 0)
			return;
		// Clip to mapview
		g.clipRect(offsetX, offsetY, 7 * viewCols, 7 * viewRows);

		if(hasPulse)
			drawPulse(g, drawOriginX, drawOriginY, thinPulse);

		// 2:	Draw Tiles
		viewStartRow = viewMinY - 3;
		if(viewStartRow < 0)
			viewStartRow = 0;
		int
			tileX, x = drawOriginX + viewMinX * 7,
			y = drawOriginY + viewStartRow * 7,
			rowStart = viewStartRow * mapWidth + viewMinX,
			tileIndex, tileKind;

		// Rows up to three above the view are drawn too; only the parts that reach into the clip
		// appear.
		for(int row = viewStartRow; row <= viewMaxY; row++, y += 7)
		{
			// The low 2 bits of a tile byte pick the set (1 to 3, 0 = empty) and the upper 6 bits
			// pick the tile. For example, 13 gives tileSprites[0] and tile 3.
			for(tileIndex = rowStart, tileX = x, startColumn = viewMinX;
				startColumn <= viewMaxX;
				startColumn++, tileX += 7)
			{
				// 0 means an empty tile
				if((tileKind = tiles[tileIndex++]) != 0)
					tileSprites[(tileKind & 0x03) - 1].drawTile(g, tileX, y, (tileKind >>> 2) & 0x3f);
			}
			rowStart += mapWidth;
		}

		// 3:	Draw selectable items
		int markerX = ResourceReader.centerOffset(7, markerTiles.tileWidth);
		int markerY = ResourceReader.centerOffset(7, markerTiles.tileHeight);
		MapItem mi;
		// Only the rows in view are walked, found through the row tables; startColumn is reused as
		// the item counter.
		for(int row = viewMinY; row <= viewMaxY; row++)
		{
			for(startColumn = 0;
				startColumn < itemCount[row];
				startColumn++)
			{
				mi = items[itemStart[row] + startColumn];
				if(mi.cellX < viewMinX
				|| mi.cellX > viewMaxX
				|| mi.cellY < viewMinY
				|| mi.cellY > viewMaxY)
					continue;
				x = drawOriginX + mi.cellX * 7;
				y = drawOriginY + mi.cellY * 7;

				markerTiles.drawTile(g, x + markerX, y + markerY, mi.kind);

				if(!hideText)
				{
					if(GameScreen.isSelectedItem(mi))
						highlightFont.drawString(g, x + mi.labelX, y + mi.labelY, mi.name);
					else
						itemFont.drawString(g, x + mi.labelX, y + mi.labelY, mi.name);
				}
			}
		}
	}

	/**
	 * Searches the for an item whose name starts with
	 * the beginning chars of compare.
	 * 
	 * @param compare the item to select
	 * @return the first found item whose name starts with (lexographically) compare
	 */
	static final MapItem findItem(String compare)
	{
		int i = 0;
		searchText = compare;
		// An empty text clears the search, so findNextItem returns null until a new match is
		// found.
		if(compare.length() > 0)
		{
			// Search for any item that starts like specified
			for(; i < items.length; i++)
				if(items[itemIndex[i]].name.startsWith(compare))
					break;
			if(i < items.length)
			{
				searchIndex = i;
				return items[itemIndex[i]];
			}
		}
		searchIndex = -1;
		return null;
	}

	static final MapItem findNextItem()
	{
		if(searchIndex >= 0 && items.length != 0)
		{
			int start = searchIndex;
			// Wraps around: with 5 items, index 4 moves on to 0. If nothing else matches, it stops
			// back at the start and returns that item.
			do { searchIndex = ++searchIndex % items.length; }
			while(!items[itemIndex[searchIndex]].name.startsWith(searchText)
				&& searchIndex != start);
			
			return items[itemIndex[searchIndex]];
		}
		return null;
	}
}
