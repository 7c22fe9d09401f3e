/*
 * Keeps a pool of 160 NPC slots in a static array and runs them every frame. spawn fills the first
 * free slot with region, tile and per-type frame and visibility settings, may add sprite-less
 * type-97 placeholders around large objects, then attaches a sprite picked by type. renderAll
 * clears every updated flag, then keeps asking nextToUpdate for the undrawn NPC on the highest
 * global row, so lower NPCs are painted over upper ones; it calls drawSelf on each and may give
 * wandering NPCs a random move request. drawSelf turns a request into a half-tile step spread over
 * two calls and, for type 0, moves a follower sprite. clearAll and dispose release sprites and
 * empty the slots.
 */
package com.renrelix.sospded2yyy;

import app.game.ui.Graphics;

public class Npc {
    /**
     * Added to every NPC's screen position and to the follower's draw position, so changing them
     * shifts all NPCs together.
     */
    public static int offsetX = 0;       // 所有Npc的偏移
    public static int offsetY = 0;
    /**
     * A slot index is the id returned by spawn and findById; null marks a free slot. renderAll
     * treats slot 0 as the NPC shown in both talk focus modes.
     */
    public static Npc[] npcs = new Npc[160];            // NPC列表
    public static byte[] npcStates = new byte[160];
    static Sprite followSprite = null;   // 用来跟随的一个模板
    static boolean followEnabled;              // 是否允许跟随
    /**
     * Screen coordinates of the follower without offsetX/offsetY, which are added only when it is
     * drawn.
     */
    static int followX;              // 跟随模板的位置
    static int followY;
    /**
     * Set after the follower has moved the first half of a step, so the next still call of
     * drawSelf completes the other half.
     */
    static boolean followPending;              // 是否等待更新
    static Sprite focusSprite = null;    // NPC说话时，遮盖屏幕的焦点精灵

    /**
     * Regions are 8 tiles across; nextToUpdate builds a global row as tileY + regionY * 8.
     */
    public byte regionX = -1;           // 精灵区域地址
    public byte regionY = -1;
    public byte tileX = -1;             // 所在位置
    public byte tileY = -2;
    /**
     * drawSelf skips negative types, and also 97, 117 and 101 to 111.
     */
    public int typeId = -1;             // -1：内容无效

    public Sprite sprite;
    public boolean visible = true;
    public int direction = 0;           // 四个方向：0上 1下 2左 3右
    /**
     * Animation index for each direction; drawSelf reads entries 0 to 3 through direction.
     */
    public int[] frames = {0, 1, 2, 3, 4, 5};          // 帧配置
    /**
     * Starts at -1 so the first drawSelf call always sets the animation.
     */
    private int lastDirection = -1;            // 上次运动方向
    /**
     * True between the call that draws the half step and the call that commits the tile change.
     */
    private boolean stepping = false;          // 执行一步
    public boolean wander = false;              // 玩家在同一区域时随机走动
    /**
     * drawSelf handles one request per call and clears it, checking up, then down, left and right.
     */
    public boolean requestUp = false;        // 移动请求，这里只维护和执行
    public boolean requestDown = false;
    public boolean requestLeft = false;
    public boolean requestRight = false;
    /**
     * Cleared at the start of renderAll and set by nextToUpdate, so each NPC is drawn once per
     * pass.
     */
    private boolean updated = false;           // 记录它是否在这次绘制中更新过了已经

    // 构造
    private Npc(int id) {
        typeId = id;
    }

    // 按类型找NPC，返回第一个匹配的下标
    public static final int findById(int id) {
        // Linear scan; returns the lowest slot whose typeId matches, or -1 if none does.
        int k = -1;

        for (int i = 0; i < 160; i++) {
            if (npcs[i] != null && npcs[i].typeId == id) {
                k = i;
                break;
            }
        }

        return k;
    }

    // 新建一个NPC并设置方向
    public static final int spawnWithDirection(int type, int rX, int rY, int x, int y, int dir, boolean wander) {
        // The direction is set after spawn, so it overrides the type default (1 for types up to
        // 100, 0 for type 50).
        int id = spawn(type, rX, rY, x, y, wander);

        if (id > -1) {
            npcs[id].direction = dir;
        }

        return id;
    }

