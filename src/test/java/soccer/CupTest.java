/*
 * Plays one cup through the game's menus and matches, each test going on from where the previous
 * one left the emulator and its in-memory records. That is why the name order is fixed and no test
 * can run alone. Team 9 wins two rounds, loses the third, uses Continue for a won final, and then
 * reads the standings before and after a restart. saved reads a record back through a fresh
 * ScoreStore, and rivalSpeed finds the strength of the opponent's first live unit.
 */
package soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One cup run, test after test: two wins, a loss, the cup won, then the standings.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CupTest {

	@BeforeClass
	public static void startPhone() {
		Phone.start();
		Phone.toMainMenu();
	}

	/** The value the game saved under a record key. */
	static int saved(int key) {
		// A second store opened on the same in-memory records sees what the game wrote; findRecord
		// picks the key and getScore returns its value, which ScoreStoreTest shows is 0 for a key
		// never written.
		ScoreStore store = new ScoreStore();
		store.openStore();
		store.findRecord(key);
		return store.getScore();
	}

	static int rivalSpeed() {
		// Only live units (frameCount above 0) whose startValue equals the opponent's side count,
		// and the first such unit's strength stands for the whole rival side.
		for (int k = 0; k < MatchTest.NOBODY; k++)
			if (Phone.unit(k).frameCount > 0 && Phone.unit(k).startValue == Phone.getInt("opponentSide"))
				return Phone.unit(k).strength;
		throw new AssertionError("no rival on the pitch");
	}

	@Test
	public void a_winsMoveOnAgainstTheNextTeamsInRotationWithFasterRivals() {
		// Team 9 is nine presses to the right, so its first opponent wraps around to team 0.
		Phone.toMatch(9);
		assertEquals(0, Phone.getInt("opponentSide"));
		int firstSpeed = rivalSpeed();
		for (int round = 1; round <= 2; round++) {
			Phone.playToFullTime(2, 1);
			Phone.pressUntil(Phone.FIRE, "the next round", () -> Phone.screen() == 4);
			assertEquals(round, Phone.getInt("round"));
			// The next opponent is (9 + 1 + round) % 10, so round 1 gives 11 % 10 = 1 and round 2
			// gives 2: one team on per round won.
			assertEquals((9 + 1 + round) % 10, Phone.getInt("opponentSide"));
			// Record key 8 holds the number of rounds won so far.
			assertEquals(round, saved(8));
			Phone.pressUntil(Phone.FIRE, "the match", Phone::inMatch);
		}
		assertTrue(rivalSpeed() > firstSpeed);
	}

	@Test
	public void b_lossEndsTheRunAndFilesTheGoalsInTheStandings() {
		Phone.playToFullTime(1, 3);
		Phone.pressUntil(Phone.FIRE, "the cup message", () -> Phone.screen() == 2);
		String shown = Phone.shownText();
		assertTrue(shown, shown.contains("Knocked out!\n"));
		assertEquals(9, Phone.getInt("topTeamA"));
		// The entry's goals add up the whole run: 2 and 2 from the two 2-1 wins plus 1 from the
		// 1-3 loss, giving 5.
		assertEquals(2 + 2 + 1, Phone.getInt("topTeamAScore"));
		assertEquals(2, Phone.getInt("topTeamAWins"));
		Phone.press(Phone.FIRE);
		assertEquals(3, Phone.screen());
	}

	@Test
	public void c_winInTheFinalWinsTheCupAndFilesIt() {
		Phone.pressUntil(Phone.DOWN, "Continue", () -> Game.engine.menuCursor == 2);
		Phone.press(Phone.FIRE);
		Phone.pressUntil(Phone.FIRE, "the match", Phone::inMatch);
		// Setting round to 8 before play makes this win the one that takes the cup, and the filed
		// entry then shows 9 rounds won.
		Phone.onPhone(() -> Phone.set("round", 8));
		Phone.playToFullTime(1, 0);
		Phone.pressUntil(Phone.FIRE, "the cup message", () -> Phone.screen() == 2);
		String shown = Phone.shownText();
		assertTrue(shown, shown.contains("Champions!\n"));
		assertEquals(9, Phone.getInt("midTeamA"));
		assertEquals(9, Phone.getInt("midTeamAWins"));
		Phone.press(Phone.FIRE);
		assertEquals(3, Phone.screen());
		assertEquals(0, Phone.getInt("displayLevel"));
	}

	@Test
	public void d_standingsShowTheSavedTableAlsoAfterARestart() {
		// The second pass runs after a restart that resets the class state, so the table it shows
		// can only come from the saved records.
		for (int run = 0; run < 2; run++) {
			Phone.pressUntil(Phone.DOWN, "Standings", () -> Game.engine.menuCursor == 4);
			Phone.press(Phone.FIRE);
			assertEquals(11, Phone.screen());
			String shown = Phone.shownText();
			// "5 goals" is the knocked-out run's entry, while "2 rounds" and "9 rounds" are the
			// wins of the two filed runs.
			assertTrue(shown, shown.contains("5 goals\n") && shown.contains("2 rounds\n") && shown.contains("9 rounds\n"));
			// The first sprite index is the team, as MatchTest's checks on sides 2 and 3 also use
			// it.
			assertNotNull(((Object[][]) Phone.get("sprites"))[9][13]);
			Phone.press(Phone.FIRE);
			assertEquals(3, Phone.screen());
			if (run == 0) {
				Phone.restart();
				Phone.toMainMenu();
			}
		}
	}
}
