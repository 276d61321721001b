package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import src.GameScreen2;

/**
 * The full-screen canvas and the game loop: every tick the screen is ticked and painted once.
 * Keys reach the screen as masks: digit n sets 1 << n, the game actions UP, DOWN, LEFT, RIGHT and
 * FIRE set 1 << 10 to 1 << 14, the left soft key 1 << 15 and the right soft key 1 << 16.
 */
public class GameCanvas extends Canvas implements Runnable {
  
  /**
   * This must be set before run() or paint() first runs, since both use it without a null check.
   */
  private static GameScreen2 screen;
  /**
   * This is never set back to true, so after exit() no loop of this class runs again.
   */
  private static boolean running = true;
  private boolean paused = false;
  /**
   * Touch regions as {mask, x, y, width, height}, in the order the screen registered them.
   */
  private Vector softKeys = new Vector();
  
  public GameCanvas(MIDlet midlet) {
    setFullScreenMode(true);
  }
  
  public static void setGameScreen(GameScreen2 gameScreen) {
    screen = gameScreen;
  }
  
  public void run() {
    while (running) {
      if (!paused) {
        // Keys, pointer presses and setPaused all lock the canvas too, so none of them lands in
        // the middle of a tick.
        synchronized (this) {
          screen.tick();
        }
        repaint();
        // This waits for the paint, so every tick is drawn before the next one.
        serviceRepaints();
      }
      try {
        // The loop sleeps even while paused, so a paused loop does not spin.
        Thread.sleep(GameConfig.getInstance().getFrameDelay());
      } catch (InterruptedException e) {
      }
    }
  }
  
  // ends the game loop
  public static void exit() {
    running = false;
  }
  
  public void paint(Graphics g) {
    screen.paint(g);
  }
  
  public synchronized void setPaused(boolean paused) {
    this.paused = paused;
    screen.setPaused(paused);
  }
  
  protected void showNotify() {
    if (paused) {
      setPaused(false);
    }
  }
  
  /**
   * Soft key codes are checked before digits and game actions. A key that matches none gives 0.
   */
  private int keyMask(int keyCode) {
    if (keyCode == GameSetup.leftSoftKey) {
      return 1 << 15;
    } else if (keyCode == GameSetup.rightSoftKey) {
      return 1 << 16;
    } else if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
      // E.g. KEY_NUM5 gives 1 << 5 = 32.
      return 1 << (keyCode - KEY_NUM0);
    }
    switch (getGameAction(keyCode)) {
      case UP:
        return 1 << 10;
      case DOWN:
        return 1 << 11;
      case LEFT:
        return 1 << 12;
      case RIGHT:
        return 1 << 13;
      case FIRE:
        return 1 << 14;
    }
    return 0;
  }
  
  protected synchronized void keyPressed(int keyCode) {
    screen.keyPressed(keyMask(keyCode));
  }
  
  protected synchronized void keyReleased(int keyCode) {
    screen.keyReleased(keyMask(keyCode));
  }
  
  // drops the touch regions; the screen then registers its own with drawSoftKey
  public void clearSoftKeys() {
    softKeys.removeAllElements();
  }
  
  public void drawSoftKey(int mask, int x, int y, int width, int height) {
    softKeys.addElement(new int[] {mask, x, y, width, height});
  }
  
  /**
   * A press inside a region acts as its key where the screen's hitTest, told the region's mask
   * and its index in the list, allows it.
   */
  protected synchronized void pointerPressed(int x, int y) {
    for (int i = 0; i < softKeys.size(); i++) {
      int[] key = (int[]) softKeys.elementAt(i);
      // A region covers [x, x + width) by [y, y + height). The first region that holds the point
      // ends the search, even when hitTest refuses it.
      if (x >= key[1] && x < key[1] + key[3] && y >= key[2] && y < key[2] + key[4]) {
        if (screen.hitTest(key[0], i)) {
          screen.keyPressed(key[0]);
          screen.keyReleased(key[0]);
        }
        return;
      }
    }
  }
}
