package com.renrelix.sospded2yyy;

import app.game.ui.Image;

public class BattleScreen implements Runnable {
    public static Engine buffer = null;
    public static MenuRenderer dialog = null;
    public static Menu menu = null;
    public static Menu actionPanel = null;
    public static Menu menuSprite = null;
    public static Menu activeScene = null;
    public static Menu canvas = null;
    public static Menu backup = null;
    public static Menu buttonSprite = null;
    public static Menu frameImage = null;
    public static Menu arrowSprite = null;
    public static Menu buyDialog = null;
    public static AudioPlayer player = null;
    public static Image background = null;
    public static int bonus = 1;
    public static boolean paused = false;
    public static boolean finished = false;
    public static Item items[] = null;
    public static Image heroImage = null;
    public static Image backdrop = null;
    public static Sprite effectTimeline = null;
    public static int gold = 0;
    public static Monster party[] = new Monster[3];
    public static Monster storage[] = new Monster[20];
    public static short itemCounts[];
    public static boolean dirtyFlags[];
    public static short screenWidth;
    public static int quitFlag = 0;
    public static int mapId = 0;
    public static int cursorY = 0;
    public static int frameTime = 0;
    public static Image coverImageBackup = null;
    public static final String labels[];
    public static int attackBonuses[];
    public static int defenseBonuses[];
    public static int hpBarWidth[];
    public static int counters[];
    public static int barX[];
    public static int currentIndex = 0;
    private static int curseTurns = 0;
    public static byte cacheBytes4[];
    public static byte cacheBytes5[];
    public static final int cellHeights[];
    public static final int rowOffsets[];
    static boolean choosingStorage = false;
    static boolean darkMode = false;
    public static final String itemNames[];
    boolean dirty = false;

    public final void showShop() {
        // Holds up to 45 item ids in display order; the unused slots stay -1 so the drawing loop
        // can skip them.
        int visible[] = new int[45];
        for (int i = 0; i < 45; i++) {
            visible[i] = -1;
        }
        // collect the owned items that have a price
        int vis = 0;
        for (int i = 0; i < 45; i++) {
            if (itemCounts[i] > 0 && getExpValue(i) > 0) {
                visible[vis++] = i;
            }
        }

        // Index of the last listed item, which is where scrolling stops. It is -1 when nothing is
        // listed.
        int right = vis - 1;
        int delta = 0;
        int soff = 0;
        Engine.clearInput();
        while (!Engine.isBackPressed()) {
            Engine.nextFrame();
            Engine.clearInput();
            Engine.graphics.setColor(0x202741);
            Engine.graphics.fillRect(36, 43, 168, 186);
            Engine.graphics.setColor(0xdfddc8);
            Engine.graphics.fillRect(40, 67, 159, 134);
            Engine.graphics.setColor(0xffffff);
            Engine.graphics.drawString("名称", 44, 46, 0);
            Engine.graphics.drawString("价格", 120, 46, 0);
            Engine.graphics.drawString("拥有", 161, 46, 0);
            Engine.graphics.drawString(new StringBuffer().append("现金：").append(gold).toString(), 50, 207, 0);
            effectTimeline.setAnimation(8, true);
            effectTimeline.paint(Engine.graphics, screenWidth >> 1, 160);
            // Six rows are shown at once. Row i shows entry soff + i, with rows 22 pixels apart
            // starting at y 69.
            for (int i = 0; i < 6; i++) {
                int c = i + soff;
                int r = i * 22 + 69;
                if (visible[c] >= 0) {
                    if (i == delta) {
                        Engine.graphics.setColor(0x445173);
                        Engine.graphics.fillRect(44, r - 2, 152, 22);
                    }
                    Engine.graphics.setColor(0);
                    Engine.graphics.drawString(itemNames[visible[c]], 46, r, 0);
                    // The price column shows the value divided by 10 in integer division, so a
                    // value of 125 is shown as 12.
                    Engine.graphics.drawString(new StringBuffer().append("").append(getExpValue(visible[c]) / 10).toString(), 122, r, 0);
                    // The owned count is capped at 99 on screen so it fits the column. The stored
                    // count is left as it is.
                    Engine.graphics.drawString(new StringBuffer().append("").append(itemCounts[visible[c]] > 99 ? 99 : (int) itemCounts[visible[c]]).toString(), 166, r, 0);
                }
            }

            buffer.flush();
            // delta is the highlighted row (0 to 5) and soff is the scroll offset, so their sum
            // indexes into visible.
            int choice = soff + delta;
            if (Engine.isFirePressed()) {
                // When nothing is listed, choice is 0 and visible[0] is -1, so tradeItem is passed
                // -1.
                tradeItem(visible[choice], false, false);
                redraw();
                Engine.clearInput();
            }
            if (Engine.isUpPressed()) {
                if (delta > 0) {
                    delta--;
                } else if (soff > 0) {
                    soff--;
                }
            } else if (Engine.isDownPressed()) {
                // Down moves the highlight until row 5, then scrolls, and never moves past the
                // last listed item.
                if (choice < right && delta < 5) {
                    delta++;
                } else if (choice < right && delta >= 5) {
                    soff++;
                }
            }
            Engine.waitFrame();
        }
    }

