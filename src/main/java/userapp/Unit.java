package userapp;

import vallevel.SpriteCanvas;

// An actor on a level: the player, the other marines and predators, aliens, the egg,
// turrets, objects, spawners and doors. What a unit does follows from its type's
// values in MainGame's tables, read from data table 108.
final class Unit
{
    // Animation states; without a frame table for its type, a state is also the frame set drawn
    public static final int STATE_STAND = 0;
    /**
     * The four states also index a type's frame table. Without one, the state itself is the frame
     * set drawn.
     */
    public static final int STATE_WALK = 1;
    public static final int STATE_ATTACK = 2;
    public static final int STATE_DIE = 3;

    // Params of receiveEvent that the level scripts send
    public static final int EVENT_OPEN = 0;  // a door opens and stays open, another unit wakes
    public static final int EVENT_CLOSE = 1; // a door closes and stays shut, another unit holds still
    public static final int EVENT_SIDE = 2;  // the unit joins side value (255: no side)
    public static final int EVENT_WALK = 3;  // the unit walks to point value
    public static final int EVENT_DIE = 4;   // the unit dies

    /**
     * An automatic door follows nearby bodies; an open or shut door stays that way until the next
     * event.
     */
    private static final int DOOR_AUTO = 0;
    private static final int DOOR_OPEN = 1;
    private static final int DOOR_SHUT = 2;

    /**
     * Frame time used when a type has no frame table.
     */
    private static final int FRAME_MS = 150;
    private static final int DEFAULT_COOLDOWN = 1000;
    /**
     * Positions are fixed point with 4096 to a tile, so this is a quarter tile.
     */
    private static final int MELEE_REACH = 1024;
    private static final int BOOST_MS = 10000;
    /**
     * The second action waits four times the normal cooldown.
     */
    private static final int SECOND_ACTION_FACTOR = 4;

    // Projectile kind each type fires through MainGame.launchProjectile; -1 fights hand to hand
    private static final int[] WEAPONS = {
        0, -1, -1, -1, -1, -1, -1, -1, 5, -1,
        1, 0, -1, -1, -1, -1, -1, -1, -1, -1,
        2, 4, -1, -1, -1, -1, -1, -1, -1, 0,
        1 };
    // Second action of the two players: the marine's grenade, the predator's disc
    private static final int[] SECOND_WEAPONS = { 2, 4 };

    // The 8 facings as unit vectors, 0 up and clockwise, as MainGame.directionOf counts them
    private static final int[] DIR_X = { 0, 2896, 4096, 2896, 0, -2896, -4096, -2896 };
    private static final int[] DIR_Y = { -4096, -2896, 0, 2896, 4096, 2896, 0, -2896 };
    // Steps of MapView.findPathDirection: right, left, down, up
    private static final int[] STEP_X = { 1, -1, 0, 0 };
    private static final int[] STEP_Y = { 0, 0, 1, -1 };

    int hp;
    Unit nextCandidate;

    private int type;
    private int side;
    private SpriteAnimation sheet;
    private int x;
    private int y;
    private int speedX;
    private int speedY;
    private int facing;
    private int state;
    private int stateTime;
    private boolean dead;
    private boolean active;
    private boolean moving;
    private int cooldown;
    private int cooldownLength;
    private int secondCooldown;
    private int action;
    private int boost;
    private int boostTime;
    private int timer;
    private Unit target;
    private Unit parent;
    /**
     * A spawner whose param stays negative never acts; a goalX of -1 means no goal.
     */
    private int param = -1;
    private int last = -1;
    private int goalX = -1;
    private int goalY;

    // Door cells as x, y pairs; null for a unit that is no door
    private int[] doorCells;
    private int doorMode;
    private int level;
    private int stance;

    Unit(int type, SpriteAnimation sheet, int side)
    {
        this.type = type;
        this.sheet = sheet;
        this.side = side;
    }

