package com.renrelix.sospded2yyy;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TeleportTest extends Host {

    @Test
    public void theTeleportListOpensOnAClosedRowAndMovesToTheNextOpenOne() throws Exception {
        // Saved in the village: only the village's own gate is open.
        continueSave("pool");
        Npc hero = Npc.npcs[0];
        // The two people who walk about the square north of here.
        keepInPlace(0x13, 4, 4);
        keepInPlace(0x14, 5, 5);
        // The party menu's first monster, its second entry: the shared menu keeps that row.
        steps("lsoft rsoft rsoft");
        // This leaves menu.selected at 1, a closed row, when the teleport list opens.
        hold("down", () -> BattleScreen.menu.selected == 1);
        steps("rsoft wait:1000 ok ok ok");
        // North into the square, then onto the teleport at 3, 3.
        pressUntil("right", () -> hero.tileX == 6);
        pressUntil("up", () -> BattleScreen.gameMap.tileY == 0);
        pressUntil("left", () -> hero.tileX == 3);
        pressUntil("up", () -> hero.tileY == 3);
        steps("rsoft wait:1000");
        // Rows 1 to 9 are closed gates; the cursor goes on to the last row, "取消".
        assertEquals(10, BattleScreen.menu.selected);
        step("rsoft");
        assertEquals(0, BattleScreen.mapId);
    }
}
