/*
 * Holds one static tile map and draws it. loadMap decodes the terrain, and loadCoords and
 * loadPieces each take a start offset and return the next one, so the sections can be read one
 * after another. Cell flags, tile values and a distance grid drive a ring-by-ring breadth-first
 * search that yields the first step between two cells. The view side keeps a scroll centre in map
 * units of 4096 per cell and converts between map and screen positions through the shared
 * screenPoint array. It draws terrain, overlays, units, effects and unit-linked sprites in that
 * order, so setViewport and setEntities must come before render.
 */
package userapp;

import vallevel.SpriteCanvas;

final class MapView {
    public static final int DIR_RIGHT = 0, DIR_LEFT = 1, DIR_DOWN = 2, DIR_UP = 3;
    
    /**
     * Flags sit in the low three bits of a cell's 4-bit nibble in cellFlags.
     */
    public static final byte FLAG_BLOCKED = (1 << 0), FLAG_ELEVATED = (1 << 1), FLAG_HIDDEN = (1 << 2);
    
/**
 * Cell size in pixels comes from sprite 0; the zoom sizes come from sprite 100.
 */
public static final int CELL_WIDTH = SpriteCanvas.getSpriteWidth(0);
public static final int CELL_HEIGHT = SpriteCanvas.getSpriteHeight(0);
public static final int ZOOM_CELL_WIDTH = SpriteCanvas.getSpriteWidth(100);
public static final int ZOOM_CELL_HEIGHT = SpriteCanvas.getSpriteHeight(100);
    public static final int ICON_ALT = 82+19, ICON_BASE = 82+18;

    private static int mapWidth = 0;
    private static int mapHeight = 0;

    /**
     * One tile value per cell, row-major. A value of 0 means empty: it is not drawn, not connected
     * and not steppable.
     */
    private static byte[] tileData = null;
    private static byte[] tileMeta = null;
    
    /**
     * Packs two cells per byte: the even index goes in the low nibble and the odd index in the
     * high nibble.
     */
    private static byte[] cellFlags = null;
    
    /**
     * Search ring number per cell: 0 means unvisited and the seed cell holds 1.
     */
    private static byte[] distances = null;
    
    /**
     * Holds signed (x,y) byte pairs, coordCount pairs in all.
     */
    private static byte[] coordData = null;
    private static int coordCount = 0;
    
    private static byte[] pieceData = null;
    private static int pieceCount = 0;
    private static byte[] pieceIds = null;
    /**
     * Byte offset of each piece's first point pair within pieceData.
     */
    private static short[] pieceOffsets = null;
    
    private static int maxSearchDepth = 24;
    /**
     * Each queue holds one search ring, and the two are swapped every ring; capacity is four
     * entries per depth step, so 96.
     */
    private static int queueCapacity = maxSearchDepth * 4;
    private static short[] currentQueue = new short[queueCapacity];
    private static short[] nextQueue = new short[queueCapacity];
    
    /**
     * Shared by findPathDirection and expandCell for the length of one search.
     */
    private static int targetCell = 0;
    private static boolean targetFound = false;
    
    static int getMapWidth() { return mapWidth; }
    static int getMapHeight() { return mapHeight; }
    
    /**
     * The mask turns the signed byte into a value from 0 to 255.
     */
    static int getTileAt(int idx) {
        return tileData[idx] & 0xff;
    }
    
    static int getTileAtXY(int x, int y) {
        return getTileAt(y * mapWidth + x);
    }
    
    /**
     * px and py are in map units; the result is a row-major cell index, or -1 for any point
     * outside the map.
     */
    static int pixelToCellIndex(int px, int py) {
        if(px >= 0 && py >= 0 && px < mapWidth * 4096 && py < mapHeight * 4096)
            return mapWidth * MainGame.fixToInt(py) + MainGame.fixToInt(px);
        else
            return -1;
    }
    
