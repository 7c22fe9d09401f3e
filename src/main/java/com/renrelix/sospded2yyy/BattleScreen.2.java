package com.renrelix.sospded2yyy;

import app.game.ui.Image;
import app.game.ui.TextMeasurer;

public class BattleScreen implements Runnable {
	public static Engine buffer;
	public static ChoiceDialog dialog = null;
	public static Menu menu = null; // 选项对话框
	public static Menu actionPanel = null;

	public static Menu activeScene = null;
	public static Menu canvas = null;

	public static Menu g2 = null;
	public static Menu menuImages = null;
	public static AudioPlayer player = null;
	public static Image background = null;
	public static Image backLayer = null;
	public static Image backdrop = null;
	public static Image heroImage = null;
	public static Sprite[] arrowImages = new Sprite[4];
	public static Sprite attackSequence = null;
	public static Sprite battleMap = null;
	public static Sprite effectTimeline = null;
	public static int encounterTimer = 35;

	public static Monster[] party = new Monster[3]; // 队中3个怪物
	public static Monster[] storage = new Monster[20]; // 仓库中20个怪物
	/** 当前正在战斗/游戏中的精灵主角 */
	public static int activeIndex = 0;
	public static final TextMeasurer bannerFont = TextMeasurer.create(0, 0, 8);

	/** 各物品的数量 */
	public static short[] itemCounts;
	public static boolean[] dirtyFlags;
	public static int alignment; // 剧情进度
	public static int cacheByte3;
	public static int cacheByte2;
	public static byte[] saveBuffer;

	public static Sprite currentMenu;
	public static short screenWidth;
	public static short screenHeight;
	public static short saveCount;
	public static short maxX;
	public static short maxY;
	public static short canvasWidth;
	public static int quitFlag;

	public static int mapId;
	public static int battleState;

	public static int cursorY;
	public static int frameTime;
	public static Image coverImageBackup;
	/** 底部三个按钮的文字 */
	public static final String[] labels;

	public static int[] barX;

	public static final int[] critRates;
	static boolean isMuted;

	public static Image backgroundTop;
	public static Image backgroundBottom;

	public static Image gameLayer;
	public static Image buttonImage;

	public static Image bannerImage;
	public static int shakeOffset;
	public static int activeLevel;

	public static int coins;

	private static final String[] dialogTexts;

	private static final String[] monsterDescriptions;

	public static final String[] itemNames;

	private static Image cachedImage;

