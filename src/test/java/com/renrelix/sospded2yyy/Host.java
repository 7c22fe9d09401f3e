package com.renrelix.sospded2yyy;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import app.context.AppContext;
import app.game.ui.GameCanvas;
import app.game.ui.GameView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part: starts the activity as Android does, keeps its main looper running while the
 * game thread plays, sends keys and taps through the activity, and writes what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class Host {
    /**
     * The activity `first`, whose window holds AppContext.layout.
     */
    ActivityController<first> controller;
    Bitmap screen;
    /**
     * Numbers the pictures shot writes, so the files sort in the order they were taken.
     */
    int shots = 0;

    /** Starts the activity `first`, which starts the game thread. */
    void start() {
        // Robolectric's MediaPlayer plays only the sources it was told about: every sound file, as
        // ten minutes long (with a short length, a looping track started again kept the looper busy).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        controller = Robolectric.buildActivity(first.class).setup();
        // Android creates the game view's surface once the window shows; Robolectric does not.
        GameView view = (GameView) findGameView(AppContext.layout);
        // Called by hand, so the game's view gets its surface as it would on a device.
        view.surfaceCreated(view.getHolder());
    }

    /** Puts the saved game src/test/resources/saves/NAME into the app's data folder. */
    static void useSave(String name) throws Exception {
        File data = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
        data.mkdirs();
        // listFiles gives null, and this loop throws, if the save folder is missing. Files.copy
        // throws if a file of that name is already in the data folder.
        for (File file : new File("src/test/resources/saves", name).listFiles()) {
            Files.copy(file.toPath(), new File(data, file.getName()).toPath());
        }
    }

    /** Starts and goes to the cover: no to the sound question, the story skipped. */
    void toCover() throws Exception {
        start();
        // The waits give the game thread time to reach each screen before keys are sent.
        run(3500);
        step("ok");
        step("down");
        run(1500);
    }

    /** Starts with the saved game NAME and continues it from the cover, sound off. */
    void continueSave(String name) throws Exception {
        useSave(name);
        toCover();
        // The cover's second entry continues the save.
        step("down");
        step("rsoft");
        run(4000);
    }

    /** Puts a person who walks about (of type TYPE) back at X, Y of his region and keeps him there. */
    void keepInPlace(int type, int x, int y) throws InterruptedException {
        Npc person = Npc.npcs[Npc.findById(type)];
        // Wandering stops first, so he takes no new step during the wait.
        person.wander = false;
        // A step he has begun ends first.
        run(1000);
        // Requests are cleared after the wait so no further step is queued. Tile coordinates are
        // bytes.
        person.requestUp = person.requestDown = person.requestLeft = person.requestRight = false;
        person.tileX = (byte) x;
        person.tileY = (byte) y;
    }

    /**
     * A step: wait:MS, tap:X,Y, text:WORDS (typed into the text field shown), click:LABEL (the
     * button of that label), or a key (0-9, star,
     * pound, up, down, left, right, ok, lsoft, rsoft, back), pressed and released.
     */
    void step(String step) throws Exception {
        if (step.startsWith("wait:")) {
            run(Integer.parseInt(step.substring(5)));
        } else if (step.startsWith("text:")) {
            ((EditText) find(AppContext.layout, EditText.class)).setText(step.substring(5));
            // Gives the game 300 ms to take the text.
            run(300);
        } else if (step.startsWith("click:")) {
            click(AppContext.layout, step.substring(6));
            run(400);
        } else if (step.startsWith("tap:")) {
            // X,Y must have no spaces, since steps splits on spaces.
            String[] xy = step.substring(4).split(",");
            touch(MotionEvent.ACTION_DOWN, Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
            run(150);
            touch(MotionEvent.ACTION_UP, Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
            run(400);
        } else {
            // A key let go before the game has read it stays down until the game drops it, so on
            // a busy machine it is held until the game has read it.
            Field state = Engine.class.getDeclaredField("keyState");
            Field seen = Engine.class.getDeclaredField("prevKeyState");
            state.setAccessible(true);
            seen.setAccessible(true);
            int before = state.getInt(null);
            key(KeyEvent.ACTION_DOWN, keyCode(step));
            // The one bit this key added. If the key was already down, bit is 0 and the wait below
            // ends at once.
            int bit = state.getInt(null) & ~before;
            run(150);
            // At most 100 more waits of 10 ms, about a second, for the game to show the bit.
            for (int i = 0; i < 100 && (seen.getInt(null) & bit) != bit; i++) {
                run(10);
            }
            key(KeyEvent.ACTION_UP, keyCode(step));
            run(400);
        }
    }

    /** Steps separated by spaces. */
    void steps(String steps) throws Exception {
        for (String step : steps.split(" ")) {
            step(step);
        }
    }

    /** Presses a key, holds it for holdMs and lets the game run on for a while after. */
    void press(String name, int holdMs) throws InterruptedException {
        // Unlike step, this releases after a fixed time, whether or not the game has read the key.
        key(KeyEvent.ACTION_DOWN, keyCode(name));
        run(holdMs);
        key(KeyEvent.ACTION_UP, keyCode(name));
        run(400);
    }

    static int keyCode(String name) {
        switch (name) {
            case "star": return KeyEvent.KEYCODE_STAR;
            case "pound": return KeyEvent.KEYCODE_POUND;
            case "up": return KeyEvent.KEYCODE_DPAD_UP;
            case "down": return KeyEvent.KEYCODE_DPAD_DOWN;
            case "left": return KeyEvent.KEYCODE_DPAD_LEFT;
            case "right": return KeyEvent.KEYCODE_DPAD_RIGHT;
            case "ok": return KeyEvent.KEYCODE_DPAD_CENTER;
            case "lsoft": return KeyEvent.KEYCODE_MENU;
            // rsoft and back send the same Android key.
            case "rsoft": case "back": return KeyEvent.KEYCODE_BACK;
            default:
                if (name.length() == 1 && Character.isDigit(name.charAt(0))) {
                    // Digit key codes run on from KEYCODE_0, so '7' gives KEYCODE_0 + 7.
                    return KeyEvent.KEYCODE_0 + name.charAt(0) - '0';
                }
                // Unknown names throw rather than send nothing.
                throw new IllegalArgumentException("unknown step " + name);
        }
    }

    /**
     * Holds a key until the game shows it has taken it, then lets it go: menus move once per frame
     * while a key is held, so a timed press can move them by one or two.
     */
    void hold(String name, BooleanSupplier taken) throws InterruptedException {
        key(KeyEvent.ACTION_DOWN, keyCode(name));
        // At most 300 waits of 10 ms, about three seconds. After that the key is let go even if it
        // was not taken.
        for (int i = 0; i < 300 && !taken.getAsBoolean(); i++) {
            run(10);
        }
        key(KeyEvent.ACTION_UP, keyCode(name));
        run(400);
    }

    /** Presses a key again and again, up to ten times, until the game has done what done tells. */
    void pressUntil(String name, BooleanSupplier done) throws Exception {
        // Each try is a full step with its waits, so done is checked only between presses.
        for (int i = 0; i < 10 && !done.getAsBoolean(); i++) {
            step(name);
        }
    }

    void key(int action, int code) {
        // A hardware key takes the window out of touch mode, which focuses its first focusable view.
        if (controller.get().getWindow().getDecorView().findFocus() == null) {
            AppContext.layout.requestFocusFromTouch();
        }
        long now = SystemClock.uptimeMillis();
        // Sent through the activity, so it takes the same route to the views as a device key.
        controller.get().dispatchKeyEvent(new KeyEvent(now, now, action, code, 0));
    }

    void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        controller.get().dispatchTouchEvent(event);
        // The event is recycled once dispatched and must not be used again.
        event.recycle();
    }

    /** Keeps the main looper and its clock going for ms while the game thread runs. */
    void run(int ms) throws InterruptedException {
        // Wall time, because the game thread runs on real time. ms * 1000000L is done in long:
        // run(4000) gives 4,000,000,000, past the int range.
        long end = System.nanoTime() + ms * 1000000L;
        while (System.nanoTime() < end) {
            // Each turn moves the looper's clock 10 ms and sleeps 10 ms, so both clocks move on
            // roughly together.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /**
     * Draws what the activity shows. The game's surface keeps its last frame, so the picture is
     * drawn over the previous one while the game's canvas is shown.
     */
    Bitmap capture() {
        View content = AppContext.layout;
        if (screen == null) {
            // At least 1x1, since createBitmap rejects a zero size, as happens before layout.
            screen = Bitmap.createBitmap(Math.max(content.getWidth(), 1), Math.max(content.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
        }
        // Only while the game's canvas is shown is the last picture kept underneath.
        if (!(GameMidlet.game != null && GameMidlet.game.getCurrentScreen() instanceof GameCanvas)) {
            screen.eraseColor(Color.BLACK);
        }
        Canvas canvas = new Canvas(screen);
        // A SurfaceView does not draw with its parent but behind the window, so the game's view
        // is drawn on its own first.
        View game = findGameView(content);
        if (game != null) {
            int[] at = new int[2];
            game.getLocationInWindow(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            game.draw(canvas);
            canvas.restore();
        }
        content.draw(canvas);
        return screen;
    }

    /** The colour at x, y of the game's 240x320 frame, which stands in the middle of its view. */
    int framePixel(int x, int y) {
        View view = findGameView(AppContext.layout);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The frame's corner is the view's centre less 120 and 160. In a 320x480 view at 0,0,
        // frame pixel 0,0 is screen pixel 40,80.
        return capture().getPixel(at[0] + view.getWidth() / 2 - 120 + x, at[1] + view.getHeight() / 2 - 160 + y);
    }

    static View findGameView(View view) {
        return find(view, GameView.class);
    }

    static void click(View view, String label) {
        // Every button with that label is clicked, not just the first one found.
        if (view instanceof Button && ((Button) view).getText().toString().equals(label)) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                click(((ViewGroup) view).getChildAt(i), label);
            }
        }
    }

    static View find(View view, Class<?> type) {
        // Depth first, and the first match wins. Gives null when no view in the tree fits.
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Writes what the activity shows into target/play/NN-step.png and prints its name.
     */
    void shot(String name) throws Exception {
        capture();
        File dir = new File("target/play");
        dir.mkdirs();
        // Characters other than letters and digits become _. Shot 3 named "a b" writes 03-a_b.png.
        File file = new File(dir, String.format("%02d-%s.png", shots++, name.replaceAll("[^A-Za-z0-9]", "_")));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getPath());
    }
}
