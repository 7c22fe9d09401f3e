/*
 * Alert is a Form that shows an optional image and description above one "OK" button, and it acts
 * as its own command listener. Pressing the button cancels any pending timer and asks the Display
 * that activated it to go back. When timeout differs from -2, activate also schedules a
 * RepaintTask built on this alert with that delay, and run goes back in the same way. activate
 * must run before onCommand or run, because both use parentDisplay.
 */
package app.game.ui;

import android.widget.ImageView;
import android.widget.TextView;

import app.context.AppContext;

import java.util.Timer;

public class Alert extends Form implements CommandListener, Runnable {
	ImageView image;
	TextView text;
	Timer timer;
	public Alert(final String title) {
		super(title);
		ButtonCache button = new ButtonCache("OK", 4, 0);
		addButton(button);
		setListener(this);

	}
	
	public Alert(final String title, final String description,
			final Image icon, final Mode type) {
		super(title);
		if (icon != null) {
			image = new ImageView(AppContext.activity);
			image.setImageBitmap(icon.bitmap);
			inner.addView(image);
		}
		if (description != null) {
			text = new TextView(AppContext.activity);
			text.setText(description);
			inner.addView(text);
		}
		ButtonCache button = new ButtonCache("OK", 4, 0);
		addButton(button);
		setListener(this);

	}
	/**
	 * activate sets this field, and onCommand and run both dereference it.
	 */
	Display parentDisplay;
	@Override
	protected final void activate(Display display) {
		super.activate(display);
		parentDisplay = display;
		if (timeout != -2) {
			timer = new Timer();
			timer.schedule(new RepaintTask(this), timeout);
		}
	}
	// -2 means the alert stays until dismissed
	int timeout = -2;
	@Override
	public void onCommand(ButtonCache selected,
			MenuScreen represented) {
		if (timer != null) {
			timer.cancel();
		}
		// goBack pops this alert and the entry beneath it, then shows that entry again.
		parentDisplay.goBack(true);
	}
	@Override
	public void run() {
		parentDisplay.goBack(true);
		
	}

}
