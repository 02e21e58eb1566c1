/*
 * Walks the whole menu tree in Spanish, starting from the language screen 25 and choosing its
 * second entry. Each screen's items, title, labels or message are compared with the Spanish
 * strings looked up by id. After the choice, screen 20 gives way on its own to screen 18, and
 * back(0) reaches the main menu. From there, each open(n) is undone with back to its parent. The
 * DOWN presses between them only work because the cursor keeps its place when a submenu is closed.
 */
package userapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import vallevel.StringTable;

// The menus in Spanish, from the language screen on
public class MenuTest
{
    /**
     * Copies the panel's items in display order, so assertArrayEquals checks both the items and
     * their order.
     */
    private static String[] items(int screen)
    {
        MenuPanel panel = Emulator.panel(screen);
        String[] items = new String[panel.getItemCount()];
        for (int i = 0; i < items.length; i++)
        {
            items[i] = panel.getItem(i);
        }
        return items;
    }

    private static String title(int screen)
    {
        return (String) Emulator.field(MenuPanel.class, Emulator.panel(screen), "title");
    }

    private static String es(int id) throws Exception
    {
        return Emulator.text(id, "es");
    }

    @Test
    public void spanishLeadsToEveryMenuScreenInSpanish() throws Exception
    {
        Emulator.boot();
        assertEquals(25, Emulator.menuScreen());
        assertArrayEquals(new String[] { "ENGLISH", "ESPA\u00d1OL", "PORTUGU\u00caS" }, items(25));
        // One DOWN from the first entry moves to "ESPAÑOL", and OK chooses it.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.OK);
        assertEquals(20, Emulator.menuScreen());
        // Screen 20 is only passing, so the test polls for up to 10000 ms until screen 18 replaces
        // it.
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return Emulator.menuScreen() == 18; } }, 10000);
        assertEquals(es(21), title(18));
        assertEquals(es(48), Emulator.panel(18).leftLabel);
        Emulator.back(0);
        assertArrayEquals(new String[] { es(5), es(6), es(7), es(9) }, items(0));

        Emulator.open(1);
        assertArrayEquals(new String[] { es(10), es(11) }, items(1));
        // Bit 1 of an item's flags marks it as locked; here it is checked on the second campaign.
        assertTrue("the second campaign is locked", (Emulator.panel(1).itemFlags[1] & 1) != 0);
        Emulator.open(2);
        assertEquals(es(24), Emulator.panel(2).getItem(0));
        Emulator.open(11);
        assertEquals(es(99), title(11));
        assertEquals(es(24), Emulator.panel(11).message);
        Emulator.back(2);
        Emulator.back(1);
        Emulator.back(0);

        // The main-menu cursor is still on the first item after back(0). One DOWN reaches the item
        // that opens screen 4, and each later DOWN reaches the next submenu, 6 and then 10.
        Emulator.press(Emulator.DOWN);
        Emulator.open(4);
        assertArrayEquals(new String[] { es(47), es(20) }, items(4));
        Emulator.back(0);
        Emulator.press(Emulator.DOWN);
        Emulator.open(6);
        assertArrayEquals(new String[] { es(46), es(14), es(15) }, items(6));
        Emulator.open(7);
        assertEquals(es(52), title(7));
        Emulator.back(6);
        Emulator.press(Emulator.DOWN);
        Emulator.open(8);
        // The title is text 97 with its placeholder filled by the single string given.
        assertEquals(StringTable.format(es(97), new String[] { "1.0.0" }), title(8));
        Emulator.back(6);
        Emulator.press(Emulator.DOWN);
        Emulator.open(9);
        assertEquals(es(98), title(9));
        Emulator.back(6);
        Emulator.back(0);
        Emulator.press(Emulator.DOWN);
        Emulator.open(10);
        assertEquals(es(13), title(10));
        Emulator.back(0);
    }
}
