/*
 * Hands out one label and one view per ViewGroup, cached by group. A label takes labelText when it
 * is first created, so later setLabel calls do not change it. getView reuses sharedView for a new
 * group unless it is null or already cached for another group, in which case createView supplies
 * the view. The constructor prepares a looper for the calling thread if it has none.
 */
package app.game.ui;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.context.AppContext;

import java.util.Hashtable;

public abstract class ViewFactory {
	protected View sharedView;

	private String labelText;

	protected View createView() {
		return sharedView;
	}

	public void onLayout(int width, int height) {

	}

	public void setLabel(String label) {
		labelText = label;
	}

	Hashtable labelCache = new Hashtable();

	Hashtable viewCache = new Hashtable();
 
	public TextView getLabel(ViewGroup group) {
		if (labelCache.containsKey(group)) {
			return (TextView) labelCache.get(group);
		} else {
			TextView label = new TextView(AppContext.activity);
			label.setText(labelText);
			labelCache.put(group, label);
			return label;
		}
	}

	public View getView(ViewGroup group) {
		if (viewCache.containsKey(group)) {
			return (View) viewCache.get(group);
		} else {
			View v = null;
			if (sharedView == null || viewCache.containsValue(sharedView)) {
				v = sharedView = createView();
			} else {
				v = sharedView;
			}
			viewCache.put(group, v);
			return v;
		}
	}

	public ViewFactory() {
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
	}

}
