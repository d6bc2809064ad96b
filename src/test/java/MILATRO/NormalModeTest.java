/*
 * Plays a Normal-mode round on the first tune by hitting every note. It follows the result
 * messages and the closing dance to state 15, then checks that a second tune was unlocked. A new
 * game then offers and plays that tune.
 */
package MILATRO;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NormalModeTest {

	@Test
	public void roundPlaysToResultsAndUnlocksTheNextTune() throws Exception {
		Phone.start(true);
		Phone.newGame(2);
		// With only the first tune unlocked, DOWN skips the locked entries and lands on the back
		// label; menuSelections[7] holds the tune menu's cursor.
		Phone.press(Phone.DOWN);
		assertEquals("locked tunes are skipped", DanceCanvas.labelBack,
				DanceCanvas.tuneMenu[DanceCanvas.menuSelections[7] + DanceCanvas.headerSize]);
		Phone.press(Phone.UP);
		assertEquals(0, DanceCanvas.menuSelections[7]);
		Phone.press(Phone.SELECT);
		Phone.waitForMessage(1);
		Phone.hitNotes();
		Phone.waitForMessage(3);
		Phone.waitForMessage(4);
		Phone.waitFor("the closing dance", new Phone.Condition() {
			public boolean holds() {
				return DanceScene.gameState == 1;
			}
		});
		Phone.press(Phone.SELECT);
		// Once the closing dance has started, SELECT leads on to the results screen.
		Phone.waitForState(15);
		assertEquals(2, DanceCanvas.unlockedTunes);

		Phone.press(Phone.SELECT);
		Phone.waitForState(3);
		Phone.newGame(2);
		assertEquals("the unlocked tune is offered", 1, DanceCanvas.menuSelections[7]);
		Phone.press(Phone.SELECT);
		Phone.waitForMessage(1);
		// currentPart 2 shows that the second tune was the one loaded.
		assertEquals(2, AppMOS.currentPart);
	}
}
