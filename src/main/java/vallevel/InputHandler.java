/*
 * Base class for the game's input and paint handler. pressKey and releaseKey put timestamped
 * events into a fixed ring buffer. On each framework poll, update applies up to repeatCount of
 * those events and turns keys into bit masks through the table given to setKeyMap, producing the
 * currentMask that getState and hasMask report. The value returned by getNextDelay becomes the
 * loop's sleep time. When isConsumed(null) is true at pause time, the handler stays suspended
 * after resume: polls are skipped and one frame is painted, until a key release that passes
 * shouldRepeat ends the suspension.
 */
package vallevel;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;

public abstract class InputHandler {
    /**
     * Same value the framework loop treats as "nothing scheduled, wait until woken", and the value
     * the default getNextDelay returns.
     */
    public static final int NEVER = Integer.MAX_VALUE;
    
    private static final int POLL_LIMIT = 100;
    
    private boolean suspended = false;
    private boolean consumed = false;
    private boolean pendingResume = false;
    
    protected boolean active = false;
    
    /**
     * Parallel arrays mapping key codes to mask bits. Both must have the same length, which
     * setKeyMap enforces.
     */
    private int[] keys;
    private long[] values;
    
    private long currentMask = 0;
    /**
     * Bits of keys pressed by events applied in the current update. They are cleared after each
     * update, so a tap shows in currentMask for exactly one poll even if its release was also
     * applied.
     */
    private long pressedMask = 0;
    /**
     * Despite its name, this holds the bits of keys whose press was applied and whose release has
     * not been applied yet, meaning keys still held.
     */
    private long releasedMask = 0;
    
    private static final int NO_KEY_A = -1;
    private static final int NO_KEY_B = -1;
    private static final int NO_KEY_C = -1;
    private static final int NO_KEY_D = -1;
    
    public final static int QUEUE_SIZE = 64;
    
    private int repeatDelay = Integer.MAX_VALUE;
    private int repeatCount = 1;
    
    private static final byte EVENT_PRESS = 1;
    private static final byte EVENT_RELEASE = 2;
    
    // ring buffer of pending key events
    private int[] eventKeys = new int[QUEUE_SIZE];
    private byte[] eventTypes = new byte[QUEUE_SIZE];
    private long[] eventTimes = new long[QUEUE_SIZE];
    
    /**
     * head is the next event to apply and tail the next free slot. The buffer is empty when they
     * are equal and full when nextIndex(tail) equals head, so it holds at most 63 events.
     */
    private int head;
    private int tail;
    
    /**
     * Set by markDirty and handled on the next update, which then only resets and applies no
     * events.
     */
    private boolean resetRequested;
    
    static boolean flashEnabled;
    
    protected void onActivate() {
    }
    
    protected void onDeactivate() {
    }
    
    /**
     * A subclass that reports isConsumed(null) becomes suspended, and any earlier pending resume
     * is cancelled. consumed is cleared so that handlePaint draws one frame during the suspension.
     */
    void pauseInput() {
        if (isConsumed(null)) {
            pendingResume = false;
            suspended = true;
        }
        consumed = false;
        active = true;
        onDeactivate();
    }
    
    protected void onResume() {
    }
    
    /**
     * Ends a suspension only after resumeInput has armed it, so a release during the pause itself
     * does nothing.
     */
    private void flushPending() {
        if (pendingResume) {
            suspended = false;
            markDirty();
            onResume();
        }
    }
    
    /**
     * When isConsumed(null) still holds, resuming is deferred until a qualifying key release.
     * Otherwise input is reset on the next update and onResume runs right away.
     */
    void resumeInput() {
        if (isConsumed(null)) {
            pendingResume = true;
        } else {
            markDirty();
            onResume();
        }
    }
    
    protected void onTerminate() {
    }
    
    protected int getNextDelay(int timeout) {
        return Integer.MAX_VALUE;
    }
    
    /**
     * A length mismatch throws, but either array may be null. With null keys, every mask is 0.
     */
    public void setKeyMap(int[] keysIn, long[] valuesIn) {
        if (keysIn != null && valuesIn != null && keysIn.length != valuesIn.length) {
            throw new IllegalArgumentException("Keys and values number mismatch");
        }
        keys = keysIn;
        values = valuesIn;
    }
    
    /**
     * ORs the values of every entry whose key matches, so duplicate entries combine their bits. An
     * unmapped key yields 0.
     */
    public long getKeyMask(int key) {
        if (keys == null) {
            return 0;
        }
        long mask = 0;
        for (int index = 0; index < keys.length; ++index) {
            if (key == keys[index]) {
                mask |= values[index];
            }
        }
        return mask;
    }
    
    public long getState() {
        return currentMask;
    }
    
    public boolean hasMask(long mask) {
        return (currentMask & mask) != 0;
    }
    
    public boolean isKeyDown(int key) {
        return hasMask(getKeyMask(key));
    }
    
    public boolean supportsRepeat() {
        return false;
    }
    
    public int getPrimaryKey() {
        return NO_KEY_A;
    }
    
    public int getSecondaryKey() {
        return NO_KEY_B;
    }
    
    public int getTertiaryKey() {
        return NO_KEY_C;
    }
    
    public int getQuaternaryKey() {
        return NO_KEY_D;
    }
    
    /**
     * Drops all queued events and all mask state at once.
     */
    public void reset() {
        head = tail = 0;
        releasedMask = pressedMask = currentMask = 0;
    }
    
    public void markDirty() {
        resetRequested = true;
    }
    
    /**
     * Immediately applies, without callbacks, any events the new delay has already made stale.
     */
    public void setRepeatDelay(int delay) {
        repeatDelay = delay;
        drainExpired();
    }
    
