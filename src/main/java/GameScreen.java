import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that shows the loading bar, the scrolling map and the search board. Key events arrive on
 * the UI thread while run() scrolls on its own thread, so shared state goes through synchronized
 * accessors.
 */
public final class GameScreen extends FullCanvas implements Runnable
{
	// Media
	Application midlet;
	private MainMenu menu = null;
	static Image loadingImage = null;
	/**
	 * totalProgress starts at 1 so addProgress cannot divide by zero before the pack header
	 * replaces it.
	 */
	private static int totalProgress = 1, loadedProgress = 0, shownProgress = 0;
	private int screenWidth, screenHeight;
	private boolean needsRedraw = true;

	// State: 1 = loading, 2 = map, 3 = search, 255 = exit
	private int state;

	// Map state
	private static int scrollX = 0, scrollY = 0;
	/**
	 * keyState bits are 1 up, 2 down, 4 left and 8 right, so diagonals combine two bits (5 =
	 * up+left). frame counts loop passes since movement started.
	 */
	private int frame = 0, keyState = 0;
	/**
	 * These are two levels of cheaper drawing: panning hides item labels, and thinPulse draws the
	 * pulse as one thin arc. thinPulse is only ever true while panning is.
	 */
	private boolean panning = false, thinPulse = false;
	private static MapItem selectedItem = null;

	public GameScreen(Application midlet)
	{
		this.midlet = midlet;

		this.screenWidth = getWidth();
		this.screenHeight = getHeight();

		// Setup MapRenderer and GameBoard
		MapRenderer.setViewport(screenWidth, screenHeight);
		GameBoard.setScreenSize(screenWidth, screenHeight);

		// Set initial state
		setState(1);
	}

	final synchronized int getState() {
		return state;
	}

	final synchronized void setState(int state) {
		this.state = state;
	}

	/**
	 * Exit method called by the Application
	 * threadable operations also have to be triggered here.
	 */
	public final void requestExit() {
		// The state is set before waking the loop, so the woken thread returns instead of waiting
		// again.
		setState(255);
		wakeUp();
	}

	/**
	 * Loads resources once, then scrolls in steps of about 100 ms while a map key is held, until
	 * the state becomes 255.
	 */
	public final void run()
	{
		long moveTime = 0, drawTime;
		loadResources();
		while(true)
		{
			switch(getState())
			{
				case 2: // map
					// With no key held the loop sleeps up to a second; startMovement wakes it as
					// soon as a key goes down.
					if(getKeyState() != 0)
					{
						// Scroll the map and measure how long drawing took
						drawTime = System.currentTimeMillis();
						// Passes 1 and 2 do not scroll, so after the first step there is a pause
						// of about 300 ms before the scrolling repeats.
						if(frame == 0 || frame > 2)
						{
							scrollBy(getHorizontalMove(), getVerticalMove());
							requestRepaint(true);
							serviceRepaints();
						}
						drawTime = System.currentTimeMillis() - drawTime;
						if(drawTime > 100)
						{
							// Drawing took too long, continue without waiting
							moveTime = 0;
							// A slow first step (over 500 ms) or a slow later step (over 300 ms)
							// lowers drawing quality by one level: first labels go, then the pulse
							// is simplified.
							if(getKeyState() != 0)
								if((frame == 0 && drawTime > 500) || (frame > 2 && drawTime > 300))
				                // Drawing is slow: hide the labels first, then simplify the marker
				                if(isPanning())
				                	setThinPulse();
				                else
				                	setPanning(true);
						}
						else
							// Wait for the rest of the 100 ms step
							moveTime = 100 - drawTime;
						// frame only grows while keys are held; from 15 on each step moves 3 cells
						// instead of 2.
						frame++;
	                	break;
					}
					else
						moveTime = 1000;
					break;
				case 255: // exit
					return;
				default:
					moveTime = 1000;
			}
			// Sleep for the computed time, otherwise just yield
			if(moveTime > 0)
			{
				// wait() needs the monitor; wakeUp's notifyAll ends it early.
				synchronized(this) {
					try
					{
						// Wait for the specified amount of time
						wait(moveTime);
					}
					catch(InterruptedException ie)
					{}
				}
			}
			else
				Thread.yield();
		}
	}

