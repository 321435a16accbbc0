package unnamed;

import com.dobetter.client.GameMidlet;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Screen input is dispatched on the byte state; states not handled in processInput leave key
 * presses unused.
 */
public class GameCanvas extends FullCanvas implements Renderable, Runnable {
	public static int offsetX;
	public static int offsetY;
	public static boolean gamePaused;
	public Image backgroundImage = null;
	int titleProgress = 200;
	public boolean loaded = false;
	public int cursorIndex = 47;
	boolean fadeOut = false;
	boolean confirmHeld = false;
	static byte prevState;
	public static byte state = -1;
	int introStep = 0;
	static boolean exiting = false;
	static boolean isLocked = false;
	static boolean soundOn = false;
	int[] menuOffsets = { 35, 88, 140 };

	Image cursorImage = null;
	Image iconImage = null;

	public static boolean musicOn = true;

	long frameOffset = 0L;
	static Image frameImage;
	public static boolean firstRun = true;
	static byte savedState = 0;
	public static final Font defaultFont = Font.getFont(0, 0, 8);
	public static final Font defaultFont2 = Font.getFont(0, 0, 0);
	public static Guide guide;
	byte visibleLines;
	static byte guidePage;
	int frameCount;
	static int counter;
	static int overlayColor = -2013265920;
	static int timer;
	int scrollLine;
	int textMargin;
	int textOffset;
	int prevMenuIndex;
	int menuIndex;
	int subIndex;
	int cooldown;
	int elapsedTicks;

	int lineIndex;

	boolean nearNpc;
	boolean facingNpc;
	static boolean inBattle;
	boolean pageShown;
	boolean aboutClosed;
	boolean textFinished;
	int textTimer;
	static boolean moveDown;
	static boolean moveUp;
	static boolean moveLeft;
	static boolean moveRight;
	String optionText;
	String saveName;
	String tickerText;
	int textHeight;
	String[] textLines;
	static String[] dialogLines;
	private boolean textFromTitle;

	static String[] slotLabels = new String[2];

	static String[] slotNames = { "存档一：", "存档二：" };

	boolean moneyShort;
	static boolean reviveNeedsPurchase = false;
	int menuChoice;
	byte doubleExpState;
	int doubleGoldCount;
	Image dialogBackground;
	Image leftPortrait;
	Image rightPortrait;
	Image dialogArrow;
	static Actor player;
	static Vector actors = new Vector<>();
	String targetName;

	static int[][] characterStats = new int[4][11];
	int money;
	static int[] counts;
	static int[] itemCounts;

	static byte[] shopItemIds;
	static int[] itemPrices;

	Image pauseImage;
	Menu listMenu;
	Menu confirmMenu;
	Menu hintPanel;
	Menu saveMenu;
	Menu loadMenu;
	Menu storeMenu;
	Menu subMenu;
	Menu reviveMenu;
	Menu gamePanel;
	GameState gameState;
	BattleScene battle;
	Shop shop;
	boolean canConfirm;

	static boolean dialogActive = false;
	public static boolean avoidEncounters = false;
	public static boolean avoidBought = false;

	public static int tickerX = -60;
	public static int tickerDelay = 0;
	public boolean overwriteConfirming;
	public boolean loadConfirming;
	public int pendingSlot;
	public Menu overwriteMenu;
	public Menu loadConfirmMenu;
	public static boolean isDetailOpen = false;
	public static int buyCount = 0;

	public String payCode;
	public String payChannel;
	public String payTarget;
	public String payContent;
	public int payPrice;
	public String payNote;

