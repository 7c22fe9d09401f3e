/*
 * A ScrollView whose measured height comes from the display rather than the parent. For example, a
 * 1280-pixel-high display gives 1180, since 30 and 70 equal the fixed heights that Label and
 * Toolbar measure to.
 */
package app.game.ui;

import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ScrollView;

import app.context.AppContext;

public class ScrollPanel extends ScrollView {
	View content;
	public ScrollPanel(View content) {
		super(AppContext.activity);
		this.content = content;
	}

	/*
	 * Takes the full width and the screen height minus 30 and 70 pixels.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super still measures the content, and only this view's own size is replaced afterwards.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int actualWidth = MeasureSpec.getSize(widthMeasureSpec);
		

		DisplayMetrics metrics = new DisplayMetrics();
		AppContext.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int actualHeight = metrics.heightPixels -30 - 70;
		
		setMeasuredDimension(actualWidth, actualHeight);
	}

}
