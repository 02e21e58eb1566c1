package userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest
{
    @Test
    public void trace() throws Exception
    {
        Emulator.toMainMenu(0);
        Emulator.startLevel(0);
        long t = System.currentTimeMillis();
        Emulator.play(new Emulator.Condition() { public boolean holds() { return MainGame.gameState == 0; } }, 2, 2, 120000);
        System.out.println("took " + (System.currentTimeMillis() - t) + " won " + MainGame.gameWon + " screen " + Emulator.menuScreen() + " kills " + MainGame.deathCount + " lives used " + MainGame.moveCount);
    }
}
