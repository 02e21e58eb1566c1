/*
 * Simulates and draws one shot or effect on the map, with behaviour chosen by an integer kind: 0
 * an instant line shot, 1 a straight or homing sprite shot, 5 a straight sprite shot, 2 and 4
 * shots that travel to a point and then explode, 3 a stationary animation. The constructor picks
 * the tile set, launch sets the start point and motion, and update then advances by elapsed ticks
 * until it sets finished, while render draws the current state. Hits go to the chain of units
 * returned by MainGame.findUnitInRange and linked through nextCandidate. releaseTarget drops
 * references to a unit and ends the shot if that unit was its homing target.
 */
package userapp;

import vallevel.SpriteCanvas;

final class Projectile {
  public static final int STATE_LOAD;
  public static final int STATE_FLY;
  public static final int PHASE_ZERO;
  public static final int PHASE_ONE;
  public static final int PHASE_TWO;
  public static final int PHASE_THREE;
  public static final int PHASE_FOUR;
  public static final int PHASE_FIVE;
  public static final int PHASE_SIX;
  private static final int MAX_STAGE;
  private static final int MAX_FRAME;
  private static final int COLOR_LIGHT;
  private static final int COLOR_DARK;
  private int kind;
  private int x;
  private int y;
  /**
   * Meaning depends on kind: the per-1000-tick velocity for kinds 1 and 5, the offset to the
   * line's end for kind 0, and the launch point for kinds 2 and 4, which is used to measure travel
   * progress.
   */
  private int dx;
  private int dy;
  private int side;
  /**
   * Unit the shot came from; its position is the start point, and it is passed as the source to
   * findUnitInRange and handleProjectile.
   */
  private Unit target;
  private boolean finished;
  /**
   * Landing point for kinds 2 and 4.
   */
  private int targetX;
  private int targetY;
  private Unit homingTarget;
  private int speed;
  /**
   * For kind 0, counts updates up to MAX_STAGE; for kinds 2 and 4, 0 means in flight, 1 landed and
   * 2 exploding.
   */
  private int stage;
  private SpriteAnimation animation;
  private int frame;
  /**
   * Animation row; kinds 1 and 5 switch it to 2 on impact, and the next update then ends them.
   */
  private int direction;

  /**
   * Collects the units within this kind's blast radius around the current point; with onlyIfHit
   * true, nothing happens unless one is found. Otherwise the shot enters stage 2 and swaps to the
   * explosion tile set. Each unit in the chain is then hit with a null source, and the shot ends
   * once that animation has played.
   */
  private void detonate(boolean onlyIfHit) {
    Unit hit = MainGame.findUnitInRange(
        target,
        x,
        y,
        kind == 4 ? MainGame.discBlastRadius : MainGame.grenadeBlastRadius,
        false,
        false);
    if (!onlyIfHit || hit != null) {
      stage = 2;
      animation = MainGame.getTileSet(9);
      frame = 0;
      direction = 0;
      for (; hit != null; hit = hit.nextCandidate) {
        hit.handleProjectile(null, side);
      }
    }
  }

  /**
   * Picks the tile set for the kind; kind 0 draws plain lines and any unknown kind returns early,
   * so both leave animation null.
   */
  Projectile(int kind, int side) {
    finished = false;
    frame = 0;
    this.kind = kind;
    this.side = side;
    switch (kind) {
      case 1:
        animation = MainGame.getTileSet(8);
        direction = 0;
        break;
      case 2:
      case 4:
        animation = MainGame.getTileSet(18);
        direction = 0;
        break;
      case 3:
        animation = MainGame.getTileSet(9);
        direction = 0;
        break;
      case 5:
        animation = MainGame.getTileSet(19);
        direction = 0;
        break;
      case 0:
      default:
        return;
    }
  }

  int getX() {
    return x;
  }

  int getY() {
    return y;
  }

  int getDx() {
    return dx;
  }

  int getDy() {
    return dy;
  }

  boolean isFinished() {
    return finished;
  }

  Unit getTarget() {
    return target;
  }

