/*
 * Parses a binary animation file into frame sets, plays one set at a time and draws it through
 * SpriteCanvas. Each set has an id, a delay and a list of frames, and each frame is a list of
 * sprite parts with x and y offsets. load must run before any other instance method, because the
 * arrays stay null until then. play picks a set, advance steps its frame on a timer, and paint
 * draws the current frame. hitTest finds the part under a point. The static side prefetches sprite
 * ranges from RANGES and marks each id as loaded.
 */
package userapp;

import vallevel.SpriteCanvas;

final class SpriteAnimation
{
    /**
     * Indexed as [set][frame][6*part]: byte 0 is the sprite index, 1 its high byte, 2 and 3 the x
     * offset, 4 and 5 the y offset.
     */
    private byte[][][] frames = null;
    private short[] frameIds = null;
    private short[] frameGaps = null;
    private int frameCount=0; // Frame animations in this SpriteAnimation file.
    private int[] numFrames = null;
    private int currentFrameId=0;
    private byte[][] currentFrameGroups=null;
    /**
     * Index of the shown frame within the current set, wrapped to 0 by advance.
     */
    private int currentGroup=0;
    private int[][] frameLengths = null;
    private int currentGap=0;
    private int timer=0;
    private boolean playing=false ;
    private byte[] rawData=null;
    private byte[] buffers=null ;
    private short width=0;
    private short height=0;
    private int baseSpriteIndex=0;
    /**
     * When nonzero, paintFrame and hitTest move part offsets for rotated or mirrored drawing, and
     * hitTest also shifts the sprite index.
     */
    private int flip=0;
    public static final int MODE_NONE = 0;
    public static final int MODE_ROT90 = 1;
    public static final int MODE_ROT180 = 2;
    public static final int MODE_ROT270 = 3;
    public static final int MODE_MIRROR = 4;
    // Three values per id: a code, the first sprite index and the number of further sprites.
    public static final int[] RANGES= {
/* 0*/65,450,159,
/* 3*/62,232,108,
/* 6*/82,146,40,
/* 9*/81,613,22,
/* 12*/66,450,159,
/* 15*/83,610, 0,
/* 18*/83,610, 0,
/* 21*/80,590, 0,
/* 24*/84,635, 8,
/* 27*/92,710, 9,
/* 30*/87,700, 8,
/* 33*/85,146,86,
/* 36*/90,709, 1,
/* 39*/54,102,43,
/* 42*/55,102,43,
/* 45*/56,102,43,
/* 48*/57,102,43,
/* 51*/75,658, 0,
/* 54*/86,692, 0,
/* 57*/71,643, 6

    };

    public static final int ID_0=0;
    public static final int ID_1=1;
    public static final int ID_2=2;
    public static final int ID_3=3;
    public static final int ID_4=4;
    public static final int ID_5=5;
    public static final int ID_6=6;
    public static final int ID_7=7;
    public static final int ID_8=8;
    public static final int ID_9=9;
    public static final int ID_10=10;
    public static final int ID_11=11;
    public static final int ID_12=12;
    public static final int ID_13=13;
    public static final int ID_14=14;
    public static final int ID_15=15;
    public static final int ID_16=16;
    public static final int ID_17=17;
    public static final int ID_18=18;
    public static final int ID_19=19;
    public static final int ID_20=20;
    
