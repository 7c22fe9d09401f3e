package com.renrelix.sospded2yyy;

import app.game.ui.v;

public class BattleScreen implements Runnable {

    public static Engine buffer;
    public static ChoiceDialog dialog = null;
    public static Menu menu = null;
    public static Menu activeScene = null;
    public static Menu backup = null;
    public static GameMap player = null;
    public static v overlayImage = null;
    public static int bonus = 1;
    public static boolean showEdgeArrows = false;
    public static boolean showHints = false;
    public static Item[] items = null;
    public static v heroImage = null;
    public static v backdrop = null;
    public static Sprite[] arrowImages = new Sprite[4];
    public static Sprite effectTimeline = null;
    public static Sprite battleMap = null;
    public static int gold = 0;
    public static Monster[] party = new Monster[3];
    public static Monster[] storage = new Monster[20];
    public static int activeIndex = 0;
    public static final a.a.a.a_2 bannerFont = a.a.a.a_2.a(0, 0, 8);
    public static short[] itemCounts;
    public static boolean[] dirtyFlags;
    public static int alignment;
    public static int lastAction;
    public static int dungeonDepth;
    public static byte[] saveBuffer;
    public static short screenWidth;
    public static short screenHeight;
    public static short canvasWidth;
    public static short displayWidth;
    public static int mapId;
    public static v coverImageBackup;
    public static int currentIndex;
    public static byte[] cacheBytes4;
    public static byte[] colorBytes;
    static boolean isMuted;
    public static int shakeOffset;
    boolean dirty = false;

