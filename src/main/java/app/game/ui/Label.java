package app.game.ui;

import android.widget.TextView;

import app.context.AppContext;

/**
 * Text view whose height is always 30 pixels.
 */
public class Label extends TextView {
	public Label() {
		super(AppContext.activity);
		setText("");
	}

	/*
	 * Takes the full width with a fixed height of 30 pixels.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int actualWidth = MeasureSpec.getSize(widthMeasureSpec);
		int actualHeight = 30;

		// The width follows the parent; the fixed height ignores the text size.
		setMeasuredDimension(actualWidth, actualHeight);
	}
}