    // 新建一个NPC，返回其下标
    public static final int spawn(int type, int rX, int rY, int x, int y, boolean wander) {
        int k = -1;

        // 找一个空位置
        for (int i = 0; i < 160; i++) {
            if (npcs[i] == null) {
                k = i;
                break;
            }
        }

        // 然后根据类型设置属性
        if (k > -1) {
            npcs[k] = new Npc(type);
            // Coordinates are narrowed to byte.
            npcs[k].regionX = (byte) rX;
            npcs[k].regionY = (byte) rY;
            npcs[k].tileX = (byte) x;
            npcs[k].tileY = (byte) y;
            npcs[k].wander = wander;

            // Types above 100 start hidden and keep direction 0; the others face down.
            if (type > 100) {
                npcs[k].visible = false;
            } else {
                npcs[k].direction = 1;
            }
        } else {
            System.err.println("Error! NPCList Out!");
            return k;
        }

        // With the first four entries zero, every direction shows animation 0.
        if ((type >= 11 && type <= 14) || type == 23) {
            npcs[k].frames[0] = 0;
            npcs[k].frames[1] = 0;
            npcs[k].frames[2] = 0;
            npcs[k].frames[3] = 0;
        }

        if (type >= 30 && type <= 36) {
            npcs[k].frames[0] = 0;
            npcs[k].frames[1] = 1;
            npcs[k].frames[2] = 2;
            npcs[k].frames[3] = 3;
        } else if (type == 39) {
            npcs[k].frames[0] = 3;
            npcs[k].frames[1] = 1;
            npcs[k].frames[2] = 2;
            npcs[k].frames[3] = 3;
        } else if (type == 50) {
            npcs[k].direction = 0;
        } else if (type == 125 || type == 126 || type == 127) {
            // Type 125 uses animation 0, 126 uses 1 and 127 uses 2.
            npcs[k].frames[0] = (type - 125);
        } else if (type == 120 || type == 121 || type == 122) {
            // Shows these types again after the hiding for types above 100.
            npcs[k].visible = true;
        } else if (type == 113 || type == 114) {
            npcs[k].frames[0] = 1;
            npcs[k].frames[1] = 1;
            npcs[k].frames[2] = 1;
            npcs[k].frames[3] = 1;
        }

        // 部分NPC周围附带占位用的97号NPC
        if (type == 14) {
            spawn(97, rX, rY, x - 1, y, false);
            spawn(97, rX, rY, x + 1, y, false);
        } else if (type >= 150 && type <= 160) {
            if (type == 150) {
                spawn(97, rX, rY, x - 1, y, false);
                spawn(97, rX, rY, x - 2, y, false);
                spawn(97, rX, rY, x - 3, y, false);
                spawn(97, rX, rY, x + 1, y, false);
                spawn(97, rX, rY, x + 2, y, false);
                spawn(97, rX, rY, x + 3, y, false);
                spawn(97, rX, rY, x - 3, y - 1, false);
                spawn(97, rX, rY, x + 0, y - 1, false);
                spawn(97, rX, rY, x + 3, y - 1, false);
                spawn(97, rX, rY, x - 1, y - 2, false);
                spawn(97, rX, rY, x - 2, y - 2, false);
                spawn(97, rX, rY, x - 3, y - 2, false);
                spawn(97, rX, rY, x + 0, y - 2, false);
                spawn(97, rX, rY, x + 1, y - 2, false);
                spawn(97, rX, rY, x + 2, y - 2, false);
                spawn(97, rX, rY, x + 3, y - 2, false);
            } else {
                spawn(97, rX, rY, x - 1, y, false);
                spawn(97, rX, rY, x + 1, y, false);
                spawn(97, rX, rY, x - 1, y - 1, false);
                spawn(97, rX, rY, x + 0, y - 1, false);
                spawn(97, rX, rY, x + 1, y - 1, false);
                spawn(97, rX, rY, x - 1, y - 2, false);
                spawn(97, rX, rY, x + 0, y - 2, false);
                spawn(97, rX, rY, x + 1, y - 2, false);
            }

            // Only frames[0] depends on the type; entries 1 to 3 are zeroed below for every type
            // from 150 to 160.
            if (type == 151) {
                npcs[k].frames[0] = 1;
            } else if (type == 152) {
                npcs[k].frames[0] = 0;
            } else if (type == 153) {
                npcs[k].frames[0] = 2;
            } else if (type == 154) {
                npcs[k].frames[0] = 1;
            } else if (type == 155) {
                npcs[k].frames[0] = 0;
            } else if (type == 156) {
                npcs[k].frames[0] = 3;
            } else if (type == 157) {
                npcs[k].frames[0] = 3;
            }

            npcs[k].frames[1] = 0;
            npcs[k].frames[2] = 0;
            npcs[k].frames[3] = 0;
        }

        // 97和117号之外的NPC需要精灵
        if (npcs[k].sprite == null && npcs[k].typeId != 97 && npcs[k].typeId != 117) {
            npcs[k].sprite = createSprite(type);
        }

        return k;
    }

