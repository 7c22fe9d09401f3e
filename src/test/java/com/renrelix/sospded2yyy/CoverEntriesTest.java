package com.renrelix.sospded2yyy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.context.AppContext;

import org.junit.Test;

public class CoverEntriesTest extends Host {

    @Test
    public void aTextPageOpensAndClosesThenExitAsksAndFinishes() throws Exception {
        toCover();
        // The fourth entry opens text page 0 in a black box.
        step("down");
        step("down");
        step("down");
        step("rsoft");
        run(500);
        // 0xFF000000 is opaque black. It is read at 214, 246 of the 240x320 frame, inside the box.
        assertEquals(0xFF000000, framePixel(214, 246));
        step("lsoft");
        run(500);
        // Back on the cover, coverImageBackup is set.
        assertNotNull(BattleScreen.coverImageBackup);
        // The sixth entry is exit: no goes back to the cover, yes finishes the activity.
        step("down");
        step("down");
        step("rsoft");
        run(500);
        step("lsoft");
        run(500);
        assertNotNull(BattleScreen.coverImageBackup);
        // The cover starts again on its first entry; up wraps round to exit.
        step("up");
        step("rsoft");
        run(500);
        step("rsoft");
        run(500);
        assertTrue(AppContext.exiting);
        assertTrue(controller.get().isFinishing());
    }
}
