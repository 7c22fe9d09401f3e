package com.renrelix.sospded2yyy;

import app.context.AppMain;
import app.game.ui.Graphics;
import app.game.ui.Image;
import java.io.DataInputStream;
import java.io.IOException;

public class BattleScreen implements Runnable {

  public static Engine buffer;
  public static Dialog dialog = null;
  public static Menu menu = null;
  public static Menu subMenu = null;
  public static Menu listMenu = null;
  public static Player player = null;
  public static Image spriteImage = null;
  public static Item[] items = null;
  public static Image panelImage = null;
  public static Sprite attackSequence = null;
  public static int gold = 0;
  public static Monster[] party = new Monster[3];
  public static Monster[] storage = new Monster[20];
  public static int activeIndex = 0;
  public static int alignment;
  public static short screenWidth;
  public static short screenHeight;
  public static short maxX;
  public static short buttonY;
  public static byte[] colorBytes;
  public static final int[] intTable;
  public static Image backgroundTop;
  public static Image backgroundBottom;
  public static Image buttonImage;
  public static Image bannerImage;
  public static int shakeOffset;
  public static int activeLevel;
  public static int coins;

  /**
   * Runs the loaded script once from start to finish, then drops it. A type 0 command tests
   * alignment against intArg, using byteArg to pick the comparison: 0 <, 1 <=, 2 ==, 3 >=, 4 >, 5
   * !=. Any other byteArg leaves matches false, so the block is skipped.
   */
  private void runScript() {
    if (items == null || items.length == 0) {
      return;
    }

    for (int i = 0; i < items.length; ++i) {
      Item command = items[i];
      boolean matches;

      switch (command.type) {
        case 0 -> {
          matches = false;
          switch (command.byteArg) {
            case 0 -> {
              if (alignment < command.intArg) {
                matches = true;
              }
            }
            case 1 -> {
              if (alignment <= command.intArg) {
                matches = true;
              }
            }
            case 2 -> {
              if (alignment == command.intArg) {
                matches = true;
              }
            }
            case 3 -> {
              if (alignment >= command.intArg) {
                matches = true;
              }
            }
            case 4 -> {
              if (alignment > command.intArg) {
                matches = true;
              }
            }
            case 5 -> {
              if (alignment != command.intArg) {
                matches = true;
              }
            }
          }

          // On a failed test, i moves forward to the first type 1 command after the test, and the
          // loop's ++i then steps past it. The skip stops at the first type 1 it finds, so blocks
          // cannot be nested.
          if (!matches) {
            // Condition failed: skip ahead to the block's end command
            while (items[i].type != 1) {
              ++i;
            }
          }
        }
        // Type 1 is only an end-of-block marker. When a test passes, the commands inside the block
        // run and this marker does nothing.
        case 1 -> {
        }
        // Setting i to the length ends the loop, so type 2 stops the script early. The cleanup
        // below still runs.
        case 2 -> i = items.length;
        case 3 -> alignment = command.intArg;
        case 4 -> this.redraw();
        case 5 -> this.runIntro(false);
        case 6 -> this.runIntro(true);
        case 7 -> {
          player.animIndex = command.byteArg;
          player.animFrame = command.byteArg2;
        }
        // intArg packs four byte arguments, highest byte first. For example, 0x0A0B0C0D gives 10,
        // 11, 12 and 13. byteArg is masked to 0..255 before it is used as an id.
        case 8 -> Npc.spawn(command.byteArg & 255, (byte) (command.intArg >>> 24 & 255),
            (byte) (command.intArg >>> 16 & 255),
            (byte) (command.intArg >>> 8 & 255),
            (byte) (command.intArg & 255),
            false);
        case 9 -> this.setCell(Npc.npcs[Npc.findById(command.byteArg & 255)],
            (byte) (command.intArg >>> 24 & 255),
            (byte) (command.intArg >>> 16 & 255),
            (byte) (command.intArg >>> 8 & 255),
            (byte) (command.intArg & 255));
        case 10 -> {
          // Here the id is in intArg and the first argument is in byteArg, the reverse of type 9.
          // This matches the read order in readCommand.
          Npc npc = Npc.npcs[Npc.findById(command.intArg)];
          this.setKeyState(command.byteArg, npc);
        }
        case 11 -> this.setState(command.byteArg);
        case 12 -> this.promptChoice(command.byteArg, command.text);
        case 13 -> this.promptChoice(-1, command.text);
        case 14 -> {
          this.addEnergy(command.intArg, true);
          this.refreshStatus();
        }
        case 15 -> this.addCounter(command.intArg, command.byteArg, false);
        case 16 -> {
          Engine.canvas.setColor(command.intArg);
          Engine.canvas.fillRect(0, 0, screenWidth, screenHeight);
        }
        case 17 -> Npc.npcs[Npc.findById(command.intArg)].deactivate(false);
      }
    }

    // Each entry is cleared and the array reference is dropped, so the script runs only once. A
    // later call returns at once until new items are loaded.
    for (int i = 0; i < items.length; ++i) {
      items[i] = null;
    }

    items = null;
    System.gc();
  }

