/*
 * Plays frame animations for one drawable object from a SpriteSheet that is shared by name through
 * a static cache. Each row of the sheet's entryTable is an animation, and each entry packs a tile
 * index and a duration in ticks. setAnimation or setFrame picks the row and position, nextFrame or
 * advanceFrame moves one tick, and draw hands the current tile and mirroring to the sheet.
 */
package com.renrelix.sospded2yyy;

import app.game.ui.Graphics;

import java.io.IOException;
import java.util.Hashtable;

public class Sprite
{
   public int phase;
   public SpriteSheet data;
   public int tileIndex;
   protected int frame;
   protected int frameTimer;
   protected int animation;
   protected boolean mirrored;
   protected boolean finished;
   protected boolean looping;
   protected boolean locked;
   protected boolean visibleFlag;
   protected int previousAnim;
   private String dataName;

   /**
    * Keyed by sheet name; sprites made with the same name share one SpriteSheet until one of them
    * calls release.
    */
   private static Hashtable dataCache = new Hashtable();


   public Sprite()
   {
      this.looping = true;
   }

   public Sprite(String name)
   {
      this(name, name);
   }

   public Sprite(String name, String fileName)
   {
      this.looping = true;
      this.phase = 0;

      try
      {
         // Load errors are swallowed and the sprite is still built. Because the sheet is stored in
         // data before load and cached only after it, a failed load leaves an uncached sheet in
         // data.
         this.loadData(name, fileName);
      }
      catch (Exception e)
      {
         ;
      }

      this.animation = 0;
   }

   private void loadData(String name, String fileName) throws IOException
   {
      SpriteSheet cached = (SpriteSheet)dataCache.get(name);
      if (cached != null)
      {
         this.data = cached;
      }
      else if (this.data == null)
      {
         this.data = new SpriteSheet();
         this.data.load(name, fileName);
         dataCache.put(name, this.data);
      }

      this.dataName = name;
   }

   /**
    * Releases the shared sheet and drops its cache entry, but other sprites of that name keep the
    * released sheet; the next new Sprite with that name loads a fresh one.
    */
   public final void release()
   {
      if (this.data != null)
      {
         this.data.release();
      }

      this.data = null;
      if (this.dataName != null)
      {
         dataCache.remove(this.dataName);
      }
   }

   public final void setFrame(int index)
   {
	   if (this.data != null)
	   {
		   if (this.data.entryTable != null)
		   {
			   if (this.data.entryTable[this.animation] != null)
			   {
				   if (index >= this.data.entryTable[this.animation].length)
				   {
					   index = this.data.entryTable[this.animation].length - 1;
				   }
				   this.frame = index;
	   
				   // each entry: low 10 bits tile index, upper bits frame duration
				   this.tileIndex = this.data.entryTable[this.animation][index] & 1023;
				   // frameTimer is set to the full duration, so the next tick moves past this
				   // frame at once; indexes past the end clamp to the last frame.
				   this.frameTimer = (this.data.entryTable[this.animation][index] & 0xFFFF) >> 10;
			   }
		   }
	   }
   }
   /**
    * A negative anim plays the same row mirrored: -3 plays row 3 flipped. Repeating the current
    * anim, mirrored or not, does nothing unless force is set.
    */
   protected final void setAnimation(int anim, boolean force)
   {
      if(force || this.animation != Math.abs(anim) || this.mirrored != anim < 0)
      {
         if(anim < 0)
         {
            anim = -anim;
            this.mirrored = true;
         }
         else
         {
            this.mirrored = false;
         }

         this.previousAnim = this.animation;
         this.animation = anim;
         this.frame = 0;
         if (this.data != null)
         {
	         if (this.data.entryTable != null)
	         {
	        	 if (this.data.entryTable[this.animation] != null)
	        	 {
	        		 this.tileIndex = this.data.entryTable[this.animation][0] & 1023;
	        	 }
	         }
         }
         this.frameTimer = 0;
         this.finished = false;
      }

   }

   public final void draw(Graphics g, int x, int y)
   {
      if(this.data != null)
      {
         this.data.drawGroup(g, x, y, this.mirrored, this.locked, this.tileIndex);
      }

      // The clip is reset to the full BattleScreen area even when nothing was drawn.
      g.setClip(0, 0, BattleScreen.screenWidth, BattleScreen.screenHeight);
   }

   public final boolean isFinished()
   {
      return this.finished;
   }

   public final void nextFrame()
   {
	   if (this.data != null)
	   {
		   if (this.data.entryTable != null)
		   {
			   if (this.data.entryTable[this.animation] != null)
			   {
				   ++this.frameTimer;
		   
				   // Example: entry 0x0C05 is tile 5 with duration 3, so it is shown for three
				   // calls, while a duration of 0 advances on every call. At the end a looping
				   // sprite restarts at frame 0, otherwise it holds the last frame; finished stays
				   // true until setAnimation.
				   if(this.frameTimer >= (this.data.entryTable[this.animation][this.frame] & 0xFFFF) >> 10)
				   {
					   ++this.frame;
					   if(this.frame >= this.data.entryTable[this.animation].length)
					   {
						   this.finished = true;
						   if(this.looping)
						   {
							   this.frame = 0;
						   }
						   else
						   {
							   --this.frame;
						   }
					   }
		   
					   this.tileIndex = this.data.entryTable[this.animation][this.frame] & 1023;
					   this.frameTimer = 0;
				   }
			    }
		   }
	   }
   }

   /**
    * Returns false once the row has run past its last frame, and keeps returning false because
    * frameTimer is not reset there. It also returns false when there is no data or row. It never
    * wraps, whatever looping says.
    */
   public final boolean advanceFrame()
   {
      boolean running = false;
      if (this.data != null)
      {
    	  if (this.data.entryTable != null)
	      {
	    	  
	    	  if (this.data.entryTable[this.animation] != null)
	    	  {
		         ++this.frameTimer;
		         if(this.frameTimer < (this.data.entryTable[this.animation][this.frame] & 0xFFFF) >> 10)
		         {
		            running = true;
		         }
		         else
		         {
		            ++this.frame;
		            if(this.frame >= this.data.entryTable[this.animation].length)
		            {
		               this.finished = true;
		               --this.frame;
		            }
		            else
		            {
		               this.tileIndex = this.data.entryTable[this.animation][this.frame] & 1023;
		               this.frameTimer = 0;
		               running = true;
		            }
		         }
	    	  }
    	  }
	  }

      return running;
   }

   public final Sprite copy()
   {
      Sprite copy = new Sprite();
      copy.phase = this.phase;
      // The sheet is shared, not copied; dataName is not carried over, so release on a copy frees
      // the sheet but leaves the cache entry.
      copy.data = this.data;
      copy.animation = this.animation;
      copy.looping = this.looping;
      copy.finished = this.finished;
      copy.frame = this.frame;
      copy.tileIndex = this.tileIndex;
      copy.frameTimer = this.frameTimer;
      copy.mirrored = this.mirrored;
      copy.locked = this.locked;
      copy.visibleFlag = this.visibleFlag;
      copy.previousAnim = this.previousAnim;
      return copy;
   }
}