	private boolean runMonsterMenu() {
		int selection;
		int itemId;
		int amount;
		String text;

		// Center text vertically in 26px buttons: (27 - lineHeight) / 2
		int textY = (27 - bannerFont.getLineHeight()) >> 1;
		selection = 0;

		// ── Menu loop ───────────────────────────────────────────────────────
		while (true) {
			// Back sets selection to -1, and the check at the top of the next pass leaves the menu
			// with false.
			if (selection < 0) {
				return false;
			}

			// Render scene
			Engine.beginFrame();
			Engine.clearScreen();
			player.render(Engine.graphics);
			drawEdgeMarkers();
			Npc.renderAll(Engine.graphics);
			Engine.graphics.drawImage(backLayer, 0, 0, 0);
			Engine.graphics.drawImage(backdrop, 0, screenHeight, 36);

			battleMap.play(4, false);

			int buttonY = 279;

			// Buttons
			Engine.graphics.setColor(0x202741);
			Engine.graphics.fillRect(22, buttonY, 58, 26);
			Engine.graphics.fillRect(92, buttonY, 58, 26);
			Engine.graphics.fillRect(161, buttonY, 58, 26);

			// Text
			Engine.graphics.setColor(0xFFFFFF);
			for (int i = 0; i < 3; i++) {
				// Text is centred in each 58px button: left edge 22 plus half width 29, with
				// buttons spaced 70px apart. Anchor 17 centres horizontally against the top of the
				// text.
				int x = 22 + 29 + i * 70;
				int y = buttonY + textY;
				Engine.graphics.drawString(labels[i], x, y, 17);
			}

			// Selection cursor
			battleMap.draw(Engine.graphics, barX[selection] + 95, 192);
			battleMap.update();
			buffer.flush();

			// ── Input handling ──────────────────────────────────────────────

			if (Engine.isBackPressed()) {
				selection = -1;
			} else if (Engine.isLeftPressed() && selection > 0) {
				selection--;
			} else if (Engine.isRightPressed() && selection < 2) {
				selection++;
			} else if (Engine.isFirePressed() && selection == 0) {
				// First button — choose a party member
				int monsterIndex = getScore();
				if (monsterIndex >= 0) {
					menu.setSize(4);
					menu.setOption(0, "查看");
					menu.setOption(1, "出战");
					menu.setOption(2, "喂食");
					// The fourth option shows the skill name of the monster's element. "(封)" is
					// appended while speed is below 1000, the same threshold the choice-3 branch
					// checks.
					menu.setOption(3, new StringBuffer()
							.append(Monster.skillNames[party[monsterIndex].element])
							.append(party[monsterIndex].speed >= 1000 ? "" : "(封)")
							.toString());
					int choice = dialog.show(menu);

					if (choice == 0) {
						showMonsterDetails(party[monsterIndex], monsterIndex);
					} else if (choice == 1) {
						if (party[monsterIndex].currentHp > 0) {
							activeIndex = monsterIndex;
							text = new StringBuffer()
									.append("现在R").append(party[activeIndex].name).append("N将在战斗中首发。")
									.toString();
							promptChoice(-1, text);
						} else {
							promptChoice(-1, "这个怪物血太少了，不能出战。");
						}
					} else if (choice == 2) {
						itemId = chooseItem(true);
						if (itemId >= 0) {
							redraw();
							promptChoice(-1, new StringBuffer()
									.append("给R").append(party[monsterIndex].name)
									.append("N喂食R").append(itemNames[itemId])
									.append("N").toString());
							short itemCount = itemCounts[itemId];
							short maxAmount;
							// Feeding is capped at 5 per menu, so the quantity menu has at most 6
							// rows including the header.
							if (itemCount > 5) {
								maxAmount = 5;
							} else {
								maxAmount = itemCount;
							}
							menu.allowCancel = true;
							menu.setSize(maxAmount + 1);
							menu.setOption(0, "选择数量");
							for (int i = 1; i <= maxAmount; i++) {
								menu.setOption(i, new StringBuffer().append(i).append("个").toString());
							}
							amount = dialog.show(menu);
							menu.allowCancel = false;

							for (int i = 0; i <= amount; i++) {
								if (itemId == 40) {
									// Each pass of this loop consumes one unit, so amount+1 units
									// are fed. Option 0 is a "选择数量" header row, and a selected row
									// i feeds i+1 units. For example, with 3 in stock, picking
									// "2个" uses 3 and leaves 0.
									party[monsterIndex].speed += 50;
								} else if (itemId == 6 || itemId == 7 || itemId == 8) {
									// Also heals the lead monster by 25/50/75 percent
									int healPct = (itemId - 5) * 25;
									party[monsterIndex].speed += healPct / 10;

									// The heal applies to party[activeIndex], not to the monster
									// being fed. It is clamped to maxHp just below.
									int healAmount = healPct * party[activeIndex].maxHp / 100;
									party[activeIndex].currentHp += healAmount;

									if (party[activeIndex].currentHp > party[activeIndex].maxHp) {
										party[activeIndex].currentHp = party[activeIndex].maxHp;
									}
								} else if (itemId == 28) {
									party[monsterIndex].happiness += 10;
									party[monsterIndex].speed += 8;

									if (party[monsterIndex].happiness > 100) {
										party[monsterIndex].happiness = 100;
									}
								} else if (itemId == 29) {
									party[monsterIndex].happiness = 100;
									party[monsterIndex].speed += 18;
								} else {
									party[monsterIndex].speed += (Engine.random(0, 99) < 10 ? 5 : 1);
								}
								itemCounts[itemId]--;
							}
						}
					} else if (choice == 3) {
						// The skill becomes usable at speed 1000, and feeding items raises speed.
						if (party[monsterIndex].speed >= 1000) {
							text = new StringBuffer()
									.append("使用R")
									.append(Monster.skillNames[party[monsterIndex].element])
									.append("N").toString();
							promptChoice(-1, text);

							if (useItem(party[monsterIndex])) {
								return true;
							}
						} else {
							promptChoice(-1, "职业技能还未激活，不能使用。可以通过喂食R修炼药剂N等来激活。当职业的熟练度达到R100N时，职业技能就可以使用。");
						}
					}
				}
			} else if (Engine.isFirePressed() && selection == 1) {
				if (startBattle()) {
					return true;
				}
			} else if (Engine.isFirePressed() && selection == 2) {
				if (leaveHome()) {
					return true;
				}
			}

			Engine.endFrame();
		}
	}

