package unnamed;

/**
 * Holds the camera on a band of the given width centred on x. It spawns fighters from alternate
 * edges of the band and releases the camera once everything is cleared.
 */
public final class EnemySpawner extends Sprite
{
	private int tickCounter;
	private int waitTicks;
	private int frameTicks;
	private int state;
	private int spawnIndex;
	private int spawnedCount;
	private int[] spawnTypes;
	private int[] spawnCounts;
	private int stage;
	public static ObjectList fighters;
	public int width;

	private static DataTable levelData;

	/** The spawner made last; the next one clears it first. */
	public static EnemySpawner current;

	public EnemySpawner()
	{
		state = 0;
		current = this;
	}

	/**
	 * Drops the wave's fighters and gives the camera the whole map width again.
	 */
	public final void dispose()
	{
		fighters = null;
		MapManager.setLimits(0, GameWorld.map.width());
		if (current == this)
		{
			current = null;
		}
	}

	public void setState(int state)
	{
		this.state = state;
		tickCounter = 0;
		switch (this.state)
		{
			case 0:
				break;
			case 1:
				spawnIndex = 0;
				spawnedCount = 0;
			case 2:
			default:
				break;
			case 3:
				break;
		}
	}

	public final void onEvent(int event)
	{
	}

	public final void enter()
	{
		frameTicks = 0;
		current = this;
		setVisible(true);
		// The camera is limited to x ± width/2.
		MapManager.setLimits(x - width / 2, x + width / 2);
		setState(1);
	}

	public final void update()
	{
		// A map spawner starts its wave once the hero walks into its band (a monster's spawner
		// stays hidden until its script enters it). Only the current wave moves and drops the
		// shared fighters.
		if (state == 0 && isVisible() && isInView(0) && Math.abs(GameWorld.getPlayer().getX() - x) < width / 2)
		{
			enter();
		}
		if (state == 0 || current != this)
		{
			return;
		}
		GameWorld.instance.checkFighters(fighters, false);
		GameWorld.instance.updateFighters(fighters, false);

		for (int j = 0; fighters != null && j < fighters.count; ++j)
		{
			Fighter fighter = null;

			if (fighters.get(j) == null)
			{
				continue;
			}

			fighter = (Fighter)fighters.get(j);
			int fx = fighter.getX();
			int fy = fighter.getY();
			boolean visible = false;

			// Visibility uses a 20x20 box at the fighter's position. A zero or negative clip
			// counts as not visible. Tip 8 is offered while a fighter is visible.
			if ((MapManager.viewWidth() <= 0) || (MapManager.viewHeight() <= 0) || (MapManager.originX() >= fx + 20) || (fx >= MapManager.originX() + MapManager.viewWidth()) || (MapManager.originY() >= fy + 20) || (fy >= MapManager.originY() + MapManager.viewHeight()))
			{
				visible = false;
			}
			else
			{
				visible = true;
			}

			if (visible)
			{
				GameWorld.instance.showTip(8);
			}

			// Fighters are dropped once they leave the band widened by boxWidth+2 on each side,
			// checked over the full map height.
			if (!Sprite.overlaps(fighter.getX(), fighter.getY(), x - width / 2 - fighter.boxWidth - 2, 0, width + (fighter.boxWidth << 1) + 4, GameWorld.map.height()))
			{
				fighters.remove(j);
			}
		}

		if (!isInView(0))
		{
			return;
		}

		++frameTicks;
		++tickCounter;

		switch (state)
		{
			case 1:
				++waitTicks;

				// The first spawn needs more than 60 ticks in this state. Later spawns need more
				// than 48 ticks since the previous one.
				if (tickCounter > 60 && waitTicks > 48)
				{
					waitTicks = 0;
					if (spawnTypes != null)
					{
						// spawns at most one fighter, from the next type that still has units left
						spawn:
						{
							do
							{
								if (spawnCounts[spawnIndex] > 0)
								{
									++spawnedCount;
									--spawnCounts[spawnIndex];
									Fighter fighter = new Fighter();
									fighter.loadKind(spawnTypes[spawnIndex]);
									// Even indices enter at the left edge facing 2. Odd indices
									// enter at the right edge facing 1.
									fighter.setDirection((spawnIndex % 2 == 0) ? 2 : 1);
									fighter.setIgnoreWalls(true);
									fighter.setPosition((spawnIndex % 2 == 0) ? (x - width / 2 - fighter.boxWidth / 2) : (x + width / 2 + fighter.boxWidth / 2), y + 86);
									fighter.setPatrol(width + (fighter.boxWidth << 2));
									fighter.setState(2);
									fighter.setActive(true);
									if (fighters == null)
									{
										fighters = new ObjectList();
									}
									fighters.add(fighter);
									++spawnIndex;
									if (spawnIndex >= spawnTypes.length)
									{
										spawnIndex = 0;
									}
									break spawn;
								}
								else
								{
									++spawnIndex;
								}
							}
							while (spawnIndex < spawnTypes.length);
							// A full pass found no units left, so the cursor restarts at 0.
							spawnIndex = 0;
						}
					}
				}

				if (isCleared())
				{
					GameWorld.setTimeOffset(frameTicks);
					MapManager.setLimits(0, GameWorld.map.width());
					setState(3);
				}

			default:
				break;
		}
	}

	public final void drawFighters(int originX, int originY)
	{
		if (fighters != null)
		{
			for (int i = 0; i < fighters.count; ++i)
			{
				if (fighters.get(i) == null)
				{
					continue;
				}

				((Fighter)fighters.get(i)).render(originX, originY);
			}
		}
	}

	/**
	 * Requires spawnTypes and spawnCounts from loadLevel. Cleared means every count is zero and no
	 * active fighter remains.
	 */
	public final boolean isCleared()
	{
		boolean empty = true;

		for (int j = 0; j < spawnTypes.length; ++j)
		{
			if (0 < spawnCounts[j])
			{
				empty = false;
			}
		}

		boolean noActors = true;

		for (int i = 0; fighters != null && i < fighters.count; ++i)
		{
			Fighter fighter = null;

			if ((fighter = (Fighter)fighters.get(i)) != null && fighter.isActive())
			{
				noActors = false;
				break;
			}
		}

		return empty && noActors;
	}

	/**
	 * Uses the first row whose column 0 equals level. Columns 1 and 2 hold dash-separated types
	 * and counts, and column 4 holds the width. If no row matches, the previous values stay.
	 */
	public final void loadLevel(int level)
	{
		this.stage = level;

		if (levelData == null)
		{
			levelData = GameData.getTable(9);
		}

		String[] rows = GameData.findRows(levelData, new int[]
		{
			0
		}, new String[]
		{
			String.valueOf(this.stage)
		});

		if (rows != null && rows.length >= 1)
		{
			String row = rows[0];
			int[] types = GameData.splitInts(GameData.stringField(row, 1));
			int[] counts = GameData.splitInts(GameData.stringField(row, 2));
			spawnTypes = types;
			spawnCounts = counts;
			GameData.intField(row, 3);
			int parsedWidth = GameData.intField(row, 4);
			GameData.intField(row, 5);
			width = parsedWidth;
		}
	}

	public final void spawnAttack()
	{
	}
}
