/*
 * Wraps an Android Bitmap that is created empty in ARGB_8888 or decoded from a stream, a named
 * resource or a byte range. getGraphics lazily builds one Graphics over a Canvas on the bitmap and
 * returns that same object afterwards. getTransform maps codes 0 to 7 to the Matrix that
 * Graphics.drawImageRegion applies, and any other code gives the identity matrix.
 */
package app.game.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import app.context.AppMain;

import java.io.IOException;
import java.io.InputStream;

public final class Image {

	public static Matrix getTransform(int k) {
		Matrix transform = new Matrix();
		transform.reset();
		switch (k) {
		case 0:
			// do nothing
			break;
		case 1: // Reflecao vertical
			transform.setScale(1, -1);
			break;
		case 2: // Reflecao Horizontal
			transform.setScale(-1, 1);
			break;
		case 3: // Rotacao 180
			transform.setRotate(180);
			break;
		case 4: // reflecao diagonal
			transform.setScale(-1, 1);
			// postRotate applies after the scale, so x is mirrored first and the result is then
			// rotated 270 degrees.
			transform.postRotate(270);
			break;
		case 5: // rotacao 90
			transform.setRotate(90);
			break;
		case 6: // rotacao 270
			transform.setRotate(270);
			break;
		case 7: // reflecao diagonal/rotacao 90
			transform.setScale(-1, 1);
			transform.postRotate(90);
			break;

		}
		return transform;
	}

	Bitmap bitmap;
	Graphics graphics = null;

	private Image(final Bitmap bitmapValue) {
		bitmap = bitmapValue;
	}

	public static Image createImage(final int width, final int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		return new Image(bitmap);
	}

	public static Image loadImage(InputStream stream) throws IOException {
		Bitmap bitmap = BitmapFactory.decodeStream(stream);
		if (bitmap == null) {
			// decodeStream returns null when the data cannot be decoded, and that case becomes an
			// IOException.
			throw new IOException();
		}
		return new Image(bitmap);
	}

	public static Image loadImage(final String name) throws IOException {
		Image image = null;
		InputStream stream;
		try {
			stream = AppMain.openResource(name);
		} catch (Exception e) {
			return image;
		}
		try {
			image = loadImage(stream);
		} finally {
			// The stream is closed even when decoding throws.
			stream.close();
		}
		return image;
	}

	public static Image decodeImage(byte[] array, int index, int count) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(array, index, count);
		return new Image(bitmap);
	}

	public Graphics getGraphics() {
		if (graphics == null) {
			Canvas canvas = new Canvas(bitmap);
			graphics = new Graphics(canvas, bitmap);
		}
		return graphics;
	}

	public int getWidth() {
		// A null bitmap reports a size of 0.
		return (bitmap == null) ? 0 : bitmap.getWidth();
	}

	public int getHeight() {
		return (bitmap == null) ? 0 : bitmap.getHeight();
	}

}