    /**
     * Maps an item id to the check that decides whether it can be used. Id -1 (no selection), id
     * 18 and any unlisted id give false.
     */
    public final boolean canUseItem(int what) {
        if (what == -1) {
            return false;
        }
        if (what == 1) {

            return checkStage1();
        } else if (what == 21) {
            boolean stage1 = checkStage4() || checkStage6() || checkStage14() || checkStage38();
            return stage1 || checkStage50Ks();
        } else if (what == 23) {
            boolean stage1 = checkStage15() || checkStage21() || checkStage37();
            return stage1 || checkStage50Xm();
        } else if (what == 20) {
            return checkStage39();
        } else if (what == 18) {
            return false;
        } else if (what == 19) {
            return checkStage31();
        } else if (what == 17) {
            return checkStage11();
        }
        return false;
    }

    /**
     * Applies the item the player picks. It returns true only for ids 5 and 21, which also set
     * cursorY to -1. Every other path returns false, even after an item was used.
     */
    public final boolean useInventoryItem() {
        int i = chooseItem(true);
        // A negative id means nothing was chosen, so nothing happens.
        if (i < 0) {
        } else if (i < 4
                || i == 15 || i == 16
                || i == 17 || i == 18
                || i == 19 || i == 20
                || i == 22 || i == 23
                || i == 24 || i == 25
                || i == 30 || i == 31
                || i == 32 || i == 33
                || i == 38 || i == 39) {
            redraw();
            sysChoice(0, "瑞亚：这里无法使用这个物品！");
        } else if (i == 40) {
            redraw();
            sysChoice(0, "瑞亚：对谁使用呢？");
            int j = getScore();
            if (j >= 0) {
                // The count is lowered only when a target was chosen, so backing out of the party
                // menu costs nothing. The same holds for every targeted item below.
                party[j].speed += 50;
                itemCounts[i]--;
            }
        } else if (i == 6 || i == 7 || i == 8) {
            // Ids 6 to 8 heal 25, 50 or 75 percent of max HP. For example, with id 7 and maxHp
            // 200, j becomes 50 and then 100.
            int j = (i - 5) * 25;
            redraw();
            sysChoice(0, "瑞亚：对谁使用呢？");
            int k = getScore();
            if (k >= 0) {
                j = j * party[k].maxHp / 100;
                // The message is shown with the full amount before the heal is capped, so it can
                // report more HP than was actually restored.
                sysChoice(-1, new StringBuffer().append("R").append(party[k].name).append("N|生命增加").append(j).append("点。").toString());
                party[k].currentHp += j;
                if (party[k].currentHp > party[k].maxHp) {
                    party[k].currentHp = party[k].maxHp;
                }
                itemCounts[i]--;
            }
        } else if (i == 21) {
            // Unlike id 5, id 21 does not lower its own count.
            restoreState2();
            cursorY = -1;
            return true;
        } else if (i == 9 || i == 10 || i == 11) {
            // Ids 9 to 11 restore 10, 20 or 30 percent of magic into magicSnapshot, capped at
            // magic.
            int j = (i - 8) * 10;
            redraw();
            sysChoice(0, "瑞亚：对谁使用呢？");
            int k = getScore();
            if (k >= 0) {
                j = (j * party[k].magic) / 100;
                party[k].magicSnapshot += j;
                if (party[k].magicSnapshot > party[k].magic) {
                    party[k].magicSnapshot = party[k].magic;
                }
                itemCounts[i]--;
                sysChoice(-1, new StringBuffer().append("R").append(party[k].name).append("M|魔法增加").append(j).append("点。").toString());
            }
        } else if (i == 12 || i == 13 || i == 14) {
            // Ids 12 to 14 restore 20, 40 or 60 percent of both HP and magic. Each share is worked
            // out separately with integer division.
            int j = (i - 11) * 20;
            redraw();
            sysChoice(0, "瑞亚：对谁使用呢？");
            int k = getScore();
            if (k >= 0) {
                int l = (j * party[k].maxHp) / 100;
                party[k].currentHp += l;
                if (party[k].currentHp > party[k].maxHp) {
                    party[k].currentHp = party[k].maxHp;
                }
                int m = (j * party[k].magic) / 100;
                party[k].magicSnapshot += m;
                if (party[k].magicSnapshot > party[k].magic) {
                    party[k].magicSnapshot = party[k].magic;
                }
                itemCounts[i]--;
                sysChoice(-1, new StringBuffer().append("R").append(party[k].name).append("N|生命增加").append(l).append("点，魔法增加").append(m).append("点。").toString());
            }
        } else if (i == 34 || i == 35 || i == 36 || i == 37) {
            redraw();
            sysChoice(0, "瑞亚：对谁使用呢？");
            int j = getScore();
            if (j >= 0) {
                String s = "";
                if (i == 34) {
                    party[j].attack++;
                    s = "攻击力增加1点。";
                } else if (i == 35) {
                    party[j].defense++;
                    s = "防御力增加1点。";
                } else if (i == 36) {
                    party[j].magic++;
                    s = "魔法上限增加1点。";
                } else if (i == 37) {
                    party[j].maxHp++;
                    s = "生命上限增加1点。";
                }
                // clampStats follows the single-point stat raise, so any stat it clamps is bounded
                // even after an increase.
                party[j].clampStats();
                itemCounts[i]--;
                sysChoice(-1, new StringBuffer().append("R").append(party[j].name).append("N的").append(s).toString());
            }
        } else if (i == 4) {
            // Item 4 only works on maps 1 to 5. On map 0 or above 5 it is kept and a message is
            // shown.
            if (mapId == 0 || mapId > 5) {
                redraw();
                sysChoice(0, "瑞亚：在这里用？需要吗？不需要吗？需要吗……");
            } else {
                itemCounts[4]--;
                promptName(Npc.npcs[0]);
            }
        } else if (i == 5) {
            restoreState2();
            itemCounts[5]--;
            cursorY = -1;
            return true;
        } else if (i == 26 || i == 27) {
            if (i == 26) {
                // curseTurns is set to 50 for id 26 and to -5 for id 27. Using either item again
                // replaces the earlier value instead of adding to it.
                curseTurns = 50;
                sysChoice(-1, "你的遇敌机率大幅提高了。");
            } else {
                sysChoice(-1, "你的遇敌机率大幅降低了。");
                curseTurns = -5;
            }
            itemCounts[i]--;
        } else if (i == 28 || i == 29) {
            redraw();
            sysChoice(0, "瑞亚：对谁使用呢？");
            int j = getScore();
            if (j >= 0) {
                if (i == 28) {
                    party[j].happiness += 10;
                    party[j].speed++;
                } else {
                    // The larger happiness item sets happiness straight to 100. The smaller one
                    // adds 10, which the check below caps at 100.
                    party[j].happiness = 100;
                    party[j].speed += 8;
                }
                if (party[j].happiness > 100) {
                    party[j].happiness = 100;
                }
                itemCounts[i]--;
                sysChoice(-1, new StringBuffer().append("你的R").append(party[j].name).append("N看起来很高兴。").toString());
            }
        }
        return false;
    }

