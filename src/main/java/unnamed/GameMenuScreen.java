/*
 * Draws the in-game overlay screens once per frame: the loading bar, the score prompt, the HUD,
 * the pause menu, an animated dialog panel and the stage result tally. The pause menu and the
 * dialog panel share static animation state: the phase flags, panelW/panelH, the target sizes and
 * pendingAction. resetMenu, prepareDialog, setState or showDefeatDialog must set this state before
 * drawMenu or animatePanel run. Input is read from Device.keyCode inside the draw methods, so a
 * key acts in the frame that draws the screen. Results go to owner.engine, to
 * GameScreen.requestScreen, or to a MessageBox confirm whose answer is polled on later frames.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * In-game menu, loading bar, HUD and stage result screens, all drawn once per frame; input is read
 * from Device.keyCode during drawing.
 */
public final class GameMenuScreen {
	/**
	 * Blink counters are set to 12 by the reset methods and count down by one on each frame that
	 * tests them. The icon is hidden when the decremented value modulo 4 is 0 or 1. For example,
	 * 11 and 10 show the icon and 9 and 8 hide it, so it flickers two frames on and two frames off
	 * until the counter reaches zero.
	 */
	private static int warningBlink;
	private static int arrowBlink;
	private static int livesBlink;
	private static final int[] keyCodes = new int[]{22, 49, 50, 51, 57, 63, 62};
	/**
	 * The menu panel's target height is min(targetHeight, panelHeight + 2*cornerHeight), and it is
	 * never less than three font lines plus the two corners.
	 */
	public static int panelHeight = 145;
	private static int cornerWidth = 10;
	public static int cornerHeight = 10;
	private static int panelLimit = 100;
	/**
	 * Counts drawCursor calls; its parity picks the cursor frame.
	 */
	private static int flickerCount;
	/**
	 * The current animated panel size. It is static, so drawMenu and animatePanel share it, and it
	 * carries over between instances.
	 */
	private static int panelW;
	private static int panelH;
	private static int targetWidth = 208;
	private static int targetHeight = 208;
	private static boolean unusedFlag = false;
	/**
	 * Animation phase: opening grows the panel, closing shrinks it, and opened allows input and
	 * content drawing.
	 */
	private static boolean opening;
	private static boolean closing;
	private static boolean opened;
	private static boolean confirmingExit = false;
	/**
	 * In drawMenu this first holds an entry index and is then converted to a label index; it is
	 * acted on when the closing animation reaches zero height. -1 means no action.
	 */
	private static int pendingAction = -1;
	private GameScreen owner;
	private int frame;
	/**
	 * The value animatePanel returns: 0 while opening, 1 when open, 2 while closing, 3 once
	 * closed.
	 */
	private int state;
	/**
	 * Indexed by label index, not by row; the null slots are never chosen by the packed table.
	 */
	private String[] labels;
	private int selected;
	private int scrollOffset;
	/**
	 * Stage result input: data[0][1], data[1][1] and data[2][0] are grades 0 to 2, data[1][0] is a
	 * time in twelfths of a second, and data[3] holds (type, amount) reward pairs.
	 */
	public int[][] data;
	/**
	 * Frame counter for the drawStageResult reveal; setData resets it to zero.
	 */
	private int animStep;
	private Animation progressBar;
	public DataTable promptText;
	private int counter;
	private boolean confirmingReload;
	/**
	 * Oscillates between about -4 and 4. Starting at 0 with a step of 1, it runs 1, 2, 3, 4, then
	 * the step flips and it runs back down to -4.
	 */
	private int bobOffset;
	private int bobStep;

	public GameMenuScreen(GameScreen owner) {
		this.labels = new String[]{null, "继续游戏", "读取记录", "游戏帮助", null, "回主菜单", null, "读取记录"};
		this.scrollOffset = 0;
		this.counter = 0;
		this.confirmingReload = false;
		this.bobStep = 1;
		this.owner = owner;
		this.promptText = new DataTable();
	}

	/**
	 * Must run before drawLoading for the bar to appear, because drawLoading skips a null
	 * progressBar.
	 */
	public final void init() {
		this.progressBar = new Animation(true);
		this.progressBar.setSource(100, 16);
		this.progressBar.setDelay(0);
		this.progressBar.setFrameCount(1);
	}

