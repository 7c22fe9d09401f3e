package com.renrelix.sospded2yyy;

import app.context.AppMain;
import app.game.ui.Graphics;
import app.game.ui.Image;
import java.io.DataInputStream;

/**
 * Battle screen state and combat animation. All fields are static, so every instance shares one
 * party, one item table and one set of bar caches.
 */
public class BattleScreen implements Runnable {
    public static Engine buffer;
    public static com.renrelix.sospded2yyy.ChoiceDialog dialog = null;

    public static com.renrelix.sospded2yyy.Menu menu = null;

    public static com.renrelix.sospded2yyy.Menu actionPanel = null;

    public static com.renrelix.sospded2yyy.Menu activeScene = null;

    public static com.renrelix.sospded2yyy.Menu canvas = null;

    public static com.renrelix.sospded2yyy.Menu backup = null;

    public static com.renrelix.sospded2yyy.Menu frameImage = null;

    public static com.renrelix.sospded2yyy.AudioPlayer player = null;

    public static Image background = null;

    public static int bonus = 1;

    public static Image heroImage = null;

    public static Image backLayer = null;

    public static Image backdrop = null;

    public static Sprite battleMap = null;

    public static Sprite attackSequence = null;

    public static int gold = 0;

    public static Creature2 party[] = new Creature2[3];

    public static int activeIndex = 0;

    public static short[] itemCounts;

    public static int alignment;

    public static short screenWidth;

    public static short screenHeight;

    public static int mapId;

    public static int attackBonuses[];

    public static int defenseBonuses[];

    public static int[] hpBarWidth;

    public static int counters[];

