/*
 * Full-screen canvas that hands painting to the attached Framework through one reused SpriteCanvas
 * and forwards key presses and releases to Framework.inputHandler. Show and hide events become
 * framework lifecycle calls chosen by bits of Framework.notifyFlags. attach must run before the
 * canvas is shown, since showNotify and hideNotify call the framework directly.
 */
package vallevel;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;

class GameCanvas extends Canvas {

	private int width;
	private int height;
	private Framework framework;
	private boolean needsRedraw;
	private SpriteCanvas painter = new SpriteCanvas();
	private final static boolean DEBUG_DRAW = DebugLog.DEBUG_ENABLED && true;	
	
	public GameCanvas() {

		setFullScreenMode(true);
	}

	public void attach(Framework framework) {
		this.framework = framework;
	}	
	
	/**
	 * serviceRepaints blocks until the queued paint has run, making the repaint synchronous;
	 * errors are ignored.
	 */
	public void requestRepaint() {
		try {
			this.repaint();
			this.serviceRepaints();
		} catch (Throwable ignore) {
		}
	}
	
	/**
	 * Synchronized with the key handlers, so input is never handled mid-paint; the painter is
	 * re-bound to each Graphics, and paint errors are swallowed.
	 */
	protected synchronized void paint(Graphics g) {
		try {
			this.painter.attach(g);
			this.framework.dispatchPaint(this.painter);
		} catch (Throwable ex) {
		}
	}

	protected synchronized void keyPressed(int keyCode) {
		Framework.inputHandler.pressKey(keyCode);
	}
	
	protected synchronized void keyReleased(int keyCode) {
		Framework.inputHandler.releaseKey(keyCode);
	}

	protected final synchronized void keyRepeated(int keyCode) {
	}

	public synchronized void refresh() {	
	}

	protected synchronized void sizeChanged(int w, int h) {
		this.width = w;
		this.height = h;
	}

	/**
	 * The size is compared with the cached one; then bit 1 requests a resume and bit 2 restarts
	 * the app.
	 */
	protected void showNotify() {
		int w = getWidth();
		int h = getHeight();
		if (width != w || height != h) {
			sizeChanged(w, h);
		}
		if ((Framework.notifyFlags & 1) != 0) {
			framework.resumeRequest();
		}
		if ((Framework.notifyFlags & 2) != 0) {
			try {
				framework.startApp();
			} catch (MIDletStateChangeException e) {
			}
		}
	}

	protected final void hideNotify() {
		
		// Bit 8 suspends before bit 4 reports the pause.
		if ((Framework.notifyFlags & 8) != 0) {
			framework.suspend(false);
		}
		
		if ((Framework.notifyFlags & 4) != 0) {
			framework.notifyPaused();
		}	
	}
	
	public int getWidthValue() {
		return width;
	}

	public int getHeightValue() {
		return height;
	}
}
