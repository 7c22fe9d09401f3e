/*
 * Draws markup text boxes, paged dialogs and scrolling selection lists onto Engine.graphics, and
 * blocks until the player answers. showDialog and showHeadDialog go through displayMessage;
 * showHeadDialog first slides a portrait and the box into place over five frames. showMenu and
 * selectMenuOption wrap runMenuSelection, which redraws the list and the side panels picked by
 * BattleScreen flags until confirm or cancel. The public entry points that open a box first copy
 * the current screen into gameMap.frameGraphics and paint frameImage back afterwards, so the scene
 * under the box returns. charBuffer is scratch space shared by both text layouts, and the static
 * portraitState persists between calls.
 */
package com.renrelix.sospded2yyy;

import app.game.ui.Image;

public class MenuRenderer {
	/**
	 * Scratch copy of the text being laid out; String.getChars throws IndexOutOfBoundsException if
	 * the text is longer than 200 characters.
	 */
	private char[] charBuffer = new char[200];

	private Engine game;

	/**
	 * The low 16 bits hold the head index of the previous head dialog and bit 16 picks the side;
	 * being static, it is shared by every instance.
	 */
	private static int portraitState;

	public MenuRenderer(Engine game) {
		this.game = game;
	}

	private void drawFilledBox(int x, int y, int width, int height, int color) {
		Engine.graphics.setColor(color);
		Engine.graphics.fillRect(x, y, width, height);
	}

	/*
	 * Markup in the text: '|' starts a new line, '<' returns to the left
	 * edge, '>' right-aligns the rest, '_' jumps to the bottom line,
	 * R/G/B/Y/W pick a colour and N restores the menu's text colour.
	 */
	private void drawColoredText(Menu menu, String text,
			boolean quick) {
		Engine.graphics.setFont(BattleScreen.bannerFont);
		int x = menu.x;
		int y = menu.y;
		int width = menu.width;
		int height = menu.height;
		text.getChars(0, text.length(), charBuffer, 0);
		// The width of one wide CJK glyph serves as the cell size for margins and for the
		// end-of-row test.
		int glyphWidth = Engine.graphics.getFont().measureChar('国');
		int lineHeight = Engine.graphics.getFont().getLineHeight();
		// Splits the space left over after whole cells evenly between both sides, for example
		// width 100 and glyph 12 give 8 cells of 96 and a margin of 2.
		int margin = width - width / glyphWidth * glyphWidth >> 1;
		int left = x + margin;
		// With margin 2 this gives 100 - 4 + 4 = 100 pixels of usable row width.
		int innerWidth = width - (margin << 1) + 4;
		// Empty text draws nothing, not even the background box.
		if (text.length() > 0) {
			Engine.markTime();
			drawFilledBox(menu.x - 1, menu.y - 1, menu.width + 2,
					menu.height + 2, menu.backColor);
			int color = menu.textColor;
			int lineY = y + 0;
			// bottom is the last y at which a whole line still fits; a box shorter than one line
			// gets bottom just past the top so one row is still drawn.
			int bottom = y + height - 0 - lineHeight;
			if (lineY > bottom) {
				bottom = lineY + 1;
			}

			int index = 0;
			for (; lineY < bottom; lineY += lineHeight) {
				int penX = left + 0;
				// A row wraps once less than one wide cell of room remains, so a long line breaks
				// at whatever character reaches that point.
				while (penX < innerWidth + left - 0 - glyphWidth
						&& index < text.length()) {
					// '|' also advances lineY, and the for loop adds another lineHeight when this
					// row ends. After a code the loop starts again, so codes can follow each other.
					int code = index;
					if (charBuffer[index] == 124) {
						penX = left + 2;
						lineY += lineHeight;
						++index;
					} else if (charBuffer[index] == 60) {
						penX = left + 2;
						++index;
					} else if (charBuffer[index] == 62) {
						// The pen starts at the right edge minus the width of every later
						// character in the text, markup and characters after later '|' codes
						// included.
						penX = left + innerWidth - 2;

						for (int rest = index + 1; rest < text.length(); ++rest) {
							penX -= Engine.graphics.getFont().measureChar(
									charBuffer[rest]);
						}

						++index;
					} else if (charBuffer[index] == 95) {
						// '_' changes only the y position; the pen x stays where it was.
						lineY = y + height - 2 - lineHeight;
						++index;
					} else if (charBuffer[index] == 82) {
						color = 16711680;
						++index;
					} else if (charBuffer[index] == 71) {
						color = 0xFF00;
						++index;
					} else if (charBuffer[index] == 66) {
						color = 255;
						++index;
					} else if (charBuffer[index] == 89) {
						color = 16764928;
						++index;
					} else if (charBuffer[index] == 87) {
						color = 16777215;
						++index;
					}

					// Stops when a code was the last character, so nothing past the text is read.
					if (index >= text.length()) {
						break;
					}
					if (index > code) {
						continue;
					}

					// 'N' is checked after the colour chain and restores the menu's text colour.
					if (charBuffer[index] == 78) {
						color = menu.textColor;
						++index;
						continue;
					}

					Engine.graphics.setColor(color);
					Engine.graphics.drawChar(charBuffer[index], penX, lineY,
							0);
					penX += Engine.graphics.getFont().measureChar(
							charBuffer[index]);
					++index;
				}
			}

			// Only repaints; unlike displayMessage this draws once and never waits for a key.
			game.redraw();
		}
	}

