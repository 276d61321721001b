/*
 * Checks how levels load. From the title, FIRE starts level 1 with its units placed; the level
 * select wraps both ways, keeps locked levels shut and plays practice. Each of the four levels,
 * loaded in a bare GameScreen, keeps its tiles in range, its hostage reachable and its enemies on
 * free cells.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelTest extends GameTest {
  
  // the hostage's cell and the enemy count of levels 1 to 4 in map.txt
  static final int[][] HOSTAGES = {{5, 0}, {0, 0}, {10, 5}, {5, 6}};
  /**
   * Both tables are indexed by level - 1; actors 0 and 1 are the player and the hostage, so the
   * enemies are actors 2 to 1 + count.
   */
  static final int[] ENEMIES = {2, 3, 3, 4};
  
  @Test
  public void startGameLoadsLevelOne() {
    restart();
    key(FIRE);
    waitFor("play", 4);
    GameScreen s = screen();
    // GameCanvas.run ticks inside synchronized(this), so holding the canvas's lock stops the loop
    // and all the reads see one frame.
    synchronized (canvas()) {
      assertEquals(1, get("level"));
      assertEquals(2, s.tiles[1][1]);
      assertEquals(1, s.tiles[4][0]);
      assertEquals(3, s.tiles[2][6]);
      assertEquals(6, s.actors[0].x);
      assertEquals(11, s.actors[0].y);
      assertEquals(5, s.actors[1].x);
      assertEquals(0, s.actors[1].y);
      // Each enemy must stand on one of level 1's spawn cells (0,0), (10,0), (4,4) or (9,6); &&
      // binds before ||.
      for (int i = 2; i < 4; i++) {
        int x = s.actors[i].x;
        int y = s.actors[i].y;
        assertTrue("spawn cell " + x + "," + y, (x == 0 || x == 10) && y == 0 || x == 4 && y == 4
            || x == 9 && y == 6);
      }
    }
  }
  
  @Test
  public void levelSelectBrowsesRefusesLockedLevelsAndPlaysPractice() {
    restart();
    key(RIGHT);
    key(FIRE);
    waitFor("level select", 3);
    assertEquals(1, get("level"));
    key(LEFT);
    waitFor("level select", 3);
    assertEquals("wraps to the last level", 4, get("level"));
    assertEquals("level 4's map", 3, screen().tiles[0][3]);
    // Level 4 is locked, so 300 ms after FIRE the screen must still be the level select.
    key(FIRE);
    sleep(300);
    assertEquals("locked", 3, get("screenState"));
    key(RIGHT);
    waitFor("level select", 3);
    assertEquals("wraps to the first level", 1, get("level"));
    key(RIGHT_SOFT);
    assertEquals("back to the title", 2, get("screenState"));
    key(RIGHT);
    key(FIRE);
    waitFor("level select", 3);
    key(FIRE);
    waitFor("practice", 4);
    assertTrue(is("practiceMode"));
  }
  
  static GameScreen load(int level) {
    GameScreen s = new GameScreen();
    // Field.set needs a Byte for a byte field; an Integer would throw IllegalArgumentException, as
    // reflection only widens.
    write(GameScreen.class, s, "level", new Byte((byte) level));
    write(GameScreen.class, s, "pendingScreen", new Byte((byte) 4));
    write(GameScreen.class, s, "screenState", new Byte((byte) -1));
    s.tick();
    assertEquals(4, ((Byte) read(GameScreen.class, s, "screenState")).intValue());
    return s;
  }
  
  @Test
  public void eachLevelLoadsItsTilesHostageAndEnemies() {
    for (int level = 1; level <= 4; level++) {
      GameScreen s = load(level);
      for (int x = 0; x < 11; x++) {
        for (int y = 0; y < 12; y++) {
          assertTrue(s.tiles[x][y] >= 0 && s.tiles[x][y] <= 3);
        }
      }
      assertEquals("the player starts on ground", 0, s.tiles[6][11]);
      int hx = HOSTAGES[level - 1][0];
      int hy = HOSTAGES[level - 1][1];
      assertEquals(hx, s.actors[1].x);
      assertEquals(hy, s.actors[1].y);
      assertEquals(0, s.tiles[hx][hy]);
      assertTrue("the hostage can be reached", reachable(s.tiles, hx, hy));
      assertEquals(ENEMIES[level - 1], ((Byte) read(GameScreen.class, s, "enemyCount")).intValue());
      for (int i = 2; i < 2 + ENEMIES[level - 1]; i++) {
        Unit enemy = s.actors[i];
        // occupancy holds an actor's index + 1, with 0 meaning empty.
        assertEquals("an enemy on a spawn cell of level " + level, i + 1, s.occupancy[enemy.x][enemy.y]);
        assertEquals(0, s.tiles[enemy.x][enemy.y]);
        // At least two steps from the player's start (6,11), so no enemy begins next to him.
        assertTrue(Math.abs(enemy.x - 6) + Math.abs(enemy.y - 11) >= 2);
      }
    }
  }
  
  // through ground, cover and breakable walls
  static boolean reachable(byte[][] tiles, int toX, int toY) {
    boolean[][] seen = new boolean[11][12];
    int[] queue = new int[11 * 12];
    int head = 0;
    int tail = 0;
    // Cells are coded as x * 12 + y: the start (6,11) is 83, which decodes as 83 / 12 = 6 and 83 %
    // 12 = 11. Each cell is queued at most once, so 132 slots suffice.
    queue[tail++] = 6 * 12 + 11;
    seen[6][11] = true;
    while (head < tail) {
      int x = queue[head] / 12;
      int y = queue[head++] % 12;
      for (int d = 0; d < 4; d++) {
        int nx = x + GameScreen.dirDx[d];
        int ny = y + GameScreen.dirDy[d];
        if (nx >= 0 && nx < 11 && ny >= 0 && ny < 12 && !seen[nx][ny] && tiles[nx][ny] != 2) {
          seen[nx][ny] = true;
          queue[tail++] = nx * 12 + ny;
        }
      }
    }
    return seen[toX][toY];
  }
  
  /**
   * Level 4 puts four enemies on five spawn cells: an enemy that lands on a taken cell must move
   * on to the next free one, where the scan once went back to the first and, that one taken too,
   * never ended.
   */
  @Test(timeout = 10000)
  public void aTakenSpawnCellPassesToTheNextFreeOne() {
    // Enemies can land on different spawn cells from one load to the next, so twenty loads make a
    // taken cell likely; the timeout turns an endless scan into a failure.
    for (int load = 0; load < 20; load++) {
      GameScreen s = load(4);
      for (int i = 2; i < 6; i++) {
        assertNotNull(s.actors[i]);
      }
    }
  }
}
