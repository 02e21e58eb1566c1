/*
 * Restarts level 1 before each test. Units are then driven directly through events, damage,
 * effects and placement, mostly under the canvas lock so each change lands between frames.
 * Positions are fixed point with 4096 per cell, which is why the tests compare against multiples
 * of 4096 and place units at cell centres by adding 2048. holdAliens sends EVENT_CLOSE to every
 * side-1 unit before the tests on damage, items and sides. The checks cover hp, position, side,
 * map items, the menu screen and whether the level ended won.
 */
package userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import vallevel.Framework;

// The actors on level 1 as MainGame runs them: the player at (2, 2) in the first room, the
// self-opening door D (unit 3) in the wall below the door cells (8, 2) and (8, 3), an alien
// (unit 2) at (13, 3) in the second room
public class UnitTest
{
    private static final int DOOR = 3;
    private static final int ALIEN = 2;

    /**
     * Each test gets a freshly loaded level, so hp, lives, kills and unit states from another test
     * never carry over.
     */
    @Before
    public void startLevelOne() throws Exception
    {
        Emulator.restartFirstLevel();
    }

    private static Unit player()
    {
        return MainGame.getPlayerUnit();
    }

    /**
     * Turns a fixed-point coordinate into a cell index using the same 4096-per-cell scale that
     * place and the asserts use.
     */
    private static int cell(int fixed)
    {
        return MainGame.fixToInt(fixed);
    }

