package com.renrelix.sospded2yyy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StorageTest extends Host {

    @Test
    public void theKeeperSwapsAStoredMonsterIntoThePartyAndSellsOne() throws Exception {
        // Saved below the monster keeper: levels 12 and 11 in the party, one in storage.
        continueSave("town");
        // The keeper walks about the house; he stays at his counter here.
        keepInPlace(7, 4, 4);
        // Take out: the stored monster, into the first party slot.
        steps("up ok wait:600 rsoft");
        // Index 1 of the keeper's menu is taking out.
        hold("down", () -> BattleScreen.menu.selected == 1);
        // The stored monster, then the keeper's question and the first party slot.
        pressUntil("rsoft", () -> BattleScreen.party[0].typeIndex == 31);
        // A swap, not a move: the party's first monster, type 11, goes to storage in place of type
        // 31.
        assertEquals(31, BattleScreen.party[0].typeIndex);
        assertEquals(11, BattleScreen.storage[0].typeIndex);
        // Buy: the first monster of his list goes to the free party slot.
        steps("wait:500 ok wait:600 rsoft");
        // Index 3 of the keeper's menu is buying.
        hold("down", () -> BattleScreen.menu.selected == 3);
        // His list, its first entry, the entry's sheet, yes.
        pressUntil("rsoft", () -> BattleScreen.party[2] != null);
        assertNotNull(BattleScreen.party[2]);
        // Slot 2 was empty in the save, so the bought monster lands there. Its price comes off the
        // save's 1000 gold.
        assertEquals(BattleScreen.monsterStock[0], BattleScreen.party[2].typeIndex);
        assertEquals(1000 - BattleScreen.monsterPrices[0], BattleScreen.gold);
    }
}