    void activate()
    {
        // Resets hp to the type's full value and clears any fight, boost and queued action left
        // from before.
        hp = MainGame.unitHp[type];
        dead = false;
        active = true;
        target = null;
        cooldown = 0;
        secondCooldown = 0;
        action = 0;
        boostTime = 0;
        timer = 0;
        speedX = 0;
        speedY = 0;
        setState(STATE_STAND);
    }

    void initState(int x, int y, int direction)
    {
        this.x = x;
        this.y = y;
        // Masking wraps any direction into the eight facings.
        facing = direction & 7;
        // The player is never a door.
        if (this != MainGame.getPlayerUnit())
        {
            findDoorCells();
        }
    }

    void setFacing(int facing)
    {
        this.facing = facing;
    }

    // A body walks to point param; last 1 keeps it asleep until an event or a hit wakes it.
    // A spawner makes units of type param (or shots of kind param) at point or piece last.
    void setParams(int param, int last)
    {
        this.param = param;
        this.last = last;
        if (isBody())
        {
            setGoal(param);
            // A body woken by an event or a hit sets active again. Spawners keep the active flag
            // activate gave them.
            active = last != 1;
        }
    }

    // The tile-flag type 5 cells that hold this unit's index make it a door
    private void findDoorCells()
    {
        int self = getSelfId();
        int width = MapView.getMapWidth();
        int height = MapView.getMapHeight();
        int count = 0;
        // The first pass counts the matching cells to size the array; the second pass fills it.
        // With no matching cells, doorCells stays null and the unit is no door.
        for (int pass = 0; pass < 2; pass++)
        {
            for (int cy = 0; cy < height; cy++)
            {
                for (int cx = 0; cx < width; cx++)
                {
                    int flag = MainGame.tileFlag(cx, cy);
                    // The low byte 5 marks a door cell; the bits above it hold the owning unit's
                    // index.
                    if ((flag & 0xff) == 5 && (flag >> 8) == self)
                    {
                        if (pass == 1)
                        {
                            doorCells[count] = cx;
                            doorCells[count + 1] = cy;
                            // Cells are scanned row by row, so a later cell on the first cell's
                            // row means the door lies across a row.
                            if (count > 0 && doorCells[1] == cy)
                            {
                                stance = 2;
                            }
                        }
                        count += 2;
                    }
                }
            }
            if (count == 0)
            {
                return;
            }
            if (pass == 0)
            {
                doorCells = new int[count];
                count = 0;
            }
        }
        // A type with a range above 0 opens by itself. Otherwise the door stays shut until an
        // event opens it.
        doorMode = MainGame.unitMaxHp[type] > 0 ? DOOR_AUTO : DOOR_SHUT;
        level = 0;
        // Every door starts fully closed.
        blockDoor(true);
    }

    void update(int keys, int totalTicks, int frameDelta)
    {
        if (dead)
        {
            return;
        }
        stateTime += frameDelta;
        if (state == STATE_DIE)
        {
            // The die state lasts spawnDelay ms. The player then respawns; any other unit is gone
            // for good.
            if (stateTime >= MainGame.spawnDelay)
            {
                if (this == MainGame.getPlayerUnit())
                {
                    MainGame.respawnAtCheckpoint();
                }
                else
                {
                    dead = true;
                }
            }
            // While dying, cooldowns, boosts and movement are frozen.
            return;
        }
        if (cooldown > 0)
        {
            cooldown -= frameDelta;
        }
        if (secondCooldown > 0)
        {
            secondCooldown -= frameDelta;
        }
        if (boostTime > 0)
        {
            boostTime -= frameDelta;
        }
        // Only move sets these again, so a unit that does not move this frame reads as still.
        moving = false;
        speedX = 0;
        speedY = 0;
        // Door cells take precedence: a door type with hit points still runs as a door.
        if (doorCells != null)
        {
            updateDoor(frameDelta);
        }
        else if (!isBody())
        {
            updateSpawner(frameDelta);
        }
        else if (this == MainGame.getPlayerUnit())
        {
            updatePlayer(keys, frameDelta);
        }
        else if (active)
        {
            think(frameDelta);
        }
        // The attack pose holds for spawnTimeout ms before the unit goes back to walking or
        // standing.
        if (state != STATE_DIE && (state != STATE_ATTACK || stateTime >= MainGame.spawnTimeout))
        {
            int next = moving ? STATE_WALK : STATE_STAND;
            if (state != next)
            {
                setState(next);
            }
        }
    }

