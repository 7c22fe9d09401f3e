package com.renrelix.sospded2yyy;

import app.game.ui.Image;
import app.game.ui.TextMeasurer;

public class BattleScreen
implements Runnable {
    public static Engine buffer;
    public static Dialog dialog = null;
    public static Menu firstMenu = null;
    public static Menu secondMenu = null;
    public static Menu activeScene = null;
    public static Menu thirdMenu = null;
    public static Menu fourthMenu = null;
    public static Menu buttonSprite = null;
    public static Menu fifthMenu = null;
    public static Player player = null;
    public static int bonus = 1;
    public static boolean stateFlag = false;
    public static Image backdrop = null;
    public static Image altImage = null;
    public static Sprite auxSprite = null;
    public static Monster[] party = new Monster[3];
    public static int activeIndex = 0;
    public static final TextMeasurer FONT = TextMeasurer.getFont(0, 0, 8);
    public static short[] itemCounts;
    public static int alignment;
    public static int extraCount;
    public static Sprite currentMenu;
    public static short screenWidth;
    public static final int[] valueTable;
    static boolean isMuted;
    public static boolean skillMenuOpen;
    public static int animationOffset;
    private int pendingAction;
    private int pendingTarget;
    boolean dirty = false;

    private boolean canAct(Monster enemy) {
        boolean victory = false;
        if (Engine.soundLevel > 0) {
            Engine.playSound(5, 1);
        }
        this.pendingAction = -1;
        this.pendingTarget = -1;
        long nextSoundTime = System.currentTimeMillis() + 40000L;
        Sprite healEffect = new Sprite("skill6", "buff");
        this.resetBattleFlags();
        int index = 0;
        // All ten stat modifiers of the enemy and of every present party member are reset, so
        // buffs do not carry over between battles.
        while (index < 10) {
            enemy.statModifiers[index] = 0;
            if (party[0] != null) {
                party[0].statModifiers[index] = 0;
            }
            if (party[1] != null) {
                party[1].statModifiers[index] = 0;
            }
            if (party[2] != null) {
                party[2].statModifiers[index] = 0;
            }
            ++index;
        }
        this.animateAttack(enemy);
        // alignment -90 marks an ambush. It plays its own slide-in intro instead of the normal one
        // and is then set to -89, so the ambush happens only once.
        if (alignment > -90) {
            this.playTurnAnimation(enemy);
        }
        if (alignment == -90) {
            this.promptChoice(0, "\u4e0d\u597d\uff0c\u88ab\u602a\u7269\u88ad\u51fb\u4e86\u3002");
            this.promptChoice(3, "\u522b\u6015\uff0c\u6211\u6765\u6536\u62fe\u5b83\u3002");
            int offset = -50;
            int frame = 0;
            while (frame < 10) {
                Engine.beginFrame();
                offset += 5;
                this.drawStatusBars(enemy, 1);
                this.drawBattleField();
                this.drawPartyPanels();
                this.drawPortraitPanel(null, offset + 68, 120, true);
                this.drawPortraitPanel(enemy, 176, 120, false);
                buffer.flush();
                Engine.endFrame();
                ++frame;
            }
            alignment = -89;
        }
        int action = 0;
        int battleOver = 0;
        int playerTurn = 1;
        // The loop runs until the enemy is at zero health or something sets battleOver, which
        // happens on escape, capture or a full party wipe.
        while (!(enemy.hp <= 0 || battleOver != 0)) {
            Engine.beginFrame();
            Engine.pollInput();
            // The battle sound is started again every 40 seconds while sound is on.
            if (System.currentTimeMillis() >= nextSoundTime && Engine.soundLevel > 0) {
                Engine.playSound(5, 1);
                nextSoundTime = System.currentTimeMillis() + 40000L;
            }
            // playerTurn is toggled after every pass, so the party member and the enemy act in
            // turn, starting with the party.
            if (playerTurn != 0) {
                if (this.performAttacks(party[activeIndex], enemy, false)) {
                    action = this.countMoves(enemy);
                }
                // Disobedience check. With happiness 50 any roll above 150 makes the member ignore
                // the order. At happiness 100 or more the roll never exceeds the threshold. The
                // -9999 code matches no branch below, so the turn is spent doing nothing.
                if (Engine.randomInt(0, 200) > party[activeIndex].happiness + 100) {
                    this.promptChoice(-1, "R" + party[activeIndex].name + "N\u4eb2\u548c\u5ea6\u592a\u4f4e\u4e0d\u559c\u6b22\u4f60\uff0c\u6240\u4ee5\u6ca1\u7406\u4f60\u3002");
                    action = -9999;
                }
                // Action codes from countMoves: -100 is a monster switch, -4 a successful escape,
                // -3 a failed escape, -200 to -203 a capture item, -206 to -214 a restore item,
                // and 0 or more a skill id.
                if (action != -100) {
                    if (action == -4) {
                        battleOver = 1;
                    } else if (action != -200 && action != -201 && action != -202 && action != -203) {
                        if (action != -206 && action != -207 && action != -208) {
                            if (action != -209 && action != -210 && action != -211) {
                                if (action != -212 && action != -213 && action != -214) {
                                    if (action >= 0) {
                                        // Only the side effects of castAttack matter here; its
                                        // returned text is discarded.
                                        new StringBuffer().append("").append(this.castAttack(party[activeIndex], enemy, action, enemy)).toString();
                                    }
                                } else {
                                    // Restores a share of both health and magic
                                    int strength = -action - 211;
                                    itemCounts[-action - 200]--;
                                    int healthGain = strength * 20 * party[activeIndex].maxHp / 100;
                                    party[activeIndex].hp += healthGain;
                                    if (party[activeIndex].hp > party[activeIndex].maxHp) {
                                        party[activeIndex].hp = party[activeIndex].maxHp;
                                    }
                                    int magicGain = (-action - 211) * 20 * party[activeIndex].magic / 100;
                                    party[activeIndex].mp += magicGain;
                                    if (party[activeIndex].mp > party[activeIndex].magic) {
                                        party[activeIndex].mp = party[activeIndex].magic;
                                    }
                                }
                            } else {
                                // Restores a share of magic
                                int strength = -action - 208;
                                itemCounts[-action - 200]--;
                                int magicGain = strength * 10 * party[activeIndex].magic / 100;
                                party[activeIndex].mp += magicGain;
                                if (party[activeIndex].mp > party[activeIndex].magic) {
                                    party[activeIndex].mp = party[activeIndex].magic;
                                }
                            }
                        } else {
                            // Restores a share of health and plays the heal effect
                            int strength = -action - 205;
                            itemCounts[-action - 200]--;
                            int healthGain = strength * 25 * party[activeIndex].maxHp / 100 + 50;
                            party[activeIndex].hp += healthGain;
                            if (party[activeIndex].hp > party[activeIndex].maxHp) {
                                party[activeIndex].hp = party[activeIndex].maxHp;
                            }
                            healEffect.setSelection(-1, true);
                            int frame = 0;
                            while (frame < 12) {
                                Engine.beginFrame();
                                this.drawBattleFrame(enemy);
                                healEffect.drawAt(Engine.canvas, screenWidth >> 1, 155);
                                healEffect.flush();
                                buffer.flush();
                                Engine.endFrame();
                                ++frame;
                            }
                        }
                    } else {
                        // Capture items -200 to -203 map to itemCounts slots 0 to 3. The slot is
                        // also passed to tryCapture, and the item is used up even if the capture
                        // fails.
                        int captureSlot = -action - 200;
                        itemCounts[captureSlot]--;
                        if (this.tryCapture(enemy, captureSlot, true)) {
                            battleOver = 1;
                            victory = true;
                        }
                    }
                }
            } else if (this.performAttacks(enemy, enemy, true)) {
                int skill = 0;
                // About two thirds of enemy turns pick a random one of its four skill slots. The
                // remainder use skill 0.
                if (Engine.randomInt(1, 100) > 33) {
                    skill = enemy.skills[Engine.randomInt(0, 3)];
                }
                new StringBuffer().append("").append(this.castAttack(enemy, party[activeIndex], skill, enemy)).toString();
            }
            if (playerTurn == 0) {
                playerTurn = 1;
            } else {
                playerTurn = 0;
            }
            if (battleOver == 0) {
                this.drawBattleFrame(enemy);
            }
            buffer.flush();
            // A knocked-out member loses 10 happiness only when it is not the only member. At
            // happiness 0 or below it leaves the party and its resources are released.
            if (party[activeIndex].hp <= 0) {
                this.promptChoice(-1, "R" + party[activeIndex].name + "N\u6302\u4e86\uff0cR\u4eb2\u548c\u5ea6-10N\u3002");
                int memberCount = 0;
                int slot = 0;
                while (slot < 3) {
                    if (party[slot] != null) {
                        ++memberCount;
                    }
                    ++slot;
                }
                if (memberCount > 1) {
                    party[activeIndex].happiness -= 10;
                    if (party[activeIndex].happiness <= 0) {
                        this.promptChoice(-1, "R" + party[activeIndex].name + "N\u975e\u5e38\u8ba8\u538c\u4f60\uff0c\u6240\u4ee5\u9003\u8dd1\u4e86\u3002");
                        party[activeIndex].releaseResources();
                        party[activeIndex] = null;
                    }
                }
                int aliveCount = 0;
                slot = 0;
                while (slot < 3) {
                    if (party[slot] != null && party[slot].hp > 0) {
                        ++aliveCount;
                    }
                    ++slot;
                }
                // If one member is still standing it becomes active without a prompt. With several
                // standing the player chooses. With none the battle ends as a loss.
                if (aliveCount == 1) {
                    this.promptChoice(-1, "\u66ff\u6362\u602a\u7269");
                    int candidate = 0;
                    while (candidate < 3) {
                        if (party[candidate] != null && party[candidate].hp > 0) {
                            activeIndex = candidate;
                        }
                        ++candidate;
                    }
                } else if (aliveCount > 1) {
                    this.promptChoice(-1, "\u66ff\u6362\u602a\u7269");
                    this.tryChangeMonster();
                } else {
                    this.dirty = false;
                    victory = false;
                    battleOver = 1;
                }
            }
            Engine.endFrame();
        }
        if (enemy.hp <= 0) {
            this.playRewardSequence(enemy);
            victory = true;
            int[] gains = new int[]{0, 0, 0};
            // Only the member active at the end of the fight gains happiness, capped at 100.
            if (party[activeIndex].happiness < 100) {
                party[activeIndex].happiness++;
            }
            int slot = 0;
            while (slot < 3) {
                if (party[slot] != null) {
                    // The level gap term is worked out before bonus and the penalties are applied.
                    // Party level 20 against enemy level 25 gives 80*10/4 = 200, then 200*105/100
                    // = 210. The order of integer divisions changes the result.
                    int baseGain = (100 - party[slot].level) * 10 / 4 * (enemy.level - party[slot].level + 100) / 100;
                    // bonus is clamped to at most 3 here, and the clamp persists in the static
                    // field.
                    if (bonus > 3) {
                        bonus = 3;
                    }
                    int gain = baseGain * bonus;
                    if (party[slot].level < 5) {
                        gain += 100;
                    }
                    // Being over-levelled cuts the gain. A gap of 6 to 10 halves it, 11 to 15
                    // quarters it, and above 15 it is set to 1. Members other than the active one
                    // then get a further quarter, so a gain of 1 becomes 0.
                    int levelGap = party[slot].level - enemy.level;
                    if (levelGap > 5) {
                        gain /= 2;
                    }
                    if (levelGap > 10) {
                        gain /= 2;
                    }
                    if (levelGap > 15) {
                        gain = 1;
                    }
                    if (slot != activeIndex) {
                        gain /= 4;
                    }
                    party[slot].experience += gain;
                    gains[slot] = gain;
                }
                ++slot;
            }
            String summary = "";
            slot = 0;
            while (slot < 3) {
                if (party[slot] != null) {
                    summary = summary + "|" + party[slot].name + " \u7ecf\u9a8c+" + gains[slot];
                }
                ++slot;
            }
            Engine.pollInput();
            currentMenu.setSelection(7, true);
            currentMenu.drawAt(Engine.canvas, screenWidth >> 1, 135);
            dialog.displayText(buttonSprite, summary);
            Engine.flushInput();
            slot = 0;
            while (slot < 3) {
                if (party[slot] != null) {
                    party[slot].tryLevelUp(true);
                }
                ++slot;
            }
            // While alignment is between -87 and -81, each defeat of species 21 counts up by one.
            // The message is shown when the seventh kill reaches -80.
            if (alignment >= -87 && alignment < -80 && 21 == enemy.species) {
                ++alignment;
                if (alignment == -80) {
                    alignment = -80;
                    this.promptChoice(-1, "\u5df2\u7ecf\u6740\u63897\u4e2aR" + Monster.monsterNames[21] + "N\u3002");
                }
            }
        }
        this.resetState();
        this.runIntro(false);
        this.redraw();
        this.runIntro(true);
        // After the battle the background track is chosen from player.mood. Other moods pick track
        // 2 or 3 at random.
        if (Engine.soundLevel > 0) {
            if (player.mood == -1) {
                Engine.playSound(2, -1);
            } else if (player.mood == 0 || player.mood == 10) {
                Engine.playSound(6, -1);
            } else if (player.mood == 3) {
                Engine.playSound(4, -1);
            } else {
                Engine.playSound(Engine.randomInt(0, 99) < 50 ? 2 : 3, -1);
            }
        }
        return victory;
    }

    private int countMoves(Monster enemy) {
        Monster member = party[activeIndex];
        boolean chosen = false;
        int result = 0;
        int cursor = 0;
        // Keeps redrawing the menu until an action is chosen. Only results of 0 or more, or
        // branches that set chosen, end the loop.
        while (!chosen) {
            Engine.beginFrame();
            Engine.pollInput();
            this.drawBattleFrame(enemy);
            // The menu sprite's frame is cursor+1. Frame 6 is the skill panel and frame 7 the
            // result panel.
            currentMenu.setSelection(cursor + 1, false);
            currentMenu.drawAt(Engine.canvas, screenWidth >> 1, 135);
            currentMenu.flush();
            // The cursor wraps around within the five entries 0 to 4.
            if (Engine.isUpPressed()) {
                --cursor;
                if (cursor < 0) {
                    cursor = 4;
                }
            } else if (Engine.isDownPressed()) {
                ++cursor;
                if (cursor > 4) {
                    cursor = 0;
                }
            }
            boolean shortcut = false;
            // These key bits jump straight to an entry and confirm it, the same as selecting it
            // and pressing confirm.
            if (Engine.isPressed(128)) {
                shortcut = true;
                cursor = 1;
            } else if (Engine.isPressed(2)) {
                shortcut = true;
                cursor = 2;
            } else if (Engine.isPressed(32)) {
                shortcut = true;
                cursor = 3;
            } else if (Engine.isPressed(8)) {
                shortcut = true;
                cursor = 4;
            } else if (Engine.isPressed(1)) {
                shortcut = true;
                cursor = 0;
            }
            if (!shortcut && !Engine.isCancelPressed()) {
                // Key 1024 repeats the last action. Each case checks again that it is still
                // allowed, such as enough mp, the skill still known, or an item left. If not, the
                // remembered action is cleared.
                if (Engine.isPressed(1024)) {
                    // Repeat the previously chosen action
                    if (this.pendingAction >= 0) {
                        this.drawBattleFrame(enemy);
                        currentMenu.setSelection(this.pendingAction + 1, true);
                        currentMenu.flush();
                        currentMenu.drawAt(Engine.canvas, screenWidth >> 1, 135);
                        buffer.flush();
                    }
                    switch (this.pendingAction) {
                        case 0: {
                            result = 0;
                            chosen = true;
                            break;
                        }
                        case 1: {
                            if (this.pendingTarget >= 0 && member.mp >= Skill.skills[this.pendingTarget].mpCost) {
                                boolean known = false;
                                int slot = 0;
                                while (slot < 4) {
                                    if (member.skills[slot] == this.pendingTarget) {
                                        known = true;
                                        break;
                                    }
                                    ++slot;
                                }
                                if (!known) {
                                    this.pendingAction = -1;
                                    this.pendingTarget = -1;
                                    result = cursor;
                                    break;
                                }
                                result = this.pendingTarget;
                                chosen = true;
                                break;
                            }
                            this.pendingAction = -1;
                            this.pendingTarget = -1;
                            result = cursor;
                            break;
                        }
                        case 2: {
                            if (itemCounts[-this.pendingTarget - 200] > 0) {
                                result = this.pendingTarget;
                                chosen = true;
                                break;
                            }
                            this.pendingAction = -1;
                            this.pendingTarget = -1;
                            result = cursor;
                            break;
                        }
                        case 3: {
                            chosen = this.tryChangeMonster();
                            result = -100;
                            if (!chosen) {
                                this.pendingAction = -1;
                                this.pendingTarget = -1;
                            }
                            break;
                        }
                        case 4: {
                            // Escape chance is 75 plus the level difference, so equal levels give
                            // 74 winning rolls out of 1 to 100. While isMuted is set, escape
                            // always fails.
                            int escapeChance = party[activeIndex].level - enemy.level + 75;
                            if (!isMuted && Engine.randomInt(1, 100) < escapeChance) {
                                result = -4;
                            } else {
                                this.promptChoice(-1, "\u8dd1\u5931\u8d25\u4e86\u3002");
                                result = -3;
                            }
                            chosen = true;
                            break;
                        }
                        default: {
                            result = cursor;
                            break;
                        }
                    }
                } else {
                    result = cursor;
                }
            } else {
                if (cursor == 0) {
                    this.pendingAction = 0;
                    result = 0;
                } else if (cursor == 1) {
                    int passiveCount = 0;
                    int activeCount = 0;
                    int slot = 0;
                    while (slot < 4) {
                        // Skill id 0 means an empty slot. Ids 1 to 38 are usable in battle, and
                        // ids 39 and up are passive, so they are left out of the menu.
                        if (member.skills[slot] != 0 && member.skills[slot] < 39) {
                            ++activeCount;
                        } else if (member.skills[slot] != 0 && member.skills[slot] >= 39) {
                            ++passiveCount;
                        }
                        ++slot;
                    }
                    activeScene.setItemCount(activeCount);
                    if (activeCount > 0) {
                        int entry = 0;
                        slot = 0;
                        while (slot < 4) {
                            if (member.skills[slot] < 39 && member.skills[slot] != 0) {
                                activeScene.addItem(entry, Skill.skills[member.skills[slot]].name, member.skills[slot]);
                                ++entry;
                            }
                            ++slot;
                        }
                        this.drawBattleFrame(enemy);
                        currentMenu.setSelection(cursor + 1, true);
                        currentMenu.drawAt(Engine.canvas, screenWidth >> 1, 135);
                        currentMenu.setSelection(6, true);
                        currentMenu.drawAt(Engine.canvas, screenWidth >> 1, 135);
                        skillMenuOpen = true;
                        result = dialog.selectMenuOption(activeScene);
                        this.drawBattleFrame(enemy);
                        skillMenuOpen = false;
                        // A skill the member cannot pay for is refused here, and it is not stored
                        // as the repeat action.
                        if (result > 0 && member.mp < Skill.skills[result].mpCost) {
                            this.promptChoice(-1, "\u4f60\u6ca1\u6709\u8db3\u591f\u7684\u9b54\u6cd5\u4f7f\u7528\u8fd9\u4e2a\u6280\u80fd\u3002");
                            result = -1;
                        } else {
                            this.pendingAction = 1;
                            this.pendingTarget = result;
                        }
                    } else if (passiveCount > 0) {
                        this.promptChoice(-1, "\u53ea\u6709\u88ab\u52a8\u6280\u80fd\u3002");
                        result = -1;
                    } else {
                        this.promptChoice(-1, "\u6ca1\u6709\u4efb\u4f55\u6280\u80fd\u3002");
                        result = -1;
                    }
                } else if (cursor == 2) {
                    result = this.chooseItem(false);
                    this.drawBattleFrame(enemy);
                    if (result >= 0) {
                        // Items are passed on as negative action codes
                        result = -200 - result;
                        // Only item slots 0 to 3 and 6 to 14 are valid in battle. Slots 4, 5 and
                        // anything above 14 are refused.
                        if (result != -204 && result != -205 && result >= -214) {
                            this.pendingAction = 2;
                            this.pendingTarget = result;
                            chosen = true;
                        } else {
                            this.promptChoice(-1, "\u745e\u4e9a\uff1a\u6218\u6597\u72b6\u6001\u65e0\u6cd5\u4f7f\u7528\u8fd9\u4e2a\u7269\u54c1\uff01");
                            result = -1;
                        }
                    }
                } else if (cursor == 3) {
                    // A switch always reports -100, whether or not the player actually changed
                    // monster.
                    chosen = this.tryChangeMonster();
                    result = -100;
                    this.pendingAction = 3;
                } else if (cursor == 4) {
                    int escapeChance = party[activeIndex].level - enemy.level + 75;
                    if (!isMuted && Engine.randomInt(1, 100) < escapeChance) {
                        result = -4;
                    } else {
                        this.promptChoice(-1, "\u8dd1\u5931\u8d25\u4e86\u3002");
                        result = -3;
                    }
                    this.pendingAction = 4;
                    chosen = true;
                } else {
                    result = cursor;
                }
                if (result >= 0) {
                    chosen = true;
                }
            }
            buffer.flush();
            Engine.endFrame();
        }
        return result;
    }

    private String playMagic(Monster enemy, boolean fromEnemy, int power) {
        // Each hit deals power/7+1, so power 70 gives 11. There are seven hits, on frames 18 to
        // 22, 27 and 28, for 77 in total.
        int damage = power / 7 + 1;
        Sprite skillEffect = new Sprite("skill16");
        Monster member = party[activeIndex];
        skillEffect.setSelection(1, true);
        // Frame -1 mirrors the effect when the party casts it.
        if (!fromEnemy) {
            skillEffect.setSelection(-1, true);
        }
        // The sign of the step follows the caster's side, so the slide moves toward the target.
        int step = fromEnemy ? -5 : 5;
        int frame = 0;
        while (frame < 5) {
            Engine.beginFrame();
            this.clearDamage(enemy);
            this.drawCombatFrame(enemy, 68, 120, 176, 120);
            buffer.flush();
            animationOffset += step;
            Engine.endFrame();
            ++frame;
        }
        frame = 0;
        while (frame < 4) {
            Engine.beginFrame();
            this.clearDamage(enemy);
            this.drawCombatFrame(enemy, 68, 120, 176, 120);
            skillEffect.drawAt(Engine.canvas, screenWidth >> 1, 155);
            buffer.flush();
            skillEffect.flush();
            Engine.endFrame();
            ++frame;
        }
        frame = 0;
        while (frame < 10) {
            Engine.beginFrame();
            this.clearDamage(enemy);
            this.drawCombatFrame(enemy, 68, 120, 176, 120);
            skillEffect.drawAt(Engine.canvas, screenWidth >> 1, 155);
            buffer.flush();
            animationOffset -= step;
            Engine.endFrame();
            ++frame;
        }
        // Shake strength, flipped in sign every frame
        int shake = 1;
        // Frames start at 5 so the hit frames keep their fixed numbers.
        int hitFrame = 5;
        while (hitFrame < 29) {
            Engine.beginFrame();
            buffer.setLayer(0);
            this.clearDamage(enemy);
            this.drawCombatFrame(enemy, 68, 120, 176, 120);
            Effect.drawEffects(Engine.canvas);
            skillEffect.drawAt(Engine.canvas, screenWidth >> 1, 155);
            if (hitFrame == 18 && fromEnemy) {
                member.hp -= damage;
                this.applyDamage(enemy);
                Effect.spawnEffect(-damage, 43, 120, -3, -3, 11);
            } else if (hitFrame == 18 && !fromEnemy) {
                enemy.hp -= damage;
                this.applyDamage(enemy);
                Effect.spawnEffect(-damage, 201, 120, 3, -3, 11);
            } else if (hitFrame == 19 && fromEnemy) {
                member.hp -= damage;
                this.applyDamage(enemy);
                Effect.spawnEffect(-damage, 43, 115, -3, -3, 11);
            } else if (hitFrame == 19 && !fromEnemy) {
                enemy.hp -= damage;
                this.applyDamage(enemy);
                Effect.spawnEffect(-damage, 201, 115, 3, -3, 11);
            } else if (hitFrame == 20 && fromEnemy) {
                member.hp -= damage;
                this.applyDamage(enemy);
                Effect.spawnEffect(-damage, 43, 110, -3, -3, 11);
            } else if (hitFrame == 20 && !fromEnemy) {
                enemy.hp -= damage;
                this.applyDamage(enemy);
                Effect.spawnEffect(-damage, 201, 110, 3, -3, 11);
            } else if (hitFrame == 21 && fromEnemy) {
                member.hp -= damage;
                this.applyDamage(enemy);
                Effect.spawnEffect(-damage, 43, 110, -3, -3, 11);
            } else if (hitFrame == 21 && !fromEnemy) {
                enemy.hp -= damage;
                this.applyDamage(enemy);
                Effect.spawnEffect(-damage, 201, 110, 3, -3, 11);
            } else if (hitFrame == 22 && fromEnemy) {
                member.hp -= damage;
                this.applyDamage(enemy);
                Effect.spawnEffect(-damage, 43, 110, -3, -3, 11);
            } else if (hitFrame == 22 && !fromEnemy) {
                enemy.hp -= damage;
                this.applyDamage(enemy);
                Effect.spawnEffect(-damage, 201, 110, 3, -3, 11);
            } else if (hitFrame == 27 && fromEnemy) {
                member.hp -= damage;
                this.applyDamage(enemy);
                Effect.spawnEffect(-damage, 43, 110, -3, -3, 11);
            } else if (hitFrame == 27 && !fromEnemy) {
                enemy.hp -= damage;
                this.applyDamage(enemy);
                Effect.spawnEffect(-damage, 201, 110, 3, -3, 11);
            } else if (hitFrame == 28 && fromEnemy) {
                member.hp -= damage;
                this.applyDamage(enemy);
                Effect.spawnEffect(-damage, 43, 110, -3, -3, 11);
            } else if (hitFrame == 28 && !fromEnemy) {
                enemy.hp -= damage;
                this.applyDamage(enemy);
                Effect.spawnEffect(-damage, 201, 110, 3, -3, 11);
            }
            skillEffect.drawAt(Engine.canvas, screenWidth >> 1, 155);
            if (hitFrame == 18) {
                shake = 2;
            }
            if (hitFrame == 22) {
                shake = 3;
            }
            if (hitFrame == 28) {
                shake = 4;
            }
            if (hitFrame == 30) {
                shake = 2;
            }
            if (hitFrame == 33) {
                shake = 1;
            }
            buffer.setAnimation(0, shake);
            skillEffect.flush();
            Engine.endFrame();
            ++hitFrame;
            // The shake offset alternates in sign every frame, giving a back-and-forth jitter
            // whose size grows at frames 18, 22 and 28.
            shake = -shake;
        }
        this.finishSkill(member, enemy);
        skillEffect.release();
        finishAnimation();
        return "";
    }

    private void triggerRandomEncounter(int stage) {
        Npc firstNpc = Npc.npcs[0];
        int monsterType = -1;
        this.loadStageEvents(stage);
        this.loadSkillEvents(stage);
        this.placeStage(stage);
        // Stages 12 to 16 always roll monster 135.
        if (stage == 12) {
            monsterType = 135;
        } else if (stage == 13) {
            monsterType = 135;
        } else if (stage == 14) {
            monsterType = 135;
        } else if (stage == 15) {
            monsterType = 135;
        } else if (stage == 16) {
            monsterType = 135;
        }
        // Any stage has a 10% chance of rolling monster 136 instead, which overrides the stage
        // choice.
        if (Engine.randomInt(0, 100) < 10) {
            monsterType = 136;
        }
        if (monsterType >= 0) {
            int sizeY = -1;
            int tileY = -1;
            int tileX = -1;
            int sizeX = -1;
            int attempts = 0;
            // Monsters are placed only in stages 6 to 8 and 11 to 16. Elsewhere sizeX stays -1 and
            // nothing spawns.
            if (stage >= 6 && stage <= 8 || stage > 10 && stage <= 16) {
                while (sizeX == -1) {
                    tileX = Engine.randomInt(1, player.width - 1);
                    tileY = Engine.randomInt(1, player.height - 1);
                    sizeX = Engine.randomInt(1, 6);
                    sizeY = Engine.randomInt(1, 6);
                    int tileValue;
                    try {
                        tileValue = player.checkTile(tileX, tileY, sizeX, sizeY);
                    }
                    catch (Exception e) {
                        sizeX = -1;
                        continue;
                    }
                    // An area whose tile check is above 4 is rejected and another random spot is
                    // tried, up to about 100 attempts.
                    if (tileValue > 4) {
                        sizeX = -1;
                    }
                    if (++attempts > 100) break;
                }
            }
            if (sizeX != -1) {
                Npc.spawn(monsterType, tileX, tileY, sizeX, sizeY, false);
            }
        }
        // The player view offset is set from the first NPC's region after the stage is loaded.
        player.offsetX = firstNpc.regionX;
        player.offsetY = firstNpc.regionY;
    }
}
