/*
 * Checks that the dance clock stops both in the pause menu and while another screen hides the
 * canvas. Showing the canvas again must not restart the clock on its own. The test then quits
 * through the pause menu back to the main menu, which ends the game.
 */
package MILATRO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {

	/**
	 * Samples frameTime, sleeps 500 ms and samples again; an equal value means no frame advanced
	 * in between.
	 */
	private static void assertStopped() {
		long frame = DanceScene.frameTime;
		Phone.pause(500);
		assertEquals("the dance stands still", frame, DanceScene.frameTime);
	}

	@Test
	public void pauseMenuAndHidingStopTheDanceUntilContinued() throws Exception {
		Phone.start(true);
		Phone.newGame(2);
		Phone.press(Phone.SELECT);
		Phone.hitNextNote();

		// The right soft key during play opens the pause menu, state 12; SELECT below continues.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForState(12);
		assertStopped();
		Phone.press(Phone.SELECT);
		Phone.hitNextNote();

		final Displayable canvas = Phone.display().getCurrent();
		// Showing another screen hides the canvas, as an incoming call would, and the game must
		// drop into the paused menu by itself.
		Phone.display().setCurrent(new Form("call"));
		Phone.waitFor("the canvas to hide", new Phone.Condition() {
			public boolean holds() {
				return DanceCanvas.state == 12 && DanceCanvas.paused;
			}
		});
		assertStopped();
		Phone.display().setCurrent(canvas);
		Phone.waitFor("the canvas to show", new Phone.Condition() {
			public boolean holds() {
				return !DanceCanvas.paused;
			}
		});
		// With the canvas visible again the pause flag clears, yet the dance must wait in the menu
		// until the player continues.
		assertStopped();

		// Two DOWNs and SELECT pick the quit entry (state 13), and its right soft key confirms,
		// leaving gameOver set.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
		Phone.waitForState(13);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForState(3);
		assertTrue(AppMOS.gameOver);
	}
}