	/**
	 * Lays text out like drawColoredText, but colour codes are written into menu.color, so a
	 * colour persists across pages and into later drawing of this menu. Each page fills the box
	 * and then waits for confirm or cancel; the result is whether confirm is pressed after the
	 * last wait, so a timed-out or cancelled dialog returns false.
	 */
	private boolean displayMessage(Menu menu, String text,
			boolean quick) {
		Engine.graphics.setFont(BattleScreen.bannerFont);
		int x = menu.x;
		int y = menu.y;
		int width = menu.width;
		int height = menu.height;
		text.getChars(0, text.length(), charBuffer, 0);
		int glyphWidth = Engine.graphics.getFont().measureChar('国');
		int lineHeight = Engine.graphics.getFont().getLineHeight();
		int margin = width - width / glyphWidth * glyphWidth >> 1;
		int left = x + margin;
		int innerWidth = width - (margin << 1) + 4;
		// The arrow labels sit in two boxes at the bottom corners, each two wide glyphs plus 4
		// pixels wide.
		if (menu.hasArrows) {
			Engine.graphics.setColor(16777215);
			Engine.graphics.fillRect(1, BattleScreen.screenHeight - (lineHeight + 2)
					- 1, (glyphWidth << 1) + 4, lineHeight + 2);
			Engine.graphics.fillRect(BattleScreen.screenWidth
					- ((glyphWidth << 1) + 4) - 1, BattleScreen.screenHeight
					- (lineHeight + 2) - 1, (glyphWidth << 1) + 4, lineHeight + 2);
			Engine.graphics.setColor(0);
			Engine.graphics.drawRect(0, BattleScreen.screenHeight - (lineHeight + 2)
					- 2, (glyphWidth << 1) + 4, lineHeight + 2);
			Engine.graphics.drawRect(BattleScreen.screenWidth
					- ((glyphWidth << 1) + 4) - 2, BattleScreen.screenHeight
					- (lineHeight + 2) - 2, (glyphWidth << 1) + 4, lineHeight + 2);
			// swapSoftKeys exchanges the corners, putting arrows[0] at the right and arrows[1] at
			// the left.
			if (Engine.swapSoftKeys) {
				Engine.graphics.drawString(menu.arrows[0], BattleScreen.screenWidth
						- (glyphWidth + 3), BattleScreen.screenHeight - (lineHeight + 1),
						17);
				Engine.graphics.drawString(menu.arrows[1], glyphWidth + 3,
						BattleScreen.screenHeight - (lineHeight + 1), 17);
			} else {
				Engine.graphics.drawString(menu.arrows[0], glyphWidth + 3,
						BattleScreen.screenHeight - (lineHeight + 1), 17);
				Engine.graphics.drawString(menu.arrows[1],
						BattleScreen.screenWidth - (glyphWidth + 3),
						BattleScreen.screenHeight - (lineHeight + 1), 17);
			}
		}

		// index is not reset between pages, so each page continues exactly where the previous one
		// stopped.
		int index = 0;
		// one page per pass until the whole text has been shown
		while (index < text.length()) {
			// Clearing the box on each page erases the previous page's text.
			drawFilledBox(menu.x - 1, menu.y - 1, menu.width + 2,
					menu.height + 2, menu.backColor);
			int lineY = y + 0;
			int bottom = y + height - 0 - lineHeight;
			if (lineY > bottom) {
				bottom = lineY + 1;
			}

			for (; lineY < bottom; lineY += lineHeight) {
				int penX = left + 0;
				while (penX < innerWidth + left - 0 - glyphWidth
						&& index < text.length()) {
					int code = index;
					if (charBuffer[index] == 124) {
						penX = left + 2;
						lineY += lineHeight;
						++index;
					} else if (charBuffer[index] == 60) {
						penX = left + 2;
						++index;
					} else if (charBuffer[index] == 62) {
						penX = left + innerWidth - 2;

						for (int rest = index + 1; rest < text.length(); ++rest) {
							penX -= Engine.graphics.getFont().measureChar(
									charBuffer[rest]);
						}

						++index;
					} else if (charBuffer[index] == 95) {
						lineY = y + height - 2 - lineHeight;
						++index;
					} else if (charBuffer[index] == 82) {
						menu.color = 16711680;
						++index;
					} else if (charBuffer[index] == 71) {
						menu.color = 0xFF00;
						++index;
					} else if (charBuffer[index] == 66) {
						menu.color = 255;
						++index;
					} else if (charBuffer[index] == 89) {
						menu.color = 16764928;
						++index;
					} else if (charBuffer[index] == 87) {
						menu.color = 16777215;
						++index;
					}

					if (index >= text.length()) {
						break;
					}

					if (index > code) {
						continue;
					}

					if (charBuffer[index] == 78) {
						menu.color = menu.textColor;
						++index;
						continue;
					}

					Engine.graphics.setColor(menu.color);
					Engine.graphics.drawChar(charBuffer[index], penX, lineY,
							0);
					penX += Engine.graphics.getFont().measureChar(
							charBuffer[index]);
					++index;
				}
			}

			game.redraw();
			Engine.updateKeyEdges();

			// A quick page waits at most 300 ms and a normal one 20300 ms; both public callers
			// pass false.
			long deadline = System.currentTimeMillis() + 300L;
			if (!quick) {
				deadline += 20000L;
			}

			// With arrows shown, the deadline is ignored and the page waits until confirm or
			// cancel.
			while ((menu.hasArrows || System.currentTimeMillis() < deadline)
					&& !Engine.isCancelPressed() && !Engine.isConfirmPressed()) {
				Engine.markTime();
				Engine.updateKeyEdges();
				Engine.waitFrame();
			}
		}

		// Runs only after every page has been shown; empty text skips the paging and leaves
		// straight away.
		menu.clear();
		return Engine.isConfirmPressed();
	}

