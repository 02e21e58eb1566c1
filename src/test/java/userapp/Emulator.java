package userapp;

import javax.microedition.lcdui.Image;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless runner, on a 320x240 screen and with the
 * classes loaded by the test's own class loader, and plays it through the emulator's keys.
 */
final class Emulator
{
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int OK = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    private static boolean started;

    // Boots once a test JVM: up to the language screen, the loading done and the menu background running
    static void boot() throws InterruptedException
    {
        if (!started)
        {
            // The MIDlet starts only on the first call; later calls only wait for the menu
            // background to be running again.
            started = true;
            Headless.main(new String[] { "--resizableDevice", "320", "240", "--usesystemclassloader", "vallevel.Framework" });
            // the headless runner has no screen that paints: this thread is it
            Thread screen = new Thread()
            {
                public void run()
                {
                    while (true)
                    {
                        // Failures are swallowed so that a paint before the display exists, or one
                        // that throws, never ends the painting thread.
                        try
                        {
                            display().paint(Image.createImage(320, 240).getGraphics());
                            Thread.sleep(40);
                        }
                        catch (Throwable t)
                        {
                        }
                    }
                }
            };
            // A daemon thread, so its endless loop doesn't keep the JVM alive after the tests.
            screen.setDaemon(true);
            screen.start();
        }
        waitFor(new Condition()
        {
            public boolean holds()
            {
                // The loading flag is private, so it is read by reflection.
                return MainGame.instance != null && MainGame.isLevelLoaded() && !((Boolean) field(MainGame.class, null, "loading")).booleanValue();
            }
        }, 20000);
    }

    // From the language screen through the splashes and the sound prompt (no sound) to the main menu
    static void toMainMenu(int language) throws InterruptedException
    {
        boot();
        // Language is the item's index on the language screen, so it is reached with that many
        // DOWN presses.
        for (int i = 0; i < language; i++)
        {
            press(DOWN);
        }
        press(OK);
        waitFor(new Condition() { public boolean holds() { return menuScreen() == 18; } }, 10000);
        // Screen 18 is the sound prompt, and its right soft key answers no and leads to the main
        // menu.
        press(SOFT_RIGHT);
    }

    // From the main menu: Play, the marine campaign, its level 0-4, and OK on its briefing; waits until it is played
    static void startLevel(int level) throws InterruptedException
    {
        press(OK);
        press(OK);
        for (int i = 0; i < level; i++)
        {
            press(DOWN);
        }
        press(OK);
        press(OK);
        // The level counts as started once it is playing, with a player and its first dialog
        // showing.
        waitFor(new Condition() { public boolean holds() { return MainGame.gameState == 1 && MainGame.getPlayerUnit() != null && MainGame.getDialogText() != null; } }, 20000);
    }

