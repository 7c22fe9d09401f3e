/*
 * Base for a screen whose display view is placed in layoutPanel. In full-screen mode the view
 * stands alone; otherwise it sits between an optional title label and a bar of buttons. activate
 * and deactivate set the active flag and, for a GameCanvas, fire its show or hide notification.
 * The visibility and label setters re-run layout only while active, and button clicks are matched
 * back to their ButtonCache and sent to the listener.
 */
package app.game.ui;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;

import java.util.Vector;

public abstract class MenuScreen implements View.OnClickListener {
	protected View display;
	
	boolean active = false;

	protected CommandListener listener;

	/**
	 * Returned by isFullScreen; true lays out the display alone.
	 */
	private boolean visible = true;
	 
	private boolean showLabel = true;

	protected Vector buttons = new Vector();

	protected Panel layoutPanel = new Panel();

	protected Label titleLabel = new Label();

	protected Toolbar buttonBar = new Toolbar();

	public MenuScreen() {
		titleLabel.setBackgroundColor(Color.rgb(0x80, 0x80, 0x80));
		buttonBar.setBackgroundColor(Color.rgb(0x20, 0x20, 0x20));
	}

	protected void activate(Display d) {
		active = true;
		layout(visible);
		if (this instanceof GameCanvas) {
			((GameCanvas) this).showNotify();
		}
	}

	public void addButton(ButtonCache button) {
		Button b = button.getButton(buttonBar);
		b.setOnClickListener(this);
		buttons.add(button);
		buttonBar.addView(b);
	}

	public void setListener(CommandListener listener) {
		this.listener = listener;
	}

	public void setTitle(String title) {
		titleLabel.setText(title);
	}

	public final void setShowLabel(boolean t) {
		showLabel = t;
		if (active) {
			layout(visible);
		}
	}

	protected void deactivate(Display d) {
		active = false;
		if (this instanceof GameCanvas) {
			((GameCanvas) this).hideNotify();
		}
	}

	public final void setVisible(boolean t) {
		visible = t;
		if (active) {
			layout(visible);
		}
	}

	/**
	 * Detaches the display from any previous parent first, since an Android view can have only one
	 * parent and addView fails otherwise.
	 */
	public final void layout(boolean t) {
		layoutPanel.removeAllViews();
		if (display != null) {
			ViewParent p = display.getParent();
			if (p != null) {
				((ViewGroup) p).removeView(display);
			}
		}
		if (t) {
			layoutPanel.addView(display);
		} else {
			if (showLabel) {
				layoutPanel.addView(titleLabel);
			}
			layoutPanel.addView(display);
			layoutPanel.addView(buttonBar);
		}
	}

	/**
	 * Clicks are ignored without a listener; otherwise the first cache whose button for buttonBar
	 * is v is sent.
	 */
	public void onClick(View v) {
		if (listener == null) {
			return;
		}
		for (int i = 0; i < buttons.size(); i++) {
			ButtonCache cache = (ButtonCache) buttons.elementAt(i);
			if (cache.getButton(buttonBar) == v) {
				listener.onCommand(cache, this);
				return;
			}
		}
	}

	public final boolean isFullScreen() {
		return visible;
	}

}