	public final void drawLoading(Graphics graphics, int percent) {
		Device.setClearColor(0);
		Device.setClearColor(4970984);
		if(this.progressBar != null) {
			// The bar's x moves from -32 at 0% to 240 at 100%; for example, 50% gives -32 + 136 =
			// 104. Only the text clamps percent to 100.
			this.progressBar.draw(-32 + percent * 272 / 100, 104, -1, 100, 0);
		}
		GameScreen.drawText(graphics, "加载中..." + (percent > 100 ? 100 : percent) + "%", 104, 136, 17, 16773120, 1399910);
	}

	public final void drawScorePrompt(Graphics graphics) {
		Device.setClearColor(4970984);
		GameScreen.fillRoundRect(Device.graphics, 12, 12, 184, 208 - Device.fontHeight - 20, 16, 16, 16318378);
		graphics.setColor(0);
		this.promptText.draw(20, 15 + Device.fontHeight / 2, false, 2);
		GameScreen.drawRightSoftKey("返回", 0);
		GameScreen.drawLeftSoftKey("确认", 0);
		// Key -7 moves on to the next stage. Key -6 requests screen 33, opens the Navigator on it,
		// and returns at once.
		switch(Device.keyCode) {
		case -7:
			this.advanceStage();
			break;
		case -6:
			GameScreen.requestScreen(33);
			Navigator.open(GameScreen.currentScreen, GameScreen.stateArgument(GameScreen.currentScreen));
			return;
		}

	}

	/**
	 * Fill width is value*142/max + 1, so value 50 with max 100 fills 72 px. A value of 0 skips
	 * the fill, and any other value with max 0 divides by zero.
	 */
	public static void drawProgress(Graphics graphics, int value, int max) {
		if(value != 0) {
			graphics.setColor(16711680);
			graphics.fillRect(32, 197, value * 142 / max + 1, 7);
		}

		graphics.setColor(0);
		graphics.drawRect(32, 196, 142, 8);
	}

