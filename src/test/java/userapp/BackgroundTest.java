/*
 * Boots the emulator to the menu background and checks it without a player. It checks that
 * spawners 2 and 5 each produce living children of their own type and side. It checks that neither
 * ever exceeds spawnLimit, and that some unit has lost hp.
 */
package userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The menu background: marines (side 2) and aliens (side 1) fight with no player, and the two
// spawners S (unit 2, marines at point 0) and T (unit 5, aliens at point 1) keep them coming
public class BackgroundTest
{
    /**
     * Counts living units whose parent id is spawner. It asserts each such unit's type and side,
     * so a stray child fails the test.
     */
    private static int children(int spawner, int type, int side)
    {
        int count = 0;
        for (int i = 0; i < MainGame.maxUnits; i++)
        {
            Unit u = MainGame.getUnit(i);
            if (u != null && u.getParentId() == spawner && !u.isDead())
            {
                assertEquals(type, u.getUnitType());
                assertEquals(side, u.getSide());
                count++;
            }
        }
        return count;
    }

    @Test
    public void spawnersKeepUpToTheirLimitOfUnitsOfTheirSideWhileTheSidesFight() throws Exception
    {
        Emulator.boot();
        assertNull(MainGame.getPlayerUnit());
        // Waits up to 20 s until both spawners have at least one living child.
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return children(2, 0, 2) > 0 && children(5, 2, 1) > 0; } }, 20000);
        // Samples 20 times at 500 ms, about 10 s.
        for (int i = 0; i < 20; i++)
        {
            assertTrue(children(2, 0, 2) <= MainGame.spawnLimit);
            assertTrue(children(5, 2, 1) <= MainGame.spawnLimit);
            Thread.sleep(500);
        }
        boolean hurt = false;
        for (int i = 0; i < MainGame.maxUnits; i++)
        {
            Unit u = MainGame.getUnit(i);
            // Hurt means hp below the starting hp that unitHp gives for the unit's type.
            hurt |= u != null && u.hp < MainGame.unitHp[u.getUnitType()];
        }
        assertTrue("the sides fight", hurt || MainGame.getUnit(0) == null || MainGame.getUnit(1) == null);
    }
}