  /**
   * Adds amount to gold, then clamps the result. The cap is 999999 when capped is true, otherwise
   * Integer.MAX_VALUE, and the floor is 0. Returns 1 when clamped to the cap, -1 when clamped to
   * 0, and 0 otherwise. Example: gold 999990 plus 20, capped, gives 999999 and returns 1.
   */
  private int addEnergy(int amount, boolean capped) {
    int limit = capped ? 999999 : Integer.MAX_VALUE;
    int result;
    if (gold + amount > limit) {
      gold = limit;
      result = 1;
    } else {
      gold += amount;
      if (gold < 0) {
        gold = 0;
        result = -1;
      } else {
        result = 0;
      }
    }

    return result;
  }

  /**
   * Reads one command: first a type byte, then only the arguments that type uses. Types that take
   * no arguments (1, 2, 4, 5, 6) consume just the type byte. The reads for each type must stay in
   * step with the cases in runScript.
   */
  private Item readCommand(DataInputStream stream) throws IOException {
    // read() returns -1 at end of stream. That gives a command of type -1 with no arguments, which
    // runScript ignores.
    Item command = new Item(stream.read());
    switch (command.type) {
      case 0 -> {
        command.byteArg = stream.readByte();
        command.intArg = stream.readInt();
      }
      case 3 -> command.intArg = stream.readInt();
      case 7 -> {
        command.byteArg = stream.readByte();
        command.byteArg2 = stream.readByte();
      }
      case 8, 9 -> {
        command.byteArg = stream.readByte();
        command.intArg = stream.readInt();
      }
      // Types 10 and 15 read an unsigned id byte first, then a signed byte. Types 8 and 9 read the
      // signed byte first, then a four-byte int.
      case 10 -> {
        command.intArg = stream.readUnsignedByte();
        command.byteArg = stream.readByte();
      }
      case 11 -> command.byteArg = stream.readByte();
      case 12 -> {
        command.byteArg = stream.readByte();
        // Text is stored as an unsigned 16-bit character count followed by that many UTF-16 chars,
        // so it can hold at most 65535 characters.
        int length = stream.readUnsignedShort();
        char[] chars = new char[length];

        for (int i = 0; i < length; ++i) {
          chars[i] = stream.readChar();
        }

        command.text = new String(chars);
      }
      case 13 -> {
        int length = stream.readUnsignedShort();
        char[] chars = new char[length];

        for (int i = 0; i < length; ++i) {
          chars[i] = stream.readChar();
        }

        command.text = new String(chars);
      }
      case 14 -> command.intArg = stream.readInt();
      case 15 -> {
        command.intArg = stream.readUnsignedByte();
        command.byteArg = stream.readByte();
      }
      case 16 ->         // Fill screen
          command.intArg = stream.readInt();
      case 17 -> command.intArg = stream.readInt();
    }

    return command;
  }

