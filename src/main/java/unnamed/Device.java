package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Shared frame state (graphics, keys, font), drawing helpers, random numbers and the save store.
 */
public final class Device
{
	public static Graphics graphics;
	/** The key pressed this frame; 268435455 means none. */
	public static int keyCode = 268435455;
	public static int heldKeyCode = 268435455;
	public static int keyHoldTime;
	public static Font font;
	public static int fontHeight;
	/** Filled by the frame loop before the world is drawn. */
	public static int clearColor;
	public static boolean inputEnabled = true;
	private static Random rnd = new Random();
	private static Image dimImage;
	private static int dimColor;
	private static Hashtable store;
	private static final String STORE_NAME = "save";

	static
	{
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		fontHeight = font.getHeight();
	}

	/** min inclusive, max exclusive. */
	public static int random(int min, int max)
	{
		return max > min ? min + rnd.nextInt(max - min) : min;
	}

	/** sin of deg degrees times 1000. */
	public static int sin(int deg)
	{
		return (int) (Math.sin(Math.toRadians(deg)) * 1000);
	}

	public static void setClearColor(int color)
	{
		clearColor = color;
	}

	public static void fillBackground(int color)
	{
		graphics.setColor(color);
		graphics.fillRect(0, 0, 208, 208);
	}

	/** Destination first, then the source rectangle. */
	public static void drawRegion(Image image, int x, int y, int sx, int sy, int w, int h)
	{
		drawRegion(image, x, y, sx, sy, w, h, 20);
	}

	public static void drawRegion(Image image, int x, int y, int sx, int sy, int w, int h, int anchor)
	{
		if (w > 0 && h > 0)
		{
			graphics.drawRegion(image, sx, sy, w, h, 0, x, y, anchor);
		}
	}

	public static int nextIndex(int index, int count, boolean wrap)
	{
		return index + 1 < count ? index + 1 : (wrap ? 0 : count - 1);
	}

	public static int prevIndex(int index, int count, boolean wrap)
	{
		return index > 0 ? index - 1 : (wrap ? count - 1 : 0);
	}

	/** Translucent fill; alpha is a percentage. Drawn as an ARGB image, which is blended. */
	public static void dimRect(int x, int y, int w, int h, int color, int alpha)
	{
		int argb = (alpha * 255 / 100) << 24 | (color & 0xFFFFFF);
		if (dimImage == null || dimImage.getWidth() != w || dimImage.getHeight() != h || dimColor != argb)
		{
			int[] pixels = new int[w * h];
			for (int i = 0; i < pixels.length; ++i)
			{
				pixels[i] = argb;
			}
			dimImage = Image.createRGBImage(pixels, w, h, true);
			dimColor = argb;
		}
		graphics.drawImage(dimImage, x, y, 20);
	}

	/** Draws cell digit of a strip cut into cells equal cells. */
	public static void drawDigit(Image strip, int digit, int cells, int unused, int x, int y, int anchor)
	{
		int cellWidth = strip.getWidth() / cells;
		drawRegion(strip, x, y, digit * cellWidth, 0, cellWidth, strip.getHeight(), anchor);
	}

	/** Draws value digit by digit from a digit strip, left to right from x. */
	public static void drawSprite(Image strip, int value, int cells, int unused, int x, int y, int anchor)
	{
		String digits = String.valueOf(value);
		int cellWidth = strip.getWidth() / cells;
		for (int i = 0; i < digits.length(); ++i)
		{
			drawDigit(strip, digits.charAt(i) - '0', cells, unused, x + i * cellWidth, y, anchor);
		}
	}

	public static String padNumber(int n, int width)
	{
		StringBuffer sb = new StringBuffer(String.valueOf(n));
		while (sb.length() < width)
		{
			sb.insert(0, '0');
		}
		return sb.toString();
	}

	/** Only a flag: keys keep arriving through keyCode. */
	public static void setInputEnabled(boolean enabled)
	{
		inputEnabled = enabled;
	}

	/** A missing entry reads 0. */
	public static int readValue(int key, int index)
	{
		loadStore();
		Integer stored = (Integer) store.get(new Integer(key << 8 | index));
		return stored == null ? 0 : stored.intValue();
	}

	/** Kept in memory until flush. */
	public static void writeValue(int value, int key, int index)
	{
		loadStore();
		store.put(new Integer(key << 8 | index), new Integer(value));
	}

	/** Writes the whole store into the one record. */
	public static void flush()
	{
		loadStore();
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(store.size());
			for (Enumeration e = store.keys(); e.hasMoreElements();)
			{
				Integer key = (Integer) e.nextElement();
				out.writeInt(key.intValue());
				out.writeInt(((Integer) store.get(key)).intValue());
			}
			byte[] data = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(STORE_NAME, true);
			if (rs.getNumRecords() == 0)
			{
				rs.addRecord(data, 0, data.length);
			}
			else
			{
				rs.setRecord(1, data, 0, data.length);
			}
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static synchronized void loadStore()
	{
		if (store != null)
		{
			return;
		}
		store = new Hashtable();
		try
		{
			RecordStore rs = RecordStore.openRecordStore(STORE_NAME, true);
			if (rs.getNumRecords() > 0)
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				for (int remaining = in.readInt(); remaining > 0; --remaining)
				{
					int key = in.readInt();
					store.put(new Integer(key), new Integer(in.readInt()));
				}
			}
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
