import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, SpanTables {
	private static byte[] dataBuffer;
	private static int bufferPos;
	private static String[] labels2;
	private int currentTrack;
	private static Sound[] sounds;
	private static Sound music;
	private static String currentMessage;
	public boolean messageVisible;
	private static int storyScrollY;
	private static int bgOffset;
	private static int scrollRow;
	private static int lastScrollRow;
	private static int pageY;
	private static Graphics graphics;
	private static int lineCount;
	private static String layoutString;
	public static short[] textLayout;
	private boolean cheatsUnlocked;
	private byte[] cheatCode;
	private byte cheatProgress;
	private boolean infiniteHealth;
	private boolean infiniteEnergy;
	private boolean infiniteLives;
	private byte startLevel;
	private boolean infiniteGrenades;
	private static int frameCounter;
	private static Sprite2[] fonts;
	private StringBuffer textBuffer;
	private int[] valueTable;
	public byte[] cacheBytes;
	private byte[] stateBytes;
	public static Sprite2[] sprites;
	private static TileAnimator[] tileAnimators;
	private Sprite2 splashImage;
	public Sprite2 background;
	private Sprite2 hudFont;
	public byte soundLevel;
	public String statusText;
	private int screenTicks;
	private int totalTicks;
	private int timer;
	private static byte currentScreen;
	private static byte fadeState;
	private static byte dialogState;
	private static byte nextScreen;
	private static byte previousScreen;
	private SelectList menu;
	private static byte newGameOption;
	private static byte continueOption;
	private static byte startOption;
	private static byte levelSelectOption;
	private static byte optionsOption;
	private static byte helpOption;
	private static byte extraOption1;
	private static byte extraOption2;
	private static byte creditsOption;
	private static byte exitOption;
	private static byte soundOption;
	private static byte resetOption;
	private static byte backOption;
	private static byte cheatOption;
	private static byte resumeOption;
	private static byte restartOption;
	private static byte pauseSoundOption;
	private static byte mainMenuOption;
	private static byte pauseCheatOption;
	private static byte helpTopic1;
	private static byte helpTopic2;
	private static byte helpTopic3;
	private static String[] menuItems;
	private ScrollText textBox;
	private int fadeAlpha;
	private boolean fadingIn;
	private long fadeHoldStart;
	private static byte[] levelNumbers;
	private byte loadProgress;
	private boolean showLoadingBar;
	private static byte currentLevel;
	private static byte highestLevel;
	private byte ammo;
	public long seed;
	private byte lives;
	private boolean bossAlive;
	private byte currentAction;
	private byte currentFrame;
	private byte activeIndex;
	private int[] flags;
	private int[] baseX;
	private byte health;
	private boolean gameOver;
	private byte scrollDirY;
	private boolean specialLevel;
	private byte animPriority;
	private byte phase;
	private boolean menuDirty;
	private boolean saveExists;
	private boolean forceFirst;
	private String dialogText;
	private String dialogTitle;
	private byte defaultChoice;
	private static boolean extraOption1Enabled;
	private static boolean extraOption2Enabled;
	private static byte pauseReturnScreen;
	private static int keyLeft;
	private static int keyRight;
	public static int keyUp;
	public static int keyDown;
	private static int keySelect;
	private static int keyBack;
	public static int keyContinue;
	private boolean inputLocked;
	private boolean refreshMessage;
	private boolean forceMusicRestart;
	private static boolean showPrompt;
	private static boolean sfxMuted;
	private static boolean showBottom;
	private boolean extraPageEnabled;
	private int storyStep;
	private int levelTime;
	private int specialLevelFlag;
	private static String extraLabel;
	private static String deathLabel;
	private static String killLabel;
	private static String coinLabel;
	private int waitTicks;
	private int statsStep;
	private static Sprite2 cursorSprite;
	public static Graphics screenGraphics = null;
	public static int frameDelta;
	private static InputStream resourceStream;
	private static boolean compressed;

	/**
	 * Runs one frame. The first switch updates the state of currentScreen, and the second paints
	 * it. A screen changed during the update is painted under its new number in the same frame.
	 */
	private void stepFrame() {
		GameCanvas canvas = this;
		switch (currentScreen) {
			case 0: {
				// splash: fade in, hold for a second, fade out, then load the strings
				boolean fadeDone = false;
				if (canvas.fadingIn) {
					// The fade moves 15 per frame, so each direction takes 17 frames (255 / 15).
					// The full-alpha hold lasts 1000 ms.
					canvas.fadeAlpha += 15;
					if (canvas.fadeAlpha >= 255) {
						canvas.fadeAlpha = 255;
						canvas.fadingIn = false;
						canvas.fadeHoldStart = System.currentTimeMillis();
					}
				} else {
					if (System.currentTimeMillis() - canvas.fadeHoldStart < 1000L) {
						// During the hold, leaving here skips the fade-done check below.
						break;
					}
					canvas.fadeAlpha -= 15;
					if (canvas.fadeAlpha <= 0) {
						canvas.fadeAlpha = 0;
						canvas.fadingIn = true;
						fadeDone = true;
					}
				}
				if (fadeDone) {
					canvas.splashImage = null;
					System.gc();
					loadSounds();
					String str = "/EN";
					clearStrings();
					openResource(str);
					seekTo(0);
					// Compressed string data is expanded into memory first. Otherwise the table is
					// parsed straight from the resource stream.
					if (compressed) {
						byte[] arrayOfByte = loadData(0);
						readStringTable(new ByteArrayInputStream(arrayOfByte));
					} else {
						readStringTable(resourceStream);
					}
					resetStream();
					fonts[0].setCaption(getStringById(47), null);
					canvas.dialogTitle = getStringById(23);
					canvas.dialogText = getStringById(2);
					nextScreen = 10;
					previousScreen = 0;
					canvas.soundLevel = 0;
					canvas.defaultChoice = 1;
					canvas.beginTransition(false);
				}
				break;
			}
			case 1:
				if (isAnyKeyHeld(keySelect)) {
					nextScreen = 5;
					previousScreen = 1;
					canvas.beginTransition(false);
				}
				break;
			case 4: {
				// Screen 4 spreads loading over frames. loadProgress 1..16 are loader steps, 17
				// runs the one-time setup for nextScreen, and 18 switches screens on the following
				// frame. Each loader below is therefore called 16 times, once with each value
				// 1..16.
				if (canvas.loadProgress <= 16) {
					canvas.loadProgress++;
				}
				// Resources are released only on the first step, before any loader allocates. The
				// gc call then frees them ahead of loading.
				if (canvas.loadProgress == 1) {
					boolean releaseOld = true;
					// For these target screens nothing held by the previous screen is released.
					switch (nextScreen) {
						case 7:
						case 8:
						case 9:
						case 11:
						case 99:
							releaseOld = false;
							break;
						default:
							break;
					}
					if (releaseOld) {
						switch (previousScreen) {
							case 5:
								canvas.background = null;
								break;
							case 6:
								// Leaving gameplay keeps the level loaded for the retry dialog
								// (13), and for the intro screen (12) while the boss is alive.
								if (nextScreen != 13 && (nextScreen != 12 || !canvas.bossAlive)) {
									canvas.releaseLevel();
								}
								break;
							case 10:
								if (nextScreen == 5) {
									canvas.releaseLevel();
								}
								break;
							case 13:
								canvas.releaseLevel();
								break;
							default:
								break;
						}
						System.gc();
					}
				}
				if (canvas.loadProgress <= 16) {
					switch (nextScreen) {
						case 1:
							canvas.loadMenu();
							break;
						case 5:
							canvas.loadMainMenu();
							break;
						case 6:
						case 7:
						case 10:
						case 11:
						case 13:
						case 14:
						case 15:
						case 16:
						case 96:
						case 97:
						case 98:
						case 99:
							canvas.loadDefault();
							break;
						case 8:
							canvas.loadHelp();
							break;
						case 9:
							canvas.loadCredits();
							break;
						case 12:
							canvas.loadLevelIntro();
							break;
						case 17:
							canvas.loadLevel();
							break;
						default:
							break;
					}
				}
				// Without the loading bar, progress jumps from 1 to 17. The loader then runs once,
				// with progress 1, and the setup below runs in that same frame.
				if (!canvas.showLoadingBar && canvas.loadProgress < 17) {
					canvas.loadProgress = 17;
				}
				if (canvas.loadProgress == 17) {
					boolean advance = true;
					switch (nextScreen) {
						case 1:
							canvas.playSound(0);
							canvas.setSoftKeys((byte) -1, (byte) -1);
							break;
						case 5: {
							// Unused option indexes stay -1. A selected index is never negative,
							// so an unused entry can never match.
							newGameOption = -1;
							continueOption = -1;
							startOption = -1;
							levelSelectOption = -1;
							optionsOption = -1;
							helpOption = -1;
							extraOption1 = -1;
							extraOption2 = -1;
							creditsOption = -1;
							exitOption = -1;
							menuItems = null;
							// There are six fixed rows: start, new game or continue, options,
							// help, credits and exit. Each enabled extra adds a row, and so does
							// level select when a save exists with highestLevel above 1. Example:
							// save, highestLevel 3, only extra 1 enabled gives 8 rows: start 0,
							// continue 1, level select 2, extra 3, options 4, help 5, credits 6,
							// exit 7.
							int length = 6;
							if (extraOption1Enabled) {
								length++;
							}
							if (extraOption2Enabled) {
								length++;
							}
							if (canvas.saveExists && highestLevel > 1) {
								length++;
							}
							menuItems = new String[length];
							menuItems[0] = getStringById(44);
							startOption = 0;
							byte offset;
							if (!canvas.saveExists) {
								menuItems[1] = getStringById(42);
								newGameOption = 1;
								offset = 2;
							} else {
								menuItems[1] = getStringById(45);
								continueOption = 1;
								offset = 2;
							}
							if (canvas.saveExists && highestLevel > 1) {
								menuItems[2] = getStringById(43);
								levelSelectOption = 2;
								offset = 3;
							}
							if (extraOption1Enabled) {
								menuItems[offset] = getStringById(47);
								extraOption1 = offset;
								offset++;
							}
							if (extraOption2Enabled) {
								menuItems[offset] = getStringById(48);
								extraOption2 = offset;
								offset++;
							}
							menuItems[offset] = getStringById(39);
							optionsOption = offset;
							offset++;
							menuItems[offset] = getStringById(40);
							helpOption = offset;
							offset++;
							menuItems[offset] = getStringById(46);
							creditsOption = offset;
							offset++;
							menuItems[offset] = getStringById(49);
							exitOption = offset;
							int top = 128 - canvas.hudFont.frameWidth(0) - 35 - 15;
							canvas.menu.setContent(menuItems, 64, top + 18 - 5, 3, false);
							// The cursor opens on new game only when there is no save and cheats
							// are locked. Otherwise it opens on continue.
							if (!canvas.saveExists && !canvas.cheatsUnlocked) {
								ListState.setSelectedIndex(newGameOption);
							} else {
								ListState.setSelectedIndex(continueOption);
							}
							canvas.specialLevel = false;
							// Music restarts unless we are returning from credits (9) or options
							// (7), or a restart was forced.
							if (canvas.forceMusicRestart || previousScreen != 9 && previousScreen != 7) {
								canvas.playSound(0);
							}
							canvas.setSoftKeys((byte) 0, (byte) -1);
							if (canvas.forceMusicRestart || previousScreen != 9 && previousScreen != 7) {
								canvas.playSound(0);
							}
							canvas.forceMusicRestart = false;
							break;
						}
						case 6:
							canvas.playSound(getLevelMusic());
							canvas.setSoftKeys((byte) -1, (byte) 3);
							break;
						case 7:
							canvas.showOptionsMenu();
							canvas.setSoftKeys((byte) 0, (byte) 2);
							break;
						case 8:
							canvas.showHelpMenu();
							canvas.setSoftKeys((byte) 0, (byte) 2);
							break;
						case 9:
							if (!canvas.extraPageEnabled) {
								canvas.setSoftKeys((byte) -1, (byte) 2);
								break;
							}
							canvas.setSoftKeys((byte) 1, (byte) -1);
							break;
						case 10: {
							canvas.statusText = canvas.dialogTitle;
							String[] yesNo = {getStringById(98), getStringById(99)};
							canvas.menu.setContent(yesNo, 64, 64, 2, false);
							canvas.menu.setTop(128 - canvas.hudFont.frameWidth(0) - (canvas.menu.getHeight() >> 1));
							int boxHeight = 128 - canvas.hudFont.frameWidth(0) - canvas.menu.getHeight() - 40;
							int boxY = 128 - canvas.hudFont.frameWidth(0) - canvas.menu.getHeight() - (boxHeight >> 1);
							canvas.textBox.setContent(canvas.dialogText, boxY, 112, boxHeight, true);
							// If the box fits fewer than 4 lines, it is rebuilt exactly 4 lines
							// tall. The height is both borders plus 4 times (font height + 2),
							// centred above the yes/no menu.
							if (ScrollText.getLinesPerPage() < 4) {
								int fitHeight = canvas.textBox.borderTop + canvas.textBox.borderBottom + 4 * (getFontHeight(0) + 2);
								int fitY = 128 - canvas.hudFont.frameWidth(0) - canvas.menu.getHeight() - (fitHeight >> 1);
								canvas.textBox.setContent(canvas.dialogText, fitY, 112, fitHeight, true);
							}
							// defaultChoice -1 means no preference, so the first item is selected.
							// It is reset after use, so a preset applies to one dialog only.
							if (canvas.defaultChoice == -1) {
								ListState.setSelectedIndex((byte) 0);
							} else {
								ListState.setSelectedIndex(canvas.defaultChoice);
							}
							canvas.defaultChoice = -1;
							canvas.setSoftKeys((byte) 0, (byte) -1);
							break;
						}
						case 11:
							canvas.showPauseMenu();
							canvas.setSoftKeys((byte) 0, (byte) 2);
							break;
						case 12:
							if (!canvas.bossAlive) {
								// Levels 13, 14, 97 and 98 count as special. While the boss is
								// alive the previous value is kept.
								if (currentLevel != 97 && currentLevel != 98 && currentLevel != 13 && currentLevel != 14) {
									canvas.specialLevel = false;
								} else {
									canvas.specialLevel = true;
								}
							}
							showPrompt = false;
							if (canvas.specialLevel) {
								canvas.statusText = getStringById(18);
							} else if (currentLevel == 9) {
								canvas.statusText = getStringById(19);
							} else {
								canvas.statusText = getStringById(17) + " " + levelNumbers[currentLevel - 1];
							}
							layoutString = getStringById(76 + (currentLevel - 1));
							canvas.textBox.setContent(layoutString, 67, 120, 80, false);
							canvas.baseX[0] = 500;
							canvas.baseX[1] = 500;
							// Autosave runs only on intros for levels 2..8, and not while a boss
							// is alive.
							if (currentLevel > 1 && currentLevel < 9 && !canvas.bossAlive) {
								canvas.saveGame((byte) 1);
							}
							canvas.setSoftKeys((byte) 1, (byte) -1);
							break;
						case 13: {
							canvas.statusText = getStringById(20);
							String[] yesNo = {getStringById(98), getStringById(99)};
							canvas.menu.setContent(yesNo, 64, 64, 2, false);
							canvas.menu.setTop(128 - canvas.hudFont.frameWidth(0) - (canvas.menu.getHeight() >> 1));
							int boxHeight = 128 - canvas.hudFont.frameWidth(0) - canvas.menu.getHeight() - 40;
							int boxY = 128 - canvas.hudFont.frameWidth(0) - canvas.menu.getHeight() - (boxHeight >> 1);
							canvas.textBox.setContent(getStringById(3), boxY, 112, boxHeight, true);
							if (ScrollText.getLinesPerPage() < 4) {
								int fitHeight = canvas.textBox.borderTop + canvas.textBox.borderBottom + 4 * (getFontHeight(0) + 2);
								int fitY = 128 - canvas.hudFont.frameWidth(0) - canvas.menu.getHeight() - (fitHeight >> 1);
								canvas.textBox.setContent(getStringById(3), fitY, 112, fitHeight, true);
							}
							if (canvas.defaultChoice == -1) {
								ListState.setSelectedIndex((byte) 0);
							} else {
								ListState.setSelectedIndex(canvas.defaultChoice);
							}
							canvas.defaultChoice = -1;
							// Choosing to retry restores 5 health and 3 lives, and the save is
							// written before the choice is made.
							canvas.health = 5;
							canvas.lives = 3;
							canvas.saveGame((byte) 1);
							canvas.setSoftKeys((byte) 0, (byte) -1);
							break;
						}
						case 14:
							canvas.showLevelMenu();
							canvas.setSoftKeys((byte) 0, (byte) 2);
							break;
						case 15:
							canvas.storyStep = 0;
							canvas.setSoftKeys((byte) 1, (byte) -1);
							break;
						case 16:
							canvas.playSound(1);
							canvas.levelTime = millisToSeconds((long) canvas.levelTime);
							if (coinLabel == null) {
								coinLabel = getStringById(58);
							}
							if (killLabel == null) {
								killLabel = getStringById(57);
							}
							if (deathLabel == null) {
								deathLabel = getStringById(56);
							}
							if (extraLabel == null) {
								extraLabel = getStringById(59);
							}
							if (currentLevel == 97 || currentLevel == 98 || currentLevel == 13 || currentLevel == 14) {
								canvas.specialLevelFlag = 1;
							}
							updateResults();
							// highestLevel only ever rises here, so replaying an earlier level
							// never lowers it.
							if (currentLevel > highestLevel) {
								highestLevel = currentLevel;
							}
							canvas.saveGame((byte) 1);
							canvas.setSoftKeys((byte) -1, (byte) -1);
							canvas.playSound(1);
							break;
						case 17:
							// A level load waits here at progress 17 until select is held. Screen
							// 4's draw shows the blinking prompt during this wait.
							advance = isAnyKeyHeld(keySelect);
							break;
						case 96:
							layoutString = getStringById(63);
							textLayout = fonts[0].layoutText(layoutString, 123, false);
							canvas.setSoftKeys((byte) 0, (byte) -1);
							break;
						case 97:
							stopPlayback();
							AudioPlayer.request(getStringById(96));
							canvas.setSoftKeys((byte) -1, (byte) -1);
							break;
						case 98:
							stopPlayback();
							AudioPlayer.stopAll();
							canvas.setSoftKeys((byte) -1, (byte) -1);
							break;
						case 99:
							canvas.showCheatMenu();
							canvas.setSoftKeys((byte) 0, (byte) 2);
							break;
						default:
							break;
					}
					if (advance) {
						canvas.loadProgress++;
					}
					// The switch to nextScreen happens only on a later frame, once progress is
					// past 17.
					break;
				}
				if (canvas.loadProgress > 17) {
					currentScreen = nextScreen;
					canvas.screenTicks = 0;
					canvas.showLoadingBar = false;
				}
				break;
			}
			case 5: {
				if (canvas.menu != null) {
					canvas.menu.tick();
					canvas.menu.handleInput(canvas.timer);
				}
				if (canvas.menu.done) {
					if (ListState.getSelectedIndex() == exitOption) {
						canvas.dialogText = getStringById(0);
						canvas.dialogTitle = getStringById(9);
						canvas.defaultChoice = 1;
						canvas.changeScreen((byte) 10, false);
					} else if (ListState.getSelectedIndex() == creditsOption) {
						nextScreen = 9;
						previousScreen = 5;
						canvas.beginTransition(false);
					} else if (ListState.getSelectedIndex() == extraOption1) {
						nextScreen = 97;
						previousScreen = 5;
						canvas.beginTransition(false);
					} else if (ListState.getSelectedIndex() == extraOption2) {
						// currentTrack is put back after stopPlayback, so the value held before
						// the stop survives.
						int savedTrack = canvas.currentTrack;
						stopPlayback();
						canvas.currentTrack = savedTrack;
						AudioPlayer.stopAll();
						AudioPlayer.setVolume(0);
						paintSystemScreen(screenGraphics);
					} else if (ListState.getSelectedIndex() == helpOption) {
						nextScreen = 8;
						previousScreen = 5;
						canvas.beginTransition(false);
					} else if (ListState.getSelectedIndex() == optionsOption) {
						nextScreen = 7;
						previousScreen = 5;
						canvas.beginTransition(false);
					} else if (ListState.getSelectedIndex() == levelSelectOption) {
						canvas.loadLevelList((byte) 1);
						canvas.gameOver = false;
						nextScreen = 14;
						previousScreen = 5;
						canvas.beginTransition(false);
					} else if (ListState.getSelectedIndex() == startOption) {
						if (canvas.saveExists) {
							canvas.dialogTitle = getStringById(10);
							canvas.dialogText = getStringById(5);
							nextScreen = 10;
							previousScreen = 5;
							canvas.defaultChoice = 1;
							canvas.beginTransition(false);
						} else {
							currentLevel = 1;
							highestLevel = 1;
							canvas.lives = 3;
							canvas.health = 5;
							canvas.phase = 0;
							canvas.forceFirst = false;
							canvas.saveGame((byte) 1);
							nextScreen = 15;
							previousScreen = 5;
							canvas.beginTransition(false);
						}
					} else if (ListState.getSelectedIndex() == newGameOption) {
						currentLevel = 1;
						highestLevel = 1;
						canvas.lives = 3;
						canvas.health = 5;
						if (currentLevel == 1) {
							canvas.phase = 0;
						}
						canvas.saveExists = true;
						canvas.saveGame((byte) 1);
						nextScreen = 17;
						previousScreen = 5;
						canvas.beginTransition(true);
					} else if (ListState.getSelectedIndex() == continueOption) {
						currentLevel = highestLevel;
						canvas.lives = 3;
						canvas.health = 5;
						if (currentLevel == 1) {
							canvas.phase = 0;
						}
						nextScreen = 17;
						previousScreen = 5;
						canvas.beginTransition(true);
					}
				}
				// a completed key sequence toggles the cheat unlock
				int key;
				// Each held key is checked against the next byte of cheatCode. A match advances,
				// and any other key restarts the sequence. No key (-1) leaves progress unchanged.
				// Completing the sequence wraps progress to 0, which keeps the index inside
				// cheatCode, and flips the unlock.
				if ((key = highestHeldBit()) == canvas.cheatCode[canvas.cheatProgress]) {
					canvas.cheatProgress++;
					if (canvas.cheatProgress == canvas.cheatCode.length) {
						canvas.cheatProgress = 0;
						canvas.cheatsUnlocked = !canvas.cheatsUnlocked;
					}
					break;
				}
				if (key != -1) {
					canvas.cheatProgress = 0;
				}
				break;
			}
			case 6:
				canvas.updateGame();
				if (canvas.messageVisible) {
					canvas.textBox.tick();
					// A locked message ignores key 18 and closes only on select.
					if (canvas.inputLocked) {
						if (isAnyKeyHeld(keySelect)) {
							canvas.messageVisible = false;
							fadeState = 0;
							canvas.inputLocked = false;
						}
					} else {
						if (canvas.textBox.isAtEnd() && isAnyKeyHeld(keySelect)) {
							canvas.messageVisible = false;
							fadeState = 0;
						}
						// Key 18 closes the message at any point unless input is locked. Select
						// closes it only once the text has reached its end.
						if (isAnyKeyHeld(18)) {
							canvas.messageVisible = false;
							fadeState = 0;
						}
					}
					canvas.textBox.handleInput(canvas.timer);
				}
				break;
			case 7:
				if (canvas.menu != null) {
					canvas.menu.tick();
					canvas.menu.handleInput(canvas.timer);
				}
				if (canvas.menu.done) {
					if (ListState.getSelectedIndex() == soundOption) {
						canvas.toggleSound();
						canvas.refreshMenuItem(soundOption);
					} else if (ListState.getSelectedIndex() == resetOption) {
						canvas.dialogText = getStringById(1);
						canvas.dialogTitle = getStringById(11);
						nextScreen = 10;
						previousScreen = 7;
						canvas.defaultChoice = 1;
						canvas.beginTransition(false);
					} else if (ListState.getSelectedIndex() == backOption) {
						if (canvas.menuDirty) {
							canvas.saveGame((byte) 0);
							canvas.menuDirty = false;
						}
						nextScreen = 5;
						previousScreen = 7;
						canvas.beginTransition(false);
					} else if (ListState.getSelectedIndex() == cheatOption) {
						nextScreen = 99;
						previousScreen = 7;
						canvas.beginTransition(false);
					}
				}
				// On the sound row, left and right toggle the setting just as selecting it does.
				if (isAnyKeyHeld(keyLeft) && ListState.getSelectedIndex() == soundOption) {
					canvas.toggleSound();
				}
				if (isAnyKeyHeld(keyRight) && ListState.getSelectedIndex() == soundOption) {
					canvas.toggleSound();
				}
				if (!isAnyKeyHeld(19) && !isAnyKeyHeld(keyBack)) {
					break;
				}
				canvas.playSound(23);
				if (canvas.menuDirty) {
					canvas.saveGame((byte) 0);
					canvas.menuDirty = false;
				}
				nextScreen = 5;
				previousScreen = 7;
				canvas.beginTransition(false);
				break;
			case 8:
				// dialogState 0 shows the topic list and 1 shows a topic's text. Back from the
				// text returns to the list. Back from the list returns to the main menu or pause,
				// depending on previousScreen.
				switch (dialogState) {
					case 0:
						canvas.menu.tick();
						canvas.menu.handleInput(canvas.timer);
						if (canvas.menu.done) {
							int boxHeight = 128 - canvas.hudFont.frameWidth(0) - 40 - 10;
							int boxY = 128 - canvas.hudFont.frameWidth(0) - (boxHeight >> 1) - 22;
							if (ListState.getSelectedIndex() == helpTopic1) {
								canvas.textBox.setContent(getStringById(70), boxY, 115, boxHeight, false);
							}
							if (ListState.getSelectedIndex() == helpTopic2) {
								canvas.textBox.setContent(getStringById(68), boxY, 115, boxHeight, false);
							}
							if (ListState.getSelectedIndex() == helpTopic3) {
								canvas.textBox.setContent(getStringById(69), boxY, 115, boxHeight, false);
							}
							dialogState = 1;
							canvas.setSoftKeys((byte) -1, (byte) 2);
						}
						if (!isAnyKeyHeld(19) && !isAnyKeyHeld(keyBack)) {
							break;
						}
						dialogState = -1;
						canvas.playSound(23);
						if (previousScreen == 5) {
							canvas.changeScreen((byte) 5, false);
							break;
						}
						if (previousScreen == 11) {
							canvas.changeScreen((byte) 11, false);
						}
						break;
					case 1:
						canvas.textBox.tick();
						canvas.textBox.handleInput(canvas.timer);
						if (!isAnyKeyHeld(19) && !isAnyKeyHeld(keyBack)) {
							break;
						}
						canvas.playSound(23);
						dialogState = 0;
						canvas.setSoftKeys((byte) 0, (byte) 2);
						break;
					default:
						break;
				}
				break;
			case 9: {
				// credits: draw one more line each time the scroll passes a row
				int step = 1;
				if (isAnyCodeHeld(keyDown)) {
					step = 2;
				}
				// pageY wraps 6 lines past the text, leaving a gap before the credits repeat.
				if (pageY >= lineCount + 6) {
					pageY = 0;
				}
				// bgOffset cycles 0..99, stepping 1 per frame or 2 with down held, and scrollRow
				// is its tens digit. Each time scrollRow reaches lastScrollRow, the next text line
				// (pageY) is drawn into the off-screen graphics. Example: bgOffset 37 gives row 3.
				// If lastScrollRow is 3, the strip at y 37 is cleared, line pageY is drawn at y
				// 30, and both counters advance.
				if ((bgOffset += step) >= 100) {
					bgOffset = 0;
				}
				scrollRow = bgOffset / 10;
				// lastScrollRow wraps with scrollRow, which never exceeds 9.
				if (lastScrollRow == 10) {
					lastScrollRow = 0;
				}
				if (scrollRow == lastScrollRow && graphics != null && textLayout != null && layoutString != null) {
					graphics.setColor(2236962);
					graphics.fillRect(0, bgOffset, 128, 12);
					fonts[0].drawLayout(graphics, layoutString, textLayout, 64, scrollRow * 10, pageY, 1, 17, -1);
					pageY++;
					lastScrollRow++;
				}
				// When the extra page is enabled, back does not leave the credits. Only key 18
				// moves on, to screen 96.
				if (!isAnyKeyHeld(19) && !isAnyKeyHeld(keyBack) || canvas.extraPageEnabled) {
					if (isAnyKeyHeld(18) && canvas.extraPageEnabled) {
						canvas.playSound(21);
						nextScreen = 96;
						previousScreen = 9;
						canvas.beginTransition(false);
						resetInput();
					}
					break;
				}
				canvas.playSound(23);
				nextScreen = 5;
				previousScreen = 9;
				canvas.beginTransition(false);
				layoutString = null;
				textLayout = null;
				resetInput();
				break;
			}
			case 10:
				if (canvas.menu != null) {
					canvas.menu.tick();
					canvas.menu.handleInput(canvas.timer);
				}
				if (canvas.menu.done) {
					switch (ListState.getSelectedIndex()) {
						// Index 0 is the first choice (string 98) and index 1 the second (string
						// 99). What each does depends on the screen that opened the dialog.
						case 0:
							canvas.inputLocked = false;
							switch (previousScreen) {
								case 0:
									nextScreen = 1;
									previousScreen = 0;
									canvas.beginTransition(true);
									// From the splash dialog, the first choice turns sound on at
									// level 3. The second choice turns it off and saves that
									// setting.
									canvas.soundLevel = 3;
									canvas.playSound(6);
									uiWait(1000L);
									break;
								case 5:
									// The dialog text tells the new-game overwrite confirmation
									// (string 5) apart from the exit confirmation.
									if (canvas.dialogText.equals(getStringById(5))) {
										currentLevel = 1;
										highestLevel = 1;
										canvas.lives = 3;
										canvas.health = 5;
										canvas.phase = 0;
										canvas.forceFirst = false;
										canvas.saveGame((byte) 1);
										nextScreen = 15;
										previousScreen = 5;
										canvas.beginTransition(false);
										break;
									}
									canvas.exitGame();
									break;
								case 7:
									// Settings are written first. Progress is then cleared, with
									// -1 marking no level reached, and written as well.
									canvas.saveGame((byte) 0);
									highestLevel = -1;
									currentLevel = -1;
									canvas.forceFirst = false;
									canvas.saveExists = false;
									canvas.saveGame((byte) 1);
									canvas.changeScreen(previousScreen, false);
									break;
								case 11:
									// String 6 is the restart prompt and string 4 the
									// return-to-menu prompt. Any other text here is the exit
									// prompt.
									if (canvas.dialogText.equals(getStringById(6))) {
										fadeState = -1;
										canvas.resetLevelState();
										canvas.lives = 3;
										canvas.health = 5;
										nextScreen = 17;
										previousScreen = 10;
										if (currentLevel == 1) {
											canvas.phase = 0;
										}
										canvas.beginTransition(true);
										break;
									}
									if (canvas.dialogText.equals(getStringById(4))) {
										canvas.changeScreen((byte) 5, true);
										break;
									}
									canvas.exitGame();
									break;
								default:
									break;
							}
							break;
						case 1:
							switch (previousScreen) {
								case 0:
									nextScreen = 1;
									previousScreen = 0;
									canvas.beginTransition(true);
									canvas.soundLevel = 0;
									canvas.saveGame((byte) 0);
									break;
								case 11:
									nextScreen = 11;
									// Declining on pause returns to pause and restores the screen
									// that pause itself returns to.
									previousScreen = pauseReturnScreen;
									canvas.beginTransition(false);
									break;
								default:
									canvas.changeScreen(previousScreen, false);
									break;
							}
							break;
						default:
							break;
					}
				}
				break;
			case 11:
				if (canvas.menu != null) {
					canvas.menu.tick();
					canvas.menu.handleInput(canvas.timer);
				}
				if (canvas.menu.done) {
					if (ListState.getSelectedIndex() == resumeOption) {
						canvas.refreshMessage = true;
						if (canvas.menuDirty) {
							canvas.saveGame((byte) 0);
							canvas.menuDirty = false;
						}
						currentScreen = 6;
						canvas.setSoftKeys((byte) -1, (byte) 3);
						if (canvas.soundLevel > 0) {
							if (canvas.currentTrack == -1) {
								canvas.currentTrack = getLevelMusic();
							}
							// Resuming plays track 2 instead of the level track whenever bit 8 is
							// clear in the active entry's flags.
							if ((canvas.flags[canvas.activeIndex] & 8) == 0) {
								canvas.currentTrack = 2;
							}
							canvas.resumeMusicTrack();
							canvas.resumeMusicTrack();
						}
					}
					if (ListState.getSelectedIndex() == restartOption) {
						canvas.dialogText = getStringById(6);
						canvas.dialogTitle = getStringById(28);
						nextScreen = 10;
						previousScreen = 11;
						canvas.defaultChoice = 1;
						canvas.beginTransition(false);
					}
					if (ListState.getSelectedIndex() == pauseSoundOption) {
						canvas.toggleSound();
						canvas.refreshMenuItem(pauseSoundOption);
					}
					if (ListState.getSelectedIndex() == mainMenuOption) {
						canvas.dialogText = getStringById(4);
						canvas.dialogTitle = getStringById(8);
						canvas.changeScreen((byte) 10, false);
						canvas.defaultChoice = 1;
					}
					if (ListState.getSelectedIndex() == pauseCheatOption) {
						canvas.changeScreen((byte) 99, false);
					}
					if (ListState.getSelectedIndex() == exitOption) {
						canvas.dialogText = getStringById(0);
						canvas.dialogTitle = getStringById(9);
						canvas.defaultChoice = 1;
						canvas.changeScreen((byte) 10, false);
					}
					if (ListState.getSelectedIndex() == helpOption) {
						nextScreen = 8;
						previousScreen = 11;
						canvas.beginTransition(false);
					}
					resetInput();
				}
				if (!isAnyKeyHeld(19) && !isAnyKeyHeld(keyBack)) {
					break;
				}
				if (canvas.menuDirty) {
					canvas.saveGame((byte) 0);
					canvas.menuDirty = false;
				}
				canvas.setSoftKeys((byte) -1, (byte) 3);
				if (canvas.soundLevel > 0) {
					canvas.playSound(23);
					if (canvas.currentTrack == -1) {
						canvas.currentTrack = getLevelMusic();
					}
					if ((canvas.flags[canvas.activeIndex] & 8) == 0) {
						canvas.currentTrack = 2;
					}
					canvas.resumeMusicTrack();
				}
				currentScreen = 6;
				canvas.refreshMessage = true;
				break;
			case 12:
				canvas.textBox.tick();
				canvas.textBox.handleInput(canvas.timer);
				if (canvas.textBox.isAtEnd()) {
					showPrompt = true;
					if (isAnyKeyHeld(keySelect)) {
						canvas.beginLevel();
					}
				} else {
					showPrompt = false;
				}
				if (isAnyKeyHeld(18)) {
					canvas.beginLevel();
				}
				break;
			case 13:
				if (canvas.menu != null) {
					canvas.menu.tick();
					canvas.menu.handleInput(canvas.timer);
				}
				if (canvas.menu.done) {
					switch (ListState.getSelectedIndex()) {
						case 0:
							nextScreen = 17;
							previousScreen = 13;
							canvas.beginTransition(true);
							break;
						case 1:
							System.gc();
							nextScreen = 5;
							previousScreen = 13;
							canvas.beginTransition(false);
							break;
						default:
							break;
					}
				}
				break;
			case 14:
				if (canvas.menu != null) {
					canvas.menu.tick();
					canvas.menu.handleInput(canvas.timer);
					// The level to start follows the highlighted row: row 0 is level 1.
					currentLevel = (byte) (ListState.getSelectedIndex() + 1);
				}
				if (canvas.menu != null && canvas.menu.done) {
					canvas.menu.setFlags(true, true);
					nextScreen = 17;
					previousScreen = 14;
					canvas.lives = 3;
					canvas.health = 5;
					canvas.background = null;
					System.gc();
					canvas.beginTransition(true);
				}
				if (!isAnyKeyHeld(19) && !isAnyKeyHeld(keyBack)) {
					break;
				}
				canvas.playSound(23);
				nextScreen = 5;
				previousScreen = 14;
				canvas.beginTransition(false);
				break;
			case 15:
				// intro story: scroll the text up until it has passed, then start the level
				switch (canvas.storyStep) {
					case 0:
						sfxMuted = true;
						showBottom = true;
						canvas.storyStep = 1;
						layoutString = getStringById(101);
						textLayout = fonts[0].layoutText(layoutString, 88, false);
						storyScrollY = 105;
						showPrompt = false;
						break;
					case 1: {
						// Text rises 2 pixels per frame, or 4 with down held. Up moves it back
						// down by 4, capped at the 105 start.
						int step = 2;
						if (isAnyCodeHeld(keyDown)) {
							step = 4;
						} else if (isAnyCodeHeld(keyUp)) {
							step = -4;
						}
						storyScrollY -= step;
						// textLayout[0] is used as the line count, so textHeight is lines times
						// (glyph height + gap). Example: 10 lines of 9 + 1 pixels give 100. The
						// prompt appears and the text restarts from 105 once storyScrollY drops
						// below 23 - 100 = -77.
						int textHeight = textLayout[0] * (fonts[0].glyphHeight + fonts[0].lineGap);
						if (storyScrollY < 23 - textHeight) {
							showPrompt = true;
							storyScrollY = 105;
						} else if (storyScrollY > 105) {
							storyScrollY = 105;
						}
						// Key 18 skips the story at any time. Select works only once the prompt is
						// showing.
						if (!isAnyKeyHeld(18) && (!showPrompt || !isAnyKeyHeld(keySelect))) {
							break;
						}
						if (isAnyKeyHeld(18)) {
							canvas.playSound(24);
						} else if (isAnyKeyHeld(keySelect)) {
							canvas.playSound(21);
						}
						canvas.storyStep = 2;
						break;
					}
					case 2:
						canvas.saveExists = true;
						canvas.saveGame((byte) 1);
						nextScreen = 17;
						previousScreen = 5;
						showPrompt = false;
						layoutString = null;
						textLayout = null;
						canvas.beginTransition(true);
						break;
					default:
						break;
				}
				break;
			case 16:
				if (isAnyKeyHeld(keyContinue)) {
					stopPlayback();
					// After a results screen, levels up to 8 load the next level through screen
					// 17. Later levels go straight to the intro screen.
					if (currentLevel <= 8) {
						nextScreen = 17;
						previousScreen = 16;
						canvas.beginTransition(true);
						break;
					}
					nextScreen = 12;
					previousScreen = 16;
					canvas.beginTransition(false);
				}
				break;
			case 17:
				nextScreen = 12;
				previousScreen = 17;
				canvas.beginTransition(false);
				break;
			case 96:
				if (!isAnyKeyHeld(18) && !isAnyKeyHeld(keySelect)) {
					break;
				}
				canvas.playSound(21);
				canvas.extraPageEnabled = false;
				nextScreen = 97;
				previousScreen = 5;
				canvas.beginTransition(false);
				layoutString = null;
				textLayout = null;
				break;
			case 97:
				canvas.checkPendingAction();
				break;
			case 98:
				canvas.checkPendingAction();
				break;
			case 99:
				if (canvas.menu != null) {
					canvas.menu.tick();
					canvas.menu.handleInput(canvas.timer);
				}
				if (canvas.menu != null && canvas.menu.done) {
					if (ListState.getSelectedIndex() == 0) {
						canvas.infiniteHealth = !canvas.infiniteHealth;
						canvas.menu.setItem("INFINATE HEALTH: " + (canvas.infiniteHealth ? "ON" : "OFF"), 0);
					} else if (ListState.getSelectedIndex() == 1) {
						canvas.infiniteEnergy = !canvas.infiniteEnergy;
						canvas.menu.setItem("INFINATE T-ENG: " + (canvas.infiniteEnergy ? "ON" : "OFF"), 1);
					} else if (ListState.getSelectedIndex() == 2) {
						canvas.infiniteLives = !canvas.infiniteLives;
						canvas.menu.setItem("INFINATE LIVES: " + (canvas.infiniteLives ? "ON" : "OFF"), 2);
					} else if (ListState.getSelectedIndex() == 3) {
						canvas.infiniteGrenades = !canvas.infiniteGrenades;
						canvas.menu.setItem("INFINATE GRENADES: " + (canvas.infiniteGrenades ? "ON" : "OFF"), 3);
					} else if (ListState.getSelectedIndex() == 4) {
						// Starting from the cheat menu behaves differently by origin. Opened from
						// options (7), it loads startLevel fresh. Otherwise it goes to the results
						// screen as if leaving gameplay.
						if (previousScreen != 7) {
							nextScreen = 16;
							previousScreen = 6;
							canvas.beginTransition(false);
							break;
						}
						nextScreen = 17;
						previousScreen = 5;
						currentLevel = canvas.startLevel;
						canvas.lives = 3;
						canvas.health = 5;
						canvas.background = null;
						System.gc();
						canvas.beginTransition(true);
					}
				}
				// Left and right cycle the start level through 1..8, wrapping at both ends.
				if (isAnyKeyHeld(keyLeft) && ListState.getSelectedIndex() == 4) {
					canvas.startLevel--;
					if (canvas.startLevel < 1) {
						canvas.startLevel = 8;
					}
					canvas.menu.setItem("START ON LEVEL: " + canvas.startLevel, 4);
				}
				if (isAnyKeyHeld(keyRight) && ListState.getSelectedIndex() == 4) {
					canvas.startLevel++;
					if (canvas.startLevel > 8) {
						canvas.startLevel = 1;
					}
					canvas.menu.setItem("START ON LEVEL: " + canvas.startLevel, 4);
				}
				if (!isAnyKeyHeld(19) && !isAnyKeyHeld(keyBack)) {
					break;
				}
				// Back from a cheat menu opened in gameplay returns to screen 6 at once, without a
				// transition, so the level stays loaded.
				if (previousScreen == 6) {
					currentScreen = previousScreen;
					canvas.setSoftKeys((byte) -1, (byte) 3);
					break;
				}
				nextScreen = previousScreen;
				previousScreen = pauseReturnScreen;
				canvas.beginTransition(false);
				canvas.setSoftKeys((byte) 0, (byte) 2);
				break;
			default:
				break;
		}

		// The counters and the menu and timer upkeep run every frame, after the update and before
		// painting.
		canvas.screenTicks++;
		canvas.totalTicks++;
		if (canvas.menu != null) {
			canvas.menu.update();
		}
		canvas.resetTimer();

		switch (currentScreen) {
			case 0: {
				Graphics gfx = screenGraphics;
				gfx.setClip(0, 0, 128, 128);
				gfx.setColor(0);
				gfx.fillRect(0, 0, 128, 128);
				canvas.splashImage.drawFrame(gfx, 0, 64, 64, 0, 0, 0);
				if (canvas.fadeAlpha <= 0) {
					gfx.setColor(0);
					gfx.fillRect(0, 0, 128, 128);
				}
				String str = fonts[0].wrapText("Lost Planet\u00ae 2 \u00a9EXAMPLE GAMES 2010 ALL RIGHTS RESERVED.", 118);
				fonts[0].setCaption(str, null);
				fonts[0].setMode(0);
				fonts[0].drawString(gfx, str, 64, 123, 33, 0, str.length());
				break;
			}
			case 1: {
				Graphics gfx = screenGraphics;
				gfx.setColor(0);
				gfx.fillRect(0, 0, 128, 128);
				canvas.background.drawFrame(gfx, 0, 64, 64, 0, 0, 0);
				drawTextSimple(gfx, getStringById(126), 64, 118, 17);
				// Bit 0x200 of the clock blinks the prompt, on for 512 ms and off for 512 ms.
				if ((System.currentTimeMillis() & 0x200L) != 0L) {
					setFontFrame(0, 0);
					drawTextSimple(gfx, getStringById(104), 64, 108, 17);
				}
				setFontFrame(0, 0);
				break;
			}
			case 4: {
				Graphics gfx = screenGraphics;
				if (canvas.showLoadingBar) {
					int savedFrame = getFontFrame(0);
					setFontFrame(0, 2);
					clearScreen(gfx);
					if (nextScreen == 17 && canvas.loadProgress == 17) {
						if ((System.currentTimeMillis() & 0x200L) != 0L) {
							setFontFrame(0, 0);
							drawTextSimple(gfx, getStringById(104), 64, 108, 17);
						}
					} else if (canvas.loadProgress <= 16) {
						gfx.setColor(4227072);
						// The bar grows 8 pixels per step, so 16 steps fill the full 128-pixel
						// width. The frame starts at x -1 and is 130 wide, so its sides fall just
						// off screen.
						gfx.fillRect(0, 93, 8 * canvas.loadProgress, 16);
						gfx.setColor(10724259);
						gfx.drawRect(-1, 92, 130, 17);
					}
					setFontFrame(0, savedFrame);
				}
				break;
			}
			case 5: {
				Graphics gfx = screenGraphics;
				gfx.setColor(0);
				gfx.fillRect(0, 0, 128, 128);
				gfx.setColor(0);
				gfx.fillRect(0, 0, 128, 128);
				canvas.background.drawFrame(gfx, 0, 64, 64, 0, 0, 0);
				if (canvas.menu != null) {
					canvas.menu.paint(gfx);
				}
				// A 2 by 2 red pixel in the top-left corner marks cheats as unlocked.
				if (canvas.cheatsUnlocked) {
					gfx.setColor(16711680);
					gfx.fillRect(0, 0, 2, 2);
				}
				break;
			}
			case 6: {
				canvas.drawGame(screenGraphics);
				// The message box is rebuilt only on the frame after leaving pause, then frozen.
				if (canvas.refreshMessage) {
					canvas.textBox.setContent(currentMessage, 55, 115, 50, getStringById(108) == currentMessage);
					canvas.textBox.freeze();
				}
				canvas.refreshMessage = false;
				if (getStringById(108).equals(currentMessage)) {
					canvas.textBox.vertical = true;
				} else {
					canvas.textBox.vertical = false;
				}
				Graphics gfx = screenGraphics;
				if (canvas.messageVisible) {
					canvas.textBox.paint(gfx);
					int boxX = ScrollText.getX();
					int boxY = ScrollText.getY();
					int boxWidth = ScrollText.getWidth();
					int boxHeight = ScrollText.getHeight();
					cursorSprite.drawFrame(gfx, 65, boxX + (boxWidth >> 1), boxY + (boxHeight >> 1), 0, 0, 0);
				}
				break;
			}
			case 7:
				canvas.paintMenuScreen(screenGraphics, false, true);
				break;
			case 8:
				// The help screen returns early after doing the same soft-key and timer work as
				// the end of the method.
				switch (dialogState) {
					case 0:
						canvas.paintMenuScreen(screenGraphics, false, true);
						canvas.drawSoftKeys(screenGraphics);
						canvas.updateWaitTimer();
						return;
					case 1:
						canvas.paintMenuScreen(screenGraphics, true, false);
						canvas.drawSoftKeys(screenGraphics);
						canvas.updateWaitTimer();
						return;
					default:
						canvas.drawSoftKeys(screenGraphics);
						canvas.updateWaitTimer();
						return;
				}
			case 9:
				canvas.paintMenuScreen(screenGraphics, true, false);
				break;
			case 10:
				canvas.paintMenuScreen(screenGraphics, true, true);
				break;
			case 11:
				canvas.paintMenuScreen(screenGraphics, false, true);
				break;
			case 12: {
				Graphics gfx = screenGraphics;
				clearScreen(gfx);
				canvas.drawTitle(gfx, canvas.statusText);
				setFontFrame(0, 1);
				// Level number and lives are shown only for levels 1..8.
				if (currentLevel - 1 < 8) {
					drawTextSimple(gfx, getStringById(85) + " " + currentLevel, 18, 17, 20);
					drawAlignedText(gfx, "- " + getStringById(129) + " " + canvas.lives + " -", 0,
							128 - canvas.hudFont.frameWidth(0) - getFontHeight(0), 128, 1, 0);
				}
				canvas.textBox.paint(gfx);
				if (showPrompt && (System.currentTimeMillis() & 0x200L) != 0L) {
					setFontFrame(0, 0);
					drawTextSimple(gfx, getStringById(104), 64, 118, 17);
				}
				break;
			}
			case 13:
				canvas.paintMenuScreen(screenGraphics, true, true);
				break;
			case 14: {
				Graphics gfx = screenGraphics;
				clearScreen(gfx);
				canvas.drawTitle(gfx, canvas.statusText);
				if (canvas.menu != null) {
					canvas.menu.paint(gfx);
				}
				break;
			}
			case 15:
				canvas.drawStory(screenGraphics);
				break;
			case 16:
				// After level 9, once statsStep reaches 12, results are redrawn only after more
				// than 1000 frameDelta units have gathered in waitTicks.
				if (canvas.statsStep >= 12 && currentLevel == 9) {
					canvas.waitTicks += frameDelta;
					if (canvas.waitTicks > 1000) {
						canvas.drawStats(screenGraphics);
					}
					break;
				}
				canvas.drawStats(screenGraphics);
				break;
			case 96: {
				Graphics gfx;
				clearScreen(gfx = screenGraphics);
				if (textLayout != null) {
					fonts[0].drawLayout(gfx, layoutString, textLayout, 64, 64, 0, -1, 3, -1);
				}
				break;
			}
			case 97:
				paintSystemScreen(screenGraphics);
				break;
			case 98:
				paintSystemScreen(screenGraphics);
				break;
			case 99:
				canvas.paintMenuScreen(screenGraphics, false, true);
				break;
			default:
				break;
		}
		canvas.drawSoftKeys(screenGraphics);
		canvas.updateWaitTimer();
	}
}
