/*
 * Static drawing helpers that wrap a Graphics in com.b.a.a.a_2 for transformed image and pixel
 * drawing, plus a tone call.
 */
package com.renrelix.sospded2yyy;

import app.game.ui.Display;

import app.game.ui.Graphics;

import app.game.ui.Image;


public class Effects {
	/**
	 * Maps transform types 1 to 5 to 8192, 16384, 270, 180 and 90; any other type gives 0.
	 */
	public static final int transformFlags(final int transformType) {
		return transformType != 1 ? (transformType != 2 ? (transformType != 3 ? (transformType != 4 ? (transformType == 5 ? 90
				: 0)
				: 180) : 270) : 16384) : 8192;
	}

	public static final void drawImagePart(final Graphics graphics,
			final Image image, final int destX, final int destY,
			final int anchor, final int transHint) {
		com.b.a.a.a_2.a(graphics).a(image, destX, destY, anchor, transHint);
	}

	/**
	 * Draws the clipWidth by clipHeight region at srcX, srcY of the image at destX, destY by
	 * shifting the image and clipping, then restores the caller's clip.
	 */
	public static final void drawImageTransformed(final Graphics graphics,
			final Image image, final int destX, final int destY,
			final int srcX, final int srcY, final int clipWidth,
			final int clipHeight, final int anchor, final int transHint) {
		final int savedClipX = graphics.getClipX();
		final int savedClipY = graphics.getClipY();
		final int savedClipWidth = graphics.getClipWidth();
		final int savedClipHeight = graphics.getClipHeight();
		// Bits 0x8 and 0x20 of anchor move the clip box left by its width or up by its height.
		graphics.setClip((anchor & 0x8) != 0 ? destX - clipWidth : destX,
				(anchor & 0x20) != 0 ? destY - clipHeight : destY, clipWidth,
				clipHeight);
		com.b.a.a.a_2.a(graphics).a(image, destX - srcX, destY - srcY, anchor,
				transHint);
		graphics.setClip(savedClipX, savedClipY, savedClipWidth,
				savedClipHeight);
	}

	public static final void drawPixelBlock(final Graphics graphics,
			final int[] rgbData, final int width, final int height,
			final int formatHint, final int x, final int y, final int anchor) {
		com.b.a.a.a_2.a(graphics).a(rgbData, true, width, height, formatHint, x, y,
				anchor, 0, 8888);
	}

	/**
	 * Passes a fixed 100 along with durationMs.
	 */
	public static final void playTone(final Display display,
			final int durationMs) {
		com.b.a.a.c.a(100, durationMs);
	}
}
