/*
 * Advances one unit by one tick, chosen by its kind. A kind-2 unit looks for a clear straight line
 * to actors[0] along a shared row or column, then either wanders one cell at a time in random
 * directions or steps toward that unit. Kind 3 only completes a step, and every kind runs the same
 * post-hit timer. All state lives in the game object: occupancy holds actorIndex + 1 on a unit's
 * cell and actorIndex + 9 on a cell it has reserved, tile values 1 and 2 block movement, and bombs
 * block their own cell.
 */
package src;

public class AgentController {
  public AgentController() {
  }

  /**
   * actorIndex is the unit's slot in game.actors; storing it plus one in occupancy keeps 0 free to
   * mean an empty cell.
   */
  public final void updateAgent(Unit cu, GameScreen game, byte actorIndex) 
  {
    switch (cu.kind) 
    {
      // only finishes a step that was already started
      case 3:
      {
        // Status 1 adds one to waitTimer per call and switches to status 4 on the 32nd call,
        // returning before any movement; kinds 2 and 1 repeat this check.
        if (cu.status == 1) 
        {
          cu.waitTimer++;
          if (cu.waitTimer == 32) 
          {
            cu.status = 4;
          }
          return;
        }
        
        // stepCount is not advanced here, so the move happens only on a call where it already
        // equals 22 / speed, for example 11 at speed 2.
        int stepLimit = 22 / cu.speed;
        switch (cu.stepCount) 
        {
          case 0:
            break;

          default:
            if (cu.stepCount == stepLimit) {
              // The old cell is cleared before the coordinates change, and the new cell gets the
              // plain actorIndex + 1, which overwrites any reservation left there.
              game.occupancy[cu.x][cu.y] = 0;
              cu.x += game.dirDx[cu.direction - 1];
              cu.y += game.dirDy[cu.direction - 1];
              game.occupancy[cu.x][cu.y] = (byte) (actorIndex + 1);
              cu.stepCount = 0;
            }
            break;
        }
        break;
      }
      
      // NON-PLAYER CHARACTER
      case 2:
      {
        if (cu.status == 1) 
        {
          cu.waitTimer++;
          if (cu.waitTimer == 32) 
          {
            cu.status = 4;
          }
          return;
        }

        //line-of-sight engagement function
        lineOfSight:
        switch (cu.stepCount) 
        {
          case 0:
            // Runs only between steps, while stepCount is 0. The scans include both end cells, so
            // any tile value above 0 from this unit to actors[0] blocks engagement.
            if (game.actors[0] != null) 
            {
              boolean clear = true;
              if (cu.y == game.actors[0].y) 
              {
                if (cu.x >= game.actors[0].x) {
                  for (int i = cu.x; i >= game.actors[0].x; i--) {
                    if (game.tiles[i][cu.y] > 0)
                      clear = false;
                  }
                } 
                else {
                  for (int i = cu.x; i <= game.actors[0].x; i++) {
                    if (game.tiles[i][cu.y] > 0)
                      clear = false;
                  }
                }
                if (clear) {
                  cu.status = 3;

                  // The direction points toward actors[0]: 4 when it is at a lower or equal x, 2
                  // otherwise. Setting stepCount to 1 lets the status switch below begin the
                  // engaging step on this same call.
                  if (cu.x >= game.actors[0].x)
                    cu.direction = 4;
                  else
                    cu.direction = 2;
                  cu.stepCount = 1;
                }

              }
              else if (cu.x == game.actors[0].x) 
              {
                if (cu.y >= game.actors[0].y) 
                {
                  for (int i = cu.y; i >= game.actors[0].y; i--) {
                    if (game.tiles[cu.x][i] > 0) {
                      clear = false;
                      break;
                    }
                  }
                }
                else 
                {
                  for (int i = cu.y; i <= game.actors[0].y; i++) {
                    if (game.tiles[cu.x][i] > 0) {
                      clear = false;
                      break;
                    }
                  }
                }
                // This check uses the direction held before any line-of-sight change. A bomb in
                // that next cell returns the unit to random movement at base speed and leaves the
                // labelled switch, which skips the clear test.
                for (int b = 0; b < game.bombs.length; b++) 
                {
                  if ((game.bombs[b] != null) && (game.bombs[b].x == (cu.x + game.dirDx[cu.direction - 1]))
                      && (game.bombs[b].y == (cu.y + game.dirDy[cu.direction - 1]))) {
                    cu.stepCount = 0;
                    cu.speed = cu.baseSpeed;
                    cu.status = 2;
                    break lineOfSight;
                  }
                }
                if (clear) {
                  cu.status = 3;
                  if (cu.y >= game.actors[0].y)
                    cu.direction = 1;
                  else
                    cu.direction = 3;
                  cu.stepCount = 1;
                }
              }
              // Runs after a possible direction change, so a bomb in the cell now ahead cancels an
              // engagement that was just chosen. It also resets speed on a unit that is not lined
              // up with actors[0].
              for (int b = 0; b < game.bombs.length; b++) {
                if ((game.bombs[b] != null) && (game.bombs[b].x == (cu.x + game.dirDx[cu.direction - 1]))
                    && (game.bombs[b].y == (cu.y + game.dirDy[cu.direction - 1]))) {
                  cu.stepCount = 0;
                  cu.speed = cu.baseSpeed;
                  cu.status = 2;
                  break;
                }
              }
            }
            break;
          default:
            break;
        }

        switch (cu.status) 
        {

          case 0:
            break;
          case 1:
            break;

          // NPC moving
          case 2:
          {
            int stepLimit = 22 / cu.speed;
            switch (cu.stepCount) 
            {
              case 0:
              //start moving
              {
                // nextInt() % 4 lies in -3..3, so its absolute value is a direction index 0..3.
                // direction is stored one higher below, so index 2 becomes direction 3.
                int newdir = Math.abs(game.random.nextInt() % 4);
                int newI;
                int newJ;
                // Leaving the grid, or a tile of 1 or 2, keeps stepCount at 0, so a new random
                // direction is drawn on the next call.
                if ((newI = (cu.x + game.dirDx[newdir])) < 0
                    || newI >= game.tiles.length) {
                  break;
                } 
                else if ((newJ = (cu.y + game.dirDy[newdir])) < 0
                    || newJ >= game.tiles[0].length) {
                  break;
                } 
                else {
                  switch (game.tiles[newI][newJ]) {
                    case 1:
                    case 2:
                      break;
                    default:
                      // If the cell is held or reserved, or has a bomb on it, updateAgent returns
                      // at once without reserving anything.
                      if (game.occupancy[newI][newJ] > 0)
                        return;
                      for (int b = 0; b < game.bombs.length; b++) {
                        if ((game.bombs[b] != null) && (game.bombs[b].x == newI)
                            && (game.bombs[b].y == newJ)) {
                          return;
                        }
                      }

                      cu.stepCount = 1;
                      cu.direction = (byte) (newdir + 1);
                      // reserve the target cell: actor number plus 8
                      game.occupancy[newI][newJ] = (byte) ((actorIndex + 1) + 8);
                      break;
                  }
                }
                break;
              }
              default:
                // The starting call sets stepCount to 1 and each later call adds 1. At speed 2 the
                // limit is 11, so the unit changes cells on the 11th call after the start, and
                // stepCount returns to 0.
                if (cu.stepCount == stepLimit) 
                {

                  game.occupancy[cu.x][cu.y] = 0;
                  cu.x += game.dirDx[cu.direction - 1];
                  cu.y += game.dirDy[cu.direction - 1];
                  game.occupancy[cu.x][cu.y] = (byte) (actorIndex + 1);

                  cu.stepCount = 0;
                }

                if (cu.stepCount != 0)
                  cu.stepCount++;
            }
            break;
          }

          // NPC engaging character
          case 3:// engaging
          {
            int stepLimit = 22 / cu.speed;
            switch (cu.stepCount) {
              case 0:
                break;
              default:
                // A cell ahead that another unit holds or has reserved cancels the step, as a bomb
                // ahead does; else it is reserved again on every tick, with no bounds check against
                // the grid.
                byte ahead = game.occupancy[(cu.x + game.dirDx[cu.direction - 1])]
                    [(cu.y + game.dirDy[cu.direction - 1])];
                if (ahead != 0 && ahead != (actorIndex + 1) + 8) {
                  cu.stepCount = 0;
                  cu.speed = cu.baseSpeed;
                  cu.status = 2;
                  break;
                }
                game.occupancy[(cu.x + game.dirDx[cu.direction - 1])]
                    [(cu.y + game.dirDy[cu.direction - 1])] = (byte) ((actorIndex + 1) + 8);

                if (cu.stepCount == stepLimit) {
                  game.occupancy[cu.x][cu.y] = 0;
                  cu.x += game.dirDx[cu.direction - 1];
                  cu.y += game.dirDy[cu.direction - 1];
                  game.occupancy[cu.x][cu.y] = (byte) (actorIndex + 1);

                  cu.stepCount = 0;
                  // After one engaging step the unit returns to random movement with its base
                  // speed.
                  cu.speed = cu.baseSpeed;
                  cu.status = 2;
                }
                if (cu.stepCount != 0)
                  cu.stepCount++;
            }
            break;
          }
        }
        break;
      }

      // Kind 1 has only the post-hit timer; a unit that has not been hit does nothing.
      case 1:
      {
        if (cu.status == 1) 
        {
          cu.waitTimer++;
          if (cu.waitTimer == 32) 
          {
            cu.status = 4;
          }
          return;
        }
      }
      break;
    }
  }
  
}
