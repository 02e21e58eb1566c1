package userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import vallevel.Framework;
import vallevel.ResourceManager;
import vallevel.SpriteCanvas;

// What the running game reads and keeps: a map's runs of tiles, and the sprite cache
public class LoaderTest
{
    private static int cachedBytes()
    {
        return ((Integer) Emulator.field(SpriteCanvas.class, null, "cachedBytes")).intValue();
    }

    @Test
    public void aMapsLastRunOfOneTileIsRead() throws Exception
    {
        Emulator.boot();
        // 3x1: two cells of tile 1, then one of tile 5
        byte[] map = { 'A', 'V', 'M', 'P', 1, 0, 0, 0, 3, 1, 2, 1, 1, 5 };
        // Maps load and are read under the canvas's monitor.
        synchronized (Framework.getCanvas())
        {
            MapView.loadMap(map);
            assertEquals(1, MapView.getTileAtXY(1, 0));
            assertEquals(5, MapView.getTileAtXY(2, 0));
            // Puts back the map from resource 94, since the game stays booted for the later tests
            // in this JVM.
            MapView.loadMap(ResourceManager.readResourceBytes(94));
        }
    }

    @Test
    public void theSpriteCacheIsTrimmedToTheSizeAsked() throws Exception
    {
        Emulator.boot();
        synchronized (Framework.getCanvas())
        {
            // A size of 1 is below what the cache holds, so the trim has something to remove.
            assertTrue(cachedBytes() > 1);
            SpriteCanvas.trimCache(1);
            assertTrue(cachedBytes() <= 1);
        }
    }
}
