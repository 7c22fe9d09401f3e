/*
 * Keeps a stack of MenuScreens and shows the top one in AppContext.layout. showScreen deactivates
 * the current top screen and pushes the new one. It then replaces the layout's views with that
 * screen's panel, adds the adapter view when there is one, and activates the screen.
 * showScreenDeferred either does this at once or stores the screen in nextScreen and posts this
 * object to the current panel, where run later shows it. getInstance creates one instance per
 * AppMain.
 */
package app.game.ui;

import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.AbsoluteLayout;

import app.context.AppContext;
import app.context.AppMain;

import java.util.LinkedList;
import java.util.Stack;

public class Display implements Runnable {
	public static LinkedList pendingTasks = new LinkedList();
	public static long startTime;
	protected Display() {
	}

	public static Display getInstance(AppMain midlet) {
		if (midlet.display == null) {
			// This is recorded only when this midlet's display is first created.
			startTime = System.currentTimeMillis();
			midlet.display = new Display();
		}
		return midlet.display;
	}

	public void onStart() {
	}

	protected void showScreen(MenuScreen screen) {
		if (!history.empty()) {
			((MenuScreen) history.peek()).deactivate(this);
		}
		if (screen != null) {
			history.push(screen);
			try {
				AppContext.layout.removeAllViews();
				AppContext.layout.addView(screen.layoutPanel);
				if (AppContext.adapter != null) {
				DisplayMetrics metrics = new DisplayMetrics();
				AppContext.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				int actualWidth = metrics.widthPixels;
				// Centres a 220x50 view horizontally: on a 720-pixel-wide display its x is offsetX
				// + 250.
				AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(220, 50, AppContext.offsetX + ((actualWidth-220)/2), AppContext.offsetY);
				AppContext.layout.addView(AppContext.adapter, params);
				shown = true;
			}
			} catch (Exception e) {
				Log.e("MIDlet ", "kaka "+e.toString() +" , " +e.getMessage());
			}
			screen.activate(this);
			
		}
	}

	boolean pending;
	MenuScreen nextScreen;
	public void showScreenDeferred(final MenuScreen screen, boolean immediate) {
		if (history.empty() || immediate) {
			showScreen(screen);
		} else {
			nextScreen = screen;
			MenuScreen current = (MenuScreen) history.peek();
			// The posted run executes later on the panel's thread and, while pending is unset,
			// shows nextScreen.
			current.layoutPanel.post(this);
		}
	}

	public static boolean shown;
	
	public void showAlert(Alert alert, MenuScreen previous) {
		if (previous != null) {
			// previous sits below the alert, so goBack, which pops the alert and then the next
			// entry, shows previous again.
			history.push(previous);
		}
		showScreen(alert);
	}

	public final void goBack(boolean immediate) {
		if (!history.empty()) {
			((MenuScreen) history.peek()).deactivate(this);
		}
		MenuScreen screen;
		// The first pop discards the current screen, and the second removes the one beneath it,
		// which showScreen then pushes again. With fewer than two entries, Stack.pop throws
		// EmptyStackException.
		history.pop();
		screen = (MenuScreen) history.pop();
		showScreenDeferred(screen, immediate);
	}

	public MenuScreen getCurrentScreen() {
		return (history.empty()) ? null : (MenuScreen) history.peek();
	}

	public void replaceScreen(MenuScreen current) {
		showScreenDeferred(current, false);
	}

	Stack history = new Stack();

	@Override
	public void run() {
		// When pending is set, this pass only adds the adapter view at the same centred 220x50
		// position as showScreen and then clears the flag.
		if (pending) {
			DisplayMetrics metrics = new DisplayMetrics();
			AppContext.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int actualWidth = metrics.widthPixels;
			AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(220, 50, AppContext.offsetX + ((actualWidth-220)/2), AppContext.offsetY);
			AppContext.layout.addView(AppContext.adapter, params);
			shown = true;
			pending = false;
		} else {
			showScreen(nextScreen);
		}
		
	}
}
