/*
 * Drives the main menu and the options screen with the arrow keys and fire. choose presses down
 * until the cursor reaches an item and then fires it, relying on the cursor wrapping around. The
 * options test runs the options screen twice: once from the main menu, where item 1 sets the skill
 * and items 2 to 4 toggle settings, and once from the pause menu, where item 1 is left out. Each
 * time it checks what Back writes to the record store.
 */
package soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenusTest {

	@BeforeClass
	public static void startPhone() {
		Phone.start();
		Phone.toMainMenu();
	}

	static void choose(int item) {
		// Because the cursor wraps, pressing down reaches any item from any start, as long as it
		// takes under the harness's 20-second limit.
		Phone.pressUntil(Phone.DOWN, "menu item " + item, () -> Game.engine.menuCursor == item);
		Phone.press(Phone.FIRE);
	}

	@Test
	public void howToPlayShowsTheKeysAndAKeyReturns() {
		choose(3);
		assertEquals(6, Phone.screen());
		String shown = Phone.shownText();
		for (String line : new String[] { "How to play", "Arrows, 1-9", "Run", "Fire, *", "Pass", "#", "Shoot", "Tackle, jump" })
			assertTrue(shown, shown.contains(line + "\n"));
		// Left leaves How to play and returns to the main menu, screen 3.
		Phone.press(Phone.LEFT);
		assertEquals(3, Phone.screen());
	}

	@Test
	public void optionsFromTheMainMenuAndThePauseMenuSaveAndReturn() {
		Phone.pressUntil(Phone.UP, "the top", () -> Game.engine.menuCursor == 1);
		choose(5);
		assertEquals(10, Phone.screen());
		// every item is offered, with wraparound both ways
		assertEquals(1, Game.engine.menuCursor);
		Phone.press(Phone.UP);
		assertEquals(5, Game.engine.menuCursor);
		Phone.press(Phone.DOWN);
		assertEquals(1, Game.engine.menuCursor);
		// A saved round of 3 reads back as 0 after the skill is changed, so picking the skill
		// starts the cup over.
		Phone.onPhone(() -> Phone.set("round", 3));
		Phone.press(Phone.FIRE);
		assertEquals(2, Phone.getInt("skillLevel"));
		assertEquals(0, Phone.getInt("round"));
		// Items 2, 3 and 4 each toggle one setting, and all three start at 1, so one fire each
		// turns them off.
		for (int item = 2; item <= 4; item++) {
			Phone.press(Phone.DOWN);
			Phone.press(Phone.FIRE);
		}
		assertEquals(0, Phone.getInt("soundOn") + Phone.getInt("showShadows") + Phone.getInt("showTiles"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(3, Phone.screen());
		// Back saves the settings: key 7 holds the skill, and keys 5, 9 and 10 hold the three
		// toggles.
		assertEquals(2, CupTest.saved(7));
		assertEquals(0, CupTest.saved(5) + CupTest.saved(9) + CupTest.saved(10));

		// from the pause menu the skill is not offered, and Back returns there
		Phone.toMatch(0);
		// The left soft key pauses the match, and down then fire pick Options on the pause menu.
		Phone.press(Phone.SOFT1);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(10, Phone.screen());
		// Here the cursor starts at item 2 and wraps from 2 up to 5, so the skill item can't be
		// reached while a match is paused.
		assertEquals(2, Game.engine.menuCursor);
		Phone.press(Phone.UP);
		assertEquals(5, Game.engine.menuCursor);
		Phone.press(Phone.DOWN);
		assertEquals(2, Game.engine.menuCursor);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(1, Phone.getInt("showShadows"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		// Back from this options screen returns to the pause menu, screen 1, and already saves key
		// 9 as 1.
		Phone.press(Phone.FIRE);
		assertEquals(1, Phone.screen());
		assertEquals(1, CupTest.saved(9));
		// Two presses down move from Resume past Options to Quit to menu.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(3, Phone.screen());
	}
}