    /**
     * Damage per hit is power / 7 + 1, so it is never below 1 for power 0 to 6; power 20 gives 3.
     * Seven hits land in the last phase, so the loser of the exchange takes 7 * hitDamage, 21 in
     * that example.
     */
    private String playSkillAttack(Monster enemy, boolean heroIsHit, int power) {
        int hitDamage = power / 7 + 1;
        Monster hero = party[activeIndex];
        Sprite sprite = new Sprite("skill23");
        sprite.setAction(2, true);
        // The hero-hit and enemy-hit cases use opposite actions, 2 and -2, so the effect plays
        // toward the side being struck.
        if (!heroIsHit) {
            sprite.setAction(-2, true);
        }
        int shakeStep;
        if (heroIsHit) {
            shakeStep = -5;
        } else {
            shakeStep = 5;
        }
        // The shake happens in three phases: 5 frames of pushing shakeOffset, then 5 frames of
        // sprite playback, then 10 frames of pulling it back.
        for (int frame = 0; frame < 5; frame++) {
            Engine.beginFrame();
            applyDamage(enemy);
            drawCombatFrame(enemy, 68, 120, 176, 120);
            buffer.flush();
            shakeOffset += shakeStep;
            Engine.endFrame();
        }
        for (int frame = 0; frame < 5; frame++) {
            Engine.beginFrame();
            applyDamage(enemy);
            drawCombatFrame(enemy, 68, 120, 176, 120);
            sprite.draw(Engine.graphics, screenWidth >> 1, 155);
            buffer.flush();
            sprite.nextFrame();
            Engine.endFrame();
        }
        for (int frame = 0; frame < 10; frame++) {
            Engine.beginFrame();
            applyDamage(enemy);
            drawCombatFrame(enemy, 68, 120, 176, 120);
            sprite.draw(Engine.graphics, screenWidth >> 1, 155);
            buffer.flush();
            shakeOffset -= shakeStep;
            Engine.endFrame();
        }
        // stepDir flips sign every tick, so the buffer offset swings back and forth and the screen
        // jitters. Its size rises to 2, 3 and then 4 as the hits land.
        int stepDir = 1;
        int tick = 5;
        // tick runs from 5 to 29, which is 25 passes. Hits land at ticks 18 to 22, 27 and 28, and
        // heroIsHit picks whose HP drops and on which side the number appears.
        while (tick < 30) {
            Engine.beginFrame();
            buffer.clear(0);
            applyDamage(enemy);
            drawCombatFrame(enemy, 68, 120, 176, 120);
            Effect.drawAll(Engine.graphics);
            // Each hit calls clearDamage before adding its number, and the number's y moves up
            // from 120 to 110 over the first three hits.
            if (tick == 18 && heroIsHit) {
                hero.currentHp -= hitDamage;
                clearDamage(enemy);
                Effect.addNumber(-hitDamage, 43, 120, -3, -3, 11);
            } else if (tick == 18 && !heroIsHit) {
                enemy.currentHp -= hitDamage;
                clearDamage(enemy);
                Effect.addNumber(-hitDamage, 201, 120, 3, -3, 11);
            } else if (tick == 19 && heroIsHit) {
                hero.currentHp -= hitDamage;
                clearDamage(enemy);
                Effect.addNumber(-hitDamage, 43, 115, -3, -3, 11);
            } else if (tick == 19 && !heroIsHit) {
                enemy.currentHp -= hitDamage;
                clearDamage(enemy);
                Effect.addNumber(-hitDamage, 201, 115, 3, -3, 11);
            } else if (tick == 20 && heroIsHit) {
                hero.currentHp -= hitDamage;
                clearDamage(enemy);
                Effect.addNumber(-hitDamage, 43, 110, -3, -3, 11);
            } else if (tick == 20 && !heroIsHit) {
                enemy.currentHp -= hitDamage;
                clearDamage(enemy);
                Effect.addNumber(-hitDamage, 201, 110, 3, -3, 11);
            } else if (tick == 21 && heroIsHit) {
                hero.currentHp -= hitDamage;
                clearDamage(enemy);
                Effect.addNumber(-hitDamage, 43, 110, -3, -3, 11);
            } else if (tick == 21 && !heroIsHit) {
                enemy.currentHp -= hitDamage;
                clearDamage(enemy);
                Effect.addNumber(-hitDamage, 201, 110, 3, -3, 11);
            } else if (tick == 22 && heroIsHit) {
                hero.currentHp -= hitDamage;
                clearDamage(enemy);
                Effect.addNumber(-hitDamage, 43, 110, -3, -3, 11);
            } else if (tick == 22 && !heroIsHit) {
                enemy.currentHp -= hitDamage;
                clearDamage(enemy);
                Effect.addNumber(-hitDamage, 201, 110, 3, -3, 11);
            } else if (tick == 27 && heroIsHit) {
                hero.currentHp -= hitDamage;
                clearDamage(enemy);
                Effect.addNumber(-hitDamage, 43, 110, -3, -3, 11);
            } else if (tick == 27 && !heroIsHit) {
                enemy.currentHp -= hitDamage;
                clearDamage(enemy);
                Effect.addNumber(-hitDamage, 201, 110, 3, -3, 11);
            } else if (tick == 28 && heroIsHit) {
                hero.currentHp -= hitDamage;
                clearDamage(enemy);
                Effect.addNumber(-hitDamage, 43, 110, -3, -3, 11);
            } else if (tick == 28 && !heroIsHit) {
                enemy.currentHp -= hitDamage;
                clearDamage(enemy);
                Effect.addNumber(-hitDamage, 201, 110, 3, -3, 11);
            }
            sprite.draw(Engine.graphics, screenWidth >> 1, 155);
            if (tick == 18) {
                stepDir = 2;
            }
            if (tick == 22) {
                stepDir = 3;
            }
            if (tick == 28) {
                stepDir = 4;
            }
            if (tick == 30) {
                stepDir = 2;
            }
            if (tick == 33) {
                stepDir = 1;
            }
            buffer.setOffset(0, stepDir);
            sprite.nextFrame();
            Engine.endFrame();
            tick++;
            stepDir = -stepDir;
        }
        // The move animation and the sprite release come only after every hit has been applied,
        // and settle follows last.
        playMoveAnimation(hero, enemy);
        sprite.release();
        settle();
        return "";
    }

