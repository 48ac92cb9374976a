/*
 * Implicit list of games offered for purchase by text message, with this one listener handling
 * commands from the list and from every form it opens. Choosing an entry shows a description with
 * the product code; when the messaging API class can be loaded, a buy command leads to a
 * confirmation form whose OK starts a background thread. That thread sends the order, shows a
 * progress gauge for up to 30 seconds and then reports success or failure, and Back returns from
 * any form to this list and from the list to the main menu.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class GameMenu extends List implements CommandListener
{
    private GameScreen canvas;
    private int selectedGame = 0;

    static final String[] gameNames =
    {
        "BlastBall",
        "BombMax",
        "Cannon Master",
        "Gimme Light",
        "Sexy Cutset"
    };
    
    /**
     * Indexed like gameNames; the selected game's code is shown in its description and passed to
     * SmsSender.
     */
    static final String[] productCodes =
    {
        "3011",
        "3012",
        "3013",
        "3015",
        "3017"
    };

    /**
     * Indexed like gameNames; append takes whatever icon sits at the same index, and the array
     * starts out all null.
     */
    static Image[] gameIcons = new Image[gameNames.length];

    /**
     * Labels are kept as fields because commandAction tells commands apart by comparing labels
     * with ==, which matches only these same String instances.
     */
    private final String backLabel = Localizer.getString("back");
    private final String buyLabel = Localizer.getString("buy");

    public GameMenu(GameScreen canvas)
    {
        super(Localizer.getString("games_scr_title"), List.IMPLICIT);
        this.canvas = canvas;

        for (int i = 0; i < gameNames.length; ++i)
        {
            append(gameNames[i], gameIcons[i]);
        }

        addCommand(new Command(backLabel, Command.BACK, 1));
        setCommandListener(this);
    }

    private final void showDetails()
    {
        Form details;
        boolean hasSms = supportsSms();

        details = new Form(gameNames[selectedGame]);
        // The description key uses the 1-based position, so the third game reads game_3_desc.
        details.append(Localizer.getString("game_" + (selectedGame + 1) + "_desc"));

        StringBuffer warning = new StringBuffer();
        warning.append('\n');
        warning.append(Localizer.getString("games_buy_1"));
        warning.append(' ');
        warning.append(productCodes[selectedGame]);
        warning.append(' ');
        warning.append(Localizer.getString("games_buy_2"));

        // The sentence about pressing buy and the buy command itself are added only when messaging
        // is available.
        if (hasSms)
        {
            warning.append(' ');
            warning.append(Localizer.getString("games_buy_press"));
        }

        warning.append(Localizer.getString("games_buy_3"));
        details.append(warning.toString());

        if (hasSms)
        {
            details.addCommand(new Command(buyLabel, Command.OK, 1));
        }

        details.addCommand(new Command(backLabel, Command.BACK, 2));
        details.setCommandListener(this);
        canvas.showScreen(details);
    }

    private final void showWarning()
    {
        Form warning;

        warning = new Form(Localizer.getString("order_warn_title"));
        warning.append(Localizer.getString("order_warn_1") + " " + gameNames[selectedGame] + ".\n" + Localizer.getString("order_warn_2"));
        warning.addCommand(new Command("OK", Command.OK, 1));
        warning.addCommand(new Command(backLabel, Command.BACK, 2));
        warning.setCommandListener(this);
        canvas.showScreen(warning);
    }

    private final void showOrderSent()
    {
        Form dialog;

        dialog = new Form(Localizer.getString("order_sended_title"));
        dialog.append(Localizer.getString("order_sended"));
        dialog.addCommand(new Command(backLabel, Command.BACK, 1));
        dialog.setCommandListener(this);
        canvas.showScreen(dialog);
    }

    private final void showOrderFailed()
    {
        Form dialog;

        dialog = new Form(Localizer.getString("order_failed_title"));
        dialog.append(Localizer.getString("order_failed"));
        dialog.addCommand(new Command(backLabel, Command.BACK, 1));
        dialog.setCommandListener(this);
        canvas.showScreen(dialog);
    }

    private final void startOrder()
    {
        Thread smsThread = new Thread()
        {
            public final void run()
            {
                Form progress = new Form(Localizer.getString("order_progress"));
                Gauge gauge = new Gauge("", false, 30, 0);
                progress.append(gauge);
                canvas.showScreen(progress);

                // This thread only watches the sender and advances the gauge while the message
                // goes out.
                SmsSender sender = new SmsSender("3010", productCodes[selectedGame]);
                sender.send();
                int n = 0;

                // Polls up to 30 times at one-second steps and stops early once the sender has
                // finished and set sent; an interrupt also ends the wait.
                while (n++ < 30)
                {
                    try
                    {
                        // wait needs the monitor of this anonymous thread object, so it is taken
                        // just around the timed wait.
                        synchronized(this)
                        {
                            wait(1000);
                        }
                    }

                    catch (InterruptedException ie)
                    {
                        break;
                    }

                    gauge.setValue(n);
                     
                    if (!sender.isAlive() && sender.sent)
                    {
                        break;
                    }
                }

                // After a timeout the outcome is whatever success holds at that moment.
                if (sender.success)
                {
                    showOrderSent();
                }
                else
                {
                    showOrderFailed();
                }
            }
        };
        
        smsThread.start();
    }

    private final boolean supportsSms()
    {
        try
        {
            // Loading the wireless messaging class decides whether ordering is offered; any
            // exception while loading counts as unsupported.
            Class.forName("javax.wireless.messaging.Message");
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public final void commandAction(Command c, Displayable d)
    {
        // SELECT_COMMAND comes from the implicit list; a negative index means no entry is selected
        // and nothing happens.
        if (c == List.SELECT_COMMAND)
        {
            int selected = getSelectedIndex();

            if (selected >= 0)
            {
                selectedGame = selected;
                showDetails();
            }
        }
        else if (c.getLabel() == backLabel)
        {
            // Back on this list leaves for the main menu; Back on any form opened here returns to
            // the list.
            if (d == this)
            {
                canvas.showMenu();
            }
            else
            {
                canvas.showScreen(this);
            }
        }
        else if (c.getLabel() == buyLabel)
        {
            showWarning();
        }
        else if (c.getLabel() == "OK")
        {
            // Only the confirmation form has an OK command, matched against the same literal by
            // identity.
            startOrder();
        }
    }
}
