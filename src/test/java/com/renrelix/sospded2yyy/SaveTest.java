package com.renrelix.sospded2yyy;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveTest extends Host {

    @Test
    public void whatIsSavedInTownComesBackOnContinue() throws Exception {
        // Saved in the monster keeper's house: two monsters, one in storage, 1000 gold.
        continueSave("town");
        // Both values differ from the save's, so finding them after continue proves this save
        // wrote them.
        BattleScreen.gold = 4321;
        BattleScreen.itemCounts[5] = 7;
        // A press read before the map's own loop runs does not walk, so left is pressed until he steps.
        pressUntil("left", () -> Npc.npcs[0].tileX == 3);
        assertEquals(3, Npc.npcs[0].tileX);
        // The party menu's third button opens the pause menu; its first entry saves.
        steps("lsoft right right rsoft rsoft rsoft");
        // Back to the cover through the pause menu's last entry.
        steps("rsoft");
        // Up wraps the cursor until index 5 is selected.
        hold("up", () -> BattleScreen.menu.selected == 5);
        steps("rsoft wait:1500");
        // quitFlag is 1 once the pause menu has quit to the cover.
        assertEquals(1, BattleScreen.quitFlag);
        // On the cover, down and the right soft key continue from the new save.
        steps("down rsoft wait:2500");
        assertEquals(4321, BattleScreen.gold);
        assertEquals(7, BattleScreen.itemCounts[5]);
        // Map 20 is the keeper's house the save was made in.
        assertEquals(20, BattleScreen.mapId);
        assertEquals(3, Npc.npcs[0].tileX);
        assertEquals(5, Npc.npcs[0].tileY);
        assertEquals(12, BattleScreen.party[0].level);
        assertEquals(Monster.monsterNames[21], BattleScreen.party[1].name);
        assertEquals(Monster.monsterNames[31], BattleScreen.storage[0].name);
    }
}
