package com.renrelix.sospded2yyy;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BagTest extends Host {

    @Test
    public void aSmallPotionFromTheBagHealsAQuarterOfTheMonstersHealth() throws Exception {
        // Saved on the grassland: a level 30 monster at half health, two small potions.
        continueSave("field");
        Monster own = BattleScreen.party[0];
        int health = own.currentHp;
        // Key 3 opens the bag: charms, potions, the crystal; the potion goes to the first monster.
        step("3");
        // Stops once the selection reaches the second entry, index 1.
        hold("down", () -> BattleScreen.itemListMenu.selected == 1);
        steps("rsoft wait:600 rsoft rsoft rsoft");
        // Item 6 is the small potion: two before, one after.
        assertEquals(1, BattleScreen.itemCounts[6]);
        // Integer division rounds the quarter down. At half health the gain cannot pass maxHp.
        assertEquals(health + own.maxHp / 4, own.currentHp);
    }
}
