/*
 * Fills the two %d specifiers of "%d of %d" one at a time. It checks that isDone turns true only
 * after the second value and that the text reads "3 of 4".
 */
package userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// A format string filled in specifier by specifier
public class FormatBuilderTest
{
    @Test
    public void isDoneOnceEverySpecifierIsFilled()
    {
        FormatBuilder text = new FormatBuilder(32, "%d of %d");
        assertFalse(text.isDone());
        text.appendInt(3);
        assertFalse(text.isDone());
        text.appendInt(4);
        assertTrue(text.isDone());
        assertEquals("3 of 4", text.toString());
    }
}
