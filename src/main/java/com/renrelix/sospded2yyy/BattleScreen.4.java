package com.renrelix.sospded2yyy;

import app.game.ui.Image;
import java.io.DataInputStream;
import java.io.IOException;

public class BattleScreen implements Runnable
{
  public static Engine buffer;
  public static MenuRenderer dialog;
  public static Menu menu;
  public static Menu statusMenu;
  public static Menu backup;
  public static Menu frameImage;
  public static Menu arrowSprite;
  public static Menu buyDialog;
  public static AudioPlayer player;
  public static Image background;
  public static Item[] items;
  public static Image backdrop;
  public static Sprite attackSequence;
  public static Monster[] party;
  public static Monster[] storage;
  public static int activeIndex;
  public static short[] itemCounts;
  public static boolean[] dirtyFlags;
  public static int alignment;
  public static Sprite currentMenu;
  public static short screenWidth;
  public static int mapId;
  public static final String[] labels;
  public static int[] hpBarWidth;
  public static int[] barX;
  public static int[] barY;
  public static int[] barLength;
  public static int[] barValue;
  public static int currentIndex;
  public static byte[] mapData;
  public static byte[] tileData;
  public static byte[] eventData;
  public static final int[] attackElements;
  public static final int[] attackPowers;
  public static final int[] attackCosts;
  public static final int[] attackRanges;
  public static final int[] attackSpeeds;
  static boolean isMuted;
  public static Image iconImage;
  public static Image panelImage;
  public static Image cursorImage;
  public static Image arrowImage;
  public static Image shadowImage;
  private static Sprite attackBar;
  private static Image overlayImage;
  public static int shakeOffset;
  public static final String[] itemNames;
  boolean running = false;

  // Slides the view back to the screen centre while the effect finishes.
  private void playMoveAnimation(Monster source, Monster target)
  {
    // Loops until the effect reports done and the view sits exactly at half the screen width; both
    // conditions must hold, so a running effect keeps frames coming even after the view is
    // centred.
    while ((!Effect.isDone()) || (shakeOffset != screenWidth >> 1)) {
      Engine.beginFrame();
      buffer.clear(0);

      if (shakeOffset > screenWidth >> 1) {
        shakeOffset -= 5;
      } else if (shakeOffset < screenWidth >> 1) {
        shakeOffset += 5;
      }
      int offset = shakeOffset - (screenWidth >> 1);
      if (offset < 0) {
        offset = -offset;
      }
      // A step of 5 can overshoot and oscillate when the distance isn't a multiple of 5, so any
      // remaining gap under 5 snaps straight to centre. Example: width 176 gives centre 88; from
      // 91 the gap is 3, so it jumps to 88.
      if ((offset < 5) && (offset != 0)) {
        shakeOffset = screenWidth >> 1;
      }
      drawMonsterFrame(target);
      Effect.draw(Engine.canvas);
      buffer.flush();
      Engine.endFrame();
    }
  }

  private void loadParty(DataInputStream stream)
    throws IOException
  {
    // The leading short is the entry count; the array is sized from it and filled in stream order,
    // so a count that disagrees with the data misreads everything after it.
    short readShort = stream.readShort();
    items = new Item[readShort];
    for (int i = 0; i < readShort; i++) {
      items[i] = readCommand(stream);
    }
  }

  public static final boolean promptChoice(int index, String text)
  {
    // Index -1 shows the text with buyDialog; every other index, including 0 and 3 used for
    // speaker lines, goes through arrowSprite.
    return index == -1 ? dialog.showHeadDialog(buyDialog, text, index) : dialog.showHeadDialog(arrowSprite, text, index);
  }

