package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Renderable, Runnable {
   public static int selectedIndex;
   public static int camY;
   public static boolean hasSnapshot;
   public Image bannerImage = null;
   public Image bgImage = null;
   int interval = 200;
   public boolean frozen = false;
   public int cursorIndex = 47;
   boolean fadeOut = false;
   boolean confirmHeld = false;
   static byte prevState;
   public static byte state = -1;
   int introStep = 0;
   static boolean isBusy = false;
   Image logoImage;
   static boolean showVirtualPad = false;
   static boolean showSmallPad = false;
   int[] menuOffsets = new int[]{35, 88, 140};
   Image[] frameImages;
   Image cursorImage = null;
   Image iconImage = null;
   public static boolean musicOn = true;
   long frameOffset = 0L;
   static Image bannerImage2;
   public static int mode = 0;
   int tick2 = 0;
   int sequenceIndex = 0;
   static boolean isTrackFailed = false;
   public static boolean running = true;
   public static final Font defaultFont = Font.getFont(0, 0, 8);
   static final int fontHeight = defaultFont.getHeight();
   Label overlay;
   static int tickCount;
   static int checksum = -1996496005;
   static int bgColor = -2013265920;
   static int counter;
   static int defaultFrameDelay = 50;
   int textOffset;
   int selectedIndex2;
   int blinkTimer;
   int cooldown;
   int elapsedTicks;
   byte currentFrame;
   byte frameCount;
   boolean locked;
   static boolean inBattle;
   boolean isLoaded;
   int loadIndex;
   boolean scrollStopped;
   int pageIndex;
   String gameOverId;
   static String finishId;
   String[] dialogLines;
   private boolean hasPlayed;
   static boolean hasSeenTutorial = false;
   int menuChoice;
   int startY;
   String[] textLines;
   Image backImage;
   static Image arrowImage2;
   static Image backImage2;
   int offsetX;
   int offsetY;
   static int menuTimer;
   Image menuSheet;
   Image arrowLeftImage;
   GameMap currentMap;
   static Actor player;
   static Vector actors = new Vector();
   static Vector waitingActors = new Vector();
   static int cameraX;
   static int cameraY;
   static boolean inputBlocked;
   String blockerName;
   boolean showHint;
   boolean isFlashing;
   int flashTick;
   static int colorGreen = 65280;
   static int colorYellow = 16776960;
   int pendingDx;
   int pendingDy;
   int moveStep;
   Dialog dialogBox;
   BattleScene battle;
   public static Hashtable imageCache = new Hashtable();
   boolean autoplay;
   static int baseX = 18;
   static int baseY = 40;
   static int dialogWidth = 203;
   static int dialogHeight = 238;
   public static boolean isHidingScene = false;
   int scrollIndex;
   int scrollPos;
   int scrollMax;
   int idleTicks;
   int bgX1;
   int bgX2;
   public AnimSprite animSprite;
   public Image cachedImage;
   int scrollDx;
   int scrollDy;
   int posX;
   int posY;
   int accelX;
   int accelY;
   int shakeOffset;

   void updateState() {
      if (Dialog.countOf("ST") > 5 && !hasSeenTutorial && Dialog.flags[Dialog.indexOf("isST")] > 0) {
         hasSeenTutorial = true;
      }

      if (this.overlay != null) {
         this.overlay.update();
      }

      switch (state) {
         case 0:
         case 2:
         case 15:
         case 18:
            this.dialogBox.reset();
            break;
         default:
            break;
      }

      if (state > 9 && !inBattle && state != 114 && state != 115 && state != 110 && state != 24 && state != 11 && state != 33) {
         int i;
         // actors that have waited longer than 60 seconds become active again
         for (i = 0; i < waitingActors.size(); i++) {
            Actor actor = (Actor)waitingActors.elementAt(i);
            if (elapsedSeconds(actor.spawnTime + actor.elapsedTime) > 60L) {
               actor.status = 1;
               actor.elapsedTime = 0L;
               // Removing element i shifts the next actor down into slot i, and the loop still
               // increments, so that actor is not checked until the next tick.
               waitingActors.removeElementAt(i);
               actor = null;
            }
         }

         if (state != 33) {
            menuTimer = menuTimer < 3 ? menuTimer + 1 : 0;
         }

         // Wraps the shared frame index back to 0 after frameCount - 1. If frameCount is 0 or 1,
         // it stays at 0.
         this.currentFrame = this.currentFrame < this.frameCount - 1 ? (byte)(this.currentFrame + 1) : 0;

         for (i = 0; i < actors.size(); i++) {
            ((Actor)actors.elementAt(i)).isVisible = false;
         }

         if (state == 18 && Dialog.sceneId == 5 && player.status != 4 && !inputBlocked) {
            this.updatePlayerControl();
         }

         if (inBattle) {
            return;
         }

         for (i = 0; i < actors.size(); i++) {
            Actor actor = (Actor)actors.elementAt(i);
            if (actor.isTimed) {
               // A counter of 1 is treated as "use defaultFrameDelay" (50). The timer subtracts
               // that step while enough time remains, otherwise it clamps to 0 and ends the timed
               // phase.
               if (actor.timeLeft >= (counter == 1 ? defaultFrameDelay : counter)) {
                  actor.timeLeft -= counter == 1 ? defaultFrameDelay : counter;
               } else {
                  actor.timeLeft = 0;
                  actor.isTimed = false;
               }
            }

            if (actor.isAnimating) {
               // The post-increment compares the old value, so the walk runs frameLimit + 2 times
               // before the else branches are reached.
               if (actor.frameIndex++ <= actor.frameLimit) {
                  if (actor.actorId == player.actorId) {
                     this.setDirection(actor.frame);
                  } else if (Dialog.sceneId == 5 || actor.actorId != this.blockerName) {
                     actor.setDirection(actor.frame);
                     if (this.canMoveTo(actor)) {
                        actor.playAnim(actor.dir);
                     } else if (actor.loops) {
                        // Moves the frame index back by one so a blocked looping actor holds its
                        // place in the walk instead of advancing.
                        actor.frameIndex--;
                     }
                  } else if (actor.loops) {
                     actor.frameIndex--;
                  }
               } else if (actor.loops) {
                  actor.frame = actor.nextFrame(actor.frame);
                  actor.frameIndex = 0;
               } else {
                  if (actor.actorId == player.actorId) {
                  }

                  actor.isAnimating = false;
                  actor.animPos = 0;
                  if (actor.actorId.equals(this.gameOverId)) {
                     this.dialogBox.setPhase(3);
                  }
               }
            } else {
               if (actor.status == 1 && !actor.isLocked) {
                  if (actor.isAtTarget()) {
                     actor.moveTo(actor.targetX, actor.targetY);
                     this.applyAction(actor);
                  } else if (actor.inRange(player) && actor.canSee(player) && Dialog.sceneId == 5 && !this.locked && !this.autoplay) {
                     if (actor.hitStep >= actor.hitLimit) {
                        actor.hitStep = 0;
                        // Every hitLimit + 1 ticks the actor heads for the centre of the player's
                        // sprite. On the ticks in between, hitStep only counts up.
                        actor.moveTo(player.x + (player.sprite.width >> 1), player.y + (player.sprite.height >> 1));
                     } else {
                        actor.hitStep++;
                     }

                     this.applyAction(actor);
                  } else if (Draw.randomInt(0, 20) == 0) {
                     actor.setDirection(Draw.randomInt(0, 4));
                  } else {
                     this.applyAction(actor);
                  }
               }

               if (actor.status == 6 && actor.effectDuration > 0) {
                  this.applyAction(actor);
                  ++actor.effectTick;
                  if (actor.effectTick >= actor.effectDuration) {
                     actor.effectTick = 0;
                     this.turnRandomly(actor, 4);
                  }
               }

               if (actor.status == 10) {
                  this.applyAction(actor);
               }

               if (actor.status == 14 && actor.effectDuration > 0) {
                  this.applyTo(actor, 2);
               }

               if (actor.status == 13 && actor.effectDuration > 0) {
                  this.applyTo(actor, 3);
               }

               if (actor.status == 12 && isTrackFailed) {
                  System.out.println(this.sequenceIndex);
                  // Each row of mapTileData is {direction, distance}. A negative distance means
                  // "turn and wait" for 21 ticks of tick2 before moving to the next row. After the
                  // last row, the sequence resets and isTrackFailed is cleared.
                  actor.setDirection(mapTileData[this.sequenceIndex][0]);
                  if (mapTileData[this.sequenceIndex][1] < 0) {
                     if (this.tick2 > 20) {
                        if (this.sequenceIndex < mapTileData.length - 1) {
                           this.sequenceIndex++;
                        } else {
                           this.sequenceIndex = 0;
                           isTrackFailed = false;
                        }

                        this.tick2 = 0;
                     } else {
                        this.tick2++;
                     }
                  } else {
                     actor.setMotion(mapTileData[this.sequenceIndex][0], mapTileData[this.sequenceIndex][1]);
                     if (actor.isDone) {
                        if (this.sequenceIndex < mapTileData.length - 1) {
                           this.sequenceIndex++;
                        } else {
                           this.sequenceIndex = 0;
                           isTrackFailed = false;
                        }
                     }
                  }
               }
            }

            if (actor.isBlinking) {
               short ticks = actor.sprite.frames[actor.animId].ticks;
               if (actor.animPos == ticks - 1) {
                  // Blink repetitions are counted only on the last frame of the animation, and
                  // only when its tick counter reaches the maximum. At that point, one repetition
                  // is used up.
                  if (actor.frameTick == actor.frameTickMax) {
                     actor.remaining--;
                  }

                  if (actor.remaining <= 0) {
                     actor.isBlinking = false;
                     actor.animId = (byte)actor.defaultDir;
                     actor.dir = (byte)actor.defaultDir;
                     actor.animPos = 0;
                     if (actor.actorId.equals(finishId)) {
                        this.dialogBox.setPhase(3);
                     }
                  }
               }
            }

            // The draw/move choice uses isVisible, which was set to false for every actor earlier
            // this tick. Only code that runs in between can make it true.
            if (actor.isVisible && actor.status != 4 && actor.status != 13 && actor.status != 14) {
               actor.drawDir(actor.dir);
            } else {
               actor.moveDir(actor.dir);
            }

            actor = null;
         }
      }

      // two copies of the banner scroll left one after the other
      if (mode == 3) {
         this.bgX1--;
         this.bgX2--;
         // Each copy scrolls by 1px per tick. When one copy's right edge reaches x = 240, the
         // other copy is placed at 240 so it follows on. With a 300px image, bgX1 reaching -60
         // puts bgX2 at 240.
         if (this.bgX1 == 240 - bannerImage2.getWidth()) {
            this.bgX2 = 240;
         }

         if (this.bgX2 == 240 - bannerImage2.getWidth()) {
            this.bgX1 = 240;
         }

         // A copy that has fully left the screen is moved to sit just after the other copy, which
         // keeps the strip seamless.
         if (this.bgX1 == 0 - bannerImage2.getWidth()) {
            this.bgX1 = this.bgX2 + bannerImage2.getWidth();
         }

         if (this.bgX2 == 0 - bannerImage2.getWidth()) {
            this.bgX2 = this.bgX1 + bannerImage2.getWidth();
         }
      }

      switch (state) {
         case 0:
            if (menuTimer < 40) {
               // The logo loads halfway through the 40-tick splash. At tick 40, the record is
               // loaded and the help menu is shown.
               if (menuTimer == 20) {
                  this.logoImage = loadImage("hogense", 6, null);
               }

               ++menuTimer;
            } else {
               loadRecord();
               this.showHelpMenu();
            }
            break;
         case 1:
            if (menuTimer < 10) {
               ++menuTimer;
            } else {
               menuTimer = 0;
            }
            break;
         case 2:
            // The timer advances 3 per tick and wraps after 60, which gives a cycle of about 21
            // ticks.
            menuTimer += 3;
            if (menuTimer > 60) {
               menuTimer = 0;
            }
            break;
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 12:
         case 13:
         case 14:
         case 16:
         case 17:
         case 19:
         case 20:
         case 21:
         case 22:
         default:
            break;
         case 10:
            // The state == 10 check repeats the case label. blinkTimer cycles 0..4.
            if (state == 10 && this.blinkTimer++ > 3) {
               this.blinkTimer = 0;
            }
            break;
         case 11:
            this.elapsedTicks += counter == 1 ? defaultFrameDelay : counter;
            if (this.cooldown > 0 && this.elapsedTicks >= this.cooldown) {
               this.returnToPreviousState();
            }
            break;
         case 15:
            this.battle.updateBattleTick();
            break;
         case 18:
            if (this.frozen) {
               if (this.cursorIndex > 0) {
                  // cursorIndex counts down from 80 while frozen. Above 49 the view drifts by the
                  // scroll delta, and at exactly 49 the acceleration is applied once. Below 20 the
                  // snapshot already exists.
                  if (this.cursorIndex > 49) {
                     this.posX += this.scrollDx;
                     this.posY += this.scrollDy;
                  }

                  if (this.cursorIndex == 49) {
                     if (this.accelX != 0) {
                        this.posX += this.accelX;
                     }

                     if (this.accelY != 0) {
                        this.posY += this.accelY;
                     }
                  }

                  if (this.cursorIndex > 19) {
                     if (selectedIndex != 240) {
                        selectedIndex = 240;
                     }

                     if (camY != 0) {
                        camY = 0;
                     }
                  }

                  // At count 20, a one-time 240x320 snapshot of the scene is taken, with the same
                  // layer order as normal drawing: back map, optional mode-2 tint, sorted objects,
                  // then front map.
                  if (this.cursorIndex == 20 && this.bannerImage == null) {
                     hasSnapshot = true;
                     this.bannerImage = Image.createImage(240, 320);
                     Graphics g = this.bannerImage.getGraphics();
                     if (!isHidingScene) {
                        if (this.currentMap != null) {
                           this.currentMap.drawBack(g, 0, 0);
                        }

                        if (mode == 2) {
                           Draw.fillRect(g, 1442775040, 0, 0, 240, 320);
                        }
                     }

                     this.drawSortedObjects(g);
                     if (!isHidingScene && this.currentMap != null) {
                        this.currentMap.drawFront(g, 0, 0);
                     }
                  }
               } else {
                  System.out.println("重置");
                  if (Dialog.sceneId != 5) {
                     this.dialogBox.setPhase(3);
                  }

                  this.frozen = false;
                  this.cursorIndex = 80;
                  this.cachedImage = null;
                  this.bannerImage = null;
                  if (this.animSprite != null) {
                     System.out.println("回收");
                     imageCache.clear();
                     this.animSprite = null;
                  }
               }

               --this.cursorIndex;
            }

            if (mode == 1) {
               // In mode 1, the shake ramps up by 8 per tick, capped at 30, while cursorIndex
               // stays above 75. After that the counter is reset to 80, so the shake repeats.
               if (this.cursorIndex > 75) {
                  this.shakeOffset += 8;
                  if (this.shakeOffset >= 30) {
                     this.shakeOffset = 30;
                  }

                  System.out.println(this.shakeOffset);
               } else {
                  this.cursorIndex = 80;
               }

               --this.cursorIndex;
            } else {
               this.shakeOffset = 0;
            }
            break;
         case 23:
            // move the view by at most moveStep per tick until the pending offset is used up
            if (this.pendingDx == 0 && this.pendingDy == 0) {
               this.dialogBox.setPhase(3);
               state = 18;
            } else {
               // The step is clamped: the last move uses the remainder. For example, pendingDx 10
               // with moveStep 4 moves 4, 4, then 2. offsetX and cameraX shift opposite to the
               // sign of pendingDx.
               if (this.pendingDx > 0) {
                  if (this.pendingDx >= this.moveStep) {
                     this.pendingDx -= this.moveStep;
                     this.offsetX -= this.moveStep;
                     cameraX -= this.moveStep;
                  } else {
                     this.offsetX -= this.pendingDx;
                     cameraX -= this.pendingDx;
                     this.pendingDx = 0;
                  }
               }

               if (this.pendingDx < 0) {
                  if (this.pendingDx <= -this.moveStep) {
                     this.pendingDx += this.moveStep;
                     this.offsetX += this.moveStep;
                     cameraX += this.moveStep;
                  } else {
                     this.offsetX += this.pendingDx;
                     cameraX += this.pendingDx;
                     this.pendingDx = 0;
                  }
               }

               if (this.pendingDy > 0) {
                  if (this.pendingDy >= this.moveStep) {
                     this.pendingDy -= this.moveStep;
                     this.offsetY -= this.moveStep;
                     cameraY -= this.moveStep;
                  } else {
                     this.offsetY -= this.pendingDy;
                     cameraY -= this.pendingDy;
                     this.pendingDy = 0;
                  }
               }

               if (this.pendingDy < 0) {
                  if (this.pendingDy <= -this.moveStep) {
                     this.pendingDy += this.moveStep;
                     this.offsetY += this.moveStep;
                     cameraY += this.moveStep;
                  } else {
                     this.offsetY += this.pendingDy;
                     cameraY += this.pendingDy;
                     this.pendingDy = 0;
                  }
               }
            }
            break;
         case 24:
            this.elapsedTicks += counter == 1 ? defaultFrameDelay : counter;
            if (this.cooldown > 0 && this.elapsedTicks >= this.cooldown) {
               this.returnToPreviousState();
            }
            break;
         case 25:
            if (this.introStep < 20) {
               ++this.introStep;
            }

            this.elapsedTicks += counter == 1 ? defaultFrameDelay : counter;
      }

      if (this.showHint) {
         // The hint stays on for currentMap.showTicks ticks. This needs currentMap to be non-null
         // whenever showHint is set.
         if (this.currentMap.showTicks > 0) {
            --this.currentMap.showTicks;
         } else {
            this.showHint = false;
         }
      }

      if (this.isFlashing) {
         if (this.flashTick > 0) {
            --this.flashTick;
         } else {
            this.isFlashing = false;
         }
      }

      if (this.idleTicks < 20) {
         ++this.idleTicks;
      }
   }

   static void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int textColor, Font font) {
      // The clip is widened by one pixel left and up so the outline copies are not cut. The four
      // offset draws form the outline, and the text colour is drawn last on top.
      g.setClip(x - 1, y - 1, font.stringWidth(text) + 5, font.getHeight() + 5);
      g.setColor(outlineColor);
      g.drawString(text, x - 1, y, 20);
      g.drawString(text, x + 1, y, 20);
      g.drawString(text, x, y - 1, 20);
      g.drawString(text, x, y + 1, 20);
      g.setColor(textColor);
      g.drawString(text, x, y, Draw.textAnchor);
   }

   void drawTitleScreen(Graphics g) {
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      int width = this.menuSheet.getWidth();
      // menuSheet is read as 7 equal rows, one per menu entry. selectedIndex2 picks the row.
      int rowHeight = this.menuSheet.getHeight() / 7;
      int left = 240 - width >> 1;
      int top = 266;
      int leftBase = left - 18 - 10;
      int rightBase = left + width + 15;
      int leftX;
      int rightX;
      // The arrows move apart for 5 ticks of menuTimer, then together for 5, out of a 10-tick
      // cycle, by up to 4px.
      if (menuTimer % 10 < 5) {
         leftX = leftBase - menuTimer % 5;
         rightX = rightBase + menuTimer % 5;
      } else {
         leftX = leftBase + menuTimer % 5;
         rightX = rightBase - menuTimer % 5;
      }

      g.setClip(0, 0, 240, 320);
      g.drawImage(this.backImage, 0, 0, 20);
      // Entry 2 is drawn as a text label instead of a row from the sheet.
      if (this.selectedIndex2 == 2) {
         g.setClip(0, top - 2, 240, 52);
         String label = "更多游戏";
         g.setColor(colorGreen);
         g.setFont(defaultFont);
         g.drawString(label, 240 - g.getFont().stringWidth(label) >> 1, top - 2, 20);
      } else {
         // width - width >> 1 parses as (width - width) >> 1, which is always 0, so the source x
         // is the left edge of the sheet.
         Draw.drawImageClip(g, this.menuSheet, width - width >> 1, this.selectedIndex2 * rowHeight, width, rowHeight, 0, 240 - width >> 1, top - 2);
      }

      Draw.drawImageClip(g, this.arrowLeftImage, 0, 0, this.arrowLeftImage.getWidth(), this.arrowLeftImage.getHeight(), 2, leftX, top + (rowHeight - this.arrowLeftImage.getHeight() >> 1));
      Draw.drawImageClip(g, this.arrowLeftImage, 0, 0, this.arrowLeftImage.getWidth(), this.arrowLeftImage.getHeight(), 0, rightX, top + (rowHeight - this.arrowLeftImage.getHeight() >> 1));
   }

   void drawSendingScreen(Graphics g) {
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.setColor(-1);
      g.drawString("发送中...", 240 - defaultFont.stringWidth("发送中...") >> 1, 320 - fontHeight >> 1, 20);
   }

   void drawHelpScreen(Graphics g) {
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.setColor(-1);

      for(int i = 0; i < this.textLines.length; ++i) {
         // Each scroll position shifts the text by scrollIndex lines. Lines above y = 20 or too
         // close to the bottom arrow row are skipped.
         int y = 20 + i * fontHeight - this.scrollIndex * fontHeight * this.scrollPos;
         if (y >= 20 && y <= 320 - (fontHeight << 1) - 4) {
            g.drawString(this.textLines[i], 20, y, 20);
         }
      }

      if (this.scrollPos < this.scrollMax) {
         Draw.drawImageClip(g, arrowImage2, 0, 0, 13, 13, 0, 121, 320 - fontHeight);
      }

      if (this.scrollPos > 0) {
         Draw.drawImageClip(g, arrowImage2, 0, 0, 13, 13, 1, 106, 320 - fontHeight);
      }

   }

   private void drawScrollingText(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      int textX = 28;
      int clipTop = 30;
      int clipMargin = 63;
      drawPanel(g, 0, 0, 240, 320);
      int step = 3;
      if (!this.isLoaded && !this.scrollStopped) {
         // Auto-scroll moves the text up 3px per frame until its bottom (rows of fontHeight + 4)
         // is above 257. After that, up/down input (loadIndex) scrolls within those bounds.
         if (this.dialogLines.length * (fontHeight + 4) + this.textOffset < 257) {
            this.isLoaded = true;
         } else {
            this.textOffset -= step;
         }
      }

      if (this.isLoaded) {
         if (this.loadIndex == 1 && this.textOffset < 0) {
            this.textOffset += step;
         }

         if (this.loadIndex == 2 && this.dialogLines.length * (fontHeight + 4) + this.textOffset >= 257) {
            this.textOffset -= step;
         }
      }

      g.setColor(-1);
      g.setClip(0, clipTop, 240, 320 - clipMargin);

      for(int i = 0; i < this.dialogLines.length; ++i) {
         int y = i * (fontHeight + 4) + 30;
         g.drawString(this.dialogLines[i], textX, y + this.textOffset, 20);
      }

      if (this.isLoaded) {
         if (this.textOffset < 0) {
            Draw.drawImageClip(g, arrowImage2, 0, 0, arrowImage2.getWidth(), arrowImage2.getHeight(), 1, (240 - arrowImage2.getWidth()) / 2, 10);
         }

         if (this.dialogLines.length * (fontHeight + 4) + this.textOffset >= 257) {
            Draw.drawImage(g, arrowImage2, (240 - arrowImage2.getWidth()) / 2, 300, 0);
         }
      }

   }

   private void drawMenuList(Graphics g) {
      int step = 3;
      if (!this.isLoaded && !this.scrollStopped) {
         if (this.dialogLines.length * (fontHeight + 4) + this.textOffset < 30) {
            this.isLoaded = true;
         } else {
            this.textOffset -= step;
         }
      }

      // A list that has finished auto-scrolling is set straight back to offset 0, so it scrolls
      // again from the top. Because isLoaded is then false, the block below that depends on it
      // does not run.
      if (this.isLoaded) {
         this.isLoaded = false;
         this.textOffset = 0;
      }

      if (this.isLoaded) {
         if (this.loadIndex == 1 && this.textOffset < 0) {
            this.textOffset += step;
         }

         if (this.loadIndex == 2 && this.dialogLines.length * (fontHeight + 4) + this.textOffset >= 257) {
            this.textOffset -= step;
         }
      }

      drawFrame(g, baseX, baseY, dialogWidth, dialogHeight);
      drawTabs(g, 37, 248);
      g.setClip(0, 0, 240, 320);
      g.setClip(baseX, baseY + 30, dialogWidth, 130);
      g.setColor(colorYellow);

      for(int i = 0; i < this.dialogLines.length; ++i) {
         int y = i * (fontHeight + 4) + 30;
         g.drawString(this.dialogLines[i], 50, y + this.textOffset, 20);
      }

   }

   static void drawBottomBar(Graphics g) {
      int bottom = 17;
      // In battle, except in state 126, the bar sits higher (84px from the bottom instead of 17).
      if (inBattle && state != 126) {
         bottom = 84;
      }

      g.setClip(0, 320 - bottom, 240, backImage2.getHeight());
      g.drawImage(backImage2, 240 - backImage2.getWidth() - 10, 320 - bottom, 20);
   }

   private void checkInput() {
      if (KeyInput.pressed(10, true)) {
         Draw.reset();
         // A player who has already played goes to state 1. Otherwise state 7 opens with a
         // refreshed menu.
         if (this.hasPlayed) {
            state = 1;
         } else {
            state = 7;
            this.refreshMenu();
         }
      }

      if (this.isLoaded) {
         if (isUpPressed()) {
            this.loadIndex = 1;
         } else if (isDownPressed()) {
            this.loadIndex = 2;
         }
      }

   }

   /**
    * Splits text into lines whose measured width reaches maxWidth, or at newlines. The break
    * character starts the next line. Braced markup such as {..} adds no width.
    */
   public static String[] wrapText(String text, int maxWidth) {
      int start = 0;
      int end = 0;
      int width = 0;
      boolean inBraces = false;
      int firstSkipped = 0;
      Vector lines = new Vector(90);

      for(int i = 0; i < text.length(); ++i) {
         if (text.charAt(i) == '{') {
            inBraces = true;
         }

         // text inside braces takes no width, and the first measured character is skipped
         if (!inBraces) {
            if (firstSkipped == 0) {
               firstSkipped = 1;
            } else {
               width += defaultFont.charWidth(text.charAt(i));
            }
         }

         if (text.charAt(i) == '}') {
            inBraces = false;
         }

         if (width >= maxWidth || text.charAt(i) == '\n') {
            end = i;
            lines.addElement(new String(text.substring(start, end)));
            start = i;
            width = 0;
         }
      }

      // The tail after the last break is added, minus a leading newline. If the text ends exactly
      // at a break, no empty line is added.
      if (end < text.length()) {
         if (text.charAt(end) == '\n') {
            ++end;
         }

         lines.addElement(new String(text.substring(end, text.length())));
      }

      String[] result = new String[lines.size()];

      for(int i = 0; i < lines.size(); ++i) {
         result[i] = (String)lines.elementAt(i);
         // A leading newline left from a break is stripped, except on the last line. An empty line
         // would throw here.
         if (i != lines.size() - 1 && result[i].charAt(0) == '\n') {
            result[i] = result[i].substring(1, result[i].length());
         }
      }

      return result;
   }
}
