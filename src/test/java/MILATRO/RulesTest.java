/*
 * Checks game rules by setting static state directly and calling the game's own methods on one
 * started phone. It covers the score weights and the skill target, the judgement and combo for
 * each hit timing, a missing tune file and the save record's round trip.
 */
package MILATRO;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {

	/**
	 * Starts the phone once for the class; every test reuses AppMOS.game and the static fields it
	 * leaves set.
	 */
	@BeforeClass
	public static void startThePhone() throws Exception {
		Phone.start(true);
	}

	@Test
	public void scoreWeighsEachJudgementAndTheTargetRisesWithSkill() {
		DanceScene scene = AppMOS.game;
		scene.greatCount = 1;
		scene.goodCount = 2;
		scene.normalCount = 3;
		scene.missCount = 4;
		AppMOS.level = 2;
		AppMOS.instance.computeScores();
		// Great, good and normal weigh 1000, 500 and 200, so 1000 + 1000 + 600 = 2600, and the
		// four misses add nothing.
		assertEquals(1000 + 2 * 500 + 3 * 200, AppMOS.instance.totalScore);
		// At level 2 the target is 10 × (200 + 2 × 50) = 3000.
		assertEquals(10 * (200 + 2 * 50), AppMOS.instance.threshold);
	}

	@Test
	public void hitTimingGivesTheJudgementAndTheCombo() {
		DanceScene scene = AppMOS.game;
		// Small maps whose every beat asks for the first direction key, so frame 15's beat always
		// has a note.
		DanceScene.frameMap = new byte[100];
		DanceScene.beatMap = new byte[50];
		java.util.Arrays.fill(DanceScene.beatMap, (byte) 1);
		// hit frame % 9 (-1: no hit) -> great, good, normal and miss counts, then the combo from 5
		int[][] cases = { { 3, 1, 0, 0, 0, 7 }, { 4, 1, 0, 0, 0, 7 }, { 5, 1, 0, 0, 0, 7 }, { 8, 1, 0, 0, 0, 7 },
				{ 2, 0, 1, 0, 0, 6 }, { 6, 0, 1, 0, 0, 6 }, { 1, 0, 0, 1, 0, 5 }, { 7, 0, 0, 1, 0, 5 },
				{ 0, 0, 0, 0, 1, 0 }, { -1, 0, 0, 0, 1, 0 } };
		for (int[] c : cases) {
			// Counts and combo are reset for every case, so each row's expectations stand alone.
			scene.greatCount = scene.goodCount = scene.normalCount = scene.missCount = 0;
			scene.combo = 5;
			DanceScene.frameTime = 15;
			// The first update runs frame 15 with no hit pending, and the second judges the
			// lastResult set in between; great lifts the combo from 5 to 7, good to 6, normal
			// leaves it, and a miss or no hit clears it.
			scene.update();
			DanceScene.lastResult = (byte) c[0];
			scene.update();
			String hit = "hit on " + c[0];
			assertEquals(hit, c[1], scene.greatCount);
			assertEquals(hit, c[2], scene.goodCount);
			assertEquals(hit, c[3], scene.normalCount);
			assertEquals(hit, c[4], scene.missCount);
			assertEquals(hit, c[5], scene.combo);
		}
	}

	@Test
	public void aTuneMissingFromThePackageIsNotPlayed() {
		// The package holds no such file, so prepare and play run on a missing source.
		AppMOS.instance.soundPlayer.setSources(new String[] { "/mossongs/6.amr" }, new int[] { 2 });
		SoundPlayer.prepare(0);
		SoundPlayer.play(0, -2); // neither throws: the round goes on without music
	}

	@Test
	public void theSaveRecordGivesBackTheUnlockedTunesTheDancerAndTheScore() {
		DanceCanvas.unlockedTunes = 3;
		DanceCanvas.dancerIndex = 2;
		// The bytes 80, C0, FF and 7F mix set and clear top bits, which a round trip through the
		// record must keep.
		DanceCanvas.totalScore = 0x80C0FF7FL;
		DanceCanvas.saveProgress(1);
		// Clearing the fields before loading proves the asserted values came from the record.
		DanceCanvas.unlockedTunes = DanceCanvas.dancerIndex = 0;
		DanceCanvas.totalScore = 0;
		DanceCanvas.loadProgress();
		assertEquals(3, DanceCanvas.unlockedTunes);
		assertEquals(2, DanceCanvas.dancerIndex);
		assertEquals(0x80C0FF7FL, DanceCanvas.totalScore);
	}
}
