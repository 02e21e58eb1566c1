/*
 * Drives the MIDlet lifecycle and one background loop thread that polls the game's InputHandler
 * and requests repaints. startApp either launches from NEW or resumes from PAUSED, while pauseApp
 * and destroyApp go through suspend and terminate. On each pass the loop asks updateAndGetDelay
 * how long to sleep and then waits on lock for that long. wakeLoop notifies lock to cut a wait
 * short, and terminate clears running and notifies so that the loop ends. Polling, suspend and
 * terminate all synchronize on canvas, so a lifecycle change never runs in the middle of a poll.
 */
package vallevel;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import userapp.MainGame;

public final class Framework extends MIDlet implements Runnable {
    static final boolean DEBUG = false;
    
    public static Framework instance;
    static Display display;
    static GameCanvas canvas;
    
    private static boolean ready;
    
    static InputHandler inputHandler;
    
    private static boolean running = true;
    /**
     * Other threads set this flag and the loop thread reads it, hence volatile. True means a poll
     * is due now, so the loop must not sleep.
     */
    private static volatile boolean wakePending;
    private static boolean destroying;
    
    private long startTime = -1L;
    /**
     * Zero while running. Otherwise it holds the moment suspend ran, which makes the loop stop
     * polling and wait until woken.
     */
    private long pauseTime = 0;
    private int elapsed;
    
    private static final int STATE_NEW = 0;
    private static final int STATE_PAUSED = 1;
    private static final int STATE_RUNNING = 2;
    private static final int STATE_DESTROYED = 3;
    private static int state;
    
    private static final Object lock = new Object();
    
    private static final int DEFAULT_WAIT_MS = 100;
    private static final int NO_WAIT = -1;
    
    static final int SLOT_ZERO = 0;
    static final int SLOT_ONE = 1;
    static final int SLOT_TWO = 2;
    static final int SLOT_ZERO_ALT = 0;
    static final int SLOT_FOUR = 4;
    static final int SLOT_EIGHT = 8;
    static final int SLOT_THIRTEEN = 13;
    
    static int notifyFlags = 10;
    
    /**
     * The flag is set before notifying, so a loop that has not yet reached wait sees it and skips
     * the wait. Calls made while a wake is already pending, or after termination has begun, do
     * nothing.
     */
    static void wakeLoop() {
        if (!wakePending && !destroying) {
            wakePending = true;
            synchronized (lock) {
                lock.notify();
            }
        }
    }
    
    /**
     * Releases the handler and sounds through terminate before telling the platform that the
     * MIDlet is done.
     */
    static void exit() {
        terminate();
        instance.notifyDestroyed();
    }
    
    public static Canvas getCanvas() {
        return canvas;
    }
    
    /**
     * instance and display are set before ResourceManager.init runs and before the MainGame
     * handler is built, so static helpers that read them, such as InputHandler.getAppProperty,
     * already work there.
     */
    public Framework() {
        instance = this;
        display = Display.getDisplay(this);
        ready = false;
        canvas = new GameCanvas();
        canvas.attach(this);
        state = STATE_NEW;
        ResourceManager.init(this);
        inputHandler = new MainGame();
    }
    
    /**
     * ready becomes true only after the loop thread has run onActivate, so paints that arrive
     * earlier are dropped.
     */
    void dispatchPaint(SpriteCanvas event) {
        if (ready) {
            inputHandler.handlePaint(event);
        }
    }
    
    protected final void startApp() throws MIDletStateChangeException {
        if (STATE_NEW == state) {
            launch();
        } else if (STATE_PAUSED == state) {
            state = STATE_RUNNING;
            SoundManager.resumeAll();
            inputHandler.resumeInput();
            // shift the start time by the length of the pause
            startTime += (int) (System.currentTimeMillis() - pauseTime);
            // Reset to zero so that run polls again instead of waiting without a limit.
            pauseTime = 0;
            // Cleared so that the guard in wakeLoop passes and the sleeping loop is actually
            // notified.
            wakePending = false;
            wakeLoop();
        }
    }
    
