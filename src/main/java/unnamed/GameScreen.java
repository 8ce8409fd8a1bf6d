/*
 * Runs the game on its own thread: start spawns it, and run binds Device.graphics to the offscreen
 * buffer, then each pass calls frame, repaints and sleeps out the rest of the frame time. Key
 * events arrive on the UI thread and are kept in a queue and two bit masks under keyLock. frame
 * hands one queued key per pass to Device.keyCode, applies any pending screen change, then runs
 * the current screen. On the play screen the order is engine tick, input, update, script step,
 * pending state, then drawing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import st.STA;

/**
 * The main canvas. One thread runs logic and drawing about 12 times a second into a 208 x 208
 * offscreen image. Screens: 5 start-up loading, 1 wipe, 0 title menu, 2 back to title, 6 play,
 * 3 help, 33 score hand-off.
 */
public class GameScreen extends Canvas implements Runnable
{
	public static int currentScreen = -1;
	/**
	 * The screen before the last requestScreen call; entering help saves it so closing help goes
	 * back there.
	 */
	public static int previousScreen = -1;
	public static int frameTick;
	public static int score;
	public static Plan[] plans = new Plan[0];
	/**
	 * Set by requestScreen and cleared by frame, so loading.release and begin run once per change.
	 */
	private static boolean screenChanged;
	/**
	 * Guards keyQueue, heldKeys, releasedKeys and the Device key fields between the UI thread and
	 * the game thread.
	 */
	private static final Object keyLock = new Object();
	private static final Vector keyQueue = new Vector();
	private static int heldKeys;
	/**
	 * Released bits leave heldKeys only at the end of a frame, so a key pressed and released
	 * within one frame still reads as down for that frame.
	 */
	private static int releasedKeys;
	/**
	 * Indexed by the item ids used in drawTitle: 0 new game, 1 continue, 2 help, 3 exit.
	 */
	private static final String[] titleLabels = {"开始游戏", "继续游戏", "游戏帮助", "退出游戏"};

	public GameMenuScreen hud;
	public GameWorld engine;
	public boolean scriptActive;
	private STA midlet;
	private LoadingScreen loading;
	private SpriteLoader scripts;
	private Image buffer;
	private boolean running = true;
	/**
	 * Written by the UI thread (hideNotify, keyPressed) and read by the game loop.
	 */
	private volatile boolean paused;
	private boolean commandHeld;
	private int waitMode;
	private int titleIndex;
	/**
	 * Screen to return to when the help box closes.
	 */
	private int helpReturn;

	/** Image transform plan, indexed by a frame's flags byte (ResourceBin). */
	public static class Plan
	{
		public int type;
		public int paramA;
		public int paramB;
	}

	public GameScreen(STA midlet)
	{
		setFullScreenMode(true);
		this.midlet = midlet;
		// The buffer stays 208 x 208 whatever the canvas size; paint draws it at the top-left.
		this.buffer = Image.createImage(208, 208);
		this.loading = new LoadingScreen(this);
	}

	public final void start()
	{
		new Thread(this).start();
	}

	/** Sets the screen at once; the loop runs release/begin for the change on its next frame. */
	public static void requestScreen(int screen)
	{
		previousScreen = currentScreen;
		currentScreen = screen;
		screenChanged = true;
	}

	/** The score goes with the hand-off to the score service. */
	public static int stateArgument(int state)
	{
		return score;
	}

	public static void clearKeys()
	{
		synchronized (keyLock)
		{
			keyQueue.removeAllElements();
			heldKeys = 0;
			releasedKeys = 0;
			Device.keyCode = 268435455;
			Device.heldKeyCode = 268435455;
			Device.keyHoldTime = 0;
		}
	}

	// -1..-7 map to bits 0..6, 48..57 to bits 7..16.
	private static int keyBit(int key)
	{
		// For example key -5 gives bit 4 and key 53 gives bit 12; keys outside both ranges give 0,
		// so isKeyDown reports them as up.
		int bit = key < 0 ? -key - 1 : key - 41;
		return bit >= 0 && bit < 17 ? 1 << bit : 0;
	}

	public final boolean isKeyDown(int key)
	{
		return (heldKeys & keyBit(key)) != 0;
	}

	protected final void keyPressed(int key)
	{
		if (this.paused)
		{
			// While paused, every key is dropped; only -6 resumes, and that key is consumed too.
			this.paused = key != -6;
			return;
		}
		synchronized (keyLock)
		{
			keyQueue.addElement(new Integer(key));
			heldKeys |= keyBit(key);
			// A new press cancels a release still pending from this frame, so the key stays held.
			releasedKeys &= ~keyBit(key);
			Device.heldKeyCode = key;
			Device.keyHoldTime = 0;
		}
		// engine is null until load step 24, so keys before then are only queued.
		if (this.engine != null)
		{
			this.engine.recordKey(key);
		}
	}

