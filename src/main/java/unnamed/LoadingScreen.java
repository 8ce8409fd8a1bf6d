/*
 * Drives two screens chosen by GameScreen.currentScreen. Screen 1 is a shrinking-squares
 * transition that hands over to screen 0. Screen 5 is the loading screen: a few black frames, an
 * optional intro animation and then a progress bar. The bar's static progress counter also starts
 * background load steps, and each step runs game.dispatchAction on its own thread. finishLoad
 * enters screen 5, begin sets it up, paint runs once per frame, and release frees its bin when the
 * screen is left. progress, loadStep and threadDone are static state shared between paint and the
 * loader thread.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LoadingScreen
{
	private static GameScreen game;
	private int frame;
	private int effectFrame;
	public static int loadState;
	private static ResourceBin sprites;
	private int[] partPositions;
	private int[] partPositionsAlt;
	private int[] introFrames;
	private int[] finalImagePositions;
	private int indexNibbles;

	private static int loadStep;
	private static boolean threadDone = true;
	private static LoaderTask loadThread;
	private static int progress;

	public LoadingScreen(GameScreen game)
	{
		LoadingScreen.game = game;
		this.frame = 0;
		this.effectFrame = 0;
		// Each int packs an x offset in its low 16 bits and a y offset in its high 16 bits; paint
		// adds these offsets to 42 and 26.
		this.partPositions = new int[]
		{
			5898289, 2293861, 1835040, 4259920
		};
		this.partPositionsAlt = new int[]
		{
			5374004, 2424927, 2293796, 4259913
		};
		// One entry per 3 frames, covering frames 0-21. Bits 0-3 say which of the four parts draw.
		// Bits 4-7 pick the image set. Bits 8-11 choose partPositions or partPositionsAlt. Bits
		// 12-19 hold 2-bit selectors into indexNibbles.
		this.introFrames = new int[]
		{
			360449, 360451, 372755, 340019, 340023, 340031, 602367, 1048575
		};
		this.finalImagePositions = new int[]
		{
			3801145, 3932220, 5111869, 2752585, 2490440
		};
		// Holds four 4-bit image indices; a 2-bit selector s picks bits 4s to 4s+3.
		this.indexNibbles = 12816;
	}

	public final void begin()
	{
		switch (GameScreen.currentScreen)
		{
			// effectFrame 1 skips the intro and goes straight to the progress bar. frame -2 gives
			// two black frames first, and progress -1 is odd, so the first step only passes the
			// wait check.
			case 5:
				this.frame = 0;
				this.effectFrame = 1;
				try
				{
					sprites = new ResourceBin("load", 8, 5);
					sprites.closeStream();
				}
				catch (Exception e)
				{
				}

				this.frame = -2;
				progress = -1;
				break;
		}
	}

	public final void paint()
	{
		switch (GameScreen.currentScreen)
		{
			case 1:
				Device.fillBackground(0xFFFFFF);
				Device.graphics.setColor(0);
				boolean done = true;

				// A 9 by 9 grid of 24-pixel cells. Each square's side is i+j+27-effectFrame,
				// capped at 24 and centred in its cell, so squares near the top-left shrink first.
				// A side of 0 still counts as not done; the far corner (i+j = 16) becomes negative
				// once effectFrame reaches 44, which ends the effect.
				for (int i = 0; i < 9; ++i)
				{
					for (int j = 0; j < 9; ++j)
					{
						int width = i + j + 24 - this.effectFrame + 3;
						int height = i + j + 24 - this.effectFrame + 3;

						if ((width >= 0) && (height >= 0))
						{
							if (width > 24)
							{
								width = 24;
							}

							if (height > 24)
							{
								height = 24;
							}

							Device.graphics.fillRect(24 * i + ((24 - width) >> 1), 24 * j + ((24 - height) >> 1), width, height);
							done = false;
						}
					}
				}

				this.effectFrame++;

				if (done)
				{
					GameScreen.requestScreen(0);
				}

				return;

			case 5:
				Graphics g = Device.graphics;
				Device.fillBackground(0);

				if (this.frame < 0)
				{
					Device.fillBackground(0);
					++this.frame;
					return;
				}

				if (this.effectFrame == 0)
				{
					Device.fillBackground(0);

					if (this.frame < 22)
					{
						for (int i = 0; i < 4; ++i)
						{
							if (((this.introFrames[this.frame / 3] >> i) & 0x1) != 0)
							{
								// two bits of the frame entry pick one 4-bit image index out of indexNibbles
								sprites.getImage(this.introFrames[this.frame / 3] >> (i + 4) & 1, (byte)((this.indexNibbles >> (((this.introFrames[this.frame / 3] >> (12 + (i << 1))) & 3) << 2)) & 0xF), 100);
								int position = 0;

								if (((this.introFrames[this.frame / 3] >> (i + 8)) & 0x1) == 0)
								{
									position = this.partPositions[i];
								}
								else
								{
									position = this.partPositionsAlt[i];
								}

								g.drawImage(sprites.currentImage, 42 + (position & 0xFFFF), 26 + (position >> 16) & 0xFFFF, 3);
							}
						}
					}
					else
					{
						// From frame 22 to 36 the intro shows its final picture. On frame 22 the
						// screen is then filled white, so that frame is a flash.
						sprites.getCachedImage(2);
						g.drawImage(sprites.currentImage, 42 + (this.finalImagePositions[0] & 0xFFFF), 26 + (this.finalImagePositions[0] >> 16 & 0xFFFF), 3);

						if (this.frame <= 22)
						{
							Device.fillBackground(0xFFFFFF);
						}

						if (this.frame > 22)
						{
							// Switches between image 5 and image 6 every 3 frames. image - 2 selects
							// finalImagePositions[3] or finalImagePositions[4].
							int image = (this.frame / 3 % 2 == 0) ? 5 : 6;
							sprites.getCachedImage(image);
							g.drawImage(sprites.currentImage, 42 + (this.finalImagePositions[image - 2] & 0xFFFF), 26 + (this.finalImagePositions[image - 2] >> 16 & 0xFFFF), 3);
							sprites.getCachedImage(3);
							g.drawImage(sprites.currentImage, 42 + (this.finalImagePositions[1] & 0xFFFF), 26 + (this.finalImagePositions[1] >> 16 & 0xFFFF), 3);
							sprites.getCachedImage(4);
							g.drawImage(sprites.currentImage, 42 + (this.finalImagePositions[2] & 0xFFFF), 26 + (this.finalImagePositions[2] >> 16 & 0xFFFF), 3);
						}
					}

					++this.frame;

					// After frame 36 the intro restarts its counter and switches to the progress
					// bar.
					if (this.frame > 36)
					{
						this.frame = 0;
						this.effectFrame = 1;
					}
				}
				else
				{
					final int x = 54;
					final int y = 160;
					final int width = 100;
					
					final int trackColor = 0x092329;
					final int borderColor = 0x044B74;
					final int fillColor = 0x2EC9C2;
					final int shadeColor = 0x13808D;
					
					Device.graphics.setColor(trackColor);
					Device.graphics.fillRect(x, y, width, 4);
					
					Device.graphics.setColor(borderColor);
					Device.graphics.drawRect(x - 1, y - 1, width + 2, 4 + 2);
					
					Device.graphics.setColor(fillColor);
					// Clamps progress to 1..100 for drawing, so a value of 45 fills 45 of the 100
					// pixels. Values from 100 up to the end value keep the bar full.
					int prog = progress <= 0 ? 1 : progress;
					if (prog > 100) prog = 100;
					Device.graphics.fillRect(x, y, (width * prog) / 100, 5);
					
					Device.graphics.setColor(shadeColor);
					Device.graphics.fillRect(x, y + 3, (width * prog) / 100, 2);

					updateProgress();
				}

				break;
		}
	}

	/**
	 * Uses previousScreen because this runs after the switch away from screen 5.
	 */
	public final void release()
	{
		switch (GameScreen.previousScreen)
		{
			case 5:
				sprites.resetCache();
				sprites = null;
				System.gc();
				break;
		}
	}

	public static void drawPaused()
	{
		Device.graphics.setColor(0);
		Device.graphics.fillRect(0, 0, 208, 208);
		Device.graphics.setColor(0xFFFFFF);
		// Anchor 17 is HCENTER|TOP, so the text is centred on x 104 of the 208-pixel screen.
		Device.graphics.drawString("游戏暂停中...", 104, 95, 17);
		GameScreen.drawLeftSoftKey("继续游戏", 0xFFFFFF);
	}

	/**
	 * Each call starts a new thread; threadDone stays false until stopLoad runs.
	 */
	private static synchronized void startLoad(int state)
	{
		loadStep = state;
		threadDone = false;
		loadThread = new LoaderTask();
		new Thread(loadThread).start();
	}

	public static synchronized void stopLoad()
	{
		threadDone = true;
		loadStep = -1;
		loadThread = null;
	}

	/**
	 * Dispatches only while loadState is -1 or above; updateProgress sets -100 at the end, which
	 * stops any further steps. Failures are swallowed.
	 */
	public static final synchronized void runLoad()
	{
		if (loadState >= -1)
		{
			try
			{
				game.dispatchAction(loadStep);
			}
			catch (Exception e)
			{
				new StringBuffer().append("loading err in loadByThread!!!").append(e.getMessage()).toString();
			}
		}
	}

	/**
	 * Acts only on even frameTicks. An even progress starts a load for that step. An odd progress
	 * waits, without advancing, until threadDone is true again. Because -1 % 2 is -1 in Java,
	 * progress runs -1, 4, 9, 14 and so on: 4, 14, ... 114 start loads, and odd values wait.
	 */
	private static void updateProgress()
	{
		if (GameScreen.frameTick % 2 == 0)
		{
			try
			{
				if (progress % 2 == 0)
				{
					startLoad(progress);
				}
				else
				{
					if (!threadDone)
					{
						return;
					}
				}
			}
			catch (Exception e)
			{
				e.getMessage();
			}
		}

		// progress never equals 120. After 119 it becomes 124, and on the next frame the screen
		// switches to 0.
		if (progress >= 120)
		{
			GameScreen.requestScreen(0);
			loadState = -100;
		}

		if (GameScreen.frameTick % 2 == 0)
		{
			progress += 5;
		}
	}

	/**
	 * Sets loadState to -1 so that runLoad's check passes during the new loading screen.
	 */
	public static void finishLoad()
	{
		try
		{
			Device.fillBackground(0);
			GameScreen.requestScreen(5);
			loadState = -1;
		}
		catch (Exception e)
		{
			new StringBuffer().append("Loading Err @ ").append(loadState).toString();
		}
	}
}
