/*
 * Starts the second level with unlockedLevel raised to 1, then kills the three type-5 units one at
 * a time under the canvas lock. Each kill must leave one more map item of kind 1 that still holds
 * something. The dialog with id dialogIds[4] must then appear, and after OK the type-22 door must
 * reach level 4096. Finally, command 4 with argument 0 starts a clock, and the private timerActive
 * flag must clear within 2000 ms.
 */
package userapp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import vallevel.Framework;

// Level 2's script 42 counts the three eggs' deaths, halts into script 43, which opens the locked door; a level clock that runs out
public class ScriptTest
{
    /**
     * Scans unit slots from 0 to maxUnits - 1 and returns the first live unit of the given type,
     * or null. After each kill it finds the next egg.
     */
    private static Unit first(int type)
    {
        for (int i = 0; i < MainGame.maxUnits; i++)
        {
            Unit u = MainGame.getUnit(i);
            if (u != null && u.getUnitType() == type && u.isAlive())
            {
                return u;
            }
        }
        return null;
    }

    /**
     * Map data comes in groups of four ints. A group is counted only when its first value is 1 and
     * its fourth is above 0, so {1, x, y, 0} is skipped.
     */
    private static int stations()
    {
        int count = 0;
        int[] items = MainGame.getMapData();
        for (int i = 0; i < items.length; i += 4)
        {
            count += items[i] == 1 && items[i + 3] > 0 ? 1 : 0;
        }
        return count;
    }

    @Test
    public void theEggsDeathsHaltIntoTheScriptThatOpensTheDoor() throws Exception
    {
        Emulator.toMainMenu(0);
        MainGame.unlockedLevel = 1;
        Emulator.startLevel(1);
        Emulator.press(Emulator.OK);
        final Unit door = first(22);
        assertEquals(0, door.getLevel());
        for (int egg = 0; egg < 3; egg++)
        {
            // The lock on the canvas makes the event land between two frames, not in the middle of
            // one.
            synchronized (Framework.getCanvas())
            {
                first(5).receiveEvent(Unit.EVENT_DIE);
            }
            // After kill number egg, egg + 1 stations must exist: 1, then 2, then 3.
            assertEquals("the marine's egg leaves a health station", egg + 1, stations());
        }
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return MainGame.getDialogText() != null; } }, 5000);
        assertEquals(Emulator.text(MainGame.dialogIds[4], "en"), MainGame.getDialogText());
        Emulator.press(Emulator.OK);
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return door.getLevel() == 4096; } }, 5000);

        // a clock of 0 minutes runs out once, at the next frame
        synchronized (Framework.getCanvas())
        {
            MainGame.runCommand(4, 0);
        }
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return !((Boolean) Emulator.field(MainGame.class, null, "timerActive")).booleanValue(); } }, 2000);
    }
}