    /**
     * Expects the four magic bytes, four bytes it ignores, a width byte, a height byte, then
     * run-length terrain.
     */
    static int loadMap(byte[] data) {
        byte[] ident = new byte[256]; // temp array to hold the "AVMP" ID string
        int src = 0; // position of the reader
        
        ident[0] = data[src++];
        ident[1] = data[src++];
        ident[2] = data[src++];
        ident[3] = data[src++];
        
        // On a wrong magic it returns -1 and changes no state.
        if(ident[0] != 'A' || ident[1] != 'V' || ident[2] != 'M' || ident[3] != 'P') return -1;
        
        src += 4; // skip next 4 bytes
        
        // Width and height are read as signed bytes, so values above 127 come out negative.
        mapWidth = data[src++]; // get the width of the map
        mapHeight = data[src++]; // get the height of the map
        
        
        // terrain data is run-length encoded: a count byte followed by the tile byte
        int n = mapWidth * mapHeight;
        tileData = new byte[n];
        
        int i = 0;
        int len = 0;
        byte val = 0;
        
        // Example: the pair (5, 3) writes tile 3 into the next five cells, and a count of 0 uses
        // up the pair without writing anything. The runs must add up exactly to width*height; a
        // run that reaches past the last cell throws ArrayIndexOutOfBoundsException.
        do {
            len = data[src++] & 0xff;
            val = data[src++];
            
            for(int j = 0; j < len; ++j)
                tileData[i++] = val;
        } while(i < n);
        
        // One nibble per cell, rounded up: 15x15 is 225 cells, so 113 bytes. New arrays start at
        // zero, so every flag starts cleared.
        cellFlags = new byte[(mapWidth * mapHeight + 1) >> 1];
        
        distances = new byte[mapWidth * mapHeight];
        
        // Offset of the first byte after the terrain runs, where the next loader starts.
        return src;
    }
    /**
     * findPathDirection reads distances, so after this call allocDistances must run first; it
     * sizes the array to the current map.
     */
    static void clearDistances() {
        distances = null;
    }
    static void allocDistances() {
        distances = new byte[mapWidth * mapHeight];
    }
    
    static void resetNothing() {
    }
    
    /**
     * Reads a little-endian 16-bit byte length, then 3-byte records, keeping bytes 1 and 2 of each
     * as x,y. Example: length 9 gives 3 records and 6 stored bytes, and returns src+11. With
     * length 10 the extra byte is neither counted nor skipped.
     */
    static int loadCoords(byte[] data, int src) {
        coordCount = (data[src] & 0xFF) + ((data[src + 1] & 0xFF) << 8);
        coordCount /= 3;
        coordData = new byte[coordCount * 2];
        src += 2;
        
        for(int i = 0; i < coordCount * 2;) {
            coordData[i] = data[src + 1];
            coordData[i + 1] = data[src + 2];
            i += 2;
            src += 3;
        }
        
        return src;
    }
    
    /**
     * Reads a count byte, then one header byte per piece, then the point pairs. The same header
     * bytes are copied into pieceIds and also read as each piece's point count. Example: headers 3
     * and 2 give offsets 0 and 6, 5 points in all and 10 bytes of pieceData. A count of 0 returns
     * right after the count byte and leaves the earlier piece arrays as they were.
     */
    static int loadPieces(byte[] data, int src) {
        pieceCount = data[src++] & 0xff;
        
        if(pieceCount == 0) return src;
        
        pieceIds = new byte[pieceCount];
        System.arraycopy(data, src, pieceIds, 0, pieceCount);
        
        pieceOffsets = new short[pieceCount];
        
        short total = 0;
        for(int i = 0; i < pieceCount; ++i) {
            pieceOffsets[i] = (short)(total * 2);
            total += data[src++] & 0xff;
        }
        
        pieceData = new byte[total * 2];
        System.arraycopy(data, src, pieceData, 0, total * 2);
        
        return src + (total * 2);
    }
    
    /**
     * Only ORs bits in, and clearFlag is the only way to remove them. Example: idx 7 is odd, so it
     * lands in the high nibble of byte 3.
     */
    static void setFlag(int x, int y, byte flag) {
        int idx = y * mapWidth + x;
        
        if((idx & 1) == 1)
            cellFlags[idx >> 1] |= (flag << 4);
        else
            cellFlags[idx >> 1] |= flag;
    }
    
    static void clearFlag(int x, int y, byte flag) {
        int idx = y * mapWidth + x;
        
        if((idx & 1) == 1)
            cellFlags[idx >> 1] &= ~(flag << 4);
        else
            cellFlags[idx >> 1] &= ~flag;
    }
    
    /**
     * True only when every bit of flag is set in the cell's nibble.
     */
    static boolean hasFlag(int idx, byte flag) {
        boolean result;
        
        if((idx & 1) == 1)
            result = ((cellFlags[idx >> 1] >> 4) & flag) == flag;
        else
            result = (cellFlags[idx >> 1] & 0x0f & flag) == flag;
        
        return result;
    }
    