	/**
	 * Loads the current map's background image and the battle UI images and sprites.
	 *
	 * <p>
	 * Maps 20 and 10 both use {@code /fbg1.png}, all others use {@code /fbg<stageId>.png}.
	 */
	private void loadAssets() {
		try {
			// Stages 20 and 10 share the first background. Any other stageId needs a matching
			// /fbg<id>.png resource.
			if (player.stageId == 20 || player.stageId == 10) {
				cachedImage = Image.loadImage("/fbg1.png");
			} else {
				cachedImage = Image.loadImage("/fbg" + player.stageId + ".png");
			}

			backgroundTop = Image.loadImage("/bbgd.png");
			backgroundBottom = Image.loadImage("/bbgu.png");
			gameLayer = Image.loadImage("/sex.png");
			buttonImage = Image.loadImage("/bn.png");
			bannerImage = Image.loadImage("/zhiye.png");
		} catch (Exception e) {
			e.printStackTrace();
		}

		effectTimeline = new Sprite("effect");
		currentMenu = new Sprite("fight");

		settle();
	}

	/**
	 * Draws the left half of the battle background and the left-side indicator icon.
	 */
	private void drawLeftPanel() {
		// The left half is clipped at shakeOffset, and the right half starts there, so moving
		// shakeOffset moves the split between them.
		Engine.graphics.setClip(0, 32, shakeOffset, 208);
		Engine.graphics.drawImage(cachedImage, 0, 32, 0);

		// Indicator icon: a 10px column of /sex.png picked by activeLevel
		Engine.graphics.setClip(1, 130, 10, 18);
		// Shifting the strip left by activeLevel*10 puts frame activeLevel inside the 10px clip.
		// Level 2 draws from x=-19, for example.
		Engine.graphics.drawImage(gameLayer, 1 - activeLevel * 10, 130, 0);
	}

	/**
	 * Draws the right half of the battle background — symmetric to {@link #drawLeftPanel}.
	 */
	private void drawRightPanel() {
		Engine.graphics.setClip(shakeOffset, 32, 240, 208);
		Engine.graphics.drawImage(cachedImage, 79, 32, 0);

		// Indicator icon: a 10px column of /sex.png picked by coins
		Engine.graphics.setClip(229, 130, 10, 18);
		Engine.graphics.drawImage(gameLayer, 229 - coins * 10, 130, 0);

		// The clip is reset so later drawing is not confined to the icon rectangle.
		Engine.graphics.setClip(0, 0, Engine.size, Engine.size);
		Engine.graphics.setColor(0);
		// Divider between the two halves
		Engine.graphics.fillRect(shakeOffset - 1, 32, 2, 208);
	}