  private boolean useItem(Monster monster)
  {
    // Field use needs a speed of at least 1000; below that the method returns false with no
    // effect.
    if (monster.speed < 1000) {
      return false;
    }
    switch (monster.element) {
    case 0:
    {
      Npc npc = Npc.npcs[0];
      int checkX = npc.tileX;
      int checkY = npc.tileY;

      if (npc.direction == 0) {
        checkY--;
      } else if (npc.direction == 1) {
        checkY++;
      } else if (npc.direction == 2) {
        checkX--;
      } else if (npc.direction == 3) {
        checkX++;
      }

      // Checks every one of the 160 slots rather than stopping at the first hit, so several NPCs
      // on the facing tile in the player's region are all handled.
      for (int slot = 0; slot < 160; slot++) {
        if ((Npc.npcs[slot] != null) && 
          (player.playerX == Npc.npcs[slot].regionX) &&
          (player.playerY == Npc.npcs[slot].regionY) && 
          (Npc.npcs[slot].tileX == checkX) && (Npc.npcs[slot].tileY == checkY)) {
          Npc target = Npc.npcs[slot];

          // Type 50 is the only type this case clears; it plays the break animation to completion
          // before hiding the NPC, so the message appears after the obstacle is gone.
          if (target.typeId == 50) {
            SoundPlayer.play(SoundBank.breakSound, 1000);
            target.sprite.setAnimation(1, true);
            while (!target.sprite.isAnimationDone()) {
              Engine.beginFrame();
              redraw();
              buffer.flush();
              Engine.endFrame();
            }
            target.setVisible(false);
            promptChoice(-1, "道路畅通了。");
          } else {
            promptChoice(-1, new StringBuffer().append("没有必要使用").append(Monster.elementNames[monster.element]).toString());
          }
        }
      }
      System.gc();
      break;
    }
    case 1:
      promptChoice(-1, "法师怪的空间移动把我带回了城镇。");

      // Alignment -21 or below picks map 0; everything above picks map 10. This is the only
      // field-use case that returns true.
      if (alignment <= -21) {
        mapId = 0;
        setCacheBytes4((byte) 1, (byte) 0, (byte) 2, (byte) 4);
      } else {
        mapId = 10;
        setCacheBytes4((byte) 1, (byte) 1, (byte) 3, (byte) 4);
      }
      return true;
    case 2:
      // Only state 1 moves to 2; in any other state the item reports no effect and the state is
      // left unchanged.
      if (AudioPlayer.lightState == 1) {
        promptChoice(-1, "周围亮了，能看清道路了。");
        AudioPlayer.lightState = 2;
      } else {
        promptChoice(-1, "没有任何效果。"); }
      break;
    case 3:
      Npc npc = Npc.npcs[0];
      int checkX = npc.tileX;
      int tileY = npc.tileY;

      if (npc.direction == 0) {
        tileY--;
      } else if (npc.direction == 1) {
        tileY++;
      } else if (npc.direction == 2) {
        checkX--;
      } else if (npc.direction == 3) {
        checkX++;
      }

      for (int slot = 0; slot < 160; slot++) {
        if ((Npc.npcs[slot] != null) && 
          (player.playerX == Npc.npcs[slot].regionX) &&
          (player.playerY == Npc.npcs[slot].regionY) && 
          (Npc.npcs[slot].tileX == checkX) && (Npc.npcs[slot].tileY == tileY)) {
          Npc target = Npc.npcs[slot];

          if (target.typeId == 13) {
            promptChoice(-1, "盗贼使用了盗窃技能，箱子应声而开。");
            int roll = Engine.random(0, 100);
            // Moving the chest's region to -100 keeps it from matching the player's region again,
            // so it can't be opened twice.
            target.regionX = -100;

            // Roll is in 0..99 here, so the 30/70 split gives gold on 30% and an item roll
            // otherwise; the final else never runs for that range.
            if (roll < 30) {
              int gold = Engine.random(100, 300);
              promptChoice(-1, new StringBuffer().append("你打开箱子发现了R").append(gold).append("金币N。").toString());
              addEnergy(gold, true);
            } else if (roll < 100) {
              // The range includes -1, which means an empty chest; non-negative results index
              // itemNames and are granted two at a time.
              int itemIndex = Engine.random(-1, 20);
              if (itemIndex < 0) {
                promptChoice(-1, "你打开箱子发现什么也没有。");
              } else {
                addCounter(itemIndex, 2, true);
                promptChoice(-1, new StringBuffer().append("你打开箱子发现了两个R").append(itemNames[itemIndex]).append("N。").toString());
              }
            }
          }
          else {
            promptChoice(3, "没有任何效果");
          }
        }
      }
    }

    return false;
  }

