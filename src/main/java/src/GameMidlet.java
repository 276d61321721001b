package src;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Constants;
import unnamed.GameCanvas;
import unnamed.GameConfig;
import unnamed.GameSetup;

/**
 * Entry point; the canvas and instance are static so screens can reach them through getCanvas()
 * and getInstance() without holding a reference.
 */
public class GameMidlet extends MIDlet {
  
  private static GameCanvas canvas;
  private GameConfig config;
  private static GameMidlet instance;
  
  public void init() {
    GameSetup.init(1);
    
    // GameMidlet variables
    instance = this;
    
    // Game Config variables
    config = GameConfig.getInstance();
    // The config fixes a 240x320 layout; GameScreen2 reads width and height from it when each
    // screen is built.
    config.setWidth(240);
    config.setHeight(320);
    config.setFullScreen(false);
    config.setTrackKeys(true);
    // Frame delay is 100, which gives roughly ten ticks per second if it is used as the sleep
    // between frames.
    config.setFrameDelay(100);
    config.setShowFps(false);
    config.setLimit(200);
    config.setRules("游戏规则\n" +
                         "玩家控制反恐人员通过放置炸弹，消灭恐怖分子。炸弹最多一次放置3枚，人质死亡或者玩家死亡即游戏结束。\n" +
                         "游戏操作\n" +
                         "2键或向上键：上\n" +
                         "8键或向下键：下\n" +
                         "6键或向右键：右\n" +
                         "4键或向左键：左\n" +
                         "中键：放置炸弹\n" +
                         "左软键：确定/菜单\n" +
                         "右软键：返回\n");
    config.setCredits("发行商：示例游戏工作室\n" +
                         "客服电话：000-00000000");
    config.setStartLevel(0);
    config.setScreen(Constants.START);
  }
  
  public void pauseApp() {
    if (canvas != null) {
      canvas.setPaused(true);
    }
  }
  
  public void startApp() {
    // startApp can run again after pauseApp, so the config, the canvas and its thread are only
    // set up on the first call; init runs first so the screens see the config's size.
    if (canvas == null) {
      init();
      canvas = new GameCanvas(this);
      // The game screen must be set before the thread starts, or the first tick could run with no
      // screen.
      GameCanvas.setGameScreen(new GameScreen());
      new Thread(canvas).start();
    }
    
    try {
      Display display = Display.getDisplay(this);
      display.setCurrent(canvas);
    } catch (Exception ex) {
      System.out.println("Exception " + ex);
    }
    
  }
  
  public static void quit() {
    // Relies on instance, which init sets on the first startApp.
    instance.destroyApp(true);
    instance.notifyDestroyed();
  }
  
  public void destroyApp(boolean unconditional) {
  }
  
  public static GameCanvas getCanvas() {
    return canvas;
  }
  
  public static GameMidlet getInstance() {
    return instance;
  }
}
