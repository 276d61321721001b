/*
 * Draws one burst per call. Phase 1 grows a ring of eight small crosses around a random point by 2
 * pixels per call. Phase 2 moves the finished ring down as short streaks until it passes y 280.
 * Phase 3 draws nothing. phase is visible to the package, so code outside the class can see when
 * an effect has reached 3.
 */
package src;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class ExplosionEffect {
  private short x;
  private short y;
  private byte colorIndex;
  protected byte phase;// phase 1 = expanding, 2 = falling, 3 = finished
  private byte radius;
  private byte speed;
  private byte maxRadius;

    /**
     * Seven RGB values; colorIndex picks one at random for each effect.
     */
    private static int colors[] = 
        {
            0xFFFFFF,
            0xFCEF5B,
            0xF51818,
            0x2718F5, 
            0x18F5E9,
            0x5B71FC,
            0x18F547
        };

  public ExplosionEffect(Random r) 
  {
    // Each value is abs(nextInt() % n) plus an offset. This gives colorIndex 0..6, x 35..164, y
    // 30..99, speed 6..9 pixels per fall step and maxRadius 40..59.
    this.colorIndex = (byte) Math.abs(r.nextInt() % 7);
    this.phase = 1;
    this.x = (short) (Math.abs(r.nextInt() % 130) + 35);
    this.y = (short) (Math.abs(r.nextInt() % 70) + 30);
    this.speed = (byte) (Math.abs(r.nextInt() % 4) + 6);
    this.maxRadius = (byte) (Math.abs(r.nextInt() % 20) + 40);
  }
 
  protected final void draw(Graphics g) 
  {
    
    switch (this.phase) 
    {
      case 1:
        this.radius += 2;
        // 10/14 is close to 1/√2, so the four diagonal points at (±l, ±l) sit near the circle of
        // the given radius; radius 20 gives l = 14.
        int l = (this.radius * 10) / 14;
        g.setColor(colors[this.colorIndex]);
        g.drawLine(this.x, this.y - this.radius - 1, this.x, this.y - this.radius + 1);
        g.drawLine(this.x + this.radius, this.y - 1, this.x+ this.radius, this.y + 1);
        g.drawLine(this.x, this.y + this.radius - 1, this.x, this.y + this.radius + 1);
        g.drawLine(this.x - this.radius, this.y - 1, this.x - this.radius, this.y + 1);
        g.drawLine(this.x + l, this.y - l - 1, this.x + l, this.y - l + 1);
        g.drawLine(this.x + l, this.y + l - 1, this.x + l, this.y + l + 1);
        g.drawLine(this.x - l, this.y + l - 1, this.x - l, this.y + l + 1);
        g.drawLine(this.x - l, this.y - l - 1, this.x - l, this.y - l + 1);

        g.drawLine(this.x - 1, this.y - this.radius, this.x + 1, this.y - this.radius);
        g.drawLine(this.x + this.radius - 1, this.y, this.x + this.radius + 1, y);
        g.drawLine(this.x - 1, this.y + this.radius, this.x + 1, this.y + this.radius);
        g.drawLine(this.x - this.radius - 1, this.y, this.x - this.radius + 1, this.y);
        g.drawLine(this.x + l - 1, this.y - l, this.x + l + 1, this.y - l);
        g.drawLine(this.x + l - 1, this.y + l, this.x + l + 1, this.y + l);
        g.drawLine(this.x - l - 1, this.y + l, this.x - l + 1, this.y + l);
        g.drawLine(this.x - l - 1, this.y - l, this.x - l + 1, this.y - l);

        // The centre pixel of each of the eight crosses is redrawn in white over its coloured
        // arms.
        g.setColor(0xFFFFFF); 
        g.drawLine(this.x, this.y - this.radius, this.x, this.y - this.radius);
        g.drawLine(this.x + this.radius, this.y, this.x+ this.radius, this.y);
        g.drawLine(this.x, this.y + this.radius, this.x, this.y + this.radius);
        g.drawLine(this.x - this.radius, this.y, this.x - this.radius, this.y);
        g.drawLine(this.x + l, this.y - l, this.x + l, this.y - l);
        g.drawLine(this.x + l, this.y + l, this.x + l, this.y + l);
        g.drawLine(this.x - l, this.y + l, this.x - l, this.y + l);
        g.drawLine(this.x - l, this.y - l, this.x - l, this.y - l);


        // The radius grows before this test. With maxRadius 40, the ring is drawn at 2, 4, ...,
        // 42, and phase 2 starts after the 42-pixel frame.
        if (this.radius > this.maxRadius)
          this.phase = 2;
      break;

      case 2:
        // The radius no longer changes. The whole ring moves down by speed on each call, and each
        // of its points trails a 3-pixel line above it.
        this.y += speed;

        int m = (this.radius * 10) / 14;

        g.setColor(colors[this.colorIndex]);
        g.drawLine(this.x, this.y - this.radius, this.x, this.y - this.radius - 3);
        g.drawLine(this.x + this.radius, this.y, this.x+ this.radius, this.y - 3);
        g.drawLine(this.x, this.y + this.radius, this.x, this.y + this.radius - 3);
        g.drawLine(this.x - this.radius, this.y, this.x - this.radius, this.y - 3);
        g.drawLine(this.x + m, this.y - m, this.x + m, this.y - m - 3);
        g.drawLine(this.x + m, this.y + m, this.x + m, this.y + m - 3);
        g.drawLine(this.x - m, this.y + m, this.x - m, this.y + m - 3);
        g.drawLine(this.x - m, this.y - m, this.x - m, this.y - m - 3);

        if ((this.y + this.radius) > 280)
          this.phase = 3;
      break;

    }
	}
}
