package com.renrelix.sospded2yyy;

import java.io.DataInputStream;

/**
 * A map cell: the stream form holds packed nibble data, the derived form expands a prototype into
 * 64 tiles with flip flags.
 */
public class MapCell {
	private byte[] data;
	private int nibbleIndex = 0;

	public boolean[] flipX, flipY;

	public int value = 0;// tileset id
	public int[] tiles = new int[64];// 8*8 sized tile ids

	public MapCell(DataInputStream dis) throws Exception {
		this.nibbleIndex = 0;
		this.data = new byte[dis.readUnsignedByte()];
		for (int i = 0; i < this.data.length; i++)
			this.data[i] = dis.readByte();
		// 64 nibbles give each tile's number of choices, then the rest is the cell's value.
		for (int i = 0; i < 64; i++)
			this.tiles[i] = this.nextNibble();
		for (int i = 32; i < this.data.length; i++)
			this.value = (this.value << 8) | (this.data[i] & 0xff);
	}

	private int nextNibble() {
		int value = this.data[this.nibbleIndex / 2];
		// Even positions read the high nibble, odd the low; values above 7 become negative, e.g.
		// 0xF gives -1.
		if (this.nibbleIndex++ % 2 == 0)
			value = (value & 0xf0) >> 4;
		else
			value &= 0xf;
		if (value > 7)
			value -= 16;
		return value;
	}

	public boolean isWalkable(int tileX, int tileY) {
		// Only the ground tiles 0 and 1 are walkable.
		int value = this.getValue(tileX, tileY);
		return value == 0 || value == 1;
	}

	public int getValue(int tileX, int tileY) {
		if (tileX >= 0 && tileY >= 0 && tileX < 8 && tileY < 8) {
			int tileIndex = tileY * 8 + tileX;
			// A -1 tile masks to 127, and out-of-range coordinates return -17, so neither counts
			// as walkable.
			return this.tiles[tileIndex] & 0x7f;// not include metadata and
												// only get tileset id
		}
		return -17;
	}

	MapCell(MapCell prototype, boolean doFlip) {
		this.value = prototype.value;
		this.nibbleIndex = 0;
		if (this.value != 0) {
			this.flipX = new boolean[64];
			this.flipY = new boolean[64];
			int values = this.value;

			// value is decoded as a mixed-radix number, last tile first, each tile taking
			// prototype.tiles[i] choices.
			for (int i = 63; i >= 0; i--) {
				this.tiles[i] = prototype.tiles[i] > 0 ? values % prototype.tiles[i] : -1;
				values = prototype.tiles[i] > 0 ? values / prototype.tiles[i] : values;
				this.flipX[i] = false;
				this.flipY[i] = false;
				if (doFlip
						&& prototype.tiles[i] != prototype.tiles[63 - i]
						&& prototype.tiles[i] != 1) {
					// One extra binary digit per qualifying tile decides its flip; an even digit
					// sets the flip.
					if (values % 2 == 0) {
						this.flipX[i] = true;
					}
					values = values / 2;
				}
			}

			for (int i = 0; i < 64; i++) {
				if (doFlip && prototype.tiles[i] == prototype.tiles[63 - i]
						&& prototype.tiles[i] != 1) {
					if (values % 2 == 0) {
						this.flipY[i] = true;
					}
					values = values / 2;
				}
			}
			
		}
	}
}