	/**
	 * Draws from a base of x=1, y=0: the portrait, then the health bar, lives, timer, and two
	 * counters, then the warning icon and the footer. All images come from sprite groups 85 and
	 * 75, which must be loaded because the widths are read straight from the images.
	 */
	public final void drawHud(Graphics graphics, int originX, int originY, int health, int maxHealth, int lives, int minutes, int seconds, int firstAmount, int secondAmount) {
		int y = 2;
		int x = 5;
		x -= 4;
		y -= 2;
		graphics.drawImage(getImage(85, 2), x, y + 8, 20);
		x += 35;
		Image barBack = getImage(85, 0);
		// The bar background is cut to (maxHealth-1) tenths of its width. For a 100 px image with
		// maxHealth 10, that is 90 px, and a fill for health 5 is 48 px.
		Device.drawRegion(barBack, x, y + 16, 0, 0, (maxHealth - 1) * barBack.getWidth() / 10, barBack.getHeight());
		Image barFill = getImage(85, 1);
		Device.drawRegion(barFill, x, y + 16, 0, 0, health * barFill.getWidth() / 10 - 2, barBack.getHeight());
		// Caps the bar with the image's last tenth, placed right where the shortened background
		// ends.
		Device.drawRegion(barBack, x + (maxHealth - 1) * barBack.getWidth() / 10, y + 16, 9 * barBack.getWidth() / 10, 0, barBack.getWidth() / 10, barBack.getHeight());
		Image livesDigits = getImage(85, 3);
		// The eleventh cell of the lives strip is drawn before the count; the count itself then
		// blinks with livesBlink.
		Device.drawRegion(livesDigits, x, y + 32, livesDigits.getWidth() * 10 / 11, 0, livesDigits.getWidth() / 11, livesDigits.getHeight());
		if(livesBlink <= 0 || --livesBlink % 4 > 1) {
			Device.drawSprite(livesDigits, lives, 11, 0, x + 10, y + 32, 20);
		}

		graphics.drawImage(getImage(85, 6), x, y, 20);
		Image timeDigits = getImage(85, 7);
		int timeY = y + 3;
		int timeX = x + 17;
		int digitWidth = timeDigits.getWidth() / 11;
		// Time is drawn as MM:SS. Each digit is a cell of an 11-cell strip, and there is a 6 px
		// gap on each side of the separator.
		Device.drawDigit(timeDigits, minutes / 10, 11, 0, timeX, timeY, 20);
		int offset = digitWidth;
		Device.drawDigit(timeDigits, minutes % 10, 11, 0, timeX + offset, timeY, 20);
		offset += 6;
		// the eleventh cell of the digit strip is the separator
		Device.drawRegion(timeDigits, timeX + offset, timeY, digitWidth * 10, 0, digitWidth, timeDigits.getHeight(), 20);
		offset += 6;
		Device.drawDigit(timeDigits, seconds / 10, 11, 0, timeX + offset, timeY, 20);
		Device.drawDigit(timeDigits, seconds % 10, 11, 0, timeX + (offset + digitWidth), timeY, 20);
		x += 55;
		graphics.drawImage(getImage(85, 4), x, y + 2, 20);
		Device.drawSprite(getImage(85, 5), firstAmount, 11, 0, x + 16, y + 4, 20);
		Image secondIcon = getImage(85, 8);
		if(arrowBlink <= 0 || --arrowBlink % 4 > 1) {
			graphics.drawImage(secondIcon, x, y + 32, 20);
		}

		Device.drawSprite(getImage(85, 5), secondAmount, 11, 0, x + 16, y + 34, 20);
		// Anchor 24 is TOP|RIGHT, so the icon hugs the right edge at x 206.
		if(GameWorld.player.warning) {
			Image warningIcon = getImage(75, 9);
			if(warningBlink <= 0 || --warningBlink % 4 > 1) {
				graphics.drawImage(warningIcon, 206, 2, 24);
			}
		}

		Image footer = getImage(75, 41);
		graphics.drawImage(footer, 3, 205 - footer.getHeight(), 20);
	}

	/**
	 * Each of these three starts a 12-frame blink of its icon.
	 */
	public static void resetWarningBlink() {
		warningBlink = 12;
	}

	public static void resetArrowBlink() {
		arrowBlink = 12;
	}

	public static void resetLivesBlink() {
		livesBlink = 12;
	}

	/**
	 * Fills the border color over the whole rectangle, then fills the inner color inset by the
	 * corner sizes, so the border is as thick as the corners. The clip is reset to the full
	 * 208x208 screen first.
	 */
	public static void drawPanel(Graphics graphics, int fillColor, int x, int y, int width, int height, int borderColor, int cornerW, int cornerH) {
		graphics.setClip(0, 0, 208, 208);
		GameScreen.fillRoundRect(graphics, x, y, width - 1, height - 1, cornerW, cornerH, borderColor);
		GameScreen.fillRoundRect(graphics, x + cornerW, y + cornerH, width - (cornerW << 1), height - (cornerH << 1), cornerW, cornerH, fillColor);
	}

	/**
	 * Sets the pause menu to grow again from its current size toward 160 wide, with a height of
	 * 109 + 20 = 129 unless font lines raise it.
	 */
	public final void resetMenu() {
		opening = true;
		closing = false;
		opened = false;
		confirmingExit = false;
		this.confirmingReload = false;
		pendingAction = -1;
		targetWidth = 160;
		targetHeight = 208;
		panelHeight = 109;
		cornerWidth = 10;
		cornerHeight = 10;
		panelLimit = 100;
	}

