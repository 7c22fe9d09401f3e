package com.renrelix.sospded2yyy;

import app.game.ui.Image;
import app.game.ui.TextMeasurer;

public class BattleScreen implements Runnable {
    public static MenuRenderer dialog = null;
    public static Engine buffer;
    public static Image background = null;
    /**
     * Our side has three slots; activeIndex picks the one now fighting.
     */
    public static Monster[] party = new Monster[3]; // 我方节点
    public static int activeIndex = 0; // 当前活动节点编号
    public static final TextMeasurer bannerFont = TextMeasurer.create(0, 0, 8);
    public static Menu canvas = null;
    public static Menu subMenu = null;
    public static Menu menu = null;
    public static Menu actionPanel = null;
    public static Menu activeScene = null;
    public static Sprite effectTimeline = null;
    public static AudioPlayer player = null;
    public static boolean finished = false;
    public static short[] itemCounts;
    public static boolean[] flags;
    public static Sprite currentMenu;
    public static short screenWidth;
    public static short screenHeight;
    public static int quitFlag;
    public static int mapId;
    public static int alignment;
    public static byte[] cacheBytes5;
    public static Image gameLayer;
    private static Image cachedImage;
    public static int shakeOffset;
    public static int activeLevel;
    public static int coins;
    public static boolean choosing;
    public static final String[] itemNames;

    public static final int[] expTable;

    /**
     * Lists every item whose count is above 0 among the first 45 slots and returns the chosen item
     * index, or -1 when the bag is empty. The menu flag picks actionPanel or activeScene as the
     * list and sets which sprite is drawn behind it.
     */
    private int chooseItem(boolean menu) {
        int count = 0;
        int counter = 0;
        int choice = -1;
        for (int i = 0; i < 45; ++i) {
            if (itemCounts[i] > 0) {
                ++count;
            }
        }
        if (count > 0) {
            // choosing stays true only while the selection menu is open.
            choosing = true;
            if (menu) {
                actionPanel.setSize(count);
                counter = 0;
                for (int i = 0; i < 45; ++i) {
                    if (itemCounts[i] > 0) {
                        // The count shown is capped at 99 for display only; the stored count is
                        // not changed. The item index is kept as the entry value so the choice
                        // maps back to itemCounts.
                        actionPanel.setItemWithValue(counter++, itemNames[i] + "x" + (itemCounts[i] > 99 ? 99 : itemCounts[i]), i);
                    }
                }
                effectTimeline.setAnimation(11, true);
                effectTimeline.draw(Engine.graphics, screenWidth >> 1, 160);
                choice = dialog.selectMenuOption(actionPanel);
            } else {
                activeScene.setSize(count);
                counter = 0;
                for (int i = 0; i < 45; ++i) {
                    if (itemCounts[i] > 0) {
                        activeScene.setItemWithValue(counter++, itemNames[i] + "x" + (itemCounts[i] > 99 ? 99 : itemCounts[i]), i);
                    }
                }
                currentMenu.setAnimation(6, true);
                currentMenu.draw(Engine.graphics, screenWidth >> 1, 135);
                choice = dialog.selectMenuOption(activeScene);
            }

            choosing = false;
        } else {
            promptChoice(-1, "没有任何道具。");
        }

        return choice;
    }

