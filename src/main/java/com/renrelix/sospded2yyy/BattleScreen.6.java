package com.renrelix.sospded2yyy;

import app.game.ui.Graphics;
import app.game.ui.Image;
import app.game.ui.TextMeasurer;

// Part of the BattleScreen class; the remaining members are declared in the other parts.
public class BattleScreen implements Runnable {
	public static Engine buffer;
	public static MenuRenderer dialog = null;
	public static Menu menu = null;
	public static Menu subMenu = null;
	public static Menu itemMenu = null;
	public static Menu skillMenu = null;
	public static Menu targetMenu = null;
	public static Menu shopMenu = null;
	public static Menu equipMenu = null;
	public static Menu statusMenu = null;
	public static Menu systemMenu = null;
	public static GameState player = null;
	public static Image titleImage = null;
	public static Image digitFont = null;
	public static boolean paused = false;
	public static boolean finished = false;
	public static Image backgroundImage = null;
	public static Image frameImage = null;
	public static Sprite heroSprite = null;
	public static Sprite effectSprite = null;
	public static int encounterTimer = 35;
	public static Creature2[] party = new Creature2[3];
	public static Creature2[] reserve = new Creature2[20];
	public static int activeIndex = 0;
	public static final TextMeasurer bannerFont = TextMeasurer.create(0, 0, 8);
	public static short[] dataTable;
	public static int alignment;
	public static int eventCounter;
	public static byte[] saveBuffer;
	public static Sprite cursorSprite;
	public static short screenWidth;
	public static short screenHeight;
	public static short canvasWidth;
	public static short canvasHeight;
	public static short displayWidth;
	public static int quitFlag;
	public static int mapId;
	public static int battleState;
	public static int frameTime;
	public static int currentIndex;
	private static Image fontLayer;
	private static Image effectPlayer;
	private static final byte[] bannerIndex;
	private static int curseTurns;
	private static long lastTickTime;
	public static byte[] cacheBytes4;
	public static byte[] cacheBytes5;
	boolean dirty = false;

	private String animateAttack(Creature2 enemy, boolean enemyAttacks, int damage, boolean flash) {
		// The hero is always the active party member, whichever side is attacking.
		Creature2 hero = party[activeIndex];
		effectSprite.setAnimation(3, true);
		if(!enemyAttacks) {
			effectSprite.setAnimation(-3, true);
		}

		int enemyOffset = 0;
		int heroOffset = 0;
		// attacker steps back
		for(int frame = 0; frame < 4; frame++) {
			Engine.beginFrame();
			buffer.fill(0);
			this.applyDamage(enemy);
			this.drawCombatFrame(enemy, heroOffset + 68, 120, enemyOffset + 176, 120);
			buffer.flush();
			if(enemyAttacks) {
				enemyOffset += 3;
			} else {
				heroOffset -= 3;
			}

			Engine.endFrame();
		}

		// attacker lunges forward
		for(int frame = 0; frame < 4; frame++) {
			Engine.beginFrame();
			buffer.fill(0);
			this.applyDamage(enemy);
			this.drawCombatFrame(enemy, heroOffset + 68, 120, enemyOffset + 176, 120);
			buffer.flush();
			if(enemyAttacks) {
				enemyOffset -= frame * 5 + 10;
			} else {
				heroOffset = frame * 5 + 10 + heroOffset;
			}

			Engine.endFrame();
		}

		// impact frames: the damage is dealt in two halves
		for(int frame = 0; frame < 6; frame++) {
			Engine.beginFrame();
			buffer.fill(0);
			this.applyDamage(enemy);
			// When flash is set, frames 1 and 3 fill the screen red and draw the status bars;
			// drawCombatFrame then draws over that frame.
			if((frame == 1 || frame == 3) && flash) {
				buffer.fill(16711680);
				this.drawStatusBars(enemy, 0);
			}

			this.drawCombatFrame(enemy, heroOffset + 68, 120, enemyOffset + 176, 120);
			Effect.drawAll(Engine.graphics);
			if(frame == 1 && enemyAttacks) {
				hero.currentHp -= damage / 2 + 1;
				this.clearDamage(enemy);
				Effect.spawnNumber(-(damage / 2 + 1), 43, 120, -4, -2, 12);
				heroOffset = -2;
			} else if(frame == 1 && !enemyAttacks) {
				enemy.currentHp -= damage / 2 + 1;
				this.clearDamage(enemy);
				Effect.spawnNumber(-(damage / 2 + 1), 201, 120, 4, -2, 12);
				enemyOffset = 2;
			} else if(frame == 2 && enemyAttacks) {
				hero.currentHp -= damage / 2 + 1;
				this.clearDamage(enemy);
				Effect.spawnNumber(-(damage / 2 + 1), 43, 110, -4, -2, 12);
				heroOffset = 2;
			} else if(frame == 2 && !enemyAttacks) {
				enemy.currentHp -= damage / 2 + 1;
				this.clearDamage(enemy);
				Effect.spawnNumber(-(damage / 2 + 1), 201, 110, 4, -2, 12);
				enemyOffset = -2;
			}

			if(frame < 5) {
				effectSprite.draw(Engine.graphics, screenWidth >> 1, 145);
			}

			buffer.flush();
			if(enemyAttacks) {
				enemyOffset -= frame * 5 + 10;
			} else {
				heroOffset += frame * 5 + 10;
			}

			effectSprite.update();
			Engine.endFrame();
		}

		this.playMoveAnimation(hero, enemy);
		return "";
	}

