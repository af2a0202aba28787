/*
 * Full-screen canvas that hands painting and the game loop to the shared GameScreen and turns key
 * events into the bit masks in Globals. keyPressed sets the held key and, with repeat enabled,
 * saves a previously held key so keyReleased can restore it; releases of keys outside keyMask are
 * recorded in keyPressedBits instead.
 */
package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	
	
	Display display;
	
	private int dragStartX;
	private int dragStartY;
	private int dragEndX;
	private int dragEndY;
	
	
	public GameCanvas() {
		setFullScreenMode(true);
		display = Display.getDisplay(cMIDlet.instance);
		Globals.screenWidth = getWidth();
		Globals.screenHeight = getHeight();
		// centre the 240x320 play area on the screen
		Globals.viewOffsetX = Globals.screenWidth - 240 >> 1;
		Globals.viewOffsetY = Globals.screenHeight - 320 >> 1;
		
	}
	
	protected final void paint(Graphics g) {
		
		cMIDlet.gameScreen.render(g);
		
	}

	
	public final void run() {
		cMIDlet.gameScreen.runLoop();
		
	}
	
	
	public final void keyPressed(int keyCode) {
		
		
		// Presses are ignored while paused, but releases still run.
		if (Globals.pauseCount > 0) {
			return;
		}

		int k = GameScreen.mapKeyCode(keyCode);
		
		// Example: holding a key within 0x3D54 and pressing another saves the first as pendingKey;
		// releasing the second, if it is in keyMask, restores the first as keyState.
		if (Globals.keyRepeatEnabled && 
				Globals.keyState != 0x0000 && 
				Globals.keyState != k &&
				Globals.pendingKey == 0x0000 && 
				(Globals.keyState & 0x3D54) != 0x0000) {
			Globals.pendingKey = Globals.keyState;
		}
		Globals.keyState = k;
	}
	
    public final void keyReleased(int keyCode) {
    	
        int k = GameScreen.mapKeyCode(keyCode);

    	// Keys in keyMask act as held keys; others register only on release.
    	if ((Globals.keyMask & k) != 0x0000) {
    		Globals.keyState &= ~k;
    		if (Globals.keyRepeatEnabled && Globals.pendingKey != 0x0000) {
    			Globals.keyState = Globals.pendingKey;
    			Globals.pendingKey = 0;
    		}
    		return;
    	}

    	if (Globals.keyRepeatEnabled && Globals.pendingKey == k) {
    		Globals.pendingKey = 0;
    		return;
    	}

    	Globals.keyPressedBits |= k;
    }
	
	protected final void pointerPressed(int x, int y) {
		
		if (Globals.pauseCount > 0)
			return;
		
		
	}
	
	protected final void pointerReleased(int x, int y) {

		if (x > 0 && y > 0 && x < 0 && y < 0) {
			
			dragEndX = dragEndY = dragStartX = dragStartY = 0;
			keyReleased(0);
			return;
		}
	}

	protected final void hideNotify() {
		GameScreen.prepareFrame();
		
	}

	
	protected final void showNotify() {
		GameScreen.resumeTick();
		
	}

	

	
	
	
}