    private final void launch() {
        state = STATE_RUNNING;
        startTime = System.currentTimeMillis();
        display.setCurrent(canvas);
        new Thread(this).start();
    }
    
    /**
     * Acts only while RUNNING, so a second pause keeps the first pauseTime.
     */
    final void suspend(boolean pausing) {
        synchronized (canvas) {
            if (STATE_RUNNING == state) {
                wakePending = false;
                SoundManager.pauseAll(pausing);
                inputHandler.pauseInput();
                pauseTime = System.currentTimeMillis();
                state = STATE_PAUSED;
            }
        }
    }
    
    protected final void pauseApp() {
        suspend(true);
    }
    
    static void terminate() {
        synchronized (canvas) {
            if (STATE_DESTROYED != state) {
                // Set first so that wakeLoop and the repaint in updateAndGetDelay stop acting
                // while shutdown proceeds.
                destroying = true;
                running = false;
                // Wakes a sleeping loop, which then sees running as false and leaves.
                synchronized (lock) {
                    lock.notify();
                }
                inputHandler.onTerminate();
                SoundManager.unloadAll();
                state = STATE_DESTROYED;
            }
        }
    }
    
    protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        terminate();
    }
    
    public void run() {
        canvas.refresh();
        SoundManager.preloadFirst();
        inputHandler.onActivate();
        ready = true;
        try {
            while (true) {
                if (InputHandler.flashEnabled) {
                }
                SoundManager.flushSounds();
                int delay;
                if (0L == pauseTime) {
                    delay = updateAndGetDelay(elapsedMillis());
                } else {
                    // While paused there is no poll, and the code below turns this value into an
                    // untimed wait.
                    delay = Integer.MAX_VALUE;
                }
                if (!running) {
                    break;
                } else if (!wakePending && NO_WAIT < delay) {
                    // wait(0) waits forever. A delay of 0, meaning a poll is due now, therefore
                    // becomes 1 ms. MAX_VALUE, meaning nothing is scheduled, becomes 0, so only
                    // wakeLoop or terminate resumes the loop.
                    if (0 == delay) {
                        delay = 1;
                    } else if (Integer.MAX_VALUE == delay) {
                        delay = 0;
                    }
                    synchronized (lock) {
                        // a wake or an exit since the check above ends the wait before it starts
                        if (running && !wakePending) {
                            lock.wait(delay);
                        }
                    }
                } else {
                    Thread.yield();
                }
            }
        } catch (InterruptedException ex) {
        } catch (Throwable ex) {
        }
    }
    
    /**
     * timeout is the elapsed game time in ms, passed through to poll. The handler's requested
     * delay is shortened by the time the poll and the repaint request took: if poll asks for 50 ms
     * and the work took 20 ms, 30 is returned. A negative result is clamped to 0, and MAX_VALUE
     * passes through unchanged.
     */
    final int updateAndGetDelay(int timeout) {
        int startMillis = (int) System.currentTimeMillis();
        wakePending = false;
        int delay;
        synchronized (canvas) {
            delay = inputHandler.poll(timeout);
        }
        if (!destroying) {
            canvas.requestRepaint();
        }
        if (Integer.MAX_VALUE != delay) {
            delay -= (int) System.currentTimeMillis() - startMillis;
            if (delay < 0) {
                delay = 0;
            }
            wakePending = NO_WAIT >= delay;
        }
        return delay;
    }
    
    /**
     * Wall time since launch. Because startApp moves startTime forward by the length of each
     * pause, paused time is not counted.
     */
    int elapsedMillis() {
        elapsed = (int) (System.currentTimeMillis() - startTime);
        return elapsed;
    }
    
    static void setNotifyFlags(int flags) {
        notifyFlags = flags;
    }
}
