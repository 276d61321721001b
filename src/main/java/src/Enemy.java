/*
 * Counts a bomb's ticks. On the 44th tick it marks as hit the units on its cell and along four
 * straight lines, then records how far each line reached in pathLengths. Each call also sets state
 * from the tick count.
 */
package src;

public class Enemy {
  protected byte x;
  protected byte y;
  private byte tickCount = 0; // explodes at tick 44
  protected byte state; // 爆炸 6帧
  protected byte[] pathLengths = new byte[4];

  public Enemy(byte x, byte y) {
    state = 0;
    this.x = x;
    this.y = y;
  }

  protected final void update(GameScreen game) {
    tickCount++;

    if (tickCount == 44) {
      if (game.occupancy[x][y] != 0) {
        // For actor slots 0 to 6, occupancy % 8 - 1 gives the slot from both a held cell (index +
        // 1) and a reserved cell (index + 9).
        game.actors[(game.occupancy[x][y] % 8) - 1].status = 1;
        if (((game.occupancy[x][y] % 8) - 1) == 0)
          game.actors[(game.occupancy[x][y] % 8) - 1].stepCount = 0;
      }
      for (byte dir = 0; dir < 4; dir++) {
        boolean cont = true;
        byte dist = 0;
        int cellX = (x + GameScreen.dirDx[dir]);
        int cellY = (y + GameScreen.dirDy[dir]);
        while (cont) {
          // chain reaction: bombs in the blast path go off next tick
          for (int b = 0; b < game.bombs.length; b++) {
            if ((game.bombs[b] != null) && (game.bombs[b].state != 5)
                && (game.bombs[b].x == cellX) && (game.bombs[b].y == cellY)) {
              game.bombs[b].tickCount = 43;
            }
          }
          if (cellX < 0 || cellX >= game.tiles.length) {
            pathLengths[dir] = dist;
            break;
          } else if (cellY < 0 || cellY >= game.tiles[0].length) {
            pathLengths[dir] = dist;
            break;
          } else {
            if (game.occupancy[cellX][cellY] != 0) {
              game.actors[(game.occupancy[cellX][cellY] % 8) - 1].status = 1;
              if (((game.occupancy[cellX][cellY] % 8) - 1) == 0)
                game.actors[(game.occupancy[cellX][cellY] % 8) - 1].stepCount = 0;
            }
            // A blocking tile stops the line but is still counted, so a tile two cells away gives
            // a length of 2. The grid edge stops the line without counting.
            if (game.tiles[cellX][cellY] == 2 || game.tiles[cellX][cellY] == 1) {
              cont = false;
            }
            dist++;
            cellX += GameScreen.dirDx[dir];
            cellY += GameScreen.dirDy[dir];
          }

        }
        pathLengths[dir] = dist;
      }

    }

    // calculate state according to time
    if (tickCount < 40) {
      // Before tick 40 the value switches every two ticks: ticks 2 and 3 give 2, and ticks 4 and 5
      // give 1.
      state = (byte) (((tickCount % 4) / 2) + 1);
    } 
    else if (tickCount < 42) {
      state = 3;
    } 
    else if (tickCount < 44) {
      state = 4;
    } 
    else if (tickCount < 48) {
      state = 5;
    } 
    else {
      state = 6;
    }

  }
}