	/**
	 * Runs the selection loop and returns the selected row minus one when the menu has a title
	 * row, so the first selectable row is 0. Cancel sets the row to -1, giving -1, or -2 with a
	 * title; callers treat any negative result as cancelled.
	 */
	private int runMenuSelection(Menu menu) {
		Engine.graphics.setFont(BattleScreen.bannerFont);
		Engine.updateKeyEdges();
		// A start position of 0 or less becomes the first selectable row, which is row 1 when row
		// 0 is the title.
		if (menu.selected <= 0) {
			menu.selected = menu.hasTitle ? 1 : 0;
		}

		int rowHeight = Engine.graphics.getFont().getLineHeight() + 1;
		int scroll = 0;

		while (!Engine.isConfirmPressed()) {
			if (Engine.isCancelPressed()) {
				break;
			}

			Engine.markTime();
			Engine.updateKeyEdges();
			drawFilledBox(menu.x, menu.y, menu.width, menu.height,
					menu.backColor);
			// Wrapping here catches a selection that is out of range before any key is handled.
			if (menu.selected < (menu.hasTitle ? 1 : 0)) {
				menu.selected = menu.itemCount - 1;
			}

			if (menu.selected > menu.itemCount - 1) {
				menu.selected = menu.hasTitle ? 1 : 0;
			}

			// items starting with '!' are disabled and skipped
			do {
				if (!Engine.isKeyHeld(16)) {
					if (Engine.isKeyHeld(1)) {
						--menu.selected;
					} else if (menu.items[menu.selected].startsWith("!")) {
						// With no key held, a disabled row moves the cursor down to the next row.
						++menu.selected;
					}
				} else {
					++menu.selected;
				}

				// With a title and four items, moving up from row 1 gives 0, which is below the
				// first selectable row, so the cursor wraps to row 3.
				if (menu.selected < (menu.hasTitle ? 1 : 0)) {
					menu.selected = menu.itemCount - 1;
				}

				if (menu.selected > menu.itemCount - 1) {
					menu.selected = menu.hasTitle ? 1 : 0;
				}
			} while (menu.items[menu.selected].startsWith("!"));

			// Scrolls one row per frame, for example rowHeight 13, box height 60 and row 5 give 65
			// > 47, so scroll becomes -13, then 52 > 47 gives -26.
			if (menu.selected * rowHeight + scroll > menu.height - rowHeight) {
				scroll -= rowHeight;
			}

			if (menu.selected * rowHeight + scroll < 0) {
				scroll += rowHeight;
			}

			// The clip keeps scrolled rows from drawing outside the box; it is reset to the full
			// screen before the side panels.
			Engine.graphics.setClip(menu.x, menu.y, menu.width, menu.height);
			int rowY = scroll;

			for (int item = 0; item < menu.itemCount; ++item) {
				if (item != menu.selected) {
					Engine.graphics.setColor(menu.textColor);
				} else {
					// The selected row gets a filled bar and is drawn in menu.color, indented 4
					// pixels instead of 2.
					Engine.graphics.setColor(4477299);
					Engine.graphics.fillRect(menu.x, menu.y + rowY
							+ (menu.hasTitle ? 2 : 0), menu.width, rowHeight);
					Engine.graphics.setColor(menu.color);
				}

				if (menu.hasTitle && item == 0) {
					Engine.graphics.setColor(4228866);
					Engine.graphics.drawString(menu.items[item], menu.x
							+ (menu.width >> 1), menu.y + rowY + 1, 17);
				} else if (menu.items[item].startsWith("!")) {
					// Disabled rows are drawn grey with the leading '!' removed.
					Engine.graphics.setColor(11184810);
					Engine.graphics.drawString(menu.items[item]
							.substring(1),
							menu.x
									+ (item != menu.selected ? 2 : 4),
							menu.y + rowY + 1
									+ (menu.hasTitle ? 2 : 0), 0);
				} else {
					Engine.graphics.drawString(menu.items[item], menu.x
							+ (item != menu.selected ? 2 : 4), menu.y
							+ rowY + 1 + (menu.hasTitle ? 2 : 0), 0);
				}

				rowY += rowHeight;
			}

			Engine.graphics.setClip(0, 0, BattleScreen.screenWidth,
					BattleScreen.screenHeight);
			// Descriptions go through drawColoredText, so their markup codes apply; the battle
			// list uses the wider box.
			if (BattleScreen.choosing) {
				if (menu == BattleScreen.battleListMenu) {
					drawColoredText(
							BattleScreen.wideDescriptionBox,
							BattleScreen.descriptions[menu.ids[menu.selected]],
							true);
				} else {
					drawColoredText(BattleScreen.descriptionBox,
							BattleScreen.descriptions[menu.ids[menu.selected]],
							true);
				}
			}

			if (BattleScreen.isShopOpen) {
				int id = menu.ids[menu.selected];
				Monster monster;
				// negative ids refer to party slots
				if (id >= 0) {
					monster = BattleScreen.storage[id];
				} else {
					// For example id -10 selects party[0] and id -12 selects party[2].
					monster = BattleScreen.party[-id - 10];
				}

				Engine.graphics.setColor(14671304);
				Engine.graphics.fillRect(45, 172, 72, 40);
				Engine.graphics.setColor(0);
				Engine.graphics.drawString("等级 " + monster.level, 47, 172, 0);
				Engine.graphics.drawString(
						"性别 " + Monster.genderNames[monster.colorVariant], 47, 192,
						0);
			}

			if (BattleScreen.darkMode) {
				Engine.graphics.setColor(0);
				Engine.graphics.fillRect(-1, 172, 320, 42);
				Engine.graphics.setColor(15589829);
				Engine.graphics.fillRect(-1, 173, 320, 40);
				Engine.graphics.setColor(0);
				// The guard skips the panel text for a negative id or an empty party slot, leaving
				// only the blank panel.
				if (menu.selected >= 0
						&& menu.ids[menu.selected] >= 0
						&& BattleScreen.party[menu.ids[menu.selected]] != null) {
					int skillCount = 0;

					// Counts skill slots holding a positive id among the four slots.
					for (int slot = 0; slot < 4; ++slot) {
						if (BattleScreen.party[menu.ids[menu.selected]].skillIds[slot] > 0) {
							++skillCount;
						}
					}

					Engine.graphics.drawString(
							BattleScreen.party[menu.ids[menu.selected]].level
									+ "级 技能:" + skillCount + "个 成长:"
									+ BattleScreen.party[menu.ids[menu.selected]].getStatTotal(),
							1, 174, 0);
					// typeIndex % 10 shows only its last decimal digit.
					Engine.graphics.drawString(
							"性别:"
									+ Monster.genderNames[BattleScreen.party[menu.ids[menu.selected]].colorVariant]
									+ " "
									+ BattleScreen.party[menu.ids[menu.selected]].typeIndex
									% 10 + "阶", 1, 194, 0);
				}
			}

			// The same panel as the party one, drawn 60 pixels lower and read from storage.
			if (BattleScreen.choosingStorage) {
				Engine.graphics.setColor(0);
				Engine.graphics.fillRect(-1, 232, 320, 42);
				Engine.graphics.setColor(15589829);
				Engine.graphics.fillRect(-1, 233, 320, 40);
				Engine.graphics.setColor(0);
				if (menu.selected >= 0
						&& menu.ids[menu.selected] >= 0
						&& BattleScreen.storage[menu.ids[menu.selected]] != null) {
					int skillCount = 0;

					for (int slot = 0; slot < 4; ++slot) {
						if (BattleScreen.storage[menu.ids[menu.selected]].skillIds[slot] > 0) {
							++skillCount;
						}
					}

					Engine.graphics.drawString(
							BattleScreen.storage[menu.ids[menu.selected]].level
									+ "级 技能:" + skillCount + "个 成长:"
									+ BattleScreen.storage[menu.ids[menu.selected]].getStatTotal(),
							1, 234, 0);
					Engine.graphics.drawString(
							"性别:"
									+ Monster.genderNames[BattleScreen.storage[menu.ids[menu.selected]].colorVariant]
									+ " "
									+ BattleScreen.storage[menu.ids[menu.selected]].typeIndex
									% 10 + "阶", 1, 254, 0);
				}
			}

			if (BattleScreen.isGameOver) {
				Engine.graphics.setColor(0);
				Engine.graphics.fillRect(12, 230, 170, 30);
				Engine.graphics.setColor(15589829);
				Engine.graphics.fillRect(13, 231, 168, 28);
				Engine.graphics.setColor(0);
				// Row 9 shows an empty box; any other row shows descriptions[row + 6], for example
				// row 2 shows descriptions[8].
				switch (menu.selected) {
				case 9:
					break;
				default:
					Engine.graphics
							.drawString(BattleScreen.descriptions[menu.selected + 6],
									14, 235, 0);
				}
			}

			// At most one of these three panels is drawn, the earliest true flag winning.
			if (BattleScreen.debugMode) {
				Engine.graphics.setColor(0);
				Engine.graphics.fillRect(12, 140, 170, 30);
				Engine.graphics.setColor(15589829);
				Engine.graphics.fillRect(13, 141, 168, 28);
				Engine.graphics.setColor(0);

				Engine.graphics.drawString(BattleScreen.descriptions[menu.ids[menu.selected]],
						14, 142, 0);
				Engine.graphics.drawString(
						"价格：" + BattleScreen.getItemValue(menu.ids[menu.selected]),
						14, 156, 0);
			} else if (BattleScreen.isDebugMode) {
				drawColoredText(BattleScreen.wideDescriptionBox,
						SkillTable.descriptions[menu.ids[menu.selected]], true);
			} else if (BattleScreen.isPaused) {
				Engine.graphics.setColor(0);
				Engine.graphics.fillRect(12, 230, 170, 30);
				Engine.graphics.setColor(15589829);
				Engine.graphics.fillRect(13, 231, 168, 28);
				Engine.graphics.setColor(0);
				Engine.graphics.drawString(
						Monster.skillDescriptions[menu.ids[menu.selected]], 14, 232,
						0);
			}

			game.redraw();
			// The 50 ms wait paces how fast a held key moves the cursor.
			Engine.delayFrame(50);
		}
		if (Engine.isCancelPressed()) {
			menu.selected = -1;
		}

		return menu.selected - (menu.hasTitle ? 1 : 0);
	}