	protected final void keyReleased(int key)
	{
		synchronized (keyLock)
		{
			releasedKeys |= keyBit(key);
			// heldKeyCode only clears when the most recently pressed key is released.
			if (key == Device.heldKeyCode)
			{
				Device.heldKeyCode = 268435455;
			}
		}
	}

	protected final void hideNotify()
	{
		this.paused = true;
	}

	protected final void paint(Graphics g)
	{
		g.drawImage(this.buffer, 0, 0, 20);
	}

	public final void run()
	{
		Device.graphics = this.buffer.getGraphics();
		Device.graphics.setFont(Device.font);
		LoadingScreen.finishLoad();
		while (this.running)
		{
			long start = System.currentTimeMillis();
			try
			{
				if (this.paused)
				{
					LoadingScreen.drawPaused();
				}
				else
				{
					frame(Device.graphics);
				}
			}
			catch (Exception e)
			{
				// A failing frame is only printed; the loop goes on, and the key taken for that
				// frame is lost.
				e.printStackTrace();
			}
			repaint();
			serviceRepaints();
			// The frame budget is 83 ms: a 50 ms frame sleeps 33 ms, a 90 ms frame still sleeps 10
			// ms.
			long rest = 83 - (System.currentTimeMillis() - start);
			try
			{
				Thread.sleep(rest > 10 ? rest : 10);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	private void frame(Graphics g)
	{
		synchronized (keyLock)
		{
			Device.keyCode = 268435455;
			// Only one queued key is taken per frame; quick presses are kept but handled on later
			// frames.
			if (keyQueue.size() > 0)
			{
				Device.keyCode = ((Integer) keyQueue.elementAt(0)).intValue();
				keyQueue.removeElementAt(0);
			}
			if (Device.heldKeyCode != 268435455)
			{
				Device.keyHoldTime++;
			}
		}
		if (screenChanged)
		{
			screenChanged = false;
			this.loading.release();
			this.loading.begin();
			// The help box opens once, on entering screen 3, from entry 3 of table stream 3.
			if (currentScreen == 3)
			{
				this.helpReturn = previousScreen;
				MessageBox.openFromStream(GameData.openStream(3, 3), -1);
			}
		}
		g.setClip(0, 0, 208, 208);
		g.setFont(Device.font);
		switch (currentScreen)
		{
			case 0:
				drawTitle(g);
				break;
			case 1:
			case 5:
				this.loading.paint();
				break;
			case 2:
				restart();
				break;
			case 3:
				// Fire, 5 or a soft key closes the help box.
				if (Device.keyCode == -6 || Device.keyCode == -7)
				{
					Device.keyCode = -5;
				}
				Device.fillBackground(0);
				MessageBox.paint(g);
				// The box has closed, so go back to the screen help was opened from.
				if (!MessageBox.isVisible())
				{
					requestScreen(this.helpReturn);
				}
				break;
			case 6:
				this.engine.tick();
				this.engine.handleInput();
				this.engine.update();
				// A held command stops the script from stepping until nextCommand or a new
				// runScript.
				if (this.scriptActive && !this.commandHeld)
				{
					this.scripts.update();
				}
				this.engine.applyPendingState();
				Device.fillBackground(Device.clearColor);
				this.engine.paint(g);
				if (this.waitMode == 1)
				{
					this.engine.paintMenu(g);
				}
				else if (this.waitMode == 2)
				{
					this.engine.paintDialog(g);
				}
				MessageBox.paint(g);
				break;
			case 33:
				// The score went to Navigator; play goes on with the next level.
				requestScreen(6);
				this.hud.advanceStage();
				break;
		}
		frameTick++;
		synchronized (keyLock)
		{
			// Releases take effect here, after every screen has read this frame's held keys.
			heldKeys &= ~releasedKeys;
			releasedKeys = 0;
		}
	}

	/** New game, continue (only with a save), help, exit. */
	private void drawTitle(Graphics g)
	{
		// Without a save the continue row is left out, so row 1 becomes help.
		int[] items = this.engine.hasNoSave() ? new int[]{0, 2, 3} : new int[]{0, 1, 2, 3};
		// The list can shrink by one item when the save disappears, so an index past its end goes
		// back to the top.
		if (this.titleIndex >= items.length)
		{
			this.titleIndex = 0;
		}
		switch (Device.keyCode)
		{
			case -1:
			case 50:
				this.titleIndex = Device.prevIndex(this.titleIndex, items.length, true);
				break;
			case -2:
			case 56:
				this.titleIndex = Device.nextIndex(this.titleIndex, items.length, true);
				break;
			case -5:
			case -6:
			case 53:
				// Each choice returns before drawing, so this frame leaves the previous picture in
				// the buffer.
				switch (items[this.titleIndex])
				{
					case 0:
						this.engine.resetGame();
						this.engine.startNewGame();
						return;
					case 1:
						this.engine.continueGame();
						return;
					case 2:
						requestScreen(3);
						return;
					default:
						// Ends the loop after this frame, before the MIDlet is destroyed.
						this.running = false;
						this.midlet.exit();
						return;
				}
		}
		Device.fillBackground(0);
		// Four items give a 108 px box at top 50 with the first row at 64; three items give 88 px,
		// top 60, first row 74.
		int boxHeight = items.length * 20 + 28;
		int rowY = (208 - boxHeight) / 2 + 14;
		GameMenuScreen.drawPanel(g, 16318378, 24, (208 - boxHeight) / 2, 160, boxHeight, 14155565, 10, 10);
		for (int i = 0; i < items.length; ++i)
		{
			if (i == this.titleIndex)
			{
				drawFramedRect(g, 52, rowY - 1, 104, 22, 1, 1, 30861, 16777017);
			}
			drawText(g, titleLabels[items[i]], 104, rowY, 17, 16777215, 0);
			rowY += 20;
		}
		drawLeftSoftKey("确定", 16777215);
	}

	/** Start-up load steps; LoadingScreen passes progress values 4, 14, ..., 114. */
	public final void dispatchAction(int step) throws java.io.IOException
	{
		// Steps not listed do nothing. hud comes before engine, and the engine exists before its
		// save slots are read and before the scripts load.
		switch (step)
		{
			case 4:
				ScriptVm.allocateStatics();
				MessageBox.init();
				break;
			case 14:
				this.hud = new GameMenuScreen(this);
				this.hud.init();
				break;
			case 24:
				this.engine = new GameWorld(this);
				this.engine.init();
				break;
			case 34:
				this.engine.loadSaveSlots();
				break;
			case 44:
				this.scripts = new SpriteLoader(this, new ResourceBin("script"));
				this.scripts.load(0);
				this.scripts.loaded = true;
				break;
		}
	}

	public final void runScript(int block, boolean unused)
	{
		// Enters the block and clears any held command, so the next play frame steps the script.
		this.scripts.vm.enterBlock(block);
		this.scriptActive = true;
		this.commandHeld = false;
	}

	public final void holdCommand()
	{
		this.commandHeld = true;
	}

	public final void nextCommand()
	{
		this.commandHeld = false;
	}

	/** 1 = script menu, 2 = script dialog, 0 = none. */
	public final void setWaitMode(int mode)
	{
		this.waitMode = mode;
	}

	/** The script block ended. */
	public final void endScript()
	{
		this.scriptActive = false;
		this.commandHeld = false;
		this.waitMode = 0;
	}

	/** Back to the title through the wipe. */
	public final void restart()
	{
		// The wipe screen 1 comes next; keys are cleared so no press carries over to the title.
		endScript();
		clearKeys();
		requestScreen(1);
	}

	/** Text with a 1-px outline. */
	public static void drawText(Graphics g, String text, int x, int y, int anchor, int color, int outline)
	{
		// The outline is the text drawn four times, shifted one pixel each way, under the text
		// itself.
		g.setColor(outline);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	public static void fillRoundRect(Graphics g, int x, int y, int w, int h, int arcW, int arcH, int color)
	{
		g.setColor(color);
		g.fillRoundRect(x, y, w, h, arcW, arcH);
	}

	public static void drawFramedRect(Graphics g, int x, int y, int w, int h, int arcW, int arcH, int fill, int border)
	{
		fillRoundRect(g, x, y, w, h, arcW, arcH, fill);
		g.setColor(border);
		g.drawRoundRect(x, y, w, h, arcW, arcH);
	}

	public static void drawLeftSoftKey(String text, int color)
	{
		Device.graphics.setColor(color);
		Device.graphics.drawString(text, 1, 207, Graphics.BOTTOM | Graphics.LEFT);
	}

	public static void drawRightSoftKey(String text, int color)
	{
		Device.graphics.setColor(color);
		Device.graphics.drawString(text, 207, 207, Graphics.BOTTOM | Graphics.RIGHT);
	}

	public static void drawLeftSoftButton(Image icon, String text, int color, int outline)
	{
		if (icon != null)
		{
			Device.graphics.drawImage(icon, 1, 207, Graphics.BOTTOM | Graphics.LEFT);
		}
		// Drawn one pixel in from the corner so the left and bottom outline copies stay on screen.
		drawText(Device.graphics, text, 2, 206, Graphics.BOTTOM | Graphics.LEFT, color, outline);
	}

	public static void drawRightSoftButton(Image icon, String text, int color, int outline)
	{
		if (icon != null)
		{
			Device.graphics.drawImage(icon, 207, 207, Graphics.BOTTOM | Graphics.RIGHT);
		}
		drawText(Device.graphics, text, 206, 206, Graphics.BOTTOM | Graphics.RIGHT, color, outline);
	}
}
