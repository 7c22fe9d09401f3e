package app.game.ui;

import android.widget.LinearLayout;

import app.context.AppContext;

/**
 * Row of widgets whose height is always fixed.
 */
public class Toolbar extends LinearLayout {
	public Toolbar() {
		super(AppContext.activity);
	}

	/*
	 * Takes the full width with a fixed height of 70 pixels.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int actualWidth = MeasureSpec.getSize(widthMeasureSpec);
		int actualHeight = 70;

		// The height of 70 pixels is kept whatever the parent asks for.
		setMeasuredDimension(actualWidth, actualHeight);
	}
}