    // 清空全部NPC
    public static final void clearAll() {
        // Each NPC is disposed before its slot is nulled, so its sprite is released first;
        // BattleScreen.settle runs after all slots are empty.
        for (int i = 0; i < 160; i++) {
            if (npcs[i] != null) {
                npcs[i].dispose();
                npcs[i] = null;
            }
        }

        BattleScreen.settle();
    }

    // 全部绘制
    public static final void renderAll(Graphics g) {
        // 先取消刷新
        for (int i = 0; i < 160; i++) {
            // Without this reset nextToUpdate would return -1 at once and nothing would be drawn.
            if (npcs[i] != null) {
                npcs[i].updated = false;
            }
        }

        // 全部处理一下
        int m;

        // Ends when nextToUpdate finds no undrawn NPC. A request set below takes effect at the
        // NPC's next drawSelf call, in the next frame.
        for (m = nextToUpdate(); m > -1; m = nextToUpdate()) {
            npcs[m].drawSelf(g);

            if (npcs[m].wander) {
                // Only results 0 to 3 set a request; any other value leaves the NPC standing.
                int dir = Engine.randomInt(0, 100);

                // An NPC outside the map's current region is forced to 99, so it never wanders
                // there.
                if (npcs[m].regionX != BattleScreen.gameMap.tileX
                        || npcs[m].regionY != BattleScreen.gameMap.tileY) {
                    dir = 99;
                }

                // The range checks keep the target tile inside 0 to 7.
                if (dir == 0 && npcs[m].tileY > 0) {
                    npcs[m].requestUp = true;
                } else if (dir == 1 && npcs[m].tileY < 7) {
                    npcs[m].requestDown = true;
                } else if (dir == 2 && npcs[m].tileX > 0) {
                    npcs[m].requestLeft = true;
                } else if (dir == 3 && npcs[m].tileX < 7) {
                    npcs[m].requestRight = true;
                }
            }
        }

        // 检查是否在说话，如果是，还要绘制突出条
        if (AudioPlayer.regionFlag == 1) {
            // 整个区域涂黑，只画0号NPC
            g.setColor(0);
            // Blacks out the 240 by 240 area below the 25-pixel top offset, then draws slot 0
            // again on top.
            g.fillRect(0, 25, 240, 240);
            npcs[0].drawSelf(g);
        } else if (AudioPlayer.regionFlag == 2) {
            // 0号NPC周围以外的区域涂黑，再画焦点
            g.setColor(0);
            // The four rectangles leave a 3 by 3 tile window around slot 0. For tileX 3 and tileY
            // 4 the window spans x 60 to 150 and y 90 to 180, each y plus 25.
            g.fillRect(0, 25, (npcs[0].tileX + 2) * 30, (npcs[0].tileY - 1) * 30);
            g.fillRect((npcs[0].tileX + 2) * 30, 25, (8 - npcs[0].tileX - 2) * 30, (npcs[0].tileY + 2) * 30);
            g.fillRect(0, (npcs[0].tileY - 1) * 30 + 25, (npcs[0].tileX - 1) * 30, (8 - npcs[0].tileY + 1) * 30);
            g.fillRect((npcs[0].tileX - 1) * 30, (npcs[0].tileY + 2) * 30 + 25, (8 - npcs[0].tileX + 1) * 30, (8 - npcs[0].tileY + 1) * 30);

            // Created on first use and kept for later frames.
            if (focusSprite == null) {
                focusSprite = new Sprite("focus");
            }

            focusSprite.draw(g, npcs[0].tileX * 30 + 15, npcs[0].tileY * 30 + 15 + 25);
            focusSprite.nextFrame();
        }
    }

