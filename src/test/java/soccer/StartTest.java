/*
 * Walks from a fresh phone's start through the legal screen (9), the credits (8) and the title (0)
 * to the main menu (3), and checks every menu item's text. Then it checks how the cursor moves,
 * which depends on this fresh phone having no saved round.
 */
package soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The first test walks from the phone's start to the main menu; the second goes on from there.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	@BeforeClass
	public static void startPhone() {
		Phone.start();
	}

	@Test
	public void keysLeadThroughLegalCreditsAndTitleToTheMainMenu() {
		assertEquals(9, Phone.screen());
		Phone.pressUntil(Phone.FIRE, "the credits", () -> Phone.screen() == 8);
		Phone.pressUntil(Phone.FIRE, "the title", () -> Phone.screen() == 0);
		Phone.toMainMenu();
		String shown = Phone.shownText();
		for (String item : new String[] { "New cup", "Continue round 1", "How to play", "Standings", "Options", "Exit" })
			assertTrue(shown, shown.contains(item + "\n"));
	}

	@Test
	public void menuCursorWrapsBothWaysAndSkipsContinueWithoutASavedRound() {
		// The first test already left the main menu showing, so this call presses nothing.
		Phone.toMainMenu();
		assertEquals(1, Game.engine.menuCursor);
		Phone.press(Phone.DOWN);
		// Down from item 1 lands on 3, because Continue (2) is skipped while no round is saved.
		assertEquals(3, Game.engine.menuCursor);
		Phone.press(Phone.UP);
		assertEquals(1, Game.engine.menuCursor);
		Phone.press(Phone.UP);
		// Up from item 1 wraps to item 6, Exit.
		assertEquals(6, Game.engine.menuCursor);
		Phone.press(Phone.DOWN);
		assertEquals(1, Game.engine.menuCursor);
	}
}