    private void updatePlayer(int keys, int frameDelta)
    {
        int dx = 0;
        int dy = 0;
        // Key bits: 1 up, 2 down, 4 left, 8 right, 16 fire. Opposite keys cancel out.
        if ((keys & 1) != 0) dy--;
        if ((keys & 2) != 0) dy++;
        if ((keys & 4) != 0) dx--;
        if ((keys & 8) != 0) dx++;
        if (dx != 0 || dy != 0)
        {
            facing = MainGame.directionOf(dx, dy);
            // Speed is in fixed units a second. For example, 16384 over 40 ms gives a step of 655,
            // about a sixth of a tile.
            int step = MainGame.unitSpeed[type] * frameDelta / 1000;
            move(MainGame.mulFix(DIR_X[facing], step), MainGame.mulFix(DIR_Y[facing], step), frameDelta, true);
        }
        MainGame.checkTileCollision();
        // The tile check can unload the level, and then nothing may fire.
        if (!MainGame.isLevelLoaded())
        {
            return;
        }
        // The fire key or queued action 1 goes first. A queued action is cleared only when it
        // fires, so it waits out the cooldown.
        if (((keys & 16) != 0 || action == 1) && cooldown <= 0)
        {
            action = 0;
            cooldown = cooldownLength = cooldownTime();
            fire(WEAPONS[type], range());
        }
        else if (action == 2 && secondCooldown <= 0)
        {
            action = 0;
            secondCooldown = SECOND_ACTION_FACTOR * cooldownTime();
            // The second action reaches half as far as the first.
            fire(SECOND_WEAPONS[type - 29], range() / 2);
        }
    }

    // Shoots at the best enemy in front within distance, or straight ahead
    private void fire(int kind, int distance)
    {
        Unit aim = MainGame.findBestTarget(this, x, y, distance, 1, 0);
        int tx;
        int ty;
        if (aim != null)
        {
            tx = aim.x;
            ty = aim.y;
            // The shooter turns to face the aimed enemy.
            facing = MainGame.directionOf(tx - x, ty - y);
        }
        else
        {
            tx = x + MainGame.mulFix(DIR_X[facing], distance);
            ty = y + MainGame.mulFix(DIR_Y[facing], distance);
        }
        setState(STATE_ATTACK);
        MainGame.launchProjectile(kind, this, aim, tx, ty, side, projectileSpeed());
    }

    private void think(int frameDelta)
    {
        // Drops a target that is dying, hidden, no longer hostile, or a door.
        if (target != null && (!target.isTargetable() || !isEnemy(target)))
        {
            target = null;
        }
        if (target == null)
        {
            target = MainGame.findBestTarget(this, x, y, sight(), 0, 1);
        }
        if (target != null)
        {
            int dx = target.x - x;
            int dy = target.y - y;
            boolean attacker = WEAPONS[type] >= 0 || MainGame.unitAtk[type] > 0;
            // The unit flees when it cannot fight or its hp falls below morale percent of full.
            // With 60 hp and morale 25, that means below 15 hp.
            if (!attacker || hp * 100 < MainGame.unitMorale[type] * MainGame.unitHp[type])
            {
                walk(-dx, -dy, frameDelta);
            }
            else if (isInRange(target))
            {
                facing = MainGame.directionOf(dx, dy);
                if (cooldown <= 0)
                {
                    attack(target);
                }
            }
            else
            {
                walkTo(target.x, target.y, frameDelta);
            }
        }
        else if (goalX >= 0)
        {
            // The goal counts as reached within a quarter tile, and is then cleared.
            if (MainGame.sqrDistance(x, y, goalX, goalY) < MainGame.fixSquare(MELEE_REACH))
            {
                goalX = -1;
            }
            else
            {
                walkTo(goalX, goalY, frameDelta);
            }
        }
    }