    /**
     * Lets the player pick a party member.
     *
     * @return the party slot chosen, or -1 when the party is empty
     */
    public final int getScore() {
        // Counts the filled party slots, because slots can be null with gaps between them. The
        // menu then lists only the filled slots, each tagged with its real slot index, so the
        // value returned is that slot index and not the menu position.
        int score = 0;
        for (int j = 0; j < party.length; j++) {
            if (party[j] != null) {
                score++;
            }
        }
        menu.setItemCount(score);
        if (score <= 0) {
            sysChoice(-1, "你没有任何怪物。");
            return -1;
        }
        int k = 0;
        for (int t = 0; t < party.length; t++) {
            if (party[t] != null) {
                menu.setItem(k, party[t].name, t);
                k++;
            }
        }

        // darkMode is on only while this menu is open.
        darkMode = true;
        int selectedScore = dialog.selectMenuOption(menu);
        darkMode = false;
        return selectedScore;
    }

    /**
     * Lets the player pick a monster from storage.
     *
     * @return the storage slot chosen, or -1 when storage is empty
     */
    public final int getLevel() {
        // Same as getScore but for storage. Here the menu size is set only after the empty check,
        // so an empty storage leaves the menu untouched.
        int score = 0;
        for (int r = 0; r < storage.length; r++) {
            if (storage[r] != null) {
                score++;
            }
        }
        if (score <= 0) {
            sysChoice(-1, "仓库内没有怪物！");
            return -1;
        }
        menu.setItemCount(score);
        int k = 0;
        for (int r = 0; r < storage.length; r++) {
            if (storage[r] != null) {
                menu.setItem(k, storage[r].name, r);
                k++;
            }
        }

        // choosingStorage is true only while the storage menu is open.
        choosingStorage = true;
        int selectedLevel = dialog.selectMenuOption(menu);
        choosingStorage = false;
        return selectedLevel;
    }

