/*
 * Loads a map from a resource file into a grid of MapCell chunks and draws it: each chunk is 8x8
 * tiles cut as 30-pixel columns from backgroundImg, and revealed chunks can be drawn as 24-pixel
 * blocks from mapBackground. Callers set tileX and tileY to the current chunk. renderCurrentView
 * redraws that chunk into gridImage only when those change. The scroll methods slide to a
 * neighbouring chunk over nine frames, with frameImage holding a copy of the old view. canMoveTo
 * checks steps within and across chunk edges against tile values and NPC positions. loadMap must
 * run before any drawing, since every other method reads the arrays it fills.
 */
package com.renrelix.sospded2yyy;

import app.context.AppMain;

import app.game.ui.Graphics;

import app.game.ui.Image;


import java.io.DataInputStream;

public class AudioPlayer {
	/**
	 * One MapCell per map chunk in row-major order, index x + y * mapWidth, each built by
	 * loadMapData from one of the file's prototype cells.
	 */
	public MapCell[] cells;
	public int mapWidth, mapHeight;
	/**
	 * Per-chunk prototype index, 0 to 63 after loading; drawObjects also uses it as the 24-pixel
	 * column number in mapBackground.
	 */
	public byte[] tiles;
	/**
	 * True where the chunk's file byte had bit 0x40 set; it is passed to the MapCell copy
	 * constructor and mirrors the block in drawObjects.
	 */
	public boolean[] tileTransparent;
	/**
	 * Chunks that drawObjects draws; set by markRevealed and cleared on every load.
	 */
	public boolean[] revealed;
	private Graphics blockOverlayGraphics = null;
	private Graphics chunkGraphics = null;
	private Graphics gridLayer = null;
	public Graphics frameGraphics = null;
	private Image backgroundImg, blockOverlay;
	/**
	 * Chunk last drawn into gridImage; -1 forces the next renderCurrentView to redraw, which
	 * loadMap relies on.
	 */
	private int lastChunkX = -1;
	private int lastChunkY = -1;
	/**
	 * tileX and tileY are the current chunk coordinates, set by callers; mapKind is a per-map
	 * number chosen in loadMap.
	 */
	public int tileX = 0, tileY = 0, mapKind = 0;
	private Image chunkImage, mapBackground;
	private Image gridImage;
	public Image frameImage;
	/**
	 * Static and reset to 0 on each load; loadMap sets it to 1 for ids 14, 15 and 17, and any
	 * nonzero value makes drawObjects draw nothing.
	 */
	public static int regionFlag = 0;
	/**
	 * paletteStep and pulseRadius are static and never reset by loadMap, so the marker animation
	 * carries on across instances and maps.
	 */
	private static int paletteStep = 0;
	private static int pulseRadius = 0;

	public final void renderCurrentView(Graphics gfx) {
		if (this.lastChunkX != this.tileX
				|| this.lastChunkY != this.tileY) {
			// Re-rendering only on a chunk change means repeated calls inside one chunk just copy
			// the cached gridImage.
			this.renderChunkTiles(this.tileX, this.tileY);
			this.lastChunkX = this.tileX;
			this.lastChunkY = this.tileY;
		}
		// Drawn 25 pixels down, the same vertical offset the scroll methods use.
		gfx.drawImage(this.gridImage, 0, 25, 0);
	}

