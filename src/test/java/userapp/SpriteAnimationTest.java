package userapp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

// An animation sheet's frame sets played by their ids
public class SpriteAnimationTest
{
    // Little-endian: 16x16, two sets: id 5 of 2 frames every 40 ms, id 9 of 1 frame with delay 0
    private static final byte[] SHEET = { 16, 0, 16, 0, 2, 5, 0, 40, 0, 2, 0, 0, 0, 9, 0, 0, 0, 1, 0, 0 };

    private static int frame(SpriteAnimation animation)
    {
        return ((Integer) Emulator.field(SpriteAnimation.class, animation, "currentGroup")).intValue();
    }

    @Test(timeout = 5000)
    public void aSetIsPlayedByItsIdAtItsOwnDelay()
    {
        SpriteAnimation animation = new SpriteAnimation();
        animation.load(SHEET, 0, 0);
        animation.play(5);
        animation.advance(50);
        // 50 ms at a 40 ms delay is one step, so set 5 shows its second frame, index 1.
        assertEquals(1, frame(animation));
        animation.play(9);
        animation.advance(50);
        assertEquals("a set of delay 0 holds its frame", 0, frame(animation));
    }
}
