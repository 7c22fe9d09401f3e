/*
 * Describes a command button by label, type and priority. getButton lazily makes one Android
 * Button per owning view and caches it in a table keyed by that view, so later calls for the same
 * owner return the same widget.
 */
package app.game.ui;

import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;

import app.context.AppContext;

import java.util.Hashtable;

public class ButtonCache {
	String label;
	int type;
	int priority;
	public ButtonCache(String label, int type, int priority) {
		this.label = label;
		this.type = type;
		this.priority = priority;
	}
	
	public Button getButton(View owner) {
		if (buttons.containsKey(owner)) {
			return (Button) buttons.get(owner);
		} else {
			DisplayMetrics metrics = new DisplayMetrics();
			AppContext.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int actualWidth = metrics.widthPixels;
			Button newButton = new Button(AppContext.activity);
			newButton.setText(label);
			// Each button is a quarter of the display width, for example 180 pixels on a
			// 720-pixel-wide screen.
			newButton.setWidth(actualWidth/4);
			buttons.put(owner, newButton);
			return newButton;
		}
	}
	Hashtable buttons = new Hashtable();
	public boolean hasButton(View owner) {
		return buttons.containsKey(owner);
	}

}
