package com.renrelix.sospded2yyy;

import app.game.ui.Image;

public class BattleScreen implements Runnable {
    public static MenuRenderer             dialog             =   null;
    public static Menu                     menu               =   null;
    public static Menu                     activeScene        =   null;
    public static GameState                player             =   null;
    public static Image                    background         =   null;
    public static Image                    backdrop           =   null;
    public static Sprite                   effectTimeline     =   null;
    public static int                      gold               =     0;
    public static Monster[]                party              =   new Monster[3];
    public static boolean[]                dirtyFlags         =   null;
    public static int                      alignment;
    public static int                      mapId;
    public static int                      battleState;
    public static int                      cursorY;
    public static int                      battleTeam;
    private static final byte[]            bannerIndex;
    private static final String[]          mapNames;
    public static byte[]                   cacheBytes5;
    public static final int[]              damageTable;
    public static final String[]           itemNames;
    boolean dirty              = false;

	
	
    /**
     * Moves or spawns a hidden pickup NPC near the player, depending on player.state. It does
     * nothing for states 0, 10 and 20 or on map 9.
     */
    public final void tryTriggerEncounter() {
        if(player.state == 0 || player.state == 20 || player.state == 10 || mapId == 9) return;
        // A roll of 20 to 99 triggers, about 80 percent of the time.
        if(RandomUtil.nextInt(1, 100) >= 20) {
            int npcId, envType;
            if(player.state == 1) {
                npcId   = 131;
                envType = 0;
            } else if(player.state == 2) {
                npcId   = 132;
                envType = 0;
            } else if(player.state == 3) {
                npcId   = 133;
                envType = 0;
            } else if(player.state == 4) {
                npcId   = 134;
                envType = 18;
            } else if(player.state == 5) {
                npcId   = 135;
                envType = 2;
            } else {
                npcId   = -1;
                envType = 0;
            }
            // -999 means no tile was accepted. If all five tries fail, spawnX stays -999 and is
            // used as it is.
            int spawnY = -1, spawnX = -999;
            int repositionCount = 0;
            // up to five tries to find a tile of the wanted terrain type
            while(spawnX == -999 && repositionCount < 5){
                repositionCount++;
                spawnX = RandomUtil.nextInt(1, 6);
                spawnY = RandomUtil.nextInt(1, 6);
                if(player.getTerrainAt(player.playerX, player.playerY, spawnX, spawnY) != envType) {
                    spawnX = -999;
                }
            }
            int index = -1;
            // Only one NPC of each pickup type is kept. An existing one is moved rather than a
            // second one spawned.
            for(int i = 0; i < 160; i++) {
                if(NpcController.npcs[i] != null){
                    if(NpcController.npcs[i].typeId == npcId) {
                        index = i;
                        break;
                    }
                }
            }
            // For states with no pickup, npcId is -1, so the lookups run but nothing spawns or
            // moves.
            if(npcId >= 0){
                if(index == -1)
                    NpcController.spawn(npcId, player.playerX, player.playerY, spawnX, spawnY, false);
                else {
                    NpcController.npcs[index].regionX = (byte)player.playerX;
                    NpcController.npcs[index].regionY = (byte)player.playerY;
                    NpcController.npcs[index].tileX   = (byte)spawnX;
                    NpcController.npcs[index].tileY    = (byte)spawnY;
                }
            }
        }
    }
		
	
	
