package unnamed;

/**
 * Growable list of fighters, monsters and pickups. Callers cast get(i). remove(i) moves the later
 * items down by one.
 */
public final class ObjectList {
	public int count;
	private Object[] items = new Object[8];

	public ObjectList() {
	}

	public final void add(Object item) {
		if (count == items.length) {
			Object[] bigger = new Object[items.length * 2];
			System.arraycopy(items, 0, bigger, 0, count);
			items = bigger;
		}
		items[count++] = item;
	}

	public final Object get(int index) {
		return index >= 0 && index < count ? items[index] : null;
	}

	public final void remove(int index) {
		if (index < 0 || index >= count) {
			return;
		}
		System.arraycopy(items, index + 1, items, index, count - index - 1);
		items[--count] = null;
	}

	public final void clear() {
		for (int i = 0; i < count; i++) {
			items[i] = null;
		}
		count = 0;
	}
}
