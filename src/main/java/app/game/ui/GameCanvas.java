/*
 * Runs a game screen on a surface view. paint centers and optionally scales the frame and fills
 * the margins, then computes and draws an on-screen dpad, two soft keys, a center key and two
 * columns of side keys. Touches are hit-tested against positions that the most recent paint stored
 * in static fields, so paint must run before touch input maps correctly. Touch and hardware keys
 * both end in pressKey, releaseKey or repeatKey, each of which calls a subclass hook and then runs
 * one task queued on Display. Repaints are requested through a handler on the main looper and
 * counted in paintCount, which paint resets.
 */
package app.game.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.context.AppContext;

public abstract class GameCanvas extends MenuScreen implements CanvasListener {
	  
	/**
	 * The layout positions are static, so every canvas shares them, and each full paint rewrites
	 * them; handleTouch reads them for hit-testing.
	 */
	static int leftKeyX;
	
	static int leftKeyY;
	
	static int rightKeyX;
	
	static int rightKeyY;
	
	static int centerX;
	
	static int centerY;
	
	static int keyWidth;
	
	static int keyHeight;
	
	static int centerWidth;
	
	static int centerHeight;
	
	/**
	 * Offset of the frame inside the view; it is nonzero only when the frame is scaled and
	 * letterboxed.
	 */
	static int canvasOffsetX = 0;
	
	static int canvasOffsetY = 0;
	
	/**
	 * Holds 120 until the first full paint replaces it with the dpad image size.
	 */
	static int dpadWidth = 120;
	
	static int dpadHeight = 120;
	
	/**
	 * Nothing in this class changes it, so the dpad sits at the view's left edge.
	 */
	static int dpadX = 0;
	
	static int menuBarHeight = 0;
	
	static int dpadY = 0;

	/**
	 * Seven rows of six ints: x and y (filled in by paint), the label char, a key code that also
	 * serves as the pressedRegion value, a column (-1 left, 1 right), and an enabled flag where 0
	 * skips the row. The left column holds '1', '7' and '*'; the right column holds '3', '9', '#'
	 * and '0'.
	 */
	static int keyTable[] = { 0, 0, '1', '1', -1, 1, 0, 0,
			'7', '7', -1, 1, 0, 0, '*', '*', -1,
			1, 0, 0, '3', '3', 1, 1, 0,
			0, '9', '9', 1, 1, 0, 0, '#', '#', 1,
			1, 0, 0, '0', '0', 1, 1, };

	static int pressTicks = 0;

	/**
	 * Highlight code for the touched control: 128 up, 256 down, 512 left, 1024 right, 2048 left
	 * soft key, 4096 right soft key, 8192 center, or a side key's character code. The character
	 * codes are all below 128, so they cannot clash. 0 means nothing is pressed.
	 */
	static int pressedRegion = 0;

	static int pressedKey = 0;

	static boolean repaintPending = false;

	static int dragState = 0;

	/**
	 * 0 after lift, 1 while the touch is on the dpad, and 2 while it is on any other control.
	 * Soft, side and center keys are tested only when it is 2.
	 */
	static int touchState = 0;

	/**
	 * tan of 0, 5, ... 85 degrees times 1000; index i stands for 5*i degrees.
	 */
	public static final int[] tangents = { 0, 87, 176, 267, 363, 466, 577,
			700, 839, 1000, 1191, 1428, 1732, 2144, 2747, 3732, 5671, 11430 };

	/**
	 * sin of 0, 5, ... 90 degrees times 1000.
	 */
	public static final int[] sines = { 0, 87, 173, 258, 342, 422, 500,
			573, 642, 707, 766, 819, 866, 906, 939, 965, 984, 996, 1000 };

	private RepaintHandler handler = null;
	
	/**
	 * When true, paint marks the canvas dirty again and schedules another repaint at the end of
	 * each pass.
	 */
	boolean pendingRepaint = false;

	/**
	 * Count of repaints requested since the last paint; it is read and written only under
	 * paintLock.
	 */
	int paintCount = 0;

	Object paintLock = new Object();

	protected boolean windowVisible = true;
 
