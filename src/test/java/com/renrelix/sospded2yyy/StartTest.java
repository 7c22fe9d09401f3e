package com.renrelix.sospded2yyy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest extends Host {

    @Test
    public void theGameStartsAndReachesTheCover() throws Exception {
        start();
        // Both logos, then the sound question: the centre key answers no.
        run(3500);
        step("ok");
        assertEquals(0, Engine.volume);
        // Any key skips the story; loading leads to the cover.
        step("down");
        run(1000);
        // coverImageBackup is set only once the cover is reached; it is still null before the
        // story is skipped.
        assertNotNull(BattleScreen.coverImageBackup);
        // The cover picture is what the game's screen shows.
        assertEquals(0xFFC8A028, framePixel(120, 120));
    }
}