	public static final void restoreState() {
		// The four position bytes and the map id are copied back from the snapshot in cacheBytes5
		// into the live cacheBytes4 and mapId.
		cacheBytes4[0] = cacheBytes5[0];
		cacheBytes4[1] = cacheBytes5[1];
		cacheBytes4[2] = cacheBytes5[2];
		cacheBytes4[3] = cacheBytes5[3];
		mapId = cacheBytes5[4];
	}

	private void playTurn(int areaId, boolean option) {
		buffer.flush();
		Npc.clearAll();
		effectPlayer = null;
		System.gc();
		Npc.spawn(0, 1, 1, 3, 4, false);
		// Alignment from -21 to -11 forces map 10 and a fixed spawn. A value of -21 stays as it
		// is; any other value in that range is pulled to -20.
		if(alignment >= -21 && alignment < -10) {
			if(alignment > -21) {
				alignment = -20;
			}

			mapId = 10;
			areaId = mapId;
			this.setCacheBytes4(1, 1, 3, 7);
		} else if(alignment >= -87 && mapId == -1) {
			mapId = 0;
			areaId = mapId;
		}

		player.loadMap(areaId);
		if(Engine.soundVolume > 0) {
			if(player.mapType == -1) {
				Engine.playMusic(2, -1);
			} else if(player.mapType != 0 && player.mapType != 10) {
				if(player.mapType == 3) {
					Engine.playMusic(4, -1);
				} else {
					Engine.playMusic(Engine.random(0, 99) < 50 ? 2 : 3, -1);
				}
			} else {
				Engine.playMusic(6, -1);
			}
		}

		this.triggerRandomEncounter(areaId);
		Npc hero = Npc.npcs[0];
		// Walking encounters start at 35 plus the remaining charm or repel turns; the map-type
		// checks below then override this for map types 0, 10, 20 and -1.
		encounterTimer = curseTurns + 35;
		if(player.mapType != 20 && player.mapType != -1) {
			if(player.mapType == 0 || player.mapType == 10) {
				currentIndex = areaId;
				savePosition(hero.regionX, hero.regionY, hero.tileX, hero.tileY);
				if(player.mapType == 0 && alignment >= -21 && alignment <= -10) {
					encounterTimer = 20;
				} else {
					encounterTimer = 0;
				}
			}
		} else {
			encounterTimer = 0;
		}

		// place a wandering npc on a random free tile of the map
		if(encounterTimer > 0) {
			// The odds of placing a wandering npc rise by one percent per point of battleState,
			// from a base of 75.
			int chance = battleState + 75;
			if(Engine.random(0, 100) < chance) {
				int regionX = -1;
				int tileX = -1;
				int tries = 0;
				int regionY = -1;
				int tileY = -1;
				// The search stops after 201 random tries so a map with no free tile cannot hang
				// the load; if all tries fail, tileX is left at -1 and no npc is placed.
				while(tileX == -1) {
					regionX = Engine.random(1, player.width - 1);
					regionY = Engine.random(1, player.height - 1);
					tileX = Engine.random(0, 7);
					tileY = Engine.random(0, 7);
					if(player.getTile(regionX, regionY, tileX, tileY) > 1) {
						tileX = -1;
					}

					if(++tries > 200) {
						break;
					}
				}

				if(tileX >= 0) {
					Npc.spawn(Engine.random(0, 1) + 12, regionX, regionY, tileX, tileY, false);
				}
			}
		}

		// A non-negative cacheBytes4[0] means a pending spawn position; it is consumed once and
		// reset to -1 so the next map load keeps the hero where the map placed him.
		if(cacheBytes4[0] >= 0) {
			hero.regionX = cacheBytes4[0];
			hero.regionY = cacheBytes4[1];
			hero.tileX = cacheBytes4[2];
			hero.tileY = cacheBytes4[3];
			this.setCacheBytes4(-1, -1, -1, -1);
		}

		// A hero standing on an edge tile faces into the region: x 0 faces direction 3, x 7
		// direction 2, y 0 direction 1, y 7 direction 0. The y test runs second, so on a corner
		// tile it wins.
		if(hero.tileX == 0) {
			hero.direction = 3;
		} else if(hero.tileX == 7) {
			hero.direction = 2;
		}

		if(hero.tileY == 0) {
			hero.direction = 1;
		} else if(hero.tileY == 7) {
			hero.direction = 0;
		}

		if(alignment >= 7 && alignment < 46) {
			Npc.followEnabled = true;
			if(Npc.followSprite != null) {
				Npc.followSprite.setAnimation(hero.direction, true);
				// Regions are 8 by 8 tiles of 30 pixels, and y is shifted down one tile. For tile
				// (2, 3) facing 0 the follower lands at x 60, y 150, one tile below the hero.
				int x = hero.tileX * 30;
				int y = (hero.tileY + 1) * 30;
				switch(hero.direction) {
				case 0:
					Npc.followX = x;
					Npc.followY = y + 30;
					break;
				case 1:
					Npc.followX = x;
					Npc.followY = y - 30;
					break;
				case 2:
					x += 30;
					Npc.followX = x;
					Npc.followY = y;
					break;
				case 3:
					Npc.followX = x - 30;
					Npc.followY = y;
					break;
				default:
					break;
				}
			}
		} else {
			Npc.followEnabled = false;
		}

		player.regionX = hero.regionX;
		player.regionY = hero.regionY;
		int canMove = 1;
		this.prepareMap();
		if(this.checkGameOver()) {
			mapId = 0;
			this.setCacheBytes4(1, 1, 3, 7);
		} else {
			this.loadMapEvents();
			if(!this.checkStoryEvent()) {
				this.loadMapTiles();
				this.initMapView();
				this.redraw();
				this.runIntro(true);
				if(player.mapType == 0) {
					currentIndex = areaId;
					savePosition(hero.regionX, hero.regionY, hero.tileX, hero.tileY);
				}

				player.loadRegion();
				// The area banner is shown for two seconds after the map loads. After that its
				// images are dropped in the first frame of the else branch, which also shows the
				// darkness hint only once.
				long bannerUntil = System.currentTimeMillis() + 2000L;
				boolean done = false;
				int wasBlocked = 0;
				while(!done) {
					Engine.beginFrame();
					Engine.pollKeys();
					if(quitFlag == 1) {
						break;
					}

					this.redraw();
					// the area banner is shown for the first two seconds
					if(bannerUntil > System.currentTimeMillis()) {
						byte banner = -1;
						if(areaId == -1) {
							banner = 0;
						} else if(areaId >= 6 && areaId <= 17 || areaId == 0) {
							banner = bannerIndex[areaId];
						}

						if(banner >= 0) {
							if(fontLayer == null) {
								fontLayer = Creature2.loadMonsterFromResource(14, "/wz.p");
							}

							if(effectPlayer == null) {
								effectPlayer = Creature2.loadMonsterFromResource(banner, "/wz.p");
							}

							if(effectPlayer != null) {
								if(fontLayer != null) {
									Engine.graphics.drawImage(fontLayer, screenWidth >> 1, 120, 17);
								}

								Engine.graphics.drawImage(effectPlayer, screenWidth >> 1, 144, 17);
							}
						}
					} else {
						if(fontLayer != null) {
							fontLayer = null;
							effectPlayer = null;
							System.gc();
							if(GameState.darkFlag == 1) {
								this.promptChoice(-1, "这里一片漆黑，要是用牧师职业的圣光技能就能照亮周围。");
								int caster = -1;
								for(int index = 0; index < 3; index++) {
									if(party[index] != null && party[index].element == 2 && party[index].speed >= 1000) {
										caster = index;
									}
								}

								if(caster >= 0) {
									this.promptChoice(-1, "要使用吗？");
									menu.setItemCount(2);
									menu.setItem(0, "使用");
									menu.setItem(1, "算了");
									if(dialog.showMenu(menu) == 0) {
										this.useItem(party[caster]);
									}
								}
							}
						}

						// random wild encounter while walking
						if((Engine.isMovingUp() || Engine.isMovingDown() || Engine.isMovingLeft() || Engine.isMovingRight()) && System.currentTimeMillis() >= lastTickTime && Engine.random(1, 100) < encounterTimer) {
							// Positive curseTurns come from a charm that raises encounters and
							// negative ones from a repel; each encounter moves the count one step
							// toward zero and shifts encounterTimer the same way.
							if(curseTurns > 0) {
								curseTurns--;
								encounterTimer--;
								if(curseTurns == 0) {
									this.promptChoice(-1, "你的媚怪香失效了。");
								}
							} else if(curseTurns < 0) {
								curseTurns++;
								encounterTimer++;
								if(curseTurns == 0) {
									this.promptChoice(-1, "你的驱怪香失效了。");
								}
							}

							int spread = Engine.random(0, 7);
							int monsterId;
							int level;
							if(areaId >= 1 && areaId <= 5) {
								byte zoneMonster = Creature2.skillTargetTable[frameTime][spread];
								level = Creature2.skillDamage[frameTime] + battleState;
								monsterId = zoneMonster;
							} else {
								monsterId = Creature2.randomMonsterId(areaId, player.regionX, player.regionY);
								byte baseLevel = party[activeIndex].level;
								// With spread s drawn from 0 to 7, the level is the active
								// member's level plus a random value from -(s+1) to s+1. For
								// example, level 10 with s 2 gives a level from 7 to 13 before the
								// area clamp.
								int low = -spread - 1;
								spread++;
								level = Engine.random(low, spread) + baseLevel;
								if(areaId == 6) {
									if(level < 1) {
										level = 1;
									}

									if(level > 3) {
										level = 3;
									}
								} else if(areaId == 11) {
									if(level < 5) {
										level = 5;
									}

									if(level > 12) {
										level = 12;
									}
								} else if(areaId == 17) {
									if(level < 8) {
										level = 8;
									}

									if(level > 15) {
										level = 15;
									}
								} else if(areaId == 7) {
									if(level < 12) {
										level = 12;
									}

									if(level > 18) {
										level = 18;
									}
								} else if(areaId == 8) {
									if(level < 15) {
										level = 15;
									}

									if(level > 20) {
										level = 20;
									}
								} else if(areaId == 9) {
									if(level < 20) {
										level = 20;
									}

									if(level > 30) {
										level = 30;
									}
								} else if(areaId == 10) {
									if(level < 10) {
										level = 10;
									}

									if(level > 15) {
										level = 15;
									}
								} else if(areaId == 12) {
									if(level < 25) {
										level = 25;
									}

									if(level > 32) {
										level = 32;
									}
								} else if(areaId == 13) {
									if(level < 30) {
										level = 30;
									}

									if(level > 40) {
										level = 40;
									}
								} else if(areaId == 14) {
									if(level < 38) {
										level = 38;
									}

									if(level > 45) {
										level = 45;
									}
								} else if(areaId != 15 && areaId != 16) {
									// Areas outside the clamped list take their level from
									// skillDamage indexed by areaId minus 5, so such an areaId
									// must be at least 5 and within that table.
									level = Creature2.skillDamage[areaId - 5] + Engine.random(0, areaId);
								} else {
									if(level < 40) {
										level = 40;
									}

									if(level > 55) {
										level = 55;
									}
								}
							}

							Creature2 wild = new Creature2(monsterId, level, false);
							if(this.canAct(wild) && wild.currentHp <= 0) {
								// The catch chance falls as the wild level rises: 10 up to level
								// 5, 5 up to 15, 1 up to 35, and no attempt above 35.
								int catchChance = 10;
								if(wild.level > 5 && wild.level <= 15) {
									catchChance = 5;
								} else if(wild.level > 15 && wild.level <= 35) {
									catchChance = 1;
								} else if(wild.level > 35) {
									catchChance = 0;
								}

								if(catchChance > 0) {
									this.tryCatchMonster(wild, catchChance, false);
								}
							}

							System.gc();
							lastTickTime = System.currentTimeMillis() + 5000L;
							int totalHp = 0;
							for(int index = 0; index < 3; index++) {
								if(party[index] != null) {
									totalHp += party[index].currentHp;
									// Each encounter restores a tenth of magic to magicSnapshot,
									// capped at magic.
									party[index].magicSnapshot += party[index].magic / 10;
									if(party[index].magicSnapshot > party[index].magic) {
										party[index].magicSnapshot = party[index].magic;
									}
								}
							}

							// tryRevive runs only when the whole party's summed hp is zero or
							// below, and its result can end the map loop.
							if(totalHp <= 0) {
								done = this.tryRevive();
							}

							Engine.clearPressed();
							Engine.pollKeys();
							this.redraw();
						}
					}

					buffer.flush();
					int eventNpc = 0;
					// Slot 0 is the hero, so the search starts at 1 and stops at the first npc on
					// the hero's exact tile.
					for(int index = 1; index < 160; index++) {
						if(Npc.npcs[index] != null && hero.regionX == Npc.npcs[index].regionX && hero.regionY == Npc.npcs[index].regionY && hero.tileX == Npc.npcs[index].tileX
								&& hero.tileY == Npc.npcs[index].tileY) {
							eventNpc = index;
							break;
						}
					}

					if(eventNpc > 0) {
						done = this.handleEvent(eventNpc);
						if(done) {
							hero.requestUp = false;
							hero.requestDown = false;
							hero.requestLeft = false;
							hero.requestRight = false;
							this.advanceTurn();
						}
					} else {
						dirty = false;
					}

					// after a step the input is ignored for one frame
					if(wasBlocked == 1) {
						canMove = 1;
						wasBlocked = 0;
					}

					if(canMove == 0) {
						wasBlocked = 1;
					}

					if(canMove != 0) {
						if(Engine.isKeyDown(1)) {
							hero.requestUp = true;
							canMove = 0;
						} else if(Engine.isKeyDown(16)) {
							hero.requestDown = true;
							canMove = 0;
						} else if(Engine.isKeyDown(64)) {
							hero.requestLeft = true;
							canMove = 0;
						} else if(Engine.isKeyDown(4)) {
							hero.requestRight = true;
							canMove = 0;
						} else if(Engine.isKeyPressed(4096)) {
							done = this.openMenu();
						} else if(Engine.isKeyPressed(2)) {
							done = this.openQuickMenu();
						} else if(Engine.isKeyPressed(32)) {
							showStatus();
						} else if(Engine.isKeyPressed(8)) {
							if(player.mapType > 0 && player.mapType < 6 && mapId != 0 && mapId != 10 && mapId != 9 && player.mapType != 20) {
								Engine.resetKeys();
								while(!Engine.anyKeyPressed()) {
									Engine.beginFrame();
									Engine.resetKeys();
									buffer.fill(0);
									player.drawMiniMap(Engine.graphics);
									player.drawMiniMapMarker(Engine.graphics);
									buffer.flush();
									Engine.endFrame();
								}
							} else {
								this.promptChoice(-1, "只有在野外和迷宫才可以使用小地图。");
							}
						} else if(Engine.isKeyPressed(256)) {
							// Facing uses direction 0 as up, 1 as down, 2 as left and 3 as right,
							// which is the reverse of the edge-facing mapping used on arrival.
							int facingX = hero.tileX;
							int facingY = hero.tileY;
							if(hero.direction == 0) {
								facingY--;
							} else if(hero.direction == 1) {
								facingY++;
							} else if(hero.direction == 2) {
								facingX--;
							} else if(hero.direction == 3) {
								facingX++;
							}

							done = this.triggerEventAt(facingX, facingY);
						} else if(Engine.isKeyDown(128)) {
							paused = true;
						} else if(!Engine.isKeyDown(128)) {
							paused = false;
						}
					}

					// leaving the region through an edge scrolls to the neighbouring one
					if(hero.tileX < 0) {
						hero.tileX = 0;
						Npc.followX = -100;
						Npc.followY = -100;
						player.scrollWest(buffer);
						hero.tileX = 7;
						if(Npc.followEnabled && Npc.followSprite != null) {
							Npc.followSprite.setAnimation(hero.direction, true);
							int x = hero.tileX * 30;
							int y = (hero.tileY + 1) * 30;
							switch(hero.direction) {
							case 0:
								Npc.followX = x;
								Npc.followY = y + 30;
								break;
							case 1:
								Npc.followX = x;
								Npc.followY = y - 30;
								break;
							case 2:
								x += 30;
								Npc.followX = x;
								Npc.followY = y;
								break;
							case 3:
								Npc.followX = x - 30;
								Npc.followY = y;
								break;
							default:
								break;
							}
						}

						hero.regionX--;
						player.regionX--;
						player.loadRegion();
						this.tryTriggerEncounter();
						settle();
					} else if(hero.tileX > 7) {
						hero.tileX = 7;
						Npc.followX = -100;
						Npc.followY = -100;
						player.scrollEast(buffer);
						hero.tileX = 0;
						if(Npc.followEnabled && Npc.followSprite != null) {
							Npc.followSprite.setAnimation(hero.direction, true);
							int x = hero.tileX * 30;
							int y = (hero.tileY + 1) * 30;
							switch(hero.direction) {
							case 0:
								Npc.followX = x;
								Npc.followY = y + 30;
								break;
							case 1:
								Npc.followX = x;
								Npc.followY = y - 30;
								break;
							case 2:
								x += 30;
								Npc.followX = x;
								Npc.followY = y;
								break;
							case 3:
								Npc.followX = x - 30;
								Npc.followY = y;
								break;
							default:
								break;
							}
						}

						hero.regionX++;
						player.regionX++;
						player.loadRegion();
						this.tryTriggerEncounter();
						settle();
					} else if(hero.tileY < 0) {
						hero.tileY = 0;
						Npc.followX = -100;
						Npc.followY = -100;
						player.scrollNorth(buffer);
						hero.tileY = 7;
						if(Npc.followEnabled && Npc.followSprite != null) {
							Npc.followSprite.setAnimation(hero.direction, true);
							int x = hero.tileX * 30;
							int y = (hero.tileY + 1) * 30;
							switch(hero.direction) {
							case 0:
								Npc.followX = x;
								Npc.followY = y + 30;
								break;
							case 1:
								Npc.followX = x;
								Npc.followY = y - 30;
								break;
							case 2:
								x += 30;
								Npc.followX = x;
								Npc.followY = y;
								break;
							case 3:
								Npc.followX = x - 30;
								Npc.followY = y;
								break;
							default:
								break;
							}
						}

						hero.regionY--;
						player.regionY--;
						player.loadRegion();
						this.tryTriggerEncounter();
						settle();
					} else if(hero.tileY > 7) {
						hero.tileY = 7;
						Npc.followX = -100;
						Npc.followY = -100;
						player.scrollSouth(buffer);
						hero.tileY = 0;
						if(Npc.followEnabled && Npc.followSprite != null) {
							Npc.followSprite.setAnimation(hero.direction, true);
							int x = hero.tileX * 30;
							int y = (hero.tileY + 1) * 30;
							switch(hero.direction) {
							case 0:
								Npc.followX = x;
								Npc.followY = y + 30;
								break;
							case 1:
								Npc.followX = x;
								Npc.followY = y - 30;
								break;
							case 2:
								x += 30;
								Npc.followX = x;
								Npc.followY = y;
								break;
							case 3:
								Npc.followX = x - 30;
								Npc.followY = y;
								break;
							default:
								break;
							}
						}

						hero.regionY++;
						player.regionY++;
						player.loadRegion();
						this.tryTriggerEncounter();
						settle();
					}

					Engine.clearPressed();
					Engine.endFrame();
				}

				this.leaveMap();
				return;
			}

			mapId = 10;
			this.setCacheBytes4(1, 1, 3, 7);
		}
	}

