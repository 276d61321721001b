/*
 * Base class for the game's screens. Subclasses supply ticking, painting, pausing, hit testing and
 * key handling. The shared code plays sounds behind a global switch, draws the two bottom soft
 * keys through the canvas, and paints full-screen return and quit confirmations. It also opens a
 * web page and then shuts the program down.
 */
package src;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;

import unnamed.Console;
import unnamed.GameCanvas;
import unnamed.GameConfig;
import unnamed.Menu;

public abstract class GameScreen2 {
  
  Console sound = new Console();
  public static boolean soundOn = false;
  
  /**
   * Width and height are copied from the shared config when the screen is constructed, so later
   * config changes do not reach an existing screen.
   */
  protected int width = GameConfig.getInstance().getWidth();
  protected int height = GameConfig.getInstance().getHeight();
  protected GameConfig config = GameConfig.getInstance();
  Menu menu = new Menu();
  public boolean returnPrompt = false;
  public boolean quitPrompt = false;
  
  abstract public void tick();
  
  abstract public void paint(Graphics g);
  
  abstract public void setPaused(boolean p);
  
  abstract public boolean hitTest(int mask, int index);
  
  abstract public void keyReleased(int k);
  
  abstract public boolean keyPressed(int k);
  
  protected static boolean hasFlag(int x, int f) {
    // True when any bit of f is set in x.
    return (x & f) != 0;
  }
  
  public final void playSound(String resource, int loopCount) {
    // Plays nothing unless the static soundOn flag is on; any exception from the sound is printed
    // and swallowed.
    if (soundOn) {
      try {
        sound.play(resource, loopCount);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
  
  protected final void drawLeftSoftKey() {
    // Both soft keys are 47 by 19 pixels at the bottom corners; the first argument tells the
    // canvas which key to draw.
    drawSoftKey(32768, 0, height - 19, 47, 19);
  }
  
  protected final void drawRightSoftKey() {
    drawSoftKey(65536, width - 47, height - 19, 47, 19);
  }
  
  protected static void clearSoftKeys() {
    GameMidlet.getCanvas().clearSoftKeys();
  }
  
  public static void drawSoftKey(int softkey, int x, int y, int width, int height) {
    GameMidlet.getCanvas().drawSoftKey(softkey, x, y, width, height);
  }
  
  public final void paintReturnPrompt(Graphics g) {
    // Paints nothing unless the flag is set. When it is set, it blanks the whole screen and draws
    // the question and both soft-key labels on top.
    if (returnPrompt) {
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, width, height);
      g.setColor(255, 255, 255);
      g.drawString("返回主菜单？", (width >> 1), (height >> 1), (Graphics.TOP | Graphics.HCENTER));
      g.drawString("确定", 0, height - 8, Graphics.BOTTOM | Graphics.LEFT);
      g.drawString("返回", width, height - 8, Graphics.BOTTOM | Graphics.RIGHT);
    }
  }
  
  public final void paintQuitPrompt(Graphics g) {
    if (quitPrompt) {
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, width, height);
      g.setColor(255, 255, 255);
      g.drawString("确定退出？", (width >> 1), (height >> 1), (Graphics.TOP | Graphics.HCENTER));
      g.drawString("确定", 0, height - 8, Graphics.BOTTOM | Graphics.LEFT);
      g.drawString("返回", width, height - 8, Graphics.BOTTOM | Graphics.RIGHT);
    }
  }

  public final void openHomepage() {
		try {
			// Whether or not the request succeeds, the finally block closes the sound and then
			// quits both the midlet and the canvas.
			GameMidlet.getInstance().platformRequest("http://portal.example/more");
		} catch (ConnectionNotFoundException error) {
			error.printStackTrace();
		} finally{  
			// The sound is closed before quit and exit, so nothing may play after this point.
			sound.close();
		  GameMidlet.quit();
		  GameCanvas.exit();
		}  
	}
}
