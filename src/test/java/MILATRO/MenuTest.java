/*
 * Walks from the splash through the main menu's entries. It checks the options screen's skill
 * label and sound toggle, the help text and the about text, returning to state 3 with the right
 * soft key after each.
 */
package MILATRO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class MenuTest {

	@Test
	public void splashLeadsToTheMainMenuWhoseEntriesOpen() throws Exception {
		// Passing false lets the splash load on its own, so the unskipped path is covered.
		Phone.start(false);

		Phone.press(Phone.DOWN, Phone.SELECT);
		Phone.waitForState(6);
		Phone.press(Phone.SELECT);
		// headerSize offsets past the menu's header rows to the first option.
		assertEquals("Skill: ADVANCED", DanceCanvas.optionsMenu[DanceCanvas.headerSize]);
		Phone.press(Phone.DOWN, Phone.SELECT);
		assertEquals(1, DanceCanvas.soundOn);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForState(3);

		Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
		Phone.waitForState(8);
		assertTrue(DanceCanvas.helpLines.length > 1);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForState(3);

		Phone.press(Phone.DOWN, Phone.SELECT);
		Phone.waitForState(9);
		// The array text is the failure message, so a wrong about screen shows its lines.
		assertTrue(Arrays.toString(DanceCanvas.aboutLines), Arrays.toString(DanceCanvas.aboutLines).contains("1.0.0"));
	}
}
