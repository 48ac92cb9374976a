/*
 * Shows the top-level menu as an implicit list of five localized labels and passes each selection
 * to the owning GameScreen, or, for the exit label, to the midlet's destroyApp. The handler works
 * out which entry was chosen from the text of the selected row, not from its position.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class MainMenu extends List implements CommandListener
{
	private GameScreen owner;
	private final String
	mapLabel = Localizer.getString("map"),
	searchLabel = Localizer.getString("search"),
	aboutLabel = Localizer.getString("about"),
	gamesLabel = Localizer.getString("games"),
	exitLabel = Localizer.getString("exit");

	public MainMenu(GameScreen owner)
	{
		super(owner.midlet.getAppProperty("MIDlet-Name"), List.IMPLICIT);

		this.owner = owner;

		append(mapLabel, null);
		append(searchLabel, null);
		append(aboutLabel, null);
		append(gamesLabel, null);
		append(exitLabel, null);

		setCommandListener(this);
	}

	public final void selectFirst() {
		setSelectedIndex(0, true);
	}

	public final void commandAction(Command cmd, Displayable disp)
	{
		if(cmd == List.SELECT_COMMAND)
		{
			// Entries are matched by text. If two keys resolve to the same string, for example
			// both "NOTFOUND", the earlier branch always wins.
			String item = getString(getSelectedIndex());
			if(item.equals(mapLabel))
			{
				owner.startMap();
	        }
			else if(item.equals(searchLabel))
			{
				owner.startSearch();
			}
			else if(item.equals(aboutLabel))
			{
				owner.startAbout();
			}
			else if(item.equals(gamesLabel))
			{
				owner.startGames();
			}
			else if(item.equals(exitLabel))
			{
				owner.midlet.destroyApp(false);
			}
		}
	}
}
