/*
 * Starts the MIDlet once in headless MicroEmulator and drives it as a user would, through the main
 * menu, the map canvas, the station search board, the about form, the game shop and the language
 * files. The checks read what the code exposes: the current screen, its title and items, pixels
 * painted into an offscreen image, and static fields of the map and search classes. Tests run in
 * name order and share state, so each one expects the screen and data the one before left behind.
 * Most end back on the main menu, which the next test's choose waits for.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The MIDlet as MicroEmulator runs it, started once (its classes keep static state) and driven
 * the way a user does, one test per job in the order a user could go.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ApplicationTest
{
    /**
     * Set once in start, then used to look up the Display for polling, painting and callSerially.
     */
    static Application app;
    /**
     * The canvas from the latest test that opened the map or the search; rgbAt and key act on it,
     * and the exit test reads its state after the MIDlet has gone.
     */
    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception
    {
        // With the system class loader, the MIDlet's classes are the ones this test reads static
        // fields from; the application properties come from metro.jad.
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "metro.jad", "Application"});
        app = (Application) MIDletBridge.getCurrentMIDlet();
        // Startup continues after main returns, so the menu may not be current yet.
        waitFor(MainMenu.class);
    }

    static Displayable current()
    {
        return Display.getDisplay(app).getCurrent();
    }

    static Displayable waitFor(Class screenClass) throws InterruptedException
    {
        // Polls every 50 ms for at most 100 tries, about five seconds, and stops early once the
        // screen shows; the assertion names the screen that showed instead.
        for (int i = 0; i < 100 && !screenClass.isInstance(current()); i++)
            Thread.sleep(50);
        assertTrue("showing " + current(), screenClass.isInstance(current()));
        return current();
    }

    static Displayable waitForTitle(String title) throws InterruptedException
    {
        for (int i = 0; i < 100 && !title.equals(current().getTitle()); i++)
            Thread.sleep(50);
        assertEquals(title, current().getTitle());
        return current();
    }

    /**
     * Selecting the row and then sending SELECT_COMMAND is what the phone's select key does to an
     * implicit List.
     */
    static Displayable choose(int entry, Class screenClass) throws InterruptedException
    {
        MainMenu menu = (MainMenu) waitFor(MainMenu.class);
        menu.setSelectedIndex(entry, true);
        menu.commandAction(List.SELECT_COMMAND, menu);
        return waitFor(screenClass);
    }

    /** Paints the canvas as the phone does, on its event thread, and reads one pixel. */
    static int rgbAt(int x, int y) throws InterruptedException
    {
        // A one-element array lets the lambda pass the pixel back to this thread.
        int[] rgb = new int[1];
        CountDownLatch painted = new CountDownLatch(1);
        // Painting runs on the event thread, as the phone does; the latch holds the test until the
        // pixel is read.
        Display.getDisplay(app).callSerially(() -> {
            Image image = Image.createImage(screen.getWidth(), screen.getHeight());
            screen.paint(image.getGraphics());
            image.getRGB(rgb, 0, 1, x, y, 1, 1);
            painted.countDown();
        });
        painted.await();
        // Masking drops the alpha byte, so tests compare plain 0xRRGGBB values.
        return rgb[0] & 0xffffff;
    }

    /** The middle of the cell that is dx, dy cells away from the cell the view is centred on. */
    static int centreX(int dx)
    {
        // Cells are 7 pixels wide and +3 picks the middle pixel: with offsetX 0 and viewCols 15,
        // dx 0 gives (7 + 0) * 7 + 3 = 52.
        return MapRenderer.offsetX + (MapRenderer.viewCols / 2 + dx) * 7 + 3;
    }

    static int centreY(int dy)
    {
        return MapRenderer.offsetY + (MapRenderer.viewRows / 2 + dy) * 7 + 3;
    }

    /**
     * A press followed by a release, like one tap, so no key is left held down.
     */
    static void key(int code)
    {
        screen.keyPressed(code);
        screen.keyReleased(code);
    }

    @Test
    public void test1StartShowsTheMainMenu() throws Exception
    {
        MainMenu menu = (MainMenu) current();
        assertEquals("Metro", menu.getTitle());
        assertEquals(5, menu.size());
        String[] entries = {"Map", "Search", "About", "Games", "Exit"};
        for (int i = 0; i < entries.length; i++)
            assertEquals(entries[i], menu.getString(i));
        // The map from the resource pack has loaded 18 items by the time the menu shows.
        assertEquals(18, MapRenderer.items.length);
    }

    @Test
    public void test2MapScrollsCentresAndGoesBack() throws Exception
    {
        screen = (GameScreen) choose(0, GameScreen.class);
        // the green line runs through the home cell, two cells above it
        assertEquals(0x30a040, rgbAt(centreX(0), centreY(-2)));
        // The key stays down while the view moves, and the test repaints until the pixel turns
        // white, for at most 40 tries.
        screen.keyPressed(Canvas.KEY_NUM6);
        for (int i = 0; i < 40 && rgbAt(centreX(0), centreY(-2)) != 0xffffff; i++)
            Thread.sleep(50);
        screen.keyReleased(Canvas.KEY_NUM6);
        assertEquals(0xffffff, rgbAt(centreX(0), centreY(-2)));
        // Key 5 brings the view back to the home cell, where the green line shows again.
        key(Canvas.KEY_NUM5);
        assertEquals(0x30a040, rgbAt(centreX(0), centreY(-2)));
        key(FullCanvas.KEY_SOFTKEY2);
        waitFor(MainMenu.class);

        // a map of fewer than ten items loads as well; this one ends after its items
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream holds an int, the text MAP, 15 raw bytes and one UTF name, and nothing after
        // them.
        DataOutputStream small = new DataOutputStream(bytes);
        small.writeInt(0);
        small.writeBytes("MAP");
        small.write(new byte[] {1, 1, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0});
        small.writeUTF("ЮГ");
        try
        {
            // Reading past the single item reaches the end of the stream, so the EOFException is
            // expected.
            MapRenderer.loadMap(screen, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        }
        catch (EOFException end)
        {
        }
        assertEquals("ЮГ", MapRenderer.items[0].name);
        // The real map is loaded again from the pack: 4 bytes are skipped, then a block whose
        // length is read as an int. The tests that follow search this full map.
        DataInputStream pack = new DataInputStream(app.getClass().getResourceAsStream("data/pack.res"));
        pack.skipBytes(4);
        pack.skipBytes(pack.readInt());
        MapRenderer.loadMap(screen, pack);
    }

    @Test
    public void test3SearchFindsCyclesDeletesAndShowsTheStation() throws Exception
    {
        screen = (GameScreen) choose(1, GameScreen.class);
        // A paint goes first, as on the phone, before any key reaches the board.
        rgbAt(0, 0);
        // В is key 2 and О key 14
        for (int moves = 2; moves <= 12; moves += 10)
        {
            // The cursor keeps its place between passes: 2 moves from 0 reach key 2, then 12 more
            // reach key 14.
            for (int i = 0; i < moves; i++)
                GameBoard.handleKey(Canvas.KEY_NUM6, true);
            GameBoard.handleKey(Canvas.KEY_NUM5, true);
        }
        assertEquals("ВОКЗАЛ", GameBoard.currentWord.name);
        // Key 0 steps to the next station that starts with the typed letters.
        GameBoard.handleKey(Canvas.KEY_NUM0, true);
        assertEquals("ВОСТОК", GameBoard.currentWord.name);
        // Deleting a letter leaves В, and the current word goes back to the first match.
        GameBoard.handleKey(FullCanvas.KEY_SOFTKEY1, true);
        assertEquals("В", GameBoard.typed.toString());
        MapItem station = GameBoard.currentWord;
        assertEquals("ВОКЗАЛ", station.name);
        // State 2 is the map showing the chosen station.
        GameBoard.handleKey(FullCanvas.KEY_SOFTKEY2, true);
        assertEquals(2, screen.getState());
        assertTrue(GameScreen.isSelectedItem(station));
        // centred on the station: its marker in the middle, no red line beside it as at home
        assertEquals(0x202020, rgbAt(centreX(0), centreY(0)));
        assertEquals(0xffffff, rgbAt(centreX(-1), centreY(0)));
        key(FullCanvas.KEY_SOFTKEY1);
        waitFor(MainMenu.class);
    }

    @Test
    public void test4SearchKeyboardWrapsAndStopsAt24Letters() throws Exception
    {
        screen = (GameScreen) choose(1, GameScreen.class);
        rgbAt(0, 0);
        // 46 keys in 13 columns: the last row holds columns 0 to 6
        assertEquals(13, GameBoard.columns);
        // Moving left from key 0 wraps to the last key, 45, and moving right from it wraps back to
        // 0.
        GameBoard.handleKey(Canvas.KEY_NUM4, true);
        assertEquals(45, GameBoard.cursor);
        GameBoard.handleKey(Canvas.KEY_NUM6, true);
        assertEquals(0, GameBoard.cursor);
        // Up from column 0 lands on the last row's column 0, 3 * 13 = 39. Column 12 has no key in
        // that row, so up from 12 stops at row 2, 2 * 13 + 12 = 38, and down from there skips the
        // empty cell back to 12.
        GameBoard.handleKey(Canvas.KEY_NUM2, true);
        assertEquals(39, GameBoard.cursor);
        GameBoard.handleKey(Canvas.KEY_NUM8, true);
        assertEquals(0, GameBoard.cursor);
        GameBoard.setCursor(12);
        GameBoard.handleKey(Canvas.KEY_NUM2, true);
        assertEquals(38, GameBoard.cursor);
        GameBoard.handleKey(Canvas.KEY_NUM8, true);
        assertEquals(12, GameBoard.cursor);
        // The 30 presses stop adding letters at 24.
        for (int i = 0; i < 30; i++)
            GameBoard.handleKey(Canvas.KEY_NUM5, true);
        assertEquals(24, GameBoard.typed.length());
        GameBoard.handleKey(FullCanvas.KEY_SOFTKEY2, true);
        key(FullCanvas.KEY_SOFTKEY1);
        waitFor(MainMenu.class);

        // a first line with no separator ends where the width runs out, whatever text came before
        GameBoard.splitWords("11111111111111111111 ШШШ");
        String wide = "ШШШШШШШШШШШШШШШ";
        GameBoard.splitWords(wide);
        // The first split point is the longest prefix that fits: up to end it fits, and one
        // character more does not.
        int end = GameBoard.splitPoints[0];
        assertTrue(GameBoard.font.rangeWidth(wide, 0, end) <= GameBoard.wordWidth);
        assertTrue(GameBoard.font.rangeWidth(wide, 0, end + 1) > GameBoard.wordWidth);
    }

    @Test
    public void test5StationSearchWrapsAndClears()
    {
        // Four stations start with С; the fifth call wraps back to the first.
        String[] found = {"САД", "СЕВЕР", "СОКОЛ", "СТАДИОН", "САД"};
        assertEquals(found[0], MapRenderer.findItem("С").name);
        for (int i = 1; i < found.length; i++)
            assertEquals(found[i], MapRenderer.findNextItem().name);
        // a single match stays where it is
        assertEquals("ЦЕНТР", MapRenderer.findItem("ЦЕ").name);
        assertEquals("ЦЕНТР", MapRenderer.findNextItem().name);
        // No match gives null. An empty prefix gives null too and leaves no search to continue, so
        // findNextItem also returns null.
        assertNull(MapRenderer.findItem("Я"));
        assertNull(MapRenderer.findItem(""));
        assertNull(MapRenderer.findNextItem());
    }

    @Test
    public void test6AboutShowsTheTextAndGoesBack() throws Exception
    {
        AboutForm about = (AboutForm) choose(2, AboutForm.class);
        assertTrue(((StringItem) about.get(0)).getText().startsWith("Metro map."));
        about.commandAction(new Command("Back", Command.BACK, 1), about);
        waitFor(MainMenu.class);
    }

    @Test
    public void test7GamesOrderByTextMessage() throws Exception
    {
        GameMenu games = (GameMenu) choose(3, GameMenu.class);
        assertEquals(5, games.size());
        games.setSelectedIndex(0, true);
        games.commandAction(List.SELECT_COMMAND, games);
        // The first game opens a details form whose second item holds the order number.
        Form details = (Form) waitFor(Form.class);
        assertEquals("BlastBall", details.getTitle());
        assertTrue(((StringItem) details.get(1)).getText().indexOf(" 3011 ") > 0);

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The emulator prints sent messages to System.out, so the output is captured, and the
        // finally block puts it back even when a wait fails.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try
        {
            // Buy on the details form asks for confirmation on an Order screen, and OK there sends
            // the message.
            games.commandAction(new Command(Localizer.getString("buy"), Command.OK, 1), details);
            games.commandAction(new Command("OK", Command.OK, 1), waitForTitle("Order"));
            waitForTitle("Order sent");
        }
        finally
        {
            System.setOut(out);
        }
        assertTrue(printed.toString("UTF-8").indexOf("SMS to 3010: 3011") >= 0);

        Command back = new Command(Localizer.getString("back"), Command.BACK, 1);
        // Back from the sent screen returns the same GameMenu instance, and a second Back returns
        // to the main menu.
        games.commandAction(back, current());
        assertSame(games, waitFor(GameMenu.class));
        games.commandAction(back, games);
        waitFor(MainMenu.class);

        SmsSender noNumber = new SmsSender("", "3011");
        // send runs on its own thread, so join waits for it to finish. With no number the send is
        // marked done but not successful.
        noNumber.send();
        noNumber.join();
        assertTrue(noNumber.sent);
        assertFalse(noNumber.success);
    }

    @Test
    public void test8LanguageFilesAndFallback()
    {
        Localizer.loadStrings(app, "ru-RU");
        assertEquals("Карта", Localizer.getString("map"));
        // An unknown language falls back to the English strings, and a key found in no file gives
        // NOTFOUND.
        Localizer.loadStrings(app, "xx");
        assertEquals("Map", Localizer.getString("map"));
        assertEquals("NOTFOUND", Localizer.getString("no_such_key"));
    }

    @Test
    public void test9ExitEndsTheGameThreadAndTheMidlet() throws Exception
    {
        MainMenu menu = (MainMenu) waitFor(MainMenu.class);
        // Row 4 is Exit.
        menu.setSelectedIndex(4, true);
        menu.commandAction(List.SELECT_COMMAND, menu);
        // destroyApp returns once the game thread has left its loop
        assertEquals(255, screen.getState());
        // The MIDlet's context is gone once it has been destroyed.
        assertNull(MIDletBridge.getMIDletContext(app));
    }
}