    //==========================================================================
    //== 各种NPC对应的模型
    //==========================================================================
    // 按类型创建精灵
    private static Sprite createSprite(int type) {
        // Maps each listed type to a sprite resource; several types share one resource.
        Sprite s = null;

        if (type == 0) {
            s = new Sprite("tangshop");
        } else if (type == 1) {
            s = new Sprite("npc1");
        } else if (type == 2) {
            s = new Sprite("npc2");
        } else if (type == 3) {
            s = new Sprite("npc6");
        } else if (type == 4) {
            s = new Sprite("npc6");
        } else if (type == 5) {
            s = new Sprite("npc4");
        } else if (type == 6) {
            s = new Sprite("npc5");
        } else if (type == 8) {
            s = new Sprite("npc2");
        } else if (type == 7) {
            s = new Sprite("npc6");
        } else if (type == 39) {
            s = new Sprite("npc3");
        } else if (type == 120 || type == 121 || type == 122) {
            s = new Sprite("pai");
        } else if (type == 12 || type == 13) {
            s = new Sprite("elf");
        } else if (type == 15) {
            s = new Sprite("npc5");
        } else if (type >= 40 && type <= 48) {
            s = new Sprite("npc4");
        } else if (type == 16) {
            s = new Sprite("npc5");
        } else if (type == 17) {
            s = new Sprite("npc5");
        } else if (type == 18) {
            s = new Sprite("npc2");
        } else if (type == 19) {
            s = new Sprite("npc4");
        } else if (type == 20) {
            s = new Sprite("npc5");
        } else if (type == 25) {
            s = new Sprite("npc4");
        } else if (type == 26) {
            s = new Sprite("npc3");
        } else if (type == 27) {
            s = new Sprite("npc2");
        } else if (type == 96) {
            s = new Sprite("stone");
        } else if (type == 112) {
            s = new Sprite("men");
        } else if (type == 113) {
            s = new Sprite("stone");
        } else if (type == 114) {
            s = new Sprite("stone");
        } else if (type == 51) {
            s = new Sprite("qiu");
        } else if (type == 52) {
            s = new Sprite("shuijing");
        } else if (type == 50) {
            s = new Sprite("qingchu");
        } else if (type == 53) {
            s = new Sprite("kulou");
        } else if (type == 54) {
            s = new Sprite("fubing");
        } else if (type == 131) {
            s = new Sprite("item");
        } else if (type == 132) {
            s = new Sprite("item");
        } else if (type == 133) {
            s = new Sprite("item");
        } else if (type == 134) {
            s = new Sprite("item");
        } else if (type == 135) {
            s = new Sprite("item");
        } else if (type == 136) {
            s = new Sprite("item");
        } else if (type == 125) {
            s = new Sprite("cao");
        } else if (type == 126) {
            s = new Sprite("cao");
        } else if (type == 127) {
            s = new Sprite("cao");
        } else if (type == 150) {
            s = new Sprite("fang2");
        } else if (type == 151) {
            s = new Sprite("fang1");
        } else if (type == 152) {
            s = new Sprite("fang1");
        } else if (type == 153) {
            s = new Sprite("fang1");
        } else if (type == 154) {
            s = new Sprite("fang1");
        } else if (type == 155) {
            s = new Sprite("fang1");
        } else if (type == 156) {
            s = new Sprite("fang1");
        } else if (type == 157) {
            s = new Sprite("fang1");
        } else if (type == 30) {
            s = new Sprite("npc1");
        } else if (type == 31) {
            s = new Sprite("npc2");
        } else if (type == 32) {
            s = new Sprite("npc3");
        } else if (type == 33) {
            s = new Sprite("npc4");
        } else if (type == 34) {
            s = new Sprite("npc5");
        } else if (type == 35) {
            s = new Sprite("npc6");
        } else if (type == 36) {
            s = new Sprite("npc7");
        } else if (type == 22) {
            s = new Sprite("npc2");
        } else if (type == 14) {
            s = new Sprite("xuyuan");
        } else if (type == 21) {
            s = new Sprite("npc4");
        } else if (type == 23) {
            s = new Sprite("xiang");
        } else if (type == 24) {
            s = new Sprite("npc2");
        }

        return s;
    }