  /**
   * Both sides of the skill are symmetric; enemyAttacks picks the side. The status effect and
   * hasActed go to whoever uses the skill. Five lead-in frames move shakeOffset by 5 per frame.
   */
  private String playSkill10Animation(Monster enemy, boolean enemyAttacks) {
    Monster ally = party[activeIndex];
    if (!enemyAttacks) {
      party[activeIndex].addStatusEffect(4, 4, 2);
      party[activeIndex].hasActed = true;
    } else {
      enemy.hasActed = true;
      enemy.addStatusEffect(4, 4, 2);
    }

    Sprite sprite = new Sprite("skill10", "skill13");
    sprite.addAnimation(1, true);
    if (!enemyAttacks) {
      sprite.addAnimation(-1, true);
    }

    int step = enemyAttacks ? -5 : 5;

    int frame;
    for (frame = 0; frame < 5; ++frame) {
      Engine.beginFrame();
      this.applyDamage(enemy);
      this.drawCombatFrame(enemy, 68, 120, 176, 120);
      buffer.present();
      shakeOffset += step;
      Engine.endFrame();
    }

    for (frame = 0; frame < 39; ++frame) {
      Engine.beginFrame();
      buffer.clear(0);
      this.applyDamage(enemy);
      this.drawCombatFrame(enemy, 68, 120, 176, 120);
      Effect.render(Engine.canvas);
      sprite.draw(Engine.canvas, screenWidth >> 1, 155);
      // On frames 1, 3, 5, 11 and 13, buffer.shift(0, dy) is called in place of present, moving
      // the frame vertically by 1 or 2 pixels.
      if (frame == 1) {
        buffer.shift(0, -1);
      } else if (frame == 3) {
        buffer.shift(0, -1);
      } else if (frame == 5) {
        buffer.shift(0, -1);
      } else if (frame == 11) {
        buffer.shift(0, -2);
      } else if (frame == 13) {
        buffer.shift(0, -2);
      } else {
        buffer.present();
      }

      sprite.update();
      Engine.endFrame();
    }

    this.playMoveAnimation(ally, enemy);
    sprite.dispose();
    settle();
    return "";
  }

  /**
   * Frame phases: 5 frames move shakeOffset by step, 13 frames play the sprite, and 10 frames move
   * shakeOffset back by step. A final counter runs from 14 to 21 so the hit falls on frame 16.
   */
  private String playSkill7Animation(Monster enemy, boolean enemyAttacks, int damage) {
    Monster ally = party[activeIndex];
    Sprite sprite = new Sprite("skill7");
    sprite.addAnimation(1, true);
    if (!enemyAttacks) {
      sprite.addAnimation(-1, true);
    }

    int step = enemyAttacks ? -5 : 5;

    int frame;
    for (frame = 0; frame < 5; ++frame) {
      Engine.beginFrame();
      this.applyDamage(enemy);
      this.drawCombatFrame(enemy, 68, 120, 176, 120);
      buffer.present();
      shakeOffset += step;
      Engine.endFrame();
    }

    for (frame = 0; frame < 13; ++frame) {
      Engine.beginFrame();
      this.applyDamage(enemy);
      this.drawCombatFrame(enemy, 68, 120, 176, 120);
      sprite.draw(Engine.canvas, screenWidth >> 1, 155);
      buffer.present();
      sprite.update();
      Engine.endFrame();
    }

    for (frame = 0; frame < 10; ++frame) {
      Engine.beginFrame();
      this.applyDamage(enemy);
      this.drawCombatFrame(enemy, 68, 120, 176, 120);
      sprite.draw(Engine.canvas, screenWidth >> 1, 155);
      buffer.present();
      shakeOffset -= step;
      Engine.endFrame();
    }

    for (frame = 14; frame < 22; ++frame) {
      Engine.beginFrame();
      buffer.clear(0);
      this.applyDamage(enemy);
      this.drawCombatFrame(enemy, 68, 120, 176, 120);
      Effect.render(Engine.canvas);
      sprite.draw(Engine.canvas, screenWidth >> 1, 155);
      // Damage is applied once, at frame 16. The popup appears at x 43 on the ally side or x 201
      // on the enemy side and drifts outward.
      if ((frame == 16) & enemyAttacks) {
        ally.currentHp -= damage;
        this.clearDamage(enemy);
        Effect.spawn(-damage, 43, 120, -3, -3, 11);
      } else if (frame == 16 && !enemyAttacks) {
        enemy.currentHp -= damage;
        this.clearDamage(enemy);
        Effect.spawn(-damage, 201, 120, 3, -3, 11);
      }

      if (frame == 16) {
        buffer.shift(0, 2);
      } else if (frame == 17) {
        buffer.shift(0, -1);
      } else if (frame == 18) {
        buffer.shift(0, 1);
      } else {
        buffer.present();
      }

      sprite.update();
      Engine.endFrame();
    }

    this.playMoveAnimation(ally, enemy);
    sprite.dispose();
    settle();
    return "";
  }

