package com.renrelix.sospded2yyy;

import app.game.ui.Image;

/**
 * Game controller: map triggers, NPC dialogs, shops, and the party and storage state.
 */
public class BattleScreen implements Runnable {

    // ───────────────────────────── Static fields ─────────────────────────────

    public static MenuRenderer dialog = null;

    public static Menu menu = null;

    public static Menu actionPanel = null;

    public static Menu activeScene = null;

    public static Menu backup = null;

    public static AudioPlayer player = null;

    public static Image backdrop = null;

    public static Sprite attackSequence = null;

    // Player and progression state
    public static int gold = 0;

    public static Monster[] party = new Monster[3];

    public static Monster[] storage = new Monster[20];

    public static int activeIndex = 0;

    public static short[] itemCounts;

    public static int alignment;

    public static int lastAction;

    public static int dungeonDepth;

    public static byte[] saveBuffer;

    public static short screenWidth;

    public static short screenHeight;

    public static short maxX;

    public static int quitFlag;

    public static int mapId;

    public static int battleState;

    public static int frameTime;

    public static byte[] colorBytes;

    public static byte[] cacheBytes5;

    public static final int[] attackElements;

    public static final int[] cellHeights;

    public static final int[] rowOffsets;

    public static final int[] colOffsets;

    public static final int[] critRates;

    static boolean isMuted;

    public static final int[] bossIdsA;

    public static final int[] bossIdsB;

    public static final int[] bossIdsC;

    public static final int[] damageTable;

    public static final int[] healthTable;

    static boolean choosingStorage;

    static boolean darkMode;

    public static final String[] itemNames;

    // ───────────────────────────── Instance methods ─────────────────────────────