  /**
   * Sets up position and motion for the kind, and kind 0 also resolves its hit at once. Any
   * exception is swallowed, leaving the fields set only as far as they got.
   */
  void launch(Unit unit, Unit homing, int toX, int toY, int spd) {
    try {
      switch (kind) {
        case 0:
          target = unit;
          x = target.getX();
          y = target.getY();
          // The line starts a third of the way from the shooter to the aim point; for example, a
          // shooter at 0 aiming at 300 starts at 100.
          x += (toX - x) / 3;
          y += (toY - y) / 3;
          dx = toX - x;
          dy = toY - y;
          stage = 0;
          MainGame.sweepLine(x, y, dx, dy, true);
          // The line's offset is read back from MapView.screenPoint after the sweep.
          dx = MapView.screenPoint[0];
          dy = MapView.screenPoint[1];
          int sqrDist = MainGame.sqrDistance(x, y, x + dx, y + dy);
          int fixmag = MainGame.fixSqrt(sqrDist);
          // combineDist is called first with the line direction and then with its perpendicular
          // (-dy, dx). The homing unit is damaged when the first result lies between 0 and the
          // squared length plus a radius margin, and the second lies within that margin; the
          // margin is the unit's radius scaled by the line length fixmag.
          int temp = MainGame.combineDist(dx, dy, homing.getX() - x, homing.getY() - y);
          if (0 <= temp && temp <= sqrDist + MainGame.mulFix(fixmag, homing.getRadius())) {
            temp = MainGame.combineDist(-dy, dx, homing.getX() - x, homing.getY() - y);
            if (Math.abs(temp) <= MainGame.mulFix(fixmag, homing.getRadius())) {
              unit.applyDamage(homing, side);
            }
          }
          break;
        case 1:
          direction = 0;
          target = unit;
          x = target.getX();
          y = target.getY();
          homingTarget = homing;
          speed = spd;
          stage = 0;
          int dx0 = toX - x;
          int dy0 = toY - y;
          if (homingTarget != null) {
            // homing shots start turned 45 degrees off the aim line
            dx =
                MainGame.mulFix(2896, dx0) + MainGame.mulFix(2896, dy0);
            dy =
                MainGame.mulFix(2896, dy0) - MainGame.mulFix(2896, dx0);
          } else {
            dx = dx0;
            dy = dy0;
          }
          // Scales the direction to length speed; a zero-length aim leaves dx and dy at zero.
          fixmag = MainGame.fixSqrt(MainGame.fixSquare(dx) + MainGame.fixSquare(dy));
          if (fixmag != 0) {
            dx = dx * speed / fixmag;
            dy = dy * speed / fixmag;
          }
          break;
        case 2:
        case 4:
          x = unit.getX();
          y = unit.getY();
          // These hold the launch point, not a velocity.
          dx = x;
          dy = y;
          targetX = toX;
          targetY = toY;
          speed = spd;
          stage = 0;
          break;
        case 3:
          x = toX;
          dy = 0;
          dx = 0;
          y = toY;
          break;
        case 5:
          direction = 0;
          target = unit;
          x = target.getX();
          y = target.getY();
          homingTarget = homing;
          speed = spd;
          stage = 0;
          dx = toX - x;
          dy = toY - y;
          fixmag = MainGame.fixSqrt(MainGame.fixSquare(dx) + MainGame.fixSquare(dy));
          dx = dx * speed / fixmag;
          dy = dy * speed / fixmag;
          // Kind 5 starts one twentieth of its velocity ahead of the shooter.
          x += dx / 20;
          y += dy / 20;
          break;
      }
    } catch (Exception ex) {
    }
  }

