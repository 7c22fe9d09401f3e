package com.renrelix.sospded2yyy;

import app.game.ui.Image;

// Battle screen: stage and skill spawn tables, the reward sequence and the attack animation.
public class BattleScreen implements Runnable {

	public static Engine buffer = null;

	public static MenuRenderer dialog = null;

	public static Menu menu = null;

	public static Menu activeScene = null;

	public static Menu canvas = null;

	public static Menu backup = null;

	public static Menu frameImage = null;

	public static Image background = null;

	public static Monster[] party = new Monster[3];

	public static int activeIndex = 0;

	public static int alignment = 0;

	public static byte[] saveBuffer;

	public static short screenWidth = 0;

	static boolean isMuted = false;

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
		sprite.setAction(16, true);
		while (frame < 7) {
			Engine.beginFrame();
			this.applyDamage(target);

			this.drawCombatants(
					target,
					68,
					120,
					800,
					120);

			sprite.draw(Engine.graphics, screenWidth >> 1, 155);
			sprite.nextFrame();
			buffer.repaint();
			Engine.endFrame();
			frame++;
		}

		this.applyDamage(target);
		this.drawCombatants(target, 68, 120, 800, 120);

		// endBattle() is called before any messages or save writes, so the gold and collection
		// messages appear after the battle has ended.
		sprite.release();
		this.endBattle();

		// chance in percent of unlocking the target's collection entry
		int threshold = 50;
		// The unlock chance is 30 when isMuted is false and 50 when it is true. The check is
		// Engine.random(0, 100) < threshold.
		if (!isMuted)
			threshold = 30;

		// skill 46 may steal gold from the defeated enemy
		if (party[activeIndex].hasSkill(46)
				&& Engine.random(0, 1) == 1) {
			// The amount stolen is Engine.random(1, target.level) + 1. For a level 5 target that
			// is 2 to 6, assuming random is inclusive, which the 50/50 check random(0, 1) == 1
			// suggests.
			int stolen = Engine.random(1, target.level) + 1;
			this.showMessage(-1, new StringBuffer().append("\u4f60\u7684R")
					.append(party[activeIndex].name).append("N\uff0c\u4ece\u654c\u4eba\u90a3\u5077\u5230\u4e86")
					.append(stolen).append("\u91d1\u5e01\u3002")
					.toString());
			this.addEnergy(stolen, true);
		}

