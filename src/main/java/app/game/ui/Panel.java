/*
 * A vertical LinearLayout that claims the full width and height from its measure specs.
 */
package app.game.ui;

import android.widget.LinearLayout;

import app.context.AppContext;

public class Panel extends LinearLayout {
	public Panel() {
		super(AppContext.activity);
		setOrientation(LinearLayout.VERTICAL);
	}

	/*
	 * Takes the full size offered by the parent.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super measures the children first; the override only replaces this view's own size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int actualWidth = MeasureSpec.getSize(widthMeasureSpec);
		int actualHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		setMeasuredDimension(actualWidth, actualHeight);
	}
}