    private void attack(Unit victim)
    {
        cooldown = cooldownLength = cooldownTime();
        setState(STATE_ATTACK);
        int kind = WEAPONS[type];
        if (kind < 0)
        {
            applyDamage(victim, side);
        }
        else
        {
            MainGame.launchProjectile(kind, this, victim, victim.x, victim.y, side, projectileSpeed());
        }
    }

    // Spawners act every cooldown while the player is within their range (any range for 0);
    // 16/24 make a unit of type param at point last, 18/25 near piece last, 19/26 shoot a shot
    // of kind param at an enemy. 24-26 act once.
    private void updateSpawner(int frameDelta)
    {
        // The timer also runs while the spawner is inactive or out of range, but it is reset each
        // time the cooldown passes.
        timer += frameDelta;
        if (!active || param < 0 || timer < MainGame.unitCooldown[type])
        {
            return;
        }
        timer = 0;
        int range = MainGame.unitSpeedAlt[type];
        Unit player = MainGame.getPlayerUnit();
        // A range of 0 acts wherever the player is. With a range set and no player, nothing
        // happens.
        if (range > 0 && (player == null || MainGame.sqrDistance(x, y, player.x, player.y) > MainGame.fixSquare(range)))
        {
            return;
        }
        int made = -1;
        switch (type)
        {
            case 16:
            case 24:
                if (childCount() < MainGame.spawnLimit)
                {
                    made = MainGame.spawnAt(param, last, facing);
                }
                break;
            case 18:
            case 25:
                if (childCount() < MainGame.spawnLimit)
                {
                    made = MainGame.spawnNearTile(param, last, facing);
                }
                break;
            case 19:
            case 26:
                Unit aim = MainGame.findBestTarget(this, x, y, range > 0 ? range : range(), 0, 1);
                if (aim == null)
                {
                    // Returns before the one-shot check, so a one-shot shooter waits for an enemy
                    // to appear.
                    return;
                }
                MainGame.launchProjectile(param, this, aim, aim.x, aim.y, side, projectileSpeed());
                break;
            default:
                return;
        }
        if (made >= 0)
        {
            Unit child = MainGame.getUnit(made);
            // The parent link lets childCount hold each spawner to spawnLimit live units.
            child.parent = this;
            child.setSide(side);
        }
        // A one-shot spawner ends even when spawnLimit stopped it from making a unit.
        if (type >= 24)
        {
            // a one-shot trigger ends as a death the script hears (event 224)
            dead = true;
            MainGame.notifyUnitDied(this);
        }
    }

    private int childCount()
    {
        int count = 0;
        for (int i = 0; i < MainGame.maxUnits; i++)
        {
            Unit u = MainGame.getUnit(i);
            if (u != null && u.parent == this && !u.dead)
            {
                count++;
            }
        }
        return count;
    }

    // An automatic door opens while a body stands within its type's range of a door cell
    private void updateDoor(int frameDelta)
    {
        boolean open = doorMode == DOOR_OPEN;
        if (doorMode == DOOR_AUTO)
        {
            for (int i = 0; i < doorCells.length && !open; i += 2)
            {
                // A cell's centre is its index times 4096, plus 2048; for example, cell 3 gives
                // 14336.
                open = MainGame.findUnitInRange(this, doorCells[i] * 4096 + 2048, doorCells[i + 1] * 4096 + 2048, MainGame.unitMaxHp[type], false, false) != null;
            }
        }
        int step = MainGame.frameW[type][0] * frameDelta / 1000;
        // Level runs from 0 to 4096. The door blocks until it is fully open, and blocks again as
        // soon as it starts to close. Flags change only on that switch.
        boolean wasShut = level < 4096;
        level = open ? Math.min(4096, level + step) : Math.max(0, level - step);
        if (wasShut != (level < 4096))
        {
            blockDoor(level < 4096);
        }
    }