    // 绘制自己
    // 先走半格，下一次绘制时再更新位置
    // ==============================================================================
    private void drawSelf(Graphics g) {
        // Placeholder and hidden-range types return before any position or animation state
        // changes.
        if (typeId < 0 || typeId == 97 || typeId == 117 || (typeId >= 101 && typeId < 112)) {
            return;
        }

        // 用偏移量来计算
        int offx = 0;
        int offy = 0;
        int pox = BattleScreen.gameMap.tileX;
        int poy = BattleScreen.gameMap.tileY;

        // 不在相邻区域内，就不画
        if (Engine.abs(pox - regionX) > 1 || Engine.abs(poy - regionY) > 1) {
            return;
        }

        // 按所在区域计算偏移
        if (pox > regionX) {
            offx = -BattleScreen.canvasWidth;
        } else if (pox < regionX) {
            offx = BattleScreen.canvasWidth;
        }

        if (poy > regionY) {
            offy = -BattleScreen.displayWidth;
        } else if (poy < regionY) {
            offy = BattleScreen.displayWidth;
        }

        // A step takes two calls. The call that accepts a request draws the NPC 15 pixels (half a
        // 30-pixel tile) toward the target and sets stepping; the next call moves tileX or tileY
        // by one and clears stepping. A blocked request still turns the NPC.
        if (!stepping) {
            // 如果启动移动
            if (requestUp) {
                direction = 0;

                if (BattleScreen.gameMap.canMoveTo(tileX, tileY - 1)) {
                    offy -= 15;
                    stepping = true;
                }

                requestUp = false;
            } else if (requestDown) {
                direction = 1;

                if (BattleScreen.gameMap.canMoveTo(tileX, tileY + 1)) {
                    offy += 15;
                    stepping = true;
                }

                requestDown = false;
            } else if (requestLeft) {
                direction = 2;

                if (BattleScreen.gameMap.canMoveTo(tileX - 1, tileY)) {
                    offx -= 15;
                    stepping = true;
                }

                requestLeft = false;
            } else if (requestRight) {
                direction = 3;

                if (BattleScreen.gameMap.canMoveTo(tileX + 1, tileY)) {
                    offx += 15;
                    stepping = true;
                }

                requestRight = false;
            }

            // 如果换了方向就使用各自方向
            if (direction != lastDirection) {
                // The animation is set only when the direction changes, so a looping animation is
                // not restarted every frame.
                sprite.setAnimation(frames[direction], true);
            }

            // Types 113 and 114 are reset to non-looping animation 1 on every still call.
            if (typeId == 113 || typeId == 114) {
                sprite.setAnimation(1, false);
            }

            // Types 131 to 136 use animations 0 to 5.
            if (typeId >= 131 && typeId <= 136) {
                sprite.setAnimation(typeId - 131, true);
            }

            lastDirection = direction;
        } else {     // 如果正在执行移动
            // No bounds check here; the target was already checked with canMoveTo when the step
            // began.
            if (direction == 0) {
                tileY--;
            } else if (direction == 1) {
                tileY++;
            } else if (direction == 2) {
                tileX--;
            } else if (direction == 3) {
                tileX++;
            }

            stepping = false;
        }

        // 屏幕坐标
        int x = (tileX * 30) + offsetX + offx;
        int y = ((tileY + 1) * 30) + offsetY + offy;

        if (typeId == 0) {
            if (followEnabled) {
                // 之前没有，直接让有
                if (followSprite == null) {
                    // A new follower is placed one tile behind the leader: facing up (0) puts it
                    // at y + 30, facing left (2) at x + 30.
                    followSprite = new Sprite("npc1");

                    followSprite.setAnimation(direction, true);

                    switch (direction) {
                        case 0:
                            followX = x;
                            followY = y + 30;

                            break;

                        case 1:
                            followX = x;
                            followY = y - 30;

                            break;

                        case 2:
                            followX = x + 30;
                            followY = y;

                            break;

                        case 3:
                            followX = x - 30;
                            followY = y;

                            break;
                    }
                } else {
                    // 有，并且该移动了，就执行移动
                    if (offx != 0 || offy != 0) {
                        switch (followSprite.animation) {
                            case 0:
                                followY -= 15;

                                break;

                            case 1:
                                followY += 15;

                                break;

                            case 2:
                                followX -= 15;

                                break;

                            case 3:
                                followX += 15;

                                break;
                        }

                        followPending = true;
                    } else if (followPending) {
                        // 有，并且该停留了，就停步
                        switch (followSprite.animation) {
                            case 0:
                                followY -= 15;

                                break;

                            case 1:
                                followY += 15;

                                break;

                            case 2:
                                followX -= 15;

                                break;

                            case 3:
                                followX += 15;

                                break;
                        }

                        followPending = false;
                        followSprite.setAnimation(direction, false);
                    }
                }
            } else {
                // 如果应该没有，又有了，就收起来
                if (followSprite != null) {
                    // Dropping the reference means a later enable creates a fresh follower behind
                    // the leader.
                    followSprite = null;
                    System.gc();
                    System.out.println("=========");
                }
            }
        }

        // 超出边界时向内收半格
        if (tileX < 0) {
            // A tile outside 0 to 7 is drawn 15 pixels closer to the grid.
            x += 15;
        } else if (tileX > 7) {
            x -= 15;
        }

        if (tileY < 0) {
            y += 15;
        } else if (tileY > 7) {
            y -= 15;
        }

        // 根据npc决定是否绘制阴影
        if (typeId <= 48 && typeId != 12 && typeId != 13 && typeId != 14) {
            y -= 10;

            g.setColor(0);
            g.fillArc(x + 5, y - 6 + 25, 20, 8, 0, 360);
        }

        // 跟随者在后方时先画跟随
        if (typeId == 0 && followEnabled && followSprite != null && y > followY) {
            followSprite.draw(g, followX + offsetX, followY - 10 + offsetY + 25);
            followSprite.nextFrame();
        }

        sprite.draw(g, x, y + 25);

        // 再画跟随
        if (typeId == 0 && followEnabled && followSprite != null && y < followY) {
            // 影子
            g.setColor(0);
            g.fillArc(followX + 5, followY - 16 + 25, 20, 8, 0, 360);
            followSprite.draw(g, followX + offsetX, followY - 10 + offsetY + 25);
            followSprite.nextFrame();
        }

        sprite.nextFrame();
    }

