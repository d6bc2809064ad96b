/*
 * Runs a rhythm dance game as a MIDlet. startApp builds the scene, canvas and sound player once
 * and starts a worker thread. The thread's run loop waits for the menu to start a game, loads
 * dancer images and the tune, then repeatedly updates the scene and paces frames. At each round
 * end it adds the round's hits and points into static running totals, compares them with a
 * cumulative target, shows timed messages through timedWait and fills a results menu. Coordination
 * goes through shared static flags (interrupted, paused, busy, gameOver) and DanceCanvas.state,
 * and state 3 releases the waits in timedWait and waitWhileBlocked.
 */
package MILATRO;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppMOS extends MIDlet implements Runnable {

	/**
	 * Set by the first startApp call; later calls leave it unchanged.
	 */
	static AppMOS instance;
	private static Thread thread;

	SoundPlayer soundPlayer;
	/**
	 * Set by destroyApp; the run loop tests it only before starting another game.
	 */
	static boolean stopped = false;
	static boolean initialized = false;
	static boolean useSound = false;
	/**
	 * Passed to restartLevel as keepTune; once true, later restarts skip clearing resources and
	 * reloading the tune.
	 */
	static boolean restart;
	static boolean loaded;
	static boolean paintSuspended;
	static DanceCanvas gameCanvas;
	static String label = null;

	public static Display display;
	public static DanceScene game;

	public static int level;

	public boolean started = false;
	public static boolean gameOver = false;
	/**
	 * While true, the run loop does not call game.update; markReady sets it and resetGame clears
	 * it.
	 */
	public static boolean busy;
	public static int tickCount;
	public static boolean interrupted;

	private static long freeMem;
	private static long totalMem;

	
	/**
	 * Per-round points, filled by computeScores and zeroed after they are added into the static
	 * totals.
	 */
	public int totalScore;
	
	public static int sentinel = -100;
	public int threshold;
	int greatPoints;
	int goodPoints;
	int normalPoints;

		
	public static boolean ready;

	/**
	 * Table filled by loadResources; takeResource hands out each entry's bytes once.
	 */
	public static ResourceEntry[] entries;

	public static int currentPart = 0;
	
	static String [] names = null;
	/**
	 * Decremented each time a round fails in game mode 1; reaching zero ends the run with final
	 * results.
	 */
	public static byte lives;
	public static byte deathCount;
	public static byte startLives = 3;

	
	/**
	 * Running totals across the rounds of one game, zeroed at the start of each game in run.
	 */
	static int greatScore;
	static int goodScore;
	static int normalScore;
	static int bonus;
	static int greatHits;
	static int goodHits;
	static int normalHits;
	static int missHits;
	static int scoreSum;
	static int thresholdSum;
	static boolean levelFailed;
	static boolean notesGained;
	static boolean spare;
	

	
	
	public AppMOS() {
	}

	/**
	 * Points are 1000 per great, 500 per good and 200 per normal hit. The target is every judged
	 * note, misses included, times 200 plus 50 per level. Example: 2 great, 1 good, 1 normal and 1
	 * miss at level 2 give 2700 points against a target of 5 * 300 = 1500.
	 */
	public void computeScores() {
		int notes = game.greatCount + game.missCount + game.goodCount
				+ game.normalCount;
		greatPoints = game.greatCount * 1000;
		goodPoints = game.goodCount * 500;
		normalPoints = game.normalCount * 200;
		totalScore = greatPoints + goodPoints + normalPoints;
		threshold = notes * (200 + (level * 50));
	}
	

	/**
	 * markReady clears the canvas pause flag, and resetGame then sets busy back to false, so after
	 * both calls the scene is zeroed and free to update. The tune is reloaded only when keepTune
	 * is false. The part argument is not read; currentPart chooses the tune.
	 */
	public void restartLevel(int part, boolean keepTune) {

		markReady();
		resetGame();

		if (keepTune == false) {
			clearResources();
			gameCanvas.loadTune(currentPart);

		}

		playRound();

	}

	
	/**
	 * Zeroes the per-round hit counts, combo and notes and restarts the frame counter at 2,
	 * without touching lives or the static totals.
	 */
	public void resetGame() {
		busy = false;
		interrupted = false;
		ready = true;
		DanceScene.totalTicks = 2;
		DanceScene.frameTime = 2;
		game.combo = 0;
		game.activeNotes = 0;
		DanceScene.resetFlags();
		DanceScene.lastResult = -1;
		game.missCount = game.normalCount = game.greatCount = game.goodCount = 0;
		DanceScene.gameState = -1;
		game.animating = 0;
	}

	/**
	 * Returns null when the table is absent, its first slot is empty, or no name matches exactly.
	 * A match hands over the bytes and nulls the entry's reference, so a second request for the
	 * same name gets null.
	 */
	public static byte[] takeResource(String fileName) {
		if(entries == null || entries[0] == null) return null;
		byte[] data = null;
		for (int i = 0; i < entries.length; ++i) {
			if (fileName.compareTo(entries[i].fileName) == 0) {
				data = entries[i].data;
				entries[i].data = null;
				break;
			}
		}
		return data;
	}

	public static void markReady() {
		busy = true;
		interrupted = false;
		DanceCanvas.paused = false;
		ready = true;

	}


	/**
	 * Tries a file in the application jar first; if that throws, falls back to the loaded resource
	 * table. For a name found in neither, takeResource returns null, the array access throws, and
	 * this returns null.
	 */
	public static Image loadImage(String fileName) {
		Image img = null;
		try {
			img = Image.createImage(fileName);
		} catch (Exception e) {
			// not a loose file: the loaded resource entries are tried below
		}
		if (img == null) {
			try {
				byte[] tmp = takeResource(fileName);
				img = Image.createImage(tmp, 0, tmp.length);
			} catch (Exception e) {
				return null;
			}
		}

		if (img == null)
			System.gc();
		return img;
	}

	public static void sleepMs(int delay) {
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
		}
	}


	/**
	 * Drops the beat and frame maps and the resource table so a new tune can be loaded.
	 */
	public void clearResources() {
		DanceScene.beatMap = null;
		DanceScene.frameMap = null;
		entries = null;
	}

	/**
	 * Reads a packed file: a signed byte count, then for each entry ten UTF-16 chars of name and a
	 * four-byte length, then all data blocks in the same order. Any read error, or a count byte
	 * above 127, which reads as negative, makes it return false.
	 */
	public boolean loadResources(String resourceName) {
		try {
			DataInputStream dis = new DataInputStream(getClass()
					.getResourceAsStream(resourceName));
			entries = new ResourceEntry[dis.readByte()];

			// each name is stored as 10 chars, padded with '\0'
			char fileNameBuf[] = new char[10];
			for (int i = 0; i < entries.length; ++i) {
				boolean nameEnded = false;
				int fileNameLen = 0;
				// Name length counts chars up to the first '\0', but all ten are read to keep the
				// stream aligned. Example: "bg.png" plus four '\0' gives "/bg.png".
				for (int j = 0; j < 10; ++j) {
					fileNameBuf[j] = dis.readChar();
					if (nameEnded == false && fileNameBuf[j] != '\0')
						++fileNameLen;
					else
						nameEnded = true;
				}
				entries[i] = new ResourceEntry(this);
				entries[i].fileName = "/"
						+ new String(fileNameBuf, 0, fileNameLen);
				entries[i].length = dis.readInt();
				// Buffers are allocated here because every header comes before any data.
				entries[i].data = new byte[entries[i].length];
			}

			for (int i = 0; i < entries.length; ++i) {
				// Zero-length entries keep an empty array and read nothing.
				if (entries[i].length > 0)
					dis.readFully(entries[i].data, 0, entries[i].length);
			}
			dis.close();
			dis = null;
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	public boolean loadImages() {
		// Array size is the second-to-last value of idleFrames.
		DanceScene.dancerImages = new Image[DanceScene.idleFrames[DanceScene.idleFrames.length - 2]];

		for (int i = 0; i < DanceScene.dancerImages.length; i++) {
			// Both indexes are appended as text, so dancer 2, frame 5 gives "/dancer/d25.png".
			String fileName = "/dancer/d" + DanceCanvas.dancerIndex + i
					+ ".png";

			// Frame 3 is never loaded and stays null.
			if(i != 3) {
				DanceScene.dancerImages[i] = loadImage(fileName);
				// Stops at the first missing frame; frames after it stay unloaded.
				if (DanceScene.dancerImages[i] == null)
					return false;
			}

		}

		notesGained = false;
		levelFailed = false;
		deathCount = 0;
		// Releases the resource table, so takeResource returns null until resources are loaded
		// again.
		entries = null;

		return true;
	}

	public static void log(String message) {
		System.out.println(message);
	}

	/**
	 * Always refreshes the free and total memory fields, shifted right by ten to give KiB (2097152
	 * bytes becomes 2048). Mode 0 or a null Graphics stops there. Mode 1 draws the free figure and
	 * mode 2 the total in a small box at the top left.
	 */
	static void drawMemory(int mode, Graphics g) {
		String str = null;

		freeMem = Runtime.getRuntime().freeMemory();
		totalMem = Runtime.getRuntime().totalMemory();

		freeMem >>= 10;
		totalMem >>= 10;

		if (mode == 0 || g == null)
			return;

		if (mode == 1)
			str = "" + freeMem;
		if (mode == 2)
			str = "" + totalMem;

		g.setColor(0xaabbcc);
		g.fillRect(0, 0, 20, 18);
		g.setColor(0x676767);
		g.drawString(str, 0, 0, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Shows an out-of-memory notice.
	 * @param part
	 */
	static void showOutOfMemory(int part) {
		Graphics g = null;

		String newLine = "\n";
		String platformName = System.getProperty("microedition.platform");

		// The null Graphics makes drawMemory only sample memory for the A and T lines below.
		drawMemory(0, g);
		Form f = new Form("Info!");

		f.append(platformName + newLine);
		f.append("Part: " + part + newLine);
		f.append("Out of memory" + newLine);
		f.append("A: " + freeMem + newLine);
		f.append("T: " + totalMem + newLine);
		f.append("Please restart" + newLine);
		f.append("your app and device." + newLine);
		AppMOS.display.setCurrent(f);
		// Holds the calling thread on the notice for fifty seconds.
		sleepMs(50000);
	}

	
	static void showInternalError(int part) {
		String newLine = "\n";
		String platformName = System.getProperty("microedition.platform");

		Form f = new Form("Info!");
		f.append(platformName + newLine);
		f.append("Part: " + part + newLine);
		f.append("Internal Game error" + newLine);
		f.append("Please restart" + newLine);
		f.append("your app and device." + newLine);
		AppMOS.display.setCurrent(f);
		sleepMs(50000);
	}

	
	/**
	 * The memory figures shown are those from the last drawMemory call, not a fresh sample.
	 */
	public static void showException(Exception exception, int part) {
		String newLine = "\n";
		String platformName = System.getProperty("microedition.platform");

		log("***** Stack Trace *****");
		exception.printStackTrace();
		log("***********************");
		Form f = new Form("Error!");
		f.append("Exeption:" + newLine);
		f.append("\"" + exception.toString() + "\"" + newLine);
		f.append("Thrown from:" + newLine);
		f.append("\"" + exception.getClass() + "\"" + newLine);
		f.append("Reason:" + newLine);
		f.append("\"" + exception.getMessage() + "\"" + newLine);
		f.append("MIDlet Info:" + newLine);
		f.append(DanceCanvas.versionNumber + newLine);
		f.append("Part: " + part + newLine);
		f.append("Memory info:" + newLine);
		f.append("A: " + freeMem + newLine);
		f.append("T: " + totalMem + newLine);
		f.append("V: " + platformName + newLine);
		AppMOS.display.setCurrent(f);
		sleepMs(50000);
	}


	/**
	 * The first call creates the worker thread and initialises, starting the thread only if
	 * initGame succeeds. Later calls, on resume from pause, only clear the interrupt and pause
	 * flags.
	 */
	public void startApp() {
		if (instance == null) {
			instance = this;
		}

		if (!started) {
			thread = new Thread(this);
			if (!initGame()) {
				showInternalError(3456);
				shutdown();
				return;
			} else {
				thread.start();
				started = true;
			}
		} else {
			interrupted = false;
			DanceCanvas.paused = false;
		}
	}


	/**
	 * Clears interrupted and paused so loops held by them can move on; the run loop ends when it
	 * next tests stopped.
	 */
	public void destroyApp(boolean unconditional) {
		stopped = true;
		interrupted = false;
		DanceCanvas.paused = false;
	}

	/**
	 * Shows message textId and waits until play is unblocked. It then busy-waits for timeToPresent
	 * plus 20 ms unless the canvas enters state 3, waits again, and clears the message and pressed
	 * key. loadNext only adds one more clear and repaint.
	 */
	public void timedWait(int timeToPresent, int textId, boolean loadNext) {
		game.messageId = textId;

		repaintCanvas();
		waitWhileBlocked();
		
		long timeNow = System.currentTimeMillis();
		timeToPresent += 20;

		while (System.currentTimeMillis() - timeNow <= timeToPresent
				&& DanceCanvas.state != 3)
			;
		waitWhileBlocked();

		DanceScene.pressedKey = 0;
		game.messageId = 0;
		repaintCanvas();

		if (loadNext) {
			game.messageId = 0;
			repaintCanvas();
		}

	}

	/**
	 * Polls every 500 ms while play is interrupted or paused, or the canvas is in any state but
	 * 18; state 3 ends the wait.
	 */
	private void waitWhileBlocked() {
		while (((interrupted || DanceCanvas.paused) || DanceCanvas.state != 18)
				&& DanceCanvas.state != 3)
			sleepMs(500);
	}

	
	/**
	 * Blinks message 1 in 500 ms steps and starts the music for currentPart; tracks are indexed
	 * from zero, so part 1 uses track 0. In canvas state 12 the music is only prepared, not
	 * played. It then shows message 2 for 1100 ms before clearing, and always returns 0.
	 */
	public int playRound() {
		waitWhileBlocked();
		timedWait(500, 1, false);
		timedWait(500, 0, false);
		timedWait(500, 1, false);
		if (useSound == true && DanceCanvas.musicEnabled) {
			if (DanceCanvas.state != 3) {
				SoundPlayer.prepare(currentPart - 1);
				if (DanceCanvas.state != 12) {
					SoundPlayer.play(currentPart - 1, -2);
				}
			}
			waitWhileBlocked();
		}

		timedWait(500, 0, false);
		timedWait(1100, 2, false);
		timedWait(5, 0, true);

		return 0;
	}

	/**
	 * Resets level and tune unlocks, then builds the sound player, scene and canvas and links
	 * them. With less than 5000 bytes free it shows the out-of-memory notice and returns false.
	 */
	private boolean initGame() {
		try {

			display = Display.getDisplay(this);

			level = 0;
			DanceCanvas.skillLevel = 0;
			DanceCanvas.unlockedTunes = 1;
			DanceCanvas.started = false;
			try {
				DanceCanvas.versionNumber = this
						.getAppProperty("MIDlet-Version");
			} catch (NullPointerException npe) {
				DanceCanvas.versionNumber = "none";
			}

			if (Runtime.getRuntime().freeMemory() < 5000) {
				showOutOfMemory(555);
				return false;
			}

			soundPlayer = new SoundPlayer();
			game = new DanceScene(this);
			gameCanvas = new DanceCanvas(display);
			gameCanvas.midlet = this;
			gameCanvas.dancerView = game;

			if (soundPlayer == null || game == null || gameCanvas == null) {
				shutdown();
				return false;
			}

			if (DanceCanvas.musicEnabled) {

				SoundPlayer.getSupportedTypes();
				soundPlayer.enable();

				String songs[] = {"/mossongs/1.amr", 
						"/mossongs/2.amr", 
						"/mossongs/3.amr",
						"/mossongs/4.amr",
						"/mossongs/5.amr",
						"//"};
				int types[] = { 2,
						2,
						2,
						2,
						2,
				};

				soundPlayer.setSources(songs, types);
			}

			gameOver = false;

			// Only the first initialisation puts the canvas in state 3 and makes it the current
			// display.
			if (!initialized) {
				initialized = true;
				gameCanvas.enterState((byte) 3);
				DanceCanvas.inTransition = true;
				display.setCurrent(gameCanvas);
				interrupted = false;
				DanceCanvas.paused = false;

			}

			System.gc();

		} catch (Exception e) {
			
		}

		return true;
	}



	/**
	 * Drops references to the main objects before telling the platform the MIDlet is finished.
	 */
	private void shutdown() {
		soundPlayer = null;
		game = null;
		gameCanvas = null;
		thread = null;
		System.gc();
		destroyApp(true);
		this.notifyDestroyed();
	}

	// Paused
	protected void pauseApp() {
		if (gameCanvas != null) {
			gameCanvas.hideNotify();
		}
	}

	/**
	 * One idle step. State 16 repaints about once a millisecond, states 8 and 9 repaint every 25
	 * ms while either held flag is set, and other states just sleep 1 ms.
	 */
	private void idleTick() {
		try {
			byte currentState = DanceCanvas.state;

			if (currentState == 16) {
				Thread.yield();
				repaintCanvas();
				sleepMs(1);

			} else if (currentState == 8 || currentState == 9) {

				while (DanceCanvas.down8Held || DanceCanvas.up2Held) {
					repaintCanvas();
					for (int i = 0; i < 25; ++i)
						sleepMs(1);
				}
			} else {

				sleepMs(1);
			}
		} catch (Exception ex) {
		}
	}

	
	/**
	 * Skipped while paused; any exception, such as one from a null canvas after shutdown, is
	 * ignored.
	 */
	private void repaintCanvas() {
		try {
			if (DanceCanvas.paused == false)
				gameCanvas.repaint();
		} catch (Exception e) {
		}
	}


	/**
	 * The outer loop idles until subState leaves 0. subState 1 shuts down, and any other value
	 * starts a game. Each unblocked pass of the inner loop updates the scene and paces even
	 * frames. At round end it tallies, shows results, then replays, continues or ends.
	 */
	public void run() {
		try {

			while (!stopped) {

				while (DanceCanvas.subState == 0)
					idleTick();

				// soundOn value 1 turns sound off; any other value turns it on.
				if (DanceCanvas.soundOn == 1)
					useSound = false;
				else
					useSound = true;

				if (DanceCanvas.subState == 1) {
					shutdown();
					return;
				}

				gameOver = false;

				thresholdSum = scoreSum = missHits = normalHits = 0;
				goodHits = greatHits = bonus = normalScore = 0;
				goodScore = greatScore = 0;

				levelFailed = false;
				game.finished = false;

				loadImages();

				restartLevel(currentPart, restart);
				// State 3 here means the canvas left during the intro, so the game loop is
				// skipped.
				if (DanceCanvas.state == 3) {
					gameOver = true;
					continue;
				}

				// In game mode 1, later restarts keep the loaded tune.
				if (DanceCanvas.gameMode == 1) {
					restart = true;
				}

				while (gameOver == false) {

					if (interrupted || DanceCanvas.paused) {
						if (DanceCanvas.state == 3)
							gameOver = true;
						idleTick();
					} else if (busy == false && !interrupted
							&& !DanceCanvas.paused) {
						Thread.yield();
						game.update();
						if (!interrupted) {
							// In game mode 1 the frame counter wraps back to 48 once it comes
							// within 48 of the end; with a 100-entry map it jumps from 152 to 48.
							if (DanceCanvas.gameMode == 1
									&& DanceScene.frameTime >= DanceScene.frameMap.length * 2 - 48) {
								DanceScene.frameTime = 48;
							}
							// Each even frame is held at least 80 ms by busy-waiting, which sets
							// the game speed.
							if (DanceScene.frameTime % 2 == 0) {
								long fetchTime = System
										.currentTimeMillis();
								while (fetchTime + 80L > System
										.currentTimeMillis())
									;
							}
						}

						boolean notesRanOut = false;
						// In game mode 1, once notesGained is set, fewer than two visible notes
						// ends the round early.
						if (notesGained) {
							if (DanceCanvas.gameMode == 1) {
								if (game.visibleNotes < 2)
									notesRanOut = true;
							}
						}

						if (notesRanOut
								|| DanceScene.frameTime == DanceScene.frameMap.length
										* 2) {
							if (interrupted || DanceCanvas.paused)
								continue;

							// Steps back to an even frame below the end: 200 becomes 198, an even
							// 56 becomes 54, an odd 57 becomes 56.
							DanceScene.frameTime -= 1;
							DanceScene.frameTime -= DanceScene.frameTime % 2;

							if (useSound == true && DanceCanvas.musicEnabled) {

								SoundPlayer.rewind(currentPart - 1);
							}

							if (notesRanOut == false) {
								if (gameOver)
									continue;
								sleepMs(1500);
								if (gameOver)
									continue;
								timedWait(1500, 3, false);
								if (gameOver)
									continue;
							} else {
								if (gameOver)
									continue;
								sleepMs(300);
								if (gameOver)
									continue;
							}

							// busy stays set from here until a later resetGame, holding off
							// game.update.
							markReady();
							computeScores();

							greatScore = greatScore + greatPoints;
							goodScore = goodScore + goodPoints;

							normalScore = normalScore + normalPoints;
							greatHits = greatHits + game.greatCount;
							goodHits = goodHits + game.goodCount;
							normalHits = normalHits + game.normalCount;
							missHits = missHits + game.missCount;
							scoreSum = scoreSum + totalScore;
							thresholdSum = thresholdSum + threshold;

							int outcome = 0;
							// Failure compares cumulative target with cumulative points, so a
							// strong earlier round can carry a weaker one; a tie counts as
							// failure.
							if (thresholdSum >= scoreSum || notesRanOut) {
								outcome = 3;
								if (DanceCanvas.gameMode == 1)
									levelFailed = true;
							}

							game.greatCount = 0;
							game.goodCount = 0;
							game.normalCount = 0;
							game.missCount = 0;
							totalScore = 0;
							threshold = 0;

							try {
								if (notesRanOut == false) {
									if (gameOver)
										continue;
									// Message 4 follows a pass, 7 a fail.
									timedWait(2000, 4 + (outcome <= 1 ? 0 : 3),
											false);
									if (gameOver)
										continue;
									timedWait(5, 0, true);
									if (gameOver)
										continue;
								}
								DanceScene.pressedKey = 0;
								// On a pass, the round is replayed from frame 2 with music, one
								// frame per 60 ms. The replay stops when key 8 is pressed, a key
								// hit is flagged, or the map ends.
								if (outcome == 0) {

									DanceScene.frameTime = 2;
									DanceScene.gameState = 1;

									if (useSound == true && DanceCanvas.musicEnabled) {
										SoundPlayer.play(currentPart - 1, -2);
									}

									game.animating = 0;
									DanceScene.frameTime = 2;
									for (; DanceScene.pressedKey != 8
											&& DanceScene.frameTime < DanceScene.frameMap.length
													* 2; DanceScene.frameTime += 1) {

										DanceScene.keyHit = false;

										if (!interrupted && !DanceCanvas.inTransition
												&& !DanceCanvas.paused)
											repaintCanvas();

										long frameStart = System
												.currentTimeMillis();
										while (frameStart + 60L > System
												.currentTimeMillis())
											;

										if (DanceScene.keyHit)
											break;
									}

									if (gameOver)
										continue;

									try {
										DanceScene.keyHit = false;
										if (useSound == true && DanceCanvas.musicEnabled) {
											SoundPlayer.rewind(currentPart - 1);

											SoundPlayer.close(currentPart - 1);
										}
									} catch (Exception e) {
									}
								}

							} catch (Exception _ex) {
							}

							// rows are written from headerSize on; headerSize itself is left unchanged
							byte row = DanceCanvas.headerSize;
							DanceCanvas.resultsMenu[row++] = DanceCanvas.greatLabel
									+ greatHits + " " + greatScore;
							DanceCanvas.resultsMenu[row++] = DanceCanvas.goodLabel
									+ goodHits + " " + goodScore;
							DanceCanvas.resultsMenu[row++] = DanceCanvas.normalLabel
									+ normalHits + " " + normalScore;
							DanceCanvas.resultsMenu[row++] = DanceCanvas.missLabel
									+ missHits;
							DanceCanvas.resultsMenu[row++] = DanceCanvas.totalLabel
									+ scoreSum;
							DanceCanvas.resultsMenu[row] = null;

							// Game mode 2 adds the target line and may unlock a tune, then shows
							// results state 15 and waits until exitFlag is cleared.
							if (DanceCanvas.gameMode == 2) {

								DanceCanvas.resultsMenu[row] = DanceCanvas.targetLabel
										+ thresholdSum;

								if (thresholdSum <= scoreSum) {
									// Unlocks the next tune only when the chosen tune is the
									// newest unlocked one, capped at four, and moves the selection
									// to it. Example: 2 unlocked with selection 1 gives 3 unlocked
									// and selection 2; with 4 unlocked nothing changes.
									if (DanceCanvas.menuSelections[7] + 1 >= DanceCanvas.unlockedTunes) {
										++DanceCanvas.unlockedTunes;
										if (DanceCanvas.unlockedTunes > 4) {
											DanceCanvas.unlockedTunes = 4;
											// has maxed out
										} else {
											DanceCanvas.menuSelections[7] = (byte) (DanceCanvas.unlockedTunes - 1);
										}
									}
								}

								gameCanvas
										.enterState((byte) 15);
								DanceCanvas.exitFlag = true;
								DanceCanvas.inTransition = true;
								repaintCanvas();

								while (DanceCanvas.exitFlag)
									sleepMs(10);
								repaintCanvas();

								continue;
							}

							// A failed round costs a life. At zero lives the running totals are
							// copied into the per-round fields and DanceCanvas.totalScore for the
							// final results; otherwise message 9 is shown and play goes on.
							if (levelFailed) {
								markReady();
								resetGame();

								notesGained = false;
								levelFailed = false;

								--lives;
								++deathCount;

								if (lives == 0) {
									if (gameOver)
										continue;
									timedWait(2000, 10, false);
									if (gameOver)
										continue;
									timedWait(5, 0, true);
									if (gameOver)
										continue;

									greatPoints = greatScore;
									goodPoints = goodScore;
									normalPoints = normalScore;
									game.greatCount = greatHits;
									game.goodCount = goodHits;
									game.normalCount = normalHits;
									game.missCount = missHits;
									totalScore = scoreSum;
									threshold = thresholdSum;

									DanceCanvas.totalScore = totalScore;

									gameCanvas
											.enterState((byte) 15);
									DanceCanvas.exitFlag = true;
									DanceCanvas.inTransition = true;
									if (gameOver)
										continue;
									repaintCanvas();

									while (DanceCanvas.exitFlag)
										sleepMs(10);
									repaintCanvas();

									continue;
								} else {
									if (gameOver)
										continue;
									timedWait(2000, 9, false);
									if (gameOver)
										continue;
									timedWait(5, 0, true);
									if (gameOver)
										continue;
								}

							}

							// Only with music on is the level restarted here, with the tune closed
							// before restartLevel and played again after it.
							if (useSound == true && DanceCanvas.musicEnabled) {

								SoundPlayer.close(currentPart - 1);
								restartLevel(currentPart, restart);
								SoundPlayer.play(currentPart - 1, -2);

							}

						} else if (DanceScene.frameTime % 2 == 0
								&& interrupted == false)
							repaintCanvas();

					}
				}
			}
			shutdown();
			return;
		} catch (Exception ex) {
		}
	}
}
