package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable, Renderable {
	public static int selectedIndex2;
	public static int camY;
	public static boolean hasSnapshot;
	public Image bannerImage = null;
	int frameDelay = 200;
	public boolean busy = false;
	public int stepLimit = 47;
	boolean running = false;
	public static byte pendingCommand = -1;
	static boolean initialized = false;
	Image[] images;
	Image splashImage = null;
	long lastTime = 0L;
	static Image backgroundImage;
	public static boolean firstRun = true;
	public static final Font font = Font.getFont(0, 0, 8);
	static final int fontHeight = font.getHeight();
	public static MusicPlayer musicPlayer;
	byte textPhase;
	static byte soundSetting;
	int frameCounter;
	int cursorX;
	int typedChars;
	int animTimer;
	int arrowOffset;
	int textLine;
	int autoDirection;
	boolean autoMoving;
	boolean blockedByNpc;
	boolean attackPending;
	boolean locked;
	boolean textComplete;
	static boolean upPressed;
	static boolean downPressed;
	static boolean leftPressed;
	static boolean rightPressed;
	String levelName;
	String speakerName;
	int speakerSide;
	static String[] dialogLines;
	static final String[] soundLabel = {"\u97f3\u6548\uff1a"};
	static final String[] onOffLabels = {"\u5173", "\u5f00"};
	Image levelImage;
	static Image arrowImage;
	Image portraitImage;
	Image rightPortrait;
	Image leftPortraitDim;
	Image rightPortraitDim;
	static int[][] statTable;
	static short[][] itemTable;
	TileMap currentMap;
	static int eventCounter = 0;
	static Actor player;
	static Vector actors = new Vector<>();
	static int cameraX;
	static int cameraY;
	String blockerName;
	String triggerName;
	boolean moveBlocked;
	int currentTile;
	static Random random = new Random();
	static int colorOrange = 16748838;
	static int colorWhite = 16777215;
	static int[][] characterStats = new int[4][11];
	static int[] counts;
	Menu primaryMenu;
	Menu secondaryMenu;
	Menu optionsMenu;
	GameState dialogBox;
	SceneAssets sceneAssets;
	public static Hashtable flags = new Hashtable<>();
	boolean autoplay;
	int stepTimer;
	int stepJitter;
	int stepInterval;
	int stepJitterRange;
	static boolean portraitLeft = false;
	static boolean twoPortraits = false;
	public static Hud hud;
	public AnimatedSprite player2;

	// Reveals the stored snapshot in horizontal strips that grow each frame.
	private void drawWipe(Graphics g, int strips) {
		for (int j = 0; j < strips; j++) {
			// Each of the strips clips to a band starting at j*320/strips, camY pixels tall, so
			// the bands widen together until they meet. With 4 strips the bands start at 0, 80,
			// 160 and 240.
			g.setClip(0, (j * 320) / strips, selectedIndex2, camY);
			g.drawImage(bannerImage, 0, 0, 20);
		}

		camY += 2;
		// Once camY passes one band height (320 / strips) the whole screen is covered, so the
		// snapshot is dropped and the wipe resets for the next use.
		if (camY > 320 / strips) {
			bannerImage = null;
			camY = 0;
			hasSnapshot = false;
		}
	}

	void drawLoadingScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		if (GameState.loadingHidden) {
			return;
		}

		if (hud != null) {
			hud.draw(g, 20, 40, 16753679, 0, false);
		}

		g.setClip(0, 171, 240, 80);

		// The bar fill is scaled to 196 pixels, so half of the load total gives 98. A loadTotal of
		// zero would throw ArithmeticException here.
		int i = ((196) * GameState.loadProgress) / GameState.loadTotal;

		g.setColor(colorWhite);
		g.drawRect(20, 190, 200, 19);

		g.setColor(colorOrange);
		g.fillRect(21, 191, i, 18);

		if (player2 == null)
			return;

		// The sprite rides the leading edge of the bar, 24 pixels past the fill width.
		player2.draw(g, 24 + i, 171);
		player2.frame++;

		short s = player2.sprite.actions[player2.action].frameCount;

		// The frame counter wraps to 0 after the action's last frame, so the animation loops while
		// loading.
		if (player2.frame > s - 1) {
			player2.frame = 0;
		}

	}

	void drawDialog(Graphics g, int top, int height) {
		if (portraitImage != null) {
			// With two portraits the speaker is drawn at full brightness and the listener uses the
			// dim image on the opposite side.
			if (twoPortraits) {
				if (speakerSide == 0) {
					Draw.drawImage(g, rightPortraitDim, 240 - rightPortraitDim.getWidth(), 320 - rightPortraitDim.getHeight(), 0);
					Draw.drawImage(g, portraitImage, 0, 320 - portraitImage.getHeight(), 2);
				} else {
					Draw.drawImage(g, leftPortraitDim, 0, 320 - leftPortraitDim.getHeight(), 2);
					Draw.drawImage(g, rightPortrait, 240 - rightPortrait.getWidth(), 320 - rightPortrait.getHeight(), 0);
				}
				if (speakerSide == 0) {
					drawOutlinedString(g, speakerName, 10 + portraitImage.getWidth(), top - 2 - fontHeight, colorWhite, 0, font);
				} else {
					drawOutlinedString(g, speakerName, 240 - rightPortrait.getWidth() - font.stringWidth(speakerName), top - 2 - fontHeight, colorWhite, 0, font);
				}
			} else if (portraitLeft) {
				Draw.drawImage(g, portraitImage, 0, 320 - portraitImage.getHeight() - 50, 2);
				// Names longer than two characters are moved so they do not run past the screen
				// edge next to the portrait.
				if (speakerName.length() > 2) {
					drawOutlinedString(g, speakerName, portraitImage.getWidth() - 25, top - 2 - fontHeight, colorWhite, 0, font);
				} else {
					drawOutlinedString(g, speakerName, 10 + portraitImage.getWidth(), top - 2 - fontHeight, colorWhite, 0, font);
				}
			} else {
				Draw.drawImage(g, portraitImage, 240 - portraitImage.getWidth(), 320 - portraitImage.getHeight() - 50, 0);
				if (speakerName.length() > 2) {
					drawOutlinedString(g, speakerName, 0, top - 2 - fontHeight, colorWhite, 0, font);
				} else {
					drawOutlinedString(g, speakerName, 240 - portraitImage.getWidth() - font.stringWidth(speakerName), top - 2 - fontHeight, colorWhite, 0, font);
				}
			}
		} else {
			drawOutlinedString(g, speakerName, 10, top - 2 - fontHeight, colorWhite, 0, font);
		}
		g.setClip(7, top, 226, height);
		g.setColor(0);
		g.fillRect(7, top, 226, height);
		drawDialogFrame(g, 0, top, 240, height);
		if (textComplete) {
			g.setClip(225, 300 + arrowOffset, arrowImage.getWidth(), arrowImage.getHeight());
			g.drawImage(arrowImage, 225, 300 + arrowOffset, 20);
		}
		int textX = 10;
		// This centres a two-line text block vertically in the box, plus 3 pixels. With fontHeight
		// 16 and height 60, (60 - 36) / 2 + 3 = 15 below top.
		int textY = top + (height - (fontHeight + 2 << 1) >> 1) + 3;
		g.setClip(textX, textY, 240, 50);
		g.setColor(-1);
		// Phase 0 types the first line, phase 1 the second, phase 2 shows both in full.
		if (textPhase == 0) {
			int length = dialogLines[textLine].length();
			// One more character is revealed per frame until the whole line is shown. Then the
			// phase moves on and typedChars restarts for the next line.
			if (typedChars <= length - 1) {
				typedChars++;
				g.drawString(dialogLines[textLine].substring(0, typedChars), textX, textY + (textLine - textLine) * fontHeight, 20);
			} else {
				textPhase++;
				typedChars = 0;
			}
		}
		if (textPhase == 1) {
			g.drawString(dialogLines[textLine], textX, textY + (textLine - textLine) * fontHeight, 20);
			// If no second line remains, the text is complete after the first line and phase 2 is
			// never reached.
			if (dialogLines.length - textLine < 2) {
				textComplete = true;
				return;
			}
			int length = dialogLines[textLine + 1].length();
			if (typedChars <= length - 1) {
				typedChars++;
				g.drawString(dialogLines[textLine + 1].substring(0, typedChars), textX, textY + (textLine + 1 - textLine) * fontHeight, 20);
			} else {
				textPhase++;
				typedChars = 0;
			}
		}
		if (textPhase == 2) {
			textComplete = true;
			// Phase 2 reads textLine + 1, so it needs two lines left. The check above keeps a
			// single trailing line from getting here.
			for (int line = 0; line < 2; line++) {
				g.drawString(dialogLines[textLine + line], textX, textY + (textLine + line - textLine) * fontHeight, 20);
			}
		}
	}

	void movePlayer(int direction) {
		player.setDirection(direction);
		int centerX = player.x + player.sprite.width / 2;
		int centerY = player.y + player.sprite.height / 2;
		// Events are looked up at the tile under the sprite's centre.
		String s = dialogBox.eventAt(centerX / currentMap.tileWidth, centerY / currentMap.tileHeight);
		int tile = tileIndex(centerX, centerY);
		// A tile script fires only when the centre enters a new tile during state 5. Standing
		// still on an event tile does not repeat it.
		if (currentTile != tile && GameState.state == 5 && s != null) {
			dialogBox.runScript(new StringBuffer().append("/").append(s).toString());
		}
		currentTile = tile;
		player.inputDirection = direction;
		byte moveDirection = -1;
		// When the requested move is blocked, an alternative direction may be tried, unless the
		// block came from an NPC or the player is locked.
		if (canMoveTo(player)) {
			autoMoving = false;
			moveDirection = player.direction;
			player.setDirection(player.inputDirection);
		} else {
			if (!blockedByNpc && !locked) {
				autoDirection = nextAutoDirection();
				autoMoving = true;
			} else {
				autoDirection = -1;
			}
			if (autoDirection == -1) {
				player.setDirection(player.inputDirection);
			} else {
				player.setDirection(autoDirection);
				if (canMoveTo(player)) {
					moveDirection = player.direction;
				}
			}
		}
		if (!autoplay && GameState.state == 5) {
			stepTimer++;
			// nextInt() can be negative, so the jitter ranges from -(range-1) to range-1. A
			// stepJitterRange of zero throws ArithmeticException.
			stepJitter = random.nextInt() % stepJitterRange;
			if (stepTimer > stepInterval + stepJitter) {
				stepTimer = 0;
			}
		}
		if (moveDirection != -1) {
			stepPlayer(moveDirection);
		}
	}

	void handleDirectionKeys() {
		// Only one direction is handled per frame, with priority up, right, left, down.
		if (upPressed) {
			movePlayer(0);
		} else if (rightPressed) {
			movePlayer(3);
		} else if (leftPressed) {
			movePlayer(2);
		} else if (downPressed) {
			movePlayer(1);
		}
	}

	boolean canMoveTo(Actor actor) {
		// Actors of kind 15 ignore all collision.
		if (actor.kind == 15) {
			return true;
		}

		if (actor == player && locked) {
			return false;
		}

		moveBlocked = false;
		int i = actor.x;
		int j = actor.y;
		switch (actor.direction) {
		default:
			break;
		case 0:
			j -= actor.speed;
			break;

		case 1:
			j += actor.speed;
			break;

		case 2:
			i -= actor.speed;
			break;

		case 3:
			i += actor.speed;
			break;
		}
		int width = actor.sprite.width;
		int height = actor.sprite.height;
		// The test uses the position after this step of speed pixels. Touching a map edge counts
		// as blocked. The top check subtracts height, which keeps a sprite-height margin at the
		// top.
		if (i <= 0 || j - height <= 0 || i + width >= currentMap.width
				|| j + height >= currentMap.height) {
			return false;
		}

		int startCol = i / currentMap.tileWidth;
		int startRow = j / currentMap.tileHeight;
		// The end column and row are inclusive, so a sprite whose right or bottom edge lies
		// exactly on a tile boundary also tests the next tile.
		int endCol = (i + actor.sprite.width) / currentMap.tileWidth;
		int endRow = (j + actor.sprite.height) / currentMap.tileHeight;
		for (startCol = i / currentMap.tileWidth; startCol <= endCol; startCol++) {
			for (startRow = j / currentMap.tileHeight; startRow <= endRow; startRow++) {
				if (!currentMap.isPassable(startCol, startRow)) {
					if (actor == player) {
						blockedByNpc = false;
						attackPending = false;
					}

					return false;
				}
			}

		}

		for (int k1 = 0; k1 < actors.size(); k1++) {
			Actor actor1 = (Actor) actors.elementAt(k1);
			if (actor1.equals(actor)) {
				continue;
			}

			// Only some actor kinds act as obstacles. Kind 0 blocks only when it is the player.
			if ((actor1.kind != 0 || actor1.equals(player))
					&& actor1.kind != 4 && actor1.kind != 5
					&& actor1.kind != 9 && actor1.kind != 13
					&& actor1.kind != 14 && actor1.kind != 11
					&& actor1.kind != 7) {
				if (actor1.kind == 1 && autoplay) {
					continue;
				}

				if (actor.kind == 1 && autoplay) {
					continue;
				}

				if (actor1.intersects(i, j, actor.sprite.width, actor.sprite.height)) {
					if (actor.equals(player)) {
						Actor actor2 = null;
						// Bumping into a kind-1 actor in state 5 starts its script once and locks
						// the player. The lock stops further movement until it is cleared
						// elsewhere.
						if (actor1.kind == 1 && !locked
								&& GameState.state == 5
								&& !autoplay) {
							locked = true;
							actor1.triggered = true;
							triggerName = actor1.name;
							dialogBox.runScript(actor1.script);
						}

						if (actor1.kind == 2 || actor1.kind == 3) {
							blockedByNpc = true;
							blockerName = actor1.name;
						}

						actor2 = null;
						return false;
					}

					// Movers of kinds 1, 2, 3 and 6 stop on contact. If the one they touch is the
					// player, a kind-1 mover starts its script and the other kinds mark an attack.
					if (actor.kind == 1 || actor.kind == 3 || actor.kind == 6
							|| actor.kind == 2) {
						Actor actor3 = null;
						if (actor1.equals(player)) {
							if (actor.kind == 1 && !locked
									&& GameState.state == 5
									&& !autoplay) {
								locked = true;
								actor.triggered = true;
								triggerName = actor.name;
								dialogBox.runScript(actor.script);
							} else {
								attackPending = true;
								blockerName = actor.name;
							}
						}

						actor3 = null;
						return false;
					}
				}

				Actor actor4 = null;
			}
		}

		if (actor == player) {
			blockedByNpc = false;
		} else if (blockerName == actor.name) {
			attackPending = false;
			blockedByNpc = false;
		}

		return true;
	}

	void updateSoundLabel() {
		String state = new StringBuffer().append("").append(onOffLabels[soundSetting]).toString();
		soundLabel[0] = "\u58f0\u97f3\uff1a";
		if (optionsMenu != null) {
			optionsMenu.items[0] = new StringBuffer().append(soundLabel[0]).append(state).toString();
		}
	}

	void turnRandomly(Actor actor, int chance) {
		int direction = actor.direction;
		if (random.nextInt() % chance == 0) {
			// This loops until a different direction comes up, so a chance of 1 always turns the
			// actor. Math.abs(Integer.MIN_VALUE) stays negative, and % 4 then gives a negative
			// direction, or 0.
			for (; direction == actor.direction; direction = Math.abs(random.nextInt()) % 4) {}
		}
		actor.setDirection(direction);
	}

	int tileIndex(int x, int y) {
		// Row-major tile index. For example, with 16-pixel tiles and 20 columns, point (40, 35)
		// gives 2 * 20 + 2 = 42.
		return y / currentMap.tileHeight * currentMap.columns + x / currentMap.tileWidth;
	}

	void loadSpriteBox(Actor actor) {
		// Bounds come from the first frame of the current action, not the frame being shown.
		short frameId = actor.sprite.actions[actor.action].frameIds[0];
		actor.boundsWidth = actor.sprite.frames[frameId].bounds.width;
		actor.boundsHeight = actor.sprite.frames[frameId].bounds.height;
		actor.boundsX = actor.x + actor.sprite.frames[frameId].bounds.x;
		actor.boundsY = actor.y + actor.sprite.frames[frameId].bounds.y;
	}

	boolean isOnScreen(Actor actor) {
		loadSpriteBox(actor);
		// cameraX and cameraY are stored as negatives of the view origin, so abs() gives the
		// visible top-left corner.
		if (actor.boundsX + actor.boundsWidth > Math.abs(cameraX) && actor.boundsY + actor.boundsHeight > Math.abs(cameraY)
				&& actor.boundsX < Math.abs(cameraX) + 240
				&& actor.boundsY < Math.abs(cameraY) + 320) {
			return true;
		}
		return false;
	}

	void centerCamera() {
		// The camera centres the sprite in the 240x320 view and is clamped to the map. On a map
		// narrower than the screen the final clamp leaves left at 0.
		int left = player.x + player.sprite.width / 2 - 120;
		int topEdge = player.y + player.sprite.height / 2 - 160;
		if (left > currentMap.width - 240) {
			left = currentMap.width - 240;
		}
		if (left < 0) {
			left = 0;
		}
		if (topEdge > currentMap.height - 320) {
			topEdge = currentMap.height - 320;
		}
		if (topEdge < 0) {
			topEdge = 0;
		}
		cameraX = -left;
		cameraY = -topEdge;
	}

	void stepPlayer(int direction) {
		player.move(direction);
		centerCamera();
	}

	void unloadLevel(int mode) {
		// Mode 0 also stops music and returns to the title screen. Mode 1 clears the same level
		// state without doing so. Other modes do nothing.
		if (mode == 0 || mode == 1) {
			primaryMenu = null;
			secondaryMenu = null;
			sceneAssets.background = null;
			sceneAssets.tileset = null;
			sceneAssets.objects = null;
			levelImage = null;
			levelName = null;
			currentMap = null;
			Draw.clearCache();
			if (mode == 0) {
				if (musicPlayer != null) {
					musicPlayer.stop();
				}
				loadTitleScreen();
			}
			releaseActors();
			releaseResources();
			GameState.eventQueue.removeAllElements();
			dialogBox.scriptIndex = 0;
			eventCounter = 0;
			dialogBox.scriptText = " ";
			flags.clear();
		}
	}

	// Adds (sign > 0) or removes (sign < 0) the stat bonuses of an item to a character.
	static void applyItemBonus(int character, int item, int sign) {
		// Only positive item columns are applied, so a negative bonus in the table never takes
		// effect. Items outside counts are ignored.
		if (item >= 0 && item < counts.length) {
			if (getStat(item, 7) > 0) {
				characterStats[character][6] += sign * getStat(item, 7);
			}
			if (getStat(item, 8) > 0) {
				characterStats[character][7] += sign * getStat(item, 8);
			}
			if (getStat(item, 9) > 0) {
				characterStats[character][2] += sign * getStat(item, 9);
			}
			if (getStat(item, 10) > 0) {
				characterStats[character][3] += sign * getStat(item, 10);
			}
			if (getStat(item, 11) > 0) {
				characterStats[character][4] += sign * getStat(item, 11);
			}
			if (getStat(item, 12) > 0) {
				characterStats[character][9] += sign * getStat(item, 12);
			}
			if (getStat(item, 13) > 0) {
				characterStats[character][10] += sign * getStat(item, 13);
			}

			// Current values 0 and 1 are capped at the maximums in 6 and 7, so removing an item
			// cannot leave them above the new maximum.
			if (characterStats[character][0] > characterStats[character][6]) {
				characterStats[character][0] = characterStats[character][6];
			}

			if (characterStats[character][1] > characterStats[character][7]) {
				characterStats[character][1] = characterStats[character][7];
			}
		}
	}

	static int getStat(int item, int column) {
		return itemTable[item][column];
	}

	static int getStatBase(int row, int column) {
		return statTable[row][column];
	}

	public static byte[] getUsableItems() {
		int found = 0;
		byte[] buffer = new byte[counts.length];
		for (int item = 0; item < counts.length; item++) {
			// An item is listed when its column 2 is above 3 and at least one is held. Returns
			// null, not an empty array, when none qualify.
			if (getStat(item, 2) > 3 && counts[item] > 0) {
				buffer[found] = (byte) item;
				found++;
			}
		}
		byte[] result;
		if (found > 0) {
			result = new byte[found];
			for (int k = 0; k < found; k++) {
				result[k] = buffer[k];
			}
		} else {
			result = null;
		}
		return result;
	}

	public static int drawLargeNumber(Graphics g, Image img, long number, int x, int y, int dir) {
		if (number < 0L) {
			number = 0L;
		}

		int offset = 0;
		int glyphWidth = img.getWidth() / 10;
		int textHeight = img.getHeight();
		int curDigitOrder = 1;
		long[] digits = new long[2];
		digits[0] = number;
		digits[1] = 1L;

		// This counts the digits and finds the leading digit and its place value. For 345: 3
		// digits, leading 3, place 100.
		while (digits[0] > 9L) {
			++curDigitOrder;
			digits[0] /= 10L;
			digits[1] *= 10L;
		}

		for (int digit = 0; digit < curDigitOrder; ++digit) {
			if (digit == 0) {
				drawImageClip(g, img, x, y, (int) digits[0] * glyphWidth, 0, glyphWidth, textHeight);
			} else {
				digits[1] /= 10L;
				// Each later digit is (number / place) % 10. For 345 at digit 1, the place is 10,
				// giving 4.
				drawImageClip(g, img, x + (glyphWidth * digit), y,
						(int) ((number / digits[1]) % 10L * glyphWidth), 0, glyphWidth,
						textHeight);
			}
		}

		return curDigitOrder * glyphWidth;
	}

	public static int drawNumber(Graphics g, Image img, int number, int x, int y, int dir) {
		if (number < 0) {
			number = 0;
		}

		// The glyph strip has variable-width digits, while the advance uses a fixed width of image
		// width / 10.
		int[] glyphOffsets = new int[]{0, 8, 15, 23, 31, 39, 47, 55, 63, 71};
		int[] glyphWidths = new int[]{8, 7, 8, 8, 8, 8, 8, 8, 8, 8, 7};
		int offset = 0;
		int glyphWidth = img.getWidth() / 10;
		int textHeight = img.getHeight();
		int curDigitOrder = 1;
		int[] digits = new int[2];
		digits[0] = number;
		digits[1] = 1;

		while (digits[0] > 9) {
			++curDigitOrder;
			digits[0] /= 10;
			digits[1] *= 10;
		}

		for (int digit = 0; digit < curDigitOrder; ++digit) {
			if (digit == 0) {
				drawImageClip(g, img, x, y, glyphOffsets[digits[0]], 0, glyphWidths[digits[0]], textHeight);
			} else {
				digits[1] /= 10;
				drawImageClip(g, img, x + glyphWidth * digit, y, glyphOffsets[number / digits[1] % 10], 0,
						glyphWidths[number / digits[1] % 10], textHeight);
			}
		}

		return curDigitOrder * glyphWidth;
	}

	public static int drawSmallNumber(Graphics g, Image img, int number, int x, int y, int dir) {
		if (number < 0) {
			number = 0;
		}

		// In this strip the glyph for 0 sits last, at offset 53. Glyphs for 1 to 9 start at 0.
		int[] glyphOffsets = new int[]{53, 0, 5, 11, 17, 23, 29, 35,
				41, 47};
		int[] glyphWidths = new int[]{5, 5, 6, 6, 6, 6, 6, 6, 6, 6};
		int offset = 0;
		int glyphWidth = img.getWidth() / 10;
		int textHeight = img.getHeight();
		int curDigitOrder = 1;
		int[] digits = new int[2];
		digits[0] = number;
		digits[1] = 1;

		while (digits[0] > 9) {
			++curDigitOrder;
			digits[0] /= 10;
			digits[1] *= 10;
		}

		for (int digit = 0; digit < curDigitOrder; ++digit) {
			if (digit == 0) {
				drawImageClip(g, img, x, y, glyphOffsets[digits[0]], 0, glyphWidths[digits[0]], textHeight);
			} else {
				digits[1] /= 10;
				drawImageClip(g, img, x + (glyphWidth * digit), y,
						glyphOffsets[(number / digits[1]) % 10], 0, glyphWidths[(number / digits[1]) % 10],
						textHeight);
			}
		}

		return curDigitOrder * glyphWidth;
	}
}