  private boolean tryCatchMonster(Monster monster, int ball, boolean throwBall)
  {
    // Each ball type owns four consecutive animations: throw, flight, success and escape, at
    // animBase through animBase+3.
    int animBase = ball * 4;
    int level = 0;
    int threshold = ball;

    if (throwBall) {
      if (ball == 4) {
        level = 100;
      }
      // Chance is 30 per ball step plus a tenth of the level gap, scaled by missing HP. Example:
      // ball 1, level gap 20, HP 25/100 gives 60+2=62, then 62*75/100=46.
      threshold = 30 * (ball + 1) + (party[activeIndex].level - monster.level) / 10;
      threshold = threshold * (100 - monster.currentHp * 100 / monster.maxHp) / 100;
      // The cap of 95 applies before the bonus for ball 4, so that ball adds 100 on top and always
      // exceeds any 0..99 roll.
      threshold = threshold > 95 ? 95 : threshold;

      threshold += level;

      // Types whose index ends in 7, 8 or 9 get -1, so no roll can succeed.
      if (monster.typeIndex % 10 >= 7) {
        threshold = -1;
      }

    }

    // While isMuted is set, capture always fails, for thrown balls and for joins alike.
    if (isMuted) {
      threshold = -1;
    }
    Sprite ball_s = new Sprite("shou");
    if (throwBall) {
      ball_s.setAnimation(animBase, true);

      for (int i = 0; i < 10; i++) {
        Engine.beginFrame();
        buffer.clear(0);
        applyDamage(monster);
        drawCombatFrame(monster, 68, 120, 176, 120);
        ball_s.draw(Engine.canvas, screenWidth >> 1, 155);
        buffer.flush();
        ball_s.nextFrame();
        Engine.endFrame();
      }

      ball_s.setAnimation(animBase + 1, true);
      for (int i = 0; i < 24; i++) {
        Engine.beginFrame();
        buffer.clear(0);
        applyDamage(monster);
        drawCombatFrame(monster, 68, 120, 976, 120);
        ball_s.draw(Engine.canvas, screenWidth >> 1, 155);
        buffer.flush();
        ball_s.nextFrame();
        Engine.endFrame();
      }

    }

    // Without a throw the threshold is just the ball argument, used directly as a join chance.
    if (Engine.random(0, 100) < threshold) {
      if (throwBall) {
        ball_s.setAnimation(animBase + 2, true);
        for (int i = 0; i < 5; i++) {
          Engine.beginFrame();
          buffer.clear(0);
          applyDamage(monster);
          drawCombatFrame(monster, 68, 120, 976, 120);
          ball_s.draw(Engine.canvas, screenWidth >> 1, 155);
          buffer.flush();
          ball_s.nextFrame();
          Engine.endFrame();
        }
      }

      if (throwBall)
        promptChoice(-1, new StringBuffer().append("你成功的抓到了R").append(monster.name).append("N。").toString());
      else {
        promptChoice(-1, new StringBuffer().append("R").append(monster.name).append("N非常崇拜你，想跟随你一起冒险，让它跟随吗？").toString());

        menu.setItemCount(2);
        menu.setItem(0, "同意");
        menu.setItem(1, "不同意");
        if (dialog.showMenu(menu) != 0) {
          monster.releaseResources();
          return false;
        }
        monster.happiness += 10;
        if (monster.happiness > 100) {
          monster.happiness = 100;
        }
        // A monster that joins by choice enters with 1 HP.
        monster.currentHp = 1;
      }

      boolean placed = false;
      // Fills the first empty of the three party slots; the swap menu appears only when all three
      // are taken.
      for (int i = 0; i < 3; i++) {
        if (party[i] == null) {
          party[i] = monster;
          placed = true;
          break;
        }
      }
      if (!placed) {
        int count = 0;
        for (int i = 0; i < 3; i++) {
          if (party[i] != null) {
            count++;
          }
        }
        promptChoice(-1, "你携带的怪物满了，将哪个怪物放回仓库？");

        menu.setItemCount(count + 1);
        count = 0;
        for (int i = 0; i < 3; i++) {
          if (party[i] != null) {
            menu.setItemWithId(count, party[i].name, i);
            count++;
          }
        }
        // The new monster is listed with id 4, while party entries carry their slot index 0..2;
        // cancelling (-1) is treated as choice 3, which stores the new monster.
        menu.setItemWithId(count, monster.name, 4);
        int choice = dialog.selectMenuOption(menu);
        int freeSlot = -1;

        if (choice == -1) {
          choice = 3;
        }

        if (choice >= 0) {
          for (int i = 0; i < 20; i++) {
            if (storage[i] == null) {
              freeSlot = i;
              break;
            }
          }
          if (freeSlot >= 0) {
            // Choices below 3 swap that party member into storage; any other value sends the new
            // monster to storage.
            if (choice < 3) {
              storage[freeSlot] = party[choice];
              party[choice] = monster;
            } else {
              storage[freeSlot] = monster;
            }
          } else {
            promptChoice(-1, "仓库满了，要丢掉哪只怪物？");
            choice = dialog.selectMenuOption(menu);
            // With storage full, cancelling or picking the new monster discards it; picking a
            // party slot releases that member and puts the new one in its place.
            if ((choice < 0) || (choice >= 3)) {
              monster.releaseResources();
              monster = null;
            } else {
              party[choice].releaseResources();
              party[choice] = monster;
            }
          }
        } else {
          monster.releaseResources();
          monster = null;
        }
      }

      if (monster != null) {
        // At alignment -79, capturing or already holding a type 41 anywhere advances the alignment
        // to -78.
        if ((alignment == -79) && (monster.typeIndex == 41)) {
          int count = 0;

          for (int i = 0; i < 3; i++) {
            if ((party[i] != null) && (party[i].typeIndex == 41)) {
              count++;
            }
          }
          for (int i = 0; i < 20; i++) {
            if ((storage[i] != null) && (storage[i].typeIndex == 41)) {
              count++;
            }
          }
          if (count >= 1) {
            alignment = -78;
          }
        }
        afterCapture(monster);
      }
      ball_s.release();
      return true;
    }if (throwBall) {
      ball_s.setAnimation(animBase + 3, true);
      for (int i = 0; i < 5; i++) {
        Engine.beginFrame();
        buffer.clear(0);
        applyDamage(monster);
        drawCombatFrame(monster, 68, 120, 976, 120);
        if (i > 1)
          drawCombatFrame(monster, 68, 120, 176, 120);
        ball_s.draw(Engine.canvas, 88, 88);
        buffer.flush();
        ball_s.nextFrame();
        Engine.endFrame();
      }

    }

    ball_s.release();

    return false;
  }

