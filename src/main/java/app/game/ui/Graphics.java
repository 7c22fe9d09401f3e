/*
 * Draws onto an Android Canvas with integer coordinates and anchor bits that place images and text
 * relative to a reference point. Colour, style and text settings all live in one Paint, so each
 * drawing call first sets the Paint style it needs. drawImageRegion copies a rectangle of a source
 * bitmap, optionally flipped or rotated by one of eight transform codes, by means of a Matrix and
 * a temporary clip. The clip queries read the canvas's current clip bounds. The two-argument
 * constructor also keeps a bitmap and an int buffer sized to it.
 */
package app.game.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

public final class Graphics {
  /**
   * Shared by every drawing call, so a colour, style or font setting persists until it is changed
   * again.
   */
  Paint painter = new Paint();
  public Canvas canvas;
  TextMeasurer font;
  int offsetX = 0;
  int offsetY = 0;
  public Graphics(Canvas windowCanvas) {
	  canvas = windowCanvas;
	  painter.setAntiAlias(true);
	  setFont(TextMeasurer.create(0, 0, 0));
  }
  
  public Graphics(Canvas wrapCanvas, Bitmap bitImage) {
	  canvas = wrapCanvas;
	  painter.setAntiAlias(true);
	  setFont(TextMeasurer.create(0, 0, 0));
	  image = bitImage;
	  // The buffer holds one int per pixel, so a 100x50 bitmap gives 5000 entries.
	  pixels = new int[bitImage.getWidth()*bitImage.getHeight()];
  }

  public TextMeasurer getFont() {
  	return font;
  }
  
  public void drawChar(char ch, int x, int y, int anchor) {
  	drawString(""+ch, x, y, anchor);
  }

  public final void setColor(int n) {
  	// The alpha byte is forced to opaque, so 0x12345678 becomes 0xFF345678.
  	painter.setColor(0xFF000000 | n);
  }

  public void setColorRgb(int r, int g, int b) {
  	// Packs the three channels into 0xRRGGBB, so (255, 128, 0) gives 0xFF8000.
  	setColor((r<<16) | (g<<8) | b);  	
  }
  public void drawRect(int x, int y, int width, int height) {
    painter.setStyle(Paint.Style.STROKE);
	// Canvas takes right and bottom edges, so the width and height are added to the origin.
	canvas.drawRect(x, y, x + width, y + height, painter);
  }

  public void drawArc (int x,          int y, int width, int height, int startAngle, int arcAngle)
  {
    RectF rect = new RectF();
	rect.left = x;
	rect.top = y;
	rect.right = x + width;
	rect.bottom = y + height;
    painter.setStyle(Paint.Style.STROKE);
    // Angles are in degrees, and useCenter true closes the arc to the oval's centre as a wedge.
    canvas.drawArc(rect, startAngle, arcAngle, true, painter);
  }
  

   public void setFont(TextMeasurer textMeasurer) {
  	font = textMeasurer;
  	// Copies typeface, fake bold and text size from the measurer's paint into painter, so that
  	// later drawString calls use this font.
  	painter.setTypeface(font.paint.getTypeface());
  	painter.setFakeBoldText(font.paint.isFakeBoldText());
  	painter.setTextSize(font.paint.getTextSize());
  }

  // anchor bits: 1 hcenter, 2 vcenter, 4 left, 8 right, 0x10 top, 0x20 bottom, 0x40 baseline
  public final void drawImage(Image img, int x, int y, int anchor) {
    // An image without a bitmap draws nothing.
    if (img.bitmap != null) {
    	int left = x;
        int top  = y;
               // Later tests override earlier ones. For example, a 40x20 image at (100,100) with
               // anchor 1|0x20 gets left 80 from the hcenter bit and top 80 from the bottom bit.
               left = ((anchor & 1)	!= 0) ? x - img.getWidth()/2 : x;
               top  = ((anchor & 2) 	!= 0) ? y - img.getHeight()/2 : y;
               left = ((anchor & 4)  	!= 0) ? x : left;
               left = ((anchor & 8) 	!= 0) ? x - img.getWidth() : left;
               top  = ((anchor & 0x10) 	  	!= 0) ? y : top;
               top  = ((anchor & 0x20) 	!= 0) ? y - img.getHeight() : top;

               canvas.drawBitmap(img.bitmap, left, top, null);
    }
  }

