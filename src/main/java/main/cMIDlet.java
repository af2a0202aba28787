/*
 * Application entry point that builds the canvas and screen, restores saved upgrade state, and
 * starts the game loop thread after the platform sign-in handler, or directly when that handler is
 * disabled.
 */
package main;

import javax.microedition.midlet.MIDlet;

import com.tencent.mbox.AppFlags;
import com.tencent.mbox.cp.AppHandler;
import com.tencent.mbox.cp.CpHandler;

public class cMIDlet extends MIDlet implements AppHandler {
 static cMIDlet instance;

 static GameCanvas gameCanvas;

 public static GameScreen gameScreen;

 public cMIDlet() {
  instance = this;
  gameCanvas = new GameCanvas();
  gameScreen = new GameScreen();
  UpgradeScreen.loadState();
 }

 public void startApp() {
  if (!Globals.suspended) {
   // the QQ platform's CP sign-in comes first; it calls startGame() when done
   new CpHandler(this, this, gameCanvas.display, 0, 0, 240, 320, 0, 0, 0, "");
   // With the sign-in disabled, nothing else would start the game, so it is started here.
   if (AppFlags.cpDisabled)
    startGame();
  } else {
   // A resumed, suspended app only notifies the canvas instead of restarting sign-in.
   gameCanvas.showNotify();
  } 
 }

 public void pauseApp() {
  if (!Globals.suspended)
   gameCanvas.hideNotify(); 
 }

 public void destroyApp(boolean unconditional) {
  gameCanvas.display.setCurrent(null);
  // Upgrade state is saved before the app reports itself destroyed.
  UpgradeScreen.saveState();
  notifyDestroyed();
 }

 public void startGame() {
  gameCanvas.display.setCurrent(gameCanvas);
  (new Thread(gameCanvas)).start();
 }
}
