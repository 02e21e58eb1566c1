/*
 * Draws whole images, animation frames, primitives and text onto either its own offscreen image or
 * an attached Graphics, backed by a static image cache that all instances share. load must run
 * before anything else, because it fills the static tables: handleTable maps a sprite id to either
 * a whole image or a 9-short frame record in animFrames, and further tables describe the system
 * fonts and sprite fonts. Every image draw and every sprite size query goes through acquireImage,
 * which decodes an image on a miss, chains it under its image index and moves it to the front of a
 * recency list; it evicts from the back when the summed width×height of cached images exceeds the
 * budget. Font selection (fontIndex, spriteFontIndex) is static, so setFont on one instance
 * changes text drawing on every instance.
 */
package vallevel;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteCanvas
{
	public static final int NO_INDEX	= -1;
	
	/**
	 * These bit values equal the MIDP Graphics anchor constants, so drawFrame and drawCanvas pass
	 * an anchor straight to drawImage, while alignX, alignY and alignFontY interpret the same bits
	 * themselves for regions and text.
	 */
	public static final int ANCHOR_HCENTER		= 1 << 0;
	public static final int ANCHOR_VCENTER		= 1 << 1;
	public static final int ANCHOR_CENTER 		= ANCHOR_HCENTER;
	public static final int ANCHOR_MIDDLE 		= ANCHOR_VCENTER;
	public static final int ANCHOR_LEFT   		= 1 << 2;
	public static final int ANCHOR_RIGHT  		= 1 << 3;
	public static final int ANCHOR_TOP    		= 1 << 4;
	public static final int ANCHOR_BOTTOM 		= 1 << 5;
	public static final int ANCHOR_BASELINE 	= 1 << 6;
	
	public static final int FLAG_NONE	= 0x0;

	/**
	 * The values match the MIDP Sprite transform codes that Graphics.drawRegion takes; 0
	 * (FLAG_NONE) means no transform.
	 */
	public static final int TRANS_ROT180	= 3;
	public static final int TRANS_ROT270	= 6;
	public static final int TRANS_ROT90		= 5;
	public static final int TRANS_MIRROR	= 2;
	
	public static final int TRANS_MIRROR_ROT270	= 7;
	public static final int TRANS_MIRROR_ROT180	= 1;
	public static final int TRANS_MIRROR_ROT90	= 4;

	private int savedClipX;
	private int savedClipY;
	private int savedClipWidth;
	private int savedClipHeight;
	
	/**
	 * One head array per image index, whose key stays null; the head's SLOT_CHAIN_NEXT starts a
	 * null-terminated chain of the cached slots for that image.
	 */
	private static Object[] slotTable;
	/**
	 * lruRing and freeRing are the two sentinels of a single doubly linked recency list: lruRing's
	 * next is the most recently used slot and freeRing's prev is the least recently used.
	 */
	private static Object[] lruRing;
	private static Object[] freeRing;
	/**
	 * As a key, this makes findSlot match a slot with any key and makes releaseSlots remove every
	 * slot of the image rather than one.
	 */
	private static final byte ANY_KEY_MARK = -2;
	/**
	 * Each slot is an Object[SLOT_LENGTH] laid out by the indices below: recency links, the
	 * decoded Image, an Integer key, and links within its image's chain.
	 */
	private static final int SLOT_LENGTH = 6;
	private static final int SLOT_LINK_PREV = 0;
	private static final int SLOT_LINK_NEXT = 1;
	private static final int SLOT_IMAGE = 2;
	private static final int SLOT_KEY = 3;
	private static final int SLOT_CHAIN_NEXT = 4;
	private static final int SLOT_CHAIN_PREV = 5;
	/**
	 * load replaces this with the first int of the stream; it is compared with cachedBytes, which
	 * sums width×height of the cached images.
	 */
	private static int MAX_CACHE_BYTES =  5 * 1024 * 1024;
	private static int cachedBytes = 0;
	/**
	 * The resource id for each image index, handed to ResourceManager.readResourceBytes.
	 */
	private static int[] imageResourceIds;
	/**
	 * Image i keeps its width at 2*i and its height at 2*i+1; both are filled only once image i
	 * has been decoded.
	 */
	private static short[] imageSizes;
	
	private static Font[] fonts;
	/**
	 * For each system font, added to the font height by getLineHeight and returned as is by
	 * getAscent.
	 */
	private static short[] fontOffsetY;
	/**
	 * Subtracted from y when a system font is anchored at BASELINE.
	 */
	private static short[] fontBaseline;
	/**
	 * Shared by all instances; ids below fonts.length select system fonts and higher ids select
	 * sprite fonts.
	 */
	private static int fontIndex;
	
	/**
	 * Holds fontIndex minus fonts.length; a negative value sends text through the system font
	 * path.
	 */
	private static int spriteFontIndex = -1;
	/**
	 * One table per sprite-font entry, made of (char, sourceX, width) triples that findGlyph
	 * searches.
	 */
	private static short[][] spriteGlyphTables;
	/**
	 * Eight shorts per sprite-font entry: 0 is the sprite id of the glyph image, 2 the glyph
	 * height, 3 the spacing, 4 the ascent, 5 the width of a missing glyph, 6 a multiplier of the
	 * band start, and 7 the baseline offset.
	 */
	private static short[] spriteHeaders;
	/**
	 * Two bytes per sprite-font id (font minus fonts.length): the entry index into spriteHeaders
	 * and spriteGlyphTables, then a multiplier that drawGlyph uses for the band start.
	 */
	private static byte[] spriteFontIndexBytes;
	private static final int METRICS_STRIDE = 8;
	private static final int METRIC_SOURCE = 0;
	private static final int METRIC_FIRST = 1;
	private static final int METRIC_ROWS = 2;
	private static final int METRIC_SPACING = 3;
	private static final int METRIC_ASCENT = 4;
	private static final int METRIC_WIDTH = 5;
	private static final int METRIC_SCALE = 6;
	private static final int METRIC_OFFSET = 7;
	
	private static final byte TAG_0 = 0;
	private static final byte TAG_1 = 1;
	private static final byte TAG_2 = 2;
	private static final byte TAG_3 = 3;
	private static final byte TAG_4 = 4;
	private static final byte TAG_5 = 5;
	private static final byte TAG_6 = 6;
	private static final byte TAG_7 = 7;
	private static final byte TAG_8 = 8;
	private static final byte TAG_9 = 9;
	/**
	 * Nine shorts per frame: the image index; source x, y, width and height; two offsets applied
	 * when drawing; then the sprite box width and height.
	 */
	private static short[] animFrames;
	/**
	 * Equals the number of image indices; handleTable values at or above it are frame numbers
	 * offset by this count.
	 */
	private static int staticImageCount;
	/**
	 * Indexed by sprite id; a value below staticImageCount is an image index, and any other value
	 * selects an animFrames record.
	 */
	private static short[] handleTable;
	private Image image;
	private Graphics graphics;
	private int color;
	private int fillColor;
	/**
	 * Bit 1 fills with fillColor and bit 2 outlines with color; the default of 2 outlines only.
	 */
	private int drawMode;
	private static final int DEFAULT_X = 0;
	private static final int DEFAULT_Y = 0;
	private static final int DEFAULT_DRAW_MODE = 2;
	private static final int DEFAULT_FONT_INDEX = 0;	
	/**
	 * Passed to acquireImage by the draw methods, although acquireImage keys every slot as -1.
	 */
	private int lockKey = -1;

	private static final boolean TRACE_ENABLED = false;
	private static boolean cacheEnabled = true;

	/**
	 * Creates a mutable offscreen image of the given size, which drawCanvas and getPixels later
	 * read.
	 */
	public SpriteCanvas(int width, int height)
	{
		image = Image.createImage(width, height);
		graphics = image.getGraphics();
	}

	public Graphics getGraphics()
	{
		return graphics;
	}

	public static void prefetch(int resourceId)
	{
		prefetch(resourceId, -1);
	}

	/**
	 * Decodes and caches the image behind a sprite id if it is missing; if it is already cached,
	 * the call only moves it to the front of the recency list.
	 */
	public static void prefetch(int resourceId, int lockKey)
	{
		int imageIndex;
		SpriteCanvas.acquireImage(imageIndex = getResourceIndex(resourceId), resourceId, lockKey);
	}

	public static void prefetchSprite(int spriteId)
	{
		prefetchSprite(spriteId, -1);
	}

	/**
	 * The argument is handled as a font id: a sprite font has the glyph image named by its header
	 * entry 0 decoded, and a system-font id does nothing.
	 */
	public static void prefetchSprite(int spriteId, int lockKey)
	{
		if (spriteId - fonts.length >= 0)
		{
			short fontIndex = spriteHeaders[spriteFontIndexBytes[(spriteId - fonts.length) * 2] * 8 + 0];
			SpriteCanvas.acquireImage(getResourceIndex(fontIndex), fontIndex, lockKey);
		}
	}

	public static void releaseSprite(int spriteId)
	{
		releaseSprite(spriteId, ANY_KEY_MARK);
	}

	/**
	 * Releases a sprite font's glyph image; with the default ANY key, every cached slot of that
	 * image is removed.
	 */
	public static void releaseSprite(int spriteId, int lockKey)
	{
		if (spriteId - fonts.length >= 0)
		{
			release(spriteHeaders[spriteFontIndexBytes[(spriteId - fonts.length) * 2] * 8 + 0], lockKey);
		}
	}

	public static void release(int id)
	{
		release(id, ANY_KEY_MARK);
	}

	/**
	 * A negative id is ignored. Passing maxSize 0 makes releaseSlots remove slots whatever the
	 * cache size; a specific key removes only one matching slot.
	 */
	public static void release(int id, int lockKey)
	{
		if (id < 0)
		{
			return;
		}
		SpriteCanvas.releaseSlots(getResourceIndex(id), lockKey, 0);
	}

	/**
	 * A whole image is drawn with the anchor passed through. A frame is drawn as a region: the
	 * point is first shifted by frame entries 5 and 6, then aligned against the sprite box and
	 * drawn top-left. For example, x=50, entry 5 = 3, box width 20 and HCENTER give 50-3-10 = 37.
	 */
	public void drawFrame(int spriteId, int x, int y, int anchor)
	{
		int imageId = getResourceIndex(spriteId);
		short myHandleTable = handleTable[spriteId];
		Object img = acquireImage(imageId, spriteId, lockKey);
		int handleIndex = myHandleTable - staticImageCount;
		Image sourceImage = (Image)img;
		if (handleIndex < 0)
		{
			graphics.drawImage(sourceImage, x, y, anchor);
		}
		else
		{
			int metricBase = handleIndex * 9;
			int spriteW = getSpriteWidth(spriteId);
			int spriteH = getSpriteHeight(spriteId);
			graphics.drawRegion(sourceImage, animFrames[metricBase + 1], animFrames[metricBase + 2], animFrames[metricBase + 3], animFrames[metricBase + 4], 0, alignX(x - animFrames[metricBase + 5], spriteW, anchor), alignY(y - animFrames[metricBase + 6], spriteH, anchor), Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * A transform of 0 delegates to drawFrame. For quarter turns the box width and height are
	 * swapped so that alignment uses the on-screen size; a 16×40 sprite turned 90 degrees is
	 * aligned as 40 wide and 16 high.
	 */
	public void drawTransformed(int spriteId, int x, int y, int anchor, int transform)
	{
		if (transform == FLAG_NONE)
		{
			drawFrame(spriteId, x, y, anchor);
			return;
		}
		short myHandleTable = handleTable[spriteId];
		int imageId = getResourceIndex(spriteId);
		int handleIndex = myHandleTable - staticImageCount;
		Object img = acquireImage(imageId, spriteId, lockKey);
		int spriteW = getSpriteWidth(spriteId);
		int spriteH = getSpriteHeight(spriteId);
		if (transform == TRANS_ROT90 || transform == TRANS_ROT270 || transform == TRANS_MIRROR_ROT270 || transform == TRANS_MIRROR_ROT90)
		{
			int temp = spriteW;
			spriteW = spriteH;
			spriteH = temp;
		}
		if (handleIndex < 0)
		{
			Image srcImage = (Image)img;
			drawRegionRaw(srcImage, 0, 0, srcImage.getWidth(), srcImage.getHeight(), transform, alignX(x, spriteW, anchor), alignY(y, spriteH, anchor));
		}
		else
		{
			Image srcImage = (Image)img;
			int metricBase = handleIndex * 9;
			int[] offsets = { 0, 0 };
			// frameOffset replaces the zero offsets with the shift that places the region inside
			// the transformed sprite box.
			frameOffset(metricBase, transform, spriteW, spriteH, offsets);
			drawRegionRaw(srcImage, animFrames[metricBase + 1], animFrames[metricBase + 2], animFrames[metricBase + 3], animFrames[metricBase + 4], transform, alignX(x, spriteW, anchor) + offsets[0], alignY(y, spriteH, anchor) + offsets[1]);
		}
	}

	private void drawRegionRaw(Image img, int sx, int sy, int sw, int sh, int transform, int dx, int dy)
	{
		graphics.drawRegion(img, sx, sy, sw, sh, transform, dx, dy, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Computes the region's position inside the transformed box from the frame's source size and
	 * its entries 5 and 6. For example, TRANS_ROT180 with a 32×32 box, a 20×24 region, entry 5 = 4
	 * and entry 6 = 2 gives offsets of 32-20+4 = 16 and 32-24+2 = 10. Any transform not listed
	 * keeps the offsets passed in.
	 */
	private void frameOffset(int metricBase, int transform, int spriteW, int spriteH, int[] offsets)
	{
		int offsetx = offsets[0];
		int offsety = offsets[1];
		switch (transform)
		{
		case TRANS_MIRROR:
			offsetx = spriteW - animFrames[metricBase + 3] + animFrames[metricBase + 5];
			offsety = -animFrames[metricBase + 6];
			break;
		case TRANS_ROT90:
			offsetx = spriteW - animFrames[metricBase + 4] + animFrames[metricBase + 6];
			offsety = -animFrames[metricBase + 5];
			break;
		case TRANS_ROT180:
			offsetx = spriteW - animFrames[metricBase + 3] + animFrames[metricBase + 5];
			offsety = spriteH - animFrames[metricBase + 4] + animFrames[metricBase + 6];
			break;
		case TRANS_ROT270:
			offsetx = -animFrames[metricBase + 6];
			offsety = spriteH - animFrames[metricBase + 3] + animFrames[metricBase + 5];
			break;
		case TRANS_MIRROR_ROT180:
			offsetx = -animFrames[metricBase + 5];
			offsety = spriteH - animFrames[metricBase + 4] + animFrames[metricBase + 6];
			break;
		case TRANS_MIRROR_ROT90:
			offsetx = -animFrames[metricBase + 6];
			offsety = -animFrames[metricBase + 5];
			break;
		case TRANS_MIRROR_ROT270:
			offsetx = spriteW - animFrames[metricBase + 4] + animFrames[metricBase +6];
			offsety = spriteH - animFrames[metricBase + 3] + animFrames[metricBase +5];
			break;
		}
		offsets[0] = offsetx;
		offsets[1] = offsety;
	}

	private void imageTransformOffset(int metricBase, Image img, int transform, int x, int y, int[] offsets)
	{
		int offsetx = offsets[0];
		int offsety = offsets[1];
		switch (transform)
		{
		case TRANS_MIRROR:
			offsetx = -img.getWidth() + animFrames[metricBase + 1] + x + animFrames[metricBase + 5];
			offsety = -animFrames[metricBase + 6] - animFrames[metricBase + 2];
			break;
		case TRANS_ROT90:
			offsetx = -img.getHeight() + animFrames[metricBase + 2] + x + animFrames[metricBase + 6];
			offsety = -animFrames[metricBase + 1] - animFrames[metricBase + 5];
			break;
		case TRANS_ROT180:
			offsetx = -img.getWidth() + animFrames[metricBase + 1] + x + animFrames[metricBase + 5];
			offsety = -img.getHeight() + animFrames[metricBase + 2] + y + animFrames[metricBase + 6];
			break;
		case TRANS_ROT270:
			offsetx = -animFrames[metricBase + 2] - animFrames[metricBase + 6];
			offsety = -img.getWidth() + animFrames[metricBase + 1] + y + animFrames[metricBase + 5];
			break;
		case TRANS_MIRROR_ROT180:
			offsetx = -animFrames[metricBase + 5] - animFrames[metricBase + 1];
			offsety = -img.getHeight() + animFrames[metricBase + 2] + y + animFrames[metricBase + 6];
			break;
		case TRANS_MIRROR_ROT90:
			offsetx = -animFrames[metricBase + 6] - animFrames[metricBase + 2];
			offsety = -animFrames[metricBase + 5] - animFrames[metricBase + 1];
			break;
		case TRANS_MIRROR_ROT270:
			offsetx = -img.getHeight() + animFrames[metricBase + 2] + x + animFrames[metricBase + 6];
			offsety = -img.getWidth() + animFrames[metricBase + 1] + y + animFrames[metricBase + 5];
			break;
		}
		offsets[0] = offsetx;
		offsets[1] = offsety;
	}

	public void drawCanvas(SpriteCanvas canvas, int x, int y, int anchor)
	{
		graphics.drawImage(canvas.image, x, y, anchor);
	}

	/**
	 * Without an own image (a canvas built by attach), this falls back to the screen width.
	 */
	public int getWidth()
	{
		if (image != null)
		{
			return image.getWidth();
		}
		return InputHandler.getScreenWidth();
	}

	/**
	 * refreshKey runs first so that the image is decoded and imageSizes is filled; a whole image
	 * then reads imageSizes, while a frame reads its entry 7.
	 */
	public static int getSpriteWidth(int spriteId)
	{
		SpriteCanvas.refreshKey(spriteId);
		short myHandleTable = handleTable[spriteId];
		if (myHandleTable >= staticImageCount)
		{
			return animFrames[(myHandleTable - staticImageCount) * 9 + 7];
		}
		return imageSizes[myHandleTable << 1];
	}

	public int getHeight()
	{
		if (image != null)
		{
			return image.getHeight();
		}
		return InputHandler.getScreenHeight();
	}

	public static int getSpriteHeight(int spriteId)
	{
		SpriteCanvas.refreshKey(spriteId);
		short myHandleTable = handleTable[spriteId];
		if (myHandleTable >= staticImageCount)
		{
			return animFrames[(myHandleTable - staticImageCount) * 9 + 8];
		}
		return imageSizes[(myHandleTable * 2) + 1];
	}

	public void drawLine(int x, int y, int x1, int y1)
	{
		graphics.setColor(color);
		graphics.drawLine(x, y, x1, y1);
	}

	/**
	 * y is aligned with alignFontY. On the system font path, x is aligned unless LEFT is set, and
	 * the text is drawn with anchor 0, which MIDP treats as TOP|LEFT.
	 */
	public void drawString(String text, int x, int y, int anchor)
	{
		if (text == null)
		{
			return;
		}
		y = alignFontY(y, anchor, fontIndex);
		if (spriteFontIndex < 0)
		{
			graphics.setColor(color);
			int x1;
			if ((anchor & ANCHOR_LEFT) != ANCHOR_LEFT)
			{
				int textwidth = measureString(fontIndex, text);
				x1 = alignX(x, textwidth, anchor);
			}
			else
			{
				x1 = x;
			}
			graphics.drawString(text, x1, y, 0);
		}
		else
		{
			drawStringSprite(text, 0, text.length(), x, y, anchor);
		}
	}

	public void drawSubstring(String str, int offset, int len, int x, int y, int anchor)
	{
		if (len <= 0 || str == null)
		{
			return;
		}
		y = alignFontY(y, anchor, fontIndex);
		if (spriteFontIndex < 0)
		{
			graphics.setColor(color);
			int newx;
			if ((anchor & ANCHOR_LEFT) != ANCHOR_LEFT)
			{
				int stringWidth = measureSubstring(fontIndex, str, offset, len);
				newx = alignX(x, stringWidth, anchor);
			}
			else
			{
				newx = x;
			}
			graphics.drawSubstring(str, offset, len, newx, y, 0);
		}
		else
		{
			drawStringSprite(str, offset, len, x, y, anchor);
		}
	}

	/**
	 * Unlike drawString, this adjusts y only when the TOP bit is clear.
	 */
	public void drawChars(char[] chars, int offset, int len, int x, int y, int anchor)
	{
		if ((anchor & ANCHOR_TOP) != ANCHOR_TOP)
		{
			y = alignFontY(y, anchor, fontIndex);
		}
		if (spriteFontIndex < 0)
		{
			graphics.setColor(color);
			int newx;
			if ((anchor & ANCHOR_LEFT) != ANCHOR_LEFT)
			{
				int charsWidth = measureChars(fontIndex, chars, offset, len);
				newx = alignX(x, charsWidth, anchor);
			}
			else
			{
				newx = x;
			}
			graphics.drawChars(chars, offset, len, newx, y, 0);
		}
		else
		{
			int accumSpacing = 0;
			int innerLen = len + offset;
			int newx2 = 0;
			if ((anchor & ANCHOR_LEFT) != ANCHOR_LEFT)
			{
				int outerSpacing = getSpacing(fontIndex);
				int i = offset;
				while (i < innerLen)
				{
					accumSpacing += measureChar(fontIndex, chars[i]);
					accumSpacing += outerSpacing;
					i++;
				}
				// The last spacing is subtracted so that the width covers the glyphs and the gaps
				// between them only.
				newx2 = alignX(x, accumSpacing - outerSpacing, anchor);
				accumSpacing = 0;
			}
			else
			{
				newx2 = x;
			}
			for (int ix = offset; ix < innerLen; ++ix)
			{
				accumSpacing += this.drawGlyph(chars[ix], newx2 + accumSpacing, y);
			}
		}
	}

	/**
	 * The outline uses width-1 and height-1 because MIDP drawRect covers one extra pixel each way,
	 * so outline and fill cover the same area.
	 */
	public void drawRect(int x, int y, int width, int height)
	{
		if ((drawMode & 1) != 0)
		{
			graphics.setColor(fillColor);
			graphics.fillRect(x, y, width, height);
		}
		if ((drawMode & 2) != 0)
		{
			graphics.setColor(color);
			graphics.drawRect(x, y, width - 1, height - 1);
		}
	}

	/**
	 * Uses color and ignores both drawMode and fillColor.
	 */
	public void fillRect(int x, int y, int width, int height)
	{
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
	}

	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
	{
		if ((drawMode & 1) != 0)
		{
			graphics.setColor(fillColor);
			graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
		}
		if ((drawMode & 2) != 0)
		{
			graphics.setColor(color);
			graphics.drawRoundRect(x, y, width - 1, height - 1, arcWidth, arcHeight);
		}
	}

	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle)
	{
		if ((drawMode & 1) != 0)
		{
			graphics.setColor(fillColor);
			graphics.fillArc(x, y, width - 1, height - 1, startAngle, arcAngle);
		}
		if ((drawMode & 2) != 0)
		{
			graphics.setColor(color);
			graphics.drawArc(x, y, width - 1, height - 1, startAngle, arcAngle);
		}
		// filled and stroked: draw the two radii closing the pie slice
		if ((drawMode & 3) == 3)
		{
			int radiusX = width / 2;
			int radiusY = height / 2;
			int originX = x + radiusX;
			int originY = y + radiusY;
			// Degrees are converted to radians, and the sine is subtracted because screen y grows
			// downward. For example, a 0-degree start on a 40×40 arc at (0,0) gives origin (20,20)
			// and edge point (40,19).
			float rAngle = (float)startAngle * 0.017453292f;
			float rEndAngle = (float)(startAngle + arcAngle) * 0.017453292f;
			int startPointX = originX + (int)((float)Math.cos(rAngle) * (float)radiusX);
			int startPointY = originY - 1 - (int)((float)Math.sin(rAngle) * (float)radiusY);
			int endPointX = originX + (int)((float)Math.cos(rEndAngle) * (float)radiusX);
			int endPointY = originY - 1 - (int)((float)Math.sin(rEndAngle) * (float)radiusY);
			graphics.drawLine(originX, originY, startPointX, startPointY);
			graphics.drawLine(originX, originY, endPointX, endPointY);
		}
	}

	public void drawTriangle(int x, int y, int x1, int y1, int x2, int y2)
	{
		if ((drawMode & 1) != 0)
		{
			graphics.setColor(fillColor);
			graphics.fillTriangle(x, y, x1, y1, x2, y2);
		}
		if ((drawMode & 2) != 0)
		{
			graphics.setColor(color);
			graphics.drawLine(x, y, x1, y1);
			graphics.drawLine(x1, y1, x2, y2);
			graphics.drawLine(x, y, x2, y2);
		}
	}

	public void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height)
	{
		// A canvas built by attach has no image, so nothing is copied.
		if (image == null)
		{
			Image img = null;
		}
		else
		{
			image.getRGB(pixels, offset, scanlength, x, y, width, height);
		}
	}

	public void drawPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha)
	{
		graphics.drawRGB(pixels, offset, scanlength, x, y, width, height, processAlpha);
	}

	public void setClip(int x, int y, int width, int height)
	{
		graphics.setClip(x, y, width, height);
	}

	public void clipRect(int x, int y, int width, int height)
	{
		graphics.clipRect(x, y, width, height);
	}

	public int getClipX()
	{
		return graphics.getClipX();
	}

	public int getClipY()
	{
		return graphics.getClipY();
	}

	public int getClipWidth()
	{
		return graphics.getClipWidth();
	}

	public int getClipHeight()
	{
		return graphics.getClipHeight();
	}

	public void setColor(int color)
	{
		this.color = color;
	}

	/**
	 * Also updates the shared spriteFontIndex; when a sprite font is chosen, the Graphics font is
	 * left unchanged.
	 */
	public void setFont(int font)
	{
		fontIndex = font;
		if ((spriteFontIndex = font - fonts.length) < 0)
		{
			graphics.setFont(fonts[font]);
		}
	}

	public void setFillColor(int fillColor)
	{
		this.fillColor = fillColor;
	}

	public void setDrawMode(int drawMode)
	{
		this.drawMode = drawMode;
	}

	public void translate(int x, int y)
	{
		graphics.translate(x, y);
	}

	public int getTranslateX()
	{
		return graphics.getTranslateX();
	}

	public int getTranslateY()
	{
		return graphics.getTranslateY();
	}

	/**
	 * For a sprite font, sums glyph width plus spacing and then subtracts one spacing: widths 5, 6
	 * and 4 with spacing 1 give 17. For zero characters the result is minus the spacing.
	 */
	public static final int measureChars(int font, char[] chars, int offset, int len)
	{
		if (font < fonts.length)
		{
			return fonts[font].charsWidth(chars, offset, len);
		}
		int totalWidth = 0;
		int spacing = getSpacing(font);
		for (int i = offset; i < offset + len; ++i)
		{
			totalWidth += measureChar(font, chars[i]);
			totalWidth += spacing;
		}
		return totalWidth - spacing;
	}

	/**
	 * A char that is not in the glyph table takes the width from header entry 5.
	 */
	public static final int measureChar(int font, char c)
	{
		if (font < fonts.length)
		{
			return fonts[font].charWidth(c);
		}
		int spriteIndex = (font - fonts.length) * 2;
		short[] rangeTable = spriteGlyphTables[spriteFontIndexBytes[spriteIndex]];
		int charIndex = findGlyph(rangeTable, c);
		if (charIndex >= 0)
		{
			return rangeTable[charIndex + 2];
		}
		return spriteHeaders[spriteFontIndexBytes[spriteIndex] * 8 + 5];
	}

	public static final int measureSubstring(int font, String str, int offset, int len)
	{
		if (font < fonts.length)
		{
			return fonts[font].substringWidth(str, offset, len);
		}
		int totalWidth = 0;
		int spacing = getSpacing(font);
		for (int i = offset; i < offset + len; ++i)
		{
			totalWidth += measureChar(font, str.charAt(i));
			totalWidth += spacing;
		}
		return totalWidth - spacing;
	}

	public static final int measureString(int font, String str)
	{
		return measureSubstring(font, str, 0, str.length());
	}

	/**
	 * Returns the index where a line starting at wordstart should break to fit width. wordstart
	 * follows the start of the latest run of spaces once a word has been seen, and the current
	 * char before that. For example, with unit widths, "ab cde" and width 4: the space sets
	 * wordstart to 2, 'c' reaches 4, and 'd' overflows, so the result is 2.
	 */
	public static final int wrapPosition(String text, int wordstart, int width, int font)
	{
		int strlen = text.length();
		int wordend = wordstart;
		boolean inspace = false;
		boolean inword = false;
		boolean interword = false;
		int currentwidth = 0;
		boolean spacesAreVisible = ResourceManager.isDebugMode();
		int index = wordstart;
		while (true)
		{
			if (index == strlen)
			{
				break;
			}
			char c = text.charAt(index);
			// A line break ends the scan: inside spaces it returns the start of that space run,
			// otherwise the index of the break char itself.
			if (c == '\r' || c == '\n')
			{
				if (!inspace)
				{
					wordstart = index;
				}
				return wordstart;
			}
			int spacing = 0;
			if (font - fonts.length >= 0)
			{
				spacing = getSpacing(font);
			}
			currentwidth += measureChar(font, c) + spacing;
			// In debug mode every character also takes this branch, so a break can fall before any
			// character.
			if (((c & 65535) <= 32) || spacesAreVisible)
			{
				if (inword)
				{
					interword = true;
				}
				if (!inspace || !interword)
				{
					wordstart = index;
				}
				inspace = true;
			}
			if ((c & 65535) > 32)
			{
				if (inspace)
				{
					wordend = index;
				}
				if (!interword)
				{
					wordstart = index;
				}
				// On overflow the result is the start of the last space run if a space has
				// followed a word; otherwise it is the overflowing char, which breaks the first
				// word.
				if (currentwidth > width)
				{
					if (interword)
					{
						index = wordend;
					}
					break;
				}
				inspace = false;
				inword = true;
			}
			++index;
		}
		// When the rest of the text fits, the result is the text length, or the start of the
		// trailing spaces if the text ends in spaces.
		if (index == strlen && !inspace)
		{
			wordstart = index;
		}
		return wordstart;
	}

	/**
	 * For a system font, the font height plus fontOffsetY; for a sprite font, header entry 4 plus
	 * the glyph height.
	 */
	public static int getLineHeight(int font)
	{
		if (font < fonts.length)
		{
			return fonts[font].getHeight() + fontOffsetY[font];
		}
		int spriteIndex = spriteFontIndexBytes[(font - fonts.length) * 2] * 8;
		return spriteHeaders[spriteIndex + 4] + spriteHeaders[spriteIndex + 2];
	}

	/**
	 * For a system font this returns the stored fontOffsetY value, not a Font metric.
	 */
	public static final int getAscent(int font)
	{
		if (font < fonts.length)
		{
			return fontOffsetY[font];
		}
		return spriteHeaders[spriteFontIndexBytes[(font - fonts.length) * 2] * 8 + 4];
	}

	public final void noOp(int n)
	{
	}

	public final int getLockKey()
	{
		return lockKey;
	}

	public static final void setCacheEnabled(boolean isEnabled)
	{
		cacheEnabled = isEnabled;
	}

	/**
	 * Decodes without adding the image to the cache or to cachedBytes. decodeImage also drops any
	 * cached slots of that image, so the returned image is held only by the caller.
	 */
	public static Image loadImage(int spriteId, int lockKey)
		throws Throwable
	{
		int id = getResourceIndex(spriteId);
		Object img = SpriteCanvas.decodeImage(id, spriteId, lockKey, false);
		if (img instanceof short[])
		{
			return null;
		}
		return (Image)img;
	}

	/**
	 * A maxSize of 0 does nothing here; clearCache is the call that empties the cache.
	 */
	public static final void trimCache(int maxSize)
	{
		if (maxSize != 0)
		{
			SpriteCanvas.evictAll(maxSize);
		}
	}

	public static final void clearCache()
	{
		SpriteCanvas.evictAll(0);
	}

	/**
	 * releaseSlots checks the size only before each image, so whole images are dropped in index
	 * order until the total is at or below maxSize. For example, with maxSize 1000 and 1500
	 * cached, dropping a 600 image 0 leaves 900, and the later images stay.
	 */
	private static final void evictAll(int maxSize)
	{
		for (int i = 0; i < slotTable.length; ++i)
		{
			SpriteCanvas.releaseSlots(i, ANY_KEY_MARK, maxSize);
		}
	}

	/**
	 * Resolves a sprite id to an image index: it returns the handleTable value directly, or the
	 * frame's entry 0.
	 */
	public static int getResourceIndex(int spriteId)
	{
		short myHandleTable = handleTable[spriteId];
		if (myHandleTable >= staticImageCount)
		{
			return animFrames[(myHandleTable - staticImageCount) * 9 + 0];
		}
		return myHandleTable;
	}

	/**
	 * Returns 0 for system fonts and header entry 3 for sprite fonts.
	 */
	public static final int getSpacing(int font)
	{
		return font - fonts.length < 0 ? 0 : spriteHeaders[spriteFontIndexBytes[(font - fonts.length) * 2] * 8 + 3];
	}

	public static final int getSpriteAscent(int font)
	{
		return font - fonts.length < 0 ? 0 : spriteHeaders[spriteFontIndexBytes[(font - fonts.length) * 2] * 8 + 4];
	}
	
	SpriteCanvas()
	{
	}
	
	/**
	 * Wraps an external Graphics and resets color, fill color, draw mode and lockKey; the shared
	 * font state is left as it is.
	 */
	void attach(Graphics gfx)
	{
		graphics = gfx;

		color = 0;
		fillColor = 0;
		drawMode = DEFAULT_DRAW_MODE;
		lockKey = -1;
	}
	
	/**
	 * Reads, in order: the cache budget; the sprite handle table; one u16 resource id per image;
	 * the frame records; then for each system font its face, style and size bytes plus two shorts;
	 * for each sprite font 8 header shorts and a counted glyph table; and finally the index bytes.
	 */
	static void load(DataInputStream dataStream)
		throws IOException
	{
		MAX_CACHE_BYTES = dataStream.readInt();
		int stringTableSize = dataStream.readUnsignedShort();
		handleTable = new short[stringTableSize];
		for (int i = 0; i < stringTableSize; ++i)
		{
			handleTable[i] = dataStream.readShort();
		}
		int array_size = dataStream.readUnsignedShort();
		slotTable = new Object[array_size];
		imageResourceIds = new int[array_size];
		for (int i = 0; i < array_size; ++i)
		{
			slotTable[i] = new Object[SLOT_LENGTH];
			imageResourceIds[i] = dataStream.readUnsignedShort();
		}
		staticImageCount = array_size;
		int animFramesSize = dataStream.readUnsignedShort();
		animFrames = new short[animFramesSize * 9];
		for (int i = 0; i < animFramesSize * 9; ++i)
		{
			animFrames[i] = dataStream.readShort();
		}
		// An empty recency list: lruRing's next is freeRing and freeRing's prev is lruRing.
		lruRing = new Object[SLOT_LENGTH];
		freeRing = new Object[SLOT_LENGTH];
		freeRing[SLOT_LINK_PREV] = lruRing;
		lruRing[SLOT_LINK_NEXT] = freeRing;
		imageSizes = new short[imageResourceIds.length << 1];
		int fontCount = dataStream.readUnsignedShort();
		fonts = new Font[fontCount];
		fontOffsetY = new short[fontCount];
		fontBaseline = new short[fontCount];
		for (int i = 0; i < fontCount; ++i)
		{
			byte face = dataStream.readByte();
			byte style = dataStream.readByte();
			byte size = dataStream.readByte();
			fonts[i] = Font.getFont(face, style, size);
			fontOffsetY[i] = dataStream.readShort();
			fontBaseline[i] = dataStream.readShort();
		}
		int spritefontCount = dataStream.readUnsignedShort();
		spriteGlyphTables = new short[spritefontCount][];
		spriteHeaders = new short[spritefontCount * 8];
		for (int i = 0; i < spritefontCount; ++i)
		{
			for (int j = 0; j < 8; ++j)
			{
				spriteHeaders[i * 8 + j] = dataStream.readShort();
			}
			spriteGlyphTables[i] = new short[dataStream.readUnsignedShort()];
			for (int j = 0; j < spriteGlyphTables[i].length; ++j)
			{
				spriteGlyphTables[i][j] = dataStream.readShort();
			}
		}
		spriteFontIndexBytes = new byte[dataStream.readUnsignedShort()];
		dataStream.readFully(spriteFontIndexBytes);
	}
	
	private static final void releaseSlots(int imageIndex, int lockKey, int maxSize)
	{
		// The early return applies only when maxSize is nonzero and the cache is already within
		// it.
		if (maxSize != 0 && cachedBytes <= maxSize)
		{
			return;
		}
		Object[] slot;
		do
		{
			slot = findSlot(imageIndex, lockKey);
			if (slot == null)
			{
				return;
			}
			unchain(slot);
			unlink(slot);
			releaseBytes(slot);
		} while (slot != null && lockKey == ANY_KEY_MARK);
		return;
	}

	// Returns the cached image, decoding it on a miss; on OutOfMemoryError the
	// least recently used images are evicted until decoding succeeds.
	static private Object acquireImage(int imageIndex, int resourceId, int lockKey)
	{
		// The lockKey argument is not consulted: every slot is created and looked up with key -1.
		int keyToUse = -1;
		Object[] slot = findSlot(imageIndex, keyToUse);
		if (slot == null || slot[2] == null)
		{
			Object result = null;
			try
			{
				result = decodeImage(imageIndex, resourceId, keyToUse, true);
			}
			catch (Throwable t)
			{
				if (t instanceof OutOfMemoryError)
				{
					boolean stop;
					// Each pass evicts the oldest slot and retries the decode; once the list is
					// empty, one last attempt is made.
					do
					{
						slot = popOldest();
						stop = slot == null;
						if (!stop)
						{
							releaseBytes(slot);
						}
						try
						{
							result = decodeImage(imageIndex, resourceId, keyToUse, true);
						}
						catch (Throwable e) {}
					} while (!stop && result == null);
				}
			}

			if (result != null)
			{
				slot = new Object[SLOT_LENGTH];
				slot[SLOT_IMAGE] = result;
				slot[SLOT_KEY] = new Integer(keyToUse);
				chainAfter((Object[])slotTable[imageIndex], slot);
				linkFirst(slot);
				// The new slot sits at the front, so older slots go first. If the new image alone
				// exceeds the budget, it is unlinked as well, yet its image is still returned.
				while (cachedBytes > MAX_CACHE_BYTES)
				{
					Object[] oldest = popOldest();
					if (oldest == null)
						break;
					releaseBytes(oldest);
				}
			}
		}
		else
		{
			// On a hit, the slot moves to the most recently used end.
			unlink(slot);
			linkFirst(slot);
		}
		return slot[SLOT_IMAGE];
	}

	static private Object peekImage(int imageIndex, int resourceId)
	{
		Object[] slot = findSlot(imageIndex, NO_INDEX);
		return slot != null ? slot[SLOT_IMAGE] : null;
	}

	/**
	 * Reads the resource bytes and drops every cached slot of this image before creating the new
	 * Image. It records the size in imageSizes and adds width×height to cachedBytes only when
	 * hasMemory is set. Failures from reading or decoding propagate to the caller.
	 */
	static private Object decodeImage(int imageIndex, int resourceId, int lockKey, boolean hasMemory) throws Throwable
	{
		Object returnValue = null;
		Object imageData = null;
		Object startStoredTime = null;
		ResourceManager.isFlagged(imageResourceIds[imageIndex]);
		byte[] data = ResourceManager.readResourceBytes(imageResourceIds[imageIndex]);
		release(resourceId);
		final Image img = Image.createImage(data, 0, data.length);
		imageSizes[imageIndex << 1] = (short)img.getWidth();
		imageSizes[(imageIndex * 2) + 1] = (short)img.getHeight();
		returnValue = img;
		if (hasMemory && returnValue != null)
		{
			cachedBytes += img.getWidth() * img.getHeight();
		}
		return returnValue;
	}

	// Binary search over (char, sourceX, width) triples sorted by char.
	static private int findGlyph(short[] rangeTable, char c)
	{
		// The returned value is the index of the triple's first short, so callers read the source
		// x at +1 and the width at +2. For triples for 'A', 'B', 'C', a search for 'C' probes
		// index 3, moves beginning to 2 and returns 6.
		int beginning = 0;
		int count = rangeTable.length / 3;
		int end = count - 1;
		int found = -1;
		// >> binds looser than +, so this is the midpoint of beginning and end. An empty table
		// gives end -1 and ptr -3, which the final bounds check turns into -1.
		int half = beginning + end >> 1;
		int ptr = half * 3;
		while (beginning < end && rangeTable[ptr] != c)
		{
			if (rangeTable[ptr] > c)
			{
				end = half - 1;
			}
			else
			{
				beginning = half + 1;
			}
			half = beginning + end >> 1;
			ptr = half * 3;
		}
		if (ptr >= 0 && ptr < rangeTable.length && rangeTable[ptr] == c)
		{
			found = ptr;
		}
		return found;
	}

	/**
	 * The glyph image is acquired before imgWidth is read, because decoding is what fills
	 * imageSizes. Returns the pen advance: glyph width plus spacing, or header entry 5 plus
	 * spacing, with nothing drawn, when the char is missing.
	 */
	private int drawGlyph(char c, int x, int y) {
		final int arrayIndex = spriteFontIndex * 2;
		final short handle = spriteHeaders[spriteFontIndexBytes[arrayIndex] * 8 + 0];
		Object img = acquireImage(getResourceIndex(handle), handle, lockKey);
		final short glyphHeight = spriteHeaders[spriteFontIndexBytes[arrayIndex] * 8 + 2];
		// The vertical start of this font's band in the image: glyph height × the second index
		// byte × header entry 6.
		final int accumHeight = glyphHeight * spriteFontIndexBytes[arrayIndex + 1] * spriteHeaders[spriteFontIndexBytes[arrayIndex] * 8 + 6];
		short[] rangeTable = spriteGlyphTables[spriteFontIndexBytes[arrayIndex]];
		final short imgWidth = imageSizes[getResourceIndex(handle) << 1];
		int charIndex = findGlyph(rangeTable, c);
		int width = 0;
		final int spacing = getSpacing(fontIndex);
		if (NO_INDEX != charIndex)
		{
			width = rangeTable[charIndex + 2];
			final short sx = rangeTable[charIndex + 1];
			// glyph strips wrap onto further rows of the source image
			final int row = sx / imgWidth;
			// For example, with imgWidth 128 and sx 300, row is 2, the source x is 44 and the
			// source y is the band start plus twice the glyph height.
			graphics.drawRegion((Image)img, (row == 0) ? sx : (sx % imgWidth), accumHeight + row * glyphHeight, width, glyphHeight, 0, x, y, 0);
			width += spacing;
		}
		else
		{
			width = spriteHeaders[spriteFontIndexBytes[arrayIndex] * 8 + 5] + spacing;
		}
		return width;
	}

	/**
	 * Alignment uses measureSubstring, which leaves out the trailing spacing, while drawing
	 * advances by each glyph's full drawGlyph advance.
	 */
	private void drawStringSprite(String str, int offset, int len, int x, int y, int anchor)
	{
		int newx = 0;
		int spacing = 0;
		if ((anchor & ANCHOR_LEFT) != ANCHOR_LEFT)
		{
			int numchars = measureSubstring(fontIndex, str, offset, len);
			newx = alignX(x, numchars, anchor);
		}
		else
		{
			newx = x;
		}
		for (int i = offset, strlen = len + offset; i < strlen; ++i)
		{
			int advance = drawGlyph(str.charAt(i), newx + spacing, y);
			spacing += advance;
		}
	}

	final private void saveClip()
	{
		savedClipX = getClipX();
		savedClipY = getClipY();
		savedClipWidth = getClipWidth();
		savedClipHeight = getClipHeight();
	}

	final private void restoreClip()
	{
		setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}

	/**
	 * RIGHT wins over HCENTER; for example, x=100 and width 30 give 70 for RIGHT, 85 for HCENTER
	 * and 100 otherwise.
	 */
	static private int alignX(int x, int width, int anchor)
	{
		if ((anchor & ANCHOR_RIGHT) == ANCHOR_RIGHT)
		{
			return x - width;
		}
		if ((anchor & ANCHOR_HCENTER) == ANCHOR_HCENTER)
		{
			return x - width / 2;
		}
		return x;
	}

	/**
	 * BOTTOM wins; BASELINE is centered like VCENTER, because an image region has no baseline.
	 */
	final static private int alignY(int y, int height, int anchor)
	{
		if ((anchor & ANCHOR_BOTTOM) == ANCHOR_BOTTOM)
		{
			return y - height;
		}
		if ((((anchor & ANCHOR_VCENTER) == ANCHOR_VCENTER) || ((anchor & ANCHOR_BASELINE) == ANCHOR_BASELINE)))
		{
			return y - height / 2;
		}
		return y;
	}

	/**
	 * BASELINE subtracts the font's baseline offset (fontBaseline for system fonts, header entry 7
	 * for sprite fonts); every other anchor aligns against the line height.
	 */
	private static final int alignFontY(int top, int anchor, int font)
	{
		int nTop;
		if ((anchor & ANCHOR_BASELINE) == ANCHOR_BASELINE)
		{
			if (font < fonts.length)
			{
				nTop = top - fontBaseline[font];
			}
			else
			{
				nTop = top - spriteHeaders[spriteFontIndexBytes[(font - fonts.length) * 2] * 8 + 7];
			}
		}
		else
		{
			nTop = alignY(top, getLineHeight(font), anchor);
		}
		return nTop;
	}

	/**
	 * Inserts the slot right after the lruRing sentinel, making it the most recently used.
	 */
	private static final void linkFirst(Object[] slot)
	{
		if (slot == null)
		{
			return;
		}
		Object[] first = lruRing;
		Object[] second = (Object[])first[SLOT_LINK_NEXT];
		slot[SLOT_LINK_NEXT] = second;
		second[SLOT_LINK_PREV] = slot;
		first[SLOT_LINK_NEXT] = slot;
		slot[SLOT_LINK_PREV] = first;
	}

	/**
	 * Joins the neighbours; the slot keeps its own stale links.
	 */
	private static final void unlink(Object[] slot)
	{
		if (slot == null)
		{
			return;
		}
		Object[] prev = (Object[])slot[SLOT_LINK_PREV];
		Object[] next = (Object[])slot[SLOT_LINK_NEXT];
		prev[SLOT_LINK_NEXT] = next;
		next[SLOT_LINK_PREV] = prev;
	}

	/**
	 * Inserts the slot directly after the given head in the image's null-terminated chain.
	 */
	private static final void chainAfter(Object[] ring, Object[] slot)
	{
		if (slot == null)
		{
			return;
		}
		Object[] next = ring[SLOT_CHAIN_NEXT] != null ? (Object[])ring[SLOT_CHAIN_NEXT] : null;
		slot[SLOT_CHAIN_NEXT] = next;
		if (next != null)
		{
			next[SLOT_CHAIN_PREV] = slot;
		}
		ring[SLOT_CHAIN_NEXT] = slot;
		slot[SLOT_CHAIN_PREV] = ring;
	}

	/**
	 * Removes the slot from its image chain; the previous link is always non-null because the head
	 * precedes every chain slot.
	 */
	private static final void unchain(Object[] slot)
	{
		if (slot == null)
		{
			return;
		}
		Object[] next = slot[SLOT_CHAIN_NEXT] != null ? (Object[])slot[SLOT_CHAIN_NEXT] : null;
		Object[] prev = (Object[])slot[SLOT_CHAIN_PREV];
		if (next != null)
		{
			next[SLOT_CHAIN_PREV] = prev;
		}
		prev[SLOT_CHAIN_NEXT] = next;
	}

	/**
	 * Returns the least recently used slot, unlinked and unchained, or null when the list is
	 * empty; the caller must call releaseBytes.
	 */
	private static final Object[] popOldest()
	{
		Object oldest = freeRing[SLOT_LINK_PREV];
		if (oldest == lruRing)
		{
			return null;
		}
		Object[] slot = (Object[])oldest;
		unlink(slot);
		unchain(slot);
		return slot;
	}

	// Walks the image's slot chain for a slot with the given key; ANY_KEY_MARK matches any key.
	private static final Object[] findSlot(int imageIndex, int lockKey)
	{
		// The head's key is null, so the first iteration always moves on to the first chained
		// slot.
		Object slot = slotTable[imageIndex];
		boolean isFound = false;
		if (((Object[])slot)[SLOT_CHAIN_NEXT] != null)
		{
			for (slot = slot; !isFound && slot != null; slot = (slot != null) ? (Object)(Object[])slot : null)
			{
				Object slotKeyObj = ((Object[])slot)[SLOT_KEY];
				if (slotKeyObj != null && (((Integer)slotKeyObj).intValue() == lockKey || lockKey == ANY_KEY_MARK))
				{
					isFound = true;
				}
				else
				{
					slot = ((Object[])slot)[SLOT_CHAIN_NEXT];
				}
			}
			if (isFound)
			{
				return (Object[])slot;
			}
		}
		return null;
	}

	/**
	 * Undoes the width×height that decodeImage added for this slot's image.
	 */
	private static final void releaseBytes(Object[] slot)
	{
		Image img = (Image)slot[SLOT_IMAGE];
		cachedBytes -= img.getWidth() * img.getHeight();
	}

	/**
	 * Re-acquires a sprite's image under the key of any existing slot, or -1, which decodes it if
	 * needed and refreshes its recency.
	 */
	private static final int refreshKey(int resourceId)
	{
		int keyToUse = -1;
		int imageIndex = -1;
		Object[] slot = null;
		imageIndex = getResourceIndex(resourceId);
		slot = findSlot(imageIndex, ANY_KEY_MARK);
		if (slot != null)
		{
			keyToUse = ((Integer)slot[SLOT_KEY]).intValue();
		}
		prefetch(resourceId, keyToUse);
		return keyToUse;
	}
}
