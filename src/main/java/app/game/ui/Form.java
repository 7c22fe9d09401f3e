/*
 * Builds a scrolling screen: a vertical LinearLayout that fills its parent and sits inside a
 * ScrollPanel made from layoutPanel. append records each item, then adds the item's label view
 * followed by its content view. It returns the child count afterwards, so two appends to an empty
 * form return 2 and then 4.
 */
package app.game.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.context.AppContext;

import java.util.Vector;

public class Form extends Screen {
	Vector items = new Vector(20);
	ButtonCache lastItem = null;
	ViewGroup inner;	
	public Form(final String title) {
		setVisible(false);
	    display = new ScrollPanel(layoutPanel);
	    setTitle(title);
	    inner = new LinearLayout(AppContext.activity);
	    inner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	    ((LinearLayout)inner).setOrientation(LinearLayout.VERTICAL);
	    ((ViewGroup)display).addView(inner);
	}
	
	public int append(ViewFactory item) {
		items.add(item);
		View label = item.getLabel(inner);
		inner.addView(label);
		View view = item.getView(inner);
        inner.addView(view);
		return inner.getChildCount();
	}
	
	/**
	 * Plain text is wrapped as a StringItem with an empty label, so it still adds two views.
	 */
	public int appendText(final String string) {
		return append(new StringItem("", string));
	}
	
}