  Bitmap image = null;
  int[] pixels;
  public void drawImageRegion(Image src, int x_src, int y_src,
      int width, int height,
      int transform, int x_dest, int y_dest,
      int anchor)
    {
      if (src.bitmap != null) {
    	  // With transform 0, the source rectangle is copied to a destination rectangle of the
    	  // same size. Only the hcenter, vcenter, right and bottom bits move it.
    	  if (transform == 0) {
              Rect srcRect = new Rect(x_src, y_src, x_src + width, y_src + height);
              if ((anchor & 1) != 0) {
            	  x_dest -= width / 2;
              }
              if ((anchor & 2) != 0) {
            	  y_dest -= height / 2;
              }
              if ((anchor & 8) != 0) {
            	  x_dest -= width;
              }
              if ((anchor & 0x20) != 0) {
            	  y_dest -= height;
              }
              Rect dstRect = new Rect(x_dest, y_dest, x_dest + width, y_dest + height);
              
              canvas.drawBitmap(src.bitmap, srcRect, dstRect, null);
    	  } else {
              Matrix matrix;
              canvas.save();

              // Transformation parameters; a negative size means the region extends left/up
              int wTemp;
              int hTemp;

              // Each code moves the destination corner and gives the region's signed size after
              // the transform, and codes 4 to 7 swap width and height. For example, code 2 with
              // width 30 at x_dest 10 gives x_dest 40 and wTemp -30.
              switch (transform) {
                  case 0:
                    wTemp  = width;
                    hTemp = height;
                    break;
                  case 1:
                    y_dest += height;
                    wTemp  = width;
                    hTemp = -height;
                    break;
                  case 2:
                    x_dest += width;
                    wTemp  = -width;
                    hTemp = height;
                    break;
                  case 3:
                    x_dest += width;
                    y_dest += height;
                    wTemp  = -width;
                    hTemp = -height;
                    break;
                  case 4:
                    wTemp  = height;
                    hTemp = width;
                    break;
                  case 5:
                    x_dest += height;
                    wTemp  = -height;
                    hTemp = width;
                    break;
                  case 6:
                    y_dest += width;
                    wTemp  = height;
                    hTemp = -width;
                    break;
                  case 7:
                    x_dest += height;
                    y_dest += width;
                    wTemp  = -height;
                    hTemp = -width;
                    break;
                  default:
                    wTemp  = width;
                    hTemp = height;
                    break;
              }

              matrix = Image.getTransform(transform);
              if ((anchor & 1) 	  		!= 0) {
            	  // Anchors use the absolute transformed size, so hcenter on a 30-wide region
            	  // subtracts 15 whatever the sign.
            	  x_dest -= Math.abs(wTemp) / 2;
              }
              if ((anchor & 2) 	  		!= 0) {
            	  y_dest -= Math.abs(hTemp) / 2;
              }
              if ((anchor & 8) 	  		!= 0) {
            	  x_dest -= Math.abs(wTemp);
              }
              if ((anchor & 0x20)       	  != 0) {
            	  y_dest -= Math.abs(hTemp);
              }

              // now you may transform to a specific position.
              matrix.preTranslate(-x_src, -y_src);            // top-left corner of image
              // Points are first shifted so the source corner is at the origin, then flipped or
              // rotated, then moved to the destination.
              matrix.postTranslate(x_dest, y_dest);            // destination into buffer
              int left, right, top, bottom;
              // Orders the edges so the clip rectangle is valid for either sign. For example,
              // x_dest 40 and wTemp -30 give left 10 and right 40.
              if (wTemp < 0) {
                  left = x_dest + wTemp;
                  right = x_dest;
              } else {
                  left = x_dest;
                  right = x_dest + wTemp;
              }
              if (hTemp < 0) {
                  top = y_dest + hTemp;
                  bottom = y_dest;
              } else {
                  top = y_dest;
                  bottom = y_dest + hTemp;
              }
              // The clip keeps the whole-bitmap draw inside the region, and the surrounding save
              // and restore stop it from affecting later draws.
              canvas.clipRect(left, top, right, bottom, Region.Op.INTERSECT);
              // at last copy data from src image.
              canvas.drawBitmap(src.bitmap, matrix, null);
              canvas.restore();
	      }
      }
    }	
  
  public void drawString(String string, int x, int y, int anchor) {
	// y is treated as the text's top and converted to a baseline by subtracting the negative
	// ascent, so ascent -12 at y 50 gives a baseline of 62. The 0x40 bit adds the ascent back,
	// which puts the baseline at the y that was passed in.
	int baseL = y - (int) font.paint.getFontMetrics().ascent;
	y = baseL;
	// A null string is drawn as the text "null".
	if (string == null) string = "null";
    int left = x;
    int top = y;
    left = ((anchor & 1)  != 0) ? x - font.measureText(string) / 2 : x;
    top = ((anchor & 2)  != 0) ? y - font.getLineHeight() / 2 : y;
    left = ((anchor & 4)    != 0) ? x : left;
    left = ((anchor & 8)   != 0) ? x - font.measureText(string) : left;
    top = ((anchor & 0x10)     != 0) ? y : top;
    top = ((anchor & 0x20)  != 0) ? y - font.getLineHeight() : top;
    top = ((anchor & 0x40)  != 0) ? baseL + (int) font.paint.getFontMetrics().ascent : top;
    painter.setStyle(Paint.Style.FILL_AND_STROKE);
	canvas.drawText(string, left, top,  painter);
  }

  public int getClipX() {
    return canvas.getClipBounds().left;
  }

  public void fillRect(int x, int y, int width, int height) {
    painter.setStyle(Paint.Style.FILL);
    canvas.drawRect(x, y, x + width, y + height, painter);
  }
  
  public void fillArc (int x,          int y, int width, int height, int startAngle, int arcAngle)
  {
    RectF rect = new RectF();
	rect.left = x;
	rect.top = y;
	rect.right = x + width;
	rect.bottom = y + height;
    painter.setStyle(Paint.Style.FILL);
    canvas.drawArc(rect, startAngle, arcAngle, true, painter);
  }
  
  public int getClipY() {
    return canvas.getClipBounds().top;
  }

  public void setClip (int x, int y, int width, int height)
  {
	  // REPLACE discards the current clip instead of intersecting with it.
	  canvas.clipRect(x, y, x + width, y + height, Region.Op.REPLACE);
  }  

  public int getClipWidth() {
    Rect rect = canvas.getClipBounds();    
    return rect.right - rect.left;
  }

  public int getClipHeight() {
	    Rect rect = canvas.getClipBounds();    
	    return rect.bottom - rect.top;
	  }
}