	/**
	 * 怪物图鉴
	 */
	private static void runMonsterList() {
		Engine.clearScreen();

		int selectRow = 0;
		Image left = null;
		int previousAction = -1;
		Image right = null;
		int leftRow = -1;
		// 列表起始ID
		int rowBase = 0;
		Image bottomLeft = null;

		// ── Input loop ──────────────────────────────────────────────────────
		// 0--没有收集，2--已收集
		while (!Engine.isBackPressed()) {
			Engine.beginFrame();
			Engine.clearScreen();

			Engine.graphics.setColor(0x202741);
			Engine.graphics.fillRect(22, 30, 197, 239);

			Engine.graphics.setColor(0xDFDDC8);
			Engine.graphics.fillRect(33, 135 - 4, 175, 44);

			Engine.graphics.fillRect(113, 48 + 1, 89, 65);

			// A saveBuffer value of 2 means collected, 0 not seen. The other nonzero values list
			// the name but load no images.
			if (saveBuffer[rowBase + selectRow] == 2) {
				attackSequence.play(5, true);
			} else {
				attackSequence.play(6, true);
			}
			attackSequence.draw(Engine.graphics, screenWidth >> 1, 150 - 1);

			if (left != null) {
				Engine.graphics.drawImage(left, 69, 81, 3);
			}
			if (bottomLeft != null && right != null) {
				Engine.graphics.drawImage(bottomLeft, 71, 224, 3);
				Engine.graphics.drawImage(right, 170, 224, 3);
			}

			Engine.graphics.setColor(0x445173);
			Engine.graphics.fillRect(114, 61 - 11 + selectRow * 20, 84, 20);

			Engine.graphics.setColor(0);
			for (int i = 0; i < 3; i++) {
				if (saveBuffer[rowBase + i] != 0) {
					Engine.graphics.drawString((rowBase + i) + ":" + Monster.monsterNames[rowBase + i],
							117, 61 - 11 + i * 20, 0);

					// Both sides include rowBase, so this reduces to i == selectRow.
					if (rowBase + selectRow == rowBase + i) {
						Engine.graphics.drawString(dialogTexts[rowBase + i], 35, 135 - 3, 0);
						Engine.graphics.drawString(monsterDescriptions[rowBase + i], 35, 150, 0);
					}
				} else {
					Engine.graphics.drawString((rowBase + i) + ":" + "？？？",
							117,
							61 - 11 + i * 20, 0);
				}
			}
			// Move the cursor; at the top or bottom row scroll the list instead
			if (Engine.isUpPressed() && selectRow > 0) {
				selectRow--;
			} else if (Engine.isDownPressed() && selectRow < 2) {
				selectRow++;
			} else if (Engine.isUpPressed() && selectRow == 0 && rowBase > 0) {
				rowBase--;
			} else if (Engine.isDownPressed() && selectRow >= 2 && rowBase < 50 - 3) {
				rowBase++;
			}

			// 要显示的怪物ID
			int spriteId = rowBase + selectRow;
			// Reload the images only when the selection changed
			if (selectRow != leftRow || rowBase != previousAction) {
				bottomLeft = null;
				left = null;
				try {
					if (saveBuffer[spriteId] >= 2) {
						left = Monster.loadMonster(spriteId);
						// dropTable row gives the two related entries. A negative second entry
						// names a plain image file instead of a monster.
						bottomLeft = Monster.loadMonster(Monster.dropTable[spriteId][0]);
						if (Monster.dropTable[spriteId][1] >= 0) {
							right = Monster.loadMonster(Monster.dropTable[spriteId][1]);
						} else {
							right = Image.loadImage("/" + Monster.dropTable[spriteId][1] + ".png");
						}
					} else {
						left = null;
						right = null;
					}
				} catch (Exception ex) {
					right = null;
				}
				settle();
				leftRow = selectRow;
				previousAction = rowBase;
			}

			buffer.flush();
			Engine.endFrame();
		}
	}

	/**
	 * Shows the hint for the current story stage.
	 */
	private static void showStoryHint() {
		if (alignment >= -87 && alignment < -80) {
			promptChoice(-1, "打败R7N个R宝宝龙N。");
		} else if (alignment == -80) {
			promptChoice(-1, "与巴比隆对话。");
		} else if (alignment == -79) {
			promptChoice(-1, "捕捉一只南瓜怪。");
		} else if (alignment == -77) {
			promptChoice(-1, "去合成。");
		} else if (alignment == -70) {
			promptChoice(-1, "把剑齿虎拿给巴比隆。");
		} else if (alignment == -60) {
			promptChoice(-1, "消灭隐秘的唤魔师。");
		} else if (alignment == -50) {
			promptChoice(-1, "回去领赏。");
		} else if (alignment == -40) {
			promptChoice(-1, "与利安娜对话。");
		} else if (alignment >= -20 && alignment < -10) {
			promptChoice(-1, "打败所有士兵之后去寻找领主。");
		} else if (alignment == -10) {
			promptChoice(-1, "去寻找领主。");
		} else if (alignment == -5) {
			promptChoice(-1, "捉拿越狱犯小吉。");
		} else if (alignment == -1) {
			promptChoice(-1, "回去与卡桑对话。");
		} else if (alignment == 2) {
			promptChoice(-1, "打败凯文联盟的元帅。");
		} else if (alignment == 5) {
			promptChoice(-1, "到卡桑处。");
		} else if (alignment == 6) {
			promptChoice(-1, "到城门口看看，再出发去灵兽草原找草药。");
		} else if (alignment == 7) {
			promptChoice(-1, "灵兽草原去收集草药。");
		} else if (alignment == 10) {
			promptChoice(-1, "把草药拿给卡桑。");
		} else if (alignment == 11) {
			promptChoice(-1, "去瘟疫之地地区寻找线索。");
		} else if (alignment == 14) {
			promptChoice(-1, "回到卡桑身边。");
		} else if (alignment == 15) {
			promptChoice(-1, "去吞噬神庙寻找橡木智者。");
		} else if (alignment == 21) {
			promptChoice(-1, "收集到蓝龙，冰晶石，马多里草。");
		} else if (alignment == 31) {
			promptChoice(-1, "在微风草原的深处寻找泰坦卷轴");
		} else if (alignment == 37) {
			promptChoice(-1, "回到吞噬神庙。");
		} else if (alignment == 38) {
			promptChoice(-1, "回到卡桑处。");
		} else if (alignment == 39) {
			promptChoice(-1, "到火焰之河去。");
		} else if (alignment == 50) {
			promptChoice(-1, "请教复活米卓的方法。");
		} else if (alignment == 151) {
			promptChoice(-1, "从传送石去世界之石大殿。");
		} else if (alignment == 251) {
			promptChoice(-1, "从传送石去无间地狱。");
		}
		Engine.clearScreen();
	}

