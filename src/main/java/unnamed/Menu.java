package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text box: the text is laid out in lines at each '\n' and at the box's width, and shown from
 * the top line that scrolling has reached.
 */
public class Menu {
  
  private Vector lines = new Vector();
  private Font font;
  private int x;
  private int y;
  private int width;
  private int height;
  private int lineHeight;
  private int topLine = 0;
  private int color = 0;
  private int alignment = 0;
  
  public void setText(String text, Font font, int x, int y, int width, int height, int lineSpacing) {
    this.font = font;
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    lineHeight = font.getHeight() + lineSpacing;
    topLine = 0;
    lines.removeAllElements();
    StringBuffer line = new StringBuffer();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '\n') {
        // Every '\n' ends a line, even an empty one. A trailing '\n' adds no empty last line,
        // since the remainder is added only when it is not empty.
        lines.addElement(line.toString());
        line.setLength(0);
        continue;
      }
      // a character that would pass the box's width starts the next line
      if (line.length() > 0 && font.stringWidth(line.toString() + c) > width) {
        lines.addElement(line.toString());
        line.setLength(0);
      }
      line.append(c);
    }
    if (line.length() > 0) {
      lines.addElement(line.toString());
    }
  }
  
  public void setColor(int color) {
    this.color = color;
  }
  
  // 2 centres each line in the box; any other value lays it from the left
  public void setAlignment(int alignment) {
    this.alignment = alignment;
  }
  
  public void paint(Graphics g) {
    g.setColor(color);
    g.setFont(font);
    for (int i = topLine; i < lines.size() && i < topLine + visibleLines(); i++) {
      int lineY = y + (i - topLine) * lineHeight;
      if (alignment == 2) {
        g.drawString((String) lines.elementAt(i), x + width / 2, lineY, Graphics.TOP | Graphics.HCENTER);
      } else {
        g.drawString((String) lines.elementAt(i), x, lineY, Graphics.TOP | Graphics.LEFT);
      }
    }
  }
  
  private int visibleLines() {
    // Only whole lines count: a height of 100 with lineHeight 18 shows 5.
    return height / lineHeight;
  }
  
  public boolean canScrollUp() {
    return topLine > 0;
  }
  
  public boolean canScrollDown() {
    // Scrolling down stops once the last line sits in the box's bottom visible row.
    return topLine + visibleLines() < lines.size();
  }
  
  public void scrollUp() {
    if (canScrollUp()) {
      topLine--;
    }
  }
  
  public void scrollDown() {
    if (canScrollDown()) {
      topLine++;
    }
  }
  
  public void reset() {
    topLine = 0;
  }
}