		if (Engine.random(0, 100) < threshold) {
			// A value of 2 marks the entry as unlocked. Writing it and saving happen only on the
			// first unlock, so a repeat kill gives no message and does not save again.
			if (saveBuffer[target.typeIndex] != 2) {
				saveBuffer[target.typeIndex] = 2;
				this.showMessage(-1, new StringBuffer().append(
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
	private String describeAttack(Monster target,
			boolean isMonsterAttacking, int dmg) {
		Sprite effectA = new Sprite("skill15", "skill11");
		Monster ours = party[activeIndex];

		// When our monster attacks, the -1 action set on the next line replaces action 1, so only
		// the monster-attacking case keeps action 1.
		effectA.setAction(1, true);
		if (!isMonsterAttacking) {
			effectA.setAction(-1, true);

		}
		// The five frames step shakeOffset by -5 when the monster attacks and by +5 otherwise. The
		// ten frames that follow step it back by 5 in the opposite direction, so the net change is
		// +25 or -25.
		if (isMonsterAttacking)
		{
			for (int i = 0; i < 5; i++) {

				Engine.beginFrame();

				this.applyDamage(target);

				this.drawCombatants(target, 68, 120, 176, 120);

				buffer.repaint();
				// The net shift across the 5 frames here and the 10 frames in the later loop is
				// -25 + 50 = +25, so shakeOffset does not return to its starting value.
				shakeOffset = shakeOffset + (-5);
				Engine.endFrame();
			}
		} else {
			for (int i = 0; i < 5; i++) {

				Engine.beginFrame();

				this.applyDamage(target);

				this.drawCombatants(target, 68, 120, 176, 120);

				buffer.repaint();
				shakeOffset = shakeOffset + 5;
				Engine.endFrame();
			}
		}

		for (int i = 0; i < 7; i++) {
			Engine.beginFrame();
			this.applyDamage(target);
			this.drawCombatants(target, 68, 120, 176, 120);
			effectA.draw(Engine.graphics, screenWidth >> 1, 155);
			buffer.repaint();
			effectA.nextFrame();
			Engine.endFrame();
		}

		if (isMonsterAttacking) {
			for (int i = 0; i < 10; i++) {
				Engine.beginFrame();
				this.applyDamage(target);
				this.drawCombatants(target, 68, 120, 176, 120);
				effectA.draw(Engine.graphics, screenWidth >> 1, 155);
				buffer.repaint();
				shakeOffset = shakeOffset - (-5);
				Engine.endFrame();

			}
		} else {

			for (int i = 0; i < 10; i++) {
				Engine.beginFrame();
				this.applyDamage(target);
				this.drawCombatants(target, 68, 120, 176, 120);
				effectA.draw(Engine.graphics, screenWidth >> 1, 155);
				buffer.repaint();
				shakeOffset = shakeOffset - 5;
				Engine.endFrame();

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
			Engine.beginFrame();

			// The screen is cleared only in this phase, because Effect.drawAll draws damage
			// numbers that would otherwise smear across frames.
			buffer.clear(0);

			this.applyDamage(target);

			// A positive shift moves our monster left and the target right, and both move down, so
			// each one recoils away from the centre when it is hit.
			this.drawCombatants(target, 68 - ourShift, 120 + ourShift, 176
					- targetShift, 120 + targetShift);

			Effect.drawAll(Engine.graphics);

			// Our monster takes a hit on each of frames 11 to 17, and the target on frames 11 to
			// 16 and 18, each for 1 + dmg / 7 HP. For dmg = 21 that is seven hits of 4, so 28 HP
			// in total, while the popups show 8 on the first hit and 4 after that.
			if ((i == 11) && isMonsterAttacking) {
				ours.currentHp = ours.currentHp - 1 - dmg / 7;

				this.clearDamage(target);
				Effect.addNumber(-(1 + dmg / 3), 43, 120, -3, -3,
						0xb);

				ourShift = ourShift + 2;

			} else if ((i == 11) && !isMonsterAttacking) {
				target.currentHp = target.currentHp - 1
						- dmg / 7;
				this.clearDamage(target);
				Effect.addNumber(-(1 + dmg / 3), 201, 120, 3, -3,
						0xb);
				targetShift = targetShift + 2;

			} else if ((i == 12) && isMonsterAttacking) {
				ours.currentHp = ours.currentHp - 1 - dmg / 7;
				this.clearDamage(target);
				Effect.addNumber(-(1 + dmg / 7), 43, 110, -3, -3,
						0xb);
				ourShift = ourShift - 2;

			} else if ((i == 12) && !isMonsterAttacking) {
				target.currentHp = target.currentHp - 1
						- dmg / 7;
				this.clearDamage(target);
				Effect.addNumber(-(1 + dmg / 7), 201, 110, 3, -3,
						0xb);
				targetShift = targetShift - 2;

			} else if ((i == 13) && isMonsterAttacking) {
				ours.currentHp = ours.currentHp - 1 - dmg / 7;
				this.clearDamage(target);
				Effect.addNumber(-(1 + dmg / 7), 43, 110, -3, -3,
						0xb);
				ourShift = ourShift + 4;

			} else if ((i == 13) && !isMonsterAttacking) {
				target.currentHp = target.currentHp - 1
						- dmg / 7;
				this.clearDamage(target);
				Effect.addNumber(-(1 + dmg / 7), 201, 110, 3, -3,
						0xb);
				targetShift = targetShift + 4;

			} else if ((i == 14) && isMonsterAttacking) {
				ours.currentHp = ours.currentHp - 1 - dmg / 7;
				this.clearDamage(target);
				Effect.addNumber(-(1 + dmg / 7), 43, 110, -3, -3,
						0xb);
				ourShift = ourShift - 2;

			} else if ((i == 14) && !isMonsterAttacking) {
				target.currentHp = target.currentHp - 1
						- dmg / 7;
				this.clearDamage(target);
				Effect.addNumber(-(1 + dmg / 7), 201, 110, 3, -3,
						0xb);
				targetShift = targetShift - 2;

			} else if ((i == 15) && isMonsterAttacking) {
				ours.currentHp = ours.currentHp - 1 - dmg / 7;
				this.clearDamage(target);
				Effect.addNumber(-(1 + dmg / 7), 43, 110, -3, -3,
						0xb);
				ourShift = ourShift + 4;

			} else if ((i == 15) && !isMonsterAttacking) {
				target.currentHp = target.currentHp - 1
						- dmg / 7;
				this.clearDamage(target);
				Effect.addNumber(-(1 + dmg / 7), 201, 110, 3, -3,
						0xb);
				targetShift = targetShift + 4;

			} else if ((i == 16) && isMonsterAttacking) {
				ours.currentHp = ours.currentHp - 1 - dmg / 7;
				this.clearDamage(target);
				Effect.addNumber(-(1 + dmg / 7), 43, 110, -3, -3,
						0xb);
				ourShift = ourShift - 2;

			} else if ((i == 16) && !isMonsterAttacking) {
				target.currentHp = target.currentHp - 1
						- dmg / 7;
				this.clearDamage(target);
				Effect.addNumber(-(1 + dmg / 7), 201, 110, 3, -3,
						0xb);
				targetShift = targetShift - 2;

			} else if ((i == 17) && isMonsterAttacking) {
				ours.currentHp = ours.currentHp - 1 - dmg / 7;
				this.clearDamage(target);
				Effect.addNumber(-(1 + dmg / 7), 43, 110, -3, -3,
						0xb);
				ourShift = ourShift + 2;

			} else if ((i == 18) && !isMonsterAttacking) {
				target.currentHp = target.currentHp - 1
						- dmg / 7;
				this.clearDamage(target);
				// This popup reads 1 + 2 * (dmg / 3) and the first one reads 1 + dmg / 3, but
				// every hit subtracts 1 + dmg / 7, so the numbers shown differ from the HP lost.
				// For dmg = 21 the HP loss is 4 per hit, while these popups show 8 and 15.
				Effect.addNumber(-(1 + (2 * (dmg / 3))), 201, 110,
						3, -3, 0xb);
				targetShift = targetShift + 2;

			}

			effectA.draw(Engine.graphics, screenWidth >> 1, 155);
			if (i == 1) {
				buffer.repaintOffset(0, -1);
			} else if (i == 3) {
				buffer.repaintOffset(0, -1);
			} else if (i == 5) {
				buffer.repaintOffset(0, -1);
			} else if (i == 16) {
				buffer.repaintOffset(0, -2);
			} else if (i == 23) {
				buffer.repaintOffset(0, -2);
			} else if (i == 28) {
				buffer.repaintOffset(0, -2);
			} else if ((i >= 11) && (i <= 17)) {
				if (i % 2 == 0) {
					buffer.repaintOffset(0, -1);
				} else {
					buffer.repaintOffset(0, 2);
				}
			} else {
				buffer.repaint();
			}
			effectA.nextFrame();
			Engine.endFrame();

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

}