	protected final void showNotify()
	{
		needsRedraw = true;
	}
	
	/**
	 * Keys are cleared so that a key held when the canvas is hidden does not keep scrolling once
	 * it is shown again.
	 */
	protected final void hideNotify() {
		stopMovement();
	}

	final void addProgress(int amount)
	{
		loadedProgress += amount;
		// The bar is 72 px wide. For example, 250 loaded of 1000 total gives 18 px. The bar only
		// repaints when it grows and never shrinks.
		int pixelProgress = loadedProgress * 72  / totalProgress;
		if(pixelProgress > 72)
			pixelProgress = 72;

		if(pixelProgress > shownProgress)
		{
			shownProgress = pixelProgress;
			repaint();
		}
	}

	/**
	 * This method loads all data from the res file
	 */
	private final void loadResources()
	{
		InputStream in = null;
		try
		{
			// The pack starts with the total progress count, then the image block, then the map
			// block, read in this order.
			in = getClass().getResourceAsStream("data/pack.res");
			DataInputStream din = new DataInputStream(in);
			totalProgress = din.readInt();

			loadImage(din);
			MapRenderer.loadMap(this, din);
			// Flushes the last progress paint before the state leaves loading.
			serviceRepaints();
		}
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
		// This runs even after a read error, so the menu appears with whatever data was loaded.
		GameBoard.init(this);
		centerOnStart();
		setState(2);
		showMenu();
		// Dropped only after the state has left loading, since paint uses it there.
		loadingImage = null;
	}

	private final void loadImage(DataInputStream din)
	throws IOException
	{
		// The block is an int length followed by the image bytes. They are read in chunks of at
		// most 500 bytes, so the bar advances during the read and progress counts bytes.
		int imageSize = din.readInt();

		byte[] imageData = new byte[imageSize];

		int length = 0, total = 0;
		do
		{
			// imageSize shrinks after each chunk, so the last read asks for no more than what
			// remains.
			length = din.read(imageData, total, Math.min(500, imageSize));
			total += length;
			addProgress(length);
			imageSize -= length;
		}
		while(length >= 0 && total < imageData.length);

		loadingImage = Image.createImage(imageData, 0, imageData.length);
		requestRepaint(true);
	}

	/**
	 * Marks the display for a full redraw if param is true
	 * and requests a repaint
	 * @param fullRedraw
	 */
	final void requestRepaint(boolean fullRedraw)
	{
		if(fullRedraw)
			needsRedraw = true;
		repaint();
	}

	final synchronized void wakeUp() {
		notifyAll();
	}

	protected final void paint(Graphics g)
	{
		int x, y;
		switch(getState())
		{
			case 1: // loading
				if(needsRedraw)
				{
					if(loadingImage == null)
					{
						g.setColor(0xa0a0a0);
						g.fillRect(0, 0, screenWidth, screenHeight);
					}
					else
					{
						// Anchored bottom-centre, so the bar drawn afterwards lies over its lower
						// edge.
						g.drawImage(loadingImage, screenWidth / 2, screenHeight, Graphics.BOTTOM|Graphics.HCENTER);
					}
					needsRedraw = false;
				}
				// The frame covers 74 by 4 px and is centred, for example x = 51 on a 176 px wide
				// screen. The fill of up to 72 by 2 px sits inside it.
				x = (screenWidth - 72) / 2 - 1;
				y = screenHeight - 2 - 2;
				g.setColor(0x070609);
				g.drawRect(x, y, 73, 3);
				g.setColor(0xf40e0e);
				g.fillRect(x + 1, y + 1, shownProgress, 2);
				break;
			// The map is cleared and fully drawn on every paint; needsRedraw is not used here.
			case 2: // map
				g.setColor(0xffffff);
				g.fillRect(0, 0, screenWidth, screenHeight);
				MapRenderer.drawMap(g, scrollX, scrollY, isPanning(), isThinPulse());
				break;
			case 3: // search
				GameBoard.paint(g, needsRedraw);
				needsRedraw = false;
				break;
		}
	}