    public static final void saveProgress() {
        // Any exception is swallowed, so a failed save leaves no trace and does not stop the
        // caller.
        try {
            // Only an empty store gets the two seed writes; after that, the same two records, 1
            // and 2, are rewritten every time.
            a.a.b.a_2 store = a.a.b.a_2.a("SHXJ_1_TJ3", true);
            byte[] flagBytes = new byte[1];
            if (store.c() == 0) {
                store.a(saveBuffer, 0, 1);
                store.a(flagBytes, 0, 1);
            }
            // bonus is stored as one byte, so only its low 8 bits are saved.
            flagBytes[0] = (byte) bonus;
            store.a(1, saveBuffer, 0, saveBuffer.length);
            store.a(2, flagBytes, 0, flagBytes.length);
        } catch (Exception ex) {
        }
    }

    /**
     * This collects garbage and then yields for about 100 ms, so heavy asset work does not overlap
     * the next scene.
     */
    public static final void settle() {
        System.gc();
        long deadline = System.currentTimeMillis() + 100;
        while (System.currentTimeMillis() < deadline) {
            Thread.yield();
        }
    }

    private void playStory() {
        Engine.updateKeys();
        int[] pixels = new int[screenWidth * screenHeight];
        buffer.clear(0);
        Sprite sprite = new Sprite("cg");
        sprite.setAction(0, true);
        String[] introLines = {"\u8fd9\u662f\u4e00\u4e2a\u602a\u7269\u7684\u4e16\u754c\uff0c", "\u52a8\u8361\u7740\uff0c\u7b49\u5f85\u6551\u4e16\u4e3b", "\u7684\u5230\u6765\u3002"};
        String[] introLines2 = {"\u5524\u9b54\u5e08\uff0c\u4f9d\u9760\u9ed1\u9b54\u6cd5", "\u6765\u5974\u5f79\u4e16\u754c\u4e0a\u7684\u602a\u517d\uff0c", "\u8fbe\u6210\u81ea\u5df1\u90aa\u6076\u7684\u76ee\u7684\u3002"};
        String[] introLines3 = {"\u662f\u65f6\u5019\u4e86\uff0c\u9192\u6765\u5427\u4e0a", "\u53e4\u7684\u4e94\u4f4d\u9b54\u541b\uff0c\u4e0e\u6211", "\u4eec\u7b7e\u5b9a\u5951\u7ea6\uff0c\u5524\u9b54\u5e08", "\u8981\u8fdb\u884c\u65b0\u7684\u5723\u6218\u3002"};
        Engine.graphics.a(bannerFont);
        short startY = screenHeight;
        // Shift binds looser than minus, so this is (21 - fontHeight) >> 1. It centres text in a
        // 21 px row; a 12 px font gives 4.
        int lineOffset = 21 - bannerFont.a() >> 1;
        int textY = startY;
        int scrollX = 0;
        int frame = 0;
        // Every scene checks the skip key, so one press skips all remaining scenes and fades, and
        // the code goes straight to cleanup.
        while (frame < 80 && !Engine.isSkipPressed()) {
            Engine.beginFrame();
            Engine.updateKeys();
            Engine.graphics.c(0, 0, screenWidth, screenHeight);
            Engine.graphics.a(0);
            Engine.graphics.b(0, 0, screenWidth, screenHeight);
            Engine.graphics.a(16777215);
            // The two bars slide in from opposite sides by 20 px a frame. scrollX is capped at
            // screenWidth, so they stop fully shown and the later scenes reuse the final value.
            Engine.graphics.a(screenWidth - scrollX, 19, screenWidth, 0);
            Engine.graphics.a(scrollX - screenWidth, 276, screenWidth, 0);
            scrollX += 20;
            if (scrollX > screenWidth) {
                scrollX = screenWidth;
            }
            sprite.draw(Engine.graphics, screenWidth >> 1, 200);
            Engine.graphics.c(0, screenHeight - 43, screenWidth, 43);
            textY -= 1;
            // The text scrolls up 1 px a frame until its last line sits 2 px above the bottom.
            // Three 20 px lines stop at screenHeight - 62.
            if (textY < screenHeight - introLines.length * 20 - 2) {
                textY = screenHeight - introLines.length * 20 - 2;
            }
            for (int line = 0; line < introLines.length; line++) {
                Engine.graphics.a(introLines[line], screenWidth >> 1, textY + lineOffset + (line * 20), 17);
            }
            sprite.nextFrame();
            buffer.flush();
            Engine.endFrame();
            frame++;
        }
        if (!Engine.isSkipPressed()) {
            frame = 0;
            while (frame < 6) {
                Engine.beginFrame();
                Engine.graphics.c(0, 0, screenWidth, screenHeight);
                Engine.graphics.a(0);
                Engine.graphics.b(0, 0, screenWidth, screenHeight);
                Engine.graphics.a(16777215);
                Engine.graphics.a(screenWidth - scrollX, 19, screenWidth, 0);
                Engine.graphics.a(scrollX - screenWidth, 276, screenWidth, 0);
                sprite.draw(Engine.graphics, screenWidth >> 1, 200);
                Engine.graphics.c(0, screenHeight - 43, screenWidth, 43);
                for (int line = 0; line < introLines.length; line++) {
                    Engine.graphics.a(introLines[line], screenWidth >> 1, textY + lineOffset + (line * 20), 17);
                }
                Engine.graphics.c(0, 0, screenWidth, screenHeight);
                sprite.nextFrame();
                for (int line = 0; line < pixels.length; line++) {
                    // The top byte runs 0, 51, 102, 153, 204, 255 over the six frames, fading to
                    // black over about 1.2 s at 200 ms a frame.
                    pixels[line] = ((frame * 51) << 24) | 0;
                }
                Effects.drawRgb(Engine.graphics, pixels, 0, screenWidth, 0, 0, screenWidth, screenHeight);
                buffer.flush();
                Engine.waitFrame(200);
                frame++;
            }
        }
        sprite.setAction(1, true);
        short textY2 = screenHeight;
        if (!Engine.isSkipPressed()) {
            frame = 0;
            while (frame < 6) {
                Engine.beginFrame();
                Engine.graphics.c(0, 0, screenWidth, screenHeight);
                Engine.graphics.a(0);
                Engine.graphics.b(0, 0, screenWidth, screenHeight);
                Engine.graphics.a(16777215);
                Engine.graphics.a(screenWidth - scrollX, 19, screenWidth, 0);
                Engine.graphics.a(scrollX - screenWidth, 276, screenWidth, 0);
                sprite.draw(Engine.graphics, screenWidth >> 1, 200);
                sprite.nextFrame();
                for (int line = 0; line < pixels.length; line++) {
                    // This is the same ramp reversed, 255 down to 0, so the next action fades in
                    // from black.
                    pixels[line] = ((255 - (frame * 51)) << 24) | 0;
                }
                Effects.drawRgb(Engine.graphics, pixels, 0, screenWidth, 0, 0, screenWidth, screenHeight);
                buffer.flush();
                Engine.waitFrame(200);
                frame++;
            }
        }
        int textY3 = textY2;
        int frame2 = 0;
        while (frame2 < 100 && !Engine.isSkipPressed()) {
            Engine.beginFrame();
            Engine.updateKeys();
            Engine.graphics.c(0, 0, screenWidth, screenHeight);
            Engine.graphics.a(0);
            Engine.graphics.b(0, 0, screenWidth, screenHeight);
            Engine.graphics.a(16777215);
            Engine.graphics.a(screenWidth - scrollX, 19, screenWidth, 0);
            Engine.graphics.a(scrollX - screenWidth, 276, screenWidth, 0);
            sprite.draw(Engine.graphics, screenWidth >> 1, 200);
            Engine.graphics.c(0, screenHeight - 43, screenWidth, 43);
            textY3 -= 1;
            if (textY3 < screenHeight - introLines2.length * 20 - 2) {
                textY3 = screenHeight - introLines2.length * 20 - 2;
            }
            for (int line = 0; line < introLines2.length; line++) {
                Engine.graphics.a(introLines2[line], screenWidth >> 1, textY3 + lineOffset + (line * 20), 17);
            }
            Engine.graphics.c(0, 0, screenWidth, screenHeight);
            sprite.nextFrame();
            buffer.flush();
            Engine.endFrame();
            frame2++;
        }
        Engine.graphics.c(0, 0, screenWidth, screenHeight);
        if (!Engine.isSkipPressed()) {
            frame2 = 0;
            Engine.graphics.c(0, 0, screenWidth, screenHeight);
            Engine.graphics.a(0);
            Engine.graphics.b(0, 0, screenWidth, screenHeight);
            Engine.graphics.a(16777215);
            Engine.graphics.a(screenWidth - scrollX, 19, screenWidth, 0);
            Engine.graphics.a(scrollX - screenWidth, 276, screenWidth, 0);
            sprite.draw(Engine.graphics, screenWidth >> 1, 200);
            sprite.nextFrame();
            while (frame2 < 6) {
                Engine.beginFrame();
                for (int line = 0; line < pixels.length; line++) {
                    // The low 24 bits are all set here, so this fade goes to white instead of
                    // black.
                    pixels[line] = ((frame2 * 51) << 24) | 0xffffff;
                }
                Effects.drawRgb(Engine.graphics, pixels, 0, screenWidth, 0, 0, screenWidth, screenHeight);
                buffer.flush();
                Engine.waitFrame(200);
                frame2++;
            }
        }
        sprite.setAction(2, true);
        int textY4 = screenHeight;
        if (!Engine.isSkipPressed()) {
            frame2 = 0;
            while (frame2 < 6) {
                Engine.beginFrame();
                Engine.graphics.c(0, 0, screenWidth, screenHeight);
                Engine.graphics.a(0);
                Engine.graphics.b(0, 0, screenWidth, screenHeight);
                // The sprite rises 20 px a frame, from y 248 to 148, which is where the next loop
                // draws it.
                sprite.draw(Engine.graphics, screenWidth >> 1, 248 - (frame2 * 20));
                Engine.graphics.a(0);
                Engine.graphics.b(0, screenHeight - 43, screenWidth, 43);
                Engine.graphics.a(16777215);
                Engine.graphics.a(screenWidth - scrollX, 19, screenWidth, 0);
                Engine.graphics.a(scrollX - screenWidth, 276, screenWidth, 0);
                for (int line2 = 0; line2 < pixels.length; line2++) {
                    pixels[line2] = ((255 - (frame2 * 51)) << 24) | 0xffffff;
                }
                Effects.drawRgb(Engine.graphics, pixels, 0, screenWidth, 0, 0, screenWidth, screenHeight);
                buffer.flush();
                Engine.waitFrame(200);
                frame2++;
            }
        }
        int frame3 = 0;
        // With the double step, the 200 limit gives 100 passes. textY4 only starts moving at
        // frame3 36, so the text waits 18 passes.
        while (frame3 < 200 && !Engine.isSkipPressed()) {
            Engine.beginFrame();
            Engine.updateKeys();
            Engine.graphics.c(0, 0, screenWidth, screenHeight);
            Engine.graphics.a(0);
            Engine.graphics.b(0, 0, screenWidth, screenHeight);
            sprite.draw(Engine.graphics, screenWidth >> 1, 148);
            Engine.graphics.a(16777215);
            Engine.graphics.a(screenWidth - scrollX, 19, screenWidth, 0);
            Engine.graphics.a(scrollX - screenWidth, 276, screenWidth, 0);
            Engine.graphics.c(0, screenHeight - 43, screenWidth, 43);
            if (frame3 >= 36) {
                textY4 -= 1;
            }
            // Four lines stop at screenHeight - 82.
            if (textY4 < screenHeight - introLines3.length * 20 - 2) {
                textY4 = screenHeight - introLines3.length * 20 - 2;
            }
            for (int line2 = 0; line2 < introLines3.length; line2++) {
                Engine.graphics.a(introLines3[line2], screenWidth >> 1, textY4 + lineOffset + (line2 * 20), 17);
            }
            Engine.graphics.c(0, 0, screenWidth, screenHeight);
            sprite.advance();
            frame3++;
            buffer.flush();
            Engine.endFrame();
            // the counter steps twice per pass
            frame3++;
        }
        // The sprite is pinned to the last frame of its action, so the fade-out shows a still
        // image.
        sprite.setFrame(sprite.data.frames[sprite.action].length - 1);
        if (!Engine.isSkipPressed()) {
            frame3 = 0;
            while (frame3 < 6) {
                Engine.beginFrame();
                Engine.graphics.c(0, 0, screenWidth, screenHeight);
                Engine.graphics.a(0);
                Engine.graphics.b(0, 0, screenWidth, screenHeight);
                sprite.draw(Engine.graphics, screenWidth >> 1, 148);
                Engine.graphics.a(16777215);
                Engine.graphics.a(screenWidth - scrollX, 19, screenWidth, 0);
                Engine.graphics.a(scrollX - screenWidth, 276, screenWidth, 0);
                Engine.graphics.c(0, screenHeight - 43, screenWidth, 43);
                for (int line = 0; line < introLines3.length; line++) {
                    Engine.graphics.a(introLines3[line], screenWidth >> 1, textY4 + lineOffset + (line * 20), 17);
                }
                Engine.graphics.c(0, 0, screenWidth, screenHeight);
                for (int line = 0; line < pixels.length; line++) {
                    pixels[line] = ((frame3 * 51) << 24) | 0;
                }
                Effects.drawRgb(Engine.graphics, pixels, 0, screenWidth, 0, 0, screenWidth, screenHeight);
                buffer.flush();
                Engine.waitFrame(200);
                frame3++;
            }
        }
        Engine.graphics.c(0, 0, screenWidth, screenHeight);
        sprite.release();
        settle();
        try {
            // The cover is preloaded here. showCoverMenu loads it only when this is still null.
            coverImageBackup = v.a("/cover.png");
        } catch (Exception ex) {
        }
    }

