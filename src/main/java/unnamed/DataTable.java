package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A text split into rows: database tables ("|" fields) and the wrapped, paged text of the text
 * boxes. "$RRGGBB" marks in the text switch the drawing colour.
 */
public final class DataTable
{
	public int rows;
	public int lineCount;
	public int visibleLines;
	public int position;
	public int textColor;
	public int mode;
	private String text;
	private String mark = "$";
	private String[] rowText = new String[0];
	private String[] lines = new String[0];

	/**
	 * Reads one writeUTF text. A failure (or a null stream) leaves the table empty.
	 */
	public void load(DataInputStream in)
	{
		try
		{
			setText(in.readUTF());
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Rows are the non-empty lines without a trailing '\r'. The display lines start unwrapped.
	 */
	public void setText(String s)
	{
		text = s;
		Vector v = new Vector();
		String[] parts = s == null ? new String[0] : split(s, "\n");

		for (int i = 0; i < parts.length; ++i)
		{
			String row = parts[i].endsWith("\r") ? parts[i].substring(0, parts[i].length() - 1) : parts[i];

			if (row.length() > 0)
			{
				v.addElement(row);
			}
		}

		rowText = new String[rows = v.size()];
		v.copyInto(rowText);
		lines = s == null ? new String[0] : split(s, "\n");
		lineCount = lines.length;
	}

	public String getRow(int i)
	{
		return rowText[i];
	}

	/**
	 * Splits on the literal separator and keeps empty fields: "a||b" gives {"a","","b"}.
	 */
	public static String[] split(String s, String sep)
	{
		Vector v = new Vector();
		int start = 0;
		int at;

		while ((at = s.indexOf(sep, start)) >= 0)
		{
			v.addElement(s.substring(start, at));
			start = at + sep.length();
		}

		v.addElement(s.substring(start));
		String[] result = new String[v.size()];
		v.copyInto(result);
		return result;
	}

	/**
	 * Wraps the text at breakMark and wherever a line would get wider than width pixels in
	 * Device.font. colourMark plus six hex digits takes no width. height and the flags are unused.
	 */
	public void layout(int width, int height, String breakMark, String colourMark, boolean b5, boolean b6)
	{
		mark = colourMark;
		Vector out = new Vector();
		String[] parts = text == null ? new String[0] : split(text, breakMark);

		for (int p = 0; p < parts.length; ++p)
		{
			String s = parts[p];
			StringBuffer line = new StringBuffer();
			int w = 0;

			for (int i = 0; i < s.length(); ++i)
			{
				if (s.startsWith(mark, i) && i + mark.length() + 6 <= s.length())
				{
					line.append(s.substring(i, i + mark.length() + 6));
					i += mark.length() + 5;
					continue;
				}

				int cw = Device.font.charWidth(s.charAt(i));

				if (w > 0 && w + cw > width)
				{
					out.addElement(line.toString());
					line = new StringBuffer();
					w = 0;
				}

				line.append(s.charAt(i));
				w += cw;
			}

			out.addElement(line.toString());
		}

		lines = new String[lineCount = out.size()];
		out.copyInto(lines);
	}

	public void setSize(int w, int h)
	{
		layout(w, h, "\n", "$", false, false);
	}

	public boolean isFinished()
	{
		return position + visibleLines >= lineCount;
	}

	/**
	 * Moves on by a page when page is set, else by n lines, stopping at the last full page.
	 */
	public void scroll(boolean page, int n)
	{
		position = Math.max(0, Math.min(position + (page ? visibleLines : n), lineCount - visibleLines));
	}

	public void draw(int x, int y, int anchor, int spacing, boolean b1, boolean b2, int i, Object g)
	{
		draw(x, y, anchor, spacing, 0, lineCount);
	}

	public void draw(int x, int y, int anchor, boolean b1, int spacing, boolean b2, boolean b3, boolean b4, int i)
	{
		draw(x, y, anchor, spacing, position, visibleLines);
	}

	public void draw(int x, int y, boolean b, int spacing)
	{
		draw(x, y, Graphics.TOP | Graphics.LEFT, spacing, 0, lineCount);
	}

	/**
	 * Draws lines [from, from+count) with Device.graphics; anchor HCENTER or RIGHT shifts each line,
	 * the top is always y. Colour marks before from still count.
	 */
	private void draw(int x, int y, int anchor, int spacing, int from, int count)
	{
		Graphics g = Device.graphics;
		int color = textColor;

		for (int l = 0; l < lineCount && l < from + count; ++l)
		{
			String s = lines[l];
			int w = 0;

			for (int i = 0; i < s.length(); ++i)
			{
				if (s.startsWith(mark, i) && i + mark.length() + 6 <= s.length())
				{
					i += mark.length() + 5;
				}
				else
				{
					w += Device.font.charWidth(s.charAt(i));
				}
			}

			int dx = (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
			int dy = y + (l - from) * (Device.fontHeight + spacing);

			for (int i = 0; i < s.length(); ++i)
			{
				if (s.startsWith(mark, i) && i + mark.length() + 6 <= s.length())
				{
					color = Integer.parseInt(s.substring(i + mark.length(), i + mark.length() + 6), 16);
					i += mark.length() + 5;
				}
				else
				{
					if (l >= from)
					{
						g.setColor(color);
						g.setFont(Device.font);
						g.drawChar(s.charAt(i), dx, dy, Graphics.TOP | Graphics.LEFT);
					}

					dx += Device.font.charWidth(s.charAt(i));
				}
			}
		}
	}
}
