/*
 * Posts repaint messages for a GameCanvas to a Looper. schedule drops any queued message 0 before
 * queuing another. On delivery, the handler repaints a dirty canvas and runs pending work while
 * the surface is ready, and otherwise retries.
 */
package app.game.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class RepaintHandler extends Handler {

  final GameCanvas owner;

  public RepaintHandler(GameCanvas owner, Looper looper) {
    super(looper);
    this.owner = owner;
  }

  public void schedule(long delay) {
	removeMessages(0);
    sendMessageDelayed(obtainMessage(0), delay);
  }

  @Override
  public void handleMessage(Message msg) {
	// owner.display must be a GameView, or this cast throws.
	if (((GameView) owner.display).surfaceReady) {
      if (owner.dirty) {
    	  owner.repaintIfNeeded();
      }

      owner.runPending();
    } else {
      // Retry shortly until the surface is ready
      schedule(10);
    }
  }
}