	protected boolean hidden = false;

	/**
	 * paint draws the frame only when this is set; scheduleRepaint sets it and paint clears it.
	 */
	protected boolean dirty = true;

	Bitmap background = null;

	/**
	 * Key held by the touch auto-repeat logic in holdKey, with 0 meaning none. pressTime records
	 * when it was pressed or last repeated, and repeatCount counts holdKey calls for it.
	 */
	int currentKey = 0;

	long pressTime = 0;

	int repeatCount = 0;

	/**
	 * Prepares a looper for the calling thread if it has none, and binds the repaint handler to
	 * the main looper. setVisible(false) puts the screen in non-full-screen mode, and
	 * setShowLabel(false) drops the title. Neither call lays anything out yet, because the screen
	 * is not active.
	 */
	public GameCanvas() {
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		Looper mainLooper = Looper.getMainLooper();
		handler = new RepaintHandler(this, mainLooper);
	 	display = new GameView(this);
	 	setVisible(false);
	 	setShowLabel(false);
	 	windowVisible = true;
	}
  
	/**
	 * Translates Android key codes. Digits, star and pound become their characters; dpad up, down,
	 * left, right and center become -1 to -5; menu becomes -6 and back becomes -7. Volume up
	 * doubles as '#', volume down as '*' and delete as '0'. Any other key yields 0, which
	 * keyPressed still passes on to pressKey.
	 */
	private int mapKeyCode(int keyCode) {
		int code = 0;

		switch (keyCode) {
		case KeyEvent.KEYCODE_1:
			code = '1';
			break;
		case KeyEvent.KEYCODE_2:
			code = '2';
			break;
		case KeyEvent.KEYCODE_3:
			code = '3';
			break;
		case KeyEvent.KEYCODE_4:
			code = '4';
			break;
		case KeyEvent.KEYCODE_5:
			code = '5';
			break;
		case KeyEvent.KEYCODE_6:
			code = '6';
			break;
		case KeyEvent.KEYCODE_7:
			code = '7';
			break;
		case KeyEvent.KEYCODE_8:
			code = '8';
			break;
		case KeyEvent.KEYCODE_9:
			code = '9';
			break;
		case KeyEvent.KEYCODE_0:
			code = '0';
			break;
		case KeyEvent.KEYCODE_STAR:
			code = '*';
			break;
		case KeyEvent.KEYCODE_POUND:
			code = '#';
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			code = -1;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			code = -2;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			code = -3;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			code = -4;
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			code = -5;
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			code = '#';
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			code = '*';
			break;
		case KeyEvent.KEYCODE_DEL:
			code = '0';
			break;
		case KeyEvent.KEYCODE_MENU:
			code = -6;
			break;
		case KeyEvent.KEYCODE_BACK:
			code = -7;
			break;
		}
		return code;
	}

	/**
	 * Runs at most one queued Display task per call, on the calling thread; further tasks wait for
	 * the next press, release, repeat, show or hide.
	 */
	void runPending() {
		if (Display.pendingTasks.size() > 0) {
			Runnable r = (Runnable) Display.pendingTasks.poll();
			r.run();
		}
	}

	private void drawText(Canvas g, String text, float xpos, float ypos, Paint p) {
		g.drawText(text, xpos, ypos, p);
	}

	// Angle in degrees (5-degree steps) from the center to the cursor, looked up in the tangent table.
	public static final int computeDirection(int centerx, int centery,
			int cursorx, int cursory) {
		// Angles grow clockwise on screen because y points down: 0 is right, 90 down, 180 left and
		// 270 up. phi and ySign pick the quadrant, and theta is the angle from the x axis.
		// Example: center (0,0) and cursor (10,-10) give phi 360 and ySign -1; quotient 1000
		// matches tangents[9], so theta is 45 and the result is 315.
		int theta = 0, phi = 0;
		int deltax = 0, deltay = 0, quotient = 0, ySign = 1;

		if (centerx != cursorx) {
			if (cursorx > centerx) {
				if (cursory < centery) {
					phi = 360;
					ySign = -1;
				} else {
					phi = 0;
				}
			} else {
				if (cursory < centery) {
					phi = 180;
					ySign = 1;
				} else {
					phi = 180;
					ySign = -1;
				}
			}
			deltax = Math.abs(cursorx - centerx);
			deltay = Math.abs(cursory - centery);
			// deltax is nonzero here, because equal x values return early.
			quotient = (deltay * 1000) / deltax;
			boolean done = false;
			// Scans from the steepest entry downward and keeps the first entry not above the
			// quotient, so the angle is rounded down to a 5-degree step.
			for (int i = (tangents.length - 1); i >= 0 && !done; i--) {
				if (quotient >= tangents[i]) {
					done = true;
					theta = (5 * i);
				}
			}
			if (!done) {
				theta = 90;
			}
		} else {
			return ((cursory >= centery) ? 90 : 270);
		}
		return ((phi + (ySign * theta)));
	}