	public final void drawMenu(Graphics graphics) {
		drawBackdrop(0, 0, 208, 208, 0, 60);
		// While a confirm box is up, only its result is polled; the panel is not drawn.
		if(confirmingExit) {
			if(!MessageBox.isVisible()) {
				// A cancelled answer leaves through transition 5, and a confirmed answer reopens
				// the menu. MessageBox.reset clears the answer so it is handled once.
				if(MessageBox.isCancelled()) {
					confirmingExit = false;
					this.resetMenu();
					this.owner.engine.startTransition((byte) 5);
					MessageBox.reset();
					return;
				}

				if(MessageBox.isConfirmed()) {
					MessageBox.reset();
					confirmingExit = false;
					this.resetMenu();
				}
			}

		} else if(this.confirmingReload) {
			if(!MessageBox.isVisible()) {
				// Here a cancelled answer resumes the game through continueGame, and a confirmed
				// answer reopens the menu.
				if(MessageBox.isCancelled()) {
					this.confirmingReload = false;
					this.owner.engine.continueGame();
					this.resetMenu();
					MessageBox.reset();
					return;
				}

				if(MessageBox.isConfirmed()) {
					MessageBox.reset();
					this.confirmingReload = false;
					this.resetMenu();
				}
			}

		} else {
			int width = targetWidth;
			int height;
			if((height = targetHeight) > panelHeight + (cornerHeight << 1)) {
				height = panelHeight + (cornerHeight << 1);
			}

			if(height < Device.fontHeight * 3 + (cornerHeight << 1)) {
				height = Device.fontHeight * 3 + (cornerHeight << 1);
			}

			// Grows by a fifth per frame. For 160x129 the width caps on frame 5, and the height
			// caps on frame 6 (25*6 = 150 > 129), which opens the panel.
			if(opening) {
				opened = false;
				if((panelW += width / 5) > width) {
					panelW = width;
				}

				if((panelH += height / 5) > height) {
					panelH = height;
					opened = true;
					opening = false;
				}
			} else if(closing) {
				opened = false;
				if((panelW -= width / 5) < 0) {
					panelW = 0;
				}

				// The height must go below zero before the action runs; 129 shrinks by 25 per
				// frame, reaching -21 on the sixth frame.
				if((panelH -= height / 5) < 0) {
					panelH = 0;
					closing = false;
					// The action values are label indices. 1 calls changeState(1), 2, 3 and 4
					// request screens 16, 3 and 15, and 5 and 7 open confirm boxes that the
					// branches above handle on later frames.
					switch(pendingAction) {
						case 1:
							this.owner.engine.changeState(1);
							pendingAction = -1;
							break;
						case 2:
							GameScreen.requestScreen(16);
							this.resetMenu();
							pendingAction = -1;
							break;
						case 3:
							GameScreen.requestScreen(3);
							this.resetMenu();
							pendingAction = -1;
							break;
						case 4:
							GameScreen.requestScreen(15);
							this.resetMenu();
							pendingAction = -1;
							break;
						case 5:
							confirmingExit = true;
							MessageBox.openConfirm("是否要返回主菜单？", "是", "否");
							pendingAction = -1;
							break;
						case 7:
							this.confirmingReload = true;
							MessageBox.openConfirm("是否读取记录？", "是", "否");
							pendingAction = -1;
							break;
						default:
							break;
					}
				}
			}

			// Centers the panel on the 208x208 screen.
			int x = (208 - panelW) / 2;
			int y = (208 - panelH) / 2;
			ResourceBin loader = GameData.getSprite(75);
			loader.getCachedImage(0);
			loader.getCachedImage(1);
			drawPanel(graphics, 16318378, x, y, panelW, panelH, 14155565, cornerWidth, cornerHeight);
			// Keys and rows are handled only after the panel is fully open.
			if(!opened) {
				return;
			}

			// Cleared every open frame so that an earlier frame's choice cannot fire.
			pendingAction = -1;
			switch(Device.keyCode) {
			case -7:
				// Action 1 is assigned directly and skips the table lookup below.
				pendingAction = 1;
				closing = true;
				opened = false;
				return;
			case -6:
			case -5:
			case 53:
				// Stores the selected entry index; the table lookup below turns it into a label
				// index.
				pendingAction = this.selected;
				break;
			case -2:
			case 56:
				this.selected = Device.nextIndex(this.selected, 4, true);
				if(this.selected == 0) {
					this.scrollOffset = 0;
				} else if(this.selected >= this.scrollOffset + 4) {
					++this.scrollOffset;
				}
				break;
			case -1:
			case 50:
				this.selected = Device.prevIndex(this.selected, 4, true);
				if(this.selected == 3) {
					this.scrollOffset = 0;
				} else if(this.scrollOffset > 0 && this.scrollOffset > this.selected) {
					--this.scrollOffset;
				}
				break;
			default:
				break;
			}

			// Codes 4096 to 4127 select a row by offset. The first tap on a row selects it, and a
			// second tap on the same row activates it; for example, code 4098 twice activates row
			// 2.
			if(Device.keyCode >= 4096 && Device.keyCode <= 4127) {
				int previous = this.selected;
				this.selected = Device.keyCode - 4096 + this.scrollOffset;
				if(this.selected == previous) {
					pendingAction = this.selected;
				}
			}

			// each 4-bit nibble of 21361 maps a visible row to a label index
			if(pendingAction >= 0) {
				// The shift is (scrollOffset + pendingAction) * 4, because + binds tighter than
				// <<. With scrollOffset 0 and entry 2, the shift is 8 bits, and the nibble read
				// there is the label index.
				pendingAction = (int)(21361L >> (this.scrollOffset + pendingAction << 2) & 15L);
				closing = true;
				opened = false;
			}

			++this.frame;
			this.frame &= 3;
			int rowY = 64;
			GameData.getSprite(82);
			this.bobOffset += this.bobStep;
			if(Math.abs(this.bobOffset) > 3) {
				this.bobStep = -this.bobStep;
			}

			// Four rows are drawn at y 64, 84, 104 and 124, each 20 px apart, and the selected
			// entry gets a 104x22 highlight frame.
			for(int row = 0; row < 4; ++row) {
				int labelIndex = (int)(21361L >> (this.scrollOffset + row << 2) & 15L);
				graphics.setColor(0);
				if(this.selected == row + this.scrollOffset) {
					GameScreen.drawFramedRect(graphics, 52, rowY - 1, 104, 22, 1, 1, 30861, 16777017);
				}

				GameScreen.drawText(graphics, this.labels[labelIndex], 104, rowY, 17, 16777215, 0);
				rowY += 20;
			}

			GameScreen.drawRightSoftButton(getImage(75, 12), "返回", 16448422, 1336422);
			GameScreen.drawLeftSoftButton(getImage(75, 19), "确定", 16448422, 1336422);
		}
	}