    /**
     * Tile and sprite ids are 1-based with 0 meaning none, while the canvas takes 0-based frame
     * numbers.
     */
    static int toZeroBasedIndex(int i) {
        return i - 1;
    }
    
    static int getPieceId(int index) {
        return pieceIds[index];
    }
    /**
     * id is the piece's position in the section header, not a value from pieceIds; offset selects
     * the point.
     */
    static int getPieceX(int id, int offset) {
        return pieceData[pieceOffsets[id] + offset * 2];
    }
    static int getPieceY(int id, int offset) {
        return pieceData[pieceOffsets[id] + offset * 2 + 1];
    }
    
    /**
     * Writes the pair into the shared screenPoint. Out-of-range indexes return false and leave
     * screenPoint unchanged.
     */
    static boolean loadCoord(int index) {
        if(index < 0 || index >= coordCount) return false;
        
        screenPoint[0] = coordData[2*index];
        screenPoint[1] = coordData[2*index + 1];

        return true;
    }
    
    /**
     * There is no adjacency test: any two in-range cells count as connected when neither is
     * blocked and both tiles are nonzero. A cell always counts as connected to itself, even when
     * it is blocked or empty.
     */
    static boolean isConnected(int srcIndex, int dstIndex) {
        boolean result = false;
        
        if(srcIndex < 0 || dstIndex < 0) return false;
        
        if(srcIndex >= mapWidth * mapHeight
        || dstIndex >= mapWidth * mapHeight)
            return false;
        
        if(srcIndex == dstIndex)
            result = true;
        else {
            if(hasFlag(dstIndex, FLAG_BLOCKED))
                result = false;
            else if(hasFlag(srcIndex, FLAG_BLOCKED))
                result = false;
            else
                result = ((getTileAt(srcIndex) == 0 || getTileAt(dstIndex) == 0) == false);
        }
        
        return result;
    }

    /**
     * Returns the DIR_ value of the first step from (srcX,srcY) toward (destX,destY). Returns -1
     * when the two cells are the same or when no path is found within maxSearchDepth rings.
     */
    static int findPathDirection(int srcX, int srcY, int destX, int destY) {
        if(srcX == destX && srcY == destY) return -1;
        
        
        // The search is seeded at the destination and stops when it reaches the source cell. So
        // the neighbour of the source holding the next-lower ring number lies one step closer to
        // the destination.
        targetCell = srcX + srcY * mapWidth; // find target cell index
        int sourceCell = destX + destY * mapWidth; // find source cell
        int arrayLength = distances.length;
        int nextQueueIdx;
        int procIdx;
        int i;
        
        // Clears the previous search; distances must already be allocated.
        for(i = 0; i < arrayLength; ++i)
            distances[i] = 0;
            
        nextQueueIdx = procIdx = 0;
        targetFound = false;
        int rangeLimit = 1;
        
        nextQueue[nextQueueIdx++] = (short) sourceCell; // seed the search with the start cell
        distances[nextQueue[0] & 0xffff] = (byte) rangeLimit;
        
        do {
            ++rangeLimit;
            // An empty frontier does not end the loop early, so an unreachable cell also ends here
            // with -1 once the ring count passes 24.
            if(rangeLimit > maxSearchDepth) return -1; // depth limit control
            
            {
                // The ring just built becomes the one to process, and the old array is reused to
                // build the next ring.
                short[] temp = currentQueue;
                currentQueue = nextQueue;
                nextQueue = temp;
            }
            
            procIdx = nextQueueIdx;
            nextQueueIdx = 0;
            // Stops taking new cells once the target is found, but the cell being expanded still
            // tries all four directions.
            while(--procIdx >= 0 && !targetFound) {
                int src = currentQueue[procIdx] & 0xffff;
                
                nextQueueIdx = expandCell(src, DIR_UP, rangeLimit, nextQueue, nextQueueIdx);
                nextQueueIdx = expandCell(src, DIR_RIGHT, rangeLimit, nextQueue, nextQueueIdx);
                nextQueueIdx = expandCell(src, DIR_DOWN, rangeLimit, nextQueue, nextQueueIdx);
                nextQueueIdx = expandCell(src, DIR_LEFT, rangeLimit, nextQueue, nextQueueIdx);
            }
        } while(targetFound == false);
        
        // Example: on an open row with src x=2 and dest x=4, dest gets 1, x=3 gets 2 and x=2 is
        // reached in ring 3. Its right neighbour holds 2, which is rangeLimit - 1, so DIR_RIGHT is
        // returned. Directions are tried right, left, down, up, and the first match wins.
        for(i = 0; i < 4; ++i) {
            int target = neighbor(targetCell, i);
            
            if(target == -1) continue;
            
            if(distances[target] == rangeLimit - 1) return i;
        }
        
        return -1;
    }
    
