/*
 * Checks through the game screen's sound field that menu events start a new Player while sound is
 * on, and that switching sound off stops it. After that, no event makes a new Player.
 */
package soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class SoundTest {

	@BeforeClass
	public static void startPhone() {
		Phone.start();
		Phone.toMainMenu();
	}

	static Player player() {
		return ((SoundPlayer) Phone.get("sound")).player;
	}

	@Test
	public void eventsPlayTheirTrackWhileSoundIsOnAndSwitchingOffStopsIt() {
		Player before = player();
		MenusTest.choose(5);
		Player options = player();
		// Opening options replaces the Player and leaves the new one in the STARTED state.
		assertNotSame(before, options);
		assertEquals(Player.STARTED, options.getState());

		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(0, GameScreen.soundOn);
		// PREFETCHED is the state a stopped MMAPI player returns to, so turning sound off stopped
		// the track without closing it.
		assertEquals(Player.PREFETCHED, options.getState());

		// Back, then How to play: with sound off neither plays anything
		Phone.pressUntil(Phone.DOWN, "Back", () -> Game.engine.menuCursor == 5);
		Phone.press(Phone.FIRE);
		MenusTest.choose(3);
		assertEquals(6, Phone.screen());
		// The very same Player object means that neither Back nor How to play started a track.
		assertSame(options, player());
	}
}
