package com.renrelix.sospded2yyy;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest extends Host {

    @Test
    public void aNewGameStartsOnItsFirstMapWhereTheHeroWalksAndWallsStopHim() throws Exception {
        toCover();
        step("rsoft");
        run(1500);
        // The intro's dialogs, a direction key for the teacher's battle, then its rounds: an
        // attack or the first skill.
        for (int i = 0; i < 60 && BattleScreen.alignment != -87; i++) {
            step("up");
            step("1");
            step("rsoft");
        }
        assertEquals(-87, BattleScreen.alignment);
        // The last dialogs, then the map fades in.
        for (int i = 0; i < 4; i++) {
            step("rsoft");
        }
        run(2500);
        Npc hero = Npc.npcs[0];
        assertEquals(3, hero.tileX);
        // A short press moves one tile; a held key keeps walking.
        press("right", 20);
        assertEquals(-1, BattleScreen.mapId);
        assertEquals(4, hero.tileX);
        assertEquals(4, hero.tileY);
        // A wall stands below: the hero turns but stays.
        press("down", 20);
        assertEquals(4, hero.tileY);
        // The hero faces down (direction 1) although his tile did not change.
        assertEquals(1, hero.direction);
    }
}