    // A closed door stops movement and shots (FLAG_BLOCKED) and path search (FLAG_HIDDEN)
    private void blockDoor(boolean shut)
    {
        byte flags = (byte) (MapView.FLAG_BLOCKED | MapView.FLAG_HIDDEN);
        for (int i = 0; i < doorCells.length; i += 2)
        {
            if (shut)
            {
                MapView.setFlag(doorCells[i], doorCells[i + 1], flags);
            }
            else
            {
                MapView.clearFlag(doorCells[i], doorCells[i + 1], flags);
            }
        }
    }

    // Walks toward (tx, ty) along the path MapView finds, or straight where it finds none
    private void walkTo(int tx, int ty, int frameDelta)
    {
        int cx = MainGame.fixToInt(x);
        int cy = MainGame.fixToInt(y);
        int dir = MapView.findPathDirection(cx, cy, MainGame.fixToInt(tx), MainGame.fixToInt(ty));
        if (dir >= 0)
        {
            // Heads for the centre of the next cell on the path rather than the final target.
            tx = (cx + STEP_X[dir]) * 4096 + 2048;
            ty = (cy + STEP_Y[dir]) * 4096 + 2048;
        }
        walk(tx - x, ty - y, frameDelta);
    }

    private void walk(int dx, int dy, int frameDelta)
    {
        int dist = MainGame.fixSqrt(MainGame.fixSquare(dx) + MainGame.fixSquare(dy));
        int step = MainGame.unitSpeed[type] * frameDelta / 1000;
        if (dist == 0 || step == 0)
        {
            return;
        }
        // Clamping the step to the remaining distance stops the unit overshooting its target.
        if (step > dist)
        {
            step = dist;
        }
        facing = MainGame.directionOf(dx, dy);
        move(MainGame.divFix(MainGame.mulFix(dx, step), dist), MainGame.divFix(MainGame.mulFix(dy, step), dist), frameDelta, true);
    }

    // Moves one axis at a time, as far as walls and closed doors (and other bodies) let it
    private void move(int dx, int dy, int frameDelta, boolean bodiesBlock)
    {
        int radius = MainGame.unitRadius[type];
        int startX = x;
        int startY = y;
        // Each axis is checked alone, with the radius added on the moving side. A blocked axis
        // leaves the other free, so units slide along walls. The y check uses the x already moved.
        if (dx != 0 && MainGame.sweepLine(x, y, dx + (dx > 0 ? radius : -radius), 0, false)
                && !(bodiesBlock && isBlocked(x + dx, y)))
        {
            x += dx;
        }
        if (dy != 0 && MainGame.sweepLine(x, y, 0, dy + (dy > 0 ? radius : -radius), false)
                && !(bodiesBlock && isBlocked(x, y + dy)))
        {
            y += dy;
        }
        if (x != startX || y != startY)
        {
            moving = true;
            // Knock-back passes 0 ms and leaves the speed at 0.
            if (frameDelta > 0)
            {
                speedX = (x - startX) * 1000 / frameDelta;
                speedY = (y - startY) * 1000 / frameDelta;
            }
        }
    }

    // Another solid body stands in the way when the step brings this unit closer to it
    private boolean isBlocked(int nx, int ny)
    {
        if (MainGame.unitFlying[type])
        {
            return false;
        }
        for (Unit u = MainGame.findUnitInRange(this, nx, ny, MainGame.unitRadius[type], false, false); u != null; u = u.nextCandidate)
        {
            // Only a step closer to another body is blocked, so bodies that overlap can still move
            // apart. Flying units never block and are never blocked.
            if (!MainGame.unitFlying[u.type] && MainGame.sqrDistance(nx, ny, u.x, u.y) < MainGame.sqrDistance(x, y, u.x, u.y))
            {
                return true;
            }
        }
        return false;
    }