    private void showSplashLogo() {
        try {
            v splashLogo = v.a("/splogo");
            Engine.graphics.a(16777215);
            Engine.graphics.b(0, 0, screenWidth, screenHeight);
            Engine.graphics.a(splashLogo, screenWidth >> 1, screenHeight >> 1, 3);
            buffer.flush();
            System.gc();
            Engine.updateKeys();
            // Each logo stays up for 1500 ms or until back, skip or select is pressed. The key
            // state is refreshed before and after each wait, so a press on the first logo does not
            // also end the second.
            long endTime = System.currentTimeMillis() + 1500;
            while (true) {
                if (Engine.isBackPressed()) {
                    break;
                } else if (Engine.isSkipPressed()) {
                    break;
                } else if (Engine.isSelectPressed()) {
                    break;
                } else if (System.currentTimeMillis() >= endTime) {
                    break;
                } else {
                    Engine.updateKeys();
                    Thread.yield();
                }
            }
            Engine.updateKeys();
            v logoImage = v.a("/logo");
            Engine.graphics.a(16777215);
            Engine.graphics.b(0, 0, screenWidth, screenHeight);
            Engine.graphics.a(logoImage, screenWidth >> 1, screenHeight >> 1, 3);
            buffer.flush();
            System.gc();
            Engine.updateKeys();
            long endTime2 = System.currentTimeMillis() + 1500;
            while (true) {
                if (Engine.isBackPressed()) {
                    break;
                } else if (Engine.isSkipPressed()) {
                    break;
                } else if (Engine.isSelectPressed()) {
                    break;
                } else if (System.currentTimeMillis() >= endTime2) {
                    break;
                } else {
                    Engine.updateKeys();
                    Thread.yield();
                }
            }
            Engine.updateKeys();
        } catch (Exception ex) {
        }
    }

