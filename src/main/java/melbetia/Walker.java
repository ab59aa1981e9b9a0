package melbetia;

import javax.microedition.lcdui.Graphics;

/**
 * Walks horizontally and sinks 2 pixels per update. It hits markers, units or the player, and is
 * done once animTick passes PHASE_WALK, either after a hit or after leaving the screen.
 */
public class Walker
extends MovingEntity
{
  static final byte STATE_ALIVE = 1;

  /*            */
  /* properties */
  /*            */

  // horizontal movement step per update, for each sprite
  private static final byte[] stepSizes = {10, TILE_SIZE[0], HALF_TILE[0], 15};
  // damage dealt to a hit unit, for each sprite
  private static final byte[] damages = {15, 5, 10, 10};

  /*        */
  /* design */
  /*        */

  private static final SpriteSheet[] frames = new SpriteSheet[] {
    new SpriteSheet(-1, new byte[] {16, 21, 16, 21}, new byte[] {21, 21, 21, 21}, "b0"),
    new SpriteSheet(1, new byte[] {13}, new byte[] {11}, "b1"),
    new SpriteSheet(-1, new byte[] {16, 18, 16, 18}, new byte[] {18, 18, 18, 18}, "b2"),
    new SpriteSheet(1, new byte[] {42}, new byte[] {18}, "b3")
  };

  /*                       */
  /* runtime state members */
  /*                       */

  private byte frameIndex;

  /*                   */
  /* intermediate data */
  /*                   */

  private final static byte MAX_TURNS = 2;

  /**
   * Initialises the instance.
   * 
   * @param spriteIndex the sprite index.
   * @param mode the instance's mode.
   * @param behavior behavior index
   * @param x the horizontal position on map, in pixels.
   * @param y the vertical position on map, in pixels.
   */
  void setPosition(byte spriteIndex, byte mode, byte behavior, int x, int y) {
    // The parent takes behavior before mode, the reverse of this method's own parameter order.
    super.setPosition(spriteIndex, behavior, mode, x, y);
    this.animTick = PHASE_IDLE;
    this.frameIndex = 0;
    // For modes 0, 1 and 7 the given x becomes the right edge, because x is moved left by the
    // sprite width.
    switch(this.mode) {
    case FACE_LEFT:
    case FACE_RIGHT:
    case 7:
      this.x -= this.getWidth();
      break;
    default:
      break;
    }
  }

  /**
   * Switches to the next animation frame.
   * May wrap to the first frame.
   * @return true if the animation cycle wrapped, else false.
   */
  private boolean advanceFrame() {
    // Wraps to frame 0 at the frame count, so frameIndex always stays a valid frame of the sheet.
    if (++this.frameIndex >= frames[this.spriteIndex].getFrameCount()) {
      this.frameIndex = 0;
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns the sprite's height in pixels.
   * @return the sprite's height in pixels.
   */
  byte getHeight() {
    return frames[this.spriteIndex].getHeight(this.frameIndex);
  }

  /**
   * Returns the sprite's width in pixels.
   * @return the sprite's width in pixels.
   */
  byte getWidth() {
    return frames[this.spriteIndex].getWidth(this.frameIndex);
  }

  /**
   * Moves the instance, advances its animation and checks for hits.
   */
  void update() {
    switch (this.animTick) {
    // The first update only leaves PHASE_IDLE, without moving or testing hits.
    case PHASE_IDLE:
      this.animTick = MovingEntity.PHASE_WALK;
      return;
    default:
      this.updateVisibility();
      // Off screen the counter passes PHASE_WALK, so isTriggered turns true without any hit.
      if (!this.onScreen) {
        ++this.animTick;
        return;
      }
      this.advanceFrame();
      // Only FACE_NONE moves right; every other mode moves left by the sprite's step size.
      if (this.mode == FACE_NONE) {
        this.x += stepSizes[this.spriteIndex];
      } else {
        this.x -= stepSizes[this.spriteIndex];
      }
      // y is the bottom edge and grows downward, so the walker drops 2 pixels per update.
      this.y += 2;
      // detect collisions with markers or units
      switch (this.behavior) {
      case 0:
        // Behavior 0 hits the first fresh marker, then the first unit of behavior 1 in play. The
        // break leaves only the marker loop, so both can be hit in one update.
        byte markerCount = World.markerCount;
        for (int i = 0; i < markerCount; i++) {
          byte markerSlot = World.markerIds[i];
          if (World.markers[markerSlot].isFresh()
              && this.detectHit(this.x, this.y, World.markers[markerSlot].x, World.markers[markerSlot].y, World.markers[markerSlot].getWidth(), World.markers[markerSlot].getHeight())) {
            World.markers[markerSlot].countHit();
            ++this.animTick;
            break;
          }
        }
        byte unitCount = World.unitCount;
        for (int i = 0; i < unitCount; i++) {
          byte unitSlot = World.unitIds[i];
          if (World.units[unitSlot].behavior == 1) {
            if (World.units[unitSlot].isInPlay()
                && this.detectHit(this.x, this.y, World.units[unitSlot].x, World.units[unitSlot].y, World.units[unitSlot].getWidth(), World.units[unitSlot].getHeight())) {
              // Damage is 0 when (mode >> 1) % 3 is 0, else 4. Modes 0, 1, 6 and 7 give 0, and
              // modes 2 to 5 give 4.
              World.units[unitSlot].takeDamage((this.mode >> 1) % 3 == 0 ? 0 : 4, Walker.damages[this.spriteIndex]);
              ++this.animTick;
              break;
            }
          }
        }
        break;
      case 1:
        // Behavior 1 only tests the player unit; any other behavior moves without hit tests.
        byte playerIndex = World.playerIndex;
        if (this.detectHit(this.x, this.y, World.units[playerIndex].x, World.units[playerIndex].y, World.units[playerIndex].getWidth(), World.units[playerIndex].getHeight())) {
          World.units[playerIndex].takeDamage((this.mode >> 1) % 3 == 0 ? 0 : 4, Walker.damages[this.spriteIndex]);
          ++this.animTick;
          return;
        }
      }
      if (this.animTick != PHASE_WALK) {
        return;
      }
    }
  }

  /**
   * Tells whether or not the instance is done, after a hit or after leaving the screen.
   * @return true if the instance is done.
   */
  boolean isTriggered() {
    // True after a hit or after an off-screen update; PHASE_IDLE and PHASE_WALK are the live
    // states.
    return this.animTick > PHASE_WALK;
  }

  /**
   * Classifies a tile type as a motion event.
   *
   * @param moveAlongX <code>true</code> if moving horizontally, else <code>false</code>.
   * @param flagType the tile's property type constant.
   * @return 1 if the tile blocks, else 0.
   */
  byte classifyTile(boolean moveAlongX, int flagType) {
    // Solid and water tiles block; every other tile lets the walker pass.
    switch (flagType) {
    case TILE_SOLID:
    case TILE_WATER:
      return 1;
    default:
      return 0;
    }
  }

  /**
   * Draws the instance on world layer.
   *
   * @param g the <code>Graphics</code> instance.
   */
  void draw(Graphics g) {
    if (this.onScreen) {
      int x = this.x - World.cameraX;
      // y is the bottom edge, so the top-left corner sits height pixels above it, offset by the
      // camera.
      int y = this.y - World.cameraY - this.getHeight();
      frames[this.spriteIndex].drawFrame(g, x, y, this.frameIndex);
    }
  }

  /**
   * Detects if the instance collides another entity.
   * First tests for overlapping boxes, then for alignment along the instance's axis
   * of motion.
   * @param x horizontal position of instance, in pixels
   * @param y vertical position of instance, in pixels
   * @param tx horizontal position of obstacle, in pixels
   * @param ty vertical position of obstacle, in pixels
   * @param tw obstacle width, in pixels
   * @param th obstacle height, in pixels
   * @return true if collides.
   *
   */
  private boolean detectHit(int x, int y, int tx, int ty, int tw, int th) {
    // first check
    if (this.overlaps(tx, ty, tw, th)) {
      return true;
    }
    // intermediate data
    int deltaX = tx - this.x;
    int deltaY = ty - this.y;
    int maxWidth, maxHeight;
    // second check
    switch (this.mode) {
    case FACE_LEFT:
    case FACE_NONE:
      maxHeight = Math.max(this.getHeight(), th);
      if (Math.abs(deltaY) < maxHeight && deltaX * (x - tx) >= 0) {
        return true;
      }
      break;
    case FACE_UP:
    case 6:
      maxWidth = Math.max(this.getWidth(), tw);
      if (Math.abs(deltaX) < maxWidth && deltaY * (y - ty) >= 0) {
        return true;
      }
      break;
    case FACE_DOWN:
    default:
      return false;
    }
    return false;
  }
}
