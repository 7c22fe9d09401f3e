/*
 * Runs the game's screen, input, timing and sound from static state behind one canvas instance.
 * Game code draws into the off-screen image through the static graphics. redraw or setOffset then
 * asks for a repaint, and paintScreen copies that image to the canvas at frameX, frameY, either
 * shifted once by an offset or cut by a transition pattern. Key callbacks fold device codes into a
 * bitmask that updateKeyEdges, run once per frame, turns into newly pressed bits for the query
 * methods. MIDI sounds load on demand from a packed resource, one player per id, and switching ids
 * frees the previous player.
 */
package com.renrelix.sospded2yyy;

import app.context.AppMain;
import app.media.Player;
import app.media.PlayerRegistry;
import app.media.VolumeControl;
import app.game.ui.Graphics;
import app.game.ui.Image;
import app.game.ui.GameCanvas;

import java.io.DataInputStream;
import java.util.Random;

public class Engine extends GameCanvas
{
   public static int screenWidth;
   public static int screenHeight;
   public static int frameX;
   public static int frameY;
   public static Graphics graphics;
   public static boolean transitioning;
   public static int transitionMode;
   public static int transitionStep;

   public static volatile boolean paused = false;
   private static Engine instance = null;

   public static Image image = null;

   public static Random random = new Random();


   private static long frameDeadline = 0L;

   public static int offsetX = 0;
   public static int offsetY = 0;

   public static boolean normalMode = true;


   /**
    * keyState holds the keys now down, one bit per key from keyMask. prevKeyState is keyState as
    * of the last edge update, and pendingTaps holds keys released before any update saw them.
    */
   private static int keyState = 0;
   private static int keyPressed = 0;

   private static int prevKeyState = 0;
   
   private static int pendingTaps = 0;

   
   public static boolean swapSoftKeys = false;

  

   public static byte volume = 100;

   

   private static int currentSoundId = -1;

   /**
    * One player per sound id, so ids 0 to 6; a null slot is loaded on first play.
    */
   private static Player[] soundPlayers = new Player[7];
   
   static int currentLoopCount = -1;

