package com.renrelix.sospded2yyy;

public class Menu {
	public int scrollX = 0, scrollY = 0;
	public int selected = 0, x = 0, y = 0, width = 0, height = 0;
	public int mode = 0;
	public int count = 0;
	public int pageStart = 0;
	public boolean wrap = false;
	public boolean locked = false;
	public String[] labels = null;
	public int[] values = null;
	public String[] pair;
	public boolean hasPair;

	public final void clearPair() {
		this.pair = null;
		this.hasPair = false;
	}

	public Menu(final int x, final int y, final int width, final int height,
			final int scrollX, final int scrollY, final int selected,
			final int mode, final int count, final boolean wrap) {
		this.mode = mode;
		// Only mode 1 allocates labels and values; other modes start with them null.
		if (this.mode == 1) {
			this.count = count;
			this.labels = new String[count];
			this.values = new int[count];
		}
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.scrollX = scrollX;
		this.scrollY = scrollY;
		this.selected = selected;
		this.wrap = wrap;
	}

	public final void resize(final int count) {
		// Resizing does nothing in mode 0 or before labels exist, and it discards all labels and
		// values.
		if (this.mode != 0) {
			if (this.labels != null) {
				for (int i = 0; i < this.count; i++)
					this.labels[i] = null;
				this.values = null;
				this.labels = null;
				this.count = count;
				this.pageStart = 0;
				this.labels = new String[this.count];
				this.values = new int[this.count];
			}
		}
	}

	public final void setLabel(final int index, final String text) {
		// A mode 0 menu or an index at or past count is ignored; negative indexes still throw.
		if (this.mode != 0 && index < this.count)
			this.labels[index] = text;
	}

	public final void setLabel(final int index, final String text,
			final int value) {
		if (this.mode != 0 && index < this.count) {
			this.labels[index] = text;
			this.values[index] = value;
		}
	}

	/**
	 * Sets hasPair so a caller can tell a pair from no pair without checking for null.
	 */
	public final void setPair(final String text1, final String text2) {
		this.pair = new String[2];
		this.pair[0] = text1;
		this.pair[1] = text2;
		this.hasPair = true;
	}
}
