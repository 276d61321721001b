package src;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.GameCanvas;

/**
 * Starts GameMidlet once in MicroEmulator's Headless (each test class runs in a JVM of its own)
 * and drives it as a player would: key codes and pointer presses go through the host's display
 * to the canvas, and the game loop does the rest.
 */
public abstract class GameTest {
  
  /**
   * These are raw key codes handed to the display. The canvas turns -6 and -7 into soft keys under
   * GameSetup type 1, and the rest go through getGameAction.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6,
      RIGHT_SOFT = -7;
  
  @BeforeClass
  public static void startMidlet() {
    // Only the first test class in the JVM starts the MIDlet; later tests reuse its canvas.
    if (GameMidlet.getCanvas() == null) {
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
          "--resizableDevice", "240", "320", "src.GameMidlet"});
    }
  }
  
  static GameCanvas canvas() {
    return GameMidlet.getCanvas();
  }
  
  static GameScreen screen() {
    return (GameScreen) read(GameCanvas.class, null, "screen");
  }
  
  /** A new screen on the canvas, as GameMidlet.startApp makes it; the title follows the logo. */
  static GameScreen restart() {
    GameScreen screen = new GameScreen();
    // The swap is made under the canvas lock so it never falls in the middle of a tick.
    synchronized (canvas()) {
      GameCanvas.setGameScreen(screen);
    }
    waitFor("title", 2);
    return screen;
  }
  
  static Object read(Class type, Object target, String name) {
    try {
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(target);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }
  
  static void write(Class type, Object target, String name, Object value) {
    try {
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      field.set(target, value);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }
  
  static int get(String name) {
    // Fields of any number type, the game's bytes included, are read as int.
    return ((Number) read(GameScreen.class, screen(), name)).intValue();
  }
  
  static boolean is(String name) {
    return ((Boolean) read(GameScreen.class, screen(), name)).booleanValue();
  }
  
  static void set(String name, Object value) {
    write(GameScreen.class, screen(), name, value);
  }
  
  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }
  
  static void key(int keyCode) {
    display().keyPressed(keyCode);
    display().keyReleased(keyCode);
    settle();
  }
  
  static void touch(int x, int y) {
    display().pointerPressed(x, y);
    display().pointerReleased(x, y);
    settle();
  }
  
  /** Waits until the host has handed every queued event to the canvas. */
  static void settle() {
    final boolean[] done = {false};
    display().getDisplay().callSerially(new Runnable() {
      public void run() {
        done[0] = true;
      }
    });
    // After 5 seconds this gives up without failing, and the next assertion reports what went
    // wrong.
    long end = System.currentTimeMillis() + 5000;
    while (!done[0] && System.currentTimeMillis() < end) {
      sleep(1);
    }
  }
  
  static void waitFor(String what, int screenState) {
    long end = System.currentTimeMillis() + 10000;
    // A screen that never reaches the state fails after 10 seconds, and the message names the
    // state it is in.
    while (get("screenState") != screenState && System.currentTimeMillis() < end) {
      sleep(5);
    }
    assertTrue(what + ": screen " + get("screenState"), get("screenState") == screenState);
  }
  
  static void sleep(int ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }
}