	/**
	 * Each call first classifies the point into touchState. On down or move it then resolves the
	 * point to a key and feeds holdKey; on up it releases the held key. Bounds are open on the
	 * left and top edges and closed on the right and bottom.
	 */
	public void handleTouch(int cx, int cy, int type) {
		pressTicks = 0;

		dragState = 0;
		// A point outside every control leaves touchState unchanged.
		if (type == MotionEvent.ACTION_DOWN || type == MotionEvent.ACTION_MOVE) {
			if (cx > dpadX && cx <= dpadX + dpadWidth && cy > dpadY
					&& cy <= dpadY + dpadHeight) {
				touchState = 1;
			} else  if (cx > leftKeyX && cx <= leftKeyX + keyWidth && cy >
			leftKeyY && cy <=
			leftKeyY + keyHeight) {
			touchState = 2;
			} else if (cx > rightKeyX && cx <= rightKeyX + keyWidth &&
			cy > rightKeyY && cy <=
			rightKeyY + keyHeight) {
			touchState = 2;
			} else  if (cx > (centerX - centerWidth / 2) && cx <= (centerX +
			centerWidth / 2) && cy > (centerY - centerHeight / 2)
			&& cy <=
			(centerY + centerHeight / 2)) {
			touchState = 2;
			} else { 
			for (int i = 0; i < keyTable.length; i += 6) { if (keyTable[i + 5]
			== 0) { continue; }
			if (cx > keyTable[i + 0] && cx <= keyTable[i + 0] + keyWidth && cy
			> keyTable[i + 1] && cy <= keyTable[i + 1] + keyHeight) {
			touchState = 2;
			break; 
			} 
			} 
			}
		}

		// Later tests override earlier ones, so where controls overlap the center key wins over
		// side keys, which win over the right and then the left soft key.
		if (type == MotionEvent.ACTION_MOVE
				|| type == MotionEvent.ACTION_DOWN) {
			boolean press = false;

			if (cx > dpadX && cx <= dpadX + dpadWidth && cy > dpadY
					&& cy <= dpadY + dpadHeight) {
				touchState = 1;
				// Example: a 120x120 dpad at (0,200) with a touch at (60,300) has its center at
				// (60,260). The direction is 90, so the region is 256 and the key is '8'.
				int direction = computeDirection(dpadX + dpadWidth / 2, dpadY
						+ dpadHeight / 2, cx, cy);
				if (direction > 315 || direction <= 45) {
					pressedRegion = 1024;
					pressedKey = '6';
				} else {
					if (direction > 45 && direction <= 135) {
						pressedRegion = 256;
						pressedKey = '8';
					} else if (direction > 135 && direction <= 225) {
						pressedRegion = 512;
						pressedKey = '4';
					} else {
						pressedRegion = 128;
						pressedKey = '2';
					}
				}
				pressTicks = 10;
				press = true;
			}
			if (touchState == 2) {
				if (cx > leftKeyX && cx <= leftKeyX + keyWidth && cy > leftKeyY
						&& cy <= leftKeyY + keyHeight) {
					pressedRegion = 2048;
					pressedKey = -6;
					press = true;
				}
				if (cx > rightKeyX && cx <= rightKeyX + keyWidth && cy > rightKeyY
						&& cy <= rightKeyY + keyHeight) {
					pressedRegion = 4096;
					pressedKey = -7;
					press = true;
				}
				for (int i = 0; i < keyTable.length; i += 6) {
					if (keyTable[i + 5] == 0) {
						continue;
					}
					if (cx > keyTable[i + 0] && cx <= keyTable[i + 0] + keyWidth
							&& cy > keyTable[i + 1]
							&& cy <= keyTable[i + 1] + keyHeight) {
						pressedRegion = pressedKey = keyTable[i + 3];
						press = true;
						break;
					}
				}
				if (cx > (centerX - centerWidth / 2)
						&& cx <= (centerX + centerWidth / 2)
						&& cy > (centerY - centerHeight / 2)
						&& cy <= (centerY + centerHeight / 2)) {
					pressedRegion = 8192;
					pressedKey = '5';
					press = true;
				}
			}

			// A successful press returns before the up branch. A down or move that hits nothing
			// changes nothing, so any held key stays held.
			if (press) {
				repaintPending = true;
				holdKey(pressedKey);
				return;
			}
		}

		// On lift, a key is released only if a control was highlighted; cancelKey releases
		// currentKey whatever code is passed.
		if (type == MotionEvent.ACTION_UP) {
			touchState = 0;
			if (pressedRegion != 0) {
				cancelKey(pressedKey);
			}
			pressedRegion = 0;
		}
	}

