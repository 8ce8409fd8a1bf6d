/*
 * Serves the game's static data and resources: tables read through a shared DatabaseLoader, text
 * entries from three lazily opened resource bins, and sprite bins cached by image id. Table rows
 * are strings split on "|", and list fields within a field are split on "-"; findRows returns
 * whole rows, which intField, shortField, stringField and splitInts then cut apart. init must run
 * once before any table call, because every table method uses the loader it creates.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

public final class GameData
{
	private static DatabaseLoader tables;
	private static ResourceBin txtStory;
	private static ResourceBin txtTip;
	private static ResourceBin txtContext;
	private static ResourceBin[] sprites;
	public static int count;

	/**
	 * Creates the loader only once; later calls keep the first instance.
	 */
	public final void init()
	{
		if (tables == null)
		{
			tables = new DatabaseLoader(this);
		}
	}

	/**
	 * Field 0 of row `row` in table 12, so a row "4|7" gives 4; stageScene gives field 1, 7.
	 */
	public static int stageMap(int row)
	{
		return Integer.parseInt(DataTable.split(tables.loadRecord(12).getRow(row), "|")[0]);
	}

	public static int stageScene(int row)
	{
		return Integer.parseInt(DataTable.split(tables.loadRecord(12).getRow(row), "|")[1]);
	}

	public static int rowCount()
	{
		return tables.loadRecord(12).rows;
	}

	/**
	 * Reads the first four rows of table 13 as integers, except that the literal rows
	 * "DeviceWidth" and "DeviceHeight" become 208.
	 */
	public static int[] mapData()
	{
		DataTable data = tables.loadRecord(13);
		int[] props = new int[4];

		for (int i = 0; i < props.length; ++i)
		{
			if ("DeviceWidth".equals(data.getRow(i)))
			{
				props[i] = 208;
			}
			else if ("DeviceHeight".equals(data.getRow(i)))
			{
				props[i] = 208;
			}
			else
			{
				props[i] = Integer.parseInt(data.getRow(i));
			}
		}

		return props;
	}

	/**
	 * Types 1 to 3 open their bin on first use and cache it. Any other type leaves bin null, so
	 * the call throws, the exception is swallowed and null is returned, as it is for any failed
	 * entry.
	 */
	public static DataInputStream openStream(int type, int index)
	{
		DataInputStream result = null;
		ResourceBin bin = null;

		try
		{
			switch (type)
			{
				case 1:
					if (txtStory == null)
					{
						txtStory = new ResourceBin("txt_story", 1, 0);
						txtStory.closeStream();
					}

					bin = txtStory;
					break;
				case 2:
					if (txtTip == null)
					{
						txtTip = new ResourceBin("txt_tip", 1, 0);
						txtTip.closeStream();
					}

					bin = txtTip;
					break;
				case 3:
					if (txtContext == null)
					{
						txtContext = new ResourceBin("txt_context", 1, 0);
						txtContext.closeStream();
					}

					bin = txtContext;
			}

			result = bin.openEntry(index);
		}
		catch (Exception e)
		{
		}

		return result;
	}

	/**
	 * type 1 story, 2 tip, 3 context; index is 0-based. A missing text gives "".
	 */
	public static String getText(int type, int index)
	{
		try
		{
			// A null stream from openStream throws here too, so every failure ends as "".
			return openStream(type, index).readUTF();
		}
		catch (Exception e)
		{
			return "";
		}
	}

	public static DataTable getTable(int tableIndex)
	{
		return tables.loadRecord(tableIndex);
	}

	/**
	 * Each row matches when, for every pair c, field columns[c] equals values[c]. Only the first
	 * min(columns.length, values.length) pairs are compared, so empty arrays match every row. For
	 * example, columns {0} and values {"3"} keep the rows whose first field is "3".
	 */
	public static String[] findRows(DataTable table, int[] columns, String[] values)
	{
		if (table == null || "".equals(table))
		{
			return null;
		}

		if (columns == null || values == null)
		{
			return null;
		}

		Vector matches = new Vector();

		for (int i = 0; i < table.rows; ++i)
		{
			String[] parts = DataTable.split(table.getRow(i), "|");
			boolean matchAll = true;

			for (int c = 0; c < Math.min(columns.length, values.length); ++c)
			{
				if (!(values[c].equals(parts[columns[c]])))
				{
					matchAll = false;
					break;
				}
			}

			if (matchAll)
			{
				matches.addElement(table.getRow(i));
			}
		}

		String[] result = new String[matches.size()];

		for (int i = 0; i < result.length; ++i)
		{
			result[i] = (String)matches.elementAt(i);
		}

		return result;
	}

	public static int intField(String row, int index)
	{
		return Integer.parseInt(DataTable.split(row, "|")[index]);
	}

	public static short shortField(String row, int index)
	{
		return Short.parseShort(DataTable.split(row, "|")[index]);
	}
	
	public static String stringField(String row, int index)
	{
		return DataTable.split(row, "|")[index];
	}

	/**
	 * Splits on "-" and parses each part, so "2-5-7" gives {2, 5, 7}. Any non-numeric part throws
	 * NumberFormatException.
	 */
	public static int[] splitInts(String row)
	{
		String[] parts = DataTable.split(row, "-");
		int[] values = new int[parts.length];

		for (int i = 0; i < values.length; ++i)
		{
			values[i] = Integer.parseInt(parts[i]);
		}

		return values;
	}

	/**
	 * Searches the ids linearly and loads the matching bin on first request. A load that fails
	 * prints its trace and leaves the slot null. An id missing from ImageTable gives null.
	 */
	public static ResourceBin getSprite(int id)
	{
		for (int i = 0; i < count; ++i)
		{
			if (ImageTable.imageIds[i] == id)
			{
				if (sprites[i] == null)
				{
					try
					{
						sprites[i] = new ResourceBin(ImageTable.imageNames[i], true, false);
						sprites[i].closeStream();
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
				return sprites[i];
			}
		}

		return null;
	}

	/**
	 * Covers the half-open range from..to-1 and only resets the caches, so later getSprite calls
	 * reuse the same bin objects.
	 */
	public static void unloadSprites(int from, int to)
	{
		for (int i = from; i < to; ++i)
		{
			if (sprites[i] != null)
			{
				sprites[i].resetCache();
			}
		}
	}

	/**
	 * Sizes the sprite cache to one slot per ImageTable id.
	 */
	static
	{
		GameData.count = ImageTable.imageIds.length;
		GameData.sprites = new ResourceBin[GameData.count];
	}
}