    public static int barX[];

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
    private int addCounter(int idx, int amount, boolean player) {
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
    private String castAttack(Creature2 actor, Creature2 b, int attackKind, Creature2 buff) {

        // The attacker counts as an enemy whenever it is not the active party member. This flag
        // decides which side each animation plays from.
        boolean enemy = (actor != party[activeIndex]);

        // Clears the first 20 bonus slots on both combatants before any damage is worked out, so
        // both arrays must hold at least 20 entries.
        for (int i = 0; i < 20; i++) {
            actor.bonusSlots[i] = 0;
            b.bonusSlots[i] = 0;
        }

        int levelAttack = actor.attack;
        int levelDefense = b.defense;
        int damage = 0;
        // elementRate is a per-mille multiplier: 1000 leaves damage unchanged, 1500 adds half
        // again.
        int elementRate = Creature2.getElementMultiplier(actor.element, b.element);

        if (attackKind > 0) {
            // Levels up to 20 add 10% each. Above 20 the bonus is capped at 200% plus 5% per extra
            // level. Example: level 24 gives 200 + 4*5 = 204, so power is multiplied by 3.04.
            int levelFactor =
                    ((actor.level > 20) ? 200 :
                            (actor.level * 10)) +
                            ((actor.level > 20) ?
                                    ((actor.level - 20) * 5) :
                                    0);
            int skillPower = ResourceLoader.skills[attackKind].power *
                    (100 + levelFactor) / 100;

            // Ability 39 raises skills of kind 1 by 1500/1000, half again. This is applied before
            // the element rate.
            if (actor.hasAbility(39) &&
                    ResourceLoader.skills[attackKind].kind == 1) {
                skillPower = skillPower * 1500 / 1000;
            }

            skillPower = skillPower * elementRate / 1000;

            if (skillPower < 0)
                skillPower = 0;

            int skillCost = ResourceLoader.skills[attackKind].cost;

            // A target with temp set takes no skill damage, but the cost below is still paid.
            if (b.temp) {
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
                    playSkillNine(buff, enemy, skillPower) :
                    attackKind == 4 || attackKind == 5 ||
                    attackKind == 6 ?
                    playSkillThirteen(buff, enemy, skillPower) :
                    attackKind == 7 || attackKind == 8 ||
                    attackKind == 9 ?
                    playSkillFourteen(buff, enemy, skillPower) :
                    attackKind == 10 ? animateSkill5(buff, enemy) :
                    attackKind == 11 || attackKind == 12 || attackKind == 13 ?
                    describeAttack(buff, enemy, skillPower) :
                    attackKind == 14 || attackKind == 15 || attackKind == 16 ?
                    describeDefense(buff, enemy, skillPower) :
                    attackKind == 17 || attackKind == 18 || attackKind == 19 ?
                    playSkillC(buff, enemy, skillPower) :
                    attackKind == 20 || attackKind == 21 || attackKind == 22 ?
                    playSkillAttack(buff, enemy, skillPower) :
                    attackKind == 23 || attackKind == 24 || attackKind == 25 ?
                    playSkillTwentyThree(buff, enemy, skillPower) :
                    attackKind == 26 ? playMagic(buff, enemy, skillPower) :
                    attackKind == 27 || attackKind == 28 || attackKind == 29 ?
                    playSkillA(buff, enemy, skillPower) :
                    attackKind == 30 || attackKind == 31 || attackKind == 32 ?
                    playSkillB(buff, enemy, skillPower) :

                    attackKind == 33 || attackKind == 34 || attackKind == 35 ?
                    playSkill7Animation(buff, enemy, skillPower) :
                    attackKind == 36 ? playSkillThirtySix(buff, enemy, skillPower) :
                    attackKind == 37 ? playSkill10Animation(buff, enemy) :
                    attackKind == 38 ? animateSkill4(buff, enemy, skillPower) : "";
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
            if (Engine.random(0, 100) < 85) {
                damage = Engine.random(ranges[0], ranges[1]);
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
            int animationType = Engine.random(1, 3);
            if (b.temp)
                damage = 0;

            return animationType == 1 ? animateFlashSkill(buff, enemy, damage,
                            critical) :
                    animationType == 2 ? playRowAnimation(buff, enemy, damage,
                            critical) :
                    animateAttack(buff, enemy, damage, critical);
        }
    }

    private String animateSkill5(Creature2 fromTarget,
            boolean fromPlayer) {
        Creature2 crt2 = party[activeIndex];
        Sprite sprt2 = new Sprite("skill5");
        sprt2.setDirection(1, true);

        if (!fromPlayer) {
            sprt2.setDirection(-1, true);
        }

        // Sets the shake step for the first loop: leftward when the player acts, rightward
        // otherwise.
        int crtXAlignment = fromPlayer ? -5 : 5;

        for (int j = 0; j < 5; j++) {
            Engine.beginFrame();
            applyDamage(fromTarget);

            drawCombatFrame(fromTarget, 68, 120, 176, 120);

            buffer.flush();
            shakeOffset += crtXAlignment;
            Engine.endFrame();
        }

        for (int j = 0; j < 72; j++) {
            Engine.beginFrame();
            buffer.clear(0x00000000);
            applyDamage(fromTarget);

            drawCombatFrame(fromTarget, 68, 120, 176, 120);

            sprt2.draw(Engine.graphics, (screenWidth >> 1), 155);
            buffer.flush();
            sprt2.advance();
            Engine.endFrame();
        }

        // Full heal: when an enemy uses this skill, every present party member is restored to max
        // HP. When the player uses it, the target gets full HP and full magic.
        if (!fromPlayer) {
            for (int j = 0; j < 3; j++) {
                if (party[j] != null)
                    party[j].currentHp = party[j].maxHp;
            }
        }
        else {
            fromTarget.currentHp = fromTarget.maxHp;
            fromTarget.magicSnapshot = fromTarget.magic;
        }

        playMoveAnimation(crt2, fromTarget);
        sprt2.release();
        settle();

        return "";
    }

    private String animateSkill4(Creature2 srcTrg, boolean isEnemy, int atk) {
        Creature2 prioTrg = party[activeIndex];
        Sprite snd1 = new Sprite("skill4", "skill1");
        snd1.setDirection(1, true);

        if (!isEnemy) {
            snd1.setDirection(-1, true);
        }

        // The shake direction here is the reverse of animateSkill5. The first loop adds the step
        // five times and the third loop subtracts it ten times, so shakeOffset ends 5 steps the
        // other way from where it began.
        int crtXAlignment = isEnemy ? -5 : 5;

        for (int i = 0; i < 5; i++) {
            Engine.beginFrame();
            applyDamage(srcTrg);

            drawCombatFrame(srcTrg, 68, 120, 176, 120);

            buffer.flush();
            shakeOffset += crtXAlignment;
            Engine.endFrame();
        }

        for (int j = 0; j < 8; j++) {
            Engine.beginFrame();
            applyDamage(srcTrg);

            drawCombatFrame(srcTrg, 68, 120, 176, 120);

            snd1.draw(Engine.graphics, (screenWidth >> 1), 155);
            buffer.flush();
            snd1.advance();
            Engine.endFrame();
        }

        for (int i = 0; i < 10; i++) {
            Engine.beginFrame();
            applyDamage(srcTrg);

            drawCombatFrame(srcTrg, 68, 120, 176, 120);
            snd1.draw(Engine.graphics, (screenWidth >> 1), 155);

            buffer.flush();
            shakeOffset -= crtXAlignment;
            Engine.endFrame();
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
            Engine.beginFrame();
            buffer.clear(0x00000000);
            applyDamage(srcTrg);

            drawCombatFrame(srcTrg, 68 + srcBlue, 120, 176 + trgBlue,
                    120);

            Effect.drawAll(Engine.graphics);
            if (i == 11) {
                if (isEnemy) {
                    // Each hit removes atk/7 + 1 HP. The number shown on the first hit, atk/3 + 1,
                    // and on the i == 18 hit is larger than the HP actually removed. Example: atk
                    // 70 removes 11 per hit, but the first hit shows 24.
                    prioTrg.currentHp -= (atk / 7) + 1;

                    clearDamage(srcTrg);

                    Effect.spawnNumber(-(atk / 3) - 1, 43, 120, -3, -3, 11);

                    // srcBlue and trgBlue nudge the drawn x position to jolt the struck side, and
                    // they count down by one each frame.
                    srcBlue += 2;
                }
                else {
                    srcTrg.currentHp -= (atk / 7) + 1;

                    clearDamage(srcTrg);
                    Effect.spawnNumber(-(atk / 3) - 1, 201, 120, 3, -3, 11);

                    trgBlue += 2;
                }
            }
            else if (i == 12) {
                if (isEnemy) {
                    prioTrg.currentHp -= (atk / 7) + 1;

                    clearDamage(srcTrg);

                    Effect.spawnNumber(-(atk / 7) - 1, 43, 110, -3, -3, 11);
                    srcBlue -= 2;
                }
                else {
                    srcTrg.currentHp -= (atk / 7) + 1;

                    clearDamage(srcTrg);
                    Effect.spawnNumber(-(atk / 7) - 1, 201, 110, 3, -3, 11);
                    trgBlue -= 2;
                }
            }
            else if (i == 13) {
                if (isEnemy) {
                    prioTrg.currentHp -= (atk / 7) + 1;
                    clearDamage(srcTrg);
                    Effect.spawnNumber(-(atk / 7) - 1, 43, 110, -3, -3, 11);
                    srcBlue += 4;
                }
                else {
                    srcTrg.currentHp -= (atk / 7) + 1;
                    clearDamage(srcTrg);
                    Effect.spawnNumber(-(atk / 7) - 1, 201, 110, 3, -3, 11);

                    trgBlue += 4;
                }
            }
            else if (i == 14) {
                if (isEnemy) {
                    prioTrg.currentHp -= (atk / 7) + 1;
                    clearDamage(srcTrg);
                    Effect.spawnNumber(-(atk / 7) - 1, 43, 110, -3, -3, 11);
                    srcBlue -= 2;
                }
                else {
                    srcTrg.currentHp -= (atk / 7) + 1;
                    clearDamage(srcTrg);
                    Effect.spawnNumber(-(atk / 7) - 1, 201, 110, 3, -3, 11);
                    trgBlue -= 2;
                }
            }
            else if (i == 15) {
                if (isEnemy) {
                    prioTrg.currentHp -= (atk / 7) + 1;
                    clearDamage(srcTrg);
                    Effect.spawnNumber(-(atk / 7) - 1, 43, 110, -3, -3, 11);
                    srcBlue += 4;
                }
                else {
                    srcTrg.currentHp -= (atk / 7) + 1;
                    clearDamage(srcTrg);
                    Effect.spawnNumber(-(atk / 7) - 1, 201, 110, 3, -3, 11);
                    trgBlue += 4;
                }
            }
            else if (i == 16) {
                if (isEnemy) {
                    prioTrg.currentHp -= (atk / 7) + 1;
                    clearDamage(srcTrg);
                    Effect.spawnNumber(-(atk / 7) - 1, 43, 110, -3, -3, 11);
                    srcBlue -= 2;
                }
                else {
                    srcTrg.currentHp -= (atk / 7) + 1;
                    clearDamage(srcTrg);
                    Effect.spawnNumber(-(atk / 7) - 1, 201, 110, 3, -3, 11);
                    trgBlue -= 2;
                }
            }
            else if (i == 17) {
                if (isEnemy) {
                    prioTrg.currentHp -= (atk / 7) + 1;

                    clearDamage(srcTrg);
                    Effect.spawnNumber(-(atk / 7) - 1, 43, 110, -3, -3, 11);
                    srcBlue += 2;
                }
            }
            else if (i == 18) {
                if (!isEnemy) {
                    srcTrg.currentHp -= (atk / 7) + 1;

                    clearDamage(srcTrg);
                    Effect.spawnNumber(-(atk / 3 * 2) - 1, 201, 110, 3, -3, 11);
                    trgBlue += 2;
                }
            }
            snd1.draw(Engine.graphics, (screenWidth >> 1), 155);

            if (i == 1) {
                buffer.flushWithOffset(0, -1);
            }
            else if (i == 3) {
                buffer.flushWithOffset(0, -1);
            }
            else if (i == 5) {
                buffer.flushWithOffset(0, -1);
            }
            else if (i == 16) {
                buffer.flushWithOffset(0, -2);
            }
            else if (i == 23) {
                buffer.flushWithOffset(0, -2);
            }
            else if (i == 28) {
                buffer.flushWithOffset(0, -2);
            }
            else if (i >= 11 && i <= 17) {
                if (i % 2 == 0) {
                    buffer.flushWithOffset(0, -1);
                }
                else {
                    buffer.flushWithOffset(0, 2);
                }
            }
            else {
                buffer.flush();
            }

            snd1.advance();
            Engine.endFrame();
        }

        playMoveAnimation(prioTrg, srcTrg);
        snd1.release();
        settle();
        return "";
    }

    /**
     * Plain attack with a flash: the attacker's portrait slides across in the first 10 frames, and
     * damage is applied on frame 3 of the second 9 frames. flag marks a critical, which adds a red
     * screen fill on that frame.
     */
    private String animateFlashSkill(Creature2 srcTrg, boolean srcPlayer, int atk, boolean flag) {
        int targetOffsetX = 0;

        Creature2 targetTrg = party[activeIndex];
        attackSequence.setDirection(1, true);

        if (!srcPlayer) {
            attackSequence.setDirection(-1, true);
        }

        int sourceOffsetX = 0;

        for (int i = 0; i < 10; i++) {
            Engine.beginFrame();
            buffer.clear(0x00000000);
            applyDamage(srcTrg);

            if (srcPlayer) {
                drawPortraitPanel(srcTrg, 68, 120, true);
            }

            else {
                drawPortraitPanel(srcTrg, 176, 120, false);
            }

            // The clip keeps the sliding portrait to one half of the screen, and the half switches
            // at frame 5 so the portrait seems to cross the middle.
            if ((i < 5 && !srcPlayer) || (i >= 5 && srcPlayer)) {
                Engine.graphics.setClip(0, 100, (screenWidth >> 1) - 1,
                           100);
            }

            else if ((i < 5 && srcPlayer) || (i >= 5 && !srcPlayer)) {
                Engine.graphics.setClip((screenWidth >> 1) + 1,
                           100, (screenWidth >> 1) - 1,
                           100);
            }

            if (!srcPlayer) {
                drawPortraitPanel(srcTrg, sourceOffsetX + 68,
                        120, true);
            }

            else {
                drawPortraitPanel(srcTrg, targetOffsetX + 176,
                        120, false);
            }

            Engine.graphics.setClip(0, 0, screenWidth, screenHeight);

            buffer.flush();

            // The offset moves 20 pixels for each of frames 0 to 3, then snaps back 60 and steps
            // by 10. Example from the player side: -80, then -30 after frame 4, ending at -80
            // after frame 9.
            if (i < 4) {
                if (srcPlayer) {
                    targetOffsetX -= 20;
                }

                else {
                    sourceOffsetX += 20;
                }
            }

            else if (i == 4) {
                if (srcPlayer) {
                    targetOffsetX += 60;
                }

                else {
                    sourceOffsetX -= 60;
                }

                if (srcPlayer) {
                    targetOffsetX -= 10;
                }

                else {
                    sourceOffsetX += 10;
                }
            }

            else {
                if (srcPlayer) {
                    targetOffsetX -= 10;
                }

                else {
                    sourceOffsetX += 10;
                }
            }

            Engine.endFrame();
        }

        for (int i = 0; i < 9; i++) {
            Engine.beginFrame();
            buffer.clear(0x00000000);
            applyDamage(srcTrg);

            if (i == 3 && flag) {
                buffer.clear(0x00ff0000);
                drawHitFlash(srcTrg, 0);
            }

            drawCombatFrame(srcTrg, sourceOffsetX + 68,
                    120, targetOffsetX + 176,
                    120);

            Effect.drawAll(Engine.graphics);

            // Which side loses HP follows srcPlayer. The party member is hit when srcPlayer is
            // true.
            if (i == 3 && srcPlayer) {
                targetTrg.currentHp -= atk;
                clearDamage(srcTrg);

                Effect.spawnNumber(-atk, 43, 120, -2,
                        -2, 6);

                sourceOffsetX = -2;
            }

            else if (i == 3 && !srcPlayer) {
                srcTrg.currentHp -= atk;

                clearDamage(srcTrg);
                Effect.spawnNumber(-atk, 201, 120, 2, -2,
                        6);

                targetOffsetX = 2;
            }

            if (i < 7) {
                attackSequence.draw(Engine.graphics, (screenWidth >> 1), 145);
            }

            buffer.flush();
            attackSequence.advance();
            Engine.endFrame();
        }

        playMoveAnimation(targetTrg, srcTrg);

        return "";
    }

    private String promptName(String currentName) {
        com.renrelix.sospded2yyy.TextInputDialog dialog =
                new com.renrelix.sospded2yyy.TextInputDialog("\u8d77\u540d",
                        "\u9a6c\u4e0a\u4e3a\u65b0\u602a\u7269\u8d77\u4e2a\u597d\u542c\u7684\u6635\u79f0\u5427\uff01",
                        currentName, 3, 0, GameMidlet.game, buffer);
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
        drawNumber2(Engine.graphics, 30, 5, gold);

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

        battleMap.setDirection(4, false);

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
            battleMap.draw(Engine.graphics, barX[activeIndex] + 95, 184);
            battleMap.advance();
        }
    }

    public static byte cacheBytes4[];

    public static byte cacheBytes5[];

    /**
     * Writes into the cache array in place. The array must already exist with at least four
     * entries; five for setCacheBytes5.
     */
    public static final void setCacheBytes4(int b0, int b1, int b2, int b3) {
        cacheBytes4[0] = (byte)b0;
        cacheBytes4[1] = (byte)b1;
        cacheBytes4[2] = (byte)b2;
        cacheBytes4[3] = (byte)b3;
    }

    public static final void setCacheBytes5(int b0, int b1, int b2, int b3, int b4) {
        cacheBytes5[0] = (byte)b0;
        cacheBytes5[1] = (byte)b1;
        cacheBytes5[2] = (byte)b2;
        cacheBytes5[3] = (byte)b3;
        cacheBytes5[4] = (byte)b4;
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
                    Npc.npcs[i].kind != 113 &&
                    Npc.npcs[i].kind != 114 &&
                    Npc.npcs[i].kind != 96) {
                i++;
                continue;
            }

            player.currentX = Npc.npcs[i].mapX;
            player.currentY = Npc.npcs[i].mapY;
            // The npc is moved onto the found npc's map, and player.currentX and currentY are
            // changed too, because canMove checks against them.
            npc.mapX = (byte) player.currentX;
            npc.mapY = (byte) player.currentY;

            if (player.canMove(Npc.npcs[i].cellX - 1, Npc.npcs[i].cellY)) {
                npc.cellX = (byte) (Npc.npcs[i].cellX - 1);
                npc.cellY = Npc.npcs[i].cellY;
            }

            else if (player.canMove(Npc.npcs[i].cellX + 1, Npc.npcs[i].cellY)) {
                npc.cellX = (byte) (Npc.npcs[i].cellX + 1);
                npc.cellY = Npc.npcs[i].cellY;
            }

            else if (player.canMove(Npc.npcs[i].cellX, Npc.npcs[i].cellY - 1)) {
                npc.cellX = Npc.npcs[i].cellX;
                npc.cellY = (byte) (Npc.npcs[i].cellY - 1);
            }

            else if (player.canMove(Npc.npcs[i].cellX, Npc.npcs[i].cellY + 1)) {
                npc.cellX = Npc.npcs[i].cellX;
                npc.cellY = (byte) (Npc.npcs[i].cellY + 1);
            }
            break;
        }
    }

