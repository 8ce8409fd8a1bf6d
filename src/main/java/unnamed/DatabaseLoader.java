/*
 * Opens the "database" resource when built and loads tables from its numbered companion resources;
 * loadRecord prints any failure and still returns the newly constructed DataTable.
 */
package unnamed;

final class DatabaseLoader {
	private ResourceBin database;

	private DatabaseLoader(GameData game, byte tag) {
		if (this.database == null) {
			try {
				this.database = new ResourceBin("database");
				this.database.closeStream();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	DataTable loadRecord(int tableIndex) {
		DataTable record = new DataTable();

		try {
			// Reads resource database_NNN, with the number padded to three digits.
			record.load(this.database.openNumberedEntry(tableIndex, true));
			this.database.closeStream();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return record;
	}

	DatabaseLoader(GameData game) {
		this(game, (byte) 0);
	}
}
