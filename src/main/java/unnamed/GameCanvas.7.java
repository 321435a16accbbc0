package unnamed;

import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Renderable, Runnable {
   public static int keyCode;
   public static int keyState;
   public static boolean fadeVisible;
   public Image bufferImage = null;
   int frameDelay = 200;
   public boolean switching = false;
   public int switchProgress = 47;
   boolean loaded = false;
   static byte prevState;
   public static byte state = -1;
   int introStep = 0;
   static boolean pauseHidden = false;
   static boolean musicPlaying = false;
   Image menuImage = null;
   Image titleImage = null;
   static Image iconImage;
   public static int effectMode = 0;
   static boolean cutsceneMode = false;
   int frameCount = 0;
   int eventStep = 0;
   static boolean tracking = false;
   public static boolean active = true;
   public static final Font FONT = Font.getFont(0, 0, 8);
   static final int FONT_HEIGHT = FONT.getHeight();
   Label itemDescLabel;
   static byte soundSetting;
   static int overlayColor = -2013265920;
   static int tick;
   static int volume = 50;
   int introTimer;
   int introChars;
   int introLine;
   static boolean inBattle;
   String areaName;
   static String[] dialogLines;
   static String[] introText = splitText("asdsadsadasdsadasdsadsadsadsadsadsadasdsadsadasdsadsadsadsadsadasdsadsadsadsadsa", 210);
   static final String[] soundLabel = {"\u97f3\u6548\uff1a"};
   static final String[] onOffLabels = {"\u5173", "\u5f00"};
   boolean notEnoughMoney;
   String hintText;
   static int arrowTick;
   Image arrowImage;
   Map map;
   static Actor player;
   static Vector actors = new Vector();
   static int cameraX;
   static int cameraY;
   boolean flashing;
   int flashTick;
   static String[] itemNames;
   static String[] itemDescriptions;
   static int colorOrange = 16748838;
   static int colorWhite = 16777215;
   static int colorBlack = 0;
   static int colorYellow = 16776960;
   int money;
   static byte[] shopItemIds;
   static int[] itemPrices;
   Menu systemMenu;
   Menu titleMenu;
   Menu dialogMenu;
   Menu loadMenu;
   Menu saveMenu;
   Menu statusMenu;
   Menu optionMenu;
   Menu skillMenu;
   Menu taskMenu;
   GameState gameState;
   BattleScene battle;
   Resources shop;
   boolean settingsOpen;
   static Image arrowIcon;
   static int panelX = 18;
   static int panelY = 40;
   static int panelWidth = 203;
   static int panelHeight = 238;
   public static boolean noEncounter = false;
   public static Label storyLabel;
   public static int fadeTimer = 30;
   public static int storyTimer = 30;
   public static boolean hideWorld = false;
   public static boolean hideMap = false;
   public static int areaNameTimer = -60;
   public static int areaNameMode = 0;
   public static boolean sightCheck = false;
   public static String caughtEvent = " ";
   public static String passEvent = " ";
   public static int sightRadius = 40;
   public static int trackRadius = 200;
   public boolean loadConfirm;
   public boolean saveConfirm;
   public Menu loadConfirmMenu;
   public Menu saveConfirmMenu;
   int blinkTick;
   public static int storyMode = 0;
   public static boolean tradeDialog = false;
   public static int tradeCount = 0;
   int encounterMsgTick;
   public int transitionId;
   public AnimSprite transitionSprite;
   public Image transitionBg;
   int transitionX;
   int transitionY;
   int slideOffset;

   void drawActors(Graphics graphics) {
      int[] sortKeys = new int[actors.size()];
      int[] order = new int[actors.size()];
      for (int i = 0; i < sortKeys.length; i++) {
         // Depth is the actor's feet line: posY plus the sprite's baseY. An actor at posY 100 with
         // baseY 24 sorts at 124 and is drawn after one at posY 110 with baseY 10, which sorts at
         // 120.
         sortKeys[i] = ((Actor) actors.elementAt(i)).posY + ((Actor) actors.elementAt(i)).sprite.baseY;
         if (((Actor) actors.elementAt(i)).type == 7) {
            // Type 7 actors are pinned to -50 so they sort ahead of any actor whose posY plus
            // baseY is above -50 and are drawn first, underneath the others.
            sortKeys[i] = -50;
         }
         order[i] = i;
      }
      // selection sort by depth so that lower actors are drawn later
      for (int i = 0; i < actors.size() - 1; i++) {
         int minKey = sortKeys[i];
         int minIndex = order[i];
         int minPos = i;
         for (int j = i + 1; j < actors.size(); j++) {
            if (sortKeys[j] < minKey) {
               minKey = sortKeys[j];
               minIndex = order[j];
               minPos = j;
            }
         }
         sortKeys[minPos] = sortKeys[i];
         sortKeys[i] = minKey;
         order[minPos] = order[i];
         order[i] = minIndex;
      }
      for (int i = 0; i < order.length; i++) {
         Actor actor = (Actor) actors.elementAt(order[i]);
         // In cutscene mode only layers 0 and 64 are drawn, and each is shifted 30 left and 60 up
         // from its world position. Outside cutscenes the draw position is plain world position
         // plus camera.
         if (cutsceneMode) {
            if ((actor.layer == 0 || actor.layer == 64) && isVisible(actor)) {
               actor.draw(graphics, actor.posX + cameraX - 30, actor.posY + cameraY - 60);
            }
         } else {
            // These types are skipped here because drawEvent draws type 11 and drawItems draws
            // types 9, 13, 14 and 15 in later passes, after the map front layer. Drawing them here
            // as well would paint them twice.
            if (actor.type == 4 || actor.type == 9 || actor.type == 15 || actor.type == 11 || actor.type == 13 || actor.type == 14) {
               continue;
            }
            if (isVisible(actor)) {
               actor.draw(graphics, actor.posX + cameraX, actor.posY + cameraY);
            }
         }
         // The two arcs are the sight and track circles, centred on the watcher's middle, and they
         // are drawn in red for display only. Decisions are made only when GameState.stateCode is
         // 5, and every branch clears sightCheck so the check fires once per arming.
         if (sightCheck && actor.type == 12) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16711680);
            graphics.drawArc(actor.posX + actor.width / 2 + cameraX - sightRadius, actor.posY + actor.height / 2 + cameraY - sightRadius, sightRadius * 2, sightRadius * 2, 0, 360);
            graphics.drawArc(actor.posX + actor.width / 2 + cameraX - trackRadius, actor.posY + actor.height / 2 + cameraY - trackRadius, trackRadius * 2, trackRadius * 2, 0, 360);
            if (GameState.stateCode == 5) {
               // Squared distances are compared so no square root is needed. With sightRadius 40,
               // a focus point 30 right and 30 down gives 900 + 900 = 1800, which is under 1600?
               // No, so it is outside the circle; 20 and 20 gives 800 and counts as seen. The
               // sight test uses the player's focus point, while the track test below uses posX
               // and posY.
               if ((player.focusX - (actor.posX + actor.width / 2)) * (player.focusX - (actor.posX + actor.width / 2))
                     + (player.focusY - (actor.posY + actor.height / 2)) * (player.focusY - (actor.posY + actor.height / 2)) < sightRadius * sightRadius) {
                  sightCheck = false;
                  System.out.println("\u8fdb\u5165\u89c6\u7ebf");
                  gameState.startEvent(caughtEvent);
                  passEvent = "";
                  passEvent = "";
                  eventStep = 0;
                  // After the caught event starts, the player is put back at a fixed map position
                  // with action 1.
                  player.posX = 482;
                  player.posY = 503;
                  player.setAction(1);
               } else if ((player.posX - (actor.posX + actor.width / 2)) * (player.posX - (actor.posX + actor.width / 2))
                     + (player.posY - (actor.posY + actor.height / 2)) * (player.posY - (actor.posY + actor.height / 2)) > trackRadius * trackRadius) {
                  sightCheck = false;
                  System.out.println("\u8ddf\u8e2a\u5931\u8d25");
                  gameState.startEvent(caughtEvent);
                  passEvent = "";
                  passEvent = "";
                  eventStep = 0;
               } else if (!tracking) {
                  sightCheck = false;
                  gameState.startEvent(passEvent);
                  passEvent = "";
                  passEvent = "";
                  eventStep = 0;
               }
            }
         }
      }
   }

   void drawItems(Graphics graphics) {
      int[] sortKeys = new int[actors.size()];
      int[] order = new int[actors.size()];
      for (int i = 0; i < sortKeys.length; i++) {
         // sortKeys is filled but never used to reorder here, so items are drawn in actors list
         // order.
         sortKeys[i] = ((Actor) actors.elementAt(i)).posY + ((Actor) actors.elementAt(i)).sprite.baseY;
         order[i] = i;
      }
      for (int i = 0; i < order.length; i++) {
         Actor actor = (Actor) actors.elementAt(order[i]);
         if (actor.type == 15) {
            actor.draw(graphics, actor.posX + cameraX, actor.posY + cameraY);
         } else if (actor.type == 9 || actor.type == 14 || actor.type == 13) {
            if (isVisible(actor)) {
               actor.draw(graphics, actor.posX + cameraX, actor.posY + cameraY);
            }
         }
      }
   }

   void drawEvent(Graphics graphics) {
      int[] sortKeys = new int[actors.size()];
      int[] order = new int[actors.size()];
      for (int i = 0; i < sortKeys.length; i++) {
         sortKeys[i] = ((Actor) actors.elementAt(i)).posY + ((Actor) actors.elementAt(i)).sprite.baseY;
         order[i] = i;
      }
      for (int i = 0; i < order.length; i++) {
         Actor actor = (Actor) actors.elementAt(order[i]);
         if (actor.type == 11) {
            if (isVisible(actor)) {
               actor.draw(graphics, actor.posX + cameraX, actor.posY + cameraY);
            }
         }
      }
   }

   public void paint(Graphics graphics) {
      drawFrame(graphics);
   }

   private void drawTransition(Graphics graphics, int spriteId) {
      if (transitionSprite == null) {
         transitionSprite = new AnimSprite(spriteId);
         transitionSprite.load("fxc", "fxc", null);
      }
      transitionSprite.setAnimation(0);
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      Draw.drawImage(graphics, transitionBg, 0, 0, 0);
      transitionSprite.draw(graphics, transitionX, transitionY);
      // Advances one frame per paint and wraps to 0 past the current animation's last frame. The
      // sprite is created once and kept, so a later call with a different spriteId reuses the
      // first sprite.
      transitionSprite.animId++;
      if (transitionSprite.animId > transitionSprite.spriteData.imageFrames[transitionSprite.currentAnim].frameCount - 1) {
         transitionSprite.animId = 0;
      }
   }

   public void drawFrame(Graphics graphics) {
      // During a switch into state 18, the transition takes over the whole frame and returns
      // early. Below switchProgress 19 only the fade is drawn, and only while fadeVisible is set.
      if (state == 18 && switching) {
         if (switchProgress < 19) {
            if (fadeVisible) {
               drawTransitionFade(graphics, 10);
            }
         } else {
            drawTransition(graphics, transitionId);
         }
         return;
      }
      graphics.setFont(FONT);
      if (map != null) {
         // The map scrolls opposite to the camera: the camera holds the offset added to world
         // coordinates, and the map takes its negation.
         map.setOffset(-cameraX, -cameraY);
      }
      switch (state) {
         case 1:
            drawTitleScreen(graphics);
            break;
         case 7:
         case 10:
         case 11:
         case 12:
         case 18:
         case 23:
         case 33:
         case 101:
         case 109:
         case 111:
         case 112:
         case 114:
         case 115:
         case 116:
         case 125:
            // The world is not redrawn during battle, or when entering state 11 from state 15, so
            // whatever already covers the screen stays in place.
            if (!inBattle && (prevState != 15 || state != 11)) {
               graphics.setColor(0);
               graphics.fillRect(0, 0, 240, 320);
               if (cutsceneMode) {
                  drawActors(graphics);
               } else if (!hideWorld) {
                  if (!hideMap && map != null) {
                     // Draw order gives depth: back map layer, optional effect below, sorted
                     // actors, front map layer, then events and items above the front layer, then
                     // the effect above.
                     map.drawBack(graphics, 0, 0);
                  }
                  if (effectMode == 3) {
                     drawEffectBelow(graphics);
                  }
                  drawActors(graphics);
                  if (!hideMap && map != null) {
                     map.drawFront(graphics, 0, 0);
                  }
                  drawEvent(graphics);
                  drawItems(graphics);
                  if (effectMode == 1) {
                     drawEffectAbove(graphics);
                  }
               }
               if (areaName != null && !switching) {
                  // The area name sits at the top right and slides left by at most 3 pixels. Once
                  // areaNameTimer passes 100 it rises by timer minus 100 until it reaches 500.
                  // When areaNameMode is over 50 the timer is held at 80, so the label stays on
                  // screen.
                  drawOutlinedText(graphics, areaName, 240 - FONT.stringWidth(areaName) - (areaNameTimer < 3 ? areaNameTimer : 3), 2 - (areaNameTimer < 100 ? 0 : areaNameTimer - 100),
                        0, 16776960, FONT);
                  if (areaNameTimer < 500) {
                     areaNameTimer += 2;
                     if (areaNameMode > 50 && areaNameTimer > 80) {
                        areaNameTimer = 80;
                     }
                  }
               }
            }
            break;
         default:
            break;
      }
      if (inBattle) {
         graphics.setClip(0, 0, 240, 320);
         battle.drawBattle(graphics);
      }
      // The second switch draws the overlays for each state on top of the world, and for state 7
      // the main view. States 7, 11 and 12 can appear in both switches.
      switch (state) {
         case 0:
            drawIntroScreen(graphics);
            break;
         case 2:
            drawBackground(graphics);
            break;
         case 3:
            drawScrollingText(graphics);
            break;
         case 4:
            drawMenuList(graphics);
            break;
         case 5:
            if (!saveConfirm) {
               saveMenu.draw(graphics);
               break;
            }
            saveConfirmMenu.draw(graphics);
            break;
         case 6:
            if (!loadConfirm) {
               loadMenu.draw(graphics);
               break;
            }
            loadConfirmMenu.draw(graphics);
            break;
         case 7:
            paintMain(graphics);
            break;
         case 10:
            if (effectMode == 1) {
               // With effect mode 1 the dialog slides in by slideOffset from x 260.
               drawDialog(graphics, 260 - slideOffset, 60);
               break;
            }
            drawDialog(graphics, 260, 60);
            break;
         case 11:
         case 12:
            // State 12 can also get here, and prevState 7 redraws the main view under the dialog.
            if (prevState == 7) {
               paintMain(graphics);
            }
            if (dialogMenu != null && dialogLines.length > 0) {
               dialogMenu.draw(graphics);
            }
            graphics.setClip(0, 0, 240, 320);
            if (dialogMenu != null && !dialogMenu.closed) {
               blinkTick++;
               // The continue prompt blinks, shown 8 frames out of every 15, and only once the
               // dialog has finished.
               if (blinkTick % 15 < 8 && dialogMenu.finished) {
                  Draw.drawText(graphics, "\u6309\u786e\u5b9a\u952e\u7ee7\u7eed",
                        (240 - FONT.stringWidth("\u6309\u786e\u5b9a\u952e\u7ee7\u7eed")) / 2,
                        dialogMenu.y + dialogMenu.getHeight() + 20, 16776960, 0);
               }
            }
            break;
         case 24:
            graphics.setColor(0);
            graphics.setClip(0, 0, 240, 320);
            graphics.fillRect(0, 0, 240, 320);
            if (storyMode == 0) {
               // The fade counts down by 2 per frame, from 30 to 0 in 15 frames. The story then
               // advances one tick per frame and skips itself after 600.
               fadeTimer -= 2;
               if (fadeTimer < 0) {
                  fadeTimer = 0;
               }
               if (fadeTimer == 0) {
                  Draw.fillRect(graphics, 1711276032, 0, 40, 240, 220);
                  graphics.setClip(0, 40, 240, 220);
                  storyTimer++;
                  if (storyTimer > 600) {
                     skipStory();
                  }
               }
            } else if (storyMode == 5) {
               storyLabel.layout(storyLabel.text, storyLabel.getLineCount(), 180, FONT.getHeight(), 1, FONT);
               storyLabel.relayout();
               storyLabel.draw(graphics, 20, 70, 15592619, colorBlack, true);
            }
            graphics.setClip(0, 0, 240, 320);
            Draw.drawText(graphics, "\u6309\u53f3\u8f6f\u952e\u8df3\u8fc7", 90, 10, 16776960, 0);
            break;
         case 25:
            {
               // The first two intro steps show only a black screen.
               if (introStep < 2) {
                  graphics.setColor(0);
                  graphics.setClip(0, 0, 240, 320);
                  graphics.fillRect(0, 0, 240, 320);
                  break;
               }
               int top = 80;
               int boxHeight = 30;
               int length = introText[introLine].length();
               int left = 25;
               // Vertically centres two lines in the 30-pixel box, offset by 3. The shift binds
               // looser than the plus, so FONT_HEIGHT + 2 << 1 is (h+2)*2. For h = 12 that gives
               // 80 + ((30 - 28) >> 1) + 3 = 84.
               int textTop = top + (boxHeight - (FONT_HEIGHT + 2 << 1) >> 1) + 3;
               graphics.setClip(left - 1, textTop - 1, 240, 180);
               graphics.setColor(-1);
               // typewriter effect: reveal one more character per frame
               graphics.drawString(introText[introLine].substring(0, introChars), left, textTop + introLine * FONT_HEIGHT, 20);
               // Once a line is fully shown the next one starts at 0 characters. On the last line
               // introChars stops at the length, so substring stays in range.
               if (introChars <= length - 1) {
                  introChars++;
               } else if (introLine < introText.length - 1) {
                  introLine++;
                  introChars = 0;
               }
               graphics.setClip(0, 0, 240, 320);
               Draw.drawText(graphics, "\u6309\u53f3\u8f6f\u952e\u8df3\u8fc7", 90, 10, 16776960, 0);
               break;
            }
         case 33:
            {
               if (!settingsOpen) {
                  titleMenu.draw(graphics);
                  arrowTick++;
                  int arrowTop = 110;
                  int leftX = titleMenu.x - 30;
                  int rightX = titleMenu.x + titleMenu.width + 10;
                  // The arrows breathe, moving 3 pixels in or out every 5 frames.
                  if (arrowTick % 10 < 5) {
                     leftX -= 3;
                     rightX += 3;
                  } else {
                     leftX += 3;
                     rightX -= 3;
                  }
                  // Draw.drawImageClip gets transform 2 for the left arrow and 0 for the right,
                  // one image serving both sides.
                  Draw.drawImageClip(graphics, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, leftX,
                        arrowTop + (100 - arrowImage.getHeight() >> 1));
                  Draw.drawImageClip(graphics, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 0, rightX,
                        arrowTop + (100 - arrowImage.getHeight() >> 1));
                  break;
               }
               drawPanel(graphics, panelX, panelY, panelWidth, panelHeight);
               drawTabs(graphics, 37, 248);
               drawBorder(graphics, panelX + 22, panelY + 35, 150, 135);
               graphics.setClip(0, 0, 240, 320);
               // soundSetting indexes onOffLabels, so it must be 0 or 1.
               String value = new StringBuffer().append("").append(onOffLabels[soundSetting]).toString();
               soundLabel[0] = "\u58f0\u97f3\uff1a";
               Draw.drawText(graphics, new StringBuffer().append(soundLabel[0]).append(value).toString(), 86, 140, colorOrange, colorBlack);
               Draw.drawImage(graphics, arrowIcon, 64, 144, 0);
               Draw.drawImage(graphics, arrowIcon, 170, 144, 2);
               break;
            }
         case 34:
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(-1);
            graphics.drawString("\u786e\u8ba4\u9000\u51fa", 240 - FONT.stringWidth("\u786e\u8ba4\u9000\u51fa") >> 1,
                  160, 0);
            drawYesNo(graphics);
            break;
         case 39:
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(-1);
            graphics.drawString("\u786e\u8ba4\u8fd4\u56de\u4e3b\u83dc\u5355",
                  240 - FONT.stringWidth("\u786e\u8ba4\u8fd4\u56de\u4e3b\u83dc\u5355") >> 1, 160, 0);
            drawSoftKeys(graphics);
            break;
         case 101:
            if (systemMenu != null) {
               systemMenu.draw(graphics);
            }
            break;
         case 109:
            shop.shopMenu.draw(graphics);
            break;
         case 110:
            drawHelpScreen(graphics);
            break;
         case 111:
         case 112:
            {
               shop.bagMenu.draw(graphics);
               graphics.setClip(0, 0, 240, 320);
               graphics.setColor(colorYellow);
               String moneyText = new StringBuffer().append("\u5f53\u524d\u6301\u6709\u91d1\u94b1\uff1a").append(money)
                     .toString();
               drawBox(graphics, 30, 210, 180, 90);
               // The description label is rebuilt only when the reference to the selected text
               // changes, a string identity check, so the layout is not redone each frame.
               if (itemDescLabel == null || itemDescriptions[shopItemIds[shop.bagMenu.index]] != itemDescLabel.text) {
                  itemDescLabel = new Label(itemDescriptions[shopItemIds[shop.bagMenu.index]], 150, 75, FONT.getHeight(), 1, FONT);
               }
               itemDescLabel.refresh();
               itemDescLabel.relayout();
               itemDescLabel.draw(graphics, 45, 218, 16776960, 0, false);
               if (tradeDialog) {
                  drawBox(graphics, 27, 5, 195, 184);
                  graphics.setClip(27, 5, 183, 184);
                  Draw.drawText(graphics, itemNames[shopItemIds[shop.itemId]], 90, 30, colorYellow, 0);
                  Draw.drawText(graphics, new StringBuffer().append("\u6570\u91cf\uff1a").append(tradeCount).toString(), 39, 50, colorYellow,
                        0);
                  Draw.drawText(graphics,
                        new StringBuffer().append("\u4ef7\u94b1\uff1a").append(tradeCount * itemPrices[shop.itemId]).toString(),
                        39, 70, colorYellow, 0);
                  Draw.drawText(graphics, "\u6309\u5de6\u53f3\u952e\u9009\u62e9\u6570\u91cf", 39, 110, 5043455, 0);
                  if (shop.tradeMode == 0) {
                     Draw.drawText(graphics, "\u6309\u786e\u5b9a\u952e\u8d2d\u4e70", 39, 130, 5043455, 0);
                  } else {
                     Draw.drawText(graphics, "\u6309\u786e\u5b9a\u952e\u5356\u51fa", 39, 130, 5043455, 0);
                  }
                  Draw.drawText(graphics, moneyText, 39, 150, colorYellow, 0);
                  if (notEnoughMoney) {
                     gameState.showMessage("\u771f\u9057\u61be\uff0c\u94b1\u4e0d\u591f", 0, true, false);
                  }
               }
               break;
            }
         case 114:
            if (statusMenu != null) {
               statusMenu.draw(graphics);
            }
            break;
         case 115:
            // optionMenu.options is read before the null check that follows, so this state needs a
            // non-null optionMenu.
            if (!optionMenu.options[0].equals("\u5173\u95ed\u9047\u654c\u5f00\u5173")
                  && !optionMenu.options[0].equals("\u5f00\u542f\u9047\u654c\u5f00\u5173")) {
               drawOutlinedText(graphics, hintText, 240 - FONT.stringWidth(hintText) >> 1, 320 - (FONT_HEIGHT << 1) - 5, 0, 16776960, FONT);
            }
            if (optionMenu != null) {
               optionMenu.draw(graphics);
            }
            break;
         case 116:
            if (skillMenu != null) {
               skillMenu.draw(graphics);
            }
            break;
         case 118:
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(-1);
            graphics.drawString("\u6e38\u620f\u8bd5\u73a9\u7ed3\u675f",
                  240 - FONT.stringWidth("\u6e38\u620f\u8bd5\u73a9\u7ed3\u675f") >> 1, 120, 0);
            graphics.drawString("\u5f00\u542f\u5168\u90e8\u5173\u5361",
                  240 - FONT.stringWidth("\u5f00\u542f\u5168\u90e8\u5173\u5361") >> 1, 140, 0);
            graphics.drawString("\u7ee7\u7eed\u4f53\u9a8c\u6e38\u620f",
                  240 - FONT.stringWidth("\u7ee7\u7eed\u4f53\u9a8c\u6e38\u620f") >> 1, 160, 0);
            graphics.drawString("\u4e50\u8da3\uff0c\u8bf7\u6fc0\u6d3b\uff01",
                  240 - FONT.stringWidth("\u4e50\u8da3\uff0c\u8bf7\u6fc0\u6d3b\uff01") >> 1, 180, 0);
            drawSoftKeys(graphics);
            break;
         case 119:
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(-1);
            graphics.drawString("\u6fc0\u6d3b\u6210\u529f\uff0c\u8bf7\u7ee7\u7eed\u6e38\u620f\uff01",
                  240 - FONT.stringWidth("\u6fc0\u6d3b\u6210\u529f\uff0c\u8bf7\u7ee7\u7eed\u6e38\u620f\uff01")
                  >> 1, 160, 0);
            drawSoftKeys(graphics);
            break;
         case 124:
            drawSendingScreen(graphics);
            break;
         case 125:
            if (taskMenu != null) {
               taskMenu.draw(graphics);
            }
            break;
         case 126:
            if (!pauseHidden) {
               graphics.setClip(0, 0, 240, 320);
               graphics.setColor(0);
               graphics.fillRect(0, 0, 240, 320);
               Draw.drawText(graphics, "\u6682\u505c\u4e2d", (240 - FONT.stringWidth("\u6682\u505c\u4e2d")) / 2, 160, colorBlack, colorWhite);
               Draw.drawText(graphics, "\u6309\u53f3\u8f6f\u952e\u8fd4\u56de",
                     (240 - FONT.stringWidth("\u6309\u53f3\u8f6f\u952e\u8fd4\u56de")) / 2,
                     160 + FONT.getHeight() + 5, colorBlack, colorWhite);
            }
            break;
         default:
            break;
      }
      if (!switching) {
         drawSoftKeys(graphics);
      }
      if (flashing && flashTick % 2 == 0) {
         graphics.setColor(-1);
         graphics.setClip(0, 0, 240, 320);
         graphics.fillRect(0, 0, 240, 320);
      }
      // The encounter toggle message rises 4 pixels a frame for 10 frames, inside a band from y
      // 100 to 200. The "off" text is centred using the width of the "on" text.
      if (noEncounter && encounterMsgTick < 10) {
         graphics.setClip(0, 100, 240, 100);
         graphics.setColor(0);
         graphics.drawString("\u5f00\u542f\u4e0d\u9047\u654c",
               240 - FONT.stringWidth("\u5f00\u542f\u4e0d\u9047\u654c") >> 1, 160 - encounterMsgTick * 4, 0);
      } else if (!noEncounter && encounterMsgTick < 10) {
         graphics.setClip(0, 100, 240, 100);
         graphics.setColor(0);
         graphics.drawString("\u5173\u95ed\u4e0d\u9047\u654c",
               240 - FONT.stringWidth("\u5f00\u542f\u4e0d\u9047\u654c") >> 1, 160 - encounterMsgTick * 4, 0);
      }
   }
}