    /**
     * Gives an unvisited neighbour the ring number, appends it to the queue and returns the new
     * queue length. The target cell is accepted without canStep, so the search can end on a cell
     * it could not otherwise enter.
     */
    static int expandCell(int src, int dir, int rangeLimit, short[] nextQueue, int nextQueueIdx) {
        int i = neighbor(src, dir);
                    
        if(i != -1 && distances[i] == 0) {
            if(i == targetCell || canStep(src, dir)) {
                distances[i] = (byte) rangeLimit;
                nextQueue[nextQueueIdx++] = (short) i;

                if(i == targetCell) targetFound = true;
            }
        }
        
        return nextQueueIdx;
    }
    
    /**
     * Example with width 10: cell 19 is in the last column, so right gives -1; cell 5 is in the
     * top row, so up gives -1. Any other dir value gives -1.
     */
    static int neighbor(int src, int dir) {
        switch(dir) {
        case DIR_RIGHT:
            return src % mapWidth != mapWidth - 1 ? src + 1 : -1;
        case DIR_LEFT:
            return src % mapWidth != 0 ? src - 1 : -1;
        case DIR_DOWN:
            return src < mapWidth * (mapHeight - 1) ? src + mapWidth : -1;
        case DIR_UP:
            return src >= mapWidth ? src - mapWidth : -1;
        }
        
        return -1;
    }

    /**
     * Checks only the destination cell, which must lack FLAG_HIDDEN and have a nonzero tile;
     * FLAG_BLOCKED is not checked here.
     */
    static boolean canStep(int src, int dir) {
        int dst = neighbor(src, dir);
        
        if(dst == -1) return false;
        if(hasFlag(dst, FLAG_HIDDEN) == true) return false;
        
        return getTileAt(dst) != 0;
    }

    private static int viewX = 0, viewY = 0;
    private static int viewWidth, viewHeight;
    /**
     * Pixel margins used only by isNearView.
     */
    private static int clipLeftMargin = -30, clipTopMargin = -30;
    private static int clipRightMargin = 30, clipBottomMargin = 30;

    /**
     * The scroll position is the map point shown at the centre of the view.
     */
    private static int scrollX = 0, scrollY = 0;
    private static int targetScrollX = 0, targetScrollY = 0;

    private static Unit[] units = null;
    private static Projectile[] effects = null;

    public static final int MODE_IDLE = 0, MODE_SELECT = 1, MODE_ATTACK = 2;
    
    private static int viewMode = MODE_ATTACK;
    
    public static final int
	STATE_ONE = 1,
	STATE_TWO = 2,
	STATE_FOUR = 4,
	STATE_FIVE = 5,
	STATE_SIX = 6;
    
