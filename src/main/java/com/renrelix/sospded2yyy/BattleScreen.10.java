package com.renrelix.sospded2yyy;

import app.store.RecordStore;
import app.game.ui.Image;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class BattleScreen implements Runnable {
	public static GameState player = null;

	public static MenuRenderer dialog = null;

	public static Engine buffer;
	public static Menu activeScene = null;
	/** 出战的怪物 */
	public static Monster[] party = new Monster[3];
	/** 仓库中的怪物 */
	public static Monster[] storage = new Monster[20];
	public static Menu menu = null;
	public static Menu popupMenu = null;
	public static Image image = null;
	public static short screenWidth;
	public static boolean[] dirtyFlags;
	public static int mapId = 0;
	public static int alignment = 0;
	public static int frameTime = 0;
	/** 道具数量 */
	public static short[] itemCounts;
	public static int battleState = 0;
	public static byte[] cacheBytes5;
	public static int currentIndex = 0;
	public static byte[] colorBytes;
	public static int bonus = 1;
	public static int gold = 0;
	public static byte[] saveBuffer;

	static boolean isPaused = false;

	/** 当前出战怪物在 party 中的位置 */
	public static int activeSlot = 0;

	private String playSkillA(Monster enemy, boolean enemyCasts, int power) {
		// Damage per hit is power / 3 + 1, and it lands three times (frames 18, 19, 20); with
		// power 30, each hit is 11, for 33 in total.
		int damage = power / 3 + 1;
		Monster own = party[activeSlot];
		Sprite sprite = new Sprite("skill21", "skill20");
		sprite.setFacing(1, true);
		// The sprite faces the side being hit: 1 when the enemy casts, -1 otherwise.
		if (!enemyCasts) {
			sprite.setFacing(-1, true);
		}

		int shakeStep;
		if (enemyCasts) {
			shakeStep = -5;
		} else {
			shakeStep = 5;
		}

		for (int frame = 0; frame < 5; ++frame) {
			Engine.beginFrame();
			applyDamage(enemy);
			drawCombatFrame(enemy, 68, 120, 176, 120);
			buffer.flush();
			shakeOffset += shakeStep;
			Engine.endFrame();
		}

		for (int frame = 0; frame < 14; ++frame) {
			Engine.beginFrame();
			applyDamage(enemy);
			drawCombatFrame(enemy, 68, 120, 176, 120);
			sprite.draw(Engine.graphics, screenWidth >> 1, 155);
			buffer.flush();
			sprite.nextFrame();
			Engine.endFrame();
		}

		for (int frame = 0; frame < 10; ++frame) {
			Engine.beginFrame();
			applyDamage(enemy);
			drawCombatFrame(enemy, 68, 120, 176, 120);
			sprite.draw(Engine.graphics, screenWidth >> 1, 155);
			buffer.flush();
			shakeOffset -= shakeStep;
			Engine.endFrame();
		}

		// 受击方的后退距离，每帧回落 1
		int leftRecoil = 0;
		int rightRecoil = 0;

		// Starting at 15 gives 9 frames, 15 to 23, with the hits on frames 18 to 20 in the middle.
		for (int frame = 15; frame < 24; ++frame) {
			Engine.beginFrame();
			if (leftRecoil > 0) {
				leftRecoil--;
			}
			if (rightRecoil > 0) {
				rightRecoil--;
			}

			buffer.fill(0);
			applyDamage(enemy);
			drawCombatFrame(enemy, 68 - leftRecoil, 120, rightRecoil + 176, 120);
			Effect.drawAll(Engine.graphics);
			// When the enemy casts, the party monster on the left loses HP and its number appears
			// near x = 43; otherwise the enemy on the right is hit, with its number near x = 201.
			if (frame == 18 && enemyCasts) {
				own.currentHp -= damage;
				clearDamage(enemy);
				Effect.addDamageNumber(-damage, 43, 120, -3, -3, 11);
				// The recoil kicks of 10, then 4, then 2 shrink one pixel per frame, so the target
				// is pushed back hard and then eases back into place.
				leftRecoil += 10;
			} else if (frame == 18 && !enemyCasts) {
				enemy.currentHp -= damage;
				clearDamage(enemy);
				Effect.addDamageNumber(-damage, 201, 120, 3, -3, 11);
				rightRecoil += 10;
			} else if (frame == 19 && enemyCasts) {
				own.currentHp -= damage;
				clearDamage(enemy);
				Effect.addDamageNumber(-damage, 43, 115, -3, -3, 11);
				leftRecoil += 4;
			} else if (frame == 19 && !enemyCasts) {
				enemy.currentHp -= damage;
				clearDamage(enemy);
				Effect.addDamageNumber(-damage, 201, 115, 3, -3, 11);
				rightRecoil += 4;
			} else if (frame == 20 && enemyCasts) {
				own.currentHp -= damage;
				clearDamage(enemy);
				Effect.addDamageNumber(-damage, 43, 110, -3, -3, 11);
				leftRecoil += 2;
			} else if (frame == 20 && !enemyCasts) {
				enemy.currentHp -= damage;
				clearDamage(enemy);
				Effect.addDamageNumber(-damage, 201, 110, 3, -3, 11);
				rightRecoil += 2;
			}

			sprite.draw(Engine.graphics, screenWidth >> 1, 155);
			if (frame == 18) {
				// On the first hit, the whole frame is drawn 4 pixels lower, as a single jolt.
				buffer.flushShifted(0, 4);
			} else {
				buffer.flush();
			}

			sprite.nextFrame();
			Engine.endFrame();
		}

		playMoveAnimation(own, enemy);
		sprite.release();
		settle();
		return "";
	}

	private void chooseJob(Monster monster) {
		redraw();
		promptChoice(-2, "为新怪物选择一个职业，不同职业会有不同的成长，并且都有隐藏技能哦！");
		menu.setSize(4);

		for (int i = 0; i < 4; ++i) {
			menu.setItem(i, Monster.jobNames[i], i);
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
			// A store with no records counts as a normal case; the message is shown and true is
			// returned without touching any state.
			if (store.getRecordCount() < 1) {
				promptChoice(-1, "没有任何进度可以读取。");
				return true;
			}

			byte[] header = new byte[69];
			store.readRecord(1, header, 0);
			// Header layout: bytes 0–3 gold, 4 alignment, 5 mapId, 6–9 passed to setCacheBytes4,
			// 10–22 the 13 flags, 24–68 the 45 item counts.
			gold = packBytesToInt(header[0], header[1], header[2], header[3]);
			alignment = header[4];
			mapId = header[5];
			setCacheBytes4(header[6], header[7], header[8], header[9]);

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
					party[i].dispose();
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
					storage[i].dispose();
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
					party[i].名字 = in.readUTF();
				}
			}

			for (int i = 0; i < 20; ++i) {
				if (storage[i] != null) {
					storage[i].名字 = in.readUTF();
				}
			}

			byte[] stateData = new byte[13];
			store.readRecord(5, stateData, 0);
			colorBytes[0] = stateData[0];
			colorBytes[1] = stateData[1];
			colorBytes[2] = stateData[2];
			colorBytes[3] = stateData[3];
			cacheBytes5[0] = stateData[4];
			cacheBytes5[1] = stateData[5];
			cacheBytes5[2] = stateData[6];
			cacheBytes5[3] = stateData[7];
			cacheBytes5[4] = stateData[8];
			battleState = stateData[9];
			activeSlot = stateData[10];
			// A slot outside 0–2 would index past the party array, so it falls back to 0.
			if (activeSlot < 0 || activeSlot > 2) {
				activeSlot = 0;
			}

			currentIndex = stateData[11];
			frameTime = stateData[12];
			if (currentIndex < 0) {
				currentIndex = 0;
			}

			store.close();
			if (partyCount > 0) {
				// This loop only ends because partyCount > 0 guarantees a slot that is not null;
				// after the range check above, it moves to the next occupied slot, wrapping from 2
				// back to 0.
				while (party[activeSlot] == null) {
					activeSlot = ++activeSlot % 3;
				}
			} else {
				// When the party is empty, the game can only continue from storage; with no
				// monster anywhere it returns false, which is the only false result.
				if (storageCount <= 0) {
					promptChoice(-1, "你没有任何怪物！请从新开始游戏");
					return false;
				}

				activeSlot = 0;

				for (int i = 0; i < 20; ++i) {
					if (storage[i] != null) {
						party[activeSlot] = storage[i];
						storage[i] = null;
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

	private String playSkillB(Monster enemy, boolean enemyCasts, int power) {
		// Damage per hit is power / 10 + 1, landing on frames 18 to 24 and 28 to 30, ten hits in
		// all; with power 30, each hit is 4, for 40 in total.
		int damage = power / 10 + 1;
		Monster own = party[activeSlot];
		Sprite sprite = new Sprite("skill23");
		sprite.setFacing(1, true);
		if (!enemyCasts) {
			sprite.setFacing(-1, true);
		}

		int shakeStep;
		if (enemyCasts) {
			shakeStep = -5;
		} else {
			shakeStep = 5;
		}

		for (int frame = 0; frame < 5; ++frame) {
			Engine.beginFrame();
			applyDamage(enemy);
			drawCombatFrame(enemy, 68, 120, 176, 120);
			buffer.flush();
			shakeOffset += shakeStep;
			Engine.endFrame();
		}

		for (int frame = 0; frame < 5; ++frame) {
			Engine.beginFrame();
			applyDamage(enemy);
			drawCombatFrame(enemy, 68, 120, 176, 120);
			sprite.draw(Engine.graphics, screenWidth >> 1, 155);
			buffer.flush();
			sprite.nextFrame();
			Engine.endFrame();
		}

		for (int frame = 0; frame < 10; ++frame) {
			Engine.beginFrame();
			applyDamage(enemy);
			drawCombatFrame(enemy, 68, 120, 176, 120);
			sprite.draw(Engine.graphics, screenWidth >> 1, 155);
			buffer.flush();
			shakeOffset -= shakeStep;
			Engine.endFrame();
		}

		// 受击方的后退距离，每帧回落 1
		int leftRecoil = 0;
		int rightRecoil = 0;

		// The frames run from 5 to 35, so the sprite keeps animating for a while after the last
		// hit on frame 30.
		for (int frame = 5; frame < 36; ++frame) {
			Engine.beginFrame();
			if (leftRecoil > 0) {
				leftRecoil--;
			}
			if (rightRecoil > 0) {
				rightRecoil--;
			}

			buffer.fill(0);
			applyDamage(enemy);
			drawCombatFrame(enemy, 68 - leftRecoil, 120, 176 - rightRecoil, 120);
			Effect.drawAll(Engine.graphics);
			if (frame == 18 && enemyCasts) {
				own.currentHp -= damage;
				clearDamage(enemy);
				Effect.addDamageNumber(-damage, 43, 120, -3, -3, 11);
				leftRecoil += 4;
			} else if (frame == 18 && !enemyCasts) {
				enemy.currentHp -= damage;
				clearDamage(enemy);
				Effect.addDamageNumber(-damage, 201, 120, 3, -3, 11);
				rightRecoil += 4;
			} else if (frame == 19 && enemyCasts) {
				own.currentHp -= damage;
				clearDamage(enemy);
				Effect.addDamageNumber(-damage, 43, 115, -3, -3, 11);
				// Adding and then subtracting recoil on alternate hits makes the target shudder
				// rather than slide steadily back.
				leftRecoil -= 2;
			} else if (frame == 19 && !enemyCasts) {
				enemy.currentHp -= damage;
				clearDamage(enemy);
				Effect.addDamageNumber(-damage, 201, 115, 3, -3, 11);
				rightRecoil -= 2;
			} else if (frame == 20 && enemyCasts) {
				own.currentHp -= damage;
				clearDamage(enemy);
				Effect.addDamageNumber(-damage, 43, 110, -3, -3, 11);
				leftRecoil += 4;
			} else if (frame == 20 && !enemyCasts) {
				enemy.currentHp -= damage;
				clearDamage(enemy);
				Effect.addDamageNumber(-damage, 201, 110, 3, -3, 11);
				rightRecoil += 4;
			} else if (frame == 21 && enemyCasts) {
				own.currentHp -= damage;
				clearDamage(enemy);
				Effect.addDamageNumber(-damage, 43, 110, -3, -3, 11);
				leftRecoil -= 2;
			} else if (frame == 21 && !enemyCasts) {
				enemy.currentHp -= damage;
				clearDamage(enemy);
				Effect.addDamageNumber(-damage, 201, 110, 3, -3, 11);
				rightRecoil -= 2;
			} else if (frame == 22 && enemyCasts) {
				own.currentHp -= damage;
				clearDamage(enemy);
				Effect.addDamageNumber(-damage, 43, 110, -3, -3, 11);
				leftRecoil += 4;
			} else if (frame == 22 && !enemyCasts) {
				enemy.currentHp -= damage;
				clearDamage(enemy);
				Effect.addDamageNumber(-damage, 201, 110, 3, -3, 11);
				rightRecoil += 4;
			} else if (frame == 23 && enemyCasts) {
				own.currentHp -= damage;
				clearDamage(enemy);
				Effect.addDamageNumber(-damage, 43, 110, -3, -3, 11);
				leftRecoil -= 2;
			} else if (frame == 23 && !enemyCasts) {
				enemy.currentHp -= damage;
				clearDamage(enemy);
				Effect.addDamageNumber(-damage, 201, 110, 3, -3, 11);
				rightRecoil -= 2;
			} else if (frame == 24 && enemyCasts) {
				own.currentHp -= damage;
				clearDamage(enemy);
				Effect.addDamageNumber(-damage, 43, 110, -3, -3, 11);
				leftRecoil += 4;
			} else if (frame == 24 && !enemyCasts) {
				enemy.currentHp -= damage;
				clearDamage(enemy);
				Effect.addDamageNumber(-damage, 201, 110, 3, -3, 11);
				rightRecoil += 4;
			} else if (frame == 28 && enemyCasts) {
				own.currentHp -= damage;
				clearDamage(enemy);
				Effect.addDamageNumber(-damage, 43, 110, -3, -3, 11);
				leftRecoil -= 2;
			} else if (frame == 28 && !enemyCasts) {
				enemy.currentHp -= damage;
				clearDamage(enemy);
				Effect.addDamageNumber(-damage, 201, 110, 3, -3, 11);
				rightRecoil -= 2;
			} else if (frame == 29 && enemyCasts) {
				own.currentHp -= damage;
				clearDamage(enemy);
				Effect.addDamageNumber(-damage, 43, 110, -3, -3, 11);
				leftRecoil += 6;
			} else if (frame == 29 && !enemyCasts) {
				enemy.currentHp -= damage;
				clearDamage(enemy);
				Effect.addDamageNumber(-damage, 201, 110, 3, -3, 11);
				rightRecoil += 6;
			} else if (frame == 30 && enemyCasts) {
				own.currentHp -= damage;
				clearDamage(enemy);
				Effect.addDamageNumber(-damage, 43, 110, -3, -3, 11);
				leftRecoil += 3;
			} else if (frame == 30 && !enemyCasts) {
				enemy.currentHp -= damage;
				clearDamage(enemy);
				Effect.addDamageNumber(-damage, 201, 110, 3, -3, 11);
				rightRecoil += 3;
			}

			sprite.draw(Engine.graphics, screenWidth >> 1, 155);
			// 命中期间上下抖动画面
			if (frame >= 15 && frame <= 24) {
				// Even and odd frames shift in opposite directions, so the screen shakes around
				// its resting position: by 1 pixel for the first group of hits and by 2 pixels for
				// the closing group.
				if (frame % 2 == 0) {
					buffer.flushShifted(0, -1);
				} else {
					buffer.flushShifted(0, 1);
				}
			} else if (frame >= 28 && frame <= 30) {
				if (frame % 2 == 0) {
					buffer.flushShifted(0, -2);
				} else {
					buffer.flushShifted(0, 2);
				}
			} else {
				buffer.flush();
			}

			sprite.nextFrame();
			Engine.endFrame();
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

	public static int shakeOffset;

}
