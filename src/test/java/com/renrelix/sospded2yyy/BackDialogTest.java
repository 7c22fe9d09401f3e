/*
 * Checks that Back, pressed while a form covers the game view, raises an AlertDialog. The negative
 * button keeps the activity running and the positive button finishes it. Host starts the game and
 * keeps the looper running between steps.
 */
package com.renrelix.sospded2yyy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.game.ui.Form;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class BackDialogTest extends Host {

    @Test
    public void backOutsideTheGameViewAsksBeforeLeaving() throws Exception {
        start();
        run(1000);
        // A form stands where the game's view was, and it does not take Back.
        GameMidlet.game.showScreenDeferred(new Form("起名"), true);
        step("back");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run(100);
        assertFalse(controller.get().isFinishing());
        // Each Back raises a new dialog, so the latest one is fetched again.
        step("back");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
        assertTrue(controller.get().isFinishing());
    }
}