    public static final int
        SLOT_0 = 0,
        SLOT_1 = 1,
        SLOT_2 = 2,
        SLOT_3 = 3,
        SLOT_4 = 4,
        SLOT_5 = 5,
        SLOT_6 = 6;

/**
 * Shared output of every conversion and of loadCoord; each call overwrites it, so read it right
 * away.
 */
public static int[] screenPoint = new int[2];

MapView() {
viewY = 0;
viewX = 0;
}

static void setViewport(int x, int y, int w, int h) {
viewX = x;
viewY = y;
viewWidth = w;
viewHeight = h;
}

static void setEntities(Unit[] _units, Projectile[] _effects) {
units = _units;
effects = _effects;
}

static int getPixelMapWidth() { return getMapWidth() * CELL_WIDTH; }
static int getPixelMapHeight() { return getMapHeight() * CELL_HEIGHT; }

static void setViewMode(int mode) {
viewMode = mode;
}

static int getViewMode() {
return viewMode;
}

/**
 * units must have at least 64 entries, and effects at least MainGame.maxEffects.
 */
static void render(SpriteCanvas g) {
drawTerrain(g);

drawOverlays(g);

for(int i = 63; i >= 0; --i)
if(units[i] != null) {
// Draws the full unit when it is within its type's radius of the view, when its type is 14, 9 or
// 28, or when it is type 25 within the wider 1024*16 range. Otherwise it draws the simplified
// form.
if(isUnitVisible(units[i].getX(), units[i].getY(), MainGame.unitRadius[units[i].getUnitType()]) != true
&& units[i].getUnitType() != 14 
&& (units[i].getUnitType() != 25 || isUnitVisible(units[i].getX(), units[i].getY(), 1024 * 16) != true)
&& units[i].getUnitType() != 9
&& units[i].getUnitType() != 28)
units[i].drawSimplified(g);
else
units[i].draw(g);
}

for(int i = 0; i < MainGame.maxEffects; ++i) {
if(effects[i] != null) {
effects[i].render(g);
}
}

drawSprites(g);

// The health bar of the player's first child is always drawn when the child exists. The player's
// own bar is drawn only while hp is below the full hp for its type.
Unit pl = MainGame.getPlayerUnit();

if(pl != null) pl = pl.getChild(0);
if(pl != null) pl.drawHealthBar(g);

pl = MainGame.getPlayerUnit();

if(pl != null && pl.hp < MainGame.unitHp[pl.getUnitType()])
pl.drawHealthBar(g);
}

/**
 * Fills the view with black, then draws the non-empty tiles that fall inside it.
 */
private static void drawTerrain(SpriteCanvas g) {
int cellWidth = CELL_WIDTH;
int cellHeight = CELL_HEIGHT;

g.setDrawMode(1);
g.setFillColor(0x000000);
g.drawRect(viewX, viewY, viewWidth, viewHeight);

// The view corners are converted to map units, floored to cells and clamped to the map, so partly
// visible edge cells are drawn and no index goes out of range.
toMap(viewX,viewY);
int startMapX = screenPoint[0];
int startMapY = screenPoint[1];

toMap(viewX + viewWidth, viewY + viewHeight);
int endMapX = screenPoint[0];
int endMapY = screenPoint[1];

int startCellX = Math.max(MainGame.fixToInt(MainGame.fixFloor(startMapX)), 0);
int startCellY = Math.max(MainGame.fixToInt(MainGame.fixFloor(startMapY)), 0);
int endCellX = Math.min(MainGame.fixToInt(MainGame.fixFloor(endMapX)), getMapWidth() - 1);
int endCellY = Math.min(MainGame.fixToInt(MainGame.fixFloor(endMapY)), getMapHeight() - 1);

// Screen position of the first cell; each further cell steps by one cell size instead of being
// converted again.
toScreen(startCellX * 4096, startCellY * 4096);
int rawDrawX = screenPoint[0];
int rawDrawY = screenPoint[1];

int drawX0 = rawDrawX;
int drawY0 = rawDrawY;
int lastaltMap = -1;

for(int mapY = startCellY, drawY = drawY0; mapY <= endCellY; ++mapY, drawY += cellHeight)
for(int mapX = startCellX, drawX = drawX0; mapX <= endCellX; ++mapX, drawX += cellWidth) {
int id = getTileAtXY(mapX, mapY);

if(id == 0) continue;
g.drawTransformed(toZeroBasedIndex(id), drawX, drawY, 20, 0);

}
}

/**
 * For cells whose MainGame.tileFlag low byte is 5, draws a sprite linked to the unit index in the
 * high byte. Kind 2 uses sprite 101, kind 1 uses sprite 102, and kind 0 draws nothing.
 */
private static void drawSprites(SpriteCanvas g) {
int cellWidth = CELL_WIDTH;
int cellHeight = CELL_HEIGHT;
	
	toMap(viewX,viewY);
	int startMapX = screenPoint[0];
	int startMapY = screenPoint[1];
	
	toMap(viewX + viewWidth, viewY + viewHeight);
	int endMapX = screenPoint[0];
	int endMapY = screenPoint[1];
	
	int startCellX = Math.max(MainGame.fixToInt(MainGame.fixFloor(startMapX)), 0);
	int startCellY = Math.max(MainGame.fixToInt(MainGame.fixFloor(startMapY)), 0);
	int endCellX = Math.min(MainGame.fixToInt(MainGame.fixFloor(endMapX)), getMapWidth() - 1);
	int endCellY = Math.min(MainGame.fixToInt(MainGame.fixFloor(endMapY)), getMapHeight() - 1);
	
	toScreen(startCellX * 4096, startCellY * 4096);
	int rawDrawX = screenPoint[0];
	int rawDrawY = screenPoint[1];
	
	for(int mapY = startCellY, drawY = rawDrawY; mapY <= endCellY; ++mapY, drawY += cellHeight)
	for(int mapX = startCellX, drawX = rawDrawX; mapX <= endCellX; ++mapX, drawX += cellWidth) {
		int state = cellKind(mapX, mapY);
		int kind = (state == -1 ? 0 : getUnitKind(state));
		
		int pathID = 102;
		
		switch(kind) {
		case 0: break;
		case 2:
			pathID = 101;
			// falls through
		default:
			int drawDstX = drawX;
			int drawDstY = drawY;
			
			toScreen(getUnitX(state), getUnitY(state));
			int ptx = screenPoint[0];
			int pty = screenPoint[1];
			
			int level = getUnitLevel(state);
			int height = 0;
			switch(kind) {
			case 1:
				// x is weighted by mulFix between the cell's x (4096 - level) and the unit's x
				// minus half a cell (level). The run of linked cells to the right is counted, and
				// the clip is limited to that run.
				drawDstX = MainGame.mulFix(drawX, 4096 - level) + MainGame.mulFix(ptx - cellWidth / 2, level);
				
				do {
					++height;
					
				} while(mapX + height <= endCellX && cellKind(mapX + height, mapY) != -1);
				
				g.clipRect(drawX,0,cellWidth * height,viewHeight);
				break;
			case 2:
				// Same weighting as above, applied vertically, with the run of linked cells
				// counted downward.
				drawDstY = MainGame.mulFix(drawY, 4096 - level) + MainGame.mulFix(pty - cellHeight / 2, level);
				
				do {
					++height;
					
				} while(mapY + height <= endCellY && cellKind(mapX, mapY + height) != -1);
				
				g.clipRect(0,drawY,viewWidth,cellHeight * height);
				break;
			}
			
			g.drawTransformed(toZeroBasedIndex(pathID),
				drawDstX, drawDstY, 20, 0);
			
			// Resets the clip to the full screen, not to whatever clip was in place before the
			// call.
			g.setClip(0,0,MainGame.getScreenWidth(),MainGame.getScreenHeight());
			break;
		}
	}
}

/**
 * Markers come in groups of four: type, x, y, value. The caller's clip is saved and restored on
 * both exits.
 */
static void drawOverlays(SpriteCanvas g) {
int oX = g.getClipX();
int oY = g.getClipY();
int oW = g.getClipWidth();
int oH = g.getClipHeight();

g.clipRect(viewX, viewY, viewWidth, viewHeight);

int[] markers = MainGame.getMapData();
if(markers == null) {
g.setClip(oX, oY, oW, oH);
return;
}
int len = markers.length;

for(int i = 0; i < len; i += 4) {
if(markers[i + 0] == -1) continue;
int state = -1;

// isOnView leaves the marker's screen position in screenPoint, which the next lines read.
if(isOnView(markers[i + 1], markers[i + 2], 512*4) != true)
continue;

int sX = screenPoint[0];
int sY = screenPoint[1];

if(markers[i + 0] != 5) {
}

// Maps each type to a frame. Types 1 and 4 draw only when the value is positive, 5 and 128 share a
// frame, and any other type draws nothing.
switch(markers[i + 0]) {
case 0: state = 651; break;
case 1:
if(markers[i + 3] > 0) state = 655; break;
case 2: state = 649; break;
case 3: state = 653; break;
case 4:
if(markers[i + 3] > 0)
state = 650;
break;
case 5:
case 128:
state = 656;
break;
case 6: state = 652; break;
case 7: state = 654; break;
}

if(state != -1) {
g.drawFrame(state, sX, sY, 3);
}

continue;
}

g.setClip(oX, oY, oW, oH);
}

/**
 * Half the view width in map units. Example: viewWidth 176 and CELL_WIDTH 16 give 176*4096/32 =
 * 22528, which is 5.5 cells. The result stays between half and mapWidth*4096 - half - 1; on a map
 * narrower than the view, the first test wins.
 */
static int clampScrollX(int x) {
int cellWidth = CELL_WIDTH;
int scrollAmount = (viewWidth << 12) / (2 * cellWidth);
int result = x;

if(x < scrollAmount)
result = scrollAmount;
else if(x >= (getMapWidth() << 12) - scrollAmount)
result = (getMapWidth() << 12) - scrollAmount - 1;

return result;
}

/**
 * Same clamp for the vertical axis, also divided by CELL_WIDTH.
 */
static int clampScrollY(int y) {
int cellWidth = CELL_WIDTH;
int scrollAmount = (viewHeight << 12) / (2 * cellWidth);
int result = y;

if(y < scrollAmount)
result = scrollAmount;
else if(y >= (getMapHeight() << 12) - scrollAmount)
result = (getMapHeight() << 12) - scrollAmount - 1;

return result;
}

static void setTargetScroll(int x, int y) {
targetScrollX = x;
targetScrollY = y;
}

/**
 * Moves the view toward the point stored by setTargetScroll, by at most what the elapsed time
 * allows.
 */
static void applyTargetScroll(int time) {
scrollToward(targetScrollX, targetScrollY, time);
}

/**
 * The target is clamped first. The step length run is followSpeed cells per 1000 time units.
 * Squared lengths are compared, so the square root is taken only when the target is farther than
 * run; the delta is then scaled down to length run, and otherwise the view lands exactly on the
 * target.
 */
static void scrollToward(int x, int y, int time) {
int maxX = clampScrollX(x);
int maxY = clampScrollY(y);
int deltaX = maxX - scrollX;
int deltaY = maxY - scrollY;
int run = (MainGame.followSpeed << 12) * time / 1000;
int toEdge = MainGame.fixSquare(deltaX) + MainGame.fixSquare(deltaY);

// limit the step to the distance that may be covered in this time
if(MainGame.fixSquare(run) < toEdge) {
int dPTL = MainGame.fixSqrt(toEdge);
deltaX = (deltaX * run / dPTL);
deltaY = (deltaY * run / dPTL);
}

scrollX = scrollX + deltaX;
scrollY = scrollY + deltaY;
}

/**
 * Direction bits are 1 up, 2 down, 4 left and 8 right. Opposing bits cancel out, and the result is
 * clamped afterwards.
 */
static void adjustScroll(int directions, int time) {
int dxy = (MainGame.scrollSpeed << 12) * time / 1000;
if((directions & 0x01) != 0) scrollY = scrollY - dxy;
if((directions & 0x02) != 0) scrollY = scrollY + dxy;
if((directions & 0x04) != 0) scrollX = scrollX - dxy;
if((directions & 0x08) != 0) scrollX = scrollX + dxy;

scrollX = clampScrollX(scrollX);
scrollY = clampScrollY(scrollY);

}

/**
 * Returns the unit index linked to the cell, or -1 when the low byte is not 5.
 */
static int cellKind(int x, int y) {
int k = MainGame.tileFlag(x, y);

if((k & 0xff) == 5)
return (k >> 8) & 0xff;

return -1;
}

static int getCellWidth() { return CELL_WIDTH; }
static int getCellHeight() { return CELL_HEIGHT; }

static int getUnitLevel(int index) {
return units[index].getLevel();
}

/**
 * Stance 0 gives kind 2, drawn as a vertical run; stance 2 gives kind 1, drawn as a horizontal
 * run; any other stance gives 0.
 */
static int getUnitKind(int index) {
switch(units[index].getStance()) {
case 0: return 2;
case 2: return 1;
}

return 0;
}

static int getUnitX(int index) {
return units[index].getX();
}
static int getUnitY(int index) {
return units[index].getY();
}

/**
 * True when a box of closeness, scaled by cell size, around the point overlaps the view.
 */
static boolean isUnitVisible(int x, int y, int closeness) {
toScreen(x, y);
int sx = screenPoint[0];
int sy = screenPoint[1];
int rx = MainGame.mulFix(closeness, CELL_WIDTH);
int ry = MainGame.mulFix(closeness, CELL_HEIGHT);

return (sx + rx > viewX && sx - rx < viewX + viewWidth
&& sy + ry > viewY && sy - ry < viewY + viewHeight);
}

/**
 * Same test as isUnitVisible, with the view widened by 30 pixels on each side.
 */
static boolean isNearView(int x, int y, int closeness) {
toScreen(x, y);
int sx = screenPoint[0];
int sy = screenPoint[1];
int rx = MainGame.mulFix(closeness, CELL_WIDTH);
int ry = MainGame.mulFix(closeness, CELL_HEIGHT);

return (sx + rx > viewX + clipLeftMargin && sx - rx < viewX + viewWidth + clipRightMargin
&& sy + ry > viewY + clipTopMargin && sy - ry < viewY + viewHeight + clipBottomMargin);
}

/**
 * Draws an edge arrow from the view centre toward a map point. The ray to the point is first cut
 * against the left and right borders, inset 2 and 3 pixels. If that hit falls outside the vertical
 * range, or the point is on the centre column, the top and bottom borders are used instead.
 */
static void drawArrow(SpriteCanvas g, int x, int y) {
int vX0 = viewX + viewWidth / 2;
int vX1 = viewX + 2;
int vX2 = viewX + viewWidth - 3;
int vY0 = viewY + viewHeight / 2;
int vY1 = viewY + 2;
int vY2 = viewY + viewHeight - 3;

toScreen(x, y);
int pX = screenPoint[0];
int pY = screenPoint[1];
int pXOutside = 0;
int pYOutside = 0;

boolean inside = false;

if(pX != vX0) {
pXOutside = (pX > vX0 ? vX2 : vX1);
pYOutside = vY0 + ((pY - vY0) * (pXOutside - vX0)) / (pX - vX0);

if(pYOutside >= vY1 && pYOutside <= vY2) inside = true;
}

if(inside != true && pY != vY0) {
pYOutside = (pY > vY0 ? vY2 : vY1);
pXOutside = vX0 + ((pX - vX0) * (pYOutside - vY0)) / (pY - vY0);
}

int deltaX = pXOutside - vX0;
int deltaY = pYOutside - vY0;

// The ratio 5*|dx|/|dy| picks 0 (near vertical, under 2), 1 (diagonal, under 12) or 2 (near
// horizontal); dy of 0 keeps 2. Mirroring makes 0 up, 2 right, 4 down and 6 left. Example: dx=-10
// and dy=-10 give ratio 5, so 1, then 8-1=7 (up-left) and frame 680. The %8 turns 8 back into 0.
int dir = 2;

if(deltaY != 0) {
int ratio = (5 * Math.abs(deltaX)) / Math.abs(deltaY);   
if(ratio < 2)
dir = 0;
else if(ratio < 12)
dir = 1;
}

if(deltaY > 0)
dir = 4 - dir;

if(deltaX < 0)
dir = 8 - dir;

g.drawFrame(673 + (dir % 8), pXOutside, pYOutside, 3);
}

static void setScroll(int x, int y) {
scrollX = x;
scrollY = y;
}

/**
 * Converts map units to pixels, with the scroll point at the centre of the view.
 */
static void toScreen(int x, int y) {
screenPoint[0] = MainGame.fixToInt(((x - scrollX) * CELL_WIDTH)) + viewX + viewWidth / 2;
screenPoint[1] = MainGame.fixToInt(((y - scrollY) * CELL_HEIGHT)) + viewY + viewHeight / 2;
}

/**
 * The inverse of toScreen. Example: with CELL_WIDTH 16, a screen x 16 pixels right of centre gives
 * (16<<12)/16 = 4096, one cell to the right of scrollX.
 */
static void toMap(int x, int y) {
screenPoint[0] = scrollX + ((x - viewX - viewWidth / 2) << 12) / (CELL_WIDTH);
screenPoint[1] = scrollY + ((y - viewY - viewHeight / 2) << 12) / (CELL_HEIGHT);
}

/**
 * Same conversion using the zoom cell size.
 */
static void toScreenZoom(int x, int y) {
screenPoint[0] = MainGame.fixToInt(((x - scrollX) * ZOOM_CELL_WIDTH)) + viewX + viewWidth / 2;
screenPoint[1] = MainGame.fixToInt(((y - scrollY) * ZOOM_CELL_HEIGHT)) + viewY + viewHeight / 2;
}

static void toMapZoom(int x, int y) {
screenPoint[0] = scrollX + ((x - viewX - viewWidth / 2) << 12) / (ZOOM_CELL_WIDTH);
screenPoint[1] = scrollY + ((y - viewY - viewHeight / 2) << 12) / (ZOOM_CELL_HEIGHT);
}

/**
 * Same overlap test as isUnitVisible, leaving the point's screen position in screenPoint for the
 * caller.
 */
static boolean isOnView(int x, int y, int closeness) {
int rX,rY;
toScreen(x, y);
rX = MainGame.mulFix(closeness, getCellWidth());
rY = MainGame.mulFix(closeness, getCellHeight());
return (screenPoint[0] + rX > viewX && screenPoint[0] - rX < viewX + viewWidth
&& screenPoint[1] + rY > viewY && screenPoint[1] - rY < viewY + viewHeight);
}
}