	/**
	 * Returns runMenuSelection's row index unchanged, so callers that need the item id use
	 * selectMenuOption instead.
	 */
	public final int showMenu(Menu menu) {
		boolean portrait = menu.hasPortrait;
		// Copies the screen 25 pixels up into the frame buffer; drawing frameImage at y 25 later
		// puts every pixel back in its place.
		BattleScreen.gameMap.frameGraphics.drawImage(Engine.image, 0, -25, 0);
		if (portrait) {
			Engine.graphics.drawImage(BattleScreen.gameMap.frameImage, 0, 25, 0);
			Engine.graphics.setColor(menu.backColor);
			Engine.graphics.fillRect(menu.x - 5, menu.y - 3, menu.width + 10,
					menu.height + 6);
			// With a portrait, sprite animation 14 is drawn centred on the box as its backdrop.
			BattleScreen.uiSprite.setAnimation(14, true);
			BattleScreen.uiSprite.draw(Engine.graphics, menu.x
					+ (menu.width >> 1), menu.y + (menu.height >> 1));
		}

		int result = runMenuSelection(menu);
		Engine.graphics.drawImage(BattleScreen.gameMap.frameImage, 0, 25, 0);
		return result;
	}

	/**
	 * Shows a normal-speed paged dialog and returns whether it ended with confirm.
	 */
	public final boolean showDialog(Menu menu, String text) {
		return displayMessage(menu, text, false);
	}

