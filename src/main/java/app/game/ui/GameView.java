/*
 * A focusable SurfaceView that forwards drawing, key, touch and window visibility events to its
 * CanvasListener. It consumes each key and touch event by returning true. Its measured height is
 * the parent's offered height minus the listener's reserved height. surfaceReady follows the
 * surface's creation and destruction, and RepaintHandler reads it before painting.
 */
package app.game.ui;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import app.context.AppContext;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {
	CanvasListener listener;
	public GameView(CanvasListener listener) {
		super(AppContext.activity);
		this.listener = listener;
		setFocusable(true);
		getHolder().addCallback(this);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		listener.draw(canvas);	
	}

	
	@Override
	  public boolean onKeyDown(int keyCode, KeyEvent msg) {
		    listener.keyPressed(keyCode, msg);
		    return true;
		  }

		  @Override
		  public boolean onKeyUp(int keyCode, KeyEvent msg) {
			listener.keyReleased(keyCode, msg);
		    return true;
		  }
		  
	/*
	 * Calculates the game view's size.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int actualWidth = MeasureSpec.getSize(widthMeasureSpec);
		int actualHeight = MeasureSpec.getSize(heightMeasureSpec);
		// Takes the height kept for the listener's title and buttons off the parent's height.
		actualHeight -= listener.getReservedHeight();
		
		setMeasuredDimension(actualWidth, actualHeight);
	}
	
	@Override
	  public boolean onTouchEvent (MotionEvent event) {
		// super handles default view behaviour, but its result is ignored, so the event always
		// counts as consumed.
		super.onTouchEvent(event);
		listener.pointerEvent(event);
	    return true;
	  }

	  @Override
	  public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		// Gaining or losing window focus is reported through the same callback as window
		// visibility.
		listener.onVisibilityChanged(hasWindowFocus);
	  }

	@Override
	  protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// GONE and INVISIBLE both count as hidden, and any other value counts as shown.
		if (visibility == View.GONE || visibility == View.INVISIBLE) {
			listener.onVisibilityChanged(false);
		} else {
			listener.onVisibilityChanged(true);
		}
		}
	@Override
	  protected boolean verifyDrawable(Drawable who) {
		  super.verifyDrawable(who);
		  // Returning true accepts every drawable as belonging to this view, whatever super
		  // decides.
		  return true;
		}
	  public boolean surfaceReady = false;

	  @Override
	  public void surfaceChanged (SurfaceHolder holder, int format, int width, int height)
	  {        
		  Log.e("MDIlet ", "surfaceChanged");
		  // A size or format change of the surface is reported as the view becoming visible.
		  listener.onVisibilityChanged(true);
	  }

	  @Override
	  public void surfaceCreated (SurfaceHolder holder)
	  {
	        Log.e("MDIlet ", "surfaceCreated");
	     // This is true between surfaceCreated and surfaceDestroyed; RepaintHandler keeps retrying
	     // while it is false.
	     surfaceReady = true;

	  }
	@Override
	  public void surfaceDestroyed (SurfaceHolder holder)
	  {
	        Log.e("MDIlet ", "surfaceDestroyed");
	     surfaceReady = false;
	  }

}