    // enemyAttacks 为真时由敌方攻击我方节点
    private String playSkillNine(Monster target, boolean enemyAttacks, int damage) {
        Monster ally = party[activeIndex];
        Sprite sprite = new Sprite("skill9", "skill5");
        sprite.setAnimation(1, true);
        int shift;
        if (!enemyAttacks) {
            // Animation -1 is used for attacks by our side and 1 for enemy attacks, so the same
            // sprite faces the other way.
            sprite.setAnimation(-1, true);
        }

        if (enemyAttacks) {
            shift = -5;
        } else {
            shift = 5;
        }

        int frame;
        for (frame = 0; frame < 5; ++frame) {
            Engine.beginFrame();
            applyDamage(target);
            drawCombatFrame(target, 68, 120, 176, 120);
            buffer.flush();
            // Five steps of 5 shift shakeOffset by 25 toward the defender; the third loop undoes
            // it over ten steps, so shakeOffset ends where it began only if all three loops run in
            // full.
            shakeOffset += shift;
            Engine.endFrame();
        }

        for (frame = 0; frame < 5; ++frame) {
            Engine.beginFrame();
            applyDamage(target);
            drawCombatFrame(target, 68, 120, 176, 120);
            sprite.draw(Engine.graphics, screenWidth >> 1, 155);
            buffer.flush();
            sprite.nextFrame();
            Engine.endFrame();
        }

        for (frame = 0; frame < 10; ++frame) {
            Engine.beginFrame();
            applyDamage(target);
            drawCombatFrame(target, 68, 120, 176, 120);
            sprite.draw(Engine.graphics, screenWidth >> 1, 155);
            buffer.flush();
            // Ten steps of shift here against five steps of shift above take shakeOffset back by
            // 25 past its start, e.g. +25 then -50 for a player attack; the screen split moves
            // across and back.
            shakeOffset -= shift;
            Engine.endFrame();
        }

        // This phase starts at frame 6, not 0, so the frame tests below count on the same scale;
        // 23 frames run, with the hit on the 11th of them.
        for (frame = 6; frame < 29; ++frame) {
            Engine.beginFrame();
            buffer.fillBackground(0);
            applyDamage(target);
            drawCombatFrame(target, 68, 120, 176, 120);
            Effect.draw(Engine.graphics);
            sprite.draw(Engine.graphics, screenWidth >> 1, 155);
            // Uses non-short-circuit & instead of &&, but with two plain booleans the result is
            // the same as &&, so frame 16 applies damage exactly once in one direction.
            if (frame == 16 & enemyAttacks) {
                // Damage lands on frame 16, while frame 15 to 17 jolt the screen with offsets 2,
                // -1, 1, so the hit number appears in the middle of the shake.
                ally.currentHp -= damage;
                clearDamage(target);
                // The ally hit number spawns at x 43 and drifts left (-3); the enemy one at x 201
                // drifts right, matching the two combatant positions.
                Effect.spawnDamage(-damage, 43, 120, -3, -3, 11);
            } else if (frame == 16 && !enemyAttacks) {
                target.currentHp -= damage;
                clearDamage(target);
                Effect.spawnDamage(-damage, 201, 120, 3, -3, 11);
            }

            if (frame == 15) {
                buffer.flushWithOffset(0, 2);
            } else if (frame == 16) {
                buffer.flushWithOffset(0, -1);
            } else if (frame == 17) {
                buffer.flushWithOffset(0, 1);
            } else {
                buffer.flush();
            }

            sprite.nextFrame();
            Engine.endFrame();
        }

        playMoveAnimation(ally, target);
        sprite.release();
        settle();
        return "";
    }

    private void animateAttack(Monster entity) {
        byte barMode = 1;
        drawStatusBars(entity, barMode);
        // startX puts the image flush left of the centre line; stepX is a fifth of its distance,
        // so positions 1 to 5 slide it until stepX*5+startX is about 0.
        int startX = (Engine.screenSize >> 1) - 1 - cachedImage.getWidth();
        int stepX = -startX / 5;

        int position;
        // The slide-in only plays when alignment is above -90; the approach below always runs.
        if (alignment > -90) {
            for (position = barMode; position <= 5; ++position) {
                Engine.beginFrame();
                Engine.graphics.setClip(0, 32, shakeOffset, 208);
                Engine.graphics.drawImage(cachedImage, stepX * position + startX, 32, 0);
                Engine.graphics.setClip(1, 32, 10, 18);
                Engine.graphics.drawImage(gameLayer, 1 - activeLevel * 10 + startX + stepX * position, 130, 0);
                Engine.graphics.setClip(shakeOffset, 32, 240, 208);
                Engine.graphics.drawImage(cachedImage, 79 - (stepX * position + startX), 32, 0);
                Engine.graphics.setClip(229, 32, 10, 18);
                Engine.graphics.drawImage(gameLayer, 229 - coins * 10 - (stepX * position + startX), 130, 0);
                Engine.graphics.setClip(0, 0, Engine.screenSize, Engine.screenSize);
                Engine.graphics.setColor(0);
                Engine.graphics.fillRect(shakeOffset - 1, 32, 2, 208);
                buffer.flush();
                Engine.endFrame();
            }
        }

        // position climbs from -45 to 0 in ten steps of 5, so the two combatants close in to x 68
        // and 176, the resting spots used by the skill animations.
        position = -50;

        for (int frame = 0; frame < 10; ++frame) {
            Engine.beginFrame();
            position += 5;
            drawStatusBars(entity, barMode);
            drawBackdrop();
            drawHud();
            drawCombatFrame(entity, position + 340 / 5, 120, 880 / 5 - position, 120);
            buffer.flush();
            Engine.endFrame();
        }

    }

    /**
     * level indexes expTable directly, with no bounds check.
     */
    public static final int getExpValue(int level) {
        return expTable[level];
    }