  /**
   * The attacker makes a clipped dash, then a small hop, then lands two hits. When flash is true,
   * the screen flashes red.
   */
  private String playRowAnimation(Monster enemy, boolean enemyAttacks, int damage, boolean flash) {
    int leftOffset = 0;
    int leftRise = 0;
    int rightOffset = 0;
    int rightRise = 0;
    Monster ally = party[activeIndex];
    attackSequence.addAnimation(2, true);
    if (!enemyAttacks) {
      attackSequence.addAnimation(-2, true);
    }

    for (int frame = 0; frame < 10; ++frame) {
      Engine.beginFrame();
      buffer.clear(0);
      this.applyDamage(enemy);
      if (enemyAttacks) {
        this.drawPortraitPanel(enemy, 68, 120, true);
      } else {
        this.drawPortraitPanel(enemy, 176, 120, false);
      }

      // Clip the moving attacker to the half of the screen it is currently crossing
      if ((frame < 5 && !enemyAttacks) || (frame >= 5 && enemyAttacks)) {
        Engine.canvas.setClip(0, 100, (screenWidth >> 1) - 1, 100);
      } else if ((frame < 5 && enemyAttacks) || (frame >= 5 && !enemyAttacks)) {
        Engine.canvas.setClip((screenWidth >> 1) + 1, 100, (screenWidth >> 1) - 1, 100);
      }

      if (!enemyAttacks) {
        this.drawPortraitPanel(enemy, leftOffset + 68, 120, true);
      } else {
        this.drawPortraitPanel(enemy, rightOffset + 176, 120, false);
      }

      Engine.canvas.setClip(0, 0, screenWidth, screenHeight);
      buffer.present();
      if (frame < 4) {
        if (enemyAttacks) {
          rightOffset -= 20;
        } else {
          leftOffset += 20;
        }
      } else {
        if (frame == 4) {
          if (enemyAttacks) {
            rightOffset += 60;
          } else {
            leftOffset -= 60;
          }
        }

        if (enemyAttacks) {
          rightOffset -= 10;
        } else {
          leftOffset += 10;
        }
      }

      Engine.endFrame();
    }

    for (int frame = 0; frame < 4; ++frame) {
      Engine.beginFrame();
      buffer.clear(0);
      this.applyDamage(enemy);
      this.drawCombatFrame(enemy, leftOffset + 68, leftRise + 120, rightOffset + 176, rightRise + 120);
      buffer.present();
      if (enemyAttacks && frame == 0) {
        rightOffset -= 2;
      } else if (enemyAttacks && frame == 1) {
        rightOffset += 2;
        rightRise -= 2;
      } else if (enemyAttacks && frame == 3) {
        rightOffset += 2;
        rightRise += 2;
      } else if (!enemyAttacks && frame == 0) {
        leftOffset -= 2;
      } else if (!enemyAttacks && frame == 1) {
        leftRise -= 2;
        leftOffset -= 2;
      } else if (!enemyAttacks && frame == 3) {
        leftRise += 2;
        leftOffset -= 2;
      }

      Engine.endFrame();
    }

    for (int frame = 0; frame < 6; ++frame) {
      Engine.beginFrame();
      buffer.clear(0);
      this.applyDamage(enemy);
      // Frames 1 and 3 clear the screen to 0xFF0000 red before the status bars are drawn.
      if ((frame == 1 || frame == 3) & flash) {
        buffer.clear(16711680);
        this.drawStatusBars(enemy, 0);
      }

      this.drawCombatFrame(enemy, leftOffset + 68, leftRise + 120, rightOffset + 176, rightRise + 120);
      Effect.render(Engine.canvas);
      if (frame == 1 && enemyAttacks) {
        // The damage is split into two hits of damage / 2 + 1, on frames 1 and 2. For example,
        // damage 10 gives two hits of 6, 12 in total. Each hit also knocks the target's offset
        // back.
        ally.currentHp -= damage / 2 + 1;
        this.clearDamage(enemy);
        Effect.spawn(-(damage / 2 + 1), 43, 120, -3, -2, 9);
        leftOffset = -1;
      } else if (frame == 1 && !enemyAttacks) {
        enemy.currentHp -= damage / 2 + 1;
        this.clearDamage(enemy);
        Effect.spawn(-(damage / 2 + 1), 201, 120, 3, -2, 9);
        rightOffset = 1;
      } else if (frame == 2 && enemyAttacks) {
        ally.currentHp -= damage / 2 + 1;
        this.clearDamage(enemy);
        Effect.spawn(-(damage / 2 + 1), 43, 110, -3, -2, 9);
        leftOffset = -3;
      } else if (frame == 2 && !enemyAttacks) {
        enemy.currentHp -= damage / 2 + 1;
        this.clearDamage(enemy);
        Effect.spawn(-(damage / 2 + 1), 201, 110, 3, -2, 9);
        rightOffset = 3;
      }

      if (frame < 5) {
        attackSequence.draw(Engine.canvas, screenWidth >> 1, 145);
      }

      buffer.present();
      if (enemyAttacks) {
        rightOffset -= 15;
      } else {
        leftOffset += 15;
      }

      attackSequence.update();
      Engine.endFrame();
    }

    this.playMoveAnimation(ally, enemy);
    return "";
  }