    // Level 1 from its start, its opening dialogs closed and the camera back on the player (units
    // off the view stand still):
    // from the main menu the first time, after a win or a quit, else by the pause menu's Restart or the results' Retry
    static void restartFirstLevel() throws InterruptedException
    {
        if (MainGame.instance == null)
        {
            toMainMenu(0);
            startLevel(0);
        }
        else
        {
            // Any open dialogs are closed before the left soft key opens the pause menu.
            while (MainGame.gameState == 1 && MainGame.getDialogText() != null)
            {
                press(OK);
            }
            if (MainGame.gameState == 1)
            {
                press(SOFT_LEFT);
                press(DOWN);
                press(OK);
                press(SOFT_LEFT);
            }
            else
            {
                // After a win the results' right soft key leads to the main menu, where the level
                // is picked again; otherwise OK on the results retries it.
                if (menuScreen() == 12 && MainGame.gameWon)
                {
                    press(SOFT_RIGHT);
                }
                if (menuScreen() == 0)
                {
                    startLevel(0);
                }
                else
                {
                    press(OK);
                }
            }
            waitFor(new Condition() { public boolean holds() { return MainGame.gameState == 1 && MainGame.getDialogText() != null; } }, 20000);
        }
        waitFor(new Condition()
        {
            public boolean holds()
            {
                // OK is pressed from inside the condition, so each poll closes whatever dialog is
                // showing.
                if (MainGame.getDialogText() != null)
                {
                    try
                    {
                        press(OK);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
                Unit player = MainGame.getPlayerUnit();
                return MainGame.getDialogText() == null && field(MainGame.class, null, "selectedUnit") == null
                        && MapView.isNearView(player.getX(), player.getY(), 0);
            }
        }, 20000);
        // Gives the game a moment to settle after the camera returns.
        Thread.sleep(300);
    }

    // Plays as a player watching the screen would: closes dialogs, fires at the nearest enemy in
    // range, else walks toward it, or toward the cell (goalX, goalY) when no enemy is left
    static void play(Condition end, int goalX, int goalY, int millis) throws InterruptedException
    {
        long stop = System.currentTimeMillis() + millis;
        while (!end.holds())
        {
            // A missed deadline fails with a dump of every unit, so a stuck run shows where things
            // stood.
            if (System.currentTimeMillis() > stop)
            {
                throw new AssertionError("not done playing: " + state());
            }
            Unit player = MainGame.getPlayerUnit();
            if (MainGame.getDialogText() != null)
            {
                press(OK);
                continue;
            }
            if (player == null || !player.isAlive())
            {
                Thread.sleep(100);
                continue;
            }
            Unit target = null;
            for (int i = 0; i < MainGame.maxUnits; i++)
            {
                Unit u = MainGame.getUnit(i);
                // Only targetable enemies count, and the nearest is found by squared distance,
                // which needs no square root.
                if (u != null && player.isEnemy(u) && u.isTargetable() && (target == null
                        || MainGame.sqrDistance(player.getX(), player.getY(), u.getX(), u.getY()) < MainGame.sqrDistance(player.getX(), player.getY(), target.getX(), target.getY())))
                {
                    target = u;
                }
            }
            if (target != null && player.isInRange(target))
            {
                hold(OK, 200);
                continue;
            }
            int tx = target != null ? MainGame.fixToInt(target.getX()) : goalX;
            int ty = target != null ? MainGame.fixToInt(target.getY()) : goalY;
            int dir = MapView.findPathDirection(MainGame.fixToInt(player.getX()), MainGame.fixToInt(player.getY()), tx, ty);
            // Positions are fixed point, 4096 per cell, and 2048 aims at the cell's centre: cell 2
            // is 2 * 4096 + 2048 = 10240.
            int dx = tx * 4096 + 2048 - player.getX();
            int dy = ty * 4096 + 2048 - player.getY();
            // The keys follow findPathDirection's directions 0 to 3; a negative direction means no
            // path, and the player steps along the axis with the larger gap.
            int[] keys = { RIGHT, LEFT, DOWN, UP };
            hold(dir >= 0 ? keys[dir] : Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP), 120);
        }
    }

    /**
     * A one-line dump of the menu, the game state and every unit, for failure messages.
     */
    static String state()
    {
        String all = "screen " + menuScreen() + " state " + MainGame.gameState + " dialog " + MainGame.getDialogText();
        for (int i = 0; i < MainGame.maxUnits; i++)
        {
            Unit u = MainGame.getUnit(i);
            if (u != null)
            {
                all += " [" + i + " type " + u.getUnitType() + " side " + u.getSide() + " at " + MainGame.fixToInt(u.getX()) + "," + MainGame.fixToInt(u.getY()) + " hp " + u.hp + "]";
            }
        }
        return all;
    }

    static MenuPanel panel(int screen)
    {
        return menu().screens[screen];
    }

    static MenuManager menu()
    {
        return (MenuManager) field(MainGame.class, null, "menu");
    }

    /**
     * Reads a field of any access; owner is null for a static field, and any reflection error
     * turns into an unchecked exception.
     */
    static Object field(Class type, Object owner, String name)
    {
        try
        {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    // The text of string id in a language, as src/build/strings.txt gives it
    static String text(int id, String language) throws java.io.IOException
    {
        // The file is opened afresh on every call.
        java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(new java.io.FileInputStream("src/build/strings.txt"), "UTF-8"));
        try
        {
            boolean found = false;
            for (String line; (line = reader.readLine()) != null;)
            {
                // A line "@id" starts that string's block, which runs until the next line starting
                // with "@".
                found = found ? !line.startsWith("@") : line.equals("@" + id);
                if (found && line.startsWith(language + ":"))
                {
                    // Drops the two-letter code, its colon and the one character after them; a
                    // literal backslash-n becomes a line break.
                    return line.substring(4).replace("\\n", "\n");
                }
            }
            // Null when the id or the language is absent.
            return null;
        }
        finally
        {
            reader.close();
        }
    }

    static int menuScreen()
    {
        return ((Integer) field(MenuManager.class, null, "currentScreen")).intValue();
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    // Each screen takes keys 200 ms after it opens
    static void press(int key) throws InterruptedException
    {
        // The 300 ms wait before the press outlasts that delay; the 300 ms after it lets the
        // screen react.
        Thread.sleep(300);
        display().keyPressed(key);
        Thread.sleep(150);
        display().keyReleased(key);
        Thread.sleep(300);
    }

    /**
     * For play rather than menus: it holds the key for millis with no wait before the press.
     */
    static void hold(int key, int millis) throws InterruptedException
    {
        display().keyPressed(key);
        Thread.sleep(millis);
        display().keyReleased(key);
        Thread.sleep(150);
    }

    // OK on a menu screen opens screen
    static void open(int screen) throws InterruptedException
    {
        press(OK);
        Assert.assertEquals(screen, menuScreen());
    }

    // The right soft key goes back to screen
    static void back(int screen) throws InterruptedException
    {
        press(SOFT_RIGHT);
        Assert.assertEquals(screen, menuScreen());
    }

    // Holds the key until the player stands still (stopped by something) or the condition holds
    static void walk(int key, Condition until) throws InterruptedException
    {
        display().keyPressed(key);
        long end = System.currentTimeMillis() + 15000;
        // Starting values no position can equal, so the first check never stops the walk.
        int x = Integer.MIN_VALUE;
        int y = Integer.MIN_VALUE;
        while (!until.holds() && System.currentTimeMillis() < end)
        {
            Unit player = MainGame.getPlayerUnit();
            // The same position half a second apart means the player has stopped.
            if (player.getX() == x && player.getY() == y)
            {
                break;
            }
            x = player.getX();
            y = player.getY();
            Thread.sleep(500);
        }
        display().keyReleased(key);
        Thread.sleep(200);
    }

    static final Condition NEVER = new Condition() { public boolean holds() { return false; } };

    interface Condition
    {
        boolean holds();
    }

    static void waitFor(Condition condition, int millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so one that already holds returns at once.
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out: " + state());
            }
            Thread.sleep(50);
        }
    }
}
