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
  if (!Globals.soundOn) {
   gameCanvas.display.setCurrent(gameCanvas);
   (new Thread(gameCanvas)).start();
  } else {
   gameCanvas.showNotify();
  } 
 }

 public void pauseApp() {
  if (!Globals.soundOn)
   gameCanvas.hideNotify(); 
 }

 public void destroyApp(boolean unconditional) {
  gameCanvas.display.setCurrent(null);
  Navigator.save(Globals.tickCounter);
  notifyDestroyed();
 }
}
