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

    @Before
    public void startLevelOne() throws Exception
    {
        Emulator.restartFirstLevel();
    }

    private static Unit player()
    {
        return MainGame.getPlayerUnit();
    }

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
        assertTrue("the player keeps its radius from the wall", player().getX() >= 4096 + player().getRadius());

        MainGame.getUnit(DOOR).receiveEvent(Unit.EVENT_CLOSE);
        Emulator.walk(Emulator.RIGHT, Emulator.NEVER);
        assertEquals(7, cell(player().getX()));

        final Unit door = MainGame.getUnit(DOOR);
        door.receiveEvent(Unit.EVENT_OPEN);
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return door.getLevel() == 4096; } }, 5000);
        Emulator.walk(Emulator.RIGHT, new Emulator.Condition() { public boolean holds() { return player().getX() > 9 * 4096; } });
        assertTrue(player().getX() / 4096.0 + " " + Emulator.state(), player().getX() > 9 * 4096);
    }

    @Test
    public void anEnemyFindsAndAttacksThePlayerWhoShootsItDead() throws Exception
    {
        final Unit alien = MainGame.getUnit(ALIEN);
        Emulator.walk(Emulator.RIGHT, new Emulator.Condition() { public boolean holds() { return player().hp < 100; } });
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return player().hp < 100; } }, 10000);
        assertTrue("the alien came to the player", MainGame.sqrDistance(alien.getX(), alien.getY(), player().getX(), player().getY()) < MainGame.fixSquare(8192));
        assertEquals(player(), alien.getChild(0));

        Emulator.waitFor(new Emulator.Condition()
        {
            public boolean holds()
            {
                Emulator.display().keyPressed(Emulator.OK);
                Emulator.display().keyReleased(Emulator.OK);
                return !alien.isAlive();
            }
        }, 10000);
        assertEquals(1, MainGame.deathCount);
        assertEquals(MainGame.unitHp[2], MainGame.scoreCounter);
        assertEquals(4 * MainGame.unitHp[2], MainGame.killCount);
        assertTrue(player().isAlive());
    }

    @Test
    public void aKilledPlayerRespawnsAtTheCheckpointUntilNoLivesAreLeft() throws Exception
    {
        for (int death = 1; death <= 3; death++)
        {
            Emulator.walk(Emulator.DOWN, Emulator.NEVER);
            synchronized (Framework.getCanvas())
            {
                player().hp = 1;
                MainGame.getUnit(ALIEN).applyDamage(player(), 1);
            }
            assertFalse(player().isAlive());
            if (death < 3)
            {
                Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return player().isAlive(); } }, 5000);
                assertEquals(death, MainGame.moveCount);
                assertEquals(MainGame.unitHp[29], player().hp);
                assertEquals(2, cell(player().getX()));
                assertEquals(2, cell(player().getY()));
            }
        }
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return MainGame.gameState == 0; } }, 5000);
        assertEquals(12, Emulator.menuScreen());
        assertFalse(MainGame.gameWon);
    }
}
