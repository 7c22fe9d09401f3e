package app.game.ui;

import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Callbacks a view forwards to its canvas: key and touch input, drawing, visibility and the height
 * kept for the title and buttons.
 */
public interface CanvasListener {
    
    void keyPressed(int keyCode, KeyEvent event);

    void pointerEvent(MotionEvent event);

    void keyReleased(int keycode, KeyEvent event);

    void draw(Canvas g);

   void onVisibilityChanged(boolean visible);

    int getReservedHeight();

}