    @Test
    public void thePlayerWalksAndIsStoppedByWallsAndAClosedDoor() throws Exception
    {
        MainGame.getUnit(ALIEN).receiveEvent(Unit.EVENT_CLOSE);
        Emulator.walk(Emulator.LEFT, Emulator.NEVER);
        assertEquals(1, cell(player().getX()));
        // Cell 0 covers x from 0 to 4095. The player's centre must therefore stay at least one
        // radius past 4096; at radius 1000, x must be 5096 or more.
        assertTrue("the player keeps its radius from the wall", player().getX() >= 4096 + player().getRadius());

        MainGame.getUnit(DOOR).receiveEvent(Unit.EVENT_CLOSE);
        Emulator.walk(Emulator.RIGHT, Emulator.NEVER);
        // With the door closed, walking right must stop in cell 7, just short of the door cells in
        // column 8.
        assertEquals(7, cell(player().getX()));

        final Unit door = MainGame.getUnit(DOOR);
        door.receiveEvent(Unit.EVENT_OPEN);
        // Level 4096 is the door's fully open state. Only after that must walking right take the
        // player past 9 * 4096 = 36864. The failure message includes the player's cell position
        // and the emulator state.
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return door.getLevel() == 4096; } }, 5000);
        Emulator.walk(Emulator.RIGHT, new Emulator.Condition() { public boolean holds() { return player().getX() > 9 * 4096; } });
        assertTrue(player().getX() / 4096.0 + " " + Emulator.state(), player().getX() > 9 * 4096);
    }

    @Test
    public void aKilledPlayerRespawnsAtTheCheckpointUntilNoLivesAreLeft() throws Exception
    {
        // The first two deaths must respawn the player at the checkpoint. The third must end the
        // level.
        for (int death = 1; death <= 3; death++)
        {
            Emulator.walk(Emulator.DOWN, Emulator.NEVER);
            synchronized (Framework.getCanvas())
            {
                // Setting hp to 1 first makes the alien's single hit fatal.
                player().hp = 1;
                MainGame.getUnit(ALIEN).applyDamage(player(), 1);
            }
            assertFalse(player().isAlive());
            if (death < 3)
            {
                Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return player().isAlive(); } }, 5000);
                assertEquals(death, MainGame.livesUsed);
                // On respawn, hp is refilled to unitHp[29] and the player is back in cell (2, 2).
                assertEquals(MainGame.unitHp[29], player().hp);
                assertEquals(2, cell(player().getX()));
                assertEquals(2, cell(player().getY()));
            }
        }
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return MainGame.gameState == 0; } }, 5000);
        assertEquals(12, Emulator.menuScreen());
        assertFalse(MainGame.gameWon);
    }

    // Puts a unit at the centre of cell (x, y), between two frames of the game
    private static void place(Unit unit, int x, int y)
    {
        synchronized (Framework.getCanvas())
        {
            // For example, cell (29, 6) becomes (120832, 26624), the centre of that cell.
            unit.initState(x * 4096 + 2048, y * 4096 + 2048, 0);
        }
    }

    private static void holdAliens()
    {
        for (int i = 0; i < MainGame.maxUnits; i++)
        {
            if (MainGame.getUnit(i) != null && MainGame.getUnit(i).getSide() == 1)
            {
                MainGame.getUnit(i).receiveEvent(Unit.EVENT_CLOSE);
            }
        }
    }

    @Test
    public void armourShieldPowerAndTheCheatsRuleTheDamage() throws Exception
    {
        holdAliens();
        Unit alien = MainGame.getUnit(ALIEN);
        synchronized (Framework.getCanvas())
        {
            player().applyDamage(alien, 0);
            // A hit of 20 minus 2 armour takes 18, so the alien must have started at 40.
            assertEquals("the player's 20 less the alien's armour 2", 22, alien.hp);
            MainGame.getUnit(1).applyDamage(alien, 1);
            assertEquals("no harm within a side", 22, alien.hp);
            alien.applyDamage(player(), 1);
            // The alien's hit takes 10. With effect 6 the next hit takes only 5, leaving 85.
            assertEquals(90, player().hp);
            player().applyEffect(6);
            alien.applyDamage(player(), 1);
            assertEquals("the shield halves a hit", 85, player().hp);
            // The cheat is on for this one call only, and hp must stay at 85.
            MainGame.noDamageCheat = true;
            alien.applyDamage(player(), 1);
            MainGame.noDamageCheat = false;
            assertEquals(85, player().hp);
            player().applyEffect(7);
            player().applyDamage(alien, 0);
            // Doubled, the hit is 40, and 40 minus 2 armour is 38, which is more than the 22 the
            // alien had left.
            assertFalse("power doubles the player's 20", alien.isAlive());
            MainGame.killAllCheat = true;
            player().applyEffect(0);
            // With killAllCheat on, this single hit must kill unit 1.
            player().applyDamage(MainGame.getUnit(1), 0);
            MainGame.killAllCheat = false;
            assertFalse(MainGame.getUnit(1).isAlive());
        }
    }

    @Test
    public void medkitsHealUpToFullAndTheHealthStationGivesWhatItHolds() throws Exception
    {
        holdAliens();
        synchronized (Framework.getCanvas())
        {
            player().hp = 10;
            // Effect 0 adds 25, taking hp from 10 to 35. Effect 3 then fills hp to 100.
            player().applyEffect(0);
            assertEquals(35, player().hp);
            player().applyEffect(3);
            assertEquals(100, player().hp);
            player().hp = 50;
        }
        // the station 'h' at (29, 6) holds 200 and gives 2 a frame
        place(player(), 29, 6);
        // Going from 50 to 100 at 2 a frame takes 25 frames and draws 50 from the station's 200.
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return player().hp == 100; } }, 10000);
        int[] items = MainGame.getMapData();
        for (int i = 0; i < items.length; i += 4)
        {
            if (items[i] == 1)
            {
                // Every map item of kind 1 must hold 150, which is the station's 200 less the 50
                // given.
                assertEquals(150, items[i + 3]);
            }
        }
    }

    @Test
    public void aUnitsSideDecidesWhoItsEnemiesAre() throws Exception
    {
        holdAliens();
        Unit alien = MainGame.getUnit(ALIEN);
        // Side 255 must take the alien's unitHp[2] off enemyValue. Switching back to side 2 must
        // restore it and make the alien an enemy of both the player and unit 1.
        int value = MainGame.enemyValue;
        alien.receiveEvent(Unit.EVENT_SIDE, 255);
        assertFalse(player().isEnemy(alien));
        assertEquals(value - MainGame.unitHp[2], MainGame.enemyValue);
        alien.receiveEvent(Unit.EVENT_SIDE, 2);
        assertTrue(player().isEnemy(alien));
        assertTrue(MainGame.getUnit(1).isEnemy(alien));
        assertEquals(value, MainGame.enemyValue);
    }

    // Kills every alien but ALIEN and closes the dialog of two kills
    private static void killAllButOneAlien() throws Exception
    {
        synchronized (Framework.getCanvas())
        {
            MainGame.getUnit(1).receiveEvent(Unit.EVENT_DIE);
            MainGame.getUnit(5).receiveEvent(Unit.EVENT_DIE);
            MainGame.getUnit(6).receiveEvent(Unit.EVENT_DIE);
        }
        Emulator.press(Emulator.OK);
    }

    @Test
    public void aGrenadeThatKillsTheLastAlienEndsTheLevelWon() throws Exception
    {
        holdAliens();
        killAllButOneAlien();
        Unit alien = MainGame.getUnit(ALIEN);
        // At hp 1 the alien dies from the grenade. Placing it in cell (5, 2) puts it in the first
        // room, where the 'r' key's throw is expected to reach it.
        alien.hp = 1;
        place(alien, 5, 2);
        Emulator.press('r');
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return MainGame.gameState == 0; } }, 10000);
        assertTrue(MainGame.gameWon);
        assertEquals(12, Emulator.menuScreen());
    }

    private static int value(Projectile shot, String name)
    {
        return ((Integer) Emulator.field(Projectile.class, shot, name)).intValue();
    }

    @Test
    public void aGrenadeThatLandsOnNothingLiesOnItsFirstFrame() throws Exception
    {
        holdAliens();
        // thrown right from (3, 2), 3 cells short of the door
        place(player(), 3, 2);
        // Holding RIGHT briefly first turns the player right, so the grenade flies toward the door
        // and lands on empty floor.
        Emulator.hold(Emulator.RIGHT, 100);
        Emulator.press('r');
        Emulator.waitFor(new Emulator.Condition()
        {
            public boolean holds()
            {
                for (int i = 0; i < MainGame.effects.length; i++)
                {
                    Projectile shot = MainGame.effects[i];
                    if (shot != null && value(shot, "kind") == 2 && value(shot, "stage") == 1)
                    {
                        assertEquals(0, value(shot, "frame"));
                        return true;
                    }
                }
                return false;
            }
        }, 5000);
    }

    @Test
    public void aQuitLevelsScriptHearsNothingOfTheMenuBackground() throws Exception
    {
        // Three aliens die first, so the level's script is one death short of a win.
        killAllButOneAlien();
        // pause, Quit mission, Yes
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.OK);
        Emulator.press(Emulator.SOFT_LEFT);
        // Once the level is quit, a level is loaded again with no player unit in it, which is the
        // menu background. The test waits for that state before going on.
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return MainGame.isLevelLoaded() && MainGame.getPlayerUnit() == null; } }, 10000);
        assertEquals(0, Emulator.menuScreen());
        // the level's script would win at a fourth death
        int unlocked = MainGame.unlockedLevel;
        synchronized (Framework.getCanvas())
        {
            MainGame.getUnit(0).receiveEvent(Unit.EVENT_DIE);
        }
        // Waits a second after the fourth death. Neither the menu screen nor unlockedLevel may
        // change in that time.
        Thread.sleep(1000);
        assertEquals(0, Emulator.menuScreen());
        assertEquals(unlocked, MainGame.unlockedLevel);
    }
}
