package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A run of frames from one sprite bin. setSource picks the bin (an ImageTable id) and the first
 * frame, setDelay the ticks each frame is shown and setFrameCount the number of frames. Nobody
 * ticks an animation, so the frame advances inside draw, once per drawn tick. A looping run
 * starts over and counts its loops; a one-shot run stops on its last frame and is then finished.
 */
public final class Animation {
	private boolean loop;
	private int binId = -1;
	private int firstFrame;
	private int delay = 1;
	private int frameCount = 1;
	private int frame;
	private int ticks;
	private int loops;
	private boolean finished;

	public Animation(boolean loop) {
		this.loop = loop;
	}

	public final void setSource(int binId, int firstFrame) {
		this.binId = binId;
		this.firstFrame = firstFrame;
	}

	public final void setDelay(int delay) {
		this.delay = delay < 1 ? 1 : delay;
	}

	public final void setFrameCount(int frameCount) {
		this.frameCount = frameCount < 1 ? 1 : frameCount;
	}

	public final int getFrame() {
		return frame;
	}

	public final void setFrame(int frame) {
		this.frame = frame < 0 ? 0 : (frame >= frameCount ? frameCount - 1 : frame);
		this.ticks = 0;
		this.finished = false;
	}

	public final int getFrameCount() {
		return frameCount;
	}

	/**
	 * Number of completed passes of a looping run.
	 */
	public final int getLoop() {
		return loops;
	}

	/**
	 * A one-shot run is finished once its last frame has been shown for the full delay; a looping
	 * run counts as finished after its first full pass.
	 */
	public final boolean isFinished() {
		return loop ? loops > 0 : finished;
	}

	/**
	 * Draws the current frame with its bottom centre at x, y (the feet), then advances.
	 * transform is a MIDP Sprite transform (2 = mirrored). imageArg and scale go to
	 * ResourceBin.getImage as they are (-1 and 100 draw the plain frame).
	 */
	public final void draw(int x, int y, int imageArg, int scale, int transform) {
		ResourceBin bin = binId < 0 ? null : GameData.getSprite(binId);
		if (bin != null && Device.graphics != null) {
			Image image = bin.getImage(firstFrame + frame, (byte) imageArg, scale);
			if (image != null) {
				Device.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
						Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
		advance();
	}

	public final void draw(int x, int y) {
		draw(x, y, -1, 100, 0);
	}

	private void advance() {
		if (finished) {
			return;
		}
		if (++ticks < delay) {
			return;
		}
		ticks = 0;
		if (frame < frameCount - 1) {
			frame++;
		} else if (loop) {
			frame = 0;
			loops++;
		} else {
			finished = true;
		}
	}
}
