/*
 * Checks Engine's static key state. keyPressed and keyReleased change it, and updateKeyEdges
 * samples it once per frame. A fresh press shows for one sample while a held key stays held, a tap
 * released before the sample still counts once, and swapSoftKeys exchanges confirm and cancel.
 */
package com.renrelix.sospded2yyy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import app.context.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineKeysTest {
    Engine engine;

    @Before
    public void setUp() {
        AppContext.activity = Robolectric.buildActivity(Activity.class).setup().get();
        engine = Engine.getInstance(240, 320, 0, 0);
        Engine.swapSoftKeys = false;
        // Two samples in a row make the current and previous samples agree before each test.
        Engine.updateKeyEdges();
        Engine.updateKeyEdges();
    }

    @Test
    public void aPressIsSeenOnceAndAHeldKeyStaysHeld() {
        engine.keyPressed(KeyEvent.KEYCODE_DPAD_UP, null);
        Engine.updateKeyEdges();
        assertTrue(Engine.isUpPressed());
        // Bit 1 is the up key, as isUpPressed and isKeyHeld(1) agree here.
        assertTrue(Engine.isKeyHeld(1));
        Engine.updateKeyEdges();
        // A second sample with no change drops the press edge but keeps the key held.
        assertFalse(Engine.isUpPressed());
        assertTrue(Engine.isKeyHeld(1));
        engine.keyReleased(KeyEvent.KEYCODE_DPAD_UP, null);
        Engine.updateKeyEdges();
        assertFalse(Engine.isKeyHeld(1));
    }

    @Test
    public void aQuickTapStillGivesOnePress() {
        engine.keyPressed(KeyEvent.KEYCODE_5, null);
        engine.keyReleased(KeyEvent.KEYCODE_5, null);
        // The key went down and up before this sample, yet the press is still reported once.
        Engine.updateKeyEdges();
        assertTrue(Engine.isKeyPressed(256));
        // Clearing the pending keys and sampling again leaves the key, bit 256, no longer held.
        Engine.clearPendingKeys();
        Engine.updateKeyEdges();
        assertFalse(Engine.isKeyHeld(256));
    }

    @Test
    public void swappingTheSoftKeysSwapsConfirmAndCancel() {
        engine.keyPressed(KeyEvent.KEYCODE_BACK, null);
        Engine.updateKeyEdges();
        // With the soft keys unswapped, Back counts as confirm.
        assertTrue(Engine.isConfirmPressed());
        assertFalse(Engine.isCancelPressed());
        Engine.swapSoftKeys = true;
        // Flipping the flag changes the answer at once, without a new sample.
        assertFalse(Engine.isConfirmPressed());
        assertTrue(Engine.isCancelPressed());
        engine.keyReleased(KeyEvent.KEYCODE_BACK, null);
    }
}
