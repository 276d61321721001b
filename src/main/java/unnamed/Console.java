package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Plays the game's music through MMAPI, one tune at a time.
 */
public class Console {
  
  private Player player;
  
  /**
   * Plays a MIDI resource in place of the tune before it; a loop count of -1 loops for ever.
   */
  public void play(String resource, int loopCount) throws IOException, MediaException {
    // Closing first means only one tune holds a player at a time.
    close();
    player = Manager.createPlayer(getClass().getResourceAsStream(resource), "audio/midi");
    player.realize();
    player.setLoopCount(loopCount);
    player.start();
  }
  
  /**
   * This halts the tune but keeps the player; only close() releases it. A failed stop is only
   * printed.
   */
  public void stop() {
    if (player != null) {
      try {
        player.stop();
      } catch (MediaException e) {
        e.printStackTrace();
      }
    }
  }
  
  public void close() {
    if (player != null) {
      player.close();
      player = null;
    }
  }
}
