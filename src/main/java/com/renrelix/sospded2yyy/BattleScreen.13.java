package com.renrelix.sospded2yyy;

import app.game.ui.Image;

public class BattleScreen implements Runnable{
    /* frame buffer */
    public static Engine buffer;

    public static MenuRenderer dialog = null;
    public static Menu menu = null;
    public static Menu menuSprite = null;
    public static Menu activeScene = null;
    public static Menu arrowSprite = null; 
    public static Menu buyDialog = null;

    public static AudioPlayer player = null;
    public static Image backdrop = null;

    public static Sprite[] arrowImages = new Sprite[4];
    public static Sprite effectTimeline = null;

    /* game state */
    public static int gold = 0;
    public static Monster[] party = new Monster[3];
    public static Monster[] storage = new Monster[20];
    public static short[] itemCounts;
    public static short screenWidth;
    public static final int[] cosTable;
    public static Image buttonImage;  
    public static Image bannerImage;
    public static final String[] itemNames;
    public static final String[] itemDescriptions;

    /**
     * Opens a quantity picker for item idx, then confirms and applies a buy (first) or a sell. A
     * negative idx does nothing. isCourage is not read here.
     */
    public final void tradeItem(int idx, boolean first, boolean isCourage) {
        if (idx >= 0) {
        int base;
        // Holdings are shown and traded as at most 99. When buying, the limit becomes 99 minus
        // what is held, so a purchase can never push the count past 99.
        if(itemCounts[idx]>99)
        base=99;
        else
        base=itemCounts[idx];
        if(first)
        base=99-base;

        Engine.clearScreen();
        // 每持有一个22号物品，购买价格打七折
        int priceRate = 1000;
        // Each item 22 held cuts the buy price to 70%, truncated at every step: one gives 700, two
        // give 490, three give 343 (per mille).
        for (int j = 0; j < itemCounts[22]; j++) {
            priceRate = priceRate * 700 / 1000;
        }

        int cannon_num = 0;
        // Runs until confirm or cancel. cannon_num is the chosen amount and always ends each frame
        // within 0..base.
        while (!Engine.isConfirmPressed() && !Engine.isCancelPressed()) {
            Engine.beginFrame();
            Engine.clearScreen();

            Engine.canvas.setColor(2107201);
            Engine.canvas.fillRect(27, 124, 85, 69);
            effectTimeline.setFrame(9, true);
            effectTimeline.draw(Engine.canvas, screenWidth >> 1, 160);
            Engine.canvas.setColor(14651727);
            Engine.canvas.drawString(itemNames[idx], 27,
            127, 0);
            Engine.canvas.setColor(16777215);
            if (first) {
                Engine.canvas.drawString("购买", 29,
                102, 0);
            } else {
                Engine.canvas.drawString("出售", 29,
                102, 0);
            }
            int top;

            Engine.canvas.drawString((new StringBuffer(String.valueOf(String.valueOf(cannon_num)))).append("/").append(base).append("\u4E2A").toString(), 27, 150, 0);

            if (first) {
                // Buy unit price is value*rate/1000. For example, value 50 with one item 22 gives
                // 35. A sale pays a tenth of value per unit.
                top = getExpValue(idx) * priceRate / 1000;
            } else {
                top = getExpValue(idx)/10;
            }
            Engine.canvas.drawString((new StringBuffer(String.valueOf(String.valueOf("\u603b\u8BA1")))).append(top * cannon_num).toString(), 27, 172, 0);
            dialog.displayText(menuSprite, itemDescriptions[idx]);
            buffer.present();
            if (Engine.isUpPressed() || Engine.isLeftPressed()) {
                cannon_num++;
            } else if (Engine.isDownPressed() || Engine.isRightPressed()) {
                cannon_num--;
            } else {
            // Holding key 1 or 16 keeps changing the amount every frame, on top of single presses.
            if(Engine.isKeyHeld(1))
            cannon_num++;
            else if(Engine.isKeyHeld(16))
            if(--cannon_num<0)
            cannon_num=0;
            }
            // Going below zero wraps to the top: 99 when buying, the held count when selling. The
            // clamp below then cuts it to base.
            if (cannon_num < 0) {
                if (first) {
                    cannon_num = 99;
                } else {
                    cannon_num = itemCounts[idx];
                }
            }
            if (cannon_num > base) {
                cannon_num = base;
            }

            Engine.resetKeys();
            Engine.endFrame();
        }
        // A zero amount is treated like cancel.
        if (Engine.isConfirmPressed() && cannon_num > 0) {
            if (first) {
                int costPerAmmo = getExpValue(idx);
                // The discount is applied per unit before multiplying by the amount. For example,
                // 50*700/1000 = 35, and 35*3 = 105.
                int total = costPerAmmo * priceRate / 1000 * cannon_num;				
                buyDialog.setChoices("买了","不买");
                if (promptChoice(-1, (new StringBuffer(String.valueOf(String.valueOf("\u8FD9\u4E9B\u7269\u54C1\u4E00\u5171R")))).append(total).append("N\u5143\uff0c\u771F\u7684\u8981\u4E70\u5417\uff1F").toString())) {
                    // Gold is checked only after the player agrees, so refusal leaves both gold
                    // and items unchanged.
                    if (gold >= total) {
                        redraw();
                        addCounter(idx, cannon_num, false);
                        gold -= total;
                        // If item 25 is held, there is a 30% chance the same amount is added again
                        // at no cost. Item 22 itself never gets the bonus.
                        if(itemCounts[25]>0&&idx!=22&&Engine.randomInt(0, 100)<30)
                        {
                        promptChoice(-1, "你出示了贵族勋章，商人多给了你一倍的东西。");
                        addCounter(idx, cannon_num, false);
                        }
                    } else {
                        promptChoice(-1, "你的钱不够。");
                    }
                }
            } else {
                arrowSprite.setChoices("卖了","不卖");
                if (promptChoice(3, (new StringBuffer(String.valueOf(String.valueOf("\u5546\u4EBA"))))
                .append("\u8FD9\u4E9B\u7269\u54C1\u4E00\u5171R")
                .append((getExpValue(idx) * cannon_num) / 10)
                .append("N\u5143\uff0c\u771F\u7684\u8981\u5356\u7ED9\u6211\u5417\uff1F").toString())) {
                    redraw();
                    // The sale total is computed on the whole amount before dividing by 10. For
                    // example, value 15 and 3 units pay 4.
                    addCounter(idx, -cannon_num, false);
                    addEnergy((getExpValue(idx) * cannon_num) / 10, true);
                }
            }
        }
        }
    }
    /**
     * Shows a monster's stat sheet. A negative i means the monster is not in the party, and the
     * left/right party paging is disabled.
     */
    public final void showMonsterDetails(Monster monster, int i) {
        Monster monsterinst = monster;
        int maskSlot = 0; 
        try
        {
        // A failed image load is ignored. Both images are cleared again on exit to free memory.
        buttonImage=Image.loadImage("/bn.png");
        bannerImage=Image.loadImage("/zhiye.png");
        }
        catch (Exception _ex)
        {
        }
        Engine.clearScreen();				

        // Happiness is clamped to 0..100 here because it is shown as a percentage.
        if (monsterinst.happiness < 0) {
            monsterinst.happiness = 0;
        }
        if (monsterinst.happiness > 100) {
            monsterinst.happiness = 100;
        }
        Monster tempMon;
        tempMon = monsterinst;

        while (!Engine.isCancelPressed() && !Engine.isConfirmPressed()) {
            Engine.beginFrame();
            Engine.clearScreen();
            if (player.pendingUpdate != 0) {
                redraw();
            }
            Engine.canvas.setColor(0x000000);
            // maskSlot selects one of the 4 skill rows (0..3) and stops at both ends.
            if (Engine.isUpPressed() && maskSlot>0) {
                maskSlot--;
            } else if (Engine.isDownPressed() && maskSlot<3) {
                maskSlot++;
            }
            Engine.canvas.setColor(0x202741);
            Engine.canvas.fillRect(8, 40, 223, 237);
            Engine.canvas.setColor(0xdfddc8);
            Engine.canvas.fillRect(13, 67, 136, 193);
            Engine.canvas.fillRect(166, 59, 53, 67);
            Engine.canvas.fillRect(158, 155, 67, 103);
            effectTimeline.setFrame(7, true);
            effectTimeline.draw(Engine.canvas, screenWidth >> 1, 160);
            Engine.canvas.setColor(0x000000);
            Engine.canvas.drawImage(tempMon.sprite, 191, 92, 3);
            // The 30x10 clip shows one 10-pixel row of the banner strip, chosen by element.
            Engine.canvas.setClip(162, 135, 30, 10);
            Engine.canvas.drawImage(bannerImage, 165, 135 - tempMon.element*10, 0);
            int speed = tempMon.speed;
            // Speed is capped at 1000 and shown as a percentage. For example, 750 is drawn as 75.
            if(speed>1000)
            speed=1000;
            speed=speed*100/1000;
            drawNumber(Engine.canvas, 202, 138, speed);
            Engine.canvas.drawString(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(tempMon.name)))).append("[").append(Monster.elementNames[tempMon.tier]).append("]"))), 38, 51, 0);

            // The bracketed values are the type's growth figures after passive skills are applied,
            // shown next to the current attack and defense.
            int stats[]=new int[4];
            stats[0] = Monster.hpGrowth[tempMon.typeIndex];
            stats[1] = Monster.magicGrowth[tempMon.typeIndex];
            stats[2] = Monster.attackGrowth[tempMon.typeIndex];
            stats[3] = Monster.defenseGrowth[tempMon.typeIndex];
            Monster.applyPassiveSkills(tempMon, stats);
            int physicalAtk = stats[2];
            int physicalDef = stats[3];

            Engine.canvas.drawString(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf("\u7B49\u7EA7 ")))).append(tempMon.level))), 18, 84, 0);
            Engine.canvas.drawString(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf("\u7ECF\u9A8C ")))).append(tempMon.experience).append("/").append(tempMon.level * 8 + 1000))), 18, 104, 0);
            Engine.canvas.drawString(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf("\u6027\u522B ")))).append(Monster.genderNames[tempMon.colorVariant]))), 18, 124, 0);
            Engine.canvas.drawString(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf("\u4eb2\u548c ")))).append(tempMon.happiness).append("%"))), 18, 144, 0);
            Engine.canvas.drawString(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf("\u751F\u547D ")))).append(tempMon.currentHp).append("/").append(tempMon.maxHp))), 18, 164, 0);
            Engine.canvas.drawString(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf("\u9B54\u6CD5 ")))).append(tempMon.magicSnapshot).append("/").append(tempMon.magic))), 18, 184, 0);
            Engine.canvas.drawString(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf("\u653b\u51fb ")))).append(tempMon.attack).append("(").append(physicalAtk).append(")"))), 18, 204, 0);
            Engine.canvas.drawString(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf("\u9632\u5fa1 ")))).append(tempMon.defense).append("(").append(physicalDef).append(")"))), 18, 224, 0);

            for (int j3 = 0; j3 < 4; j3++) {
                if (j3 == maskSlot) {
                    Engine.canvas.setColor(0xff0000);
                } else {
                    Engine.canvas.setColor(0x000000);
                }
                Engine.canvas.drawString(SkillTable.skills[tempMon.skillIds[j3]].name, 161, j3 * 20 + 174, 0);
            }
            if(i>=0)
            {
                if (i > 0 && party[i - 1] != null) {
                    arrowImages[2].draw(Engine.canvas, 2, 180);
                    arrowImages[2].update();
                }
                if (i < 2 && party[i + 1] != null) {
                    arrowImages[3].draw(Engine.canvas, 206, 180);
                    arrowImages[3].update();
                }
            }
            buffer.present();
            // Skill id 0 is treated as an empty slot and has no description.
            if (Engine.isConfirmPressed() && tempMon.skillIds[maskSlot] > 0) {
                int skillId = tempMon.skillIds[maskSlot];
                String message = (new StringBuffer(String.valueOf(String.valueOf((new StringBuffer(String.valueOf('R')))
                .append(SkillTable.skills[skillId].name)
                .append('N').append(':').append('|').append(SkillTable.descriptions[skillId]))))).toString();
                promptChoice(-1, message);
            }
            // Steps to the neighbouring party slot, but steps back when that slot is empty, so
            // tempMon is never set to null.
            if (i > 0 && Engine.isLeftPressed()) {
                i--;

                if (party[i] == null) {
                    i++;
                }
                tempMon = party[i];
            } else if (i >= 0 && i < 2 && Engine.isRightPressed()) {
                i++;

                if (party[i] == null) {
                    i--;
                }
                tempMon = party[i];
            }
            Engine.endFrame();
        }
        buttonImage=null;
        bannerImage=null;
        System.gc();
    }

    /**
     * Plays exactly 8 transition frames with a random seed 0..3. Only then does it mark the
     * transition active.
     */
    public final void runIntro(boolean isConfirmed) {
        Engine.transitionActive = false;
        Engine.transitionReverse = isConfirmed;
        Engine.transitionSeed = Engine.randomInt(0, 4); 
        Engine.transitionFrame = 0;
        while(Engine.transitionFrame<8) {
            Engine.beginFrame();
            Engine.transitionFrame++;
            buffer.present();
            Engine.endFrame();
        }
        Engine.transitionActive = true;
    }

    /**
     * Shop list of monster ids. The price comes from cosTable by list position, not by monster id.
     * Negative ids are skipped.
     */
    public final void showBuyMenu(int[] aveage_r) {
        int maxIndex = aveage_r.length - 1; 
        int cursorPos = 0; 
        int scrollStart = 0; 

        Engine.clearScreen();
        while(!Engine.isCancelPressed()) {
        Engine.beginFrame();
        Engine.clearScreen();
        Engine.canvas.setColor(2107201);
        Engine.canvas.fillRect(36, 43, 168, 186);
        Engine.canvas.setColor(14671304);
        Engine.canvas.fillRect(40, 67, 159, 134);
        Engine.canvas.setColor(16777215);
        Engine.canvas.drawString("\u540D\u79F0", 44, 46, 0);
        Engine.canvas.drawString("\u4EF7\u683C", 120, 46, 0);
        Engine.canvas.drawString((new StringBuffer(String.valueOf(String.valueOf("\u73B0\u91D1\uFF1A")))).append(gold).toString(), 50, 207, 0);
        effectTimeline.setFrame(8, true);
        effectTimeline.draw(Engine.canvas, screenWidth>>1, 160);
        // A window of 6 rows starts at scrollStart. cursorPos is the row inside that window
        // (0..5).
        for(int i = 0; i < 6; i++) {
        int index = scrollStart + i;
       
        int j = i * 22 + 69;
        
        if(index >= aveage_r.length || aveage_r[index] < 0)
        continue;
        
        // 高亮当前选中项
        if(i == cursorPos) {
        Engine.canvas.setColor(4477299);
        Engine.canvas.fillRect(44, j - 2, 152, 22);
        }
        Engine.canvas.setColor(0);
        Engine.canvas.drawString(Monster.monsterNames[aveage_r[index]], 46, j, 0);
        Engine.canvas.drawString((new StringBuffer(String.valueOf(String.valueOf("")))).append(cosTable[index]).toString(), 122, j, 0);
        }

        buffer.present();
        int current = scrollStart + cursorPos;
        if(Engine.isConfirmPressed()) {
        // The monster is built at level 1 before purchase so its details can be previewed.
        Monster Monster_e = new Monster(aveage_r[current], 1, true);
        showMonsterDetails(Monster_e, -1);
        int placed = 0;
        menu.setItemCount(2);
        menu.setItem(0,"购买怪物");
        menu.setItem(1,"不要了");
        int selectedDialog = dialog.showMenu(menu);
        if (selectedDialog == 0) {	
                    // Gold is charged before placement. The monster goes to the first free party
                    // slot, then to the first free storage slot.
                    if(gold>=cosTable[current])
                    {
                    gold-=cosTable[current];
                    promptChoice(-1, "你获得了R"+Monster_e.name+"N。");
        for(int i = 0; i < 3; i++) {
            if(party[i] == null) {

                placed=1;
                party[i] = Monster_e;
                break;
            }
        }
        if(placed==0)
        {
        promptChoice(-1, "你的怪物被放入了仓库中。");
        }
        if(placed==0) {
        for(int i = 0; i < 20; i++) {
            if(storage[i] == null) {

                placed=1;
                storage[i] = Monster_e;
                break;
            }
        }
        }
        // If party and storage are both full, storage slot 19 is released and overwritten.
        if(placed==0)
        {
        storage[19].releaseResources();
        storage[19] = Monster_e;
        }
                    }
                    else if(gold<cosTable[current])
                    {
                    promptChoice(-1, "你的钱不够。");
                    }
        }
        Engine.clearScreen();
        redraw();

        }
        // 上/下 输入处理（驱动列表滑动）            
        if (Engine.isUpPressed()) {
        if(cursorPos > 0) cursorPos--;
        else if(scrollStart > 0) scrollStart--;
        } else if (Engine.isDownPressed()) {
        if(current < maxIndex){
                if(cursorPos < 5) cursorPos++;
                else scrollStart++;
            }
        }
        Engine.endFrame();
        }
    }

    /**
     * Item shop list. Confirm always opens tradeItem in buy mode. The price column uses the same
     * item 22 discount as tradeItem.
     */
    public final void showTradeMenu(int[] options, boolean useAlternateValue) {
        int maxIndex = options.length - 1; 

        Engine.clearScreen();			
        // 每持有一个22号物品，购买价格打七折
        int c_rate = 1000;	
        for(int i3 = 0; i3 < itemCounts[22]; i3++) {
            c_rate = c_rate * 700 / 1000;
        }

        int cursorPos = 0; 
        int scrollStart = 0; 

        while(!Engine.isCancelPressed()) {
        Engine.beginFrame();
        Engine.clearScreen();
      
        Engine.canvas.setColor(2107201);
        Engine.canvas.fillRect(36, 43, 168, 186);
        Engine.canvas.setColor(14671304);
        Engine.canvas.fillRect(40, 67, 159, 134);
        Engine.canvas.setColor(16777215);
        Engine.canvas.drawString("\u540D\u79F0", 44, 46, 0);
        Engine.canvas.drawString("\u4EF7\u683C", 120, 46, 0);
        Engine.canvas.drawString("\u62E5\u6709", 161, 46, 0);
        Engine.canvas.drawString((new StringBuffer(String.valueOf(String.valueOf("\u73B0\u91D1\uFF1A")))).append(gold).toString(), 50, 207, 0);
        effectTimeline.setFrame(8, true);
        effectTimeline.draw(Engine.canvas, screenWidth>>1, 160);
        for(int i = 0; i < 6; i++) {
        int index = scrollStart + i;// 对应到 options 的索引（考虑滚动偏移）
        int y = i * 22 + 69;//物品循环
        if(index >= options.length || options[index] < 0) continue;
        if(i == cursorPos) {
                    Engine.canvas.setColor(4477299);
                    Engine.canvas.fillRect(44, y - 2, 152, 22);
        }
        int idx = options[index];
        int price = (getExpValue(idx) * c_rate) / 1000;
        Engine.canvas.setColor(0);
        Engine.canvas.drawString(itemNames[idx], 46, y, 0);
        Engine.canvas.drawString((new StringBuffer(String.valueOf(String.valueOf("")))).append(price).toString(), 122, y, 0);
                   
        // The owned column is capped at 99 to match the trading limit.
        int qty=itemCounts[idx]>99?99:itemCounts[idx];
        Engine.canvas.drawString((new StringBuffer(String.valueOf(String.valueOf("")))).append(qty).toString(), 166, y, 0);
        }

        buffer.present();
        int current = scrollStart + cursorPos;
        if(Engine.isConfirmPressed()) {
        tradeItem(options[current], true, useAlternateValue);
        redraw();
        Engine.clearScreen();

        }
        if (Engine.isUpPressed()) {
                    if(cursorPos > 0) {
                        cursorPos--;
                    } else {
                        // 光标在顶，尝试向上滚动
                        if(scrollStart > 0) {
                            scrollStart--;
                        }
                    }
        } else if (Engine.isDownPressed()) {
                    if(current < maxIndex){
                            if(cursorPos < 5) {
                                cursorPos++;
                            } else {
                                // 光标在底，继续可向下移动则滚动
                                scrollStart++;
                            }
                        }
        }
        Engine.endFrame();
        }
    }
}