    private void setState(int state)
    {
        this.state = state;
        stateTime = 0;
    }

    private void setGoal(int point)
    {
        if (MapView.loadCoord(point))
        {
            goalX = MapView.screenPoint[0] * 4096 + 2048;
            goalY = MapView.screenPoint[1] * 4096 + 2048;
        }
    }

    private void setSide(int side)
    {
        Unit player = MainGame.getPlayerUnit();
        // enemyValue tracks the total value of the player's enemies, so it changes only when this
        // unit becomes or stops being one.
        boolean wasEnemy = player != null && player.isEnemy(this);
        this.side = side;
        boolean isEnemy = player != null && player.isEnemy(this);
        if (isEnemy != wasEnemy)
        {
            MainGame.enemyValue += isEnemy ? getValue() : -getValue();
        }
        target = null;
    }

    private void die()
    {
        hp = 0;
        setState(STATE_DIE);
        Unit player = MainGame.getPlayerUnit();
        if (player != null && player.isEnemy(this))
        {
            // Only units hostile to the player count toward the kill totals.
            MainGame.killedValue += getValue();
            MainGame.enemiesKilled++;
        }
        MainGame.notifyUnitDied(this);
        // Lets other units drop this one as their target or parent.
        MainGame.notifyUnitMoved(this);
    }

    // Takes a hit of amount from attacker (null for a blast) fired by side
    private void hurt(int amount, Unit attacker, int side)
    {
        if (!isTargetable() || side == this.side || (this == MainGame.getPlayerUnit() && MainGame.noDamageCheat))
        {
            return;
        }
        // Armour comes off first and the shield then halves the rest, with at least 1 always hit.
        // For example, attack 20 against armour 2 does 18, or 9 shielded.
        amount -= MainGame.unitArmor[type];
        if (boostTime > 0 && boost == 6)
        {
            amount /= 2;
        }
        if (amount < 1)
        {
            amount = 1;
        }
        // Hits fired by side 0 kill at once while this cheat is on.
        if (side == 0 && MainGame.killAllCheat)
        {
            amount = hp;
        }
        hp -= amount;
        // Any hit wakes a sleeping unit.
        active = true;
        if (attacker != null)
        {
            int knock = MainGame.unitKnockback[attacker.type];
            int dist = MainGame.fixSqrt(MainGame.sqrDistance(x, y, attacker.x, attacker.y));
            // The push is the attacker's type's knock-back, away from the attacker. Walls stop it,
            // but other bodies do not.
            if (knock > 0 && dist > 0 && !MainGame.unitFlying[type])
            {
                move(MainGame.divFix(MainGame.mulFix(x - attacker.x, knock), dist), MainGame.divFix(MainGame.mulFix(y - attacker.y, knock), dist), 0, false);
            }
            if (target == null && isEnemy(attacker))
            {
                target = attacker;
            }
        }
        if (hp <= 0)
        {
            die();
        }
    }

    // Damage of a hit by shooter: its attack, the blast damage where it has none, twice with item 7
    private static int damageOf(Unit shooter)
    {
        if (shooter == null || MainGame.unitAtk[shooter.type] <= 0)
        {
            return MainGame.spawnBonus;
        }
        int amount = MainGame.unitAtk[shooter.type];
        return shooter.boostTime > 0 && shooter.boost == 7 ? 2 * amount : amount;
    }

    // This unit's shot or blow, fired by side, hits target
    void applyDamage(Unit target, int side)
    {
        if (target != null)
        {
            target.hurt(damageOf(this), this, side);
        }
    }

    // A shot or blast fired by side hits this unit
    void handleProjectile(Unit shooter, int side)
    {
        hurt(damageOf(shooter), shooter, side);
    }

    // Item 1 or 4 gives the player up to step hit points; returns what it took
    int getDamage(int step)
    {
        // Never heals past the full value: at 99 of 100 hp, a step of 2 gives only 1.
        int gain = Math.max(0, Math.min(step, MainGame.unitHp[type] - hp));
        hp += gain;
        return gain;
    }