	/**
	 * setState(0) runs last and overrides most of these values, so the dialog ends with width 208,
	 * corners 8 and panelHeight 52.
	 */
	public final void prepareDialog() {
		opening = true;
		closing = false;
		opened = false;
		confirmingExit = false;
		pendingAction = -1;
		targetWidth = 200;
		panelHeight = 110;
		cornerWidth = 10;
		cornerHeight = 10;
		panelLimit = 100;
		this.setState(0);
	}

	/**
	 * Codes 0 to 3 are opening, open, closing and closed. Only 0 reconfigures the panel's size and
	 * corners.
	 */
	public final void setState(int newState) {
		this.state = newState;
		switch(newState) {
		case 0:
			opening = true;
			closing = false;
			opened = false;
			confirmingExit = false;
			pendingAction = -1;
			targetWidth = 208;
			cornerWidth = 8;
			cornerHeight = 8;
			// 36 + 2*8 = 52.
			panelHeight = 36 + (cornerHeight << 1);
			panelLimit = 100;
			break;
		case 1:
			opened = true;
			opening = false;
			break;
		case 2:
			closing = true;
			opened = false;
			break;
		case 3:
			closing = false;
		}

	}

	/**
	 * Grows or shrinks by a quarter per frame. With a height of 68, steps of 17 reach 68 on frame
	 * 4, but the panel opens only on frame 5 because the test is strictly greater. The returned
	 * state tells the caller when the panel has opened (1) or closed (3).
	 */
	public final int animatePanel(Graphics graphics, int x, int offsetY, boolean option) {
		int width = targetWidth;
		int height;
		if((height = targetHeight) > panelHeight + (cornerHeight << 1)) {
			height = panelHeight + (cornerHeight << 1);
		}

		if(height < Device.fontHeight * 3 + (cornerHeight << 1)) {
			height = Device.fontHeight * 3 + (cornerHeight << 1);
		}

		if(opening) {
			opened = false;
			if((panelW += width / 4) > width) {
				panelW = width;
			}

			if((panelH += height / 4) > height) {
				panelH = height;
				this.setState(1);
			}
		} else if(closing) {
			opened = false;
			if((panelW -= width / 4) < 0) {
				panelW = 0;
			}

			if((panelH -= height / 4) < 0) {
				panelH = 0;
				this.setState(3);
			}
		}

		int left = (208 - panelW) / 2;
		// Half of offsetY shifts the panel down, and the panel is then raised 2 px.
		int top = (208 - panelH + offsetY) / 2 - 2;
		// Panels 20 px tall or less are not drawn; otherwise it draws an outer layer, an inner
		// layer and a rounder inner layer.
		if(panelH > 20) {
			GameScreen.fillRoundRect(graphics, left, top, panelW - 1, panelH - 1, cornerWidth << 1, cornerHeight << 1, 16765740);
			GameScreen.fillRoundRect(graphics, left + cornerWidth, top + cornerHeight, panelW - (cornerWidth << 1), panelH - (cornerHeight << 1), cornerWidth << 1, cornerHeight << 1, 16514986);
			GameScreen.fillRoundRect(graphics, left + cornerWidth, top + cornerHeight, panelW - (cornerWidth << 1), panelH - (cornerHeight << 1), 24, 24, 16318378);
		}

		if(!opened) {
			return this.state;
		}

		drawCursor(graphics, left + panelW - 15, top + panelH - 5);
		return this.state;
	}

