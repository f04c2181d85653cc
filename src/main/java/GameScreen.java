/*
 * Runs the front end of the game: a chain of timed splash images, a title and sound prompt, a
 * scripted intro animation, then a seven-item main menu with its sub-screens (save slots, sound
 * option, card list, quit confirm, exit dialog). Every method switches on the inherited
 * screenState. draw draws the current state, updateState advances the states that move on a timer,
 * handleKeyPressed(int) sends key codes to a per-state handler, and swapImages(byte, byte) swaps
 * image sets when the state changes. All states share cursor. Starting a new game builds the
 * party from /bin/g.bin and hands control to game.gameMap.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends BaseScreen {

	/**
	 * Cursor within the current state. It runs 0-6 on the main menu, 0-1 on the sound toggles, and
	 * 0 to sizes[13]-1 on the card screen. Handlers set it before returning to state 1 so
	 * that the menu cursor lands on the item that opened the sub-screen: 1 after the slots, 3
	 * after sound, 4 after the cards.
	 */
	public byte cursor;
	public static Image cachedImage;

	public static int rowHeight = 40;
	/**
	 * Index of the frames row drawn in state -7. It is static, and only updateState advances it.
	 */
	public static int scrollIndex = 0;

	int[] laneXs1 = {35, 88, 140};
	/**
	 * Centre x of the three intro lanes. drawIntro reads only this table, and it moves
	 * image 6 to lane 0's x and image 7 to lane 2's x.
	 */
	int[] laneXs2 = {48, 119, 191};
	int[] laneXs3 = {51, 103, 156};
	int[] laneXs4 = {89, 160, 229};
	int[] laneXs5 = {74, 181, 286};

	int[] offsetsA = {16, 14, 5, 1, -3, -2, 2};
	int[] offsetsB = {16, 12, 2, -8, -12};
	/**
	 * When a lane shows image 8, its y entry is compared with offsetsC[0..2] to choose a picture
	 * rather than used as an offset. A value of offsetsC[3] (0) matches none of them, so that lane
	 * draws nothing on that row.
	 */
	int[] offsetsC = {18, 15, -2, 0};

	int panelTop = 72;

	// Intro animation rows: [image index, y offset] pairs for the three lanes
	public int[][] frames = {
		{5, offsetsA[6], 3, offsetsA[6], 4, offsetsA[6], 500},
		{5, offsetsA[2], 3, offsetsA[2], 4, offsetsA[2], rowHeight},
		{5, offsetsA[1], 3, offsetsA[1], 4, offsetsA[1], rowHeight},
		{5, offsetsA[0], 3, offsetsA[0], 4, offsetsA[0], rowHeight, 5},
		{-1, offsetsC[0], -1, offsetsC[0], -1, offsetsC[0], rowHeight},
		{-1, offsetsC[0], 8,  offsetsC[0], -1, offsetsC[0], rowHeight},
		{-1, offsetsC[0], 8,  offsetsC[1], -1, offsetsC[0], rowHeight},
		{-1, offsetsC[0], 8,  offsetsC[2], -1, offsetsC[0], rowHeight},
		{-1, offsetsC[0], 8,  offsetsC[3], -1, offsetsC[0], rowHeight},
		{-1, offsetsC[0], 8,  offsetsC[0], -1, offsetsC[0], rowHeight},
		{-1, offsetsC[0], 8,  offsetsC[1], 8,  offsetsC[0], rowHeight, 4},
		{-1, offsetsC[0], 8,  offsetsC[2], 8,  offsetsC[1], rowHeight},
		{ 8, offsetsC[0], 8,  offsetsC[3], 8,  offsetsC[2], rowHeight},
		{ 8, offsetsC[1], 8,  offsetsC[0], 8,  offsetsC[3], rowHeight},
		{ 8, offsetsC[2], 8,  offsetsC[1], 8,  offsetsC[0], rowHeight},
		{ 8, offsetsC[3], 8,  offsetsC[2], 8,  offsetsC[1], rowHeight},
		{ 8, offsetsC[0], 8,  offsetsC[3], 8,  offsetsC[2], rowHeight},
		{ 8, offsetsC[1], 8,  offsetsC[0], 8,  offsetsC[3], rowHeight},
		{ 8, offsetsC[2], 5,  offsetsA[0], 8,  offsetsC[0], rowHeight},
		{ 8, offsetsC[3], 5,  offsetsA[1], 8,  offsetsC[1], rowHeight},
		{ 8, offsetsC[0], 5,  offsetsA[2], 8,  offsetsC[2], rowHeight},
		{ 8, offsetsC[1], 5,  offsetsA[3], 8,  offsetsC[3], rowHeight},
		{ 8, offsetsC[2], 5,  offsetsA[4], 8,  offsetsC[0], rowHeight},
		{ 8, offsetsC[3], 5,  offsetsA[5], 8,  offsetsC[1], rowHeight},
		{ 6, offsetsA[0], 5,  offsetsA[6], 8,  offsetsC[2], rowHeight},
		{ 6, offsetsA[1], 5,  offsetsA[6], 8,  offsetsC[3], rowHeight},
		{ 6, offsetsA[2], 5,  offsetsA[6], 8,  offsetsC[0], rowHeight},
		{ 6, offsetsA[3], 5,  offsetsA[6], 8,  offsetsC[1], rowHeight},
		{ 6, offsetsA[4], 5,  offsetsA[6], 8,  offsetsC[2], rowHeight},
		{ 6, offsetsA[5], 5,  offsetsA[6], 8,  offsetsC[3], rowHeight},
		{ 7, offsetsA[0], 5,  offsetsA[6], 6,  offsetsA[6], rowHeight},
		{ 7, offsetsA[1], 5,  offsetsA[6], 6,  offsetsA[6], rowHeight},
		{ 7, offsetsA[2], 5,  offsetsA[6], 6,  offsetsA[6], rowHeight},
		{ 7, offsetsA[6], 5,  offsetsA[6], 6,  offsetsA[6], 1000}
	};

	/**
	 * Size of the soft-key images drawn in the bottom corners. For example, the right one sits at
	 * x = 240 - 49 = 191 and y = 320 - 22 = 298.
	 */
	int buttonWidth = 49;
	int buttonHeight = 22;

	/**
	 * Created lazily as 15 [x, y] pairs in world coordinates. They are drawn shifted by
	 * Hero.posX/posY.
	 */
	public int[][] particles;
	long elapsed = 0L;

	/**
	 * Drops cachedImage and clears fixed slots in the three image arrays through clearImages.
	 */
	public void freeImages() {
		cachedImage = null;

		int[] buttonIds = {0, 1, 2, 3};
		clearImages(buttonImages, buttonIds);

		int[] uiIds = {1, 7, 11, 19, 20, 21, 22, 26};
		clearImages(uiImages, uiIds);

		int[] effectIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
		clearImages(effectImages, effectIds);
	}

	public void swapImages(byte oldState, byte newState) {
		// Only these target states free the previous state's images. Moving into any other state
		// keeps them, so going from state 1 to state 3 keeps the menu background loaded.
		switch (newState) {
		case -8:
		case -7:
		case -6:
		case -2:
		case -1:
		case 0:
		case 1:
		case 7:
			releaseImages(oldState);
			break;
		}
		// Runs for every new state, including those that released nothing.
		loadStateImages(newState);
	}

	public GameScreen() {
		inputMode = 1;
	}


	/**
	 * The handlers treat -5/-6 as confirm, -7 as back, -3/-4 as cursor steps, and -1/-2 as slot
	 * steps. States with no case here, such as the splash and intro states, ignore keys.
	 */
	public void handleKeyPressed(final int keyCode) {
		switch (screenState) {
		case -8:
			handleExitDialogKey(keyCode);
			break;
		case 1:
			handleMainMenuKey(keyCode);
			break;
		case 2:
			handleCardKey(keyCode);
			break;
		case 3:
			handleSlotListKey(keyCode);
			break;
		case 4:
			handleAboutKey(keyCode);
			break;
		case 5:
			handleSoundOptionKey(keyCode);
			break;
		case 6:
			handleSoundPromptKey(keyCode);
			break;
		case 7:
			handleAnyKey(keyCode);
			break;
		case 14:
			handleQuitConfirmKey(keyCode);
			break;
		}
	}

	public void draw() {
		switch (screenState) {
		case -8:
			// Every full-screen state starts with this same 240x320 fillRect call and then
			// draws on top of it.
			fillRect(0, 0, 0, 240, 320, 0);
			// Centres the logo. For example, an 80x40 image lands at x = 120 - 40 = 80 and y =
			// (320 - 40) / 2 = 140.
			drawClippedImage(effectImages[2], 120 - effectImages[2].getWidth() / 2, (320 - effectImages[2].getHeight()) / 2, effectImages[2].getWidth(), effectImages[2].getHeight(), 0, 0);
			drawClippedImage(effectImages[15], 0, 320 - buttonHeight, buttonWidth, buttonHeight, 0, 0);
			drawClippedImage(effectImages[16], 240 - buttonWidth, 320 - buttonHeight, buttonWidth, buttonHeight, 0, 0);
			break;
		case -7:
			drawIntro();
			break;
		case -6:
			drawTitle();
			break;
		case -2:
		case -1:
		case 0:
			// The three splash states share one drawing. loadStateImages puts a different file
			// into effectImages[0] for each of them.
			drawSplash((240 - effectImages[0].getWidth()) / 2, (320 - effectImages[0].getHeight()) / 2);
			break;
		case 1:
			drawMainMenu();
			break;
		case 2:
			drawCard(32, 36);
			break;
		case 3:
			drawSlotList();
			break;
		case 4:
			drawAbout(32, 36);
			break;
		case 5:
			drawSoundOption();
			break;
		case 6:
			drawSoundPrompt();
			break;
		case 7:
			drawAnyKeyPrompt();
			break;
		case 8:
			drawBackground();
			break;
		case 9:
			noOp();
			break;
		case 10:
			drawHelp();
			noOp();
			break;
		// Composite states draw a screen and then drawBackground over it while updateState counts down
		// to the next state.
		case 11:
			drawMainMenu();
			drawBackground();
			break;
		case 12:
			drawSlotList();
			drawBackground();
			break;
		case 13:
			drawMainMenu();
			noOp();
			break;
		case 14:
			drawQuitConfirm();
			break;
		}
	}

	public void updateState() {
		switch (screenState) {
		case -7:
			// frameCounter is not reset here. After a hold of 20 ticks, scrollIndex therefore
			// moves one row on every tick.
			if (++frameCounter > 20) {
				++scrollIndex;
			}
			// On the last row, frameCounter is zeroed every tick, so it never passes 20 again and
			// the row holds. scrollOffset then counts 51 ticks before the menu starts.
			if (scrollIndex >= frames.length - 1) {
				frameCounter = 0;
				if (++scrollOffset > 50) {
					scrollOffset = 0;
					if (soundOn) {
						playMusic(0, -1);
					}
					setStateAndSync(screenState, (byte) 1);
				}
			}
			break;
		case -6:
			if (++frameCounter > 20) {
				frameCounter = 0;
				setStateAndSync(screenState, (byte) 6);
			}
			break;
		case -2:
			// Last link of the splash chain. After 51 ticks it starts the music if sound is on and
			// enters state 7.
			if (++tickCounter > 50) {
				tickCounter = 0;
				if (soundOn) {
					playMusic(0, -1);
				}
				setStateAndSync(screenState, (byte) 7);
			}
			break;
		case -1:
			if (++tickCounter > 50) {
				tickCounter = 0;
				setStateAndSync(screenState, (byte) -2);
			}
			break;
		case 0:
			// The splash chain runs 0 to -1 to -2 to 7, and each state holds until its counter
			// exceeds 50, which is 51 ticks.
			if (++tickCounter > 50) {
				tickCounter = 0;
				setStateAndSync(screenState, (byte) -1);
			}
			break;
		case 8:
			// States 8 to 13 each wait 6 ticks, because the counter must exceed 5.
			if (++frameCounter > 5) {
				frameCounter = 0;
				setStateAndSync(screenState, (byte) -6);
			}
			break;
		case 9:
			if (++frameCounter > 5) {
				frameCounter = 0;
				game.transition.start(this, game.nextScreen, (byte) 10);
			}
			break;
		case 10:
			if (++frameCounter > 5) {
				frameCounter = 0;
				// Resets the cursor and tickCounter before the sound prompt in state 6 is shown.
				cursor = 0;
				tickCounter = 0;
				setStateAndSync(screenState, (byte) 6);
			}
			break;
		case 11:
			if (++frameCounter > 5) {
				frameCounter = 0;
				// Path for a new game: it builds the party, zeroes saveTimestamp, initialises
				// the map with the first two game counts, and then transitions to game.gameMap with
				// 62.
				loadHeroes();
				saveTimestamp = 0L;
				game.gameMap.init(GameData.sizes[0], GameData.sizes[1]);
				game.transition.start(this, game.gameMap, (byte) 62);
			}
			break;
		case 12:
			if (++frameCounter > 5) {
				frameCounter = 0;
				cursor = 0;
				// Path for loading a game: it loads the record of the slot chosen in state 3, then
				// transitions to game.gameMap with 63. A record that cannot be read in full is
				// cleared away, and the slot list is shown again.
				if (loadGame(selectedSlot)) {
					game.transition.start(this, game.gameMap, (byte) 63);
				} else {
					game.gameMap.resetScene();
					setStateAndSync(screenState, (byte) 3);
				}
			}
			break;
		case 13:
			if (++frameCounter > 5) {
				frameCounter = 0;
				setStateAndSync(screenState, (byte) 1);
			}
			break;
		}
	}

	public void onStateChanged(final int oldState) {
	}

	public void handleKeyUp(final int keyCode) {
	}

	public void attach(final Game game) {
		// The reference is static, so this assignment applies to every screen instance.
		GameScreen.game = game;
	}

	/**
	 * Undoes what loadStateImages loaded for the state being left.
	 */
	public void releaseImages(final byte state) {
		switch (state) {
		case 3:
			int[] uiIdsState3 = {1, 7, 11, 19, 20, 21, 22};
			clearImages(uiImages, uiIdsState3);
			break;
		case 0:
			effectImages[0] = null;
			break;
		case -8:
			int[] effectIdsState8 = {2, 13, 14, 15, 16};
			clearImages(effectImages, effectIdsState8);
			break;
		case -1:
		case -2:
		case -6:
		case 6:
			int[] effectIdsState6 = {0};
			clearImages(effectImages, effectIdsState6);
			break;
		case -7:
			// buttonImages loaded in state -7 stay in memory. The menu states still draw them
			// through drawArrow, drawDialogBackground and drawHelp.
			int[] effectIdsStateNeg7 = {1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
			clearImages(effectImages, effectIdsStateNeg7);
			break;
		}
	}

	public void loadStateImages(final byte state) {
		int[] uiIdsN = {3, 8, 25};
		// This set is requested on every state change, whatever the state.
		loadImageSet(uiImages, uiIdsN, "n");

		switch (state) {
		case -8:
			int[] idsState8 = {2, 15, 16};
			loadImageSet(effectImages, idsState8, "logo");
			break;
		case -7:
			int[] bImages = {0, 1, 2, 3, 4, 5, 6};

			for (int i = 0; i < bImages.length; i++) {
				// The null check means that re-entering state -7 does not reload images that are
				// already present.
				if (buttonImages[bImages[i]] == null) {
					buttonImages[bImages[i]] = loadImage("/sm/" + bImages[i] + ".png");
				}
			}
			int[] idsState7 = {1, 3, 4, 5, 6, 7, 8, 9, 10};
			loadImageSet(effectImages, idsState7, "logo");

			break;
		case -6:
			int[] idsState6 = {0, 11, 12};
			loadImageSet(effectImages, idsState6, "logo");
			int[] idsNnKey = {26};
			loadImageSet(uiImages, idsNnKey, "n");
			break;
		case -2:
			// The splash states overwrite slot 0 without a check, so each one replaces the
			// previous splash image.
			effectImages[0] = loadImage("/logo/7.png");
			break;
		case -1:
			effectImages[0] = loadImage("/logo/6.png");
			break;
		case 0:
			effectImages[0] = loadImage("/logo/5.png");
			break;
		case 3:
			int[] idsState38 = {1, 7, 11, 19, 20, 21, 22};
			loadImageSet(uiImages, idsState38, "n");
			break;
		case 14:
			int[] idsState15 = {13, 14};
			loadImageSet(effectImages, idsState15, "logo");
			break;
		}
	}

	/**
	 * Handler for the main menu (state 1). Confirming acts on the item under the cursor: item 0 is
	 * a new game (11), 1 the save slots (3), 2 opens the web page, 3 is sound (5), 4 the card list
	 * (2), 5 state 4, and 6 the quit confirm (14).
	 */
	private void handleMainMenuKey(final int keyCode) {
		switch (keyCode) {
		case -6:
		case -5:
			switch (cursor) {
			case 0:
				setStateAndSync(screenState, (byte) 11);
				break;
			case 1:
				loadSaveSlots();
				selectedSlot = 0;
				setStateAndSync(screenState, (byte) 3);
				break;
			case 2:
				openWebPage();
				break;
			case 3:
				cursor = 0;
				setStateAndSync(screenState, (byte) 5);
				break;
			case 4:
				cursor = 0;
				allocateTexts(GameData.sizes[13]);
				for (int i = 0; i < GameData.sizes[13]; ++i) {
					// Entry i's text comes from odd entry 1 + 2i of spriteFrames[16], so i = 2
					// reads entry 5. drawCard draws the even entries as titles.
					setTextEntry(spriteFrames[16][1 + i * 2], 144, 110, i);
				}
				setStateAndSync(screenState, (byte) 2);
				break;
			case 5:
				setStateAndSync(screenState, (byte) 4);
				break;
			case 6:
				setStateAndSync(screenState, (byte) 14);
				break;
			}
			break;
		case -4:
			cursor = (byte) (++cursor % 7);
			break;
		case -3:
			// Adds 6 instead of subtracting 1 so the modulo never sees a negative value. For
			// example, 0 becomes (0 + 6) % 7 = 6.
			cursor = (byte) ((cursor + 6) % 7);
			break;
		}
	}

	private void handleSlotListKey(final int keyCode) {
		switch (keyCode) {
		case -6:
		case -5:
			// A slot whose level is -1 or lower cannot be opened.
			if (slotLevels[selectedSlot] > -1) {
				setStateAndSync(screenState, (byte) 12);
			}
			break;
		case -1:
			// The three slots wrap around: going back from 0 gives 2, and going forward from 2
			// gives 0.
			--selectedSlot;
			if (selectedSlot < 0) {
				selectedSlot = 2;
			}
			break;
		case -2:
			++selectedSlot;
			if (selectedSlot > 2) {
				selectedSlot = 0;
			}
			break;
		case -7:
			cursor = 1;
			setStateAndSync(screenState, (byte) 1);
			break;
		}
	}

	public void handleSoundOptionKey(final int keyCode) {
		switch (keyCode) {
		case -6:
		case -5:
			if (cursor == 0) {
				// Music starts only when sound was off, so confirming "on" while it is already on
				// does not restart the track.
				if (!soundOn) {
					soundOn = true;
					playMusic(0, -1);
				}
			} else {
				soundOn = false;
				stopAllSounds();
			}
			cursor = 3;
			setStateAndSync(screenState, (byte) 1);
			break;
		case -3:
		case -4:
			++cursor;
			// The cursor toggles between 0 (on) and 1 (off).
			cursor %= 2;
			break;
		case -7:
			cursor = 3;
			setStateAndSync(screenState, (byte) 1);
			break;
		}
	}

	public void handleCardKey(final int keyCode) {
		switch (keyCode) {
		case -6:
		case -5:
		case -7:
			if (gamePaused) {
				// While paused the key switches the current screen to state -20 with
				// GameMap.pauseMenuRow set to 3, instead of returning to the menu.
				GameMap.pauseMenuRow = 3;
				Game.currentScreen.screenState = -20;
			} else {
				cursor = 4;
				setStateAndSync(screenState, (byte) 1);
			}
			break;
		case -4:
			cursor = (byte) (++cursor % GameData.sizes[13]);
			break;
		case -3:
			// Adds count - 1 so the result stays non-negative. With 5 entries, cursor 0 becomes (0
			// + 4) % 5 = 4.
			cursor = (byte) ((cursor + (GameData.sizes[13] - 1)) % GameData.sizes[13]);
			break;
		}
	}

	private void handleAboutKey(final int keyCode) {
		switch (keyCode) {
		case -6:
		case -5:
		case -7:
			setStateAndSync(screenState, (byte) 1);
			break;
		}
	}

	private void handleSoundPromptKey(final int keyCode) {
		switch (keyCode) {
		case -6:
			// Either choice moves on to the intro animation in state -7. -6 turns sound on and
			// plays track 14, and -7 turns it off.
			if (!soundOn) {
				soundOn = true;
				playMusic(14, 1);
			}
			setStateAndSync(screenState, (byte) -7);
			break;
		case -7:
			soundOn = false;
			stopAllSounds();
			setStateAndSync(screenState, (byte) -7);
			break;
		case -3:
		case -4:
			++cursor;
			cursor %= 2;
			break;
		}
	}

	public void handleQuitConfirmKey(final int keyCode) {
		switch (keyCode) {
		// On this quit prompt, -6 returns to the menu and -7 goes on to the exit dialog in state
		// -8.
		case -6:
			if (gamePaused) {
				game.currentScreen = game.gameMap;
				game.currentScreen.screenState = -20;
			} else {
				setStateAndSync(screenState, (byte) 1);
			}
			break;
		case -7:
			setStateAndSync(screenState, (byte) -8);
			break;
		}
	}

	private void handleExitDialogKey(final int keyCode) {
		switch (keyCode) {
		case -6:
		case -5:
			// Both keys request a quit, and confirming also calls openWebPage first.
			game.quitRequested = true;
			openWebPage();
			break;
		case -7:
			game.quitRequested = true;
			break;
		}
	}

	private void handleAnyKey(final int keyCode) {
		// Any key leaves state 7 for the main menu.
		setStateAndSync(screenState, (byte) 1);
	}

	private void drawTitle() {
		fillRect(0, 0, 0, 240, 320, 0);
		// Centres image 11 in the top half of the screen. For example, a 60-pixel-tall image gets
		// y = (160 - 60) / 2 = 50.
		drawClippedImage(effectImages[11], 120 - effectImages[11].getWidth() / 2, (160 - effectImages[11].getHeight()) / 2, effectImages[11].getWidth(), effectImages[11].getHeight(), 0, 0);
		// Places image 0 at y = 160, 5 pixels left of centre. A 100-pixel-wide image gets x = 120
		// - 50 - 5 = 65.
		int x = 120 - effectImages[0].getWidth() / 2 - 5;
		drawClippedImage(effectImages[0], x, 160, effectImages[0].getWidth(), effectImages[0].getHeight(), 0, 0);
	}

	private void drawIntro() {
		// Added to every lane y, so that the sprites sit below the header image 1.
		int panelY = 34;
		fillRect(0, 0, 0, 240, 320, 0);
		drawClippedImage(effectImages[1], (240 - effectImages[1].getWidth()) / 2, 0, effectImages[1].getWidth(), effectImages[1].getHeight(), 0, 0);
		graphics.setClip(0, 0, 240, 320);

		for (int i = 0; i < 3; i++) {
			// An image entry of -1 means the lane is empty on this row.
			if (frames[scrollIndex][i * 2] != -1) {
				int laneX = laneXs2[i];
				if (frames[scrollIndex][i * 2] == 6) {
					laneX = laneXs2[0];
				}
				else if (frames[scrollIndex][i * 2] == 7) {
					laneX = laneXs2[2];
				}
				if (frames[scrollIndex][i * 2] == 8) {
					// Shifts lanes 1 and 2 one pixel left for images 9 and 10.
					int[] laneOffsets = {0, -1, -1};
					if (frames[scrollIndex][i * 2 + 1] == offsetsC[0]) {
						graphics.drawImage(effectImages[9], laneX + laneOffsets[i], 73 + panelY, Graphics.HCENTER | Graphics.TOP);
					} else if (frames[scrollIndex][i * 2 + 1] == offsetsC[1]) {
						graphics.drawImage(effectImages[frames[scrollIndex][i * 2]], laneX, 100 + panelY, Graphics.HCENTER | Graphics.VCENTER);
					} else if (frames[scrollIndex][i * 2 + 1] == offsetsC[2]) {
						graphics.drawImage(effectImages[10], laneX + laneOffsets[i], 72 + panelY, Graphics.HCENTER | Graphics.TOP);
					}
				} else {
					// The y entry is an offset around the centre line. For example, offsetsA[0] =
					// 16 gives y = 16 + 100 + 34 = 150.
					graphics.drawImage(effectImages[frames[scrollIndex][i * 2]], laneX, frames[scrollIndex][i * 2 + 1] + 100 + panelY, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
		}
	}

	public void drawQuitConfirm() {
		fillRect(0, 0, 0, 240, 320, 0);
		// Draws the quit prompt text through game.drawStrings, then puts the two soft-key images
		// in the bottom corners.
		game.drawStrings(new String[]{"确认退出"}, 0, 16777215, 13, 0, 214, 320, Graphics.TOP | Graphics.HCENTER);
		drawClippedImage(effectImages[13], 0, 320 - buttonHeight, buttonWidth, buttonHeight, 0, 0);
		drawClippedImage(effectImages[14], 240 - buttonWidth, 320 - buttonHeight, buttonWidth, buttonHeight, 0, 0);
	}

	public void drawSoundPrompt() {
		drawTitle();
		drawClippedImage(effectImages[12], 0, 320 - effectImages[12].getHeight(), effectImages[12].getWidth(), effectImages[12].getHeight(), 0, 0);
	}

	private void drawSplash(final int x, final int y) {
		fillRect(0, 0, 0, 240, 320, 0);
		drawClippedImage(effectImages[0], x, y, effectImages[0].getWidth(), effectImages[0].getHeight(), 0, 0);
	}

	private void drawSelector(final int x, final int y) {
		// Draws the label of the menu item under the cursor. Item 2 uses a different colour from
		// the others.
		spriteRenderer.drawText(spriteFrames[12][cursor], x, y, 2, -1, 0, (cursor == 2) ? 16711680 : 15319552);
	}

	private void drawSoundLabel(final int x, final int y) {
		spriteRenderer.drawText(spriteFrames[14][cursor], x, y, 2, -1, 0, 15319552);
	}

	/**
	 * buttonImages[0] is a strip of two 13x18 frames. Mode 0 cuts source x 0, and any other mode
	 * cuts source x 13.
	 */
	private void drawArrow(final int x, final int y, final int mode) {
		if (mode == 0) {
			drawClippedImage(buttonImages[0], x, y, 13, 18, 0, 0);
		} else {
			drawClippedImage(buttonImages[0], x, y, 13, 18, 13, 0);
		}
	}

	private void drawDialogBackground() {
		drawClippedImage(buttonImages[1], (240 - buttonImages[1].getWidth()) / 2, (320 - buttonImages[1].getHeight()) / 2, buttonImages[1].getWidth(), buttonImages[1].getHeight(), 0, 0);
		// Every screen that draws this background also moves and draws the particles, so they
		// animate wherever it appears.
		updateParticles();
	}

	public void updateParticles() {
		if (particles == null) {
			particles = new int[15][2];
			for (int i = 0; i < particles.length; ++i) {
				// Seeds x from Hero.posX + 80 to + 400 and y from Hero.posY + 106 to + 533.
				// Subtracting the Hero position when drawing puts that range at screen x 80-400.
				particles[i][0] = game.randomInt(Hero.posX + 240 - 160, Hero.posX + 240 + 160);
				particles[i][1] = game.randomInt(Hero.posY + 320 - 214, Hero.posY + 320 + 213);
			}
		}
		for (int i = 0; i < particles.length; ++i) {
			// The frame alternates between source x 0 and 17 every 8 game ticks. Adding i offsets
			// neighbouring particles by one frame.
			drawClippedImage(uiImages[26], particles[i][0] - Hero.posX, particles[i][1] - Hero.posY, 17, 17, (((game.tick / 8) + i) % 2) * 17, 0);
			if (i % 2 == 0) {
				// Even particles drift up and left by 1-2 pixels a tick, and odd ones by 1-3, so
				// they spread apart.
				particles[i][0] -= game.randomInt(1, 2);
				particles[i][1] -= game.randomInt(1, 2);
			} else {
				particles[i][0] -= game.randomInt(1, 3);
				particles[i][1] -= game.randomInt(1, 3);
			}
			// respawn a particle once it has drifted off the top or left edge
			if (particles[i][0] + 17 < 0 || particles[i][1] + 17 < 0) {
				particles[i][0] = game.randomInt(Hero.posX + 240 - 160, Hero.posX + 240 + 160);
				// A respawned particle right of Hero.posX + 240 gets y from the band between
				// Hero.posY + 106 and + 320.
				if (particles[i][0] > Hero.posX + 240) {
					particles[i][1] = game.randomInt(Hero.posY + 320 - 214, Hero.posY + 320);
				} else {
					particles[i][1] = game.randomInt(Hero.posY + 320, Hero.posY + 320 + 213);
				}
			}
		}
	}

	private void drawMarker(final int x, final int y) {
		spriteRenderer.drawText(spriteFrames[12][6], x, y, 2, -1, 0, 15319552);
	}

	private void drawAnyKeyPrompt() {
		drawDialogBackground();
		// Shows the marker for remainders 0-12 and hides it for 13-24, so it blinks over a 25-tick
		// cycle.
		if ((game.tick % 25 / 13) == 0) {
			drawMarker(120, 287);
		}
	}

	private void drawMainMenu() {
		drawDialogBackground();
		drawSelector(120, 287);
		// arrowOffsetX changes every 3 ticks over 4 steps. The left arrow adds the offset and the
		// right arrow subtracts it, so the pair moves in and out together.
		drawArrow(71 + arrowOffsetX[game.tick / 3 % 4], 283, 0);
		drawArrow(160 - arrowOffsetX[game.tick / 3 % 4], 283, 1);
	}

	private void drawSlotList() {
		drawDialogBackground();
		drawMenuPanel(32, 36);
	}

	private void drawSoundOption() {
		drawDialogBackground();
		// Layout of the sound option, with its label and arrows sitting lower than the main
		// menu's.
		drawPanelFrame(0, 245, 240, 40);
		drawSoundLabel(120, 259);
		drawArrow(71 + arrowOffsetX[game.tick / 3 % 4], 255, 0);
		drawArrow(160 - arrowOffsetX[game.tick / 3 % 4], 255, 1);
	}

	public void drawHelp() {
		fillRect(0, 0, 0, 240, 320, 0);
		drawClippedImage(buttonImages[2], 54, 142, 131, 35, 0, 0);
		// buttonImages[3] holds two 20x17 frames: the left corner uses source x 0 and the right
		// uses x 20.
		drawClippedImage(buttonImages[3], 10, 293, 20, 17, 0, 0);
		drawClippedImage(buttonImages[3], 213, 293, 20, 17, 20, 0);
	}

	public void drawCard(final int x, final int y) {
		// While paused the plain screen clear replaces the dialog background, and with it the
		// particles.
		if (!gamePaused) {
			drawDialogBackground();
		} else {
			fillRect(0, 0, 0, 240, 320, 0);
		}
		drawScreenFrame(x, y);
		// Title entry 2 x cursor of spriteFrames[16], centred at x + 88. The arrows flank it at
		// x + 39 and x + 128, and bounce.
		spriteRenderer.drawText(spriteFrames[16][cursor * 2], x + 88, y + 19, 2, -1, 0, 0);
		drawArrow(x + 88 - 49 + arrowOffsetX[game.tick / 3 % 4], y + 16, 0);
		drawArrow(x + 88 + 40 - arrowOffsetX[game.tick / 3 % 4], y + 16, 1);
		drawSprite(x + 10 + 6, y + 39, 144, 153, cursor, 0, -1, 0, 16578048);
	}

	private void drawAbout(int x, int y) {
		drawDialogBackground();
		drawScreenFrame(x, y);
		for (int i = 0; i < spriteFrames[15].length; i++) {
			// Centres the entries in a 110-pixel band, 16 pixels apart. With 4 entries and y = 36,
			// the first lands at 36 + 49 + 23 + 2 = 110.
			spriteRenderer.drawText(spriteFrames[15][i], x + 88, y + 49 + (110 - spriteFrames[15].length * 16) / 2 + 2 + i * 16, 2, -1, 0, 16578048);
		}
	}

	private void loadHeroes() {
		// Every hero is replaced first, so heroes not covered by the file keep their default Hero
		// state.
		for (int i = 0; i < heroes.length; ++i) {
			heroes[i] = new Hero();
		}
		DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/bin/g.bin"));
		try {
			// The file starts with a hero count and one skipped short. Each record then begins
			// with a skipped short. A count larger than heroes.length ends the read through the
			// catch.
			short size = dataInputStream.readShort();
			dataInputStream.readShort();
			for (int i = 0; i < size; ++i) {
				dataInputStream.readShort();
				// The index is narrowed to a byte and then widened, so indexes above 127 wrap
				// negative. For example, 130 becomes -126.
				heroes[i].faceIndex = heroes[i].classIndex = heroes[i].nameIndex = (short) (byte) i;
				heroes[i].hpGrowth = dataInputStream.readShort();
				heroes[i].mpGrowth = dataInputStream.readShort();
				heroes[i].attackGrowth = dataInputStream.readShort();
				heroes[i].defenseGrowth = dataInputStream.readShort();
				heroes[i].speedGrowth = dataInputStream.readShort();
				heroes[i].level = dataInputStream.readByte();
				// Experience and startExperience begin at the same value.
				heroes[i].startExperience = heroes[i].exp = dataInputStream.readInt();
				heroes[i].hp = heroes[i].maxHp = dataInputStream.readShort();
				heroes[i].attack = dataInputStream.readShort();
				heroes[i].defense = dataInputStream.readShort();
				heroes[i].magic = dataInputStream.readShort();
				heroes[i].spirit = dataInputStream.readShort();
				heroes[i].speed = dataInputStream.readShort();
				heroes[i].luck = dataInputStream.readShort();
				heroes[i].jobId = dataInputStream.readByte();
				heroes[i].raceId = dataInputStream.readByte();
				heroes[i].spriteId = dataInputStream.readByte();
				heroes[i].faceId = dataInputStream.readByte();
				heroes[i].baseWeaponId = dataInputStream.readShort();
				heroes[i].baseArmorId = dataInputStream.readShort();
				heroes[i].baseHelmId = dataInputStream.readShort();
				heroes[i].baseAccessoryId = dataInputStream.readShort();

				heroes[i].weaponId = dataInputStream.readShort();
				heroes[i].armorId = dataInputStream.readShort();
				heroes[i].helmId = dataInputStream.readShort();
				heroes[i].accessoryId = dataInputStream.readShort();

				// A negative equipped id in each slot falls back to that slot's default id before
				// the Item is built.
				if (heroes[i].weaponId < 0) {
					heroes[i].weaponId = heroes[i].baseWeaponId;
				}
				heroes[i].weapon = new Item();
				heroes[i].weapon.load(heroes[i].weaponId);
				if (heroes[i].armorId < 0) {
					heroes[i].armorId = heroes[i].baseArmorId;
				}
				heroes[i].armor = new Item();
				heroes[i].armor.load(heroes[i].armorId);
				if (heroes[i].helmId < 0) {
					heroes[i].helmId = heroes[i].baseHelmId;
				}
				heroes[i].helm = new Item();
				heroes[i].helm.load(heroes[i].helmId);
				if (heroes[i].accessoryId < 0) {
					heroes[i].accessoryId = heroes[i].baseAccessoryId;
				}
				heroes[i].accessory = new Item();
				heroes[i].accessory.load(heroes[i].accessoryId);

				heroes[i].growthType = dataInputStream.readByte();

				// Reads sizes[7] pairs of shorts per hero.
				heroes[i].skills = new short[GameData.sizes[7]][2];
				for (int k = 0; k < heroes[i].skills.length; ++k) {
					for (int l = 0; l < heroes[i].skills[k].length; ++l) {
						heroes[i].skills[k][l] = dataInputStream.readShort();
					}
				}
			}
			dataInputStream.close();
		} catch (Exception ex) {
			// a missing or truncated data file leaves the remaining heroes as created
		}
		// These steps run even when the read failed. resetFlags needs the activeHeroIndex that
		// initHeroes sets, so their order matters.
		initHeroes();
		prepareLevels();
		resetFlags();
		resetProgress();
	}

	private void initHeroes() {
		for (int i = 0; i < heroes.length; i++) {
			heroes[i].setEquipment(heroes[i].weapon, heroes[i].armor, heroes[i].helm, heroes[i].accessory);
			heroes[i].turnTimer = 0;
			if (heroes[i].classIndex == 0) {
				// Level 1 or lower gives 50. Otherwise hero 0 gets 100 + 20 x level and the others
				// get 110 + 20 x level, so at level 3 that is 160 and 170.
				heroes[i].turnMax = heroes[i].level > 1 ? 100 + 20 * heroes[i].level : 50;
			} else {
				heroes[i].turnMax = heroes[i].level > 1 ? 110 + 20 * heroes[i].level : 50;
			}
		}

		// Ids equal the indexes after loadHeroes, so hero 0 becomes the leader and the active
		// hero.
		partyOrder[0] = activeHeroIndex = heroes[0].classIndex;
		heroes[partyOrder[0]].isLeader = true;
		// These counts are incremented by one for the leader rather than assigned.
		++partySize;
		++formationSize;
	}

	private void prepareLevels() {

	}
	private void resetProgress() {
		// Clears every item mark, the owned and equipped lists, and the selection before the
		// preset items are applied.
		for (int i = 0; i < game.gameMap.itemStates.length; i++) {
			game.gameMap.itemStates[i].mark = 0;
		}
		game.gameMap.ownedIds.removeAllElements();
		game.gameMap.equippedIds.removeAllElements();
		game.gameMap.selectedItem = -1;

		for (int i = 0; i < GameMap.buildings.length; i++) {
			GameMap.buildings[i] = new Transaction();
		}

		for (int i = 0; i < GameData.selectedItems.size(); i++) {
			int targetId = ((Integer) GameData.selectedItems.elementAt(i)).intValue();
			game.gameMap.loadItem(targetId);
			if (game.gameMap.itemStates[targetId].buildingIndex >= 0) {
				// Each preset item with a building index adds its count, its id and its level
				// minus one to that building. An item at level 1 is recorded as 0.
				GameMap.buildings[game.gameMap.itemStates[targetId].buildingIndex].add(game.gameMap.itemStates[targetId].count, (short) targetId, (byte) (game.gameMap.itemStates[targetId].level - 1));
			}
		}
	}

	private void resetFlags() {
		// Uses the activeHeroIndex set by initHeroes.
		heroes[activeHeroIndex].inParty = true;

		for (int i = 0; i < Flags.seen.length; i++) {
			Flags.seen[i] = true;
		}

		for (int i = 0; i < Flags.cleared.length; i++) {
			Flags.cleared[i] = true;
		}

		for (int i = 0; i < Flags.levelStates.length; i++) {
			for (int j = 0; j < Flags.levelStates[i].length; j++) {
				// Every entry of every level row starts at -2.
				Flags.levelStates[i][j] = -2;
			}
		}
	}
}