    private String playSkillThirteen(Monster target, boolean enemyAttacks, int damage) {
        Monster ally = party[activeIndex];
        Sprite sprite = new Sprite("skill13");
        sprite.setAnimation(1, true);
        int shift;
        if (!enemyAttacks) {
            sprite.setAnimation(-1, true);
        }

        if (enemyAttacks) {
            shift = -5;
        } else {
            shift = 5;
        }

        int step;
        for (step = 0; step < 5; ++step) {
            Engine.beginFrame();
            applyDamage(target);
            drawCombatFrame(target, 68, 120, 176, 120);
            buffer.flush();
            shakeOffset += shift;
            Engine.endFrame();
        }

        for (step = 0; step < 5; ++step) {
            Engine.beginFrame();
            applyDamage(target);
            drawCombatFrame(target, 68, 120, 176, 120);
            sprite.draw(Engine.graphics, screenWidth >> 1, 155);
            buffer.flush();
            sprite.nextFrame();
            Engine.endFrame();
        }

        for (step = 0; step < 10; ++step) {
            Engine.beginFrame();
            applyDamage(target);
            drawCombatFrame(target, 68, 120, 176, 120);
            sprite.draw(Engine.graphics, screenWidth >> 1, 155);
            buffer.flush();
            shakeOffset -= shift;
            Engine.endFrame();
        }

        step = 0;
        int enemyKnockback = 0;

        for (int tick = 5; tick < 15; ++tick) {
            if (step > 0) {
                --step;
            }

            if (enemyKnockback > 0) {
                --enemyKnockback;
            }

            Engine.beginFrame();
            buffer.fillBackground(0);
            applyDamage(target);
            drawCombatFrame(target, step + 340 / 5, 120, enemyKnockback + 880 / 5, 120);
            Effect.draw(Engine.graphics);
            if (tick == 11 && enemyAttacks) {
                // Two hits split the damage: tick 11 deals damage/3+1 and tick 13 deals
                // damage/3*2+1, e.g. damage 10 gives 4 and 7, 11 in total, so the sum can exceed
                // damage by up to 2.
                ally.currentHp -= damage / 3 + 1;
                clearDamage(target);
                Effect.spawnDamage(-(damage / 3 + 1), 43, 120, -3, -3, 11);
                // Adds 2 pixels of recoil to the struck side; the decrement at the top of the loop
                // eases it back one pixel per tick.
                step += 2;
            } else if (tick == 11 && !enemyAttacks) {
                target.currentHp -= damage / 3 + 1;
                clearDamage(target);
                Effect.spawnDamage(-(damage / 3 + 1), 201, 120, 3, -3, 11);
                enemyKnockback += 2;
            } else if (tick == 13 && enemyAttacks) {
                ally.currentHp -= damage / 3 * 2 + 1;
                clearDamage(target);
                Effect.spawnDamage(-(damage / 3 * 2 + 1), 43, 110, -3, -3, 11);
                step += 2;
            } else if (tick == 13 && !enemyAttacks) {
                target.currentHp -= damage / 3 * 2 + 1;
                clearDamage(target);
                Effect.spawnDamage(-(damage / 3 * 2 + 1), 201, 110, 3, -3, 11);
                enemyKnockback += 2;
            }

            sprite.draw(Engine.graphics, screenWidth >> 1, 155);
            // The tick loop starts at 5, so ticks 1 and 3 never occur and only tick 5 flushes with
            // an offset.
            if (tick == 1) {
                buffer.flushWithOffset(0, -1);
            } else if (tick == 3) {
                buffer.flushWithOffset(0, -1);
            } else if (tick == 5) {
                buffer.flushWithOffset(0, -1);
            } else {
                buffer.flush();
            }

            sprite.nextFrame();
            Engine.endFrame();
        }

        playMoveAnimation ( ally, target );
        sprite.release();
        settle();
        return "";
    }