	protected final void keyPressed(int code)
	{
		switch(getState())
		{
			case 2:
				handleKey(code, true);
				break;

			case 3:
				GameBoard.handleKey(code, true);
				break;
		}
	}

	protected final void keyReleased(int code)
	{
		switch(getState())
		{
			case 2:
				handleKey(code, false);
				break;

			case 3:
				GameBoard.handleKey(code, false);
				break;
		}
	}

	/**
	 * Only the search board uses repeats; the map scrolls through its own held-key loop.
	 */
	protected final void keyRepeated(int code)
	{
		switch(getState())
		{
			case 3:
				GameBoard.handleKey(code, true);
				break;
		}
	}

	/**
	 * Handles a key event while the map is shown.
	 * 
	 * @param code the key to operate on
	 * @param pressed true if the key was pressed, false if released
	 */
	final void handleKey(int code, boolean pressed)
	{
		switch(code)
		{
			case Canvas.KEY_NUM2:
				setKeyFlag(1, pressed);
				break;
			case Canvas.KEY_NUM8:
				setKeyFlag(2, pressed);
				break;
			case Canvas.KEY_NUM4:
				setKeyFlag(4, pressed);
				break;
			case Canvas.KEY_NUM6:
				setKeyFlag(8, pressed);
				break;
				
			// The diagonal digits set two bits: 7 is 6 (down+left), 9 is 10 (down+right), 3 is 9
			// (up+right) and 1 is 5 (up+left). Releasing a diagonal clears both bits, even if a
			// straight key for one of them is still held.
			case Canvas.KEY_NUM7:
				setKeyFlag(6, pressed);
				break;
			case Canvas.KEY_NUM9:
				setKeyFlag(10, pressed);
				break;
			case Canvas.KEY_NUM3:
				setKeyFlag(9, pressed);
				break;
			case Canvas.KEY_NUM1:
				setKeyFlag(5, pressed);
				break;

			case Canvas.KEY_NUM5:
			case FullCanvas.KEY_SOFTKEY3:
				if(pressed)
					centerOnStart();
				break;
				
			case Canvas.KEY_NUM0:
				if(pressed)
					selectNextItem();
				break;

			case FullCanvas.KEY_SOFTKEY1:
			case FullCanvas.KEY_SOFTKEY2:
				if(pressed)
					showMenu();
				break;

			default:
				// getGameAction throws IllegalArgumentException for an invalid code; such keys are
				// ignored.
				try
				{
					switch(getGameAction(code))
					{
						case Canvas.UP:
							setKeyFlag(1, pressed);
							break;
						case Canvas.DOWN:
							setKeyFlag(2, pressed);
							break;
						case Canvas.LEFT:
							setKeyFlag(4, pressed);
							break;
						case Canvas.RIGHT:
							setKeyFlag(8, pressed);
							break;
		
						case Canvas.FIRE:
							if(pressed)
							centerOnStart();
							break;
					}
				}
				catch(IllegalArgumentException iae)
				{}
		}
		return;
	}

	/**
	 * Selects the next item matching the last search
	 * and centers it on screen
	 */
	final void selectNextItem()
	{
		MapItem item = MapRenderer.findNextItem();
		if(item != null)
		{
			selectItem(item);
		}
	}

	/**
	 * A null item clears the selection without moving the view.
	 */
	final void selectItem(MapItem item)
	{
		selectedItem = item;
		if(selectedItem != null)
			centerOn(item.cellX, item.cellY);
	}

	/**
	 * Static so that MapRenderer can ask while drawing.
	 */
	static final boolean isSelectedItem(MapItem item)
	{
		if(selectedItem != null)
			return item.equals(selectedItem);
		return false;
	}

	/**
	 * Operations needed if some key 
	 * is pressed when map is frozen
	 */
	private final void startMovement()
	{
		frame = 0;
		setPanning(false);
		wakeUp();
	}

	/**
	 * Operations needed if no key 
	 * is pressed when map is moving
	 */
	private final void stopMovement()
	{
		setPanning(false);
		clearKeyState();
	}

