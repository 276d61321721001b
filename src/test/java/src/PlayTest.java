package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Level 1 from the title; a test sets its scene by moving units, killing enemies or laying bombs
 * while the game loop waits on the canvas.
 */
public class PlayTest extends GameTest {
  
  static GameScreen startGame() {
    restart();
    key(FIRE);
    waitFor("play", 4);
    return screen();
  }
  
  // moves unit i, standing, to a cell
  static void place(GameScreen s, int i, int x, int y) {
    Unit unit = s.actors[i];
    // A moving unit also holds the cell it steps into, so both marks are cleared before the move.
    s.occupancy[unit.x][unit.y] = 0;
    if (unit.stepCount != 0) {
      // direction counts from 1, while dirDx and dirDy count from 0.
      s.occupancy[unit.x + GameScreen.dirDx[unit.direction - 1]][unit.y
          + GameScreen.dirDy[unit.direction - 1]] = 0;
    }
    unit.stepCount = 0;
    unit.x = (byte) x;
    unit.y = (byte) y;
    s.occupancy[x][y] = (byte) (i + 1);
  }
  
  // a hit unit at the end of its 32 ticks: it dies on the next tick
  static void kill(GameScreen s, int i) {
    s.actors[i].status = 1;
    s.actors[i].waitTimer = 31;
  }
  
  static void waitUntil(String what, int ticks, Condition condition) {
    // This allows 100 ms per tick plus 3 seconds; e.g. 10 ticks give 4 seconds.
    long end = System.currentTimeMillis() + ticks * 100 + 3000;
    while (!condition.holds() && System.currentTimeMillis() < end) {
      sleep(5);
    }
    assertTrue(what, condition.holds());
  }
  
  interface Condition {
    boolean holds();
  }
  
  @Test
  public void thePlayerMovesAndWallsAndBombsStopHim() {
    final GameScreen s = startGame();
    key(LEFT);
    assertEquals("a solid wall", 0, s.actors[0].stepCount);
    key('8');
    // '8' is down, and the player stands on the bottom row, 11.
    assertEquals("the map's edge", 0, s.actors[0].stepCount);
    key(UP);
    waitUntil("a step up", 10, new Condition() {
      public boolean holds() {
        return s.actors[0].y == 10 && s.actors[0].stepCount == 0;
      }
    });
    assertEquals(6, s.actors[0].x);
    // '5' lays a bomb on the player's cell, (6,10).
    key('5');
    assertEquals(10, s.bombs[0].y);
    key(DOWN);
    waitUntil("a step down", 10, new Condition() {
      public boolean holds() {
        return s.actors[0].y == 11 && s.actors[0].stepCount == 0;
      }
    });
    // '2' is up, back toward the bomb's cell.
    key('2');
    assertEquals("the bomb", 0, s.actors[0].stepCount);
  }
  
  @Test
  public void aBlastClearsABreakableWallKillsAnEnemyAndSetsOffABombInItsPath() {
    final GameScreen s = startGame();
    final Enemy first = new Enemy((byte) 7, (byte) 0);
    Enemy second = new Enemy((byte) 8, (byte) 0);
    synchronized (canvas()) {
      // row 0: the breakable wall (6,0), the bombs at (7,0) and (8,0), the enemy at (9,0)
      place(s, 2, 9, 0);
      // Enemy 3 dies on the next tick and takes no part in the blast.
      kill(s, 3);
      s.bombs[0] = first;
      s.bombs[1] = second;
      // Only the first bomb's fuse is set; the second must go off from the first one's blast.
      write(Enemy.class, first, "tickCount", new Byte((byte) 40));
    }
    waitUntil("the first bomb goes off", 10, new Condition() {
      public boolean holds() {
        return first.state >= 5;
      }
    });
    synchronized (canvas()) {
      assertTrue("the second goes off with it", second.state >= 5);
      assertEquals("the enemy is hit", 1, s.actors[2].status);
    }
    waitUntil("the wall is cleared", 10, new Condition() {
      public boolean holds() {
        return s.tiles[6][0] == 0;
      }
    });
    waitUntil("the enemy dies", 40, new Condition() {
      public boolean holds() {
        return s.actors[2] == null;
      }
    });
    assertEquals("the hostage stands", 0, s.actors[1].status);
  }
  