	/**
	 * Lets the player pick another living party member as the lead monster.
	 */
	private boolean chooseReplacement() {
		int aliveCount;
		int idx;

		aliveCount = 0;
		for (idx = 0; idx < 3; idx++) {
			// This count sizes the menu, so the filter must match the one in the fill loop below.
			if (party[idx] != null && idx != activeIndex && party[idx].currentHp > 0) {
				aliveCount++;
			}
		}
		if (aliveCount <= 0) {
			promptChoice(-1, "没有可以替换的怪物！");
			return false;
		}
		menu.setSize(aliveCount);
		int optionIdx = 0;
		idx = 0;
		while (idx < 3) {
			if (party[idx] != null && idx != activeIndex && party[idx].currentHp > 0) {
				// Each option carries the party slot index, and pick returns that value instead of
				// the menu position.
				menu.setOption(optionIdx, party[idx].name, idx);
				optionIdx++;
			}
			idx++;
		}
		int result = dialog.pick(menu);
		if (result >= 0) {
			activeIndex = result;
			return true;
		}
		return false;
	}

	private void runStage1() {
		if (alignment <= -100) {
			loadResource("/jc.ss", 0);
			runScript();
		}
	}

	private boolean runStage2() {
		if (alignment > -90) {
			return false;
		}
		party[0] = new Monster(26, 60, true);
		party[0].happiness = 100;
		party[0].experience = 999;
		party[0].maxHp = 4500;
		party[0].currentHp = 4500;
		party[0].magic = 2000;
		party[0].magicSnapshot = 2000;
		party[0].element = 1;
		party[0].skillIds[0] = 22;
		party[0].skillIds[1] = 25;
		party[0].skillIds[2] = 26;
		party[0].skillIds[3] = 37;
		activeIndex = 0;

		// Wait for a direction key, then run the scripted battle
		for (;;) {
			Engine.beginFrame();
			Engine.repaintScreen();

			if (Engine.isUpPressed() || Engine.isDownPressed() || Engine.isLeftPressed() || Engine.isRightPressed()) {
				Monster m1 = new Monster(7, 50, false);
				m1.maxHp = 3200;
				m1.currentHp = 3200;
				m1.magic = 2000;
				m1.magicSnapshot = 2000;
				m1.element = 0;
				m1.skillIds[0] = 35;
				m1.skillIds[1] = 36;
				m1.skillIds[2] = 13;

				// Muting is limited to the scripted battle.
				isMuted = true;
				canAct(m1);
				isMuted = false;

				// The temporary demo monster is released so that stage 3 can install the real
				// starter in slot 0.
				if (party[0] != null) {
					party[0].releaseResources();
					party[0] = null;
				}
				// Trigger GC hint
				System.gc();

				alignment = -88;
			}
			buffer.flush();
			Engine.endFrame();
			if (alignment == -88)
				break;
		}
		loadResource("/jc.ss", 1);
		runScript();
		return true;
	}

	private void runStage3() {
		if (alignment <= -88) {
			loadResource("/jc.ss", 2);
			runScript();

			party[0] = new Monster(1, 1, true);
			party[0].colorVariant = 0;
			party[0].happiness = 100;
			party[0].maxHp = 75;
			party[0].currentHp = party[0].maxHp;
			party[0].skillIds[0] = 1;
			activeIndex = 0;

			alignment = -87;

			showStoryHint();
		}
	}

