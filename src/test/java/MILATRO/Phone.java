package MILATRO;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless runner and presses the phone keys that the code reads. */
final class Phone {
	static final int LEFT_SOFT = -1, RIGHT_SOFT = -4, UP = 50, DOWN = 56, SELECT = 53, LEFT = 52, RIGHT = 54;
	static final int[] DIRECTION_KEYS = { LEFT, RIGHT, UP, DOWN };

	private Phone() {
	}

	/** Starts the game on a phone whose record stores lie in phone.home, else in a new folder; skipSplash presses the right soft key while it loads, as a player may. */
	static void start(boolean skipSplash) throws java.io.IOException {
		System.setProperty("java.awt.headless", "true");
		String home = System.getProperty("phone.home");
		System.setProperty("user.home", home != null ? home : java.nio.file.Files.createTempDirectory("phone").toString());
		if (skipSplash) {
			Thread skipper = new Thread() {
				public void run() {
					waitFor("the splash", new Condition() {
						public boolean holds() {
							return DanceCanvas.loading && display() != null && display().getCurrent() instanceof DanceCanvas;
						}
					});
					while (DanceCanvas.loading && !DanceCanvas.cancelLoad) {
						press(RIGHT_SOFT);
					}
				}
			};
			skipper.setDaemon(true);
			skipper.start();
		}
		Headless.main(new String[] { "--appclassloader", "system", "--rms", "file", "MILATRO.AppMOS", "--propertiesjad",
				"DanceNation.jad" });
		waitForState(3);
		waitFor("the menu on screen", new Condition() {
			public boolean holds() {
				return display().getCurrent() == AppMOS.gameCanvas && AppMOS.gameCanvas.isShown();
			}
		});
		pause(300); // showNotify clears the keys held
	}

	/** The phone's display, or null while the MIDlet is not started. */
	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static void press(int key) {
		display().keyPressed(key);
		display().keyReleased(key);
		pause(60);
	}

	static void press(int... keys) {
		for (int i = 0; i < keys.length; i++) {
			press(keys[i]);
		}
	}

	interface Condition {
		boolean holds();
	}

	static void waitFor(String what, Condition condition) {
		long end = System.currentTimeMillis() + 90000;
		while (!condition.holds()) {
			DisplayAccess access = display();
			Displayable shown = access == null ? null : access.getCurrent();
			if (shown != null && "Error!".equals(shown.getTitle())) {
				throw new AssertionError("the game showed an error waiting for " + what + " in state " + DanceCanvas.state);
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " in state " + DanceCanvas.state);
			}
			pause(5);
		}
	}

	static void waitForState(final int state) {
		waitFor("state " + state, new Condition() {
			public boolean holds() {
				return DanceCanvas.state == state && DanceCanvas.inTransition && !DanceCanvas.loading;
			}
		});
	}

	static void waitForMessage(final int id) {
		waitFor("message " + id, new Condition() {
			public boolean holds() {
				return AppMOS.game != null && AppMOS.game.messageId == id;
			}
		});
	}

	/** From the main menu through the mode menu and the dancer select; Normal mode goes on to the tune menu. */
	static void newGame(int mode) {
		press(SELECT);
		waitForState(11);
		press(mode == 1 ? DOWN : SELECT);
		if (mode == 1) {
			press(SELECT);
		}
		waitForState(16);
		press(SELECT);
		if (mode == 2) {
			waitForState(7);
		}
	}

	/** Hits every note of the round on a frame that the game scores well. */
	static void hitNotes() {
		int last = DanceScene.beatMap.length - 1;
		while (DanceScene.beatMap[last] == 0) {
			last--;
		}
		while (DanceScene.frameTime / 8 + 1 < last) {
			hitNextNote();
		}
	}

	/** Waits for the dance to run and hits the coming beat's key on a frame that the game scores well. */
	static void hitNextNote() {
		waitFor("a note to hit", new Condition() {
			public boolean holds() {
				long frame = DanceScene.frameTime;
				int beat = (int) (frame / 8) + 1;
				if (DanceCanvas.state != 18 || AppMOS.interrupted || AppMOS.busy || DanceScene.gameState != -1
						|| frame % 2 == 1 || frame % 8 == 0 || DanceScene.lastResult != -1
						|| beat >= DanceScene.beatMap.length || DanceScene.beatMap[beat] == 0) {
					return false;
				}
				int result = (int) (frame % 9);
				if (result == 0 || result == 1 || result == 7) {
					return false;
				}
				press(DIRECTION_KEYS[DanceScene.beatMap[beat] - 1]);
				return true;
			}
		});
		pause(60);
	}

	static void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
