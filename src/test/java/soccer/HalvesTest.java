/*
 * Plays team 0's match from kick-off to half time, then through a second half that ends level and
 * goes on to a golden goal. The second test continues the match the first one left, hence the
 * fixed name order. Instead of waiting out each half, the clock is pushed close to its end on the
 * phone's event thread.
 */
package soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The first test plays to half time; the second goes on in the second half.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HalvesTest {

	@BeforeClass
	public static void startMatch() {
		Phone.start();
		Phone.toMainMenu();
		Phone.toMatch(0);
	}

	@Test
	public void firstHalfEndsAt45MinutesWithTheResultAndTheSecondHalfChangesEnds() {
		// The unit with map code 35 is followed across the break: its currentValue of 0 before and
		// 1 after shows the ends have changed.
		int keeper = MatchTest.unitWithCode(35);
		assertEquals(0, Phone.unit(keeper).currentValue);
		Phone.inPlay();
		// 26990 is just short of the half's end, so the break comes within a few ticks;
		// playToFullTime uses the same value.
		Phone.onPhone(() -> Phone.set("matchClock", 26990));
		Phone.waitFor("half time", () -> Phone.screen() == 7 && !Phone.inMatch());
		String shown = Phone.shownText();
		assertTrue(shown, shown.contains("Half time\n") && shown.contains("Argentina\n") && shown.contains("Australia\n"));

		Phone.pressUntil(Phone.FIRE, "the second half", Phone::inMatch);
		assertEquals(1, Phone.getInt("matchPhase"));
		// Attack direction flips to -1 for the second half.
		assertEquals(-1, Phone.getInt("attackDirection"));
		assertEquals(1, Phone.unit(keeper).currentValue);
		assertEquals("Second half", Phone.get("banner"));
	}

	@Test
	public void secondHalfThatEndsLevelPlaysOnUntilAGoal() {
		Phone.inPlay();
		Phone.onPhone(() -> {
			Phone.set("playerScore", 0);
			Phone.set("opponentScore", 0);
			// The score is level at 0-0 while the clock runs out, so the half can't end with a
			// winner.
			Phone.set("matchClock", 27100);
		});
		Phone.waitFor("extra time", () -> "Golden goal".equals(Phone.get("banner")));
		// Half a second after the banner, the match is still running in phase 1, which shows the
		// level finish did not end it.
		Phone.pause(500);
		assertTrue(Phone.inMatch());
		assertEquals(1, Phone.getInt("matchPhase"));

		// the player's side now attacks the goal at the bottom
		MatchTest.looseBall(384, 684, 0, 0, 8, MatchTest.unitWithCode(50));
		// The ball sent down into the mouth gives the one goal that ends the match, moving
		// matchPhase to 2.
		Phone.waitFor("full time", () -> Phone.screen() == 7 && !Phone.inMatch());
		assertEquals(1, Phone.getInt("playerScore"));
		assertEquals(2, Phone.getInt("matchPhase"));
		String shown = Phone.shownText();
		assertTrue(shown, shown.contains("Full time\n"));
	}
}
