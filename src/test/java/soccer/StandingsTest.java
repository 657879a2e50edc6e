/*
 * Plays five one-match cups that team 1 to team 5 each lose, scoring 5, 3, 8, 1 and 4 goals. After
 * each one it checks the three places of the standings. Empty places hold team -1 with 0 goals,
 * and the places stay ordered by goals.
 */
package soccer;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class StandingsTest {

	@BeforeClass
	public static void startPhone() {
		Phone.start();
		Phone.toMainMenu();
	}

	/** A one-match cup: the team loses, scoring the given goals. */
	static void loseWith(int team, int goals) {
		Phone.toMatch(team);
		// Conceding goals + 1 makes every match a loss, so each cup lasts one match.
		Phone.playToFullTime(goals, goals + 1);
		Phone.pressUntil(Phone.FIRE, "the cup message", () -> Phone.screen() == 2);
		Phone.press(Phone.FIRE);
	}

	static void assertTable(int... teamsAndGoals) {
		String[] places = { "top", "mid", "low" };
		for (int place = 0; place < 3; place++) {
			assertEquals(places[place] + " team", teamsAndGoals[2 * place], Phone.getInt(places[place] + "TeamA"));
			assertEquals(places[place] + " goals", teamsAndGoals[2 * place + 1], Phone.getInt(places[place] + "TeamAScore"));
		}
	}

	@Test
	public void eachResultTakesItsPlaceAndMovesTheLowerOnesDown() {
		loseWith(1, 5);
		assertTable(1, 5, -1, 0, -1, 0);
		loseWith(2, 3);
		assertTable(1, 5, 2, 3, -1, 0);
		loseWith(3, 8);
		// 8 goals takes the top place and moves 5 and 3 down one each; 1 goal then finds no place,
		// and 4 pushes 3 out of the bottom.
		assertTable(3, 8, 1, 5, 2, 3);
		loseWith(4, 1);
		assertTable(3, 8, 1, 5, 2, 3);
		loseWith(5, 4);
		assertTable(3, 8, 1, 5, 5, 4);
	}
}