	private void runStage4() {
		loadResource("/jc.ss", 3);
		runScript();
	}

	private void runStage5() {
		if (alignment < -77) {
		} else {
			return;
		}
		// Remove one monster of type 41: from the party, else from storage
		int removedCount = 0;
		for (int i = 0; i < 3; i++) {
			// The pre-increment counts every match, but only the first is removed. A count of 1 or
			// more skips the storage search.
			if (party[i] != null && party[i].typeIndex == 41 && (++removedCount) <= (1)) {
				party[i].releaseResources();
				party[i] = null;
			}
		}
		if (removedCount < 1) {
			for (int i = 0; i < storage.length; i++) {
				if (storage[i] != null && storage[i].typeIndex == 41 && (++removedCount) <= (1)) {
					storage[i].releaseResources();
					storage[i] = null;
				}
			}
		}
		loadResource("/jc.ss", 4);
		runScript();
		System.gc();

		Monster m2 = new Monster(11, 5, true);
		m2.colorVariant = 1;
		// The reward monster gets 1.5x HP. For example, 80 becomes 120.
		m2.maxHp = m2.maxHp * 3 / 2;
		m2.currentHp = m2.maxHp;
		storeMonster(m2);

		alignment = -77;
	}

	private void runStage6() {
		if (alignment <= -70) {
		} else {
			return;
		}
		loadResource("/jc.ss", 5);
		runScript();
		System.gc();

		alignment = -60;
	}

	private boolean runStage7() {
		if (alignment != -30) {
			return false;
		}

		Engine.graphics.setColor(0);
		Engine.graphics.fillRect(0, 0, screenWidth, screenHeight);
		loadResource("/zl.ss", 0);
		runScript();

		alignment = -21;
		return true;
	}

	private void runStage8() {
		if (alignment == -21) {
			loadResource("/zl.ss", 1);
			runScript();
			alignment = -20;
			showStoryHint();
		}
	}

	private void runStage9() {
		if (alignment == 2) {
			loadResource("/zl.ss", 4);
			runScript();

			// pickOpponent returns 2 on defeat, which leads to the revive path, and 1 on victory.
			// Any other result leaves alignment unchanged so the stage can repeat.
			int resultCode = pickOpponent(2, true);
			if (resultCode == 2) {
				tryRevive();
			} else if (resultCode == 1) {
				loadResource("/zl.ss", 5);
				runScript();

				alignment = 5;
				showStoryHint();
			}
		}
	}

	private boolean runStage10() {
		if (alignment != -20) {
			return false;
		}
		loadResource("/zl.ss", 2);
		runScript();

		int outcome = pickOpponent(2, true);
		if (outcome == 2) {
			tryRevive();
			return false;
		}
		if (outcome != 1) {
			return false;
		}
		alignment = -18;
		return true;
	}

	private boolean runStage11() {
		if (alignment < -10) {
			promptChoice(5, "领主：你是谁？快闪开！");
			return true;
		}
		if (alignment != -10) {
			return false;
		}

		promptChoice(5, "领主：你就是要夺取本郡的狂徒？看你怎么个厉害法？");

		int resultCode = pickOpponent(4, true);
		if (resultCode == 2) {
			tryRevive();
			return true;
		}
		// A result of -1 still reports the event as handled without advancing the story.
		if (resultCode == -1) {
			return true;
		}

		loadResource("/zl.ss", 3);
		runScript();

		alignment = -5;

		showStoryHint();
		return true;
	}

	private boolean runStage12() {
		if (alignment != -1) {
			return false;
		}

		loadResource("/zl.ss", 7);
		runScript();

		alignment = 2;
		showStoryHint();

		mapId = 10;
		// Changing the map and cache bytes here moves the player once the story advances to 2.
		setCacheBytes4(1, 1, 3, 4);

		return true;
	}

	private boolean runStage13() {
		if (alignment != 5) {
			return false;
		}

		loadResource("/zl.ss", 6);
		runScript();

		alignment = 6;
		showStoryHint();
		return true;
	}

	private boolean runStage14() {
		if (alignment != 6) {
			return false;
		}

		loadResource("/sh.ss", 0);
		runScript();

		alignment = 7;
		showStoryHint();
		return true;
	}

	private boolean runStage15() {
		if (alignment != 10) {
			return false;
		}
		loadResource("/sh.ss", 1);
		runScript();

		alignment = 11;
		showStoryHint();
		return true;
	}
}
