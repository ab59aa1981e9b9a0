package melbetia;

/**
 * Base for map entities. x is the left edge and y the bottom edge, so a box spans x to x + width
 * and y - height to y.
 */
public abstract class MovingEntity {

  static final byte PHASE_HIT = 0;
  static final byte PHASE_WALK = 1;
  static final byte PHASE_TURN = 2;
  static final byte PHASE_FALL = -1;
  /**
   * Shares the value 0 with PHASE_HIT, so one switch cannot list both as cases.
   */
  static final byte PHASE_IDLE = 0;

  static final byte KIND_FIXED = 1;
  static final byte KIND_ROAM = 2;
  static final byte KIND_CHASE = 3;
  static final byte KIND_NONE = 4;

  static final byte TILE_EMPTY = 0;
  static final byte TILE_SOLID = 1;
  static final byte TILE_LEDGE = 2;
  static final byte TILE_WATER = 3;
  static final byte TILE_SPIKE = 4;
  static final byte TILE_DOOR = 5;
  static final byte TILE_LADDER = 6;
  static final byte TILE_EXIT = 7;

  /**
   * Tile width and height, in pixels.
   */
  static final byte[] TILE_SIZE = new byte[] {24, 24};
  /**
   * Half tile width and height, in pixels.
   */
  static final byte[] HALF_TILE = new byte[] {12, 12};
  static final byte[] STEP_SIZE = new byte[] {3, 3};

  static final byte FACE_LEFT = 0;
  static final byte FACE_RIGHT = 1;
  static final byte FACE_UP = 2;
  static final byte FACE_DOWN = 3;
  static final byte FACE_NONE = 4;

  /*            */
  /* properties */
  /*            */

  /**
   * Sprite index.
   */
  byte spriteIndex;
  /**
   * Update state counter.
   */
  byte animTick;
  /**
   * Visibility flag.
   */
  boolean onScreen;

  /*     */
  /* API */
  /*     */

  /**
   * Horizontal position in world, in pixels.
   */
  int x;
  /**
   * Vertical position in world, in pixels.
   */
  int y;
  /**
   * Orientation mode.
   */
  byte mode;
  /**
   * Behaviour index.
   */
  byte behavior;

  /**
   * Initialises the instance.
   * 
   * @param spriteIndex the sprite index.
   * @param behavior behavior index
   * @param mode the instance's mode.
   * @param x the horizontal position on map, in pixels.
   * @param y the vertical position on map, in pixels.
   */
  void setPosition(byte spriteIndex, byte behavior, byte mode, int x, int y) {
    this.spriteIndex = spriteIndex;
    this.behavior = behavior;
    this.mode = mode;
    this.x = x;
    this.y = y;
  }

  /**
   * Classifies a tile type as a motion event.
   *
   * @param moveAlongX <code>true</code> if moving horizontally, else <code>false</code>.
   * @param flagType the tile's property type constant.
   * @return the appropriate motion event value.
   */
  abstract byte classifyTile(boolean moveAlongX, int flagType);

  /**
   * Gets the width of the sprite in pixels.
   * @return the width of the sprite in pixels.
   */
  abstract byte getWidth();

  /**
   * Gets the height of the sprite in pixels.
   * @return the height of the sprite in pixels.
   */
  abstract byte getHeight();

  /**
   * Updates the visibility flag.
   */
  void updateVisibility() {
    this.onScreen =
      this.x + this.getWidth() > World.cameraX
      && this.y - this.getHeight() < World.viewHeight
      && this.x < World.viewWidth
      && this.y > World.cameraY;
  }

  /**
   * Tells whether the given box overlaps this instance.
   * 
   * @param ox the horizontal position on map, in pixels.
   * @param oy the vertical position on map, in pixels.
   * @param ow the width of the box, in pixels.
   * @param oh the height of the box, in pixels.
   * @return true if the box overlaps this instance.
   */
  boolean overlaps(int ox, int oy, int ow, int oh) {
    int hax = this.x + this.getWidth(),
    hay = this.y - this.getHeight();
    // Comparisons are strict, so boxes that only touch do not overlap. With x 10 and width 5 this
    // box spans 10 to 15, and a box starting at 15 misses.
    return ow + ox > this.x
      && oy - oh < this.y
      && hax > ox
      && hay < oy;
  }