    public void setRepeatCount(int count) {
        repeatCount = count;
    }
    
    private int nextIndex(int index) {
        return (1 + index) % QUEUE_SIZE;
    }
    
    /**
     * Applies the event at head. When dispatch is false the event is an expired one: the held bits
     * are updated silently and a release also clears pressedMask.
     */
    private void processNext(boolean dispatch) {
        int key = eventKeys[head];
        byte type = eventTypes[head];
        long mask = getKeyMask(key);
        switch (type) {
            case EVENT_PRESS: {
                releasedMask |= mask;
                if (dispatch) {
                    pressedMask |= mask;
                    onPress(key);
                }
                break;
            }
            case EVENT_RELEASE: {
                releasedMask &= ~mask;
                if (dispatch) {
                    onRelease(key);
                } else {
                    pressedMask &= ~mask;
                }
                break;
            }
        }
        head = nextIndex(head);
    }
    
    /**
     * When a repeat delay is set, events older than it are applied without callbacks. For example,
     * with repeatDelay 200, an event queued at time 1000 and the current time 1250, the event is
     * drained silently.
     */
    private void drainExpired() {
        if (repeatDelay != Integer.MAX_VALUE) {
            while (head != tail && eventTimes[head] + repeatDelay <= System.currentTimeMillis()) {
                processNext(false);
            }
        }
    }
    
    private void enqueue(int key, byte type) {
        long now = System.currentTimeMillis();
        drainExpired();
        int next = nextIndex(tail);
        // A full buffer drops the new event rather than overwriting unapplied ones.
        if (next != head) {
            eventKeys[tail] = key;
            eventTypes[tail] = type;
            eventTimes[tail] = now;
            tail = next;
        }
    }
    
    private void update() {
        if (resetRequested) {
            reset();
            resetRequested = false;
        } else {
            drainExpired();
            int count = repeatCount;
            while (head != tail && count-- > 0) {
                processNext(true);
            }
            // Example: the key mapped to 0x4 is pressed and released within one update. Its held
            // bit is set and then cleared, but pressedMask keeps 0x4, so currentMask contains 0x4
            // for this poll and not for the next.
            currentMask = releasedMask | pressedMask;
            pressedMask = 0;
        }
    }
    
    /**
     * While suspended, input is neither updated nor asked for a delay, and the loop is told to
     * poll again in 100 ms.
     */
    int poll(int timeout) {
        if (suspended) {
            return POLL_LIMIT;
        }
        update();
        return getNextDelay(timeout);
    }
    
    /**
     * While suspended, onPaint runs at most once per pause, and only when isConsumed(event) is
     * false. Later paints draw nothing until the suspension ends.
     */
    void handlePaint(SpriteCanvas event) {
        if (suspended) {
            if (!consumed) {
                if (!isConsumed(event)) {
                    onPaint(event);
                }
                consumed = true;
            }
        } else {
            onPaint(event);
        }
    }
    
    protected abstract void onPaint(SpriteCanvas event);
    
    protected boolean isConsumed(SpriteCanvas event) {
        return false;
    }
    
    protected boolean shouldRepeat(int key) {
        return true;
    }
    
    protected void onPress(int key) {
    }
    
    /**
     * Presses are dropped only while suspended in the consumed mode.
     */
    void pressKey(int key) {
        if (!isConsumed(null) || !suspended) {
            enqueue(key, EVENT_PRESS);
        }
    }
    
    protected void onRelease(int key) {
    }
    
    /**
     * During a consumed suspension, a release of a key accepted by shouldRepeat ends a deferred
     * resume instead of being queued.
     */
    void releaseKey(int key) {
        if (!isConsumed(null) || !suspended) {
            enqueue(key, EVENT_RELEASE);
        } else if (shouldRepeat(key)) {
            flushPending();
        }
    }
    
    /**
     * Falls back to 320 by 240 before the canvas exists.
     */
    public static int getScreenHeight() {
        if (Framework.canvas != null) {
            return Framework.canvas.getHeightValue();
        }
        return 320;
    }
    
    public static int getScreenWidth() {
        if (Framework.canvas != null) {
            return Framework.canvas.getWidthValue();
        }
        return 240;
    }
    
    public static void requestWake() {
        Framework.wakeLoop();
    }
    
    public static void exitApp() {
        Framework.exit();
    }
    
    /**
     * Prefers the MIDlet's application property and falls back to a system property. Any exception
     * yields null.
     */
    public static String getAppProperty(String key) {
        String appProperty;
        try {
            appProperty = Framework.instance.getAppProperty(key);
            if (appProperty == null) {
                appProperty = System.getProperty(key);
            }
        } catch (Exception ex) {
            appProperty = null;
        }
        return appProperty;
    }
    
    public static final boolean platformRequest(String url) throws ConnectionNotFoundException {
        return Framework.instance.platformRequest(url);
    }
    
    public static final void setFlashEnabled(boolean enabled) {
        InputHandler.flashEnabled = enabled;
        if (enabled) {
            // Flashes the backlight for 500 ms.
            Display.getDisplay(Framework.instance).flashBacklight(500);
        }
    }
    
    public static final void vibrate(int duration) {
        try {
            Framework.display.vibrate(duration);
        } catch (Exception ex) {
        }
    }
    
    protected void onData(byte[] bs, int i, int i1, int i2, int i3) {
    }
    
    /**
     * Upper-cases the first character and lower-cases the rest, so "hELLO" becomes "Hello". Null
     * and empty input both give "".
     */
    public static final String capitalize(String text) {
        if (text != null && !"".equals(text)) {
            return new StringBuffer().append(text.substring(0, 1).toUpperCase()).append(text.substring(1).toLowerCase()).toString();
        }
        return "";
    }
}