  /**
   * MapView.isOnView fills MapView.screenPoint, so each kind reads that point right after its own
   * call, before the next call overwrites it.
   */
  void render(SpriteCanvas g) {
    boolean visible = false;
    int screenX = 0;
    int screenY = 0;
    boolean targetVisible;
    int targetScreenX;
    int targetScreenY;
    switch (kind) {
      case 0:
        targetVisible = MapView.isOnView(x + dx, y + dy, 2048);
        targetScreenX = MapView.screenPoint[0];
        targetScreenY = MapView.screenPoint[1];
        // The end marker shows only during the first two stages.
        if (targetVisible && stage < 2) {
          g.setDrawMode(1);
          g.setFillColor(16711680);
          g.drawRect(MapView.screenPoint[0] - 1, MapView.screenPoint[1] - 1, 3, 3);
        }
        if (stage < MAX_STAGE) {
          visible = MapView.isOnView(x, y, 2048);
          screenX = MapView.screenPoint[0];
          screenY = MapView.screenPoint[1];
          if (visible) {
            // blend runs from 0 at stage 0 to 4096 at stage 5 and weights all three channels alike
            // between 224 and 160, so the line stays grey as it fades.
            int blend = 4096 * stage / 5;
            int color =
                (MainGame.lerpFix(224, 160, blend) | MainGame.lerpFix(224, 160, blend) << 8 | MainGame.lerpFix(224, 160, blend) << 16);
            g.setColor(color);
            g.drawLine(screenX, screenY, targetScreenX, targetScreenY);
          }
        }
        break;
      case 1:
      case 5:
        visible = MapView.isOnView(x, y, 2048);
        screenX = MapView.screenPoint[0];
        screenY = MapView.screenPoint[1];
        if (visible) {
          int direction = MainGame.directionOf(dx, dy);
          // Moves the row by one so its parity matches the heading's; heading/2 is passed where
          // the other kinds pass MODE_NONE.
          if (this.direction % 2 != 0 && direction % 2 == 0) {
            this.direction--;
          } else if (this.direction % 2 == 0 && direction % 2 != 0) {
            this.direction++;
          }
          animation.paintFrame(g, screenX, screenY, this.direction, frame, direction / 2);
        }
        break;
      case 2:
      case 4:
        visible = MapView.isOnView(x, y, 2048);
        screenX = MapView.screenPoint[0];
        screenY = MapView.screenPoint[1];
        if (visible) {
          animation.paintFrame(g, screenX, screenY, direction, frame, SpriteAnimation.MODE_NONE);
        }
        break;
      case 3:
        visible = MapView.isOnView(x, y, 2048);
        screenX = MapView.screenPoint[0];
        screenY = MapView.screenPoint[1];
        if (visible && frame < animation.getFrameCount(direction)) {
          animation.paintFrame(g, screenX, screenY, direction, frame, SpriteAnimation.MODE_NONE);
        }
      default:
    }
  }

