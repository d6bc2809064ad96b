/*
 * Checks that settings changed in the options screen survive an exit. The test changes skill and
 * sound, declines the exit prompt once and then confirms it. It then starts a second JVM on the
 * same phone.home, where main prints what the fresh start loaded.
 */
package MILATRO;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

public class ExitSaveTest {

	@Test
	public void exitAsksThenSavesWhatTheNextStartLoads() throws Exception {
		String home = Files.createTempDirectory("phone").toString();
		System.setProperty("phone.home", home);
		Phone.start(true);
		Phone.press(Phone.DOWN, Phone.SELECT);
		Phone.waitForState(6);
		// From the options screen these presses leave the skill at 2 and the sound at 1, the
		// values the child process must print back.
		Phone.press(Phone.SELECT, Phone.SELECT, Phone.DOWN, Phone.SELECT, Phone.RIGHT_SOFT);
		Phone.waitForState(3);

		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForState(2);
		// The left soft key in the exit prompt (state 2) declines and returns to the main menu, so
		// the first prompt saves nothing.
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForState(3);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForState(2);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the game to stop", new Phone.Condition() {
			public boolean holds() {
				return AppMOS.stopped;
			}
		});

		// A fresh JVM with the same classpath and phone.home runs main below, so the values it
		// prints can only come from the saved record store.
		Process next = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "-Dphone.home=" + home, ExitSaveTest.class.getName())
						.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(next.getInputStream()));
		String line, last = null;
		// Only the last line is kept, since the emulator may print its own output before main's
		// line.
		while ((line = out.readLine()) != null) {
			last = line;
		}
		assertEquals(0, next.waitFor());
		assertEquals("skill 2 sound 1", last);
	}

	/** The next start of the phone: prints what it loaded. */
	public static void main(String[] args) throws Exception {
		Phone.start(true);
		System.out.println("skill " + DanceCanvas.skillLevel + " sound " + DanceCanvas.soundOn);
		// The status 0 from this call is what the parent asserts through waitFor.
		System.exit(0);
	}
}
