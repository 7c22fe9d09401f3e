/*
 * Holds one item's fields; the constructor sets only id, cast to a byte.
 */
package com.renrelix.sospded2yyy;

public class Item {
	public byte id;
	public byte quantity;
	public byte level;
	public String label = null;
	public int price = 0;

	public Item(final int id) {
		this.id = (byte) id;
	}
}