    private int showCoverMenu() {
        Engine.graphics.a(bannerFont);
        // If loading fails, -1 is returned and no entry is chosen.
        int result = -1;
        try {
            if (coverImageBackup == null) {
                coverImageBackup = v.a("/cover.png");
            }
            v versionImage = v.a("/v.png");
            Sprite sprite = new Sprite("cc");
            Engine.updateKeys();
            int selected = 0;
            while (!Engine.isSelectPressed()) {
                Engine.beginFrame();
                Engine.updateKeys();
                Engine.graphics.a(coverImageBackup, 0, 0, 0);
                Engine.graphics.a(versionImage, screenWidth - 2, 2, 24);
                if (Engine.isUpPressed() || Engine.isLeftPressed()) {
                    selected -= 1;
                }
                if (Engine.isDownPressed() || Engine.isRightPressed()) {
                    selected += 1;
                }
                // The selection wraps across the six entries, 0 to 5, in both directions.
                if (selected < 0) {
                    selected = 5;
                }
                if (selected > 5) {
                    selected = 0;
                }
                sprite.setAction(selected, true);
                // On select, the chosen action plays to its end before the loop exits.
                if (Engine.isSelectPressed()) {
                    sprite.nextFrame();
                    while (!sprite.isFinished()) {
                        Engine.beginFrame();
                        sprite.draw(Engine.graphics, screenWidth >> 1, 315);
                        sprite.nextFrame();
                        buffer.flush();
                        Engine.endFrame();
                    }
                    break;
                } else {
                    sprite.draw(Engine.graphics, screenWidth >> 1, 315);
                    buffer.flush();
                    Engine.endFrame();
                }
            }
            result = selected;
            sprite.release();
            // The cover is dropped after use, so a later call reloads it.
            coverImageBackup = null;
        } catch (Exception ex) {
        }
        settle();
        return result;
    }