	/** Handles the pressed keys for the current screen state. */
	void processInput() {
		// With no key pressed in state 18, tickerDelay counts idle frames; at exactly 50 the
		// ticker is moved to start just off the left edge by its own width. Any key in state 18
		// resets the delay to 0.
		if (!Keys.hasInput()) {
			if (state == 18) {
				tickerDelay++;
				if (tickerDelay == 50) {
					tickerX = -defaultFont.stringWidth(tickerText);
				}
			}
			return;
		}
		switch (state) {
			case 1:
				// Title menu input is ignored until titleProgress passes 96; it starts at 200.
				if (titleProgress <= 96) {
					return;
				}
				// entry 2 is skipped while moving through the title menu
				if (isLeftPressed()) {
					prevMenuIndex = menuIndex;
					menuIndex--;
					if (menuIndex == 2) {
						menuIndex = 1;
					}
					if (menuIndex < 0) {
						// Moving left from 0 wraps to 6 and moving right from 6 wraps to 0, so
						// indices 0, 1 and 3 to 6 are reachable, while case 2 in the confirm
						// switch is reached only if menuIndex is set to 2 some other way.
						menuIndex = 6;
					}
				} else if (isRightPressed()) {
					prevMenuIndex = menuIndex;
					menuIndex++;
					if (menuIndex == 2) {
						menuIndex = 3;
					}
					if (menuIndex > 6) {
						menuIndex = 0;
					}
				}
				if (isConfirmPressed()) {
					switch (menuIndex) {
						case 0:
							startGame(false, 0);
							break;
						case 1:
							openLoadMenu();
							break;
						case 2:
							exiting = true;
							GameMidlet.instance.shutdown();
							GameMidlet.quit();
							break;
						case 3:
							openOptions();
							break;
						case 4:
						case 5:
							// Entries 4 and 5 choose infoTexts[0] and infoTexts[1]; the text is
							// wrapped to 240 minus textMargin pixels, and textFromTitle marks that
							// state 3 was entered from the title.
							textLines = wrapText(infoTexts[menuIndex - 4], 240 - textMargin);
							scrollLine = 0;
							textFinished = false;
							textTimer = 0;
							textFromTitle = true;
							state = 3;
							break;
						case 6:
							state = 34;
							break;
						default:
							break;
					}
				}
				break;
			case 3:
			case 4:
				updateTextScreen();
				break;
			case 5:
				// While the load confirmation is open, Back only closes it and returns focus to
				// the slot list; it does not leave the load screen.
				if (loadConfirming) {
					loadConfirmMenu.update();
					if (isBackPressed()) {
						loadConfirming = false;
						loadMenu.activate();
					}
					break;
				}
				loadMenu.update();
				if (isBackPressed()) {
					state = prevState;
					// Returning to the in-game menu (state 7) needs resumeGameMenu so that menu is
					// active again.
					if (state == 7) {
						resumeGameMenu();
					}
				}
				break;
			case 6:
				if (overwriteConfirming) {
					overwriteMenu.update();
				} else {
					saveMenu.update();
				}
				if (isBackPressed()) {
					state = prevState;
					if (state == 7) {
						resumeGameMenu();
					}
				}
				break;
			case 7:
				updateGameMenu();
				break;
			case 10:
				if (isConfirmPressed()) {
					// Dialog paging: the first confirm reveals the current page of up to two
					// lines; the next confirm moves two lines on, or closes the dialog once fewer
					// than three lines remain from lineIndex. Example: 5 lines show as pages
					// starting at 0, 2 and 4, and the last page has visibleLines 1.
					if (!pageShown) {
						pageShown = true;
						if (dialogLines.length - lineIndex >= 2) {
							visibleLines = 2;
							break;
						}
						visibleLines = 1;
						break;
					}
					if (lineIndex < dialogLines.length - 2) {
						pageShown = false;
						lineIndex += 2;
						visibleLines = 0;
						textOffset = 0;
						break;
					}
					// Closing the dialog drops its images and asks for collection before returning
					// to the map state 18.
					prevState = 10;
					if (GameState.sceneType != 5) {
						gameState.setMode(3);
					}
					dialogActive = false;
					dialogBackground = null;
					leftPortrait = null;
					rightPortrait = null;
					dialogArrow = null;
					state = 18;
					System.gc();
				}
				break;
			case 11:
				if (isConfirmPressed() && cooldown <= 0) {
					returnToPreviousState();
				}
				break;
			case 15:
				battle.update();
				break;
			case 18:
				tickerDelay = 0;
				// Map input acts only when sceneType is 5; in any other scene state 18 ignores
				// keys apart from resetting tickerDelay.
				if (GameState.sceneType == 5) {
					if (isDownPressed()) {
						player.face(0);
						moveDown = true;
					}
					if (isUpPressed()) {
						player.face(1);
						moveUp = true;
					}
					if (isLeftPressed()) {
						player.face(2);
						moveLeft = true;
					}
					if (isRightPressed()) {
						player.face(3);
						moveRight = true;
					}
					if (isNinePressed()) {
						// Key 9 returns early when the feature is not bought, so no later key in
						// this frame (menu, back, confirm) is handled.
						if (!avoidBought) {
							return;
						}
						if (avoidEncounters) {
							setAvoidEncounters(false);
						} else {
							setAvoidEncounters(true);
						}
					}
					if (isMenuPressed()) {
						openGameMenu();
						// Actor timers are stamped with the current time on entering the menu;
						// leaving the pause screen (state 39) turns lastTime into a difference, so
						// the two paths store different kinds of value.
						for (int index = 0; index < actors.size(); index++) {
							((Actor) actors.elementAt(index)).lastTime = System.currentTimeMillis();
						}
						state = 7;
					}
					if (isBackPressed()) {
						openPauseScreen();
					}
					if (isConfirmPressed() && (facingNpc || nearNpc)) {
						Actor target = gameState.findActor(targetName);
						if (target != null) {
							// The name check compares references with ==, so it holds only when
							// both names are the same String object.
							if (target.status == 8 && target.name == targetName) {
								target.face(0);
								target.status = 5;
							}
							if (target.event != null) {
								// Actors of kind 133 keep their facing when spoken to.
								if (GameState.sceneType == 5 && target.kind != 133) {
									target.face(target.directionToward(player.tileX, player.tileY, player.direction));
								}
								gameState.runEvent(target.event);
							}
						}
					}
				}
				break;
			case 24:
				if (isBackPressed() && cooldown <= 0) {
					returnToPreviousState();
				}
				break;
			case 25:
				if (isBackPressed()) {
					returnToPreviousState();
				}
				break;
			case 33:
				if (isConfirmPressed() && canConfirm) {
					confirmMenu = null;
					// prevState 0 or -1 means the guide was not opened from a screen to return to,
					// so the game is released instead.
					if (prevState != 0 && prevState != -1) {
						state = prevState;
						if (state == 7) {
							resumeGameMenu();
						}
					} else {
						releaseGame();
					}
				}
				if (isBackPressed()) {
					confirmMenu = null;
					if (prevState != 0 && prevState != -1) {
						state = prevState;
						if (state == 7) {
							resumeGameMenu();
						}
					} else {
						releaseGame();
					}
				}
				if (isRightPressed() || isDownPressed()) {
					// Paging forward goes from page 0 to 1; paging past page 1 wraps to 0 and
					// drops the guide, so guide is null on page 0.
					if (guidePage < 1) {
						guidePage++;
						if (guidePage != 0) {
							openGuide(1);
						} else {
							guide.reset();
							guide.load();
						}
					} else {
						guidePage = 0;
						guide.release();
						guide = null;
					}
					refreshView();
					updateGuide();
				}
				if (!isLeftPressed() && !isUpPressed()) {
					break;
				}
				if (guidePage > 0) {
					guidePage--;
					if (guidePage > 0) {
						guide.reset();
						guide.load();
					} else {
						guide.release();
						guide = null;
					}
				} else {
					// On page 0 guide may already be null, so releasing it here depends on the
					// guide still being held.
					guide.release();
					guide = null;
				}
				refreshView();
				updateGuide();
				break;
			case 34:
				if (isBackPressed()) {
					// Back only sets aboutClosed; confirm returns to the title.
					aboutClosed = true;
				}
				if (isConfirmPressed()) {
					state = 1;
				}
				break;
			case 39:
				if (isBackPressed()) {
					state = 18;
					for (int index = 0; index < actors.size(); index++) {
						Actor actor = (Actor) actors.elementAt(index);
						actor.lastTime = System.currentTimeMillis() - actor.lastTime;
					}
					pauseImage = null;
				}
				if (isConfirmPressed()) {
					pauseImage = null;
					releaseGame();
					state = 1;
					Draw.releaseCache();
					playMusic(0);
				}
				break;
			case 101:
				listMenu.update();
				if (isBackPressed()) {
					listMenu = null;
					state = 18;
				}
				break;
			case 109:
				shop.modeMenu.update();
				if (isBackPressed()) {
					shop.modeMenu = null;
					state = 18;
				}
				break;
			case 111:
				shop.tipMenu.update();
				if (isBackPressed()) {
					shop.tipMenu = null;
					shop.itemMenu.activate();
					state = 112;
				}
				break;
			case 112:
				if (!isDetailOpen) {
					shop.itemMenu.update();
				} else {
					if (isLeftPressed()) {
						buyCount--;
						if (buyCount < 0) {
							buyCount = 0;
						}
					}
					if (isRightPressed()) {
						buyCount++;
						// In sell mode (mode not 0) the quantity is capped by itemCounts for the
						// item; in buy mode it is stepped back when the total cost would exceed
						// money. Example: money 100, price 30 allows up to 3.
						if (shop.mode != 0) {
							if (buyCount > itemCounts[shopItemIds[shop.itemIndex]]) {
								buyCount = itemCounts[shopItemIds[shop.itemIndex]];
							}
						} else if (money - itemPrices[shop.itemIndex] * buyCount < 0) {
							buyCount--;
							moneyShort = true;
						}
					}
					// up and down are read but do nothing while choosing a quantity
					if (isDownPressed()) {}
					if (isUpPressed()) {}
					shop.itemMenu.update();
				}
				if (isBackPressed()) {
					shop.itemMenu = null;
					buyCount = 0;
					shop.modeMenu.activate();
					state = 109;
				}
				break;
			case 114:
				// The selection is read before update so a confirm acts on the entry that was
				// highlighted this frame.
				menuChoice = (byte) storeMenu.getSelected();
				if (isConfirmPressed()) {
					if (menuChoice == 0) {
						if (!avoidBought) {
							requestPurchase((byte) 1, payCode, payChannel, payTarget, payContent, payPrice, "\u4e0d\u9047\u654c",
									"\u602a\u592a\u591a\uff0c\u8def\u592a\u8fdc,\u662f\u5426\u803d\u8bef\u4e86\u82f1\u96c4\u7684\u65f6\u95f4\uff1f\u53ea\u8981\u8d2d\u4e70\u6b64\u529f\u80fd\u5c31\u53ef\u4ee5\u907f\u5f00\u5730\u56fe\u4e2d\u7684\u5c0f\u602a\uff0c\u63d0\u9ad8\u6e38\u620f\u901f\u5ea6\u3002\u83b7\u5f97\u4e0d\u9047\u654c\u529f\u80fd\u3002",
									payNote);
						} else {
							state = 18;
							gameState.showMessage("\u4e0d\u9047\u654c\u5df2\u83b7\u5f97\uff0c\u63099\u952e\u4f7f\u7528\uff01", 0, true,
									false);
						}
					} else if (menuChoice == 1) {
						if (doubleExpState == 0) {
							requestPurchase((byte) 5, payCode, payChannel, payTarget, payContent, payPrice, "\u53cc\u500d\u7ecf\u9a8c",
									"\u4f53\u9a8c\u5347\u7ea7\u5feb\u611f!\u53cc\u500d\u7ecf\u9a8c\u7b49\u5f85\u60a8\u7684\u5f00\u542f!",
									payNote);
						} else {
							state = 18;
							gameState.showMessage("\u53cc\u500d\u7ecf\u9a8c\u5df2\u8d2d\u4e70\uff01", 0, true, false);
						}
					} else if (menuChoice == 2) {
						if (doubleGoldCount < 1) {
							requestPurchase((byte) 0, payCode, payChannel, payTarget, payContent, payPrice, "\u53cc\u500d\u91d1\u94b1",
									"\u4f53\u9a8c\u5347\u7ea7\u5feb\u611f!\u53cc\u500d\u91d1\u94b1\u7b49\u5f85\u60a8\u7684\u5f00\u542f!",
									payNote);
						} else {
							state = 18;
							gameState.showMessage("\u53cc\u500d\u91d1\u94b1\u5df2\u8d2d\u4e70\uff01", 0, true, false);
						}
					}
				}
				storeMenu.update();
				if (isBackPressed()) {
					storeMenu = null;
					state = 18;
				}
				break;
			case 116:
				if (isConfirmPressed()) {
					switch (reviveMenu.getSelected()) {
						case 0:
							if (!reviveNeedsPurchase) {
								// Full revive copies slot 6 into slot 0 and slot 7 into slot 1 for
								// all four party members, without a purchase when
								// reviveNeedsPurchase is false.
								for (int member = 0; member < 4; member++) {
									characterStats[member][0] = characterStats[member][6];
									characterStats[member][1] = characterStats[member][7];
									System.out.println(member);
									System.out.println(characterStats[member][6]);
								}
								battle.refreshParty();
								gameState.showMessage("\u5168\u4f53\u590d\u6d3b\uff01", 0, true, false);
								break;
							}
							requestPurchase((byte) 3, payCode, payChannel, payTarget, payContent, payPrice, "\u5373\u65f6\u590d\u6d3b",
									"\u53ea\u5dee\u4e00\u70b9\u70b9\u5c31\u53ef\u4ee5\u80dc\u5229\uff01\u56de\u5230\u539f\u70b9\u518d\u91cd\u65b0\u6765\u8fc7\u5417\uff1f\u8fd8\u662f\u5524\u9192\u4f60\u7684\u961f\u5458\u7ad9\u8d77\u6765\uff01\u80dc\u5229\u5c31\u5728\u773c\u524d\uff0c\u7ee7\u7eed\u518d\u6218\uff01",
									payNote);
							break;
						case 1:
							state = 15;
							battle.declineRevive();
							reviveMenu = null;
							break;
						default:
							break;
					}
				}
				// Choosing "no" clears reviveMenu, so update is guarded against null.
				if (reviveMenu != null) {
					reviveMenu.update();
				}
				break;
			case 118:
				if (isMenuPressed()) {
					requestPurchase((byte) 2, payCode, payChannel, payTarget, payContent, payPrice, "\u6b63\u7248\u6fc0\u6d3b",
							"\u9ed1\u5251\u9b54\u793a\u5f55\u5c31\u5728\u773c\u524d\uff0c\u5f00\u542f\u6240\u6709\u5173\u5361\u7ee7\u7eed\u4f53\u9a8c\u4f17\u591a\u7f8e\u7709\u7684\u9752\u7750\u548c\u7b2c\u4e00\u9ad8\u624b\u7684\u523a\u6fc0\u6218\u6597\u3002",
							payNote);
				}
				if (isBackPressed()) {
					state = 18;
				}
				break;
			case 119:
				if (isBackPressed()) {
					state = prevState;
					gameState.setMode(3);
				}
				break;
			case 126:
				if (isBackPressed()) {
					// When the saved state is 25, returnToPreviousState runs first, but state is
					// then overwritten with savedState anyway.
					if (savedState == 25) {
						introStep = 0;
						returnToPreviousState();
					}
					state = savedState;
					if (guidePage != 0) {
						if (inBattle) {
							openGuide(2);
							break;
						}
						openGuide(1);
					}
				}
				break;
			default:
				break;
		}
	}