    public final void advanceTurn() {
        runIntro(false);
    }

    public final void clearRollState() {
        rollEvent7();
        rollEvent21();
    }

    @Override
    public final void run() {
        showSplashLogo();

        // The first yes or no question sets sound on (volume 100) or off (0). Background music
        // starts only when sound is on.
        int soundMode = askYesNo(true) ? 100 : 0;
        Engine.volume = (byte) soundMode;
        if (Engine.volume > 0) {
            Engine.playMusic(1, -1);
        }

        playStory();

        try {
            menuSprite = new Menu(129, 58, 84, 135, 0, 0, 0xdfddc8, 0, 0, false);
            menu = new Menu(69, 73, 102, 133, 0xe09252, 0, 0xdfddc6, 1, 0, true);
            actionPanel = new Menu(27, 125, 90, 70, 0xff0000, 0xffeda6, 0x212842, 1, 0, false);
            activeScene = new Menu(14, 107, 101, 79, 0xff0000, 0xffeda6, 0x212842, 1, 0, false);
            canvas = new Menu(133, 94, 80, 100, 0xff0000, 0x1f2640, 0xdfddc8, 1, 0, false);
            backup = new Menu(130, 74, 102, 116, 0xff0000, 0xffeda6, 0x212842, 0, 0, false);
            buttonSprite = new Menu(29, 54, 182, 105, 0xffeda6, 0xffeda6, 0x212842, 0, 0, false);
            frameImage = new Menu(68, 61, 108, 135, 0xff0000, 0xffeda6, 0x212842, 0, 0, false);
            arrowSprite = new Menu(12, 188, 216, 62, 0, 0, 0xdfddc8, 0, 0, true);
            buyDialog = new Menu(12, 120, 216, 62, 0xffffff, 0xffffff, 0x202741, 0, 0, true);
            // This menu is created without keeping a reference to it.
            new Menu(12, 200, 216, 62, 0, 0, 0xdfddc8, 0, 0, true);
            ResourceLoader.loadAll();
            Engine.graphics.setColor(0);
            Engine.clearScreen();
            // Once loading is done, a sound-on volume is lowered from 100 to 60. Sound that is off
            // stays at 0.
            if (Engine.volume > 0) {
                Engine.volume = 60;
            }
            while (true) {
                if (Engine.volume > 0) {
                    Engine.playMusic(0, -1);
                }
                Engine.clearInput();
                // The cover image is loaded once and reused each time the title screen comes back.
                if (coverImageBackup == null) {
                    coverImageBackup = Image.loadImage("/cover.png");
                }
                Engine.graphics.drawImage(coverImageBackup, 0, 0, 0);
                buffer.flush();

                int k = showCoverMenu();
                // quitFlag and state are reset before every menu choice, so a game left through
                // quitFlag 1 does not carry its state into the next one.
                quitFlag = 0;
                resetState2();
                if (k == 0) {
                    while (quitFlag != 1) {
                        playTurn(mapId, false);
                    }
                } else if (k == 1) {
                    // Turns start only if loading succeeds. Otherwise the loop goes back to the
                    // cover screen.
                    if (loadGame()) {
                        dirty = true;
                        boolean t = true;  // true only for the first turn after loading
                        while (quitFlag != 1) {
                            playTurn(mapId, t);
                            t = false;
                        }
                    }
                } else if (k == 2) {
                    showHelpScreen();
                } else if (k == 3) {
                    showIntroTextZero();
                } else if (k == 4) {
                    showIntroTextOne();
                } else if (k == 5) {
                    // Option 5 leaves the loop only after a confirming yes.
                    if (askYesNo(false)) {
                        break;
                    }
                }
            }
        } catch (Exception ex) {
        }
        // Reached when the player quits, or after any exception, which is caught here and not
        // reported.
        GameMidlet.instance2.onStateChange(true);
    }

}
