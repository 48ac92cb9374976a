import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Supplies Strings for the specified language
 */
public final class Localizer
{
	/**
	 * Shared by all callers; loading another file adds to the entries and overwrites existing
	 * keys.
	 */
	private static Hashtable strings = new Hashtable();
	
	private Localizer() {}
	
	/**
	 * Reads language strings hash
	 * (should be run before {@link #getString(String)} is used)
	 * 
	 * @param midlet The Application instance to load from
	 * @param language The language to prefer
	 */
	public static final void loadStrings(Application midlet, String language)
	{
		// Uses the first two chars, for example "de-DE" loads data/de.res, with English as the
		// fallback. A non-null language shorter than two chars makes substring throw.
		String languageCode = language != null ?
				language.substring(0, 2) : "en";
		if(!loadFile(midlet, new StringBuffer("data/").append(languageCode).append(".res").toString()))
			loadFile(midlet, "data/en.res");
	}
	
	/**
	 * Loads the language file identified by path into the hashtable.
	 *
	 * @param midlet The Application instance to load from
	 * @param path The path to the ressource containing the language data
	 *
	 * @return false if file not found
	 */
	private static final boolean loadFile(Application midlet, String path)
	{
		InputStream in = midlet.getClass().getResourceAsStream(path);
		if(in == null)
			return false;
		
		try
		{	
			DataInputStream din = new DataInputStream(in);
			String key = null, value;
			// The file holds UTF key/value pairs; reaching its end raises EOFException, which ends
			// the loop.
			while((key = din.readUTF()) != null)
				if((value = din.readUTF()) != null)
					strings.put(key, value);
				else
					break;
		}
		catch(EOFException eofe)
		{}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
		}
		try
		{
			in.close();
		}
		catch(IOException ioe)
		{}
		// Returns true even after a read error; the entries read before it are kept.
		return true;
	}
	
	/**
	 * Returns the String corresponding to the given key.
	 * Returns "NOTFOUND" if key not contained.
	 * 
	 * @param key The key identifying the String
	 * @return The String that changes on different languages
	 */
	public static final String getString(String key)
	{
		String s = (String) strings.get(key);
		if(s == null)
		{
			System.err.println(new StringBuffer("Key not found: ").append(key).toString());
			// Missing keys do not fail; the caller gets and shows this marker text.
			return "NOTFOUND";
		}
		return s;
	}
}