    private void setCell(Npc npc, int k, int l, int i1, int j1) {
        npc.mapX = (byte) k;
        npc.mapY = (byte) l;
        npc.cellX = (byte) i1;
        npc.cellY = (byte) j1;
    }

    private void drawCombatFrame(Creature2 crt2, int i, int j, int k, int l) {
        // The party side is drawn only while alignment is above -90.
        if (alignment > -90)
            drawPortraitPanel(null, i, j, true);

        drawPortraitPanel(crt2, k, l, false);
    }

    private void drawPortraitPanel(Creature2 crt2, int x, int y, boolean t) {
        Engine.graphics.setColor(0);
        Engine.graphics.fillArc(x - 12, y + 55, 25, 10, 0, 360);

        if (t) {
            Engine.graphics.setColor(0x000000);
            // Party names are drawn at a fixed place whatever x is, black first and then white one
            // pixel up and left, for a drop shadow.
            Engine.graphics.drawString(party[activeIndex].name, 83, 237,
                    33);
            Engine.graphics.setColor(0xffffff);
            Engine.graphics.drawString(party[activeIndex].name, 82, 236,
                    33);
            Effects.drawTransformed(Engine.graphics, party[activeIndex].sprite, x,
                    y, 17,
                    Effects.transformFor(1));
        }

        else {
            Engine.graphics.setColor(0x000000);
            Engine.graphics.drawString(crt2.name, 157, 237,
                    33);
            Engine.graphics.setColor(0xffffff);
            Engine.graphics.drawString(crt2.name, 156, 236,
                    33);
            Engine.graphics.drawImage(crt2.sprite, x, y,
                    17);
        }
    }

    private static byte[] bannerIndex;

    private static String[] mapNames;

    public static int shakeOffset;
}