  /**
   * colorBytes needs at least 4 entries. Each argument keeps only its low 8 bits.
   */
  public static final void setColorBytes(int first, int second, int third, int fourth) {
    colorBytes[0] = (byte) first;
    colorBytes[1] = (byte) second;
    colorBytes[2] = (byte) third;
    colorBytes[3] = (byte) fourth;
  }

  /**
   * buttonImage is a strip of icons, each 7 pixels wide. For example, index 2 draws the strip at x
   * - 14 so that only the third icon shows through the clip. The clip is left set, so the caller
   * must reset it.
   */
  private void drawIcon(Graphics graphics, int x, int y, int index) {
    graphics.setClip(x, y, 7, 10);
    graphics.drawImage(buttonImage, x - index * 7, y, 0);
  }

  /**
   * Does nothing unless alignment > -90. maxHp and magic must be non-zero on both monsters,
   * because they are used as divisors. Bar width is value * 74 / max; for example, 50 of 100 HP
   * gives a 37-pixel bar.
   */
  private void drawStatusBars(Monster enemy, int unused) {
    Engine.canvas.drawImage(backgroundBottom, 0, 0, 0);
    Engine.canvas.drawImage(backgroundTop, 0, 240, 0);
    if (alignment > -90) {
      activeLevel = party[activeIndex].colorVariant;
      coins = enemy.colorVariant;
      this.drawNumber(Engine.canvas, 23, 5, party[activeIndex].attack);
      this.drawNumber(Engine.canvas, 82, 5, party[activeIndex].defense);
      this.drawNumber(Engine.canvas, 23, 21, party[activeIndex].level);
      this.drawNumber(Engine.canvas, 142, 5, enemy.attack);
      this.drawNumber(Engine.canvas, 201, 5, enemy.defense);
      this.drawNumber(Engine.canvas, 142, 21, enemy.level);
      this.drawCounter(Engine.canvas, 47, 253, party[activeIndex].currentHp,
          party[activeIndex].maxHp);
      this.drawCounter(Engine.canvas, 47, 288, party[activeIndex].magicSnapshot,
          party[activeIndex].magic);
      // Enemy HP and magic are clamped to their maximums before the numbers and bars are drawn, so
      // the enemy bars stay within 74 pixels.
      if (enemy.currentHp > enemy.maxHp) {
        enemy.currentHp = enemy.maxHp;
      }

      if (enemy.magicSnapshot > enemy.magic) {
        enemy.magicSnapshot = enemy.magic;
      }

      this.drawCounter(Engine.canvas, 151, 253, enemy.currentHp, enemy.maxHp);
      this.drawCounter(Engine.canvas, 151, 288, enemy.magicSnapshot, enemy.magic);
      int allyHpWidth = party[activeIndex].currentHp * 74 / party[activeIndex].maxHp;
      int allyMpWidth =
          party[activeIndex].magicSnapshot * 74 / party[activeIndex].magic;
      int enemyHpWidth = enemy.currentHp * 74 / enemy.maxHp;
      int enemyMpWidth = enemy.magicSnapshot * 74 / enemy.magic;
      Engine.canvas.setColor(15101767);
      Engine.canvas.fillRect(41, 265, allyHpWidth, 1);
      Engine.canvas.fillRect(144, 265, enemyHpWidth, 1);
      Engine.canvas.setColor(16429167);
      Engine.canvas.fillRect(41, 266, allyHpWidth, 1);
      Engine.canvas.fillRect(144, 266, enemyHpWidth, 1);
      Engine.canvas.setColor(16014596);
      Engine.canvas.fillRect(41, 267, allyHpWidth, 2);
      Engine.canvas.fillRect(144, 267, enemyHpWidth, 2);
      Engine.canvas.setColor(15277317);
      Engine.canvas.fillRect(41, 269, allyHpWidth, 1);
      Engine.canvas.fillRect(144, 269, enemyHpWidth, 1);
      Engine.canvas.setColor(1355007);
      Engine.canvas.fillRect(41, 300, allyMpWidth, 1);
      Engine.canvas.fillRect(144, 300, enemyMpWidth, 1);
      Engine.canvas.setColor(6408447);
      Engine.canvas.fillRect(41, 301, allyMpWidth, 1);
      Engine.canvas.fillRect(144, 301, enemyMpWidth, 1);
      Engine.canvas.setColor(952479);
      Engine.canvas.fillRect(41, 302, allyMpWidth, 2);
      Engine.canvas.fillRect(144, 302, enemyMpWidth, 2);
      Engine.canvas.setColor(24476);
      Engine.canvas.fillRect(41, 304, allyMpWidth, 1);
      Engine.canvas.fillRect(144, 304, enemyMpWidth, 1);
      // The element value picks a 10-pixel-high row of bannerImage, shown through a 30 by 10 clip.
      // The clip is reset to the full screen afterwards.
      Engine.canvas.setClip(82, 19, 30, 10);
      Engine.canvas.drawImage(bannerImage, 85, 19 - party[activeIndex].element * 10, 0);
      Engine.canvas.setClip(201, 19, 30, 10);
      Engine.canvas.drawImage(bannerImage, 204, 19 - enemy.element * 10, 0);
      Engine.canvas.setClip(0, 0, screenWidth, screenHeight);
    }
  }