    // 找下一个要更新的NPC，按Y坐标进行排列
    private static int nextToUpdate() {
        // Picks the undrawn NPC with the smallest global row; 999 lets any real row win. On a tie
        // an NPC with typeId above 100 takes over, so on the same row those NPCs are drawn before
        // the others and sit under them.
        int k = -1;
        int y = 999;

        for (int i = 0; i < 160; i++) {
            if (npcs[i] != null && !npcs[i].updated && npcs[i].tileY + (npcs[i].regionY << 3) < y) {
                y = npcs[i].tileY + (npcs[i].regionY << 3);
                k = i;
            } else if (npcs[i] != null && !npcs[i].updated && npcs[i].tileY + (npcs[i].regionY << 3) == y && npcs[i].typeId > 100) {
                k = i;
            }
        }

        if (k > -1) {
            // Marking it here keeps the next call from returning the same NPC.
            npcs[k].updated = true;
        }

        return k;
    }

    //==========================================================================
    //== 外部调用函数，掩盖细节
    //==========================================================================
    // 使NPC失效，可选释放精灵资源
    public final void deactivate(boolean releaseResource) {
        // The slot stays occupied; with typeId -1, drawSelf skips it. A released sprite stays
        // referenced.
        if (releaseResource && sprite != null) {
            sprite.release();
        }

        typeId = -1;
        visible = false;
        wander = false;
    }

    // 释放精灵并使NPC失效
    public final void dispose() {
        // Unlike deactivate, this always releases the sprite and clears the reference; clearAll
        // then nulls the slot.
        if (sprite != null) {
            sprite.release();
        }

        sprite = null;
        typeId = -1;
        visible = false;
        wander = false;
    }
}