	public final boolean showHeadDialog(Menu menu, String text, int head) {
		Image portrait = null;
		// Only heads 0 to 9 load /head<n>.png; a failed load or any other value leaves portrait
		// null and the dialog goes on without a picture.
		if (head >= 0 && head <= 9) {
			try {
				portrait = Image.loadImage(
						new StringBuffer().append("/head").append(head)
								.append(".png").toString());
			} catch (Exception e) {
			}
		}

		// low bits hold the last head, the high bit flips sides whenever it changes
		if ((portraitState & 0xFFFF) != head) {
			// The side flips only when the head changes, for example state 0 with head 3 becomes
			// 65539, placing it on the right, a second call with head 3 keeps it there, and head 5
			// then gives 5, back on the left. Head -1 never matches the masked low bits, so it
			// always flips.
			portraitState = (portraitState & ~65535) == 0 ? 65536 : 0;
			portraitState |= head;
		}

		boolean fromLeft = (portraitState & ~65535) == 0;
		BattleScreen.gameMap.frameGraphics.drawImage(Engine.image, 0, -25, 0);
		if (menu.hasPortrait && head != -1) {
			// With screen width 240, a left-side head starts at 240 and moves by (20 - 240) / 5 =
			// -44 per frame to 196, 152, 108, 64 and 20.
			int headStart = fromLeft ? Engine.screenWidth : -50;
			int headStep = (fromLeft ? 20 - headStart : Engine.screenWidth - 70 - headStart) / 5;
			// The box comes from the opposite side; with menu.x 10 and width 200 it starts at -210
			// and moves 44 per frame until it reaches 10.
			int boxStart = fromLeft ? -menu.width - 10 : Engine.screenWidth + 10;
			int boxStep = (menu.x - boxStart) / 5;
			for (int step = 1; step <= 5; ++step) {
				Engine.markTime();
				// Restoring the saved screen on every frame erases the previous step's portrait
				// and box.
				Engine.graphics.drawImage(BattleScreen.gameMap.frameImage, 0, 25, 0);
				if (portrait != null) {
					if (fromLeft) {
						Engine.graphics
								.drawImage(portrait, headStep * step + headStart, menu.y
										- 8, 36);
					} else {
						Effects.drawImagePart(Engine.graphics, portrait, headStep * step
								+ headStart, menu.y - 8, 36,
								Effects.transformFlags(1));
					}
				}

				Engine.graphics.setColor(menu.backColor);
				Engine.graphics.fillRect(boxStep * step + boxStart - 5, menu.y - 5,
						menu.width + 10, menu.height + 10);
				BattleScreen.uiSprite.setAnimation(12, true);
				BattleScreen.uiSprite.draw(Engine.graphics, boxStep * step
						+ boxStart + (menu.width >> 1), menu.y);
				BattleScreen.engine.redraw();
				Engine.waitFrame();
			}
		}

		// Head -1 draws the box at once with sprite animation 13 and no slide; other heads draw
		// their final frame with the portrait at rest at x 19, or mirrored at the right.
		if (head == -1) {
			Engine.graphics.setColor(menu.backColor);
			Engine.graphics.fillRect(menu.x - 5, menu.y - 5, menu.width + 10,
					menu.height + 10);
			BattleScreen.uiSprite.setAnimation(13, true);
			BattleScreen.uiSprite.draw(Engine.graphics, menu.x
					+ (menu.width >> 1), menu.y);
		} else {
			Engine.graphics.drawImage(BattleScreen.gameMap.frameImage, 0, 25, 0);
			if (portrait != null) {
				if (fromLeft) {
					Engine.graphics.drawImage(portrait, 19, menu.y - 8, 36);
				} else {
					Effects.drawImagePart(Engine.graphics, portrait, Engine.screenWidth
							- 19 - 50, menu.y - 8, 36, Effects.transformFlags(1));
				}
			}

			Engine.graphics.setColor(menu.backColor);
			Engine.graphics.fillRect(menu.x - 3, menu.y - 3, menu.width + 6,
					menu.height + 6);
			BattleScreen.uiSprite.setAnimation(12, true);
			BattleScreen.uiSprite.draw(Engine.graphics, menu.x
					+ (menu.width >> 1), menu.y);
		}

		boolean confirmed = displayMessage(menu, text, false);
		Engine.graphics.drawImage(BattleScreen.gameMap.frameImage, 0, 25, 0);
		return confirmed;
	}

