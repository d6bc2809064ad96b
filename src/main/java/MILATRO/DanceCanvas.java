/*
 * Runs the menus and loading screens of a rhythm game on the MIDP platform, and hands drawing to
 * AppMOS.game while a dance is running. The constructor loads all images and data tables behind
 * timed splash screens, then restores saved progress. The static byte state names the current
 * screen, and menuSelections, indexed by that state, holds each screen's highlighted row. Key
 * callbacks only set static held-flags and request a repaint; paint draws the current menu and
 * then calls processKeys, which reads the flags, changes state and clears them, so all navigation
 * runs on the paint thread. Settings, unlocked tunes, player name and score persist as one
 * XOR-scrambled record.
 */
package MILATRO;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Almost all state is static and shared with DanceScene and AppMOS; midlet and dancerView are the
 * only per-instance fields and this class never assigns them, so they must be set before loadTune
 * or the dancer screen run.
 */
class DanceCanvas extends GameCanvas implements Runnable {
	private static String storeName = "MOSMenuStore";
	private static RecordStore recordStore;
	private static String currentStoreName;
	private static Display display;
	static Font font;
	/**
	 * Loading progress: advanceProgress counts it up toward targetTicks, one step per loaded
	 * asset, and resets happen in startLoading and at the end of loadAssets.
	 */
	public static long elapsedTicks = 0;
	static int colorText = 0x000000;
	static int colorHighlight = 0xdd3333;
	static int colorDim = 0x000000;
	static int colorActive = 0xff2222;
	static int colorInactive = 0xaaaaaa;
	/**
	 * Multiplies the padding around the highlight box in drawFrame and the row offset in drawMenu.
	 */
	static int scale = 1;
	/**
	 * Both are outputs of drawMenu that paint then passes to drawFrame; inside drawMenu itemTop
	 * also briefly holds a label width.
	 */
	static int maxItemWidth;
	static int itemTop;
	public static long targetTicks;
	private final long tickSpan=26;
	AppMOS midlet;
	DanceScene dancerView;
	static String languageCode;
	/**
	 * Held-key flags set by keyPressed and keyReleased; the paint-thread handlers act on them and
	 * reset them with clearKeys so one press acts once.
	 */
	public static boolean leftSoftHeld;
	public static boolean rightSoftHeld;
	public static boolean up2Held;
	public static boolean down8Held;
	public static boolean selectHeld;
	public static boolean leftHeld;
	public static boolean rightHeld;
	/**
	 * True while a menu screen is shown; paint draws menus and runs processKeys only when it is
	 * set, and clearing it returns the screen to the game.
	 */
	public static boolean inTransition;
	public static boolean exitFlag;
	public static boolean loading;
	public static boolean clearBackground;
	public static boolean listDirty;
	public static boolean paused;
	public static boolean started;
	public static boolean cancelLoad;
	public static boolean skipPaint;
	private static Font smallFont;
	static int screenWidth;
	static int screenHeight;
	/**
	 * Width of each soft-key label slot; the right slot starts at textCenterX + 7.
	 */
	static int textCenterX = 61;
	static int lastKey;
	private static Graphics graphics;
	static byte subState;
	static byte gameMode;
	static byte nameLength = 8;
	private static Image menuBackground;
	private static Image splashImage1;
	private static Image splashImage2;
	private static Image splashImage3;
	private static Image arrowDownImage;
	private static Image arrowLeftImage;
	private static Image arrowRightImage;
	private static Image arrowUpImage;
	private static Image bottomHintImage;
	private static Image keyHintImage;
	private static Image triangleImage;
	/**
	 * Screen code: 1 language, 2 exit prompt, 3 main menu, 6 options, 7 tunes, 8 help, 9 about, 11
	 * mode, 12 pause, 13 quit-dance prompt, 15 results, 16 dancer choice, 18 playing.
	 */
	static byte state;
	/**
	 * First visible line of the help or about text in drawList.
	 */
	static byte scrollOffset;
	/**
	 * Index, among the languages, of the first language on the visible language page.
	 */
	static byte languageOffset;
	/**
	 * Set in the constructor from the language list length; buildPage shows listCount + 1
	 * languages per page.
	 */
	static byte listCount;
	static byte listLimit;
	static byte maxIndex = 5;
	/**
	 * Every menu array starts with a title and a blank row, so selectable rows begin at index
	 * headerSize.
	 */
	static byte headerSize = 2;
	static byte returnState;
	static byte backState;
	static byte pendingSelect;
	static byte unlockedTunes;
	static byte dancerFrame;
	static byte skillLevel;
	/**
	 * Highlighted row per screen, indexed by state code; slot 0 instead holds the absolute
	 * language index while slot 1 holds the language row on the visible page. The whole array is
	 * saved and restored with progress.
	 */
	static byte[] menuSelections = new byte[32];
	static String[] helpLines;
	static String[] aboutLines;
	/**
	 * Window of the language list filled by buildPage; entries it does not write stay null and end
	 * the list for drawMenu.
	 */
	static String[] pageLines = new String[15];
	static String playerName;
	static String labelSelect = "Select";
	static String labelBack = "Back";
	static String labelExit = "Exit";
	static String labelResume = "Resume";
	static String labelOk = "OK";
	static String blank = " ";
	static String developerName = "NOVADEV";
	static String labelYes = "Yes";
	static String labelNo = "No";
	static String wordIs = "is ";
	static String pointsSuffix = " points.";
	static String exitPrompt = "Exit game?";
	static String labelChange = "Change";
	static String labelAccept = "Accept";
	static String spacer = "                       ";
	/**
	 * Menu arrays are null-terminated; drawMenu and the counting loops stop at the first null. The
	 * language order here matches the indexes returned by languageIndex.
	 */
	static String[] languageMenu = { "Select language", blank, "English", "German", "French", "Italian", "Greek", "Hebrew", "Hungarian", "Polish", "Portugesse", null };
	static String[] mainMenu = { "Dance Nation", blank, "New game", "Options", "Help", "About", "Exit", null };
	static String[] tuneMenu = { "Select Tune", blank, "Do it Again", "Is this the end", "Love, Joy & Peace", "Serengheti", labelBack, null };
	static String[] skillLabels = { "Skill: NORMAL", "Skill: ADVANCED", "Skill: STAR DANCER", null };
	static byte soundOn = 0;
	static String[] soundLabels = { "SOUND: ON", "SOUND: OFF", null };
	/**
	 * Rows 2 and 3 are replaced by the current skill and sound labels whenever they change or the
	 * options screen is painted.
	 */
	static String[] optionsMenu = { "Options", blank, skillLabels[0], soundLabels[0], null };
	/**
	 * Row 3 holds the player name and is refreshed by enterState.
	 */
	static String[] nameMenu = { "Enter player name", labelAccept, "Enter your name below:", "nothing", labelBack, null };
	static String helpText = "Your goal is to tap the button on your phone's Alphanumeric Keypad that matches the number displayed on the dance circle as the reaction bar passes. The dancer dances to the tune in the center of the circle. When a number lights, tap the matching key. Score is based on the accuracy of the hit. The most precise hit is \"Great!\" Maintain your accuracy to see how the dancer expands her moves. Normal Mode: if you score enough points, keep dancing; you can play until you unlock all the tunes. Competition Mode: Open ended game mode where you have 3 lives to get the highest score possible. Contact Acme Mobile Support at: support@acme-mobile.example.";
	static String versionNumber;
	static String copyrightText = " (c) 2005 Beatline Records Co. All Rights Reserved. Used under license. Developed by NOVADEV. NOVADEV and its logo are trademarks and/or registered trademarks of NOVADEV. Published by Acme Mobile Corp. Acme, Acme Mobile and their respective logos are trademarks and/or registered trademarks of Acme Corp. All Rights Reserved. All other trademarks, logos and copyrights are property of their respective owners. ";
	static String[] modeMenu = { "Select Mode", blank, "Normal Mode", "Competition Mode", "Back", null };
	static String[] pauseMenu = { "Pause", blank, "Continue", "Help", "Finish dancing", null };
	static String[] quitPrompt = { "Are you sure you want", "to finish dancing?", null };
	/**
	 * The header is followed by nulls, so until those rows are filled the results screen draws
	 * only its title and blank row.
	 */
	static String[] resultsMenu = { "RESULTS", blank, null, null, null, null, null, null, null, null };
	static long totalScore;
	static byte dancerIndex = 0;
	static String dancerTitle = "Select Dancer";
	static String lifeLostMsg = "Life lost!";
	static String tryHarderMsg = "Lets try harder!";
	static String allLostMsg = "All lifes lost!";
	static String readyMsg = "READY?";
	static String startMsg = "HERE WE GO!!!";
	static String completedMsg = "COMPLETED!";
	static String starMsg = "A star";
	static String performanceMsg = "performance!";
	static String letsDanceMsg = "Lets dance";
	static String someMoreMsg = "some more!";
	static String sorryMsg = "Sorry!";
	static String keepTryingMsg = "Keep trying..";
	static String greatLabel = "Great:";
	static String goodLabel = "Good:";
	static String normalLabel = "Normal:";
	static String missLabel = "Miss:";
	static String totalLabel = "Total:";
	static String targetLabel = "Target:";
	static String comboLabel = "COMBO:";
	static String[] dancerNames = { "Jenny", "Suzanne", "Lola", null };
	static boolean musicEnabled = true;

