/*
 * Drives GameCanvas input without a device. Android key codes go to keyPressed and keyReleased,
 * and MotionEvents go to pointerEvent over the on-screen d-pad, soft keys, centre key and keypad
 * keys. An anonymous subclass records each onPressed, onReleased and onRepeat call as a string in
 * events, and each test compares that list with the expected order. setUp gives the static
 * AppContext the bitmaps that key drawing uses, lays the view out at 320x480 and paints once. The
 * painting step is what sets the static key positions (dpadX, leftKeyX, keyTable and the rest)
 * that the tests then touch.
 */
package app.game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;

import app.context.AppContext;
import app.context.AppMain;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameCanvasInputTest {
    /**
     * Holds one string per callback, such as "press 53"; the tests clear it or compare it whole.
     */
    final List<String> events = new ArrayList<>();
    GameCanvas canvas;

    @Before
    public void setUp() {
        AppContext.activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppContext.layout = new AbsoluteLayout(AppContext.activity);
        AppContext.midlet = new AppMain() {
            @Override
            public void startApp() {
            }

            @Override
            public void pauseApp() {
            }
        };
        // Creates the Display before the canvas is built; the returned instance is not kept.
        Display.getInstance(AppContext.midlet);
        // Each d-pad state gets its own bitmap, so a test can tell which sector was drawn by
        // identity alone.
        AppContext.dpadImage = Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888);
        AppContext.dpadUpImage = Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888);
        AppContext.dpadDownImage = Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888);
        AppContext.dpadLeftImage = Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888);
        AppContext.dpadRightImage = Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888);
        AppContext.keyImage = Bitmap.createBitmap(48, 28, Bitmap.Config.ARGB_8888);
        // The pressed and unpressed key images are the same object; no test tells them apart.
        AppContext.keyPressedImage = AppContext.keyImage;
        AppContext.centerKeyImage = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        AppContext.centerKeyPressedImage = AppContext.centerKeyImage;
        canvas = new GameCanvas() {
            @Override
            protected void paintScreen(Graphics g) {
            }

            @Override
            protected void onPressed(int keyCode) {
                events.add("press " + keyCode);
            }

            @Override
            protected void onReleased(int keyCode) {
                events.add("release " + keyCode);
            }

            @Override
            protected void onRepeat(int keyCode) {
                events.add("repeat " + keyCode);
            }
        };
        canvas.setVisible(true);
        // The layout size matches the 320x480 bitmap that setUp paints into.
        canvas.display.layout(0, 0, 320, 480);
        // A paint lays out the on-screen keys.
        canvas.draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
    }

    private void touch(int action, int x, int y) {
        // Both times are 0 and the meta state is 0; only the action and position matter to
        // pointerEvent.
        canvas.pointerEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void androidKeysBecomeKeypadCodes() {
        // Each pair is an Android key code and the keypad code expected in the callbacks. Digits
        // and star become their characters (KEYCODE_5 gives "press 53"), the d-pad and soft keys
        // give negative codes, volume up gives '#', and an unmapped key such as A gives 0.
        int[][] keys = {
            {KeyEvent.KEYCODE_5, '5'}, {KeyEvent.KEYCODE_STAR, '*'}, {KeyEvent.KEYCODE_DPAD_UP, -1},
            {KeyEvent.KEYCODE_DPAD_RIGHT, -4}, {KeyEvent.KEYCODE_DPAD_CENTER, -5}, {KeyEvent.KEYCODE_MENU, -6},
            {KeyEvent.KEYCODE_BACK, -7}, {KeyEvent.KEYCODE_VOLUME_UP, '#'}, {KeyEvent.KEYCODE_A, 0},
        };
        for (int[] key : keys) {
            events.clear();
            canvas.keyPressed(key[0], null);
            canvas.keyReleased(key[0], null);
            assertEquals(List.of("press " + key[1], "release " + key[1]), events);
        }
    }

    @Test
    public void touchesInTheDpadSectorsPressTheArrowKeys() {
        int cx = GameCanvas.dpadX + GameCanvas.dpadWidth / 2;
        int cy = GameCanvas.dpadY + GameCanvas.dpadHeight / 2;
        // The offsets are 40 pixels from the d-pad centre. The right touch is also 5 pixels low
        // and still falls in the right sector. Touches give digit codes ('2' is 50, '6' is 54),
        // not the negative codes that the d-pad keys give.
        int[][] touches = {{cx, cy - 40, '2'}, {cx, cy + 40, '8'}, {cx - 40, cy, '4'}, {cx + 40, cy + 5, '6'}};
        Bitmap[] pressed = {AppContext.dpadUpImage, AppContext.dpadDownImage, AppContext.dpadLeftImage,
            AppContext.dpadRightImage};
        for (int i = 0; i < touches.length; i++) {
            int[] t = touches[i];
            events.clear();
            touch(MotionEvent.ACTION_DOWN, t[0], t[1]);
            // The d-pad is drawn first, showing the pressed sector.
            List<Bitmap> drawn = new ArrayList<>();
            // The Canvas subclass records each bitmap drawn instead of drawing it, so the first
            // entry shows which d-pad image was used.
            canvas.drawSoftKeys(new Canvas() {
                @Override
                public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                    drawn.add(bitmap);
                }
            });
            // The pressed sector's image is drawn while the finger is still down, before
            // ACTION_UP.
            assertSame(pressed[i], drawn.get(0));
            touch(MotionEvent.ACTION_UP, t[0], t[1]);
            assertEquals(List.of("press " + t[2], "release " + t[2]), events);
        }
    }

    @Test
    public void touchesOnTheSoftKeysAndTheCentreKey() {
        // The 5-pixel offsets land inside each key's box, whose top-left corner is at leftKeyX,
        // leftKeyY or rightKeyX, rightKeyY.
        tap(GameCanvas.leftKeyX + 5, GameCanvas.leftKeyY + 5);
        tap(GameCanvas.rightKeyX + 5, GameCanvas.rightKeyY + 5);
        // The centre point gives '5', which is 53 in the events.
        tap(GameCanvas.centerX, GameCanvas.centerY);
        // The keypad column keys lie along the view's edges.
        tap(GameCanvas.keyTable[0] + 5, GameCanvas.keyTable[1] + 5);
        assertEquals(List.of("press -6", "release -6", "press -7", "release -7", "press 53", "release 53",
                "press 49", "release 49"), events);
    }

    private void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void aHeldKeyRepeatsAndAnotherKeyReleasesIt() {
        int x = GameCanvas.leftKeyX + 5;
        int y = GameCanvas.leftKeyY + 5;
        touch(MotionEvent.ACTION_DOWN, x, y);
        // A move on the same key before the repeat delay adds no event.
        touch(MotionEvent.ACTION_MOVE, x, y);
        // Held past the repeat delay, the key repeats.
        canvas.pressTime -= 1000;
        touch(MotionEvent.ACTION_MOVE, x, y);
        // Sliding onto another key releases the first.
        touch(MotionEvent.ACTION_MOVE, GameCanvas.rightKeyX + 5, GameCanvas.rightKeyY + 5);
        touch(MotionEvent.ACTION_UP, GameCanvas.rightKeyX + 5, GameCanvas.rightKeyY + 5);
        assertEquals(List.of("press -6", "repeat -6", "release -6", "press -7", "release -7"), events);
    }
}
