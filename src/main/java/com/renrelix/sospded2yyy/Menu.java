package com.renrelix.sospded2yyy;

public class Menu {
	public int color = 0, backColor = 0, textColor = 0;
	public int selected = 0, x = 0, y = 0, width = 0, height = 0;
	public int mode = 0;
	public int itemCount = 0;
	public int pageStart = 0;
	public boolean hasPortrait = false;
	public boolean hasTitle = false;
	public String[] items = null;
	public int[] ids = null;
	public String[] arrows;
	public boolean hasArrows;

	public final void clear() {
		this.arrows = null;
		this.hasArrows = false;
	}

	public Menu(final int x, final int y, final int width, final int height,
			final int color, final int textColor, final int backColor,
			final int mode, final int itemCount, final boolean hasPortrait) {
		this.mode = mode;
		// Only mode 1 allocates items and ids; other modes start with them null.
		if (this.mode == 1) {
			this.itemCount = itemCount;
			this.items = new String[itemCount];
			this.ids = new int[itemCount];
		}
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.color = color;
		this.backColor = backColor;
		this.textColor = textColor;
		this.hasPortrait = hasPortrait;
	}

	public final void setItemCount(final int itemCount) {
		// Resizing does nothing in mode 0 or before items exist, and it discards all items and
		// ids.
		if (this.mode != 0) {
			if (this.items != null) {
				for (int i = 0; i < this.itemCount; i++)
					this.items[i] = null;
				this.ids = null;
				this.items = null;
				this.itemCount = itemCount;
				this.pageStart = 0;
				this.items = new String[this.itemCount];
				this.ids = new int[this.itemCount];
			}
		}
	}

	public final void setLabel(final int index, final String text) {
		// A mode 0 menu or an index at or past itemCount is ignored; negative indexes still throw.
		if (this.mode != 0 && index < this.itemCount)
			this.items[index] = text;
	}

	public final void setLabel(final int index, final String text,
			final int value) {
		if (this.mode != 0 && index < this.itemCount) {
			this.items[index] = text;
			this.ids[index] = value;
		}
	}

	/**
	 * Sets hasArrows so a caller can tell a arrows from no arrows without checking for null.
	 */
	public final void setChoices(final String text1, final String text2) {
		this.arrows = new String[2];
		this.arrows[0] = text1;
		this.arrows[1] = text2;
		this.hasArrows = true;
	}
}