	public void keyPressed(int keyCode, KeyEvent event) {
		int code = mapKeyCode(keyCode);
		pressKey(code);
	}
	
	/**
	 * Subclasses draw the game frame here. paint calls it clipped to the frame size and logs and
	 * swallows any exception it throws.
	 */
	protected abstract void paintScreen(Graphics g);

	/**
	 * Called at the end of every paint, including passes that skip the frame.
	 */
	protected void paintOverlay(Canvas g) {

	}

	/**
	 * With frame null the subclass paints the frame; otherwise the given bitmap is drawn at the
	 * frame origin.
	 */
	protected void paint(Canvas canvas, Bitmap frame) {
		AppContext.midlet.display.onStart();
		// A skipped pass draws only the overlay, with no frame and no keys. The counter is still
		// reset, so waitForIdle does not keep waiting.
		if (display.getVisibility() != View.VISIBLE || !windowVisible || !dirty) {
			synchronized (paintLock) {
				paintCount = 0;
			}
			if (pendingRepaint) {
				dirty = true;
				handler.schedule(10);
			}
			paintOverlay(canvas);
			return;
		}
		float scaleX = AppContext.getScaleX();
		float scaleY = AppContext.getScaleY();

		boolean scale = AppContext.isScaled();

		int w = AppContext.getScreenWidth();
		int h = AppContext.getScreenHeight();
		// w and h become the frame size on the view; for example, a 240x320 screen at scale 2
		// gives 480x640.
		if (scale) {
			h = (int) (h * scaleY);
			w = (int) (w * scaleX);
		}

		canvas.save();

		canvasOffsetX = 0;
		canvasOffsetY = 0;

		if (scale) {
			// Centers the frame in the view; multiplying by 8/16 halves the spare width.
			canvasOffsetX = (display.getWidth() - w) * 8 / 16;
			canvasOffsetY = (display.getHeight() - h) / 2;
			canvas.translate(canvasOffsetX, canvasOffsetY);
		}

		// REPLACE drops any earlier clip, so frame drawing cannot spill outside the frame
		// rectangle.
		canvas.clipRect(0, 0, w, h, Region.Op.REPLACE);
		// Cleared before drawing, so a scheduleRepaint made during the paint marks the canvas
		// dirty again.
		dirty = false;
		if (frame != null) {
			canvas.drawBitmap(frame, 0, 0, null);
		} else {
			Graphics graphics = new Graphics(canvas);
			try {
				paintScreen(graphics);
			} catch (Exception e) {
				Log.e("MIDlet", "paint error");
			}
		}
		canvas.restore();
		// Fills the letterbox: black bars above and below the frame, and border images or black to
		// its left and right.
		if (AppContext.isScaled()) {
			int xOffset = display.getWidth() - w - canvasOffsetX;
			int yOffset = display.getHeight() - h - canvasOffsetY;
			canvas.clipRect(0, 0, display.getWidth(), display.getHeight(),
					Region.Op.REPLACE);
			Paint paint = new Paint();
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(canvasOffsetX, 0, canvasOffsetX + w, canvasOffsetY, paint);
			canvas.drawRect(canvasOffsetX, canvasOffsetY + h, canvasOffsetX + w, canvasOffsetY
					+ h + yOffset, paint);
			if (AppContext.leftBorderImage != null) {
				canvas.drawBitmap(AppContext.leftBorderImage, null, new RectF(0, 0, canvasOffsetX + 0,
						display.getHeight() + 0), null);
			} else {
				canvas.drawRect(0, 0, canvasOffsetX + 0, display.getHeight() + 0, paint);
			}
			if (AppContext.rightBorderImage != null) {
				canvas.drawBitmap(AppContext.rightBorderImage, null,
						new RectF(canvasOffsetX + w, 0, canvasOffsetX + w + xOffset, display.getHeight() + 0), null);
			} else {
				canvas.drawRect(canvasOffsetX + w, 0, canvasOffsetX + w + xOffset, display.getHeight()
						+ 0, paint);
			} 
		}

		keyWidth = AppContext.keyImage.getWidth();
		keyHeight = AppContext.keyImage.getHeight();
		centerWidth = AppContext.centerKeyImage.getWidth();
		centerHeight = AppContext.centerKeyImage.getHeight();

		dpadWidth = AppContext.dpadImage.getWidth();
		dpadHeight = AppContext.dpadImage.getHeight();

		// Example: a dpad 120 high and keys 40 high give a menuBarHeight of 175; with h 640 and no
		// vertical offset, dpadY is 465.
		menuBarHeight = dpadHeight + 15 + keyHeight;

		dpadY = canvasOffsetY + h - menuBarHeight;

		// The soft keys sit just outside the frame's lower corners, clamped inside the view.
		leftKeyX = canvasOffsetX - keyWidth;
		if (leftKeyX < 0) {
			leftKeyX = 0;
		}
		leftKeyY = canvasOffsetY + h - keyHeight;

		rightKeyX = canvasOffsetX + w;
		if (rightKeyX + keyWidth > display.getWidth()) {
			rightKeyX = display.getWidth() - keyWidth;
		}

		rightKeyY = canvasOffsetY + h - AppContext.keyImage.getHeight();

		// Midpoint between the frame's right edge and the view's right edge: a view 800 wide,
		// offset 80 and w 640 give 760.
		centerX = (display.getWidth() + canvasOffsetX + w) / 2;
		if (centerX + (centerWidth / 2) > display.getWidth()) {
			centerX = display.getWidth() - (centerWidth / 2);
		}
		// Centers the center key 10 pixels above the top of the soft key row.
		centerY = canvasOffsetY + h - 10 - keyHeight - (centerHeight / 2);

		int rightKeysY = 5;
		int leftKeysY = 5;

		// Side keys stack down from the frame's top with 5-pixel gaps; with 40-pixel keys, the
		// left column lands at offsets 5, 50 and 95.
		for (int i = 0; i < keyTable.length; i += 6) {
			if (keyTable[i + 5] == 0) {
				continue;
			}

			if (keyTable[i + 4] == -1) {
				keyTable[i + 0] = 0;
				keyTable[i + 1] = canvasOffsetY + leftKeysY;
				leftKeysY += keyHeight + 5;
			} else if (keyTable[i + 4] == 1) {
				keyTable[i + 0] = display.getWidth() - keyWidth;
				keyTable[i + 1] = canvasOffsetY + rightKeysY;
				rightKeysY += keyHeight + 5;
			}
		}
		//Softkeys
		drawSoftKeys(canvas);
		repaintPending = false;

		synchronized (paintLock) {
			paintCount = 0;
		}
		if (pendingRepaint) {
			dirty = true;
			handler.schedule(10);	
		}
		paintOverlay(canvas);
	}