    // Items: 0 heals a quarter, 3 heals all, 5 is a checkpoint, 2 rapid fire, 6 shield, 7 double damage
    void applyEffect(int itemType)
    {
        switch (itemType)
        {
            case 0:
                hp = Math.min(MainGame.unitHp[type], hp + MainGame.unitHp[type] / 4);
                break;
            case 3:
                hp = MainGame.unitHp[type];
                break;
            case 5:
                MainGame.recordCheckpoint();
                break;
            // Rapid fire also clears both cooldowns, then sets its boost like 6 and 7. A new boost
            // replaces the old one.
            case 2:
                cooldown = 0;
                secondCooldown = 0;
                // falls through
            case 6:
            case 7:
                boost = itemType;
                boostTime = BOOST_MS;
                break;
        }
    }

    void setDirection(int action)
    {
        this.action = action;
    }

    void receiveEvent(int param)
    {
        receiveEvent(param, 0);
    }

    void receiveEvent(int param, int value)
    {
        switch (param)
        {
            case EVENT_OPEN:
                doorMode = DOOR_OPEN;
                active = true;
                break;
            case EVENT_CLOSE:
                doorMode = DOOR_SHUT;
                active = false;
                break;
            case EVENT_SIDE:
                // 255 means no side, which makes the unit nobody's enemy.
                setSide(value == 255 ? -1 : value);
                break;
            case EVENT_WALK:
                setGoal(value);
                break;
            case EVENT_DIE:
                if (isAlive())
                {
                    die();
                }
                else if (!isBody())
                {
                    dead = true;
                }
                break;
        }
    }

    void onUnitMoved(Unit u)
    {
        if (target == u)
        {
            target = null;
        }
        if (parent == u)
        {
            parent = null;
        }
    }

    boolean isEnemy(Unit u)
    {
        return u != null && u != this && side >= 0 && u.side >= 0 && side != u.side;
    }

    // Whether u stands within reach of this unit's weapon, with no wall between for a shot
    boolean isInRange(Unit u)
    {
        int dx = u.x - x;
        int dy = u.y - y;
        // A blow reaches the unit's own radius plus a quarter tile, and a shot reaches its range.
        // Both add the target's radius. The line check applies to both.
        int reach = (WEAPONS[type] < 0 ? MainGame.unitRadius[type] + MELEE_REACH : range()) + u.getRadius();
        return MainGame.fixSquare(dx) + MainGame.fixSquare(dy) <= MainGame.fixSquare(reach)
                && MainGame.sweepLine(x, y, dx, dy, false);
    }

    // A living body that is no door; a hidden type only while it attacks
    boolean isTargetable()
    {
        return isAlive() && doorCells == null && (!MainGame.unitHidden[type] || state == STATE_ATTACK);
    }

    boolean isAlive()
    {
        return !dead && hp > 0 && state != STATE_DIE;
    }

    boolean isDead()
    {
        return dead;
    }

    private boolean isBody()
    {
        return MainGame.unitHp[type] > 0;
    }

    private int range()
    {
        // spawnRange is in tiles, so 5 gives 20480.
        return MainGame.unitSpeedAlt[type] > 0 ? MainGame.unitSpeedAlt[type] : MainGame.spawnRange * 4096;
    }

    private int sight()
    {
        return MainGame.unitMaxHp[type] > 0 ? MainGame.unitMaxHp[type] : range();
    }

    private int cooldownTime()
    {
        int time = MainGame.unitCooldown[type] > 0 ? MainGame.unitCooldown[type] : DEFAULT_COOLDOWN;
        // Rapid fire halves the cooldown, for example from 900 ms to 450 ms.
        return boostTime > 0 && boost == 2 ? time / 2 : time;
    }

    private static int projectileSpeed()
    {
        return MainGame.spawnSpeed * 4096;
    }

    int getX()
    {
        return x;
    }

    int getY()
    {
        return y;
    }