    /**
     * Handles the interaction with the map object at tile ({@code x}, {@code y})
     * of the player's current region; returns whether a follow-up action was triggered.
     */
    public final boolean handleTriggerTile(final int x, final int y) {
        // This result becomes true only through the guard bypass (type 21) or the inn stay at
        // alignment -40. Every other path returns false.
        boolean result = false;

        // All 160 NPC slots are scanned. Empty slots are skipped, and a slot is handled only if it
        // shares the player's region and sits exactly on the given tile.
        for (int i = 0; i < 160; ++i) {
            final Npc trigger = Npc.npcs[i];
            if (trigger == null) continue;

            if (player.regionX == trigger.regionX && player.regionY == trigger.regionY) {
                if (trigger.tileX != x || trigger.tileY != y) continue;

                // Colliding objects play the blocked sound and end the interaction before any
                // dialog or trigger logic runs.
                if (hasCollision(trigger.typeId)) {
                    Engine.playBlockedSound();
                    return false;
                }

                if (trigger.typeId == 8) {
                    promptChoice(2, "\u6885\uff1a\u5c0a\u656c\u7684\u5524\u9b54\u5e08\uff0c\u6211\u8fd9\u91cc\u6709\u5f88\u591a\u73cd\u8d35\u7684\u7269\u54c1\uff0c\u5305\u62ec\u602a\u517d\u7684\u914d\u65b9\u54e6\uff0c\u60a8\u8981\u770b\u770b\u4e48\uff1f");
                    // The two extra potions are offered only while alignment differs from
                    // lastAction. Buying either one copies alignment into lastAction, which hides
                    // both until alignment changes again.
                    if (alignment != lastAction) menu.setItemCount(6);
                    else menu.setItemCount(4);
                    menu.setOption(0, "\u602a\u7269\u56fe\u9274");
                    menu.setOption(1, "\u533f\u540d\u836f\u5242");
                    menu.setOption(2, "\u672a\u77e5\u7b26\u6587");
                    if (alignment != lastAction) menu.setOption(3, "\u8d85\u5f3a\u836f\u5242");
                    if (alignment != lastAction) menu.setOption(4, "\u5de8\u9b54\u836f\u5242");
                    if (alignment != lastAction) menu.setOption(5, "\u53d6\u6d88");
                    else menu.setOption(3, "\u53d6\u6d88");
                    int imageIndex = dialog.showMenu(menu);
                    // the last entry is "cancel"
                    if (alignment != lastAction) {
                        if (imageIndex == 5) {
                            imageIndex = -1;
                        }
                    } else if (imageIndex == 3) {
                        imageIndex = -1;
                    }

                    if (imageIndex == 0) {
                        promptChoice(2, "\u6885\uff1a\u5594\u539a\u539a~ \u5c0f\u54e5\u773c\u529b\u771f\u597d\uff0c\u8fd9\u4e2a\u56fe\u9274\u662f\u6211\u73cd\u85cf\u597d\u4e45\u7684\uff0c\u53ea\u8981600\u5143\u3002");
                        menu.setItemCount(2);
                        menu.setOption(0, "\u4e70\u4e86");
                        menu.setOption(1, "\u4e0d\u4e70");
                        if (dialog.showMenu(menu) == 0) {
                            if (gold >= 600) {
                                // The tens digit comes from the first roll mod 5 and the units
                                // digit from the second roll mod 9 plus 1, so the index falls
                                // between 1 and 49 and never ends in 0. For example, rolls of 37
                                // and 53 give 2*10 + (8+1) = 29.
                                final int entryIndex = Engine.randomInt(0, 100) % 5 * 10 + (Engine.randomInt(0, 100) % 9 + 1);
                                // A saveBuffer entry of 0 is marked 2 when the entry is obtained.
                                // The 600 gold is deducted whatever the entry's previous value
                                // was.
                                if (saveBuffer[entryIndex] == 0) {
                                    promptChoice(-1, "\u4f60\u83b7\u5f97\u4e86\u4e00\u4e2aR" + Monster.monsterNames[entryIndex] + "N\u7684\u56fe\u9274");
                                    saveBuffer[entryIndex] = 2;
                                } else if (saveBuffer[entryIndex] == 2) promptChoice(-1, "\u4f60\u83b7\u5f97\u4e86\u4e00\u4e2a\u5df2\u7ecf\u62e5\u6709\u7684\u56fe\u9274");
                                gold -= 600;
                                drawStatusBars();
                            } else promptChoice(2, "\u6885\uff1a\u5c0f\u54e5\uff0c\u4f60\u6ca1\u94b1\u6765\u5e72\u5417\u554a\u3002");
                        }
                    } else if (imageIndex == 1) {
                        promptChoice(2, "\u6885\uff1a\u8fd9\u4e2a\u662f\u6211\u8def\u9014\u4e2d\u83b7\u5f97\u7684\u73cd\u8d35\u836f\u5242\u53ea\u89811000\u5143\u3002");
                        menu.setItemCount(2);
                        menu.setOption(0, "\u4e70\u4e86");
                        menu.setOption(1, "\u4e0d\u4e70");
                        if (dialog.showMenu(menu) == 0) {
                            if (gold >= 1000) {
                                final int itemIndex = Engine.randomInt(6, 14);
                                promptChoice(-1, "\u4f60\u83b7\u5f97\u4e86 " + itemNames[itemIndex]);
                                addCounter(itemIndex, 1, false);
                                gold -= 1000;
                                drawStatusBars();
                            } else promptChoice(2, "\u6885\uff1a\u5c0f\u54e5\uff0c\u4f60\u6ca1\u94b1\u6765\u5e72\u5417\u554a\u3002");
                        }
                    } else if (imageIndex == 2) {
                        promptChoice(2, "\u6885\uff1a\u4e0d\u77e5\u540d\u7684\u7b26\u65871000\u5143\u3002");
                        menu.setItemCount(2);
                        menu.setOption(0, "\u4e70\u4e86");
                        menu.setOption(1, "\u4e0d\u4e70");
                        if (dialog.showMenu(menu) == 0) {
                            if (gold >= 1000) {
                                final int runeIndex = Engine.randomInt(0, 5);
                                promptChoice(-1, "\u4f60\u83b7\u5f97\u4e86 " + itemNames[runeIndex]);
                                addCounter(runeIndex, 1, false);
                                itemCounts[runeIndex]++;
                                gold -= 1000;
                                drawStatusBars();
                            } else promptChoice(2, "\u6885\uff1a\u5c0f\u54e5\uff0c\u4f60\u6ca1\u94b1\u6765\u5e72\u5417\u554a\u3002");
                        }
                    } else if (imageIndex == 3) {
                        promptChoice(2, "\u6885\uff1a\u8fd9\u4e2a\u662f\u6211\u975e\u5e38\u56f0\u96be\u624d\u5f97\u5230\u7684\u836f\u5242\uff0c\u89811000\u5143\u3002");
                        menu.setItemCount(2);
                        menu.setOption(0, "\u4e70\u4e86");
                        menu.setOption(1, "\u4e0d\u4e70");
                        if (dialog.showMenu(menu) == 0) {
                            if (gold >= 1000) {
                                lastAction = alignment;
                                addCounter(8, 1, false);
                                gold -= 1000;
                                drawStatusBars();
                                promptChoice(-1, "\u4f60\u83b7\u5f97\u4e86\u4e00\u74f6\u5927\u6cbb\u7597\u6c34");
                            } else promptChoice(2, "\u6885\uff1a\u5c0f\u54e5\uff0c\u4f60\u6ca1\u94b1\u6765\u5e72\u5417\u554a\u3002");
                        }
                    } else if (imageIndex == 4) {
                        promptChoice(2, "\u6885\uff1a\u8fd9\u4e2a\u662f\u6b63\u89c4\u7684\u9b54\u6cd5\u836f\u5242\uff0c\u89811000\u5143\u3002");
                        menu.setItemCount(2);
                        menu.setOption(0, "\u4e70\u4e86");
                        menu.setOption(1, "\u4e0d\u4e70");
                        if (dialog.showMenu(menu) == 0) {
                            if (gold >= 1000) {
                                lastAction = alignment;
                                addCounter(11, 1, false);
                                gold -= 1000;
                                drawStatusBars();
                                promptChoice(-1, "\u4f60\u83b7\u5f97\u4e86\u4e00\u74f6\u5927\u6062\u590d\u6c34");
                            } else promptChoice(2, "\u6885\uff1a\u5c0f\u54e5\uff0c\u4f60\u6ca1\u94b1\u6765\u5e72\u5417\u554a\u3002");
                        }
                    }

                    promptChoice(2, "\u6885\uff1a\u8c22\u8c22\u5149\u4e34\u3002");
                } else if (trigger.typeId == 17) {
                    if (mapId == 0) promptChoice(7, "\u963f\u5c14\u6cd5\uff1a\u602a\u7269\u4e00\u5171\u67095\u4e2a\u7cfb\u522b\uff0c\u6bcf\u4e2a\u7cfb\u522b\u6709\u81ea\u5df1\u4e0d\u540c\u7684\u7279\u8272\uff0c\u4f60\u9700\u8981\u66fe\u6210\u5343\u4e0a\u4e07\u7684\u602a\u7269\u4e2d\u9009\u62e9\u81ea\u5df1\u5408\u9002\u602a\u7269\u4e3a\u81ea\u5df1\u6218\u6597\u3002");
                } else if (trigger.typeId == 18) {
                    if (mapId == 0) promptChoice(6, "\u6b27\u91cc\u65af\uff1a\u5408\u6210\u602a\u7269\u662f\u4e00\u95e8\u5f88\u8bb2\u7a76\u7684\u5b66\u95ee\uff0c\u65b0\u751f\u7684\u602a\u7269\uff0c\u548c\u4f60\u653e\u5728\u4e3b\u602a\u4e0a\u7684\u602a\u7269\u7cfb\u522b\u662f\u4e00\u6837\u7684\u3002\u800c\u53c2\u52a0\u5408\u6210\u7684\u602a\u7269\u7ea7\u522b\u8d8a\u9ad8\uff0c\u65b0\u751f\u7684\u602a\u7269\u4e5f\u5c31\u8d8a\u5f3a\u3002");
                } else if (trigger.typeId == 19) {
                    if (mapId == 0) promptChoice(7, "\u5965\u7c73\u52a0\uff1a\u602a\u7269\u67094\u79cd\u804c\u4e1a\u54e6\uff0c\u6218\u58eb\u53ef\u4ee5\u649e\u5f00\u77f3\u5934\uff0c\u7267\u5e08\u53ef\u4ee5\u7167\u4eae\uff0c\u6cd5\u5e08\u53ef\u4ee5\u5e26\u4f60\u56de\u7a0b\uff0c\u76d7\u8d3c\u80fd\u5e2e\u4f60\u5f00\u5b9d\u7bb1\uff0c\u4f60\u8981\u6839\u636e\u81ea\u5df1\u7684\u9700\u8981\u9009\u62e9\u602a\u7269\u7684\u804c\u4e1a\uff0c\u56e0\u4e3a\u804c\u4e1a\u4e4b\u95f4\u662f\u76f8\u514b\u7684\u54e6\u3002");
                } else if (trigger.typeId == 20) {
                    if (mapId == 0) promptChoice(5, "\u4f2f\u6069\u65af\u5766\uff1a\u770b\u5230\u90a3\u4e2a\u6c34\u6c60\u4e86\u4e48\uff1f\u4f60\u53ef\u4ee5\u8ddf\u6c34\u6c60\u91cc\u7684\u795e\u50cf\u8bb8\u4e00\u4e2a\u613f\u671b\uff0c\u53ea\u8981\u4ea4\u7eb3\u5f88\u5c11\u7684\u4f9b\u54c1\u5c31\u597d\uff0c\u5f88\u65b9\u4fbf\u54e6\u3002");
                } else if (trigger.typeId == 16) {
                    promptChoice(5, "\u6211\u662f\u70bc\u9b54\u5e08\uff0c\u5f88\u7a00\u6709\u7684\u804c\u4e1a\uff0c\u4f46\u53ea\u80fd\u7528\u6765\u8d5a\u70b9\u94b1\uff0c\u5c0a\u656c\u7684\u5524\u9b54\u5e08\u9601\u4e0b\uff0c\u60f3\u8981\u5408\u6210\u602a\u7269\u4e48\uff1f");
                    menu.setItemCount(4);
                    menu.setOption(0, "\u5173\u4e8e\u5408\u6210");
                    menu.setOption(1, "\u5173\u4e8e\u6293\u602a");
                    menu.setOption(2, "\u6211\u8981\u5408\u6210");
                    menu.setOption(3, "\u53d6\u6d88");
                    final int imageIndex = dialog.showMenu(menu);
                    if (imageIndex == 0) {
                        promptChoice(2, "\u5f53\u4f60\u6709\u4e24\u4e2a\u4ee5\u4e0a\u602a\u7269\u7684\u65f6\u5019\u5c31\u53ef\u4ee5\u5728\u6211\u8fd9\u91cc\u5408\u6210\uff0c\u5408\u6210\u4e4b\u540e\u4f60\u5c06\u5931\u53bb\u539f\u6765\u7684\u4e24\u53ea\u602a\u7269\uff0c\u65b0\u602a\u7269\u53ef\u80fd\u6bd4\u539f\u6765\u7684\u602a\u7269\u5f3a\u5927\u4e5f\u53ef\u80fd\u6bd4\u539f\u6765\u5f31\u5c0f\uff0c\u81f3\u4e8e\u600e\u4e48\u6837\u80fd\u628a\u602a\u7269\u70bc\u5230\u66f4\u5f3a\uff0c\u53ea\u80fd\u9760\u4f60\u81ea\u5df1\u6478\u7d22\u4e86\uff0c\u6211\u53ea\u80fd\u544a\u8bc9\u4f60\uff0c\u65b0\u602a\u7269\u5f3a\u5927\u4e0e\u5426\u4e0e\u5b83\u4eec\u7684\u5c5e\u6027\u6709\u5173\u3002");
                    } else if (imageIndex == 1) {
                        promptChoice(2, "\u5f53\u4f60\u624b\u4e2d\u6709\u6293\u602a\u7528\u7684\u7403\u65f6\uff0c\u5c31\u53ef\u4ee5\u5bf9\u654c\u65b9\u602a\u7269\u4f7f\u7528\uff0c\u5bf9\u65b9\u602a\u7269\u5269\u7684\u8840\u8d8a\u5c11\uff0c\u4f60\u7684\u7b26\u8d8a\u9ad8\u7ea7\uff0c\u6210\u529f\u7684\u51e0\u7387\u9ad8\uff0c\u6293\u5230\u7684\u602a\u7269\u4f1a\u6210\u4e3a\u4f60\u7684\u90e8\u4e0b\uff0c\u5982\u679c\u4f60\u624b\u4e2d\u602a\u7269\u6ee1\u4e09\u4e2a\u7684\u8bdd\uff0c\u6293\u5230\u7684\u602a\u7269\u5c31\u76f4\u63a5\u56de\u5230\u4f60\u7684\u602a\u7269\u4ed3\u5e93\u4e86\u3002");
                    } else if (imageIndex == 2) fuseMonsters();
                    else promptChoice(5, "\u591a\u8c22\u60a8\u7684\u5149\u4e34\uff0c\u4f1f\u5927\u7684\u5524\u9b54\u5e08\u3002");
                } else if (trigger.typeId == 7) {
                    promptChoice(6, "\u4ed3\u5e93\u7ba1\u7406\u5458\uff1a\u60a8\u597d\u3002\u6211\u662f\u4e13\u95e8\u8d1f\u8d23\u602a\u7269\u7684\u7ba1\u7406\u5458\uff0c\u9700\u8981\u4ec0\u4e48\u670d\u52a1\u5417\uff1f");
                    menu.setItemCount(5);
                    menu.setOption(0, "\u5b58\u5165");
                    menu.setOption(1, "\u53d6\u51fa");
                    menu.setOption(2, "\u4e22\u5f03");
                    menu.setOption(3, "\u8d2d\u4e70");
                    menu.setOption(4, "\u79bb\u5f00");
                    final int imageIndex = dialog.showMenu(menu);
                    if (imageIndex == 0) {
                        int partyCount = 0;
                        for (int j = 0; j < 3; ++j) if (party[j] != null) ++partyCount;

                        // A deposit needs at least two party members, so the party can never be
                        // emptied through storage.
                        if (partyCount <= 1) {
                            promptChoice(6, "\u4ed3\u5e93\u7ba1\u7406\u5458\uff1a\u4f60\u53ea\u6709\u4e00\u53ea\u602a\u7269\u3002");
                            return result;
                        }

                        // A negative slot from the picker means the player backed out, and then
                        // nothing moves.
                        final int partySlot = getScore();
                        int freeSlot = -1;
                        for (int k = 0; k < 20; ++k) if (storage[k] == null) {
                            freeSlot = k;
                            break;
                        }

                        if (freeSlot >= 0 && partySlot >= 0) {
                            storage[freeSlot] = party[partySlot];
                            party[partySlot] = null;
                        } else if (freeSlot < 0 && partySlot >= 0) {
                            promptChoice(6, "\u4ed3\u5e93\u7ba1\u7406\u5458\uff1a\u4ed3\u5e93\u6ee1\u4e86\uff0c\u8981\u4e22\u6389\u54ea\u53ea\u602a\u7269\uff1f");
                            // When storage is full, the player picks a stored monster to discard.
                            // Its resources are released before the party monster overwrites its
                            // slot.
                            final int score2 = getLevel();
                            if (score2 >= 0) {
                                storage[score2].releaseResources();
                                storage[score2] = party[partySlot];
                                party[partySlot] = null;
                            }
                        }

                        // The deposited slot may have been the active one, so activeIndex moves to
                        // the first occupied party slot.
                        for (int k = 0; k < 3; ++k) if (party[k] != null) {
                            activeIndex = k;
                            break;
                        }

                    } else if (imageIndex == 1) {
                        // choosingStorage stays set only for the duration of this one picker call.
                        choosingStorage = true;
                        final int score3 = getLevel();
                        choosingStorage = false;
                        if (score3 >= 0) {
                            promptChoice(6, "\u4ed3\u5e93\u7ba1\u7406\u5458\uff1a\u66ff\u6362\u54ea\u53ea\u602a\u7269\uff1f");
                            menu.setItemCount(3);
                            // Empty party slots are still listed, with -1 as their extra value, so
                            // a stored monster can be swapped into an empty slot.
                            for (int k = 0; k < 3; ++k) if (party[k] != null) menu.setOption(k, party[k].name, k);
                            else menu.setOption(k, "\u7a7a", -1);
                            // darkMode is raised only while this replacement menu is shown.
                            darkMode = true;
                            final int score4 = dialog.showMenu(menu);
                            darkMode = false;
                            if (score4 >= 0) {
                                final Monster monster = party[score4];
                                party[score4] = storage[score3];
                                storage[score3] = monster;
                            }
                        }
                    } else if (imageIndex == 2) {
                        promptChoice(6, "\u4ed3\u5e93\u7ba1\u7406\u5458\uff1a\u8981\u4e22\u5f03\u54ea\u53ea\u602a\u7269\uff1f");
                        final int score5 = getLevel();
                        if (score5 >= 0) {
                            storage[score5].releaseResources();
                            storage[score5] = null;
                        }
                    } else if (imageIndex == 3) {
                        // Byte 4 of cacheBytes5 selects which stock list the storage keeper sells.
                        // Unlisted values fall back to critRates.
                        if (cacheBytes5[4] == 0) showBuyMenu(attackElements);
                        else if (cacheBytes5[4] == 11) showBuyMenu(cellHeights);
                        else if (cacheBytes5[4] == 12) showBuyMenu(rowOffsets);
                        else if (cacheBytes5[4] == 13) showBuyMenu(colOffsets);
                        else if (cacheBytes5[4] == 14) showBuyMenu(critRates);
                        else showBuyMenu(critRates);
                    }
                } else if (trigger.typeId == 120) {
                    if (mapId == 7) promptChoice(-2, "\u897f\uff1a\u7126\u78b3\u4e4b\u8c37|\u897f\u5357\uff1a\u761f\u75ab\u4e4b\u5730|\u4e1c\u5357\uff1a\u51b0\u96ea\u82d4\u539f");
                    else if (mapId == 8) promptChoice(-2, "\u897f\uff1a\u7075\u517d\u8349\u539f|\u4e1c\uff1a\u541e\u566c\u795e\u5e99");
                    else if (mapId == 9) promptChoice(-2, "\u897f\u5357\uff1a\u7075\u517d\u8349\u539f|\u4e1c\uff1a\u5fae\u98ce\u4e4b\u8c37|\u4e1c\u5357\uff1a\u706b\u7130\u4e4b\u6cb3");
                } else if (trigger.typeId == 121) {
                    if (mapId == 7) promptChoice(-2, "\u897f\uff1a\u761f\u75ab\u4e4b\u5730|\u4e1c\uff1a\u51b0\u96ea\u82d4\u539f");
                } else if (trigger.typeId == 122) {
                    if (mapId == 7) promptChoice(-2, "\u897f\uff1a\u761f\u75ab\u4e4b\u5730|\u4e1c\uff1a\u51b0\u96ea\u82d4\u539f");
                } else if (trigger.typeId == 2 || trigger.typeId == 3) {
                    if (mapId == 0) {
                        promptChoice(2, "\u827e\u4e3d\u65af\uff1a\u6211\u662f\u6280\u80fd\u8bad\u7ec3\u5e08\uff0c\u4f60\u60f3\u4f7f\u4f60\u7684\u602a\u7269\u53d8\u5f97\u5f3a\u5927\u4e48\uff1f\u5b66\u4e60\u4e00\u4e9b\u6280\u80fd\u5427\uff0c\u4f60\u7684\u602a\u7269\u4f1a\u8fc5\u901f\u7684\u5f3a\u5927\u7684\u3002");
                        learnSkill(damageTable);
                        promptChoice(2, "\u827e\u4e3d\u65af\uff1a\u518d\u89c1\u3002");
                    } else {
                        promptChoice(6, "\u6f58\u591a\u62c9\uff1a\u6211\u662f\u8fd9\u91cc\u7684\u5fa1\u7528\u6280\u80fd\u8bad\u7ec3\u5e08\uff0c\u4f60\u60f3\u4f7f\u4f60\u7684\u602a\u7269\u53d8\u5f97\u5f3a\u5927\u4e48\uff1f\u5b66\u4e60\u4e00\u4e9b\u6280\u80fd\u5427\uff0c\u4f60\u7684\u602a\u7269\u4f1a\u8fc5\u901f\u7684\u5f3a\u5927\u7684\u3002");
                        learnSkill(healthTable);
                        promptChoice(6, "\u6f58\u591a\u62c9\uff1a\u518d\u89c1\u3002");
                    }
                } else if (trigger.typeId == 4) {
                    promptChoice(6, "\u82cf\u73ca\uff1a\u554a\uff0c\u60a8\u662f\u5524\u9b54\u5e08\uff0c\u5c0a\u656c\u7684\u5524\u9b54\u5e08\uff0c\u60a8\u9700\u8981\u70b9\u4ec0\u4e48\u5462\uff1f");
                    menu.setItemCount(4);
                    menu.setOption(0, "\u8d2d\u4e70\u9053\u5177");
                    menu.setOption(1, "\u51fa\u552e\u7269\u54c1");
                    menu.setOption(2, "\u533b\u7597\u602a\u7269");
                    menu.setOption(3, "\u53d6\u6d88");
                    final int imageIndex = dialog.showMenu(menu);
                    // The same byte chooses the shop stock here: 10 and 9 have their own lists,
                    // and anything else uses bossIdsA.
                    if (imageIndex == 0) if (cacheBytes5[4] == 10) showTradeMenu(bossIdsB, false);
                    else if (cacheBytes5[4] == 9) showTradeMenu(bossIdsC, false);
                    else showTradeMenu(bossIdsA, false);
                    else if (imageIndex == 1) openSellMenu();
                    else if (imageIndex == 2) {
                        int score6 = 0;
                        // The fee is the sum of levels of party monsters above level 10 that are
                        // missing HP or magic. For example, a damaged level 12 and a damaged level
                        // 8 cost 12. Monsters at level 10 or below are free.
                        for (int l = 0; l < 3; ++l) if (party[l] != null && party[l].level > 10 && (party[l].currentHp != party[l].maxHp || party[l].magicSnapshot != party[l].magic))
                            score6 += party[l].level;
                        promptChoice(6, "\u82cf\u73ca\uff1a\u533b\u7597\u602a\u7269\u6309\u7167\u602a\u7269\u7b49\u7ea7\u6536\u8d39\uff0c10\u7ea7\u4ee5\u4e0b\u4e0d\u6536\u8d39\u3002\u60a8\u7684\u602a\u7269\u533b\u7597\u4e00\u5171\u9700\u8981R" + score6 + "N\u5143\u3002\u8981\u533b\u7597\u5417\uff1f");
                        menu.setItemCount(2);
                        menu.setOption(0, "\u6211\u8981\u533b\u7597");
                        menu.setOption(1, "\u4e0d\u7528\u4e86");
                        final int choice = dialog.showMenu(menu);
                        // A fee of 0 still passes this check, so healing then runs at no cost.
                        // Every party monster is restored, not only the ones that were charged
                        // for.
                        if (choice == 0 && gold >= score6) {
                            gold -= score6;
                            promptChoice(-1, "\u602a\u7269\u4eec\u6062\u590d\u4e86\u6d3b\u529b\u3002");
                            for (int l = 0; l < 3; ++l) if (party[l] != null) {
                                party[l].currentHp = party[l].maxHp;
                                party[l].magicSnapshot = party[l].magic;
                            }
                        } else if (choice == 0 && gold < score6) promptChoice(6, "\u4f60\u6ca1\u6709\u8db3\u591f\u7684\u94b1\u533b\u7597\u602a\u7269\u3002");
                    }

                    promptChoice(6, "\u82cf\u73ca\uff1a\u8c22\u8c22\u5149\u4e34\uff01");
                } else if (trigger.typeId == 15) {
                    // alignment acts as a story stage value. This gate opens only at exactly -20,
                    // and only if isGateOpen agrees.
                    if (alignment == -20) {
                        if (isGateOpen()) {
                            trigger.deactivate(false);
                            redraw();
                        }
                    } else promptChoice(4, "\u58eb\u5175\uff1a\u8fd9\u91cc\u5f88\u5371\u9669\uff0c\u6682\u65f6\u4e0d\u8bb8\u901a\u8fc7\u3002");
                } else if (trigger.typeId >= 40 && trigger.typeId <= 47) {
                    // Soldiers 40 to 47 fight only while alignment is strictly between -20 and
                    // -10. The type offset from 40 selects opponent 0 to 7.
                    if (alignment > -20 && alignment < -10) {
                        promptChoice(4, "\u58eb\u5175\uff1a\u5c31\u51ed\u4f60\u4e5f\u60f3\u6765\u6311\u6218\u6211\u4eec\u9886\u4e3b\u5417\uff1f\u5148\u8fc7\u4e86\u6211\u8fd9\u5173\u518d\u8bf4\u5427\uff0c\u54c8\u54c8\u3002");
                        final int imageIndex = pickOpponent(trigger.typeId - 40, false);
                        // A result of 2 is handled as a loss: revival runs and the interaction
                        // ends immediately.
                        if (imageIndex == 2) {
                            tryRevive();
                            return false;
                        }

                        // A result of 1 is a win. The soldier is removed and alignment advances by
                        // one stage.
                        if (imageIndex == 1) {
                            trigger.deactivate(false);
                            redraw();
                            ++alignment;
                        }
                    } else if (trigger.typeId == 40) {
                        if (mapId == 10 && alignment == -20) promptChoice(4, "\u58eb\u51751\uff1a\u4e0d\u60f3\u5f53\u53a8\u5b50\u7684\u88c1\u7f1d\u4e0d\u662f\u597d\u58eb\u5175\u3002");
                        else if (mapId == 10 && alignment > -10) promptChoice(4, "\u58eb\u51751\uff1a\u9886\u4e3b\u5927\u4eba\uff0c\u60a8\u4f7f\u7528\u8bb8\u613f\u6c60\u4e86\u4e48\uff1f\u524d\u51e0\u5929\u6211\u59b9\u59b9\u4f7f\u7528\u4e86\u8bb8\u613f\u6c60\uff0c\u5f97\u5230\u4e86\u4e00\u53ea\u84dd\u9f99\u54e6\u3002");
                    } else if (trigger.typeId == 41) {
                        if (mapId == 10 && alignment > -10) promptChoice(4, "\u58eb\u51752\uff1a\u6211\u662f\u5361\u4ec0\u8bfa\u7684\u4e0a\u7b49\u5175\uff0c\u7f16\u53f74341\uff0c\u8bf7\u9886\u4e3b\u5927\u4eba\u4e0b\u8fbe\u547d\u4ee4\u3002");
                    } else if (trigger.typeId == 42) {
                        if (mapId == 10 && alignment > -10) promptChoice(4, "\u58eb\u51753\uff1a\u5c01\u5370\u7403\uff0c\u662f\u4e00\u79cd\u5f88\u5f3a\u5927\u7684\u9053\u5177\u3002\u636e\u8bf4\u5546\u4eba\u90a3\u91cc\u6709\u5356\u7684\uff0c\u8c8c\u4f3c\u662f\u8d8a\u8d35\u7684\u8d8a\u597d\u3002");
                        else if (mapId == 7) promptChoice(4, "\u58eb\u517513\uff1a\u56de\u53bb\uff0c\u524d\u9762\u761f\u75ab\u8086\u8650\uff0c\u4f60\u8fd8\u4e0d\u591f\u5f3a\u5927\uff0c\u56de\u53bb\u5427\u3002");
                    } else if (trigger.typeId == 43) {
                        if (mapId == 10 && alignment > -10) promptChoice(4, "\u58eb\u51754\uff1a\u592a\u68d2\u4e86\uff0c\u6211\u5f97\u5230\u4e86\u4e00\u5f20\u6253\u6298\u5361\uff0c\u6240\u6709\u7684\u5546\u54c1\u90fd7\u6298\uff01\u592a\u5212\u7b97\u4e86\u3002");
                    } else if (trigger.typeId == 44) {
                        if (mapId == 10 && alignment > -10) promptChoice(4, "\u58eb\u51755\uff1a\u7a77\u6b7b\u4e86\uff0c\u9760\u6211\u8fd9\u70b9\u5fae\u8584\u7684\u6d25\u8d34\uff0c\u662f\u65e0\u6cd5\u517b\u6d3b\u6211\u4e00\u5bb628\u53e3\u4eba\u7684\uff0c\u6240\u4ee5\u4e00\u653e\u5047\uff0c\u6211\u5c31\u51fa\u53bb\u91c7\u77ff\uff0c\u77ff\u662f\u597d\u4e1c\u897f\uff0c\u6240\u6709\u5546\u4eba\u90fd\u6536\u54e6\uff0c\u53ef\u4ee5\u81f4\u5bcc\u54e6\u3002");
                    } else if (trigger.typeId == 45) {
                        if (mapId == 10 && alignment > -10) promptChoice(4, "\u58eb\u51756\uff1a\u4f20\u8bf4\u5524\u9b54\u5e08\u53ef\u4ee5\u4f7f\u7528\u7279\u6b8a\u7684\u65b9\u6cd5\uff0c\u83b7\u5f97\u53cc\u500d\u751a\u81f3\u591a\u500d\u7684\u4fee\u70bc\u901f\u5ea6\uff0c\u4f60\u53ef\u4ee5\u5c1d\u8bd5\u4e00\u4e0b\uff0c\u5f88\u5feb\u4f60\u7684\u602a\u7269\u5c31\u6210\u957f\u8d77\u6765\u7684\u3002");
                    } else if (trigger.typeId == 46) {
                        if (mapId == 10 && alignment > -10) promptChoice(4, "\u58eb\u51757\uff1a\u795e\u79d8\u5546\u4eba\u5904\u80fd\u4e70\u5230\u602a\u7269\u7684\u914d\u65b9\uff0c\u4e70\u5230\u4e4b\u540e\uff0c\u4f60\u5c31\u80fd\u5728\u56fe\u9274\u91cc\u770b\u5230\u914d\u65b9\u4e86\uff0c\u8fd9\u6837\u60f3\u5408\u6210\u9ad8\u7ea7\u7684\u602a\u7269\u5c31\u65b9\u4fbf\u4e86\u3002");
                        else if (mapId == 7) promptChoice(4, "\u58eb\u517517\uff1a\u524d\u9762\u662f\u51b0\u8840\u82d4\u539f\uff0c\u90a3\u91cc\u7684\u602a\u7269\u5f88\u5371\u9669\uff0c\u4f60\u73b0\u5728\u4e0d\u80fd\u8fc7\u53bb\u3002");
                    } else if (trigger.typeId == 47) {
                        if (mapId == 10 && alignment > -10) promptChoice(4, "\u58eb\u51758\uff1a\u8d35\u65cf\u52cb\u7ae0\uff01\u68a6\u5e7b\u822c\u7684\u4e1c\u897f\uff0c\u5546\u4eba\u6709\u65f6\u5019\u4e3a\u4e86\u8ba8\u597d\u4f60\uff0c\u4f1a\u591a\u7ed9\u4f60\u4e00\u4e9b\u5546\u54c1\u7684\u3002");
                    }
                } else if (trigger.typeId == 48) {
                    if (mapId == 8) promptChoice(4, "\u58eb\u517519\uff1a\u524d\u65b9\u662f\u541e\u566c\u795e\u5e99\uff0c\u662f\u5524\u9b54\u5e08\u76ee\u524d\u7684\u6839\u636e\u5730\uff0c\u4f60\u4e0d\u80fd\u8fc7\u53bb\u3002");
                } else if (trigger.typeId == 21) if (!isBlockedByGuard()) {
                    if (canBypassGuard()) result = true;
                    else promptChoice(5, "\u5361\u6851\uff1a\u9886\u4e3b\u5927\u4eba\uff0c\u60a8\u6709\u4ec0\u4e48\u5429\u5490\uff1f");
                }

                // This chain is separate from the one above. Because each object has a single
                // typeId, only one branch of either chain acts.
                if (trigger.typeId == 96) {
                    promptChoice(-1, "\u53d1\u73b0\u4e00\u4e2a\u5de8\u5927\u7684\u602a\u7269\u8df3\u4e86\u51fa\u6765\u3002");
                    // frameTime chooses the opponent here, and the coin reward scales with
                    // battleState. For example, a battleState of 3 gives 150 gold.
                    final int imageIndex = pickOpponent(frameTime, false);
                    if (imageIndex == 2) tryRevive();
                    else if (imageIndex == 1) {
                        promptChoice(-1, "\u4f60\u53d1\u73b0\u4e86" + battleState * 50 + "\u91d1\u5e01\u3002");
                        gold += battleState * 50;
                    }

                    // isMuted is cleared after this encounter whatever its outcome.
                    isMuted = false;
                    if (imageIndex == 1) {
                        // On a win, type 114 is spawned at the same tile. The old object's regionX
                        // is set to -2 before it is disposed.
                        Npc.spawn(114, trigger.regionX, trigger.regionY, trigger.tileX, trigger.tileY, false);
                        trigger.regionX = -2;
                        trigger.dispose();
                    }
                } else if (trigger.typeId == 24) {
                    if (mapId == 11) {
                        if (alignment == -60) {
                            promptChoice(6, "\u62c9\u5c14\u592b\uff1a\u6211\u662f\u5927\u540d\u9f0e\u9f0e\u7684\u5524\u9b54\u5e08\uff0c\u60f3\u8981\u8f83\u91cf\u4e00\u4e0b\u5417\uff1f");
                            final int imageIndex = pickOpponent(1, true);
                            if (imageIndex == 2) tryRevive();
                            else if (imageIndex == 1) {
                                // Beating this opponent at stage -60 moves the story to -50, which
                                // the type 39 dialog checks for.
                                alignment = -50;
                                trigger.deactivate(false);
                                redraw();
                                promptChoice(-1, "\u5b8c\u6210\u4e86\u8bd5\u70bc\u4efb\u52a1\uff0c\u56de\u53bb\u4e0e\u5df4\u6bd4\u9686\u5bf9\u8bdd\u3002");
                            }
                        } else promptChoice(6, "\u6211\u6709\u4e00\u4e2a\u79d8\u5bc6\u3002");
                    } else if (mapId == 6) promptChoice(6, "\u62c9\u5c14\u592b\uff1a\u56de\u53bb\uff0c\u8fd9\u4e2a\u5c71\u6d1e\u91cc\u7684\u602a\u5f88\u5371\u9669\u3002");
                } else if (trigger.typeId == 31) {
                    if (mapId == 22 || mapId == 23) promptChoice(2, "\u59d7\u59d7\uff1a\u6700\u8fd1\u8eab\u4f53\u4e0d\u8212\u670d\uff0c\u603b\u662f\u95f9\u809a\u5b50\u3002");
                } else if (trigger.typeId == 32) {
                    if (mapId == 22 || mapId == 23) {
                        final int roll = Engine.randomInt(0, 99);
                        // Only a roll of exactly 99 grants three of item 40. Rolls of 97 and 98
                        // get a different line from the other results.
                        if (roll == 99) {
                            promptChoice(3, "\u51a0\u51a0\uff1a\u7ed9\u4f60\u51e0\u4e2a\u836f\u4e38\u5427\uff0c\u522b\u518d\u6765\u70e6\u6211\u4e86\uff0c\u6211\u8981\u53bb\u62ef\u6551\u4e16\u754c\u3002");
                            promptChoice(-1, "\u83b7\u5f97\u4fee\u70bc\u836f\u5242 x 3");
                            addCounter(40, 3, false);
                        } else if (roll >= 97) promptChoice(3, "\u51a0\u51a0\uff1a\u4e0d\u8981\u518d\u70b9\u4e86\uff0c\u6ca1\u6709\u4e1c\u897f\u4e86\u5566\u3002");
                        else promptChoice(3, "\u51a0\u51a0\uff1a\u6211\u7684\u5c71\u7f8a\u80e1\u5f88\u5e05\u6c14\u5427\u3002");
                    }
                } else if (trigger.typeId == 34) {
                    if (mapId == 22 || mapId == 23) promptChoice(5, "\u7425\u7425\uff1a\u4f60\u7684\u7956\u5148\u5728\u5ffd\u60a0\u7740\u4f60\u3002");
                    else if (mapId == 17) {
                        promptChoice(6, "\u5c0f\u5409\uff1a\u88ab\u4f60\u53d1\u73b0\u4e86\uff0c\u53d7\u6b7b\u5427\uff01");
                        final int imageIndex = pickOpponent(13, true);
                        if (imageIndex == 2) tryRevive();
                        else if (imageIndex == 1) {
                            // Winning here sets alignment to -1 before the follow-up scene runs.
                            alignment = -1;
                            trigger.deactivate(false);
                            redraw();
                            runBattleScene();
                        }
                    }
                } else if (trigger.typeId == 35) {
                    if (mapId == 22 || mapId == 23) promptChoice(6, "\u5df4\u5c14\uff1a\u6211\u662f17\u5c81\u7684\u7cd6\u7cd6\uff0c\u6c38\u8fdc17\u5c81\u54e6\uff0c\u6211\u662f\u8fd9\u91cc\u7684\u201c\u652f\u914d\u8005\u201d\u3002");
                } else if (trigger.typeId == 36) {
                    if (mapId == 22 || mapId == 23) promptChoice(7, "\u66e6\u66e6\uff1a\u7237\u4eec\uff0c\u5403\u4e86\u5417\uff1f");
                } else if (trigger.typeId == 33) {
                    if (mapId == 22 || mapId == 23) promptChoice(4, "\u6bc5\u6bc5\uff1a\u4f60\u7a33\u7740\u70b9\uff0c\u90fd\u7ed9\u6211\u7cbe\u795e\u8d77\u6765\u3002");
                } else if (trigger.typeId == 50) {
                    promptChoice(-1, "\u9047\u5230\u4e86\u77f3\u5934\uff0c\u8981\u662f\u7528\u6218\u58eb\u804c\u4e1a\u7684\u51b2\u649e\u6280\u80fd\u5c31\u80fd\u51b2\u5f00\u3002");
                    int warriorSlot = -1;
                    // If several party monsters qualify, the last qualifying slot is used.
                    for (int i1 = 0; i1 < 3; ++i1) if (party[i1] != null && party[i1].element == 0 && party[i1].speed >= 1000) warriorSlot = i1;

                    if (warriorSlot >= 0) {
                        promptChoice(-1, "\u8981\u4f7f\u7528\u5417\uff1f");
                        menu.setItemCount(2);
                        menu.setOption(0, "\u4f7f\u7528");
                        menu.setOption(1, "\u7b97\u4e86");
                        if (dialog.showMenu(menu) == 0) {
                            final Monster monster = party[warriorSlot];
                            useItem(monster);
                        }
                    }
                } else if (trigger.typeId == 12) {
                    final int roll = Engine.randomInt(0, 100);
                    // The chest's regionX is changed before the roll, so the chest is consumed
                    // whatever it yields.
                    trigger.regionX = -100;
                    if (roll < 30) {
                        final int coins = Engine.randomInt(1, 100);
                        promptChoice(-1, "\u4f60\u6253\u5f00\u7bb1\u5b50\u53d1\u73b0\u4e86R" + coins + "\u91d1\u5e01N\u3002");
                        addEnergy(coins, true);
                    } else if (roll < 60) {
                        // Negative results, from -5 to -1, stand for an empty chest. Only
                        // non-negative values index itemNames.
                        final int itemIndex = Engine.randomInt(-5, 20);
                        if (itemIndex < 0) promptChoice(-1, "\u4f60\u6253\u5f00\u7bb1\u5b50\u53d1\u73b0\u4ec0\u4e48\u4e5f\u6ca1\u6709\u3002");
                        else {
                            addCounter(itemIndex, 1, true);
                            promptChoice(-1, "\u4f60\u6253\u5f00\u7bb1\u5b50\u53d1\u73b0\u4e86\u4e00\u4e2aR" + itemNames[itemIndex] + "N\u3002");
                        }
                    } else {
                        // The species index is built like the entry index above: a tens digit from
                        // the first roll and a units digit from 1 to 9.
                        final int species = Engine.randomInt(0, 4) * 10 + Engine.randomInt(1, 9);
                        // The wild monster is created at the active party monster's level.
                        final byte level2 = party[activeIndex].level;
                        final Monster monster = new Monster(species, level2, false);
                        if (canAct(monster)) {
                            if (monster.currentHp <= 0) {
                                // Catch chance falls with level: 10 up to level 5, 5 for levels 6
                                // to 15, 1 for levels 16 to 35, and no catch attempt above 35.
                                int catchChance = 10;
                                if (monster.level > 5 && monster.level <= 15) catchChance = 5;
                                else if (monster.level > 15 && monster.level <= 35) catchChance = 1;
                                else if (monster.level > 35) catchChance = 0;
                                if (catchChance > 0) tryCatchMonster(monster, catchChance, false);
                            }
                        } else tryRevive();
                        // The temporary Monster and its battle data go out of scope here, so a
                        // collection is requested right away.
                        System.gc();
                    }
                } else if (trigger.typeId == 13) promptChoice(-1, "\u9501\u4f4f\u4e86");
                else if (trigger.typeId == 14) {
                    promptChoice(-2, "\u4f60\u60f3\u8bb8\u613f\u5417\uff1f\u4ea4\u7eb3\u4f9b\u54c1\uff0c\u795e\u4ed9\u4f1a\u6ee1\u8db3\u4f60\u4e00\u4e2a\u613f\u671b\u3002");
                    menu.setItemCount(2);
                    menu.setOption(0, "\u8bb8\u613f");
                    menu.setOption(1, "\u518d\u89c1");
                    if (dialog.showMenu(menu) == 0) performSacrifice();
                } else if (trigger.typeId == 39) {
                    // Type 39 dispatches on the story stage. Stages -50 and -40 both end at -40,
                    // and only -50 grants item 31.
                    if (alignment == -80) runScene80();
                    else if (alignment == -78) runScene78();
                    else if (alignment == -70) runScene70();
                    else if (alignment == -40 || alignment == -50) {
                        if (alignment == -50) {
                            promptChoice(3, "\u5df4\u6bd4\u9686\uff1a\u5f88\u9ad8\u5174\uff0c\u4f60\u5b8c\u6210\u4e86\u4f60\u7684\u7b2c\u4e00\u5929\u7684\u4fee\u70bc\u3002\u4eca\u540e\u6bcf\u5929\u6211\u4eec\u90fd\u4f1a\u5982\u6b64\u7684\u4fee\u70bc\u3002");
                            promptChoice(0, "\u745e\u4e9a\uff1a\u662f\uff0c\u6211\u6709\u5403\u82e6\u7684\u5fc3\u7406\u51c6\u5907\u3002");
                            promptChoice(3, "\u5df4\u6bd4\u9686\uff1a\u8fd9\u4e2aR\u94fe\u63a5\u6c34\u6676N\u9001\u7ed9\u4f60\u5427\uff0c\u5b83\u80fd\u591fR\u4f7f\u65b0\u5408\u6210\u7684\u602a\u517d\u5b75\u5316N\u3002\u6700\u8fd1\u6211\u4eec\u65b0\u4fee\u5efa\u4e86\u4e00\u4e2aR\u8bb8\u613f\u6c60N\uff0c\u4f60\u53ef\u4ee5\u7528\u5b83\u732e\u796d\uff0cR\u53ec\u5524\u4f20\u8bf4\u4e2d\u7684\u795e\u4ed9N\uff0c\u8fd0\u6c14\u597d\u7684\u8bdd\u4f1a\u5f97\u5230\u4e00\u53ea\u7a00\u6709\u602a\u7269\u3002");
                            addCounter(31, 1, false);
                        }

                        promptChoice(3, "\u5df4\u6bd4\u9686\uff1a\u4e0eR\u5229\u5b89\u5a1cN\u5bf9\u8bdd\uff0c\u53bb\u4f11\u606f\u5427\u3002");
                        alignment = -40;
                    } else if (checkStage151()) dungeonDepth = 160;
                    else if (checkStage251()) dungeonDepth = 260;
                    else promptChoice(3, "\u5df4\u6bd4\u9686\uff1a\u5c0a\u656c\u7684\u738b\u5b50\uff0c\u89c9\u5f97\u4fee\u70bc\u8f9b\u82e6\u4e48\uff1f");
                } else if (trigger.typeId == 22) {
                    promptChoice(2, "\u5229\u5b89\u5a1c\uff1a\u5c0a\u656c\u7684\u5ba2\u4eba\uff0c\u60a8\u8981\u4f11\u606f\u5417\uff1f\u53ea\u9700\u898150\u91d1\u5e01");
                    menu.setItemCount(2);
                    menu.setOption(0, "\u4f4f\u5bbf");
                    menu.setOption(1, "\u518d\u89c1");
                    final int imageIndex = dialog.showMenu(menu);
                    if (imageIndex == 0) if (gold >= 50) {
                        gold -= 50;
                        if (imageIndex == 0) {
                            for (int i2 = 0; i2 < 3; ++i2) if (party[i2] != null) {
                                party[i2].magicSnapshot = party[i2].magic;
                                party[i2].currentHp = party[i2].maxHp;
                            }

                        }
                    } else promptChoice(2, "\u5229\u5b89\u5a1c\uff1a\u5bf9\u4e0d\u8d77\uff0c\u60a8\u7684\u94b1\u4e0d\u591f\uff01");
                    // The story advance at -40 happens whether or not the player paid for the
                    // stay. Any other stage runs the intro instead.
                    if (alignment == -40) {
                        setCacheBytes4(1, 1, 3, 4);
                        alignment = -30;
                        result = true;
                    } else runIntro(true);
                }
            }
        }

        return result;
    }
}
