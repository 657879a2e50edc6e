/*
 * Plays short MIDI clips from the jar by index when sound is on, keeping at most one Player open
 * at a time.
 */
package soccer;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

final class SoundPlayer {
	private String[] trackPaths;
	private InputStream trackStream;
	Player player;

	public SoundPlayer(GameScreen screen) {
		this.trackPaths = new String[20];
		this.trackPaths[0] = "/whistle.mid";
		this.trackPaths[1] = "/kick.mid";
		this.trackPaths[2] = "/menuselect.mid";
		this.trackPaths[3] = "/menumove.mid";
		this.trackPaths[4] = "/crowd.mid";
	}

	/**
	 * It only plays when soundOn is 1. The old player is closed before a new one is made, so a new
	 * clip cuts off the previous one, and media and I/O errors are printed and the clip is
	 * skipped.
	 */
	public final void playTrack(int trackIndex) {
		if (GameScreen.soundOn == 1) {
			try {
				this.trackStream = null;
				System.gc();
				this.trackStream = this.getClass().getResourceAsStream(this.trackPaths[trackIndex]);
				if (this.player != null) {
					this.player.close();
					this.player = null;
				}

				this.player = Manager.createPlayer(this.trackStream, "audio/midi");
				this.player.start();
			} catch (MediaException e) {
				System.out.println("trying to play " + e);
			} catch (IOException e) {
				System.out.println("trying to play " + e);
			}

		}
	}
}