	/**
	 * Flag method that should be used to care
	 * for flags kept during moving.
	 * @param flag bit value to alter
	 * @param set value of bit
	 */
	final synchronized void setKeyFlag(int flag, boolean set)
	{
		// oldKeyState holds the previous mask. Movement restarts only on the change from none to
		// some keys, so adding a second key does not reset the speed.
		int oldKeyState = keyState;
		if(set)
			keyState |= flag;
		else
			keyState &= ~flag;

		if(keyState != 0)
		{
			if(oldKeyState == 0)
				startMovement();
		}
		else
		{
			// When all keys are up, a full redraw is needed only if labels had been hidden.
			boolean wasPanning = panning;
			stopMovement();
			if(wasPanning)
				requestRepaint(true);
		}
	}

	final synchronized int getKeyState() {
		return keyState;
	}

	final synchronized void clearKeyState() {
		keyState = 0;
	}

	/**
	 * Returns the current move speed
	 * @return
	 */
	private final int getMoveStep() {
		return frame < 15 ? 2 : 3;
	}

	private final int getHorizontalMove()
	{
		int keys = getKeyState();
		int horizontalMove = 0;
		// Opposite keys cancel out: left+right gives -2 + 2 = 0.
		if((keys & 4) != 0)
			horizontalMove = 0 - getMoveStep();
		if((keys & 8) != 0)
			horizontalMove += getMoveStep();
		return horizontalMove;
	}

	private final int getVerticalMove()
	{
		int keys = getKeyState();
		int verticalMove = 0;
		if((keys & 1) != 0)
			verticalMove = 0 - getMoveStep();
		if((keys & 2) != 0)
			verticalMove += getMoveStep();
		return verticalMove;
	}

	final void centerOnStart()
	{
		centerOn(MapRenderer.startCol, MapRenderer.startRow);
	}

	final void centerOn(int cellX, int cellY)
	{
		// Ignored while a move key is held, so it does not fight the scroll loop. The scroll
		// position is the top-left cell, for example cell 25 with 25 columns gives scrollX 25 - 12
		// = 13.
		if(getKeyState() == 0)
		{
			// Scroll to start position
			scrollX = cellX - MapRenderer.viewCols / 2;
			scrollY = cellY - MapRenderer.viewRows / 2;
			setPanning(false);
			if(getState() == 2)
				requestRepaint(true);
		}
	}

	public final synchronized boolean isPanning() {
		return panning;
	}

	public final synchronized void setPanning(boolean panning)
	{
		this.panning = panning;
		if(!panning)
			thinPulse = false;
	}

	public final synchronized boolean isThinPulse() {
		return thinPulse;
	}

	public final synchronized void setThinPulse() {
		if(panning)
			thinPulse = true;
	}

	/**
	 * Scrolls with given amount
	 * @param deltaX
	 * @param deltaY
	 */
	final void scrollBy(int deltaX, int deltaY)
	{
		// Scroll according to deltas
		scrollX += deltaX;
		scrollY += deltaY;
		
		// Clamp to map bounds
		if(scrollX > MapRenderer.mapWidth)
			scrollX = MapRenderer.mapWidth;
		else if(scrollX < -MapRenderer.viewCols)
			scrollX = -MapRenderer.viewCols;
		// On both axes the view may move up to one screen off the low edge and start past the last
		// cell at the high edge; drawMap then draws no map.
		if(scrollY > MapRenderer.mapHeight)
			scrollY = MapRenderer.mapHeight;
		else if(scrollY < -MapRenderer.viewRows)
			scrollY = -MapRenderer.viewRows;
	}

	final void showScreen(Displayable screen) {
		Display.getDisplay(midlet).setCurrent(screen);
	}

	final void showMenu()
	{
		// The menu is built once and reused; its selection goes back to the first entry each time.
		if(menu == null)
			menu = new MainMenu(this);
		menu.selectFirst();
		showScreen(menu);
	}
	
	final void startMap()
	{
		setState(2);
		showScreen(this);
		requestRepaint(true);
	}

	final void startSearch()
	{
		GameBoard.reset();
		setState(3);
		showScreen(this);
		requestRepaint(true);
	}
	
	final void startGames() {
		// These screens are created anew on every call.
		showScreen(new GameMenu(this));
	}
	
	final void startAbout() {
		showScreen(new AboutForm(this));
	}
}
