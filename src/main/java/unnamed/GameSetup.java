package unnamed;

/**
 * Handset set-up: the key codes that a handset type's soft keys send.
 */
public class GameSetup {
  
  public static int leftSoftKey;
  public static int rightSoftKey;
  
  /**
   * Any other type leaves both codes at 0.
   */
  public static void init(int type) {
    // type 1: the left and right soft keys send -6 and -7
    if (type == 1) {
      leftSoftKey = -6;
      rightSoftKey = -7;
    }
  }
}
