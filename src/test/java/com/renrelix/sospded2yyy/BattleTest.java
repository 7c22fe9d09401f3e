package com.renrelix.sospded2yyy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest extends Host {

    /** Walks back and forth on the field, taking the menu's first entry (an attack), until test is met. */
    void fightUntil(java.util.function.BooleanSupplier test) throws Exception {
        // At most sixty rounds, so a condition that never holds ends the loop instead of hanging.
        for (int i = 0; i < 60 && !test.getAsBoolean(); i++) {
            step(i % 2 == 0 ? "right" : "left");
            step("ok");
        }
    }

    @Test
    public void aWildMonsterIsBeatenForExperienceAndLosingSpendsTheCrystalThenSendsHome() throws Exception {
        // Saved on the grassland (map 6) with a level 30 monster, one revival crystal, 1000 gold.
        continueSave("field");
        Monster own = BattleScreen.party[0];
        int experience = own.experience;
        fightUntil(() -> own.experience > experience);
        assertTrue(own.experience > experience);

        // A weakened monster loses: the crystal revives the party and half the gold is lost. (A chest
        // opened on the way may hold a monster of the party's level, which may have spent it.)
        BattleScreen.itemCounts[23] = 1;
        // Attack 1 and health 1 make this monster lose.
        own.attack = 1;
        own.currentHp = 1;
        int gold = BattleScreen.gold;
        fightUntil(() -> BattleScreen.itemCounts[23] == 0);
        step("rsoft");
        step("rsoft");
        assertEquals(gold / 2, BattleScreen.gold);
        assertEquals(own.maxHp, own.currentHp);
        // Revived by the crystal, the party stays on map 6.
        assertEquals(6, BattleScreen.mapId);

        // Without a crystal the party goes back to town.
        own.currentHp = 1;
        fightUntil(() -> BattleScreen.mapId == 0);
        assertEquals(0, BattleScreen.mapId);
        // Going home without a crystal costs no further gold: the total stays at half.
        assertEquals(gold / 2, BattleScreen.gold);
    }
}