  @Test
  public void anEnemyNextToThePlayerLosesTheLevel() {
    GameScreen s = startGame();
    synchronized (canvas()) {
      place(s, 2, 6, 10);
    }
    waitFor("lost", 6);
    assertEquals(4, s.actors[0].status);
    // The hostage, unit 1, still marks its cell with 2.
    assertEquals("the hostage's cell", 2, s.occupancy[5][0]);
    key(FIRE);
    waitFor("title", 2);
  }
  
  /**
   * Level 2 has three enemies: the third one next to the player, after the first has died, once
   * stopped the game with a NullPointerException.
   */
  @Test
  public void theThirdEnemyAfterTheFirstHasDiedLosesTheLevel() {
    restart();
    set("savedLevel", new Byte((byte) 1));
    // With savedLevel 1, level select lets level 2 be played.
    key(RIGHT);
    key(FIRE);
    waitFor("level select", 3);
    key(RIGHT);
    waitFor("level select", 3);
    key(FIRE);
    waitFor("level 2", 4);
    GameScreen s = screen();
    synchronized (canvas()) {
      // Enemy 2, the first, dies, and enemy 4, the third, stands next to the player.
      kill(s, 2);
      place(s, 4, 6, 10);
    }
    waitFor("lost", 6);
  }
  
  /**
   * An enemy that charged with another enemy in the cell ahead once wrote its own mark over that
   * enemy's cell.
   */
  @Test
  public void aChargingEnemyLeavesTheCellAheadToTheUnitThere() {
    final GameScreen s = startGame();
    synchronized (canvas()) {
      // column 0 is open from row 5 down: the player at its foot, two enemies in line above him
      place(s, 0, 0, 11);
      place(s, 3, 0, 9);
      place(s, 2, 0, 8);
    }
    waitUntil("the nearer enemy charges", 5, new Condition() {
      public boolean holds() {
        return s.actors[3].stepCount >= 3;
      }
    });
    synchronized (canvas()) {
      // occupancy 4 is unit 3's mark.
      assertEquals("its cell stays its own", 4, s.occupancy[0][9]);
    }
  }
  
  static void winLevelOne(GameScreen s) {
    synchronized (canvas()) {
      kill(s, 2);
      kill(s, 3);
      // The breakable wall at (6,0) goes, so a step left from (7,0) brings the player next to the
      // hostage at (5,0).
      s.tiles[6][0] = 0;
      place(s, 0, 7, 0);
    }
    key(LEFT);
    waitFor("won", 5);
  }
  
  @Test
  public void aWinShowsFireworksSavesProgressAndTheNextStartReadsIt() throws Exception {
    final GameScreen s = startGame();
    winLevelOne(s);
    waitUntil("fireworks", 2, new Condition() {
      public boolean holds() {
        return ((NodeList) read(GameScreen.class, s, "spriteList")).head != null;
      }
    });
    key(FIRE);
    waitFor("level 2", 4);
    assertEquals(2, get("level"));
    // The save holds the last level won in the first byte of record 1.
    RecordStore store = RecordStore.openRecordStore("CS_S60_1_0", false);
    assertEquals(1, store.getRecord(1)[0]);
    store.closeRecordStore();
    restart();
    assertEquals(1, get("savedLevel"));
  }
  
  @Test
  public void aPracticeWinReturnsToLevelSelectAndSavesNothing() {
    restart();
    set("savedLevel", new Byte((byte) 0));
    // With savedLevel 0, only level 1 is open, and FIRE plays it as practice.
    key(RIGHT);
    key(FIRE);
    waitFor("level select", 3);
    key(FIRE);
    waitFor("practice", 4);
    winLevelOne(screen());
    key(FIRE);
    waitFor("level select", 3);
    assertEquals(0, get("savedLevel"));
    // Going back to level select clears the player's unit.
    assertNull(screen().actors[0]);
  }
}
