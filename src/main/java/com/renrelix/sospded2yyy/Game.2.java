package com.renrelix.sospded2yyy;

import app.game.ui.v;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class Game implements Runnable {
    public static Engine buffer;
    public static Menu menu = null;
    public static Menu activeScene = null;
    public static Menu backup = null;
    public static Menu frameImage = null;
    public static v background = null;
    public static v backdrop = null;
    public static int gold = 0;
    public static Creature2[] party = new Creature2[3];
    public static Creature2[] storage = new Creature2[20];
    public static int activeIndex = 0;
    public static final a.a.a.a_2 bannerFont = a.a.a.a_2.a(0, 0, 8);
    public static short[] itemCounts;
    public static boolean[] dirtyFlags;
    public static int alignment;
    public static short screenWidth;
    public static int mapId;
    public static int battleState;
    public static int frameTime;
    public static int currentIndex;
    public static byte[] colorBytes;
    public static byte[] cacheBytes5;
    public static int shakeOffset;

    /**
     * Plays one hit sequence: a shake out and back, then seven knock-back frames. Three hits of
     * i/3+1 land at k = 8, 9 and 10. When flag is set the active party member takes the damage;
     * otherwise the target creature does. With i = 10 that is 4 per hit, 12 in total. The return
     * value is always empty.
     */
    private String describeDefense(Creature2 creature, boolean flag, int i) {
        int xOffset = 0;

        // With integer division every i from 0 to 2 still deals 1 per hit. A negative i can make
        // the value zero or negative, which would heal.
        int oRandom = i / 3 + 1;
        Sprite sprite = new Sprite("skill18", "skill16");
        Creature2 creature1 = party[activeIndex];
        // The second setLoop call overrides the first when flag is false. Judging by the names,
        // this mirrors the sprite for the opposite side.
        sprite.setLoop(1, true);

        if (!flag) {
            sprite.setLoop(-1, true);
        }

        int shakeDir;
        if (flag) {
            shakeDir = -5;
        } else {
            shakeDir = 5;
        }

        for (int m = 0; m < 5; m++) {
            Engine.beginFrame();

            applyDamage(creature);
            drawCombatFrame(creature, 68, 120, 176, 120);

            buffer.flush();
            // The offset is pushed out by 5 steps of shakeDir and pulled back by 10, so each skill
            // leaves shakeOffset 25 units from where it began, in the direction opposite to
            // shakeDir.
            shakeOffset += shakeDir;
            Engine.endFrame();
        }

        for (int n = 0; n < 4; n++) {
            Engine.beginFrame();

            applyDamage(creature);
            drawCombatFrame(creature, 68, 120, 176, 120);
            sprite.draw(Engine.frameCounter, screenWidth >> 1, 155);
            buffer.flush();
            sprite.nextFrame();
            Engine.endFrame();
        }

        for (int j = 0; j < 10; j++) {
            Engine.beginFrame();

            applyDamage(creature);
            drawCombatFrame(creature, 68, 120, 176, 120);
            sprite.draw(Engine.frameCounter, screenWidth >> 1, 155);
            buffer.flush();
            shakeOffset -= shakeDir;
            Engine.endFrame();
        }

        // Damage lands on fixed frames; the struck side is knocked back a little.
        for (int dY = 0, k = 5; k < 14; k++) {
            Engine.beginFrame();
            buffer.clear(0);

            applyDamage(creature);
            drawCombatFrame(creature, dY + 68, 120, xOffset + 176, 120);

            Effect.update(Engine.frameCounter);
            if (k == 8 && flag) {
                creature1.currentHp -= oRandom;

                // Clamps right after each hit, so HP never shows below 0 between hits and the
                // spawned numbers always follow a clamped value.
                clearDamage(creature);
                Effect.spawn(-oRandom, 43, 120, -3, -3, 11);

                dY = -4;
            } else if (k == 8 && !flag) {
                creature.currentHp -= oRandom;

                clearDamage(creature);
                Effect.spawn(-oRandom, 201, 120, 3, -3, 11);

                xOffset = 4;
            } else if (k == 9 && flag) {
                creature1.currentHp -= oRandom;
                clearDamage(creature);
                Effect.spawn(-oRandom, 43, 115, -3, -3, 11);
                dY = -2;
            } else if (k == 9 && !flag) {
                creature.currentHp -= oRandom;
                clearDamage(creature);
                Effect.spawn(-oRandom, 201, 115, 3, -3, 11);
                xOffset = 2;
            } else if (k == 10 && flag) {
                creature1.currentHp -= oRandom;
                clearDamage(creature);
                Effect.spawn(-oRandom, 43, 110, -3, -3, 11);
                dY = -3;
            } else if (k == 10 && !flag) {
                creature.currentHp -= oRandom;
                clearDamage(creature);
                Effect.spawn(-oRandom, 201, 110, 3, -3, 11);
                xOffset = 3;
            }

            sprite.draw(Engine.frameCounter, screenWidth >> 1, 155);
            buffer.flush();

            sprite.nextFrame();
            Engine.endFrame();
        }

        playMoveAnimation(creature1, creature);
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
                updateNpc(Npc.npcStates[state], Npc.npcs[state]);
            }

            Engine.beginFrame();

            redraw();
            buffer.flush();

            Engine.endFrame();
            Engine.beginFrame();

            redraw();
            buffer.flush();

            Engine.endFrame();
        }
    }

    // Clamps HP to [0, max] and MP to its max, for the active party member and the given creature.
    private void clearDamage(final Creature2 creature) {
        final Creature2 player = party[activeIndex];

        if (player.currentHp > player.maxHp) {
            player.currentHp = player.maxHp;
        }

        if (player.currentHp < 0) {
            player.currentHp = 0;
        }

        if (player.magicSnapshot > player.magic) {
            player.magicSnapshot = player.magic;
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
     * Works like describeDefense, but damage is i/5+1 and it lands five times, at k = 8 to 12,
     * over 17 frames. With i = 10 that is 3 per hit, 15 in total.
     */
    private String playSkillC(Creature2 creature, boolean flag, int i) {
        int xOffset = 0;
        int oRandom = i / 5 + 1;
        final Sprite sprite = new Sprite("skill19", "skill16");
        final Creature2 player = party[activeIndex];

        sprite.setLoop(1, true);

        if (!flag) {
            sprite.setLoop(-1, true);
        }

        final int shakeDir;

        if (flag) {
            shakeDir = -5;
        } else {
            shakeDir = 5;
        }

        for (int m = 0; m < 5; m++) {
            Engine.beginFrame();

            applyDamage(creature);
            drawCombatFrame(creature, 68, 120, 176, 120);

            buffer.flush();
            shakeOffset += shakeDir;
            Engine.endFrame();
        }

        for (int n = 0; n < 4; n++) {
            Engine.beginFrame();

            applyDamage(creature);
            drawCombatFrame(creature, 68, 120, 176, 120);
            sprite.draw(Engine.frameCounter, screenWidth >> 1, 155);
            buffer.flush();

            sprite.nextFrame();
            Engine.endFrame();
        }

        for (int j = 0; j < 10; j++) {
            Engine.beginFrame();
            applyDamage(creature);
            drawCombatFrame(creature, 68, 120, 176, 120);
            sprite.draw(Engine.frameCounter, screenWidth >> 1, 155);
            buffer.flush();
            shakeOffset -= shakeDir;
            Engine.endFrame();
        }

        for (int dY = 0, k = 5; k < 22; k++) {
            Engine.beginFrame();
            buffer.clear(0);

            applyDamage(creature);
            drawCombatFrame(creature, dY + 68, 120, xOffset + 176, 120);

            Effect.update(Engine.frameCounter);
            if (k == 8 && flag) {
                player.currentHp -= oRandom;

                clearDamage(creature);
                Effect.spawn(-oRandom, 43, 120, -3, -3, 11);

                dY = -4;
            } else if (k == 8 && !flag) {
                creature.currentHp -= oRandom;

                clearDamage(creature);
                Effect.spawn(-oRandom, 201, 120, 3, -3, 11);

                xOffset = 4;
            } else if (k == 9 && flag) {
                player.currentHp -= oRandom;
                clearDamage(creature);
                Effect.spawn(-oRandom, 43, 115, -3, -3, 11);
                dY = -2;
            } else if (k == 9 && !flag) {
                creature.currentHp -= oRandom;
                clearDamage(creature);
                Effect.spawn(-oRandom, 201, 115, 3, -3, 11);
                xOffset = 2;
            } else if (k == 10 && flag) {
                player.currentHp -= oRandom;
                clearDamage(creature);
                Effect.spawn(-oRandom, 43, 110, -3, -3, 11);
                dY = -3;
            } else if (k == 10 && !flag) {
                creature.currentHp -= oRandom;
                clearDamage(creature);
                Effect.spawn(-oRandom, 201, 110, 3, -3, 11);
                xOffset = 3;
            } else if (k == 11 && flag) {
                player.currentHp -= oRandom;
                clearDamage(creature);
                Effect.spawn(-oRandom, 43, 120, -3, -3, 11);
                dY = -4;
            } else if (k == 11 && !flag) {
                creature.currentHp -= oRandom;
                clearDamage(creature);
                Effect.spawn(-oRandom, 201, 120, 3, -3, 11);
                xOffset = 4;
            } else if (k == 12 && flag) {
                player.currentHp -= oRandom;
                clearDamage(creature);
                Effect.spawn(-oRandom, 43, 115, -3, -3, 11);
                dY = -2;
            } else if (k == 12 && !flag) {
                creature.currentHp -= oRandom;
                clearDamage(creature);
                Effect.spawn(-oRandom, 201, 115, 3, -3, 11);
                xOffset = 2;
            }

            sprite.draw(Engine.frameCounter, screenWidth >> 1, 155);
            buffer.flush();

            sprite.nextFrame();
            Engine.endFrame();
        }

        playMoveAnimation(player, creature);
        sprite.release();
        settle();

        return "";
    }

    private void playHitAnimation(Creature2 creature) {
        applyDamage(creature);
        drawCombatFrame(creature, 68, 120, 176, 120);
    }

    /**
     * Damage is i/3+1, landing at k = 12, 13 and 14. The wind-up uses 8 sprite frames instead of
     * 4, and the status bars are drawn through drawStatusBars and the battle-frame pair instead of
     * applyDamage.
     */
    private String playSkillD(Creature2 creature, boolean flag, int i) {
        int xOffset = 0;
        int oRandom = i / 3 + 1;
        Sprite sprite = new Sprite("skill20");
        Creature2 player = party[activeIndex];

        sprite.setLoop(1, true);

        if (!flag) {
            sprite.setLoop(-1, true);
        }

        int shakeDir;

        if (flag) {
            shakeDir = -5;
        } else {
            shakeDir = 5;
        }

        for (int m = 0; m < 5; m++) {
            Engine.beginFrame();

            applyDamage(creature);
            drawCombatFrame(creature, 68, 120, 176, 120);

            buffer.flush();
            shakeOffset += shakeDir;

            Engine.endFrame();
        }

        for (int n = 0; n < 8; n++) {
            Engine.beginFrame();

            applyDamage(creature);
            drawCombatFrame(creature, 68, 120, 176, 120);
            sprite.draw(Engine.frameCounter, screenWidth >> 1, 155);
            buffer.flush();

            sprite.nextFrame();
            Engine.endFrame();
        }

        for (int j = 0; j < 10; j++) {
            Engine.beginFrame();

            applyDamage(creature);
            drawCombatFrame(creature, 68, 120, 176, 120);
            sprite.draw(Engine.frameCounter, screenWidth >> 1, 155);
            buffer.flush();
            shakeOffset -= shakeDir;

            Engine.endFrame();
        }

        for (int dY = 0, k = 9; k < 16; k++) {
            Engine.beginFrame();
            buffer.clear(0);

            drawStatusBars(creature, 0);
            prepareBattleFrame();
            finishBattleFrame();
            drawCombatFrame(creature, dY + 68, 120, xOffset + 176, 120);
            Effect.update(Engine.frameCounter);
            if (k == 12 && flag) {
                player.currentHp -= oRandom;

                clearDamage(creature);
                Effect.spawn(-oRandom, 43, 120, -3, -3, 11);

                dY = -4;
            } else if (k == 12 && !flag) {
                creature.currentHp -= oRandom;

                clearDamage(creature);
                Effect.spawn(-oRandom, 201, 120, 3, -3, 11);

                xOffset = 4;
            } else if (k == 13 && flag) {
                player.currentHp -= oRandom;
                clearDamage(creature);
                Effect.spawn(-oRandom, 43, 115, -3, -3, 11);
                dY = -2;
            } else if (k == 13 && !flag) {
                creature.currentHp -= oRandom;
                clearDamage(creature);
                Effect.spawn(-oRandom, 201, 115, 3, -3, 11);
                xOffset = 2;
            } else if (k == 14 && flag) {
                player.currentHp -= oRandom;
                clearDamage(creature);
                Effect.spawn(-oRandom, 43, 110, -3, -3, 11);
                dY = -3;
            } else if (k == 14 && !flag) {
                creature.currentHp -= oRandom;
                clearDamage(creature);
                Effect.spawn(-oRandom, 201, 110, 3, -3, 11);
                xOffset = 3;
            }

            sprite.draw(Engine.frameCounter, screenWidth >> 1, 155);
            buffer.flush();

            sprite.nextFrame();
            Engine.endFrame();
        }

        playMoveAnimation(player, creature);
        sprite.release();
        settle();

        return "";
    }

    /**
     * Writes the whole game state to the "SHXJ_1" store as five records: 1 meta, 2 party, 3
     * storage, 4 names, 5 auxiliary bytes. Any exception is only printed, and saveProgress and the
     * completion prompt still run afterwards, even when the write failed.
     */
    public static final void saveRecordStore() {
        try {
            final a.a.b.a_2 recordStore = a.a.b.a_2.a("SHXJ_1", true);

            final byte[] metaRecord = new byte[69];

            // A new store gets placeholder records first.
            if (recordStore.c() < 4) {
                recordStore.a(metaRecord, 0, 1);
                recordStore.a(metaRecord, 0, 1);
                recordStore.a(metaRecord, 0, 1);
                recordStore.a(metaRecord, 0, 1);
                recordStore.a(metaRecord, 0, 1);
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
            recordStore.a(1, metaRecord, 0, metaRecord.length);

            // 37 bytes per creature; a zero first byte marks an empty slot.
            final byte[] partyRecord = new byte[111];

            // Creature n2 starts at byte n2*37, so slot 2 spans 74..110 and 3*37 = 111 fills the
            // buffer exactly. maxHp, magic, attack, currentHp, magicSnapshot and experience get
            // four bytes each; speed and defense get only their low 16 bits; each skill id gets
            // one byte.
            for (int n2 = 0; n2 < 3; ++n2) {
                final Creature2 creature = party[n2];

                if (creature != null) {
                    partyRecord[n2 * 37 + 0] = creature.level;
                    partyRecord[n2 * 37 + 1] = creature.typeIndex;
                    partyRecord[n2 * 37 + 2] = creature.element;
                    partyRecord[n2 * 37 + 3] = creature.colorVariant;
                    partyRecord[n2 * 37 + 4] = (byte) (creature.maxHp >> 24 & 0xFF);
                    partyRecord[n2 * 37 + 5] = (byte) (creature.maxHp >> 16 & 0xFF);
                    partyRecord[n2 * 37 + 6] = (byte) (creature.maxHp >> 8 & 0xFF);
                    partyRecord[n2 * 37 + 7] = (byte) (creature.maxHp & 0xFF);
                    partyRecord[n2 * 37 + 8] = (byte) (creature.magic >> 24 & 0xFF);
                    partyRecord[n2 * 37 + 9] = (byte) (creature.magic >> 16 & 0xFF);
                    partyRecord[n2 * 37 + 10] = (byte) (creature.magic >> 8 & 0xFF);
                    partyRecord[n2 * 37 + 11] = (byte) (creature.magic & 0xFF);
                    partyRecord[n2 * 37 + 12] = (byte) (creature.attack >> 24 & 0xFF);
                    partyRecord[n2 * 37 + 13] = (byte) (creature.attack >> 16 & 0xFF);
                    partyRecord[n2 * 37 + 14] = (byte) (creature.attack >> 8 & 0xFF);
                    partyRecord[n2 * 37 + 15] = (byte) (creature.attack & 0xFF);
                    partyRecord[n2 * 37 + 16] = (byte) (creature.speed >> 8 & 0xFF);
                    partyRecord[n2 * 37 + 17] = (byte) (creature.speed & 0xFF);
                    partyRecord[n2 * 37 + 18] = (byte) (creature.defense >> 8 & 0xFF);
                    partyRecord[n2 * 37 + 19] = (byte) (creature.defense & 0xFF);
                    partyRecord[n2 * 37 + 20] = (byte) (creature.currentHp >> 24 & 0xFF);
                    partyRecord[n2 * 37 + 21] = (byte) (creature.currentHp >> 16 & 0xFF);
                    partyRecord[n2 * 37 + 22] = (byte) (creature.currentHp >> 8 & 0xFF);
                    partyRecord[n2 * 37 + 23] = (byte) (creature.currentHp & 0xFF);
                    partyRecord[n2 * 37 + 24] = (byte) (creature.magicSnapshot >> 24 & 0xFF);
                    partyRecord[n2 * 37 + 25] = (byte) (creature.magicSnapshot >> 16 & 0xFF);
                    partyRecord[n2 * 37 + 26] = (byte) (creature.magicSnapshot >> 8 & 0xFF);
                    partyRecord[n2 * 37 + 27] = (byte) (creature.magicSnapshot & 0xFF);
                    partyRecord[n2 * 37 + 28] = (byte) (creature.experience >> 24 & 0xFF);
                    partyRecord[n2 * 37 + 29] = (byte) (creature.experience >> 16 & 0xFF);
                    partyRecord[n2 * 37 + 30] = (byte) (creature.experience >> 8 & 0xFF);
                    partyRecord[n2 * 37 + 31] = (byte) (creature.experience & 0xFF);
                    partyRecord[n2 * 37 + 32] = (byte) (creature.skillIds[0] & 0xFF);
                    partyRecord[n2 * 37 + 33] = (byte) (creature.skillIds[1] & 0xFF);
                    partyRecord[n2 * 37 + 34] = (byte) (creature.skillIds[2] & 0xFF);
                    partyRecord[n2 * 37 + 35] = (byte) (creature.skillIds[3] & 0xFF);
                    partyRecord[n2 * 37 + 36] = creature.happiness;
                } else {
                    // An empty slot is marked only by a zero level byte. A creature whose level is
                    // 0 would therefore read back the same as an empty slot.
                    partyRecord[n2 * 37 + 0] = 0;
                }
            }

            recordStore.a(2, partyRecord, 0, partyRecord.length);

            // Uses the same 37-byte layout as the party record, for 20 storage slots: 20*37 = 740.
            final byte[] stashRecord = new byte[740];

            for (int n3 = 0; n3 < 20; ++n3) {
                final Creature2 creature = storage[n3];

                if (creature != null) {
                    stashRecord[n3 * 37 + 0] = creature.level;
                    stashRecord[n3 * 37 + 1] = creature.typeIndex;
                    stashRecord[n3 * 37 + 2] = creature.element;
                    stashRecord[n3 * 37 + 3] = creature.colorVariant;
                    stashRecord[n3 * 37 + 4] = (byte) (creature.maxHp >> 24 & 0xFF);
                    stashRecord[n3 * 37 + 5] = (byte) (creature.maxHp >> 16 & 0xFF);
                    stashRecord[n3 * 37 + 6] = (byte) (creature.maxHp >> 8 & 0xFF);
                    stashRecord[n3 * 37 + 7] = (byte) (creature.maxHp & 0xFF);
                    stashRecord[n3 * 37 + 8] = (byte) (creature.magic >> 24 & 0xFF);
                    stashRecord[n3 * 37 + 9] = (byte) (creature.magic >> 16 & 0xFF);
                    stashRecord[n3 * 37 + 10] = (byte) (creature.magic >> 8 & 0xFF);
                    stashRecord[n3 * 37 + 11] = (byte) (creature.magic & 0xFF);
                    stashRecord[n3 * 37 + 12] = (byte) (creature.attack >> 24 & 0xFF);
                    stashRecord[n3 * 37 + 13] = (byte) (creature.attack >> 16 & 0xFF);
                    stashRecord[n3 * 37 + 14] = (byte) (creature.attack >> 8 & 0xFF);
                    stashRecord[n3 * 37 + 15] = (byte) (creature.attack & 0xFF);
                    stashRecord[n3 * 37 + 16] = (byte) (creature.speed >> 8 & 0xFF);
                    stashRecord[n3 * 37 + 17] = (byte) (creature.speed & 0xFF);
                    stashRecord[n3 * 37 + 18] = (byte) (creature.defense >> 8 & 0xFF);
                    stashRecord[n3 * 37 + 19] = (byte) (creature.defense & 0xFF);
                    stashRecord[n3 * 37 + 20] = (byte) (creature.currentHp >> 24 & 0xFF);
                    stashRecord[n3 * 37 + 21] = (byte) (creature.currentHp >> 16 & 0xFF);
                    stashRecord[n3 * 37 + 22] = (byte) (creature.currentHp >> 8 & 0xFF);
                    stashRecord[n3 * 37 + 23] = (byte) (creature.currentHp & 0xFF);
                    stashRecord[n3 * 37 + 24] = (byte) (creature.magicSnapshot >> 24 & 0xFF);
                    stashRecord[n3 * 37 + 25] = (byte) (creature.magicSnapshot >> 16 & 0xFF);
                    stashRecord[n3 * 37 + 26] = (byte) (creature.magicSnapshot >> 8 & 0xFF);
                    stashRecord[n3 * 37 + 27] = (byte) (creature.magicSnapshot & 0xFF);
                    stashRecord[n3 * 37 + 28] = (byte) (creature.experience >> 24 & 0xFF);
                    stashRecord[n3 * 37 + 29] = (byte) (creature.experience >> 16 & 0xFF);
                    stashRecord[n3 * 37 + 30] = (byte) (creature.experience >> 8 & 0xFF);
                    stashRecord[n3 * 37 + 31] = (byte) (creature.experience & 0xFF);
                    stashRecord[n3 * 37 + 32] = (byte) (creature.skillIds[0] & 0xFF);
                    stashRecord[n3 * 37 + 33] = (byte) (creature.skillIds[1] & 0xFF);
                    stashRecord[n3 * 37 + 34] = (byte) (creature.skillIds[2] & 0xFF);
                    stashRecord[n3 * 37 + 35] = (byte) (creature.skillIds[3] & 0xFF);
                    stashRecord[n3 * 37 + 36] = creature.happiness;
                } else {
                    stashRecord[n3 * 37 + 0] = 0;
                }
            }

            recordStore.a(3, stashRecord, 0, stashRecord.length);

            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

            // Names are written only for occupied slots, with no slot index, in party order and
            // then storage order. A reader has to match them to the occupied slots of records 2
            // and 3 in that same order. A null name makes writeUTF throw, and that skips records 4
            // and 5.
            for (int n4 = 0; n4 < 3; ++n4) {
                if (party[n4] != null) {
                    dataOutputStream.writeUTF(party[n4].name);
                }
            }

            for (int n5 = 0; n5 < 20; ++n5) {
                if (storage[n5] != null) {
                    dataOutputStream.writeUTF(storage[n5].name);
                }
            }

            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            recordStore.a(4, byteArray, 0, byteArray.length);

            // colorBytes must hold at least 4 entries and cacheBytes5 at least 5. The four ints
            // that follow are each kept only as their low byte.
            final byte[] auxRecord = {
                    colorBytes[0], colorBytes[1], colorBytes[2], colorBytes[3],
                    cacheBytes5[0], cacheBytes5[1], cacheBytes5[2], cacheBytes5[3], cacheBytes5[4],
                    (byte) battleState,
                    (byte) activeIndex,
                    (byte) currentIndex,
                    (byte) frameTime
            };

            recordStore.a(5, auxRecord, 0, auxRecord.length);

            // Called only on the success path, so if an exception is thrown the store is left as
            // it was.
            recordStore.a();
        } catch (Exception e) {
            e.printStackTrace();
        }

        saveProgress();
        promptChoice(-1, "\u4fdd\u5b58\u5b8c\u6bd5\u3002");
    }

    /**
     * The name is replaced only when the prompt returns a non-empty string, so an empty entry
     * keeps the old name.
     */
    private void renameMonster(Creature2 mon) {
        String name = promptName(mon.name);
        if (name.length() > 0) {
            mon.name = name;
        }
    }
}
