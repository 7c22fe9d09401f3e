/*
 * Keeps up to 30 floating number popups in a fixed static slot array, each moving by its own
 * velocity while its life counts down. Game code adds popups with spawn and calls updateAndDraw
 * once per frame. That call picks one of three digit fonts from the value, draws the popup, moves
 * it and frees its slot once its life runs out. isEmpty reports when every slot is free again.
 * Each drawing helper prints the absolute value digit by digit from a font strip and then resets
 * the clip to the full BattleScreen area.
 */
package com.renrelix.sospded2yyy;

import app.game.ui.Graphics;
import app.game.ui.Image;

public class Effect {
   private int life;
   private int x;
   /**
    * Shared pool in which a null slot is free; every method scans all 30 indices.
    */
   public static Effect[] popups = new Effect[30];
   private int y;
   private int vx;
   private int vy;
   private int value;

   private Effect(int value, int x, int y, int vx, int vy, int life) {
      this.value = value;
      this.x = x;
      this.y = y;
      this.vx = vx;
      this.vy = vy;
      this.life = life;
   }

   private static void release(int index) {
      popups[index] = null;
   }

   /**
    * Takes the lowest free slot; when all 30 are in use the popup is dropped without notice.
    */
   public static final void spawn(int value, int x, int y, int vx, int vy, int life) {
      for(int i = 0; i < 30; ++i) {
         if(popups[i] == null) {
            popups[i] = new Effect(value, x, y, vx, vy, life);
            break;
         }
      }

   }

   public static final void updateAndDraw(Graphics g) {
      for(int i = 0; i < 30; ++i) {
         if(popups[i] != null && popups[i].life >= 0) {
            // the value range selects the digit font
            if(popups[i].value > 0 || popups[i].value <= -500) {
               // Values of -500 and below use the large font, 1 and above use digitFont, and 0
               // down to -499 use damageDigitFont. The sign itself is never drawn.
               if(popups[i].value <= -500) {
                  drawDigits(g, popups[i].x, popups[i].y, popups[i].value);
               } else {
                  drawSmallDigitsAlt(g, popups[i].x, popups[i].y, popups[i].value);
               }
            } else {
               drawSmallDigits(g, popups[i].x, popups[i].y, popups[i].value);
            }

            // Position moves first, then vy drops by 3, so a popup with vy 0 moves by 0, -3, -6
            // pixels on y and drifts up faster each frame. A life of 2 is drawn three times (life
            // 2, 1, 0) and released when it reaches -1.
            popups[i].x += popups[i].vx;
            popups[i].y += popups[i].vy;
            popups[i].vy -= 3;
            --popups[i].life;
            if(popups[i].life < 0) {
               release(i);
            }
         }
      }

   }

   /**
    * Only reached for values of -500 and below, so after the sign flip value is at least 500.
    */
   private static void drawDigits(Graphics g, int x, int y, int value) {
      if(value < 0) {
         value = -value;
      }

      // split the value into its decimal digits, lowest first
      int[] digits = new int[]{0, 0, 0, 0};
      int count = 1;
      if(value >= 1000) {
         count = 4;
      } else if(value >= 100) {
         count = 3;
      } else if(value >= 10) {
         count = 2;
      }

      digits[0] = value % 10;
      digits[1] = value % 100 - digits[0];
      digits[2] = value % 1000 - digits[1] - digits[0];
      digits[3] = value / 1000;
      digits[1] /= 10;
      digits[2] /= 100;
      Image image = BattleScreen.largeDigitFont;
      int slot = -2;

      for(int index = count - 1; index >= 0; ++slot) {
         // Clips to one 16x18 cell and draws the whole font strip shifted left by digit*16, so
         // only that glyph shows. Slots start at -2 with a 19-pixel step, so three digits land at
         // x-38, x-19 and x, highest digit leftmost.
         g.setClip(slot * 19 + x, y, 16, 18);
         g.drawImage(image, slot * 19 + x - digits[index] * 16, y, 0);
         --index;
      }

      g.setClip(0, 0, BattleScreen.screenWidth, BattleScreen.screenHeight);
   }

   public static final boolean isEmpty() {
      boolean empty = true;

      for(int i = 0; i < 30; ++i) {
         if(popups[i] != null) {
            empty = false;
            break;
         }
      }

      return empty;
   }

   private static void drawSmallDigits(Graphics g, int x, int y, int value) {
      if(value < 0) {
         value = -value;
      }

      int[] digits = new int[]{0, 0, 0, 0};
      int count = 1;
      if(value >= 1000) {
         count = 4;
      } else if(value >= 100) {
         count = 3;
      } else if(value >= 10) {
         count = 2;
      }

      digits[0] = value % 10;
      digits[1] = value % 100 - digits[0];
      digits[2] = value % 1000 - digits[1] - digits[0];
      digits[3] = value / 1000;
      digits[1] /= 10;
      digits[2] /= 100;
      Image image = BattleScreen.damageDigitFont;
      // Same scheme with 12x16 cells and a 17-pixel step, starting one slot left of x.
      int slot = -1;

      for(int index = count - 1; index >= 0; ++slot) {
         g.setClip(slot * 17 + x, y, 12, 16);
         g.drawImage(image, slot * 17 + x - digits[index] * 12, y, 0);
         --index;
      }

      g.setClip(0, 0, BattleScreen.screenWidth, BattleScreen.screenHeight);
   }

   private static void drawSmallDigitsAlt(Graphics g, int x, int y, int value) {
      if(value < 0) {
         value = -value;
      }

      int[] digits = new int[]{0, 0, 0, 0};
      int count = 1;
      if(value >= 1000) {
         count = 4;
      } else if(value >= 100) {
         count = 3;
      } else if(value >= 10) {
         count = 2;
      }

      digits[0] = value % 10;
      digits[1] = value % 100 - digits[0];
      digits[2] = value % 1000 - digits[1] - digits[0];
      digits[3] = value / 1000;
      digits[1] /= 10;
      digits[2] /= 100;
      Image image = BattleScreen.digitFont;
      int slot = -1;

      for(int index = count - 1; index >= 0; ++slot) {
         g.setClip(slot * 17 + x, y, 12, 16);
         g.drawImage(image, slot * 17 + x - digits[index] * 16, y, 0);
         --index;
      }

      g.setClip(0, 0, BattleScreen.screenWidth, BattleScreen.screenHeight);
   }
}
