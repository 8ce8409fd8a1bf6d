package unnamed;

public class Platform extends Fighter
{
	private int driftTicks;
	private int travelX, travelY, patrolRangeY;
	/** Half the height above the top of the body box, so GameWorld's landing formula puts the feet on the top. */
	public int surfaceY;

	private static DataTable layoutTable;
	private static DataTable kindTable;
	private static int[][] layoutData;

	public Platform()
	{
		driftTicks = 0;
	}

	/**
	 * Matches the row on kind and facing. Velocity starts from the current speed. setBounds takes
	 * columns 10, 11, 8 and 9 in that order. If no row matches, only kind changes.
	 */
	public void loadKind(int kind)
	{
		this.kind = kind;

		if (kindTable == null)
		{
			kindTable = GameData.getTable(22);
		}

		String[] rows = GameData.findRows(kindTable, new int[]
		{
			0, 1
		}, new String[]
		{
			String.valueOf(this.getKind()), String.valueOf(this.getDirection())
		});

		if (rows == null || rows.length < 1)
		{
			return;
		}

		String row = rows[0];
		setSpeedX(GameData.intField(row, 2));
		setSpeedY(GameData.intField(row, 3));
		setVelocityX(getSpeedX());
		setVelocityY(getSpeedY());
		setRange(GameData.intField(row, 4));
		setDamage(GameData.intField(row, 5));
		setOffsetX(GameData.shortField(row, 6));
		setOffsetY(GameData.shortField(row, 7));
		setBounds(GameData.intField(row, 10), GameData.intField(row, 11), GameData.intField(row, 8), GameData.intField(row, 9));
	}

	public void setState(int state)
	{
		if (hasFlag(5))
		{
			setLocked(false);
		}

		this.state = state;

		switch (this.state)
		{
			case 3:
				driftTicks = 0;

				switch (getKind())
				{
					case 5:
					case 6:
						velX = 2;
						patrolLength = 0;
				}

				break;
			case 4:
				switch (getKind())
				{
					case 5:
					case 6:
						setBounds(0, 0, 0, 0);
						setBox(0, 0, 0, 0);
						break;
				}

				break;
		}

		Animation motion = null;

		// Table 21 is parsed once into int rows and shared by all platforms. The columns are kind,
		// state, sprite bin, first frame, flag (>0), delay and frame count.
		if (layoutTable == null)
		{
			layoutTable = GameData.getTable(21);

			if (layoutTable == null)
			{
				layoutData = null;
			}
			else
			{
				layoutData = new int[layoutTable.rows][];

				for (int i = 0; i < layoutData.length; ++i)
				{
					String[] parts = DataTable.split(layoutTable.getRow(i), "|");
					layoutData[i] = new int[parts.length];

					for (int j = 0; j < layoutData[i].length; ++j)
					{
						layoutData[i][j] = GameData.intField(layoutTable.getRow(i), j);
					}
				}
			}
		}

		if (layoutData != null)
		{
			for (int i = 0; i < layoutData.length; ++i)
			{
				// The first row matching kind and state wins. With no match the motion is set to
				// null.
				if (layoutData[i][0] != this.kind || layoutData[i][1] != state)
				{
					continue;
				}

				motion = new Animation(layoutData[i][4] > 0);
				motion.setSource(layoutData[i][2], layoutData[i][3]);
				motion.setDelay(layoutData[i][5]);
				motion.setFrameCount(layoutData[i][6]);
				break;
			}
		}

		setAnimation(motion);
	}

	public final void setPatrolY(int range)
	{
		patrolRangeY = range;
	}

	public void spawnAttack()
	{
	}

	public void update()
	{
		switch (state)
		{
			case 3:
				switch (getKind())
				{
					case 5:
					case 6:
						++driftTicks;

						// Kinds 5 and 6 drift for 31 ticks in state 3, then clear their boxes and
						// enter state 4. They deactivate once that motion finishes.
						if (driftTicks > 30)
						{
							velX = 0;
							travelX = 0;
							setBounds(0, 0, 0, 0);
							setBox(0, 0, 0, 0);
							setState(4);
						}

						break;
				}

				break;
			case 4:
				switch (getKind())
				{
					case 5:
					case 6:
						if (getMotion().isFinished())
						{
							setActive(false);
						}

						break;
				}

				break;
		}

		travelX += velX;
		travelY += velY;
		// Direction flips before the position moves. With a limit of 0, as set for kinds 5 and 6
		// in state 3, the platform sways within a few pixels.
		if (Math.abs(travelX) > patrolLength)
		{
			setVelocityX(-velX);
		}
		if (Math.abs(travelY) > patrolRangeY)
		{
			setVelocityY(-velY);
		}

		x += velX;
		y += velY;
		updateBoxes();
	}

	public void updateBoxes()
	{
		// The hit box sits left of x by hitOffsetX and the hurt box sits right by hurtOffsetX.
		// Both are raised by their Y offsets.
		surfaceY = y - hitOffsetY - hitHeight / 2;
		setBox(x - hitOffsetX, y - hitOffsetY, hitWidth, hitHeight);
		setHitBox(x + hurtOffsetX, y - hurtOffsetY, hurtWidth, hurtHeight);
	}

	public void render(int scrollX, int scrollY)
	{
		if (getMotion() != null && isActive())
		{
			getMotion().draw(getX() - scrollX, getY() - scrollY, -1, 100, 0);
		}
	}

	public void setVelocityX(int vx)
	{
		velX = vx;
	}

	static
	{
		(new int[1])[0] = -693;
	}
}