	/**
	 * Anchor 33 is BOTTOM|HCENTER. The frame alternates between images 0 and 1 on each call, and
	 * image 17 sits 7 px above the cursor.
	 */
	public static void drawCursor(Graphics graphics, int x, int y) {
		++flickerCount;
		graphics.drawImage(getImage(72, flickerCount % 2 == 0 ? 0 : 1), x, y, 33);
		graphics.drawImage(getImage(72, 17), x, y - 7, 33);
	}

	public final void drawIdle(Graphics graphics) {
	}

	/**
	 * Resets the shared panel state and opens the defeat confirm box; drawConfirmExit handles the
	 * answer.
	 */
	public static void showDefeatDialog() {
		opening = true;
		closing = false;
		opened = false;
		confirmingExit = false;
		pendingAction = -1;
		targetWidth = 208;
		panelHeight = 110;
		cornerWidth = 10;
		cornerHeight = 10;
		panelLimit = 100;
		MessageBox.openConfirm("游戏失败！\n是否读取记录？", "是", "否");
	}

	/**
	 * Dims the screen each frame and polls the confirm box opened by showDefeatDialog.
	 */
	public final void drawConfirmExit(Graphics graphics) {
		drawBackdrop(0, 0, 208, 208, 0, 60);
		// Cancel (left key, "是") loads the save and confirm ("否") goes back to the title
		// (transition 5). reset clears the result so it is handled once.
		if(!MessageBox.isVisible()) {
			if(MessageBox.isCancelled()) {
				this.owner.engine.continueGame();
				MessageBox.reset();
				return;
			}

			if(MessageBox.isConfirmed()) {
				MessageBox.reset();
				this.owner.engine.startTransition((byte) 5);
			}
		}

	}

	/**
	 * Resetting animStep restarts the reveal and allows the rewards to be granted again.
	 */
	public final void setData(int[][] data) {
		this.animStep = 0;
		this.data = data;
	}