	/**
	 * Creates the canvas and runs the whole blocking asset load while splash screens show, then
	 * wraps the help and about text and restores saved progress. If a required asset is missing it
	 * reports internal error 9090 and returns early, leaving AppMOS.loaded and started false.
	 */
	public DanceCanvas(Display disp) {
		super(false);
		setFullScreenMode(true);
		display = disp;
		clearBackground = false;
		screenWidth = getWidth();
		screenHeight = getHeight();
		splashImage3 = null;
		splashImage2 = null;
		splashImage1 = null;
		AppMOS.loaded = false;
		DanceScene.textX = screenWidth - 15;
		DanceScene.textY = 140;
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		font = smallFont;
		if (!loadAssets()) {
			AppMOS.showInternalError(9090);
			return;
		}
		aboutLines = wrapText(font, copyrightText + "\n" + spacer + "version number:" + versionNumber);
		helpLines = wrapText(font, helpText);
		scrollOffset = 0;
		// Counts languageMenu entries up to its null: title, blank and nine languages give 11, so
		// listLimit is 11 and listCount becomes 11 - (2 + 5 + 1) = 3.
		while (languageMenu[listCount] != null) {
			listCount++;
		}
		listLimit = listCount;
		listCount -= (headerSize + maxIndex + 1);
		// Runs after the language list sizes are known, because it sets languageOffset and the
		// language selections.
		loadProgress();
		System.gc();
		AppMOS.loaded = true;
		started = true;
	}

	/**
	 * Switches to a screen with fresh per-screen state: key flags, help scroll, back target,
	 * pending choice, sub-state and dancer frame all reset. Entering the main menu (3) with sound
	 * and music on rewinds and closes the player of the current tune, whose index is currentPart -
	 * 1. It also ensures a player name exists, falling back to developerName, and copies it into
	 * the name menu.
	 */
	void enterState(byte st) {
		clearKeys();
		scrollOffset = 0;
		backState = 0;
		pendingSelect = 0;
		subState = 0;
		state = st;
		dancerFrame = 0;
		if (state == 3 && AppMOS.useSound && musicEnabled) {
			SoundPlayer.rewind(AppMOS.currentPart - 1);
			SoundPlayer.close(AppMOS.currentPart - 1);
		}
		if (playerName == null) {
			playerName = developerName;
		}
		nameMenu[3] = playerName;
	}