    private void playTurnAnimation(Monster monster) {
        Sprite marker = new Sprite("ke");
        // A multiplier of 1500 or 500 marks an element advantage or disadvantage and plays marker
        // animation 1 or 2; any other value skips the marker loop.
        int multiplier = Monster.getElementMultiplier(party[activeIndex].element, monster.element);
        if (multiplier == 1500) {
            marker.setAnimation(1, true);
        } else if (multiplier == 500) {
            marker.setAnimation(2, true);
        }

        if (multiplier == 1500 || multiplier == 500) {
            while (!marker.isFinished()) {
                Engine.beginFrame();
                drawStatusBars(monster, 1);
                drawBackdrop();
                drawHud();
                drawCombatFrame(monster, 340 / 5, 120, 880 / 5, 120);
                if (multiplier == 1500 || multiplier == 500) {
                    marker.draw(Engine.graphics, screenWidth >> 1, 230);
                    marker.nextFrame();
                }

                // Resets the clip to the whole screen, since drawing the marker may leave a
                // narrower clip in place.
                Engine.graphics.setClip(0, 0, screenWidth, screenHeight);

                buffer.flush();
                Engine.endFrame();
            }
        }

        currentMenu.setAnimation(0, true);

        while (!currentMenu.isFinished()) {
            Engine.beginFrame();
            drawStatusBars(monster, 2);
            drawBackdrop();
            drawHud();
            drawCombatFrame(monster, 68, 120, 176, 120);
            currentMenu.draw(Engine.graphics, screenWidth >> 1, 135);
            buffer.flush();
            currentMenu.nextFrame();
            Engine.endFrame();
        }

        marker.release();
        settle();
    }

    public static final boolean showPauseMenu() {
        int choice = 0;

        // The menu opens again after the music or vibration entries, so each press cycles the
        // setting and the new label shows at once; any other choice leaves the loop.
        do {
            menu.setSize(6);
            menu.setItem(0, "保存进度");
            menu.setItem(1, "怪物图鉴");
            menu.setItem(2, "当前任务");
            // Labels exist only for the volumes 0, 30, 60 and 100 that the cycle below produces;
            // another value keeps the old label of slot 3.
            if (Engine.musicVolume > 0) {
                switch (Engine.musicVolume) {
                    case 30:
                        menu.setItem(3, "音乐：低");
                        break;
                    case 60:
                        menu.setItem(3, "音乐：中");
                        break;
                    case 100:
                        menu.setItem(3, "音乐：高");
                        break;
                }
            } else {
                menu.setItem(3, "音乐：关");
            }

            // finished holds the vibration setting that entry 4 toggles.
            if (finished) {
                menu.setItem(4, "振动：开");
            } else {
                menu.setItem(4, "振动：关");
            }

            menu.setItem(5, "回主菜单");
            menu.selectedIndex = choice;
            choice = dialog.showMenu(menu);
            if (choice == 2) {
                showCurrentTask();
            } else if (choice == 1) {
                showMonsterBook();
            } else if (choice == 3) {
                // Music cycles in the order off, 30, 60, 100, then off again.
                switch (Engine.musicVolume) {
                    case 0:
                        Engine.musicVolume = 30;
                        break;
                    case 30:
                        Engine.musicVolume = 60;
                        break;
                    case 60:
                        Engine.musicVolume = 100;
                        break;
                    case 100:
                        Engine.musicVolume = 0;
                }

                if (Engine.musicVolume > 0) {
                    // Restarts music to fit the scene: track 2 when sceneType is -1, track 6 for
                    // scenes 0 and 10, track 4 for scene 3, and track 2 or 3 at random for any
                    // other scene.
                    if (player.sceneType == -1) {
                        Engine.playMusic(2, -1);
                    } else if (player.sceneType != 0 && player.sceneType != 10) {
                        if (player.sceneType == 3) {
                            Engine.playMusic(4, -1);
                        } else {
                            Engine.playMusic(Engine.randomInt(0, 99) < 50 ? 2 : 3, -1);
                        }
                    } else {
                        Engine.playMusic(6, -1);
                    }
                } else {
                    Engine.stopMusic();
                }
            } else if (choice == 4) {
                finished = !finished;
            } else if (choice == 0) {
                // Saving is refused on maps 1 to 5, on field maps other than 0, 9 and 10, and in
                // scene 20 when the stored map byte is not 0, 9 or 10; alignment from -20 to -11
                // also blocks saving.
                if (mapId > 0 && mapId < 6) {
                    promptChoice(-1, "迷宫里不能存储游戏。");
                } else if (mapId != 0 && mapId != 10 && mapId != 9 && player.sceneType != 20
                        || player.sceneType == 20 && cacheBytes5[4] != 0 && cacheBytes5[4] != 10 && cacheBytes5[4] != 9) {
                    promptChoice(-1, "野外地图不能存储游戏。");
                } else if (alignment >= -20 && alignment < -10) {
                    promptChoice(-1, "任务未完成，不能存储游戏。");
                } else {
                    saveGame();
                }
            } else if (choice == 5) {
                // Choosing return to main menu sets quitFlag and returns true; every other way out
                // returns false and resets the cursor to the first entry.
                quitFlag = 1;
                return true;
            }
        } while (choice == 3 || choice == 4);

        menu.selectedIndex = 0;
        return false;
    }

