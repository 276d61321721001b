package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.GameCanvas;

public class QuitTest extends GameTest {
  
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
    key(LEFT_SOFT);
    assertFalse("the loop ends", ((Boolean) read(GameCanvas.class, null, "running")).booleanValue());
    assertNull("the MIDlet is destroyed", MIDletBridge.getMIDletContext(GameMidlet.getInstance()));
  }
}