    private void resetState2() {
        alignment = -100;
        lastAction = 0;
        dungeonDepth = 0;
        // -1 means no map yet, and restoreState2 later sets it from currentIndex.
        mapId = -1;
        activeIndex = 0;
        gold = 30000;
        for (int i = 0; i < 20; i++) {
            storage[i] = null;
        }
        for (int i = 0; i < 3; i++) {
            party[i] = null;
        }
        for (int i = 0; i < itemCounts.length; i++) {
            itemCounts[i] = 0;
        }
        // itemCounts needs at least 32 entries and dirtyFlags at least one, or these writes throw.
        itemCounts[31] = 30;
        for (int i = 0; i < dirtyFlags.length; i++) {
            dirtyFlags[i] = false;
        }
        dirtyFlags[0] = true;
    }

    private void showIntroTextOne() {
        String text = readClassString("/t", 1);
        Menu textMenu = new Menu(22, 70, 196, 180, 16750848, 16777215, 0, 0, 0, false);
        dialog.showDialog(textMenu, text);
    }

    private void showIntroTextZero() {
        String text = readClassString("/t", 0);
        Menu textMenu = new Menu(22, 70, 196, 180, 16750848, 16777215, 0, 0, 0, false);
        dialog.showDialog(textMenu, text);
    }

