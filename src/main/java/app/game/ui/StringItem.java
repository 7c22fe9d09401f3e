/*
 * Read-only text item whose constructor stores the label and builds a single TextView into
 * sharedView.
 */
package app.game.ui;

import android.view.View;
import android.widget.TextView;

import app.context.AppContext;

public class StringItem extends ViewFactory {
	String text = "";
	@Override
	protected View createView() {
		TextView view = new TextView(AppContext.activity);
		view.setText(text);
		return 	view;
		
	}
	public StringItem(String label, String content) {
		setLabel(label);
		// text must be set before createView, which reads it.
		text = content;
		sharedView = createView();
	}

}
