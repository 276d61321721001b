package src;

public class Unit {
  /**
   * Pixels per step; step limits divide the 22-pixel cell by this value, for example 22 / 4 = 5
   * and 22 / 2 = 11.
   */
  protected byte speed = 0;//每隔n步为1.n=4 or 2
  protected byte x;
  protected byte y;
  protected byte direction;
  protected byte stepCount = 0;
  protected byte waitTimer = 0;
  
  protected byte baseSpeed = 0;//baseSpeed for agent  or actor,2 or 4
  protected byte status;
  protected byte kind;
  
  /**
   * The kind argument is ignored, so the agent branch below never runs from this constructor.
   */
  public Unit(byte kind) {
    // this constructor always creates kind 1
    this.kind = 1;
    direction = 3;
    if (this.kind == 2) {//agent
      this.status = 2;//moving
      baseSpeed = 2;
      speed = baseSpeed;
    } 
    else {//actor
      this.status = 0;//idle
      baseSpeed = 4;
      speed = baseSpeed;
    }
  }
  
  /**
   * Kind 2 starts moving with a speed of 2; any other kind starts idle with a speed of 4.
   */
  public Unit(byte kind, byte x, byte y) {
    this.kind = kind;
    this.x = x;
    this.y = y;
    direction = 3;
    if (this.kind == 2) {//agent
      status = 2;//moving
      baseSpeed = 2;
      speed = baseSpeed;
    } 
    else {//actor
      status = 0;//idle
      baseSpeed = 4;
      speed = baseSpeed;
    }
    
  }
}
