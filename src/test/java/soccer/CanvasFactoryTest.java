package soccer;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class CanvasFactoryTest {

	/** No phone runs here, so the full-screen canvas fails to be made, and the plain one too. */
	@Test
	public void fullScreenCanvasThatFailsIsNotReportedInUse() {
		// The test needs a set platform, so that the factory tries the full-screen canvas first.
		Game.platform = "a phone";
		new CanvasFactory().createCanvas();
		// When the full-screen canvas cannot be made, the flag must stay false.
		assertFalse(Game.usingFullCanvas);
	}
}
