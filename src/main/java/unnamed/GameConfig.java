/*
 * Keeps one shared set of game settings: getInstance creates the single object on its first call
 * and returns that same object on every later one, the setters store values, and the getters hand
 * them to the canvas and the screens. Only the width, height, frame delay, the two texts and the
 * font can be read back.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Holds the settings that GameMidlet.init makes; the screens read them through getInstance().
 */
public class GameConfig {
  
  /**
   * Null until the first getInstance call creates it.
   */
  private static GameConfig instance;
  private int width;
  private int height;
  private boolean fullScreen;
  private boolean trackKeys;
  private int frameDelay;
  private boolean showFps;
  private int limit;
  private String rules;
  private String credits;
  private int startLevel;
  private int screen;
  private Font font = Font.getDefaultFont();
  
  public static GameConfig getInstance() {
    if (instance == null) {
      instance = new GameConfig();
    }
    return instance;
  }
  
  public void setWidth(int width) {
    this.width = width;
  }
  
  public int getWidth() {
    return width;
  }
  
  public void setHeight(int height) {
    this.height = height;
  }
  
  public int getHeight() {
    return height;
  }
  
  public void setFullScreen(boolean fullScreen) {
    this.fullScreen = fullScreen;
  }
  
  public void setTrackKeys(boolean trackKeys) {
    this.trackKeys = trackKeys;
  }
  
  // milliseconds the canvas sleeps between ticks
  public void setFrameDelay(int frameDelay) {
    this.frameDelay = frameDelay;
  }
  
  /**
   * GameCanvas.run sleeps this many milliseconds after every loop pass, paused or not; the default
   * of 0 adds no pause.
   */
  public int getFrameDelay() {
    return frameDelay;
  }
  
  public void setShowFps(boolean showFps) {
    this.showFps = showFps;
  }
  
  public void setLimit(int limit) {
    this.limit = limit;
  }
  
  public void setRules(String rules) {
    this.rules = rules;
  }
  
  /**
   * The text stored by setRules; null until that is called.
   */
  public String getHelpText() {
    return rules;
  }
  
  public void setCredits(String credits) {
    this.credits = credits;
  }
  
  public String getAboutText() {
    return credits;
  }
  
  public void setStartLevel(int startLevel) {
    this.startLevel = startLevel;
  }
  
  public void setScreen(int screen) {
    this.screen = screen;
  }
  
  public Font getFont() {
    return font;
  }
}