    /**
     * A skill shop loop. When destNpc is the same array object as damageTable, it uses the
     * passive-skill speaker; any other list uses the second speaker. The loop ends on cancel, too
     * little gold, a cancelled party or slot choice, or a duplicate skill.
     */
    public final void learnSkill(int[] destNpc) {
        if(destNpc == damageTable)
            promptChoice(2, "艾丽斯：这里的技能都是R被动技能N，在战斗中无法直接使用，但是它会持续提高你的怪物的一些能力。");
        else
            promptChoice(6, "潘多拉：这里的技能都是R无敌强大的技能N，如果你是穷鬼就不要流口水了。");

        int itemId = 0;
        while(itemId != -1){
            // One row per skill plus "取消", which returns -1 and ends the loop through the while
            // condition.
            menu.setCount(destNpc.length + 1);
            for(int i = 0; i < destNpc.length; i++){
                menu.setOption(i, ResourceLoader.items[destNpc[i]].name + " " + ResourceLoader.items[destNpc[i]].price, destNpc[i]);
            }
            menu.setOption(destNpc.length, "取消", -1);
            redraw();
            itemId = dialog.selectMenuOption(menu);
            if(itemId > -1){
                if(destNpc == damageTable)
                    promptChoice(2, "艾丽斯：R" + ResourceLoader.items[itemId].name + "N，" + ResourceLoader.itemDescriptions[itemId]);
                else
                    promptChoice(6, "潘多拉：R" + ResourceLoader.items[itemId].name + "N，" + ResourceLoader.itemDescriptions[itemId]);
                // Gold is checked right after the description, before any monster is chosen.
                // Running short ends the whole shop.
                if(gold < ResourceLoader.items[itemId].price){
                    if(destNpc == damageTable)
                        promptChoice(2, "艾丽斯：你的钱不够哎？");
                    else
                        promptChoice(6, "潘多拉：你的钱不够哎？");
                    break;
                }
            } else continue;
            if(destNpc == damageTable)
                promptChoice(2, "艾丽斯：要给哪个怪物学呢？");
            else
                promptChoice(6, "潘多拉：要给哪个怪物学呢？");
            redraw();
            int partyIndex = getScore();
			if(partyIndex < 0) break;
			redraw();
            boolean alreadyKnows = false;
            for(int i = 0; i < 4; i++){
                if(party[partyIndex].skillIds[i] == itemId) {
                    promptChoice(-1, "你的怪物已经拥有这个技能了。");
                    alreadyKnows = true;
                    break;
                }
            }
			if(alreadyKnows) break;
            promptChoice(-1, "选择一个位置存放技能，如果这个位置已经有技能了，那么新技能将替换原来的技能。");
            Monster temp = party[partyIndex];
            menu.setCount(4);
            for(int i = 0; i < 4; i++) {
                // Skill ids of 0 or below count as empty slots.
                if(temp.skillIds[i] > 0){
                    menu.setText(i, ResourceLoader.items[temp.skillIds[i]].name);
                } else {
                    menu.setText(i, "空");
                }
            }
            redraw();
            int selection    = dialog.showMenu(menu);
            String name      = "空";
			if(selection < 0) break;
            if(temp.skillIds[selection] > 0)
                name = ResourceLoader.items[temp.skillIds[selection]].name;
            redraw();
			// confirm defaults to 0 (yes), so an empty slot is filled without asking.
			int confirm = 0;
            if(temp.skillIds[selection] > 0){
                promptChoice(-1, "要用" + ResourceLoader.items[itemId].name + "替换" + name + "吗？");
                menu.setCount(2);
                menu.setText(0, "是的");
                menu.setText(1, "不是");
                redraw();
                confirm = dialog.showMenu(menu);
            }
            // Gold is checked again here, and it is only deducted after the skill is written into
            // the slot.
            if(confirm == 0 && gold >= ResourceLoader.items[itemId].price){
                temp.skillIds[selection] = itemId;
                redraw();
                if(destNpc == damageTable)
                    promptChoice(2, "艾丽斯：不错不错，你的" + temp.name + "很聪明，很快就学会了。");
                else
                    promptChoice(6, "潘多拉：不错不错，你的" + temp.name + "很聪明，很快就学会了。");
                gold -= ResourceLoader.items[itemId].price;
            } else if(confirm == 0 && gold < ResourceLoader.items[itemId].price){
                if(destNpc == damageTable)
                    promptChoice(2, "艾丽斯：你的" + temp.name + "虽然很聪明，但是这里教学环境太差了，你要知道没有钱是无法改善这些的。");
                else
                    promptChoice(6, "潘多拉：你的" + temp.name + "虽然很聪明，但是这里教学环境太差了，你要知道没有钱是无法改善这些的。");
            }
            if(destNpc == damageTable)
                promptChoice(2, "艾丽斯：再来看看其它的吧。");
            else
                promptChoice(6, "潘多拉：再来看看其它的吧。");
        }
    }

	
	