  /**
   * For .ss files, index selects a 2-byte entry in a table of unsigned shorts. The stream skips
   * index * 2 bytes, reads that entry, then skips that many more bytes. For example, index 3 skips
   * 6 bytes, reads the length, then skips length bytes. Any exception is swallowed.
   */
  private void loadResource(String name, int index) {
    try {
      DataInputStream stream = new DataInputStream(AppMain.openResource(this.getClass(), name));
      if (name.endsWith(".ss")) {
        // .ss files hold several sections; skip to the requested one
        stream.skip(index << 1);
        int length = stream.readUnsignedShort();
        stream.skip(length);
      }

      this.loadParty(stream);
      stream.close();
    } catch (Exception ignored) {
    }

  }

  /**
   * Returns whether the monster was kept. It goes into the first empty party slot if there is one.
   * Otherwise the player picks a party member to move to storage; picking the new monster, or
   * cancelling (-1, mapped to 3), sends the new monster to storage.
   */
  private boolean storeMonster(Monster monster) {
    boolean stored = false;

    for (int slot = 0; slot < 3; ++slot) {
      if (party[slot] == null) {
        party[slot] = monster;
        stored = true;
        break;
      }
    }

    if (!stored) {
      int count = 0;

      for (int index = 0; index < 3; ++index) {
        if (party[index] != null) {
          ++count;
        }
      }

      this.promptChoice(-1, "你携带的怪物满了，将哪个怪物放回仓库？");
      menu.setCount(1 + count);
      int entry = 0;

      for (int index = 0; index < 3; ++index) {
        if (party[index] != null) {
          menu.addEntry(entry, party[index].name, index);
          ++entry;
        }
      }

      // The new monster is given menu value 4, and choice < 3 is treated as a party index. This
      // assumes selectMenuOption returns the menu value of the chosen entry.
      menu.addEntry(entry, monster.name, 4);
      int choice = dialog.selectMenuOption(menu);
      if (choice == -1) {
        choice = 3;
      }

      if (choice >= 0) {
        int freeSlot;
        for (freeSlot = 0; freeSlot < 20; ++freeSlot) {
          if (storage[freeSlot] == null) {
            stored = true;
            break;
          }
        }

        if (freeSlot < 20) {
          if (choice < 3) {
            storage[freeSlot] = party[choice];
            party[choice] = monster;
          } else {
            storage[freeSlot] = monster;
          }

          return stored;
        }

        // The storage is full, so the same menu is shown again. Choosing a party member releases
        // that member and puts the new monster in its slot. Any other choice releases the new
        // monster.
        this.promptChoice(-1, "仓库满了，要丢掉哪只怪物？");
        choice = dialog.selectMenuOption(menu);
        if (choice >= 0 && choice < 3) {
          party[choice].releaseResources();
          party[choice] = monster;
          stored = true;
        } else {
          monster.releaseResources();
        }
      }
    }

    return stored;
  }