  /**
   * Checks in advance if it can move on x axis.
   * 
   * @param position the horizontal and vertical position on the map, followed by the resulting motion event.
   * @param amountX the amount of movement to compute, in pixels; must not be 0.
   * @param height the height of the box whose tiles are looked up, in pixels.
   * @return the updated position array.
   */
  int[] moveX(int[] position, int amountX, byte height) {
    // position holds x, y and the motion event. The event is written only on a stop, a clip or a
    // tile event, so a full move leaves the caller's value. An amountX of 0 throws
    // ArithmeticException at the division below. Starting at or beyond either edge, including
    // exactly 0, clamps x, sets event 1 and moves nothing.
    if (position[0] <= 0 || position[0] >= World.mapWidth) {
      // outside the map: clamp
      if (position[0] < 0) {
        position[0] = 0;
      } else if (position[0] > World.mapWidth) {
        position[0] = World.mapWidth;
      }
      position[2] = 1;
      return position;
    }
    byte[] tileOnMove = new byte[] {0, height};
    // Moves by half tile steps, testing the tiles after each step.
    int dir = amountX / Math.abs(amountX),
    step = dir * HALF_TILE[0];
    do {
      // Builds the intermediate value,
      // by computing the remaining amount of movement, adjusting it depending on its sign.
      amountX -= step;
      // The sign bits differ when the last half-tile step overshoots, so the step shrinks to the
      // remainder. With amountX 30 the steps are 12, 12, then 6.
      if (((amountX ^ step) & 0x80000000) == 0x80000000) {
        step = amountX + step;
        amountX = 0;
      }
      // Computes the effective horizontal position.
      // Collision detection may cancel that move.
      int bx = position[0];
      position[0] += step;
      // Clips contact.
      if (position[0] < 0) {
        position[0] = 0;
        position[2] = 1;
        return position;
      } else if (position[0] > World.mapWidth) {
        position[0] = World.mapWidth;
        position[2] = 1;
        return position;
      }
      while (true) {
        byte[] levelTiles = World.collectTiles(position, tileOnMove);
        boolean isGoodMove = true;
        int i = levelTiles.length - 1;
        // Iterates reverse over the tiles.
        for (; i >= 0; i--) {
          byte tileType = classifyTile(true, levelTiles[i]);
          switch (tileType) {
          case 1:
            isGoodMove = false;
            break;
          case 2:
            position[2] = tileType;
            return position;
          // Event 3 on any tile but the last snaps onto the tile edge and raises y by i half
          // tiles. On the last tile it blocks.
          case 3:
            if (i != levelTiles.length - 1) {
              position[2] = tileType;
              int originTile = position[0] / HALF_TILE[0];
              // if moving west, align on the right tile edge
              if (dir < 0) {
                // For example, x 50 moving west gives 74 then 72, the edge of the next tile, while
                // moving east gives 48.
                position[0] += MovingEntity.TILE_SIZE[0];
              }
              // round on the tile edge towards the direction
              position[0] -= position[0] % MovingEntity.TILE_SIZE[0];
              position[1] -= i * MovingEntity.HALF_TILE[1];
              int sideTile = position[1] / MovingEntity.HALF_TILE[1];
              // on odd rows, check the tile above
              if (sideTile % 2 != 0) {
                byte topTile = World.tileAt(originTile, sideTile - 1);
                if (topTile != MovingEntity.TILE_SOLID
                    && topTile != MovingEntity.TILE_WATER) {
                  position[1] -= position[1] % MovingEntity.HALF_TILE[1];
                  return position;
                }
              }
              position[1] -= position[1] % MovingEntity.TILE_SIZE[1];
              return position;
            }
            isGoodMove = false;
            break;
          }
          if (!isGoodMove) {
            position[0] -= dir;
            break;
          }
        }
        // stop when the move is allowed, or when back at the start
        if (isGoodMove || position[0] == bx) {
          break;
        }
      }
      // movement stopped short: end here
      if (position[0] != bx + step) {
        amountX = 0;
        position[2] = 1;
      }
    } while (amountX != 0);
    return position;
  }

  /**
   * Checks in advance if it can move on y axis.
   * @param position the horizontal and vertical position on the map, followed by the resulting motion event.
   * @param amountY the amount of movement to compute, in pixels; must not be 0.
   * @return the updated position array.
   */
  int[] moveY(int[] position, int amountY) {
    // map margins
    if (position[1] <= 0 || position[1] >= World.mapHeight) {
      // At or beyond an edge nothing moves. The top edge gives event 1 and the bottom edge -1,
      // while exactly 0 or mapHeight returns with the event unchanged. An amountY of 0 throws
      // ArithmeticException below.
      if (position[1] < 0) {
        position[1] = 0;
        position[2] = 1;
      } else if (position[1] > World.mapHeight) {
        position[1] = World.mapHeight;
        position[2] = -1;
      }
      return position;
    }
    // direction sign
    // beware of 0 !!!
    int dir = amountY / Math.abs(amountY),
    step = dir * HALF_TILE[1];
    // tile index : x is fixed
    int tilex = position[0] / HALF_TILE[0];
    // Only the tile at the fixed column tilex and the current row is read, both in half-tile
    // units.
    do {
      // adjust the remaining amount of movement, depending on foreseen value
      amountY -= step;
      if (((amountY ^ step) & 0x80000000) == 0x80000000) {
        step = amountY + step;
        amountY = 0;
      }
      int by = position[1];
      position[1] += step;
      // A clip ends the move, with event 1 at the top and -1 at the bottom.
      if (position[1] < 0) {
        position[1] = 0;
        position[2] = 1;
        return position;
      } else if (position[1] > World.mapHeight) {
        position[1] = World.mapHeight;
        position[2] = -1;
        return position;
      }
      boolean isGoodMove;
      do {
        // ground contact
        byte collType = World.tileAt(tilex, position[1] / HALF_TILE[1]);
        isGoodMove = true;
        switch (classifyTile(false, collType)) {
        // Events -1 and 2 end the move at once. Events 1 and 3 block, backing off one pixel per
        // retest until free or back at by.
        case -1:
          position[2] = -1;
          return position;
        case 2:
          position[2] = 2;
          return position;
        case 1:
        case 3:
          isGoodMove = false;
          break;
        case 4:
          // Event 4 snaps x to a tile centre. x 30 (even half tile 2) gives 42 then 36, and x 40
          // (odd half tile 3) gives 36 too.
          if (tilex % 2 == 0) {
            position[0] += MovingEntity.HALF_TILE[0];
          }
          position[0] -= position[0] % MovingEntity.HALF_TILE[0];
          position[2] = 4;
          return position;
        default:
          break;
        }
        if (!isGoodMove) {
          position[1] -= dir;
        }
      } while (!isGoodMove && position[1] != by);
      // movement stopped short: end here
      if (position[1] != by + step) {
        amountY = 0;
        position[2] = 1;
      }
    } while (amountY != 0);
    return position;
  }
}