	/**
	 * Reads a classpath resource in two passes: the first read into a 40000-byte scratch buffer
	 * only learns the byte count, then the stream is reopened and read into an array of exactly
	 * that size. Any exception, including a missing resource whose stream is null, gives null.
	 */
	public byte[] readResource(String name) {
		byte[] data = null;
		try {
			data = new byte[40000];
			InputStream in = getClass().getResourceAsStream(name);
			int bytesRead = in.read(data);
			in.close();
			data = new byte[bytesRead];
			in = getClass().getResourceAsStream(name);
			in.read(data);
			in.close();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Skipped while paused is set by hideNotify, so nothing is redrawn while the canvas is hidden.
	 */
	void requestRepaint() {
		try {
			if (!paused) {
				repaint();
			}
		} catch (Exception e) {
			AppMOS.showException(e, 1);
		}
	}

	/**
	 * Starts the loading display: resets the counter, sets how many steps fill the bar, turns on
	 * the loading branch of paint, and sleeps 50 ms so the first frame can be drawn before loading
	 * continues.
	 */
	public void startLoading(long total) {
		inTransition = false;
		elapsedTicks = 0;
		targetTicks = total;
		loading = true;
		requestRepaint();
		AppMOS.sleepMs(50);
	}

	/**
	 * Prepares a dance: picks the tune and beat skill, switches to the play state and loads the
	 * tune's resource pack. Normal mode uses skillLevel; competition mode (gameMode 1) forces
	 * skill 2 and ignores the tune argument. Returns false only when the pack fails to load; an
	 * exception is reported and still returns true.
	 */
	public boolean loadTune(int tune) {
		int skill = 0;
		try {
			AppMOS.ready = false;
			if (gameMode == 1) {
				skill = 2;
				// competition mode picks a random tune from 2 to 4
				for (tune = 99; tune > 4 || tune == 0 || tune == 1; ) {
					tune = (int)(System.currentTimeMillis() % 6);
				}
			} else {
				skill = skillLevel;
			}
			state = 18;
			// Tunes are numbered from 1 but the lane table from 0, so tune 3 reads
			// lanePositions[2].
			AppMOS.tickCount = AppMOS.game.lanePositions[tune - 1];
			if (!midlet.loadResources("/res1" + tune + ".dat")) {
				return false;
			}
			// Each map is loaded only while null, so an already loaded map is kept whatever skill
			// this call picks.
			if (DanceScene.beatMap == null) {
				DanceScene.beatMap = AppMOS.takeResource("/ns" + skill + ".num");
			}
			if (DanceScene.frameMap == null) {
				DanceScene.frameMap = AppMOS.takeResource("/ds.num");
			}
			return true;
		} catch (Exception e) {
			AppMOS.showException(e, 2);
			return true;
		}
	}

	/**
	 * Loads every image and table the menus and dance scene need, in three splash phases. Each
	 * phase shows a splash image, loads a batch while advancing the progress bar, then waits until
	 * 2700 ms have passed since the splash appeared, unless the right soft key set cancelLoad. A
	 * missing required asset returns false at once; success ends loading and drops the splash and
	 * triangle images.
	 */
	boolean loadAssets() {
		splashImage1 = AppMOS.loadImage("/s1.png");
		triangleImage = AppMOS.loadImage("/green_triangle.png");
		if (splashImage1 == null || triangleImage == null) {
			return false;
		}
		cancelLoad = false;
		// The canvas must be current before startLoading so the first splash repaint is visible.
		display.setCurrent(this);
		clearBackground = true;
		startLoading(26);
		long s1 = System.currentTimeMillis();
		byte[] namesData = readResource("/t.lst");
		advanceProgress();
		if (namesData == null) {
			return false;
		}
		// each name is stored as 20 big-endian UTF-16 characters
		AppMOS.names = new String[namesData[0]];
		char[] nameChars = new char[20];
		// namesData[0] is the name count; name i starts at offset 1 + i * 40 with a high byte then
		// a low byte per character, so name 1, character 0 uses bytes 41 and 42. A zero low byte
		// ends the name early.
		for (int i = 0; i < namesData[0]; ++i) {
			int c;
			for (c = 0; c < 20 && namesData[2 + 2 * c + i * 40] != 0; ++c) {
				nameChars[c] = (char)(namesData[1 + 2 * c + i * 40] * 256 + namesData[2 + 2 * c + i * 40]);
			}
			AppMOS.names[i] = new String(nameChars, 0, c);
		}
		advanceProgress();
		menuBackground = AppMOS.loadImage("/menu.png");
		advanceProgress();
		if (menuBackground == null) {
			return false;
		}
		bottomHintImage = AppMOS.loadImage("/ik1.png");
		advanceProgress();
		keyHintImage = AppMOS.loadImage("/ik2.png");
		advanceProgress();
		DanceScene.background = AppMOS.loadImage("/room.png");
		advanceProgress();
		if (DanceScene.background == null) {
			return false;
		}
		// Ends the first splash phase; the same wait closes the second and third phases below.
		while (s1 + 2700 > System.currentTimeMillis() && !cancelLoad) {
		}
		splashImage1 = null;
		splashImage2 = AppMOS.loadImage("/s2.png");
		if (splashImage2 == null) {
			return false;
		}
		long s2 = System.currentTimeMillis();
		DanceScene.noteImage = AppMOS.loadImage("/p.png");
		advanceProgress();
		if (DanceScene.noteImage == null) {
			return false;
		}
		DanceScene.arrowImage = AppMOS.loadImage("/cir.png");
		advanceProgress();
		if (DanceScene.arrowImage == null) {
			return false;
		}
		DanceScene.glowImage = AppMOS.loadImage("/ap.png");
		advanceProgress();
		if (DanceScene.glowImage == null) {
			return false;
		}
		DanceScene.flashImage = AppMOS.loadImage("/e.png");
		advanceProgress();
		if (DanceScene.flashImage == null) {
			return false;
		}
		DanceScene.greatImage = AppMOS.loadImage("/excelent.png");
		advanceProgress();
		if (DanceScene.greatImage == null) {
			return false;
		}
		DanceScene.goodImage = AppMOS.loadImage("/good.png");
		advanceProgress();
		if (DanceScene.goodImage == null) {
			return false;
		}
		DanceScene.normalImage = AppMOS.loadImage("/normal.png");
		advanceProgress();
		if (DanceScene.normalImage == null) {
			return false;
		}
		DanceScene.missImage = AppMOS.loadImage("/miss.png");
		advanceProgress();
		if (DanceScene.missImage == null) {
			return false;
		}
		DanceScene.cornerImage = AppMOS.loadImage("/pause_big.png");
		advanceProgress();
		if (DanceScene.cornerImage == null) {
			return false;
		}
		DanceScene.idleFrames = readResource("/wm.num");
		advanceProgress();
		while (s2 + 2700 > System.currentTimeMillis() && !cancelLoad) {
		}
		splashImage2 = null;
		splashImage3 = AppMOS.loadImage("/s3.png");
		if (splashImage3 == null) {
			return false;
		}
		long s3 = System.currentTimeMillis();
		DanceScene.lifeImage = AppMOS.loadImage("/heart.png");
		advanceProgress();
		if (DanceScene.lifeImage == null) {
			return false;
		}
		arrowDownImage = AppMOS.loadImage("/arrow-down.png");
		advanceProgress();
		if (arrowDownImage == null) {
			return false;
		}
		arrowLeftImage = AppMOS.loadImage("/arrow-left.png");
		advanceProgress();
		if (arrowLeftImage == null) {
			return false;
		}
		arrowRightImage = AppMOS.loadImage("/arrow-right.png");
		advanceProgress();
		if (arrowRightImage == null) {
			return false;
		}
		arrowUpImage = AppMOS.loadImage("/arrow-up.png");
		advanceProgress();
		if (arrowUpImage == null) {
			return false;
		}
		// One hit image per frame, "/0.png" up to frameCount - 1, each advancing the progress bar.
		for (int f = 0; f < DanceScene.frameCount; ++f) {
			DanceScene.hitImages[f] = AppMOS.loadImage("/" + f + ".png");
			advanceProgress();
			if (DanceScene.hitImages[f] == null) {
				return false;
			}
		}
		DanceScene.markImage = AppMOS.loadImage("/c.png");
		advanceProgress();
		if (DanceScene.markImage == null) {
			return false;
		}
		elapsedTicks = 0;
		try {
			// The sprite table is a run of big-endian 32-bit ints read through DataInputStream,
			// four bytes each, so a 240-byte file gives 60 ints; drawDancerSelect reads them six
			// per frame.
			byte[] frameData = readResource("/mas.num");
			ByteArrayInputStream bais1 = new ByteArrayInputStream(frameData);
			DataInputStream dis1 = new DataInputStream(bais1);
			DanceScene.spriteRects = new int[frameData.length / 4];
			for (int i = 0; i < frameData.length / 4; ++i) {
				DanceScene.spriteRects[i] = dis1.readInt();
			}
		} catch (Exception e) {
			AppMOS.showException(e, 3);
		}
		while (s3 + 2700 > System.currentTimeMillis() && !cancelLoad) {
		}
		// Clearing loading makes paint switch from the splash branch to the menu branch.
		loading = false;
		triangleImage = null;
		splashImage2 = null;
		System.gc();
		return true;
	}

	/**
	 * Drops references to the name list, scene images, frame data and menu images so the garbage
	 * collector can reclaim them; it runs when the player confirms leaving the game.
	 */
	void releaseAssets() {
		if (AppMOS.names != null) {
			for (int i = 0; i < 4 && i < AppMOS.names.length; ++i) {
				AppMOS.names[i] = null;
			}
		}
		AppMOS.names = null;
		DanceScene.noteImage = null;
		DanceScene.background = null;
		menuBackground = null;
		DanceScene.spareImage = null;
		DanceScene.flashImage = null;
		DanceScene.glowImage = null;
		DanceScene.arrowImage = null;
		DanceScene.missImage = null;
		DanceScene.goodImage = null;
		DanceScene.greatImage = null;
		DanceScene.idleFrames = null;
		for (int f = 0; f < DanceScene.frameCount; ++f) {
			DanceScene.hitImages[f] = null;
		}
		DanceScene.markImage = null;
		splashImage3 = (splashImage2 = (splashImage1 = null));
		keyHintImage = (bottomHintImage = (arrowUpImage = (arrowRightImage = (arrowLeftImage = (arrowDownImage = null)))));
		System.gc();
	}

	/**
	 * Moves the progress counter one step and repaints, stopping at targetTicks so calls past the
	 * planned count leave the bar full.
	 */
	public void advanceProgress() {
		if (elapsedTicks < targetTicks) {
			++elapsedTicks;
			requestRepaint();
		}
	}

	public void run() {
	}

	/**
	 * Draws text anchored top-left, using font when plainFont is true and a bold small system font
	 * otherwise; the bold form is used for the dancer name and the Loading line.
	 */
	public static void drawText(String text, int fontHeight, int x, int y, boolean plainFont) {
		if (plainFont) {
			graphics.setFont(font);
			graphics.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
		} else {
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
			graphics.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Outlines a menu row: the box is centred on the widest item, widened by 3 * scale on each
	 * side and placed index rows below top. Example: screenWidth 176, itemWidth 80, scale 1, top
	 * 60, itemHeight 14, index 3 give x = 48 - 3 = 45, y = 102, w = 86, h = 15.
	 */
	static void drawFrame(int color, int top, int itemHeight, int itemWidth, int index) {
		int x = (screenWidth - itemWidth) / 2 - scale * 3;
		int y = top + itemHeight * index;
		int w = itemWidth + scale * 6;
		int h = itemHeight + scale;
		graphics.setColor(color);
		graphics.drawLine(x, y, x + w, y);
		graphics.drawLine(x + w, y, x + w, y + h);
		graphics.drawLine(x + w, y + h, x, y + h);
		graphics.drawLine(x, y + h, x, y);
	}

	/**
	 * Called when the canvas is hidden; it always sets AppMOS.interrupted. During a started dance
	 * it also pauses, switches to the pause menu (12) and rewinds the tune's player, so showing
	 * the canvas again lands on the pause menu and not on the running game.
	 */
	public void hideNotify() {
		try {
			AppMOS.interrupted = true;
			if (state == 18 && started) {
				paused = true;
				state = 12;
				inTransition = true;
				if (AppMOS.useSound && !loading && musicEnabled) {
					SoundPlayer.rewind(AppMOS.currentPart - 1);
				}
			}
			requestRepaint();
			clearKeys();
		} catch (Exception e) {
			AppMOS.showException(e, 4);
		}
	}

	/**
	 * Clears paused only when returning to the pause menu after a hide, so requestRepaint works
	 * again; in other states paused stays as it was.
	 */
	protected void showNotify() {
		try {
			if (state == 12 && started && paused) {
				paused = false;
			}
			requestRepaint();
			clearKeys();
		} catch (Exception e) {
			AppMOS.showException(e, 5);
		}
	}

	/**
	 * Draws the soft-key labels on the bottom text line, each centred in a textCenterX-wide slot.
	 * A held key draws its label first in colorHighlight at the base position and then in
	 * colorText one pixel right and down, giving a pressed look. With textCenterX 61 and a
	 * 30-pixel label, the left label sits at x 15 and the right at x 83.
	 */
	private void drawSoftKeys(String left, String right) {
		try {
			int softOffset = 0;
			int rightOffset = 0;
			int fontHeight = font.getHeight();
			int softY = screenHeight - fontHeight - 1;
			if (leftSoftHeld) {
				softOffset = 1;
			}
			if (rightSoftHeld) {
				rightOffset = 1;
			}
			if (left != null) {
				if (softOffset > 0) {
					graphics.setColor(colorHighlight);
					drawText(left, fontHeight, (textCenterX - font.stringWidth(left)) / 2, softY, true);
					graphics.setColor(colorText);
				}
				drawText(left, fontHeight, (textCenterX - font.stringWidth(left)) / 2 + softOffset, softY + softOffset, true);
			}
			if (right != null) {
				if (rightOffset > 0) {
					graphics.setColor(colorHighlight);
					drawText(right, fontHeight, (textCenterX - font.stringWidth(right)) / 2 + textCenterX + 7, softY, true);
					graphics.setColor(colorText);
				}
				drawText(right, fontHeight, (textCenterX - font.stringWidth(right)) / 2 + rightOffset + textCenterX + 7, softY + rightOffset, true);
			}
		} catch (Exception e) {
			AppMOS.showException(e, 6);
		}
	}

	/**
	 * Single entry point for drawing and menu input. Play state 18, when neither interrupted nor
	 * in a menu, is painted by AppMOS.game. While loading it shows the current splash with the
	 * triangle marker, or a plain Loading line after a cancel. Otherwise, when inTransition is
	 * set, it draws the background, the screen for the current state, the hint image and soft
	 * keys, moves the highlight on held up or down, and finally calls processKeys.
	 */
	public synchronized void paint(Graphics g) {
		graphics = g;
		int align = Graphics.LEFT | Graphics.TOP;
		if (state == 18 && !AppMOS.interrupted && !inTransition) {
			try {
				AppMOS.game.paint(g);
			} catch (Exception e) {
				AppMOS.showException(e, 7);
			}
			return;
		}
		try {
			if (loading) {
				if (!cancelLoad) {
					g.setColor(16777215);
					// The white fill covers the whole screen once, on the first frame after a load
					// starts or is cancelled.
					if (clearBackground) {
						g.fillRect(0, 0, screenWidth, screenHeight);
						clearBackground = false;
					}
					if (splashImage1 != null) {
						g.fillRect(0, 0, screenWidth, screenHeight);
						g.drawImage(splashImage1, 5, 65, align);
					}
					if (splashImage2 != null) {
						g.fillRect(0, 0, screenWidth, screenHeight);
						g.drawImage(splashImage2, 0, 55, align);
					}
					if (splashImage3 != null) {
						int barY = screenHeight - 17;
						g.fillRect(0, 0, screenWidth, screenHeight);
						g.drawImage(splashImage3, 0, 0, align);
					}
					g.drawImage(triangleImage, 110, 165, align);
				} else {
					// After a cancel the splash images are no longer drawn; only a single Loading
					// line on white remains.
					if (clearBackground) {
						g.setColor(16777215);
						g.fillRect(0, 0, screenWidth, screenHeight);
						g.setColor(0);
						clearBackground = false;
					}
					drawText("Loading...", font.getHeight(), 10, 160, false);
				}
				return;
			}
		} catch (Exception e) {
			AppMOS.showException(e, 8);
			return;
		}
		try {
			// Outside loading and menu mode nothing is drawn here; play-state frames come from
			// AppMOS.game above.
			if (inTransition) {
				String leftKey = null;
				String[] items = null;
				String rightKey = null;
				boolean plainFont = true;
				g.drawImage(menuBackground, 0, 0, align);
				g.setColor(colorText);
				int fontHeight = font.getHeight();
				int softY = screenHeight - fontHeight - 1;
				switch (state) {
					case 1: {
						leftKey = labelSelect;
						// The up arrow shows once the absolute language index is above 0; the down
						// arrow shows while it is below listLimit - headerSize - 1, which is 8 for
						// nine languages.
						if (menuSelections[0] > 0) {
							g.drawImage(arrowUpImage, (screenWidth - arrowUpImage.getWidth()) / 2, 67, align);
						}
						if (menuSelections[0] != listLimit - headerSize && menuSelections[0] < listLimit - headerSize - 1) {
							g.drawImage(arrowDownImage, (screenWidth - arrowDownImage.getWidth()) / 2, screenHeight - 50, align);
						}
						buildPage(languageMenu);
						items = pageLines;
						break;
					}
					case 2: {
						leftKey = labelNo;
						rightKey = labelYes;
						drawText(exitPrompt, fontHeight, (screenWidth - font.stringWidth(exitPrompt)) / 2, 70, plainFont);
						break;
					}
					case 9: {
						rightKey = labelBack;
						listDirty = false;
						drawList(font, plainFont, 31, aboutLines);
						break;
					}
					case 8: {
						rightKey = labelBack;
						listDirty = false;
						drawList(font, plainFont, 31, helpLines);
						break;
					}
					case 3: {
						leftKey = labelSelect;
						rightKey = labelExit;
						items = mainMenu;
						break;
					}
					case 6: {
						leftKey = labelChange;
						rightKey = labelBack;
						items = optionsMenu;
						// Refreshed on every paint so the rows follow skillLevel and soundOn.
						optionsMenu[headerSize + 0] = skillLabels[skillLevel];
						optionsMenu[headerSize + 1] = soundLabels[soundOn];
						break;
					}
					case 7: {
						leftKey = labelSelect;
						rightKey = labelBack;
						items = tuneMenu;
						break;
					}
					case 11: {
						leftKey = labelSelect;
						rightKey = labelBack;
						items = modeMenu;
						break;
					}
					case 12: {
						leftKey = labelSelect;
						rightKey = labelBack;
						items = pauseMenu;
						break;
					}
					case 13: {
						leftKey = labelNo;
						rightKey = labelYes;
						drawMenu(quitPrompt, plainFont, fontHeight, 70, true);
						break;
					}
					case 15: {
						leftKey = labelOk;
						items = resultsMenu;
						break;
					}
					case 16: {
						leftKey = labelSelect;
						rightKey = labelBack;
						drawDancerSelect(fontHeight, plainFont);
						g.setColor(0);
						// Holds this paint for up to 100 ms so the dancer animation steps at a
						// bounded rate; it stops early if a key handled in drawDancerSelect
						// changed the state.
						if (state == 16) {
							long pause = System.currentTimeMillis();
							while (pause + 100 > System.currentTimeMillis() && state == 16) {
							}
						}
						break;
					}
				}
				// Options show the key-hint image; the help screen and both yes/no prompts show no
				// hint image.
				if (state == 6) {
					g.drawImage(keyHintImage, (screenWidth - keyHintImage.getWidth()) / 2, screenHeight - keyHintImage.getHeight() - 3, align);
				} else if (state != 8 && state != 2 && state != 13) {
					g.drawImage(bottomHintImage, (screenWidth - bottomHintImage.getWidth()) / 2, screenHeight - bottomHintImage.getHeight() - 3, align);
				}
				drawSoftKeys(leftKey, rightKey);
				if (items != null) {
					// count is the index of the last selectable row, so mainMenu with five options
					// gives 4.
					int count = drawMenu(items, plainFont, fontHeight, 0, true);
					// The results screen has no highlight and ignores up and down.
					if (state != 15) {
						if (up2Held) {
							clearKeys();
							// On the language screen slot 0 tracks the absolute language and slot
							// 1 the row on the page; when the row is already at the top and the
							// page is not at its first language, the page scrolls up instead, and
							// the row never wraps.
							if (state == 1) {
								if (menuSelections[0] > 0) {
									--menuSelections[0];
								}
								if (menuSelections[0] < maxIndex + 1 && menuSelections[state] == 0 && languageOffset > 0) {
									--languageOffset;
								}
							}
							// Up skips locked tunes: with unlockedTunes 2, up from Back (row 4)
							// jumps to row 1 and up from row 0 wraps to Back.
							if (state == 7) {
								if (menuSelections[state] >= unlockedTunes) {
									menuSelections[state] = (byte)(unlockedTunes - 1);
								} else if (menuSelections[state] > 0) {
									--menuSelections[state];
								} else {
									menuSelections[state] = (byte)count;
								}
							} else if (menuSelections[state] > 0) {
								--menuSelections[state];
							} else if (state != 1) {
								menuSelections[state] = (byte)count;
							}
						}
						if (down8Held) {
							clearKeys();
							// Down raises the absolute language up to maxIndex + listCount (8, the
							// last language); when the highlighted row is the last on the page
							// (row 3) and the index is past 3, the page scrolls by one instead, up
							// to offset 5.
							if (state == 1) {
								if (menuSelections[0] < maxIndex + listCount) {
									++menuSelections[0];
								}
								if (menuSelections[0] > maxIndex - 2 && languageOffset < maxIndex && menuSelections[1] == maxIndex - headerSize) {
									++languageOffset;
								}
							}
							// From the last unlocked tune, down jumps straight to Back, and from
							// Back it wraps to row 0; with unlockedTunes 2 the rows go 0, 1, 4, 0.
							if (state == 7) {
								if (menuSelections[state] == unlockedTunes - 1) {
									menuSelections[state] = (byte)count;
								} else if (menuSelections[state] < count) {
									++menuSelections[state];
								} else {
									menuSelections[state] = 0;
								}
							} else if (menuSelections[state] < count) {
								++menuSelections[state];
							} else if (state != 1) {
								menuSelections[state] = 0;
							}
						}
						// Drawn after the move, so the box already reflects the key handled in
						// this paint.
						drawFrame(colorActive, itemTop, fontHeight, maxItemWidth, menuSelections[state] + headerSize);
						g.setColor(0);
					}
				}
				// Runs after drawing, so a state change it makes shows on the next paint.
				processKeys();
			}
		} catch (Exception e) {
			AppMOS.showException(e, 9);
		}
	}

	/**
	 * Draws a null-terminated menu centred on screen and returns its item count minus 3, the index
	 * of the last selectable row: mainMenu's 7 entries give 4. It also sets maxItemWidth to the
	 * widest selectable label and itemTop to the top of a vertically centred block, which paint
	 * passes to drawFrame; a non-zero fixedY pins the block top instead.
	 */
	static int drawMenu(String[] items, boolean plainFont, int fontHeight, int fixedY, boolean setColors) {
		int totalHeight = 0;
		maxItemWidth = 0;
		itemTop = 0;
		int itemIndex;
		String label;
		// On the options screen the width includes every skill label, so the box keeps one width
		// as the skill text cycles.
		if (state == 6) {
			for (itemIndex = 0; skillLabels[itemIndex] != null; ++itemIndex) {
				label = skillLabels[itemIndex];
				itemTop = font.stringWidth(label);
				if (maxItemWidth < itemTop) {
					maxItemWidth = itemTop;
				}
			}
		}
		for (itemIndex = 0; items[itemIndex] != null; ++itemIndex) {
			label = items[itemIndex];
			totalHeight += font.getHeight();
			// Title and blank rows are left out of the width.
			if (itemIndex > headerSize - 1) {
				itemTop = font.stringWidth(label);
				if (maxItemWidth < itemTop) {
					maxItemWidth = itemTop;
				}
			}
		}
		itemTop = (screenHeight - totalHeight) / 2;
		itemIndex -= 3;
		if (setColors) {
			graphics.setColor(colorDim);
		}
		for (int idx = 0; items[idx] != null; ++idx) {
			String opt = items[idx];
			if (fixedY != 0) {
				itemTop = fixedY;
			}
			int yPos = itemTop + idx * font.getHeight() + 2 * scale;
			if (setColors && state == 7 && idx >= headerSize) {
				// tunes that are not unlocked yet are greyed out
				if (unlockedTunes < idx - headerSize + 1 && idx < 6) {
					graphics.setColor(colorInactive);
				} else {
					graphics.setColor(colorDim);
				}
			}
			drawText(opt, fontHeight, (screenWidth - font.stringWidth(opt)) / 2, yPos, plainFont);
		}
		return itemIndex;
	}

	/**
	 * Applies held-key flags to the current screen. The quit-dance prompt (13) and exit prompt (2)
	 * are handled first and always return. Otherwise select or left soft acts on the highlighted
	 * row, with the tune screen leaving the switch to reach the tune-start code; right soft then
	 * acts as Back. Flags are cleared before acting, so one press triggers one action.
	 */
	private void processKeys() {
		try {
			if (state == 18) {
				return;
			}
			if (state == 13) {
				// Yes ends the dance and returns to the main menu through enterState.
				if (rightSoftHeld) {
					AppMOS.markReady();
					AppMOS.gameOver = true;
					AppMOS.interrupted = false;
					enterState((byte)3);
				}
				if (leftSoftHeld) {
					// No goes back to the pause menu with its first row highlighted; when
					// pendingSelect is 14, resumeDance runs before that.
					if (pendingSelect == 14) {
						resumeDance();
					}
					state = 12;
					menuSelections[state] = 0;
				}
				clearKeys();
				return;
			}
			if (state == 2) {
				// Yes saves progress, whitens the screen, sets subState 1 and the stop flags,
				// leaves menu mode and releases all assets.
				if (rightSoftHeld) {
					saveProgress(1);
					graphics.setColor(16777215);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					subState = 1;
					AppMOS.gameOver = true;
					AppMOS.stopped = true;
					inTransition = false;
					releaseAssets();
				}
				if (leftSoftHeld) {
					// No returns to the screen that opened the prompt.
					state = returnState;
					menuSelections[state] = 0;
				}
				clearKeys();
				return;
			}
			handled: {
				if (selectHeld || leftSoftHeld) {
					// Cleared before the switch so the right-soft block below cannot also fire for
					// the same press.
					clearKeys();
					switch (state) {
						case 1: {
							clearSelection(menuSelections[0]);
							// Accepting a language moves on to the main menu.
							state = 3;
							break handled;
						}
						case 3: {
							if (menuSelections[state] == 0) {
								state = 11;
								AppMOS.interrupted = false;
							} else if (menuSelections[state] == 1) {
								state = 6;
							} else if (menuSelections[state] == 2) {
								state = 8;
								scrollOffset = 0;
								backState = 3;
							} else if (menuSelections[state] == 3) {
								state = 9;
								scrollOffset = 0;
							} else if (menuSelections[state] == 4) {
								state = 2;
								returnState = 3;
								menuSelections[state] = 1;
							} else {
								// any other entry goes on to the tune handling below
								break;
							}
							break handled;
						}
						case 6: {
							toggleOption();
							break handled;
						}
						case 7: {
							break;
						}
						case 11: {
							// The reference comparison works because modeMenu's "Back" and
							// labelBack are the same string literal, which Java interns.
							if (modeMenu[menuSelections[state] + headerSize] == labelBack) {
								menuSelections[state] = 0;
								gameMode = 0;
								state = 3;
							} else {
								// Row 0 is normal mode (gameMode 2) with skillLevel as the level;
								// row 1 is competition mode (gameMode 1) with currentPart preset
								// to 5. Both reset lives and go to dancer choice.
								if (menuSelections[state] == 0) {
									AppMOS.lives = AppMOS.startLives;
									gameMode = 2;
									AppMOS.level = skillLevel;
									AppMOS.restart = false;
								}
								if (menuSelections[state] == 1) {
									AppMOS.lives = AppMOS.startLives;
									gameMode = 1;
									AppMOS.currentPart = 5;
									AppMOS.restart = false;
								}
								state = 16;
							}
							break handled;
						}
						case 12:
							if (menuSelections[state] == 0) {
								menuSelections[state] = 0;
								resumeDance();
								break handled;
							}
							if (menuSelections[state] == 1) {
								menuSelections[state] = 0;
								state = 8;
								scrollOffset = 0;
								backState = 12;
								break handled;
							}
							if (menuSelections[state] == 2) {
								menuSelections[state] = 0;
								state = 13;
								menuSelections[state] = 1;
								break handled;
							}
							// falls through
						case 15: {
							AppMOS.markReady();
							AppMOS.gameOver = true;
							AppMOS.interrupted = false;
							exitFlag = false;
							enterState((byte)3);
							break handled;
						}
						case 16: {
							// After the dancer is chosen, normal mode goes on to tune selection,
							// while competition mode sets subState 2 and leaves menu mode at once.
							if (gameMode == 2) {
								state = 7;
								requestRepaint();
							} else {
								subState = 2;
								inTransition = false;
							}
							break handled;
						}
						default:
							break handled;
					}
					// Tune start: the Back row returns to dancer choice; rows 0 to 3 pick tunes 1
					// to 4, progress is saved, and menu mode ends with subState 2.
					if (tuneMenu[menuSelections[state] + headerSize] == labelBack) {
						menuSelections[state] = 0;
						state = 16;
					} else {
						if (menuSelections[state] == 0) {
							AppMOS.currentPart = 1;
						}
						if (menuSelections[state] == 1) {
							AppMOS.currentPart = 2;
						}
						if (menuSelections[state] == 2) {
							AppMOS.currentPart = 3;
						}
						if (menuSelections[state] == 3) {
							AppMOS.currentPart = 4;
						}
						subState = 2;
						saveProgress(1);
						inTransition = false;
					}
				}
			}
			// Right soft acts as Back: the main menu opens the exit prompt, help returns to
			// whichever screen opened it (backState), and pause or the quit prompt resume the
			// dance.
			if (rightSoftHeld) {
				clearKeys();
				switch (state) {
					case 2:
						state = returnState;
						break;
					case 3:
						returnState = 3;
						state = 2;
						break;
					case 6:
					case 9:
						state = 3;
						menuSelections[state] = 0;
						break;
					case 7:
						state = 16;
						break;
					case 8:
						state = backState;
						break;
					case 11:
						menuSelections[state] = 0;
						state = 3;
						break;
					case 12:
					case 13:
						resumeDance();
						break;
					case 16:
						state = 11;
						break;
					default:
						break;
				}
			}
		} catch (Exception e) {
			AppMOS.showException(e, 10);
		}
	}

	/**
	 * Cycles the highlighted option: row 0 steps skillLevel through the skill labels and row 1
	 * steps soundOn through the sound labels, each counted up to its null and wrapping to 0 after
	 * the last, so skill 2 becomes 0. The row text changes at once.
	 */
	private void toggleOption() {
		if (menuSelections[state] == 0) {
			int limit = 0;
			for (int i = 0; skillLabels[i] != null; ++i) {
				++limit;
			}
			if (skillLevel < limit - 1) {
				++skillLevel;
			} else {
				skillLevel = 0;
			}
			optionsMenu[headerSize + 0] = skillLabels[skillLevel];
		}
		if (menuSelections[state] == 1) {
			int limit = 0;
			for (int i = 0; soundLabels[i] != null; ++i) {
				++limit;
			}
			if (soundOn < limit - 1) {
				++soundOn;
			} else {
				soundOn = 0;
			}
			optionsMenu[headerSize + 1] = soundLabels[soundOn];
		}
	}

	/**
	 * Draws the dancer-choice screen, applies left and right presses, then runs processKeys.
	 * Images load lazily: their count comes from the second-to-last byte of idleFrames and their
	 * paths are "/dancer/d" + dancerIndex + i, so dancer 1, image 2 is "/dancer/d12.png"; image 3
	 * is never loaded.
	 */
	private void drawDancerSelect(int fontHeight, boolean plainFont) {
		try {
			drawText(dancerTitle, fontHeight, (screenWidth - font.stringWidth(dancerTitle)) / 2, 37, plainFont);
			drawText(dancerNames[dancerIndex], fontHeight, (screenWidth - font.stringWidth(dancerNames[dancerIndex])) / 2, 60, false);
			if (DanceScene.dancerImages == null) {
				DanceScene.dancerImages = new Image[DanceScene.idleFrames[DanceScene.idleFrames.length - 2]];
				for (int i = 0; i < DanceScene.dancerImages.length; ++i) {
					String path = "/dancer/d" + dancerIndex + i + ".png";
					if (i != 3) {
						DanceScene.dancerImages[i] = AppMOS.loadImage(path);
					}
				}
			}
			// dancerFrame runs 0 to 29 and each ten frames share one image, so frame 12 uses image
			// 1; frame f's six ints start at spriteRects[6f], the first four passed as the last
			// arguments and the last two added to the x and y position.
			dancerView.drawSprite(graphics, DanceScene.dancerImages[dancerFrame / 10], DanceScene.offsetX + DanceScene.spriteRects[dancerFrame * 6 + 4] + 64, 155 + DanceScene.spriteRects[dancerFrame * 6 + 5], DanceScene.spriteRects[dancerFrame * 6 + 0], DanceScene.spriteRects[dancerFrame * 6 + 1], DanceScene.spriteRects[dancerFrame * 6 + 2], DanceScene.spriteRects[dancerFrame * 6 + 3]);
			++dancerFrame;
			if (dancerFrame > 29) {
				dancerFrame = 0;
			}
			graphics.drawImage(arrowLeftImage, 15, (screenHeight - arrowLeftImage.getHeight()) / 2 + 20, Graphics.LEFT | Graphics.TOP);
			graphics.drawImage(arrowRightImage, screenWidth - arrowRightImage.getWidth() - 15, (screenHeight - arrowRightImage.getHeight()) / 2 + 20, Graphics.LEFT | Graphics.TOP);
			// Left and right wrap among the three dancers (0 to 2); clearing dancerImages makes
			// the next paint load the new dancer's images.
			if (leftHeld) {
				if (dancerIndex > 0) {
					--dancerIndex;
					DanceScene.dancerImages = null;
				} else {
					dancerIndex = 2;
					DanceScene.dancerImages = null;
				}
				leftHeld = false;
			}
			if (rightHeld) {
				if (dancerIndex < 2) {
					++dancerIndex;
					DanceScene.dancerImages = null;
				} else {
					dancerIndex = 0;
					DanceScene.dancerImages = null;
				}
				rightHeld = false;
			}
			processKeys();
		} catch (Exception e) {
			AppMOS.showException(e, 12);
		}
	}

	/**
	 * Clears the last key, and during play the scene's pressed key. On help and about it drops the
	 * scroll flags for keys 2 and 8 or their negative codes and repaints once per release, guarded
	 * by listDirty, which paint resets when it draws the list. Other non-play screens just
	 * repaint.
	 */
	public void keyReleased(int keyCode) {
		try {
			lastKey = 0;
			if (state == 18) {
				DanceScene.pressedKey = 0;
			}
			if (state == 9 || state == 8) {
				if (keyCode == -59 || keyCode == KEY_NUM2) {
					up2Held = false;
				}
				if (keyCode == -60 || keyCode == KEY_NUM8) {
					down8Held = false;
				}
				if (!listDirty) {
					listDirty = true;
					requestRepaint();
				}
				return;
			}
			if (state != 18 && state != 9 && state != 8) {
				requestRepaint();
			}
		} catch (Exception e) {
			AppMOS.showException(e, 13);
		}
	}

	/**
	 * Records key state only. During a started dance codes -17 and -29 open the pause menu
	 * directly. Soft-key flags are set before the branch, so during loading right soft sets
	 * cancelLoad, ending the splash waits early, and in play handleGameKey sees it as a pause
	 * request. On menus keys 2, 8, 5, 4, 6 or their negative codes set held-flags for the next
	 * paint.
	 */
	public void keyPressed(int keyCode) {
		try {
			lastKey = keyCode;
			if ((keyCode == -17 || keyCode == -29) && state == 18 && started) {
				AppMOS.interrupted = true;
				state = 12;
				inTransition = true;
				if (AppMOS.useSound && !loading && musicEnabled) {
					SoundPlayer.rewind(AppMOS.currentPart - 1);
				}
				return;
			}
			if (keyCode == -1) {
				leftSoftHeld = true;
			}
			if (keyCode == -4 || keyCode == -12) {
				rightSoftHeld = true;
			}
			if (loading && rightSoftHeld) {
				cancelLoad = true;
				clearBackground = true;
			}
			if (state != 18) {
				requestRepaint();
				if (keyCode == -59 || keyCode == KEY_NUM2) {
					up2Held = true;
				}
				if (keyCode == -60 || keyCode == KEY_NUM8) {
					down8Held = true;
				}
				if (keyCode == -26 || keyCode == KEY_NUM5) {
					selectHeld = true;
				}
				if (keyCode == -61 || keyCode == KEY_NUM4) {
					leftHeld = true;
				}
				if (keyCode == -62 || keyCode == KEY_NUM6) {
					rightHeld = true;
				}
			} else {
				handleGameKey(keyCode);
			}
		} catch (Exception e) {
			AppMOS.showException(e, 14);
		}
	}

	/**
	 * Resets all seven held-flags; called whenever a press has been acted on so it cannot act
	 * twice.
	 */
	public static void clearKeys() {
		rightHeld = false;
		leftHeld = false;
		selectHeld = false;
		down8Held = false;
		up2Held = false;
		rightSoftHeld = false;
		leftSoftHeld = false;
	}

	/**
	 * Handles a key during play. Right soft opens the pause menu through enterState(12) and
	 * rewinds the tune. Otherwise the key counts as a hit attempt, digit keys and codes 1, 6 and 8
	 * become the scene's pressedKey, and the beat under the current frame is checked.
	 */
	private void handleGameKey(int keyCode) {
		int[] keys;
		if (rightSoftHeld) {
			clearKeys();
			enterState((byte)12);
			pendingSelect = 0;
			AppMOS.interrupted = true;
			inTransition = true;
			if (AppMOS.useSound) {
				requestRepaint();
			}
			if (AppMOS.useSound && musicEnabled) {
				SoundPlayer.rewind(AppMOS.currentPart - 1);
			}
			return;
		}
		DanceScene.keyHit = true;
		switch (keyCode) {
			case 1:
			case 6:
			case 8:
			case KEY_NUM0:
			case KEY_NUM1:
			case KEY_NUM2:
			case KEY_NUM3:
			case KEY_NUM4:
			case KEY_NUM5:
			case KEY_NUM6:
			case KEY_NUM7:
			case KEY_NUM8:
			case KEY_NUM9: {
				DanceScene.pressedKey = keyCode;
				break;
			}
			default:
				break;
		}
		// keypad keys 4, 6, 2 and 8 match the beat directions 1 to 4
		keys = new int[] { KEY_NUM4, KEY_NUM6, KEY_NUM2, KEY_NUM8 };
		// The beat map has one entry per 8 units of frameTime, offset by one, and a value 1 to 4
		// names the expected key through keys[]. A hit scores only while lastResult is -1, giving
		// frameTime mod 9. Example: frameTime 40 reads beatMap[6]; if that is 3 and key 2 was
		// pressed, lastResult becomes 4.
		if (DanceScene.beatMap[(int)((DanceScene.frameTime / 8) + 1)] > 0 && DanceScene.pressedKey == keys[DanceScene.beatMap[(int)((DanceScene.frameTime / 8) + 1)] - 1] && DanceScene.lastResult == -1) {
			DanceScene.lastResult = (byte)(DanceScene.frameTime % 9);
		} else {
			DanceScene.lastResult = 0;
		}
	}

	/**
	 * Copies the characters before the first NUL, looking at most 32, so a full 32-character
	 * buffer is copied whole. If the copy cannot be allocated it reports out-of-memory code 1 and
	 * returns null, and wrapText then skips that line.
	 */
	public char[] trimChars(char[] input) {
		int used = 0;
		char[] trimmed = null;
		while (used < 32 && input[used] != '\0') {
			++used;
		}
		try {
			trimmed = new char[used];
		} catch(OutOfMemoryError e) {
			AppMOS.showOutOfMemory(1);
			return null;
		}
		for (int i = 0; i < used; ++i) {
			trimmed[i] = input[i];
		}
		return trimmed;
	}

	/**
	 * Splits text at spaces into a null-terminated line array for drawList. Font.getSize returns
	 * the MIDP size constant, not pixels, so widths are estimates: each character adds getSize to
	 * the current line, and the look-ahead adds getSize - 3 per character. Holds up to 350 lines
	 * of at most 32 characters.
	 */
	public String[] wrapText(Font textFont, String text) {
		int count = 0;
		int used = 0;
		int lineWidth = 0;
		char[] wrap = null;
		String[] lines = null;
		char[] message = null;
		try {
			lines = new String[350];
			message = text.toCharArray();
			wrap = new char[32];
		} catch (OutOfMemoryError e) {
			AppMOS.showOutOfMemory(2);
			return null;
		}
		for (int m = 0; m < text.length(); ++m) {
			// estimated width of the text up to the end of the next word
			int width = 0;
			int space = 0;
			// The first space sets space and the second ends the scan, so the look-ahead covers
			// the space at m plus the following word.
			for (int j = m; j < text.length(); ++j) {
				boolean end = false;
				if (message[j] == ' ') {
					if (space == 1) {
						end = true;
					}
					space = 1;
				}
				if (end) {
					break;
				}
				width += textFont.getSize() - 3;
			}
			// Example with a small font (constant 8) and screenWidth 176: a space reached after 20
			// characters (lineWidth 160) wraps if the next word has three or more characters,
			// since 160 + 5 * 4 = 180 > 176.
			if (width + lineWidth > screenWidth && message[m] == ' ') {
				char[] trimmed = trimChars(wrap);
				if (trimmed != null) {
					lines[count++] = String.valueOf(trimmed);
				}
				lines[count] = null;
				for (int i = 0; i < 32; ++i) {
					wrap[i] = 0;
				}
				used = 0;
				lineWidth = 0;
				// Skipping the space starts the new line at the next word's first character.
				m++;
			}
			wrap[used] = message[m];
			lineWidth += textFont.getSize();
			++used;
		}
		// Flushes the last, partly filled line after the loop.
		char[] trimmed = trimChars(wrap);
		if (trimmed != null) {
			lines[count++] = String.valueOf(trimmed);
		}
		lines[count] = null;
		wrap = null;
		message = null;
		return lines;
	}

	/**
	 * Draws a window of a null-terminated line list from scrollOffset, each line centred, starting
	 * one line below y and leaving four line heights free at the bottom. Arrows show when lines
	 * exist above or below. Held up or down change scrollOffset after drawing, so the move shows
	 * on the next paint.
	 */
	public void drawList(Font textFont, boolean plainFont, int y, String[] list) {
		int itemH = textFont.getHeight();
		int col = 4 * itemH;
		graphics.setFont(textFont);
		if (scrollOffset > 0) {
			graphics.drawImage(arrowUpImage, (screenWidth - arrowUpImage.getWidth()) / 2, 31, Graphics.LEFT | Graphics.TOP);
		}
		// visible counts the rows that fit: with line height 12, y 31 and screenHeight 208 the
		// limit is 160 and ten rows fit.
		int pos = y + itemH;
		int total = pos;
		int visible = 0;
		do {
			total += itemH;
			++visible;
		} while (total <= screenHeight - col);
		for (int idx = scrollOffset; list[idx] != null; ++idx) {
			String line = list[idx];
			drawText(line, itemH, (screenWidth - textFont.stringWidth(line)) / 2, pos, plainFont);
			pos += itemH;
			if (pos > screenHeight - col) {
				break;
			}
		}
		if (list[scrollOffset + visible] != null) {
			graphics.drawImage(arrowDownImage, (screenWidth - arrowDownImage.getWidth()) / 2, screenHeight - 32, Graphics.LEFT | Graphics.TOP);
		}
		if (down8Held && list[scrollOffset + visible] != null) {
			++scrollOffset;
		}
		if (up2Held && scrollOffset > 0) {
			--scrollOffset;
		}
	}

	/**
	 * Copies the title and blank row, then listCount + 1 languages starting at headerSize +
	 * languageOffset, into pageLines; with listCount 3 and offset 2 the page shows languageMenu[4]
	 * to [7]. It never writes past pageLines[5], so the next entry stays null and ends the list
	 * for drawMenu.
	 */
	public void buildPage(String[] src) {
		int idx = 0;
		pageLines[idx++] = src[0];
		pageLines[idx++] = src[1];
		for (int i = headerSize + languageOffset; i < listCount + 3 + languageOffset; ++i) {
			pageLines[idx++] = src[i];
		}
	}

	public static void clearSelection(int index) {
	}

	/**
	 * Leaves menu mode for play (state 18), restarts the current tune's player when sound and
	 * music are on, and clears the flags so the press that chose Continue does not reach the game.
	 */
	public void resumeDance() {
		try {
			AppMOS.interrupted = false;
			inTransition = false;
			state = 18;
			if (AppMOS.useSound && musicEnabled) {
				SoundPlayer.play(AppMOS.currentPart - 1, -2);
			}
			clearKeys();
		} catch (Exception e) {
			AppMOS.showException(e, 15);
		}
	}
	
	/**
	 * Sets the name later used by openStore(null), readRecord and writeRecord.
	 */
	private static void setStoreName(String name) {
		currentStoreName = new String(name);
	}
	
	/**
	 * Opens the store with creation enabled and closes it again, which only makes sure it exists;
	 * null uses the current name. Record store failures surface as RuntimeException.
	 */
	private static void openStore(String name) {
		try {
			String storeName;
			if (name != null) {
				storeName = new String(name);
			} else {
				storeName = currentStoreName;
			}
			recordStore = RecordStore.openRecordStore(storeName, true);
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
			throw new RuntimeException(e.getMessage());
		}
	}
	
	/**
	 * Returns record id, or null when the store holds no records; the store is opened and closed
	 * around every call.
	 */
	private static byte[] readRecord(int id) {
		byte[] retVal = null;
		try {
			recordStore = RecordStore.openRecordStore(currentStoreName, true);
			if (recordStore.getNumRecords() != 0) {
				retVal = recordStore.getRecord(id);
			}
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
			throw new RuntimeException(e.getMessage());
		}
		return retVal;
	}
	
	/**
	 * Adds the data as a new record when the store holds fewer than id records and returns its id;
	 * otherwise overwrites record id and returns -1. For id 1 the first save adds and later saves
	 * overwrite.
	 */
	private static int writeRecord(byte[] data, int id) {
		int retVal = -1;
		try {
			recordStore = RecordStore.openRecordStore(currentStoreName, true);
			if (recordStore.getNumRecords() < id) {
				retVal = recordStore.addRecord(data, 0, data.length);
			} else {
				recordStore.setRecord(id, data, 0, data.length);
			}
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
			throw new RuntimeException(e.getMessage());
		}
		return retVal;
	}
	
	/**
	 * Maps the device language property to that language's position in languageMenu, English 0 to
	 * Portuguese 8. A missing property makes equals throw, which, like an unknown code, gives -1.
	 */
	private static byte languageIndex() {
		try {
			languageCode = System.getProperty("com.siemens.mp.language");
			if (languageCode.equals("en")) {
				return 0;
			} else if (languageCode.equals("de")) {
				return 1;
			} else if (languageCode.equals("fr")) {
				return 2;
			} else if (languageCode.equals("it")) {
				return 3;
			} else if (languageCode.equals("el")) {
				return 4;
			} else if (languageCode.equals("he")) {
				return 5;
			} else if (languageCode.equals("hu")) {
				return 6;
			} else if (languageCode.equals("pl")) {
				return 7;
			} else if (languageCode.equals("pt")) {
				return 8;
			}
			return -1;
		} catch (Exception e) {
			return -1;
		}
	}
	
	// Record layout: 32 menu selections, skill, sound, dancer, unlocked tunes,
	// name length, name, 4 score bytes; every byte is XOR-scrambled.
	public static void saveProgress(int part) {
		// Falls back to developerName so a save before any name entry still stores a name.
		if (playerName == null) {
			playerName = developerName;
		}
		byte[] playerNameSaveData, saveBuffer;
		char[] characters;
		try {
			characters = playerName.toCharArray();
			// The name occupies a fixed nameLength slot of eight bytes, each character keeping
			// only its low byte.
			playerNameSaveData = new byte[nameLength];
			saveBuffer = new byte[37 + nameLength + 1 + 4];
		} catch (OutOfMemoryError e) {
			AppMOS.showOutOfMemory(777);
			return;
		}
		try {
			for (int c = 0; c < characters.length; ++c) {
				if (characters[c] == 0) {
					characters[c] = ' ';
				}
				playerNameSaveData[c] = (byte)characters[c];
			}
			// The main menu, exit prompt, pause, quit prompt and options have their highlight
			// reset so they reopen on the first row.
			menuSelections[2] = menuSelections[3] = menuSelections[12] = menuSelections[13] = menuSelections[6] = 0;
			int idx = 0;
			for (int i = 0; i < menuSelections.length ; ++i) {
				saveBuffer[idx++] = menuSelections[i];
			}
			saveBuffer[idx++] = skillLevel;
			saveBuffer[idx++] = soundOn;
			saveBuffer[idx++] = dancerIndex;
			saveBuffer[idx++] = unlockedTunes;
			saveBuffer[idx++] = nameLength;
			int j = 0;
			for (int k = idx; k < idx + nameLength; ++k) {
				saveBuffer[k] = playerNameSaveData[j++];
			}
			idx += nameLength;
			// The score is written big-endian from its low 32 bits: 0x01020304 becomes the bytes
			// 01 02 03 04.
			saveBuffer[idx++] = (byte)((totalScore & 0xff000000L) >> 24);
			saveBuffer[idx++] = (byte)((totalScore & 0x00ff0000L) >> 16);
			saveBuffer[idx++] = (byte)((totalScore & 0x0000ff00L) >> 8);
			saveBuffer[idx++] = (byte)(totalScore & 0x000000ffL);
			// loadProgress applies the same four XORs; XOR is its own inverse, so repeating them
			// restores the bytes.
			for (int i = 0; i < saveBuffer.length; ++i) {
				saveBuffer[i] ^= 45;
				saveBuffer[i] ^= 15;
				saveBuffer[i] ^= 55;
				saveBuffer[i] ^= 99;
			}
		} catch(Exception e) {}
		// The store is opened once by name to ensure it exists, then record 1 is written.
		setStoreName(storeName);
		openStore(null);
		writeRecord(saveBuffer,1);
	}

	/**
	 * Restores settings from record 1 in the saveProgress layout after undoing the XOR. An empty
	 * store or any read failure writes a fresh record from the current values. Afterwards a
	 * recognised device language preselects the language menu.
	 */
	public static void loadProgress() {
		byte[] recordData = null;
		setStoreName(storeName);
		try {
			recordData = readRecord(1);
			if (recordData != null) {
				for (int i = 0; i < recordData.length; ++i) {
					recordData[i] ^= 45;
					recordData[i] ^= 15;
					recordData[i] ^= 55;
					recordData[i] ^= 99;
				}
				int idx = 0;
				for (int i = 0; i < menuSelections.length; ++i) {
					menuSelections[i] = recordData[idx++];
				}
				skillLevel = recordData[idx++];
				soundOn = recordData[idx++];
				dancerIndex = recordData[idx++];
				unlockedTunes = recordData[idx++];
				byte nameLenB = recordData[idx++];
				// Caps the stored length so a damaged value cannot make the name longer than eight
				// characters.
				if (nameLenB > nameLength) {
					nameLenB = nameLength;
				}
				try {
					char[] nameChars = new char[nameLenB];
					int j = 0;
					for (int k = idx; k < idx + nameLenB; ++k) {
						// Zero bytes become spaces, matching how saveProgress writes NUL
						// characters.
						if (recordData[k] == 0) {
							recordData[k] = 32;
						}
						nameChars[j++] = (char)recordData[k];
					}
					playerName = String.valueOf(nameChars);
					nameChars = null;
				} catch(OutOfMemoryError e) {
					AppMOS.showOutOfMemory(778);
					return;
				}
				idx += nameLenB;
				// The four score bytes are joined big-endian; the first is widened to long before
				// its shift.
				totalScore = ((long)(recordData[idx++] & 0xff) << 24) | ((recordData[idx++] & 0xff) << 16) | ((recordData[idx++] & 0xff) << 8) | (recordData[idx++] & 0xff);
			} else {
				saveProgress(1);
			}
		} catch (Exception e) {
			saveProgress(2);
		}
		byte langIndex = languageIndex();
		try {
			// Example: language 1 sets only menuSelections[1] = 1; language 7 sets the absolute
			// index to 7, scrolls the page to offset 4 and highlights row 3, the last on the page,
			// so language 7 is visible.
			if (langIndex >= 0) {
				if (langIndex > 1) {
					menuSelections[0] = langIndex;
				}
				if (langIndex < 3) {
					menuSelections[1] = langIndex;
				} else {
					languageOffset = (byte)(langIndex - 3);
					menuSelections[1] = 3;
				}
			} else {
				menuSelections[1] = menuSelections[0] = 0;
			}
			// Same highlight reset as in saveProgress, so these screens open on their first row
			// after a load.
			menuSelections[2] = menuSelections[3] = menuSelections[12] = menuSelections[13] = menuSelections[6] = 0;
		} catch (Exception e) {}
	}
}
