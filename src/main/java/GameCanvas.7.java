import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, SpanTables {
   private static byte[] resourceBytes;
   private static int tickCounter;
   private static String[] textLines;
   private static long lastTickTime;
   private static Sound[] gameSounds;
   private static Sound gameMusic;
   public boolean running;
   private static int screenY;
   private static Graphics graphics;
   private static String statusText;
   private boolean needsRepaint;
   private StringBuffer tempText;
   private byte[] playerState;
   public static Sprite2[] backgrounds;
   public static Sprite2[] bossSprites;
   private static TileAnimator[] fxBackgrounds;
   private static byte[] stateBytes;
   public Sprite2 background;
   private Sprite2 scrollingLayer;
   private int levelHeight;
   private static byte messageMode;
   private static byte nextScreen;
   private static byte nextRoom;
   private SelectList iconMenu;
   private static byte doorDirection;
   private static byte gameState;
   private static byte currentLevel;
   private static int levelWidthBlocks;
   private static int levelHeightBlocks;
   private byte[][] levelBlocks;
   public byte[][] zappers;
   private byte[][] zapperRects;
   private byte markerTileX;
   private byte markerTileY;
   private short blockSize;
   private byte activeIndex;
   private short[] targetX;
   private short[] targetY;
   private int[] targetFlags;
   public static short[][][] frameRects;
   private boolean[] pointHits;
   private short camX;
   public short camY;
   private short levelWidthPixels;
   private Item[] mobEmitters;
   private Item[] items;
   private static int itemCount;
   private Accessory[] itemIcons;
   private byte hp;
   private boolean actorsFrozen;
   private boolean levelComplete;
   private boolean[] bossActive;
   private boolean[] exits;
   private static boolean messageShown;
   private byte eventFlags;
   private String messageText;
   private short focusX;
   private short focusY;
   private boolean cameraLocked;
   private boolean updatesPaused;
   private static int[] enemyStages;
   private boolean bossDefeated;
   private int killCount;
   private int comboCount;
   private int waveSpawnCount;
   private static int tileOpen;
   private static int tileSolid;
   private static int tileLedge;
   private static int tileWall;
   private static int tilePlatform;
   private static int tileBridge;
   private static int tileBlock;
   private static int tileBarrier;

   /**
    * This is the per-tick update for every item in items[0..itemCount), chosen by type. Types 0,
    * 1, 9, 13 and 28 take the walker path at the end.
    */
   private void updateActors() {
      if(items != null) {
         for(int i = 0; i < itemCount; ++i) {
            Item item = this.items[i];
            int[] box = item.box();
            byte bank = item.bank;
            byte frame = item.frame;
            item.computeRects(frameRects[bank]);
            short[][] rects = item.rects;
            if(item.type != 0 && item.type != 1 && item.type != 9 && item.type != 13 && item.type != 28) {
               if(item.type == 2 || item.type == 10 || item.type == 12 || item.type == 14 || item.type == 30) {
                  // projectiles leaving the level are removed
                  if(item.originX > this.levelWidthPixels + (frameRects[bank][frame][2] >> 1)) {
                     // Clearing flags 2 and 4 retires the item; the wave respawn reuses emitters
                     // that lack flag 2.
                     item.clearFlag(2);
                     item.clearFlag(4);
                  } else if(item.originX < 0 - (frameRects[bank][frame][2] >> 1)) {
                     item.clearFlag(2);
                     item.clearFlag(4);
                  }

                  item.originX += item.offsetX;
                  item.originY += item.offsetY;
                  if(item.type == 12) {
                     item.updateFrame((byte)7, false);
                  } else {
                     item.updateFrame((byte)0, true);
                  }
               } else if(item.type == 3) {
                  if(this.bossActive[item.centerIndex]) {
                     item.updateFrame((byte)2, true);
                  } else {
                     item.updateFrame((byte)1, true);
                  }
               } else if(item.type == 15) {
                  if(this.exits[item.centerIndex]) {
                     item.updateFrame((byte)4, true);
                  } else {
                     item.updateFrame((byte)3, true);
                  }
               } else if(item.type == 4) {
                  if(item.hasFlag(8)) {
                     // Gravity adds 2 per tick and fall speed is capped at 10.
                     item.offsetY += 2;
                     if(item.offsetY > 10) {
                        item.offsetY = 10;
                     }

                     item.originY += item.offsetY;
                  }

                  // Flag 8 is set every tick and cleared only on landing, so on the next tick it
                  // means "in the air" and gravity applies.
                  item.setFlag(8);

                  for(int p = 0; p < this.pointHits.length; ++p) {
                     this.pointHits[p] = false;
                  }

                  for(int p = 0; p < rects.length; ++p) {
                     // Java integer division truncates toward zero, so a point up to one block
                     // left of or above the level still maps to tile 0 rather than -1.
                     int tileX = (item.originX + rects[p][0]) / this.blockSize;
                     int tileY = (item.originY + rects[p][1]) / this.blockSize;
                     // Only the bottom probes 1, 6 and 7 land, and only while falling. The item is
                     // snapped so that probe sits at mid-tile height: with blockSize 12, tileY 5
                     // and a probe offset of 8, originY becomes 60 + 6 - 8 = 58.
                     if(tileX >= 0 && tileX < levelWidthBlocks && tileY >= 0 && tileY < levelHeightBlocks && (this.tileIs(tileX, tileY, 0) || this.tileIs(tileX, tileY, tileSolid) || this.tileIs(tileX, tileY, tilePlatform) || this.tileIs(tileX, tileY, tileBridge)) && (p == 1 || p == 6 || p == 7) && item.hasFlag(8) && item.offsetY >= 0) {
                        item.offsetY = 0;
                        item.clearFlag(8);
                        item.originY = (short)(this.blockSize * tileY + (this.blockSize >> 1) - rects[p][1]);
                     }
                  }

                  // A drop with centerIndex 0 flickers for the last 24 ticks of its timer. Drops
                  // from killed walkers start at 120, so they are steady for 96 ticks before that.
                  if(item.centerIndex == 0) {
                     item.updateFrame((byte)0, true);
                     --item.timer;
                     if(item.timer < 24) {
                        item.visible = !item.visible;
                     }

                     if(item.timer <= 0) {
                        item.clearFlag(4);
                        item.clearFlag(2);
                     }
                  } else {
                     item.updateFrame((byte)1, false);
                     if(item.machine.isEnded()) {
                        this.playSound(8);
                        item.clearFlag(4);
                        item.clearFlag(2);
                     }
                  }
               } else if(item.type == 7) {
                  item.updateFrame((byte)1, true);
                  if(item.hasFlag(8)) {
                     item.offsetY += 2;
                     if(item.offsetY > 10) {
                        item.offsetY = 10;
                     }

                     item.originY += item.offsetY;
                     item.originX += item.offsetX;
                  }

                  item.setFlag(8);

                  boolean destroyed = false;
                  boolean burst = false;
                  short shiftX = 0;
                  short shiftY = 0;

                  for(int p = 0; p < this.pointHits.length; ++p) {
                     this.pointHits[p] = false;
                  }

                  for(int p = 0; p < rects.length; ++p) {
                     int tileX = (item.originX + rects[p][0]) / this.blockSize;
                     int tileY = (item.originY + rects[p][1]) / this.blockSize;
                     if(tileX >= 0 && tileX < levelWidthBlocks && tileY >= 0 && tileY < levelHeightBlocks) {
                        if((this.tileIs(tileX, tileY, 0) || this.tileIs(tileX, tileY, tileSolid) || this.tileIs(tileX, tileY, tilePlatform) || this.tileIs(tileX, tileY, tileBridge)) && (p == 1 || p == 6 || p == 7) && item.hasFlag(8) && item.offsetY >= 0) {
                           item.offsetY = 0;
                           item.clearFlag(8);
                           item.originY = (short)(this.blockSize * tileY + (this.blockSize >> 1) - (frameRects[bank][frame][3] >> 1));
                           destroyed = true;
                           burst = true;
                        }

                        if(this.tileIs(tileX, tileY, tileWall) || this.tileIs(tileX, tileY, tileBlock) || this.tileIs(tileX, tileY, tileBarrier)) {
                           this.pointHits[p] = true;
                           // Head probes 0, 4 and 5 only push down while moving up, judged against
                           // last tick's originY.
                           if((p == 0 || p == 4 || p == 5) && item.lastY > item.originY) {
                              shiftY = (short)(this.blockSize * tileY + this.blockSize - (item.originY - (frameRects[bank][frame][3] >> 1)));
                           }

                           // Right-side probes 3, 5 and 7 push the item one pixel left of the
                           // tile. Left-side probes 2, 4 and 6 push it to the tile's right edge.
                           // This item measures from the frame's half size, not from the probe
                           // offset.
                           if(p == 3 || p == 5 || p == 7) {
                              shiftX = (short)(this.blockSize * tileX - (item.originX + (frameRects[bank][frame][2] >> 1)) - 1);
                           }

                           if(p == 2 || p == 4 || p == 6) {
                              shiftX = (short)(this.blockSize * tileX + this.blockSize - (item.originX - (frameRects[bank][frame][2] >> 1)));
                           }

                           destroyed = true;
                           burst = true;
                        }
                     }
                  }

                  item.originX += shiftX;
                  item.originY += shiftY;
                  item.lastY = item.originY;

                  // Only the first live item touched (flags 2 and 4, not type 19, not itself)
                  // counts; the loop stops after it.
                  for(int j = 0; j < itemCount; ++j) {
                     Item other;
                     if((other = this.items[j]).type != 19 && other.hasFlag(2) && other.hasFlag(4) && j != i) {
                        int[] otherBox = other.box();
                        if(item.hitTest(other.originX + otherBox[0], other.originY + otherBox[1], otherBox[2], otherBox[3])) {
                           burst = true;
                           destroyed = true;
                           this.onActorHit(other.type);
                           break;
                        }
                     }
                  }

                  if(burst) {
                     // move the flame out of any wall tile, towards the target
                     int fireX = item.originX;
                     // Columns here are fixed 12-pixel steps, not blockSize.
                     int col = item.originX / 12;
                     int row = item.originY / 12;
                     if(this.targetX[this.activeIndex] > item.originX && col < levelWidthBlocks - 1 && this.tileIs(col + 1, row, tileWall)) {
                        ++col;
                        fireX = col * 12;
                     }

                     // fireX steps 12 px at a time, toward the target or away from it, until the
                     // column is not a wall or the first or last column is reached.
                     for(; col > 0 && col < levelWidthBlocks - 1 && this.tileIs(col, row, tileWall); col = fireX / 12) {
                        if(this.targetX[this.activeIndex] <= item.originX) {
                           fireX -= 12;
                        } else {
                           fireX += 12;
                        }
                     }

                     this.spawnSprite((byte)8, fireX, item.originY, 0, 0).step(0, false);
                     this.playSound(7);
                  }

                  if(destroyed) {
                     item.clearFlag(4);
                     item.clearFlag(2);
                  }
                  continue;
               } else if(item.type == 8) {
                  // The table is indexed by the explosion's phase, so getPhase() must stay below
                  // 10.
                  byte[] damagePercent = new byte[]{80, 80, 80, 100, 80, 80, 80, 0, 0, 0};

                  for(int j = 0; j < itemCount; ++j) {
                     Item other;
                     // Type 4 items, and type 6 on level 11, are not hurt by the explosion.
                     if((other = this.items[j]).type != 4 && (other.type != 6 || currentLevel != 11) && other.hasFlag(2) && other.hasFlag(4) && j != i) {
                        int[] otherBox = other.box();
                        if(item.hitTest(other.originX + otherBox[0], other.originY + otherBox[1], otherBox[2], otherBox[3])) {
                           // Health drops on every tick of overlap, but the hit reaction below
                           // runs only once, until flag 524288 clears. Damage uses integer math:
                           // phase 3 gives 50*100/100 = 50, the 80 entries give 40, and phases 7
                           // to 9 deal nothing.
                           other.health -= 50 * damagePercent[item.getPhase()] / 100;
                           if(!other.hasFlag(524288)) {
                              other.setFlag(1024);
                              other.counter = 6;
                              other.setFlag(524288);
                              other.blinkTimer = (byte)(item.counter + 12);
                              // An existing stun is not extended; delay is set only when flag 512
                              // was clear.
                              if(!other.hasFlag(512)) {
                                 other.setFlag(512);
                                 other.delay = 6;
                              }

                              this.onActorDamaged(other.type, 3);
                           }
                        }
                     }
                  }

                  item.updateFrame((byte)0, false);
                  if(item.machine.isEnded()) {
                     item.clearFlag(4);
                     item.clearFlag(2);
                  }
               } else if(item.type == 19) {
                  item.updateFrame((byte)2, true);
               } else if(item.type == 16) {
                  item.updateFrame((byte)0, true);
               } else if(item.type == 17 || item.type == 6) {
                  if(item.hasFlag(1024)) {
                     item.updateFrame((byte)1, true);
                  } else {
                     item.updateFrame((byte)0, false);
                  }

                  // Frozen actors pause this countdown. When it runs out the item is removed, and
                  // on level 12 the camera is freed and pans to 25 px in front of or behind the
                  // active target, depending on bit 4 of its flags.
                  if(item.centerIndex == 1 && item.hasFlag(1024)) {
                     if(item.counter > 0 && !this.actorsFrozen) {
                        --item.counter;
                     } else if(!this.actorsFrozen) {
                        item.clearFlag(1024);
                        item.clearFlag(4);
                        item.clearFlag(2);
                        if(currentLevel == 12) {
                           this.cameraLocked = false;
                           this.setMoveTarget(item.originX, item.originY, this.targetX[this.activeIndex] + ((this.targetFlags[this.activeIndex] & 4) != 0?-25:25), this.targetY[this.activeIndex]);
                        }
                     }
                  }
               } else if(item.type == 18 || item.type == 29) {
                  if(item.health > 0) {
                     item.updateFrame((byte)1, true);
                  }

                  if(item.health <= 0 && !this.actorsFrozen && currentLevel != 11) {
                     item.clearFlag(1024);
                     item.clearFlag(524288);
                     item.visible = true;
                     // keep the feet at the same height after the frame change
                     int footBefore = item.originY + item.rects[1][1] - item.originY;
                     item.updateFrame((byte)0, false);
                     item.computeRects(frameRects[bank]);
                     int footAfter = item.originY + item.rects[1][1] - item.originY;
                     item.originY -= footAfter - footBefore;
                     // Flag 64 makes the death sequence below run only once.
                     if(item.machine.isEnded() && !item.hasFlag(64)) {
                        if(currentLevel == 4) {
                           messageMode = 1;
                           this.messageText = getString(89);
                           this.openDialog((byte)1, (byte)3);
                           item.setFlag(64);
                           this.spawnMarker((byte)16, this.markerTileX * this.blockSize + (this.blockSize >> 1), this.markerTileY * this.blockSize + (this.blockSize >> 1), 0);
                           this.setMoveTarget(this.camX, this.camY, this.markerTileX * this.blockSize + (this.blockSize >> 1), this.markerTileY * this.blockSize + (this.blockSize >> 1));
                           this.swapPanels();
                           setEventActive(findDoorEvent(8, 104));
                           fxBackgrounds[0].startSequence(12, 1);

                           // Cells are opened before the solid ones are written, so a cell listed
                           // in both ends up solid.
                           for(int z = 0; z < this.zappers.length; ++z) {
                              this.levelBlocks[this.zappers[z][0]][this.zappers[z][1]] = (byte)tileOpen;
                           }

                           for(int z = 0; z < this.zapperRects.length; ++z) {
                              this.levelBlocks[this.zapperRects[z][0]][this.zapperRects[z][1]] = (byte)tileSolid;
                           }

                           this.saveState();
                           this.bossDefeated = true;
                        } else if(currentLevel == 12 && item.timer <= 0) {
                           item.setFlag(64);
                           this.setMoveTarget(this.focusX, this.focusY, this.targetX[this.activeIndex] + ((this.targetFlags[this.activeIndex] & 4) != 0?-25:25), this.targetY[this.activeIndex]);

                           for(int z = 0; z < this.zappers.length; ++z) {
                              this.levelBlocks[this.zappers[z][0]][this.zappers[z][1]] = (byte)tileOpen;
                           }

                           for(int z = 0; z < this.zapperRects.length; ++z) {
                              this.levelBlocks[this.zapperRects[z][0]][this.zapperRects[z][1]] = (byte)tileSolid;
                           }

                           this.cameraLocked = false;
                        }
                     }

                     if(item.timer > 0) {
                        --item.timer;
                     }
                  }

                  // On level 4, flag 1024 makes the boss flicker each tick until counter drops to
                  // 0.
                  if(item.hasFlag(1024) && currentLevel == 4) {
                     item.visible = !item.visible;
                     if(item.counter <= 0) {
                        item.clearFlag(1024);
                        item.clearFlag(524288);
                        item.visible = true;
                     }

                     --item.counter;
                  }
               }
            } else {
               if(item.hasFlag(8)) {
                  item.offsetY += 2;
                  if(item.offsetY > 10) {
                     item.offsetY = 10;
                  }

                  item.originY += item.offsetY;
               }

               item.setFlag(8);

               boolean blocked = false;
               // -1 means no ledge was found under a foot this tick.
               item.edgeSide = -1;
               // Hitting the level edge counts as blocked, so a walker turns around there.
               if(item.originX > this.levelWidthPixels - (box[0] + box[2])) {
                  item.originX = (short)(this.levelWidthPixels - (box[0] + box[2]));
                  blocked = true;
               } else if(item.originX < 0 + (box[0] + box[2])) {
                  item.originX = (short)(0 + (box[0] + box[2]));
                  blocked = true;
               }

               short shiftX = 0;
               short shiftY = 0;

               for(int p = 0; p < this.pointHits.length; ++p) {
                  this.pointHits[p] = false;
               }

               for(int p = 0; p < rects.length; ++p) {
                  int tileX = (item.originX + rects[p][0]) / this.blockSize;
                  int tileY = (item.originY + rects[p][1]) / this.blockSize;
                  if(tileX >= 0 && tileX < levelWidthBlocks && tileY >= 0 && tileY < levelHeightBlocks) {
                     // Walkers can also stand on ledge tiles; the other falling items cannot.
                     if((this.tileIs(tileX, tileY, 0) || this.tileIs(tileX, tileY, tileSolid) || this.tileIs(tileX, tileY, tilePlatform) || this.tileIs(tileX, tileY, tileBridge) || this.tileIs(tileX, tileY, tileLedge)) && (p == 1 || p == 6 || p == 7)) {
                        if(item.hasFlag(8) && item.offsetY >= 0) {
                           item.offsetY = 0;
                           item.clearFlag(8);
                           item.originY = (short)(this.blockSize * tileY + (this.blockSize >> 1) - rects[p][1]);
                        }
                     } else if(this.tileIs(tileX, tileY, tileWall) || this.tileIs(tileX, tileY, tileBlock) || this.tileIs(tileX, tileY, tileBarrier)) {
                        blocked = true;
                        this.pointHits[p] = true;
                        if((p == 0 || p == 4 || p == 5) && item.lastY > item.originY) {
                           shiftY = (short)(this.blockSize * tileY + this.blockSize - (item.originY + rects[p][1]));
                        }

                        if(p == 3 || p == 5 || p == 7) {
                           shiftX = (short)(this.blockSize * tileX - (item.originX + rects[p][0]) - 1);
                        }

                        if(p == 2 || p == 4 || p == 6) {
                           shiftX = (short)(this.blockSize * tileX + this.blockSize - (item.originX + rects[p][0]));
                        }
                     } else if(this.tileIs(tileX, tileY, tileOpen) && (p == 1 || p == 6 || p == 7)) {
                        // walking off a ledge: remember on which side
                        blocked = true;
                        if(p == 6) {
                           item.edgeSide = 0;
                        } else if(p == 7) {
                           item.edgeSide = 1;
                        }
                     }
                  }
               }

               // A ceiling push is only applied while airborne. A grounded item keeps its height.
               if((this.pointHits[0] || this.pointHits[4] || this.pointHits[5]) && shiftY != 0 && !item.hasFlag(8)) {
                  shiftY = 0;
               }

               // If both probes of a vertical pair hit, the item is beside a wall column rather
               // than under a ceiling, so no vertical push is applied.
               if(this.pointHits[0] && this.pointHits[1] || this.pointHits[4] && this.pointHits[6] || this.pointHits[5] && this.pointHits[7]) {
                  shiftY = 0;
               }

               // If both probes of a horizontal pair hit, the item is under or on a wall rather
               // than beside it, so no sideways push is applied.
               if(this.pointHits[2] && this.pointHits[3] || this.pointHits[4] && this.pointHits[5] || this.pointHits[6] && this.pointHits[7]) {
                  shiftX = 0;
               }

               // Upward speed is cut only for a real head bump. The corner combinations that mean
               // a side wall are excluded.
               if((this.pointHits[0] || this.pointHits[4] || this.pointHits[5]) && (!this.pointHits[4] || !this.pointHits[2]) && (!this.pointHits[5] || !this.pointHits[3]) && (!this.pointHits[2] || !this.pointHits[6]) && (!this.pointHits[3] || !this.pointHits[7]) && (!this.pointHits[4] || !this.pointHits[6]) && (!this.pointHits[5] || !this.pointHits[7]) && item.offsetY < 0) {
                  item.offsetY = 0;
               }

               item.originX += shiftX;
               item.originY += shiftY;
               item.lastY = item.originY;
               if(!this.updatesPaused) {
                  // Walking runs only while grounded, active and not stunned.
                  if(!item.hasFlag(8) && item.hasFlag(4) && !item.hasFlag(512)) {
                     if(item.centerIndex == 0) {
                        if(blocked) {
                           // A blocked walker turns around, unless the ledge is on the side it is
                           // already walking away from. Flag 16 means walking left (-3 px per
                           // tick), edgeSide 1 is a ledge under the right foot, and 0 is one under
                           // the left.
                           if(item.hasFlag(16) && item.edgeSide != 1) {
                              item.clearFlag(16);
                           } else if(!item.hasFlag(16) && item.edgeSide != 0) {
                              item.setFlag(16);
                           }
                        }

                        // Flag 262144 holds the walker in place with frame 4 for one tick only. It
                        // is cleared further down every tick, so it must be set again each tick to
                        // keep the walker still.
                        if(!item.hasFlag(262144)) {
                           item.originX += item.hasFlag(16)?-3:3;
                           int footBefore = item.originY + item.rects[1][1] - item.originY;
                           item.updateFrame((byte)0, true);
                           item.computeRects(frameRects[bank]);
                           int footAfter = item.originY + item.rects[1][1] - item.originY;
                           item.originY -= footAfter - footBefore;
                        } else {
                           int footBefore = item.originY + item.rects[1][1] - item.originY;
                           item.updateFrame((byte)4, true);
                           item.computeRects(frameRects[bank]);
                           int footAfter = item.originY + item.rects[1][1] - item.originY;
                           item.originY -= footAfter - footBefore;
                        }
                     } else if(item.timer > 0 && item.centerIndex == 6) {
                        int footBefore = item.originY + item.rects[1][1] - item.originY;
                        item.updateFrame((byte)4, false);
                        item.computeRects(frameRects[bank]);
                        int footAfter = item.originY + item.rects[1][1] - item.originY;
                        item.originY -= footAfter - footBefore;
                     } else if(item.timer == 0 && item.centerIndex == 6) {
                        item.centerIndex = 0;
                        if(item.health > 0) {
                           item.timer = 24;
                        }
                     }
                  }

                  item.clearFlag(262144);
                  // The flag is cleared before the decrement, so a delay of 6 keeps it set for 7
                  // ticks and leaves delay at -1.
                  if(item.hasFlag(512)) {
                     if(item.delay <= 0) {
                        item.clearFlag(512);
                     }

                     --item.delay;
                  }

                  // When counter is already 0 it is reset to 6 and then decremented, so the next
                  // cycle starts from 5.
                  if(item.hasFlag(1024)) {
                     if(item.counter == 0) {
                        item.clearFlag(1024);
                        item.counter = 6;
                     }

                     --item.counter;
                     if(item.type != 9 && item.type != 13) {
                        int footBefore = item.originY + item.rects[1][1] - item.originY;
                        item.computeRects(frameRects[bank]);
                        int footAfter = item.originY + item.rects[1][1] - item.originY;
                        item.originY -= footAfter - footBefore;
                     }
                  }

                  if(item.hasFlag(524288)) {
                     item.visible = !item.visible;
                     // blinkTimer is a byte set to counter + 12 when the item is hit, and
                     // visibility toggles every tick until it reaches 0.
                     if(item.blinkTimer == 0) {
                        item.clearFlag(524288);
                        item.visible = true;
                     }

                     --item.blinkTimer;
                  } else if(item.timer == 0 && item.health > 0 && item.centerIndex != 6) {
                     item.centerIndex = 0;
                     item.timer = 24;
                  }

                  // Clearing flag 4 stops a dying item from interacting, but it keeps its slot
                  // (flag 2) until the death frame ends.
                  if(item.health <= 0) {
                     item.clearFlag(1024);
                     this.comboCount = 0;
                     int footBefore = item.originY + item.rects[1][1] - item.originY;
                     item.updateFrame((byte)5, false);
                     item.computeRects(frameRects[bank]);
                     int footAfter = item.originY + item.rects[1][1] - item.originY;
                     item.originY -= footAfter - footBefore;
                     item.clearFlag(4);
                     if(item.machine.isEnded()) {
                        Item drop;
                        // The drop appears at the horizontal centre of the box and lasts 120
                        // ticks.
                        if((drop = this.spawnSprite((byte)4, item.originX + box[0] + (box[2] >> 1), item.originY, 0, 0)) != null) {
                           drop.timer = 120;
                           drop.health = 50;
                        }

                        ++this.killCount;
                        item.clearFlag(4);
                        item.clearFlag(2);
                        // On level 8 the first 12 type-0 kills are counted. Only the first 10
                        // bring a replacement, and the 12th completes the level.
                        if(item.type == 0 && currentLevel == 8 && this.waveSpawnCount < 12) {
                           if(this.waveSpawnCount < 10) {
                              // bring in a new enemy from the nearer side
                              int spawnX = item.originX < 155?0:310;
                              Item spawned = null;

                              // The search for a free emitter starts at the current index i.
                              for(int slot = i; slot < this.mobEmitters.length; ++slot) {
                                 if(!this.mobEmitters[slot].hasFlag(2)) {
                                    this.mobEmitters[slot].reset();
                                    this.mobEmitters[slot].originX = (short)spawnX;
                                    this.mobEmitters[slot].originY = 259;
                                    this.mobEmitters[slot].setFlag(2);
                                    this.mobEmitters[slot].setFlag(4);
                                    this.mobEmitters[slot].offsetX = 0;
                                    this.mobEmitters[slot].offsetY = 0;
                                    this.mobEmitters[slot].type = 0;
                                    this.mobEmitters[slot].setStage((byte)enemyStages[0]);
                                    spawned = this.mobEmitters[slot];
                                    break;
                                 }
                              }

                              // From here on `item` is the freshly spawned enemy, not the one that
                              // died, so the wave counting, the message check and the timer
                              // countdown below act on the new enemy for the rest of this pass.
                              item = spawned;
                              if(this.targetX[this.activeIndex] < item.originX) {
                                 item.setFlag(16);
                              }

                              item.setFlag(4096);
                           }

                           ++this.waveSpawnCount;
                        }

                        // The continue skips the timer countdown for this item; the loop itself
                        // carries on.
                        if(this.waveSpawnCount >= 12) {
                           this.comboCount = 0;
                           actionComplete();
                           this.levelComplete = true;
                           nextScreen = 16;
                           nextRoom = 6;
                           this.advanceLevel(false);
                           continue;
                        }

                        // Bit 2 of eventFlags limits message 71 to the first kill.
                        if((this.eventFlags & 2) == 0) {
                           this.eventFlags |= 2;
                           messageMode = 1;
                           this.messageText = getString(71);
                           setEventActive(findDoorEvent(11, 104));
                           messageShown = true;
                        }
                     } else {
                        item.visible = true;
                     }
                  }

                  if(item.timer > 0) {
                     --item.timer;
                     // While timer runs, alive items outside states 5 and 6 are held in state 0.
                     if(item.health > 0 && item.centerIndex != 5 && item.centerIndex != 6) {
                        item.centerIndex = 0;
                     }
                  }
               }
            }
         }
      }
   }

}