	public final void drawStageResult(Graphics graphics, int x, int y, long time) {
		Device.setClearColor(4970984);
		GameScreen.drawText(graphics, "胜利过关！", 104, 3, 17, 0, 16777215);
		// Sections 0 to 2 take 2 steps each, or 3 when their grade is 2 (an info box, then the
		// label). Section 3 takes 1 + data[3].length steps. Grades 0, 1 and 2 with two rewards
		// give 2, 2, 3 and 5 steps, for a total of 12.
		int[] stepCounts = new int[]{this.data[0][1] == 2 ? 3 : 2, this.data[1][1] == 2 ? 3 : 2, this.data[2][0] == 2 ? 3 : 2, 1 + this.data[3].length};

		int total = 0;
		for(int section = 0; section < stepCounts.length; ++section) {
			total += stepCounts[section];
		}

		int[] stepEnds = new int[total];
		for(int section = 0; section < stepCounts.length; ++section) {
			// Cumulative ends, such as 2, 4, 7 and 12, so that each section starts at (end -
			// count) * 5 frames.
			stepEnds[section] = (section > 0 ? stepEnds[section - 1] : 0) + stepCounts[section];
		}

		// each section reveals one more step every 5 frames
		for(int section = 0; section < 4 && section < stepCounts.length; ++section) {
			// Before a section starts, the quotient truncates to zero or below, so nothing is
			// drawn. For section 2 starting at step 4, animStep 32 gives (32-20)/5 = 2 visible
			// steps.
			for(int step = 0; step < (this.animStep - (stepEnds[section] - stepCounts[section]) * 5) / 5; ++step) {
				switch(section) {
				case 0:
					switch(step) {
					case 0:
						graphics.drawImage(getImage(85, 2), 12, 42 + section * -16, 20);
						// Shares livesBlink with the HUD, so a pending blink continues here.
						if(livesBlink <= 0 || --livesBlink % 4 > 1) {
							GameScreen.drawText(graphics, "x" + GameWorld.getPlayer().getLives(), 56, 58 + section * -16 - 2, 20, 16777215, 0);
						}
						break;
					case 1:
						// For grade 2, step 1 draws the white box and step 2 draws the label on
						// top of it; other grades draw the label at step 1.
						if(this.data[0][1] == 2) {
							drawInfoBox(graphics, 128, 56 + section * -16);
							break;
						}

						drawDifficulty(graphics, 128, 56 + section * -16, this.data[0][1]);
						break;
					case 2:
						drawDifficulty(graphics, 128, 56 + section * -16, this.data[0][1]);
						break;
					default:
						break;
					}
					break;
				case 1:
					switch(step) {
					case 0:
						graphics.drawImage(getImage(75, 46), 17, 103 + section * -16, 20);
						getImage(75, 45);
						// The time is in twelfths of a second; 1500 gives 125 seconds, shown as
						// 02:05.
						int minutes = this.data[1][0] / 12 / 60;
						int seconds = this.data[1][0] / 12 % 60;
						GameScreen.drawText(Device.graphics, Device.padNumber(minutes, 2) + ":" + Device.padNumber(seconds, 2), 50, 106 + section * -16, 20, 16777215, 0);
						break;
					case 1:
						if(this.data[1][1] == 2) {
							drawInfoBox(graphics, 128, 104 + section * -16);
							break;
						}

						drawDifficulty(graphics, 128, -20 + section * -16 + 124, this.data[1][1]);
						break;
					case 2:
						drawDifficulty(graphics, 128, -20 + section * -16 + 124, this.data[1][1]);
						break;
					default:
						break;
					}
					break;
				case 2:
					switch(step) {
					case 0:
						GameScreen.drawText(graphics, "关卡评定：", 17, -20 + section * -16 + 173 + 2, 20, 16777215, 0);
						break;
					case 1:
						if(this.data[2][0] == 2) {
							drawInfoBox(graphics, 128, 154 + section * -16);
							break;
						}

						drawDifficulty(graphics, 128, -20 + section * -16 + 174, this.data[2][0]);
						break;
					case 2:
						drawDifficulty(graphics, 128, -20 + section * -16 + 174, this.data[2][0]);
						break;
					default:
						break;
					}
					break;
				case 3:
					switch(step) {
					case 0:
						GameScreen.drawText(graphics, "奖励：", 17, -20 + section * -16 + 173 + 50 + 2, 20, 16777215, 0);
						break;
					default:
						break;
					}

					// Rewards appear one per step from step 2 on, so step 3 shows rewards 0 and 1.
					// Type 0 uses the HUD's first icon and type 1 its second.
					for(int reward = 0; reward < this.data[3].length / 2 && reward < step - 1; ++reward) {
						switch(this.data[3][reward << 1]) {
						case 0:
							graphics.drawImage(getImage(85, 4), 80, -20 + section * -16 + 173 + 54 + reward * 20, 20);
							break;
						case 1:
							graphics.drawImage(getImage(85, 8), 80, -20 + section * -16 + 173 + 54 + reward * 20, 20);
							break;
						default:
							break;
						}

						GameScreen.drawText(graphics, "" + this.data[3][(reward << 1) + 1], 100, -20 + section * -16 + 173 + 50 + reward * 20, 20, 16777215, 0);
					}
					break;
				default:
					break;
				}
			}
		}

		// Grants the rewards exactly once, on frame total*5, because animStep only increases; type
		// 0 goes to experience and type 1 to coins.
		if(this.animStep == total * 5) {
			for(int reward = 0; reward < this.data[3].length / 2; ++reward) {
				switch(this.data[3][reward << 1]) {
				case 0:
					GameWorld.getPlayer().addExp(this.data[3][(reward << 1) + 1]);
					break;
				case 1:
					GameWorld.getPlayer().addCoins(this.data[3][(reward << 1) + 1]);
					break;
				default:
					break;
				}
			}
		} else if(this.animStep > total * 5) {
			GameScreen.drawLeftSoftButton(getImage(75, 52), "继续", 16448422, 1336422);
			switch(Device.keyCode) {
			case -6:
				System.out.println("进入");
				this.owner.engine.changeState(100);
				break;
			default:
				break;
			}
		}

		++this.animStep;
	}

