/*
 * Loads a sprite sheet image with a binary layout, then draws groups of rectangular parts from it,
 * each with its own offset and flips. load reads the image once and passes the .bin data to
 * readData, which fills the part rectangles, the group part lists and entryTable. drawGroup needs
 * the image, the part rectangles and the group lists; without the layout it draws the whole image.
 * release drops everything, after which drawGroup draws nothing until load runs again.
 */
package com.renrelix.sospded2yyy;

import app.context.AppMain;
import app.game.ui.Graphics;
import app.game.ui.Image;

import java.io.DataInputStream;
import java.io.IOException;

public class SpriteSheet {
	/**
	 * Four shorts per item: index into partBounds, flip bits, x offset, y offset.
	 */
	private short[][] groupParts;

	/**
	 * 16-bit values per entry, read by readData and used by no drawing in this class.
	 */
	public short[][] entryTable;

	private Image sheet;

	/**
	 * Four shorts per part: source x, y, width and height in the sheet.
	 */
	private short[] partBounds;

	/**
	 * Neither flip gives 0; both flips together use Effects.transformFlags(4).
	 */
	public static final int computeFlipFlags(boolean flipX, boolean flipY) {
		return !flipX && !flipY ? 0 : (flipX && !flipY ? Effects.transformFlags(1)
				: (!flipX && flipY ? Effects.transformFlags(2)
						: Effects.transformFlags(4)));
	}

	/**
	 * The three tables must be read in this order, as the stream holds no markers between them.
	 * Group and entry counts are unsigned bytes, so each table holds at most 255 of them.
	 */
	private void readData(DataInputStream stream) throws IOException {
		// bits 0-3 widen the part bounds, bits 4-5 widen the part offsets
		byte format = stream.readByte();
		int partCount = stream.readUnsignedShort();
		partBounds = new short[partCount * 4];

		for (int part = 0; part < partCount; ++part) {
			// For example format 0 reads every bound as a byte from 0 to 255, while format 15
			// reads four big-endian shorts.
			partBounds[part * 4] = (short) ((format & 1) != 0 ? stream.readShort()
					: stream.readUnsignedByte());
			partBounds[part * 4 + 1] = (short) ((format & 2) != 0 ? stream.readShort()
					: stream.readUnsignedByte());
			partBounds[part * 4 + 2] = (short) ((format & 4) != 0 ? stream.readShort()
					: stream.readUnsignedByte());
			partBounds[part * 4 + 3] = (short) ((format & 8) != 0 ? stream.readShort()
					: stream.readUnsignedByte());
		}

		int groupCount = stream.readUnsignedByte();
		groupParts = new short[groupCount][];

		for (int group = 0; group < groupCount; ++group) {
			int count = stream.readUnsignedByte();
			groupParts[group] = new short[count * 4];

			for (int item = 0; item < count; ++item) {
				// The part index is an unsigned byte, 0 to 255; the flip bits are a signed byte.
				groupParts[group][item << 2] = (short) stream.readUnsignedByte();
				groupParts[group][(item << 2) + 1] = (short) stream.readByte();
				if ((format & 16) != 0) {
					groupParts[group][(item << 2) + 2] = stream.readShort();
				} else {
					// Without bits 4 and 5 the offsets are signed bytes, from -128 to 127.
					groupParts[group][(item << 2) + 2] = (short) stream.readByte();
				}

				if ((format & 32) != 0) {
					groupParts[group][(item << 2) + 3] = stream.readShort();
				} else {
					groupParts[group][(item << 2) + 3] = (short) stream.readByte();
				}
			}
		}

		int entryCount = stream.readUnsignedByte();
		entryTable = new short[entryCount][];

		for (int entry = 0; entry < entryCount; ++entry) {
			int length = stream.readUnsignedByte();
			this.entryTable[entry] = new short[length];

			for (int item = 0; item < length; ++item) {
				int low = stream.readUnsignedByte();
				int high = stream.readUnsignedByte();
				// Entry values are little-endian, unlike readShort, so bytes 0x34 then 0x12 give
				// 0x1234; values of 0x8000 or more become negative shorts.
				this.entryTable[entry][item] = (short) (low + (high << 8));
			}
		}

	}