    /**
     * Handles the event of the NPC in slot eventIndex. Returns true unless a branch declines the
     * event: a refused or cancelled portal, an unwelcome shrine visit, an event 103 blocked by
     * alignment, or any event id no branch handles.
     */
    public final boolean handleEvent(int eventIndex) {
        boolean cancel = true;
        int eventId = NpcController.npcs[eventIndex].typeId;
        // cursorY is saved so that a branch that changes it, as event 114 does, sets battleState
        // to 1 at the end.
        int lastVal = cursorY;
        // This clears the pending target with x = -1 first, so an event that moves nothing leaves
        // no stale destination behind.
        setCacheBytes4(-1, 0,0,0);
        
        // Ids 101-111, 112, 117, 97 and 150 and up keep the dirty latch, so standing on the same
        // trigger does not fire it again. Any other event clears the latch, which re-arms those
        // triggers.
        if((eventId >= 101 && eventId <= 111) || eventId >= 150 || eventId == 117 || eventId == 97 || eventId == 112);
        else dirty = false;
        
        if(eventId == 112 && !dirty){
            dirty = true;
            int max = mapId;
            // When player.state is 20, the map to check is the one saved in cacheBytes5[4], not
            // the current mapId.
            if(player.state == 20) max = cacheBytes5[4];
            // Only maps above 5 have a gate flag, at index max - 5. For example, map 11 uses
            // dirtyFlags[6]. Once a gate is opened, its flag stays set and the teleport list shows
            // instead.
            if(max > 5 && !dirtyFlags[max - 5] && gold >= 1600) {
                promptChoice(-1, "开启传送点需要1600，要开启吗？");
                menu.setCount(2);
                menu.setText(0, "开启");
                menu.setText(1, "取消");
                int selection = dialog.showMenu(menu);
                RandomUtil.clearInput();
                if(selection == 0) {
                    promptChoice(-1, "你已经开启了这个传送门。");
                    dirtyFlags[max - 5] = true;
                    gold -= 1600;
                    cancel = false;
                    dirty = false;
                } else {
                    dirty = true;
                    cancel = false;
                }
            } else if(max > 5 && !dirtyFlags[max - 5] && gold < 1600){
                promptChoice(-1, "你没有钱开启这个传送点。");
                dirty = true;
                cancel = false;
            } else {
                dirty = true;
                promptChoice(0, "要到那里去呢？");
                // The menu holds 11 rows: 10 destinations plus "取消". Indices 8 and 9 of the loop
                // add no row.
                menu.setCount(11);
                int count  = 0;
                // Each flag index maps to a fixed destination map id, the value stored with the
                // option. Flag 5 maps to 21, flag 1 to 6, and so on. A "!" marks a gate that has
                // not been opened.
                for(int i = 0; i < 12; i++){
                    if(i == 0) {
                        menu.setOption(count++, (dirtyFlags[i] ? "" : "!") + mapNames[bannerIndex[ 0]], 0);
                    } else if(i == 5) {
                        menu.setOption(count++, (dirtyFlags[i] ? "" : "!") + mapNames[bannerIndex[10]], 21);
                    } else if(i == 1) {
                        menu.setOption(count++, (dirtyFlags[i] ? "" : "!") + mapNames[bannerIndex[ 6]], 6);
                    } else if(i == 6) {
                        menu.setOption(count++, (dirtyFlags[i] ? "" : "!") + mapNames[bannerIndex[11]], 11);
                    } else if(i == 2) {
                        menu.setOption(count++, (dirtyFlags[i] ? "" : "!") + mapNames[bannerIndex[ 7]], 7);
                    } else if(i == 3) {
                        menu.setOption(count++, (dirtyFlags[i] ? "" : "!") + mapNames[bannerIndex[ 8]], 8);
                    } else if(i == 4) {
                        menu.setOption(count++, (dirtyFlags[i] ? "" : "!") + mapNames[bannerIndex[ 9]], 9);
                    } else if(i == 7) {
                        menu.setOption(count++, (dirtyFlags[i] ? "" : "!") + mapNames[bannerIndex[12]], 12);
                    } else if(i == 10) {
                        menu.setOption(count++, (dirtyFlags[i] ? "" : "!") + mapNames[bannerIndex[15]], 15);
                    } else if(i == 11) {
                        menu.setOption(count++, (dirtyFlags[i] ? "" : "!") + mapNames[bannerIndex[16]], 16);
                    }
                }
                menu.setOption(count, "取消", -1);
                int selection = dialog.selectMenuOption(menu);
                RandomUtil.clearInput();
                if(selection >= 0) {
                    // The chosen map id becomes mapId directly. The branches below only set the
                    // arrival position for that map.
                    mapId = selection;
                    if(selection == 21) {
                        // Map 21 also records a return point with setCacheBytes5, so leaving it
                        // can go back.
                        setCacheBytes5(1,0,4,3,10);
                        setCacheBytes4(0,1,3,3);
                    } else if(selection == 0){
                        setCacheBytes4(1,0,3,3);
                    } else if(selection == 6){
                        setCacheBytes4(8,4,4,5);
                    } else if(selection == 7){
                        setCacheBytes4(2,1,4,3);
                    } else if(selection == 8){
                        setCacheBytes4(5,4,3,5);
                    } else if(selection == 9){
                        setCacheBytes4(1,0,6,6);
                    } else if(selection == 11){
                        setCacheBytes4(1,1,2,4);
                    } else if(selection == 12){
                        setCacheBytes4(4,6,3,4);
                    } else if(selection == 15){
                        setCacheBytes4(3,0,3,0);
                    } else if(selection == 16){
                        setCacheBytes4(0,3,0,4);
                    }
                } else{
                    dirty = true;
                    cancel = false;
                }
            }
        }
        
        else if(eventId >= 150 && eventId <= 157 && !dirty) {
            dirty = true;
            // An alignment from -20 to -11 turns the player away. The NPC found with findById(0)
            // has its key state set, and dismissNpc(1) is called.
            if(alignment >= -20 && alignment < -10) {
                promptChoice(-1, "这里不欢迎你。");
                setKeyState((byte)1, NpcController.npcs[NpcController.findById(0)]);
                dismissNpc(1);
                cancel = false;
            } else {
                // This saves the current region, NPC 0's tile one row lower, and the current map,
                // so the interior exit can place the player back just outside.
                setCacheBytes5(player.playerX,player.playerY,NpcController.npcs[0].tileX,NpcController.npcs[0].tileY + 1,mapId);
                setCacheBytes4(0,0,3,7);
                
                if(eventId == 152 || eventId == 155) {
                    mapId = 18;
                } else if(eventId == 153) {
                    mapId = 19;
                } else if(eventId == 151 || eventId == 154) {
                    mapId = 20;
                } else if(eventId == 150) {
                    mapId = 21;
                    // Shrine 150 enters map 21 at a different column than the other interiors.
                    setCacheBytes4(0,1,3,7);
                } else if(eventId == 156) {
                    mapId = 22;
                } else if(eventId == 157) {
                    mapId = 23;
                }
            }
        }
        else if(eventId == 117 && !dirty) {
            dirty = true;
            restoreState();
        }

        else if(eventId == 101 && !dirty){
            dirty = true;
            if(mapId == 0){
                mapId = 6;
                setCacheBytes4(0,3,0,3);
                battleState = 1;
            } else {
                mapId = 0;
                setCacheBytes4(1,1,4,7);
                battleState = 0;
            }
        } else if(eventId == 103 && !dirty){
            dirty = true;
            // With alignment from 3 to 6, door 103 stays shut and the event reports false.
            if(alignment > 2 && alignment < 7) {
                cancel = false;
            } else if(mapId == 10){
                mapId = 7;
                setCacheBytes4(2,0,3,1);
                battleState = 5;
            } else {
                mapId = 10;
                setCacheBytes4(1,1,3,7);
                battleState = 0;
            }
        } else if(eventId == 102 && !dirty){
            dirty = true;
            if(mapId == 6) {
                battleTeam = 1;
                mapId = 11;
                setCacheBytes4(0,3,4,7);
                battleState = 3;
            } else {
                mapId = 6;
                setCacheBytes4(10,3,3,0);
                battleState = 1;
            }
        } else if(eventId == 104 && !dirty){
            dirty = true;
            if(mapId == 8){
                mapId = 7;
                setCacheBytes4(0,2,0,2);
                battleState = 5;
            } else {
                mapId = 8;
                setCacheBytes4(0,1,3,4);
                battleState = 10;
            }
        } else if(eventId == 105 && !dirty){
            dirty = true;
            if(mapId == 12){
                mapId = 7;
                setCacheBytes4(5,3,7,4);
                battleState = 5;
            } else {
                mapId = 12;
                setCacheBytes4(0,4,2,4);
                battleState = 15;
            }
        } else if(eventId == 106 && !dirty){
            dirty = true;
            if(mapId == 9){
                mapId = 8;
                setCacheBytes4(5,0,7,5);
                battleState = 10;
            } else {
                mapId = 9;
                setCacheBytes4(0,1,0,5);
                battleState = 0;
            }
        } else if(eventId == 107 && !dirty){
            dirty = true;
            if(mapId == 14){
                mapId = 9;
                setCacheBytes4(3,1,7,5);
                battleState = 0;
            } else {
                mapId = 14;
                setCacheBytes4(0,0,4,0);
                battleState = 15;
            }
        } else if(eventId == 108 && !dirty){
            dirty = true;
            if(mapId == 13){
                mapId = 9;
                setCacheBytes4(3,0,7,5);
                battleState = 0;
            } else {
                mapId = 13;
                setCacheBytes4(0,0,3,0);
                battleState = 15;
            }
        } else if(eventId == 109 && !dirty){
            dirty = true;
            if(mapId == 17){
                mapId = 7;
                setCacheBytes4(0,0,0,3);
                battleState = 5;
            } else {
                mapId = 17;
                setCacheBytes4(0,3,4,7);
                battleState = 3;
            }
        } else if(eventId == 113) {
            battleState++;
            // This picks map 1 to 5 and advances battleState by one on each trigger. For example,
            // a roll of 37 gives 37 % 5 + 1 = 3.
            mapId  = (RandomUtil.nextInt(0, 100) % 5) + 1;
        } else if(eventId == 114) {
            restoreState2();
            // Setting cursorY to -1 makes it differ from lastVal in almost every case, which
            // forces battleState to 1 at the end.
            cursorY    = -1;
        } else
            cancel     = false;
            
        // Pickups 131-136 give itemNames index 15-20, that is typeId - 116, and then hide the NPC
        // by setting regionX to -1. These pickups run after the chain above, which reports false
        // for them.
        if(eventId == 131){
            addCounter(15, 1, true);
            promptChoice(0, "瑞亚：发现" + itemNames[15]);
            NpcController.npcs[eventIndex].regionX = -1;
        }
        else if(eventId == 132){
            addCounter(16, 1, true);
            promptChoice(0, "瑞亚：发现" + itemNames[16]);
            NpcController.npcs[eventIndex].regionX = -1;
        }
        else if(eventId == 133){
            addCounter(17, 1, true);
            promptChoice(0, "瑞亚：发现" + itemNames[17]);
            NpcController.npcs[eventIndex].regionX = -1;
        }
        else if(eventId == 134){
            addCounter(18, 1, true);
            promptChoice(0, "瑞亚：发现" + itemNames[18]);
            NpcController.npcs[eventIndex].regionX = -1;
        }
        else if(eventId == 135){
            addCounter(19, 1, true);
            promptChoice(0, "瑞亚：发现" + itemNames[19]);
            NpcController.npcs[eventIndex].regionX = -1;
        }
        else if(eventId == 136){
            addCounter(20, 1, true);
            promptChoice(0, "瑞亚：发现" + itemNames[20]);
            NpcController.npcs[eventIndex].regionX = -1;
        }
        if(cursorY != lastVal) battleState = 1;
        return cancel;
    }
    
    public final void reportFound(int index) {
        promptChoice(-1, "发现R" + itemNames[index] + "N。");
    }
}
