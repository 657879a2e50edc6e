package soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MatchTest {

	/** The unit pool's size, which ballHolder and tackler use for "nobody". */
	static final int NOBODY = 38;

	@BeforeClass
	public static void startMatch() {
		Phone.start();
		Phone.toMainMenu();
		Phone.toMatch(2);
	}

	static PlayerState ball() {
		return Phone.unit(Phone.getInt("ballUnit"));
	}

	static int active() {
		return Phone.getInt("activeUnit");
	}

	/** Index of the first live unit of the side whose map code is the given one. */
	static int unitWithCode(int code) {
		for (int k = 0; k < NOBODY; k++)
			if (Phone.unit(k).frameCount > 0 && Phone.unit(k).mapCode == code)
				return k;
		throw new AssertionError("no unit with code " + code);
	}

	/** Puts the ball loose at (x, y), moving by (dx, dy), last touched by the given unit. */
	static void looseBall(int x, int y, int height, int dx, int dy, int lastTouch) {
		Phone.inPlay();
		Phone.onPhone(() -> {
			// With no holder, the ball moves on its own.
			Phone.set("ballHolder", NOBODY);
			// The tackler counts as the last touch, which decides between a goal kick and a
			// corner.
			Phone.set("tackler", lastTouch);
			PlayerState ball = ball();
			ball.x = x;
			ball.y = y;
			ball.height = height;
			// The ball keeps its speed across in weight and its speed down in ballControl.
			ball.weight = (byte) dx;
			ball.ballControl = (byte) dy;
			ball.passing = 0;
		});
	}

	/** Gives the ball to the controlled player. */
	static void ballToActive() {
		Phone.inPlay();
		Phone.onPhone(() -> {
			PlayerState player = Phone.unit(active());
			// Clears the player's own kick, pass and motion so that nothing from before carries
			// over.
			player.kickDelay = 0;
			player.passState = 0;
			player.weight = player.ballControl = 0;
			PlayerState ball = ball();
			ball.x = player.x;
			ball.y = player.y;
			ball.height = 0;
			ball.weight = ball.ballControl = ball.passing = 0;
			Phone.set("ballHolder", active());
			Phone.set("tackler", active());
		});
	}

	@Test
	public void pickedTeamMeetsTheNextTeamWithBothSidesAndTheBallOnThePitch() {
		assertEquals(2, Phone.getInt("playerSide"));
		assertEquals(3, Phone.getInt("opponentSide"));
		// Counts the units with startValue under 10 by the side in currentValue. Each side must
		// field ten.
		int[] players = new int[10];
		for (int k = 0; k < NOBODY; k++)
			if (Phone.unit(k).frameCount > 0 && Phone.unit(k).startValue < 10)
				players[Phone.unit(k).currentValue]++;
		assertEquals(10, players[2]);
		assertEquals(10, players[3]);
		assertNotNull(((Object[][]) Phone.get("sprites"))[2][0]);
		assertNotNull(((Object[][]) Phone.get("sprites"))[3][0]);
		// The pitch spans tiles 7 to 41 across and 5 to 43 down, 16 pixels a tile, and the ball
		// must be on it.
		assertTrue(ball().x > 7 * 16 && ball().x < 41 * 16);
		assertTrue(ball().y > 5 * 16 && ball().y < 43 * 16);
	}

	@Test
	public void directionKeyRunsTheControlledPlayer() {
		ballToActive();
		PlayerState player = Phone.unit(active());
		int x = player.x;
		int y = player.y;
		Phone.hold(Phone.LEFT);
		Phone.pause(200);
		Phone.release(Phone.LEFT);
		// After left is held for 200 ms the player must be more than 8 pixels further left, and
		// within 8 pixels of its row.
		assertTrue(x + " to " + player.x, player.x < x - 8);
		assertTrue(Math.abs(player.y - y) < 8);
	}

	@Test
	public void controlledPlayerStopsAtTheRightEdgeOfTheMap() {
		// The map is 48 tiles of 16 pixels, so its edge is at 768.
		int edge = 48 * 16;
		looseBall(640, 300, 0, 0, 0, active());
		Phone.onPhone(() -> {
			int runner = active();
			// team-mates far from the ball, so that the runner stays the controlled player
			for (int k = 0; k < NOBODY; k++)
				if (Phone.unit(k).startValue < 10 && Phone.unit(k).currentValue == 2)
					Phone.unit(k).x = 200;
			// Four pixels short of the edge, so that holding right would carry the player past it.
			Phone.unit(runner).x = edge - 4;
			Phone.unit(runner).y = 300;
		});
		Phone.hold(Phone.RIGHT);
		Phone.pause(300);
		Phone.release(Phone.RIGHT);
		PlayerState player = Phone.unit(active());
		// The player must stop inside the last tile, short of 768.
		assertTrue(player.x + " px", player.x > edge - 16 && player.x < edge);
		Phone.shownText();
	}

	@Test
	public void passAndShotSendTheBallAwayFromItsHolder() {
		for (int i = 0; i < 2; i++) {
			ballToActive();
			int holder = active();
			PlayerState kicker = Phone.unit(holder);
			// facing the goal it attacks, up in the first half
			Phone.press(Phone.UP);
			// Star passes and pound shoots.
			Phone.press(i == 0 ? Phone.STAR : Phone.POUND);
			Phone.waitFor("the kick", () -> Phone.getInt("ballHolder") != holder);
			int apart = 0;
			// The largest taxicab distance seen over about 600 ms, taken 30 times at 20 ms each.
			for (int wait = 0; wait < 30; wait++, Phone.pause(20))
				apart = Math.max(apart, Math.abs(ball().x - kicker.x) + Math.abs(ball().y - kicker.y));
			assertTrue("ball " + apart + " px from its kicker", apart > 15);
		}
	}

	@Test
	public void ballOverTheGoalLineInTheMouthScoresAndRestartsAtTheCentre() {
		int before = Phone.getInt("playerScore");
		// x 384 is the middle of the pitch across (768 / 2). The ball moves up over the line at y
		// 84.
		looseBall(384, 84, 0, 0, -8, active());
		Phone.waitFor("the goal", () -> Phone.getInt("playerScore") == before + 1);
		assertEquals("Brazil score!", Phone.get("banner"));
		// Play restarts at the centre spot, (384, 384).
		assertTrue(Math.abs(ball().x - 384) < 16 && Math.abs(ball().y - 384) < 32);
	}

	@Test
	public void ballOutElsewhereGivesAThrowInAGoalKickOrACorner() {
		int human = unitWithCode(30);
		int rival = unitWithCode(50);
		int rivalKeeper = unitWithCode(55);
		int score = Phone.getInt("playerScore");

		// over the touchline: the other side throws in beside the ball, inside the line
		looseBall(114, 300, 0, -8, 0, human);
		Phone.waitFor("the throw-in", () -> Phone.getInt("tackler") != human);
		// Side 3, the rival, takes the throw-in.
		assertEquals(3, Phone.unit(Phone.getInt("tackler")).currentValue);
		assertTrue(ball().x > 7 * 16);
		assertEquals("Out of play", Phone.get("banner"));

		// over the goal line wide of the mouth, last touched by the attacker: goal kick
		looseBall(200, 84, 0, 0, -8, human);
		Phone.waitFor("the goal kick", () -> Phone.getInt("tackler") == rivalKeeper);
		// The goal kick is taken near the keeper's anchor point.
		assertTrue(near(Phone.unit(rivalKeeper).anchorX, Phone.unit(rivalKeeper).anchorY));

		// the same, last touched by the defender: corner
		looseBall(200, 84, 0, 0, -8, rival);
		Phone.waitFor("the corner", () -> Phone.getInt("tackler") != rival);
		assertEquals(2, Phone.unit(Phone.getInt("tackler")).currentValue);
		// The corner is taken near the pitch's top-left corner, tile (7, 5).
		assertTrue(near(7 * 16, 5 * 16));

		// in the mouth but over the bar: no goal, goal kick
		looseBall(384, 84, 30, 0, -8, human);
		Phone.waitFor("the goal kick", () -> Phone.getInt("tackler") == rivalKeeper);
		// The ball went over the bar, so no goal is given.
		assertEquals(score, Phone.getInt("playerScore"));
	}

	/**
	 * True when the ball is within 40 taxicab pixels of (x, y).
	 */
	static boolean near(int x, int y) {
		return Math.abs(ball().x - x) + Math.abs(ball().y - y) < 40;
	}
}
