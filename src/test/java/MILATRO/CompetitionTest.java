/*
 * Plays a mode-1 game through all three lives. Each time AppMOS.notesGained turns true the test
 * expects message 9, or message 10 on the last life. The game must then end in state 15 with no
 * lives left.
 */
package MILATRO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CompetitionTest {

	@Test
	public void aLifeGoesWhenTheNotesRunOutAndTheGameEndsWithTheLast() throws Exception {
		Phone.start(true);
		Phone.newGame(1);
		Phone.waitForMessage(1);
		int length = DanceScene.frameMap.length;
		assertTrue("a tune from 2 to 4: " + length, length == 240 || length == 280 || length == 320);
		for (int life = 3; life > 0; life--) {
			assertEquals(life, AppMOS.lives);
			while (!AppMOS.notesGained) {
				Phone.hitNextNote();
			}
			Phone.waitForMessage(life > 1 ? 9 : 10);
		}
		Phone.waitForState(15);
		assertEquals(0, AppMOS.lives);
	}
}
