package com.renrelix.sospded2yyy;

import app.game.ui.Image;
import app.game.ui.TextMeasurer;
import app.context.AppMain;
import app.game.ui.Graphics;
import java.io.DataInputStream;
import java.io.IOException;
import app.store.RecordStore;
import java.io.ByteArrayInputStream;
import app.game.ui.Display;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * Game controller: map triggers, NPC dialogs, shops, and the party and storage state.
 * Battle screen state and combat animation: stage and skill spawn tables, the reward sequence and
 * the attack animation. It also places the NPCs for one stage. battleListMenu and map are shared
 * static state; only stages 7 and 13 read map, and they need it to be set.
 * <p>
 * Nearly all state is static, so every instance shares one game: one party, one item table and
 * one set of bar caches. Only pendingAction, pendingTarget and dirty belong to a single instance.
 */
public class BattleScreen implements Runnable {
    public static Engine config = null;
    public static Image titleLayer = null;
    public static Image menuLayer = null;
    public static Image battleLayer = null;
    public static Image mapLayer = null;
    public static Image textLayer = null;
    public static Image statusLayer = null;
    public static Image effectLayer = null;
    public static Image shopLayer = null;
    public static Image innLayer = null;
    public static Image dialogLayer = null;
    public static AudioPlayer sceneData = null;
    public static Image damageDigitFont = null;
    public static Image digitFont = null;
    public static Image battleImage = null;
    /**
     * Starts at 1 rather than 0.
     */
    public static int bonus = 1;
    public static boolean paused = false;
    public static boolean vibrationOn = false;
    public static Item[] scriptCommands = null;
    public static Image heroImage = null;
    public static Image backLayer = null;
    public static Image backdrop = null;
    /**
     * Fixed at four slots. Any index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
     */
    public static Sprite[] arrowImages = new Sprite[4];
    public static Sprite uiSprite = null;
    public static Sprite hpSprite = null;
    public static Sprite attackSequence = null;
    /**
     * Starts at 35, not zero.
     */
    public static int encounterTimer = 35;
    /**
     * The party holds at most three monsters. Unused slots stay null until filled, so readers must
     * check each slot for null.
     */
    // 队中3个怪物
    /**
     * Our side has three slots; activeIndex picks the one now fighting.
     */
    // 我方节点
    /** 出战的怪物 */
    // Active party members (max 3)
    public static Monster[] party = new Monster[3];
    /**
     * Storage has twenty slots, separate from the three party slots. Empty slots are null.
     */
    // 仓库中20个怪物
    /** 仓库中的怪物 */
    // Stored monsters (max 20)
    public static Monster[] storage = new Monster[20];
    /**
     * Expected to index party, so it must stay within 0 to 2.
     */
    /** 当前正在战斗/游戏中的精灵主角 */
    // 当前活动节点编号
    public static int activeIndex = 0;

    /**
     * Built once when the class loads and shared by every caller.
     */
    public static final TextMeasurer bannerFont = TextMeasurer.create(0, 0, 8);
    public static short[] partyStats;
    public static int lastAction;
    public static int dungeonDepth;
    public static int menuIndex;
    public static byte[] saveBuffer;
    public static Sprite cursorSprite;
    public static short screenHeight;
    public static short maxX;
    public static short maxY;
    public static int scrollX;
    public static int scrollY;
    public static int tickCount;

    public static int[] attackBonuses;
    public static int[] defenseBonuses;
    public static int[] hpBarWidth;
    public static int[] mpBarWidth;
    public static int[] spellLevels;
    private static Image fontLayer;
    private static Image areaBanner;
    private static final byte[] packedData;
    private static final String[] messages;
    private static long lastTickTime;
    public static byte[] mapData;
    public static byte[] tileData;
    public static byte[] eventData;

    /**
     * These lookup tables are final, so the array reference can never be reassigned. Their
     * elements can still be written, and any write changes the value for every reader.
     */
    public static final int[] monsterStock14;
    public static final int[] monsterPrices;
    public static final int[] sinTable;
    public static final int[] hitRates;
    public static final int[] itemValues;
    public static final int[] priceTable;
    static boolean isGameOver;
    static boolean debugMode;
    public static final int[] itemStock;
    public static final int[] itemStock10;
    public static final int[] itemStock9;
    public static boolean isDebugMode;
    public static final int[] passiveSkills;
    public static final int[] strongSkills;
    static boolean soundEnabled;
    public static Image backgroundTop;
    public static Image backgroundBottom;
    public static Image gameLayer;
    public static Image buttonImage;
    public static Image bannerImage;
    private static Sprite overlaySprite;
    private static Image splashImage;
    public static int activeLevel;
    public static int selectedOption;
    private static final String[] menuLabels;
    private static final String[] hintTexts;
    public static boolean choosing;
    public static final int[] itemPrices;
    public static final String[] descriptions;
    public static final int[] itemEffects;
    /**
     * Instance fields, unlike the static state above. Each BattleScreen carries its own pending
     * action and target.
     */
    private int pendingAction;
    private int pendingTarget;
    boolean dirty = false;
	public static Menu menu = null; // 选项对话框
	public static Menu itemListMenu = null;

	public static Menu battleListMenu = null;
	public static Menu descriptionBox = null;

	public static Menu g2 = null;
	public static Menu menuImages = null;
	public static AudioPlayer gameMap = null;
	public static Image largeDigitFont = null;
	public static int cacheByte3;
	public static int cacheByte2;

	public static Sprite fightSprite;
	public static short saveCount;
	public static short canvasWidth;
	/** 底部三个按钮的文字 */
	public static final String[] labels;

	public static int[] barX;

	public static int coins;

	private static final String[] dialogTexts;

	private static final String[] monsterDescriptions;

	private static Image battleBackground;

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
			Engine.markTime();
			Engine.updateKeyEdges();
			engine.renderFrame(0);
			gameMap.renderCurrentView(Engine.graphics);
			drawEdgeMarkers();
			Npc.renderAll(Engine.graphics);
			Engine.graphics.drawImage(backLayer, 0, 0, 0);
			Engine.graphics.drawImage(backdrop, 0, screenHeight, 36);

			hpSprite.setAnimation(4, false);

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
			hpSprite.draw(Engine.graphics, barX[selection] + 95, 192);
			hpSprite.nextFrame();
			engine.redraw();

			// ── Input handling ──────────────────────────────────────────────

			if (Engine.isCancelPressed()) {
				selection = -1;
			} else if (Engine.isLeftPressed() && selection > 0) {
				selection--;
			} else if (Engine.isRightPressed() && selection < 2) {
				selection++;
			} else if (Engine.isConfirmPressed() && selection == 0) {
				// First button — choose a party member
				int monsterIndex = choosePartyMonster();
				if (monsterIndex >= 0) {
					menu.setItemCount(4);
					menu.setLabel(0, "查看");
					menu.setLabel(1, "出战");
					menu.setLabel(2, "喂食");
					// The fourth option shows the skill name of the monster's element. "(封)" is
					// appended while speed is below 1000, the same threshold the choice-3 branch
					// checks.
					menu.setLabel(3, new StringBuffer()
							.append(Monster.skillNames[party[monsterIndex].element])
							.append(party[monsterIndex].speed >= 1000 ? "" : "(封)")
							.toString());
					int choice = dialog.showMenu(menu);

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
							menu.hasTitle = true;
							menu.setItemCount(maxAmount + 1);
							menu.setLabel(0, "选择数量");
							for (int i = 1; i <= maxAmount; i++) {
								menu.setLabel(i, new StringBuffer().append(i).append("个").toString());
							}
							amount = dialog.showMenu(menu);
							menu.hasTitle = false;

							for (int i = 0; i <= amount; i++) {
								if (itemId == 40) {
									// Each pass of this loop consumes one unit, so amount+1 units
									// are fed. showMenu leaves out the "选择数量" title row, so the
									// row "i个" gives amount i-1 and feeds i units. For example,
									// with 3 in stock, picking "2个" uses 2 and leaves 1.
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
									party[monsterIndex].speed += (Engine.randomInt(0, 99) < 10 ? 5 : 1);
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
			} else if (Engine.isConfirmPressed() && selection == 1) {
				if (useInventoryItem()) {
					return true;
				}
			} else if (Engine.isConfirmPressed() && selection == 2) {
				if (showPauseMenu()) {
					return true;
				}
			}

			Engine.waitFrame();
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
			if (gameMap.mapKind == 20 || gameMap.mapKind == 10) {
				battleBackground = Image.loadImage("/fbg1.png");
			} else {
				battleBackground = Image.loadImage("/fbg" + gameMap.mapKind + ".png");
			}

			backgroundTop = Image.loadImage("/bbgd.png");
			backgroundBottom = Image.loadImage("/bbgu.png");
			gameLayer = Image.loadImage("/sex.png");
			buttonImage = Image.loadImage("/bn.png");
			bannerImage = Image.loadImage("/zhiye.png");
		} catch (Exception e) {
			e.printStackTrace();
		}

		attackSequence = new Sprite("effect");
		fightSprite = new Sprite("fight");

		settle();
	}

	/**
	 * Draws the left half of the battle background and the left-side indicator icon.
	 */
	private void drawLeftPanel() {
		// The left half is clipped at shakeOffset, and the right half starts there, so moving
		// shakeOffset moves the split between them.
		Engine.graphics.setClip(0, 32, shakeOffset, 208);
		Engine.graphics.drawImage(battleBackground, 0, 32, 0);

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
		Engine.graphics.drawImage(battleBackground, 79, 32, 0);

		// Indicator icon: a 10px column of /sex.png picked by coins
		Engine.graphics.setClip(229, 130, 10, 18);
		Engine.graphics.drawImage(gameLayer, 229 - coins * 10, 130, 0);

		// The clip is reset so later drawing is not confined to the icon rectangle.
		Engine.graphics.setClip(0, 0, Engine.screenHeight, Engine.screenHeight);
		Engine.graphics.setColor(0);
		// Divider between the two halves
		Engine.graphics.fillRect(shakeOffset - 1, 32, 2, 208);
	}

	/**
	 * 怪物图鉴
	 */
	private static void showMonsterBook() {
		engine.renderFrame(0);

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
		while (!Engine.isCancelPressed()) {
			Engine.markTime();
			Engine.updateKeyEdges();
			engine.renderFrame(0);

			Engine.graphics.setColor(0x202741);
			Engine.graphics.fillRect(22, 30, 197, 239);

			Engine.graphics.setColor(0xDFDDC8);
			Engine.graphics.fillRect(33, 135 - 4, 175, 44);

			Engine.graphics.fillRect(113, 48 + 1, 89, 65);

			// A saveBuffer value of 2 means collected, 0 not seen. The other nonzero values list
			// the name but load no images.
			if (saveBuffer[rowBase + selectRow] == 2) {
				uiSprite.setAnimation(5, true);
			} else {
				uiSprite.setAnimation(6, true);
			}
			uiSprite.draw(Engine.graphics, screenWidth >> 1, 150 - 1);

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

			engine.redraw();
			Engine.waitFrame();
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
		engine.renderFrame(0);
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
		menu.setItemCount(aliveCount);
		int optionIdx = 0;
		idx = 0;
		while (idx < 3) {
			if (party[idx] != null && idx != activeIndex && party[idx].currentHp > 0) {
				// Each option carries the party slot index, and pick returns that value instead of
				// the menu position.
				menu.setLabel(optionIdx, party[idx].name, idx);
				optionIdx++;
			}
			idx++;
		}
		int result = dialog.selectMenuOption(menu);
		if (result >= 0) {
			activeIndex = result;
			return true;
		}
		return false;
	}

	/**
	 * Runs the story steps that start when a map is entered at the current stage. Returns true
	 * when the step at -30 has run, which sends the hero to the castle town.
	 */
	private boolean checkStoryEvent() {
		runStage1();
		runStage2();
		runStage3();
		runStage8();
		runStage9();
		return runStage7();
	}

	private void runStage1() {
		if (alignment <= -100) {
			loadScript("/jc.ss", 0);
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
			Engine.markTime();
			Engine.updateKeyEdges();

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

				// The flag is set only for this scripted battle.
				scriptedBattle = true;
				runBattle(m1);
				scriptedBattle = false;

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
			engine.redraw();
			Engine.waitFrame();
			if (alignment == -88)
				break;
		}
		loadScript("/jc.ss", 1);
		runScript();
		return true;
	}

	private void runStage3() {
		if (alignment <= -88) {
			loadScript("/jc.ss", 2);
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
		loadScript("/jc.ss", 3);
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
		loadScript("/jc.ss", 4);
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
		loadScript("/jc.ss", 5);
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
		loadScript("/zl.ss", 0);
		runScript();

		alignment = -21;
		return true;
	}

	private void runStage8() {
		if (alignment == -21) {
			loadScript("/zl.ss", 1);
			runScript();
			alignment = -20;
			showStoryHint();
		}
	}

	private void runStage9() {
		if (alignment == 2) {
			loadScript("/zl.ss", 4);
			runScript();

			// pickOpponent returns 2 on defeat, which leads to the revive path, and 1 on victory.
			// Any other result leaves alignment unchanged so the stage can repeat.
			int resultCode = pickOpponent(2, true);
			if (resultCode == 2) {
				handleDefeat();
			} else if (resultCode == 1) {
				loadScript("/zl.ss", 5);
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
		loadScript("/zl.ss", 2);
		runScript();

		int outcome = pickOpponent(2, true);
		if (outcome == 2) {
			handleDefeat();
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
			handleDefeat();
			return true;
		}
		// A result of -1 still reports the event as handled without advancing the story.
		if (resultCode == -1) {
			return true;
		}

		loadScript("/zl.ss", 3);
		runScript();

		alignment = -5;

		showStoryHint();
		return true;
	}

	private boolean runStage12() {
		if (alignment != -1) {
			return false;
		}

		loadScript("/zl.ss", 7);
		runScript();

		alignment = 2;
		showStoryHint();

		mapId = 10;
		// Changing the map and cache bytes here moves the player once the story advances to 2.
		setSpawnPosition(1, 1, 3, 4);

		return true;
	}

	private boolean runStage13() {
		if (alignment != 5) {
			return false;
		}

		loadScript("/zl.ss", 6);
		runScript();

		alignment = 6;
		showStoryHint();
		return true;
	}

	private boolean runStage14() {
		if (alignment != 6) {
			return false;
		}

		loadScript("/sh.ss", 0);
		runScript();

		alignment = 7;
		showStoryHint();
		return true;
	}

	private boolean runStage15() {
		if (alignment != 10) {
			return false;
		}
		loadScript("/sh.ss", 1);
		runScript();

		alignment = 11;
		showStoryHint();
		return true;
	}

    public static int counters[];

    /**
     * Packs four bytes big-endian into one int, masking each with 0xff so a negative byte does not
     * sign-extend into the higher bytes. Example: (0x01, 0x02, 0x03, 0xFF) gives 0x010203FF.
     */
    public static final int packBytesToInt(byte a, byte b, byte c, byte d) {
        return ((a & 0xff) << 24) +
                ((b & 0xff) << 16) +
                ((c & 0xff) << 8) +
                (d & 0xff);
    }

    /**
     * Adds amount to itemCounts[idx] and clamps the result. The ceiling is 99 when player is true
     * and 255 otherwise. Returns 1 when clamped to the ceiling, -1 when clamped to zero, and 0
     * when the sum fits as it is.
     */
    private int addItem(int idx, int amount, boolean player) {
        int ceiling = 0;

        if (player)
            ceiling = 99;

        else
            ceiling = 255;

        int result = 0;

        // The ceiling is checked before the store, so a sum such as 98 + 5 with player set becomes
        // 99 and never reaches the short cast.
        if (itemCounts[idx] + amount > ceiling) {
            itemCounts[idx] = (short)ceiling;
            result = 1;
        }

        else {
            itemCounts[idx] = (short)(itemCounts[idx] + amount);

            // A negative amount can take the count below zero. It is floored at zero and -1 tells
            // the caller the request could not be fully met.
            if (itemCounts[idx] < 0) {
                itemCounts[idx] = 0;
                result = -1;
            }

            else {
                result = 0;
            }
        }

        return result;
    }

    /** A positive attack kind is a skill id; anything else is a plain attack. */
    private String castAttack(Monster actor, Monster target, int attackKind, Monster opponent) {

        // The attacker counts as an enemy whenever it is not the active party member. This flag
        // decides which side each animation plays from.
        boolean enemy = (actor != party[activeIndex]);

        // Clears the first 20 bonus slots on both combatants before any damage is worked out, so
        // both arrays must hold at least 20 entries.
        for (int i = 0; i < 20; i++) {
            actor.bonusSlots[i] = 0;
            target.bonusSlots[i] = 0;
        }

        int levelAttack = actor.attack;
        int levelDefense = target.defense;
        int damage = 0;
        // elementRate is a per-mille multiplier: 1000 leaves damage unchanged, 1500 adds half
        // again.
        int elementRate = Monster.getElementMultiplier(actor.element, target.element);

        if (attackKind > 0) {
            // Levels up to 20 add 10% each. Above 20 the bonus is capped at 200% plus 5% per extra
            // level. Example: level 24 gives 200 + 4*5 = 204, so power is multiplied by 3.04.
            int levelFactor =
                    ((actor.level > 20) ? 200 :
                            (actor.level * 10)) +
                            ((actor.level > 20) ?
                                    ((actor.level - 20) * 5) :
                                    0);
            int skillPower = SkillTable.skills[attackKind].power *
                    (100 + levelFactor) / 100;

            // Ability 39 raises skills of kind 1 by 1500/1000, half again. This is applied before
            // the element rate.
            if (actor.hasSkill(39) &&
                    SkillTable.skills[attackKind].kind == 1) {
                skillPower = skillPower * 1500 / 1000;
            }

            skillPower = skillPower * elementRate / 1000;

            if (skillPower < 0)
                skillPower = 0;

            int skillCost = SkillTable.skills[attackKind].cost;

            // A target with temp set takes no skill damage, but the cost below is still paid.
            if (target.hasActed) {
                skillPower = 0;
            }

            // Magic is only spent when there is enough. Otherwise the method returns the
            // not-enough-magic message and no animation runs.
            if (actor.magicSnapshot >= skillCost) {
                actor.magicSnapshot -= skillCost;
            }

            else {
                return actor.name + "\u9b54\u6cd5\u4e0d\u591f\u4e86\u3002";
            }

            // Skill ids are dispatched in groups of three that share one animation, so ids outside
            // 1 to 38 produce an empty message. The attackKind < 0 test can never be true inside
            // this branch.
            return attackKind < 0 ? "" :
                    attackKind == 1 || attackKind == 2 ||
                    attackKind == 3 ?
                    playSkill9Animation(opponent, enemy, skillPower) :
                    attackKind == 4 || attackKind == 5 ||
                    attackKind == 6 ?
                    playSkill13Animation(opponent, enemy, skillPower) :
                    attackKind == 7 || attackKind == 8 ||
                    attackKind == 9 ?
                    playSkill14Animation(opponent, enemy, skillPower) :
                    attackKind == 10 ? playSkill5Animation(opponent, enemy) :
                    attackKind == 11 || attackKind == 12 || attackKind == 13 ?
                    playSkill15Animation(opponent, enemy, skillPower) :
                    attackKind == 14 || attackKind == 15 || attackKind == 16 ?
                    playSkill18Animation(opponent, enemy, skillPower) :
                    attackKind == 17 || attackKind == 18 || attackKind == 19 ?
                    playSkill19Animation(opponent, enemy, skillPower) :
                    attackKind == 20 || attackKind == 21 || attackKind == 22 ?
                    playSkillAttack(opponent, enemy, skillPower) :
                    attackKind == 23 || attackKind == 24 || attackKind == 25 ?
                    playSkill20Animation(opponent, enemy, skillPower) :
                    attackKind == 26 ? playSkill16Animation(opponent, enemy, skillPower) :
                    attackKind == 27 || attackKind == 28 || attackKind == 29 ?
                    playSkill21Animation(opponent, enemy, skillPower) :
                    attackKind == 30 || attackKind == 31 || attackKind == 32 ?
                    playSkill23Animation(opponent, enemy, skillPower) :

                    attackKind == 33 || attackKind == 34 || attackKind == 35 ?
                    playSkill7Animation(opponent, enemy, skillPower) :
                    attackKind == 36 ? playSkill8Animation(opponent, enemy, skillPower) :
                    attackKind == 37 ? playSkill10Animation(opponent, enemy) :
                    attackKind == 38 ? playSkill4Animation(opponent, enemy, skillPower) : "";
        }

        else {
            boolean critical = false;
            int[] ranges = new int[2];

            // A plain hit rolls between half the attack and half the attack plus the
            // attack-defense gap. Example: attack 40 against defense 30 rolls 20 to 30. If defense
            // is not lower, the roll is 0 to attack/2.
            if (levelAttack > levelDefense) {
                ranges[0] = levelAttack / 2;
                ranges[1] = ranges[0] + (levelAttack - levelDefense);
            }

            else {
                ranges[0] = 0;
                ranges[1] = levelAttack / 2;
            }

            // About 85% of hits roll in the range. The rest are criticals that deal the full
            // attack value, scaled by element.
            if (Engine.randomInt(0, 100) < 85) {
                damage = Engine.randomInt(ranges[0], ranges[1]);
                damage = damage * elementRate / 1000;
            }

            else {
                damage = levelAttack * elementRate / 1000;
                critical = true;
            }

            // Only a negative result is raised to 1. Zero damage stays zero.
            if (damage < 0)
                damage = 1;

            // Picks one of three hit animations at random. Each one applies the damage itself.
            int animationType = Engine.randomInt(1, 3);
            if (target.hasActed)
                damage = 0;

            return animationType == 1 ? animateFlashSkill(opponent, enemy, damage,
                            critical) :
                    animationType == 2 ? playRowAnimation(opponent, enemy, damage,
                            critical) :
                    animateAttack(opponent, enemy, damage, critical);
        }
    }

    private String playSkill5Animation(Monster enemy,
            boolean enemyAttacks) {
        Monster partyMonster = party[activeIndex];
        Sprite sprite = new Sprite("skill5");
        sprite.setAnimation(1, true);

        if (!enemyAttacks) {
            sprite.setAnimation(-1, true);
        }

        // Sets the shake step for the first loop: leftward when the enemy acts, rightward
        // otherwise.
        int crtXAlignment = enemyAttacks ? -5 : 5;

        for (int j = 0; j < 5; j++) {
            Engine.markTime();
            drawBattleScene(enemy);

            drawCombatFrame(enemy, 68, 120, 176, 120);

            engine.redraw();
            shakeOffset += crtXAlignment;
            Engine.waitFrame();
        }

        for (int j = 0; j < 72; j++) {
            Engine.markTime();
            engine.renderFrame(0x00000000);
            drawBattleScene(enemy);

            drawCombatFrame(enemy, 68, 120, 176, 120);

            sprite.draw(Engine.graphics, (screenWidth >> 1), 155);
            engine.redraw();
            sprite.nextFrame();
            Engine.waitFrame();
        }

        // Full heal: when a party monster uses this skill, every present party member is restored to
        // max HP. When the enemy uses it, the enemy gets full HP and full magic.
        if (!enemyAttacks) {
            for (int j = 0; j < 3; j++) {
                if (party[j] != null)
                    party[j].currentHp = party[j].maxHp;
            }
        }
        else {
            enemy.currentHp = enemy.maxHp;
            enemy.magicSnapshot = enemy.magic;
        }

        playMoveAnimation(partyMonster, enemy);
        sprite.release();
        settle();

        return "";
    }

    private String playSkill4Animation(Monster enemy, boolean enemyAttacks, int damage) {
        Monster partyMonster = party[activeIndex];
        Sprite sprite = new Sprite("skill4", "skill1");
        sprite.setAnimation(1, true);

        if (!enemyAttacks) {
            sprite.setAnimation(-1, true);
        }

        // The shake direction here matches playSkill5Animation. The first loop adds the step
        // five times and the third loop subtracts it ten times, so shakeOffset ends 5 steps the
        // other way from where it began.
        int crtXAlignment = enemyAttacks ? -5 : 5;

        for (int i = 0; i < 5; i++) {
            Engine.markTime();
            drawBattleScene(enemy);

            drawCombatFrame(enemy, 68, 120, 176, 120);

            engine.redraw();
            shakeOffset += crtXAlignment;
            Engine.waitFrame();
        }

        for (int j = 0; j < 8; j++) {
            Engine.markTime();
            drawBattleScene(enemy);

            drawCombatFrame(enemy, 68, 120, 176, 120);

            sprite.draw(Engine.graphics, (screenWidth >> 1), 155);
            engine.redraw();
            sprite.nextFrame();
            Engine.waitFrame();
        }

        for (int i = 0; i < 10; i++) {
            Engine.markTime();
            drawBattleScene(enemy);

            drawCombatFrame(enemy, 68, 120, 176, 120);
            sprite.draw(Engine.graphics, (screenWidth >> 1), 155);

            engine.redraw();
            shakeOffset -= crtXAlignment;
            Engine.waitFrame();
        }

        int srcBlue = 0;
        int trgBlue = 0;

        // i runs from 9 to 23. The hits land at i 11 to 18, and the i == 1, 3, 5 and 28 offset
        // branches are never reached.
        for (int i = 9; i < 24; i++) {
            if (srcBlue > 0)
                srcBlue--;
            if (trgBlue > 0)
                trgBlue--;
            Engine.markTime();
            engine.renderFrame(0x00000000);
            drawBattleScene(enemy);

            drawCombatFrame(enemy, 68 + srcBlue, 120, 176 + trgBlue,
                    120);

            Effect.updateAndDraw(Engine.graphics);
            if (i == 11) {
                if (enemyAttacks) {
                    // Each hit removes damage/7 + 1 HP. The number shown on the first hit, damage/3 + 1,
                    // and on the i == 18 hit is larger than the HP actually removed. Example: damage
                    // 70 removes 11 per hit, but the first hit shows 24.
                    partyMonster.currentHp -= (damage / 7) + 1;

                    clampVitals(enemy);

                    Effect.spawn(-(damage / 3) - 1, 43, 120, -3, -3, 11);

                    // srcBlue and trgBlue nudge the drawn x position to jolt the struck side, and
                    // they count down by one each frame.
                    srcBlue += 2;
                }
                else {
                    enemy.currentHp -= (damage / 7) + 1;

                    clampVitals(enemy);
                    Effect.spawn(-(damage / 3) - 1, 201, 120, 3, -3, 11);

                    trgBlue += 2;
                }
            }
            else if (i == 12) {
                if (enemyAttacks) {
                    partyMonster.currentHp -= (damage / 7) + 1;

                    clampVitals(enemy);

                    Effect.spawn(-(damage / 7) - 1, 43, 110, -3, -3, 11);
                    srcBlue -= 2;
                }
                else {
                    enemy.currentHp -= (damage / 7) + 1;

                    clampVitals(enemy);
                    Effect.spawn(-(damage / 7) - 1, 201, 110, 3, -3, 11);
                    trgBlue -= 2;
                }
            }
            else if (i == 13) {
                if (enemyAttacks) {
                    partyMonster.currentHp -= (damage / 7) + 1;
                    clampVitals(enemy);
                    Effect.spawn(-(damage / 7) - 1, 43, 110, -3, -3, 11);
                    srcBlue += 4;
                }
                else {
                    enemy.currentHp -= (damage / 7) + 1;
                    clampVitals(enemy);
                    Effect.spawn(-(damage / 7) - 1, 201, 110, 3, -3, 11);

                    trgBlue += 4;
                }
            }
            else if (i == 14) {
                if (enemyAttacks) {
                    partyMonster.currentHp -= (damage / 7) + 1;
                    clampVitals(enemy);
                    Effect.spawn(-(damage / 7) - 1, 43, 110, -3, -3, 11);
                    srcBlue -= 2;
                }
                else {
                    enemy.currentHp -= (damage / 7) + 1;
                    clampVitals(enemy);
                    Effect.spawn(-(damage / 7) - 1, 201, 110, 3, -3, 11);
                    trgBlue -= 2;
                }
            }
            else if (i == 15) {
                if (enemyAttacks) {
                    partyMonster.currentHp -= (damage / 7) + 1;
                    clampVitals(enemy);
                    Effect.spawn(-(damage / 7) - 1, 43, 110, -3, -3, 11);
                    srcBlue += 4;
                }
                else {
                    enemy.currentHp -= (damage / 7) + 1;
                    clampVitals(enemy);
                    Effect.spawn(-(damage / 7) - 1, 201, 110, 3, -3, 11);
                    trgBlue += 4;
                }
            }
            else if (i == 16) {
                if (enemyAttacks) {
                    partyMonster.currentHp -= (damage / 7) + 1;
                    clampVitals(enemy);
                    Effect.spawn(-(damage / 7) - 1, 43, 110, -3, -3, 11);
                    srcBlue -= 2;
                }
                else {
                    enemy.currentHp -= (damage / 7) + 1;
                    clampVitals(enemy);
                    Effect.spawn(-(damage / 7) - 1, 201, 110, 3, -3, 11);
                    trgBlue -= 2;
                }
            }
            else if (i == 17) {
                if (enemyAttacks) {
                    partyMonster.currentHp -= (damage / 7) + 1;

                    clampVitals(enemy);
                    Effect.spawn(-(damage / 7) - 1, 43, 110, -3, -3, 11);
                    srcBlue += 2;
                }
            }
            else if (i == 18) {
                if (!enemyAttacks) {
                    enemy.currentHp -= (damage / 7) + 1;

                    clampVitals(enemy);
                    Effect.spawn(-(damage / 3 * 2) - 1, 201, 110, 3, -3, 11);
                    trgBlue += 2;
                }
            }
            sprite.draw(Engine.graphics, (screenWidth >> 1), 155);

            if (i == 1) {
                engine.setOffset(0, -1);
            }
            else if (i == 3) {
                engine.setOffset(0, -1);
            }
            else if (i == 5) {
                engine.setOffset(0, -1);
            }
            else if (i == 16) {
                engine.setOffset(0, -2);
            }
            else if (i == 23) {
                engine.setOffset(0, -2);
            }
            else if (i == 28) {
                engine.setOffset(0, -2);
            }
            else if (i >= 11 && i <= 17) {
                if (i % 2 == 0) {
                    engine.setOffset(0, -1);
                }
                else {
                    engine.setOffset(0, 2);
                }
            }
            else {
                engine.redraw();
            }

            sprite.nextFrame();
            Engine.waitFrame();
        }

        playMoveAnimation(partyMonster, enemy);
        sprite.release();
        settle();
        return "";
    }

    /**
     * Plain attack with a flash: the attacker's portrait slides across in the first 10 frames, and
     * damage is applied on frame 3 of the second 9 frames. critical marks a critical hit, which adds a red
     * screen fill on that frame.
     */
    private String animateFlashSkill(Monster enemy, boolean enemyAttacks, int damage, boolean critical) {
        int targetOffsetX = 0;

        Monster partyMonster = party[activeIndex];
        attackSequence.setAnimation(1, true);

        if (!enemyAttacks) {
            attackSequence.setAnimation(-1, true);
        }

        int sourceOffsetX = 0;

        for (int i = 0; i < 10; i++) {
            Engine.markTime();
            engine.renderFrame(0x00000000);
            drawBattleScene(enemy);

            if (enemyAttacks) {
                drawPortraitPanel(enemy, 68, 120, true);
            }

            else {
                drawPortraitPanel(enemy, 176, 120, false);
            }

            // The clip keeps the sliding portrait to one half of the screen, and the half switches
            // at frame 5 so the portrait seems to cross the middle.
            if ((i < 5 && !enemyAttacks) || (i >= 5 && enemyAttacks)) {
                Engine.graphics.setClip(0, 100, (screenWidth >> 1) - 1,
                           100);
            }

            else if ((i < 5 && enemyAttacks) || (i >= 5 && !enemyAttacks)) {
                Engine.graphics.setClip((screenWidth >> 1) + 1,
                           100, (screenWidth >> 1) - 1,
                           100);
            }

            if (!enemyAttacks) {
                drawPortraitPanel(enemy, sourceOffsetX + 68,
                        120, true);
            }

            else {
                drawPortraitPanel(enemy, targetOffsetX + 176,
                        120, false);
            }

            Engine.graphics.setClip(0, 0, screenWidth, screenHeight);

            engine.redraw();

            // The offset moves 20 pixels for each of frames 0 to 3, then snaps back 60 and steps
            // by 10. Example from the player side: -80, then -30 after frame 4, ending at -80
            // after frame 9.
            if (i < 4) {
                if (enemyAttacks) {
                    targetOffsetX -= 20;
                }

                else {
                    sourceOffsetX += 20;
                }
            }

            else if (i == 4) {
                if (enemyAttacks) {
                    targetOffsetX += 60;
                }

                else {
                    sourceOffsetX -= 60;
                }

                if (enemyAttacks) {
                    targetOffsetX -= 10;
                }

                else {
                    sourceOffsetX += 10;
                }
            }

            else {
                if (enemyAttacks) {
                    targetOffsetX -= 10;
                }

                else {
                    sourceOffsetX += 10;
                }
            }

            Engine.waitFrame();
        }

        for (int i = 0; i < 9; i++) {
            Engine.markTime();
            engine.renderFrame(0x00000000);
            drawBattleScene(enemy);

            if (i == 3 && critical) {
                engine.renderFrame(0x00ff0000);
                drawStatusBars(enemy, 0);
            }

            drawCombatFrame(enemy, sourceOffsetX + 68,
                    120, targetOffsetX + 176,
                    120);

            Effect.updateAndDraw(Engine.graphics);

            // Which side loses HP follows enemyAttacks. The party member is hit when enemyAttacks is
            // true.
            if (i == 3 && enemyAttacks) {
                partyMonster.currentHp -= damage;
                clampVitals(enemy);

                Effect.spawn(-damage, 43, 120, -2,
                        -2, 6);

                sourceOffsetX = -2;
            }

            else if (i == 3 && !enemyAttacks) {
                enemy.currentHp -= damage;

                clampVitals(enemy);
                Effect.spawn(-damage, 201, 120, 2, -2,
                        6);

                targetOffsetX = 2;
            }

            if (i < 7) {
                attackSequence.draw(Engine.graphics, (screenWidth >> 1), 145);
            }

            engine.redraw();
            attackSequence.nextFrame();
            Engine.waitFrame();
        }

        playMoveAnimation(partyMonster, enemy);

        return "";
    }

    private String promptName(String currentName) {
        TextInputDialog dialog =
                new TextInputDialog("\u8d77\u540d",
                        "\u9a6c\u4e0a\u4e3a\u65b0\u602a\u7269\u8d77\u4e2a\u597d\u542c\u7684\u6635\u79f0\u5427\uff01",
                        currentName, 3, 0, GameMidlet.game, engine);
        return dialog.waitForInput();
    }

    /**
     * Reads string number index from a resource table. Each index has a 2-byte entry giving a
     * further skip, which leads to a length-prefixed run of chars. Any error makes the method
     * return null.
     */
    private static String readClassString(String resource, int index) {
        String s = null;

        try {
            DataInputStream din =
                    new DataInputStream(AppMain.openResource(resource.getClass(),
                            resource));
            din.skip(index << 1);
            int j = 0;
            din.skip(din.readShort());
            j = din.readUnsignedShort();
            char str[] = new char[j];

            for (int i = 0; i < j; i++) {
                str[i] = din.readChar();
            }

            din.close();
            s = new String(str);
        }

        catch (Exception ex) { }

        return s;
    }

    public static final void drawStatusBars() {
        Engine.graphics.drawImage(heroImage, 0, 0, 0);

        Engine.graphics.drawImage(backLayer, 0, screenHeight, 36);

        Engine.graphics.drawImage(backdrop, 3, 2, 0);
        drawWideNumber(Engine.graphics, 30, 5, gold);

        // The map name is drawn only for mapId -1 to 0 and 6 to 17. An id of -1 uses mapNames[0];
        // any other id goes through bannerIndex.
        if (mapId >= -1 && mapId <= 0 ||
                mapId >= 6 && mapId <= 17) {

            Engine.graphics.setColor(0xffffff);
            Engine.graphics.drawString(mapId == -1 ? mapNames[0] :
                        mapNames[bannerIndex[mapId]],
                          (screenWidth - 5),
                          4,
                          24);
        }

        hpSprite.setAnimation(4, false);

        for (int i = 0; i < 3; i++) {
            if (party[i] == null)
                continue;

            // Bar widths are recomputed only when HP or magic has changed. The cached values are
            // kept in attackBonuses and defenseBonuses.
            if (attackBonuses[i] != party[i].currentHp ||
                    defenseBonuses[i] !=
                    party[i].magicSnapshot) {
                attackBonuses[i] = party[i].currentHp;
                defenseBonuses[i] = party[i].magicSnapshot;

                // A max of zero or less is forced to 1 so the division below can never be by zero.
                // This writes back into the creature.
                if (party[i].maxHp <= 0)
                    party[i].maxHp = 1;
                if (party[i].magic <= 0)
                    party[i].magic = 1;
                // Scales the bar to 48 pixels. Example: 30 of 60 HP gives 24. A value above the
                // max gives a bar wider than its background.
                hpBarWidth[i] = (attackBonuses[i] * 48) /
                        party[i].maxHp;

                counters[i] = (defenseBonuses[i] * 48) /
                        party[i].magic;
            }

            Engine.graphics.drawImage(party[i].sprite, barX[i] + 25, 248,
                    17);

            Engine.graphics.setColor(0);
            Engine.graphics.fillRect(barX[i], 299, 48, 5);
            Engine.graphics.fillRect(barX[i], 307, 48, 5);
            Engine.graphics.setColor(0xE66F47);
            Engine.graphics.fillRect(barX[i], 299, hpBarWidth[i], 1);
            Engine.graphics.setColor(0xFAB06F);
            Engine.graphics.fillRect(barX[i], 300, hpBarWidth[i], 1);
            Engine.graphics.setColor(0xF45D04);
            Engine.graphics.fillRect(barX[i], 301, hpBarWidth[i], 2);
            Engine.graphics.setColor(0xE91D05);
            Engine.graphics.fillRect(barX[i], 303, hpBarWidth[i], 1);
            Engine.graphics.setColor(0x14ACFF);
            Engine.graphics.fillRect(barX[i], 307, counters[i], 1);
            Engine.graphics.setColor(0x61C8FF);
            Engine.graphics.fillRect(barX[i], 308, counters[i], 1);
            Engine.graphics.setColor(0x0E889F);
            Engine.graphics.fillRect(barX[i], 309, counters[i], 2);
            Engine.graphics.setColor(0x005F9C);
            Engine.graphics.fillRect(barX[i], 311, counters[i], 1);
        }

        if (party[activeIndex] != null) {
            hpSprite.draw(Engine.graphics, barX[activeIndex] + 95, 184);
            hpSprite.nextFrame();
        }
    }

    public static byte spawnPosition[];

    public static byte returnPosition[];

    /**
     * Writes into the cache array in place. The array must already exist with at least four
     * entries; five for setReturnPosition.
     */
    public static final void setSpawnPosition(int b0, int b1, int b2, int b3) {
        spawnPosition[0] = (byte)b0;
        spawnPosition[1] = (byte)b1;
        spawnPosition[2] = (byte)b2;
        spawnPosition[3] = (byte)b3;
    }

    public static final void setReturnPosition(int b0, int b1, int b2, int b3, int b4) {
        returnPosition[0] = (byte)b0;
        returnPosition[1] = (byte)b1;
        returnPosition[2] = (byte)b2;
        returnPosition[3] = (byte)b3;
        returnPosition[4] = (byte)b4;
    }

    /**
     * Draws up to six digits, 8 pixels apart, with no leading zeros. The last digit is always
     * drawn, so 0 shows as "0". Example: 305 draws 3, 0, 5. Digits above 999999 are dropped.
     */
    private void drawNumber(Graphics gp, int x, int y, int number) {
        boolean flag = false;

        for (int i = 5; i > 0; i--) {
            int k = 10;

            for (int j = 0; j < i - 1; j++)
                k *= 10;

            int l = (number / k) % 10;

            if (l != 0) {
                flag = true;
            }

            if (flag) {
                drawIcon(gp, x, y, l);
                x += 8;
            }
        }

        drawIcon(gp, x, y, number % 10);

        gp.setClip(0, 0, screenWidth,
                screenHeight);
    }

    private void drawCounter(Graphics gp, int x, int y, int startWarpMapId,
            int warpPointCount) {

        boolean flag = false;

        for (int i = 5; i > 0; i--) {
            int k = 10;

            for (int j = 0; j < i - 1; j++)
                k *= 10;

            int l = (startWarpMapId / k) % 10;

            if (l != 0) {
                flag = true;
            }

            if (flag) {
                drawIcon(gp, x, y, l);
                x += 8;
            }
        }

        drawIcon(gp, x, y, startWarpMapId % 10);
        x += 8;
        // Icon 10 is drawn between the two numbers as a separator.
        drawIcon(gp, x, y, 10);
        x += 8;

        flag = false;

        for (int i = 5; i > 0; i--) {
            int k = 10;

            for (int j = 0; j < i - 1; j++)
                k *= 10;

            int l = (warpPointCount / k) % 10;

            if (l != 0) {
                flag = true;
            }

            if (flag) {
                drawIcon(gp, x, y, l);
                x += 8;
            }
        }

        drawIcon(gp, x, y, warpPointCount % 10);

        gp.setClip(0, 0, screenWidth,
                screenHeight);
    }

    /** Moves the npc next to the first npc of kind 113, 114 or 96, on a cell it can enter. */
    private void chooseMoveTarget(Npc npc) {
        int i = 0;
        // Scans all 160 slots and stops at the first npc of a matching kind. When a cell is
        // placed, it tries left, right, up, then down, and keeps the npc's previous cell if none
        // can be entered.
        while (i < 160) {
            if (Npc.npcs[i] == null ||
                    Npc.npcs[i].typeId != 113 &&
                    Npc.npcs[i].typeId != 114 &&
                    Npc.npcs[i].typeId != 96) {
                i++;
                continue;
            }

            gameMap.tileX = Npc.npcs[i].regionX;
            gameMap.tileY = Npc.npcs[i].regionY;
            // The npc is moved onto the found npc's map, and gameMap.tileX and tileY are
            // changed too, because canMoveTo checks against them.
            npc.regionX = (byte) gameMap.tileX;
            npc.regionY = (byte) gameMap.tileY;

            if (gameMap.canMoveTo(Npc.npcs[i].tileX - 1, Npc.npcs[i].tileY)) {
                npc.tileX = (byte) (Npc.npcs[i].tileX - 1);
                npc.tileY = Npc.npcs[i].tileY;
            }

            else if (gameMap.canMoveTo(Npc.npcs[i].tileX + 1, Npc.npcs[i].tileY)) {
                npc.tileX = (byte) (Npc.npcs[i].tileX + 1);
                npc.tileY = Npc.npcs[i].tileY;
            }

            else if (gameMap.canMoveTo(Npc.npcs[i].tileX, Npc.npcs[i].tileY - 1)) {
                npc.tileX = Npc.npcs[i].tileX;
                npc.tileY = (byte) (Npc.npcs[i].tileY - 1);
            }

            else if (gameMap.canMoveTo(Npc.npcs[i].tileX, Npc.npcs[i].tileY + 1)) {
                npc.tileX = Npc.npcs[i].tileX;
                npc.tileY = (byte) (Npc.npcs[i].tileY + 1);
            }
            break;
        }
    }

    private void setCell(Npc npc, int regionX, int regionY, int tileX, int tileY) {
        npc.regionX = (byte) regionX;
        npc.regionY = (byte) regionY;
        npc.tileX = (byte) tileX;
        npc.tileY = (byte) tileY;
    }

    private void drawCombatFrame(Monster enemy, int partyX, int partyY, int enemyX, int enemyY) {
        // The party side is drawn only while alignment is above -90.
        if (alignment > -90)
            drawPortraitPanel(null, partyX, partyY, true);

        drawPortraitPanel(enemy, enemyX, enemyY, false);
    }

    private void drawPortraitPanel(Monster enemy, int x, int y, boolean partySide) {
        Engine.graphics.setColor(0);
        Engine.graphics.fillArc(x - 12, y + 55, 25, 10, 0, 360);

        if (partySide) {
            Engine.graphics.setColor(0x000000);
            // Party names are drawn at a fixed place whatever x is, black first and then white one
            // pixel up and left, for a drop shadow.
            Engine.graphics.drawString(party[activeIndex].name, 83, 237,
                    33);
            Engine.graphics.setColor(0xffffff);
            Engine.graphics.drawString(party[activeIndex].name, 82, 236,
                    33);
            Effects.drawImagePart(Engine.graphics, party[activeIndex].sprite, x,
                    y, 17,
                    Effects.transformFlags(1));
        }

        else {
            Engine.graphics.setColor(0x000000);
            Engine.graphics.drawString(enemy.name, 157, 237,
                    33);
            Engine.graphics.setColor(0xffffff);
            Engine.graphics.drawString(enemy.name, 156, 236,
                    33);
            Engine.graphics.drawImage(enemy.sprite, x, y,
                    17);
        }
    }

    private static byte[] bannerIndex;

    private static String[] mapNames;
  public static int[] barY;
  public static int[] barLength;
  public static int[] barValue;
  public static final int[] monsterStock;
  public static final int[] attackPowers;
  public static final int[] attackCosts;
  public static final int[] attackRanges;
  public static final int[] attackSpeeds;
  public static Image iconImage;
  public static Image cursorImage;
  public static Image arrowImage;
  public static Image shadowImage;
  private static Sprite attackBar;
  private static Image overlayImage;
  boolean running = false;

  // Slides the view back to the screen centre while the effect finishes.
  private void playMoveAnimation(Monster source, Monster target)
  {
    // Loops until the effect reports done and the view sits exactly at half the screen width; both
    // conditions must hold, so a running effect keeps frames coming even after the view is
    // centred.
    while ((!Effect.isEmpty()) || (shakeOffset != screenWidth >> 1)) {
      Engine.markTime();
      engine.renderFrame(0);

      if (shakeOffset > screenWidth >> 1) {
        shakeOffset -= 5;
      } else if (shakeOffset < screenWidth >> 1) {
        shakeOffset += 5;
      }
      int offset = shakeOffset - (screenWidth >> 1);
      if (offset < 0) {
        offset = -offset;
      }
      // A step of 5 can overshoot and oscillate when the distance isn't a multiple of 5, so any
      // remaining gap under 5 snaps straight to centre. Example: width 176 gives centre 88; from
      // 91 the gap is 3, so it jumps to 88.
      if ((offset < 5) && (offset != 0)) {
        shakeOffset = screenWidth >> 1;
      }
      playHitAnimation(target);
      Effect.updateAndDraw(Engine.graphics);
      engine.redraw();
      Engine.waitFrame();
    }
  }

  private void readScript(DataInputStream stream)
    throws IOException
  {
    // The leading short is the entry count; the array is sized from it and filled in stream order,
    // so a count that disagrees with the data misreads everything after it.
    short readShort = stream.readShort();
    scriptCommands = new Item[readShort];
    for (int i = 0; i < readShort; i++) {
      scriptCommands[i] = readCommand(stream);
    }
  }

  public static final boolean promptChoice(int index, String text)
  {
    // Index -1 shows the text with buyDialog; every other index, including 0 and 3 used for
    // speaker lines, goes through talkBox.
    return index == -1 ? dialog.showHeadDialog(buyDialog, text, index) : dialog.showHeadDialog(talkBox, text, index);
  }

  private boolean useItem(Monster monster)
  {
    // Field use needs a speed of at least 1000; below that the method returns false with no
    // effect.
    if (monster.speed < 1000) {
      return false;
    }
    switch (monster.element) {
    case 0:
    {
      Npc npc = Npc.npcs[0];
      int checkX = npc.tileX;
      int checkY = npc.tileY;

      if (npc.direction == 0) {
        checkY--;
      } else if (npc.direction == 1) {
        checkY++;
      } else if (npc.direction == 2) {
        checkX--;
      } else if (npc.direction == 3) {
        checkX++;
      }

      // Checks every one of the 160 slots rather than stopping at the first hit, so several NPCs
      // on the facing tile in the player's region are all handled.
      for (int slot = 0; slot < 160; slot++) {
        if ((Npc.npcs[slot] != null) && 
          (gameMap.tileX == Npc.npcs[slot].regionX) &&
          (gameMap.tileY == Npc.npcs[slot].regionY) && 
          (Npc.npcs[slot].tileX == checkX) && (Npc.npcs[slot].tileY == checkY)) {
          Npc target = Npc.npcs[slot];

          // Type 50 is the only type this case clears; it plays the break animation to completion
          // before hiding the NPC, so the message appears after the obstacle is gone.
          if (target.typeId == 50) {
            if (vibrationOn) Effects.playTone(GameMidlet.game, 1000);
            target.sprite.setAnimation(1, true);
            while (!target.sprite.isFinished()) {
              Engine.markTime();
              redraw();
              engine.redraw();
              Engine.waitFrame();
            }
            target.visible = false;
            promptChoice(-1, "道路畅通了。");
          } else {
            promptChoice(-1, new StringBuffer().append("没有必要使用").append(Monster.elementNames[monster.element]).toString());
          }
        }
      }
      System.gc();
      break;
    }
    case 1:
      promptChoice(-1, "法师怪的空间移动把我带回了城镇。");

      // Alignment -21 or below picks map 0; everything above picks map 10. This is the only
      // field-use case that returns true.
      if (alignment <= -21) {
        mapId = 0;
        setSpawnPosition((byte) 1, (byte) 0, (byte) 2, (byte) 4);
      } else {
        mapId = 10;
        setSpawnPosition((byte) 1, (byte) 1, (byte) 3, (byte) 4);
      }
      return true;
    case 2:
      // Only state 1 moves to 2; in any other state the item reports no effect and the state is
      // left unchanged.
      if (AudioPlayer.regionFlag == 1) {
        promptChoice(-1, "周围亮了，能看清道路了。");
        AudioPlayer.regionFlag = 2;
      } else {
        promptChoice(-1, "没有任何效果。"); }
      break;
    case 3:
      Npc npc = Npc.npcs[0];
      int checkX = npc.tileX;
      int tileY = npc.tileY;

      if (npc.direction == 0) {
        tileY--;
      } else if (npc.direction == 1) {
        tileY++;
      } else if (npc.direction == 2) {
        checkX--;
      } else if (npc.direction == 3) {
        checkX++;
      }

      for (int slot = 0; slot < 160; slot++) {
        if ((Npc.npcs[slot] != null) && 
          (gameMap.tileX == Npc.npcs[slot].regionX) &&
          (gameMap.tileY == Npc.npcs[slot].regionY) && 
          (Npc.npcs[slot].tileX == checkX) && (Npc.npcs[slot].tileY == tileY)) {
          Npc target = Npc.npcs[slot];

          if (target.typeId == 13) {
            promptChoice(-1, "盗贼使用了盗窃技能，箱子应声而开。");
            int roll = Engine.randomInt(0, 100);
            // Moving the chest's region to -100 keeps it from matching the player's region again,
            // so it can't be opened twice.
            target.regionX = -100;

            // Roll is in 0..99 here, so the 30/70 split gives gold on 30% and an item roll
            // otherwise; the final else never runs for that range.
            if (roll < 30) {
              int gold = Engine.randomInt(100, 300);
              promptChoice(-1, new StringBuffer().append("你打开箱子发现了R").append(gold).append("金币N。").toString());
              addGold(gold, true);
            } else if (roll < 100) {
              // The range includes -1, which means an empty chest; non-negative results index
              // itemNames and are granted two at a time.
              int itemIndex = Engine.randomInt(-1, 20);
              if (itemIndex < 0) {
                promptChoice(-1, "你打开箱子发现什么也没有。");
              } else {
                addItem(itemIndex, 2, true);
                promptChoice(-1, new StringBuffer().append("你打开箱子发现了两个R").append(itemNames[itemIndex]).append("N。").toString());
              }
            }
          }
          else {
            promptChoice(3, "没有任何效果");
          }
        }
      }
    }

    return false;
  }

  private boolean tryCatchMonster(Monster monster, int ball, boolean throwBall)
  {
    // Each ball type owns four consecutive animations: throw, flight, success and escape, at
    // animBase through animBase+3.
    int animBase = ball * 4;
    int level = 0;
    int threshold = ball;

    if (throwBall) {
      if (ball == 4) {
        level = 100;
      }
      // Chance is 30 per ball step plus a tenth of the level gap, scaled by missing HP. Example:
      // ball 1, level gap 20, HP 25/100 gives 60+2=62, then 62*75/100=46.
      threshold = 30 * (ball + 1) + (party[activeIndex].level - monster.level) / 10;
      threshold = threshold * (100 - monster.currentHp * 100 / monster.maxHp) / 100;
      // The cap of 95 applies before the bonus for ball 4, so that ball adds 100 on top and always
      // exceeds any 0..99 roll.
      threshold = threshold > 95 ? 95 : threshold;

      threshold += level;

      // Types whose index ends in 7, 8 or 9 get -1, so no roll can succeed.
      if (monster.typeIndex % 10 >= 7) {
        threshold = -1;
      }

    }

    // While scriptedBattle is set, capture always fails, for thrown balls and for joins alike.
    if (scriptedBattle) {
      threshold = -1;
    }
    Sprite ballSprite = new Sprite("shou");
    if (throwBall) {
      ballSprite.setAnimation(animBase, true);

      for (int i = 0; i < 10; i++) {
        Engine.markTime();
        engine.renderFrame(0);
        drawBattleScene(monster);
        drawCombatFrame(monster, 68, 120, 176, 120);
        ballSprite.draw(Engine.graphics, screenWidth >> 1, 155);
        engine.redraw();
        ballSprite.nextFrame();
        Engine.waitFrame();
      }

      ballSprite.setAnimation(animBase + 1, true);
      for (int i = 0; i < 24; i++) {
        Engine.markTime();
        engine.renderFrame(0);
        drawBattleScene(monster);
        drawCombatFrame(monster, 68, 120, 976, 120);
        ballSprite.draw(Engine.graphics, screenWidth >> 1, 155);
        engine.redraw();
        ballSprite.nextFrame();
        Engine.waitFrame();
      }

    }

    // Without a throw the threshold is just the ball argument, used directly as a join chance.
    if (Engine.randomInt(0, 100) < threshold) {
      if (throwBall) {
        ballSprite.setAnimation(animBase + 2, true);
        for (int i = 0; i < 5; i++) {
          Engine.markTime();
          engine.renderFrame(0);
          drawBattleScene(monster);
          drawCombatFrame(monster, 68, 120, 976, 120);
          ballSprite.draw(Engine.graphics, screenWidth >> 1, 155);
          engine.redraw();
          ballSprite.nextFrame();
          Engine.waitFrame();
        }
      }

      if (throwBall)
        promptChoice(-1, new StringBuffer().append("你成功的抓到了R").append(monster.name).append("N。").toString());
      else {
        promptChoice(-1, new StringBuffer().append("R").append(monster.name).append("N非常崇拜你，想跟随你一起冒险，让它跟随吗？").toString());

        menu.setItemCount(2);
        menu.setLabel(0, "同意");
        menu.setLabel(1, "不同意");
        if (dialog.showMenu(menu) != 0) {
          monster.releaseResources();
          return false;
        }
        monster.happiness += 10;
        if (monster.happiness > 100) {
          monster.happiness = 100;
        }
        // A monster that joins by choice enters with 1 HP.
        monster.currentHp = 1;
      }

      boolean placed = false;
      // Fills the first empty of the three party slots; the swap menu appears only when all three
      // are taken.
      for (int i = 0; i < 3; i++) {
        if (party[i] == null) {
          party[i] = monster;
          placed = true;
          break;
        }
      }
      if (!placed) {
        int count = 0;
        for (int i = 0; i < 3; i++) {
          if (party[i] != null) {
            count++;
          }
        }
        promptChoice(-1, "你携带的怪物满了，将哪个怪物放回仓库？");

        menu.setItemCount(count + 1);
        count = 0;
        for (int i = 0; i < 3; i++) {
          if (party[i] != null) {
            menu.setLabel(count, party[i].name, i);
            count++;
          }
        }
        // The new monster is listed with id 4, while party entries carry their slot index 0..2;
        // cancelling (-1) is treated as choice 3, which stores the new monster.
        menu.setLabel(count, monster.name, 4);
        int choice = dialog.selectMenuOption(menu);
        int freeSlot = -1;

        if (choice == -1) {
          choice = 3;
        }

        if (choice >= 0) {
          for (int i = 0; i < 20; i++) {
            if (storage[i] == null) {
              freeSlot = i;
              break;
            }
          }
          if (freeSlot >= 0) {
            // Choices below 3 swap that party member into storage; any other value sends the new
            // monster to storage.
            if (choice < 3) {
              storage[freeSlot] = party[choice];
              party[choice] = monster;
            } else {
              storage[freeSlot] = monster;
            }
          } else {
            promptChoice(-1, "仓库满了，要丢掉哪只怪物？");
            choice = dialog.selectMenuOption(menu);
            // With storage full, cancelling or picking the new monster discards it; picking a
            // party slot releases that member and puts the new one in its place.
            if ((choice < 0) || (choice >= 3)) {
              monster.releaseResources();
              monster = null;
            } else {
              party[choice].releaseResources();
              party[choice] = monster;
            }
          }
        } else {
          monster.releaseResources();
          monster = null;
        }
      }

      if (monster != null) {
        // At alignment -79, capturing or already holding a type 41 anywhere advances the alignment
        // to -78.
        if ((alignment == -79) && (monster.typeIndex == 41)) {
          int count = 0;

          for (int i = 0; i < 3; i++) {
            if ((party[i] != null) && (party[i].typeIndex == 41)) {
              count++;
            }
          }
          for (int i = 0; i < 20; i++) {
            if ((storage[i] != null) && (storage[i].typeIndex == 41)) {
              count++;
            }
          }
          if (count >= 1) {
            alignment = -78;
          }
        }
        storeMonster(monster);
      }
      ballSprite.release();
      return true;
    }if (throwBall) {
      ballSprite.setAnimation(animBase + 3, true);
      for (int i = 0; i < 5; i++) {
        Engine.markTime();
        engine.renderFrame(0);
        drawBattleScene(monster);
        drawCombatFrame(monster, 68, 120, 976, 120);
        if (i > 1)
          drawCombatFrame(monster, 68, 120, 176, 120);
        ballSprite.draw(Engine.graphics, 88, 88);
        engine.redraw();
        ballSprite.nextFrame();
        Engine.waitFrame();
      }

    }

    ballSprite.release();

    return false;
  }

  private boolean performAttacks(Monster attacker, Monster target, boolean enemyTurn)
  {
    boolean success = true;

    for (int i = 0; i < 10; i++)
    {
      // Effect types 2 and 7 mark the attacker as unable to act this turn; they still play their
      // animation.
      if ((attacker.effectTypes[i] == 2) || (attacker.effectTypes[i] == 7)) {
        success = false;
      }
      int effect;
      if (attacker.effectTypes[i] == 1) {
        effect = 3;
      } else if (attacker.effectTypes[i] == 2) {
        effect = 1;
      } else if (attacker.effectTypes[i] == 3) {
        effect = 2;
      } else if (attacker.effectTypes[i] == 7) {
        effect = 4;
      } else {
        effect = 999;
      }

      // On the enemy's turn the animation index is negated so the animation plays for the opposite
      // side; 999 means no animation.
      if ((enemyTurn) && (effect != 999)) {
        effect = -effect;
      }
      if (effect != 999) {
        attackSequence.setAnimation(effect, true);

        while (!attackSequence.finished) {
          Engine.markTime();
          engine.renderFrame(0);
          playHitAnimation(target);
          attackSequence.draw(Engine.graphics, screenWidth >> 1, 145);
          engine.redraw();
          attackSequence.nextFrame();
          Engine.waitFrame();
        }
      }
    }
    // Effects advance only after all ten slots have been checked and shown.
    attacker.updateEffects();

    return success;
  }

  private boolean checkStage11()
  {
    if (alignment != 11) {
      return false;
    }
    loadScript("/sh.ss", 2);
    runScript();

    // For every pickOpponent call below, 2 leads to tryRevive, -1 returns false with the stage
    // unchanged, and 1 advances the story.
    int choice = pickOpponent(6, true);

    if (choice == 2) {
      handleDefeat();
      return false;
    }if (choice == -1) {
      return false;
    }
    if (choice == 1)
    {
      Npc.npcs[Npc.findById(17)].dispose();
      redraw();

      // The intermediate alignment is set before the script runs so the script sees that value;
      // the final value follows once the script finishes.
      alignment = 13;
      loadScript("/sh.ss", 3);
      runScript();
      alignment = 14;
    }

    return true;
  }

  private boolean checkStage14()
  {
    if (alignment != 14) {
      return false;
    }
    loadScript("/sh.ss", 4);
    runScript();
    alignment = 15;

    return true;
  }

  private boolean checkStage15()
  {
    if (alignment != 15) {
      return false;
    }
    loadScript("/sh.ss", 5);
    runScript();

    int choice = pickOpponent(7, true);

    if (choice == 2) {
      handleDefeat();
      return false;
    }if (choice == -1) {
      return false;
    }
    if (choice == 1)
    {
      Npc.npcs[Npc.findById(18)].dispose();
      redraw();

      alignment = 20;
      loadScript("/sh.ss", 6);
      runScript();
      alignment = 21;
    }

    return true;
  }

  private boolean checkStage21()
  {
    if (alignment != 21) {
      return false;
    }
    // Stage 21 advances only when both item 20 and item 33 are held and a type 26 monster is in
    // the party.
    if ((itemCounts[20] > 0) && (this.itemCounts[33] > 0))
    {
      int i;
      for (i = 0; i < 3; i++) {
        if ((party[i] != null) && (party[i].typeIndex == 26)) {
          break;
        }
      }
      if (i >= 3) {
        return false;
      }
      loadScript("/sh.ss", 7);
      runScript();
      alignment = 31;

      return true;
    }

    return false;
  }

  private boolean checkStage31()
  {
    if (alignment != 31) {
      return false;
    }
    loadScript("/tt.ss", 0);
    runScript();

    int choice = pickOpponent(8, true);

    if (choice == 2) {
      handleDefeat();
      return false;
    }if (choice == -1) {
      return false;
    }
    if (choice == 1) {
      alignment = 35;

      loadScript("/tt.ss", 1);
      runScript();
      alignment = 36;

      Npc.npcs[Npc.findById(19)].dispose();
      redraw();

      loadScript("/tt.ss", 2);
      runScript();
      alignment = 37;
    }

    return true;
  }

  private boolean checkStage37()
  {
    if (alignment != 37) {
      return false;
    }
    loadScript("/tt.ss", 3);
    runScript();
    alignment = 38;

    return true;
  }

  private boolean checkStage38()
  {
    if (alignment != 38) {
      return false;
    }
    loadScript("/tt.ss", 4);
    runScript();
    alignment = 39;

    return true;
  }

  private boolean checkStage39()
  {
    if (alignment != 39) {
      return false;
    }
    loadScript("/tt.ss", 5);
    runScript();

    int choice = pickOpponent(9, true);

    // A result of -1 in the first battle stops the stage; any other result, a 2 included, goes on
    // to the second battle.
    if (choice == -1) {
      return false;
    }
    loadScript("/tt.ss", 6);
    runScript();
    Npc.followEnabled = false;

    choice = pickOpponent(10, true);

    if (choice == 2) {
      handleDefeat();
      return false;
    }if (choice == -1) {
      return false;
    }
    if (choice == 1) {
      loadScript("/tt.ss", 7);
      runScript();

      // Ends at 50, which both the ks and xm routes start from.
      alignment = 46;
      alignment = 50;
    }

    return true;
  }

  private boolean checkStage50Ks()
  {
    if (alignment != 50) {
      return false;
    }
    loadScript("/ks.ss", 0);
    runScript();

    alignment = 151;

    dirtyFlags[12] = true;

    return true;
  }

  private boolean checkStage151()
  {
    if (alignment != 151) {
      return false;
    }
    loadScript("/ks.ss", 1);
    runScript();

    int choice = pickOpponent(11, true);

    if (choice == 2) {
      handleDefeat();
      return false;
    }if (choice == -1) {
      return false;
    }
    if (choice == 1)
    {
      // In this stage, a 1 from the first battle leads straight into a second battle; a 2 or -1
      // there returns false.
      promptChoice(3, "巴比隆：你以为你打碎了巨神兵就打败了我么？太天真了，出现吧，最强的妖怪，巨神兵的核心，吞噬之影。");

      choice = pickOpponent(12, true);

      if (choice == 2) {
        handleDefeat();
        return false;
      }if (choice == 1)
      {
        loadScript("/ks.ss", 2);
        runScript();

        alignment = 160;
      }
      else if (choice == -1) {
        return false;
      }
    }
    return true;
  }

  private boolean checkStage50Xm()
  {
    if (alignment != 50) {
      return false;
    }
    loadScript("/xm.ss", 0);
    runScript();

    alignment = 251;

    dirtyFlags[11] = true;

    return true;
  }

  private boolean checkStage251()
  {
    if (alignment != 251) {
      return false;
    }
    loadScript("/xm.ss", 1);
    runScript();

    int choice = pickOpponent(11, true);

    if (choice == 2) {
      handleDefeat();
      return false;
    }if (choice == -1) {
      return false;
    }
    if (choice == 1)
    {
      promptChoice(3, "巴比隆：你以为你打碎了巨神兵就打败了我么？太天真了，出现吧，最强的妖怪，巨神兵的核心，吞噬之影。");

      choice = pickOpponent(12, true);

      if (choice == 2) {
        handleDefeat();
        return false;
      }if (choice == 1)
      {
        promptChoice(0, "瑞亚：米卓，我们回去吧。");
        alignment = 260;
      }
      else if (choice == -1) {
        return false;
      }
    }
    return true;
  }

  private boolean rollEvent7()
  {
    if (alignment != 7) {
      return false;
    }
    int roll = Engine.randomInt(0, 100);

    // The item is counted only on map 7 and with a 45% chance, but the method returns true at this
    // alignment whether or not it was found; 15 items move the alignment to 10.
    if ((mapId == 7) && (roll < 45)) {
      this.itemCounts[32] = (short)(this.itemCounts[32] + 1);
      reportFound(32);
      if (itemCounts[32] >= 15) {
        alignment = 10;
      }
    }
    return true;
  }

  private boolean rollEvent21()
  {
    if (alignment != 21) {
      return false;
    }
    int roll = Engine.randomInt(0, 100);

    if ((mapId == 12) && (roll < 45)) {
      this.itemCounts[33] = (short)(this.itemCounts[33] + 1);
      reportFound(33);
    }
    return true;
  }

  private void releaseBattleResources()
  {
    overlayImage = null;
    iconImage = null;
    panelImage = null;
    cursorImage = null;
    arrowImage = null;
    shadowImage = null;
    if (attackSequence != null) {
      attackSequence.release();
    }
    if (fightSprite != null) {
      fightSprite.release();
    }
    fightSprite = null;
    attackSequence = null;
    // Images are set to null and sprites released before resetCaches runs, so nothing drawn after
    // this can use the freed battle assets.
    settle();
  }

  static
  {
    dialog = null;
    menu = null;
    statusMenu = null;
    wideDescriptionBox = null;
    levelUpBox = null;
    talkBox = null;
    buyDialog = null;
    gameMap = null;
    largeDigitFont = null;
    scriptCommands = null;
    backdrop = null;
    attackSequence = null;
    // The party always has 3 slots and storage has 20; the capture code relies on these sizes.
    party = new Monster[3];
    storage = new Monster[20];
    activeIndex = 0;
  }
  public static Menu subMenu = null;
  public static Menu listMenu = null;
  public static Image spriteImage = null;
  public static Image panelImage = null;
  public static short buttonY;
  public static byte[] savedPosition;
  public static final int[] intTable;

  /**
   * Runs the loaded script once from start to finish, then drops it. A type 0 command tests
   * alignment against intArg, using byteArg to pick the comparison: 0 <, 1 <=, 2 ==, 3 >=, 4 >, 5
   * !=. Any other byteArg leaves matches false, so the block is skipped.
   */
  private void runScript() {
    if (scriptCommands == null || scriptCommands.length == 0) {
      return;
    }

    for (int i = 0; i < scriptCommands.length; ++i) {
      Item command = scriptCommands[i];
      boolean matches;

      switch (command.id) {
        case 0 -> {
          matches = false;
          switch (command.quantity) {
            case 0 -> {
              if (alignment < command.price) {
                matches = true;
              }
            }
            case 1 -> {
              if (alignment <= command.price) {
                matches = true;
              }
            }
            case 2 -> {
              if (alignment == command.price) {
                matches = true;
              }
            }
            case 3 -> {
              if (alignment >= command.price) {
                matches = true;
              }
            }
            case 4 -> {
              if (alignment > command.price) {
                matches = true;
              }
            }
            case 5 -> {
              if (alignment != command.price) {
                matches = true;
              }
            }
          }

          // On a failed test, i moves forward to the first type 1 command after the test, and the
          // loop's ++i then steps past it. The skip stops at the first type 1 it finds, so blocks
          // cannot be nested.
          if (!matches) {
            // Condition failed: skip ahead to the block's end command
            while (scriptCommands[i].id != 1) {
              ++i;
            }
          }
        }
        // Type 1 is only an end-of-block marker. When a test passes, the commands inside the block
        // run and this marker does nothing.
        case 1 -> {
        }
        // Setting i to the length ends the loop, so type 2 stops the script early. The cleanup
        // below still runs.
        case 2 -> i = scriptCommands.length;
        case 3 -> alignment = command.price;
        case 4 -> this.redraw();
        case 5 -> this.playTransition(false);
        case 6 -> this.playTransition(true);
        case 7 -> {
          gameMap.tileX = command.quantity;
          gameMap.tileY = command.level;
        }
        // intArg packs four byte arguments, highest byte first. For example, 0x0A0B0C0D gives 10,
        // 11, 12 and 13. byteArg is masked to 0..255 before it is used as an id.
        case 8 -> Npc.spawn(command.quantity & 255, (byte) (command.price >>> 24 & 255),
            (byte) (command.price >>> 16 & 255),
            (byte) (command.price >>> 8 & 255),
            (byte) (command.price & 255),
            false);
        case 9 -> this.setCell(Npc.npcs[Npc.findById(command.quantity & 255)],
            (byte) (command.price >>> 24 & 255),
            (byte) (command.price >>> 16 & 255),
            (byte) (command.price >>> 8 & 255),
            (byte) (command.price & 255));
        case 10 -> {
          // Here the id is in intArg and the first argument is in byteArg, the reverse of type 9.
          // This matches the read order in readCommand.
          Npc npc = Npc.npcs[Npc.findById(command.price)];
          this.setMoveRequest(command.quantity, npc);
        }
        case 11 -> this.updateNpcStates(command.quantity);
        case 12 -> this.promptChoice(command.quantity, command.label);
        case 13 -> this.promptChoice(-1, command.label);
        case 14 -> {
          this.addGold(command.price, true);
          this.drawStatusBars();
        }
        case 15 -> this.addItem(command.price, command.quantity, false);
        case 16 -> {
          Engine.graphics.setColor(command.price);
          Engine.graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        case 17 -> Npc.npcs[Npc.findById(command.price)].deactivate(false);
      }
    }

    // Each entry is cleared and the array reference is dropped, so the script runs only once. A
    // later call returns at once until new items are loaded.
    for (int i = 0; i < scriptCommands.length; ++i) {
      scriptCommands[i] = null;
    }

    scriptCommands = null;
    System.gc();
  }

  /**
   * Adds amount to gold, then clamps the result. The cap is 999999 when capped is true, otherwise
   * Integer.MAX_VALUE, and the floor is 0. Returns 1 when clamped to the cap, -1 when clamped to
   * 0, and 0 otherwise. Example: gold 999990 plus 20, capped, gives 999999 and returns 1.
   */
  private int addGold(int amount, boolean capped) {
    int limit = capped ? 999999 : Integer.MAX_VALUE;
    int result;
    if (gold + amount > limit) {
      gold = limit;
      result = 1;
    } else {
      gold += amount;
      if (gold < 0) {
        gold = 0;
        result = -1;
      } else {
        result = 0;
      }
    }

    return result;
  }

  /**
   * Reads one command: first a type byte, then only the arguments that type uses. Types that take
   * no arguments (1, 2, 4, 5, 6) consume just the type byte. The reads for each type must stay in
   * step with the cases in runScript.
   */
  private Item readCommand(DataInputStream stream) throws IOException {
    // read() returns -1 at end of stream. That gives a command of type -1 with no arguments, which
    // runScript ignores.
    Item command = new Item(stream.read());
    switch (command.id) {
      case 0 -> {
        command.quantity = stream.readByte();
        command.price = stream.readInt();
      }
      case 3 -> command.price = stream.readInt();
      case 7 -> {
        command.quantity = stream.readByte();
        command.level = stream.readByte();
      }
      case 8, 9 -> {
        command.quantity = stream.readByte();
        command.price = stream.readInt();
      }
      // Types 10 and 15 read an unsigned id byte first, then a signed byte. Types 8 and 9 read the
      // signed byte first, then a four-byte int.
      case 10 -> {
        command.price = stream.readUnsignedByte();
        command.quantity = stream.readByte();
      }
      case 11 -> command.quantity = stream.readByte();
      case 12 -> {
        command.quantity = stream.readByte();
        // Text is stored as an unsigned 16-bit character count followed by that many UTF-16 chars,
        // so it can hold at most 65535 characters.
        int length = stream.readUnsignedShort();
        char[] chars = new char[length];

        for (int i = 0; i < length; ++i) {
          chars[i] = stream.readChar();
        }

        command.label = new String(chars);
      }
      case 13 -> {
        int length = stream.readUnsignedShort();
        char[] chars = new char[length];

        for (int i = 0; i < length; ++i) {
          chars[i] = stream.readChar();
        }

        command.label = new String(chars);
      }
      case 14 -> command.price = stream.readInt();
      case 15 -> {
        command.price = stream.readUnsignedByte();
        command.quantity = stream.readByte();
      }
      case 16 ->         // Fill screen
          command.price = stream.readInt();
      case 17 -> command.price = stream.readInt();
    }

    return command;
  }

  /**
   * Both sides of the skill are symmetric; enemyAttacks picks the side. The status effect and
   * hasActed go to whoever uses the skill. Five lead-in frames move shakeOffset by 5 per frame.
   */
  private String playSkill10Animation(Monster enemy, boolean enemyAttacks) {
    Monster ally = party[activeIndex];
    if (!enemyAttacks) {
      party[activeIndex].addStatusEffect(4, 4, 2);
      party[activeIndex].hasActed = true;
    } else {
      enemy.hasActed = true;
      enemy.addStatusEffect(4, 4, 2);
    }

    Sprite sprite = new Sprite("skill10", "skill13");
    sprite.setAnimation(1, true);
    if (!enemyAttacks) {
      sprite.setAnimation(-1, true);
    }

    int step = enemyAttacks ? -5 : 5;

    int frame;
    for (frame = 0; frame < 5; ++frame) {
      Engine.markTime();
      this.drawBattleScene(enemy);
      this.drawCombatFrame(enemy, 68, 120, 176, 120);
      engine.redraw();
      shakeOffset += step;
      Engine.waitFrame();
    }

    for (frame = 0; frame < 39; ++frame) {
      Engine.markTime();
      engine.renderFrame(0);
      this.drawBattleScene(enemy);
      this.drawCombatFrame(enemy, 68, 120, 176, 120);
      Effect.updateAndDraw(Engine.graphics);
      sprite.draw(Engine.graphics, screenWidth >> 1, 155);
      // On frames 1, 3, 5, 11 and 13, buffer.shift(0, dy) is called in place of present, moving
      // the frame vertically by 1 or 2 pixels.
      if (frame == 1) {
        engine.setOffset(0, -1);
      } else if (frame == 3) {
        engine.setOffset(0, -1);
      } else if (frame == 5) {
        engine.setOffset(0, -1);
      } else if (frame == 11) {
        engine.setOffset(0, -2);
      } else if (frame == 13) {
        engine.setOffset(0, -2);
      } else {
        engine.redraw();
      }

      sprite.nextFrame();
      Engine.waitFrame();
    }

    this.playMoveAnimation(ally, enemy);
    sprite.release();
    settle();
    return "";
  }

  /**
   * Frame phases: 5 frames move shakeOffset by step, 13 frames play the sprite, and 10 frames move
   * shakeOffset back by step. A final counter runs from 14 to 21 so the hit falls on frame 16.
   */
  private String playSkill7Animation(Monster enemy, boolean enemyAttacks, int damage) {
    Monster ally = party[activeIndex];
    Sprite sprite = new Sprite("skill7");
    sprite.setAnimation(1, true);
    if (!enemyAttacks) {
      sprite.setAnimation(-1, true);
    }

    int step = enemyAttacks ? -5 : 5;

    int frame;
    for (frame = 0; frame < 5; ++frame) {
      Engine.markTime();
      this.drawBattleScene(enemy);
      this.drawCombatFrame(enemy, 68, 120, 176, 120);
      engine.redraw();
      shakeOffset += step;
      Engine.waitFrame();
    }

    for (frame = 0; frame < 13; ++frame) {
      Engine.markTime();
      this.drawBattleScene(enemy);
      this.drawCombatFrame(enemy, 68, 120, 176, 120);
      sprite.draw(Engine.graphics, screenWidth >> 1, 155);
      engine.redraw();
      sprite.nextFrame();
      Engine.waitFrame();
    }

    for (frame = 0; frame < 10; ++frame) {
      Engine.markTime();
      this.drawBattleScene(enemy);
      this.drawCombatFrame(enemy, 68, 120, 176, 120);
      sprite.draw(Engine.graphics, screenWidth >> 1, 155);
      engine.redraw();
      shakeOffset -= step;
      Engine.waitFrame();
    }

    for (frame = 14; frame < 22; ++frame) {
      Engine.markTime();
      engine.renderFrame(0);
      this.drawBattleScene(enemy);
      this.drawCombatFrame(enemy, 68, 120, 176, 120);
      Effect.updateAndDraw(Engine.graphics);
      sprite.draw(Engine.graphics, screenWidth >> 1, 155);
      // Damage is applied once, at frame 16. The popup appears at x 43 on the ally side or x 201
      // on the enemy side and drifts outward.
      if ((frame == 16) & enemyAttacks) {
        ally.currentHp -= damage;
        this.clampVitals(enemy);
        Effect.spawn(-damage, 43, 120, -3, -3, 11);
      } else if (frame == 16 && !enemyAttacks) {
        enemy.currentHp -= damage;
        this.clampVitals(enemy);
        Effect.spawn(-damage, 201, 120, 3, -3, 11);
      }

      if (frame == 16) {
        engine.setOffset(0, 2);
      } else if (frame == 17) {
        engine.setOffset(0, -1);
      } else if (frame == 18) {
        engine.setOffset(0, 1);
      } else {
        engine.redraw();
      }

      sprite.nextFrame();
      Engine.waitFrame();
    }

    this.playMoveAnimation(ally, enemy);
    sprite.release();
    settle();
    return "";
  }

  /**
   * The attacker makes a clipped dash, then a small hop, then lands two hits. When flash is true,
   * the screen flashes red.
   */
  private String playRowAnimation(Monster enemy, boolean enemyAttacks, int damage, boolean flash) {
    int leftOffset = 0;
    int leftRise = 0;
    int rightOffset = 0;
    int rightRise = 0;
    Monster ally = party[activeIndex];
    attackSequence.setAnimation(2, true);
    if (!enemyAttacks) {
      attackSequence.setAnimation(-2, true);
    }

    for (int frame = 0; frame < 10; ++frame) {
      Engine.markTime();
      engine.renderFrame(0);
      this.drawBattleScene(enemy);
      if (enemyAttacks) {
        this.drawPortraitPanel(enemy, 68, 120, true);
      } else {
        this.drawPortraitPanel(enemy, 176, 120, false);
      }

      // Clip the moving attacker to the half of the screen it is currently crossing
      if ((frame < 5 && !enemyAttacks) || (frame >= 5 && enemyAttacks)) {
        Engine.graphics.setClip(0, 100, (screenWidth >> 1) - 1, 100);
      } else if ((frame < 5 && enemyAttacks) || (frame >= 5 && !enemyAttacks)) {
        Engine.graphics.setClip((screenWidth >> 1) + 1, 100, (screenWidth >> 1) - 1, 100);
      }

      if (!enemyAttacks) {
        this.drawPortraitPanel(enemy, leftOffset + 68, 120, true);
      } else {
        this.drawPortraitPanel(enemy, rightOffset + 176, 120, false);
      }

      Engine.graphics.setClip(0, 0, screenWidth, screenHeight);
      engine.redraw();
      if (frame < 4) {
        if (enemyAttacks) {
          rightOffset -= 20;
        } else {
          leftOffset += 20;
        }
      } else {
        if (frame == 4) {
          if (enemyAttacks) {
            rightOffset += 60;
          } else {
            leftOffset -= 60;
          }
        }

        if (enemyAttacks) {
          rightOffset -= 10;
        } else {
          leftOffset += 10;
        }
      }

      Engine.waitFrame();
    }

    for (int frame = 0; frame < 4; ++frame) {
      Engine.markTime();
      engine.renderFrame(0);
      this.drawBattleScene(enemy);
      this.drawCombatFrame(enemy, leftOffset + 68, leftRise + 120, rightOffset + 176, rightRise + 120);
      engine.redraw();
      if (enemyAttacks && frame == 0) {
        rightOffset -= 2;
      } else if (enemyAttacks && frame == 1) {
        rightOffset += 2;
        rightRise -= 2;
      } else if (enemyAttacks && frame == 3) {
        rightOffset += 2;
        rightRise += 2;
      } else if (!enemyAttacks && frame == 0) {
        leftOffset -= 2;
      } else if (!enemyAttacks && frame == 1) {
        leftRise -= 2;
        leftOffset -= 2;
      } else if (!enemyAttacks && frame == 3) {
        leftRise += 2;
        leftOffset -= 2;
      }

      Engine.waitFrame();
    }

    for (int frame = 0; frame < 6; ++frame) {
      Engine.markTime();
      engine.renderFrame(0);
      this.drawBattleScene(enemy);
      // Frames 1 and 3 clear the screen to 0xFF0000 red before the status bars are drawn.
      if ((frame == 1 || frame == 3) & flash) {
        engine.renderFrame(16711680);
        this.drawStatusBars(enemy, 0);
      }

      this.drawCombatFrame(enemy, leftOffset + 68, leftRise + 120, rightOffset + 176, rightRise + 120);
      Effect.updateAndDraw(Engine.graphics);
      if (frame == 1 && enemyAttacks) {
        // The damage is split into two hits of damage / 2 + 1, on frames 1 and 2. For example,
        // damage 10 gives two hits of 6, 12 in total. Each hit also knocks the target's offset
        // back.
        ally.currentHp -= damage / 2 + 1;
        this.clampVitals(enemy);
        Effect.spawn(-(damage / 2 + 1), 43, 120, -3, -2, 9);
        leftOffset = -1;
      } else if (frame == 1 && !enemyAttacks) {
        enemy.currentHp -= damage / 2 + 1;
        this.clampVitals(enemy);
        Effect.spawn(-(damage / 2 + 1), 201, 120, 3, -2, 9);
        rightOffset = 1;
      } else if (frame == 2 && enemyAttacks) {
        ally.currentHp -= damage / 2 + 1;
        this.clampVitals(enemy);
        Effect.spawn(-(damage / 2 + 1), 43, 110, -3, -2, 9);
        leftOffset = -3;
      } else if (frame == 2 && !enemyAttacks) {
        enemy.currentHp -= damage / 2 + 1;
        this.clampVitals(enemy);
        Effect.spawn(-(damage / 2 + 1), 201, 110, 3, -2, 9);
        rightOffset = 3;
      }

      if (frame < 5) {
        attackSequence.draw(Engine.graphics, screenWidth >> 1, 145);
      }

      engine.redraw();
      if (enemyAttacks) {
        rightOffset -= 15;
      } else {
        leftOffset += 15;
      }

      attackSequence.nextFrame();
      Engine.waitFrame();
    }

    this.playMoveAnimation(ally, enemy);
    return "";
  }

  /**
   * savedPosition needs at least 4 entries. Each argument keeps only its low 8 bits.
   */
  public static final void savePosition(int first, int second, int third, int fourth) {
    savedPosition[0] = (byte) first;
    savedPosition[1] = (byte) second;
    savedPosition[2] = (byte) third;
    savedPosition[3] = (byte) fourth;
  }

  /**
   * buttonImage is a strip of icons, each 7 pixels wide. For example, index 2 draws the strip at x
   * - 14 so that only the third icon shows through the clip. The clip is left set, so the caller
   * must reset it.
   */
  private void drawIcon(Graphics graphics, int x, int y, int index) {
    graphics.setClip(x, y, 7, 10);
    graphics.drawImage(buttonImage, x - index * 7, y, 0);
  }

  /**
   * Does nothing unless alignment > -90. maxHp and magic must be non-zero on both monsters,
   * because they are used as divisors. Bar width is value * 74 / max; for example, 50 of 100 HP
   * gives a 37-pixel bar.
   */
  private void drawStatusBars(Monster enemy, int unused) {
    Engine.graphics.drawImage(backgroundBottom, 0, 0, 0);
    Engine.graphics.drawImage(backgroundTop, 0, 240, 0);
    if (alignment > -90) {
      activeLevel = party[activeIndex].colorVariant;
      coins = enemy.colorVariant;
      this.drawNumber(Engine.graphics, 23, 5, party[activeIndex].attack);
      this.drawNumber(Engine.graphics, 82, 5, party[activeIndex].defense);
      this.drawNumber(Engine.graphics, 23, 21, party[activeIndex].level);
      this.drawNumber(Engine.graphics, 142, 5, enemy.attack);
      this.drawNumber(Engine.graphics, 201, 5, enemy.defense);
      this.drawNumber(Engine.graphics, 142, 21, enemy.level);
      this.drawCounter(Engine.graphics, 47, 253, party[activeIndex].currentHp,
          party[activeIndex].maxHp);
      this.drawCounter(Engine.graphics, 47, 288, party[activeIndex].magicSnapshot,
          party[activeIndex].magic);
      // Enemy HP and magic are clamped to their maximums before the numbers and bars are drawn, so
      // the enemy bars stay within 74 pixels.
      if (enemy.currentHp > enemy.maxHp) {
        enemy.currentHp = enemy.maxHp;
      }

      if (enemy.magicSnapshot > enemy.magic) {
        enemy.magicSnapshot = enemy.magic;
      }

      this.drawCounter(Engine.graphics, 151, 253, enemy.currentHp, enemy.maxHp);
      this.drawCounter(Engine.graphics, 151, 288, enemy.magicSnapshot, enemy.magic);
      int allyHpWidth = party[activeIndex].currentHp * 74 / party[activeIndex].maxHp;
      int allyMpWidth =
          party[activeIndex].magicSnapshot * 74 / party[activeIndex].magic;
      int enemyHpWidth = enemy.currentHp * 74 / enemy.maxHp;
      int enemyMpWidth = enemy.magicSnapshot * 74 / enemy.magic;
      Engine.graphics.setColor(15101767);
      Engine.graphics.fillRect(41, 265, allyHpWidth, 1);
      Engine.graphics.fillRect(144, 265, enemyHpWidth, 1);
      Engine.graphics.setColor(16429167);
      Engine.graphics.fillRect(41, 266, allyHpWidth, 1);
      Engine.graphics.fillRect(144, 266, enemyHpWidth, 1);
      Engine.graphics.setColor(16014596);
      Engine.graphics.fillRect(41, 267, allyHpWidth, 2);
      Engine.graphics.fillRect(144, 267, enemyHpWidth, 2);
      Engine.graphics.setColor(15277317);
      Engine.graphics.fillRect(41, 269, allyHpWidth, 1);
      Engine.graphics.fillRect(144, 269, enemyHpWidth, 1);
      Engine.graphics.setColor(1355007);
      Engine.graphics.fillRect(41, 300, allyMpWidth, 1);
      Engine.graphics.fillRect(144, 300, enemyMpWidth, 1);
      Engine.graphics.setColor(6408447);
      Engine.graphics.fillRect(41, 301, allyMpWidth, 1);
      Engine.graphics.fillRect(144, 301, enemyMpWidth, 1);
      Engine.graphics.setColor(952479);
      Engine.graphics.fillRect(41, 302, allyMpWidth, 2);
      Engine.graphics.fillRect(144, 302, enemyMpWidth, 2);
      Engine.graphics.setColor(24476);
      Engine.graphics.fillRect(41, 304, allyMpWidth, 1);
      Engine.graphics.fillRect(144, 304, enemyMpWidth, 1);
      // The element value picks a 10-pixel-high row of bannerImage, shown through a 30 by 10 clip.
      // The clip is reset to the full screen afterwards.
      Engine.graphics.setClip(82, 19, 30, 10);
      Engine.graphics.drawImage(bannerImage, 85, 19 - party[activeIndex].element * 10, 0);
      Engine.graphics.setClip(201, 19, 30, 10);
      Engine.graphics.drawImage(bannerImage, 204, 19 - enemy.element * 10, 0);
      Engine.graphics.setClip(0, 0, screenWidth, screenHeight);
    }
  }

  /**
   * For .ss files, index selects a 2-byte entry in a table of unsigned shorts. The stream skips
   * index * 2 bytes, reads that entry, then skips that many more bytes. For example, index 3 skips
   * 6 bytes, reads the length, then skips length bytes. Any exception is swallowed.
   */
  private void loadScript(String name, int index) {
    try {
      DataInputStream stream = new DataInputStream(AppMain.openResource(this.getClass(), name));
      if (name.endsWith(".ss")) {
        // .ss files hold several sections; skip to the requested one
        stream.skip(index << 1);
        int length = stream.readUnsignedShort();
        stream.skip(length);
      }

      this.readScript(stream);
      stream.close();
    } catch (Exception ignored) {
    }

  }

  /**
   * Returns whether the monster was kept. It goes into the first empty party slot if there is one.
   * Otherwise the player picks a party member to move to storage; picking the new monster, or
   * cancelling (-1, mapped to 3), sends the new monster to storage.
   */
  private boolean storeMonster(Monster monster) {
    boolean stored = false;

    for (int slot = 0; slot < 3; ++slot) {
      if (party[slot] == null) {
        party[slot] = monster;
        stored = true;
        break;
      }
    }

    if (!stored) {
      int count = 0;

      for (int index = 0; index < 3; ++index) {
        if (party[index] != null) {
          ++count;
        }
      }

      this.promptChoice(-1, "你携带的怪物满了，将哪个怪物放回仓库？");
      menu.setItemCount(1 + count);
      int entry = 0;

      for (int index = 0; index < 3; ++index) {
        if (party[index] != null) {
          menu.setLabel(entry, party[index].name, index);
          ++entry;
        }
      }

      // The new monster is given menu value 4, and choice < 3 is treated as a party index. This
      // assumes selectMenuOption returns the menu value of the chosen entry.
      menu.setLabel(entry, monster.name, 4);
      int choice = dialog.selectMenuOption(menu);
      if (choice == -1) {
        choice = 3;
      }

      if (choice >= 0) {
        int freeSlot;
        for (freeSlot = 0; freeSlot < 20; ++freeSlot) {
          if (storage[freeSlot] == null) {
            stored = true;
            break;
          }
        }

        if (freeSlot < 20) {
          if (choice < 3) {
            storage[freeSlot] = party[choice];
            party[choice] = monster;
          } else {
            storage[freeSlot] = monster;
          }

          return stored;
        }

        // The storage is full, so the same menu is shown again. Choosing a party member releases
        // that member and puts the new monster in its slot. Any other choice releases the new
        // monster.
        this.promptChoice(-1, "仓库满了，要丢掉哪只怪物？");
        choice = dialog.selectMenuOption(menu);
        if (choice >= 0 && choice < 3) {
          party[choice].releaseResources();
          party[choice] = monster;
          stored = true;
        } else {
          monster.releaseResources();
        }
      }
    }

    return stored;
  }

  /**
   * Blocks until a yes or no press is seen, polling and yielding between checks. The music flag
   * chooses which question is shown.
   */
  private boolean askYesNo(boolean music) {
    engine.renderFrame(0);
    Engine.graphics.setColor(16777215);
    Engine.graphics.drawString(music ? "是否开启音乐？" : "是否退出游戏？", screenWidth >> 1, screenHeight >> 1,
        17);
    int fontHeight = Engine.graphics.getFont().getLineHeight();
    Engine.graphics.drawString("是", 0, buttonY - fontHeight, 0);
    Engine.graphics.drawString("否", maxX, buttonY - fontHeight, 24);

    Engine.updateKeyEdges();

    engine.redraw();

    while (true) {
      Engine.updateKeyEdges();
      if (Engine.isConfirmPressed()) {
        return true;
      }

      if (Engine.isCancelPressed()) {
        return false;
      }

      Thread.yield();
    }
  }

  /**
   * This has the same phase layout as playSkill7Animation, but the sprite phase is 17 frames and
   * the final counter runs from 18 to 24. Damage lands once, at frame 20, and frames 20 to 22
   * shift the image vertically.
   */
  private String playSkill8Animation(Monster enemy, boolean enemyAttacks, int damage) {
    Monster ally = party[activeIndex];
    Sprite sprite = new Sprite("skill8", "skill7");
    sprite.setAnimation(1, true);
    if (!enemyAttacks) {
      sprite.setAnimation(-1, true);
    }

    int step = enemyAttacks ? -5 : 5;

    int frame;
    for (frame = 0; frame < 5; ++frame) {
      Engine.markTime();
      this.drawBattleScene(enemy);
      this.drawCombatFrame(enemy, 68, 120, 176, 120);
      engine.redraw();
      shakeOffset += step;
      Engine.waitFrame();
    }

    for (frame = 0; frame < 17; ++frame) {
      Engine.markTime();
      this.drawBattleScene(enemy);
      this.drawCombatFrame(enemy, 68, 120, 176, 120);
      sprite.draw(Engine.graphics, screenWidth >> 1, 155);
      engine.redraw();
      sprite.nextFrame();
      Engine.waitFrame();
    }

    for (frame = 0; frame < 10; ++frame) {
      Engine.markTime();
      this.drawBattleScene(enemy);
      this.drawCombatFrame(enemy, 68, 120, 176, 120);
      sprite.draw(Engine.graphics, screenWidth >> 1, 155);
      engine.redraw();
      shakeOffset -= step;
      Engine.waitFrame();
    }

    for (frame = 18; frame < 25; ++frame) {
      Engine.markTime();
      engine.renderFrame(0);
      this.drawBattleScene(enemy);
      this.drawCombatFrame(enemy, 68, 120, 176, 120);
      Effect.updateAndDraw(Engine.graphics);
      sprite.draw(Engine.graphics, screenWidth >> 1, 155);
      if ((frame == 20) & enemyAttacks) {
        ally.currentHp -= damage;
        this.clampVitals(enemy);
        Effect.spawn(-damage, 43, 120, -3, -3, 11);
      } else if (frame == 20 && !enemyAttacks) {
        enemy.currentHp -= damage;
        this.clampVitals(enemy);
        Effect.spawn(-damage, 201, 120, 3, -3, 11);
      }

      if (frame == 20) {
        engine.setOffset(0, 2);
      } else if (frame == 21) {
        engine.setOffset(0, -1);
      } else if (frame == 22) {
        engine.setOffset(0, 1);
      } else {
        engine.redraw();
      }

      sprite.nextFrame();
      Engine.waitFrame();
    }

    this.playMoveAnimation(ally, enemy);
    sprite.release();
    settle();
    return "";
  }
	public static Menu itemMenu = null;
	public static Menu skillMenu = null;
	public static Menu targetMenu = null;
	public static Menu shopMenu = null;
	public static Menu equipMenu = null;
	public static Menu statusMenu = null;
	public static Menu systemMenu = null;
	public static Image titleImage = null;
	public static Image backgroundImage = null;
	public static Sprite heroSprite = null;
	public static Sprite effectSprite = null;
	public static Monster[] reserve = new Monster[20];
	public static short[] dataTable;
	public static int eventCounter;
	public static short canvasHeight;
	public static short displayWidth;

	private String animateAttack(Monster enemy, boolean enemyAttacks, int damage, boolean flash) {
		// The hero is always the active party member, whichever side is attacking.
		Monster hero = party[activeIndex];
		attackSequence.setAnimation(3, true);
		if(!enemyAttacks) {
			attackSequence.setAnimation(-3, true);
		}

		int enemyOffset = 0;
		int heroOffset = 0;
		// attacker steps back
		for(int frame = 0; frame < 4; frame++) {
			Engine.markTime();
			engine.renderFrame(0);
			this.drawBattleScene(enemy);
			this.drawCombatFrame(enemy, heroOffset + 68, 120, enemyOffset + 176, 120);
			engine.redraw();
			if(enemyAttacks) {
				enemyOffset += 3;
			} else {
				heroOffset -= 3;
			}

			Engine.waitFrame();
		}

		// attacker lunges forward
		for(int frame = 0; frame < 4; frame++) {
			Engine.markTime();
			engine.renderFrame(0);
			this.drawBattleScene(enemy);
			this.drawCombatFrame(enemy, heroOffset + 68, 120, enemyOffset + 176, 120);
			engine.redraw();
			if(enemyAttacks) {
				enemyOffset -= frame * 5 + 10;
			} else {
				heroOffset = frame * 5 + 10 + heroOffset;
			}

			Engine.waitFrame();
		}

		// impact frames: the damage is dealt in two halves
		for(int frame = 0; frame < 6; frame++) {
			Engine.markTime();
			engine.renderFrame(0);
			this.drawBattleScene(enemy);
			// When flash is set, frames 1 and 3 fill the screen red and draw the status bars;
			// drawCombatFrame then draws over that frame.
			if((frame == 1 || frame == 3) && flash) {
				engine.renderFrame(16711680);
				this.drawStatusBars(enemy, 0);
			}

			this.drawCombatFrame(enemy, heroOffset + 68, 120, enemyOffset + 176, 120);
			Effect.updateAndDraw(Engine.graphics);
			if(frame == 1 && enemyAttacks) {
				hero.currentHp -= damage / 2 + 1;
				this.clampVitals(enemy);
				Effect.spawn(-(damage / 2 + 1), 43, 120, -4, -2, 12);
				heroOffset = -2;
			} else if(frame == 1 && !enemyAttacks) {
				enemy.currentHp -= damage / 2 + 1;
				this.clampVitals(enemy);
				Effect.spawn(-(damage / 2 + 1), 201, 120, 4, -2, 12);
				enemyOffset = 2;
			} else if(frame == 2 && enemyAttacks) {
				hero.currentHp -= damage / 2 + 1;
				this.clampVitals(enemy);
				Effect.spawn(-(damage / 2 + 1), 43, 110, -4, -2, 12);
				heroOffset = 2;
			} else if(frame == 2 && !enemyAttacks) {
				enemy.currentHp -= damage / 2 + 1;
				this.clampVitals(enemy);
				Effect.spawn(-(damage / 2 + 1), 201, 110, 4, -2, 12);
				enemyOffset = -2;
			}

			if(frame < 5) {
				attackSequence.draw(Engine.graphics, screenWidth >> 1, 145);
			}

			engine.redraw();
			if(enemyAttacks) {
				enemyOffset -= frame * 5 + 10;
			} else {
				heroOffset += frame * 5 + 10;
			}

			attackSequence.nextFrame();
			Engine.waitFrame();
		}

		this.playMoveAnimation(hero, enemy);
		return "";
	}

	public static final void restoreReturnPosition() {
		// The four position bytes and the map id are copied back from the snapshot in returnPosition
		// into the live spawnPosition and mapId.
		spawnPosition[0] = returnPosition[0];
		spawnPosition[1] = returnPosition[1];
		spawnPosition[2] = returnPosition[2];
		spawnPosition[3] = returnPosition[3];
		mapId = returnPosition[4];
	}

	private void playTurn(int areaId, boolean option) {
		engine.redraw();
		Npc.clearAll();
		areaBanner = null;
		System.gc();
		Npc.spawn(0, 1, 1, 3, 4, false);
		// Alignment from -21 to -11 forces map 10 and a fixed spawn. A value of -21 stays as it
		// is; any other value in that range is pulled to -20.
		if(alignment >= -21 && alignment < -10) {
			if(alignment > -21) {
				alignment = -20;
			}

			mapId = 10;
			areaId = mapId;
			this.setSpawnPosition(1, 1, 3, 7);
		} else if(alignment >= -87 && mapId == -1) {
			mapId = 0;
			areaId = mapId;
		}

		gameMap.loadMap(areaId);
		if(Engine.volume > 0) {
			if(gameMap.mapKind == -1) {
				Engine.playSound(2, -1);
			} else if(gameMap.mapKind != 0 && gameMap.mapKind != 10) {
				if(gameMap.mapKind == 3) {
					Engine.playSound(4, -1);
				} else {
					Engine.playSound(Engine.randomInt(0, 99) < 50 ? 2 : 3, -1);
				}
			} else {
				Engine.playSound(6, -1);
			}
		}

		this.triggerRandomEncounter(areaId);
		Npc hero = Npc.npcs[0];
		// Walking encounters start at 35 plus the remaining charm or repel turns; the map-type
		// checks below then override this for map types 0, 10, 20 and -1.
		encounterTimer = curseTurns + 35;
		if(gameMap.mapKind != 20 && gameMap.mapKind != -1) {
			if(gameMap.mapKind == 0 || gameMap.mapKind == 10) {
				currentIndex = areaId;
				savePosition(hero.regionX, hero.regionY, hero.tileX, hero.tileY);
				if(gameMap.mapKind == 0 && alignment >= -21 && alignment <= -10) {
					encounterTimer = 20;
				} else {
					encounterTimer = 0;
				}
			}
		} else {
			encounterTimer = 0;
		}

		// place a wandering npc on a random free tile of the map
		if(encounterTimer > 0) {
			// The odds of placing a wandering npc rise by one percent per point of areaLevel,
			// from a base of 75.
			int chance = areaLevel + 75;
			if(Engine.randomInt(0, 100) < chance) {
				int regionX = -1;
				int tileX = -1;
				int tries = 0;
				int regionY = -1;
				int tileY = -1;
				// The search stops after 201 random tries so a map with no free tile cannot hang
				// the load; if all tries fail, tileX is left at -1 and no npc is placed.
				while(tileX == -1) {
					regionX = Engine.randomInt(1, gameMap.mapWidth - 1);
					regionY = Engine.randomInt(1, gameMap.mapHeight - 1);
					tileX = Engine.randomInt(0, 7);
					tileY = Engine.randomInt(0, 7);
					if(gameMap.getCellValue(regionX, regionY, tileX, tileY) > 1) {
						tileX = -1;
					}

					if(++tries > 200) {
						break;
					}
				}

				if(tileX >= 0) {
					Npc.spawn(Engine.randomInt(0, 1) + 12, regionX, regionY, tileX, tileY, false);
				}
			}
		}

		// A non-negative spawnPosition[0] means a pending spawn position; it is consumed once and
		// reset to -1 so the next map load keeps the hero where the map placed him.
		if(spawnPosition[0] >= 0) {
			hero.regionX = spawnPosition[0];
			hero.regionY = spawnPosition[1];
			hero.tileX = spawnPosition[2];
			hero.tileY = spawnPosition[3];
			this.setSpawnPosition(-1, -1, -1, -1);
		}

		// A hero standing on an edge tile faces into the region: x 0 faces direction 3, x 7
		// direction 2, y 0 direction 1, y 7 direction 0. The y test runs second, so on a corner
		// tile it wins.
		if(hero.tileX == 0) {
			hero.direction = 3;
		} else if(hero.tileX == 7) {
			hero.direction = 2;
		}

		if(hero.tileY == 0) {
			hero.direction = 1;
		} else if(hero.tileY == 7) {
			hero.direction = 0;
		}

		if(alignment >= 7 && alignment < 46) {
			Npc.followEnabled = true;
			if(Npc.followSprite != null) {
				Npc.followSprite.setAnimation(hero.direction, true);
				// Regions are 8 by 8 tiles of 30 pixels, and y is shifted down one tile. For tile
				// (2, 3) facing 0 the follower lands at x 60, y 150, one tile below the hero.
				int x = hero.tileX * 30;
				int y = (hero.tileY + 1) * 30;
				switch(hero.direction) {
				case 0:
					Npc.followX = x;
					Npc.followY = y + 30;
					break;
				case 1:
					Npc.followX = x;
					Npc.followY = y - 30;
					break;
				case 2:
					x += 30;
					Npc.followX = x;
					Npc.followY = y;
					break;
				case 3:
					Npc.followX = x - 30;
					Npc.followY = y;
					break;
				default:
					break;
				}
			}
		} else {
			Npc.followEnabled = false;
		}

		gameMap.tileX = hero.regionX;
		gameMap.tileY = hero.regionY;
		int canMove = 1;
		this.settle();
		if(this.checkGameOver()) {
			mapId = 0;
			this.setSpawnPosition(1, 1, 3, 7);
		} else {
			this.clearRollState();
			if(!this.checkStoryEvent()) {
				gameMap.markRevealed();
				this.drawMap();
				this.redraw();
				this.playTransition(true);
				if(gameMap.mapKind == 0) {
					currentIndex = areaId;
					savePosition(hero.regionX, hero.regionY, hero.tileX, hero.tileY);
				}

				gameMap.markRevealed();
				// The area banner is shown for two seconds after the map loads. After that its
				// images are dropped in the first frame of the else branch, which also shows the
				// darkness hint only once.
				long bannerUntil = System.currentTimeMillis() + 2000L;
				boolean done = false;
				int wasBlocked = 0;
				while(!done) {
					Engine.markTime();
					Engine.updateKeyEdges();
					if(quitFlag == 1) {
						break;
					}

					this.redraw();
					// the area banner is shown for the first two seconds
					if(bannerUntil > System.currentTimeMillis()) {
						byte banner = -1;
						if(areaId == -1) {
							banner = 0;
						} else if(areaId >= 6 && areaId <= 17 || areaId == 0) {
							banner = bannerIndex[areaId];
						}

						if(banner >= 0) {
							if(fontLayer == null) {
								fontLayer = Monster.loadMonsterFromResource(14, "/wz.p");
							}

							if(areaBanner == null) {
								areaBanner = Monster.loadMonsterFromResource(banner, "/wz.p");
							}

							if(areaBanner != null) {
								if(fontLayer != null) {
									Engine.graphics.drawImage(fontLayer, screenWidth >> 1, 120, 17);
								}

								Engine.graphics.drawImage(areaBanner, screenWidth >> 1, 144, 17);
							}
						}
					} else {
						if(fontLayer != null) {
							fontLayer = null;
							areaBanner = null;
							System.gc();
							if(AudioPlayer.regionFlag == 1) {
								this.promptChoice(-1, "这里一片漆黑，要是用牧师职业的圣光技能就能照亮周围。");
								int caster = -1;
								for(int index = 0; index < 3; index++) {
									if(party[index] != null && party[index].element == 2 && party[index].speed >= 1000) {
										caster = index;
									}
								}

								if(caster >= 0) {
									this.promptChoice(-1, "要使用吗？");
									menu.setItemCount(2);
									menu.setLabel(0, "使用");
									menu.setLabel(1, "算了");
									if(dialog.showMenu(menu) == 0) {
										this.useItem(party[caster]);
									}
								}
							}
						}

						// random wild encounter while walking
						if((Engine.isUpPressed() || Engine.isDownPressed() || Engine.isLeftPressed() || Engine.isRightPressed()) && System.currentTimeMillis() >= lastTickTime && Engine.randomInt(1, 100) < encounterTimer) {
							// Positive curseTurns come from a charm that raises encounters and
							// negative ones from a repel; each encounter moves the count one step
							// toward zero and shifts encounterTimer the same way.
							if(curseTurns > 0) {
								curseTurns--;
								encounterTimer--;
								if(curseTurns == 0) {
									this.promptChoice(-1, "你的媚怪香失效了。");
								}
							} else if(curseTurns < 0) {
								curseTurns++;
								encounterTimer++;
								if(curseTurns == 0) {
									this.promptChoice(-1, "你的驱怪香失效了。");
								}
							}

							int spread = Engine.randomInt(0, 7);
							int monsterId;
							int level;
							if(areaId >= 1 && areaId <= 5) {
								byte zoneMonster = Monster.zoneMonsters[zoneIndex][spread];
								level = Monster.zoneLevels[zoneIndex] + areaLevel;
								monsterId = zoneMonster;
							} else {
								monsterId = Monster.rollSkillEffect(areaId, gameMap.tileX, gameMap.tileY);
								byte baseLevel = party[activeIndex].level;
								// With spread s drawn from 0 to 7, the level is the active
								// member's level plus a random value from -(s+1) to s+1. For
								// example, level 10 with s 2 gives a level from 7 to 13 before the
								// area clamp.
								int low = -spread - 1;
								spread++;
								level = Engine.randomInt(low, spread) + baseLevel;
								if(areaId == 6) {
									if(level < 1) {
										level = 1;
									}

									if(level > 3) {
										level = 3;
									}
								} else if(areaId == 11) {
									if(level < 5) {
										level = 5;
									}

									if(level > 12) {
										level = 12;
									}
								} else if(areaId == 17) {
									if(level < 8) {
										level = 8;
									}

									if(level > 15) {
										level = 15;
									}
								} else if(areaId == 7) {
									if(level < 12) {
										level = 12;
									}

									if(level > 18) {
										level = 18;
									}
								} else if(areaId == 8) {
									if(level < 15) {
										level = 15;
									}

									if(level > 20) {
										level = 20;
									}
								} else if(areaId == 9) {
									if(level < 20) {
										level = 20;
									}

									if(level > 30) {
										level = 30;
									}
								} else if(areaId == 10) {
									if(level < 10) {
										level = 10;
									}

									if(level > 15) {
										level = 15;
									}
								} else if(areaId == 12) {
									if(level < 25) {
										level = 25;
									}

									if(level > 32) {
										level = 32;
									}
								} else if(areaId == 13) {
									if(level < 30) {
										level = 30;
									}

									if(level > 40) {
										level = 40;
									}
								} else if(areaId == 14) {
									if(level < 38) {
										level = 38;
									}

									if(level > 45) {
										level = 45;
									}
								} else if(areaId != 15 && areaId != 16) {
									// Areas outside the clamped list take their level from
									// zoneLevels indexed by areaId minus 5, so such an areaId
									// must be at least 5 and within that table.
									level = Monster.zoneLevels[areaId - 5] + Engine.randomInt(0, areaId);
								} else {
									if(level < 40) {
										level = 40;
									}

									if(level > 55) {
										level = 55;
									}
								}
							}

							Monster wild = new Monster(monsterId, level, false);
							if(this.runBattle(wild) && wild.currentHp <= 0) {
								// The catch chance falls as the wild level rises: 10 up to level
								// 5, 5 up to 15, 1 up to 35, and no attempt above 35.
								int catchChance = 10;
								if(wild.level > 5 && wild.level <= 15) {
									catchChance = 5;
								} else if(wild.level > 15 && wild.level <= 35) {
									catchChance = 1;
								} else if(wild.level > 35) {
									catchChance = 0;
								}

								if(catchChance > 0) {
									this.tryCatchMonster(wild, catchChance, false);
								}
							}

							System.gc();
							lastTickTime = System.currentTimeMillis() + 5000L;
							int totalHp = 0;
							for(int index = 0; index < 3; index++) {
								if(party[index] != null) {
									totalHp += party[index].currentHp;
									// Each encounter restores a tenth of magic to magicSnapshot,
									// capped at magic.
									party[index].magicSnapshot += party[index].magic / 10;
									if(party[index].magicSnapshot > party[index].magic) {
										party[index].magicSnapshot = party[index].magic;
									}
								}
							}

							// tryRevive runs only when the whole party's summed hp is zero or
							// below, and its result can end the map loop.
							if(totalHp <= 0) {
								done = this.handleDefeat();
							}

							Engine.clearPendingKeys();
							Engine.updateKeyEdges();
							this.redraw();
						}
					}

					engine.redraw();
					int eventNpc = 0;
					// Slot 0 is the hero, so the search starts at 1 and stops at the first npc on
					// the hero's exact tile.
					for(int index = 1; index < 160; index++) {
						if(Npc.npcs[index] != null && hero.regionX == Npc.npcs[index].regionX && hero.regionY == Npc.npcs[index].regionY && hero.tileX == Npc.npcs[index].tileX
								&& hero.tileY == Npc.npcs[index].tileY) {
							eventNpc = index;
							break;
						}
					}

					if(eventNpc > 0) {
						done = this.handleEvent(eventNpc);
						if(done) {
							hero.requestUp = false;
							hero.requestDown = false;
							hero.requestLeft = false;
							hero.requestRight = false;
							this.advanceTurn();
						}
					} else {
						dirty = false;
					}

					// after a step the input is ignored for one frame
					if(wasBlocked == 1) {
						canMove = 1;
						wasBlocked = 0;
					}

					if(canMove == 0) {
						wasBlocked = 1;
					}

					if(canMove != 0) {
						if(Engine.isKeyHeld(1)) {
							hero.requestUp = true;
							canMove = 0;
						} else if(Engine.isKeyHeld(16)) {
							hero.requestDown = true;
							canMove = 0;
						} else if(Engine.isKeyHeld(64)) {
							hero.requestLeft = true;
							canMove = 0;
						} else if(Engine.isKeyHeld(4)) {
							hero.requestRight = true;
							canMove = 0;
						} else if(Engine.isKeyPressed(4096)) {
							done = this.runMonsterMenu();
						} else if(Engine.isKeyPressed(2)) {
							done = this.useInventoryItem();
						} else if(Engine.isKeyPressed(32)) {
							showStoryHint();
						} else if(Engine.isKeyPressed(8)) {
							if(gameMap.mapKind > 0 && gameMap.mapKind < 6 && mapId != 0 && mapId != 10 && mapId != 9 && gameMap.mapKind != 20) {
								Engine.updateKeyEdges();
								while(!Engine.isAnyKeyPressed()) {
									Engine.markTime();
									Engine.updateKeyEdges();
									engine.renderFrame(0);
									gameMap.drawObjects(Engine.graphics);
									gameMap.drawPlayerMarker(Engine.graphics);
									engine.redraw();
									Engine.waitFrame();
								}
							} else {
								this.promptChoice(-1, "只有在野外和迷宫才可以使用小地图。");
							}
						} else if(Engine.isKeyPressed(256)) {
							// Facing uses direction 0 as up, 1 as down, 2 as left and 3 as right,
							// which is the reverse of the edge-facing mapping used on arrival.
							int facingX = hero.tileX;
							int facingY = hero.tileY;
							if(hero.direction == 0) {
								facingY--;
							} else if(hero.direction == 1) {
								facingY++;
							} else if(hero.direction == 2) {
								facingX--;
							} else if(hero.direction == 3) {
								facingX++;
							}

							done = this.handleTriggerTile(facingX, facingY);
						} else if(Engine.isKeyHeld(128)) {
							paused = true;
						} else if(!Engine.isKeyHeld(128)) {
							paused = false;
						}
					}

					// leaving the region through an edge scrolls to the neighbouring one
					if(hero.tileX < 0) {
						hero.tileX = 0;
						Npc.followX = -100;
						Npc.followY = -100;
						gameMap.scrollWest(engine);
						hero.tileX = 7;
						if(Npc.followEnabled && Npc.followSprite != null) {
							Npc.followSprite.setAnimation(hero.direction, true);
							int x = hero.tileX * 30;
							int y = (hero.tileY + 1) * 30;
							switch(hero.direction) {
							case 0:
								Npc.followX = x;
								Npc.followY = y + 30;
								break;
							case 1:
								Npc.followX = x;
								Npc.followY = y - 30;
								break;
							case 2:
								x += 30;
								Npc.followX = x;
								Npc.followY = y;
								break;
							case 3:
								Npc.followX = x - 30;
								Npc.followY = y;
								break;
							default:
								break;
							}
						}

						hero.regionX--;
						gameMap.tileX--;
						gameMap.markRevealed();
						this.placeHiddenPickup();
						settle();
					} else if(hero.tileX > 7) {
						hero.tileX = 7;
						Npc.followX = -100;
						Npc.followY = -100;
						gameMap.scrollEast(engine);
						hero.tileX = 0;
						if(Npc.followEnabled && Npc.followSprite != null) {
							Npc.followSprite.setAnimation(hero.direction, true);
							int x = hero.tileX * 30;
							int y = (hero.tileY + 1) * 30;
							switch(hero.direction) {
							case 0:
								Npc.followX = x;
								Npc.followY = y + 30;
								break;
							case 1:
								Npc.followX = x;
								Npc.followY = y - 30;
								break;
							case 2:
								x += 30;
								Npc.followX = x;
								Npc.followY = y;
								break;
							case 3:
								Npc.followX = x - 30;
								Npc.followY = y;
								break;
							default:
								break;
							}
						}

						hero.regionX++;
						gameMap.tileX++;
						gameMap.markRevealed();
						this.placeHiddenPickup();
						settle();
					} else if(hero.tileY < 0) {
						hero.tileY = 0;
						Npc.followX = -100;
						Npc.followY = -100;
						gameMap.scrollNorth(engine);
						hero.tileY = 7;
						if(Npc.followEnabled && Npc.followSprite != null) {
							Npc.followSprite.setAnimation(hero.direction, true);
							int x = hero.tileX * 30;
							int y = (hero.tileY + 1) * 30;
							switch(hero.direction) {
							case 0:
								Npc.followX = x;
								Npc.followY = y + 30;
								break;
							case 1:
								Npc.followX = x;
								Npc.followY = y - 30;
								break;
							case 2:
								x += 30;
								Npc.followX = x;
								Npc.followY = y;
								break;
							case 3:
								Npc.followX = x - 30;
								Npc.followY = y;
								break;
							default:
								break;
							}
						}

						hero.regionY--;
						gameMap.tileY--;
						gameMap.markRevealed();
						this.placeHiddenPickup();
						settle();
					} else if(hero.tileY > 7) {
						hero.tileY = 7;
						Npc.followX = -100;
						Npc.followY = -100;
						gameMap.scrollSouth(engine);
						hero.tileY = 0;
						if(Npc.followEnabled && Npc.followSprite != null) {
							Npc.followSprite.setAnimation(hero.direction, true);
							int x = hero.tileX * 30;
							int y = (hero.tileY + 1) * 30;
							switch(hero.direction) {
							case 0:
								Npc.followX = x;
								Npc.followY = y + 30;
								break;
							case 1:
								Npc.followX = x;
								Npc.followY = y - 30;
								break;
							case 2:
								x += 30;
								Npc.followX = x;
								Npc.followY = y;
								break;
							case 3:
								Npc.followX = x - 30;
								Npc.followY = y;
								break;
							default:
								break;
							}
						}

						hero.regionY++;
						gameMap.tileY++;
						gameMap.markRevealed();
						this.placeHiddenPickup();
						settle();
					}

					Engine.clearPendingKeys();
					Engine.waitFrame();
				}

				this.advanceTurn();
				return;
			}

			mapId = 10;
			this.setSpawnPosition(1, 1, 3, 7);
		}
	}

	/**
	 * The value is drawn as digits 12 pixels wide, clipped from a strip in which digit d begins at
	 * x d*12. Places from 100000 down to 10 are tested, and the ones digit is always drawn, so 0
	 * shows as "0" and 407 as "407". Digits above 999999 are not shown.
	 */
	private static void drawWideNumber(Graphics g, int x, int y, int value) {
		int firstDigit = -1;
		for(int place = 5; place > 0; place--) {
			int divisor = 10;
			for(int k = 0; k < place - 1; k++) {
				divisor *= 10;
			}

			int digit = value / divisor % 10;
			// leading zeros are skipped
			if(firstDigit == -1 && digit != 0) {
				firstDigit = place;
			}

			if(firstDigit != -1) {
				g.setClip(x, y, 12, 16);
				g.drawImage(digitFont, x - digit * 12, y, 0);
				x += 12;
			}
		}

		int lastDigit = value % 10;
		g.setClip(x, y, 12, 16);
		g.drawImage(digitFont, x - lastDigit * 12, y, 0);
		// The clip is restored to the full screen, so callers must not depend on any earlier clip.
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private void drawBattleScene(Monster enemy) {
		engine.renderFrame(0);
		this.drawStatusBars(enemy, 0);
		this.drawLeftPanel();
		this.drawRightPanel();
	}

	private void waitForDialog(boolean opening) {
		int index = Npc.findById(14);
		Npc npc = Npc.npcs[index];
		if(opening) {
			npc.sprite.setAnimation(1, true);
		} else {
			npc.sprite.setAnimation(2, true);
		}

		// This blocks, redrawing the map, until the animation of npc 14 finishes. It assumes that
		// npc exists and that its animation ends.
		while(!npc.sprite.isFinished()) {
			Engine.markTime();
			this.redraw();
			engine.redraw();
			Engine.waitFrame();
		}

		if(opening) {
			npc.sprite.setAnimation(3, true);
		} else {
			npc.sprite.setAnimation(0, true);
		}

		this.redraw();
	}
    public static boolean[] flags;

    /**
     * Lists every item whose count is above 0 among the first 45 slots and returns the chosen item
     * index, or -1 when the bag is empty. The outsideBattle flag picks itemListMenu or battleListMenu as the
     * list and sets which sprite is drawn behind it.
     */
    private int chooseItem(boolean outsideBattle) {
        int count = 0;
        int counter = 0;
        int choice = -1;
        for (int i = 0; i < 45; ++i) {
            if (itemCounts[i] > 0) {
                ++count;
            }
        }
        if (count > 0) {
            // choosing stays true only while the selection menu is open.
            choosing = true;
            if (outsideBattle) {
                itemListMenu.setItemCount(count);
                counter = 0;
                for (int i = 0; i < 45; ++i) {
                    if (itemCounts[i] > 0) {
                        // The count shown is capped at 99 for display only; the stored count is
                        // not changed. The item index is kept as the entry value so the choice
                        // maps back to itemCounts.
                        itemListMenu.setLabel(counter++, itemNames[i] + "x" + (itemCounts[i] > 99 ? 99 : itemCounts[i]), i);
                    }
                }
                uiSprite.setAnimation(11, true);
                uiSprite.draw(Engine.graphics, screenWidth >> 1, 160);
                choice = dialog.selectMenuOption(itemListMenu);
            } else {
                battleListMenu.setItemCount(count);
                counter = 0;
                for (int i = 0; i < 45; ++i) {
                    if (itemCounts[i] > 0) {
                        battleListMenu.setLabel(counter++, itemNames[i] + "x" + (itemCounts[i] > 99 ? 99 : itemCounts[i]), i);
                    }
                }
                fightSprite.setAnimation(6, true);
                fightSprite.draw(Engine.graphics, screenWidth >> 1, 135);
                choice = dialog.selectMenuOption(battleListMenu);
            }

            choosing = false;
        } else {
            promptChoice(-1, "没有任何道具。");
        }

        return choice;
    }

    // enemyAttacks 为真时由敌方攻击我方节点
    private String playSkill9Animation(Monster target, boolean enemyAttacks, int damage) {
        Monster ally = party[activeIndex];
        Sprite sprite = new Sprite("skill9", "skill5");
        sprite.setAnimation(1, true);
        int shift;
        if (!enemyAttacks) {
            // Animation -1 is used for attacks by our side and 1 for enemy attacks, so the same
            // sprite faces the other way.
            sprite.setAnimation(-1, true);
        }

        if (enemyAttacks) {
            shift = -5;
        } else {
            shift = 5;
        }

        int frame;
        for (frame = 0; frame < 5; ++frame) {
            Engine.markTime();
            drawBattleScene(target);
            drawCombatFrame(target, 68, 120, 176, 120);
            engine.redraw();
            // Five steps of 5 shift shakeOffset by 25 toward the defender; the third loop undoes
            // it over ten steps, so shakeOffset ends where it began only if all three loops run in
            // full.
            shakeOffset += shift;
            Engine.waitFrame();
        }

        for (frame = 0; frame < 5; ++frame) {
            Engine.markTime();
            drawBattleScene(target);
            drawCombatFrame(target, 68, 120, 176, 120);
            sprite.draw(Engine.graphics, screenWidth >> 1, 155);
            engine.redraw();
            sprite.nextFrame();
            Engine.waitFrame();
        }

        for (frame = 0; frame < 10; ++frame) {
            Engine.markTime();
            drawBattleScene(target);
            drawCombatFrame(target, 68, 120, 176, 120);
            sprite.draw(Engine.graphics, screenWidth >> 1, 155);
            engine.redraw();
            // Ten steps of shift here against five steps of shift above take shakeOffset back by
            // 25 past its start, e.g. +25 then -50 for a player attack; the screen split moves
            // across and back.
            shakeOffset -= shift;
            Engine.waitFrame();
        }

        // This phase starts at frame 6, not 0, so the frame tests below count on the same scale;
        // 23 frames run, with the hit on the 11th of them.
        for (frame = 6; frame < 29; ++frame) {
            Engine.markTime();
            engine.renderFrame(0);
            drawBattleScene(target);
            drawCombatFrame(target, 68, 120, 176, 120);
            Effect.updateAndDraw(Engine.graphics);
            sprite.draw(Engine.graphics, screenWidth >> 1, 155);
            // Uses non-short-circuit & instead of &&, but with two plain booleans the result is
            // the same as &&, so frame 16 applies damage exactly once in one direction.
            if (frame == 16 & enemyAttacks) {
                // Damage lands on frame 16, while frame 15 to 17 jolt the screen with offsets 2,
                // -1, 1, so the hit number appears in the middle of the shake.
                ally.currentHp -= damage;
                clampVitals(target);
                // The ally hit number spawns at x 43 and drifts left (-3); the enemy one at x 201
                // drifts right, matching the two combatant positions.
                Effect.spawn(-damage, 43, 120, -3, -3, 11);
            } else if (frame == 16 && !enemyAttacks) {
                target.currentHp -= damage;
                clampVitals(target);
                Effect.spawn(-damage, 201, 120, 3, -3, 11);
            }

            if (frame == 15) {
                engine.setOffset(0, 2);
            } else if (frame == 16) {
                engine.setOffset(0, -1);
            } else if (frame == 17) {
                engine.setOffset(0, 1);
            } else {
                engine.redraw();
            }

            sprite.nextFrame();
            Engine.waitFrame();
        }

        playMoveAnimation(ally, target);
        sprite.release();
        settle();
        return "";
    }

    private void animateAttack(Monster entity) {
        byte barMode = 1;
        drawStatusBars(entity, barMode);
        // startX puts the image flush left of the centre line; stepX is a fifth of its distance,
        // so positions 1 to 5 slide it until stepX*5+startX is about 0.
        int startX = (Engine.screenWidth >> 1) - 1 - battleBackground.getWidth();
        int stepX = -startX / 5;

        int position;
        // The slide-in only plays when alignment is above -90; the approach below always runs.
        if (alignment > -90) {
            for (position = barMode; position <= 5; ++position) {
                Engine.markTime();
                Engine.graphics.setClip(0, 32, shakeOffset, 208);
                Engine.graphics.drawImage(battleBackground, stepX * position + startX, 32, 0);
                Engine.graphics.setClip(1, 32, 10, 18);
                Engine.graphics.drawImage(gameLayer, 1 - activeLevel * 10 + startX + stepX * position, 130, 0);
                Engine.graphics.setClip(shakeOffset, 32, 240, 208);
                Engine.graphics.drawImage(battleBackground, 79 - (stepX * position + startX), 32, 0);
                Engine.graphics.setClip(229, 32, 10, 18);
                Engine.graphics.drawImage(gameLayer, 229 - coins * 10 - (stepX * position + startX), 130, 0);
                Engine.graphics.setClip(0, 0, Engine.screenWidth, Engine.screenWidth);
                Engine.graphics.setColor(0);
                Engine.graphics.fillRect(shakeOffset - 1, 32, 2, 208);
                engine.redraw();
                Engine.waitFrame();
            }
        }

        // position climbs from -45 to 0 in ten steps of 5, so the two combatants close in to x 68
        // and 176, the resting spots used by the skill animations.
        position = -50;

        for (int frame = 0; frame < 10; ++frame) {
            Engine.markTime();
            position += 5;
            drawStatusBars(entity, barMode);
            drawLeftPanel();
            drawRightPanel();
            drawCombatFrame(entity, position + 340 / 5, 120, 880 / 5 - position, 120);
            engine.redraw();
            Engine.waitFrame();
        }

    }

    /**
     * itemId indexes itemValues directly, with no bounds check.
     */
    public static final int getItemValue(int itemId) {
        return itemValues[itemId];
    }

    private String playSkill13Animation(Monster target, boolean enemyAttacks, int damage) {
        Monster ally = party[activeIndex];
        Sprite sprite = new Sprite("skill13");
        sprite.setAnimation(1, true);
        int shift;
        if (!enemyAttacks) {
            sprite.setAnimation(-1, true);
        }

        if (enemyAttacks) {
            shift = -5;
        } else {
            shift = 5;
        }

        int step;
        for (step = 0; step < 5; ++step) {
            Engine.markTime();
            drawBattleScene(target);
            drawCombatFrame(target, 68, 120, 176, 120);
            engine.redraw();
            shakeOffset += shift;
            Engine.waitFrame();
        }

        for (step = 0; step < 5; ++step) {
            Engine.markTime();
            drawBattleScene(target);
            drawCombatFrame(target, 68, 120, 176, 120);
            sprite.draw(Engine.graphics, screenWidth >> 1, 155);
            engine.redraw();
            sprite.nextFrame();
            Engine.waitFrame();
        }

        for (step = 0; step < 10; ++step) {
            Engine.markTime();
            drawBattleScene(target);
            drawCombatFrame(target, 68, 120, 176, 120);
            sprite.draw(Engine.graphics, screenWidth >> 1, 155);
            engine.redraw();
            shakeOffset -= shift;
            Engine.waitFrame();
        }

        step = 0;
        int enemyKnockback = 0;

        for (int tick = 5; tick < 15; ++tick) {
            if (step > 0) {
                --step;
            }

            if (enemyKnockback > 0) {
                --enemyKnockback;
            }

            Engine.markTime();
            engine.renderFrame(0);
            drawBattleScene(target);
            drawCombatFrame(target, step + 340 / 5, 120, enemyKnockback + 880 / 5, 120);
            Effect.updateAndDraw(Engine.graphics);
            if (tick == 11 && enemyAttacks) {
                // Two hits split the damage: tick 11 deals damage/3+1 and tick 13 deals
                // damage/3*2+1, e.g. damage 10 gives 4 and 7, 11 in total, so the sum can exceed
                // damage by up to 2.
                ally.currentHp -= damage / 3 + 1;
                clampVitals(target);
                Effect.spawn(-(damage / 3 + 1), 43, 120, -3, -3, 11);
                // Adds 2 pixels of recoil to the struck side; the decrement at the top of the loop
                // eases it back one pixel per tick.
                step += 2;
            } else if (tick == 11 && !enemyAttacks) {
                target.currentHp -= damage / 3 + 1;
                clampVitals(target);
                Effect.spawn(-(damage / 3 + 1), 201, 120, 3, -3, 11);
                enemyKnockback += 2;
            } else if (tick == 13 && enemyAttacks) {
                ally.currentHp -= damage / 3 * 2 + 1;
                clampVitals(target);
                Effect.spawn(-(damage / 3 * 2 + 1), 43, 110, -3, -3, 11);
                step += 2;
            } else if (tick == 13 && !enemyAttacks) {
                target.currentHp -= damage / 3 * 2 + 1;
                clampVitals(target);
                Effect.spawn(-(damage / 3 * 2 + 1), 201, 110, 3, -3, 11);
                enemyKnockback += 2;
            }

            sprite.draw(Engine.graphics, screenWidth >> 1, 155);
            // The tick loop starts at 5, so ticks 1 and 3 never occur and only tick 5 flushes with
            // an offset.
            if (tick == 1) {
                engine.setOffset(0, -1);
            } else if (tick == 3) {
                engine.setOffset(0, -1);
            } else if (tick == 5) {
                engine.setOffset(0, -1);
            } else {
                engine.redraw();
            }

            sprite.nextFrame();
            Engine.waitFrame();
        }

        playMoveAnimation ( ally, target );
        sprite.release();
        settle();
        return "";
    }

    private void playTurnAnimation(Monster monster) {
        Sprite marker = new Sprite("ke");
        // A multiplier of 1500 or 500 marks an element advantage or disadvantage and plays marker
        // animation 1 or 2; any other value skips the marker loop.
        int multiplier = Monster.getElementMultiplier(party[activeIndex].element, monster.element);
        if (multiplier == 1500) {
            marker.setAnimation(1, true);
        } else if (multiplier == 500) {
            marker.setAnimation(2, true);
        }

        if (multiplier == 1500 || multiplier == 500) {
            while (!marker.isFinished()) {
                Engine.markTime();
                drawStatusBars(monster, 1);
                drawLeftPanel();
                drawRightPanel();
                drawCombatFrame(monster, 340 / 5, 120, 880 / 5, 120);
                if (multiplier == 1500 || multiplier == 500) {
                    marker.draw(Engine.graphics, screenWidth >> 1, 230);
                    marker.nextFrame();
                }

                // Resets the clip to the whole screen, since drawing the marker may leave a
                // narrower clip in place.
                Engine.graphics.setClip(0, 0, screenWidth, screenHeight);

                engine.redraw();
                Engine.waitFrame();
            }
        }

        fightSprite.setAnimation(0, true);

        while (!fightSprite.isFinished()) {
            Engine.markTime();
            drawStatusBars(monster, 2);
            drawLeftPanel();
            drawRightPanel();
            drawCombatFrame(monster, 68, 120, 176, 120);
            fightSprite.draw(Engine.graphics, screenWidth >> 1, 135);
            engine.redraw();
            fightSprite.nextFrame();
            Engine.waitFrame();
        }

        marker.release();
        settle();
    }

    public static final boolean showPauseMenu() {
        int choice = 0;

        // The menu opens again after the music or vibration entries, so each press cycles the
        // setting and the new label shows at once; any other choice leaves the loop.
        do {
            menu.setItemCount(6);
            menu.setLabel(0, "保存进度");
            menu.setLabel(1, "怪物图鉴");
            menu.setLabel(2, "当前任务");
            // Labels exist only for the volumes 0, 30, 60 and 100 that the cycle below produces;
            // another value keeps the old label of slot 3.
            if (Engine.volume > 0) {
                switch (Engine.volume) {
                    case 30:
                        menu.setLabel(3, "音乐：低");
                        break;
                    case 60:
                        menu.setLabel(3, "音乐：中");
                        break;
                    case 100:
                        menu.setLabel(3, "音乐：高");
                        break;
                }
            } else {
                menu.setLabel(3, "音乐：关");
            }

            // vibrationOn holds the vibration setting that entry 4 toggles.
            if (vibrationOn) {
                menu.setLabel(4, "振动：开");
            } else {
                menu.setLabel(4, "振动：关");
            }

            menu.setLabel(5, "回主菜单");
            menu.selected = choice;
            choice = dialog.showMenu(menu);
            if (choice == 2) {
                showStoryHint();
            } else if (choice == 1) {
                showMonsterBook();
            } else if (choice == 3) {
                // Music cycles in the order off, 30, 60, 100, then off again.
                switch (Engine.volume) {
                    case 0:
                        Engine.volume = 30;
                        break;
                    case 30:
                        Engine.volume = 60;
                        break;
                    case 60:
                        Engine.volume = 100;
                        break;
                    case 100:
                        Engine.volume = 0;
                }

                if (Engine.volume > 0) {
                    // Restarts music to fit the scene: track 2 when sceneType is -1, track 6 for
                    // scenes 0 and 10, track 4 for scene 3, and track 2 or 3 at random for any
                    // other scene.
                    if (gameMap.mapKind == -1) {
                        Engine.playSound(2, -1);
                    } else if (gameMap.mapKind != 0 && gameMap.mapKind != 10) {
                        if (gameMap.mapKind == 3) {
                            Engine.playSound(4, -1);
                        } else {
                            Engine.playSound(Engine.randomInt(0, 99) < 50 ? 2 : 3, -1);
                        }
                    } else {
                        Engine.playSound(6, -1);
                    }
                } else {
                    Engine.stopSound();
                }
            } else if (choice == 4) {
                vibrationOn = !vibrationOn;
            } else if (choice == 0) {
                // Saving is refused on maps 1 to 5, on field maps other than 0, 9 and 10, and in
                // scene 20 when the stored map byte is not 0, 9 or 10; alignment from -20 to -11
                // also blocks saving.
                if (mapId > 0 && mapId < 6) {
                    promptChoice(-1, "迷宫里不能存储游戏。");
                } else if (mapId != 0 && mapId != 10 && mapId != 9 && gameMap.mapKind != 20
                        || gameMap.mapKind == 20 && returnPosition[4] != 0 && returnPosition[4] != 10 && returnPosition[4] != 9) {
                    promptChoice(-1, "野外地图不能存储游戏。");
                } else if (alignment >= -20 && alignment < -10) {
                    promptChoice(-1, "任务未完成，不能存储游戏。");
                } else {
                    saveRecordStore();
                }
            } else if (choice == 5) {
                // Choosing return to main menu sets quitFlag and returns true; every other way out
                // returns false and resets the cursor to the first entry.
                quitFlag = 1;
                return true;
            }
        } while (choice == 3 || choice == 4);

        menu.selected = 0;
        return false;
    }

    private String playSkill14Animation(Monster target, boolean enemyAttacks, int damage) {
        Monster ally = party[activeIndex];
        Sprite sprite = new Sprite("skill14", "skill11");
        sprite.setAnimation(1, true);
        if (!enemyAttacks) {
            sprite.setAnimation(-1, true);
        }

        int shift;
        if (enemyAttacks) {
            shift = -5;
        } else {
            shift = 5;
        }

        int step;
        for (step = 0; step < 5; ++step) {
            Engine.markTime();
            drawBattleScene(target);
            drawCombatFrame(target, 68, 120, 176, 120);
            engine.redraw();
            shakeOffset += shift;
            Engine.waitFrame();
        }

        // The windup shows twelve sprite frames here, against five in the other skills, before the
        // shake reverses.
        for (step = 0; step < 12; ++step) {
            Engine.markTime();
            drawBattleScene(target);
            drawCombatFrame(target, 68, 120, 176, 120);
            sprite.draw(Engine.graphics, screenWidth >> 1, 155);
            engine.redraw();
            sprite.nextFrame();
            Engine.waitFrame();
        }

        for (step = 0; step < 10; ++step) {
            Engine.markTime();
            drawBattleScene(target);
            drawCombatFrame(target, 68, 120, 176, 120);
            sprite.draw(Engine.graphics, screenWidth >> 1, 155);
            engine.redraw();
            shakeOffset -= shift;
            Engine.waitFrame();
        }

        step = 0;
        int enemyKnockback = 0;

        for (int tick = 13; tick < 34; ++tick) {
            if (step > 0) {
                --step;
            }

            if (enemyKnockback > 0) {
                --enemyKnockback;
            }

            Engine.markTime();
            engine.renderFrame(0);
            drawBattleScene(target);
            drawCombatFrame(target, step + 340 / 5, 120, enemyKnockback + 880 / 5, 120);
            Effect.updateAndDraw(Engine.graphics);
            if (tick == 16 && enemyAttacks) {
                // Three hits of damage/3+1 at ticks 16, 23 and 28, e.g. damage 10 deals 4 three
                // times for 12 in total; damage 0 still deals 1 per hit.
                ally.currentHp -= damage / 3 + 1;
                clampVitals(target);
                Effect.spawn(-(damage / 3 + 1), 43, 120, -3, -3, 11);
                step += 2;
            } else if (tick == 16 && !enemyAttacks) {
                target.currentHp -= damage / 3 + 1;
                clampVitals(target);
                Effect.spawn(-(damage / 3 + 1), 201, 120, 3, -3, 11);
                enemyKnockback += 2;
            } else if (tick == 23 && enemyAttacks) {
                ally.currentHp -= damage / 3 + 1;
                clampVitals(target);
                Effect.spawn(-(damage / 3 + 1), 43, 110, -3, -3, 11);
                step += 2;
            } else if (tick == 23 && !enemyAttacks) {
                target.currentHp -= damage / 3 + 1;
                clampVitals(target);
                Effect.spawn(-(damage / 3 + 1), 201, 110, 3, -3, 11);
                enemyKnockback += 2;
            } else if (tick == 28 && enemyAttacks) {
                ally.currentHp -= damage / 3 + 1;
                clampVitals(target);
                Effect.spawn(-(damage / 3 + 1), 43, 110, -3, -3, 11);
                step += 2;
            } else if (tick == 28 && !enemyAttacks) {
                target.currentHp -= damage / 3 + 1;
                clampVitals(target);
                Effect.spawn(-(damage / 3 + 1), 201, 110, 3, -3, 11);
                enemyKnockback += 2;
            }

            sprite.draw(Engine.graphics, screenWidth >> 1, 155);
            // Ticks run from 13, so the cases for ticks 1, 3 and 5 never match; only the hit ticks
            // 16, 23 and 28 jolt the screen by -2.
            if (tick == 1) {
                engine.setOffset(0, -1);
            } else if (tick == 3) {
                engine.setOffset(0, -1);
            } else if (tick == 5) {
                engine.setOffset(0, -1);
            } else if (tick == 16) {
                engine.setOffset(0, -2);
            } else if (tick == 23) {
                engine.setOffset(0, -2);
            } else if (tick == 28) {
                engine.setOffset(0, -2);
            } else {
                engine.redraw();
            }

            sprite.nextFrame();
            Engine.waitFrame();
        }

        playMoveAnimation ( ally, target );
        sprite.release();
        settle();
        return "";
    }

	public static Engine engine = null;

	public static Menu wideDescriptionBox = null;

	public static Menu levelUpBox = null;

	// 剧情进度
	public static int alignment = 0;

	// Engine Dimensions
	public static short screenWidth = 0;

	static boolean scriptedBattle = false;

	public static int shakeOffset = 0;


	/**
	 * Spawns the NPCs for a stage. Most entries depend on where alignment falls within a range, so
	 * changing a threshold moves which characters appear. Stage IDs not listed here spawn nothing.
	 */
	private void loadStageEvents(int stageId) {
		if (stageId == -1) {
			Npc.spawn(0x23, 1, 1, 3, 10, false);
			Npc.spawn(0x21, 1, 1, 4, 10, false);
			Npc.spawn(0x22, 1, 1, 5, 10, false);
			Npc.spawn(0x1f, 1, 0, 4, 7, false);
			Npc.spawn(0x01, 1, 2, 3, 5, false);
			Npc.spawn(0x7d, 1, 2, 6, 6, false);
			Npc.spawn(0x27, 0, 3, 3, 2, false);
		} else if (stageId == 0) {
			if (alignment < -21) {
				Npc.spawn(0x11, 0, 1, 4, 5, true);
				Npc.spawn(0x12, 0, 1, 6, 3, true);
				Npc.spawn(0x13, 1, 0, 4, 4, true);
				Npc.spawn(0x14, 1, 0, 5, 5, true);
				Npc.spawn(0x27, 1, 1, 5, 5, false);
			}
			if (alignment < -77) {
				// 0x10 appears here only when alignment < -77. Stage 20 spawns it only for
				// alignment >= -77, so it appears in exactly one of the two stages.
				Npc.spawn(0x10, 1, 1, 0, 5, false);
			}
			Npc.spawn(0x0e, 1, 1, 1, 3, false);
			Npc.spawn(0x16, 0, 1, 1, 4, false);
		} else if (stageId == 6) {
			if (alignment < -60) {
				Npc.spawn(0x18, 10, 3, 3, 1, false);
			}
			Npc.spawn(0x32, 4, 3, 3, 1, false);
			Npc.spawn(0x32, 4, 3, 4, 2, false);
			Npc.spawn(0x32, 4, 3, 3, 3, false);
			Npc.spawn(0x32, 4, 3, 4, 4, false);
			Npc.spawn(0x32, 4, 3, 3, 5, false);
			Npc.spawn(0x32, 4, 3, 4, 5, false);
			Npc.spawn(0x32, 4, 3, 4, 6, false);
		} else if (stageId == 7) {
			Npc.spawn(0x32, 1, 0, 3, 3, false);
			Npc.spawn(0x32, 1, 0, 5, 3, false);
			Npc.spawn(0x32, 1, 0, 4, 4, false);
			Npc.spawn(0x32, 1, 0, 4, 5, false);
			Npc.spawn(0x32, 5, 2, 3, 3, false);
			Npc.spawn(0x32, 5, 2, 3, 4, false);
			Npc.spawn(0x32, 5, 2, 3, 5, false);
			Npc.spawn(0x32, 1, 3, 3, 3, false);
			Npc.spawn(0x32, 1, 3, 5, 3, false);
			Npc.spawn(0x32, 1, 3, 4, 4, false);
			Npc.spawn(0x32, 1, 3, 4, 5, false);
			if (alignment < 11) {
				Npc.spawn(0x0f, 0, 2, 0, 2, false);
				Npc.spawn(0x28, 0, 2, 0, 3, false);
				Npc.spawn(0x29, 0, 2, 0, 4, false);
				Npc.spawn(0x2a, 0, 2, 0, 5, false);
			}
			if (alignment < 21) {
				Npc.spawn(0x2b, 5, 3, 7, 2, false);
				Npc.spawn(0x2c, 5, 3, 7, 3, false);
				Npc.spawn(0x2d, 5, 3, 7, 4, false);
				Npc.spawn(0x2e, 5, 3, 7, 5, false);
			}
		} else if (stageId == 8) {
			if (alignment < 13) {
				Npc.spawn(0x11, 5, 4, 5, 4, true);
			}
			if (alignment < 15) {
				Npc.spawn(0x2f, 5, 0, 7, 4, false);
				Npc.spawn(0x30, 5, 0, 7, 5, false);
			}
			Npc.spawn(0x32, 1, 0, 6, 5, false);
			Npc.spawn(0x32, 1, 0, 6, 4, false);
			Npc.spawn(0x32, 2, 1, 4, 1, false);
			Npc.spawn(0x32, 2, 1, 6, 4, false);
		} else if (stageId == 9) {
			if (alignment < 21) {
				Npc.spawn(0x12, 1, 1, 4, 3, true);
			}
			Npc.spawn(0x17, 1, 1, 4, 4, false);
			if (alignment < 39) {
				Npc.spawn(0x2f, 2, 1, 6, 5, false);
				Npc.spawn(0x30, 2, 1, 6, 6, false);
				Npc.spawn(0x0f, 3, 1, 6, 5, false);
				Npc.spawn(0x28, 3, 1, 6, 6, false);
			}
			Npc.spawn(0x0e, 1, 0, 2, 6, false);
		} else if (stageId == 10) {
			// A spawn appears only for alignment between -21 and -11. At exactly -10 the whole
			// block below is skipped as well.
			if ((alignment >= -21) && (alignment < -10)) {
				Npc.spawn(0x0f, 1, 1, 3, 5, false);
				Npc.spawn(0x04, 0, 1, 1, 5, false);
			}
			if (alignment != -10) {
				Npc.spawn(0x28, 1, 1, 4, 5, false);
				Npc.spawn(0x29, 1, 1, 4, 2, true);
				Npc.spawn(0x2a, 0, 0, 5, 2, true);
				Npc.spawn(0x2b, 2, 0, 6, 1, true);
				Npc.spawn(0x2c, 0, 1, 2, 2, true);
				Npc.spawn(0x2d, 2, 1, 2, 5, true);
				Npc.spawn(0x2e, 1, 0, 3, 5, false);
				Npc.spawn(0x2f, 1, 0, 5, 5, false);
			}

			// This spawn appears only for alignment 2, 3, 4 and 6. Alignment 5 gets no spawn here.
			if ((alignment >= 2) && (alignment < 5)) {
				Npc.spawnWithDirection(0x01, 1, 1, 3, 5, 0, false);
			} else if (alignment == 6) {
				Npc.spawnWithDirection(0x01, 1, 1, 4, 6, 0, false);
			}
			Npc.spawn(0x0e, 1, 1, 6, 5, false);
		} else if (stageId == 11) {
			if ((alignment >= -60) && (alignment < -50)) {
				Npc.spawn(0x18, 1, 1, 5, 4, true);
			}
		} else if (stageId == 17) {
			if ((alignment > -10) && (alignment < -1)) {
				Npc.spawn(0x22, 1, 1, 5, 4, true);
			}
		} else if (stageId == 12) {
			Npc.spawn(0x32, 1, 0, 6, 5, false);
			Npc.spawn(0x32, 1, 0, 6, 4, false);
			Npc.spawn(0x32, 2, 4, 4, 1, false);
			Npc.spawn(0x32, 2, 4, 6, 4, false);
			Npc.spawn(0x32, 4, 3, 6, 5, false);
			Npc.spawn(0x32, 4, 3, 6, 4, false);
			Npc.spawn(0x32, 7, 4, 3, 1, false);
			Npc.spawn(0x32, 7, 4, 1, 4, false);
		} else if (stageId == 13) {
			if (alignment < 36) {
				Npc.spawn(0x13, 4, 6, 3, 4, true);
			}
		} else if (stageId == 14) {
			if (alignment < 46) {
				Npc.spawn(0x14, 3, 5, 3, 4, false);
			}
		} else if (stageId == 15) {
			if (alignment > 250) {
				Npc.spawn(0x27, 2, 7, 3, 4, false);
			}
		} else if (stageId == 16) {
			if ((alignment > 150) && (alignment < 200)) {
				Npc.spawn(0x27, 6, 7, 3, 4, false);
			}
		} else if (stageId == 18) {
			Npc.spawn(0x08, 1, 0, 5, 5, false);
			Npc.spawn(0x04, 0, 0, 5, 3, false);
		} else if (stageId == 19) {
			Npc.spawn(0x02, 0, 0, 3, 4, false);
		} else if (stageId == 20) {
			Npc.spawn(0x07, 0, 0, 4, 4, true);
			if (alignment >= -77) {
				Npc.spawn(0x10, 0, 0, 3, 3, false);
			}
		} else if (stageId == 21) {
			if (alignment < 2) {
				Npc.spawn(0x15, 0, 0, 3, 3, false);
			} else {
				Npc.spawn(0x15, 0, 0, 5, 5, false);
			}
			Npc.spawn(0x03, 0, 1, 3, 5, false);
		} else if ((stageId == 22) || (stageId == 23)) {
			Npc.spawn(0x23, 0, 0, 3, 4, false);
			Npc.spawn(0x20, 0, 0, 1, 3, false);
			Npc.spawn(0x1f, 1, 0, 0, 3, false);
			Npc.spawn(0x22, 1, 0, 5, 5, false);
			Npc.spawn(0x24, 1, 0, 3, 4, false);
			Npc.spawn(0x21, 1, 0, 5, 3, false);
		}
	}

	/**
	 * Plays the seven-frame reward animation and ends the battle. After that it may steal gold and
	 * may unlock the target's collection entry.
	 */
	private void playRewardSequence(Monster target) {
		int frame = 0;

		Sprite sprite = new Sprite("shou");
		sprite.setAnimation(16, true);
		while (frame < 7) {
			Engine.markTime();
			this.drawBattleScene(target);

			this.drawCombatFrame(
					target,
					68,
					120,
					800,
					120);

			sprite.draw(Engine.graphics, screenWidth >> 1, 155);
			sprite.nextFrame();
			engine.repaint();
			Engine.waitFrame();
			frame++;
		}

		this.drawBattleScene(target);
		this.drawCombatFrame(target, 68, 120, 800, 120);

		// The sprite is released and clearRollState() called before any messages or save writes,
		// so the gold and collection messages appear after the battle has ended.
		sprite.release();
		this.clearRollState();

		// chance in percent of unlocking the target's collection entry
		int threshold = 50;
		// The unlock chance is 30 when scriptedBattle is false and 50 when it is true. The check is
		// Engine.random(0, 100) < threshold.
		if (!scriptedBattle)
			threshold = 30;

		// skill 46 may steal gold from the defeated enemy
		if (party[activeIndex].hasSkill(46)
				&& Engine.randomInt(0, 1) == 1) {
			// The amount stolen is Engine.random(1, target.level) + 1. For a level 5 target that
			// is 2 to 6, assuming random is inclusive, which the 50/50 check random(0, 1) == 1
			// suggests.
			int stolen = Engine.randomInt(1, target.level) + 1;
			this.promptChoice(-1, new StringBuffer().append("\u4f60\u7684R")
					.append(party[activeIndex].name).append("N\uff0c\u4ece\u654c\u4eba\u90a3\u5077\u5230\u4e86")
					.append(stolen).append("\u91d1\u5e01\u3002")
					.toString());
			this.addGold(stolen, true);
		}

		if (Engine.randomInt(0, 100) < threshold) {
			// A value of 2 marks the entry as unlocked. Writing it and saving happen only on the
			// first unlock, so a repeat kill gives no message and does not save again.
			if (saveBuffer[target.typeIndex] != 2) {
				saveBuffer[target.typeIndex] = 2;
				this.promptChoice(-1, new StringBuffer().append(
						"\u4f60\u83b7\u5f97\u4e86R")
						.append(target.name).append("N\u7684\u56fe\u9274\u3002")
						.toString());
				BattleScreen.saveProgress();
			}
		}

	}

	/**
	 * Plays the attack sequence: a shake, seven frames of the effect, a shake back, then twelve
	 * hit frames that subtract HP. It always returns an empty string.
	 */
	private String playSkill15Animation(Monster target,
			boolean isMonsterAttacking, int dmg) {
		Sprite effectA = new Sprite("skill15", "skill11");
		Monster ours = party[activeIndex];

		// When our monster attacks, the -1 action set on the next line replaces action 1, so only
		// the monster-attacking case keeps action 1.
		effectA.setAnimation(1, true);
		if (!isMonsterAttacking) {
			effectA.setAnimation(-1, true);

		}
		// The five frames step shakeOffset by -5 when the monster attacks and by +5 otherwise. The
		// ten frames that follow step it back by 5 in the opposite direction, so the split swings
		// 25 past its start; playMoveAnimation at the end slides it back to the centre.
		if (isMonsterAttacking)
		{
			for (int i = 0; i < 5; i++) {

				Engine.markTime();

				this.drawBattleScene(target);

				this.drawCombatFrame(target, 68, 120, 176, 120);

				engine.repaint();
				// The net shift across the 5 frames here and the 10 frames in the later loop is
				// -25 + 50 = +25, until playMoveAnimation slides it back.
				shakeOffset = shakeOffset + (-5);
				Engine.waitFrame();
			}
		} else {
			for (int i = 0; i < 5; i++) {

				Engine.markTime();

				this.drawBattleScene(target);

				this.drawCombatFrame(target, 68, 120, 176, 120);

				engine.repaint();
				shakeOffset = shakeOffset + 5;
				Engine.waitFrame();
			}
		}

		for (int i = 0; i < 7; i++) {
			Engine.markTime();
			this.drawBattleScene(target);
			this.drawCombatFrame(target, 68, 120, 176, 120);
			effectA.draw(Engine.graphics, screenWidth >> 1, 155);
			engine.repaint();
			effectA.nextFrame();
			Engine.waitFrame();
		}

		if (isMonsterAttacking) {
			for (int i = 0; i < 10; i++) {
				Engine.markTime();
				this.drawBattleScene(target);
				this.drawCombatFrame(target, 68, 120, 176, 120);
				effectA.draw(Engine.graphics, screenWidth >> 1, 155);
				engine.repaint();
				shakeOffset = shakeOffset - (-5);
				Engine.waitFrame();

			}
		} else {

			for (int i = 0; i < 10; i++) {
				Engine.markTime();
				this.drawBattleScene(target);
				this.drawCombatFrame(target, 68, 120, 176, 120);
				effectA.draw(Engine.graphics, screenWidth >> 1, 155);
				engine.repaint();
				shakeOffset = shakeOffset - 5;
				Engine.waitFrame();

			}
		}
		// recoil offsets of our monster and of the target while hits land
		int ourShift = 0;
		int targetShift = 0;
		// Only i values 8 to 19 occur, so the repaintOffset branches for i == 1, 3, 5, 23 and 28
		// never run; i == 16 takes the -2 branch before the 11..17 alternation is checked.
		for (int i = 8; i < 20; i++) {
			// The shift counters decay by one per frame and never go below zero. Negative values
			// left by the "- 2" steps stay in place until a later "+" step lifts them.
			if (ourShift > 0) {
				ourShift--;
			}
			if (targetShift > 0) {
				targetShift--;
			}
			Engine.markTime();

			// The screen is cleared only in this phase, because Effect.drawAll draws damage
			// numbers that would otherwise smear across frames.
			engine.renderFrame(0);

			this.drawBattleScene(target);

			// A positive shift moves our monster left and the target right, and both move down, so
			// each one recoils away from the centre when it is hit.
			this.drawCombatFrame(target, 68 - ourShift, 120 + ourShift, 176
					- targetShift, 120 + targetShift);

			Effect.updateAndDraw(Engine.graphics);

			// Our monster takes a hit on each of frames 11 to 17, and the target on frames 11 to
			// 16 and 18, each for 1 + dmg / 7 HP. For dmg = 21 that is seven hits of 4, so 28 HP
			// in total, while the popups show 8 on the first hit and 4 after that.
			if ((i == 11) && isMonsterAttacking) {
				ours.currentHp = ours.currentHp - 1 - dmg / 7;

				this.clampVitals(target);
				Effect.spawn(-(1 + dmg / 3), 43, 120, -3, -3,
						0xb);

				ourShift = ourShift + 2;

			} else if ((i == 11) && !isMonsterAttacking) {
				target.currentHp = target.currentHp - 1
						- dmg / 7;
				this.clampVitals(target);
				Effect.spawn(-(1 + dmg / 3), 201, 120, 3, -3,
						0xb);
				targetShift = targetShift + 2;

			} else if ((i == 12) && isMonsterAttacking) {
				ours.currentHp = ours.currentHp - 1 - dmg / 7;
				this.clampVitals(target);
				Effect.spawn(-(1 + dmg / 7), 43, 110, -3, -3,
						0xb);
				ourShift = ourShift - 2;

			} else if ((i == 12) && !isMonsterAttacking) {
				target.currentHp = target.currentHp - 1
						- dmg / 7;
				this.clampVitals(target);
				Effect.spawn(-(1 + dmg / 7), 201, 110, 3, -3,
						0xb);
				targetShift = targetShift - 2;

			} else if ((i == 13) && isMonsterAttacking) {
				ours.currentHp = ours.currentHp - 1 - dmg / 7;
				this.clampVitals(target);
				Effect.spawn(-(1 + dmg / 7), 43, 110, -3, -3,
						0xb);
				ourShift = ourShift + 4;

			} else if ((i == 13) && !isMonsterAttacking) {
				target.currentHp = target.currentHp - 1
						- dmg / 7;
				this.clampVitals(target);
				Effect.spawn(-(1 + dmg / 7), 201, 110, 3, -3,
						0xb);
				targetShift = targetShift + 4;

			} else if ((i == 14) && isMonsterAttacking) {
				ours.currentHp = ours.currentHp - 1 - dmg / 7;
				this.clampVitals(target);
				Effect.spawn(-(1 + dmg / 7), 43, 110, -3, -3,
						0xb);
				ourShift = ourShift - 2;

			} else if ((i == 14) && !isMonsterAttacking) {
				target.currentHp = target.currentHp - 1
						- dmg / 7;
				this.clampVitals(target);
				Effect.spawn(-(1 + dmg / 7), 201, 110, 3, -3,
						0xb);
				targetShift = targetShift - 2;

			} else if ((i == 15) && isMonsterAttacking) {
				ours.currentHp = ours.currentHp - 1 - dmg / 7;
				this.clampVitals(target);
				Effect.spawn(-(1 + dmg / 7), 43, 110, -3, -3,
						0xb);
				ourShift = ourShift + 4;

			} else if ((i == 15) && !isMonsterAttacking) {
				target.currentHp = target.currentHp - 1
						- dmg / 7;
				this.clampVitals(target);
				Effect.spawn(-(1 + dmg / 7), 201, 110, 3, -3,
						0xb);
				targetShift = targetShift + 4;

			} else if ((i == 16) && isMonsterAttacking) {
				ours.currentHp = ours.currentHp - 1 - dmg / 7;
				this.clampVitals(target);
				Effect.spawn(-(1 + dmg / 7), 43, 110, -3, -3,
						0xb);
				ourShift = ourShift - 2;

			} else if ((i == 16) && !isMonsterAttacking) {
				target.currentHp = target.currentHp - 1
						- dmg / 7;
				this.clampVitals(target);
				Effect.spawn(-(1 + dmg / 7), 201, 110, 3, -3,
						0xb);
				targetShift = targetShift - 2;

			} else if ((i == 17) && isMonsterAttacking) {
				ours.currentHp = ours.currentHp - 1 - dmg / 7;
				this.clampVitals(target);
				Effect.spawn(-(1 + dmg / 7), 43, 110, -3, -3,
						0xb);
				ourShift = ourShift + 2;

			} else if ((i == 18) && !isMonsterAttacking) {
				target.currentHp = target.currentHp - 1
						- dmg / 7;
				this.clampVitals(target);
				// This popup reads 1 + 2 * (dmg / 3) and the first one reads 1 + dmg / 3, but
				// every hit subtracts 1 + dmg / 7, so the numbers shown differ from the HP lost.
				// For dmg = 21 the HP loss is 4 per hit, while these popups show 8 and 15.
				Effect.spawn(-(1 + (2 * (dmg / 3))), 201, 110,
						3, -3, 0xb);
				targetShift = targetShift + 2;

			}

			effectA.draw(Engine.graphics, screenWidth >> 1, 155);
			if (i == 1) {
				engine.setOffset(0, -1);
			} else if (i == 3) {
				engine.setOffset(0, -1);
			} else if (i == 5) {
				engine.setOffset(0, -1);
			} else if (i == 16) {
				engine.setOffset(0, -2);
			} else if (i == 23) {
				engine.setOffset(0, -2);
			} else if (i == 28) {
				engine.setOffset(0, -2);
			} else if ((i >= 11) && (i <= 17)) {
				if (i % 2 == 0) {
					engine.setOffset(0, -1);
				} else {
					engine.setOffset(0, 2);
				}
			} else {
				engine.repaint();
			}
			effectA.nextFrame();
			Engine.waitFrame();

		}

		// The move animation and settle() run only after all HP has been subtracted, so any defeat
		// check in them sees the final HP.
		playMoveAnimation(ours, target);

		// The sprite is released after its last draw. Drawing it after release() is not shown to
		// be supported.
		effectA.release();
		settle();
		return "";
	}

	/**
	 * Spawns the NPCs for a skill's scene. Skills 15 and 16 spawn nothing. Every ID of 18 or more
	 * other than 21 shares the three-0x75 layout.
	 */
	private void loadSkillEvents(int skillId) {
		if (skillId == -1) {
			Npc.spawn(0x9c, 1, 0, 1, 3, false);
		} else if (skillId == 0) {
			Npc.spawn(0x65, 1, 1, 4, 7, false);
			Npc.spawn(0x70, 1, 0, 3, 3, false);
			Npc.spawn(0x97, 1, 1, 4, 2, false);
			Npc.spawn(0x98, 0, 0, 4, 4, false);
			Npc.spawn(0x99, 0, 1, 3, 3, false);
		} else if (skillId == 6) {
			Npc.spawn(0x65, 0, 3, 0, 3, false);
			Npc.spawn(0x65, 0, 3, 0, 4, false);
			Npc.spawn(0x66, 0xa, 3, 3, 0, false);
			Npc.spawn(0x9d, 2, 3, 3, 3, false);
			Npc.spawn(0x70, 8, 4, 4, 5, false);
		} else if (skillId == 7) {
			Npc.spawn(0x67, 2, 0, 3, 0, false);
			Npc.spawn(0x67, 2, 0, 4, 0, false);
			Npc.spawn(0x67, 2, 0, 5, 0, false);
			Npc.spawn(0x6d, 0, 0, 0, 2, false);
			Npc.spawn(0x6d, 0, 0, 0, 3, false);
			Npc.spawn(0x6d, 0, 0, 0, 4, false);
			Npc.spawn(0x6d, 0, 0, 0, 5, false);
			Npc.spawn(0x78, 2, 0, 3, 3, false);
			Npc.spawn(0x68, 0, 2, 0, 2, false);
			Npc.spawn(0x68, 0, 2, 0, 3, false);
			Npc.spawn(0x68, 0, 2, 0, 4, false);
			Npc.spawn(0x68, 0, 2, 0, 5, false);
			Npc.spawn(0x79, 2, 3, 3, 2, false);
			Npc.spawn(0x69, 5, 3, 7, 2, false);
			Npc.spawn(0x69, 5, 3, 7, 3, false);
			Npc.spawn(0x69, 5, 3, 7, 4, false);
			Npc.spawn(0x69, 5, 3, 7, 5, false);
			Npc.spawn(0x7a, 5, 3, 3, 2, false);
			Npc.spawn(0x70, 2, 1, 4, 3, false);
		} else if (skillId == 8) {
			Npc.spawn(0x68, 0, 1, 3, 4, false);
			Npc.spawn(0x6a, 5, 0, 7, 4, false);
			Npc.spawn(0x6a, 5, 0, 7, 5, false);
			Npc.spawn(0x68, 0, 1, 2, 4, false);
			Npc.spawn(0x68, 0, 1, 3, 4, false);
			Npc.spawn(0x68, 0, 1, 4, 4, false);
			Npc.spawn(0x68, 0, 1, 5, 4, false);
			Npc.spawn(0x78, 2, 0, 3, 2, false);
			Npc.spawn(0x70, 5, 4, 3, 5, false);
		} else if (skillId == 9) {
			Npc.spawn(0x6a, 0, 1, 0, 5, false);
			Npc.spawn(0x6a, 0, 1, 0, 6, false);
			Npc.spawn(0x6c, 3, 0, 7, 5, false);
			Npc.spawn(0x6c, 3, 0, 7, 6, false);
			Npc.spawn(0x6b, 3, 1, 7, 5, false);
			Npc.spawn(0x6b, 3, 1, 7, 6, false);
			Npc.spawn(0x78, 2, 0, 0, 7, false);
			Npc.spawn(0x98, 1, 0, 4, 4, false);
			Npc.spawn(0x97, 2, 1, 3, 4, false);
			Npc.spawn(0x99, 2, 0, 4, 4, false);
			Npc.spawn(0x70, 1, 0, 6, 6, false);
		} else if (skillId == 10) {
			if (alignment >= -5) {
				Npc.spawn(0x67, 1, 1, 3, 7, false);
				Npc.spawn(0x67, 1, 1, 4, 7, false);
			}
			Npc.spawn(0x96, 1, 0, 4, 3, false);
			Npc.spawn(0x9a, 0, 1, 4, 0, false);
			Npc.spawn(0x9b, 2, 1, 3, 1, false);
		} else if (skillId == 11) {
			Npc.spawn(0x66, 0, 3, 4, 7, false);
			Npc.spawn(0x70, 1, 1, 2, 4, false);
		} else if (skillId == 17) {
			Npc.spawn(0x6d, 0, 3, 3, 7, false);
			Npc.spawn(0x6d, 0, 3, 4, 7, false);
		} else if (skillId == 12) {
			Npc.spawn(0x69, 0, 4, 2, 4, false);
			Npc.spawn(0x69, 0, 4, 3, 4, false);
			Npc.spawn(0x69, 0, 4, 4, 4, false);
			Npc.spawn(0x69, 0, 4, 5, 4, false);
			Npc.spawn(0x70, 4, 6, 3, 4, false);
		} else if (skillId == 13) {
			Npc.spawn(0x6c, 0, 0, 2, 0, false);
			Npc.spawn(0x6c, 0, 0, 3, 0, false);
			Npc.spawn(0x6c, 0, 0, 4, 0, false);
			Npc.spawn(0x6c, 0, 0, 5, 0, false);
		} else if (skillId == 14) {
			Npc.spawn(0x6b, 0, 0, 3, 0, false);
			Npc.spawn(0x6b, 0, 0, 4, 0, false);
		} else if (skillId == 15) {
		} else if (skillId == 16) {
		} else if (skillId >= 18) {
			if (skillId == 21) {
				Npc.spawn(0x75, 0, 1, 4, 7, false);
				Npc.spawn(0x70, 0, 1, 3, 3, false);
			} else {
				Npc.spawn(0x75, 0, 0, 2, 7, false);
				Npc.spawn(0x75, 0, 0, 3, 7, false);
				Npc.spawn(0x75, 0, 0, 4, 7, false);
			}
		}
	}
    public static Menu firstMenu = null;
    public static Menu secondMenu = null;
    public static Menu thirdMenu = null;
    public static Menu fourthMenu = null;
    public static Menu summaryBox = null;
    public static Menu fifthMenu = null;
    public static boolean stateFlag = false;
    public static Image altImage = null;
    public static Sprite auxSprite = null;
    public static final TextMeasurer FONT = TextMeasurer.create(0, 0, 8);
    public static int extraCount;
    public static final int[] valueTable;
    public static boolean skillMenuOpen;
    public static int animationOffset;

    private boolean runBattle(Monster enemy) {
        boolean victory = false;
        if (Engine.volume > 0) {
            Engine.playSound(5, 1);
        }
        this.pendingAction = -1;
        this.pendingTarget = -1;
        long nextSoundTime = System.currentTimeMillis() + 40000L;
        Sprite healEffect = new Sprite("skill6", "buff");
        this.loadAssets();
        int index = 0;
        // All ten stat modifiers of the enemy and of every present party member are reset, so
        // buffs do not carry over between battles.
        while (index < 10) {
            enemy.effectTypes[index] = 0;
            if (party[0] != null) {
                party[0].effectTypes[index] = 0;
            }
            if (party[1] != null) {
                party[1].effectTypes[index] = 0;
            }
            if (party[2] != null) {
                party[2].effectTypes[index] = 0;
            }
            ++index;
        }
        this.animateAttack(enemy);
        // alignment -90 marks an ambush. It plays its own slide-in intro instead of the normal one
        // and is then set to -89, so the ambush happens only once.
        if (alignment > -90) {
            this.playTurnAnimation(enemy);
        }
        if (alignment == -90) {
            this.promptChoice(0, "\u4e0d\u597d\uff0c\u88ab\u602a\u7269\u88ad\u51fb\u4e86\u3002");
            this.promptChoice(3, "\u522b\u6015\uff0c\u6211\u6765\u6536\u62fe\u5b83\u3002");
            int offset = -50;
            int frame = 0;
            while (frame < 10) {
                Engine.markTime();
                offset += 5;
                this.drawStatusBars(enemy, 1);
                this.drawLeftPanel();
                this.drawRightPanel();
                this.drawPortraitPanel(null, offset + 68, 120, true);
                this.drawPortraitPanel(enemy, 176, 120, false);
                engine.redraw();
                Engine.waitFrame();
                ++frame;
            }
            alignment = -89;
        }
        int action = 0;
        int battleOver = 0;
        int playerTurn = 1;
        // The loop runs until the enemy is at zero health or something sets battleOver, which
        // happens on escape, capture or a full party wipe.
        while (!(enemy.currentHp <= 0 || battleOver != 0)) {
            Engine.markTime();
            Engine.updateKeyEdges();
            // The battle sound is started again every 40 seconds while sound is on.
            if (System.currentTimeMillis() >= nextSoundTime && Engine.volume > 0) {
                Engine.playSound(5, 1);
                nextSoundTime = System.currentTimeMillis() + 40000L;
            }
            // playerTurn is toggled after every pass, so the party member and the enemy act in
            // turn, starting with the party.
            if (playerTurn != 0) {
                action = -9999;
                if (this.performAttacks(party[activeIndex], enemy, false)) {
                    action = this.chooseAction(enemy);
                }
                // A member that cannot act keeps -9999. Disobedience check: with happiness 50 any
                // roll above 150 makes the member ignore the order. At happiness 100 or more the
                // roll never exceeds the threshold. The -9999 code matches no branch below, so the
                // turn is spent doing nothing.
                if (Engine.randomInt(0, 200) > party[activeIndex].happiness + 100) {
                    this.promptChoice(-1, "R" + party[activeIndex].name + "N\u4eb2\u548c\u5ea6\u592a\u4f4e\u4e0d\u559c\u6b22\u4f60\uff0c\u6240\u4ee5\u6ca1\u7406\u4f60\u3002");
                    action = -9999;
                }
                // Action codes from chooseAction: -100 is a monster switch, -4 a successful escape,
                // -3 a failed escape, -200 to -203 a capture item, -206 to -214 a restore item,
                // and 0 or more a skill id.
                if (action != -100) {
                    if (action == -4) {
                        battleOver = 1;
                    } else if (action != -200 && action != -201 && action != -202 && action != -203) {
                        if (action != -206 && action != -207 && action != -208) {
                            if (action != -209 && action != -210 && action != -211) {
                                if (action != -212 && action != -213 && action != -214) {
                                    if (action >= 0) {
                                        // Only the side effects of castAttack matter here; its
                                        // returned text is discarded.
                                        new StringBuffer().append("").append(this.castAttack(party[activeIndex], enemy, action, enemy)).toString();
                                    }
                                } else {
                                    // Restores a share of both health and magic
                                    int strength = -action - 211;
                                    itemCounts[-action - 200]--;
                                    int healthGain = strength * 20 * party[activeIndex].maxHp / 100;
                                    party[activeIndex].currentHp += healthGain;
                                    if (party[activeIndex].currentHp > party[activeIndex].maxHp) {
                                        party[activeIndex].currentHp = party[activeIndex].maxHp;
                                    }
                                    int magicGain = (-action - 211) * 20 * party[activeIndex].magic / 100;
                                    party[activeIndex].magicSnapshot += magicGain;
                                    if (party[activeIndex].magicSnapshot > party[activeIndex].magic) {
                                        party[activeIndex].magicSnapshot = party[activeIndex].magic;
                                    }
                                }
                            } else {
                                // Restores a share of magic
                                int strength = -action - 208;
                                itemCounts[-action - 200]--;
                                int magicGain = strength * 10 * party[activeIndex].magic / 100;
                                party[activeIndex].magicSnapshot += magicGain;
                                if (party[activeIndex].magicSnapshot > party[activeIndex].magic) {
                                    party[activeIndex].magicSnapshot = party[activeIndex].magic;
                                }
                            }
                        } else {
                            // Restores a share of health and plays the heal effect
                            int strength = -action - 205;
                            itemCounts[-action - 200]--;
                            int healthGain = strength * 25 * party[activeIndex].maxHp / 100 + 50;
                            party[activeIndex].currentHp += healthGain;
                            if (party[activeIndex].currentHp > party[activeIndex].maxHp) {
                                party[activeIndex].currentHp = party[activeIndex].maxHp;
                            }
                            healEffect.setAnimation(-1, true);
                            int frame = 0;
                            while (frame < 12) {
                                Engine.markTime();
                                this.playHitAnimation(enemy);
                                healEffect.draw(Engine.graphics, screenWidth >> 1, 155);
                                healEffect.nextFrame();
                                engine.redraw();
                                Engine.waitFrame();
                                ++frame;
                            }
                        }
                    } else {
                        // Capture items -200 to -203 map to itemCounts slots 0 to 3. The slot is
                        // also passed to tryCapture, and the item is used up even if the capture
                        // fails.
                        int captureSlot = -action - 200;
                        itemCounts[captureSlot]--;
                        if (this.tryCatchMonster(enemy, captureSlot, true)) {
                            battleOver = 1;
                            victory = true;
                        }
                    }
                }
            } else if (this.performAttacks(enemy, enemy, true)) {
                int skill = 0;
                // About two thirds of enemy turns pick a random one of its four skill slots. The
                // remainder use skill 0.
                if (Engine.randomInt(1, 100) > 33) {
                    skill = enemy.skillIds[Engine.randomInt(0, 3)];
                }
                new StringBuffer().append("").append(this.castAttack(enemy, party[activeIndex], skill, enemy)).toString();
            }
            if (playerTurn == 0) {
                playerTurn = 1;
            } else {
                playerTurn = 0;
            }
            if (battleOver == 0) {
                this.playHitAnimation(enemy);
            }
            engine.redraw();
            // A knocked-out member loses 10 happiness only when it is not the only member. At
            // happiness 0 or below it leaves the party and its resources are released.
            if (party[activeIndex].currentHp <= 0) {
                this.promptChoice(-1, "R" + party[activeIndex].name + "N\u6302\u4e86\uff0cR\u4eb2\u548c\u5ea6-10N\u3002");
                int memberCount = 0;
                int slot = 0;
                while (slot < 3) {
                    if (party[slot] != null) {
                        ++memberCount;
                    }
                    ++slot;
                }
                if (memberCount > 1) {
                    party[activeIndex].happiness -= 10;
                    if (party[activeIndex].happiness <= 0) {
                        this.promptChoice(-1, "R" + party[activeIndex].name + "N\u975e\u5e38\u8ba8\u538c\u4f60\uff0c\u6240\u4ee5\u9003\u8dd1\u4e86\u3002");
                        party[activeIndex].releaseResources();
                        party[activeIndex] = null;
                    }
                }
                int aliveCount = 0;
                slot = 0;
                while (slot < 3) {
                    if (party[slot] != null && party[slot].currentHp > 0) {
                        ++aliveCount;
                    }
                    ++slot;
                }
                // If one member is still standing it becomes active without a prompt. With several
                // standing the player chooses. With none the battle ends as a loss.
                if (aliveCount == 1) {
                    this.promptChoice(-1, "\u66ff\u6362\u602a\u7269");
                    int candidate = 0;
                    while (candidate < 3) {
                        if (party[candidate] != null && party[candidate].currentHp > 0) {
                            activeIndex = candidate;
                        }
                        ++candidate;
                    }
                } else if (aliveCount > 1) {
                    this.promptChoice(-1, "\u66ff\u6362\u602a\u7269");
                    this.chooseReplacement();
                } else {
                    this.dirty = false;
                    victory = false;
                    battleOver = 1;
                }
            }
            Engine.waitFrame();
        }
        if (enemy.currentHp <= 0) {
            this.playRewardSequence(enemy);
            victory = true;
            int[] gains = new int[]{0, 0, 0};
            // Only the member active at the end of the fight gains happiness, capped at 100.
            if (party[activeIndex].happiness < 100) {
                party[activeIndex].happiness++;
            }
            int slot = 0;
            while (slot < 3) {
                if (party[slot] != null) {
                    // The level gap term is worked out before bonus and the penalties are applied.
                    // Party level 20 against enemy level 25 gives 80*10/4 = 200, then 200*105/100
                    // = 210. The order of integer divisions changes the result.
                    int baseGain = (100 - party[slot].level) * 10 / 4 * (enemy.level - party[slot].level + 100) / 100;
                    // bonus is clamped to at most 3 here, and the clamp persists in the static
                    // field.
                    if (bonus > 3) {
                        bonus = 3;
                    }
                    int gain = baseGain * bonus;
                    if (party[slot].level < 5) {
                        gain += 100;
                    }
                    // Being over-levelled cuts the gain. A gap of 6 to 10 halves it, 11 to 15
                    // quarters it, and above 15 it is set to 1. Members other than the active one
                    // then get a further quarter, so a gain of 1 becomes 0.
                    int levelGap = party[slot].level - enemy.level;
                    if (levelGap > 5) {
                        gain /= 2;
                    }
                    if (levelGap > 10) {
                        gain /= 2;
                    }
                    if (levelGap > 15) {
                        gain = 1;
                    }
                    if (slot != activeIndex) {
                        gain /= 4;
                    }
                    party[slot].experience += gain;
                    gains[slot] = gain;
                }
                ++slot;
            }
            String summary = "";
            slot = 0;
            while (slot < 3) {
                if (party[slot] != null) {
                    summary = summary + "|" + party[slot].name + " \u7ecf\u9a8c+" + gains[slot];
                }
                ++slot;
            }
            Engine.updateKeyEdges();
            fightSprite.setAnimation(7, true);
            fightSprite.draw(Engine.graphics, screenWidth >> 1, 135);
            dialog.displayText(summaryBox, summary);
            Engine.updateKeyEdges();
            slot = 0;
            while (slot < 3) {
                if (party[slot] != null) {
                    party[slot].tryLevelUp(true);
                }
                ++slot;
            }
            // While alignment is between -87 and -81, each defeat of species 21 counts up by one.
            // The message is shown when the seventh kill reaches -80.
            if (alignment >= -87 && alignment < -80 && 21 == enemy.typeIndex) {
                ++alignment;
                if (alignment == -80) {
                    alignment = -80;
                    this.promptChoice(-1, "\u5df2\u7ecf\u6740\u63897\u4e2aR" + Monster.monsterNames[21] + "N\u3002");
                }
            }
        }
        this.releaseBattleResources();
        this.playTransition(false);
        this.redraw();
        this.playTransition(true);
        // After the battle the background track is chosen from gameMap.mapKind. Other kinds pick track
        // 2 or 3 at random.
        if (Engine.volume > 0) {
            if (gameMap.mapKind == -1) {
                Engine.playSound(2, -1);
            } else if (gameMap.mapKind == 0 || gameMap.mapKind == 10) {
                Engine.playSound(6, -1);
            } else if (gameMap.mapKind == 3) {
                Engine.playSound(4, -1);
            } else {
                Engine.playSound(Engine.randomInt(0, 99) < 50 ? 2 : 3, -1);
            }
        }
        return victory;
    }

    private int chooseAction(Monster enemy) {
        Monster member = party[activeIndex];
        boolean chosen = false;
        int result = 0;
        int cursor = 0;
        // Keeps redrawing the menu until an action is chosen. Only results of 0 or more, or
        // branches that set chosen, end the loop.
        while (!chosen) {
            Engine.markTime();
            Engine.updateKeyEdges();
            this.playHitAnimation(enemy);
            // The menu sprite's frame is cursor+1. Frame 6 is the skill panel and frame 7 the
            // result panel.
            fightSprite.setAnimation(cursor + 1, false);
            fightSprite.draw(Engine.graphics, screenWidth >> 1, 135);
            fightSprite.nextFrame();
            // The cursor wraps around within the five entries 0 to 4.
            if (Engine.isUpPressed()) {
                --cursor;
                if (cursor < 0) {
                    cursor = 4;
                }
            } else if (Engine.isDownPressed()) {
                ++cursor;
                if (cursor > 4) {
                    cursor = 0;
                }
            }
            boolean shortcut = false;
            // These key bits jump straight to an entry and confirm it, the same as selecting it
            // and pressing confirm.
            if (Engine.isKeyPressed(128)) {
                shortcut = true;
                cursor = 1;
            } else if (Engine.isKeyPressed(2)) {
                shortcut = true;
                cursor = 2;
            } else if (Engine.isKeyPressed(32)) {
                shortcut = true;
                cursor = 3;
            } else if (Engine.isKeyPressed(8)) {
                shortcut = true;
                cursor = 4;
            } else if (Engine.isKeyPressed(1)) {
                shortcut = true;
                cursor = 0;
            }
            if (!shortcut && !Engine.isCancelPressed()) {
                // Key 1024 repeats the last action. Each case checks again that it is still
                // allowed, such as enough mp, the skill still known, or an item left. If not, the
                // remembered action is cleared.
                if (Engine.isKeyPressed(1024)) {
                    // Repeat the previously chosen action
                    if (this.pendingAction >= 0) {
                        this.playHitAnimation(enemy);
                        fightSprite.setAnimation(this.pendingAction + 1, true);
                        fightSprite.nextFrame();
                        fightSprite.draw(Engine.graphics, screenWidth >> 1, 135);
                        engine.redraw();
                    }
                    switch (this.pendingAction) {
                        case 0: {
                            result = 0;
                            chosen = true;
                            break;
                        }
                        case 1: {
                            if (this.pendingTarget >= 0 && member.magicSnapshot >= SkillTable.skills[this.pendingTarget].cost) {
                                boolean known = false;
                                int slot = 0;
                                while (slot < 4) {
                                    if (member.skillIds[slot] == this.pendingTarget) {
                                        known = true;
                                        break;
                                    }
                                    ++slot;
                                }
                                if (!known) {
                                    this.pendingAction = -1;
                                    this.pendingTarget = -1;
                                    result = cursor;
                                    break;
                                }
                                result = this.pendingTarget;
                                chosen = true;
                                break;
                            }
                            this.pendingAction = -1;
                            this.pendingTarget = -1;
                            result = cursor;
                            break;
                        }
                        case 2: {
                            if (itemCounts[-this.pendingTarget - 200] > 0) {
                                result = this.pendingTarget;
                                chosen = true;
                                break;
                            }
                            this.pendingAction = -1;
                            this.pendingTarget = -1;
                            result = cursor;
                            break;
                        }
                        case 3: {
                            chosen = this.chooseReplacement();
                            result = -100;
                            if (!chosen) {
                                this.pendingAction = -1;
                                this.pendingTarget = -1;
                            }
                            break;
                        }
                        case 4: {
                            // Escape chance is 75 plus the level difference, so equal levels give
                            // 74 winning rolls out of 1 to 100. While scriptedBattle is set, escape
                            // always fails.
                            int escapeChance = party[activeIndex].level - enemy.level + 75;
                            if (!scriptedBattle && Engine.randomInt(1, 100) < escapeChance) {
                                result = -4;
                            } else {
                                this.promptChoice(-1, "\u8dd1\u5931\u8d25\u4e86\u3002");
                                result = -3;
                            }
                            chosen = true;
                            break;
                        }
                        default: {
                            result = cursor;
                            break;
                        }
                    }
                } else {
                    result = cursor;
                }
            } else {
                if (cursor == 0) {
                    this.pendingAction = 0;
                    result = 0;
                } else if (cursor == 1) {
                    int passiveCount = 0;
                    int activeCount = 0;
                    int slot = 0;
                    while (slot < 4) {
                        // Skill id 0 means an empty slot. Ids 1 to 38 are usable in battle, and
                        // ids 39 and up are passive, so they are left out of the menu.
                        if (member.skillIds[slot] != 0 && member.skillIds[slot] < 39) {
                            ++activeCount;
                        } else if (member.skillIds[slot] != 0 && member.skillIds[slot] >= 39) {
                            ++passiveCount;
                        }
                        ++slot;
                    }
                    battleListMenu.setItemCount(activeCount);
                    if (activeCount > 0) {
                        int entry = 0;
                        slot = 0;
                        while (slot < 4) {
                            if (member.skillIds[slot] < 39 && member.skillIds[slot] != 0) {
                                battleListMenu.setLabel(entry, SkillTable.skills[member.skillIds[slot]].name, member.skillIds[slot]);
                                ++entry;
                            }
                            ++slot;
                        }
                        this.playHitAnimation(enemy);
                        fightSprite.setAnimation(cursor + 1, true);
                        fightSprite.draw(Engine.graphics, screenWidth >> 1, 135);
                        fightSprite.setAnimation(6, true);
                        fightSprite.draw(Engine.graphics, screenWidth >> 1, 135);
                        skillMenuOpen = true;
                        result = dialog.selectMenuOption(battleListMenu);
                        this.playHitAnimation(enemy);
                        skillMenuOpen = false;
                        // A skill the member cannot pay for is refused here, and it is not stored
                        // as the repeat action.
                        if (result > 0 && member.magicSnapshot < SkillTable.skills[result].cost) {
                            this.promptChoice(-1, "\u4f60\u6ca1\u6709\u8db3\u591f\u7684\u9b54\u6cd5\u4f7f\u7528\u8fd9\u4e2a\u6280\u80fd\u3002");
                            result = -1;
                        } else {
                            this.pendingAction = 1;
                            this.pendingTarget = result;
                        }
                    } else if (passiveCount > 0) {
                        this.promptChoice(-1, "\u53ea\u6709\u88ab\u52a8\u6280\u80fd\u3002");
                        result = -1;
                    } else {
                        this.promptChoice(-1, "\u6ca1\u6709\u4efb\u4f55\u6280\u80fd\u3002");
                        result = -1;
                    }
                } else if (cursor == 2) {
                    result = this.chooseItem(false);
                    this.playHitAnimation(enemy);
                    if (result >= 0) {
                        // Items are passed on as negative action codes
                        result = -200 - result;
                        // Only item slots 0 to 3 and 6 to 14 are valid in battle. Slots 4, 5 and
                        // anything above 14 are refused.
                        if (result != -204 && result != -205 && result >= -214) {
                            this.pendingAction = 2;
                            this.pendingTarget = result;
                            chosen = true;
                        } else {
                            this.promptChoice(-1, "\u745e\u4e9a\uff1a\u6218\u6597\u72b6\u6001\u65e0\u6cd5\u4f7f\u7528\u8fd9\u4e2a\u7269\u54c1\uff01");
                            result = -1;
                        }
                    }
                } else if (cursor == 3) {
                    // A switch always reports -100, whether or not the player actually changed
                    // monster.
                    chosen = this.chooseReplacement();
                    result = -100;
                    this.pendingAction = 3;
                } else if (cursor == 4) {
                    int escapeChance = party[activeIndex].level - enemy.level + 75;
                    if (!scriptedBattle && Engine.randomInt(1, 100) < escapeChance) {
                        result = -4;
                    } else {
                        this.promptChoice(-1, "\u8dd1\u5931\u8d25\u4e86\u3002");
                        result = -3;
                    }
                    this.pendingAction = 4;
                    chosen = true;
                } else {
                    result = cursor;
                }
                if (result >= 0) {
                    chosen = true;
                }
            }
            engine.redraw();
            Engine.waitFrame();
        }
        return result;
    }

    private String playSkill16Animation(Monster enemy, boolean fromEnemy, int power) {
        // Each hit deals power/7+1, so power 70 gives 11. There are seven hits, on frames 18 to
        // 22, 27 and 28, for 77 in total.
        int damage = power / 7 + 1;
        Sprite skillEffect = new Sprite("skill16");
        Monster member = party[activeIndex];
        skillEffect.setAnimation(1, true);
        // Frame -1 mirrors the effect when the party casts it.
        if (!fromEnemy) {
            skillEffect.setAnimation(-1, true);
        }
        // The sign of the step follows the caster's side, so the slide moves toward the target.
        int step = fromEnemy ? -5 : 5;
        int frame = 0;
        while (frame < 5) {
            Engine.markTime();
            this.clampVitals(enemy);
            this.drawCombatFrame(enemy, 68, 120, 176, 120);
            engine.redraw();
            animationOffset += step;
            Engine.waitFrame();
            ++frame;
        }
        frame = 0;
        while (frame < 4) {
            Engine.markTime();
            this.clampVitals(enemy);
            this.drawCombatFrame(enemy, 68, 120, 176, 120);
            skillEffect.draw(Engine.graphics, screenWidth >> 1, 155);
            engine.redraw();
            skillEffect.nextFrame();
            Engine.waitFrame();
            ++frame;
        }
        frame = 0;
        while (frame < 10) {
            Engine.markTime();
            this.clampVitals(enemy);
            this.drawCombatFrame(enemy, 68, 120, 176, 120);
            skillEffect.draw(Engine.graphics, screenWidth >> 1, 155);
            engine.redraw();
            animationOffset -= step;
            Engine.waitFrame();
            ++frame;
        }
        // Shake strength, flipped in sign every frame
        int shake = 1;
        // Frames start at 5 so the hit frames keep their fixed numbers.
        int hitFrame = 5;
        while (hitFrame < 29) {
            Engine.markTime();
            engine.renderFrame(0);
            this.clampVitals(enemy);
            this.drawCombatFrame(enemy, 68, 120, 176, 120);
            Effect.updateAndDraw(Engine.graphics);
            skillEffect.draw(Engine.graphics, screenWidth >> 1, 155);
            if (hitFrame == 18 && fromEnemy) {
                member.currentHp -= damage;
                this.drawBattleScene(enemy);
                Effect.spawn(-damage, 43, 120, -3, -3, 11);
            } else if (hitFrame == 18 && !fromEnemy) {
                enemy.currentHp -= damage;
                this.drawBattleScene(enemy);
                Effect.spawn(-damage, 201, 120, 3, -3, 11);
            } else if (hitFrame == 19 && fromEnemy) {
                member.currentHp -= damage;
                this.drawBattleScene(enemy);
                Effect.spawn(-damage, 43, 115, -3, -3, 11);
            } else if (hitFrame == 19 && !fromEnemy) {
                enemy.currentHp -= damage;
                this.drawBattleScene(enemy);
                Effect.spawn(-damage, 201, 115, 3, -3, 11);
            } else if (hitFrame == 20 && fromEnemy) {
                member.currentHp -= damage;
                this.drawBattleScene(enemy);
                Effect.spawn(-damage, 43, 110, -3, -3, 11);
            } else if (hitFrame == 20 && !fromEnemy) {
                enemy.currentHp -= damage;
                this.drawBattleScene(enemy);
                Effect.spawn(-damage, 201, 110, 3, -3, 11);
            } else if (hitFrame == 21 && fromEnemy) {
                member.currentHp -= damage;
                this.drawBattleScene(enemy);
                Effect.spawn(-damage, 43, 110, -3, -3, 11);
            } else if (hitFrame == 21 && !fromEnemy) {
                enemy.currentHp -= damage;
                this.drawBattleScene(enemy);
                Effect.spawn(-damage, 201, 110, 3, -3, 11);
            } else if (hitFrame == 22 && fromEnemy) {
                member.currentHp -= damage;
                this.drawBattleScene(enemy);
                Effect.spawn(-damage, 43, 110, -3, -3, 11);
            } else if (hitFrame == 22 && !fromEnemy) {
                enemy.currentHp -= damage;
                this.drawBattleScene(enemy);
                Effect.spawn(-damage, 201, 110, 3, -3, 11);
            } else if (hitFrame == 27 && fromEnemy) {
                member.currentHp -= damage;
                this.drawBattleScene(enemy);
                Effect.spawn(-damage, 43, 110, -3, -3, 11);
            } else if (hitFrame == 27 && !fromEnemy) {
                enemy.currentHp -= damage;
                this.drawBattleScene(enemy);
                Effect.spawn(-damage, 201, 110, 3, -3, 11);
            } else if (hitFrame == 28 && fromEnemy) {
                member.currentHp -= damage;
                this.drawBattleScene(enemy);
                Effect.spawn(-damage, 43, 110, -3, -3, 11);
            } else if (hitFrame == 28 && !fromEnemy) {
                enemy.currentHp -= damage;
                this.drawBattleScene(enemy);
                Effect.spawn(-damage, 201, 110, 3, -3, 11);
            }
            skillEffect.draw(Engine.graphics, screenWidth >> 1, 155);
            if (hitFrame == 18) {
                shake = 2;
            }
            if (hitFrame == 22) {
                shake = 3;
            }
            if (hitFrame == 28) {
                shake = 4;
            }
            if (hitFrame == 30) {
                shake = 2;
            }
            if (hitFrame == 33) {
                shake = 1;
            }
            engine.setOffset(0, shake);
            skillEffect.nextFrame();
            Engine.waitFrame();
            ++hitFrame;
            // The shake offset alternates in sign every frame, giving a back-and-forth jitter
            // whose size grows at frames 18, 22 and 28.
            shake = -shake;
        }
        this.playMoveAnimation(member, enemy);
        skillEffect.release();
        settle();
        return "";
    }

    private void triggerRandomEncounter(int stage) {
        Npc firstNpc = Npc.npcs[0];
        int monsterType = -1;
        this.loadStageEvents(stage);
        this.loadSkillEvents(stage);
        this.placeStage(stage);
        // Stages 12 to 16 always roll monster 135.
        if (stage == 12) {
            monsterType = 135;
        } else if (stage == 13) {
            monsterType = 135;
        } else if (stage == 14) {
            monsterType = 135;
        } else if (stage == 15) {
            monsterType = 135;
        } else if (stage == 16) {
            monsterType = 135;
        }
        // Any stage has a 10% chance of rolling monster 136 instead, which overrides the stage
        // choice.
        if (Engine.randomInt(0, 100) < 10) {
            monsterType = 136;
        }
        if (monsterType >= 0) {
            int sizeY = -1;
            int tileY = -1;
            int tileX = -1;
            int sizeX = -1;
            int attempts = 0;
            // Monsters are placed only in stages 6 to 8 and 11 to 16. Elsewhere sizeX stays -1 and
            // nothing spawns.
            if (stage >= 6 && stage <= 8 || stage > 10 && stage <= 16) {
                while (sizeX == -1) {
                    tileX = Engine.randomInt(1, gameMap.mapWidth - 1);
                    tileY = Engine.randomInt(1, gameMap.mapHeight - 1);
                    sizeX = Engine.randomInt(1, 6);
                    sizeY = Engine.randomInt(1, 6);
                    int tileValue;
                    try {
                        tileValue = gameMap.getCellValue(tileX, tileY, sizeX, sizeY);
                    }
                    catch (Exception e) {
                        sizeX = -1;
                        if (++attempts > 100) break;
                        continue;
                    }
                    // An area whose tile check is above 4 is rejected and another random spot is
                    // tried, up to about 100 attempts.
                    if (tileValue > 4) {
                        sizeX = -1;
                    }
                    if (++attempts > 100) break;
                }
            }
            if (sizeX != -1) {
                Npc.spawn(monsterType, tileX, tileY, sizeX, sizeY, false);
            }
        }
        // The player view offset is set from the first NPC's region after the stage is loaded.
        gameMap.tileX = firstNpc.regionX;
        gameMap.tileY = firstNpc.regionY;
    }
	public static Menu popupMenu = null;
	public static Image image = null;
	public static int mapId = 0;
	public static int zoneIndex = 0;
	public static int areaLevel = 0;
	public static int currentIndex = 0;

	static boolean isPaused = false;

	/** 当前出战怪物在 party 中的位置 */
	public static int activeSlot = 0;

	private String playSkill21Animation(Monster enemy, boolean enemyCasts, int power) {
		// Damage per hit is power / 3 + 1, and it lands three times (frames 18, 19, 20); with
		// power 30, each hit is 11, for 33 in total.
		int damage = power / 3 + 1;
		Monster own = party[activeIndex];
		Sprite sprite = new Sprite("skill21", "skill20");
		sprite.setAnimation(1, true);
		// The sprite faces the side being hit: 1 when the enemy casts, -1 otherwise.
		if (!enemyCasts) {
			sprite.setAnimation(-1, true);
		}

		int shakeStep;
		if (enemyCasts) {
			shakeStep = -5;
		} else {
			shakeStep = 5;
		}

		for (int frame = 0; frame < 5; ++frame) {
			Engine.markTime();
			drawBattleScene(enemy);
			drawCombatFrame(enemy, 68, 120, 176, 120);
			engine.redraw();
			shakeOffset += shakeStep;
			Engine.waitFrame();
		}

		for (int frame = 0; frame < 14; ++frame) {
			Engine.markTime();
			drawBattleScene(enemy);
			drawCombatFrame(enemy, 68, 120, 176, 120);
			sprite.draw(Engine.graphics, screenWidth >> 1, 155);
			engine.redraw();
			sprite.nextFrame();
			Engine.waitFrame();
		}

		for (int frame = 0; frame < 10; ++frame) {
			Engine.markTime();
			drawBattleScene(enemy);
			drawCombatFrame(enemy, 68, 120, 176, 120);
			sprite.draw(Engine.graphics, screenWidth >> 1, 155);
			engine.redraw();
			shakeOffset -= shakeStep;
			Engine.waitFrame();
		}

		// 受击方的后退距离，每帧回落 1
		int leftRecoil = 0;
		int rightRecoil = 0;

		// Starting at 15 gives 9 frames, 15 to 23, with the hits on frames 18 to 20 in the middle.
		for (int frame = 15; frame < 24; ++frame) {
			Engine.markTime();
			if (leftRecoil > 0) {
				leftRecoil--;
			}
			if (rightRecoil > 0) {
				rightRecoil--;
			}

			engine.renderFrame(0);
			drawBattleScene(enemy);
			drawCombatFrame(enemy, 68 - leftRecoil, 120, rightRecoil + 176, 120);
			Effect.updateAndDraw(Engine.graphics);
			// When the enemy casts, the party monster on the left loses HP and its number appears
			// near x = 43; otherwise the enemy on the right is hit, with its number near x = 201.
			if (frame == 18 && enemyCasts) {
				own.currentHp -= damage;
				clampVitals(enemy);
				Effect.spawn(-damage, 43, 120, -3, -3, 11);
				// The recoil kicks of 10, then 4, then 2 shrink one pixel per frame, so the target
				// is pushed back hard and then eases back into place.
				leftRecoil += 10;
			} else if (frame == 18 && !enemyCasts) {
				enemy.currentHp -= damage;
				clampVitals(enemy);
				Effect.spawn(-damage, 201, 120, 3, -3, 11);
				rightRecoil += 10;
			} else if (frame == 19 && enemyCasts) {
				own.currentHp -= damage;
				clampVitals(enemy);
				Effect.spawn(-damage, 43, 115, -3, -3, 11);
				leftRecoil += 4;
			} else if (frame == 19 && !enemyCasts) {
				enemy.currentHp -= damage;
				clampVitals(enemy);
				Effect.spawn(-damage, 201, 115, 3, -3, 11);
				rightRecoil += 4;
			} else if (frame == 20 && enemyCasts) {
				own.currentHp -= damage;
				clampVitals(enemy);
				Effect.spawn(-damage, 43, 110, -3, -3, 11);
				leftRecoil += 2;
			} else if (frame == 20 && !enemyCasts) {
				enemy.currentHp -= damage;
				clampVitals(enemy);
				Effect.spawn(-damage, 201, 110, 3, -3, 11);
				rightRecoil += 2;
			}

			sprite.draw(Engine.graphics, screenWidth >> 1, 155);
			if (frame == 18) {
				// On the first hit, the whole frame is drawn 4 pixels lower, as a single jolt.
				engine.setOffset(0, 4);
			} else {
				engine.redraw();
			}

			sprite.nextFrame();
			Engine.waitFrame();
		}

		playMoveAnimation(own, enemy);
		sprite.release();
		settle();
		return "";
	}

	private void chooseJob(Monster monster) {
		redraw();
		promptChoice(-2, "为新怪物选择一个职业，不同职业会有不同的成长，并且都有隐藏技能哦！");
		menu.setItemCount(4);

		for (int i = 0; i < 4; ++i) {
			menu.setLabel(i, Monster.jobNames[i], i);
		}

		// The menu repeats until a job is picked; a negative result, meaning no choice, only shows
		// a reminder. isPaused is true only while the menu is open.
		int choice;
		do {
			isPaused = true;
			choice = dialog.showMenu(menu);
			isPaused = false;
			if (choice < 0) {
				redraw();
				promptChoice(-1, "您没有选择职业！");
			} else {
				monster.element = (byte) choice;
			}
		} while (choice < 0);

	}

	public static final boolean loadGame() {
		try {
			RecordStore store = RecordStore.open("SHXJ_1", true);
			// With no records the message is shown and false is returned without touching any
			// state, so the cover comes back.
			if (store.getRecordCount() < 1) {
				promptChoice(-1, "没有任何进度可以读取。");
				return false;
			}

			byte[] header = new byte[69];
			store.readRecord(1, header, 0);
			// Header layout: bytes 0–3 gold, 4 alignment, 5 mapId, 6–9 passed to setSpawnPosition,
			// 10–22 the 13 flags, 24–68 the 45 item counts.
			gold = packBytesToInt(header[0], header[1], header[2], header[3]);
			alignment = header[4];
			mapId = header[5];
			setSpawnPosition(header[6], header[7], header[8], header[9]);

			for (int i = 0; i < 13; ++i) {
				if (header[i + 10] == 0) {
					dirtyFlags[i] = false;
				} else {
					dirtyFlags[i] = true;
				}
			}

			for (int i = 0; i < 45; ++i) {
				// Masking with 255 reads each count as 0–255 instead of a signed byte, so a stored
				// 0xC8 becomes 200 rather than -56.
				itemCounts[i] = (short) (header[i + 24] & 255);
			}

			// 每只怪物占 37 字节
			byte[] partyData = new byte[111];
			store.readRecord(2, partyData, 0);
			int partyCount = 0;

			// An existing monster is disposed before its slot is refilled, so a load on top of a
			// running game replaces every slot, empty ones included.
			for (int i = 0; i < 3; ++i) {
				if (party[i] != null) {
					party[i].releaseResources();
					party[i] = null;
				}

				Monster monster;
				if (partyData[i * 37 + 0] > 0) {
					++partyCount;
					monster = new Monster(partyData[i * 37 + 1], partyData[i * 37 + 0], true);
					monster.element = partyData[i * 37 + 2];
					// Only four jobs exist (chooseJob offers indices 0–3), so any larger stored
					// value is lowered to the last job.
					if (monster.element > 3) {
						monster.element = 3;
					}

					monster.colorVariant = partyData[i * 37 + 3];
					monster.maxHp = packBytesToInt(partyData[i * 37 + 4], partyData[i * 37 + 5], partyData[i * 37 + 6], partyData[i * 37 + 7]);
					monster.magic = packBytesToInt(partyData[i * 37 + 8], partyData[i * 37 + 9], partyData[i * 37 + 10], partyData[i * 37 + 11]);
					monster.attack = packBytesToInt(partyData[i * 37 + 12], partyData[i * 37 + 13], partyData[i * 37 + 14], partyData[i * 37 + 15]);
					// Speed and defense use only two bytes each; the two high bytes are forced to
					// zero.
					monster.speed = (short) packBytesToInt((byte) 0, (byte) 0, partyData[i * 37 + 16], partyData[i * 37 + 17]);
					monster.defense = packBytesToInt((byte) 0, (byte) 0, partyData[i * 37 + 18], partyData[i * 37 + 19]);
					monster.currentHp = packBytesToInt(partyData[i * 37 + 20], partyData[i * 37 + 21], partyData[i * 37 + 22], partyData[i * 37 + 23]);
					monster.magicSnapshot = packBytesToInt(partyData[i * 37 + 24], partyData[i * 37 + 25], partyData[i * 37 + 26], partyData[i * 37 + 27]);
					monster.experience = packBytesToInt(partyData[i * 37 + 28], partyData[i * 37 + 29], partyData[i * 37 + 30], partyData[i * 37 + 31]);
					monster.skillIds[0] = partyData[i * 37 + 32];
					monster.skillIds[1] = partyData[i * 37 + 33];
					monster.skillIds[2] = partyData[i * 37 + 34];
					monster.skillIds[3] = partyData[i * 37 + 35];
					monster.happiness = partyData[i * 37 + 36];
					// Party members never load knocked out; a current HP of 0 or less becomes 1.
					// Storage monsters are not adjusted this way.
					if (monster.currentHp <= 0) {
						monster.currentHp = 1;
					}
				} else {
					monster = null;
				}

				party[i] = monster;
			}

			byte[] storageData = new byte[740];
			store.readRecord(3, storageData, 0);
			int storageCount = 0;

			for (int i = 0; i < 20; ++i) {
				if (storage[i] != null) {
					storage[i].releaseResources();
					storage[i] = null;
				}

				Monster monster;
				if (storageData[i * 37 + 0] > 0) {
					++storageCount;
					monster = new Monster(storageData[i * 37 + 1], storageData[i * 37 + 0], true);
					monster.element = storageData[i * 37 + 2];
					if (monster.element > 3) {
						monster.element = 3;
					}

					monster.colorVariant = storageData[i * 37 + 3];
					monster.maxHp = packBytesToInt(storageData[i * 37 + 4], storageData[i * 37 + 5], storageData[i * 37 + 6], storageData[i * 37 + 7]);
					monster.magic = packBytesToInt(storageData[i * 37 + 8], storageData[i * 37 + 9], storageData[i * 37 + 10], storageData[i * 37 + 11]);
					monster.attack = packBytesToInt(storageData[i * 37 + 12], storageData[i * 37 + 13], storageData[i * 37 + 14], storageData[i * 37 + 15]);
					monster.speed = (short) packBytesToInt((byte) 0, (byte) 0, storageData[i * 37 + 16], storageData[i * 37 + 17]);
					monster.defense = packBytesToInt((byte) 0, (byte) 0, storageData[i * 37 + 18], storageData[i * 37 + 19]);
					monster.currentHp = packBytesToInt(storageData[i * 37 + 20], storageData[i * 37 + 21], storageData[i * 37 + 22], storageData[i * 37 + 23]);
					monster.magicSnapshot = packBytesToInt(storageData[i * 37 + 24], storageData[i * 37 + 25], storageData[i * 37 + 26], storageData[i * 37 + 27]);
					monster.experience = packBytesToInt(storageData[i * 37 + 28], storageData[i * 37 + 29], storageData[i * 37 + 30], storageData[i * 37 + 31]);
					monster.skillIds[0] = storageData[i * 37 + 32];
					monster.skillIds[1] = storageData[i * 37 + 33];
					monster.skillIds[2] = storageData[i * 37 + 34];
					monster.skillIds[3] = storageData[i * 37 + 35];
					monster.happiness = storageData[i * 37 + 36];
				} else {
					monster = null;
				}

				storage[i] = monster;
			}

			byte[] nameData = new byte[276];
			store.readRecord(4, nameData, 0);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(nameData));

			// Names are read back in slot order, party first and then storage, and only for slots
			// that hold a monster, so they must be written in that same order and with the same
			// skipping.
			for (int i = 0; i < 3; ++i) {
				if (party[i] != null) {
					party[i].name = in.readUTF();
				}
			}

			for (int i = 0; i < 20; ++i) {
				if (storage[i] != null) {
					storage[i].name = in.readUTF();
				}
			}

			byte[] stateData = new byte[13];
			store.readRecord(5, stateData, 0);
			savedPosition[0] = stateData[0];
			savedPosition[1] = stateData[1];
			savedPosition[2] = stateData[2];
			savedPosition[3] = stateData[3];
			returnPosition[0] = stateData[4];
			returnPosition[1] = stateData[5];
			returnPosition[2] = stateData[6];
			returnPosition[3] = stateData[7];
			returnPosition[4] = stateData[8];
			areaLevel = stateData[9];
			activeIndex = stateData[10];
			// A slot outside 0–2 would index past the party array, so it falls back to 0.
			if (activeIndex < 0 || activeIndex > 2) {
				activeIndex = 0;
			}

			currentIndex = stateData[11];
			zoneIndex = stateData[12];
			if (currentIndex < 0) {
				currentIndex = 0;
			}

			store.close();
			if (partyCount > 0) {
				// This loop only ends because partyCount > 0 guarantees a slot that is not null;
				// after the range check above, it moves to the next occupied slot, wrapping from 2
				// back to 0.
				while (party[activeIndex] == null) {
					activeIndex = ++activeIndex % 3;
				}
			} else {
				// When the party is empty, the game can only continue from storage; with no
				// monster anywhere it returns false, which is the only false result.
				if (storageCount <= 0) {
					promptChoice(-1, "你没有任何怪物！请从新开始游戏");
					return false;
				}

				activeIndex = 0;

				// The first stored monster leads the party; the others stay in storage.
				for (int i = 0; i < 20; ++i) {
					if (storage[i] != null) {
						party[activeIndex] = storage[i];
						storage[i] = null;
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		settle();
		loadExtraData();
		return true;
	}

	private String playSkill23Animation(Monster enemy, boolean enemyCasts, int power) {
		// Damage per hit is power / 10 + 1, landing on frames 18 to 24 and 28 to 30, ten hits in
		// all; with power 30, each hit is 4, for 40 in total.
		int damage = power / 10 + 1;
		Monster own = party[activeIndex];
		Sprite sprite = new Sprite("skill23");
		sprite.setAnimation(1, true);
		if (!enemyCasts) {
			sprite.setAnimation(-1, true);
		}

		int shakeStep;
		if (enemyCasts) {
			shakeStep = -5;
		} else {
			shakeStep = 5;
		}

		for (int frame = 0; frame < 5; ++frame) {
			Engine.markTime();
			drawBattleScene(enemy);
			drawCombatFrame(enemy, 68, 120, 176, 120);
			engine.redraw();
			shakeOffset += shakeStep;
			Engine.waitFrame();
		}

		for (int frame = 0; frame < 5; ++frame) {
			Engine.markTime();
			drawBattleScene(enemy);
			drawCombatFrame(enemy, 68, 120, 176, 120);
			sprite.draw(Engine.graphics, screenWidth >> 1, 155);
			engine.redraw();
			sprite.nextFrame();
			Engine.waitFrame();
		}

		for (int frame = 0; frame < 10; ++frame) {
			Engine.markTime();
			drawBattleScene(enemy);
			drawCombatFrame(enemy, 68, 120, 176, 120);
			sprite.draw(Engine.graphics, screenWidth >> 1, 155);
			engine.redraw();
			shakeOffset -= shakeStep;
			Engine.waitFrame();
		}

		// 受击方的后退距离，每帧回落 1
		int leftRecoil = 0;
		int rightRecoil = 0;

		// The frames run from 5 to 35, so the sprite keeps animating for a while after the last
		// hit on frame 30.
		for (int frame = 5; frame < 36; ++frame) {
			Engine.markTime();
			if (leftRecoil > 0) {
				leftRecoil--;
			}
			if (rightRecoil > 0) {
				rightRecoil--;
			}

			engine.renderFrame(0);
			drawBattleScene(enemy);
			drawCombatFrame(enemy, 68 - leftRecoil, 120, 176 - rightRecoil, 120);
			Effect.updateAndDraw(Engine.graphics);
			if (frame == 18 && enemyCasts) {
				own.currentHp -= damage;
				clampVitals(enemy);
				Effect.spawn(-damage, 43, 120, -3, -3, 11);
				leftRecoil += 4;
			} else if (frame == 18 && !enemyCasts) {
				enemy.currentHp -= damage;
				clampVitals(enemy);
				Effect.spawn(-damage, 201, 120, 3, -3, 11);
				rightRecoil += 4;
			} else if (frame == 19 && enemyCasts) {
				own.currentHp -= damage;
				clampVitals(enemy);
				Effect.spawn(-damage, 43, 115, -3, -3, 11);
				// Adding and then subtracting recoil on alternate hits makes the target shudder
				// rather than slide steadily back.
				leftRecoil -= 2;
			} else if (frame == 19 && !enemyCasts) {
				enemy.currentHp -= damage;
				clampVitals(enemy);
				Effect.spawn(-damage, 201, 115, 3, -3, 11);
				rightRecoil -= 2;
			} else if (frame == 20 && enemyCasts) {
				own.currentHp -= damage;
				clampVitals(enemy);
				Effect.spawn(-damage, 43, 110, -3, -3, 11);
				leftRecoil += 4;
			} else if (frame == 20 && !enemyCasts) {
				enemy.currentHp -= damage;
				clampVitals(enemy);
				Effect.spawn(-damage, 201, 110, 3, -3, 11);
				rightRecoil += 4;
			} else if (frame == 21 && enemyCasts) {
				own.currentHp -= damage;
				clampVitals(enemy);
				Effect.spawn(-damage, 43, 110, -3, -3, 11);
				leftRecoil -= 2;
			} else if (frame == 21 && !enemyCasts) {
				enemy.currentHp -= damage;
				clampVitals(enemy);
				Effect.spawn(-damage, 201, 110, 3, -3, 11);
				rightRecoil -= 2;
			} else if (frame == 22 && enemyCasts) {
				own.currentHp -= damage;
				clampVitals(enemy);
				Effect.spawn(-damage, 43, 110, -3, -3, 11);
				leftRecoil += 4;
			} else if (frame == 22 && !enemyCasts) {
				enemy.currentHp -= damage;
				clampVitals(enemy);
				Effect.spawn(-damage, 201, 110, 3, -3, 11);
				rightRecoil += 4;
			} else if (frame == 23 && enemyCasts) {
				own.currentHp -= damage;
				clampVitals(enemy);
				Effect.spawn(-damage, 43, 110, -3, -3, 11);
				leftRecoil -= 2;
			} else if (frame == 23 && !enemyCasts) {
				enemy.currentHp -= damage;
				clampVitals(enemy);
				Effect.spawn(-damage, 201, 110, 3, -3, 11);
				rightRecoil -= 2;
			} else if (frame == 24 && enemyCasts) {
				own.currentHp -= damage;
				clampVitals(enemy);
				Effect.spawn(-damage, 43, 110, -3, -3, 11);
				leftRecoil += 4;
			} else if (frame == 24 && !enemyCasts) {
				enemy.currentHp -= damage;
				clampVitals(enemy);
				Effect.spawn(-damage, 201, 110, 3, -3, 11);
				rightRecoil += 4;
			} else if (frame == 28 && enemyCasts) {
				own.currentHp -= damage;
				clampVitals(enemy);
				Effect.spawn(-damage, 43, 110, -3, -3, 11);
				leftRecoil -= 2;
			} else if (frame == 28 && !enemyCasts) {
				enemy.currentHp -= damage;
				clampVitals(enemy);
				Effect.spawn(-damage, 201, 110, 3, -3, 11);
				rightRecoil -= 2;
			} else if (frame == 29 && enemyCasts) {
				own.currentHp -= damage;
				clampVitals(enemy);
				Effect.spawn(-damage, 43, 110, -3, -3, 11);
				leftRecoil += 6;
			} else if (frame == 29 && !enemyCasts) {
				enemy.currentHp -= damage;
				clampVitals(enemy);
				Effect.spawn(-damage, 201, 110, 3, -3, 11);
				rightRecoil += 6;
			} else if (frame == 30 && enemyCasts) {
				own.currentHp -= damage;
				clampVitals(enemy);
				Effect.spawn(-damage, 43, 110, -3, -3, 11);
				leftRecoil += 3;
			} else if (frame == 30 && !enemyCasts) {
				enemy.currentHp -= damage;
				clampVitals(enemy);
				Effect.spawn(-damage, 201, 110, 3, -3, 11);
				rightRecoil += 3;
			}

			sprite.draw(Engine.graphics, screenWidth >> 1, 155);
			// 命中期间上下抖动画面
			if (frame >= 15 && frame <= 24) {
				// Even and odd frames shift in opposite directions, so the screen shakes around
				// its resting position: by 1 pixel for the first group of hits and by 2 pixels for
				// the closing group.
				if (frame % 2 == 0) {
					engine.setOffset(0, -1);
				} else {
					engine.setOffset(0, 1);
				}
			} else if (frame >= 28 && frame <= 30) {
				if (frame % 2 == 0) {
					engine.setOffset(0, -2);
				} else {
					engine.setOffset(0, 2);
				}
			} else {
				engine.redraw();
			}

			sprite.nextFrame();
			Engine.waitFrame();
		}

		playMoveAnimation(own, enemy);
		sprite.release();
		return "";
	}

	public static final void loadExtraData() {
		try {
			RecordStore store = RecordStore.open("SHXJ_1_TJ3", true);
			byte[] bonusData = new byte[1];
			// Without a record, the first 50 bytes of saveBuffer are cleared and bonus keeps its
			// current value; any exception is dropped silently.
			if (store.getRecordCount() < 1) {
				for (int i = 0; i < 50; ++i) {
					saveBuffer[i] = 0;
				}
			} else {
				store.readRecord(1, saveBuffer, 0);
				store.readRecord(2, bonusData, 0);
				bonus = bonusData[0];
			}
		} catch (Exception e) {
		}

	}
    public static boolean showEdgeArrows = false;
    public static boolean showHints = false;

    /**
     * Damage per hit is power / 7 + 1, so it is never below 1 for power 0 to 6; power 20 gives 3.
     * Seven hits land in the last phase, so the loser of the exchange takes 7 * hitDamage, 21 in
     * that example.
     */
    private String playSkillAttack(Monster enemy, boolean heroIsHit, int power) {
        int hitDamage = power / 7 + 1;
        Monster hero = party[activeIndex];
        Sprite sprite = new Sprite("skill23");
        sprite.setAnimation(2, true);
        // The hero-hit and enemy-hit cases use opposite actions, 2 and -2, so the effect plays
        // toward the side being struck.
        if (!heroIsHit) {
            sprite.setAnimation(-2, true);
        }
        int shakeStep;
        if (heroIsHit) {
            shakeStep = -5;
        } else {
            shakeStep = 5;
        }
        // The shake happens in three phases: 5 frames of pushing shakeOffset, then 5 frames of
        // sprite playback, then 10 frames of pulling it back, 25 past its start;
        // playMoveAnimation at the end slides it back to the centre.
        for (int frame = 0; frame < 5; frame++) {
            Engine.markTime();
            drawBattleScene(enemy);
            drawCombatFrame(enemy, 68, 120, 176, 120);
            engine.redraw();
            shakeOffset += shakeStep;
            Engine.waitFrame();
        }
        for (int frame = 0; frame < 5; frame++) {
            Engine.markTime();
            drawBattleScene(enemy);
            drawCombatFrame(enemy, 68, 120, 176, 120);
            sprite.draw(Engine.graphics, screenWidth >> 1, 155);
            engine.redraw();
            sprite.nextFrame();
            Engine.waitFrame();
        }
        for (int frame = 0; frame < 10; frame++) {
            Engine.markTime();
            drawBattleScene(enemy);
            drawCombatFrame(enemy, 68, 120, 176, 120);
            sprite.draw(Engine.graphics, screenWidth >> 1, 155);
            engine.redraw();
            shakeOffset -= shakeStep;
            Engine.waitFrame();
        }
        // stepDir flips sign every tick, so the buffer offset swings back and forth and the screen
        // jitters. Its size rises to 2, 3 and then 4 as the hits land.
        int stepDir = 1;
        int tick = 5;
        // tick runs from 5 to 29, which is 25 passes. Hits land at ticks 18 to 22, 27 and 28, and
        // heroIsHit picks whose HP drops and on which side the number appears.
        while (tick < 30) {
            Engine.markTime();
            engine.renderFrame(0);
            drawBattleScene(enemy);
            drawCombatFrame(enemy, 68, 120, 176, 120);
            Effect.updateAndDraw(Engine.graphics);
            // Each hit calls clampVitals before adding its number, and the number's y moves up
            // from 120 to 110 over the first three hits.
            if (tick == 18 && heroIsHit) {
                hero.currentHp -= hitDamage;
                clampVitals(enemy);
                Effect.spawn(-hitDamage, 43, 120, -3, -3, 11);
            } else if (tick == 18 && !heroIsHit) {
                enemy.currentHp -= hitDamage;
                clampVitals(enemy);
                Effect.spawn(-hitDamage, 201, 120, 3, -3, 11);
            } else if (tick == 19 && heroIsHit) {
                hero.currentHp -= hitDamage;
                clampVitals(enemy);
                Effect.spawn(-hitDamage, 43, 115, -3, -3, 11);
            } else if (tick == 19 && !heroIsHit) {
                enemy.currentHp -= hitDamage;
                clampVitals(enemy);
                Effect.spawn(-hitDamage, 201, 115, 3, -3, 11);
            } else if (tick == 20 && heroIsHit) {
                hero.currentHp -= hitDamage;
                clampVitals(enemy);
                Effect.spawn(-hitDamage, 43, 110, -3, -3, 11);
            } else if (tick == 20 && !heroIsHit) {
                enemy.currentHp -= hitDamage;
                clampVitals(enemy);
                Effect.spawn(-hitDamage, 201, 110, 3, -3, 11);
            } else if (tick == 21 && heroIsHit) {
                hero.currentHp -= hitDamage;
                clampVitals(enemy);
                Effect.spawn(-hitDamage, 43, 110, -3, -3, 11);
            } else if (tick == 21 && !heroIsHit) {
                enemy.currentHp -= hitDamage;
                clampVitals(enemy);
                Effect.spawn(-hitDamage, 201, 110, 3, -3, 11);
            } else if (tick == 22 && heroIsHit) {
                hero.currentHp -= hitDamage;
                clampVitals(enemy);
                Effect.spawn(-hitDamage, 43, 110, -3, -3, 11);
            } else if (tick == 22 && !heroIsHit) {
                enemy.currentHp -= hitDamage;
                clampVitals(enemy);
                Effect.spawn(-hitDamage, 201, 110, 3, -3, 11);
            } else if (tick == 27 && heroIsHit) {
                hero.currentHp -= hitDamage;
                clampVitals(enemy);
                Effect.spawn(-hitDamage, 43, 110, -3, -3, 11);
            } else if (tick == 27 && !heroIsHit) {
                enemy.currentHp -= hitDamage;
                clampVitals(enemy);
                Effect.spawn(-hitDamage, 201, 110, 3, -3, 11);
            } else if (tick == 28 && heroIsHit) {
                hero.currentHp -= hitDamage;
                clampVitals(enemy);
                Effect.spawn(-hitDamage, 43, 110, -3, -3, 11);
            } else if (tick == 28 && !heroIsHit) {
                enemy.currentHp -= hitDamage;
                clampVitals(enemy);
                Effect.spawn(-hitDamage, 201, 110, 3, -3, 11);
            }
            sprite.draw(Engine.graphics, screenWidth >> 1, 155);
            if (tick == 18) {
                stepDir = 2;
            }
            if (tick == 22) {
                stepDir = 3;
            }
            if (tick == 28) {
                stepDir = 4;
            }
            if (tick == 30) {
                stepDir = 2;
            }
            if (tick == 33) {
                stepDir = 1;
            }
            engine.setOffset(0, stepDir);
            sprite.nextFrame();
            Engine.waitFrame();
            tick++;
            stepDir = -stepDir;
        }
        // The move animation and the sprite release come only after every hit has been applied,
        // and settle follows last.
        playMoveAnimation(hero, enemy);
        sprite.release();
        settle();
        return "";
    }

    public static final void saveProgress() {
        // Any exception is swallowed, so a failed save leaves no trace and does not stop the
        // caller.
        try {
            // Only an empty store gets the two seed writes; after that, the same two records, 1
            // and 2, are rewritten every time.
            RecordStore store = RecordStore.open("SHXJ_1_TJ3", true);
            byte[] flagBytes = new byte[1];
            if (store.getRecordCount() == 0) {
                store.addRecord(saveBuffer, 0, 1);
                store.addRecord(flagBytes, 0, 1);
            }
            // bonus is stored as one byte, so only its low 8 bits are saved.
            flagBytes[0] = (byte) bonus;
            store.writeRecord(1, saveBuffer, 0, saveBuffer.length);
            store.writeRecord(2, flagBytes, 0, flagBytes.length);
        } catch (Exception ex) {
        }
    }

    /**
     * This collects garbage and then yields for about 100 ms, so heavy asset work does not overlap
     * the next scene.
     */
    public static final void settle() {
        System.gc();
        long deadline = System.currentTimeMillis() + 100;
        while (System.currentTimeMillis() < deadline) {
            Thread.yield();
        }
    }

    private void playStory() {
        Engine.updateKeyEdges();
        int[] pixels = new int[screenWidth * screenHeight];
        engine.renderFrame(0);
        Sprite sprite = new Sprite("cg");
        sprite.setAnimation(0, true);
        String[] introLines = {"\u8fd9\u662f\u4e00\u4e2a\u602a\u7269\u7684\u4e16\u754c\uff0c", "\u52a8\u8361\u7740\uff0c\u7b49\u5f85\u6551\u4e16\u4e3b", "\u7684\u5230\u6765\u3002"};
        String[] introLines2 = {"\u5524\u9b54\u5e08\uff0c\u4f9d\u9760\u9ed1\u9b54\u6cd5", "\u6765\u5974\u5f79\u4e16\u754c\u4e0a\u7684\u602a\u517d\uff0c", "\u8fbe\u6210\u81ea\u5df1\u90aa\u6076\u7684\u76ee\u7684\u3002"};
        String[] introLines3 = {"\u662f\u65f6\u5019\u4e86\uff0c\u9192\u6765\u5427\u4e0a", "\u53e4\u7684\u4e94\u4f4d\u9b54\u541b\uff0c\u4e0e\u6211", "\u4eec\u7b7e\u5b9a\u5951\u7ea6\uff0c\u5524\u9b54\u5e08", "\u8981\u8fdb\u884c\u65b0\u7684\u5723\u6218\u3002"};
        Engine.graphics.setFont(bannerFont);
        short startY = screenHeight;
        // Shift binds looser than minus, so this is (21 - fontHeight) >> 1. It centres text in a
        // 21 px row; a 12 px font gives 4.
        int lineOffset = 21 - bannerFont.getLineHeight() >> 1;
        int textY = startY;
        int scrollX = 0;
        int frame = 0;
        // Every scene checks the skip key, so one press skips all remaining scenes and fades, and
        // the code goes straight to cleanup.
        while (frame < 80 && !Engine.isAnyKeyPressed()) {
            Engine.markTime();
            Engine.updateKeyEdges();
            Engine.graphics.setClip(0, 0, screenWidth, screenHeight);
            Engine.graphics.setColor(0);
            Engine.graphics.fillRect(0, 0, screenWidth, screenHeight);
            Engine.graphics.setColor(16777215);
            // The two bars slide in from opposite sides by 20 px a frame. scrollX is capped at
            // screenWidth, so they stop fully shown and the later scenes reuse the final value.
            Engine.graphics.drawRect(screenWidth - scrollX, 19, screenWidth, 0);
            Engine.graphics.drawRect(scrollX - screenWidth, 276, screenWidth, 0);
            scrollX += 20;
            if (scrollX > screenWidth) {
                scrollX = screenWidth;
            }
            sprite.draw(Engine.graphics, screenWidth >> 1, 200);
            Engine.graphics.setClip(0, screenHeight - 43, screenWidth, 43);
            textY -= 1;
            // The text scrolls up 1 px a frame until its last line sits 2 px above the bottom.
            // Three 20 px lines stop at screenHeight - 62.
            if (textY < screenHeight - introLines.length * 20 - 2) {
                textY = screenHeight - introLines.length * 20 - 2;
            }
            for (int line = 0; line < introLines.length; line++) {
                Engine.graphics.drawString(introLines[line], screenWidth >> 1, textY + lineOffset + (line * 20), 17);
            }
            sprite.nextFrame();
            engine.redraw();
            Engine.waitFrame();
            frame++;
        }
        if (!Engine.isAnyKeyPressed()) {
            frame = 0;
            while (frame < 6) {
                Engine.markTime();
                Engine.graphics.setClip(0, 0, screenWidth, screenHeight);
                Engine.graphics.setColor(0);
                Engine.graphics.fillRect(0, 0, screenWidth, screenHeight);
                Engine.graphics.setColor(16777215);
                Engine.graphics.drawRect(screenWidth - scrollX, 19, screenWidth, 0);
                Engine.graphics.drawRect(scrollX - screenWidth, 276, screenWidth, 0);
                sprite.draw(Engine.graphics, screenWidth >> 1, 200);
                Engine.graphics.setClip(0, screenHeight - 43, screenWidth, 43);
                for (int line = 0; line < introLines.length; line++) {
                    Engine.graphics.drawString(introLines[line], screenWidth >> 1, textY + lineOffset + (line * 20), 17);
                }
                Engine.graphics.setClip(0, 0, screenWidth, screenHeight);
                sprite.nextFrame();
                for (int line = 0; line < pixels.length; line++) {
                    // The top byte runs 0, 51, 102, 153, 204, 255 over the six frames, fading to
                    // black over about 1.2 s at 200 ms a frame.
                    pixels[line] = ((frame * 51) << 24) | 0;
                }
                Effects.drawPixelBlock(Engine.graphics, pixels, 0, screenWidth, 0, 0, screenWidth, screenHeight);
                engine.redraw();
                Engine.delayFrame(200);
                frame++;
            }
        }
        sprite.setAnimation(1, true);
        short textY2 = screenHeight;
        if (!Engine.isAnyKeyPressed()) {
            frame = 0;
            while (frame < 6) {
                Engine.markTime();
                Engine.graphics.setClip(0, 0, screenWidth, screenHeight);
                Engine.graphics.setColor(0);
                Engine.graphics.fillRect(0, 0, screenWidth, screenHeight);
                Engine.graphics.setColor(16777215);
                Engine.graphics.drawRect(screenWidth - scrollX, 19, screenWidth, 0);
                Engine.graphics.drawRect(scrollX - screenWidth, 276, screenWidth, 0);
                sprite.draw(Engine.graphics, screenWidth >> 1, 200);
                sprite.nextFrame();
                for (int line = 0; line < pixels.length; line++) {
                    // This is the same ramp reversed, 255 down to 0, so the next action fades in
                    // from black.
                    pixels[line] = ((255 - (frame * 51)) << 24) | 0;
                }
                Effects.drawPixelBlock(Engine.graphics, pixels, 0, screenWidth, 0, 0, screenWidth, screenHeight);
                engine.redraw();
                Engine.delayFrame(200);
                frame++;
            }
        }
        int textY3 = textY2;
        int frame2 = 0;
        while (frame2 < 100 && !Engine.isAnyKeyPressed()) {
            Engine.markTime();
            Engine.updateKeyEdges();
            Engine.graphics.setClip(0, 0, screenWidth, screenHeight);
            Engine.graphics.setColor(0);
            Engine.graphics.fillRect(0, 0, screenWidth, screenHeight);
            Engine.graphics.setColor(16777215);
            Engine.graphics.drawRect(screenWidth - scrollX, 19, screenWidth, 0);
            Engine.graphics.drawRect(scrollX - screenWidth, 276, screenWidth, 0);
            sprite.draw(Engine.graphics, screenWidth >> 1, 200);
            Engine.graphics.setClip(0, screenHeight - 43, screenWidth, 43);
            textY3 -= 1;
            if (textY3 < screenHeight - introLines2.length * 20 - 2) {
                textY3 = screenHeight - introLines2.length * 20 - 2;
            }
            for (int line = 0; line < introLines2.length; line++) {
                Engine.graphics.drawString(introLines2[line], screenWidth >> 1, textY3 + lineOffset + (line * 20), 17);
            }
            Engine.graphics.setClip(0, 0, screenWidth, screenHeight);
            sprite.nextFrame();
            engine.redraw();
            Engine.waitFrame();
            frame2++;
        }
        Engine.graphics.setClip(0, 0, screenWidth, screenHeight);
        if (!Engine.isAnyKeyPressed()) {
            frame2 = 0;
            Engine.graphics.setClip(0, 0, screenWidth, screenHeight);
            Engine.graphics.setColor(0);
            Engine.graphics.fillRect(0, 0, screenWidth, screenHeight);
            Engine.graphics.setColor(16777215);
            Engine.graphics.drawRect(screenWidth - scrollX, 19, screenWidth, 0);
            Engine.graphics.drawRect(scrollX - screenWidth, 276, screenWidth, 0);
            sprite.draw(Engine.graphics, screenWidth >> 1, 200);
            sprite.nextFrame();
            while (frame2 < 6) {
                Engine.markTime();
                for (int line = 0; line < pixels.length; line++) {
                    // The low 24 bits are all set here, so this fade goes to white instead of
                    // black.
                    pixels[line] = ((frame2 * 51) << 24) | 0xffffff;
                }
                Effects.drawPixelBlock(Engine.graphics, pixels, 0, screenWidth, 0, 0, screenWidth, screenHeight);
                engine.redraw();
                Engine.delayFrame(200);
                frame2++;
            }
        }
        sprite.setAnimation(2, true);
        int textY4 = screenHeight;
        if (!Engine.isAnyKeyPressed()) {
            frame2 = 0;
            while (frame2 < 6) {
                Engine.markTime();
                Engine.graphics.setClip(0, 0, screenWidth, screenHeight);
                Engine.graphics.setColor(0);
                Engine.graphics.fillRect(0, 0, screenWidth, screenHeight);
                // The sprite rises 20 px a frame, from y 248 to 148, which is where the next loop
                // draws it.
                sprite.draw(Engine.graphics, screenWidth >> 1, 248 - (frame2 * 20));
                Engine.graphics.setColor(0);
                Engine.graphics.fillRect(0, screenHeight - 43, screenWidth, 43);
                Engine.graphics.setColor(16777215);
                Engine.graphics.drawRect(screenWidth - scrollX, 19, screenWidth, 0);
                Engine.graphics.drawRect(scrollX - screenWidth, 276, screenWidth, 0);
                for (int line2 = 0; line2 < pixels.length; line2++) {
                    pixels[line2] = ((255 - (frame2 * 51)) << 24) | 0xffffff;
                }
                Effects.drawPixelBlock(Engine.graphics, pixels, 0, screenWidth, 0, 0, screenWidth, screenHeight);
                engine.redraw();
                Engine.delayFrame(200);
                frame2++;
            }
        }
        int frame3 = 0;
        // With the double step, the 200 limit gives 100 passes. textY4 only starts moving at
        // frame3 36, so the text waits 18 passes.
        while (frame3 < 200 && !Engine.isAnyKeyPressed()) {
            Engine.markTime();
            Engine.updateKeyEdges();
            Engine.graphics.setClip(0, 0, screenWidth, screenHeight);
            Engine.graphics.setColor(0);
            Engine.graphics.fillRect(0, 0, screenWidth, screenHeight);
            sprite.draw(Engine.graphics, screenWidth >> 1, 148);
            Engine.graphics.setColor(16777215);
            Engine.graphics.drawRect(screenWidth - scrollX, 19, screenWidth, 0);
            Engine.graphics.drawRect(scrollX - screenWidth, 276, screenWidth, 0);
            Engine.graphics.setClip(0, screenHeight - 43, screenWidth, 43);
            if (frame3 >= 36) {
                textY4 -= 1;
            }
            // Four lines stop at screenHeight - 82.
            if (textY4 < screenHeight - introLines3.length * 20 - 2) {
                textY4 = screenHeight - introLines3.length * 20 - 2;
            }
            for (int line2 = 0; line2 < introLines3.length; line2++) {
                Engine.graphics.drawString(introLines3[line2], screenWidth >> 1, textY4 + lineOffset + (line2 * 20), 17);
            }
            Engine.graphics.setClip(0, 0, screenWidth, screenHeight);
            sprite.nextFrame();
            frame3++;
            engine.redraw();
            Engine.waitFrame();
            // the counter steps twice per pass
            frame3++;
        }
        // The sprite is pinned to the last frame of its action, so the fade-out shows a still
        // image.
        sprite.setFrame(sprite.data.entryTable[sprite.animation].length - 1);
        if (!Engine.isAnyKeyPressed()) {
            frame3 = 0;
            while (frame3 < 6) {
                Engine.markTime();
                Engine.graphics.setClip(0, 0, screenWidth, screenHeight);
                Engine.graphics.setColor(0);
                Engine.graphics.fillRect(0, 0, screenWidth, screenHeight);
                sprite.draw(Engine.graphics, screenWidth >> 1, 148);
                Engine.graphics.setColor(16777215);
                Engine.graphics.drawRect(screenWidth - scrollX, 19, screenWidth, 0);
                Engine.graphics.drawRect(scrollX - screenWidth, 276, screenWidth, 0);
                Engine.graphics.setClip(0, screenHeight - 43, screenWidth, 43);
                for (int line = 0; line < introLines3.length; line++) {
                    Engine.graphics.drawString(introLines3[line], screenWidth >> 1, textY4 + lineOffset + (line * 20), 17);
                }
                Engine.graphics.setClip(0, 0, screenWidth, screenHeight);
                for (int line = 0; line < pixels.length; line++) {
                    pixels[line] = ((frame3 * 51) << 24) | 0;
                }
                Effects.drawPixelBlock(Engine.graphics, pixels, 0, screenWidth, 0, 0, screenWidth, screenHeight);
                engine.redraw();
                Engine.delayFrame(200);
                frame3++;
            }
        }
        Engine.graphics.setClip(0, 0, screenWidth, screenHeight);
        sprite.release();
        settle();
        try {
            // The cover is preloaded here. showCoverMenu loads it only when this is still null.
            coverImageBackup = Image.loadImage("/cover.png");
        } catch (Exception ex) {
        }
    }

    private void showSplashLogo() {
        try {
            Image splashLogo = Image.loadImage("/splogo");
            Engine.graphics.setColor(16777215);
            Engine.graphics.fillRect(0, 0, screenWidth, screenHeight);
            Engine.graphics.drawImage(splashLogo, screenWidth >> 1, screenHeight >> 1, 3);
            engine.redraw();
            System.gc();
            Engine.updateKeyEdges();
            // Each logo stays up for 1500 ms or until back, skip or select is pressed. The key
            // state is refreshed before and after each wait, so a press on the first logo does not
            // also end the second.
            long endTime = System.currentTimeMillis() + 1500;
            while (true) {
                if (Engine.isCancelPressed()) {
                    break;
                } else if (Engine.isAnyKeyPressed()) {
                    break;
                } else if (Engine.isConfirmPressed()) {
                    break;
                } else if (System.currentTimeMillis() >= endTime) {
                    break;
                } else {
                    Engine.updateKeyEdges();
                    Thread.yield();
                }
            }
            Engine.updateKeyEdges();
            Image logoImage = Image.loadImage("/logo");
            Engine.graphics.setColor(16777215);
            Engine.graphics.fillRect(0, 0, screenWidth, screenHeight);
            Engine.graphics.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, 3);
            engine.redraw();
            System.gc();
            Engine.updateKeyEdges();
            long endTime2 = System.currentTimeMillis() + 1500;
            while (true) {
                if (Engine.isCancelPressed()) {
                    break;
                } else if (Engine.isAnyKeyPressed()) {
                    break;
                } else if (Engine.isConfirmPressed()) {
                    break;
                } else if (System.currentTimeMillis() >= endTime2) {
                    break;
                } else {
                    Engine.updateKeyEdges();
                    Thread.yield();
                }
            }
            Engine.updateKeyEdges();
        } catch (Exception ex) {
        }
    }

    private int showCoverMenu() {
        Engine.graphics.setFont(bannerFont);
        // If loading fails, -1 is returned and no entry is chosen.
        int result = -1;
        try {
            if (coverImageBackup == null) {
                coverImageBackup = Image.loadImage("/cover.png");
            }
            Image versionImage = Image.loadImage("/v.png");
            Sprite sprite = new Sprite("cc");
            Engine.updateKeyEdges();
            int selected = 0;
            while (!Engine.isConfirmPressed()) {
                Engine.markTime();
                Engine.updateKeyEdges();
                Engine.graphics.drawImage(coverImageBackup, 0, 0, 0);
                Engine.graphics.drawImage(versionImage, screenWidth - 2, 2, 24);
                if (Engine.isUpPressed() || Engine.isLeftPressed()) {
                    selected -= 1;
                }
                if (Engine.isDownPressed() || Engine.isRightPressed()) {
                    selected += 1;
                }
                // The selection wraps across the six entries, 0 to 5, in both directions.
                if (selected < 0) {
                    selected = 5;
                }
                if (selected > 5) {
                    selected = 0;
                }
                sprite.setAnimation(selected, true);
                // On select, the chosen action plays to its end before the loop exits.
                if (Engine.isConfirmPressed()) {
                    sprite.nextFrame();
                    while (!sprite.isFinished()) {
                        Engine.markTime();
                        sprite.draw(Engine.graphics, screenWidth >> 1, 315);
                        sprite.nextFrame();
                        engine.redraw();
                        Engine.waitFrame();
                    }
                    break;
                } else {
                    sprite.draw(Engine.graphics, screenWidth >> 1, 315);
                    engine.redraw();
                    Engine.waitFrame();
                }
            }
            result = selected;
            sprite.release();
            // The cover is dropped after use, so a later call reloads it.
            coverImageBackup = null;
        } catch (Exception ex) {
        }
        settle();
        return result;
    }

    private void resetForNewGame() {
        alignment = -100;
        lastAction = 0;
        dungeonDepth = 0;
        // -1 means no map yet, and restoreSavedPosition later sets it from currentIndex.
        mapId = -1;
        activeIndex = 0;
        gold = 30000;
        for (int i = 0; i < 20; i++) {
            storage[i] = null;
        }
        for (int i = 0; i < 3; i++) {
            party[i] = null;
        }
        for (int i = 0; i < itemCounts.length; i++) {
            itemCounts[i] = 0;
        }
        // itemCounts needs at least 32 entries and dirtyFlags at least one, or these writes throw.
        itemCounts[31] = 30;
        for (int i = 0; i < dirtyFlags.length; i++) {
            dirtyFlags[i] = false;
        }
        dirtyFlags[0] = true;
    }

    private void showHelpScreen() {
        Menu textMenu = new Menu(22, 70, 196, 180, 16750848, 16777215, 0, 0, 0, false);
        dialog.showDialog(textMenu, "方向键：行走、选择|5键：对话、调查|左软键：菜单|右软键：确定|3键：使用物品|7键：当前任务|9键：地图|战斗中用方向键选择指令。");
    }

    private void showIntroTextOne() {
        String text = readClassString("/t", 1);
        Menu textMenu = new Menu(22, 70, 196, 180, 16750848, 16777215, 0, 0, 0, false);
        dialog.showDialog(textMenu, text);
    }

    private void showIntroTextZero() {
        String text = readClassString("/t", 0);
        Menu textMenu = new Menu(22, 70, 196, 180, 16750848, 16777215, 0, 0, 0, false);
        dialog.showDialog(textMenu, text);
    }

    private void drawMap() {
        gameMap.renderCurrentView(Engine.graphics);
        drawEdgeMarkers();
        Npc.renderAll(Engine.graphics);
    }

    private void redraw() {
        drawMap();
        drawStatusBars();
    }

    private void drawEdgeMarkers() {
        if (showEdgeArrows) {
            // Tiles 0 to 7 are checked along each edge, each with its neighbour just outside the
            // map. An arrow shows only where both are passable, spaced 30 px apart.
            for (int tile = 0; tile < 8; tile++) {
                if (gameMap.canMoveTo(tile, 0) && gameMap.canMoveTo(tile, -1)) {
                    arrowImages[0].draw(Engine.graphics, tile * 30, 55);
                }
                if (gameMap.canMoveTo(tile, 7) && gameMap.canMoveTo(tile, 8)) {
                    arrowImages[1].draw(Engine.graphics, tile * 30, displayWidth + 25);
                }
                if (gameMap.canMoveTo(0, tile) && gameMap.canMoveTo(-1, tile)) {
                    arrowImages[2].draw(Engine.graphics, 0, (tile * 30) + 25 + 30);
                }
                if (gameMap.canMoveTo(7, tile) && gameMap.canMoveTo(8, tile)) {
                    arrowImages[3].draw(Engine.graphics, canvasWidth - 30, (tile * 30) + 25 + 30);
                }
            }
            // The arrows advance one frame per call only while they are shown, so they pause while
            // hidden.
            arrowImages[0].nextFrame();
            arrowImages[1].nextFrame();
            arrowImages[2].nextFrame();
            arrowImages[3].nextFrame();
        }
    }

    private void restoreSavedPosition() {
        mapId = currentIndex;
        dirty = true;
        // Both arrays need at least four bytes.
        spawnPosition[0] = savedPosition[0];
        spawnPosition[1] = savedPosition[1];
        spawnPosition[2] = savedPosition[2];
        spawnPosition[3] = savedPosition[3];
    }

    /**
     * After a teleport stone has set dungeonDepth, shows that chapter's text once and returns
     * true, so that the turn sends the hero home.
     */
    private boolean checkGameOver() {
        boolean over = dungeonDepth != 0;
        showLevelText();
        dungeonDepth = 0;
        return over;
    }

    private void showLevelText() {
        if (dungeonDepth != 0) {
            settle();
            playTransition(true);
            String text = null;
            // Only depths 160 and 260 have text. Any other nonzero depth still runs the intro and
            // opens the dialog with null text.
            if (dungeonDepth == 160) {
                text = readClassString("/t", 2);
            } else if (dungeonDepth == 260) {
                text = readClassString("/t", 3);
            }
            engine.renderFrame(0);
            Menu textMenu = new Menu(22, 70, 196, 180, 16750848, 16777215, 0, 0, 0, false);
            dialog.showDialog(textMenu, text);
        }
    }

    public final int pickOpponent(int index, boolean hard) {
        promptChoice(-1, "\u51c6\u5907\u597d\u8fdb\u884c\u6311\u6218\u4e86\u5417\uff1f");
        menu.setItemCount(2);
        menu.setLabel(0, "\u51c6\u5907\u597d\u4e86");
        menu.setLabel(1, "\u8fd8\u6ca1\u6709");
        int result = -1;
        // Choosing anything other than entry 0 returns -1 without a fight.
        if (dialog.showMenu(menu) == 0) {
            byte typeIndex;
            byte colorVariant;
            if (hard) {
                // index must be within range of the chosen table pair; the type and variant tables
                // are read at the same position.
                typeIndex = Monster.hardTypes[index];
                colorVariant = Monster.hardVariants[index];
            } else {
                typeIndex = Monster.normalTypes[index];
                colorVariant = Monster.normalVariants[index];
            }
            Monster opponent = new Monster(colorVariant, typeIndex, true);
            // The opponent starts the fight at full HP, which is double its normal maximum.
            opponent.maxHp *= 2;
            opponent.currentHp = opponent.maxHp;
            // The flag is set only for this fight. An exception from runBattle would leave it set.
            scriptedBattle = true;
            // The result is 1 when runBattle returns true and 2 otherwise.
            result = runBattle(opponent) ? 1 : 2;
            scriptedBattle = false;
        }
        return result;
    }

    public final void setMoveRequest(byte direction, Npc npc) {
        // All four requests are cleared first, so codes outside 0 to 3 leave the npc with no
        // direction.
        npc.requestUp = false;
        npc.requestDown = false;
        npc.requestLeft = false;
        npc.requestRight = false;
        if (direction == 0) {
            npc.requestUp = true;
        } else if (direction == 1) {
            npc.requestDown = true;
        } else if (direction == 2) {
            npc.requestLeft = true;
        } else if (direction == 3) {
            npc.requestRight = true;
        }
    }
	public static Monster map = null;
	
	
	/**
	 * Each stage number picks a fixed list of spawns. Stages 7 and 13 share one setup, as do 11
	 * and 17. Any stage number without a case spawns nothing and does not throw.
	 */
	public final void placeStage(int stage) {
		// -1 means "no stage". The switch has no default branch, so -1 would also fall through
		// doing nothing. The early return just makes that explicit.
		if(stage==-1) return;
		switch (stage) {
			// Argument order follows the random branch below: first a kind code, then the map
			// column, the map row, two cell indices from 0 to 7 inside that map square, then a
			// direction and a flag. Every fixed call here passes false as the flag.
			case 0:
			// Spawns happen in the order listed. If anything later depends on spawn order,
			// reordering these lines changes it.
			Npc.spawnWithDirection(51, 0, 0, 2, 5, 0, false);
			Npc.spawnWithDirection(51, 0, 0, 6, 5, 0, false);
			
			Npc.spawnWithDirection(51, 0, 0, 1, 7, 3, false);
			Npc.spawnWithDirection(51, 0, 1, 1, 2, 3, false);
			Npc.spawnWithDirection(51, 0, 1, 1, 6, 1, false);
			
			Npc.spawnWithDirection(51, 0, 1, 6, 1, 3, false);
			
			Npc.spawnWithDirection(51, 1, 0, 1, 4, 2, false);
			Npc.spawnWithDirection(51, 1, 0, 5, 4, 3, false);
			Npc.spawnWithDirection(51, 1, 0, 1, 1, 2, false);
			Npc.spawnWithDirection(51, 1, 0, 5, 1, 3, false);
			
			Npc.spawnWithDirection(52, 1, 1, 3, 6, 1, false);
			
			Npc.spawnWithDirection(52, 1, 1, 6, 6, 0, false);
				break;
				
			// This stage places every NPC with the same kind code, except the last two, which use
			// a different code. Each block fills one map square, and some layouts repeat across
			// squares with only the map column and row changed.
			case 6:
			Npc.spawnWithDirection(51, 2, 3, 1, 6, 0, false);			
			// Directions in the fixed lists reach 4. The random branch below only produces 0 to 2.
			Npc.spawnWithDirection(51, 2, 3, 6, 3, 4, false);
			Npc.spawnWithDirection(51, 2, 3, 2, 2, 2, false);

			Npc.spawnWithDirection(51, 3, 3, 2, 1, 2, false);
			Npc.spawnWithDirection(51, 3, 3, 6, 4, 3, false);
			Npc.spawnWithDirection(51, 3, 3, 5, 2, 1, false);
			Npc.spawnWithDirection(51, 3, 3, 3, 5, 0, false);
			
			Npc.spawnWithDirection(51, 7, 3, 1, 1, 1, false);
			Npc.spawnWithDirection(51, 7, 3, 6, 3, 0, false);
			Npc.spawnWithDirection(51, 7, 3, 1, 6, 3, false);
			Npc.spawnWithDirection(51, 7, 3, 4, 3, 4, false);
			Npc.spawnWithDirection(51, 7, 2, 2, 3, 2, false);
			Npc.spawnWithDirection(51, 7, 2, 4, 3, 1, false);
			Npc.spawnWithDirection(51, 7, 2, 6, 5, 1, false);
			Npc.spawnWithDirection(51, 7, 2, 1, 3, 0, false);
			
			Npc.spawnWithDirection(51, 2, 2, 1, 3, 0, false);
			Npc.spawnWithDirection(51, 2, 2, 6, 3, 1, false);
			Npc.spawnWithDirection(51, 2, 2, 3, 7, 0, false);
			
			Npc.spawnWithDirection(51, 2, 2, 7, 7, 2, false);
			
			Npc.spawnWithDirection(51, 6, 1, 1, 7, 3, false);
			Npc.spawnWithDirection(51, 6, 1, 2, 2, 2, false);
			Npc.spawnWithDirection(51, 6, 1, 6, 5, 1, false);

			Npc.spawnWithDirection(51, 2, 4, 1, 6, 0, false);
			Npc.spawnWithDirection(51, 2, 4, 3, 2, 3, false);
			Npc.spawnWithDirection(51, 2, 4, 0, 5, 4, false);
			Npc.spawnWithDirection(51, 2, 4, 4, 5, 1, false);

			Npc.spawnWithDirection(51, 6, 4, 4, 4, 2, false);
			Npc.spawnWithDirection(51, 6, 4, 5, 1, 0, false);
			Npc.spawnWithDirection(51, 6, 4, 1, 3, 4, false);
			Npc.spawnWithDirection(51, 6, 4, 7, 2, 0, false);
			
			Npc.spawnWithDirection(51, 1, 3, 3, 3, 1, false);
			Npc.spawnWithDirection(51, 1, 3, 7, 4, 2, false);
			Npc.spawnWithDirection(51, 1, 3, 1, 6, 0, false);
			Npc.spawnWithDirection(51, 1, 3, 0, 3, 4, false);
		
			Npc.spawnWithDirection(51, 10, 3, 1, 6, 1, false);
		
			Npc.spawnWithDirection(51, 10, 3, 5, 4, 2, false);

			Npc.spawnWithDirection(51, 5, 2, 6, 6, 3, false);
			Npc.spawnWithDirection(51, 5, 2, 2, 4, 0, false);
			Npc.spawnWithDirection(51, 5, 2, 4, 5, 0, false);
			
			Npc.spawnWithDirection(51, 0, 3, 6, 2, 3, false);
			Npc.spawnWithDirection(51, 0, 3, 4, 3, 4, false);
			Npc.spawnWithDirection(51, 0, 3, 2, 6, 1, false);
			
			Npc.spawnWithDirection(51, 4, 3, 3, 3, 1, false);
			Npc.spawnWithDirection(51, 4, 3, 7, 4, 2, false);
			Npc.spawnWithDirection(51, 4, 3, 1, 6, 0, false);
			Npc.spawnWithDirection(51, 4, 3, 0, 3, 4, false);

			Npc.spawnWithDirection(51, 9, 3, 3, 3, 1, false);
			Npc.spawnWithDirection(51, 9, 3, 7, 4, 2, false);
			Npc.spawnWithDirection(51, 9, 3, 1, 6, 0, false);
			Npc.spawnWithDirection(51, 9, 3, 0, 3, 4, false);
			
			Npc.spawnWithDirection(51, 3, 2, 1, 3, 0, false);
			Npc.spawnWithDirection(51, 3, 2, 6, 3, 1, false);
			Npc.spawnWithDirection(51, 3, 2, 3, 7, 0, false);
			
			Npc.spawnWithDirection(51, 3, 2, 7, 7, 2, false);
			
			Npc.spawnWithDirection(51, 6, 2, 1, 6, 0, false);
			Npc.spawnWithDirection(51, 6, 2, 6, 3, 4, false);			
			Npc.spawnWithDirection(51, 6, 2, 2, 2, 2, false);
						
			Npc.spawnWithDirection(51, 3, 4, 1, 6, 0, false);			
			Npc.spawnWithDirection(51, 3, 4, 3, 2, 3, false);
			Npc.spawnWithDirection(51, 3, 4, 0, 5, 4, false);
			Npc.spawnWithDirection(51, 3, 4, 4, 5, 1, false);
			
			Npc.spawnWithDirection(51, 5, 1, 1, 3, 0, false);
			Npc.spawnWithDirection(51, 5, 1, 6, 3, 1, false);
			Npc.spawnWithDirection(51, 5, 1, 3, 7, 0, false);		
			
			Npc.spawnWithDirection(51, 5, 1, 7, 7, 2, false);		
			
			Npc.spawnWithDirection(51, 5, 3, 2, 1, 2, false);
			Npc.spawnWithDirection(51, 5, 3, 6, 4, 3, false);
			Npc.spawnWithDirection(51, 5, 3, 5, 2, 1, false);
			Npc.spawnWithDirection(51, 5, 3, 3, 5, 0, false);
			
			Npc.spawnWithDirection(51, 5, 4, 1, 6, 0, false);			
			Npc.spawnWithDirection(51, 5, 4, 3, 2, 3, false);
			Npc.spawnWithDirection(51, 5, 4, 0, 5, 4, false);
			Npc.spawnWithDirection(51, 5, 4, 4, 5, 1, false);
			
			Npc.spawnWithDirection(51, 8, 1, 1, 3, 0, false);
			Npc.spawnWithDirection(51, 8, 1, 6, 3, 1, false);
			Npc.spawnWithDirection(51, 8, 1, 3, 7, 0, false);
			
			Npc.spawnWithDirection(51, 8, 1, 7, 7, 2, false);

			Npc.spawnWithDirection(51, 8, 2, 6, 6, 3, false);
			Npc.spawnWithDirection(51, 8, 2, 2, 4, 0, false);
			Npc.spawnWithDirection(51, 8, 2, 4, 5, 0, false);

			Npc.spawnWithDirection(51, 6, 3, 2, 1, 2, false);
			Npc.spawnWithDirection(51, 6, 3, 6, 4, 3, false);
			Npc.spawnWithDirection(51, 6, 3, 5, 2, 1, false);
			Npc.spawnWithDirection(51, 6, 3, 3, 5, 0, false);
			
			Npc.spawnWithDirection(51, 8, 4, 1, 6, 0, false);
			Npc.spawnWithDirection(51, 8, 4, 3, 2, 3, false);
			Npc.spawnWithDirection(51, 8, 4, 0, 5, 4, false);
			Npc.spawnWithDirection(51, 8, 4, 5, 6, 1, false);
			Npc.spawnWithDirection(51, 7, 1, 1, 7, 3, false);
			Npc.spawnWithDirection(51, 7, 1, 2, 2, 2, false);
			Npc.spawnWithDirection(51, 7, 1, 6, 5, 1, false);

			Npc.spawnWithDirection(51, 7, 4, 4, 4, 2, false);
			Npc.spawnWithDirection(51, 7, 4, 5, 1, 0, false);
			Npc.spawnWithDirection(51, 7, 4, 1, 3, 4, false);
			Npc.spawnWithDirection(51, 7, 4, 7, 2, 0, false);			
			
			Npc.spawnWithDirection(51, 8, 3, 2, 1, 2, false);
			Npc.spawnWithDirection(51, 8, 3, 6, 4, 3, false);
			Npc.spawnWithDirection(51, 8, 3, 5, 2, 1, false);
			Npc.spawnWithDirection(51, 8, 3, 3, 5, 0, false);
			// These last two use a different kind code from the rest of this stage and sit in the
			// same map square as the spawns above.
			Npc.spawnWithDirection(52, 10, 3, 2, 1, 1, false);
			Npc.spawnWithDirection(52, 10, 3, 4, 1, 0, false);
			break;

			// Stages 7 and 13 share a random layout instead of a fixed list, so each call can
			// produce a different set of spawns.
			case 7:
			case 13:
			// Randomly spawn on tiles of types 3-5 and 11-14
			for(int i = 0; i < gameMap.mapHeight; i++)for(int j=0; j<gameMap.mapWidth; j++) 
							 for(int ky=0; ky<8; ky++) for(int kx=0; kx<8; kx++)	{
								 // getTile is called with column first, then row, then the two
								 // cell indices. Swapping i and j here would read a different
								 // square, or go out of range if the map is not square.
								 int tile = gameMap.getCellValue(j, i, ky, kx);
								 // Both ranges are inclusive: 3 to 5 and 11 to 14. && binds
								 // tighter than ||, so this reads as (3..5) or (11..14) without
								 // extra parentheses.
								 if( tile >= 3 && tile <= 5 || tile >= 11 && tile <= 14) {

									// A fresh roll is made for every matching tile. It both
									// decides whether to spawn and picks the direction.
									int whichDir = Engine.randomInt(0,99);
									// Only rolls above 90 spawn, so most matching tiles stay
									// empty. Because the same roll is reused, the direction comes
									// from 91 to 99 modulo 3. For example 91 gives 1, 92 gives 2,
									// and 93 gives 0, so each direction 0 to 2 comes up about
									// equally.
									if(whichDir > 90)	
										Npc.spawnWithDirection(125, j, i, ky, kx, whichDir%3, false);
									
								 }
							 }
							
			
			// The random branch has its own break. Without it, control would fall into stage 8 and
			// add its fixed list on top.
			break;
			
			// Stage 8 uses one kind code for every spawn and spreads across map columns 0 to 5 and
			// rows 0 to 4.
			case 8:
			Npc.spawnWithDirection(54, 0, 1, 1, 7, 0, false);
			Npc.spawnWithDirection(54, 0, 1, 7, 2, 1, false);
			
			Npc.spawnWithDirection(54, 0, 0, 0, 1, 0, false);
			Npc.spawnWithDirection(54, 0, 0, 1, 1, 2, false);
			Npc.spawnWithDirection(54, 0, 0, 7, 6, 1, false);
			
			Npc.spawnWithDirection(54, 1, 0, 0, 7, 3, false);
			Npc.spawnWithDirection(54, 1, 0, 4, 7, 3, false);
			Npc.spawnWithDirection(54, 1, 0, 0, 0, 2, false);
			Npc.spawnWithDirection(54, 1, 0, 7, 2, 1, false);
			
			Npc.spawnWithDirection(54, 2, 0, 6, 1, 3, false);
			Npc.spawnWithDirection(54, 2, 0, 6, 2, 2, false);
			Npc.spawnWithDirection(54, 2, 0, 0, 7, 1, false); 

			Npc.spawnWithDirection(54, 2, 1, 0, 7, 2, false);
			Npc.spawnWithDirection(54, 2, 1, 1, 0, 1, false);  
			Npc.spawnWithDirection(54, 2, 1, 6, 7, 0, false); 
			Npc.spawnWithDirection(54, 2, 1, 6, 1, 0, false); 

			Npc.spawnWithDirection(54, 2, 2, 1, 1, 1, false);
			Npc.spawnWithDirection(54, 2, 2, 2, 3, 0, false);
			Npc.spawnWithDirection(54, 2, 2, 2, 5, 2, false);
			Npc.spawnWithDirection(54, 2, 2, 7, 4, 1, false);
			Npc.spawnWithDirection(54, 2, 2, 5, 6, 0, false);
			Npc.spawnWithDirection(54, 2, 2, 7, 0, 3, false);
			
			Npc.spawnWithDirection(54, 3, 1, 5, 2, 1, false);
			Npc.spawnWithDirection(54, 3, 1, 7, 2, 2, false);
			Npc.spawnWithDirection(54, 3, 1, 1, 1, 0, false);
			
			Npc.spawnWithDirection(54, 3, 2, 6, 2, 1, false);
			Npc.spawnWithDirection(54, 3, 2, 6, 0, 3, false);
			
			
			Npc.spawnWithDirection(54, 3, 3, 5, 7, 0, false);
			Npc.spawnWithDirection(54, 3, 3, 6, 3, 1, false);
			Npc.spawnWithDirection(54, 3, 3, 0, 6, 2, false);
			Npc.spawnWithDirection(54, 3, 3, 7, 1, 3, false);

			Npc.spawnWithDirection(54, 2, 3, 5, 7, 0, false);
			Npc.spawnWithDirection(54, 2, 3, 4, 7, 1, false);

			Npc.spawnWithDirection(54, 4, 3, 1, 6, 0, false);
			Npc.spawnWithDirection(54, 4, 3, 0, 4, 2, false);
			Npc.spawnWithDirection(54, 4, 3, 5, 6, 1, false);
			Npc.spawnWithDirection(54, 4, 3, 6, 3, 0, false);
			
			Npc.spawnWithDirection(54, 5, 3, 0, 1, 3, false);
			Npc.spawnWithDirection(54, 5, 3, 7, 1, 3, false);
			
			Npc.spawnWithDirection(54, 5, 4, 0, 6, 1, false);
			
			
			Npc.spawnWithDirection(54, 4, 1, 6, 1, 2, false);
			Npc.spawnWithDirection(54, 4, 1, 7, 2, 0, false);
			Npc.spawnWithDirection(54, 4, 1, 2, 1, 0, false);
			Npc.spawnWithDirection(54, 4, 1, 1, 1, 1, false);
			Npc.spawnWithDirection(54, 4, 1, 2, 0, 0, false);
			
			Npc.spawnWithDirection(54, 4, 2, 5, 1, 3, false);
			Npc.spawnWithDirection(54, 4, 2, 6, 1, 2, false);
			Npc.spawnWithDirection(54, 4, 2, 5, 0, 3, false);
			Npc.spawnWithDirection(54, 4, 2, 2, 7, 0, false);
			Npc.spawnWithDirection(54, 4, 2, 3, 7, 3, false);
			
			
			Npc.spawnWithDirection(54, 3, 0, 1, 1, 3, false);
			Npc.spawnWithDirection(54, 3, 0, 0, 2, 1, false);
			Npc.spawnWithDirection(54, 3, 0, 0, 7, 2, false);
			Npc.spawnWithDirection(54, 4, 0, 1, 0, 3, false);
			Npc.spawnWithDirection(54, 4, 0, 7, 3, 0, false);

			Npc.spawnWithDirection(54, 4, 0, 7, 7, 1, false);
			Npc.spawnWithDirection(54, 4, 0, 0, 7, 0, false);
			
			Npc.spawnWithDirection(54, 5, 0, 6, 1, 2, false);
			Npc.spawnWithDirection(54, 5, 0, 5, 0, 1, false);
			Npc.spawnWithDirection(54, 5, 0, 0, 7, 0, false);
	

			break;
			
			// Stage 9 is a small fixed set in map columns 1 and 2 and rows 0 and 1, all with the
			// same kind code.
			case 9:
			Npc.spawnWithDirection(51, 1, 0, 1, 1, 1, false);
			Npc.spawnWithDirection(51, 1, 0, 7, 1, 0, false);
			Npc.spawnWithDirection(51, 1, 1, 2, 6, 1, false);
			Npc.spawnWithDirection(51, 1, 1, 7, 6, 0, false);
			Npc.spawnWithDirection(51, 1, 1, 2, 1, 3, false);
			Npc.spawnWithDirection(51, 1, 1, 7, 1, 1, false);

			Npc.spawnWithDirection(51, 2, 1, 0, 6, 0, false);
			Npc.spawnWithDirection(51, 2, 1, 6, 6, 1, false);
			Npc.spawnWithDirection(51, 2, 1, 0, 1, 0, false);
			Npc.spawnWithDirection(51, 2, 1, 6, 1, 3, false);


			Npc.spawnWithDirection(51, 2, 0, 1, 1, 3, false);
			Npc.spawnWithDirection(51, 2, 0, 6, 1, 1, false);
			Npc.spawnWithDirection(51, 2, 0, 6, 6, 0, false);
			Npc.spawnWithDirection(51, 2, 0, 1, 6, 1, false);
						
			break;

			// Stages 11 and 17 share this list. A change here affects both.
			case 11:
			case 17:
			// These three share one cell and differ only in direction, so three NPCs are placed on
			// the same spot.
			Npc.spawnWithDirection(53, 0, 3, 7, 6, 0, false);
			Npc.spawnWithDirection(53, 0, 3, 7, 6, 1, false);
			Npc.spawnWithDirection(53, 0, 3, 7, 6, 2, false);

			Npc.spawnWithDirection(53, 0, 1, 6, 7, 1, false);
			Npc.spawnWithDirection(53, 0, 1, 7, 7, 2, false);
			Npc.spawnWithDirection(53, 0, 1, 6, 2, 0, false);
			Npc.spawnWithDirection(53, 0, 1, 0, 2, 0, false);

			Npc.spawnWithDirection(53, 1, 0, 6, 7, 1, false);
			Npc.spawnWithDirection(53, 1, 0, 7, 0, 2, false);

			Npc.spawnWithDirection(53, 1, 1, 0, 5, 0, false);
			Npc.spawnWithDirection(53, 1, 1, 2, 7, 1, false);
			Npc.spawnWithDirection(53, 1, 1, 6, 6, 2, false);
			
			Npc.spawnWithDirection(53, 0, 2, 5, 1, 0, false);
			Npc.spawnWithDirection(53, 0, 2, 7, 1, 0, false);
			Npc.spawnWithDirection(53, 0, 2, 7, 5, 2, false);
			Npc.spawnWithDirection(53, 0, 2, 0, 2, 0, false);
			Npc.spawnWithDirection(53, 0, 2, 7, 7, 2, false);

			Npc.spawnWithDirection(53, 0, 0, 7, 5, 1, false);
			Npc.spawnWithDirection(53, 0, 0, 0, 2, 2, false);
			Npc.spawnWithDirection(53, 0, 0, 1, 2, 1, false);
			

			break;
			
			// Stage 12 reaches map row 7 and column 8, so it needs a map at least that large in
			// both directions.
			case 12:
			Npc.spawnWithDirection(54, 0, 4, 1, 7, 1, false);
			Npc.spawnWithDirection(54, 0, 4, 7, 2, 3, false);
			
			Npc.spawnWithDirection(54, 0, 3, 0, 1, 3, false);
			Npc.spawnWithDirection(54, 0, 3, 1, 1, 2, false);
			Npc.spawnWithDirection(54, 1, 3, 0, 7, 1, false);
			Npc.spawnWithDirection(54, 1, 3, 4, 7, 3, false);
			Npc.spawnWithDirection(54, 1, 3, 0, 0, 2, false);
			
			Npc.spawnWithDirection(54, 1, 3, 7, 2, 1, false);
			Npc.spawnWithDirection(54, 2, 3, 6, 1, 0, false);
			Npc.spawnWithDirection(54, 2, 3, 6, 2, 1, false);
			Npc.spawnWithDirection(54, 2, 3, 0, 7, 3, false);
			
			Npc.spawnWithDirection(54, 2, 4, 0, 7, 0, false);
			Npc.spawnWithDirection(54, 2, 4, 1, 0, 1, false); 
			Npc.spawnWithDirection(54, 2, 4, 6, 7, 2, false); 
			Npc.spawnWithDirection(54, 2, 4, 6, 1, 3, false);
			
			Npc.spawnWithDirection(54, 2, 5, 1, 1, 2, false);
			Npc.spawnWithDirection(54, 2, 5, 2, 3, 1, false);
			Npc.spawnWithDirection(54, 2, 5, 2, 5, 0, false);
			Npc.spawnWithDirection(54, 2, 5, 7, 4, 3, false);
			Npc.spawnWithDirection(54, 2, 5, 5, 6, 3, false);
			Npc.spawnWithDirection(54, 2, 5, 7, 0, 1, false);
			
			Npc.spawnWithDirection(54, 3, 4, 5, 2, 0, false);
			Npc.spawnWithDirection(54, 3, 4, 7, 2, 1, false);
			Npc.spawnWithDirection(54, 3, 4, 1, 1, 1, false);
			
			Npc.spawnWithDirection(54, 3, 5, 6, 2, 3, false);
			Npc.spawnWithDirection(54, 3, 5, 6, 0, 3, false);
			
			
			Npc.spawnWithDirection(54, 3, 6, 5, 7, 2, false);
			Npc.spawnWithDirection(54, 3, 6, 6, 3, 1, false);
			Npc.spawnWithDirection(54, 3, 6, 0, 6, 3, false);
			Npc.spawnWithDirection(54, 3, 6, 7, 1, 2, false);

			Npc.spawnWithDirection(54, 2, 6, 5, 7, 1, false);
			Npc.spawnWithDirection(54, 2, 6, 4, 7, 0, false);

			Npc.spawnWithDirection(54, 4, 6, 0, 1, 1, false);
			Npc.spawnWithDirection(54, 4, 6, 7, 1, 3, false);
			
			
			Npc.spawnWithDirection(54, 4, 4, 6, 1, 0, false);
			Npc.spawnWithDirection(54, 4, 4, 7, 2, 1, false);
			Npc.spawnWithDirection(54, 4, 4, 2, 1, 3, false);
			Npc.spawnWithDirection(54, 4, 4, 1, 1, 2, false);
			Npc.spawnWithDirection(54, 4, 4, 2, 0, 2, false);
			
			Npc.spawnWithDirection(54, 4, 5, 5, 1, 3, false);
			Npc.spawnWithDirection(54, 4, 5, 6, 1, 2, false);
			Npc.spawnWithDirection(54, 4, 5, 5, 0, 1, false);
			Npc.spawnWithDirection(54, 4, 5, 2, 7, 0, false);
			Npc.spawnWithDirection(54, 4, 5, 3, 7, 3, false);				
			
			Npc.spawnWithDirection(54, 3, 3, 7, 7, 3, false);
			Npc.spawnWithDirection(54, 3, 3, 3, 7, 1, false);
			Npc.spawnWithDirection(54, 3, 3, 7, 0, 2, false);			
			
			Npc.spawnWithDirection(54, 3, 0, 0, 2, 1, false);
			Npc.spawnWithDirection(54, 4, 3, 0, 7, 0, false);
			Npc.spawnWithDirection(54, 4, 3, 4, 7, 1, false);
			Npc.spawnWithDirection(54, 4, 3, 0, 0, 3, false);
			Npc.spawnWithDirection(54, 4, 3, 7, 2, 0, false);
			
			Npc.spawnWithDirection(54, 5, 3, 7, 7, 3, false);
			Npc.spawnWithDirection(54, 5, 3, 3, 7, 1, false);
			Npc.spawnWithDirection(54, 5, 3, 7, 0, 3, false);
			
			Npc.spawnWithDirection(54, 5, 0, 0, 2, 3, false);
			
			Npc.spawnWithDirection(54, 6, 3, 0, 7, 2, false);
			Npc.spawnWithDirection(54, 6, 3, 4, 7, 1, false);
			Npc.spawnWithDirection(54, 6, 3, 0, 0, 3, false);
			Npc.spawnWithDirection(54, 6, 3, 7, 2, 2, false);

			Npc.spawnWithDirection(54, 7, 3, 6, 1, 1, false);
			Npc.spawnWithDirection(54, 7, 3, 6, 2, 0, false);
			Npc.spawnWithDirection(54, 7, 3, 0, 7, 1, false);
			
			Npc.spawnWithDirection(54, 8, 3, 6, 0, 3, false);
			Npc.spawnWithDirection(54, 8, 3, 0, 2, 0, false);
			Npc.spawnWithDirection(54, 8, 3, 0, 7, 1, false);
			Npc.spawnWithDirection(54, 8, 3, 7, 7, 0, false);
		
			
			Npc.spawnWithDirection(54, 7, 4, 7, 7, 3, false);
			Npc.spawnWithDirection(54, 7, 4, 6, 0, 3, false);

			Npc.spawnWithDirection(54, 7, 4, 1, 7, 1, false);
			Npc.spawnWithDirection(54, 7, 4, 1, 1, 2, false);

			Npc.spawnWithDirection(54, 7, 5, 6, 1, 1, false);
			Npc.spawnWithDirection(54, 7, 5, 5, 3, 0, false);
			Npc.spawnWithDirection(54, 7, 5, 5, 5, 1, false);
			Npc.spawnWithDirection(54, 7, 5, 0, 4, 3, false);
			Npc.spawnWithDirection(54, 7, 5, 2, 6, 0, false);
			Npc.spawnWithDirection(54, 7, 5, 0, 0, 3, false);			
			
			Npc.spawnWithDirection(54, 6, 4, 2, 2, 1, false);
			Npc.spawnWithDirection(54, 6, 4, 0, 2, 3, false);
			Npc.spawnWithDirection(54, 6, 4, 6, 1, 3, false);
			
			Npc.spawnWithDirection(54, 6, 5, 1, 2, 2, false);
			Npc.spawnWithDirection(54, 6, 5, 1, 0, 1, false);
			
			Npc.spawnWithDirection(54, 6, 6, 2, 7, 3, false);
			Npc.spawnWithDirection(54, 6, 6, 1, 3, 2, false);
			Npc.spawnWithDirection(54, 6, 6, 7, 6, 1, false);
			Npc.spawnWithDirection(54, 6, 6, 0, 1, 0, false);
			
			Npc.spawnWithDirection(54, 5, 6, 7, 1, 1, false);
			Npc.spawnWithDirection(54, 5, 6, 0, 1, 3, false);
			Npc.spawnWithDirection(54, 5, 7, 7, 6, 1, false);
			Npc.spawnWithDirection(54, 7, 6, 2, 7, 3, false);
			Npc.spawnWithDirection(54, 7, 6, 3, 7, 0, false);
			
			break;

			// Stage 14 lists its spawns unordered across map squares. Some cells are listed more
			// than once, so a single cell can receive more than one NPC.
			case 14:
			Npc.spawnWithDirection(53, 1, 0, 0, 6, 0, false);
			Npc.spawnWithDirection(53, 1, 0, 2, 7, 1, false);
			Npc.spawnWithDirection(53, 1, 0, 2, 1, 2, false);
			Npc.spawnWithDirection(53, 0, 0, 7, 1, 1, false);
			Npc.spawnWithDirection(53, 0, 0, 5, 0, 2, false);
			Npc.spawnWithDirection(53, 4, 0, 1, 1, 0, false);
			Npc.spawnWithDirection(53, 4, 0, 1, 6, 0, false);
			Npc.spawnWithDirection(53, 4, 0, 7, 1, 1, false);
			Npc.spawnWithDirection(53, 3, 2, 5, 0, 2, false);
			Npc.spawnWithDirection(53, 3, 2, 7, 3, 0, false);
			Npc.spawnWithDirection(53, 3, 2, 1, 6, 1, false);
			Npc.spawnWithDirection(53, 3, 4, 0, 1, 0, false);
			Npc.spawnWithDirection(53, 3, 4, 1, 6, 1, false);
			Npc.spawnWithDirection(53, 3, 4, 7, 6, 2, false);
			Npc.spawnWithDirection(53, 3, 4, 7, 1, 1, false);
			Npc.spawnWithDirection(53, 3, 4, 7, 6, 2, false);
			Npc.spawnWithDirection(53, 3, 0, 7, 6, 0, false);
			Npc.spawnWithDirection(53, 3, 0, 5, 6, 0, false);
			Npc.spawnWithDirection(53, 2, 0, 0, 6, 1, false);
			Npc.spawnWithDirection(53, 4, 1, 5, 1, 1, false);
			Npc.spawnWithDirection(53, 4, 1, 5, 7, 0, false);
			Npc.spawnWithDirection(53, 4, 1, 1, 6, 1, false);
			Npc.spawnWithDirection(53, 3, 3, 6, 1, 2, false);
			Npc.spawnWithDirection(53, 3, 3, 0, 1, 1, false);
			Npc.spawnWithDirection(53, 3, 3, 1, 6, 2, false);
			Npc.spawnWithDirection(53, 3, 3, 5, 7, 0, false);
			Npc.spawnWithDirection(53, 5, 4, 5, 0, 0, false);
			Npc.spawnWithDirection(53, 0, 4, 7, 1, 1, false);
			Npc.spawnWithDirection(53, 0, 4, 5, 0, 2, false);
			Npc.spawnWithDirection(53, 0, 3, 7, 6, 1, false);
			Npc.spawnWithDirection(53, 0, 3, 5, 7, 2, false);
			Npc.spawnWithDirection(53, 0, 3, 5, 1, 1, false);
			Npc.spawnWithDirection(53, 3, 5, 0, 6, 1, false);
			Npc.spawnWithDirection(53, 1, 4, 7, 6, 2, false);
			Npc.spawnWithDirection(53, 1, 4, 5, 6, 1, false);
			Npc.spawnWithDirection(53, 4, 5, 1, 1, 2, false);
			Npc.spawnWithDirection(53, 4, 5, 1, 6, 0, false);
			Npc.spawnWithDirection(53, 5, 0, 0, 6, 0, false);
			Npc.spawnWithDirection(53, 5, 0, 2, 7, 1, false);
			Npc.spawnWithDirection(53, 5, 0, 2, 1, 2, false);
			Npc.spawnWithDirection(53, 0, 1, 7, 6, 0, false);
			Npc.spawnWithDirection(53, 0, 1, 5, 7, 1, false);
			Npc.spawnWithDirection(53, 0, 1, 5, 1, 1, false);
			Npc.spawnWithDirection(53, 1, 1, 0, 1, 2, false);
			Npc.spawnWithDirection(53, 1, 1, 1, 6, 0, false);
			Npc.spawnWithDirection(53, 1, 1, 7, 6, 0, false);
			Npc.spawnWithDirection(53, 1, 1, 7, 1, 1, false);
			Npc.spawnWithDirection(53, 1, 1, 7, 6, 1, false);
			Npc.spawnWithDirection(53, 2, 1, 1, 1, 2, false);
			Npc.spawnWithDirection(53, 2, 1, 1, 6, 0, false);
			Npc.spawnWithDirection(53, 3, 1, 5, 0, 0, false);
			Npc.spawnWithDirection(53, 5, 1, 5, 0, 1, false);
			Npc.spawnWithDirection(53, 5, 1, 7, 3, 2, false);
			Npc.spawnWithDirection(53, 5, 1, 1, 6, 0, false);
			Npc.spawnWithDirection(53, 0, 0, 7, 1, 1, false);
			Npc.spawnWithDirection(53, 0, 0, 5, 0, 0, false);
			Npc.spawnWithDirection(53, 1, 2, 1, 1, 1, false);
			Npc.spawnWithDirection(53, 1, 2, 1, 6, 2, false);
			Npc.spawnWithDirection(53, 2, 2, 0, 6, 1, false);
			Npc.spawnWithDirection(53, 2, 2, 2, 7, 2, false);
			Npc.spawnWithDirection(53, 4, 2, 5, 0, 0, false);
			Npc.spawnWithDirection(53, 5, 2, 2, 0, 0, false);
			Npc.spawnWithDirection(53, 1, 3, 1, 1, 0, false);
			Npc.spawnWithDirection(53, 1, 3, 1, 6, 1, false);
			Npc.spawnWithDirection(53, 2, 3, 0, 1, 2, false);
			Npc.spawnWithDirection(53, 2, 3, 1, 6, 1, false);
			Npc.spawnWithDirection(53, 2, 3, 7, 6, 2, false);
			Npc.spawnWithDirection(53, 2, 3, 7, 1, 0, false);
			Npc.spawnWithDirection(53, 2, 3, 7, 6, 0, false);
			// This is the last case. Stage numbers between the listed ones, such as 1 to 5, 10, 15
			// and 16, fall out of the switch with nothing spawned.
			break;			
		}

	}
    public static Menu itemInfoBox = null;
    public static Menu talkBox = null; 
    public static Menu buyDialog = null;
    public static final String[] itemDescriptions;

    /**
     * Opens a quantity picker for item idx, then confirms and applies a buy (when buying is set) or a sell. A
     * negative idx does nothing. useAlternateValue is not read here.
     */
    public final void tradeItem(int idx, boolean buying, boolean useAlternateValue) {
        if (idx >= 0) {
        int base;
        // Holdings are shown and traded as at most 99. When buying, the limit becomes 99 minus
        // what is held, so a purchase can never push the count past 99.
        if(itemCounts[idx]>99)
        base=99;
        else
        base=itemCounts[idx];
        if(buying)
        base=99-base;

        engine.renderFrame(0);
        // The confirm press that opened the picker is used up here, so the picker waits for its own.
        Engine.updateKeyEdges();
        // 每持有一个22号物品，购买价格打七折
        int priceRate = 1000;
        // Each item 22 held cuts the buy price to 70%, truncated at every step: one gives 700, two
        // give 490, three give 343 (per mille).
        for (int j = 0; j < itemCounts[22]; j++) {
            priceRate = priceRate * 700 / 1000;
        }

        int quantity = 0;
        // Runs until confirm or cancel. quantity is the chosen amount and always ends each frame
        // within 0..base.
        while (!Engine.isConfirmPressed() && !Engine.isCancelPressed()) {
            Engine.markTime();
            engine.renderFrame(0);

            Engine.graphics.setColor(2107201);
            Engine.graphics.fillRect(27, 124, 85, 69);
            uiSprite.setAnimation(9, true);
            uiSprite.draw(Engine.graphics, screenWidth >> 1, 160);
            Engine.graphics.setColor(14651727);
            Engine.graphics.drawString(itemNames[idx], 27,
            127, 0);
            Engine.graphics.setColor(16777215);
            if (buying) {
                Engine.graphics.drawString("购买", 29,
                102, 0);
            } else {
                Engine.graphics.drawString("出售", 29,
                102, 0);
            }
            int top;

            Engine.graphics.drawString((new StringBuffer(String.valueOf(quantity))).append("/").append(base).append("\u4E2A").toString(), 27, 150, 0);

            if (buying) {
                // Buy unit price is value*rate/1000. For example, value 50 with one item 22 gives
                // 35. A sale pays a tenth of value per unit.
                top = getItemValue(idx) * priceRate / 1000;
            } else {
                top = getItemValue(idx)/10;
            }
            Engine.graphics.drawString((new StringBuffer("\u603b\u8BA1")).append(top * quantity).toString(), 27, 172, 0);
            dialog.displayText(itemInfoBox, itemDescriptions[idx]);
            engine.redraw();
            if (Engine.isUpPressed() || Engine.isLeftPressed()) {
                quantity++;
            } else if (Engine.isDownPressed() || Engine.isRightPressed()) {
                quantity--;
            } else {
            // Holding key 1 or 16 keeps changing the amount every frame, on top of single presses.
            if(Engine.isKeyHeld(1))
            quantity++;
            else if(Engine.isKeyHeld(16))
            if(--quantity<0)
            quantity=0;
            }
            // Going below zero wraps to the top: 99 when buying, the held count when selling. The
            // clamp below then cuts it to base.
            if (quantity < 0) {
                if (buying) {
                    quantity = 99;
                } else {
                    quantity = itemCounts[idx];
                }
            }
            if (quantity > base) {
                quantity = base;
            }

            Engine.updateKeyEdges();
            Engine.waitFrame();
        }
        // A zero amount is treated like cancel.
        if (Engine.isConfirmPressed() && quantity > 0) {
            if (buying) {
                int costPerAmmo = getItemValue(idx);
                // The discount is applied per unit before multiplying by the amount. For example,
                // 50*700/1000 = 35, and 35*3 = 105.
                int total = costPerAmmo * priceRate / 1000 * quantity;				
                buyDialog.setChoices("买了","不买");
                if (promptChoice(-1, (new StringBuffer("\u8FD9\u4E9B\u7269\u54C1\u4E00\u5171R")).append(total).append("N\u5143\uff0c\u771F\u7684\u8981\u4E70\u5417\uff1F").toString())) {
                    // Gold is checked only after the player agrees, so refusal leaves both gold
                    // and items unchanged.
                    if (gold >= total) {
                        redraw();
                        addItem(idx, quantity, false);
                        gold -= total;
                        // If item 25 is held, there is a 30% chance the same amount is added again
                        // at no cost. Item 22 itself never gets the bonus.
                        if(itemCounts[25]>0&&idx!=22&&Engine.randomInt(0, 100)<30)
                        {
                        promptChoice(-1, "你出示了贵族勋章，商人多给了你一倍的东西。");
                        addItem(idx, quantity, false);
                        }
                    } else {
                        promptChoice(-1, "你的钱不够。");
                    }
                }
            } else {
                talkBox.setChoices("卖了","不卖");
                if (promptChoice(3, (new StringBuffer("\u5546\u4EBA"))
                .append("\u8FD9\u4E9B\u7269\u54C1\u4E00\u5171R")
                .append((getItemValue(idx) * quantity) / 10)
                .append("N\u5143\uff0c\u771F\u7684\u8981\u5356\u7ED9\u6211\u5417\uff1F").toString())) {
                    redraw();
                    // The sale total is computed on the whole amount before dividing by 10. For
                    // example, value 15 and 3 units pay 4.
                    addItem(idx, -quantity, false);
                    addGold((getItemValue(idx) * quantity) / 10, true);
                }
            }
        }
        }
    }
    /**
     * Shows a monster's stat sheet. A negative i means the monster is not in the party, and the
     * left/right party paging is disabled.
     */
    public final void showMonsterDetails(Monster monster, int i) {
        Monster monsterinst = monster;
        int maskSlot = 0; 
        try
        {
        // A failed image load is ignored. Both images are cleared again on exit to free memory.
        buttonImage=Image.loadImage("/bn.png");
        bannerImage=Image.loadImage("/zhiye.png");
        }
        catch (Exception _ex)
        {
        }
        engine.renderFrame(0);				

        // Happiness is clamped to 0..100 here because it is shown as a percentage.
        if (monsterinst.happiness < 0) {
            monsterinst.happiness = 0;
        }
        if (monsterinst.happiness > 100) {
            monsterinst.happiness = 100;
        }
        Monster tempMon;
        tempMon = monsterinst;

        while (!Engine.isCancelPressed() && !Engine.isConfirmPressed()) {
            Engine.markTime();
            Engine.updateKeyEdges();
            engine.renderFrame(0);
            if (gameMap.mapKind != 0) {
                redraw();
            }
            Engine.graphics.setColor(0x000000);
            // maskSlot selects one of the 4 skill rows (0..3) and stops at both ends.
            if (Engine.isUpPressed() && maskSlot>0) {
                maskSlot--;
            } else if (Engine.isDownPressed() && maskSlot<3) {
                maskSlot++;
            }
            Engine.graphics.setColor(0x202741);
            Engine.graphics.fillRect(8, 40, 223, 237);
            Engine.graphics.setColor(0xdfddc8);
            Engine.graphics.fillRect(13, 67, 136, 193);
            Engine.graphics.fillRect(166, 59, 53, 67);
            Engine.graphics.fillRect(158, 155, 67, 103);
            uiSprite.setAnimation(7, true);
            uiSprite.draw(Engine.graphics, screenWidth >> 1, 160);
            Engine.graphics.setColor(0x000000);
            Engine.graphics.drawImage(tempMon.sprite, 191, 92, 3);
            // The 30x10 clip shows one 10-pixel row of the banner strip, chosen by element.
            Engine.graphics.setClip(162, 135, 30, 10);
            Engine.graphics.drawImage(bannerImage, 165, 135 - tempMon.element*10, 0);
            int speed = tempMon.speed;
            // Speed is capped at 1000 and shown as a percentage. For example, 750 is drawn as 75.
            if(speed>1000)
            speed=1000;
            speed=speed*100/1000;
            drawNumber(Engine.graphics, 202, 138, speed);
            Engine.graphics.drawString(String.valueOf((new StringBuffer(String.valueOf(tempMon.name))).append("[").append(Monster.elementNames[tempMon.tier]).append("]")), 38, 51, 0);

            // The bracketed values are the type's growth figures after passive skills are applied,
            // shown next to the current attack and defense.
            int stats[]=new int[4];
            stats[0] = Monster.hpGrowth[tempMon.typeIndex];
            stats[1] = Monster.magicGrowth[tempMon.typeIndex];
            stats[2] = Monster.attackGrowth[tempMon.typeIndex];
            stats[3] = Monster.defenseGrowth[tempMon.typeIndex];
            Monster.applyPassiveSkills(tempMon, stats);
            int physicalAtk = stats[2];
            int physicalDef = stats[3];

            Engine.graphics.drawString(String.valueOf((new StringBuffer("\u7B49\u7EA7 ")).append(tempMon.level)), 18, 84, 0);
            Engine.graphics.drawString(String.valueOf((new StringBuffer("\u7ECF\u9A8C ")).append(tempMon.experience).append("/").append(tempMon.level * 8 + 1000)), 18, 104, 0);
            Engine.graphics.drawString(String.valueOf((new StringBuffer("\u6027\u522B ")).append(Monster.genderNames[tempMon.colorVariant])), 18, 124, 0);
            Engine.graphics.drawString(String.valueOf((new StringBuffer("\u4eb2\u548c ")).append(tempMon.happiness).append("%")), 18, 144, 0);
            Engine.graphics.drawString(String.valueOf((new StringBuffer("\u751F\u547D ")).append(tempMon.currentHp).append("/").append(tempMon.maxHp)), 18, 164, 0);
            Engine.graphics.drawString(String.valueOf((new StringBuffer("\u9B54\u6CD5 ")).append(tempMon.magicSnapshot).append("/").append(tempMon.magic)), 18, 184, 0);
            Engine.graphics.drawString(String.valueOf((new StringBuffer("\u653b\u51fb ")).append(tempMon.attack).append("(").append(physicalAtk).append(")")), 18, 204, 0);
            Engine.graphics.drawString(String.valueOf((new StringBuffer("\u9632\u5fa1 ")).append(tempMon.defense).append("(").append(physicalDef).append(")")), 18, 224, 0);

            for (int skillSlot = 0; skillSlot < 4; skillSlot++) {
                if (skillSlot == maskSlot) {
                    Engine.graphics.setColor(0xff0000);
                } else {
                    Engine.graphics.setColor(0x000000);
                }
                Engine.graphics.drawString(SkillTable.skills[tempMon.skillIds[skillSlot]].name, 161, skillSlot * 20 + 174, 0);
            }
            if(i>=0)
            {
                if (i > 0 && party[i - 1] != null) {
                    arrowImages[2].draw(Engine.graphics, 2, 180);
                    arrowImages[2].nextFrame();
                }
                if (i < 2 && party[i + 1] != null) {
                    arrowImages[3].draw(Engine.graphics, 206, 180);
                    arrowImages[3].nextFrame();
                }
            }
            engine.redraw();
            // Skill id 0 is treated as an empty slot and has no description.
            if (Engine.isConfirmPressed() && tempMon.skillIds[maskSlot] > 0) {
                int skillId = tempMon.skillIds[maskSlot];
                String message = (new StringBuffer(String.valueOf((new StringBuffer(String.valueOf('R')))
                .append(SkillTable.skills[skillId].name)
                .append('N').append(':').append('|').append(SkillTable.descriptions[skillId])))).toString();
                promptChoice(-1, message);
            }
            // Steps to the neighbouring party slot, but steps back when that slot is empty, so
            // tempMon is never set to null.
            if (i > 0 && Engine.isLeftPressed()) {
                i--;

                if (party[i] == null) {
                    i++;
                }
                tempMon = party[i];
            } else if (i >= 0 && i < 2 && Engine.isRightPressed()) {
                i++;

                if (party[i] == null) {
                    i--;
                }
                tempMon = party[i];
            }
            Engine.waitFrame();
        }
        buttonImage=null;
        bannerImage=null;
        System.gc();
    }

    /**
     * Plays exactly 8 transition frames with a random seed 0..3. Only then does it mark the
     * transition active.
     */
    public final void playTransition(boolean isConfirmed) {
        Engine.normalMode = false;
        Engine.transitioning = isConfirmed;
        Engine.transitionMode = Engine.randomInt(0, 4); 
        Engine.transitionStep = 0;
        while(Engine.transitionStep<8) {
            Engine.markTime();
            Engine.transitionStep++;
            engine.redraw();
            Engine.waitFrame();
        }
        Engine.normalMode = true;
    }

    /**
     * Shop list of monster ids. The price comes from monsterPrices by list position, not by monster id.
     * Negative ids are skipped.
     */
    public final void showBuyMenu(int[] stock) {
        int maxIndex = stock.length - 1; 
        int cursorPos = 0; 
        int scrollStart = 0; 

        engine.renderFrame(0);
        while(!Engine.isCancelPressed()) {
        Engine.markTime();
        Engine.updateKeyEdges();
        engine.renderFrame(0);
        Engine.graphics.setColor(2107201);
        Engine.graphics.fillRect(36, 43, 168, 186);
        Engine.graphics.setColor(14671304);
        Engine.graphics.fillRect(40, 67, 159, 134);
        Engine.graphics.setColor(16777215);
        Engine.graphics.drawString("\u540D\u79F0", 44, 46, 0);
        Engine.graphics.drawString("\u4EF7\u683C", 120, 46, 0);
        Engine.graphics.drawString((new StringBuffer("\u73B0\u91D1\uFF1A")).append(gold).toString(), 50, 207, 0);
        uiSprite.setAnimation(8, true);
        uiSprite.draw(Engine.graphics, screenWidth>>1, 160);
        // A window of 6 rows starts at scrollStart. cursorPos is the row inside that window
        // (0..5).
        for(int i = 0; i < 6; i++) {
        int index = scrollStart + i;
       
        int j = i * 22 + 69;
        
        if(index >= stock.length || stock[index] < 0)
        continue;
        
        // 高亮当前选中项
        if(i == cursorPos) {
        Engine.graphics.setColor(4477299);
        Engine.graphics.fillRect(44, j - 2, 152, 22);
        }
        Engine.graphics.setColor(0);
        Engine.graphics.drawString(Monster.monsterNames[stock[index]], 46, j, 0);
        Engine.graphics.drawString((new StringBuffer("")).append(monsterPrices[index]).toString(), 122, j, 0);
        }

        engine.redraw();
        int current = scrollStart + cursorPos;
        if(Engine.isConfirmPressed() && stock[current] >= 0) {
        // The monster is built at level 1 before purchase so its details can be previewed.
        Monster Monster_e = new Monster(stock[current], 1, true);
        showMonsterDetails(Monster_e, -1);
        int placed = 0;
        menu.setItemCount(2);
        menu.setLabel(0,"购买怪物");
        menu.setLabel(1,"不要了");
        int selectedDialog = dialog.showMenu(menu);
        if (selectedDialog == 0) {	
                    // Gold is charged before placement. The monster goes to the first free party
                    // slot, then to the first free storage slot.
                    if(gold>=monsterPrices[current])
                    {
                    gold-=monsterPrices[current];
                    promptChoice(-1, "你获得了R"+Monster_e.name+"N。");
        for(int i = 0; i < 3; i++) {
            if(party[i] == null) {

                placed=1;
                party[i] = Monster_e;
                break;
            }
        }
        if(placed==0)
        {
        promptChoice(-1, "你的怪物被放入了仓库中。");
        }
        if(placed==0) {
        for(int i = 0; i < 20; i++) {
            if(storage[i] == null) {

                placed=1;
                storage[i] = Monster_e;
                break;
            }
        }
        }
        // If party and storage are both full, storage slot 19 is released and overwritten.
        if(placed==0)
        {
        storage[19].releaseResources();
        storage[19] = Monster_e;
        }
                    }
                    else if(gold<monsterPrices[current])
                    {
                    promptChoice(-1, "你的钱不够。");
                    }
        }
        engine.renderFrame(0);
        redraw();

        }
        // 上/下 输入处理（驱动列表滑动）            
        if (Engine.isUpPressed()) {
        if(cursorPos > 0) cursorPos--;
        else if(scrollStart > 0) scrollStart--;
        } else if (Engine.isDownPressed()) {
        if(current < maxIndex){
                if(cursorPos < 5) cursorPos++;
                else scrollStart++;
            }
        }
        Engine.waitFrame();
        }
    }

    /**
     * Item shop list. Confirm always opens tradeItem in buy mode. The price column uses the same
     * item 22 discount as tradeItem.
     */
    public final void showTradeMenu(int[] options, boolean useAlternateValue) {
        int maxIndex = options.length - 1; 

        engine.renderFrame(0);			
        // 每持有一个22号物品，购买价格打七折
        int priceRate = 1000;	
        for(int i = 0; i < itemCounts[22]; i++) {
            priceRate = priceRate * 700 / 1000;
        }

        int cursorPos = 0; 
        int scrollStart = 0; 

        while(!Engine.isCancelPressed()) {
        Engine.markTime();
        Engine.updateKeyEdges();
        engine.renderFrame(0);
      
        Engine.graphics.setColor(2107201);
        Engine.graphics.fillRect(36, 43, 168, 186);
        Engine.graphics.setColor(14671304);
        Engine.graphics.fillRect(40, 67, 159, 134);
        Engine.graphics.setColor(16777215);
        Engine.graphics.drawString("\u540D\u79F0", 44, 46, 0);
        Engine.graphics.drawString("\u4EF7\u683C", 120, 46, 0);
        Engine.graphics.drawString("\u62E5\u6709", 161, 46, 0);
        Engine.graphics.drawString((new StringBuffer("\u73B0\u91D1\uFF1A")).append(gold).toString(), 50, 207, 0);
        uiSprite.setAnimation(8, true);
        uiSprite.draw(Engine.graphics, screenWidth>>1, 160);
        for(int i = 0; i < 6; i++) {
        int index = scrollStart + i;// 对应到 options 的索引（考虑滚动偏移）
        int y = i * 22 + 69;//物品循环
        if(index >= options.length || options[index] < 0) continue;
        if(i == cursorPos) {
                    Engine.graphics.setColor(4477299);
                    Engine.graphics.fillRect(44, y - 2, 152, 22);
        }
        int idx = options[index];
        int price = (getItemValue(idx) * priceRate) / 1000;
        Engine.graphics.setColor(0);
        Engine.graphics.drawString(itemNames[idx], 46, y, 0);
        Engine.graphics.drawString((new StringBuffer("")).append(price).toString(), 122, y, 0);
                   
        // The owned column is capped at 99 to match the trading limit.
        int qty=itemCounts[idx]>99?99:itemCounts[idx];
        Engine.graphics.drawString((new StringBuffer("")).append(qty).toString(), 166, y, 0);
        }

        engine.redraw();
        int current = scrollStart + cursorPos;
        if(Engine.isConfirmPressed()) {
        tradeItem(options[current], true, useAlternateValue);
        redraw();
        engine.renderFrame(0);

        }
        if (Engine.isUpPressed()) {
                    if(cursorPos > 0) {
                        cursorPos--;
                    } else {
                        // 光标在顶，尝试向上滚动
                        if(scrollStart > 0) {
                            scrollStart--;
                        }
                    }
        } else if (Engine.isDownPressed()) {
                    if(current < maxIndex){
                            if(cursorPos < 5) {
                                cursorPos++;
                            } else {
                                // 光标在底，继续可向下移动则滚动
                                scrollStart++;
                            }
                        }
        }
        Engine.waitFrame();
        }
    }

    // ───────────────────────────── Static fields ─────────────────────────────

    public static MenuRenderer dialog = null;

    public static final int[] monsterStock11;

    public static final int[] monsterStock12;

    public static final int[] monsterStock13;

    // ───────────────────────────── Instance methods ─────────────────────────────

    /**
     * Handles the interaction with the map object at tile ({@code x}, {@code y})
     * of the player's current region; returns whether a follow-up action was triggered.
     */
    public final boolean handleTriggerTile(final int x, final int y) {
        // This result becomes true only through the guard bypass (type 21) or the inn stay at
        // alignment -40. Every other path returns false.
        boolean result = false;

        // All 160 NPC slots are scanned. Empty slots are skipped, and a slot is handled only if it
        // shares the player's region and sits exactly on the given tile.
        for (int i = 0; i < 160; ++i) {
            final Npc trigger = Npc.npcs[i];
            if (trigger == null) continue;

            if (gameMap.tileX == trigger.regionX && gameMap.tileY == trigger.regionY) {
                if (trigger.tileX != x || trigger.tileY != y) continue;

                // A story step of this object's type runs first; when one runs, the phone
                // vibrates (if vibration is on) and the interaction ends before any other dialog.
                if (canUseItem(trigger.typeId)) {
                    if (vibrationOn) Effects.playTone(GameMidlet.game, 100);
                    return false;
                }

                if (trigger.typeId == 8) {
                    promptChoice(2, "\u6885\uff1a\u5c0a\u656c\u7684\u5524\u9b54\u5e08\uff0c\u6211\u8fd9\u91cc\u6709\u5f88\u591a\u73cd\u8d35\u7684\u7269\u54c1\uff0c\u5305\u62ec\u602a\u517d\u7684\u914d\u65b9\u54e6\uff0c\u60a8\u8981\u770b\u770b\u4e48\uff1f");
                    // The two extra potions are offered only while alignment differs from
                    // lastAction. Buying either one copies alignment into lastAction, which hides
                    // both until alignment changes again.
                    if (alignment != lastAction) menu.setItemCount(6);
                    else menu.setItemCount(4);
                    menu.setLabel(0, "\u602a\u7269\u56fe\u9274");
                    menu.setLabel(1, "\u533f\u540d\u836f\u5242");
                    menu.setLabel(2, "\u672a\u77e5\u7b26\u6587");
                    if (alignment != lastAction) menu.setLabel(3, "\u8d85\u5f3a\u836f\u5242");
                    if (alignment != lastAction) menu.setLabel(4, "\u5de8\u9b54\u836f\u5242");
                    if (alignment != lastAction) menu.setLabel(5, "\u53d6\u6d88");
                    else menu.setLabel(3, "\u53d6\u6d88");
                    int choice = dialog.showMenu(menu);
                    // the last entry is "cancel"
                    if (alignment != lastAction) {
                        if (choice == 5) {
                            choice = -1;
                        }
                    } else if (choice == 3) {
                        choice = -1;
                    }

                    if (choice == 0) {
                        promptChoice(2, "\u6885\uff1a\u5594\u539a\u539a~ \u5c0f\u54e5\u773c\u529b\u771f\u597d\uff0c\u8fd9\u4e2a\u56fe\u9274\u662f\u6211\u73cd\u85cf\u597d\u4e45\u7684\uff0c\u53ea\u8981600\u5143\u3002");
                        menu.setItemCount(2);
                        menu.setLabel(0, "\u4e70\u4e86");
                        menu.setLabel(1, "\u4e0d\u4e70");
                        if (dialog.showMenu(menu) == 0) {
                            if (gold >= 600) {
                                // The tens digit comes from the first roll mod 5 and the units
                                // digit from the second roll mod 9 plus 1, so the index falls
                                // between 1 and 49 and never ends in 0. For example, rolls of 37
                                // and 53 give 2*10 + (8+1) = 29.
                                final int entryIndex = Engine.randomInt(0, 100) % 5 * 10 + (Engine.randomInt(0, 100) % 9 + 1);
                                // A saveBuffer entry of 0 is marked 2 when the entry is obtained.
                                // The 600 gold is deducted whatever the entry's previous value
                                // was.
                                if (saveBuffer[entryIndex] == 0) {
                                    promptChoice(-1, "\u4f60\u83b7\u5f97\u4e86\u4e00\u4e2aR" + Monster.monsterNames[entryIndex] + "N\u7684\u56fe\u9274");
                                    saveBuffer[entryIndex] = 2;
                                } else if (saveBuffer[entryIndex] == 2) promptChoice(-1, "\u4f60\u83b7\u5f97\u4e86\u4e00\u4e2a\u5df2\u7ecf\u62e5\u6709\u7684\u56fe\u9274");
                                gold -= 600;
                                drawStatusBars();
                            } else promptChoice(2, "\u6885\uff1a\u5c0f\u54e5\uff0c\u4f60\u6ca1\u94b1\u6765\u5e72\u5417\u554a\u3002");
                        }
                    } else if (choice == 1) {
                        promptChoice(2, "\u6885\uff1a\u8fd9\u4e2a\u662f\u6211\u8def\u9014\u4e2d\u83b7\u5f97\u7684\u73cd\u8d35\u836f\u5242\u53ea\u89811000\u5143\u3002");
                        menu.setItemCount(2);
                        menu.setLabel(0, "\u4e70\u4e86");
                        menu.setLabel(1, "\u4e0d\u4e70");
                        if (dialog.showMenu(menu) == 0) {
                            if (gold >= 1000) {
                                final int itemIndex = Engine.randomInt(6, 14);
                                promptChoice(-1, "\u4f60\u83b7\u5f97\u4e86 " + itemNames[itemIndex]);
                                addItem(itemIndex, 1, false);
                                gold -= 1000;
                                drawStatusBars();
                            } else promptChoice(2, "\u6885\uff1a\u5c0f\u54e5\uff0c\u4f60\u6ca1\u94b1\u6765\u5e72\u5417\u554a\u3002");
                        }
                    } else if (choice == 2) {
                        promptChoice(2, "\u6885\uff1a\u4e0d\u77e5\u540d\u7684\u7b26\u65871000\u5143\u3002");
                        menu.setItemCount(2);
                        menu.setLabel(0, "\u4e70\u4e86");
                        menu.setLabel(1, "\u4e0d\u4e70");
                        if (dialog.showMenu(menu) == 0) {
                            if (gold >= 1000) {
                                final int runeIndex = Engine.randomInt(0, 5);
                                promptChoice(-1, "\u4f60\u83b7\u5f97\u4e86 " + itemNames[runeIndex]);
                                addItem(runeIndex, 1, false);
                                itemCounts[runeIndex]++;
                                gold -= 1000;
                                drawStatusBars();
                            } else promptChoice(2, "\u6885\uff1a\u5c0f\u54e5\uff0c\u4f60\u6ca1\u94b1\u6765\u5e72\u5417\u554a\u3002");
                        }
                    } else if (choice == 3) {
                        promptChoice(2, "\u6885\uff1a\u8fd9\u4e2a\u662f\u6211\u975e\u5e38\u56f0\u96be\u624d\u5f97\u5230\u7684\u836f\u5242\uff0c\u89811000\u5143\u3002");
                        menu.setItemCount(2);
                        menu.setLabel(0, "\u4e70\u4e86");
                        menu.setLabel(1, "\u4e0d\u4e70");
                        if (dialog.showMenu(menu) == 0) {
                            if (gold >= 1000) {
                                lastAction = alignment;
                                addItem(8, 1, false);
                                gold -= 1000;
                                drawStatusBars();
                                promptChoice(-1, "\u4f60\u83b7\u5f97\u4e86\u4e00\u74f6\u5927\u6cbb\u7597\u6c34");
                            } else promptChoice(2, "\u6885\uff1a\u5c0f\u54e5\uff0c\u4f60\u6ca1\u94b1\u6765\u5e72\u5417\u554a\u3002");
                        }
                    } else if (choice == 4) {
                        promptChoice(2, "\u6885\uff1a\u8fd9\u4e2a\u662f\u6b63\u89c4\u7684\u9b54\u6cd5\u836f\u5242\uff0c\u89811000\u5143\u3002");
                        menu.setItemCount(2);
                        menu.setLabel(0, "\u4e70\u4e86");
                        menu.setLabel(1, "\u4e0d\u4e70");
                        if (dialog.showMenu(menu) == 0) {
                            if (gold >= 1000) {
                                lastAction = alignment;
                                addItem(11, 1, false);
                                gold -= 1000;
                                drawStatusBars();
                                promptChoice(-1, "\u4f60\u83b7\u5f97\u4e86\u4e00\u74f6\u5927\u6062\u590d\u6c34");
                            } else promptChoice(2, "\u6885\uff1a\u5c0f\u54e5\uff0c\u4f60\u6ca1\u94b1\u6765\u5e72\u5417\u554a\u3002");
                        }
                    }

                    promptChoice(2, "\u6885\uff1a\u8c22\u8c22\u5149\u4e34\u3002");
                } else if (trigger.typeId == 17) {
                    if (mapId == 0) promptChoice(7, "\u963f\u5c14\u6cd5\uff1a\u602a\u7269\u4e00\u5171\u67095\u4e2a\u7cfb\u522b\uff0c\u6bcf\u4e2a\u7cfb\u522b\u6709\u81ea\u5df1\u4e0d\u540c\u7684\u7279\u8272\uff0c\u4f60\u9700\u8981\u66fe\u6210\u5343\u4e0a\u4e07\u7684\u602a\u7269\u4e2d\u9009\u62e9\u81ea\u5df1\u5408\u9002\u602a\u7269\u4e3a\u81ea\u5df1\u6218\u6597\u3002");
                } else if (trigger.typeId == 18) {
                    if (mapId == 0) promptChoice(6, "\u6b27\u91cc\u65af\uff1a\u5408\u6210\u602a\u7269\u662f\u4e00\u95e8\u5f88\u8bb2\u7a76\u7684\u5b66\u95ee\uff0c\u65b0\u751f\u7684\u602a\u7269\uff0c\u548c\u4f60\u653e\u5728\u4e3b\u602a\u4e0a\u7684\u602a\u7269\u7cfb\u522b\u662f\u4e00\u6837\u7684\u3002\u800c\u53c2\u52a0\u5408\u6210\u7684\u602a\u7269\u7ea7\u522b\u8d8a\u9ad8\uff0c\u65b0\u751f\u7684\u602a\u7269\u4e5f\u5c31\u8d8a\u5f3a\u3002");
                } else if (trigger.typeId == 19) {
                    if (mapId == 0) promptChoice(7, "\u5965\u7c73\u52a0\uff1a\u602a\u7269\u67094\u79cd\u804c\u4e1a\u54e6\uff0c\u6218\u58eb\u53ef\u4ee5\u649e\u5f00\u77f3\u5934\uff0c\u7267\u5e08\u53ef\u4ee5\u7167\u4eae\uff0c\u6cd5\u5e08\u53ef\u4ee5\u5e26\u4f60\u56de\u7a0b\uff0c\u76d7\u8d3c\u80fd\u5e2e\u4f60\u5f00\u5b9d\u7bb1\uff0c\u4f60\u8981\u6839\u636e\u81ea\u5df1\u7684\u9700\u8981\u9009\u62e9\u602a\u7269\u7684\u804c\u4e1a\uff0c\u56e0\u4e3a\u804c\u4e1a\u4e4b\u95f4\u662f\u76f8\u514b\u7684\u54e6\u3002");
                } else if (trigger.typeId == 20) {
                    if (mapId == 0) promptChoice(5, "\u4f2f\u6069\u65af\u5766\uff1a\u770b\u5230\u90a3\u4e2a\u6c34\u6c60\u4e86\u4e48\uff1f\u4f60\u53ef\u4ee5\u8ddf\u6c34\u6c60\u91cc\u7684\u795e\u50cf\u8bb8\u4e00\u4e2a\u613f\u671b\uff0c\u53ea\u8981\u4ea4\u7eb3\u5f88\u5c11\u7684\u4f9b\u54c1\u5c31\u597d\uff0c\u5f88\u65b9\u4fbf\u54e6\u3002");
                } else if (trigger.typeId == 16) {
                    promptChoice(5, "\u6211\u662f\u70bc\u9b54\u5e08\uff0c\u5f88\u7a00\u6709\u7684\u804c\u4e1a\uff0c\u4f46\u53ea\u80fd\u7528\u6765\u8d5a\u70b9\u94b1\uff0c\u5c0a\u656c\u7684\u5524\u9b54\u5e08\u9601\u4e0b\uff0c\u60f3\u8981\u5408\u6210\u602a\u7269\u4e48\uff1f");
                    menu.setItemCount(4);
                    menu.setLabel(0, "\u5173\u4e8e\u5408\u6210");
                    menu.setLabel(1, "\u5173\u4e8e\u6293\u602a");
                    menu.setLabel(2, "\u6211\u8981\u5408\u6210");
                    menu.setLabel(3, "\u53d6\u6d88");
                    final int choice = dialog.showMenu(menu);
                    if (choice == 0) {
                        promptChoice(2, "\u5f53\u4f60\u6709\u4e24\u4e2a\u4ee5\u4e0a\u602a\u7269\u7684\u65f6\u5019\u5c31\u53ef\u4ee5\u5728\u6211\u8fd9\u91cc\u5408\u6210\uff0c\u5408\u6210\u4e4b\u540e\u4f60\u5c06\u5931\u53bb\u539f\u6765\u7684\u4e24\u53ea\u602a\u7269\uff0c\u65b0\u602a\u7269\u53ef\u80fd\u6bd4\u539f\u6765\u7684\u602a\u7269\u5f3a\u5927\u4e5f\u53ef\u80fd\u6bd4\u539f\u6765\u5f31\u5c0f\uff0c\u81f3\u4e8e\u600e\u4e48\u6837\u80fd\u628a\u602a\u7269\u70bc\u5230\u66f4\u5f3a\uff0c\u53ea\u80fd\u9760\u4f60\u81ea\u5df1\u6478\u7d22\u4e86\uff0c\u6211\u53ea\u80fd\u544a\u8bc9\u4f60\uff0c\u65b0\u602a\u7269\u5f3a\u5927\u4e0e\u5426\u4e0e\u5b83\u4eec\u7684\u5c5e\u6027\u6709\u5173\u3002");
                    } else if (choice == 1) {
                        promptChoice(2, "\u5f53\u4f60\u624b\u4e2d\u6709\u6293\u602a\u7528\u7684\u7403\u65f6\uff0c\u5c31\u53ef\u4ee5\u5bf9\u654c\u65b9\u602a\u7269\u4f7f\u7528\uff0c\u5bf9\u65b9\u602a\u7269\u5269\u7684\u8840\u8d8a\u5c11\uff0c\u4f60\u7684\u7b26\u8d8a\u9ad8\u7ea7\uff0c\u6210\u529f\u7684\u51e0\u7387\u9ad8\uff0c\u6293\u5230\u7684\u602a\u7269\u4f1a\u6210\u4e3a\u4f60\u7684\u90e8\u4e0b\uff0c\u5982\u679c\u4f60\u624b\u4e2d\u602a\u7269\u6ee1\u4e09\u4e2a\u7684\u8bdd\uff0c\u6293\u5230\u7684\u602a\u7269\u5c31\u76f4\u63a5\u56de\u5230\u4f60\u7684\u602a\u7269\u4ed3\u5e93\u4e86\u3002");
                    } else if (choice == 2) fuseMonsters();
                    else promptChoice(5, "\u591a\u8c22\u60a8\u7684\u5149\u4e34\uff0c\u4f1f\u5927\u7684\u5524\u9b54\u5e08\u3002");
                } else if (trigger.typeId == 7) {
                    promptChoice(6, "\u4ed3\u5e93\u7ba1\u7406\u5458\uff1a\u60a8\u597d\u3002\u6211\u662f\u4e13\u95e8\u8d1f\u8d23\u602a\u7269\u7684\u7ba1\u7406\u5458\uff0c\u9700\u8981\u4ec0\u4e48\u670d\u52a1\u5417\uff1f");
                    menu.setItemCount(5);
                    menu.setLabel(0, "\u5b58\u5165");
                    menu.setLabel(1, "\u53d6\u51fa");
                    menu.setLabel(2, "\u4e22\u5f03");
                    menu.setLabel(3, "\u8d2d\u4e70");
                    menu.setLabel(4, "\u79bb\u5f00");
                    final int choice = dialog.showMenu(menu);
                    if (choice == 0) {
                        int partyCount = 0;
                        for (int j = 0; j < 3; ++j) if (party[j] != null) ++partyCount;

                        // A deposit needs at least two party members, so the party can never be
                        // emptied through storage.
                        if (partyCount <= 1) {
                            promptChoice(6, "\u4ed3\u5e93\u7ba1\u7406\u5458\uff1a\u4f60\u53ea\u6709\u4e00\u53ea\u602a\u7269\u3002");
                            return result;
                        }

                        // A negative slot from the picker means the player backed out, and then
                        // nothing moves.
                        final int partySlot = choosePartyMonster();
                        int freeSlot = -1;
                        for (int k = 0; k < 20; ++k) if (storage[k] == null) {
                            freeSlot = k;
                            break;
                        }

                        if (freeSlot >= 0 && partySlot >= 0) {
                            storage[freeSlot] = party[partySlot];
                            party[partySlot] = null;
                        } else if (freeSlot < 0 && partySlot >= 0) {
                            promptChoice(6, "\u4ed3\u5e93\u7ba1\u7406\u5458\uff1a\u4ed3\u5e93\u6ee1\u4e86\uff0c\u8981\u4e22\u6389\u54ea\u53ea\u602a\u7269\uff1f");
                            // When storage is full, the player picks a stored monster to discard.
                            // Its resources are released before the party monster overwrites its
                            // slot.
                            final int discardSlot = chooseStoredMonster();
                            if (discardSlot >= 0) {
                                storage[discardSlot].releaseResources();
                                storage[discardSlot] = party[partySlot];
                                party[partySlot] = null;
                            }
                        }

                        // The deposited slot may have been the active one, so activeIndex moves to
                        // the first occupied party slot.
                        for (int k = 0; k < 3; ++k) if (party[k] != null) {
                            activeIndex = k;
                            break;
                        }

                    } else if (choice == 1) {
                        // choosingStorage stays set only for the duration of this one picker call.
                        choosingStorage = true;
                        final int storedSlot = chooseStoredMonster();
                        choosingStorage = false;
                        if (storedSlot >= 0) {
                            promptChoice(6, "\u4ed3\u5e93\u7ba1\u7406\u5458\uff1a\u66ff\u6362\u54ea\u53ea\u602a\u7269\uff1f");
                            menu.setItemCount(3);
                            // Empty party slots are still listed, with -1 as their extra value, so
                            // a stored monster can be swapped into an empty slot.
                            for (int k = 0; k < 3; ++k) if (party[k] != null) menu.setLabel(k, party[k].name, k);
                            else menu.setLabel(k, "\u7a7a", -1);
                            // darkMode is raised only while this replacement menu is shown.
                            darkMode = true;
                            final int targetSlot = dialog.showMenu(menu);
                            darkMode = false;
                            if (targetSlot >= 0) {
                                final Monster monster = party[targetSlot];
                                party[targetSlot] = storage[storedSlot];
                                storage[storedSlot] = monster;
                            }
                        }
                    } else if (choice == 2) {
                        promptChoice(6, "\u4ed3\u5e93\u7ba1\u7406\u5458\uff1a\u8981\u4e22\u5f03\u54ea\u53ea\u602a\u7269\uff1f");
                        final int discardSlot = chooseStoredMonster();
                        if (discardSlot >= 0) {
                            storage[discardSlot].releaseResources();
                            storage[discardSlot] = null;
                        }
                    } else if (choice == 3) {
                        // Byte 4 of returnPosition selects which stock list the storage keeper sells.
                        // Unlisted values fall back to monsterStock14.
                        if (returnPosition[4] == 0) showBuyMenu(monsterStock);
                        else if (returnPosition[4] == 11) showBuyMenu(monsterStock11);
                        else if (returnPosition[4] == 12) showBuyMenu(monsterStock12);
                        else if (returnPosition[4] == 13) showBuyMenu(monsterStock13);
                        else if (returnPosition[4] == 14) showBuyMenu(monsterStock14);
                        else showBuyMenu(monsterStock14);
                    }
                } else if (trigger.typeId == 120) {
                    if (mapId == 7) promptChoice(-2, "\u897f\uff1a\u7126\u78b3\u4e4b\u8c37|\u897f\u5357\uff1a\u761f\u75ab\u4e4b\u5730|\u4e1c\u5357\uff1a\u51b0\u96ea\u82d4\u539f");
                    else if (mapId == 8) promptChoice(-2, "\u897f\uff1a\u7075\u517d\u8349\u539f|\u4e1c\uff1a\u541e\u566c\u795e\u5e99");
                    else if (mapId == 9) promptChoice(-2, "\u897f\u5357\uff1a\u7075\u517d\u8349\u539f|\u4e1c\uff1a\u5fae\u98ce\u4e4b\u8c37|\u4e1c\u5357\uff1a\u706b\u7130\u4e4b\u6cb3");
                } else if (trigger.typeId == 121) {
                    if (mapId == 7) promptChoice(-2, "\u897f\uff1a\u761f\u75ab\u4e4b\u5730|\u4e1c\uff1a\u51b0\u96ea\u82d4\u539f");
                } else if (trigger.typeId == 122) {
                    if (mapId == 7) promptChoice(-2, "\u897f\uff1a\u761f\u75ab\u4e4b\u5730|\u4e1c\uff1a\u51b0\u96ea\u82d4\u539f");
                } else if (trigger.typeId == 2 || trigger.typeId == 3) {
                    if (mapId == 0) {
                        promptChoice(2, "\u827e\u4e3d\u65af\uff1a\u6211\u662f\u6280\u80fd\u8bad\u7ec3\u5e08\uff0c\u4f60\u60f3\u4f7f\u4f60\u7684\u602a\u7269\u53d8\u5f97\u5f3a\u5927\u4e48\uff1f\u5b66\u4e60\u4e00\u4e9b\u6280\u80fd\u5427\uff0c\u4f60\u7684\u602a\u7269\u4f1a\u8fc5\u901f\u7684\u5f3a\u5927\u7684\u3002");
                        learnSkill(passiveSkills);
                        promptChoice(2, "\u827e\u4e3d\u65af\uff1a\u518d\u89c1\u3002");
                    } else {
                        promptChoice(6, "\u6f58\u591a\u62c9\uff1a\u6211\u662f\u8fd9\u91cc\u7684\u5fa1\u7528\u6280\u80fd\u8bad\u7ec3\u5e08\uff0c\u4f60\u60f3\u4f7f\u4f60\u7684\u602a\u7269\u53d8\u5f97\u5f3a\u5927\u4e48\uff1f\u5b66\u4e60\u4e00\u4e9b\u6280\u80fd\u5427\uff0c\u4f60\u7684\u602a\u7269\u4f1a\u8fc5\u901f\u7684\u5f3a\u5927\u7684\u3002");
                        learnSkill(strongSkills);
                        promptChoice(6, "\u6f58\u591a\u62c9\uff1a\u518d\u89c1\u3002");
                    }
                } else if (trigger.typeId == 4) {
                    promptChoice(6, "\u82cf\u73ca\uff1a\u554a\uff0c\u60a8\u662f\u5524\u9b54\u5e08\uff0c\u5c0a\u656c\u7684\u5524\u9b54\u5e08\uff0c\u60a8\u9700\u8981\u70b9\u4ec0\u4e48\u5462\uff1f");
                    menu.setItemCount(4);
                    menu.setLabel(0, "\u8d2d\u4e70\u9053\u5177");
                    menu.setLabel(1, "\u51fa\u552e\u7269\u54c1");
                    menu.setLabel(2, "\u533b\u7597\u602a\u7269");
                    menu.setLabel(3, "\u53d6\u6d88");
                    final int service = dialog.showMenu(menu);
                    // The same byte chooses the shop stock here: 10 and 9 have their own lists,
                    // and anything else uses itemStock.
                    if (service == 0) if (returnPosition[4] == 10) showTradeMenu(itemStock10, false);
                    else if (returnPosition[4] == 9) showTradeMenu(itemStock9, false);
                    else showTradeMenu(itemStock, false);
                    else if (service == 1) showShop();
                    else if (service == 2) {
                        int totalLevel = 0;
                        // The fee is the sum of levels of party monsters above level 10 that are
                        // missing HP or magic. For example, a damaged level 12 and a damaged level
                        // 8 cost 12. Monsters at level 10 or below are free.
                        for (int l = 0; l < 3; ++l) if (party[l] != null && party[l].level > 10 && (party[l].currentHp != party[l].maxHp || party[l].magicSnapshot != party[l].magic))
                            totalLevel += party[l].level;
                        promptChoice(6, "\u82cf\u73ca\uff1a\u533b\u7597\u602a\u7269\u6309\u7167\u602a\u7269\u7b49\u7ea7\u6536\u8d39\uff0c10\u7ea7\u4ee5\u4e0b\u4e0d\u6536\u8d39\u3002\u60a8\u7684\u602a\u7269\u533b\u7597\u4e00\u5171\u9700\u8981R" + totalLevel + "N\u5143\u3002\u8981\u533b\u7597\u5417\uff1f");
                        menu.setItemCount(2);
                        menu.setLabel(0, "\u6211\u8981\u533b\u7597");
                        menu.setLabel(1, "\u4e0d\u7528\u4e86");
                        final int choice = dialog.showMenu(menu);
                        // A fee of 0 still passes this check, so healing then runs at no cost.
                        // Every party monster is restored, not only the ones that were charged
                        // for.
                        if (choice == 0 && gold >= totalLevel) {
                            gold -= totalLevel;
                            promptChoice(-1, "\u602a\u7269\u4eec\u6062\u590d\u4e86\u6d3b\u529b\u3002");
                            for (int l = 0; l < 3; ++l) if (party[l] != null) {
                                party[l].currentHp = party[l].maxHp;
                                party[l].magicSnapshot = party[l].magic;
                            }
                        } else if (choice == 0 && gold < totalLevel) promptChoice(6, "\u4f60\u6ca1\u6709\u8db3\u591f\u7684\u94b1\u533b\u7597\u602a\u7269\u3002");
                    }

                    promptChoice(6, "\u82cf\u73ca\uff1a\u8c22\u8c22\u5149\u4e34\uff01");
                } else if (trigger.typeId == 15) {
                    // alignment acts as a story stage value. This gate opens only at exactly -20,
                    // and only if isGateOpen agrees.
                    if (alignment == -20) {
                        if (runStage10()) {
                            trigger.deactivate(false);
                            redraw();
                        }
                    } else promptChoice(4, "\u58eb\u5175\uff1a\u8fd9\u91cc\u5f88\u5371\u9669\uff0c\u6682\u65f6\u4e0d\u8bb8\u901a\u8fc7\u3002");
                } else if (trigger.typeId >= 40 && trigger.typeId <= 47) {
                    // Soldiers 40 to 47 fight only while alignment is strictly between -20 and
                    // -10. The type offset from 40 selects opponent 0 to 7.
                    if (alignment > -20 && alignment < -10) {
                        promptChoice(4, "\u58eb\u5175\uff1a\u5c31\u51ed\u4f60\u4e5f\u60f3\u6765\u6311\u6218\u6211\u4eec\u9886\u4e3b\u5417\uff1f\u5148\u8fc7\u4e86\u6211\u8fd9\u5173\u518d\u8bf4\u5427\uff0c\u54c8\u54c8\u3002");
                        final int outcome = pickOpponent(trigger.typeId - 40, false);
                        // A result of 2 is handled as a loss: revival runs and the interaction
                        // ends immediately.
                        if (outcome == 2) {
                            handleDefeat();
                            return false;
                        }

                        // A result of 1 is a win. The soldier is removed and alignment advances by
                        // one stage.
                        if (outcome == 1) {
                            trigger.deactivate(false);
                            redraw();
                            ++alignment;
                        }
                    } else if (trigger.typeId == 40) {
                        if (mapId == 10 && alignment == -20) promptChoice(4, "\u58eb\u51751\uff1a\u4e0d\u60f3\u5f53\u53a8\u5b50\u7684\u88c1\u7f1d\u4e0d\u662f\u597d\u58eb\u5175\u3002");
                        else if (mapId == 10 && alignment > -10) promptChoice(4, "\u58eb\u51751\uff1a\u9886\u4e3b\u5927\u4eba\uff0c\u60a8\u4f7f\u7528\u8bb8\u613f\u6c60\u4e86\u4e48\uff1f\u524d\u51e0\u5929\u6211\u59b9\u59b9\u4f7f\u7528\u4e86\u8bb8\u613f\u6c60\uff0c\u5f97\u5230\u4e86\u4e00\u53ea\u84dd\u9f99\u54e6\u3002");
                    } else if (trigger.typeId == 41) {
                        if (mapId == 10 && alignment > -10) promptChoice(4, "\u58eb\u51752\uff1a\u6211\u662f\u5361\u4ec0\u8bfa\u7684\u4e0a\u7b49\u5175\uff0c\u7f16\u53f74341\uff0c\u8bf7\u9886\u4e3b\u5927\u4eba\u4e0b\u8fbe\u547d\u4ee4\u3002");
                    } else if (trigger.typeId == 42) {
                        if (mapId == 10 && alignment > -10) promptChoice(4, "\u58eb\u51753\uff1a\u5c01\u5370\u7403\uff0c\u662f\u4e00\u79cd\u5f88\u5f3a\u5927\u7684\u9053\u5177\u3002\u636e\u8bf4\u5546\u4eba\u90a3\u91cc\u6709\u5356\u7684\uff0c\u8c8c\u4f3c\u662f\u8d8a\u8d35\u7684\u8d8a\u597d\u3002");
                        else if (mapId == 7) promptChoice(4, "\u58eb\u517513\uff1a\u56de\u53bb\uff0c\u524d\u9762\u761f\u75ab\u8086\u8650\uff0c\u4f60\u8fd8\u4e0d\u591f\u5f3a\u5927\uff0c\u56de\u53bb\u5427\u3002");
                    } else if (trigger.typeId == 43) {
                        if (mapId == 10 && alignment > -10) promptChoice(4, "\u58eb\u51754\uff1a\u592a\u68d2\u4e86\uff0c\u6211\u5f97\u5230\u4e86\u4e00\u5f20\u6253\u6298\u5361\uff0c\u6240\u6709\u7684\u5546\u54c1\u90fd7\u6298\uff01\u592a\u5212\u7b97\u4e86\u3002");
                    } else if (trigger.typeId == 44) {
                        if (mapId == 10 && alignment > -10) promptChoice(4, "\u58eb\u51755\uff1a\u7a77\u6b7b\u4e86\uff0c\u9760\u6211\u8fd9\u70b9\u5fae\u8584\u7684\u6d25\u8d34\uff0c\u662f\u65e0\u6cd5\u517b\u6d3b\u6211\u4e00\u5bb628\u53e3\u4eba\u7684\uff0c\u6240\u4ee5\u4e00\u653e\u5047\uff0c\u6211\u5c31\u51fa\u53bb\u91c7\u77ff\uff0c\u77ff\u662f\u597d\u4e1c\u897f\uff0c\u6240\u6709\u5546\u4eba\u90fd\u6536\u54e6\uff0c\u53ef\u4ee5\u81f4\u5bcc\u54e6\u3002");
                    } else if (trigger.typeId == 45) {
                        if (mapId == 10 && alignment > -10) promptChoice(4, "\u58eb\u51756\uff1a\u4f20\u8bf4\u5524\u9b54\u5e08\u53ef\u4ee5\u4f7f\u7528\u7279\u6b8a\u7684\u65b9\u6cd5\uff0c\u83b7\u5f97\u53cc\u500d\u751a\u81f3\u591a\u500d\u7684\u4fee\u70bc\u901f\u5ea6\uff0c\u4f60\u53ef\u4ee5\u5c1d\u8bd5\u4e00\u4e0b\uff0c\u5f88\u5feb\u4f60\u7684\u602a\u7269\u5c31\u6210\u957f\u8d77\u6765\u7684\u3002");
                    } else if (trigger.typeId == 46) {
                        if (mapId == 10 && alignment > -10) promptChoice(4, "\u58eb\u51757\uff1a\u795e\u79d8\u5546\u4eba\u5904\u80fd\u4e70\u5230\u602a\u7269\u7684\u914d\u65b9\uff0c\u4e70\u5230\u4e4b\u540e\uff0c\u4f60\u5c31\u80fd\u5728\u56fe\u9274\u91cc\u770b\u5230\u914d\u65b9\u4e86\uff0c\u8fd9\u6837\u60f3\u5408\u6210\u9ad8\u7ea7\u7684\u602a\u7269\u5c31\u65b9\u4fbf\u4e86\u3002");
                        else if (mapId == 7) promptChoice(4, "\u58eb\u517517\uff1a\u524d\u9762\u662f\u51b0\u8840\u82d4\u539f\uff0c\u90a3\u91cc\u7684\u602a\u7269\u5f88\u5371\u9669\uff0c\u4f60\u73b0\u5728\u4e0d\u80fd\u8fc7\u53bb\u3002");
                    } else if (trigger.typeId == 47) {
                        if (mapId == 10 && alignment > -10) promptChoice(4, "\u58eb\u51758\uff1a\u8d35\u65cf\u52cb\u7ae0\uff01\u68a6\u5e7b\u822c\u7684\u4e1c\u897f\uff0c\u5546\u4eba\u6709\u65f6\u5019\u4e3a\u4e86\u8ba8\u597d\u4f60\uff0c\u4f1a\u591a\u7ed9\u4f60\u4e00\u4e9b\u5546\u54c1\u7684\u3002");
                    }
                } else if (trigger.typeId == 48) {
                    if (mapId == 8) promptChoice(4, "\u58eb\u517519\uff1a\u524d\u65b9\u662f\u541e\u566c\u795e\u5e99\uff0c\u662f\u5524\u9b54\u5e08\u76ee\u524d\u7684\u6839\u636e\u5730\uff0c\u4f60\u4e0d\u80fd\u8fc7\u53bb\u3002");
                } else if (trigger.typeId == 21) if (!runStage11()) {
                    if (canUseItem(21)) result = true;
                    else promptChoice(5, "\u5361\u6851\uff1a\u9886\u4e3b\u5927\u4eba\uff0c\u60a8\u6709\u4ec0\u4e48\u5429\u5490\uff1f");
                }

                // This chain is separate from the one above. Because each object has a single
                // typeId, only one branch of either chain acts.
                if (trigger.typeId == 96) {
                    promptChoice(-1, "\u53d1\u73b0\u4e00\u4e2a\u5de8\u5927\u7684\u602a\u7269\u8df3\u4e86\u51fa\u6765\u3002");
                    // zoneIndex chooses the opponent here, and the coin reward scales with
                    // areaLevel. For example, an areaLevel of 3 gives 150 gold.
                    final int outcome = pickOpponent(zoneIndex, false);
                    if (outcome == 2) handleDefeat();
                    else if (outcome == 1) {
                        promptChoice(-1, "\u4f60\u53d1\u73b0\u4e86" + areaLevel * 50 + "\u91d1\u5e01\u3002");
                        gold += areaLevel * 50;
                    }

                    // scriptedBattle is cleared after this encounter whatever its outcome.
                    scriptedBattle = false;
                    if (outcome == 1) {
                        // On a win, type 114 is spawned at the same tile. The old object's regionX
                        // is set to -2 before it is disposed.
                        Npc.spawn(114, trigger.regionX, trigger.regionY, trigger.tileX, trigger.tileY, false);
                        trigger.regionX = -2;
                        trigger.dispose();
                    }
                } else if (trigger.typeId == 24) {
                    if (mapId == 11) {
                        if (alignment == -60) {
                            promptChoice(6, "\u62c9\u5c14\u592b\uff1a\u6211\u662f\u5927\u540d\u9f0e\u9f0e\u7684\u5524\u9b54\u5e08\uff0c\u60f3\u8981\u8f83\u91cf\u4e00\u4e0b\u5417\uff1f");
                            final int outcome = pickOpponent(1, true);
                            if (outcome == 2) handleDefeat();
                            else if (outcome == 1) {
                                // Beating this opponent at stage -60 moves the story to -50, which
                                // the type 39 dialog checks for.
                                alignment = -50;
                                trigger.deactivate(false);
                                redraw();
                                promptChoice(-1, "\u5b8c\u6210\u4e86\u8bd5\u70bc\u4efb\u52a1\uff0c\u56de\u53bb\u4e0e\u5df4\u6bd4\u9686\u5bf9\u8bdd\u3002");
                            }
                        } else promptChoice(6, "\u6211\u6709\u4e00\u4e2a\u79d8\u5bc6\u3002");
                    } else if (mapId == 6) promptChoice(6, "\u62c9\u5c14\u592b\uff1a\u56de\u53bb\uff0c\u8fd9\u4e2a\u5c71\u6d1e\u91cc\u7684\u602a\u5f88\u5371\u9669\u3002");
                } else if (trigger.typeId == 31) {
                    if (mapId == 22 || mapId == 23) promptChoice(2, "\u59d7\u59d7\uff1a\u6700\u8fd1\u8eab\u4f53\u4e0d\u8212\u670d\uff0c\u603b\u662f\u95f9\u809a\u5b50\u3002");
                } else if (trigger.typeId == 32) {
                    if (mapId == 22 || mapId == 23) {
                        final int roll = Engine.randomInt(0, 99);
                        // Only a roll of exactly 99 grants three of item 40. Rolls of 97 and 98
                        // get a different line from the other results.
                        if (roll == 99) {
                            promptChoice(3, "\u51a0\u51a0\uff1a\u7ed9\u4f60\u51e0\u4e2a\u836f\u4e38\u5427\uff0c\u522b\u518d\u6765\u70e6\u6211\u4e86\uff0c\u6211\u8981\u53bb\u62ef\u6551\u4e16\u754c\u3002");
                            promptChoice(-1, "\u83b7\u5f97\u4fee\u70bc\u836f\u5242 x 3");
                            addItem(40, 3, false);
                        } else if (roll >= 97) promptChoice(3, "\u51a0\u51a0\uff1a\u4e0d\u8981\u518d\u70b9\u4e86\uff0c\u6ca1\u6709\u4e1c\u897f\u4e86\u5566\u3002");
                        else promptChoice(3, "\u51a0\u51a0\uff1a\u6211\u7684\u5c71\u7f8a\u80e1\u5f88\u5e05\u6c14\u5427\u3002");
                    }
                } else if (trigger.typeId == 34) {
                    if (mapId == 22 || mapId == 23) promptChoice(5, "\u7425\u7425\uff1a\u4f60\u7684\u7956\u5148\u5728\u5ffd\u60a0\u7740\u4f60\u3002");
                    else if (mapId == 17) {
                        promptChoice(6, "\u5c0f\u5409\uff1a\u88ab\u4f60\u53d1\u73b0\u4e86\uff0c\u53d7\u6b7b\u5427\uff01");
                        final int outcome = pickOpponent(13, true);
                        if (outcome == 2) handleDefeat();
                        else if (outcome == 1) {
                            // Winning here sets alignment to -1 before the follow-up scene runs.
                            alignment = -1;
                            trigger.deactivate(false);
                            redraw();
                            runStage12();
                        }
                    }
                } else if (trigger.typeId == 35) {
                    if (mapId == 22 || mapId == 23) promptChoice(6, "\u5df4\u5c14\uff1a\u6211\u662f17\u5c81\u7684\u7cd6\u7cd6\uff0c\u6c38\u8fdc17\u5c81\u54e6\uff0c\u6211\u662f\u8fd9\u91cc\u7684\u201c\u652f\u914d\u8005\u201d\u3002");
                } else if (trigger.typeId == 36) {
                    if (mapId == 22 || mapId == 23) promptChoice(7, "\u66e6\u66e6\uff1a\u7237\u4eec\uff0c\u5403\u4e86\u5417\uff1f");
                } else if (trigger.typeId == 33) {
                    if (mapId == 22 || mapId == 23) promptChoice(4, "\u6bc5\u6bc5\uff1a\u4f60\u7a33\u7740\u70b9\uff0c\u90fd\u7ed9\u6211\u7cbe\u795e\u8d77\u6765\u3002");
                } else if (trigger.typeId == 50) {
                    promptChoice(-1, "\u9047\u5230\u4e86\u77f3\u5934\uff0c\u8981\u662f\u7528\u6218\u58eb\u804c\u4e1a\u7684\u51b2\u649e\u6280\u80fd\u5c31\u80fd\u51b2\u5f00\u3002");
                    int warriorSlot = -1;
                    // If several party monsters qualify, the last qualifying slot is used.
                    for (int i1 = 0; i1 < 3; ++i1) if (party[i1] != null && party[i1].element == 0 && party[i1].speed >= 1000) warriorSlot = i1;

                    if (warriorSlot >= 0) {
                        promptChoice(-1, "\u8981\u4f7f\u7528\u5417\uff1f");
                        menu.setItemCount(2);
                        menu.setLabel(0, "\u4f7f\u7528");
                        menu.setLabel(1, "\u7b97\u4e86");
                        if (dialog.showMenu(menu) == 0) {
                            final Monster monster = party[warriorSlot];
                            useItem(monster);
                        }
                    }
                } else if (trigger.typeId == 12) {
                    final int roll = Engine.randomInt(0, 100);
                    // The chest's regionX is changed before the roll, so the chest is consumed
                    // whatever it yields.
                    trigger.regionX = -100;
                    if (roll < 30) {
                        final int coins = Engine.randomInt(1, 100);
                        promptChoice(-1, "\u4f60\u6253\u5f00\u7bb1\u5b50\u53d1\u73b0\u4e86R" + coins + "\u91d1\u5e01N\u3002");
                        addGold(coins, true);
                    } else if (roll < 60) {
                        // Negative results, from -5 to -1, stand for an empty chest. Only
                        // non-negative values index itemNames.
                        final int itemIndex = Engine.randomInt(-5, 20);
                        if (itemIndex < 0) promptChoice(-1, "\u4f60\u6253\u5f00\u7bb1\u5b50\u53d1\u73b0\u4ec0\u4e48\u4e5f\u6ca1\u6709\u3002");
                        else {
                            addItem(itemIndex, 1, true);
                            promptChoice(-1, "\u4f60\u6253\u5f00\u7bb1\u5b50\u53d1\u73b0\u4e86\u4e00\u4e2aR" + itemNames[itemIndex] + "N\u3002");
                        }
                    } else {
                        // The species index is built like the entry index above: a tens digit from
                        // the first roll and a units digit from 1 to 9.
                        final int species = Engine.randomInt(0, 4) * 10 + Engine.randomInt(1, 9);
                        // The wild monster is created at the active party monster's level.
                        final byte level = party[activeIndex].level;
                        final Monster monster = new Monster(species, level, false);
                        if (runBattle(monster)) {
                            if (monster.currentHp <= 0) {
                                // Catch chance falls with level: 10 up to level 5, 5 for levels 6
                                // to 15, 1 for levels 16 to 35, and no catch attempt above 35.
                                int catchChance = 10;
                                if (monster.level > 5 && monster.level <= 15) catchChance = 5;
                                else if (monster.level > 15 && monster.level <= 35) catchChance = 1;
                                else if (monster.level > 35) catchChance = 0;
                                if (catchChance > 0) tryCatchMonster(monster, catchChance, false);
                            }
                        } else handleDefeat();
                        // The temporary Monster and its battle data go out of scope here, so a
                        // collection is requested right away.
                        System.gc();
                    }
                } else if (trigger.typeId == 13) promptChoice(-1, "\u9501\u4f4f\u4e86");
                else if (trigger.typeId == 14) {
                    promptChoice(-2, "\u4f60\u60f3\u8bb8\u613f\u5417\uff1f\u4ea4\u7eb3\u4f9b\u54c1\uff0c\u795e\u4ed9\u4f1a\u6ee1\u8db3\u4f60\u4e00\u4e2a\u613f\u671b\u3002");
                    menu.setItemCount(2);
                    menu.setLabel(0, "\u8bb8\u613f");
                    menu.setLabel(1, "\u518d\u89c1");
                    if (dialog.showMenu(menu) == 0) makeOffering();
                } else if (trigger.typeId == 39) {
                    // Type 39 dispatches on the story stage. Stages -50 and -40 both end at -40,
                    // and only -50 grants item 31.
                    if (alignment == -80) runStage4();
                    else if (alignment == -78) runStage5();
                    else if (alignment == -70) runStage6();
                    else if (alignment == -40 || alignment == -50) {
                        if (alignment == -50) {
                            promptChoice(3, "\u5df4\u6bd4\u9686\uff1a\u5f88\u9ad8\u5174\uff0c\u4f60\u5b8c\u6210\u4e86\u4f60\u7684\u7b2c\u4e00\u5929\u7684\u4fee\u70bc\u3002\u4eca\u540e\u6bcf\u5929\u6211\u4eec\u90fd\u4f1a\u5982\u6b64\u7684\u4fee\u70bc\u3002");
                            promptChoice(0, "\u745e\u4e9a\uff1a\u662f\uff0c\u6211\u6709\u5403\u82e6\u7684\u5fc3\u7406\u51c6\u5907\u3002");
                            promptChoice(3, "\u5df4\u6bd4\u9686\uff1a\u8fd9\u4e2aR\u94fe\u63a5\u6c34\u6676N\u9001\u7ed9\u4f60\u5427\uff0c\u5b83\u80fd\u591fR\u4f7f\u65b0\u5408\u6210\u7684\u602a\u517d\u5b75\u5316N\u3002\u6700\u8fd1\u6211\u4eec\u65b0\u4fee\u5efa\u4e86\u4e00\u4e2aR\u8bb8\u613f\u6c60N\uff0c\u4f60\u53ef\u4ee5\u7528\u5b83\u732e\u796d\uff0cR\u53ec\u5524\u4f20\u8bf4\u4e2d\u7684\u795e\u4ed9N\uff0c\u8fd0\u6c14\u597d\u7684\u8bdd\u4f1a\u5f97\u5230\u4e00\u53ea\u7a00\u6709\u602a\u7269\u3002");
                            addItem(31, 1, false);
                        }

                        promptChoice(3, "\u5df4\u6bd4\u9686\uff1a\u4e0eR\u5229\u5b89\u5a1cN\u5bf9\u8bdd\uff0c\u53bb\u4f11\u606f\u5427\u3002");
                        alignment = -40;
                    } else if (checkStage151()) dungeonDepth = 160;
                    else if (checkStage251()) dungeonDepth = 260;
                    else promptChoice(3, "\u5df4\u6bd4\u9686\uff1a\u5c0a\u656c\u7684\u738b\u5b50\uff0c\u89c9\u5f97\u4fee\u70bc\u8f9b\u82e6\u4e48\uff1f");
                } else if (trigger.typeId == 22) {
                    promptChoice(2, "\u5229\u5b89\u5a1c\uff1a\u5c0a\u656c\u7684\u5ba2\u4eba\uff0c\u60a8\u8981\u4f11\u606f\u5417\uff1f\u53ea\u9700\u898150\u91d1\u5e01");
                    menu.setItemCount(2);
                    menu.setLabel(0, "\u4f4f\u5bbf");
                    menu.setLabel(1, "\u518d\u89c1");
                    final int choice = dialog.showMenu(menu);
                    if (choice == 0) if (gold >= 50) {
                        gold -= 50;
                        if (choice == 0) {
                            for (int i2 = 0; i2 < 3; ++i2) if (party[i2] != null) {
                                party[i2].magicSnapshot = party[i2].magic;
                                party[i2].currentHp = party[i2].maxHp;
                            }

                        }
                    } else promptChoice(2, "\u5229\u5b89\u5a1c\uff1a\u5bf9\u4e0d\u8d77\uff0c\u60a8\u7684\u94b1\u4e0d\u591f\uff01");
                    // The story advance at -40 happens whether or not the player paid for the
                    // stay. Any other stage runs the intro instead.
                    if (alignment == -40) {
                        setSpawnPosition(1, 1, 3, 4);
                        alignment = -30;
                        result = true;
                    } else playTransition(true);
                }
            }
        }

        return result;
    }
    public static boolean[]                dirtyFlags         =   null;
    public static int                      battleTeam;

	
	
    /**
     * Moves or spawns a hidden pickup NPC near the player, depending on gameMap.mapKind. It does
     * nothing for kinds 0, 10 and 20 or on map 9.
     */
    public final void placeHiddenPickup() {
        if(gameMap.mapKind == 0 || gameMap.mapKind == 20 || gameMap.mapKind == 10 || mapId == 9) return;
        // A roll of 20 to 99 triggers, about 80 percent of the time.
        if(Engine.randomInt(1, 100) >= 20) {
            int npcId, envType;
            if(gameMap.mapKind == 1) {
                npcId   = 131;
                envType = 0;
            } else if(gameMap.mapKind == 2) {
                npcId   = 132;
                envType = 0;
            } else if(gameMap.mapKind == 3) {
                npcId   = 133;
                envType = 0;
            } else if(gameMap.mapKind == 4) {
                npcId   = 134;
                envType = 18;
            } else if(gameMap.mapKind == 5) {
                npcId   = 135;
                envType = 2;
            } else {
                npcId   = -1;
                envType = 0;
            }
            // -999 means no tile was accepted. If all five tries fail, spawnX stays -999 and is
            // used as it is.
            int spawnY = -1, spawnX = -999;
            int repositionCount = 0;
            // up to five tries to find a tile of the wanted terrain type
            while(spawnX == -999 && repositionCount < 5){
                repositionCount++;
                spawnX = Engine.randomInt(1, 6);
                spawnY = Engine.randomInt(1, 6);
                if(gameMap.getCellValue(gameMap.tileX, gameMap.tileY, spawnX, spawnY) != envType) {
                    spawnX = -999;
                }
            }
            int index = -1;
            // Only one NPC of each pickup type is kept. An existing one is moved rather than a
            // second one spawned.
            for(int i = 0; i < 160; i++) {
                if(Npc.npcs[i] != null){
                    if(Npc.npcs[i].typeId == npcId) {
                        index = i;
                        break;
                    }
                }
            }
            // For states with no pickup, npcId is -1, so the lookups run but nothing spawns or
            // moves.
            if(npcId >= 0){
                if(index == -1)
                    Npc.spawn(npcId, gameMap.tileX, gameMap.tileY, spawnX, spawnY, false);
                else {
                    Npc.npcs[index].regionX = (byte)gameMap.tileX;
                    Npc.npcs[index].regionY = (byte)gameMap.tileY;
                    Npc.npcs[index].tileX   = (byte)spawnX;
                    Npc.npcs[index].tileY    = (byte)spawnY;
                }
            }
        }
    }
		
	
	
    /**
     * A skill shop loop. When skillIds is the same array object as passiveSkills, it uses the
     * passive-skill speaker; any other list uses the second speaker. The loop ends on cancel, too
     * little gold, a cancelled party or slot choice, or a duplicate skill.
     */
    public final void learnSkill(int[] skillIds) {
        if(skillIds == passiveSkills)
            promptChoice(2, "艾丽斯：这里的技能都是R被动技能N，在战斗中无法直接使用，但是它会持续提高你的怪物的一些能力。");
        else
            promptChoice(6, "潘多拉：这里的技能都是R无敌强大的技能N，如果你是穷鬼就不要流口水了。");

        int itemId = 0;
        while(itemId != -1){
            // One row per skill plus "取消", which returns -1 and ends the loop through the while
            // condition.
            menu.setItemCount(skillIds.length + 1);
            for(int i = 0; i < skillIds.length; i++){
                menu.setLabel(i, SkillTable.skills[skillIds[i]].name + " " + SkillTable.skills[skillIds[i]].price, skillIds[i]);
            }
            menu.setLabel(skillIds.length, "取消", -1);
            redraw();
            itemId = dialog.selectMenuOption(menu);
            if(itemId > -1){
                if(skillIds == passiveSkills)
                    promptChoice(2, "艾丽斯：R" + SkillTable.skills[itemId].name + "N，" + SkillTable.descriptions[itemId]);
                else
                    promptChoice(6, "潘多拉：R" + SkillTable.skills[itemId].name + "N，" + SkillTable.descriptions[itemId]);
                // Gold is checked right after the description, before any monster is chosen.
                // Running short ends the whole shop.
                if(gold < SkillTable.skills[itemId].price){
                    if(skillIds == passiveSkills)
                        promptChoice(2, "艾丽斯：你的钱不够哎？");
                    else
                        promptChoice(6, "潘多拉：你的钱不够哎？");
                    break;
                }
            } else continue;
            if(skillIds == passiveSkills)
                promptChoice(2, "艾丽斯：要给哪个怪物学呢？");
            else
                promptChoice(6, "潘多拉：要给哪个怪物学呢？");
            redraw();
            int partyIndex = choosePartyMonster();
			if(partyIndex < 0) break;
			redraw();
            boolean alreadyKnows = false;
            for(int i = 0; i < 4; i++){
                if(party[partyIndex].skillIds[i] == itemId) {
                    promptChoice(-1, "你的怪物已经拥有这个技能了。");
                    alreadyKnows = true;
                    break;
                }
            }
			if(alreadyKnows) break;
            promptChoice(-1, "选择一个位置存放技能，如果这个位置已经有技能了，那么新技能将替换原来的技能。");
            Monster temp = party[partyIndex];
            menu.setItemCount(4);
            for(int i = 0; i < 4; i++) {
                // Skill ids of 0 or below count as empty slots.
                if(temp.skillIds[i] > 0){
                    menu.setLabel(i, SkillTable.skills[temp.skillIds[i]].name);
                } else {
                    menu.setLabel(i, "空");
                }
            }
            redraw();
            int selection    = dialog.showMenu(menu);
            String name      = "空";
			if(selection < 0) break;
            if(temp.skillIds[selection] > 0)
                name = SkillTable.skills[temp.skillIds[selection]].name;
            redraw();
			// confirm defaults to 0 (yes), so an empty slot is filled without asking.
			int confirm = 0;
            if(temp.skillIds[selection] > 0){
                promptChoice(-1, "要用" + SkillTable.skills[itemId].name + "替换" + name + "吗？");
                menu.setItemCount(2);
                menu.setLabel(0, "是的");
                menu.setLabel(1, "不是");
                redraw();
                confirm = dialog.showMenu(menu);
            }
            // Gold is checked again here, and it is only deducted after the skill is written into
            // the slot.
            if(confirm == 0 && gold >= SkillTable.skills[itemId].price){
                temp.skillIds[selection] = itemId;
                redraw();
                if(skillIds == passiveSkills)
                    promptChoice(2, "艾丽斯：不错不错，你的" + temp.name + "很聪明，很快就学会了。");
                else
                    promptChoice(6, "潘多拉：不错不错，你的" + temp.name + "很聪明，很快就学会了。");
                gold -= SkillTable.skills[itemId].price;
            } else if(confirm == 0 && gold < SkillTable.skills[itemId].price){
                if(skillIds == passiveSkills)
                    promptChoice(2, "艾丽斯：你的" + temp.name + "虽然很聪明，但是这里教学环境太差了，你要知道没有钱是无法改善这些的。");
                else
                    promptChoice(6, "潘多拉：你的" + temp.name + "虽然很聪明，但是这里教学环境太差了，你要知道没有钱是无法改善这些的。");
            }
            if(skillIds == passiveSkills)
                promptChoice(2, "艾丽斯：再来看看其它的吧。");
            else
                promptChoice(6, "潘多拉：再来看看其它的吧。");
        }
    }

	
	
    /**
     * Handles the event of the NPC in slot eventIndex. Returns true unless a branch declines the
     * event: a refused or cancelled portal, an unwelcome shrine visit, an event 103 blocked by
     * alignment, or any event id no branch handles.
     */
    public final boolean handleEvent(int eventIndex) {
        boolean cancel = true;
        int eventId = Npc.npcs[eventIndex].typeId;
        // cursorY is saved so that a branch that changes it, as event 114 does, sets areaLevel
        // to 1 at the end.
        int lastVal = cursorY;
        // This clears the pending target with x = -1 first, so an event that moves nothing leaves
        // no stale destination behind.
        setSpawnPosition(-1, 0,0,0);
        
        // Ids 101-111, 112, 117, 97 and 150 and up keep the dirty latch, so standing on the same
        // trigger does not fire it again. Any other event clears the latch, which re-arms those
        // triggers.
        if((eventId >= 101 && eventId <= 111) || eventId >= 150 || eventId == 117 || eventId == 97 || eventId == 112);
        else dirty = false;
        
        if(eventId == 112 && !dirty){
            dirty = true;
            int max = mapId;
            // When gameMap.mapKind is 20, the map to check is the one saved in returnPosition[4], not
            // the current mapId.
            if(gameMap.mapKind == 20) max = returnPosition[4];
            // Only maps above 5 have a gate flag, at index max - 5. For example, map 11 uses
            // dirtyFlags[6]. Once a gate is opened, its flag stays set and the teleport list shows
            // instead.
            if(max > 5 && !dirtyFlags[max - 5] && gold >= 1600) {
                promptChoice(-1, "开启传送点需要1600，要开启吗？");
                menu.setItemCount(2);
                menu.setLabel(0, "开启");
                menu.setLabel(1, "取消");
                int selection = dialog.showMenu(menu);
                Engine.updateKeyEdges();
                if(selection == 0) {
                    promptChoice(-1, "你已经开启了这个传送门。");
                    dirtyFlags[max - 5] = true;
                    gold -= 1600;
                    cancel = false;
                    dirty = false;
                } else {
                    dirty = true;
                    cancel = false;
                }
            } else if(max > 5 && !dirtyFlags[max - 5] && gold < 1600){
                promptChoice(-1, "你没有钱开启这个传送点。");
                dirty = true;
                cancel = false;
            } else {
                dirty = true;
                promptChoice(0, "要到那里去呢？");
                // The menu holds 11 rows: 10 destinations plus "取消". Indices 8 and 9 of the loop
                // add no row.
                menu.setItemCount(11);
                int count  = 0;
                // Each flag index maps to a fixed destination map id, the value stored with the
                // option. Flag 5 maps to 21, flag 1 to 6, and so on. A "!" marks a gate that has
                // not been opened.
                for(int i = 0; i < 12; i++){
                    if(i == 0) {
                        menu.setLabel(count++, (dirtyFlags[i] ? "" : "!") + mapNames[bannerIndex[ 0]], 0);
                    } else if(i == 5) {
                        menu.setLabel(count++, (dirtyFlags[i] ? "" : "!") + mapNames[bannerIndex[10]], 21);
                    } else if(i == 1) {
                        menu.setLabel(count++, (dirtyFlags[i] ? "" : "!") + mapNames[bannerIndex[ 6]], 6);
                    } else if(i == 6) {
                        menu.setLabel(count++, (dirtyFlags[i] ? "" : "!") + mapNames[bannerIndex[11]], 11);
                    } else if(i == 2) {
                        menu.setLabel(count++, (dirtyFlags[i] ? "" : "!") + mapNames[bannerIndex[ 7]], 7);
                    } else if(i == 3) {
                        menu.setLabel(count++, (dirtyFlags[i] ? "" : "!") + mapNames[bannerIndex[ 8]], 8);
                    } else if(i == 4) {
                        menu.setLabel(count++, (dirtyFlags[i] ? "" : "!") + mapNames[bannerIndex[ 9]], 9);
                    } else if(i == 7) {
                        menu.setLabel(count++, (dirtyFlags[i] ? "" : "!") + mapNames[bannerIndex[12]], 12);
                    } else if(i == 10) {
                        menu.setLabel(count++, (dirtyFlags[i] ? "" : "!") + mapNames[bannerIndex[15]], 15);
                    } else if(i == 11) {
                        menu.setLabel(count++, (dirtyFlags[i] ? "" : "!") + mapNames[bannerIndex[16]], 16);
                    }
                }
                menu.setLabel(count, "取消", -1);
                int selection = dialog.selectMenuOption(menu);
                Engine.updateKeyEdges();
                if(selection >= 0) {
                    // The chosen map id becomes mapId directly. The branches below only set the
                    // arrival position for that map.
                    mapId = selection;
                    if(selection == 21) {
                        // Map 21 also records a return point with setReturnPosition, so leaving it
                        // can go back.
                        setReturnPosition(1,0,4,3,10);
                        setSpawnPosition(0,1,3,3);
                    } else if(selection == 0){
                        setSpawnPosition(1,0,3,3);
                    } else if(selection == 6){
                        setSpawnPosition(8,4,4,5);
                    } else if(selection == 7){
                        setSpawnPosition(2,1,4,3);
                    } else if(selection == 8){
                        setSpawnPosition(5,4,3,5);
                    } else if(selection == 9){
                        setSpawnPosition(1,0,6,6);
                    } else if(selection == 11){
                        setSpawnPosition(1,1,2,4);
                    } else if(selection == 12){
                        setSpawnPosition(4,6,3,4);
                    } else if(selection == 15){
                        setSpawnPosition(3,0,3,0);
                    } else if(selection == 16){
                        setSpawnPosition(0,3,0,4);
                    }
                } else{
                    dirty = true;
                    cancel = false;
                }
            }
        }
        
        else if(eventId >= 150 && eventId <= 157 && !dirty) {
            dirty = true;
            // An alignment from -20 to -11 turns the player away. The NPC found with findById(0)
            // has its key state set, and dismissNpc(1) is called.
            if(alignment >= -20 && alignment < -10) {
                promptChoice(-1, "这里不欢迎你。");
                setMoveRequest((byte)1, Npc.npcs[Npc.findById(0)]);
                updateNpcStates(1);
                cancel = false;
            } else {
                // This saves the current region, NPC 0's tile one row lower, and the current map,
                // so the interior exit can place the player back just outside.
                setReturnPosition(gameMap.tileX,gameMap.tileY,Npc.npcs[0].tileX,Npc.npcs[0].tileY + 1,mapId);
                setSpawnPosition(0,0,3,7);
                
                if(eventId == 152 || eventId == 155) {
                    mapId = 18;
                } else if(eventId == 153) {
                    mapId = 19;
                } else if(eventId == 151 || eventId == 154) {
                    mapId = 20;
                } else if(eventId == 150) {
                    mapId = 21;
                    // Shrine 150 enters map 21 at a different column than the other interiors.
                    setSpawnPosition(0,1,3,7);
                } else if(eventId == 156) {
                    mapId = 22;
                } else if(eventId == 157) {
                    mapId = 23;
                }
            }
        }
        else if(eventId == 117 && !dirty) {
            dirty = true;
            restoreReturnPosition();
        }

        else if(eventId == 101 && !dirty){
            dirty = true;
            if(mapId == 0){
                mapId = 6;
                setSpawnPosition(0,3,0,3);
                areaLevel = 1;
            } else {
                mapId = 0;
                setSpawnPosition(1,1,4,7);
                areaLevel = 0;
            }
        } else if(eventId == 103 && !dirty){
            dirty = true;
            // With alignment from 3 to 6, door 103 stays shut and the event reports false.
            if(alignment > 2 && alignment < 7) {
                cancel = false;
            } else if(mapId == 10){
                mapId = 7;
                setSpawnPosition(2,0,3,1);
                areaLevel = 5;
            } else {
                mapId = 10;
                setSpawnPosition(1,1,3,7);
                areaLevel = 0;
            }
        } else if(eventId == 102 && !dirty){
            dirty = true;
            if(mapId == 6) {
                battleTeam = 1;
                mapId = 11;
                setSpawnPosition(0,3,4,7);
                areaLevel = 3;
            } else {
                mapId = 6;
                setSpawnPosition(10,3,3,0);
                areaLevel = 1;
            }
        } else if(eventId == 104 && !dirty){
            dirty = true;
            if(mapId == 8){
                mapId = 7;
                setSpawnPosition(0,2,0,2);
                areaLevel = 5;
            } else {
                mapId = 8;
                setSpawnPosition(0,1,3,4);
                areaLevel = 10;
            }
        } else if(eventId == 105 && !dirty){
            dirty = true;
            if(mapId == 12){
                mapId = 7;
                setSpawnPosition(5,3,7,4);
                areaLevel = 5;
            } else {
                mapId = 12;
                setSpawnPosition(0,4,2,4);
                areaLevel = 15;
            }
        } else if(eventId == 106 && !dirty){
            dirty = true;
            if(mapId == 9){
                mapId = 8;
                setSpawnPosition(5,0,7,5);
                areaLevel = 10;
            } else {
                mapId = 9;
                setSpawnPosition(0,1,0,5);
                areaLevel = 0;
            }
        } else if(eventId == 107 && !dirty){
            dirty = true;
            if(mapId == 14){
                mapId = 9;
                setSpawnPosition(3,1,7,5);
                areaLevel = 0;
            } else {
                mapId = 14;
                setSpawnPosition(0,0,4,0);
                areaLevel = 15;
            }
        } else if(eventId == 108 && !dirty){
            dirty = true;
            if(mapId == 13){
                mapId = 9;
                setSpawnPosition(3,0,7,5);
                areaLevel = 0;
            } else {
                mapId = 13;
                setSpawnPosition(0,0,3,0);
                areaLevel = 15;
            }
        } else if(eventId == 109 && !dirty){
            dirty = true;
            if(mapId == 17){
                mapId = 7;
                setSpawnPosition(0,0,0,3);
                areaLevel = 5;
            } else {
                mapId = 17;
                setSpawnPosition(0,3,4,7);
                areaLevel = 3;
            }
        } else if(eventId == 113) {
            areaLevel++;
            // This picks map 1 to 5 and advances areaLevel by one on each trigger. For example,
            // a roll of 37 gives 37 % 5 + 1 = 3.
            mapId  = (Engine.randomInt(0, 100) % 5) + 1;
        } else if(eventId == 114) {
            restoreSavedPosition();
            // Setting cursorY to -1 makes it differ from lastVal in almost every case, which
            // forces areaLevel to 1 at the end.
            cursorY    = -1;
        } else
            cancel     = false;
            
        // Pickups 131-136 give itemNames index 15-20, that is typeId - 116, and then hide the NPC
        // by setting regionX to -1. These pickups run after the chain above, which reports false
        // for them.
        if(eventId == 131){
            addItem(15, 1, true);
            promptChoice(0, "瑞亚：发现" + itemNames[15]);
            Npc.npcs[eventIndex].regionX = -1;
        }
        else if(eventId == 132){
            addItem(16, 1, true);
            promptChoice(0, "瑞亚：发现" + itemNames[16]);
            Npc.npcs[eventIndex].regionX = -1;
        }
        else if(eventId == 133){
            addItem(17, 1, true);
            promptChoice(0, "瑞亚：发现" + itemNames[17]);
            Npc.npcs[eventIndex].regionX = -1;
        }
        else if(eventId == 134){
            addItem(18, 1, true);
            promptChoice(0, "瑞亚：发现" + itemNames[18]);
            Npc.npcs[eventIndex].regionX = -1;
        }
        else if(eventId == 135){
            addItem(19, 1, true);
            promptChoice(0, "瑞亚：发现" + itemNames[19]);
            Npc.npcs[eventIndex].regionX = -1;
        }
        else if(eventId == 136){
            addItem(20, 1, true);
            promptChoice(0, "瑞亚：发现" + itemNames[20]);
            Npc.npcs[eventIndex].regionX = -1;
        }
        if(cursorY != lastVal) areaLevel = 1;
        return cancel;
    }
    
    public final void reportFound(int index) {
        promptChoice(-1, "发现R" + itemNames[index] + "N。");
    }
    public static int quitFlag = 0;
    public static int cursorY = 0;
    public static Image coverImageBackup = null;
    private static int curseTurns = 0;
    static boolean choosingStorage = false;
    static boolean darkMode = false;

    public final void showShop() {
        // Holds up to 45 item ids in display order; the unused slots stay -1 so the drawing loop
        // can skip them.
        int visible[] = new int[45];
        for (int i = 0; i < 45; i++) {
            visible[i] = -1;
        }
        // collect the owned items that have a price
        int vis = 0;
        for (int i = 0; i < 45; i++) {
            if (itemCounts[i] > 0 && getItemValue(i) > 0) {
                visible[vis++] = i;
            }
        }

        // Index of the last listed item, which is where scrolling stops. It is -1 when nothing is
        // listed.
        int right = vis - 1;
        int delta = 0;
        int soff = 0;
        Engine.updateKeyEdges();
        while (!Engine.isCancelPressed()) {
            Engine.markTime();
            Engine.updateKeyEdges();
            Engine.graphics.setColor(0x202741);
            Engine.graphics.fillRect(36, 43, 168, 186);
            Engine.graphics.setColor(0xdfddc8);
            Engine.graphics.fillRect(40, 67, 159, 134);
            Engine.graphics.setColor(0xffffff);
            Engine.graphics.drawString("名称", 44, 46, 0);
            Engine.graphics.drawString("价格", 120, 46, 0);
            Engine.graphics.drawString("拥有", 161, 46, 0);
            Engine.graphics.drawString(new StringBuffer().append("现金：").append(gold).toString(), 50, 207, 0);
            uiSprite.setAnimation(8, true);
            uiSprite.draw(Engine.graphics, screenWidth >> 1, 160);
            // Six rows are shown at once. Row i shows entry soff + i, with rows 22 pixels apart
            // starting at y 69.
            for (int i = 0; i < 6; i++) {
                int c = i + soff;
                int r = i * 22 + 69;
                if (visible[c] >= 0) {
                    if (i == delta) {
                        Engine.graphics.setColor(0x445173);
                        Engine.graphics.fillRect(44, r - 2, 152, 22);
                    }
                    Engine.graphics.setColor(0);
                    Engine.graphics.drawString(itemNames[visible[c]], 46, r, 0);
                    // The price column shows the value divided by 10 in integer division, so a
                    // value of 125 is shown as 12.
                    Engine.graphics.drawString(new StringBuffer().append("").append(getItemValue(visible[c]) / 10).toString(), 122, r, 0);
                    // The owned count is capped at 99 on screen so it fits the column. The stored
                    // count is left as it is.
                    Engine.graphics.drawString(new StringBuffer().append("").append(itemCounts[visible[c]] > 99 ? 99 : (int) itemCounts[visible[c]]).toString(), 166, r, 0);
                }
            }

            engine.redraw();
            // delta is the highlighted row (0 to 5) and soff is the scroll offset, so their sum
            // indexes into visible.
            int choice = soff + delta;
            if (Engine.isConfirmPressed()) {
                // When nothing is listed, choice is 0 and visible[0] is -1, so tradeItem is passed
                // -1.
                tradeItem(visible[choice], false, false);
                redraw();
                Engine.updateKeyEdges();
            }
            if (Engine.isUpPressed()) {
                if (delta > 0) {
                    delta--;
                } else if (soff > 0) {
                    soff--;
                }
            } else if (Engine.isDownPressed()) {
                // Down moves the highlight until row 5, then scrolls, and never moves past the
                // last listed item.
                if (choice < right && delta < 5) {
                    delta++;
                } else if (choice < right && delta >= 5) {
                    soff++;
                }
            }
            Engine.waitFrame();
        }
    }

    /**
     * Maps an item id to the check that decides whether it can be used. Id -1 (no selection), id
     * 18 and any unlisted id give false.
     */
    public final boolean canUseItem(int itemId) {
        if (itemId == -1) {
            return false;
        }
        if (itemId == 1) {

            return runStage14();
        } else if (itemId == 21) {
            boolean stage1 = runStage13() || runStage15() || checkStage14() || checkStage38();
            return stage1 || checkStage50Ks();
        } else if (itemId == 23) {
            boolean stage1 = checkStage15() || checkStage21() || checkStage37();
            return stage1 || checkStage50Xm();
        } else if (itemId == 20) {
            return checkStage39();
        } else if (itemId == 18) {
            return false;
        } else if (itemId == 19) {
            return checkStage31();
        } else if (itemId == 17) {
            return checkStage11();
        }
        return false;
    }

    /**
     * Applies the item the player picks. It returns true only for ids 5 and 21, which also set
     * cursorY to -1. Every other path returns false, even after an item was used.
     */
    public final boolean useInventoryItem() {
        int i = chooseItem(true);
        // A negative id means nothing was chosen, so nothing happens.
        if (i < 0) {
        } else if (i < 4
                || i == 15 || i == 16
                || i == 17 || i == 18
                || i == 19 || i == 20
                || i == 22 || i == 23
                || i == 24 || i == 25
                || i == 30 || i == 31
                || i == 32 || i == 33
                || i == 38 || i == 39) {
            redraw();
            promptChoice(0, "瑞亚：这里无法使用这个物品！");
        } else if (i == 40) {
            redraw();
            promptChoice(0, "瑞亚：对谁使用呢？");
            int j = choosePartyMonster();
            if (j >= 0) {
                // The count is lowered only when a target was chosen, so backing out of the party
                // menu costs nothing. The same holds for every targeted item below.
                party[j].speed += 50;
                itemCounts[i]--;
            }
        } else if (i == 6 || i == 7 || i == 8) {
            // Ids 6 to 8 heal 25, 50 or 75 percent of max HP. For example, with id 7 and maxHp
            // 200, j becomes 50 and then 100.
            int j = (i - 5) * 25;
            redraw();
            promptChoice(0, "瑞亚：对谁使用呢？");
            int k = choosePartyMonster();
            if (k >= 0) {
                j = j * party[k].maxHp / 100;
                // The message is shown with the full amount before the heal is capped, so it can
                // report more HP than was actually restored.
                promptChoice(-1, new StringBuffer().append("R").append(party[k].name).append("N|生命增加").append(j).append("点。").toString());
                party[k].currentHp += j;
                if (party[k].currentHp > party[k].maxHp) {
                    party[k].currentHp = party[k].maxHp;
                }
                itemCounts[i]--;
            }
        } else if (i == 21) {
            // Unlike id 5, id 21 does not lower its own count.
            restoreSavedPosition();
            cursorY = -1;
            return true;
        } else if (i == 9 || i == 10 || i == 11) {
            // Ids 9 to 11 restore 10, 20 or 30 percent of magic into magicSnapshot, capped at
            // magic.
            int j = (i - 8) * 10;
            redraw();
            promptChoice(0, "瑞亚：对谁使用呢？");
            int k = choosePartyMonster();
            if (k >= 0) {
                j = (j * party[k].magic) / 100;
                party[k].magicSnapshot += j;
                if (party[k].magicSnapshot > party[k].magic) {
                    party[k].magicSnapshot = party[k].magic;
                }
                itemCounts[i]--;
                promptChoice(-1, new StringBuffer().append("R").append(party[k].name).append("N|魔法增加").append(j).append("点。").toString());
            }
        } else if (i == 12 || i == 13 || i == 14) {
            // Ids 12 to 14 restore 20, 40 or 60 percent of both HP and magic. Each share is worked
            // out separately with integer division.
            int j = (i - 11) * 20;
            redraw();
            promptChoice(0, "瑞亚：对谁使用呢？");
            int k = choosePartyMonster();
            if (k >= 0) {
                int l = (j * party[k].maxHp) / 100;
                party[k].currentHp += l;
                if (party[k].currentHp > party[k].maxHp) {
                    party[k].currentHp = party[k].maxHp;
                }
                int m = (j * party[k].magic) / 100;
                party[k].magicSnapshot += m;
                if (party[k].magicSnapshot > party[k].magic) {
                    party[k].magicSnapshot = party[k].magic;
                }
                itemCounts[i]--;
                promptChoice(-1, new StringBuffer().append("R").append(party[k].name).append("N|生命增加").append(l).append("点，魔法增加").append(m).append("点。").toString());
            }
        } else if (i == 34 || i == 35 || i == 36 || i == 37) {
            redraw();
            promptChoice(0, "瑞亚：对谁使用呢？");
            int j = choosePartyMonster();
            if (j >= 0) {
                String s = "";
                if (i == 34) {
                    party[j].attack++;
                    s = "攻击力增加1点。";
                } else if (i == 35) {
                    party[j].defense++;
                    s = "防御力增加1点。";
                } else if (i == 36) {
                    party[j].magic++;
                    s = "魔法上限增加1点。";
                } else if (i == 37) {
                    party[j].maxHp++;
                    s = "生命上限增加1点。";
                }
                // clampStats follows the single-point stat raise, so any stat it clamps is bounded
                // even after an increase.
                party[j].clampStats();
                itemCounts[i]--;
                promptChoice(-1, new StringBuffer().append("R").append(party[j].name).append("N的").append(s).toString());
            }
        } else if (i == 4) {
            // Item 4 only works on maps 1 to 5. On map 0 or above 5 it is kept and a message is
            // shown.
            if (mapId == 0 || mapId > 5) {
                redraw();
                promptChoice(0, "瑞亚：在这里用？需要吗？不需要吗？需要吗……");
            } else {
                itemCounts[4]--;
                chooseMoveTarget(Npc.npcs[0]);
            }
        } else if (i == 5) {
            restoreSavedPosition();
            itemCounts[5]--;
            cursorY = -1;
            return true;
        } else if (i == 26 || i == 27) {
            if (i == 26) {
                // curseTurns is set to 50 for id 26 and to -5 for id 27. Using either item again
                // replaces the earlier value instead of adding to it.
                curseTurns = 50;
                promptChoice(-1, "你的遇敌机率大幅提高了。");
            } else {
                promptChoice(-1, "你的遇敌机率大幅降低了。");
                curseTurns = -5;
            }
            itemCounts[i]--;
        } else if (i == 28 || i == 29) {
            redraw();
            promptChoice(0, "瑞亚：对谁使用呢？");
            int j = choosePartyMonster();
            if (j >= 0) {
                if (i == 28) {
                    party[j].happiness += 10;
                    party[j].speed++;
                } else {
                    // The larger happiness item sets happiness straight to 100. The smaller one
                    // adds 10, which the check below caps at 100.
                    party[j].happiness = 100;
                    party[j].speed += 8;
                }
                if (party[j].happiness > 100) {
                    party[j].happiness = 100;
                }
                itemCounts[i]--;
                promptChoice(-1, new StringBuffer().append("你的R").append(party[j].name).append("N看起来很高兴。").toString());
            }
        }
        return false;
    }

    /**
     * Lets the player pick a party member.
     *
     * @return the party slot chosen, or -1 when the party is empty
     */
    public final int choosePartyMonster() {
        // Counts the filled party slots, because slots can be null with gaps between them. The
        // menu then lists only the filled slots, each tagged with its real slot index, so the
        // value returned is that slot index and not the menu position.
        int score = 0;
        for (int j = 0; j < party.length; j++) {
            if (party[j] != null) {
                score++;
            }
        }
        menu.setItemCount(score);
        if (score <= 0) {
            promptChoice(-1, "你没有任何怪物。");
            return -1;
        }
        int k = 0;
        for (int t = 0; t < party.length; t++) {
            if (party[t] != null) {
                menu.setLabel(k, party[t].name, t);
                k++;
            }
        }

        // darkMode is on only while this menu is open.
        darkMode = true;
        int selectedScore = dialog.selectMenuOption(menu);
        darkMode = false;
        return selectedScore;
    }

    /**
     * Lets the player pick a monster from storage.
     *
     * @return the storage slot chosen, or -1 when storage is empty
     */
    public final int chooseStoredMonster() {
        // Same as choosePartyMonster but for storage. Here the menu size is set only after the empty check,
        // so an empty storage leaves the menu untouched.
        int score = 0;
        for (int r = 0; r < storage.length; r++) {
            if (storage[r] != null) {
                score++;
            }
        }
        if (score <= 0) {
            promptChoice(-1, "仓库内没有怪物！");
            return -1;
        }
        menu.setItemCount(score);
        int k = 0;
        for (int r = 0; r < storage.length; r++) {
            if (storage[r] != null) {
                menu.setLabel(k, storage[r].name, r);
                k++;
            }
        }

        // choosingStorage is true only while the storage menu is open.
        choosingStorage = true;
        int selectedLevel = dialog.selectMenuOption(menu);
        choosingStorage = false;
        return selectedLevel;
    }

    public final void advanceTurn() {
        playTransition(false);
    }

    public final void clearRollState() {
        rollEvent7();
        rollEvent21();
    }

    @Override
    public final void run() {
        showSplashLogo();

        // The first yes or no question sets sound on (volume 100) or off (0). Background music
        // starts only when sound is on.
        int soundMode = askYesNo(true) ? 100 : 0;
        Engine.volume = (byte) soundMode;
        if (Engine.volume > 0) {
            Engine.playSound(1, -1);
        }

        playStory();

        try {
            itemInfoBox = new Menu(129, 58, 84, 135, 0, 0, 0xdfddc8, 0, 0, false);
            menu = new Menu(69, 73, 102, 133, 0xe09252, 0, 0xdfddc6, 1, 0, true);
            itemListMenu = new Menu(27, 125, 90, 70, 0xff0000, 0xffeda6, 0x212842, 1, 0, false);
            battleListMenu = new Menu(14, 107, 101, 79, 0xff0000, 0xffeda6, 0x212842, 1, 0, false);
            descriptionBox = new Menu(133, 94, 80, 100, 0xff0000, 0x1f2640, 0xdfddc8, 1, 0, false);
            wideDescriptionBox = new Menu(130, 74, 102, 116, 0xff0000, 0xffeda6, 0x212842, 0, 0, false);
            summaryBox = new Menu(29, 54, 182, 105, 0xffeda6, 0xffeda6, 0x212842, 0, 0, false);
            levelUpBox = new Menu(68, 61, 108, 135, 0xff0000, 0xffeda6, 0x212842, 0, 0, false);
            talkBox = new Menu(12, 188, 216, 62, 0, 0, 0xdfddc8, 0, 0, true);
            buyDialog = new Menu(12, 120, 216, 62, 0xffffff, 0xffffff, 0x202741, 0, 0, true);
            // This menu is created without keeping a reference to it.
            new Menu(12, 200, 216, 62, 0, 0, 0xdfddc8, 0, 0, true);
            SkillTable.loadAll();
            Engine.graphics.setColor(0);
            engine.renderFrame(0);
            // Once loading is done, a sound-on volume is lowered from 100 to 60. Sound that is off
            // stays at 0.
            if (Engine.volume > 0) {
                Engine.volume = 60;
            }
            while (true) {
                if (Engine.volume > 0) {
                    Engine.playSound(0, -1);
                }
                Engine.updateKeyEdges();
                // The cover image is loaded once and reused each time the title screen comes back.
                if (coverImageBackup == null) {
                    coverImageBackup = Image.loadImage("/cover.png");
                }
                Engine.graphics.drawImage(coverImageBackup, 0, 0, 0);
                engine.redraw();

                int k = showCoverMenu();
                // quitFlag and state are reset before every menu choice, so a game left through
                // quitFlag 1 does not carry its state into the next one.
                quitFlag = 0;
                resetForNewGame();
                if (k == 0) {
                    while (quitFlag != 1) {
                        playTurn(mapId, false);
                    }
                } else if (k == 1) {
                    // Turns start only if loading succeeds. Otherwise the loop goes back to the
                    // cover screen.
                    if (loadGame()) {
                        dirty = true;
                        boolean t = true;  // true only for the first turn after loading
                        while (quitFlag != 1) {
                            playTurn(mapId, t);
                            t = false;
                        }
                    }
                } else if (k == 2) {
                    showHelpScreen();
                } else if (k == 3) {
                    showIntroTextZero();
                } else if (k == 4) {
                    showIntroTextOne();
                } else if (k == 5) {
                    // Option 5 leaves the loop only after a confirming yes.
                    if (askYesNo(false)) {
                        break;
                    }
                }
            }
        } catch (Exception ex) {
        }
        // Reached when the player quits, or after any exception, which is caught here and not
        // reported.
        GameMidlet.current.onStateChange(true);
    }
  
  // Game Variables
  public static int gold = 0;               // Player's money
  /** 各物品的数量 */
  /** 道具数量 */
  public static short[] itemCounts;         // Item inventory quantities
  
  // State Flags
  public static boolean isShopOpen;
  
  // Lookup Tables
  public static final String[] itemNames;
  
  // Offering value of each item
  public static final int[] itemSellPrices;

  public BattleScreen(Display display)
  {
    try
    {
      engine = Engine.getInstance(maxX, maxY, 0, 0);
      display.replaceScreen(engine);
      dialog = new MenuRenderer(engine);
      gameMap = new AudioPlayer(canvasWidth, displayWidth);
      largeDigitFont = Image.loadImage("/title0.png");
      backLayer = Image.loadImage("/title1.png");
      backdrop = Image.loadImage("/bag.png");
      hpSprite = new Sprite("blood");
      uiSprite = new Sprite("ui");
      digitFont = Image.loadImage("/num1.png");
      damageDigitFont = Image.loadImage("/num2.png");
      heroImage = Image.loadImage("/num3.png");
      arrowImages[0] = new Sprite("ary");
      arrowImages[1] = arrowImages[0].copy();
      arrowImages[2] = arrowImages[0].copy();
      arrowImages[3] = arrowImages[0].copy();
      arrowImages[0].setAnimation(0, true);
      arrowImages[1].setAnimation(1, true);
      arrowImages[2].setAnimation(2, true);
      arrowImages[3].setAnimation(3, true);
      loadExtraData();
    }
    catch (Exception ignored) {}
  }
  
  // Revives the party with a revival crystal if one is left; otherwise sends it back to town.
  // Returns true when the party was sent back to town.
  private boolean handleDefeat()
  {
    boolean returnedToTown;
    // The inner test repeats the outer one, so the crystal is always spent when this branch runs.
    if (itemCounts[23] > 0)
    {
      if (itemCounts[23] > 0)
      {
        itemCounts[23] -= 1;
        promptChoice(-1, "\u4F60\u4F7F\u7528\u4E86\u590D\u6D3B\u6C34\u6676\u6765\u7EE7\u7EED\u6218\u6597\u3002");
      }
      for (int i = 0; i < 3; i++) {
        if (party[i] != null)
        {
          party[i].currentHp = party[i].maxHp;
          party[i].magicSnapshot = party[i].magic;
          // Happiness above 100 is cut back to 100 on revival.
          if (party[i].happiness > 100) {
            party[i].happiness = 100;
          }
        }
      }
      if (itemCounts[24] > 0)
      {
        promptChoice(-1, "\u4F60\u4F7F\u7528\u4E86\u4FDD\u9669\u5355\uFF0C\u907F\u514D\u4E86\u4E00\u573A\u91CD\u5927\u7684\u635F\u5931\u3002");
        itemCounts[24] -= 1;
      }
      else
      {
        promptChoice(-1, "\u4F60\u88AB\u602A\u517D\u5F3A\u8D70\u4E86\u4E00\u534A\u7684\u94B1\u5E01\u3002");
        // Without an insurance item, integer halving drops the odd coin, so 7 gold becomes 3.
        gold /= 2;
      }
      drawStatusBars();
      returnedToTown = false;
    }
    else
    {
      promptChoice(-1, "受伤回城。");
      // Sending the party back to town leaves fainted members at 1 HP rather than fully healing
      // them.
      for (int i = 0; i < 3; i++) {
        if ((party[i] != null) && (party[i].currentHp <= 0)) {
          party[i].currentHp = 1;
        }
      }
      restoreSavedPosition();
      returnedToTown = true;
    }
    return returnedToTown;
  }
  
  // Fuses a main monster with a partner monster into a new one
  private void fuseMonsters()
  {
    Engine.updateKeyEdges();
    Engine.graphics.setColor(2107201);
    Engine.graphics.fillRect(41, 43, 78, 119);
    Engine.graphics.setColor(14671304);
    Engine.graphics.fillRect(40, 170, 80, 46);
    Engine.graphics.fillRect(131, 170, 68, 45);
    uiSprite.setAnimation(10, true);
    uiSprite.draw(Engine.graphics, screenWidth >> 1, 160);
    // One list menu is reused for both picks, and row 0 holds a title entry, so the count is the
    // number of monsters plus one.
    Menu listMenu = new Menu(44, 50, 72, 107, 14455379, 16777215, 2107201, 1, 0, false);
    
    int monsterCount = 0;
    for (int i = 0; i < 3; i++) {
      if (party[i] != null) {
        monsterCount++;
      }
    }
    for (int i = 0; i < 20; i++) {
      if (storage[i] != null) {
        monsterCount++;
      }
    }
    // Fusion needs two distinct monsters, counting both party and storage.
    if (monsterCount < 2)
    {
      promptChoice(-1, "你必须拥有两只以上怪物才可以合成。");
      return;
    }
    listMenu.hasTitle = true;
    listMenu.setItemCount(monsterCount + 1);
    listMenu.setLabel(0, "主怪", 0);
    int row = 1;
    for (int i = 0; i < 3; i++) {
      if (party[i] != null)
      {
        // Party entries are tagged -i - 10 so they never collide with storage indices 0..19 or
        // with the -1 cancel result.
        listMenu.setLabel(row, party[i].name, -i - 10);
        row++;
      }
    }
    for (int i = 0; i < 20; i++) {
      if (storage[i] != null)
      {
        listMenu.setLabel(row, storage[i].name, i);
        row++;
      }
    }
    isShopOpen = true;
    int mainChoice = dialog.selectMenuOption(listMenu);
    isShopOpen = false;
    listMenu.hasTitle = false;
    if (mainChoice == -1) {
      return;
    }
    Monster mainMonster;
    if (mainChoice >= 0) {
      mainMonster = storage[mainChoice];
    } else {
      // A negative list value encodes party slot i as -i - 10, so -10 maps to slot 0 and -12 to
      // slot 2; storage entries use their own index, and -1 means cancelled.
      mainMonster = party[(-mainChoice - 10)];
    }
    Engine.graphics.drawString(mainMonster.name, 138, 172, 0);
    
    int partnerCount = 0;
    for (int i = 0; i < 3; i++) {
      // Only monsters of a different element can be partners, which also keeps the main monster
      // itself out of this list.
      if ((party[i] != null) && (party[i].element != mainMonster.element)) {
        partnerCount++;
      }
    }
    for (int i = 0; i < 20; i++) {
      if ((storage[i] != null) && (storage[i].element != mainMonster.element)) {
        partnerCount++;
      }
    }
    if (partnerCount <= 0)
    {
      promptChoice(-1, "没有可配合的怪物。");
      return;
    }
    listMenu.hasTitle = true;
    listMenu.setItemCount(partnerCount + 1);
    listMenu.setLabel(0, "副怪", 0);
    row = 1;
    for (int i = 0; i < 3; i++) {
      if ((party[i] != null) && (party[i].element != mainMonster.element))
      {
        listMenu.setLabel(row, party[i].name, -i - 10);
        row++;
      }
    }
    for (int i = 0; i < 20; i++) {
      if ((storage[i] != null) && (storage[i].element != mainMonster.element))
      {
        listMenu.setLabel(row, storage[i].name, i);
        row++;
      }
    }
    isShopOpen = true;
    int partnerChoice = dialog.selectMenuOption(listMenu);
    isShopOpen = false;
    listMenu.hasTitle = false;
    if (partnerChoice == -1) {
      return;
    }
    Monster partnerMonster;
    if (partnerChoice >= 0) {
      partnerMonster = storage[partnerChoice];
    } else {
      partnerMonster = party[(-partnerChoice - 10)];
    }
    Engine.graphics.drawString(partnerMonster.name, 138, 194, 0);
    
    int highEnough = 1;
    if ((mainMonster.level < 10) || (partnerMonster.level < 10))
    {
      highEnough = 0;
      promptChoice(-1, "你的怪物R等级太低N了，这样配合可能对新怪物R不利N，要配合这两只怪物吗？");
    }
    if (highEnough != 0) {
      promptChoice(5, "确定要合成吗？");
    }
    menu.setItemCount(2);
    menu.setLabel(0, "是的");
    menu.setLabel(1, "不是");
    int answer = dialog.showMenu(menu);
    if (answer != 0) {
      return;
    }
    playFusionAnimation();
    
    // Special pairings take precedence over the general fusion table
    int newType = -1;
    // The loop does not stop at the first hit, so if several special pairings match, the last
    // index wins, and that index becomes the new type.
    for (int i = 0; i < 50; i++) {
      if ((Monster.dropTable[i][0] == mainMonster.typeIndex) && (Monster.dropTable[i][1] == partnerMonster.typeIndex)) {
        newType = i;
      }
    }
    if (newType == -1) {
      // The general table is indexed by the main monster's type and the partner's tier, so
      // swapping main and partner can give a different result.
      newType = Monster.fusionTable[mainMonster.typeIndex][partnerMonster.tier];
    }
    Monster newborn = new Monster(newType, 1, true);
    
    int baseMaxHp = newborn.maxHp;
    int baseMagic = newborn.magic;
    int baseAttack = newborn.attack;
    int baseDefense = newborn.defense;
    // Each stat is a quarter of the parents' sum, but never below the newborn's own base; for
    // example, parents with 120 and 80 max HP give 50, which is kept only if the base is lower.
    newborn.maxHp = ((mainMonster.maxHp + partnerMonster.maxHp) / 4);
    newborn.magic = ((mainMonster.magic + partnerMonster.magic) / 4);
    newborn.attack = ((mainMonster.attack + partnerMonster.attack) / 4);
    newborn.defense = ((mainMonster.defense + partnerMonster.defense) / 4);
    if (newborn.maxHp < baseMaxHp) {
      newborn.maxHp = baseMaxHp;
    }
    if (newborn.magic < baseMagic) {
      newborn.magic = baseMagic;
    }
    if (newborn.attack < baseAttack) {
      newborn.attack = baseAttack;
    }
    if (newborn.defense < baseDefense) {
      newborn.defense = baseDefense;
    }
    // The average is cast to byte and then floored at 10, so the newborn always starts with at
    // least 10 happiness.
    newborn.happiness = ((byte)((mainMonster.happiness + partnerMonster.happiness) / 2));
    if (newborn.happiness < 10) {
      newborn.happiness = 10;
    }
    newborn.currentHp = newborn.maxHp;
    newborn.magicSnapshot = newborn.magic;
    newborn.element = -1;
    // Empty skill slots inherit the parents' skills, alternating between them
    int[] inheritedSkills = new int[8];
    for (int i = 0; i < 4; i++)
    {
      inheritedSkills[(i * 2)] = mainMonster.skillIds[i];
      inheritedSkills[(i * 2 + 1)] = partnerMonster.skillIds[i];
    }
    for (int i = 0; i < 4; i++) {
      if (newborn.skillIds[i] <= 0) {
        for (int s = 0; s < 8; s++) {
          if (inheritedSkills[s] > 0)
          {
            newborn.skillIds[i] = inheritedSkills[s];
            inheritedSkills[s] = 0;
            break;
          }
        }
      }
    }
    newborn.clampStats();
    promptChoice(-1, "新怪物R" + newborn.name + "[" + ((newborn.typeIndex % 10 == 0) ? "超" : "" + newborn.typeIndex % 10) + "阶]N诞生了。 ");
    showMonsterDetails(newborn, -1);
    promptChoice(5, "孵化新的怪物，需要一个R链接水晶N，确定要孵化吗？");
    boolean hatch = false;
    // This alignment value forces the hatch without asking and without needing a crystal: the
    // crystal count is set to 1 so the decrement below leaves 0, and alignment moves to -70 so
    // this happens only once.
    if (alignment == -77)
    {
      newborn.speed = 950;
      if (newborn.maxHp < 95) {
        newborn.maxHp = 95;
      }
      newborn.currentHp = newborn.maxHp;
      itemCounts[31] = 1;
      hatch = true;
      alignment = -70;
    }
    else
    {
      menu.setItemCount(2);
      menu.setLabel(0, "是的");
      menu.setLabel(1, "不是");
      // Agreeing is not enough; the hatch also needs at least one link crystal.
      if ((dialog.showMenu(menu) == 0) && (itemCounts[31] > 0)) {
        hatch = true;
      }
    }
    if (hatch)
    {
      itemCounts[31] -= 1;
      // Both parents are disposed and their slots cleared before the newborn is added, which frees
      // room for it.
      if (mainChoice >= 0)
      {
        storage[mainChoice].releaseResources();
        storage[mainChoice] = null;
      }
      else
      {
        party[(-mainChoice - 10)].releaseResources();
        party[(-mainChoice - 10)] = null;
      }
      if (partnerChoice >= 0)
      {
        storage[partnerChoice].releaseResources();
        storage[partnerChoice] = null;
      }
      else
      {
        party[(-partnerChoice - 10)].releaseResources();
        party[(-partnerChoice - 10)] = null;
      }
      if (storeMonster(newborn))
      {
        renameMonster(newborn);
        chooseJob(newborn);
        redraw();
        promptChoice(-1, "你获得了R" + Monster.monsterNames[newborn.typeIndex] + "N，命名为Y" + newborn.name + "N，职业为G" + (newborn.element < 0 ? "无" : Monster.jobNames[newborn.element]) + "N。");
      }
    }
    else
    {
      promptChoice(5, "看来孵化失败了，没有R链接水晶N我无法保证怪物能成功孵化。");
      // When hatching fails, only the partner is lost and the main monster is kept.
      if (partnerChoice >= 0)
      {
        storage[partnerChoice].releaseResources();
        storage[partnerChoice] = null;
      }
      else
      {
        party[(-partnerChoice - 10)].releaseResources();
        party[(-partnerChoice - 10)] = null;
      }
    }
  }
  
  private void playFusionAnimation()
  {
    Sprite fusionSprite = new Sprite("lianyao");
    Engine.normalMode = false;
    engine.renderFrame(0);
    fusionSprite.draw(Engine.graphics, screenWidth >> 1, 320);
    Engine.normalMode = true;
    // The sprite advances 38 frames, flashes for 6 frames without advancing, then resumes frames
    // 38 to 45, 46 steps in all.
    for (int i = 0; i < 38; i++)
    {
      Engine.markTime();
      engine.renderFrame(1180949);
      fusionSprite.draw(Engine.graphics, screenWidth >> 1, 320);
      engine.redraw();
      fusionSprite.nextFrame();
      Engine.waitFrame();
    }
    // Flash between the sprite and a white screen
    for (int i = 0; i < 6; i++)
    {
      Engine.markTime();
      // Even steps show the sprite and odd steps show plain white, giving three flashes.
      if (i % 2 == 0)
      {
        engine.renderFrame(1180949);
        fusionSprite.draw(Engine.graphics, screenWidth >> 1, 320);
      }
      else
      {
        engine.renderFrame(16777215);
      }
      engine.redraw();
      Engine.waitFrame();
    }
    for (int i = 38; i < 46; i++)
    {
      Engine.markTime();
      engine.renderFrame(1180949);
      fusionSprite.draw(Engine.graphics, screenWidth >> 1, 320);
      engine.redraw();
      fusionSprite.nextFrame();
      Engine.waitFrame();
    }
    Engine.normalMode = false;
    redraw();
    Engine.normalMode = true;
  }
  
  // Offers an item or a monster to summon the fairy, who grants an item or a monster
  private void makeOffering()
  {
    promptChoice(-2, "你可以选择交纳一些物品或者1只怪物作为供品。");
    int offerValue = 0;
    boolean offered = false;
    int offerKind;
    int offerIndex;
    do
    {
      offerKind = -1;
      offerIndex = -1;
      redraw();
      menu.hasTitle = true;
      menu.setItemCount(3);
      menu.setLabel(0, "选择供品");
      menu.setLabel(1, "物品");
      menu.setLabel(2, "怪物");
      int choice = dialog.showMenu(menu);
      menu.hasTitle = false;
      if (choice < 0) {
        return;
      }
      if (choice == 0)
      {
        offerIndex = chooseItem(true);
        if (offerIndex >= 0)
        {
          // An item's offering value is its sell price, used directly as the percent chance of
          // summoning, so a price of 100 or more always succeeds.
          offerValue = itemSellPrices[offerIndex];
          offered = true;
          offerKind = 0;
        }
      }
      else if (choice == 1)
      {
        int partySize = 0;
        for (int i = 0; i < 3; i++) {
          if (party[i] != null) {
            partySize++;
          }
        }
        // A party monster can only be offered while at least two are in the party, so the party is
        // never emptied.
        if (partySize <= 1)
        {
          promptChoice(-2, "你只有1只怪物，不能献祭。");
          redraw();
          return;
        }
        // This branch stores party indices when the result is kind 1 and storage indices when it
        // is kind 2; the switch below depends on that kind to clear the right array.
        offerIndex = choosePartyMonster();
        if (offerIndex >= 0)
        {
          offerValue = 100;
          offered = true;
          offerKind = 1;
        }
        else
        {
          int storedCount = 0;
          for (int i = 0; i < 20; i++) {
            if (storage[i] != null) {
              storedCount++;
            }
          }
          if (storedCount > 0)
          {
            offerIndex = chooseStoredMonster();
            if (offerIndex >= 0)
            {
              offerValue = 100;
              offered = true;
              offerKind = 2;
            }
          }
        }
      }
    } while (!offered);
    redraw();
    // The shown chance is capped at 99 even when the value is 100 or more.
    promptChoice(-2, "你献祭的怪物召唤神仙的几率大于" + (offerValue < 100 ? offerValue : 99) + "%，要召唤么？");
    menu.setItemCount(2);
    menu.setLabel(0, "召唤");
    menu.setLabel(1, "算了");
    if (dialog.showMenu(menu) != 0) {
      return;
    }
    // The offering is consumed only after the player confirms, whether or not the summon then
    // succeeds.
    switch (offerKind)
    {
    case 0: 
      itemCounts[offerIndex] -= 1;
      break;
    case 1: 
      party[offerIndex].releaseResources();
      party[offerIndex] = null;
      break;
    case 2: 
      storage[offerIndex].releaseResources();
      storage[offerIndex] = null;
      break;
    default: 
      break;
    }
    if (Engine.randomInt(0, 99) < offerValue)
    {
      waitForDialog(true);
      promptChoice(9, "我是传说中的神仙，你想要实现什么愿望？");
      menu.hasTitle = true;
      menu.setItemCount(3);
      menu.setLabel(0, "我想要个");
      menu.setLabel(1, "珍贵道具");
      menu.setLabel(2, "怪物");
      int wish;
      // The wish menu is modal and loops until a valid choice, so it cannot be cancelled.
      do
      {
        wish = dialog.showMenu(menu);
      } while (wish < 0);
      menu.hasTitle = false;
      if (wish == 0)
      {
        int tries = 0;
        int itemIndex;
        do
        {
          itemIndex = Engine.randomInt(0, 29);
          tries++;
        } while (((itemCounts[itemIndex] >= 99) && (tries <= 100)) || (itemIndex == 30) || (itemIndex == 38) || (itemIndex == 39));
        if (itemCounts[itemIndex] < 99) {
          itemCounts[itemIndex] += 1;
        }
        promptChoice(9, "实现你的愿望");
        promptChoice(0, "获得了R" + itemNames[itemIndex] + "N，感谢神仙姐姐");
      }
      else if (wish == 1)
      {
        menu.hasTitle = true;
        menu.setItemCount(6);
        menu.setLabel(0, "选择种族");
        menu.setLabel(1, "兽");
        menu.setLabel(2, "物质");
        menu.setLabel(3, "龙");
        menu.setLabel(4, "鸟");
        menu.setLabel(5, "恶魔");
        int race;
        do
        {
          race = dialog.showMenu(menu);
        } while (race < 0);
        menu.hasTitle = false;
        int roll = Engine.randomInt(0, 99);
        Monster wishedMonster;
        // The roll succeeds when it is below 30 minus its last digit, so 0 to 9, 10 to 18 and 20
        // to 27 pass, 27 values in all. A roll of exactly 32 gives a rare species from 7 or 8.
        // Anything else fails.
        if (roll < 30 - roll % 10) {
          // Race labels start at row 1, so the species index is race times 10 plus a variant
          // offset, for example race 2 with offset 3 gives type 23.
          wishedMonster = new Monster(race * 10 + Engine.randomInt(1, 7), 1, true);
        } else if (roll == 32) {
          wishedMonster = new Monster(race * 10 + Engine.randomInt(7, 9), 1, true);
        } else {
          wishedMonster = null;
        }
        if (wishedMonster != null)
        {
          promptChoice(9, "实现你的愿望");
          promptChoice(0, "获得了R" + wishedMonster.name + "N，感谢神仙姐姐");
          if (storeMonster(wishedMonster))
          {
            renameMonster(wishedMonster);
            chooseJob(wishedMonster);
            promptChoice(-1, "你获得了R" + Monster.monsterNames[wishedMonster.typeIndex] + "N，命名为Y" + wishedMonster.name + "N，职业为G" + (wishedMonster.element < 0 ? "无" : Monster.jobNames[wishedMonster.element]) + "N。");
            redraw();
          }
        }
        else
        {
          promptChoice(9, "你的愿望太过份了！");
          promptChoice(0, "真倒霉，许愿失败了！");
        }
      }
      for (int i = 0; i < 5; i++)
      {
        Engine.markTime();
        redraw();
        engine.redraw();
        Engine.waitFrame();
      }
      // This resets the animation of the character with id 14 once a wish has been granted.
      Npc.npcs[Npc.findById(14)].sprite.setAnimation(0, true);
    }
    else
    {
      waitForDialog(false);
      promptChoice(-1, "召唤失败了...");
    }
  }

    /**
     * Plays one hit sequence: a shake out and back, then seven knock-back frames. Three hits of
     * power/3+1 land at k = 8, 9 and 10. When hitsParty is set the active party member takes the damage;
     * otherwise the target creature does. With power = 10 that is 4 per hit, 12 in total. The return
     * value is always empty.
     */
    private String playSkill18Animation(Monster creature, boolean hitsParty, int power) {
        int xOffset = 0;

        // With integer division every power from 0 to 2 still deals 1 per hit. A negative power can make
        // the value zero or negative, which would heal.
        int damagePerHit = power / 3 + 1;
        Sprite sprite = new Sprite("skill18", "skill16");
        Monster partyMonster = party[activeIndex];
        // The second setLoop call overrides the first when hitsParty is false. Judging by the names,
        // this mirrors the sprite for the opposite side.
        sprite.setAnimation(1, true);

        if (!hitsParty) {
            sprite.setAnimation(-1, true);
        }

        int shakeDir;
        if (hitsParty) {
            shakeDir = -5;
        } else {
            shakeDir = 5;
        }

        for (int m = 0; m < 5; m++) {
            Engine.markTime();

            drawBattleScene(creature);
            drawCombatFrame(creature, 68, 120, 176, 120);

            engine.redraw();
            // The offset is pushed out by 5 steps of shakeDir and pulled back by 10, so each skill
            // leaves shakeOffset 25 units from where it began, in the direction opposite to
            // shakeDir.
            shakeOffset += shakeDir;
            Engine.waitFrame();
        }

        for (int n = 0; n < 4; n++) {
            Engine.markTime();

            drawBattleScene(creature);
            drawCombatFrame(creature, 68, 120, 176, 120);
            sprite.draw(Engine.graphics, screenWidth >> 1, 155);
            engine.redraw();
            sprite.nextFrame();
            Engine.waitFrame();
        }

        for (int j = 0; j < 10; j++) {
            Engine.markTime();

            drawBattleScene(creature);
            drawCombatFrame(creature, 68, 120, 176, 120);
            sprite.draw(Engine.graphics, screenWidth >> 1, 155);
            engine.redraw();
            shakeOffset -= shakeDir;
            Engine.waitFrame();
        }

        // Damage lands on fixed frames; the struck side is knocked back a little.
        for (int dY = 0, k = 5; k < 14; k++) {
            Engine.markTime();
            engine.renderFrame(0);

            drawBattleScene(creature);
            drawCombatFrame(creature, dY + 68, 120, xOffset + 176, 120);

            Effect.updateAndDraw(Engine.graphics);
            if (k == 8 && hitsParty) {
                partyMonster.currentHp -= damagePerHit;

                // Clamps right after each hit, so HP never shows below 0 between hits and the
                // spawned numbers always follow a clamped value.
                clampVitals(creature);
                Effect.spawn(-damagePerHit, 43, 120, -3, -3, 11);

                dY = -4;
            } else if (k == 8 && !hitsParty) {
                creature.currentHp -= damagePerHit;

                clampVitals(creature);
                Effect.spawn(-damagePerHit, 201, 120, 3, -3, 11);

                xOffset = 4;
            } else if (k == 9 && hitsParty) {
                partyMonster.currentHp -= damagePerHit;
                clampVitals(creature);
                Effect.spawn(-damagePerHit, 43, 115, -3, -3, 11);
                dY = -2;
            } else if (k == 9 && !hitsParty) {
                creature.currentHp -= damagePerHit;
                clampVitals(creature);
                Effect.spawn(-damagePerHit, 201, 115, 3, -3, 11);
                xOffset = 2;
            } else if (k == 10 && hitsParty) {
                partyMonster.currentHp -= damagePerHit;
                clampVitals(creature);
                Effect.spawn(-damagePerHit, 43, 110, -3, -3, 11);
                dY = -3;
            } else if (k == 10 && !hitsParty) {
                creature.currentHp -= damagePerHit;
                clampVitals(creature);
                Effect.spawn(-damagePerHit, 201, 110, 3, -3, 11);
                xOffset = 3;
            }

            sprite.draw(Engine.graphics, screenWidth >> 1, 155);
            engine.redraw();

            sprite.nextFrame();
            Engine.waitFrame();
        }

        playMoveAnimation(partyMonster, creature);
        sprite.release();
        settle();

        return "";
    }

    /**
     * Records each NPC's requested direction once: 0 up, 1 down, 2 left, 3 right, or -1 for none.
     * Requests are checked in that order, so only the first one that is set counts. Then it runs
     * steps update passes, each drawing two frames.
     */
    private void updateNpcStates(int steps) {
        int state = 0;

        // The scan stops at the first null entry, so Npc.npcs must contain a null after its last
        // NPC or the index runs past the end of the array. Entries after a gap are never updated.
        while (Npc.npcs[state] != null) {
            Npc.npcStates[state] = -1;

            if (Npc.npcs[state].requestUp) {
                Npc.npcStates[state] = 0;
            } else if (Npc.npcs[state].requestDown) {
                Npc.npcStates[state] = 1;
            } else if (Npc.npcs[state].requestLeft) {
                Npc.npcStates[state] = 2;
            } else if (Npc.npcs[state].requestRight) {
                Npc.npcStates[state] = 3;
            }

            state++;
        }

        for (int i = 0; i < steps; i++) {
            state = 0;

            for (; Npc.npcs[state] != null; state++) {
                setMoveRequest(Npc.npcStates[state], Npc.npcs[state]);
            }

            Engine.markTime();

            redraw();
            engine.redraw();

            Engine.waitFrame();
            Engine.markTime();

            redraw();
            engine.redraw();

            Engine.waitFrame();
        }
    }

    // Clamps HP to [0, max] and MP to its max, for the active party member and the given creature.
    private void clampVitals(final Monster creature) {
        final Monster partyMonster = party[activeIndex];

        if (partyMonster.currentHp > partyMonster.maxHp) {
            partyMonster.currentHp = partyMonster.maxHp;
        }

        if (partyMonster.currentHp < 0) {
            partyMonster.currentHp = 0;
        }

        if (partyMonster.magicSnapshot > partyMonster.magic) {
            partyMonster.magicSnapshot = partyMonster.magic;
        }

        if (creature.currentHp > creature.maxHp) {
            creature.currentHp = creature.maxHp;
        }

        if (creature.currentHp < 0) {
            creature.currentHp = 0;
        }

        if (creature.magicSnapshot > creature.magic) {
            creature.magicSnapshot = creature.magic;
        }
    }

    /**
     * Works like playSkill18Animation, but damage is power/5+1 and it lands five times, at k = 8 to 12,
     * over 17 frames. With power = 10 that is 3 per hit, 15 in total.
     */
    private String playSkill19Animation(Monster creature, boolean hitsParty, int power) {
        int xOffset = 0;
        int damagePerHit = power / 5 + 1;
        final Sprite sprite = new Sprite("skill19", "skill16");
        final Monster partyMonster = party[activeIndex];

        sprite.setAnimation(1, true);

        if (!hitsParty) {
            sprite.setAnimation(-1, true);
        }

        final int shakeDir;

        if (hitsParty) {
            shakeDir = -5;
        } else {
            shakeDir = 5;
        }

        for (int m = 0; m < 5; m++) {
            Engine.markTime();

            drawBattleScene(creature);
            drawCombatFrame(creature, 68, 120, 176, 120);

            engine.redraw();
            shakeOffset += shakeDir;
            Engine.waitFrame();
        }

        for (int n = 0; n < 4; n++) {
            Engine.markTime();

            drawBattleScene(creature);
            drawCombatFrame(creature, 68, 120, 176, 120);
            sprite.draw(Engine.graphics, screenWidth >> 1, 155);
            engine.redraw();

            sprite.nextFrame();
            Engine.waitFrame();
        }

        for (int j = 0; j < 10; j++) {
            Engine.markTime();
            drawBattleScene(creature);
            drawCombatFrame(creature, 68, 120, 176, 120);
            sprite.draw(Engine.graphics, screenWidth >> 1, 155);
            engine.redraw();
            shakeOffset -= shakeDir;
            Engine.waitFrame();
        }

        for (int dY = 0, k = 5; k < 22; k++) {
            Engine.markTime();
            engine.renderFrame(0);

            drawBattleScene(creature);
            drawCombatFrame(creature, dY + 68, 120, xOffset + 176, 120);

            Effect.updateAndDraw(Engine.graphics);
            if (k == 8 && hitsParty) {
                partyMonster.currentHp -= damagePerHit;

                clampVitals(creature);
                Effect.spawn(-damagePerHit, 43, 120, -3, -3, 11);

                dY = -4;
            } else if (k == 8 && !hitsParty) {
                creature.currentHp -= damagePerHit;

                clampVitals(creature);
                Effect.spawn(-damagePerHit, 201, 120, 3, -3, 11);

                xOffset = 4;
            } else if (k == 9 && hitsParty) {
                partyMonster.currentHp -= damagePerHit;
                clampVitals(creature);
                Effect.spawn(-damagePerHit, 43, 115, -3, -3, 11);
                dY = -2;
            } else if (k == 9 && !hitsParty) {
                creature.currentHp -= damagePerHit;
                clampVitals(creature);
                Effect.spawn(-damagePerHit, 201, 115, 3, -3, 11);
                xOffset = 2;
            } else if (k == 10 && hitsParty) {
                partyMonster.currentHp -= damagePerHit;
                clampVitals(creature);
                Effect.spawn(-damagePerHit, 43, 110, -3, -3, 11);
                dY = -3;
            } else if (k == 10 && !hitsParty) {
                creature.currentHp -= damagePerHit;
                clampVitals(creature);
                Effect.spawn(-damagePerHit, 201, 110, 3, -3, 11);
                xOffset = 3;
            } else if (k == 11 && hitsParty) {
                partyMonster.currentHp -= damagePerHit;
                clampVitals(creature);
                Effect.spawn(-damagePerHit, 43, 120, -3, -3, 11);
                dY = -4;
            } else if (k == 11 && !hitsParty) {
                creature.currentHp -= damagePerHit;
                clampVitals(creature);
                Effect.spawn(-damagePerHit, 201, 120, 3, -3, 11);
                xOffset = 4;
            } else if (k == 12 && hitsParty) {
                partyMonster.currentHp -= damagePerHit;
                clampVitals(creature);
                Effect.spawn(-damagePerHit, 43, 115, -3, -3, 11);
                dY = -2;
            } else if (k == 12 && !hitsParty) {
                creature.currentHp -= damagePerHit;
                clampVitals(creature);
                Effect.spawn(-damagePerHit, 201, 115, 3, -3, 11);
                xOffset = 2;
            }

            sprite.draw(Engine.graphics, screenWidth >> 1, 155);
            engine.redraw();

            sprite.nextFrame();
            Engine.waitFrame();
        }

        playMoveAnimation(partyMonster, creature);
        sprite.release();
        settle();

        return "";
    }

    private void playHitAnimation(Monster creature) {
        drawBattleScene(creature);
        drawCombatFrame(creature, 68, 120, 176, 120);
    }

    /**
     * Damage is power/3+1, landing at k = 12, 13 and 14. The wind-up uses 8 sprite frames instead of
     * 4, and the status bars are drawn through drawStatusBars and the battle-frame pair instead of
     * drawBattleScene.
     */
    private String playSkill20Animation(Monster creature, boolean hitsParty, int power) {
        int xOffset = 0;
        int damagePerHit = power / 3 + 1;
        Sprite sprite = new Sprite("skill20");
        Monster partyMonster = party[activeIndex];

        sprite.setAnimation(1, true);

        if (!hitsParty) {
            sprite.setAnimation(-1, true);
        }

        int shakeDir;

        if (hitsParty) {
            shakeDir = -5;
        } else {
            shakeDir = 5;
        }

        for (int m = 0; m < 5; m++) {
            Engine.markTime();

            drawBattleScene(creature);
            drawCombatFrame(creature, 68, 120, 176, 120);

            engine.redraw();
            shakeOffset += shakeDir;

            Engine.waitFrame();
        }

        for (int n = 0; n < 8; n++) {
            Engine.markTime();

            drawBattleScene(creature);
            drawCombatFrame(creature, 68, 120, 176, 120);
            sprite.draw(Engine.graphics, screenWidth >> 1, 155);
            engine.redraw();

            sprite.nextFrame();
            Engine.waitFrame();
        }

        for (int j = 0; j < 10; j++) {
            Engine.markTime();

            drawBattleScene(creature);
            drawCombatFrame(creature, 68, 120, 176, 120);
            sprite.draw(Engine.graphics, screenWidth >> 1, 155);
            engine.redraw();
            shakeOffset -= shakeDir;

            Engine.waitFrame();
        }

        for (int dY = 0, k = 9; k < 16; k++) {
            Engine.markTime();
            engine.renderFrame(0);

            drawStatusBars(creature, 0);
            drawLeftPanel();
            drawRightPanel();
            drawCombatFrame(creature, dY + 68, 120, xOffset + 176, 120);
            Effect.updateAndDraw(Engine.graphics);
            if (k == 12 && hitsParty) {
                partyMonster.currentHp -= damagePerHit;

                clampVitals(creature);
                Effect.spawn(-damagePerHit, 43, 120, -3, -3, 11);

                dY = -4;
            } else if (k == 12 && !hitsParty) {
                creature.currentHp -= damagePerHit;

                clampVitals(creature);
                Effect.spawn(-damagePerHit, 201, 120, 3, -3, 11);

                xOffset = 4;
            } else if (k == 13 && hitsParty) {
                partyMonster.currentHp -= damagePerHit;
                clampVitals(creature);
                Effect.spawn(-damagePerHit, 43, 115, -3, -3, 11);
                dY = -2;
            } else if (k == 13 && !hitsParty) {
                creature.currentHp -= damagePerHit;
                clampVitals(creature);
                Effect.spawn(-damagePerHit, 201, 115, 3, -3, 11);
                xOffset = 2;
            } else if (k == 14 && hitsParty) {
                partyMonster.currentHp -= damagePerHit;
                clampVitals(creature);
                Effect.spawn(-damagePerHit, 43, 110, -3, -3, 11);
                dY = -3;
            } else if (k == 14 && !hitsParty) {
                creature.currentHp -= damagePerHit;
                clampVitals(creature);
                Effect.spawn(-damagePerHit, 201, 110, 3, -3, 11);
                xOffset = 3;
            }

            sprite.draw(Engine.graphics, screenWidth >> 1, 155);
            engine.redraw();

            sprite.nextFrame();
            Engine.waitFrame();
        }

        playMoveAnimation(partyMonster, creature);
        sprite.release();
        settle();

        return "";
    }

    /**
     * Writes the whole game state to the "SHXJ_1" store as five records: 1 meta, 2 party, 3
     * storage, 4 names, 5 auxiliary bytes. When a write fails, the failure is shown and neither
     * saveProgress nor the completion prompt runs.
     */
    public static final void saveRecordStore() {
        try {
            final RecordStore recordStore = RecordStore.open("SHXJ_1", true);

            final byte[] metaRecord = new byte[69];

            // A new store gets placeholder records first.
            if (recordStore.getRecordCount() < 4) {
                recordStore.addRecord(metaRecord, 0, 1);
                recordStore.addRecord(metaRecord, 0, 1);
                recordStore.addRecord(metaRecord, 0, 1);
                recordStore.addRecord(metaRecord, 0, 1);
                recordStore.addRecord(metaRecord, 0, 1);
            }

            // Gold is stored big-endian across four bytes, so 70000 (0x00011170) becomes 00 01 11
            // 70.
            metaRecord[0] = (byte) (gold >> 24 & 0xFF);
            metaRecord[1] = (byte) (gold >> 16 & 0xFF);
            metaRecord[2] = (byte) (gold >> 8 & 0xFF);
            metaRecord[3] = (byte) (gold & 0xFF);
            // alignment and mapId are cast to a single byte, so any value outside -128..127 wraps
            // when saved.
            metaRecord[4] = (byte) alignment;
            metaRecord[5] = (byte) mapId;

            // For map ids 1 to 5 the position bytes are all -1 instead of the first NPC's
            // coordinates. For any other map, Npc.npcs[0] must not be null here.
            if (mapId > 0 && mapId < 6) {
                metaRecord[6] = -1;
                metaRecord[7] = -1;
                metaRecord[8] = -1;
                metaRecord[9] = -1;
            } else {
                metaRecord[6] = Npc.npcs[0].regionX;
                metaRecord[7] = Npc.npcs[0].regionY;
                metaRecord[8] = Npc.npcs[0].tileX;
                metaRecord[9] = Npc.npcs[0].tileY;
            }

            // Copies dirtyFlags[0..12] into bytes 10..22 as 1 or 0, so dirtyFlags needs at least
            // 13 entries.
            for (int n = 10; n < 23; ++n) {
                if (dirtyFlags[n - 10]) {
                    metaRecord[n] = 1;
                } else {
                    metaRecord[n] = 0;
                }
            }

            // Copies itemCounts[0..44] into bytes 24..68. Each short is truncated to its low byte,
            // so a count of 300 is saved as 44.
            for (int n = 24; n < 69; ++n) {
                metaRecord[n] = (byte) itemCounts[n - 24];
            }

            // Meta layout: bytes 0-3 gold big-endian, 4 alignment, 5 mapId, 6-9 position or four
            // -1 bytes, 10-22 thirteen flags, 24-68 forty-five item counts. Byte 23 is never
            // written and stays 0.
            recordStore.writeRecord(1, metaRecord, 0, metaRecord.length);

            // 37 bytes per creature; a zero first byte marks an empty slot.
            final byte[] partyRecord = new byte[111];

            // Monster slot starts at byte slot*37, so slot 2 spans 74..110 and 3*37 = 111 fills the
            // buffer exactly. maxHp, magic, attack, currentHp, magicSnapshot and experience get
            // four bytes each; speed and defense get only their low 16 bits; each skill id gets
            // one byte.
            for (int slot = 0; slot < 3; ++slot) {
                final Monster creature = party[slot];

                if (creature != null) {
                    partyRecord[slot * 37 + 0] = creature.level;
                    partyRecord[slot * 37 + 1] = creature.typeIndex;
                    partyRecord[slot * 37 + 2] = creature.element;
                    partyRecord[slot * 37 + 3] = creature.colorVariant;
                    partyRecord[slot * 37 + 4] = (byte) (creature.maxHp >> 24 & 0xFF);
                    partyRecord[slot * 37 + 5] = (byte) (creature.maxHp >> 16 & 0xFF);
                    partyRecord[slot * 37 + 6] = (byte) (creature.maxHp >> 8 & 0xFF);
                    partyRecord[slot * 37 + 7] = (byte) (creature.maxHp & 0xFF);
                    partyRecord[slot * 37 + 8] = (byte) (creature.magic >> 24 & 0xFF);
                    partyRecord[slot * 37 + 9] = (byte) (creature.magic >> 16 & 0xFF);
                    partyRecord[slot * 37 + 10] = (byte) (creature.magic >> 8 & 0xFF);
                    partyRecord[slot * 37 + 11] = (byte) (creature.magic & 0xFF);
                    partyRecord[slot * 37 + 12] = (byte) (creature.attack >> 24 & 0xFF);
                    partyRecord[slot * 37 + 13] = (byte) (creature.attack >> 16 & 0xFF);
                    partyRecord[slot * 37 + 14] = (byte) (creature.attack >> 8 & 0xFF);
                    partyRecord[slot * 37 + 15] = (byte) (creature.attack & 0xFF);
                    partyRecord[slot * 37 + 16] = (byte) (creature.speed >> 8 & 0xFF);
                    partyRecord[slot * 37 + 17] = (byte) (creature.speed & 0xFF);
                    partyRecord[slot * 37 + 18] = (byte) (creature.defense >> 8 & 0xFF);
                    partyRecord[slot * 37 + 19] = (byte) (creature.defense & 0xFF);
                    partyRecord[slot * 37 + 20] = (byte) (creature.currentHp >> 24 & 0xFF);
                    partyRecord[slot * 37 + 21] = (byte) (creature.currentHp >> 16 & 0xFF);
                    partyRecord[slot * 37 + 22] = (byte) (creature.currentHp >> 8 & 0xFF);
                    partyRecord[slot * 37 + 23] = (byte) (creature.currentHp & 0xFF);
                    partyRecord[slot * 37 + 24] = (byte) (creature.magicSnapshot >> 24 & 0xFF);
                    partyRecord[slot * 37 + 25] = (byte) (creature.magicSnapshot >> 16 & 0xFF);
                    partyRecord[slot * 37 + 26] = (byte) (creature.magicSnapshot >> 8 & 0xFF);
                    partyRecord[slot * 37 + 27] = (byte) (creature.magicSnapshot & 0xFF);
                    partyRecord[slot * 37 + 28] = (byte) (creature.experience >> 24 & 0xFF);
                    partyRecord[slot * 37 + 29] = (byte) (creature.experience >> 16 & 0xFF);
                    partyRecord[slot * 37 + 30] = (byte) (creature.experience >> 8 & 0xFF);
                    partyRecord[slot * 37 + 31] = (byte) (creature.experience & 0xFF);
                    partyRecord[slot * 37 + 32] = (byte) (creature.skillIds[0] & 0xFF);
                    partyRecord[slot * 37 + 33] = (byte) (creature.skillIds[1] & 0xFF);
                    partyRecord[slot * 37 + 34] = (byte) (creature.skillIds[2] & 0xFF);
                    partyRecord[slot * 37 + 35] = (byte) (creature.skillIds[3] & 0xFF);
                    partyRecord[slot * 37 + 36] = creature.happiness;
                } else {
                    // An empty slot is marked only by a zero level byte. A creature whose level is
                    // 0 would therefore read back the same as an empty slot.
                    partyRecord[slot * 37 + 0] = 0;
                }
            }

            recordStore.writeRecord(2, partyRecord, 0, partyRecord.length);

            // Uses the same 37-byte layout as the party record, for 20 storage slots: 20*37 = 740.
            final byte[] stashRecord = new byte[740];

            for (int slot = 0; slot < 20; ++slot) {
                final Monster creature = storage[slot];

                if (creature != null) {
                    stashRecord[slot * 37 + 0] = creature.level;
                    stashRecord[slot * 37 + 1] = creature.typeIndex;
                    stashRecord[slot * 37 + 2] = creature.element;
                    stashRecord[slot * 37 + 3] = creature.colorVariant;
                    stashRecord[slot * 37 + 4] = (byte) (creature.maxHp >> 24 & 0xFF);
                    stashRecord[slot * 37 + 5] = (byte) (creature.maxHp >> 16 & 0xFF);
                    stashRecord[slot * 37 + 6] = (byte) (creature.maxHp >> 8 & 0xFF);
                    stashRecord[slot * 37 + 7] = (byte) (creature.maxHp & 0xFF);
                    stashRecord[slot * 37 + 8] = (byte) (creature.magic >> 24 & 0xFF);
                    stashRecord[slot * 37 + 9] = (byte) (creature.magic >> 16 & 0xFF);
                    stashRecord[slot * 37 + 10] = (byte) (creature.magic >> 8 & 0xFF);
                    stashRecord[slot * 37 + 11] = (byte) (creature.magic & 0xFF);
                    stashRecord[slot * 37 + 12] = (byte) (creature.attack >> 24 & 0xFF);
                    stashRecord[slot * 37 + 13] = (byte) (creature.attack >> 16 & 0xFF);
                    stashRecord[slot * 37 + 14] = (byte) (creature.attack >> 8 & 0xFF);
                    stashRecord[slot * 37 + 15] = (byte) (creature.attack & 0xFF);
                    stashRecord[slot * 37 + 16] = (byte) (creature.speed >> 8 & 0xFF);
                    stashRecord[slot * 37 + 17] = (byte) (creature.speed & 0xFF);
                    stashRecord[slot * 37 + 18] = (byte) (creature.defense >> 8 & 0xFF);
                    stashRecord[slot * 37 + 19] = (byte) (creature.defense & 0xFF);
                    stashRecord[slot * 37 + 20] = (byte) (creature.currentHp >> 24 & 0xFF);
                    stashRecord[slot * 37 + 21] = (byte) (creature.currentHp >> 16 & 0xFF);
                    stashRecord[slot * 37 + 22] = (byte) (creature.currentHp >> 8 & 0xFF);
                    stashRecord[slot * 37 + 23] = (byte) (creature.currentHp & 0xFF);
                    stashRecord[slot * 37 + 24] = (byte) (creature.magicSnapshot >> 24 & 0xFF);
                    stashRecord[slot * 37 + 25] = (byte) (creature.magicSnapshot >> 16 & 0xFF);
                    stashRecord[slot * 37 + 26] = (byte) (creature.magicSnapshot >> 8 & 0xFF);
                    stashRecord[slot * 37 + 27] = (byte) (creature.magicSnapshot & 0xFF);
                    stashRecord[slot * 37 + 28] = (byte) (creature.experience >> 24 & 0xFF);
                    stashRecord[slot * 37 + 29] = (byte) (creature.experience >> 16 & 0xFF);
                    stashRecord[slot * 37 + 30] = (byte) (creature.experience >> 8 & 0xFF);
                    stashRecord[slot * 37 + 31] = (byte) (creature.experience & 0xFF);
                    stashRecord[slot * 37 + 32] = (byte) (creature.skillIds[0] & 0xFF);
                    stashRecord[slot * 37 + 33] = (byte) (creature.skillIds[1] & 0xFF);
                    stashRecord[slot * 37 + 34] = (byte) (creature.skillIds[2] & 0xFF);
                    stashRecord[slot * 37 + 35] = (byte) (creature.skillIds[3] & 0xFF);
                    stashRecord[slot * 37 + 36] = creature.happiness;
                } else {
                    stashRecord[slot * 37 + 0] = 0;
                }
            }

            recordStore.writeRecord(3, stashRecord, 0, stashRecord.length);

            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

            // Names are written only for occupied slots, with no slot index, in party order and
            // then storage order. A reader has to match them to the occupied slots of records 2
            // and 3 in that same order. A null name makes writeUTF throw, and that skips records 4
            // and 5.
            for (int slot = 0; slot < 3; ++slot) {
                if (party[slot] != null) {
                    dataOutputStream.writeUTF(party[slot].name);
                }
            }

            for (int slot = 0; slot < 20; ++slot) {
                if (storage[slot] != null) {
                    dataOutputStream.writeUTF(storage[slot].name);
                }
            }

            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            recordStore.writeRecord(4, byteArray, 0, byteArray.length);

            // savedPosition must hold at least 4 entries and returnPosition at least 5. The four ints
            // that follow are each kept only as their low byte.
            final byte[] auxRecord = {
                    savedPosition[0], savedPosition[1], savedPosition[2], savedPosition[3],
                    returnPosition[0], returnPosition[1], returnPosition[2], returnPosition[3], returnPosition[4],
                    (byte) areaLevel,
                    (byte) activeIndex,
                    (byte) currentIndex,
                    (byte) zoneIndex
            };

            recordStore.writeRecord(5, auxRecord, 0, auxRecord.length);

            // Called only on the success path, so if an exception is thrown the store is left as
            // it was.
            recordStore.close();
        } catch (Exception e) {
            e.printStackTrace();
            promptChoice(-1, "保存失败。");
            return;
        }

        saveProgress();
        promptChoice(-1, "\u4fdd\u5b58\u5b8c\u6bd5\u3002");
    }

    /**
     * The name is replaced only when the prompt returns a non-empty string, so an empty entry
     * keeps the old name.
     */
    private void renameMonster(Monster mon) {
        String name = promptName(mon.name);
        if (name.length() > 0) {
            mon.name = name;
        }
    }

  static
  {
    screenWidth = 240;
    screenHeight = 320;
    maxX = 240;
    maxY = 320;
    // The map view is 8 tiles of 30 px each way, drawn from y 25.
    canvasWidth = 240;
    displayWidth = 240;
    // The yes and no of a question stand in the bottom corners.
    buttonY = 320;
    itemNames = new String[] {
      "初级符", "中级符", "高级符", "神圣符", "寻宝罗盘", "回城卷轴", "小药水", "中药水", "大药水", "小魔水",
      "中魔水", "大魔水", "生命果", "魔力果", "圣果", "古老钥匙", "灵魂石", "泰坦卷轴", "贵族勋章", "橡木枝",
      "冰晶石", "传送石", "贵宾卡", "复活水晶", "保险单", "幸运币", "媚怪香", "驱怪香", "怪物零食", "怪物大餐",
      "神秘石", "链接水晶", "草药", "马多里草", "力量药剂", "防御药剂", "魔力药剂", "生命药剂", "宝石", "金块",
      "修炼药剂", "匿名药剂", "未知符文", "超强药剂", "巨魔药剂" };
    itemDescriptions = new String[] {
      "捕捉怪物用的符", "更容易捕捉怪物", "很容易捕捉怪物", "几乎一定能捕捉怪物", "在迷宫里找到宝物", "回到上次的城镇", "恢复一成生命", "恢复两成生命", "恢复三成生命", "恢复一成魔法",
      "恢复两成魔法", "恢复三成魔法", "恢复生命和魔法", "恢复魔法和生命", "大量恢复生命和魔法", "古老的钥匙", "发光的石头", "记载泰坦之力的卷轴", "贵族的证明", "橡木智者的树枝",
      "寒冷的晶石", "随时回到城镇", "购物打七折", "战败时复活全队", "战败时不丢钱", "购物时有时多得一个", "提高遇敌机率", "降低遇敌机率", "提高亲和", "大幅提高亲和",
      "奇怪的石头", "使新合成的怪兽孵化", "治病的草药", "湿地里的草", "攻击力加一", "防御力加一", "魔法上限加一", "生命上限加一", "值钱的宝石", "值钱的金块",
      "提高职业熟练度", "来历不明的药剂", "来历不明的符文", "很强的药剂", "巨魔的药剂" };
    descriptions = itemDescriptions;
    itemValues = new int[] {
      100, 300, 800, 2000, 500, 200, 50, 150, 400, 60,
      180, 450, 200, 250, 800, 0, 0, 0, 0, 0,
      0, 0, 5000, 1500, 1000, 3000, 300, 300, 100, 600,
      1000, 0, 0, 0, 2000, 2000, 2000, 2000, 2000, 5000,
      500, 1000, 1000, 1000, 1000 };
    // An offered item's value is its percent chance of calling the fairy.
    itemSellPrices = new int[] {
      5, 10, 20, 40, 10, 5, 1, 3, 8, 1,
      3, 8, 4, 5, 15, 0, 0, 0, 0, 0,
      0, 0, 60, 30, 20, 50, 5, 5, 2, 10,
      100, 0, 0, 0, 40, 40, 40, 40, 40, 100,
      10, 20, 20, 20, 20 };
    labels = new String[] { "怪物", "物品", "系统" };
    barX = new int[] { 22, 92, 161 };
    attackBonuses = new int[3];
    defenseBonuses = new int[3];
    hpBarWidth = new int[3];
    counters = new int[3];
    saveBuffer = new byte[50];
    itemCounts = new short[45];
    dirtyFlags = new boolean[13];
    spawnPosition = new byte[] { -1, -1, -1, -1 };
    returnPosition = new byte[5];
    savedPosition = new byte[] { 1, 1, 3, 7 };
    // Item shops by town, then monster shops by town; a monster's price goes by its place in the
    // list.
    itemStock = new int[] { 0, 5, 6, 9, 12, 26, 27, 28 };
    itemStock10 = new int[] { 0, 1, 6, 7, 9, 10, 23, 24 };
    itemStock9 = new int[] { 1, 2, 7, 8, 10, 11, 13, 29 };
    monsterStock = new int[] { 1, 11, 21, 31 };
    monsterStock11 = new int[] { 2, 12, 22, 32 };
    monsterStock12 = new int[] { 3, 13, 23, 33 };
    monsterStock13 = new int[] { 4, 14, 24, 34 };
    monsterStock14 = new int[] { 5, 15, 25, 35 };
    monsterPrices = new int[] { 1000, 2000, 3000, 5000 };
    // Skills taught by the two teachers: passive ones, then strong ones.
    passiveSkills = new int[] { 39 };
    strongSkills = new int[] { 36, 38 };
    mapNames = new String[] {
      "梦境", "瑞亚村", "卡桑城", "地下迷宫", "微风草原", "灵兽草原", "吞噬神庙", "瘟疫之地", "马多里湿地", "火焰之河",
      "世界之石大殿", "无间地狱", "幽暗森林", "盗贼洞窟" };
    // The banner (and the name in mapNames) of each map id; ids 18 to 23 are the houses.
    bannerIndex = new byte[] { 1, 3, 3, 3, 3, 3, 4, 5, 6, 2, 2, 7, 8, 9, 10, 11, 12, 13, 1, 1, 1, 1, 1, 1 };
    dialogTexts = new String[50];
    monsterDescriptions = new String[50];
    for (int i = 0; i < 50; i++)
    {
      dialogTexts[i] = "种族：" + Monster.elementNames[i % 10 == 0 ? 5 : i / 10];
      monsterDescriptions[i] = "生命" + Monster.baseHp[i] + " 攻击" + Monster.baseAttack[i] + " 防御" + Monster.baseDefense[i];
    }
    packedData = null;
    messages = null;
    sinTable = null;
    hitRates = null;
    priceTable = null;
    menuLabels = null;
    hintTexts = null;
    itemPrices = null;
    itemEffects = null;
    attackPowers = null;
    attackCosts = null;
    attackRanges = null;
    attackSpeeds = null;
    intTable = null;
    valueTable = null;
  }
}
