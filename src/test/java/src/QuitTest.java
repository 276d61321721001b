/*
 * Quits from the title: LEFT wraps from the first item to the last, quit. Its prompt is declined
 * with the right soft key and then accepted with the left one, which must end the game loop and
 * destroy the MIDlet.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.GameCanvas;

public class QuitTest extends GameTest {
  
  static boolean running() {
    return ((Boolean) read(GameCanvas.class, null, "running")).booleanValue();
  }
  
  @Test
  public void quitAsksFirstThenEndsTheMidletAndTheGameLoop() {
    waitFor("title", 2);
    key(LEFT);
    key(FIRE);
    assertTrue("asks first", screen().quitPrompt);
    key(RIGHT_SOFT);
    assertFalse(screen().quitPrompt);
    assertEquals("stays", 2, get("screenState"));
    key(FIRE);
    // the MIDlet's display goes with it, so nothing waits on its events
    display().keyPressed(LEFT_SOFT);
    display().keyReleased(LEFT_SOFT);
    // Polls for up to about five seconds, 1000 times 5 ms.
    for (int i = 0; i < 1000 && running(); i++) {
      sleep(5);
    }
    assertFalse("the loop ends", running());
    assertNull("the MIDlet is destroyed", MIDletBridge.getMIDletContext(GameMidlet.getInstance()));
  }
}