  /**
   * Advances the shot by ticks, which scale the per-1000 speeds, and sets finished when the shot
   * is over.
   */
  void update(int ticks) {
    int i;
    switch (kind) {
      case 0:
        // The end point stays fixed while the start moves halfway toward it each update: x 0 with
        // dx 64 gives x 32, then 48, while x + dx stays 64.
        if (++stage == MAX_STAGE) {
          finished = true;
        } else {
          dx /= 2;
          dy /= 2;
          x += dx;
          y += dy;
        }
        break;
      case 1:
      case 5:
        frame++;
        frame %= animation.getFrameCount(direction);
        if (frame == 0) {
          if (direction == 2) {
            finished = true;
            return;
          }
          // hold on the last frame instead of looping
          frame = animation.getFrameCount(direction) - 1;
        }
        if (direction == 2) {
          finished = true;
          return;
        }
        // Only kind 1 steers. Its velocity is pulled toward speed along the line to the live
        // target, by a share of the gap that grows with speed and ticks and shrinks with distance.
        if (kind == 1 && homingTarget != null && homingTarget.isAlive()) {
          int tDx = homingTarget.getX() - x;
          int tDy = homingTarget.getY() - y;
          i = MainGame.fixSqrt(MainGame.fixSquare(tDx) + MainGame.fixSquare(tDy));
          if (i != 0) {
            tDx = MainGame.divFix(MainGame.mulFix(tDx, speed), i);
            tDy = MainGame.divFix(MainGame.mulFix(tDy, speed), i);
            int ddx = tDx - dx;
            int ddy = tDy - dy;
            dx += MainGame.divFix(MainGame.mulFix(ddx, speed) * ticks, i * 1000);
            dy += MainGame.divFix(MainGame.mulFix(ddy, speed) * ticks, i * 1000);
          }
        }
        // Step for this tick; for example, 500 ticks move half the per-1000 velocity.
        i = dx * ticks / 1000;
        int stepY = dy * ticks / 1000;
        // Impact happens when sweepLine returns false for the step, or when the step ends within
        // shotHitRadius of the homing target. The shot then moves to the step's end, stops and
        // damages every unit in range with the shooter as source.
        if (!MainGame.sweepLine(x, y, i, stepY, true)
            || (homingTarget != null
            && MainGame.fixSquare(homingTarget.getX() - (x + i)) + MainGame.fixSquare(homingTarget.getY() - (y + stepY))
            < MainGame.fixSquare(MainGame.shotHitRadius))) {
          direction = 2;
          x += i;
          y += stepY;
          dx = 0;
          dy = 0;
          for (Unit hit = MainGame.findUnitInRange(target, x, y, MainGame.shotHitRadius, false, false);
               hit != null;
               hit = hit.nextCandidate) {
            hit.handleProjectile(target, side);
          }
        } else {
          x += i;
          y += stepY;
        }
        break;
      case 2:
      case 4:
        int dist;
        if (stage == 0) {
          // Reaching or passing the landing point snaps the shot onto it, and kind 4 explodes at
          // once.
          dist = speed * ticks / 1000;
          int tDx = targetX - x;
          int tDy = targetY - y;
          i = MainGame.fixSqrt(MainGame.fixSquare(tDx) + MainGame.fixSquare(tDy));
          if (dist >= i) {
            x = targetX;
            y = targetY;
            // once landed, targetX counts the elapsed time
            targetX = 0;
            stage = 1;
            frame = 0;
            if (kind == 4) {
              detonate(false);
            }
          } else {
            tDx = MainGame.divFix(MainGame.mulFix(tDx, dist), i);
            tDy = MainGame.divFix(MainGame.mulFix(tDy, dist), i);
            // A false sweep explodes the shot where it stands, before it moves.
            if (!MainGame.sweepLine(x, y, tDx, tDy, true)) {
              detonate(false);
            } else {
              x += tDx;
              y += tDy;
            }
          }
          // Kind 2 in flight takes its frame from its progress along the longer axis of the
          // launch-to-landing line, scaled to 0..4096, through cubicFix and clamped to the row's
          // frame range.
          if (kind != 4 && stage == 0) {
            i = animation.getFrameCount(direction);
            int fa;
            if (Math.abs(targetX - dx) > Math.abs(targetY - dy)) {
              fa = Math.abs(x - dx) * 4096 / Math.abs(targetX - dx);
            } else {
              fa = Math.abs(y - dy) * 4096 / Math.abs(targetY - dy);
            }
            frame = MainGame.cubicFix(0, i, 0, fa);
            if (frame >= i) {
              frame = i - 1;
            }
            if (frame < 0) {
              frame = 0;
            }
          }
        }
        // After landing, the shot explodes as soon as a unit is in blast range, or after more than
        // 3000 ticks.
        if (stage == 1) {
          detonate(true);
          // Checked again because detonate(true) moves to stage 2 when it finds a unit.
          if (stage == 1) {
            targetX += ticks;
            if (targetX > 3000) {
              detonate(false);
            }
          }
        }
        // A detonation earlier in this same update has its frame advanced to 1 here.
        if (stage == 2) {
          frame++;
          if (frame >= animation.getFrameCount(direction)) {
            finished = true;
          }
        }
        break;
      case 3:
        // Kind 3 plays each frame of its row once, then ends.
        frame++;
        if (frame >= animation.getFrameCount(direction)) {
          finished = true;
        }
        break;
      default:
    }
  }

  /**
   * Losing the homing target ends the shot, while losing only the shooter lets it fly on with a
   * null source.
   */
  void releaseTarget(Unit unit) {
    if (target == unit) {
      target = null;
    }
    if (homingTarget == unit) {
      homingTarget = null;
      finished = true;
    }
  }

  static {
    // Kind 0 lasts six updates: stage counts from 1 to 6 and the shot finishes at 6, so the line
    // is drawn for stages 0 to 5.
    MAX_STAGE = 6;
    MAX_FRAME = 2;
    COLOR_LIGHT = 14737632;
    COLOR_DARK = 10526880;
    PHASE_FIVE = 5;
    PHASE_FOUR = 4;
    PHASE_THREE = 3;
    PHASE_TWO = 2;
    PHASE_ONE = 1;
    PHASE_ZERO = 0;
    STATE_LOAD = 0;
    STATE_FLY = 1;
    PHASE_SIX = 6;
  }
}
