package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Constants {
  
  // the logo screen, where a game starts
  public static final int START = 1;
  public static final Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  public static final Font resultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  
  /**
   * Images already loaded, by resource name; the screens ask for the same ones every frame.
   */
  private static Hashtable images = new Hashtable();
  private static Random random = new Random();
  
  /**
   * A resource that cannot be read gives null. It is not cached, so every later call tries to read
   * it again.
   */
  public static Image loadImage(String name) {
    Image image = (Image) images.get(name);
    if (image == null) {
      try {
        image = Image.createImage(name);
        images.put(name, image);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return image;
  }
  
  /**
   * After this, the next loadImage of each name reads the image again.
   */
  public static void clearCache() {
    images.clear();
  }
  
  public static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
    g.drawImage(image, x, y, anchor);
  }
  
  public static void drawRegion(Graphics g, Image image, int xSrc, int ySrc, int width, int height,
      int transform, int x, int y, int anchor) {
    g.drawRegion(image, xSrc, ySrc, width, height, transform, x, y, anchor);
  }
  
  // a number from min to max, both included
  public static int randomInt(int min, int max) {
    // max must not be below min, or nextInt gets a bound of 0 or less and throws. E.g.
    // randomInt(2, 4) gives 2, 3 or 4.
    return min + random.nextInt(max - min + 1);
  }
}