  private boolean performAttacks(Monster attacker, Monster target, boolean enemyTurn)
  {
    boolean success = true;

    for (int i = 0; i < 10; i++)
    {
      // Effect types 2 and 7 mark the attacker as unable to act this turn; they still play their
      // animation.
      if ((attacker.effectTypes[i] == 2) || (attacker.effectTypes[i] == 7)) {
        success = false;
      }
      int effect;
      if (attacker.effectTypes[i] == 1) {
        effect = 3;
      } else if (attacker.effectTypes[i] == 2) {
        effect = 1;
      } else if (attacker.effectTypes[i] == 3) {
        effect = 2;
      } else if (attacker.effectTypes[i] == 7) {
        effect = 4;
      } else {
        effect = 999;
      }

      // On the enemy's turn the animation index is negated so the animation plays for the opposite
      // side; 999 means no animation.
      if ((enemyTurn) && (effect != 999)) {
        effect = -effect;
      }
      if (effect != 999) {
        attackBar.setAnimation(effect, true);

        while (!attackBar.finished) {
          Engine.beginFrame();
          buffer.clear(0);
          drawMonsterFrame(target);
          attackBar.draw(Engine.canvas, screenWidth >> 1, 145);
          buffer.flush();
          attackBar.nextFrame();
          Engine.endFrame();
        }
      }
    }
    // Effects advance only after all ten slots have been checked and shown.
    attacker.updateEffects();

    return success;
  }