  /**
   * Blocks until a yes or no press is seen, polling and yielding between checks. The music flag
   * chooses which question is shown.
   */
  private boolean askYesNo(boolean music) {
    buffer.clear(0);
    Engine.canvas.setColor(16777215);
    Engine.canvas.drawString(music ? "是否开启音乐？" : "是否退出游戏？", screenWidth >> 1, screenHeight >> 1,
        17);
    int fontHeight = Engine.canvas.getFont().getHeight();
    Engine.canvas.drawString("是", 0, buttonY - fontHeight, 0);
    Engine.canvas.drawString("否", maxX, buttonY - fontHeight, 24);

    Engine.pollInput();

    buffer.present();

    while (true) {
      Engine.pollInput();
      if (Engine.wasYesPressed()) {
        return true;
      }

      if (Engine.wasNoPressed()) {
        return false;
      }

      Thread.yield();
    }
  }

  /**
   * This has the same phase layout as playSkill7Animation, but the sprite phase is 17 frames and
   * the final counter runs from 18 to 24. Damage lands once, at frame 20, and frames 20 to 22
   * shift the image vertically.
   */
  private String drawAttackFrame(Monster enemy, boolean enemyAttacks, int damage) {
    Monster ally = party[activeIndex];
    Sprite sprite = new Sprite("skill8", "skill7");
    sprite.addAnimation(1, true);
    if (!enemyAttacks) {
      sprite.addAnimation(-1, true);
    }

    int step = enemyAttacks ? -5 : 5;

    int frame;
    for (frame = 0; frame < 5; ++frame) {
      Engine.beginFrame();
      this.applyDamage(enemy);
      this.drawCombatFrame(enemy, 68, 120, 176, 120);
      buffer.present();
      shakeOffset += step;
      Engine.endFrame();
    }

    for (frame = 0; frame < 17; ++frame) {
      Engine.beginFrame();
      this.applyDamage(enemy);
      this.drawCombatFrame(enemy, 68, 120, 176, 120);
      sprite.draw(Engine.canvas, screenWidth >> 1, 155);
      buffer.present();
      sprite.update();
      Engine.endFrame();
    }

    for (frame = 0; frame < 10; ++frame) {
      Engine.beginFrame();
      this.applyDamage(enemy);
      this.drawCombatFrame(enemy, 68, 120, 176, 120);
      sprite.draw(Engine.canvas, screenWidth >> 1, 155);
      buffer.present();
      shakeOffset -= step;
      Engine.endFrame();
    }

    for (frame = 18; frame < 25; ++frame) {
      Engine.beginFrame();
      buffer.clear(0);
      this.applyDamage(enemy);
      this.drawCombatFrame(enemy, 68, 120, 176, 120);
      Effect.render(Engine.canvas);
      sprite.draw(Engine.canvas, screenWidth >> 1, 155);
      if ((frame == 20) & enemyAttacks) {
        ally.currentHp -= damage;
        this.clearDamage(enemy);
        Effect.spawn(-damage, 43, 120, -3, -3, 11);
      } else if (frame == 20 && !enemyAttacks) {
        enemy.currentHp -= damage;
        this.clearDamage(enemy);
        Effect.spawn(-damage, 201, 120, 3, -3, 11);
      }

      if (frame == 20) {
        buffer.shift(0, 2);
      } else if (frame == 21) {
        buffer.shift(0, -1);
      } else if (frame == 22) {
        buffer.shift(0, 1);
      } else {
        buffer.present();
      }

      sprite.update();
      Engine.endFrame();
    }

    this.playMoveAnimation(ally, enemy);
    sprite.dispose();
    settle();
    return "";
  }
}
