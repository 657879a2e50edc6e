package soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlainPauseTest {

	@BeforeClass
	public static void startMatch() {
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
}