  private boolean checkStage11()
  {
    if (alignment != 11) {
      return false;
    }
    loadResource("/sh.ss", 2);
    runScript();

    // For every pickOpponent call below, 2 leads to tryRevive, -1 returns false with the stage
    // unchanged, and 1 advances the story.
    int choice = pickOpponent(6, true);

    if (choice == 2) {
      tryRevive();
      return false;
    }if (choice == -1) {
      return false;
    }
    if (choice == 1)
    {
      Npc.npcs[Npc.findById(17)].dispose();
      redraw();

      // The intermediate alignment is set before the script runs so the script sees that value;
      // the final value follows once the script finishes.
      alignment = 13;
      loadResource("/sh.ss", 3);
      runScript();
      alignment = 14;
    }

    return true;
  }

  private boolean checkStage14()
  {
    if (alignment != 14) {
      return false;
    }
    loadResource("/sh.ss", 4);
    runScript();
    alignment = 15;

    return true;
  }

  private boolean checkStage15()
  {
    if (alignment != 15) {
      return false;
    }
    loadResource("/sh.ss", 5);
    runScript();

    int choice = pickOpponent(7, true);

    if (choice == 2) {
      tryRevive();
      return false;
    }if (choice == -1) {
      return false;
    }
    if (choice == 1)
    {
      Npc.npcs[Npc.findById(18)].dispose();
      redraw();

      alignment = 20;
      loadResource("/sh.ss", 6);
      runScript();
      alignment = 21;
    }

    return true;
  }

  private boolean checkStage21()
  {
    if (alignment != 21) {
      return false;
    }
    // Stage 21 advances only when both item 20 and item 33 are held and a type 26 monster is in
    // the party.
    if ((itemCounts[20] > 0) && (this.itemCounts[33] > 0))
    {
      int i;
      for (i = 0; i < 3; i++) {
        if ((party[i] != null) && (party[i].typeIndex == 26)) {
          break;
        }
      }
      if (i >= 3) {
        return false;
      }
      loadResource("/sh.ss", 7);
      runScript();
      alignment = 31;

      return true;
    }

    return false;
  }

  private boolean checkStage31()
  {
    if (alignment != 31) {
      return false;
    }
    loadResource("/tt.ss", 0);
    runScript();

    int choice = pickOpponent(8, true);

    if (choice == 2) {
      tryRevive();
      return false;
    }if (choice == -1) {
      return false;
    }
    if (choice == 1) {
      alignment = 35;

      loadResource("/tt.ss", 1);
      runScript();
      alignment = 36;

      Npc.npcs[Npc.findById(19)].dispose();
      redraw();

      loadResource("/tt.ss", 2);
      runScript();
      alignment = 37;
    }

    return true;
  }

  private boolean checkStage37()
  {
    if (alignment != 37) {
      return false;
    }
    loadResource("/tt.ss", 3);
    runScript();
    alignment = 38;

    return true;
  }

  private boolean checkStage38()
  {
    if (alignment != 38) {
      return false;
    }
    loadResource("/tt.ss", 4);
    runScript();
    alignment = 39;

    return true;
  }

  private boolean checkStage39()
  {
    if (alignment != 39) {
      return false;
    }
    loadResource("/tt.ss", 5);
    runScript();

    int choice = pickOpponent(9, true);

    // A result of -1 in the first battle stops the stage; any other result, a 2 included, goes on
    // to the second battle.
    if (choice == -1) {
      return false;
    }
    loadResource("/tt.ss", 6);
    runScript();
    Npc.followEnabled = false;

    choice = pickOpponent(10, true);

    if (choice == 2) {
      tryRevive();
      return false;
    }if (choice == -1) {
      return false;
    }
    if (choice == 1) {
      loadResource("/tt.ss", 7);
      runScript();

      // Ends at 50, which both the ks and xm routes start from.
      alignment = 46;
      alignment = 50;
    }

    return true;
  }

