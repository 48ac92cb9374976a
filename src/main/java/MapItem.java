import java.io.DataInputStream;
import java.io.IOException;

/**
 * Contains one item of the selectable items on the map.
 */
public final class MapItem
{
	String name;
	int labelX, labelY, cellX, cellY, kind;

	/**
	 * Constructor which reads an InputStream
 	 * with the data held in one MapItem. 
	 * @param din A DataInputStream wrapping a full entity in one MapItem
	 * @throws IOException thrown by source if reading fails
	 */
	public MapItem(DataInputStream din) throws IOException
	{
		// Record layout: unsigned cell column and row, signed label offsets in pixels, unsigned
		// kind, then the UTF name.
		cellX = din.read();
		cellY = din.read();
		labelX = din.readByte();
		labelY = din.readByte();
		kind = din.read();
		name = din.readUTF();
	}
}
