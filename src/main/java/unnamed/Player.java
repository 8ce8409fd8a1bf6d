package unnamed;

public class Player extends Fighter
{
	private int idleTicks;

	private static DataTable rowTable;
	private static DataTable stateTable;
	private static int[][] entities;

	public Player()
	{
		idleTicks = 0;
	}

	/**
	 * Matches the row on kind and facing. Velocity starts from the current speed. setBounds takes
	 * columns 10, 11, 8 and 9 in that order. If no row matches, only kind changes.
	 */
	public void loadKind(int kind)
	{
		this.kind = kind;

		if (stateTable == null)
		{
			stateTable = GameData.getTable(22);
		}

		String[] rows = GameData.findRows(stateTable, new int[]
		{
			0, 1
		}, new String[]
		{
			String.valueOf(this.getKind()), String.valueOf(this.getFacing())
		});

		if (rows == null || rows.length < 1)
		{
			return;
		}

		String row = rows[0];
		setSizeX(GameData.intField(row, 2));
		setSizeY(GameData.intField(row, 3));
		setVelocityX(getSpeedX());
		setVelocityY(getSpeedY());
		setRange(GameData.intField(row, 4));
		setWeight(GameData.intField(row, 5));
		setAnimFrames(GameData.shortField(row, 6));
		setAnimDelay(GameData.shortField(row, 7));
		setBounds(GameData.intField(row, 10), GameData.intField(row, 11), GameData.intField(row, 8), GameData.intField(row, 9));
	}

	public void setState(int state)
	{
		if (isAnimating(5))
		{
			setLocked(false);
		}

		this.state = state;

		switch (this.state)
		{
			case 3:
				idleTicks = 0;

				switch (getKind())
				{
					case 5:
					case 6:
						velocityX = 2;
						speedLimitX = 0;
				}

				break;
			case 4:
				switch (getKind())
				{
					case 5:
					case 6:
						setBounds(0, 0, 0, 0);
						addHitBox(0, 0, 0, 0);
						break;
				}

				break;
		}

		int m = this.kind;
		int s = state;
		Motion motion = null;

		// Table 21 is parsed once into int rows and shared by all players. The columns are kind,
		// state, vx, vy, flag (>0), acceleration and limit.
		if (rowTable == null)
		{
			rowTable = GameData.getTable(21);

			if (rowTable == null)
			{
				entities = null;
			}
			else
			{
				entities = new int[rowTable.rows][];

				for (int i = 0; i < entities.length; ++i)
				{
					String[] parts = DataTable.split(rowTable.getRow(i), "|");
					entities[i] = new int[parts.length];

					for (int j = 0; j < entities[i].length; ++j)
					{
						entities[i][j] = GameData.intField(rowTable.getRow(i), j);
					}
				}
			}
		}

		if (entities != null)
		{
			for (int i = 0; i < entities.length; ++i)
			{
				// The first row matching kind and state wins. With no match the motion is set to
				// null.
				if (entities[i][0] != m || entities[i][1] != s)
				{
					continue;
				}

				motion = new Motion(entities[i][4] > 0);
				motion.setVelocity(entities[i][2], entities[i][3]);
				motion.setAcceleration(entities[i][5]);
				motion.setLimit(entities[i][6]);
				break;
			}
		}

		setMotion(motion);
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
						++idleTicks;

						// Kinds 5 and 6 drift for 31 ticks in state 3, then clear their boxes and
						// enter state 4. They deactivate once that motion finishes.
						if (idleTicks > 30)
						{
							velocityX = 0;
							travelX = 0;
							setBounds(0, 0, 0, 0);
							addHitBox(0, 0, 0, 0);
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

		travelX += velocityX;
		travelY += velocityY;
		// Direction flips before the position moves. With a limit of 0, as set for kinds 5 and 6
		// in state 3, the fighter sways within a few pixels.
		if (Math.abs(travelX) > speedLimitX)
		{
			setVelocityX(-velocityX);
		}
		if (Math.abs(travelY) > speedLimitY)
		{
			setVelocityY(-velocityY);
		}

		posX += velocityX;
		posY += velocityY;
		updateBoxes();
	}

	public void updateBoxes()
	{
		// The hit box sits left of posX by hitOffsetX and the hurt box sits right by hurtOffsetX.
		// Both are raised by their Y offsets.
		addHitBox(posX - hitOffsetX, posY - hitOffsetY, hitWidth, hitHeight);
		addHurtBox(posX + hurtOffsetX, posY - hurtOffsetY, hurtWidth, hurtHeight);
	}

	public void render(int scrollX, int scrollY)
	{
		if (getMotion() != null)
		{
			getMotion().moveTo(getX() - scrollX, getY() - scrollY, -1, 100, 0);
		}
	}

	public void setVelocityX(int vx)
	{
		velocityX = vx;
	}

	static
	{
		(new int[1])[0] = -693;
	}
}
