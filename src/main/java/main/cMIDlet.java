package main;

import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
 static cMIDlet instance;

 static GameCanvas gameCanvas;

 public static GameScreen gameScreen;

 public cMIDlet() {
  instance = this;
  gameCanvas = new GameCanvas();
  gameScreen = new GameScreen();
 }

 public void startApp() {
  if (!Globals.suspended) {
   gameCanvas.display.setCurrent(gameCanvas);
   (new Thread(gameCanvas)).start();
  } else {
   gameCanvas.showNotify();
  } 
 }

 public void pauseApp() {
  if (!Globals.suspended)
   gameCanvas.hideNotify(); 
 }

 public void destroyApp(boolean unconditional) {
  gameCanvas.display.setCurrent(null);
  UpgradeScreen.saveState();
  notifyDestroyed();
 }
}
