/*
 * Checks Display's screen stack under Robolectric: showing, replacing and going back between
 * forms, and an alert that returns to the screen it covered. Before each test, setUp points
 * AppContext's static activity and layout at a fresh activity. Screens place their panels in that
 * layout, which is why the tests can inspect its children. Display is obtained from an AppMain
 * whose lifecycle methods do nothing.
 */
package app.game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.widget.AbsoluteLayout;

import app.context.AppContext;
import app.context.AppMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class DisplayTest {
    Display display;

    @Before
    public void setUp() {
        // The AppContext fields are static and shared between tests, so each test sets them again
        // before Display is obtained.
        AppContext.activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppContext.layout = new AbsoluteLayout(AppContext.activity);
        AppContext.activity.setContentView(AppContext.layout);
        AppContext.adapter = null;
        AppMain midlet = new AppMain() {
            @Override
            public void startApp() {
            }

            @Override
            public void pauseApp() {
            }
        };
        // The midlet exists only to obtain the Display.
        display = Display.getInstance(midlet);
    }

    @Test
    public void screensAreShownReplacedAndLeft() {
        Form first = new Form("first");
        Form second = new Form("second");
        // With no screen shown yet, the form becomes current at once, without idling the looper.
        display.showScreenDeferred(first, false);
        assertSame(first, display.getCurrentScreen());
        display.showScreenDeferred(second, true);
        assertSame(second, display.getCurrentScreen());
        // Only the current screen's panel stands in the layout.
        assertEquals(1, AppContext.layout.getChildCount());
        assertSame(second.layoutPanel, AppContext.layout.getChildAt(0));

        // Going back makes first current again, and its panel takes second's place as the layout's
        // only child.
        display.goBack(true);
        assertSame(first, display.getCurrentScreen());
        assertSame(first.layoutPanel, AppContext.layout.getChildAt(0));

        // A replacement over a shown screen waits for the UI thread.
        Form third = new Form("third");
        // A screen is already shown, so the replacement is posted to the main looper and first
        // stays current until the looper runs.
        display.replaceScreen(third);
        assertSame(first, display.getCurrentScreen());
        // Idling the main looper runs the posted replacement, which moves the active flag from
        // first to third.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertSame(third, display.getCurrentScreen());
        assertTrue(third.active);
        assertTrue(!first.active);
    }

    @Test
    public void anAlertGoesBackToTheScreenItCoveredWhenDismissed() {
        Form game = new Form("game");
        display.showScreenDeferred(game, true);
        Alert alert = new Alert("error", "wrong", null, Mode.FIRST);
        display.showAlert(alert, null);
        assertSame(alert, display.getCurrentScreen());
        // A command with no Command object, sent from the alert itself, dismisses it and restores
        // the covered form.
        alert.onCommand(null, alert);
        assertSame(game, display.getCurrentScreen());
    }
}