    int getUnitType()
    {
        return type;
    }

    int getSide()
    {
        return side;
    }

    int getFacing()
    {
        return facing;
    }

    int getSpeedX()
    {
        return speedX;
    }

    int getSpeedY()
    {
        return speedY;
    }

    int getRadius()
    {
        return MainGame.unitRadius[type];
    }

    // What killing this unit is worth: its type's hit points
    int getValue()
    {
        return MainGame.unitHp[type];
    }

    int getSelfId()
    {
        return MainGame.indexOfUnit(this);
    }

    int getParentId()
    {
        return parent != null ? parent.getSelfId() : -1;
    }

    // The unit this one fights
    Unit getChild(int index)
    {
        return index == 0 && target != null && target.isAlive() ? target : null;
    }

    // How far a door stands open, 0 to 4096
    int getLevel()
    {
        return level;
    }

    // 2 for a door across a row of cells, 0 for one down a column
    int getStance()
    {
        return stance;
    }

    boolean isMoving()
    {
        return moving;
    }

    boolean isAttacking()
    {
        return cooldown > 0;
    }

    int getProgress()
    {
        return cooldown;
    }

    int getDuration()
    {
        // Never 0, so callers can divide by it.
        return cooldownLength > 0 ? cooldownLength : 1;
    }

    // The frame table of the type gives per state: frame set, ms a frame, hold the last frame, x and y offset
    void draw(SpriteCanvas g)
    {
        if (sheet == null || dead || doorCells != null || !isBody() || (MainGame.unitHidden[type] && state != STATE_ATTACK))
        {
            return;
        }
        int set = state;
        int delay = FRAME_MS;
        int hold = state == STATE_DIE ? 1 : 0;
        int offsetX = 0;
        int offsetY = 0;
        if (MainGame.frameX[type] != null && state < MainGame.frameX[type].length)
        {
            set = MainGame.frameX[type][state];
            // A delay of at least 1 keeps the frame division safe.
            delay = Math.max(1, MainGame.frameY[type][state]);
            hold = MainGame.frameH[type][state];
            offsetX = MainGame.frameAnchorX[type][state];
            offsetY = MainGame.frameW[type][state];
        }
        // A frame set beyond the sheet falls back to its last set.
        set = Math.min(set, sheet.getFrameSetCount() - 1);
        int count = sheet.getFrameCount(set);
        // With 150 ms frames, 700 ms in and 4 frames, frame 4 wraps to 0, or stays on 3 when the
        // last frame is held.
        int frame = stateTime / delay;
        if (frame >= count)
        {
            frame = hold != 0 ? count - 1 : frame % count;
        }
        MapView.toScreen(x, y);
        // The sheet has one row per pair of facings, so 8 facings become 4.
        sheet.paintFrame(g, MapView.screenPoint[0] + offsetX, MapView.screenPoint[1] + offsetY, set, frame, facing / 2);
    }

    // Off the view, an enemy of the player is shown by an arrow at the view's edge
    void drawSimplified(SpriteCanvas g)
    {
        Unit player = MainGame.getPlayerUnit();
        if (player != null && player.isEnemy(this) && isTargetable())
        {
            MapView.drawArrow(g, x, y);
        }
    }

    void drawHealthBar(SpriteCanvas g)
    {
        int full = MainGame.unitHp[type];
        if (full <= 0 || dead)
        {
            return;
        }
        MapView.toScreen(x, y);
        int barX = MapView.screenPoint[0] - 12;
        int barY = MapView.screenPoint[1] - MainGame.mulFix(getRadius(), MapView.getCellHeight()) - 6;
        g.setDrawMode(1);
        g.setFillColor(0x800000);
        g.drawRect(barX, barY, 24, 3);
        g.setFillColor(0x00e000);
        // The bar is 24 pixels wide: 45 of 60 hp fills 18. A negative hp draws an empty bar.
        g.drawRect(barX, barY, 24 * Math.max(0, hp) / full, 3);
    }
}
