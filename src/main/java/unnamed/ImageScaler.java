package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageScaler {

	/**
	 * Nearest-neighbour resize to percent of the size.
	 */
	public static Image scale(Image img, int percent) {
		int w = img.getWidth();
		int h = img.getHeight();
		int scaledWidth = w * percent / 100;
		int scaledHeight = h * percent / 100;
		int[] source = new int[w * h];
		int[] scaled = new int[scaledWidth * scaledHeight];
		img.getRGB(source, 0, w, 0, 0, w, h);

		for (int y = 0; y < scaledHeight; ++y) {
			for (int x = 0; x < scaledWidth; ++x) {
				scaled[y * scaledWidth + x] = source[y * h / scaledHeight * w + x * w / scaledWidth];
			}
		}

		return Image.createRGBImage(scaled, scaledWidth, scaledHeight, true);
	}

	/**
	 * Draws one frame piece at (a + x - offsetX, b + y - offsetY) through Device.graphics.
	 * transform is the piece's Sprite.TRANS_* value; flip 2 (TRANS_MIRROR) mirrors the whole frame
	 * around a, so the piece moves to the other side and its transform is mirrored too.
	 */
	public static void drawImage(Image img, int x, int y, int a, int b, int offsetX, int offsetY, int transform, int flip) {
		int w = img.getWidth();
		int h = img.getHeight();
		if (flip == 2) {
			// Transforms 4 to 7 turn the image by 90 degrees, so width and height swap.
			x = -x - (transform < 4 ? w : h);
			transform = transform < 4 ? transform ^ 2 : transform ^ 1;
		}

		Device.graphics.drawRegion(img, 0, 0, w, h, transform, a + x - offsetX, b + y - offsetY, 20);
	}
}
