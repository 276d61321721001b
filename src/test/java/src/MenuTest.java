/*
 * Drives the menus as a player would. The sound screen (state 13) turns the music on and off, and
 * help (10) and about (9) show the configured texts in a scrolling box. The in-game menu
 * continues, opens screens and asks before leaving, touch regions act as keys, and pauseApp and
 * startApp hold and resume both the game and its music.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.Console;
import unnamed.GameConfig;
import unnamed.Menu;

public class MenuTest extends GameTest {
  
  // the title's item, counted from 0
  static void pick(int item) {
    // RIGHT steps the title's index one item on, wrapping, so the loop reaches any item.
    while (get("menuIndex") != item) {
      key(RIGHT);
    }
    key(FIRE);
  }
  
  static boolean musicPlays() {
    Player player = (Player) read(Console.class, screen().sound, "player");
    // close leaves player null and stop leaves it stopped, so only a started player counts as
    // music playing.
    return player != null && player.getState() == Player.STARTED;
  }
  
  static void soundOn() {
    pick(2);
    key(LEFT_SOFT);
  }
  
  @Test
  public void theSoundScreenTurnsTheMusicOnAndOff() {
    restart();
    pick(2);
    assertEquals(13, get("screenState"));
    key(LEFT_SOFT);
    assertEquals(2, get("screenState"));
    assertTrue(GameScreen2.soundOn);
    assertTrue("music on", musicPlays());
    pick(2);
    key(RIGHT_SOFT);
    assertEquals(2, get("screenState"));
    assertFalse(GameScreen2.soundOn);
    assertFalse("music off", musicPlays());
    pick(0);
    waitFor("play", 4);
    // LEFT_SOFT opens the in-game menu, and DOWN moves its cursor from row 0 to row 1, the sound
    // row.
    key(LEFT_SOFT);
    key(DOWN);
    key(FIRE);
    assertEquals("sound from the in-game menu", 13, get("screenState"));
    key(LEFT_SOFT);
    assertEquals("back to the game's menu", 4, get("screenState"));
    assertTrue(is("inMenu"));
    assertTrue(musicPlays());
  }
  
  @Test
  public void helpAndAboutShowTheConfigTextsAndScrollALineAtATime() {
    // Twenty lines with a closing '\n': setText ends a line at each '\n' and adds no empty line
    // after the last one, so "20" is the last element.
    GameConfig.getInstance().setRules("1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n12\n13\n14\n15\n16\n17\n18\n19\n20\n");
    restart();
    pick(3);
    assertEquals(10, get("screenState"));
    Menu menu = screen().menu;
    assertEquals("20", ((java.util.Vector) read(Menu.class, menu, "lines")).lastElement());
    assertFalse(menu.canScrollUp());
    // '8' and DOWN each scroll one line, so topLine goes 0, 1, 2, and '2' takes it back to 1.
    key('8');
    key(DOWN);
    assertEquals(2, read(Menu.class, menu, "topLine"));
    key('2');
    assertEquals(1, read(Menu.class, menu, "topLine"));
    key(RIGHT_SOFT);
    assertEquals(2, get("screenState"));
    pick(4);
    assertEquals(9, get("screenState"));
    assertEquals("客服电话：000-00000000", ((java.util.Vector) read(Menu.class, menu, "lines")).lastElement());
    key(RIGHT_SOFT);
    assertEquals(2, get("screenState"));
  }
  
  @Test
  public void theInGameMenuContinuesOpensHelpAndAsksBeforeTheTitle() {
    restart();
    pick(0);
    waitFor("play", 4);
    key(LEFT_SOFT);
    assertTrue(is("inMenu"));
    key(UP);
    assertEquals("wraps to the last row", 3, get("menuCursor"));
    key(DOWN);
    key(FIRE);
    assertFalse("continue", is("inMenu"));
    // With the menu closed, FIRE lays a bomb, which going back to the title must clear.
    key(FIRE);
    key(LEFT_SOFT);
    // '8' twice moves the cursor to row 2, the help row, and '5' opens it.
    key('8');
    key('8');
    key('5');
    assertEquals("help", 10, get("screenState"));
    key(RIGHT_SOFT);
    assertEquals("back to the game", 4, get("screenState"));
    key(DOWN);
    key(FIRE);
    assertTrue("asks first", screen().returnPrompt);
    key(RIGHT_SOFT);
    assertFalse(screen().returnPrompt);
    assertEquals(4, get("screenState"));
    key(FIRE);
    key(LEFT_SOFT);
    assertEquals("the title", 2, get("screenState"));
    assertNull("the game's bomb is cleared", screen().bombs[0]);
  }
  
  @Test
  public void touchActsAsTheRegionsKeysAndPicksInGameMenuRows() {
    restart();
    // On the 240 by 320 screen, y 195 holds the title's left arrow, middle item and right arrow,
    // and (10,310) holds the left soft key.
    touch(180, 195);
    assertEquals("the right arrow", 1, get("menuIndex"));
    touch(60, 195);
    assertEquals("the left arrow", 0, get("menuIndex"));
    touch(120, 195);
    waitFor("play", 4);
    touch(10, 310);
    assertTrue("the left soft key", is("inMenu"));
    // The first touch on a row only moves the cursor there; a second touch on the cursor's row
    // opens it.
    touch(120, 140);
    assertEquals("a touched row becomes the cursor", 2, get("menuCursor"));
    assertEquals(4, get("screenState"));
    touch(120, 140);
    assertEquals("the cursor's row opens", 10, get("screenState"));
  }
  
  /**
   * A pause once started the music where it should stop it.
   */
  @Test
  public void pauseHoldsTheGameAndItsMusicAndResumeCarriesOn() throws Exception {
    restart();
    soundOn();
    pick(0);
    waitFor("play", 4);
    key(FIRE);
    // The bomb's tickCount counts down its fuse, so a value that stays frozen shows that the game
    // loop is held.
    Enemy bomb = screen().bombs[0];
    MIDletBridge.getMIDletAccess().pauseApp();
    assertFalse("music held", musicPlays());
    int fuse = ((Byte) read(Enemy.class, bomb, "tickCount")).intValue();
    sleep(500);
    assertEquals("the game held", fuse, ((Byte) read(Enemy.class, bomb, "tickCount")).intValue());
    MIDletBridge.getMIDletAccess().startApp();
    settle();
    assertTrue("music again", musicPlays());
    sleep(300);
    assertTrue("the game goes on", ((Byte) read(Enemy.class, bomb, "tickCount")).intValue() > fuse);
  }
}