  private boolean checkStage50Ks()
  {
    if (alignment != 50) {
      return false;
    }
    loadResource("/ks.ss", 0);
    runScript();

    alignment = 151;

    dirtyFlags[12] = true;

    return true;
  }

  private boolean checkStage151()
  {
    if (alignment != 151) {
      return false;
    }
    loadResource("/ks.ss", 1);
    runScript();

    int choice = pickOpponent(11, true);

    if (choice == 2) {
      tryRevive();
      return false;
    }if (choice == -1) {
      return false;
    }
    if (choice == 1)
    {
      // In this stage, a 1 from the first battle leads straight into a second battle; a 2 or -1
      // there returns false.
      promptChoice(3, "巴比隆：你以为你打碎了巨神兵就打败了我么？太天真了，出现吧，最强的妖怪，巨神兵的核心，吞噬之影。");

      choice = pickOpponent(12, true);

      if (choice == 2) {
        tryRevive();
        return false;
      }if (choice == 1)
      {
        loadResource("/ks.ss", 2);
        runScript();

        alignment = 160;
      }
      else if (choice == -1) {
        return false;
      }
    }
    return true;
  }

  private boolean checkStage50Xm()
  {
    if (alignment != 50) {
      return false;
    }
    loadResource("/xm.ss", 0);
    runScript();

    alignment = 251;

    dirtyFlags[11] = true;

    return true;
  }

  private boolean checkStage251()
  {
    if (alignment != 251) {
      return false;
    }
    loadResource("/xm.ss", 1);
    runScript();

    int choice = pickOpponent(11, true);

    if (choice == 2) {
      tryRevive();
      return false;
    }if (choice == -1) {
      return false;
    }
    if (choice == 1)
    {
      promptChoice(3, "巴比隆：你以为你打碎了巨神兵就打败了我么？太天真了，出现吧，最强的妖怪，巨神兵的核心，吞噬之影。");

      choice = pickOpponent(12, true);

      if (choice == 2) {
        tryRevive();
        return false;
      }if (choice == 1)
      {
        promptChoice(0, "瑞亚：米卓，我们回去吧。");
        alignment = 260;
      }
      else if (choice == -1) {
        return false;
      }
    }
    return true;
  }

  private boolean rollEvent7()
  {
    if (alignment != 7) {
      return false;
    }
    int roll = Engine.random(0, 100);

    // The item is counted only on map 7 and with a 45% chance, but the method returns true at this
    // alignment whether or not it was found; 15 items move the alignment to 10.
    if ((mapId == 7) && (roll < 45)) {
      this.itemCounts[32] = (short)(this.itemCounts[32] + 1);
      reportFound(32);
      if (itemCounts[32] >= 15) {
        alignment = 10;
      }
    }
    return true;
  }

  private boolean rollEvent21()
  {
    if (alignment != 21) {
      return false;
    }
    int roll = Engine.random(0, 100);

    if ((mapId == 12) && (roll < 45)) {
      this.itemCounts[33] = (short)(this.itemCounts[33] + 1);
      reportFound(33);
    }
    return true;
  }

  private void releaseBattleResources()
  {
    overlayImage = null;
    iconImage = null;
    panelImage = null;
    cursorImage = null;
    arrowImage = null;
    shadowImage = null;
    if (attackSequence != null) {
      attackSequence.release();
    }
    if (currentMenu != null) {
      currentMenu.release();
    }
    currentMenu = null;
    attackSequence = null;
    // Images are set to null and sprites released before resetCaches runs, so nothing drawn after
    // this can use the freed battle assets.
    resetCaches();
  }

  static
  {
    dialog = null;
    menu = null;
    statusMenu = null;
    backup = null;
    frameImage = null;
    arrowSprite = null;
    buyDialog = null;
    player = null;
    background = null;
    items = null;
    backdrop = null;
    attackSequence = null;
    // The party always has 3 slots and storage has 20; the capture code relies on these sizes.
    party = new Monster[3];
    storage = new Monster[20];
    activeIndex = 0;
  }
}
