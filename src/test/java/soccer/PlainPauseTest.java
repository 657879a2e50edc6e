/*
 * Runs team 6's match on Phone.Plain, whose missing platform property leaves the game on its plain
 * canvas. It checks that the left soft key still opens the pause menu there, then quits and opens
 * a new cup to try the team choice with left after key 4.
 */
package soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.impl.ButtonName;

public class PlainPauseTest {

	@BeforeClass
	public static void startMatch() {
		// The device option loads the nested Plain class by name in place of the default device.
		Phone.start("--device", Phone.Plain.class.getName());
		assertFalse(Game.usingFullCanvas);
		Phone.toMainMenu();
		Phone.toMatch(6);
	}

	@Test
	public void pauseCommandOpensThePauseMenu() {
		Phone.inPlay();
		Phone.press(Phone.SOFT1);
		PauseTest.assertPauseMenu();
		Phone.press(Phone.FIRE);
		Phone.waitFor("the match", Phone::inMatch);
	}

	@Test
	public void leftChangesTheTeamAfterKeyFourWasPressed() {
		// quit from the pause menu, then a new cup
		Phone.inPlay();
		Phone.press(Phone.SOFT1);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		// The first fire quits to the main menu, and the second picks New cup, which shows team
		// selection on screen 5.
		Phone.press(Phone.FIRE);
		assertEquals(5, Phone.screen());
		Phone.press(Phone.RIGHT);
		Phone.press(ButtonName.KEY_NUM4);
		Phone.press(Phone.LEFT);
		assertEquals(1, Game.engine.menuCursor);
		Phone.pressUntil(Phone.FIRE, "the match", Phone::inMatch);
	}
}
