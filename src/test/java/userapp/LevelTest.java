/*
 * Plays level 1 from the main menu to a win and checks what the player sees along the way. The
 * level's opening dialog text and its drawn box are checked first. After the win, the test steps
 * through the results screens 12 and 13 and ends on screen 11. The expected statistics line is
 * rebuilt from MainGame's own counters with the same arithmetic and passed through
 * StringTable.format, so it must match the game's text exactly.
 */
package userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import vallevel.StringTable;

// Level 1 played from its start to a win through the game's own loop, then its results and statistics
public class LevelTest
{
    private static String en(int id) throws Exception
    {
        return Emulator.text(id, "en");
    }

    private static String title(int screen)
    {
        // Reads the private title field of the MenuPanel shown on that screen.
        return (String) Emulator.field(MenuPanel.class, Emulator.panel(screen), "title");
    }

    @Test
    public void theFirstLevelIsWonByPlayingItAndCountedOnTheStatisticsScreen() throws Exception
    {
        Emulator.toMainMenu(0);
        Emulator.startLevel(0);
        assertEquals(en(MainGame.dialogIds[0]), MainGame.getDialogText());
        Image screen = Image.createImage(320, 240);
        Emulator.display().paint(screen.getGraphics());
        int[] pixels = new int[320 * 240];
        screen.getRGB(pixels, 0, 320, 0, 0, 320, 240);
        // Counts pixels whose colour, with the alpha byte masked off, is exactly 0x102040. The
        // test needs more than 320 * 20 = 6400 of them, as many as twenty full rows.
        int box = 0;
        for (int i = 0; i < pixels.length; i++)
        {
            box += (pixels[i] & 0xffffff) == 0x102040 ? 1 : 0;
        }
        assertTrue("the dialog box is drawn", box > 320 * 20);

        // The emulator plays the level until gameState falls back to 0, the same end state the
        // other tests wait for.
        Emulator.play(new Emulator.Condition() { public boolean holds() { return MainGame.gameState == 0; } }, 2, 2, 180000);
        assertTrue(MainGame.gameWon);
        assertEquals(12, Emulator.menuScreen());
        assertEquals(4, MainGame.enemiesKilled);
        // Plain string concatenation, so the title is text 53 followed directly by the kill count,
        // for example text 53 + "4".
        assertEquals(en(53) + 4, title(12));
        assertEquals(1, MainGame.unlockedLevel);

        // Integer division truncates. For example, if startLives were 3 and one life were used,
        // this gives 200 / 3 = 66.
        int health = 100 * (MainGame.startLives - MainGame.livesUsed) / MainGame.startLives;
        int seconds = MainGame.playTime / 1000;
        // Six figures in the order text 36 expects: 100, health, items percentage, kills, minutes,
        // then seconds padded to two digits. For example, 125 s gives "2" and "05".
        String[] figures = { "100", "" + health, "" + 100 * MainGame.itemsTaken / MainGame.itemsOnMap, "4", "" + seconds / 60, (seconds % 60 < 10 ? "0" : "") + seconds % 60 };
        Emulator.press(Emulator.OK);
        assertEquals(13, Emulator.menuScreen());
        assertEquals(StringTable.format(en(36), figures), title(13));

        Emulator.press(Emulator.OK);
        assertEquals(11, Emulator.menuScreen());
        assertEquals(en(25), Emulator.panel(11).message);
    }
}