	/** Reacts to a choice made in one of the menus. */
	void onMenuResult(Object source, int menuType, int choice) {
		switch (menuType) {
			case 0:
				if (source == shop.modeMenu) {
					shop.mode = choice;
					shop.openItemList();
				} else if (source == shop.itemMenu) {
					shop.itemIndex = shop.itemMenu.getSelected();
					shop.tipMenu = null;
					state = 112;
					if (!isDetailOpen) {
						isDetailOpen = true;
					} else if (shop.mode == 0) {
						// The affordability check is repeated here because money may have changed
						// since the quantity was chosen; on failure nothing is bought and the
						// quantity resets.
						if (money - itemPrices[shop.itemIndex] * buyCount < 0) {
							gameState.showMessage("\u771f\u9057\u61be\uff0c\u94b1\u4e0d\u591f\uff01", 0, true, false);
							isDetailOpen = false;
							buyCount = 0;
						} else {
							// Money and items change one unit at a time, buyCount times; a count
							// of 0 changes nothing and shows no message.
							for (int i = 0; i < buyCount; i++) {
								gameState.addMoney(-itemPrices[shop.itemIndex], false);
								gameState.addItem(shopItemIds[shop.itemIndex], 1, false);
							}

							if (buyCount != 0) {
								gameState.showMessage("\u8d2d\u4e70\u6210\u529f\uff01", 0, true, false);
							}
							isDetailOpen = false;
							buyCount = 0;
						}
					} else {
						for (int i = 0; i < buyCount; i++) {
							gameState.addMoney(itemPrices[shop.itemIndex], false);
							// Selling decrements counts while the sell cap reads itemCounts; both
							// must refer to the same stock for the cap to hold.
							counts[shopItemIds[shop.itemIndex]] -= 1;
						}

						if (buyCount != 0) {
							gameState.showMessage("\u5356\u51fa\u6210\u529f\uff01", 0, true, false);
						}
						isDetailOpen = false;
						buyCount = 0;
					}

				} else if (source == loadMenu) {
					// Empty slots are ignored, so choosing one does nothing.
					if (hasSave(choice)) {
						pendingSlot = choice;
						loadConfirming = true;
						String[] loadConfirmOptions = { "读取", "取消" };
						loadConfirmMenu = new Menu(null, loadConfirmOptions, 0, 40,
								loadConfirmOptions.length, 1, 130);
						loadConfirmMenu.open();
						loadConfirmMenu.popup = true;
					}
				} else if (source == loadConfirmMenu) {
					if (choice == 0) {
						releaseImages();
						loadMenu = null;
						clearCaches();
						startGame(true, pendingSlot);
					} else {
						loadConfirming = false;
						loadMenu.activate();
					}
				} else if (source == overwriteMenu) {
					if (choice == 0) {
						saveGame(saveMenu.index);
						releaseImages();
					} else {
						overwriteConfirming = false;
						saveMenu.activate();
					}
				} else if (source == saveMenu) {
					try {
						// Store names are "huanjing" plus the slot index; opening with create true
						// makes an empty store, so a new slot reads as zero records and is saved
						// without asking.
						RecordStore saveStore = RecordStore.openRecordStore(
								new StringBuffer().append("huanjing").append(choice).toString(), true);
						int slotCount = saveStore.getNumRecords();
						saveStore.closeRecordStore();

						if (slotCount <= 0) {
							saveGame(choice);
							releaseImages();
						} else {
							overwriteConfirming = true;
							String[] overwriteOptions = { "确定覆盖存档", "取消覆盖存档" };
							overwriteMenu = new Menu(null, overwriteOptions, 0, 120, overwriteOptions.length, 1,
									130);
							overwriteMenu.open();
							overwriteMenu.popup = true;
						}
					} catch (RecordStoreFullException saveFullEx) {
						saveFullEx.printStackTrace();
					} catch (RecordStoreNotFoundException saveNotFoundEx) {
						saveNotFoundEx.printStackTrace();
					} catch (RecordStoreException saveEx) {
						saveEx.printStackTrace();
					}
				} else if (source == listMenu) {
					int selectedIndex = listMenu.getSelected();
					listMenu = null;
					state = 18;
					GameState.saveOption("optionIndex", selectedIndex);
					gameState.runEvent(optionText);
				} else if (source == battle.actionMenu) {
					battle.onActionSelected(choice);
				}
				break;
			default:
				break;
		}
	}