    /**
     * Set by loadResources so a range is prefetched once, until unloadResources clears it.
     */
    private static boolean loaded[] = new boolean[20];
    /**
	 * Loads the animation file from an array of bytes.
	 * 
	 * Valid data must be given for each sprite animation file in order to use it.
	 * 
	 * @param data Raw data from a sprite animation file.
	 * @return Whether load was successful.
	 */
    public boolean load( byte[] data, int baseSprite, int flip) {
        if( data != null) {
        	MainGame.repaintNeeded = true;
                int pos=0;
                // Little-endian with a signed high byte: bytes 0x40,0x01 give 256+64 = 320.
                width= (short)( (data[1+pos]<<8) + (data[0+pos] & 0xff) )   ; pos+=2;
                height= (short)( (data[1+pos]<<8) + (data[0+pos] & 0xff) )   ; pos+=2;
                this.baseSpriteIndex=baseSprite;
                this.flip=flip;
                // Count bytes are read signed, so a value above 127 turns negative and the array
                // allocations below throw NegativeArraySizeException.
                frameCount=data[pos]; pos++;
                // A stored set count of 7 becomes 5, so only the first five sets are parsed.
                for(int i=0;i<frameCount;i++)
                    if(frameCount==7) frameCount=5;
                    
                frames = new byte[frameCount][][];
                frameIds = new short[frameCount];
                frameGaps = new short[frameCount];
                numFrames = new int[frameCount];
                frameLengths=new int[frameCount][];
                int c1=0,c2=0;
                for( int i = 0; i < frameCount; i++) {
                    c1=data[pos]; pos++;
                    c2=data[pos]; pos++;
                    // Low byte made unsigned plus high byte times 256: bytes 0x2C,0x01 give id
                    // 300.
                    int frameId = ( (c1<0)? (c1+0x100) : c1) + c2*0x100;
                    c1=data[pos]; pos++;
                    c2=data[pos]; pos++;
                    int delay = ( (c1<0)? (c1+0x100) : c1) + c2*0x100;
                    frameIds[i] = (short) frameId;
                    frameGaps[i] = (short) delay;
                    numFrames[i] = data[pos]; pos++;
                    // This byte is skipped and never stored.
                    pos++;
                    frames[i] = new byte[numFrames[i]][];
                    frameLengths[i] = new int[numFrames[i]];
                    for( int n = 0; n < numFrames[i]; n++) {
                            int l = data[pos]; pos++;
                            // The file gives five bytes per part; a zero high byte is inserted so
                            // each part takes six slots.
                            frames[i][n] = new byte[l*6];
                            frameLengths[i][n]=l;
                            for( int pix = 0; pix < l*6; pix += 6) {
                                    frames[i][n][pix+0 ]=data[pos]; pos++;//Sprite index
                                    frames[i][n][pix+1 ]=0;
                                    frames[i][n][pix+2 ]=data[pos]; pos++;//Offset x
                                    frames[i][n][pix+3 ]=data[pos]; pos++;
                                    frames[i][n][pix+4 ]=data[pos]; pos++;//Offset y
                                    frames[i][n][pix+5 ]=data[pos]; pos++;
                            }
                    }
            }
        }
        // Truncated data throws ArrayIndexOutOfBoundsException instead of returning false.
        return data != null;
    }
    public byte[][] getFrames( int frame) {//Expects a frame set id.
        // Search is linear and the first set with a matching id wins.
        for(int i=0;i<frameCount;i++){
            if(frameIds[i]==frame) return frames[i];
        }
        return null;
    }
    public int indexOfId( int frameId) {
        for(int i=0;i<frameCount;i++){
            if(frameIds[i]==frameId) return i;
        }
        return -1;
    }
    public void play( int frameId){
        byte[][] theFrame=getFrames(frameId);
        if( theFrame== null ) return;
        // Playing the set already running leaves its timer and frame alone; after stop the same id
        // restarts at frame 0.
        if(theFrame==currentFrameGroups && playing) return;
        currentFrameId=frameId;
        playing=true;
        currentFrameGroups=theFrame;
        currentGap = frameGaps[indexOfId(frameId)];
        timer=0;
        currentGroup=0;
    }
    public void stop(){
        playing=false;
    }
    public boolean isStopped(){
        return !playing;
    }
    public void advance(int deltaTime){
        
        if( currentFrameGroups == null ) return;
        if(!playing) return;
            timer+=deltaTime;
            // Each whole delay elapsed moves one frame: with delay 100, timer 0 and delta 250 the
            // frame moves by two and timer keeps 50.
            while( currentGap > 0 && timer >= currentGap ) { // a set of delay 0 holds its frame
                ++currentGroup;
                timer -= currentGap;
                if(timer<0) timer=0;
                if( currentGroup >= numFrames[indexOfId(this.currentFrameId)] ) currentGroup = 0;
            }
        
    }
    private int getFrameId( int fr, int low, int high ){//Sprite index of a part, offset by the base sprite index.
        // The index byte is made unsigned: -56 becomes 200, and with base 450 the sprite is 650.
        int k=frames[fr][low][high*6+0];
        if(k<0) k=0x100+k;
        k+=frames[fr][low][high*6+1]*0x100;
        return k+baseSpriteIndex;
        
    }
    public void paint( SpriteCanvas sCanvas, int x, int y, boolean useSceneOffset){
        if( currentFrameGroups == null ) return;
        paintFrame(sCanvas,x,y,indexOfId(currentFrameId),currentGroup,MODE_NONE);
    }
    