	/**
	 * The value is drawn as digits 12 pixels wide, clipped from a strip in which digit d begins at
	 * x d*12. Places from 100000 down to 10 are tested, and the ones digit is always drawn, so 0
	 * shows as "0" and 407 as "407". Digits above 999999 are not shown.
	 */
	private static void drawNumber2(Graphics g, int x, int y, int value) {
		int firstDigit = -1;
		for(int place = 5; place > 0; place--) {
			int divisor = 10;
			for(int k = 0; k < place - 1; k++) {
				divisor *= 10;
			}

			int digit = value / divisor % 10;
			// leading zeros are skipped
			if(firstDigit == -1 && digit != 0) {
				firstDigit = place;
			}

			if(firstDigit != -1) {
				g.setClip(x, y, 12, 16);
				g.drawImage(digitFont, x - digit * 12, y, 0);
				x += 12;
			}
		}

		int lastDigit = value % 10;
		g.setClip(x, y, 12, 16);
		g.drawImage(digitFont, x - lastDigit * 12, y, 0);
		// The clip is restored to the full screen, so callers must not depend on any earlier clip.
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private void applyDamage(Creature2 enemy) {
		buffer.fill(0);
		this.drawStatusBars(enemy, 0);
		this.drawBattlers();
		this.drawBattleHud();
	}

	private void waitForDialog(boolean opening) {
		int index = Npc.findById(14);
		Npc npc = Npc.npcs[index];
		if(opening) {
			npc.sprite.setAnimation(1, true);
		} else {
			npc.sprite.setAnimation(2, true);
		}

		// This blocks, redrawing the map, until the animation of npc 14 finishes. It assumes that
		// npc exists and that its animation ends.
		while(!npc.sprite.isFinished()) {
			Engine.beginFrame();
			this.redraw();
			buffer.flush();
			Engine.endFrame();
		}

		if(opening) {
			npc.sprite.setAnimation(3, true);
		} else {
			npc.sprite.setAnimation(0, true);
		}

		this.redraw();
	}
}