	/**
	 * Coordinates are truncated to ints, and the raw action, including any pointer index bits, is
	 * compared with ACTION_DOWN, MOVE and UP in handleTouch.
	 */
	public void pointerEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		int type = event.getAction(); 
		handleTouch(x, y, type);
	}

	protected void onPressed(int keyCode) {
	}

	public void keyReleased(int keyCode, KeyEvent event) {
		releaseKey(mapKeyCode(keyCode));
	}

	public void draw(Canvas g) {
		paint(g, null);
	}

	protected void onReleased(int keyCode) {
	}

	/**
	 * Draws nothing unless the screen is full screen. Each control shows its pressed image when
	 * pressedRegion matches its code. Labels are centered using the width of '#' as the glyph
	 * size, then shifted down by the font ascent to reach the baseline.
	 */
	public void drawSoftKeys(Canvas g) {
		if (isFullScreen()) {
			Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);  
			paint.setTextSize(16);
			Rect bounds = new Rect();
			paint.getTextBounds("#", 0, 1, bounds);

			if (pressedRegion == 512) {
				g.drawBitmap(AppContext.dpadLeftImage, dpadX, dpadY, null);
			} else if (pressedRegion == 1024) {
				g.drawBitmap(AppContext.dpadRightImage, dpadX, dpadY, null);
			} else if (pressedRegion == 128) {
				g.drawBitmap(AppContext.dpadUpImage, dpadX, dpadY, null);
			} else if (pressedRegion == 256) {
				g.drawBitmap(AppContext.dpadDownImage, dpadX, dpadY, null);
			} else {
				g.drawBitmap(AppContext.dpadImage, dpadX, dpadY, null);
			}

			if (pressedRegion == 2048) {
				g.drawBitmap(AppContext.keyPressedImage, leftKeyX, leftKeyY, null);
			} else {
				g.drawBitmap(AppContext.keyImage, leftKeyX, leftKeyY, null);
			}
			if (pressedRegion == 4096) {
				g.drawBitmap(AppContext.keyPressedImage, rightKeyX, rightKeyY, null);
			} else {
				g.drawBitmap(AppContext.keyImage, rightKeyX, rightKeyY, null);
			}

			for (int i = 0; i < keyTable.length; i += 6) {
				if (keyTable[i + 5] == 0) {
					continue;
				}
				if (pressedRegion == keyTable[i + 3]) {
					g.drawBitmap(AppContext.keyPressedImage, keyTable[i + 0], keyTable[i + 1], null);
				} else {
					g.drawBitmap(AppContext.keyImage, keyTable[i + 0], keyTable[i + 1], null);
				}
				char c = (char) keyTable[i + 2];
				drawText(g, String.valueOf(c), keyTable[i + 0] + keyWidth / 2 - bounds.width() / 2, keyTable[i + 1] + keyHeight / 2 - bounds.width() / 2 - paint.getFontMetrics().ascent, paint);
			}
			if (pressedRegion == 8192) {
				g.drawBitmap(AppContext.centerKeyPressedImage, centerX - AppContext.centerKeyPressedImage.getWidth() / 2, centerY - AppContext.centerKeyPressedImage.getHeight() / 2, null);
			} else {
				g.drawBitmap(AppContext.centerKeyImage, centerX - AppContext.centerKeyPressedImage.getWidth() / 2, centerY - AppContext.centerKeyImage.getHeight() / 2, null);
			}
			drawText(g, "5", centerX - bounds.width() / 2, centerY - bounds.width() / 2 - paint.getFontMetrics().ascent, paint);
		}
	}
	
	/**
	 * Records the window's visibility in windowVisible, which paint and repaintIfNeeded check, and
	 * forwards the change to showNotify or hideNotify.
	 */
	public void onVisibilityChanged(boolean visible) {
		if (visible) {
			showNotify();
			windowVisible = true; 
		}
		else {
			hideNotify();
			windowVisible = false;
		}
	}

	/**
	 * For the already held key, repeatKey fires once the delay has passed since the press or last
	 * repeat. The delay is 250 ms for dpad directions and 350 ms otherwise, less 1 ms per call up
	 * to 4. Example: a dpad key with repeatCount 6 repeats after 246 ms. From handleTouch, repeats
	 * therefore need continuing move events. A different key first releases the held one, then
	 * presses the new one.
	 */
	public void holdKey(int key) {
		if (key == currentKey) {
			int delay = pressedRegion == 128 || pressedRegion == 256 ||
					pressedRegion == 512 || pressedRegion == 1024 ? 250 : 350;

			repeatCount++;
			if ((System.currentTimeMillis() - pressTime) >= (delay - (repeatCount > 4 ? 4 : repeatCount))) {
				pressTime = System.currentTimeMillis();
				repeatKey(key); 
			}
		} else {
			if (currentKey != 0) {
				cancelKey(currentKey);
			}
			repeatCount = 0;
			currentKey = key;
			pressTime = System.currentTimeMillis();
			pressKey(key);
		}
	}

	/**
	 * Releases currentKey rather than the argument, and clears the hold so the next holdKey call
	 * presses afresh.
	 */
	public void cancelKey(int keyCode) {
		releaseKey(currentKey);
		currentKey = 0;
		repeatCount = 0;
	}

	/**
	 * Every key path calls the subclass hook first and then runs one queued Display task.
	 */
	protected void pressKey(int keyCode) {
		onPressed(keyCode);
		runPending();
	}

	protected void releaseKey(int keyCode) {
		onReleased(keyCode);
		runPending();
	}

	protected void repeatKey(int keyCode) {
		onRepeat(keyCode);
		runPending();
	}

	protected void onRepeat(int keyCode) {
	}

	protected void onHide() {
	}

	protected void onShow() {
	}

	/**
	 * Skips drawing while exiting or while the window is hidden; otherwise it paints
	 * synchronously.
	 */
	public void repaintIfNeeded() {
		if (AppContext.exiting) {
			return;
		}
		if (!windowVisible) {
			return;
		}
		repaint();
	}

	/**
	 * Draws on the calling thread. lockCanvas returns null while the surface is unavailable, and
	 * the finally block posts the canvas even when paint throws.
	 */
	public void repaint() {
		Canvas canvas = null;
		try {
			canvas = ((GameView) display).getHolder().lockCanvas(null);
			if (canvas != null) {
				paint(canvas, null);
			}
		} finally {
			if (canvas != null) {
				((GameView) display).getHolder().unlockCanvasAndPost(canvas);
			}
		}
	}

	protected void showNotify() {
		Log.e("MIDlet ", "Inner_showNotify " + ((GameView) display).surfaceReady + " , " + hidden);
		// hidden is set by hideNotify; the show path runs only once the surface is ready and after
		// a hide, and then clears hidden.
		if (!((GameView) display).surfaceReady || !hidden) {
			return;
		}
		try {
			onShow();
			runPending();
		} catch (Exception e) {
			Log.e("MIDLet ", "showNotify error");
		}
		hidden = false;
		scheduleRepaint();
	}

	/**
	 * hidden makes this run once per hide. Exceptions from onHide are dropped, so the pending task
	 * still runs.
	 */
	protected void hideNotify() {
		if (hidden) {
			return;
		}
		hidden = true;
		try {
			onHide();
		} catch (Exception e) {
		}
		runPending();
	}

	/**
	 * Leaves 50 pixels for the title and button bar when the screen is not full screen.
	 */
	public int getReservedHeight() {
		return isFullScreen() ? 0 : 50;
	}

	/**
	 * Requests are counted, but paint resets the count to zero, so several requests collapse into
	 * one pass.
	 */
	public void scheduleRepaint() {
		synchronized (paintLock) {
			paintCount++;
		}		
		dirty = true;
		handler.schedule(3);
	}

	/**
	 * Yields at most five times while waiting for paint to clear paintCount, then returns even if
	 * a repaint is still pending.
	 */
	public final void waitForIdle() {
		int i = 0;
		while (true) {
			int count = 0;
			synchronized (paintLock) {
				count = paintCount;
			}
			if (count == 0) {
				break;
			}
			if (++i > 5) {
				break;
			} 
			Thread.yield();
		}
	}
	 
}