    public static void loadResources(int id){
        if(loaded[id]) return;
        // Sprites start through start+count are prefetched inclusive, so id 2 loads 146 to 186, 41
        // sprites.
        int start = RANGES[(id*3)+1];
        int len = start+RANGES[(id*3)+2];
        MainGame.repaintNeeded=true;
        for( int i = start; i <= len; ++i) {
            SpriteCanvas.prefetch(i);
        }
        // Id 1 also needs the sprite just before its range.
        if(id==1) SpriteCanvas.prefetch(449);
        loaded[id]=true;
    }
    public static void unloadResources(int id){
        loaded[id]=false;
    }
    public void paintFrame( SpriteCanvas sCanvas, int x, int y, int framesId, int frameGroup, int flipMode){
        int transform = 0;
        // Out-of-range set indexes clamp to the last set and out-of-range frames to frame 0;
        // negative values are not clamped.
        if(framesId>=frameCount) framesId=frameCount-1;
        if(frameGroup>=getFrameCount(framesId) ) frameGroup=0;
        // Transform passed to drawFrame for each flip mode.
        switch(flipMode){
            case MODE_ROT90:
                transform=SpriteCanvas.TRANS_ROT90;
                break;
            case MODE_ROT180:
                transform=SpriteCanvas.TRANS_ROT180;
                break;
            case MODE_ROT270:
                transform=SpriteCanvas.TRANS_ROT270;
                break;
            case MODE_MIRROR:
                transform=SpriteCanvas.TRANS_MIRROR;
                break;
        }
        
        
        for(int d = 0; d < frameLengths[framesId][frameGroup]*6; d+=6){
            // Offsets are 16-bit little-endian with a signed high byte: 0xF6,0xFF give 246-256 =
            // -10.
            int xo=(frames[framesId][frameGroup][d+2]&255)+(frames[framesId][frameGroup][d+3]<<8);
            int yo=(frames[framesId][frameGroup][d+4]&255)+(frames[framesId][frameGroup][d+5]<<8);
            int frameId=getFrameId( framesId, frameGroup, d/6);
            // The transform always goes to the canvas, but offsets are moved only when flip is
            // set, so the part lands on the rotated side of the origin.
            if(flip!=0){
                switch(flipMode){
                    case MODE_ROT90:
                        int f=xo;
                        xo=(-yo)-SpriteCanvas.getSpriteHeight(frameId);
                        yo=f;
                        break;
                    case MODE_ROT180:
                        
                        xo=(-xo)-SpriteCanvas.getSpriteWidth(frameId);
                        yo=(-yo)-SpriteCanvas.getSpriteHeight(frameId);
                        break;
                    case MODE_ROT270:
                        f=xo;
                        xo=yo;
                        yo=(-f)-SpriteCanvas.getSpriteWidth(frameId);
                        break;
                    case MODE_MIRROR:
                        // Mirroring reflects the part's box around x = 0: offset 10 with width 16
                        // becomes -26.
                        xo=(-xo)-SpriteCanvas.getSpriteWidth(frameId);
                        break;
                }
            }
            
            // Offsets are relative to the animation origin, so x and y place the whole frame.
            sCanvas.drawTransformed(frameId,xo+x, yo+y, 0, transform);
        }
    }
    public int getWidth(){
        return width;
    }
    public int getHeight(){
        return height;
    }
    public int getFrameCount(int frame){
        // Takes a set index, as from indexOfId, not a set id.
        return numFrames[frame];
    }
    public int getFrameSetCount(){
        return frameCount;
    }
    public int getBaseIndex(){
        return baseSpriteIndex;
    }
    public void setBaseIndex( int index ) {
        this.baseSpriteIndex = index;
    }
    /**
     * Performs hit testing. Tests each sprite part of the given frame until one contains the point,
     * then stores its center and sprite index in dest.
     */
    public boolean hitTest( int frame, int group, int flipMode, int x, int y, int offset, int[] dest) {
        boolean result = false;
        if (frame >= frameCount) frame =frameCount-1;
        if (group >= getFrameCount(frame)) group = 0;
        // The point is compared against part offsets only, so x and y must be relative to the
        // animation origin.
        for( int i = 0; i <frameLengths[frame][group]*6; i+=6) {
            int framesId=frame;
            int frameGroup=group;
            int d=i;
            int xo=(frames[framesId][frameGroup][d+2]&255)+(frames[framesId][frameGroup][d+3]<<8);
            int yo=(frames[framesId][frameGroup][d+4]&255)+(frames[framesId][frameGroup][d+5]<<8);
            int frameId=getFrameId( framesId, frameGroup, d/6);
            if(flip!=0){
                switch(flipMode){
                    case MODE_ROT90:
                        int f=xo;
                        xo=(-yo)-SpriteCanvas.getSpriteHeight(frameId);
                        yo=f;
                        break;
                    case MODE_ROT180:
                        
                        xo=(-xo)-SpriteCanvas.getSpriteWidth(frameId);
                        yo=(-yo)-SpriteCanvas.getSpriteHeight(frameId);
                        break;
                    case MODE_ROT270:
                        f=xo;
                        xo=yo;
                        yo=(-f)-SpriteCanvas.getSpriteWidth(frameId);
                        break;
                    case MODE_MIRROR:
                        xo=(-xo)-SpriteCanvas.getSpriteWidth(frameId);
                        break;
                }
            
            }
            int flpi = flipMode;
            // Mirror gets no index shift; for the rotations the sprite used for size and in dest
            // is index + flip*mode, so with flip 1 MODE_ROT270 adds 3.
            if( flpi == MODE_MIRROR) flpi = MODE_NONE;
            frameId+=flip*(flpi);
            int x1=xo;
            int y1=yo;
            int x2=xo+SpriteCanvas.getSpriteWidth(frameId);
            int y2=yo+SpriteCanvas.getSpriteHeight(frameId);
            // The half-open box is grown by offset on each side, and the first part containing the
            // point wins.
            if( x >= x1-offset && x < x2+offset && y >= y1-offset && y < y2+offset) {
                // Integer division rounds toward zero: x1 = -10, x2 = 6 gives -2.
                dest[0]= (x1+x2)/2;
                dest[1]= (y1+y2)/2;
                dest[2]=frameId;
                return true;
            }

        }
        // dest is left untouched when no part contains the point.
        return result;
    }
}