	/**
	 * Deactivates the player and clears tutorial and pause. A save is requested only when no retry
	 * is requested, and in that retry case nothing else happens here.
	 */
	public final void advanceStage() {
		GameWorld.getPlayer().setActive(false);
		GameWorld.tutorialMode = false;
		GameWorld.saveRequested = !GameWorld.retryRequested;
		GameWorld.paused = false;
		// levelIndex is incremented before it picks the stage and level, and only when no retry is
		// requested. After the last level (table 12's last row) play ends on the title menu, with
		// no save left pending for the next game's first scene.
		if(!GameWorld.retryRequested) {
			if(GameWorld.levelIndex + 1 >= GameData.rowCount()) {
				GameWorld.saveRequested = false;
				this.owner.engine.startTransition((byte) 5);
				return;
			}
			++GameWorld.levelIndex;
			// The scene number is the stage's base scene plus levelInStage.
			this.owner.engine.enterScene(GameData.stageMap(GameWorld.levelIndex), GameData.stageScene(GameWorld.levelIndex) + GameWorld.levelInStage, 1);
		}

	}

	/**
	 * Draws a white 44x26 box with a black outline at x 124, two pixels above y.
	 */
	private static void drawInfoBox(Graphics graphics, int x, int y) {
		graphics.setColor(16777215);
		x = 124;
		y -= 2;
		graphics.fillRect(x, y, 44, 26);
		graphics.setColor(0);
		graphics.drawRect(x, y, 44, 26);
	}

	/**
	 * Levels 0, 1 and 2 get their own label and color; any other level draws an empty white string
	 * at x 128.
	 */
	private static void drawDifficulty(Graphics graphics, int x, int y, int level) {
		String label = "";
		int color = 16777215;
		switch(level) {
		case 0:
			label = "普通";
			color = 16776706;
			break;
		case 1:
			label = "达人";
			color = 11337221;
			break;
		case 2:
			label = "完美";
			color = 15693061;
			break;
		default:
			break;
		}

		GameScreen.drawText(graphics, label, 128, y, 20, color, 0);
	}

	public static Image getSmallIcon(int index) {
		return getImage(88, index);
	}

	/**
	 * Dims the whole 208x208 screen through Device.dimRect.
	 */
	private static void drawBackdrop(int x, int y, int width, int height, int type, int alpha) {
		Device.dimRect(0, 0, 208, 208, 0, 60);
	}

	/**
	 * Returns null when the group is not loaded; callers that read the image's size need the group
	 * loaded first.
	 */
	public static Image getImage(int group, int index) {
		if(GameData.getSprite(group) != null) {
			return GameData.getSprite(group).getImage(index, (byte) -1, 100);
		}
		return null;
	}
}