   private Engine(int width, int height, int x, int y)
   {
      try
      {
         image = Image.createImage(width, height);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      graphics = image.getGraphics();
      screenWidth = width;
      screenHeight = height;
      frameX = x;
      frameY = y;
      // The game takes the whole screen, and the on-screen keypad stands in for the phone's keys.
      setVisible(true);
   }

   /**
    * Built on the first call; later calls ignore their arguments and return the same instance.
    */
   public static final Engine getInstance(int width, int height, int x, int y)
   {
      if(instance == null)
      {
         instance = new Engine(width, height, x, y);
      }

      return instance;
   }

   public static final void markTime()
   {
      frameDeadline = System.currentTimeMillis();
   }

   /**
    * The deadline accumulates instead of restarting from now, so a slow frame shortens the next
    * sleep. After markTime at 1000 ms, delayFrame(50) at 1030 sleeps 20 ms and the next
    * delayFrame(50) aims at 1100. If the deadline has already passed it returns at once.
    */
   public static final void delayFrame(int millis)
   {
      frameDeadline += (long)millis;
      if(frameDeadline > System.currentTimeMillis())
      {
         try
         {
            Thread.sleep(frameDeadline - System.currentTimeMillis());
         }
         catch (Exception e)
         {
            ;
         }
      }

   }

   /**
    * Returns a value in low..high inclusive, in either argument order: randomInt(5, 2) swaps to
    * 2..5 and gives abs(nextInt()) % 4 + 2.
    */
   public static final int randomInt(int low, int high)
   {
      if(high != low)
      {
         if(high < low)
         {
            int swap = high;

            high = low;
            low = swap;
         }

         low = abs(random.nextInt()) % (high - low + 1) + low;
      }

      return low;
   }

   public static final void waitFrame()
   {
      frameDeadline += 100L;
      while(frameDeadline > System.currentTimeMillis())
      {
         Thread.yield();
      }
   }

   public static final void playSound(int soundId, int loopCount)
   {
      // With volume 0 or id -1 it only records the id as current.
      if(volume > 0 && soundId != -1)
      {
         try
         {
            // Switching ids stops and frees the old player; replaying the same id keeps its player
            // and restarts it.
            if(soundId != currentSoundId)
            {
               stopSound();
            }

            currentSoundId = soundId;
            if(soundPlayers[currentSoundId] == null)
            {
               loadSound(currentSoundId);
            }

            if(soundPlayers[currentSoundId].getState() == 400)
            {
               soundPlayers[currentSoundId].stop();
            }

            soundPlayers[currentSoundId].setLooping(loopCount);
            currentLoopCount = loopCount;
            VolumeControl volumeControl = (VolumeControl)soundPlayers[currentSoundId].getControl("VolumeControl");
            if(volumeControl != null)
            {
               volumeControl.setLevel(volume);
            }

            soundPlayers[currentSoundId].start();
         }
         catch (Exception e)
         {
            System.out.println("playSound: soundID=" + soundId);
         }
      }
      else
      {
         currentSoundId = soundId;
      }
   }

   /**
    * Example: prevKeyState 0101 and keyState 0111 give keyPressed 0010. A second call in the same
    * frame would clear the edges, and refreshKeyEdges does the same work.
    */
   public static final void updateKeyEdges()
   {
      keyPressed = ~prevKeyState & keyState;
      prevKeyState = keyState;
   }

   public static final boolean isKeyHeld(int mask)
   {
      boolean held;
      if((keyState & mask) != 0)
      {
         held = true;
      }
      else
      {
         held = false;
      }

      return held;
   }

   public static final void refreshKeyEdges()
   {
      keyPressed = ~prevKeyState & keyState;
      prevKeyState = keyState;
   }

   public static final boolean isKeyPressed(int mask)
   {
      boolean pressed;
      if((keyPressed & mask) != 0)
      {
         pressed = true;
      }
      else
      {
         pressed = false;
      }

      return pressed;
   }

   /**
    * Drops the bits of taps that onReleased kept in keyState; if this runs after updateKeyEdges,
    * such a tap has shown up once in keyPressed first.
    */
   public static final void clearPendingKeys()
   {
      keyState &= ~pendingTaps;
      pendingTaps = 0;
   }

   public static final int abs(int value)
   {
      return value < 0?-value:value;
   }

   /**
    * Blocks until a new press of a keypad, confirm or cancel key; the final edge update consumes
    * that press so the caller does not see it again.
    */
   public static final void waitForKey()
   {
      updateKeyEdges();

      while(true)
      {
         if(!isAnyKeyPressed() && !isConfirmPressed() && !isCancelPressed())
         {
            updateKeyEdges();
            Thread.yield();
            continue;
         }

         updateKeyEdges();
         break;
      }

   }

   public static final boolean isAnyKeyPressed()
   {
      // 4095 covers every bit keyMask gives except the two soft-key bits 4096 and 8192.
      int mask = 4095;
     
      return isKeyPressed(mask);
   }

   public static final boolean isConfirmPressed()
   {
      int mask = 8192;
      if(swapSoftKeys)
      {
         mask = 4096;
      }

      return isKeyPressed(mask);
   }

   public static final boolean isCancelPressed()
   {
      int mask = 4096;
      if(swapSoftKeys)
      {
         mask = 8192;
      }

      // Bit 256 counts as cancel in either layout.
      return isKeyPressed(mask | 256);
   }

   public static final boolean isLeftPressed()
   {
      byte mask = 64;
      return isKeyPressed(mask);
   }

   public static final boolean isRightPressed()
   {
      byte mask = 4;
      
         return isKeyPressed(mask);
      
   }

   public static final boolean isUpPressed()
   {
      byte mask = 1;
     
      return isKeyPressed(mask);
   }

   // maps a device key code to its key bit
   private static int keyMask(int keyCode)
   {
      int mask;
      // Codes 48 to 57 are the characters '0' to '9', so keypad 2, 4, 6 and 8 share the up, left,
      // right and down bits and 5 shares 256. Unknown codes give 0, which sets and clears nothing.
      switch(keyCode)
      {
         case -22:
         case -7:
         case 22:
            mask = 8192;
            break;
         case -21:
         case -6:
         case 21:
            mask = 4096;
            break;
         case -20:
         case -5:
         case 20:
         case 53:
        	 mask = 256;
            break;
         case -4:
         case 54:
            mask = 4;
            break;
         case -3:
         case 52:
        	 mask = 64;
            break;
         case -2:
         case 56:
        	 mask = 16;
            break;
         case -1:
         case 50:
            mask = 1;
            break;
         case 42:
       	 	mask = 2048;
       	 	break;
         case 35:
      	 	mask = 512;
      	 	break;
         case 48:
        	 mask = 1024;
          	 break;
         case 49:
        	 mask = 128;
          	 break;
         case 51:
        	 mask = 2;
          	 break;
         case 55:
        	 mask = 32;
          	 break;
         case 57:
        	 mask = 8;
          	 break;
       default:
            mask = 0;
      }

      return mask;
   }
   
   public static final boolean isDownPressed()
   {
      byte mask = 16;
      
         return isKeyPressed(mask);
      
   }

   public static final void stopSound()
   {
      // Leaves currentSoundId set, so a later playSound or onShow with that id reloads the sound
      // from the resource.
      if(currentSoundId != -1 && soundPlayers[currentSoundId] != null)
      {
         try
         {
            if(soundPlayers[currentSoundId].getState() == 400)
            {
               soundPlayers[currentSoundId].stop();
            }

            if(soundPlayers[currentSoundId].getState() == 300)
            {
               soundPlayers[currentSoundId].deallocate();
            }

            soundPlayers[currentSoundId].close();
            soundPlayers[currentSoundId] = null;
         }
         catch (Exception e)
         {
            System.out.println("stopSound: m_currentSoundID=" + currentSoundId);
         }
      }

   }

   private static void loadSound(int soundId)
   {
      try
      {
         DataInputStream stream = new DataInputStream(AppMain.openResource("/sa.bin".getClass(), "/sa.bin"));
         // the file starts with a table of 16-bit offsets, one per sound
         stream.skip((soundId << 1));
        
         // Reading the 2-byte entry leaves the stream just past it, so the offset counts from
         // there: for id 3 it skips 6 bytes, reads bytes 6 and 7, then skips N to reach the sound
         // at 8 + N.
         stream.skip(stream.readUnsignedShort());
         soundPlayers[soundId] = PlayerRegistry.createPlayer(stream, "audio/midi");
         soundPlayers[soundId].realize();
         soundPlayers[soundId].prefetch();
         stream.close();
      }
      catch (Exception e)
      {
         System.out.println("loadSound: soundID=" + soundId);
      }

   }

   /**
    * The offset applies to one paint only, because paintScreen resets it to zero after using it.
    */
   public final void setOffset(int x, int y)
   {
      offsetX = x;
      offsetY = y;
      scheduleRepaint();
      waitForIdle();
   }

	@Override
	protected final void paintScreen(Graphics g)
	{
	
	 if(normalMode)
	    {
	       if(offsetX == 0 && offsetY == 0)
	       {
	          g.drawImage(image, frameX, frameY, 0);
	       }
	       else
	       {
	          g.drawImage(image, frameX + offsetX, frameY + offsetY, 0);
	          offsetX = 0;
	          offsetY = 0;
	       }
	    }
	    else if(transitioning)
	    {
	       switch(transitionMode)
	       {
	       // Slides the image in from the left; with screenWidth 240 it is in place at step 8.
	       case 0:
	          g.drawImage(image, frameX - screenWidth + transitionStep * 30, frameY, 0);
	          break;
	       case 1:
	          // Fifteen 16-pixel columns each widen by 2 pixels a step and cover 240 pixels at
	          // step 8; mode 3 opens the same columns from their middles.
	          for(int i = 0; i < 15; ++i)
	          {
	             g.setClip(i * 16, 0, transitionStep * 2, screenHeight);
	             g.drawImage(image, frameX, frameY, 0);
	          }
	          break;
	       case 2:
	          g.setClip((screenWidth >> 1) - transitionStep * 15, 0, transitionStep * 30, screenHeight);
	          g.drawImage(image, frameX, frameY, 0);
	          break;
	       case 3:
	          for(int i = 0; i < 15; ++i)
	          {
	             g.setClip(i * 16 + 8 - transitionStep, 0, transitionStep * 2, screenHeight);
	             g.drawImage(image, frameX, frameY, 0);
	          }
	          break;
	       case 4:
	          // The left half draws the image shifted right by width/2 - step*15 and the right
	          // half shifted left by the same amount; both reach frameX when step*15 equals half
	          // the width.
	          g.setClip(0, 0, screenWidth >> 1, screenHeight);
	          g.drawImage(image, frameX + (screenWidth >> 1) - transitionStep * 15, frameY, 0);
	          g.setClip(screenWidth >> 1, 0, screenWidth >> 1, screenHeight);
	          g.drawImage(image, frameX + (screenWidth >> 1) - screenWidth + transitionStep * 15, frameY, 0);
	       }
	    }
	
	}

	

	  

   @Override
   protected final void onPressed(int keyCode)
   {
	   keyState |= keyMask(keyCode);
   }

   /**
    * Spins while paused, so no frame is painted between onHide and onShow.
    */
   public final void redraw()
   {
      while(paused)
      {
         Thread.yield();
      }

      scheduleRepaint();
      waitForIdle();
   }
   
   @Override
   protected final void onReleased(int keyCode)
   {
	   // A key already seen by an edge update is cleared now. A quick tap released before any
	   // update saw it keeps its bit in keyState and is logged in pendingTaps, so the press is not
	   // lost.
	   if ((prevKeyState & keyMask(keyCode)) !=0)
		   keyState &= ~keyMask(keyCode);
	   else
	   pendingTaps |= keyMask(keyCode);
	   
   }

   /**
    * Fills a fixed 240 by 320 area of the off-screen image, whatever screenWidth and screenHeight
    * are.
    */
   public final void renderFrame(int color) {

	   	 graphics.setColor(color);
		 graphics.fillRect(0,0,240, 320);
		 
		  
  }


	


   @Override
   protected final void onHide()
   {
      paused = true;
      keyState = 0;
      stopSound();
   }

   @Override
   protected final void onShow()
   {
      // Sleeps 100 ms only when returning from a hide, then resumes the last sound with its stored
      // loop count.
      if(paused)
      {
         try
         {
            Thread.sleep(100L);
         }
         catch (Exception e)
         {
            ;
         }
      }

      paused = false;
      if(volume > 0)
      {
         playSound(currentSoundId, currentLoopCount);
      }
   }
}