	/**
	 * Maps an id to a map file section, a background tile strip, an optional mapBackground strip
	 * and a mapKind. Ids outside -1 to 23 load nothing, keeping the previous cells and map size
	 * while leaving backgroundImg and mapBackground null. Exceptions are printed and swallowed, so
	 * a failed load can leave partly filled arrays.
	 */
	public final void loadMap(int mapId) {
		// Invalidates the chunk cache so the new map's current chunk is rendered on the next
		// renderCurrentView.
		this.lastChunkX = -1;
		this.lastChunkY = -1;
		// Dropping both images before System.gc lets the old strips be collected before the new
		// ones load.
		this.backgroundImg = null;
		this.mapBackground = null;
		System.gc();
		this.mapKind = 0;
		regionFlag = 0;
		System.out.println("loadMapType: " + mapId);
		try {
			if (mapId == -1) {
				// loadMapData runs before each background load because it sets backgroundImg to
				// null itself; reversing the order would discard the new image.
				loadMapData(-1);
				this.backgroundImg = Image.loadImage("/bg2");
				this.mapKind = -1;
			} else if (mapId == 0) {
				loadMapData(0);
				this.backgroundImg = Image.loadImage("/bg1");
				this.mapKind = 10;
			} else if (mapId == 1) {
				loadMapData(1);
				this.backgroundImg = Image.loadImage("/bg1");
				this.mapBackground = Image.loadImage("/bg1s.png");
				this.mapKind = 1;
			} else if (mapId == 2) {
				loadMapData(2);
				this.backgroundImg = Image.loadImage("/bg2.png");
				this.mapBackground = Image.loadImage("/bg2s.png");
				this.mapKind = 2;
			} else if (mapId == 3) {
				loadMapData(3);
				this.backgroundImg = Image.loadImage("/bg3.png");
				this.mapBackground = Image.loadImage("/bg3s.png");
				this.mapKind = 3;
			} else if (mapId == 4) {
				loadMapData(4);
				this.backgroundImg = Image.loadImage("/bg4.png");
				this.mapBackground = Image.loadImage("/bg4s.png");
				this.mapKind = 4;
			} else if (mapId == 5) {
				loadMapData(5);
				this.backgroundImg = Image.loadImage("/bg5.png");
				this.mapBackground = Image.loadImage("/bg5s.png");
				this.mapKind = 5;
			} else if (mapId == 6) {
				loadMapData(6);
				this.backgroundImg = Image.loadImage("/bg1");
				this.mapKind = 1;
				this.mapBackground = Image.loadImage("/s1.png");
			} else if (mapId == 7) {
				loadMapData(7);
				this.backgroundImg = Image.loadImage("/bg2");
				this.mapKind = 2;
				this.mapBackground = Image.loadImage("/s2.png");
			} else if (mapId == 8) {
				loadMapData(8);
				this.backgroundImg = Image.loadImage("/bg4");
				this.mapKind = 4;
				this.mapBackground = Image.loadImage("/s4.png");
			} else if (mapId == 9) {
				loadMapData(9);
				this.backgroundImg = Image.loadImage("/bg1");
				this.mapKind = 1;
				this.mapBackground = Image.loadImage("/s0.png");
			} else if (mapId == 10) {
				loadMapData(10);
				this.backgroundImg = Image.loadImage("/bg0");
				this.mapKind = 0;
			} else if (mapId == 11) {
				loadMapData(mapId);
				this.backgroundImg = Image.loadImage("/bg3");
				this.mapKind = 3;
				this.mapBackground = Image.loadImage("/s3.png");
			} else if (mapId == 17) {
				loadMapData(mapId);
				this.backgroundImg = Image.loadImage("/bg3");
				this.mapKind = 3;
				regionFlag = 1;
				this.mapBackground = Image.loadImage("/s3.png");
			} else if (mapId == 12) {
				loadMapData(mapId);
				this.backgroundImg = Image.loadImage("/bg4");
				this.mapKind = 4;
				this.mapBackground = Image.loadImage("/s4.png");
			} else if (mapId == 13) {
				loadMapData(mapId);
				this.backgroundImg = Image.loadImage("/bg2");
				this.mapKind = 2;
				this.mapBackground = Image.loadImage("/s2.png");
			} else if (mapId == 14) {
				loadMapData(mapId);
				this.backgroundImg = Image.loadImage("/bg3");
				this.mapKind = 3;
				regionFlag = 1;
				this.mapBackground = Image.loadImage("/s5.png");
			} else if (mapId == 15) {
				loadMapData(mapId);
				this.backgroundImg = Image.loadImage("/bg3");
				this.mapKind = 3;
				regionFlag = 1;
				this.mapBackground = Image.loadImage("/s5.png");
			} else if (mapId == 16) {
				loadMapData(mapId);
				this.backgroundImg = Image.loadImage("/bg1");
				this.mapKind = 1;
				this.mapBackground = Image.loadImage("/s1.png");
			} else if (mapId >= 18 && mapId <= 23) {
				this.mapKind = 20;
				loadMapData(mapId);
				this.backgroundImg = Image.loadImage("/bgnei");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return;
	}

	public AudioPlayer(final int width, final int height) {
		this.chunkImage = Image.createImage(30, 30);
		this.blockOverlay = Image.createImage(24, 24);
		this.blockOverlayGraphics = this.blockOverlay.getGraphics();
		this.chunkGraphics = this.chunkImage.getGraphics();

		this.gridImage = Image.createImage(width, height);
		this.frameImage = Image.createImage(width, height);
		this.frameGraphics = this.frameImage.getGraphics();
		this.gridLayer = this.gridImage.getGraphics();
	}

	/**
	 * Picks the file and section for mapId, then reads a count byte, that many prototype MapCells,
	 * a table of unsigned shorts, two ignored bytes, width and height bytes, and width*height
	 * chunk bytes. Ids that share a file differ only in sectionOffset; for example, mapId 13 opens
	 * /o7.m with sectionOffset 1.
	 */
	private void loadMapData(final int mapId) {
		String filename = null;
		int sectionOffset = 0;

		if (mapId == 18 || mapId == 19 || mapId == 20 || mapId == 21
				|| mapId == 22 || mapId == 23) {
			filename = "/o20.m";
		} else if (mapId == 6 || mapId == 16) {
			filename = "/o6.m";
			if (mapId == 16)
				sectionOffset = 1;
		} else if (mapId == 7 || mapId == 13) {
			filename = "/o7.m";
			if (mapId == 13)
				sectionOffset = 1;
		} else if (mapId == 8 || mapId == 12) {
			filename = "/o8.m";
			if (mapId == 12)
				sectionOffset = 1;
		} else if (mapId == 14 || mapId == 15) {
			filename = "/o14.m";
			if (mapId == 15)
				sectionOffset = 1;
		} else if (mapId == 17) {
			filename = "/o11.m";
		} else {
			filename = "/o" + mapId + ".m";
		}

		// Among ids 18 to 23, id 18 keeps offset 0; for example, id 21 selects the third table
		// entry.
		if (mapId == 20)
			sectionOffset = 1;
		else if (mapId == 21)
			sectionOffset = 2;
		else if (mapId == 19)
			sectionOffset = 3;
		else if (mapId == 22)
			sectionOffset = 3;
		else if (mapId == 23)
			sectionOffset = 4;

		System.out.println("LoadFile /o" + mapId + ".m");
		this.backgroundImg = null;
		// cells is cleared before reading and reassigned only once width and height are read, so a
		// failure before that point leaves it null.
		this.cells = null;

		try (DataInputStream dis = new DataInputStream(AppMain.openResource(
					filename.getClass(), filename))) {
			final int prototypeCount = dis.readUnsignedByte();
			MapCell[] prototypes = new MapCell[prototypeCount];
			for (int p = 0; p < prototypeCount; p++) {
				prototypes[p] = new MapCell(dis);
			}

			System.out.println("num=" + prototypeCount);

			// skip to this map's section entry in the shared file
			dis.skip(sectionOffset << 1);
			// Example: sectionOffset 2 skips 4 bytes and reads the third short; that value is the
			// number of bytes from just after the entry to this map's section.
			int skipLen = dis.readUnsignedShort();
			System.out.println("skip=" + skipLen);
			dis.skip(skipLen);

			// These two bytes are read only to step past them.
			dis.readUnsignedByte();
			dis.readUnsignedByte();

			this.mapWidth = dis.readUnsignedByte();
			this.mapHeight = dis.readUnsignedByte();

			// All four arrays share one index per chunk, x + y * mapWidth, so their lengths must
			// match.
			this.tiles = new byte[mapWidth * mapHeight];
			this.tileTransparent = new boolean[mapWidth * mapHeight];
			this.revealed = new boolean[mapWidth * mapHeight];
			this.cells = new MapCell[mapWidth * mapHeight];

			for (int i = 0; i < this.tiles.length; i++) {

				// Example: byte 0x45 gives tileTransparent true and prototype index 5.
				this.tiles[i] = dis.readByte();
				this.tileTransparent[i] = false;
				this.revealed[i] = false;

				// bit 0x40 marks a mirrored cell, the low 6 bits are the prototype index
				if ((this.tiles[i] & 0x40) != 0)
					this.tileTransparent[i] = true;
				// After the mask the index is 0 to 63, so an index not below prototypeCount
				// throws, and the catch below handles it.
				this.tiles[i] &= 0x3f;

				if (this.tiles[i] >= 0)
					this.cells[i] = new MapCell(
							prototypes[this.tiles[i]],
							this.tileTransparent[i]);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return;
	}

	/**
	 * Draws each revealed chunk as a 24x24 block at x*24, y*24, taking column tiles[i]*24 of
	 * mapBackground and mirroring it when tileTransparent is set. For example, index 3 starts 72
	 * pixels into the strip. Nothing is drawn while regionFlag is nonzero.
	 */
	public final void drawObjects(Graphics gfx) {
		if (regionFlag == 0) {
			for (int y = 0; y < this.mapHeight; y++) {
				for (int x = 0; x < this.mapWidth; x++) {
					int cellIdx = x + (y * mapWidth);
					if (this.revealed[cellIdx]) {
						int srcX = tiles[cellIdx] * 24;
						boolean isTransparent = tileTransparent[cellIdx];

						if (!isTransparent) {
							// Draw unmirrored tile directly
							this.blockOverlayGraphics.drawImage(this.mapBackground, -srcX, 0,
									0);
						} else {
							// Mirrored tile
							boolean flipH = tileTransparent[cellIdx];

							if (flipH) {
								// Mirroring reverses the strip, so the column is counted from the
								// right: with width 240, index 3 gives 240 - 72 - 24 = 144.
								srcX = this.mapBackground.getWidth() - srcX - 24; // Adjust
																			// for
																			// flipped
																			// image
							}

							Effects.drawImagePart(this.blockOverlayGraphics, mapBackground,
									-srcX, 0, 20, // TOP|LEFT
									SpriteSheet.computeFlipFlags(
									flipH, false)); // Horizontal
													// flip
						}
						// Draw the composed 24x24 block onto the scene
						gfx.drawImage(this.blockOverlay, x * 24, y * 24, 0);
					}
				}
			}
		}
	}

	/**
	 * x and y are local tile coordinates in the current chunk; one step past an edge moves into
	 * the neighbouring chunk and wraps that coordinate. Example: x -1, y 3 checks chunk tileX-1 at
	 * local (7, 3). Returns false outside the map, when MapCell.isWalkable rejects the tile, or
	 * when a visible NPC in slots 0 to 159 stands there.
	 */
	public final boolean canMoveTo(int x, int y) {
		int nextTileX = tileX;
		int nextTileY = tileY;
		int newX = x;
		int newY = 7;
		// The x checks come first, so when x and y are both out of range only the x wrap applies
		// and y is used as given.
		if (x < 0) {
			newX = 7;
			newY = y;
			nextTileX--;
		} else if (x > 7) {
			newX = 0;
			newY = y;
			nextTileX++;
		} else if (y < 0) {
			newY = 7;
			nextTileY--;
		} else if (y > 7) {
			newY = 0;
			nextTileY++;
		} else {
			newY = y;
		}

		if (nextTileX < 0 || nextTileY < 0 || nextTileX >= this.mapWidth
				|| nextTileY >= this.mapHeight) {
			return false;
		}

		int idx = nextTileX + (nextTileY * mapWidth);
		boolean walkable = cells[idx]
				.isWalkable(newX, newY);
		if (walkable) {
			for (int i = 0; i < 160; i++) {
				if (Npc.npcs[i] != null
						&& Npc.npcs[i].visible == true
						&& Npc.npcs[i].regionX == nextTileX
						&& Npc.npcs[i].regionY == nextTileY
						&& ((Npc.npcs[i].tileX == newX) && (Npc.npcs[i].tileY == newY))) {
					walkable = false;
				}
			}
		}
		return walkable;
	}

	/**
	 * Renders chunk (chunkX, chunkY) into gridImage. Each of its 8x8 tiles is cut from column
	 * tiles[i]*30 of backgroundImg into chunkImage, flipped as flipX and flipY say, then copied to
	 * x*30, y*30. Tiles with a negative index draw nothing. lastChunkX and lastChunkY are not
	 * updated here.
	 */
	private void renderChunkTiles(final int chunkX, final int chunkY) {
		int cellIdx = chunkX + chunkY * this.mapWidth;
		System.out.println("x,y:" + chunkX + "," + chunkY + " mid:" + cellIdx);
		MapCell obj = this.cells[cellIdx];
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				int tileIdx = y * 8 + x;

				if (obj.tiles[tileIdx] >= 0) {
					int srcX = obj.tiles[tileIdx] * 30;
					if (!obj.flipX[tileIdx] && !obj.flipY[tileIdx]) {
						this.chunkGraphics.drawImage(this.backgroundImg, -srcX, 0, 0);
					} else {
						if (obj.flipX[tileIdx])
							srcX = (this.backgroundImg.getWidth() - srcX) - 30;
						Effects.drawImagePart(this.chunkGraphics,
								this.backgroundImg, -srcX, 0, 20,
								SpriteSheet.computeFlipFlags(
								obj.flipX[tileIdx],
								obj.flipY[tileIdx]));
					}

					this.gridLayer.drawImage(this.chunkImage, x * 30,
							y * 30, 20); // TOP|LEFT
				}
			}
		}
	}

	/**
	 * Copies the current view into frameImage and renders the chunk above into gridImage. Over
	 * nine frames it then moves both down 30 pixels per frame, with the NPC offset following.
	 * tileX and tileY are not changed; once the caller updates them, the stale lastChunk values
	 * make the next renderCurrentView render that chunk again.
	 */
	public final void scrollNorth(Engine engine) {
		this.frameGraphics.drawImage(this.gridImage, 0, 0, 0);
		this.renderChunkTiles(this.tileX, this.tileY - 1);
		for (int i = 0; i < 9; i++) {
			Engine.markTime();
			Engine.graphics.drawImage(this.frameImage, 0, i * 30 + 25, 0);
			Engine.graphics.drawImage(this.gridImage, 0,
					-BattleScreen.displayWidth + i * 30 + 25, 0);
			Npc.renderAll(Engine.graphics);
			// offsetY accumulates so NPCs move with the map, and it is reset to 0 after the loop.
			Npc.offsetY += 30;
			BattleScreen.drawStatusBars();
			engine.redraw();
			Engine.waitFrame();
		}
		Npc.offsetY = 0;
	}

	/**
	 * Mirror of scrollNorth for the chunk below: the old view moves up while the new one starts
	 * displayWidth pixels lower.
	 */
	public final void scrollSouth(Engine engine) {
		this.frameGraphics.drawImage(this.gridImage, 0, 0, 0);
		this.renderChunkTiles(this.tileX, this.tileY + 1);
		for (int i = 0; i < 9; i++) {
			Engine.markTime();
			Engine.graphics.drawImage(this.frameImage, 0, -i * 30 + 25, 0);
			Engine.graphics
					.drawImage(this.gridImage, 0, -i * 30
							+ BattleScreen.displayWidth + 25, 0);
			Npc.renderAll(Engine.graphics);
			Npc.offsetY -= 30;
			BattleScreen.drawStatusBars();
			engine.redraw();
			Engine.waitFrame();
		}
		Npc.offsetY = 0;
	}

	/**
	 * The same sequence horizontally for the chunk to the left, with the new view starting
	 * canvasWidth pixels to the left and Npc.offsetX moving.
	 */
	public final void scrollWest(Engine engine) {
		this.frameGraphics.drawImage(this.gridImage, 0, 0, 0);
		this.renderChunkTiles(this.tileX - 1, this.tileY);
		for (int i = 0; i < 9; i++) {
			Engine.markTime();
			Engine.graphics.drawImage(this.frameImage, i * 30, 25, 0);
			Engine.graphics.drawImage(this.gridImage, -BattleScreen.canvasWidth
					+ i * 30, 25, 0);
			Npc.renderAll(Engine.graphics);
			Npc.offsetX += 30;
			BattleScreen.drawStatusBars();
			engine.redraw();
			Engine.waitFrame();
		}
		Npc.offsetX = 0;
	}

	/**
	 * Horizontal mirror of scrollWest for the chunk to the right.
	 */
	public final void scrollEast(Engine engine) {
		this.frameGraphics.drawImage(this.gridImage, 0, 0, 0);
		this.renderChunkTiles(this.tileX + 1, this.tileY);
		for (int i = 0; i < 9; i++) {
			Engine.markTime();
			Engine.graphics.drawImage(this.frameImage, -i * 30, 25, 0);
			Engine.graphics.drawImage(this.gridImage,
					-i * 30 + BattleScreen.canvasWidth, 25, 0);
			Npc.renderAll(Engine.graphics);
			Npc.offsetX -= 30;
			BattleScreen.drawStatusBars();
			engine.redraw();
			Engine.waitFrame();
		}
		Npc.offsetX = 0;
	}

	/**
	 * Draws a 2x2 dot and a growing circle at the chunk's 24-pixel position plus twice the local
	 * tile of Npc.npcs[0], in a colour that changes on every call.
	 */
	public final void drawPlayerMarker(final Graphics graphics) {
		graphics.setColorRgb(paletteStep, 255, paletteStep);
		paletteStep += 25;
		// Example: steps run 0, 25, ..., 250, then 275 % 255 = 20, so each cycle starts at a
		// different value.
		paletteStep %= 255;
		graphics.fillRect(this.tileX * 24 + Npc.npcs[0].tileX * 2,
				this.tileY * 24 + Npc.npcs[0].tileY * 2, 2, 2);
		graphics.drawArc(this.tileX * 24 + Npc.npcs[0].tileX * 2 - pulseRadius,
				this.tileY * 24 + Npc.npcs[0].tileY * 2 - pulseRadius,
				pulseRadius * 2 + 1, pulseRadius * 2 + 1, 0, 360);
		// The radius runs 0 to 25, then restarts at 0; the arc's box of side 2r+1 is offset by r,
		// so the circle stays centred near the dot.
		pulseRadius++;
		if (pulseRadius > 25)
			pulseRadius = 0;
	}

	/**
	 * Marks the current chunk so drawObjects draws it; the only bounds check is the array's own.
	 */
	public final void markRevealed() {
		System.out.println("X,Y: " + this.tileX + "," + this.tileY);
		int cellIdx = this.tileX + this.tileY * this.mapWidth;
		this.revealed[cellIdx] = true;
	}

	/**
	 * Returns the tile value at local (localX, localY) of cell (cellX, cellY) through
	 * MapCell.getValue, or -1 when the index is past the end of tiles. Example: mapWidth 4 and
	 * cell (1, 2) give index 9.
	 */
	public final int getCellValue(final int cellX, final int cellY,
			final int localX, final int localY) {
		int cellIdx = cellX + cellY * this.mapWidth;
		return cellIdx < this.tiles.length && this.tiles[cellIdx] >= 0 ? this.cells[cellX
				+ cellY * this.mapWidth]
				.getValue(localX, localY)
				: -1;
	}
}
