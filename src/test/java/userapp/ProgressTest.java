/*
 * Types a seven-digit code on screen 8 and expects every level to be unlocked, the cheats to be
 * on, and byte 0 of resource 109 to hold 100. Clearing unlockedLevel and calling loadParams must
 * bring the 100 back, so the record is read on load. The reset on screen 16 must then put both the
 * field and the stored byte back to 0.
 */
package userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import vallevel.ResourceManager;

// The cheat code of the About screen, and the progress the record store keeps
public class ProgressTest
{
    @Test
    public void theAboutScreensCodeUnlocksEveryLevelAndProgressIsKept() throws Exception
    {
        Emulator.toMainMenu(0);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.open(6);
        Emulator.press(Emulator.DOWN);
        Emulator.open(8);
        // Each digit is sent as its key character, for example 7 becomes '7'.
        int[] code = { 7, 7, 3, 2, 8, 7, 8 };
        for (int i = 0; i < code.length; i++)
        {
            Emulator.press('0' + code[i]);
        }
        assertEquals(100, MainGame.unlockedLevel);
        assertTrue(MainGame.cheatsEnabled);
        assertEquals(100, ResourceManager.readResourceBytes(109)[0]);

        // a new start reads the progress back
        MainGame.unlockedLevel = 0;
        MainGame.loadParams();
        assertEquals(100, MainGame.unlockedLevel);

        // Options, Reset progress, OK
        Emulator.back(6);
        Emulator.back(0);
        // After back(0) from screen 6, the cursor is still on the third item. UP moves it to the
        // second, which opens Options.
        Emulator.press(Emulator.UP);
        Emulator.open(4);
        Emulator.press(Emulator.DOWN);
        Emulator.open(16);
        // UP then OK picks the confirming answer on screen 16. After it, both the field and the
        // stored byte must read 0.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.OK);
        assertEquals(0, MainGame.unlockedLevel);
        assertEquals(0, ResourceManager.readResourceBytes(109)[0]);
    }
}
