/*
 * Writes 1234 under key 40 with one store, reads it back through a second store opened on the same
 * records, and checks that key 41, never written, reads 0.
 */
package soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScoreStoreTest {

	@BeforeClass
	public static void startPhone() {
		Phone.start();
	}

	@Test
	public void savedValueReadsBackAndUnsavedKeyReadsZero() {
		ScoreStore store = new ScoreStore();
		assertTrue(store.openStore());
		store.save(40);
		store.saveScore(1234, 0);

		ScoreStore reopened = new ScoreStore();
		assertTrue(reopened.openStore());
		reopened.findRecord(40);
		assertEquals(1234, reopened.getScore());
		reopened.findRecord(41);
		assertEquals(0, reopened.getScore());
	}
}