    private String playSkillFourteen(Monster target, boolean enemyAttacks, int damage) {
        Monster ally = party[activeIndex];
        Sprite sprite = new Sprite("skill14", "skill11");
        sprite.setAnimation(1, true);
        if (!enemyAttacks) {
            sprite.setAnimation(-1, true);
        }

        int shift;
        if (enemyAttacks) {
            shift = -5;
        } else {
            shift = 5;
        }

        int step;
        for (step = 0; step < 5; ++step) {
            Engine.beginFrame();
            applyDamage(target);
            drawCombatFrame(target, 68, 120, 176, 120);
            buffer.flush();
            shakeOffset += shift;
            Engine.endFrame();
        }

        // The windup shows twelve sprite frames here, against five in the other skills, before the
        // shake reverses.
        for (step = 0; step < 12; ++step) {
            Engine.beginFrame();
            applyDamage(target);
            drawCombatFrame(target, 68, 120, 176, 120);
            sprite.draw(Engine.graphics, screenWidth >> 1, 155);
            buffer.flush();
            sprite.nextFrame();
            Engine.endFrame();
        }

        for (step = 0; step < 10; ++step) {
            Engine.beginFrame();
            applyDamage(target);
            drawCombatFrame(target, 68, 120, 176, 120);
            sprite.draw(Engine.graphics, screenWidth >> 1, 155);
            buffer.flush();
            shakeOffset -= shift;
            Engine.endFrame();
        }

        step = 0;
        int enemyKnockback = 0;

        for (int tick = 13; tick < 34; ++tick) {
            if (step > 0) {
                --step;
            }

            if (enemyKnockback > 0) {
                --enemyKnockback;
            }

            Engine.beginFrame();
            buffer.fillBackground(0);
            applyDamage(target);
            drawCombatFrame(target, step + 340 / 5, 120, enemyKnockback + 880 / 5, 120);
            Effect.draw(Engine.graphics);
            if (tick == 16 && enemyAttacks) {
                // Three hits of damage/3+1 at ticks 16, 23 and 28, e.g. damage 10 deals 4 three
                // times for 12 in total; damage 0 still deals 1 per hit.
                ally.currentHp -= damage / 3 + 1;
                clearDamage(target);
                Effect.spawnDamage(-(damage / 3 + 1), 43, 120, -3, -3, 11);
                step += 2;
            } else if (tick == 16 && !enemyAttacks) {
                target.currentHp -= damage / 3 + 1;
                clearDamage(target);
                Effect.spawnDamage(-(damage / 3 + 1), 201, 120, 3, -3, 11);
                enemyKnockback += 2;
            } else if (tick == 23 && enemyAttacks) {
                ally.currentHp -= damage / 3 + 1;
                clearDamage(target);
                Effect.spawnDamage(-(damage / 3 + 1), 43, 110, -3, -3, 11);
                step += 2;
            } else if (tick == 23 && !enemyAttacks) {
                target.currentHp -= damage / 3 + 1;
                clearDamage(target);
                Effect.spawnDamage(-(damage / 3 + 1), 201, 110, 3, -3, 11);
                enemyKnockback += 2;
            } else if (tick == 28 && enemyAttacks) {
                ally.currentHp -= damage / 3 + 1;
                clearDamage(target);
                Effect.spawnDamage(-(damage / 3 + 1), 43, 110, -3, -3, 11);
                step += 2;
            } else if (tick == 28 && !enemyAttacks) {
                target.currentHp -= damage / 3 + 1;
                clearDamage(target);
                Effect.spawnDamage(-(damage / 3 + 1), 201, 110, 3, -3, 11);
                enemyKnockback += 2;
            }

            sprite.draw(Engine.graphics, screenWidth >> 1, 155);
            // Ticks run from 13, so the cases for ticks 1, 3 and 5 never match; only the hit ticks
            // 16, 23 and 28 jolt the screen by -2.
            if (tick == 1) {
                buffer.flushWithOffset(0, -1);
            } else if (tick == 3) {
                buffer.flushWithOffset(0, -1);
            } else if (tick == 5) {
                buffer.flushWithOffset(0, -1);
            } else if (tick == 16) {
                buffer.flushWithOffset(0, -2);
            } else if (tick == 23) {
                buffer.flushWithOffset(0, -2);
            } else if (tick == 28) {
                buffer.flushWithOffset(0, -2);
            } else {
                buffer.flush();
            }

            sprite.nextFrame();
            Engine.endFrame();
        }

        playMoveAnimation ( ally, target );
        sprite.release();
        settle();
        return "";
    }
}