    private void drawMap() {
        player.draw(Engine.graphics);
        drawEdgeMarkers();
        Npc.renderAll(Engine.graphics);
    }

    private void redraw() {
        drawMap();
        drawStatusBars();
    }

    private void drawEdgeMarkers() {
        if (showEdgeArrows) {
            // Tiles 0 to 7 are checked along each edge, each with its neighbour just outside the
            // map. An arrow shows only where both are passable, spaced 30 px apart.
            for (int tile = 0; tile < 8; tile++) {
                if (player.isPassable(tile, 0) && player.isPassable(tile, -1)) {
                    arrowImages[0].draw(Engine.graphics, tile * 30, 55);
                }
                if (player.isPassable(tile, 7) && player.isPassable(tile, 8)) {
                    arrowImages[1].draw(Engine.graphics, tile * 30, displayWidth + 25);
                }
                if (player.isPassable(0, tile) && player.isPassable(-1, tile)) {
                    arrowImages[2].draw(Engine.graphics, 0, (tile * 30) + 25 + 30);
                }
                if (player.isPassable(7, tile) && player.isPassable(8, tile)) {
                    arrowImages[3].draw(Engine.graphics, canvasWidth - 30, (tile * 30) + 25 + 30);
                }
            }
            // The arrows advance one frame per call only while they are shown, so they pause while
            // hidden.
            arrowImages[0].nextFrame();
            arrowImages[1].nextFrame();
            arrowImages[2].nextFrame();
            arrowImages[3].nextFrame();
        }
    }