	void returnToPreviousState() {
		if (battle.commandMenu != null) {
			battle.commandMenu.activate();
			battle.commandMenu.visible = true;
		}

		hintPanel = null;
		elapsedTicks = 0;
		if (!inBattle) {
			gameState.setMode(3);
		}
		Draw.releaseCache();

		// Returning to the shop: in buy mode the item list is reactivated as is; in sell mode it
		// is rebuilt, since stock may have changed.
		if (prevState == 112) {
			if (shop.mode == 0) {
				state = 112;
				shop.itemMenu.activate();
				if (moneyShort) {
					moneyShort = false;
				}

			} else {
				shop.itemMenu = null;
				state = 109;
				shop.openItemList();
			}
		} else if (prevState == 6) {
			saveMenu = null;
			state = 18;
		} else {
			System.out.println(new StringBuffer().append("b_PreState").append(prevState).toString());
			state = prevState;
			if (prevState == 115) {
				subMenu.activate();
			}
			if (prevState == 125) {
				gamePanel.activate();
			}
			if (prevState == 111) {
				shop.tipMenu.activate();
			}
		}
		introStep = 0;
		lineIndex = 0;
	}

	public void readSlotLabel(int slotIndex) {
		try {
			RecordStore recordStore = RecordStore
					.openRecordStore(new StringBuffer().append("huanjing").append(slotIndex).toString(), true);

			// A slot with no records is labelled as empty; otherwise the label uses the name
			// stored as the first UTF string of record 1.
			if (recordStore.getNumRecords() <= 0) {
				slotLabels[slotIndex] = new StringBuffer().append(slotNames[slotIndex]).append(" ")
						.append("没有存档").toString();
				recordStore.closeRecordStore();
			} else {
				byte[] recordBuffer = recordStore.getRecord(1);
				ByteArrayInputStream byteStream = new ByteArrayInputStream(recordBuffer);
				DataInputStream dataStream = new DataInputStream(byteStream);

				saveName = dataStream.readUTF();

				slotLabels[slotIndex] = new StringBuffer().append(slotNames[slotIndex]).append("  ")
						.append(saveName).toString();

				dataStream.close();
				recordStore.closeRecordStore();
				byteStream.close();
				dataStream.close();

				byteStream = null;
				dataStream = null;
				recordBuffer = null;

				Draw.releaseCache();
			}

		} catch (Exception readEx) {
		}

	}
}