	/**
	 * Like showMenu, but maps the chosen row back through menu.ids, adding the title offset again,
	 * for example with a title row 2 returns ids[2]; cancel returns -1.
	 */
	public final int selectMenuOption(Menu menu) {
		BattleScreen.gameMap.frameGraphics.drawImage(Engine.image, 0, -25, 0);
		if (menu.hasPortrait) {
			Engine.graphics.drawImage(BattleScreen.gameMap.frameImage, 0, 25, 0);
			Engine.graphics.setColor(menu.backColor);
			Engine.graphics.fillRect(menu.x - 5, menu.y - 3, menu.width + 10,
					menu.height + 6);
			BattleScreen.uiSprite.setAnimation(14, true);
			BattleScreen.uiSprite.draw(Engine.graphics, menu.x
					+ (menu.width >> 1), menu.y + (menu.height >> 1));
		}

		int result = runMenuSelection(menu);
		System.out.println(new StringBuffer().append("res=").append(result)
				.toString());
		Engine.graphics.drawImage(BattleScreen.gameMap.frameImage, 0, 25, 0);
		int id;
		if (result < 0) {
			id = -1;
		} else {
			id = menu.ids[result + (menu.hasTitle ? 1 : 0)];
			System.out.println(new StringBuffer().append("ret=").append(id)
					.toString());
		}

		return id;
	}

	/**
	 * Draws marked-up text once and returns without waiting for input.
	 */
	public final void displayText(Menu menu, String text) {
		drawColoredText(menu, text, true);
	}
}
