package com.renrelix.sospded2yyy;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;

import app.context.AppContext;
import app.media.PlayerRegistry;

import org.junit.Test;

public class TouchTest extends Host {

    @Test
    public void tapsOnTheKeypadReachTheGameAsItsKeysWould() throws Exception {
        start();
        run(3500);
        View view = findGameView(AppContext.layout);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The 240x320 frame stands in the middle of the view; the keys sit along its foot.
        int foot = at[1] + (view.getHeight() - 320) / 2 + 320;
        // The keypad is laid out when the screen is drawn. The right soft key answers yes to the
        // sound question, and the story's music starts.
        capture();
        // The tap is 20 in from the view's right edge and 14 above the foot, on the right soft
        // key.
        step("tap:" + (at[0] + view.getWidth() - 20) + "," + (foot - 14));
        assertNotNull(PlayerRegistry.currentPlayer);
        // Still null: the story has not been skipped yet.
        assertNull(BattleScreen.coverImageBackup);
        // The lower sector of the d-pad is the down key, which skips the story.
        run(300);
        capture();
        // The tap is 48 above the foot and 45 from the view's left edge.
        step("tap:" + (at[0] + 45) + "," + (foot - 133 + 85));
        run(2000);
        assertNotNull(BattleScreen.coverImageBackup);
    }
}