	/**
	 * Clearing sheet also makes the next load read the image again.
	 */
	public final void release() {
		entryTable = (short[][]) null;
		groupParts = (short[][]) null;
		partBounds = null;
		sheet = null;
	}

	public final void drawGroup(Graphics graphics, int x, int y, boolean flipX,
			boolean flipY, int group) {
		if (sheet != null) {
			if (groupParts != null && partBounds != null
					&& groupParts[group] != null) {
				short[] parts = groupParts[group];

				// each part: bounds index, flip bits, x offset, y offset
				for (int item = 0; item < parts.length; item += 4) {
					// The & 0xFFFF treats the stored index as unsigned before it is scaled to four
					// fields.
					short srcX = partBounds[(parts[item] & 0xFFFF) << 2];
					short srcY = partBounds[((parts[item] & 0xFFFF) << 2) + 1];
					short partWidth = partBounds[((parts[item] & 0xFFFF) << 2) + 2];
					short partHeight = partBounds[((parts[item] & 0xFFFF) << 2) + 3];
					boolean partFlipX = false;
					boolean partFlipY = false;
					int drawY = 0;
					int drawX = 0;
					int clipX = srcX;
					int clipY = srcY;
					partFlipX = ((parts[item + 1] & 0xFFFF) & 1) != 0;
					partFlipY = ((parts[item + 1] & 0xFFFF) & 2) != 0;
					// XOR lets a group flip cancel a part's own flip.
					partFlipX ^= flipX;
					partFlipY ^= flipY;
					// A group flip mirrors the offset around the anchor point.
					if (flipX) {
						drawX = x - parts[item + 2];
					} else {
						drawX = x + parts[item + 2];
					}

					if (flipY) {
						drawY = y - parts[item + 3];
					} else {
						drawY = y + parts[item + 3];
					}

					// Mirroring the part moves its left edge back by its width, for example x 100,
					// offset 10 and width 16 with flipX give 74, matching 110 to 126 mirrored.
					if (partFlipX) {
						clipX = sheet.getWidth() - srcX - partWidth;
						drawX -= partWidth;
					}

					if (partFlipY) {
						clipY = sheet.getHeight() - srcY - partHeight;
						drawY -= partHeight;
					}

					int transform = computeFlipFlags(partFlipX, partFlipY);
					// Parts lying wholly off screen are skipped.
					if (drawY + partHeight >= 0 && drawX + partWidth >= 0
							&& drawX <= BattleScreen.screenWidth
							&& drawY <= BattleScreen.screenHeight) {
						graphics.setClip(drawX, drawY, partWidth, partHeight);
						if (transform == 0) {
							// The clip limits drawing to the part's rectangle while the whole
							// sheet is shifted so the source region lands there.
							graphics.drawImage(sheet, drawX - clipX, drawY - clipY,
									20);
						} else {
							Effects.drawImageTransformed(graphics, sheet, drawX, drawY,
									clipX, clipY, partWidth, partHeight, 20, transform);
						}
					}
				}
			} else {
				// Without a layout the whole sheet is drawn at (x, y) with the group flip.
				int transform = computeFlipFlags(flipX, flipY);
				if (transform == 0) {
					graphics.drawImage(sheet, x, y, 20);
				} else {
					Effects.drawImagePart(graphics, sheet, x, y, 20, transform);
				}
			}

		}
	}

	/**
	 * The image is loaded only while none is held, but each call rereads the .bin data and
	 * replaces all three tables.
	 */
	public final void load(String dataName, String imageName) throws IOException {
		if (sheet == null) {
			sheet = Image.loadImage(new StringBuffer().append("/").append(imageName)
					.append(".png").toString());
		}

		String path = new StringBuffer().append("/").append(dataName).append(".bin")
				.toString();
		DataInputStream stream = new DataInputStream(AppMain.openResource(getClass(),
				path));
		readData(stream);
		stream.close();
	}
}