    private void restoreState2() {
        mapId = currentIndex;
        dirty = true;
        // Both arrays need at least four bytes.
        cacheBytes4[0] = colorBytes[0];
        cacheBytes4[1] = colorBytes[1];
        cacheBytes4[2] = colorBytes[2];
        cacheBytes4[3] = colorBytes[3];
    }

    private void showLevelText() {
        if (dungeonDepth != 0) {
            settle();
            runIntro(true);
            String text = null;
            // Only depths 160 and 260 have text. Any other nonzero depth still runs the intro and
            // opens the dialog with null text.
            if (dungeonDepth == 160) {
                text = readClassString("/t", 2);
            } else if (dungeonDepth == 260) {
                text = readClassString("/t", 3);
            }
            buffer.clear(0);
            Menu textMenu = new Menu(22, 70, 196, 180, 16750848, 16777215, 0, 0, 0, false);
            dialog.showDialog(textMenu, text);
        }
    }

    public final int pickOpponent(int index, boolean hard) {
        promptChoice(-1, "\u51c6\u5907\u597d\u8fdb\u884c\u6311\u6218\u4e86\u5417\uff1f");
        menu.setItemCount(2);
        menu.setItem(0, "\u51c6\u5907\u597d\u4e86");
        menu.setItem(1, "\u8fd8\u6ca1\u6709");
        int result = -1;
        // Choosing anything other than entry 0 returns -1 without a fight.
        if (dialog.showMenu(menu) == 0) {
            byte typeIndex;
            byte colorVariant;
            if (hard) {
                // index must be within range of the chosen table pair; the type and variant tables
                // are read at the same position.
                typeIndex = Monster.hardTypes[index];
                colorVariant = Monster.hardVariants[index];
            } else {
                typeIndex = Monster.normalTypes[index];
                colorVariant = Monster.normalVariants[index];
            }
            Monster opponent = new Monster(colorVariant, typeIndex, true);
            // The opponent starts the fight at full HP, which is double its normal maximum.
            opponent.maxHp *= 2;
            opponent.currentHp = opponent.maxHp;
            // Sound is muted only for this fight. An exception from canAct would leave it muted.
            isMuted = true;
            // The result is 1 when canAct returns true and 2 otherwise.
            result = canAct(opponent) ? 1 : 2;
            isMuted = false;
        }
        return result;
    }

    public final void setKeyState(byte keyCode, Npc npc) {
        // All four requests are cleared first, so codes outside 0 to 3 leave the npc with no
        // direction.
        npc.requestUp = false;
        npc.requestDown = false;
        npc.requestLeft = false;
        npc.requestRight = false;
        if (keyCode == 0) {
            npc.requestUp = true;
        } else if (keyCode == 1) {
            npc.requestDown = true;
        } else if (keyCode == 2) {
            npc.requestLeft = true;
        } else if (keyCode == 3) {
            npc.requestRight = true;
        }
    }
}
