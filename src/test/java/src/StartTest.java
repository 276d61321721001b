/*
 * Checks that the logo (state 1) comes first, then the title, whose menu wraps between items 0 and
 * 5.
 */
package src;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest extends GameTest {
  
  static int firstScreen;
  
  @BeforeClass
  public static void seeFirstScreen() {
    firstScreen = get("screenState");
  }
  
  @Test
  public void logoThenTitle() {
    assertEquals("logo first", 1, firstScreen);
    waitFor("title after the logo", 2);
  }
  
  @Test
  public void titleMenuCyclesBothWaysAndOpensAnItem() {
    // Trace: RIGHT and '6' give 2; LEFT, '4' and UP give -1, wrapped to 5; DOWN and '8' give 7,
    // wrapped to 1; three '2's give 4, the about item.
    waitFor("title", 2);
    key(RIGHT);
    key('6');
    assertEquals(2, get("menuIndex"));
    key(LEFT);
    key('4');
    key(UP);
    assertEquals("wraps to the last item", 5, get("menuIndex"));
    key(DOWN);
    key('8');
    assertEquals("wraps to the first item", 1, get("menuIndex"));
    key('2');
    key('2');
    key('2');
    key(FIRE);
    assertEquals("about", 9, get("screenState"));
    key(RIGHT_SOFT);
    assertEquals(2, get("screenState"));
  }
}
