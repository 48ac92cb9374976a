/*
 * Shows the localized about text with a single back command that returns to the owning
 * GameScreen's menu.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class AboutForm extends Form implements CommandListener
{
    private GameScreen owner;

    public AboutForm(GameScreen owner)
    {
        super(Localizer.getString("about"));

        this.owner = owner;

        append(Localizer.getString("about_text"));
        addCommand(new Command(Localizer.getString("back"), Command.BACK, 1));
        setCommandListener(this);
    }

    /**
     * Every command returns to the menu, because back is the only one added.
     */
    public final void commandAction(Command c, Displayable d)
    {
        owner.showMenu();
    }
}
