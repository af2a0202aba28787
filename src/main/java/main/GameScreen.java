/*
 * Runs the game from one screen object. runLoop ticks at a fixed pace and asks the canvas to
 * repaint. render then reads this frame's keys and dispatches on Globals.state to draw and update
 * the current mode: logo, startup loading, intro films, title carousel, level loading, the world,
 * the in-game menus and the save slots. Modes hand over control only by writing Globals.state and
 * their own step counters, so each frame does one small slice of work. The static key helpers turn
 * the bitmask built from mapKeyCode into per-action checks that every menu shares, and the
 * load/unload helpers fill and empty actorImages slots by image id.
 */
package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import unnamed.BitmapFont;
import unnamed.Painter;
import unnamed.RandomUtil;
import unnamed.ResourceLoader;
import unnamed.SmsSender;
import unnamed.SoundPlayer;
import unnamed.TextLayout;
import unnamed.TileMap;

public final class GameScreen extends Globals {

  /**
   * Overlay controller. While isBusy reports true, render draws it instead of the current state,
   * and its isIdle result decides whether prepareFrame also sets the paused screen.
   */
  static UpgradeScreen navigator;
  Image nameBackground;
  Image skillsImage;
  Image magicImage;
  Image ppIcon;
  Image filmIcon;
  static SoundPlayer uiAnim;
  static SoundPlayer menuAnim;
  static SoundPlayer miscAnim;
  static Image[] actorImages;
  static Image moneyNumbers;
  static Image speedKeyImage;
  static Image labelImage;
  static Image[] hitNumbers = new Image[5];
  static Image[] numberImages = new Image[1];
  static Image[] lineImages = new Image[2];
  static Image pointImage;
  private static Image splashImage;
  static Image dialogImage;
  static Image listIcon;
  static Image npcIcon;
  static Image bossBloodImage;
  static Screen menu;
  static WorldView worldView;
  static ScriptRunner scriptRunner;
  static SoundPlayer dialogAnim;
  /**
   * Whitelist of key bits used by isBlocked. When positive, only presses that overlap it pass.
   * tryFlag then moves it to 1048576, a bit that mapKeyCode never returns, so after one accepted
   * press every further key is refused until setBlockMask is called again.
   */
  static int blockMask = 0;
  /**
   * Step of the title carousel (0 idle, 1 scrolling to the previous item, 2 to the next) and,
   * reused, of the save-slot dialog. The logo state and openSaveSlots set it back to 0 before
   * handing over.
   */
  private static int menuStep;
  /**
   * Frames per second, measured by runLoop after each paced frame and printed by render only when
   * GameData.debug is set.
   */
  private long fps;
  /**
   * Ascending, duplicate-free ids of the actor images that the current scene's sprites reference.
   * buildActorIds rebuilds it and preloadActors consumes it in slices.
   */
  private static int[] actorIdList;
  // -1: image is dropped when a scene is unloaded; 0: image is preloaded at startup and kept
  private static int[] actorLoaded = new int[]{
    -1, -1, 0, 0, -1, 0, -1, 0, -1, 0,
    -1, 0, -1, -1, 0, -1, 0, 0, -1, 0,
    -1, -1, 0, -1, -1, -1, -1, -1, -1, 0,
    -1, -1, 0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, -1, -1, -1, -1,
    -1, -1, 0, 0, -1, -1, 0, 0, -1, -1,
    -1, -1, -1, 0, -1, 0, 0, -1, -1, 0,
    -1, -1, 0, -1, -1, -1, 0, 0, 0, 0,
    0, 0, -1, -1, -1, -1, -1, -1, -1, 0,
    -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
    -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
  /**
   * Phase of runLoadingScreen: 0 starts the fade out, 1 waits for it, 2 steps the load, 3 settles
   * the camera and starts the fade in, 4 waits for the fade in and enters the world.
   */
  private int loadStep;
  /**
   * Index of the loading tip. It is advanced and wrapped to StringTable.tips.length on each level
   * load, so consecutive loads show different tips.
   */
  private int tipIndex = 0;
  /**
   * Makes the /gate.bin override apply only to the first level load of the run. Later loads keep
   * the gate that GameData.defaultGate returns.
   */
  private boolean gateLoaded = false;
  private Image loadingImage;
  /**
   * Panel shown by state 14. drawSubMenuView and updateSubMenu switch on the same values, so a new
   * mode needs a case in both, or it draws nothing or ignores input.
   */
  int subMode;
  int subStep;
  static boolean pendingReload;
  private String filmText;
  private static int filmId = 0;
  /**
   * Step within the running film. Each film case in render advances it and resetFilm sets it back
   * to 0.
   */
  static int filmPhase;
  /**
   * Frame counter inside a film phase. It drives fades (16 frames) and animation frame steps, and
   * is cleared whenever a phase finishes.
   */
  private static int filmCounter = 0;
  /**
   * Pixel offset that slides a film animation during a phase, raised by 2 per frame up to a cap
   * that depends on the phase.
   */
  private static int filmOffset = 0;
  /**
   * Highlighted save slot, 0 to 2, wrapping at both ends in updateSaveSlots.
   */
  static int saveSlot;
  /**
   * Chosen by the caller of openSaveSlots. It selects which choice list opens for a used slot (3
   * or 2) and which confirmation appears for an empty slot (step 6 or 7).
   */
  private boolean fromMenu = false;
  /**
   * When set, state 9 shows the exit prompt instead of the system menu. runLoadingScreen clears it
   * at the start of every level load.
   */
  static boolean exitPrompt;
  /**
   * Set by the last system-menu entry. It swaps the system menu for a return-to-title confirmation
   * until it is answered.
   */
  private boolean confirmPending = false;
  /**
   * Progress percentage shared by runStartupLoading (steps of 5) and runLoadingScreen (steps of
   * 4). Both use the value to pick that frame's work and set it back to 0 when they finish, so the
   * two loaders must not run interleaved.
   */
  private int loadProgress;
  /**
   * Set when a level load starts and cleared by returnToTitle. State 11 uses it to go back to the
   * system menu (state 9) inside a game, or to the title (state 5) otherwise.
   */
  private boolean startFlag;
  /**
   * Option page shown by state 11: 2 is the sound toggle, 3 the help pages, 4 the about pages.
   */
  private byte menuSub;
  private int splashCounter = -5;
  private Image logoSmall;
  private Image logoLarge;
  private byte[][] tableBytes;
  /**
   * Animation clock for the title and save-slot backgrounds, kept in 0..15.
   */
  private int frameCounter;

  public GameScreen() {
    // Each row lists, for a 0-based item index i, a neighbour index on the nine-item carousel
    // strip. Row 0 gives (i+1)%9, row 1 gives (i+8)%9, row 2 gives (i+7)%9 and row 3 gives
    // (i+2)%9. For example, with titleItem 1 (index 0), row 1 gives 8 for the item above and row 0
    // gives 1 for the item below.
    tableBytes = new byte[][]{
      {1, 2, 3, 4, 5, 6, 7, 8, 0},
      {8, 0, 1, 2, 3, 4, 5, 6, 7},
      {7, 8, 0, 1, 2, 3, 4, 5, 6},
      {2, 3, 4, 5, 6, 7, 8, 0, 1}
    };
    frameCounter = 0;
    navigator = new UpgradeScreen();
    uiAnim = new SoundPlayer();
    menuAnim = new SoundPlayer();
    dialogAnim = new SoundPlayer();
    miscAnim = new SoundPlayer();
    worldView = new WorldView();
    scriptRunner = new ScriptRunner();
    // menu must exist before the four players are created below, because each takes its sound name
    // from menu.soundNames.
    menu = new Screen(this);
    // The font is loaded here, before the first frame, because render and every text helper
    // measure with BitmapFont.
    BitmapFont.loadFontFile("/data/font.bin");
    uiAnim.createPlayer(menu.soundNames[0], true, 1);
    menuAnim.createPlayer(menu.soundNames[5], false, 2);
    dialogAnim.createPlayer(menu.soundNames[6], false, 2);
    miscAnim.createPlayer(menu.soundNames[10], false, 2);
    logoSmall = ResourceLoader.loadImage("/logo_s.png");
    logoLarge = ResourceLoader.loadImage("/logo_c.png");
    loadingImage = ResourceLoader.loadImage("/UI/loading.png");
    // State 1 is the logo sequence, so the first frames render the logos loaded just above.
    Globals.state = 1;
  }

  /**
   * Freezes the game. It clears all key bits so nothing counts as held on return, stops music,
   * turns on the send report if an SMS is in flight, and sets suspended so runLoop stops ticking
   * and repainting. The paused screen is raised only when the navigator is idle and the game has
   * started (state above 0).
   */
  public static void prepareFrame() {
    resetTimers(0);
    Screen.stopMusic(-1);

    if (SmsSender.sending) {
      SmsSender.setSendReport(true);
    }

    if (navigator.isIdle() && Globals.state > 0) {
      Globals.paused = true;
    }

    Globals.suspended = true;
  }

  /**
   * Lets runLoop tick again. A paused screen set by prepareFrame stays up until mapKeyCode sees
   * the next key.
   */
  public static void resumeTick() {
    Globals.suspended = false;
  }

  /**
   * Sets the countdown that runLoop decrements once per frame, and clears every key mask. A key
   * still held therefore does not show up as a new press on the next frame.
   */
  public static void resetTimers(int pauseTicks) {
    Globals.pauseCount = pauseTicks;
    Globals.keyMask = 0;
    Globals.keysPressed = 0;
    Globals.keyState = 0;
    Globals.pendingKey = 0;
  }

  public static void setBlockMask(int mask) {
    blockMask = mask;
  }

  /**
   * Turns a raw key code into the action bits that keyState collects. While paused, the first key
   * only unpauses, replays the looping UI sound if sound is on, resumes music and returns 0, so
   * that key is not also handled as input.
   */
  public static int mapKeyCode(int keyCode) {
    if (Globals.paused) {
      Globals.paused = false;
      if (Globals.soundOn) {
        uiAnim.playSound(uiAnim.soundName, uiAnim.looping, 1);
      }
      menu.resumeMusic();
      return 0;
    } else {
      switch (keyCode) {
        // Codes 35 and 42 are the standard '#' and '*' key codes. They get bits 19 and 18 of their
        // own.
        case 35:
        case 106:
          return 524288;
        case 42:
        case 117:
          return 262144;
        // Direction and fire codes return two bits: their own bit plus the bit of a digit key. For
        // example, -1 or 1 gives 1028 = 1024 + 4, and 4 is what key 50 ('2') returns. A mask such
        // as 1028 therefore accepts either key.
        case -1:
        case 1:
          return 1028;
        case -2:
        case 6:
          return 2304;
        case -3:
        case 2:
          return 4112;
        case -4:
        case 5:
          return 8256;
        case -5:
        case 20:
          return 16416;
        // These two groups give the single bits 32768 and 65536. The menus pair them with the
        // first and second labels passed to drawHeaderFooter.
        case -6:
        case -21:
        case 21:
          return 32768;
        case -7:
        case -22:
        case 22:
          return 65536;
        // Codes 48 to 57 are the digit keys '0' to '9' and map to bits 1, 2, 4 ... 512 in order.
        case 48:
        case 109:
          return 1;
        case 49:
        case 114:
          return 2;
        case 50:
        case 116:
          return 4;
        case 51:
        case 121:
          return 8;
        case 52:
        case 102:
          return 16;
        case 53:
        case 103:
          return 32;
        case 54:
        case 104:
          return 64;
        case 55:
        case 118:
          return 128;
        case 56:
        case 98:
          return 256;
        case 57:
        case 110:
          return 512;
        default:
          return 0;
      }
    }
  }

  /**
   * True when a whitelist is active and none of the given bits fall inside it. With blockMask 0
   * nothing is ever blocked.
   */
  private static boolean isBlocked(int keys) {
    return blockMask > 0 && (keys & blockMask) == 0;
  }

  /**
   * Reports whether any masked key is present. On a hit it narrows an active whitelist to the
   * unused bit 1048576, and plays click sound 5 only in the menu-like states listed below.
   */
  private static boolean tryFlag(int keys, int mask) {
    if ((keys & mask) != 0) {
      if (blockMask > 0) {
        blockMask = 1048576;
      }

      if (Globals.state == 5 || Globals.state == 8 || Globals.state == 9 || Globals.state == 11 || Globals.state == 14 || Globals.state == 17 || Globals.state == 18 || Globals.state == 20 || Globals.state == 21) {
        menu.playSound(5);
      }

      return true;
    } else {
      return false;
    }
  }

  /**
   * Checks new presses only, honours blockMask and may play the click sound. This is the usual
   * check for one-shot actions.
   */
  public static boolean pressed(int mask) {
    return isBlocked(mask) ? false : tryFlag(Globals.keysPressed, mask);
  }

  /**
   * Same test as pressed, but it ignores blockMask and never plays a sound or narrows the
   * whitelist.
   */
  public static boolean justPressed(int mask) {
    return (Globals.keysPressed & mask) != 0;
  }

  /**
   * The try* family refuses while a popup or a script is running, then checks either new presses
   * (newOnly) or held keys (keyMask) against one action mask. Here 16416 is fire or key '5'.
   * tryDown, tryUp, tryLeft and tryRight below do the same with 2304, 1028, 4112 and 8256.
   */
  static boolean tryConfirm(boolean newOnly) {
    if (!menu.popupActive && !Globals.scriptRunning) {
      int keys = newOnly ? Globals.keysPressed : Globals.keyMask;
      return isBlocked(keys) ? false : tryFlag(keys, 16416);
    } else {
      return false;
    }
  }

  static boolean tryDown(boolean newOnly) {
    if (!menu.popupActive && !Globals.scriptRunning) {
      int keys = newOnly ? Globals.keysPressed : Globals.keyMask;
      return isBlocked(keys) ? false : tryFlag(keys, 2304);
    } else {
      return false;
    }
  }

  static boolean tryUp(boolean newOnly) {
    if (!menu.popupActive && !Globals.scriptRunning) {
      int keys = newOnly ? Globals.keysPressed : Globals.keyMask;
      return isBlocked(keys) ? false : tryFlag(keys, 1028);
    } else {
      return false;
    }
  }

  static boolean tryLeft(boolean newOnly) {
    if (!menu.popupActive && !Globals.scriptRunning) {
      int keys = newOnly ? Globals.keysPressed : Globals.keyMask;
      return isBlocked(keys) ? false : tryFlag(keys, 4112);
    } else {
      return false;
    }
  }

  static boolean tryRight(boolean newOnly) {
    if (!menu.popupActive && !Globals.scriptRunning) {
      int keys = newOnly ? Globals.keysPressed : Globals.keyMask;
      return isBlocked(keys) ? false : tryFlag(keys, 8256);
    } else {
      return false;
    }
  }

  /**
   * The digit-key variants do not read newOnly. They always test only new presses, against the
   * single digit bit (here 2 for '1').
   */
  static boolean tryKey1(boolean newOnly) {
    if (!menu.popupActive && !Globals.scriptRunning) {
      int keys = Globals.keysPressed;
      return isBlocked(keys) ? false : tryFlag(keys, 2);
    } else {
      return false;
    }
  }

  static boolean tryKey3(boolean newOnly) {
    if (!menu.popupActive && !Globals.scriptRunning) {
      int keys = Globals.keysPressed;
      return isBlocked(keys) ? false : tryFlag(keys, 8);
    } else {
      return false;
    }
  }

  static boolean tryKey7(boolean newOnly) {
    if (!menu.popupActive && !Globals.scriptRunning) {
      int keys = Globals.keysPressed;
      return isBlocked(keys) ? false : tryFlag(keys, 128);
    } else {
      return false;
    }
  }

  static boolean tryKey9(boolean newOnly) {
    if (!menu.popupActive && !Globals.scriptRunning) {
      int keys = Globals.keysPressed;
      return isBlocked(keys) ? false : tryFlag(keys, 512);
    } else {
      return false;
    }
  }

  /**
   * A mask of -1 matches every bit, so any newly pressed mapped key passes.
   */
  static boolean tryAny(boolean newOnly) {
    if (!menu.popupActive && !Globals.scriptRunning) {
      int keys = Globals.keysPressed;
      return isBlocked(keys) ? false : tryFlag(keys, -1);
    } else {
      return false;
    }
  }

  /**
   * The has* family only tests bits. It does no popup, script or blockMask check and plays no
   * sound. hasDown and hasUp honour newOnly; the others always read new presses.
   */
  static boolean hasFireInput(boolean newOnly) {
    return (Globals.keysPressed & 16416) != 0;
  }

  static boolean hasDown(boolean newOnly) {
    int keys = newOnly ? Globals.keysPressed : Globals.keyMask;
    return (keys & 2304) != 0;
  }

  static boolean hasUp(boolean newOnly) {
    int keys = newOnly ? Globals.keysPressed : Globals.keyMask;
    return (keys & 1028) != 0;
  }

  static boolean hasLeft(boolean newOnly) {
    return (Globals.keysPressed & 4112) != 0;
  }

  static boolean hasRight(boolean newOnly) {
    return (Globals.keysPressed & 8256) != 0;
  }

  static boolean hasKey7(boolean newOnly) {
    return (Globals.keysPressed & 128) != 0;
  }

  static boolean hasKey9(boolean newOnly) {
    return (Globals.keysPressed & 512) != 0;
  }

  static boolean hasKey0(boolean newOnly) {
    return (Globals.keysPressed & 1) != 0;
  }

  /**
   * Main loop, run until some code sets Globals.state to 0 or below. Each pass ticks the navigator
   * and forces a synchronous repaint, which calls render, then waits out the rest of the frame.
   */
  public final void runLoop() {
    while (Globals.state > 0) {
      Thread.yield();
      Globals.frameTime = System.currentTimeMillis();

      // While suspended the loop keeps pacing but neither ticks, repaints nor counts pauseCount
      // down.
      if (!Globals.suspended) {
        if (Globals.pauseCount > 0) {
          --Globals.pauseCount;
        }

        navigator.tick();
        cMIDlet.gameCanvas.repaint();
        cMIDlet.gameCanvas.serviceRepaints();
      }

      // Spin with yields until at least 70 ms have passed since the frame began, which caps the
      // rate near 14 frames per second. A negative elapsed time (clock set back) also ends the
      // wait. For example, an 80 ms frame gives fps 1000/80 = 12.
      while (true) {
        Thread.yield();
        long elapsed = System.currentTimeMillis() - Globals.frameTime;
        if (elapsed >= 70L || elapsed < 0L) {
          this.fps = 1000L / (System.currentTimeMillis() - Globals.frameTime);
          break;
        }
      }
    }

    // Leaving the loop stops all music before the MIDlet is destroyed.
    Screen.stopMusic(-1);
    cMIDlet.instance.destroyApp(true);
  }

  /**
   * Draws one frame and runs that frame's game logic for the current state. Any exception is
   * printed and the frame is dropped, so one failing frame does not end the loop.
   */
  public final void render(Graphics graphics) {
    // keys that went down since the previous frame
    Globals.keysPressed = ~Globals.keyMask & Globals.keyState;
    // keyMask keeps this frame's state so the next frame can find fresh presses. For example,
    // keyState 32 on two frames in a row gives keysPressed 32, then 0.
    Globals.keyMask = Globals.keyState;
    // Globals.graphics is valid only during render. Each branch nulls it at the end of the frame,
    // so it must not be kept for later use.
    Globals.graphics = graphics;
    Painter.prepare(graphics);

    try {
      // Paused screen: a black fill, a white rule centred under one line of text, and a second
      // line above it. lineX is (240 - lineWidth) / 2, because >> binds looser than minus; a
      // 140-pixel line starts at x 50.
      if (Globals.paused) {
        Painter.fillScreen(Globals.graphics, 0);
        int lineWidth = BitmapFont.stringWidth(StringTable.texts[51]) + 40;
        int lineX = (240 - lineWidth >> 1);
        Globals.graphics.setColor(16777215);
        Globals.graphics.drawLine(lineX, 160, lineX + lineWidth, 160);
        TextLayout.drawOutlinedText(Globals.graphics, StringTable.texts[52], -1, 160 - BitmapFont.lineHeight - 2, 16777215, 12189714, 20);
        TextLayout.drawOutlinedText(Globals.graphics, StringTable.texts[51], -1, 162, 16777215, 12189714, 20);

        // When keyPressedBits is set, keyState is cleared after the frame. The next frame then
        // sees no keys, so that key counts for this frame only.
        if (Globals.keyPressedBits != 0) {
          Globals.keyState = 0;
        }

        Globals.keyPressedBits = 0;
        Globals.graphics = null;
      } else if (navigator.isBusy()) {
        navigator.draw();

        if (Globals.keyPressedBits != 0) {
          Globals.keyState = 0;
        }

        Globals.keyPressedBits = 0;
        Globals.graphics = null;
      } else {
        switch (Globals.state) {
          case 1:

            // Logo sequence. Timer values 1 to 19 show the small logo on a solid fill, and 20 to
            // 39 the large logo on white. At 40 both images are released for the collector, and
            // startup loading (state 6) begins with the carousel step reset.
            if (++Globals.timer < 20) {
              Painter.fillRect(Globals.graphics, 0, 0, 240, 320, 16748544);
              Painter.drawImage(Globals.graphics, logoSmall, 120, 160, 3);
            } else if (Globals.timer < 40) {
              Painter.fillRect(Globals.graphics, 0, 0, 240, 320, 16777215);
              Painter.drawImage(Globals.graphics, logoLarge, 120, 160, 3);
            } else {
              logoSmall = null;
              logoLarge = null;
              System.gc();
              Globals.timer = 0;
              menuStep = 0;
              Globals.state = 6;
            }
            break;
          case 2:
            runLoadingScreen();
            break;
          case 4:
            GameData.log("FilmID = " + filmId);

            switch (filmId) {
              // Film 1: actors rain down until the random roll ends the film and hands over to the
              // world (state 7).
              case 1: {
                Painter.fillScreen(Globals.graphics, 0);

                switch (filmPhase) {
                  case 0: {
                    // A new actor is spawned every 8th frame, at a horizontal offset that is a
                    // multiple of 48 shifted by -120.
                    menu.spawnCounter++;
                    if (menu.spawnCounter == 8) {
                      menu.spawnActor(1, RandomUtil.nextAbsInt(5) * 48 - 120, 0);
                      menu.spawnCounter = 0;
                    }
                    menu.updateActors();
                    menu.drawActors();

                    // On the end roll, the scene-only images of animation 54 are released and all
                    // actors are cleared before the world starts.
                    if (RandomUtil.rollPercent(50)) {
                      unloadSpriteActors(Globals.frames[54]);
                      menu.clearActors();
                      Globals.state = 7;
                      System.gc();
                    }
                    break;
                  }
                }
                break;
              }
              // Film 2, the intro told in a letterboxed window. Each phase draws animation 55,
              // then paints black bands that leave a 176 by 69 window at (32, 91), with the text
              // typed below it.
              case 2:
                Painter.fillScreen(Globals.graphics, 0);

                switch (filmPhase) {
                  case 0: {
                    menu.drawAnim(0, 0, 55, 0);
                    // Fade from black. The top byte of the colour is (255 - filmCounter*16),
                    // because the shift binds after the subtraction. It falls 255, 239, ... 15
                    // over 16 frames, and then the next phase starts.
                    Painter.fillTranslucentRect(Globals.graphics, 0, 91, 240, 69, 255 - (filmCounter << 4) << 24);
                    Painter.prepare(Globals.graphics);
                    Painter.fillRect(Globals.graphics, 0, 0, 240, 91, 0);
                    Painter.fillRect(Globals.graphics, 0, 160, 240, 160, 0);
                    Painter.fillRect(Globals.graphics, 208, 0, 32, 320, 0);
                    Painter.fillRect(Globals.graphics, 0, 0, 32, 320, 0);
                    Screen.typeText(this.filmText, -1, 164, 176, 208, 16777215, false);

                    if (++filmCounter >= 16) {
                      filmCounter = 0;
                      ++filmPhase;
                    }
                    break;
                  }
                  case 1: {
                    menu.drawAnim(0, 0, 55, 0);
                    Painter.prepare(Globals.graphics);
                    Painter.fillRect(Globals.graphics, 0, 0, 240, 91, 0);
                    Painter.fillRect(Globals.graphics, 0, 160, 240, 160, 0);
                    Painter.fillRect(Globals.graphics, 208, 0, 32, 320, 0);
                    Painter.fillRect(Globals.graphics, 0, 0, 32, 320, 0);
                    // typeText returns true once the whole text has been typed out, which ends
                    // this phase.
                    boolean textDone = Screen.typeText(this.filmText, -1, 164, 176, 208, 16777215, true);

                    if (textDone) {
                      this.filmText = null;
                      ++filmPhase;
                    }
                    break;
                  }
                  case 2: {
                    menu.drawAnim(0, 0, 55, filmCounter);
                    Painter.prepare(Globals.graphics);
                    Painter.fillRect(Globals.graphics, 0, 0, 240, 91, 0);
                    Painter.fillRect(Globals.graphics, 0, 160, 240, 160, 0);
                    Painter.fillRect(Globals.graphics, 208, 0, 32, 320, 0);
                    Painter.fillRect(Globals.graphics, 0, 0, 32, 320, 0);

                    // Steps the animation frame from 0 to 4, one step each time tickEvery(5)
                    // fires. Past 4 it moves on and loads the text for the next phase.
                    if (RandomUtil.tickEvery(5) && ++filmCounter > 4) {
                      filmCounter = 0;
                      ++filmPhase;
                      this.filmText = StringTable.getScript(50)[0];
                    }
                    break;
                  }
                  case 3: {
                    menu.drawAnim(0, filmOffset, 55, 4);
                    Painter.prepare(Globals.graphics);
                    Painter.fillRect(Globals.graphics, 0, 0, 240, 91, 0);
                    Painter.fillRect(Globals.graphics, 0, 160, 240, 160, 0);
                    Painter.fillRect(Globals.graphics, 208, 0, 32, 320, 0);
                    Painter.fillRect(Globals.graphics, 0, 0, 32, 320, 0);
                    boolean textDone = Screen.typeText(this.filmText, -1, 164, 176, 208, 16777215, true);

                    // Slides the animation down 2 pixels per frame until it reaches 80, which
                    // takes 40 frames. The text may finish before or after the slide ends.
                    if (filmOffset < 80) {
                      filmOffset += 2;
                    }

                    if (textDone) {
                      filmOffset = 0;
                      this.filmText = null;
                      ++filmPhase;
                      this.filmText = StringTable.getScript(51)[0];
                    }
                    break;
                  }
                  case 4: {
                    menu.drawAnim(0, 0, 55, 5);
                    // Fade to black, the reverse of phase 0. The top byte rises 0, 16, ... 240
                    // over 16 frames.
                    Painter.fillTranslucentRect(Globals.graphics, 0, 91, 240, 69, 0 + (filmCounter << 4) << 24);
                    Painter.prepare(Globals.graphics);
                    Painter.fillRect(Globals.graphics, 0, 0, 240, 91, 0);
                    Painter.fillRect(Globals.graphics, 0, 160, 240, 160, 0);
                    Painter.fillRect(Globals.graphics, 208, 0, 32, 320, 0);
                    Painter.fillRect(Globals.graphics, 0, 0, 32, 320, 0);
                    Screen.typeText(this.filmText, -1, 164, 176, 208, 16777215, false);

                    if (++filmCounter >= 16) {
                      filmCounter = 0;
                      ++filmPhase;
                    }
                    break;
                  }
                  case 5: {
                    boolean textDone = Screen.typeText(this.filmText, -1, 164, 176, 208, 16777215, true);

                    // End of the intro: film fields are cleared, the scene-only images of
                    // animation 55 are released, game data is reset to a new game, and the level
                    // loader (state 2) starts.
                    if (textDone) {
                      filmOffset = 0;
                      this.filmText = null;
                      ++filmPhase;
                      resetFilm();
                      unloadSpriteActors(Globals.frames[55]);
                      resetGameState();
                      Globals.state = 2;
                      System.gc();
                    }
                    break;
                  }
                  case 6: {
                    menu.drawAnim(0, 0, 55, 6);
                    Painter.fillTranslucentRect(Globals.graphics, 0, 91, 240, 69, 255 - (filmCounter << 4) << 24);
                    Painter.prepare(Globals.graphics);
                    Painter.fillRect(Globals.graphics, 0, 0, 240, 91, 0);
                    Painter.fillRect(Globals.graphics, 0, 160, 240, 160, 0);
                    Painter.fillRect(Globals.graphics, 208, 0, 32, 320, 0);
                    Painter.fillRect(Globals.graphics, 0, 0, 32, 320, 0);

                    if (++filmCounter >= 16) {
                      filmCounter = 0;
                      ++filmPhase;
                    }
                    break;
                  }
                  case 7: {
                    menu.drawAnim(0, 0, 55, 6);
                    Painter.fillTranslucentRect(Globals.graphics, 0, 91, 240, 69, 0 + (filmCounter << 4) << 24);
                    Painter.prepare(Globals.graphics);
                    Painter.fillRect(Globals.graphics, 0, 0, 240, 91, 0);
                    Painter.fillRect(Globals.graphics, 0, 160, 240, 160, 0);
                    Painter.fillRect(Globals.graphics, 208, 0, 32, 320, 0);
                    Painter.fillRect(Globals.graphics, 0, 0, 32, 320, 0);

                    if (++filmCounter >= 16) {
                      filmCounter = 0;
                      ++filmPhase;
                    }
                    break;
                  }
                  case 8: {
                    menu.drawAnim(0, 0, 55, 7);
                    Painter.fillTranslucentRect(Globals.graphics, 0, 91, 240, 69, 255 - (filmCounter << 4) << 24);
                    Painter.prepare(Globals.graphics);
                    Painter.fillRect(Globals.graphics, 0, 0, 240, 91, 0);
                    Painter.fillRect(Globals.graphics, 0, 160, 240, 160, 0);
                    Painter.fillRect(Globals.graphics, 208, 0, 32, 320, 0);
                    Painter.fillRect(Globals.graphics, 0, 0, 32, 320, 0);

                    if (++filmCounter >= 16) {
                      filmCounter = 0;
                      ++filmPhase;
                      this.filmText = StringTable.getScript(52)[0];
                    }
                    break;
                  }
                  case 9: {
                    menu.drawAnim(0, 0, 55, 7);
                    Painter.prepare(Globals.graphics);
                    Painter.fillRect(Globals.graphics, 0, 0, 240, 91, 0);
                    Painter.fillRect(Globals.graphics, 0, 160, 240, 160, 0);
                    Painter.fillRect(Globals.graphics, 208, 0, 32, 320, 0);
                    Painter.fillRect(Globals.graphics, 0, 0, 32, 320, 0);
                    boolean textDone = Screen.typeText(this.filmText, -1, 164, 176, 208, 16777215, true);

                    if (textDone) {
                      filmOffset = 0;
                      this.filmText = null;
                      ++filmPhase;
                      this.filmText = StringTable.getScript(53)[0];
                    }
                    break;
                  }
                  case 10: {
                    menu.drawAnim(0, -filmOffset, 55, 7);
                    Painter.prepare(Globals.graphics);
                    Painter.fillRect(Globals.graphics, 0, 0, 240, 91, 0);
                    Painter.fillRect(Globals.graphics, 0, 160, 240, 160, 0);
                    Painter.fillRect(Globals.graphics, 208, 0, 32, 320, 0);
                    Painter.fillRect(Globals.graphics, 0, 0, 32, 320, 0);
                    boolean textDone = Screen.typeText(this.filmText, -1, 164, 176, 208, 16777215, true);

                    if (filmOffset < 96) {
                      filmOffset += 2;
                    }

                    if (textDone) {
                      filmOffset = 0;
                      this.filmText = null;
                      ++filmPhase;
                    }
                    break;
                  }
                  case 11: {
                    menu.drawAnim(0, 0, 55, 8 + filmCounter);
                    Painter.prepare(Globals.graphics);
                    Painter.fillRect(Globals.graphics, 0, 0, 240, 91, 0);
                    Painter.fillRect(Globals.graphics, 0, 160, 240, 160, 0);
                    Painter.fillRect(Globals.graphics, 208, 0, 32, 320, 0);
                    Painter.fillRect(Globals.graphics, 0, 0, 32, 320, 0);

                    if (RandomUtil.tickEvery(2) && ++filmCounter > 6) {
                      filmCounter = 0;
                      ++filmPhase;
                    }
                    break;
                  }
                  case 12: {
                    if (filmCounter % 2 == 0) {
                      Painter.fillScreen(Globals.graphics, 16777215);
                    } else {
                      Painter.fillScreen(Globals.graphics, 16711680);
                    }

                    if (++filmCounter > 4) {
                      ++filmPhase;
                    }
                    break;
                  }
                  case 13: {
                    resetFilm();
                    unloadSpriteActors(Globals.frames[55]);
                    resetGameState();
                    Globals.state = 2;
                  }
                }
                break;
              // Film 3: a single phase that slides animation 59 down by up to 20 pixels while its
              // text types. It then releases that animation's scene-only images and returns to the
              // world without resetting game data.
              case 3:
                Painter.fillScreen(Globals.graphics, 0);

                switch (filmPhase) {
                  case 0: {
                    menu.drawAnim(0, filmOffset, 59, 0);
                    Painter.prepare(Globals.graphics);
                    Painter.fillRect(Globals.graphics, 0, 0, 240, 91, 0);
                    Painter.fillRect(Globals.graphics, 0, 160, 240, 160, 0);
                    Painter.fillRect(Globals.graphics, 208, 0, 32, 320, 0);
                    Painter.fillRect(Globals.graphics, 0, 0, 32, 320, 0);
                    boolean textDone = Screen.typeText(this.filmText, -1, 164, 176, 208, 16777215, true);

                    if (filmOffset < 20) {
                      filmOffset += 2;
                    }

                    if (textDone) {
                      resetFilm();
                      unloadSpriteActors(Globals.frames[59]);
                      Globals.state = 7;
                      System.gc();
                    }
                    break;
                  }
                }
            }
            break;
          //菜单
          case 5:
            // Title screen. World sprites placed by returnToTitle form the background, with a
            // translucent band behind the carousel.
            WorldView.paintSprites();
            worldView.paintActors();
            Painter.fillTranslucentRect(Globals.graphics, 0, 270, 240, 21, 2130706432);
            // frameCounter / 2 % 2 switches between animation frames 8 and 9 every two frames. The
            // counter wraps at 16.
            menu.drawAnim(0, 0, 53, 8 + frameCounter / 2 % 2);
            ++frameCounter;
            frameCounter %= 16;
            int itemCount = StringTable.mainMenuItems.length;
            switch (menuStep) {
              case 0: {
                // Idle carousel: the previous item at y 252, the current one at 272 and the next
                // at 292. Each is cut from splashImage by its index in the strip (15 pixels per
                // row in the side column, 18 in the main column). With titleItem 1, the rows above
                // and below use indices 8 and 1.
                Painter.drawRegion(Globals.graphics, splashImage, 83, 252, 74, 15, 107, tableBytes[1][Globals.titleItem - 1] * 15);
                Painter.drawRegion(Globals.graphics, splashImage, 66, 272, 107, 18, 0, (Globals.titleItem - 1) * 18);
                Painter.drawRegion(Globals.graphics, splashImage, 83, 292, 74, 15, 107, tableBytes[0][Globals.titleItem - 1] * 15);

                // 49184 is 32768 + 16384 + 32, so the first soft key or either fire key selects
                // the current item.
                if (pressed(49184)) {
                  switch (Globals.titleItem) {
                    case 1:
                      enterFilm(2);
                      break;
                    case 2:
                      openSaveSlots(true);
                      break;
                    case 3:
                      navigator.openRanking();
                      break;
                    case 4:
                      navigator.openScorePanel();
                      break;
                    case 5:
                      UpgradeScreen.openUrl(-1);
                      break;
                    case 6:
                    case 7:
                    case 8:
                      Globals.timer = 0;
                      // Items 6, 7 and 8 all open state 11, with menuSub = titleItem - 4, which
                      // gives 2 (sound), 3 (help) and 4 (about).
                      menuSub = (byte) (Globals.titleItem - 4);
                      Globals.state = 11;
                      break;
                    case 9:
                      navigator.loadUpdateScreen();
                      break;
                  }

                  // Every selection leaves the carousel idle, with its timer reset, for when the
                  // player comes back to the title.
                  Globals.timer = 0;
                  menuStep = 0;
                }
                break;
              }
              case 1: {
                // Scroll toward the previous item. The three rows move down 4 pixels per frame,
                // and clipping hides the bottom row and reveals, from the top, the item two places
                // back (row 2 of tableBytes). After 5 frames (timer 0, 4, 8, 12, 16) the step
                // ends.
                Painter.drawRegion(Globals.graphics, splashImage, 83, 252 + Globals.timer, 74, 15, 107, tableBytes[1][Globals.titleItem - 1] * 15);
                Painter.drawRegion(Globals.graphics, splashImage, 83, 272 + Globals.timer, 74, 15, 107, (Globals.titleItem - 1) * 15);
                Painter.setClip(Globals.graphics, 83, 292 + Globals.timer, 74, 15 - Globals.timer);
                Painter.drawImage(Globals.graphics, splashImage, -24, 292 + Globals.timer - tableBytes[0][Globals.titleItem - 1] * 15);
                Painter.setClip(Globals.graphics, 83, 252, 74, Globals.timer - 4 < 0 ? 0 : Globals.timer - 4);
                Painter.drawImage(Globals.graphics, splashImage, -24, 232 + Globals.timer - tableBytes[2][Globals.titleItem - 1] * 15);
                Globals.timer += 4;

                if (Globals.timer >= 20) {
                  Globals.timer = 0;
                  menuStep = 0;
                  // Moves to the previous item, wrapping from 1 to itemCount.
                  --Globals.titleItem;

                  if (Globals.titleItem < 1) {
                    Globals.titleItem = itemCount;
                  }
                }
                break;
              }
              case 2: {
                // Mirror of step 1. The rows move up, and the item two places ahead (row 3 of
                // tableBytes) is revealed from the bottom. At the end titleItem grows, wrapping
                // past itemCount to 1.
                Painter.setClip(Globals.graphics, 83, 252, 74, 15 - Globals.timer);
                Painter.drawImage(Globals.graphics, splashImage, -24, 252 - Globals.timer - tableBytes[1][Globals.titleItem - 1] * 15);
                Painter.drawRegion(Globals.graphics, splashImage, 83, 272 - Globals.timer, 74, 15, 107, (Globals.titleItem - 1) * 15);
                Painter.drawRegion(Globals.graphics, splashImage, 83, 292 - Globals.timer, 74, 15, 107, tableBytes[0][Globals.titleItem - 1] * 15);
                Painter.setClip(Globals.graphics, 83, 312 - Globals.timer, 74, Globals.timer > 15 ? 15 : Globals.timer);
                Painter.drawImage(Globals.graphics, splashImage, -24, 312 - Globals.timer - tableBytes[3][Globals.titleItem - 1] * 15);
                Globals.timer += 4;

                if (Globals.timer >= 20) {
                  Globals.timer = 0;
                  menuStep = 0;
                  ++Globals.titleItem;

                  if (Globals.titleItem > itemCount) {
                    Globals.titleItem = 1;
                  }
                }
              }
            }

            // Checked every frame, even mid-scroll. 5140 is left or up and 10560 is right or down.
            // A press during a scroll changes the direction without resetting the timer.
            if (pressed(5140)) {
              menuStep = 1;
            } else if (pressed(10560)) {
              menuStep = 2;
            }
            break;
          case 6:
            runStartupLoading();
            break;
          case 7:
            // Game logic runs first. It can raise backToTitle, or open one of the overlays tested
            // below.
            GameData.tick();

            // Leaving for the title: scene resources are dropped, the splash strip is reloaded,
            // dialog 0 is loaded and returnState is set to the title state. The world is not
            // updated in this frame.
            if (Globals.backToTitle) {
              unloadAll(true);
              splashImage = ResourceLoader.loadImage("/UI/splash.png");
              menu.playSound(1);
              ScriptRunner.loadDialog(0);
              Globals.returnState = 5;
            } else if (menu.popupActive) {
              menu.updatePopup();
            } else if (menu.dialogActive) {
              worldView.paintFrame();
              menu.updateDialog();
            } else if (menu.choiceActive) {
              worldView.paintFrame();
              menu.updateChoice();
            } else if (menu.noticeActive) {
              worldView.paintFrame();
              menu.updateNotice();
            } else if (menu.pickupActive) {
              worldView.paintFrame();
              String description = GameData.describeItem(menu.pickupItem, 1, true, false, true);
              // The box height grows with the wrapped description. For example, lineHeight 12 and
              // 3 wrapped lines give 32 + 13 * 4 = 84.
              int boxHeight = 32 + (BitmapFont.lineHeight + 1) * (TextLayout.wrapText(description, 240 - BitmapFont.charWidth).length + 1);
              Painter.fillTranslucentRect(Globals.graphics, 0, 0, 240, 320, 2130706432);
              Painter.drawNinePatch(Globals.graphics, actorImages[36], 240 - menu.popupWidth >> 1, 160, menu.popupWidth, menu.popupHeight, 16, 16);

              if (menu.popupWidth >= 176) {
                menu.popupWidth = 176;
                menu.popupHeight = boxHeight;
                int textWidth = 168 - BitmapFont.charWidth;
                int textX = 240 - textWidth >> 1;
                // The text colour changes when the bag has no room for the item.
                int textColor = GameData.hasRoom(0, menu.pickupItem) ? 0 : 10027008;
                TextLayout.drawLines(Globals.graphics, description, textColor, textX, 165 + (20 - BitmapFont.lineHeight >> 1), textWidth, true);
                TextLayout.drawOutlinedText(Globals.graphics, StringTable.texts[158], -1, boxHeight + 160 - ((BitmapFont.lineHeight << 1) + 4), 15597476, 6362880, 20);
                TextLayout.drawOutlinedText(Globals.graphics, StringTable.texts[90], textX, boxHeight + 160 - (BitmapFont.lineHeight + 4), 15597476, 6362880, 20);
                TextLayout.drawOutlinedText(Globals.graphics, StringTable.texts[87], textX + textWidth, boxHeight + 160 - (BitmapFont.lineHeight + 4), 15597476, 6362880, 24);
                WorldView.paintSprites();

                // Confirm adds the item and the second soft key drops it. Either answer closes the
                // box and clears all keys, so the same press is not read again by the world.
                if (justPressed(49184)) {
                  GameData.addItem(0, menu.pickupItem, true);
                  menu.popupWidth = 0;
                  menu.popupHeight = 0;
                  TextLayout.resetLines();
                  menu.pickupActive = false;
                  resetTimers(0);
                } else if (pressed(65536)) {
                  GameData.dropItem(menu.pickupItem, 1);
                  menu.popupWidth = 0;
                  menu.popupHeight = 0;
                  TextLayout.resetLines();
                  menu.pickupActive = false;
                  resetTimers(0);
                }
              } else {
                // Grows by 44 pixels a frame, so the width passes 0, 44, 88, 132 and 176. The
                // frame that reaches 176 shows the contents, and the height is then set exactly to
                // boxHeight.
                menu.popupWidth += 44;
                menu.popupHeight += boxHeight / 4;
              }
            } else if (menu.hasOverlay()) {
              worldView.handleInput();
              worldView.paintSortedSprites();
            } else {
              // Normal world frame: the script runs, then player input, then painting.
              scriptRunner.runScript();
              worldView.handleInput();
              worldView.paintFrame();

              // afterWorldUpdate runs only if this frame moved away from state 7. Otherwise a
              // script queued through setPending is loaded by its decimal index and the flag is
              // cleared.
              if (Globals.state != 7) {
                GameData.afterWorldUpdate();
              } else if (scriptRunner.hasPending) {
                ScriptRunner.loadScript(String.valueOf(scriptRunner.pendingIndex));
                scriptRunner.hasPending = false;
              }
            }
            break;
          case 8:
            // Sound question shown once after startup loading. Either answer goes to state 4,
            // where filmId (set to 1 by enterFilm during startup loading) plays film 1. Only the
            // first soft key turns sound on and plays sound 3.
            Painter.fillScreen(Globals.graphics, 0);
            TextLayout.drawOutlinedText(Globals.graphics, StringTable.texts[163], -1, 160 - BitmapFont.lineHeight - 4, 16711680, 0, 20);
            TextLayout.drawOutlinedText(Globals.graphics, StringTable.texts[64] + StringTable.symbols[6], -1, 164, 16770143, 0, 20);
            TextLayout.drawHeaderFooter(Globals.graphics, "是", "否");
            if ((Globals.keysPressed & 32768) != 0) {
              Globals.soundOn = true;
              Globals.state = 4;
              GameScreen.menu.playSound(3);
            } else if ((Globals.keysPressed & 65536) != 0) {
              Globals.soundOn = false;
              Globals.state = 4;
            }
            break;
          case 9:
            // In-game system menu over the still world. Three screens share this state: the exit
            // prompt, the return-to-title confirmation and the menu itself.
            TileMap.paint(Globals.cameraX, Globals.cameraY, Globals.graphics);
            worldView.paintFrame();
            if (!exitPrompt) {
              // Return-to-title confirmation drawn over a black screen. The first soft key
              // confirms; the second cancels and goes back to the menu.
              if (confirmPending) {
                Painter.fillScreen(Globals.graphics, 0);
                TextLayout.drawOutlinedText(Globals.graphics, StringTable.texts[66] + StringTable.symbols[6], -1, 320 - BitmapFont.lineHeight >> 1, 16711680, 16777215, 20);
                TextLayout.drawHeaderFooter(Globals.graphics, "是", "否");
                if (pressed(32768)) {
                  confirmPending = false;
                  returnToTitle();
                } else if (pressed(65536)) {
                  confirmPending = false;
                  Globals.timer = 0;
                }
              } else {
                updateSystemMenu();
                menu.updateHint(20);
              }
            } else {
              // Exit prompt. The second soft key opens the save slots so the game can be saved
              // first, and the first soft key returns to the title.
              TextLayout.drawOutlinedText(Globals.graphics, StringTable.texts[65], -1, 160, 0, 16777215, 20);
              TextLayout.drawHeaderFooter(Globals.graphics, "退出", "继续");
              if (pressed(65536)) {
                openSaveSlots(true);
              } else if (pressed(32768)) {
                returnToTitle();
              }
            }
            break;
          case 11:
            // Options, help and about. The second soft key leaves: to the system menu during a
            // game (startFlag), otherwise to the title. Music resumes either way.
            if (pressed(65536)) {
              if (!startFlag) {
                Globals.state = 5;
              } else {
                Globals.timer = 0;
                Globals.state = 9;
              }

              menu.resumeMusic();
            } else if (menuSub == 2) {
              // Sound toggle page. The label is rebuilt each frame from soundOn, and confirm flips
              // it and plays sound 1.
              Painter.fillScreen(Globals.graphics, 866139);
              Painter.fillRect(Globals.graphics, 0, 0, 240, 7, 2440273);
              Painter.fillRect(Globals.graphics, 0, 7, 240, 7, 70433);
              Painter.drawLine(Globals.graphics, 0, 14, 240, 14, 0);
              Painter.drawLine(Globals.graphics, 0, 15, 240, 15, 3568808);
              Painter.drawLine(Globals.graphics, 0, 296, 240, 296, 0);
              Painter.drawLine(Globals.graphics, 0, 297, 240, 297, 3568808);
              Painter.fillRect(Globals.graphics, 0, 298, 240, 11, 2440273);
              Painter.fillRect(Globals.graphics, 0, 309, 240, 11, 70433);
              String soundLabel = Globals.soundOn ? StringTable.texts[70] + StringTable.symbols[0] + "开" : StringTable.texts[70] + StringTable.symbols[0] + "关";
              TextLayout.drawOutlinedText(Globals.graphics, soundLabel, 240 - BitmapFont.stringWidth(soundLabel) >> 1, 160, 0, 16777215, 20);
              TextLayout.drawHeaderFooter(Globals.graphics, "更改", "返回");

              if (pressed(49184)) {
                Globals.soundOn = !Globals.soundOn;
                menu.playSound(1);
              }
            } else if (menuSub == 3) {
              // Help and about pages. They page with held up/down keys (newOnly false), so holding
              // a key keeps turning pages.
              menu.drawPages(Globals.graphics, StringTable.getHelpPages());
              TextLayout.drawHeaderFooter(Globals.graphics, null, "返回");

              if (tryDown(false)) {
                menu.nextPage();
              } else if (tryUp(false)) {
                menu.prevPage();
              }
            } else if (menuSub == 4) {
              menu.drawPages(Globals.graphics, StringTable.getAboutPages());
              TextLayout.drawHeaderFooter(Globals.graphics, null, "返回");

              if (tryDown(false)) {
                menu.nextPage();
              } else if (tryUp(false)) {
                menu.prevPage();
              }
            }
            break;
          // Sub-menu state. The world is drawn under the panel; while a dialog is open it takes
          // all input, and otherwise the script runs before the panel's own input.
          case 14:
            drawSubMenuView();

            if (menu.dialogActive) {
              menu.updateDialog();
            } else {
              scriptRunner.runScript();
              updateSubMenu();
            }
            break;
          case 16:
            menu.drawStoryText(Globals.graphics);
            break;
          // Second-level menu. subState encodes the depth: each step in multiplies it by 10 and
          // each step back divides it. For example, 2 is the inventory, 20 picks an item, 200
          // shows options, and 2000 or 20000 handle a count or a confirmation.
          case 17:
            TileMap.paint(Globals.cameraX, Globals.cameraY, Globals.graphics);
            worldView.paintSortedSprites();

            switch (Globals.subState) {
              case 0:
                // Root tabs: the tab frame, then one of three blinking highlight frames, changing
                // each time tickEvery(3) fires.
                Screen.drawAnimFrame(120, 160, 12, 102 + menu.tabIndex);
                Screen.drawAnimFrame(120, 160, 12, 108 + menu.tabIndex * 3 + menu.blinkFrame);
                if (RandomUtil.tickEvery(3)) {
                  menu.blinkFrame++;

                  menu.blinkFrame %= 3;
                }
                break;
              case 1:
              case 10:
                menu.drawRolePanel(0, 0);
                break;
              case 2:
              case 20:
              case 200:
              case 2000:
              case 20000:
              case 200000:
              case 2000000:
                menu.drawAnim(0, 0, 12, 100);
                menu.drawAnim(0, 0, 12, 39);
                menu.drawAnim(0, 0, 12, 40);
                menu.drawAnim(0, 0, 12, 41);
                menu.drawAnim(0, 0, 12, 42);
                // The category tab frame is offset by 5 on blink frames other than 0, so the
                // selected tab flashes.
                menu.drawAnim(0, 0, 12, 43 + (menu.blinkFrame == 0 ? 0 : 5) + menu.category);
                Painter.drawNumber(Globals.graphics, moneyNumbers, GameData.gold, 100, 252, 7, 7, 0, -1);
                // The grid is 5 by 3 and takes focus only once subState is 20 or deeper, which is
                // also when the description box appears.
                menu.drawItemGrid(Globals.graphics, menu.category, 48, 111, 5, 3, Globals.subState >= 20);

                if (Globals.subState >= 20) {
                  // Only category 0 shows a stack count in the description.
                  menu.drawTextBox(GameData.describeItem(GameData.getItemId(menu.category, menu.getSelection()), menu.category == 0 ? GameData.getItemCount(0, menu.getSelection()) : 0, true, true, false), 48, 194, 145, 49, 0);
                }

                // Options differ per category: categories 0 and 1 get three entries and categories
                // 2 and 3 get two. The labels drawn here must match the entries that
                // handleSecondMenuInput case 200 reads back.
                if (Globals.subState == 200) {
                  switch (menu.category) {
                    case 0:
                      menu.optionMenu(Globals.graphics, new String[]{StringTable.texts[90], StringTable.texts[91], "取消"}, 176, false);
                      break;
                    case 1:
                      menu.optionMenu(Globals.graphics, new String[]{StringTable.texts[92], StringTable.texts[91], "取消"}, 176, false);
                      break;
                    case 2:
                    case 3:
                      menu.optionMenu(Globals.graphics, new String[]{StringTable.texts[91], "取消"}, 176, false);
                  }
                } else if (Globals.subState == 2000) {
                  switch (menu.category) {
                    case 1:
                      menu.drawCountPicker(Globals.graphics, 132, false);
                  }
                } else if (Globals.subState == 20000) {
                  switch (menu.category) {
                    case 0:
                      String itemName = GameData.getItemName(GameData.getItemId(menu.category, menu.getSelection()));
                      menu.confirm("是否" + StringTable.texts[91] + itemName + StringTable.symbols[6], 0);
                      break;
                    case 1:
                    case 2:
                    case 3:
                      menu.drawEquipCompare(false, false, false);
                  }
                } else if (Globals.subState == 200000) {
                  switch (menu.category) {
                    case 1:
                    case 2:
                    case 3:
                      String itemName = GameData.getItemName(GameData.getItemId(menu.category, menu.getSelection()));
                      menu.confirm("是否" + StringTable.texts[91] + itemName + "x" + menu.quantity + StringTable.symbols[6], 0);
                  }
                } else if (Globals.subState == 2000000) {
                  switch (menu.category) {
                    case 0:
                      menu.drawRoleActions(0, 0);
                  }
                }
                break;
              case 3:
                menu.drawEquipPanel(0, 0);
                break;
              // Rank panel: gold, level and the current rank name centred in an 85-pixel field.
              // The list and the next-rank text appear only when a higher rank exists.
              case 4: {
                menu.drawAnim(0, 0, 12, 100);
                menu.drawAnim(0, 0, 12, 66);
                menu.drawAnim(0, 0, 12, 67);
                menu.drawAnim(0, 0, 12, 68);
                Painter.drawNumber(Globals.graphics, moneyNumbers, GameData.gold, 100, 252, 7, 7, 0, -1);
                Painter.drawNumber(Globals.graphics, moneyNumbers, GameData.getLevel(0), 92, 218, 7, 7, 2, -1);
                TextLayout.drawShadowText(Globals.graphics, GameData.getRankName(GameData.rank), 34 + (85 - BitmapFont.stringWidth(GameData.getRankName(GameData.rank)) >> 1), 82 + (26 - BitmapFont.lineHeight >> 1), 13428728, 1382466, 20);

                if (GameData.rank + 1 < StringTable.getRankNames().length) {
                  menu.drawRankList(Globals.graphics, StringTable.getRankNames(), 125, 88, 75, 79);
                  String rankText = StringTable.texts[103] + GameData.getRankName(GameData.rank + 1 + menu.getSelection()) + StringTable.texts[104] + GameData.getRankName(GameData.rank + menu.getSelection()) + StringTable.texts[105] + 0;

                  // Rank index 9 gets an extra line of text.
                  if (GameData.rank + menu.getSelection() == 9) {
                    rankText = rankText + StringTable.texts[106];
                  }

                  menu.drawTextBox(rankText + StringTable.symbols[4], 124, 184, 77, 49, 13428728);
                }
                break;
              }
              case 5:
              case 50:
                menu.drawStorePanel(0, 0);
                break;
              case 6:
                menu.drawEventPanel(0, 0);
                break;
              case 7:
                menu.drawGuidePanel(0, 0);
                break;
              //升星
              case 30: {
                menu.drawAnim(0, 0, 12, 100);
                menu.drawAnim(0, 0, 12, 60);
                Painter.drawNumber(Globals.graphics, moneyNumbers, GameData.gold, 100, 252, 7, 7, 0, -1);
                Painter.fillFramedRect(Globals.graphics, 32, 56, 176, 190, new int[]{2072249, 2312811, 2072249, 2312811});
                StringBuffer buffer = new StringBuffer();
                // At 5 stars the panel only says the item is maxed. Otherwise it lists the gold
                // for the next star and, when getUpgradeMaterial is 0 or more, the material with
                // its count against the one required.
                short starLevel = GameData.getStarLevel(menu.equipIndex, menu.getSelection());
                short equipId = GameData.getEquipId(menu.equipIndex, menu.getSelection());

                if (starLevel >= 5) {
                  buffer.append(GameData.getEquipName(equipId) + StringTable.texts[99] + StringTable.symbols[4]);
                } else {
                  buffer.append("<" + GameData.getEquipName(equipId) + ">\n" + StringTable.texts[100] + StringTable.symbols[0] + "\n");
                  buffer.append("金币 " + GameData.getUpgradeCost(starLevel + 1, equipId));
                  int material = GameData.getUpgradeMaterial(starLevel + 1, equipId);

                  if (material >= 0) {
                    buffer.append("\n" + StringTable.texts[101] + " " + GameData.getItemName(material) + "(" + GameData.getItemCount(material) + "/1)");
                  }

                  buffer.append("\n" + StringTable.texts[102] + StringTable.symbols[6]);
                }

                menu.drawTextBox(buffer.toString(), 37, 61, 166, 180, 13428728);
                break;
              }
              //修炼
              case 40: {
                // Training panel built as one text block, comparing the current rank with the
                // selected target rank and listing the rank material against its count.
                menu.drawAnim(0, 0, 12, 60);
                Painter.drawNumber(Globals.graphics, moneyNumbers, GameData.gold, 100, 252, 7, 7, 0, -1);
                Painter.fillFramedRect(Globals.graphics, 32, 56, 176, 190, new int[]{2072249, 2312811, 2072249, 2312811});
                StringBuffer buffer = new StringBuffer();
                buffer.append(StringTable.texts[111] + "<" + GameData.getRankName(GameData.rank) + ">" + StringTable.texts[112]);
                buffer.append("\n" + StringTable.texts[26] + StringTable.texts[34] + StringTable.symbols[5] + 0);
                buffer.append("\n" + StringTable.texts[27] + StringTable.texts[34] + StringTable.symbols[5] + 0);
                buffer.append("\n" + StringTable.texts[28] + StringTable.symbols[5] + 0);
                buffer.append("\n" + StringTable.texts[30] + StringTable.symbols[5] + 0);
                buffer.append("\n" + StringTable.texts[113] + "<" + GameData.getRankName(GameData.rank + 1 + menu.getSelection()) + ">" + StringTable.texts[112]);
                buffer.append("\n" + StringTable.texts[26] + StringTable.texts[34] + StringTable.symbols[5] + 0);
                buffer.append("\n" + StringTable.texts[27] + StringTable.texts[34] + StringTable.symbols[5] + 0);
                buffer.append("\n" + StringTable.texts[28] + StringTable.symbols[5] + 0);
                buffer.append("\n" + StringTable.texts[30] + StringTable.symbols[5] + 0);
                buffer.append("\n" + StringTable.texts[114] + "<" + GameData.getRankName(GameData.rank + menu.getSelection()) + ">" + StringTable.texts[108]);
                buffer.append("\n" + StringTable.texts[115] + 0 + StringTable.texts[116] + "(" + GameData.getItemCount(GameData.rankMaterial) + "/" + 0 + ")");

                if (GameData.rank + menu.getSelection() == 9) {
                  buffer.append("\n" + StringTable.texts[117]);
                }

                buffer.append("\n" + StringTable.texts[102]);
                menu.drawTextBox(buffer.toString(), 37, 61, 166, 180, 13428728);
                break;
              }
              case 100:
                menu.drawAnim(0, 0, 12, 100);
                menu.drawAnim(0, 0, 12, 22);
                Painter.drawNinePatch(Globals.graphics, actorImages[37], 40, 87, 160, 82, 16, 16);
                menu.drawAnim(0, 0, 12, 37);
                Painter.drawNinePatch(Globals.graphics, actorImages[36], 40, 170, 160, 74, 16, 16);
                Painter.drawNumber(Globals.graphics, moneyNumbers, GameData.gold, 100, 252, 7, 7, 0, -1);
                menu.drawSceneGrid(Globals.graphics, 48, 95, 5, 3);

                String detail = StringTable.texts[24];
                // Without a list of usable items, the box shows a fixed text instead of a
                // description.
                if (Globals.itemList != null) {
                  detail = GameData.describeItem(GameData.getItemId(0, Globals.itemList[menu.getSelection()]), GameData.getItemCount(0, Globals.itemList[menu.getSelection()]), true, true, false);
                }

                menu.drawTextBox(detail, 49, 174, 144, 66, 0);
                break;
              case 10000:
                menu.drawRolePanel(0, 0);
                menu.drawRoleActions(0, 0);
            }

            // An open dialog takes input from the menu, the script and the hint alike.
            if (menu.dialogActive) {
              menu.updateDialog();
            } else {
              menu.updateHint(20);
              scriptRunner.runScript();
              handleSecondMenuInput();
            }
            break;
          case 18:
            updateSaveSlots();
            break;
          case 20:
            drawMainMenu();
            break;
          case 21:
            menu.drawSpecial();

            if (menu.dialogActive) {
              menu.updateDialog();
            } else {
              scriptRunner.runScript();
              menu.updateSpecial();
            }
            break;
          // The navigator's own update and ranking screens are drawn through the state switch.
          case 86:
            navigator.drawUpdateScreen();
            break;
          case 87:
            navigator.drawRanking();
            break;
        }

        if (Globals.keyPressedBits != 0) {
          Globals.keyState = 0;
        }

        Globals.keyPressedBits = 0;
        Globals.graphics = null;
      }
    } catch (Exception exception) {
      exception.printStackTrace();
    }

    // The FPS readout is drawn after the try block, so it appears even when the frame threw.
    if (GameData.debug) {
      Painter.drawString(graphics, "FPS:" + this.fps, 16711680, 240, 0, 24);
    }
  }

  /**
   * Builds Globals.frames from /anim/<id>.anim for each id below GameData.animCount, storing null
   * where a load did not complete. actorImages is only sized here; its images are loaded on demand
   * later.
   */
  private static void loadAnimations() {
    int count = GameData.animCount;
    Globals.frames = new SpriteData[count];
    actorImages = new Image[GameData.actorImageCount];

    for (int i = 0; i < count; ++i) {
      SpriteData sprite = new SpriteData();
      loadAnim(i, sprite);
      Globals.frames[i] = sprite.loaded ? sprite : null;
    }
  }

  /**
   * A failed read is only logged. Callers decide by sprite.loaded whether to keep the sprite.
   */
  static void loadAnim(int id, SpriteData sprite) {
    try {
      sprite.load(ResourceLoader.openResource("/anim/" + id + ".anim"));
    } catch (Exception exception) {
      GameData.log("LoadAnim:err-ID=" + id);
    }
  }

  /**
   * Loads slice number part (0 to 18) of actorIdList, skipping images already present. Each slice
   * has count / 18 entries, and part 18 takes whatever is left to the end. For example, with 40
   * ids the chunk is 2, parts 0 to 17 cover ids 0 to 35, and part 18 covers 36 to 39.
   */
  private static void preloadActors(int part) {
    int count = actorIdList.length;
    int chunk = count / 18;
    int i;

    if (part == 18) {
      for (i = part * chunk; i < count; ++i) {
        if (actorImages[actorIdList[i]] == null) {
          actorImages[actorIdList[i]] = ResourceLoader.loadImage("/actor/" + actorIdList[i] + ".png");
        }
      }
    } else {
      for (i = part * chunk; i < (part + 1) * chunk; ++i) {
        if (actorImages[actorIdList[i]] == null) {
          actorImages[actorIdList[i]] = ResourceLoader.loadImage("/actor/" + actorIdList[i] + ".png");
        }
      }
    }
  }

  /**
   * Collects every image id that the frames of the scene's animations use. The animation id is the
   * first field of each actorStride-sized record in actorTable.
   */
  private static void buildActorIds() {
    int[] used = new int[actorImages.length];
    int usedCount = 0;
    int entries = Globals.actorTable.length / Globals.actorStride;

    for (int i = 0; i < entries; ++i) {
      SpriteData sprite = Globals.frames[Globals.actorTable[i * Globals.actorStride]];
      if (sprite != null && sprite.loaded) {
        for (int j = 0; j < sprite.frameIndex.length; ++j) {
          short imageId = sprite.frameIndex[j];
          // Slots start at 0 and are marked -1 when first seen, so an image shared by many frames
          // is counted once.
          if (used[imageId] != -1) {
            used[imageId] = -1;
            ++usedCount;
          }
        }
      }
    }

    // The second pass walks ids in order, so actorIdList comes out ascending, with exactly
    // usedCount entries.
    actorIdList = new int[usedCount];
    int next = 0;

    for (int i = 0; i < used.length; ++i) {
      if (used[i] == -1) {
        actorIdList[next] = i;
        ++next;
      }
    }
  }

  /**
   * Loads every image of the scene's animations in one call, unlike the sliced preloadActors.
   */
  private static void loadSceneActors() {
    int entries = Globals.actorTable.length / Globals.actorStride;

    for (int i = 0; i < entries; ++i) {
      loadSpriteActors(Globals.frames[Globals.actorTable[i * Globals.actorStride]]);
    }
  }

  /**
   * Loads the images used by one sprite's frames that are not yet in memory. A null or unloaded
   * sprite is ignored.
   */
  static void loadSpriteActors(SpriteData sprite) {
    if (sprite != null && sprite.loaded) {
      for (int i = 0; i < sprite.frameIndex.length; ++i) {
        short imageId = sprite.frameIndex[i];
        if (actorImages[imageId] == null) {
          actorImages[imageId] = ResourceLoader.loadImage("/actor/" + imageId + ".png");
        }
      }
    }
  }

  /**
   * Releases only images whose actorLoaded entry is not 0. Images preloaded at startup stay in
   * memory, because other scenes rely on them.
   */
  static void unloadSpriteActors(SpriteData sprite) {
    if (sprite != null && sprite.loaded) {
      for (int i = 0; i < sprite.frameIndex.length; ++i) {
        short imageId = sprite.frameIndex[i];

        if (actorLoaded[imageId] != 0) {
          actorImages[imageId] = null;
        }
      }
    }
  }

  /**
   * Drops the splash strip and the scene-only images of every animation, clears the world's
   * transient data, map and sprites, and then asks for a collection.
   */
  private void unloadAll(boolean unused) {
    splashImage = null;

    for (int i = 0; i < Globals.frames.length; ++i) {
      unloadSpriteActors(Globals.frames[i]);
    }

    WorldView.clearTransient();
    TileMap.unloadMap();
    WorldView.unloadSprites();
    System.gc();
  }

  /**
   * Level loader, state 2. It fades out, then spends about 26 frames on progress 0 to 100 in steps
   * of 4, drawing a tip and a bar each frame, then fades the loaded world in and enters state 7.
   */
  private void runLoadingScreen() {
    switch (loadStep) {
      case 0:
        Painter.startFadeOut();
        loadStep = 1;
        return;
      case 1:
        if (!Painter.drawFade(Globals.graphics)) {
          // Each load moves to the next tip, wrapping at the end of the list.
          ++tipIndex;
          tipIndex %= StringTable.tips.length;
          loadProgress = 0;
          loadStep = 2;
          return;
        }
        break;
      case 2: {
        Painter.fillScreen(Globals.graphics, 0);
        TextLayout.drawOutlinedText(Globals.graphics, StringTable.texts[49], -1, 97, 15597476, 6362880, 20);
        String[] tipLines = TextLayout.wrapText(StringTable.tips[tipIndex], 240);

        for (int i = 0; i < tipLines.length; ++i) {
          // Every line starts at the x that centres the first line, so the lines share one left
          // edge.
          TextLayout.drawOutlinedText(Globals.graphics, tipLines[i], 240 - BitmapFont.stringWidth(tipLines[0]) >> 1, 117 + i * (BitmapFont.lineHeight + 4), 15259487, 0, 20);
        }

        TextLayout.drawOutlinedText(Globals.graphics, StringTable.texts[50] + loadProgress + StringTable.symbols[2], -1, 280, 15597476, 6362880, 20);
        // The bar is 182 pixels at 100 percent. At 50 percent it is 91 pixels.
        int barWidth = 182 * loadProgress / 100;
        Painter.fillRect(Globals.graphics, 29, 271, barWidth, 4, 11927584);
        Painter.drawImage(Globals.graphics, loadingImage, 120, 285, 33);

        // Work is tied to exact progress values: 0 resets per-level flags, 4 loads the gate
        // script, 8 drops the old scene, 12 the scene, 16 map data and image ids, 96 sprites and
        // 100 finishes. Every other value, 20 to 92, is one preload slice, (p - 20) / 4, which
        // gives parts 0 to 18.
        switch (loadProgress) {
          case 0:
            WorldView.clearCameraLock();
            Globals.playCounter = 0;
            startFlag = true;
            exitPrompt = false;
            Globals.keyRepeatEnabled = true;
            Globals.bossActive = true;
            GameData.pendingEvent = -1;
            menu.introDelay = 0;
            menu.introShown = false;
            menu.clearActors();
            menu.setEventTarget(-1, -1);
            menu.clearEffects();
            menu.resetCursor();
            menu.resetScroll();
            break;
          case 4:
            GameData.gate = GameData.defaultGate();

            if (!gateLoaded) {
              // A value of 0 or more in /gate.bin replaces the gate, and its last three digits
              // choose the map. For example, 2005 gives map 5.
              int gateOverride = ResourceLoader.loadInt("/gate.bin");

              if (gateOverride >= 0) {
                GameData.gate = gateOverride;
                Globals.mapId = gateOverride % 1000;
              }

              gateLoaded = true;
            }

            GameData.log("关卡号： " + GameData.gate);
            String gateName = String.valueOf(GameData.gate);

            // Gates below 100 are zero-padded to three digits for the script name, so 7 becomes
            // "007" and 42 becomes "042".
            if (GameData.gate < 100) {
              while (gateName.length() < 3) {
                gateName = "0" + gateName;
              }
            }

            ScriptRunner.loadScript(gateName);
            break;
          case 8:
            unloadAll(true);
            break;
          case 12:
            scriptRunner.loadScene(Globals.mapId);
            break;
          case 16:
            scriptRunner.loadMapData(Globals.mapId);
            buildActorIds();
            break;
          case 96:
            worldView.updateSprites();
            break;
          case 100:
            menu.playSound(2);
            // If the gate script is already running it gets one step now. Otherwise the intro
            // waits 30 frames.
            if (Globals.scriptRunning) {
              scriptRunner.runScript();
            } else {
              menu.introDelay = 30;
            }

            loadStep = 3;
            break;
          default:
            preloadActors((loadProgress - 20) / 4);
        }

        // The increment follows the switch, so the value 100 is handled once before the phase
        // changes.
        loadProgress += 4;
        return;
      }
      case 3:
        // A popup raised while loading must be closed before the camera is set and the fade in
        // starts.
        if (menu.popupActive) {
          menu.updatePopup();
          return;
        }

        worldView.updateVisibility();
        WorldView.followCamera();
        Painter.startFadeIn();
        loadStep = 4;
        return;
      case 4:
        TileMap.paint(Globals.cameraX, Globals.cameraY, Globals.graphics);
        worldView.paintFrame();

        // When the fade in ends, both loader fields return to 0, ready for the next level load.
        if (!Painter.drawFade(Globals.graphics)) {
          loadStep = 0;
          loadProgress = 0;
          Globals.state = 7;
        }
        break;
    }
  }

  /**
   * Copies the player actor's position, animation and map into GameData, where the saved values
   * are kept.
   */
  static void syncPlayerStats() {
    GameData.playerX = Globals.actorsBuffer[Globals.playerIndex].posX;
    GameData.playerY = Globals.actorsBuffer[Globals.playerIndex].posY;
    GameData.playerDir = Globals.actorsBuffer[Globals.playerIndex].animId;
    GameData.playerMap = Globals.mapId;
  }

  /**
   * State 20: the extra menu over the world. Each entry hands over to one navigator stage, and the
   * second soft key goes back to the system menu with the cursor reset.
   */
  private void drawMainMenu() {
    TileMap.paint(Globals.cameraX, Globals.cameraY, Globals.graphics);
    worldView.paintFrame();
    menu.drawAnim(0, 0, 12, 100);
    menu.drawAnim(0, 0, 12, 9);
    menu.drawMenu(Globals.graphics, StringTable.extraItems, new int[][]{{16777215, 16777215, 16777215, 16777215, 16777215, 16777215}, {0, 0, 0, 0, 0, 0}}, 32, 90, 166, 164, 7, 122, 8);

    if (tryUp(true)) {
      menu.cursorUp();
    }

    if (tryDown(true)) {
      menu.cursorDown();
    }

    if (pressed(49184)) {
      switch (menu.getSelection()) {
        case 0:
          navigator.setStage(3);
          break;
        case 1:
          navigator.setStage(1);
          break;
        case 2:
          navigator.setStage(4);
          break;
        case 3:
          navigator.setStage(5);
          break;
        case 4:
          navigator.setStage(6);
          break;
        case 5:
          navigator.setStage(7);
      }

    } else if (pressed(65536)) {
      menu.resetCursor();
      openSystemMenu();
    }
  }


  /**
   * Opens state 14 in a given mode. Modes 2, 4 and 5 all show the bag (subMode 1) on different
   * tabs, mode 3 shows tasks, and mode 7 builds the list of usable items first. Any other mode
   * keeps the current subMode.
   */
  public final void openSubMenu(int mode) {
    switch (mode) {
      case 1:
        Screen.selectTab(1);
        menu.category = 1;
        subMode = mode;
        break;
      case 2:
        Screen.selectTab(0);
        menu.category = 0;
        subMode = 1;
        break;
      case 3:
        subMode = mode;
        menu.category = -1;
        menu.selectPage(0);
        break;
      case 4:
        Screen.selectTab(2);
        menu.category = 0;
        subMode = 1;
        break;
      case 5:
        Screen.selectTab(3);
        menu.category = 0;
        subMode = 1;
        break;
      case 6:
      default:
        break;
      case 7:
        // Two passes over the bag: the first counts the slots whose item flags meet 1920 and that
        // are usable, the second fills an array of exactly that size with their slot numbers. With
        // no match, itemList is not replaced.
        int matches = 0;

        for (int i = 0; i < GameData.getBagSize(); ++i) {
          if ((GameData.getItemFlags(GameData.getItemId(0, i)) & 1920) != 0 && GameData.isUsable(GameData.getItemId(0, i))) {
            ++matches;
          }
        }

        if (matches != 0) {
          Globals.itemList = new short[matches];
          int next = 0;

          for (short slot = 0; slot < GameData.getBagSize(); ++slot) {
            if ((GameData.getItemFlags(GameData.getItemId(0, slot)) & 1920) != 0 && GameData.isUsable(GameData.getItemId(0, slot))) {
              Globals.itemList[next] = slot;
              ++next;
            }
          }
        }

        subMode = 4;
    }

    // Every mode starts with subStep 0 and the cursor at the top.
    subStep = 0;
    menu.resetCursor();
    Globals.state = 14;
  }

  /**
   * Leaves state 14 for the world, dropping the item list and category so the next opening starts
   * clean.
   */
  public final void closeMenu() {
    Globals.itemList = null;
    subMode = 0;
    menu.category = 0;
    pendingReload = false;
    menu.resetCursor();
    menu.resetScroll();
    Globals.state = 7;
  }

  /**
   * Draws the panel for subMode over the world. The values go deeper by factors of 10, so 1 is the
   * bag list, 10 selecting in it and 100 the use view with the equipment comparison.
   */
  private void drawSubMenuView() {
    TileMap.paint(Globals.cameraX, Globals.cameraY, Globals.graphics);
    worldView.paintSortedSprites();

    switch (subMode) {
      case 1:
        menu.drawBagHeader(0, 0, true);
        menu.drawBagItems(0, 0, true, false);
        return;
      case 2:
        menu.drawBagHeader(0, 0, false);
        menu.drawBagItems(0, 0, false, false);
        return;
      case 3:
        menu.drawAnim(0, 0, 12, 100);
        menu.drawAnim(0, 0, 12, 74);
        Painter.drawNumber(Globals.graphics, moneyNumbers, GameData.gold, 100, 252, 7, 7, 0, -1);
        menu.optionMenu(Globals.graphics, StringTable.getTaskNames(), 128, false);
        return;
      case 4:
        menu.drawAnim(0, 0, 12, 100);
        menu.drawAnim(0, 0, 12, 2);
        menu.drawAnim(0, 0, 12, 42);
        menu.drawAnim(0, 0, 12, 75);
        menu.drawAnim(0, 0, 12, 76);
        Painter.drawNumber(Globals.graphics, moneyNumbers, GameData.gold, 100, 252, 7, 7, 0, -1);
        menu.drawItemIcons(Globals.graphics, 66, 95, 134, 86);

        if (Globals.itemList != null) {
          menu.drawTextBox(GameData.describeItem(GameData.getItemId(0, Globals.itemList[menu.getSelection()]), GameData.getItemCount(0, Globals.itemList[menu.getSelection()]), true, true, false), 49, 194, 142, 50, 0);
        }
        return;
      case 10:
        menu.drawBagHeader(0, 0, true);
        menu.drawBagItems(0, 0, true, true);
        return;
      case 20:
        menu.drawBagHeader(0, 0, false);
        menu.drawBagItems(0, 0, false, true);
        return;
      case 30:
        menu.drawAnim(0, 0, 12, 100);
        menu.drawAnim(0, 0, 12, 74);
        menu.drawAnim(0, 0, 12, 42);
        menu.drawAnim(0, 0, 12, 75);
        menu.drawAnim(0, 0, 12, 76);
        Painter.drawNumber(Globals.graphics, moneyNumbers, GameData.gold, 100, 252, 7, 7, 0, -1);

        if (Globals.itemList != null) {
          menu.drawSkillIcons(Globals.graphics, 64, 96, 136, 86);
          menu.drawTextBox(GameData.describeItem(GameData.getSkillItem(Globals.itemList[menu.getSelection()]), 0, true, true, false), 48, 194, 144, 50, 0);
        }
        return;
      case 40:
        menu.drawMagicPanel(0, 0);
        return;
      case 100:
        menu.drawBagHeader(0, 0, true);
        menu.drawBagItems(0, 0, true, false);
        menu.drawEquipCompare(false, true, true);
        return;
      case 200:
        menu.drawBagHeader(0, 0, false);
        menu.drawBagItems(0, 0, false, false);
        menu.drawEquipCompare(false, true, false);
        return;
      case 300:
        menu.drawSkillPanel(0, 0);
        return;
      case 400:
        menu.drawMagicPanel(0, 0);
        // Cost for the selected entry, passed the selected bag slot's item count. It is shown in a
        // confirmation.
        int cost = GameData.getUseCost(GameData.getItemCount(0, Globals.itemList[menu.getSelection()]));
        menu.confirm(StringTable.texts[47] + cost + "是" + "否" + StringTable.texts[84] + StringTable.symbols[6], 0);
        return;
      case 1000:
        menu.drawShopPanel(0, 0, true);
        return;
      case 2000:
        menu.drawShopPanel(0, 0, false);
        return;
      case 3000:
        menu.drawSkillPanel(0, 0);
        menu.confirm(StringTable.texts[125], 0);
        return;
    }
  }

  /**
   * Runs the input handler that matches the panel drawn by drawSubMenuView for the same subMode.
   */
  private void updateSubMenu() {
    switch (subMode) {
      case 1:
        menu.handleBag(true);
        break;
      case 2:
        menu.handleBag(false);
        break;
      case 3:
        menu.handleTaskList();
        break;
      case 4:
        menu.handleUseList();
        break;
      case 10:
        menu.handleBagSelect(true);
        break;
      case 20:
        menu.handleBagSelect(false);
        break;
      case 30:
        menu.handleSkillList();
        break;
      case 40:
        menu.handleMagicList();
        break;
      case 100:
        menu.handleBagUse(true);
        break;
      case 200:
        menu.handleBagUse(false);
        break;
      case 300:
        menu.handleSkillSelect();
        break;
      case 400:
        menu.handleUseConfirm();
        break;
      case 1000:
        menu.handleShop(true);
        break;
      case 2000:
        menu.handleShop(false);
        break;
      case 3000:
        menu.handleSkillLearn();
    }

  }

  /**
   * Starts a film (state 4) after loading what it needs. Film 1 loads the default gate's script,
   * map 2 and every scene image at once; films 2 and 3 load only their animation's images and
   * opening text.
   */
  public final void enterFilm(int film) {
    switch (film) {
      case 1:
        loadSpriteActors(Globals.frames[54]);
        Globals.mapId = 2;
        GameData.gate = GameData.defaultGate();
        String gateName = String.valueOf(GameData.gate);

        if (GameData.gate < 100) {
          while (gateName.length() < 3) {
            gateName = "0" + gateName;
          }
        }

        ScriptRunner.loadScript(gateName);
        scriptRunner.loadScene(Globals.mapId);
        scriptRunner.loadMapData(Globals.mapId);
        loadSceneActors();
        worldView.updateSprites();
        break;
      case 2:
        loadSpriteActors(Globals.frames[55]);
        filmText = StringTable.getScript(49)[0];
        menu.playSound(0);
        break;
      case 3:
        loadSpriteActors(Globals.frames[59]);
        filmText = StringTable.getScript(63)[0];
    }

    // filmId is set after the loading, so the film state reads it on the next frame.
    filmId = film;
    Globals.state = 4;
  }

  /**
   * Clears every film field. The next film starts at phase 0 with no text and no offset.
   */
  private void resetFilm() {
    filmText = null;
    filmCounter = 0;
    filmOffset = 0;
    filmPhase = 0;
    filmId = 0;
  }

  /**
   * Opens the second-level menu at the given subState, with category 0 and a click sound.
   */
  public static void openSecondMenu(int subState) {
    menu.playSound(6);
    menu.category = 0;
    Globals.subState = subState;
    Globals.state = 17;
    // Tutorial hook: while task 0 is at state 2, opening the root menu advances the tutorial and
    // shows a tip.
    if (GameData.tutorialMode && subState == 0 && TaskManager.getState(0) == 2) {
      menu.advanceTutorial();
      menu.showTip(StringTable.texts[160], -1);
    }
  }

  static void openStoreMenu() {
    menu.category = 0;
    Globals.subState = 5;
    Globals.state = 17;
    if (GameData.tutorialMode && TaskManager.getState(0) == 2) {
      menu.advanceTutorial();
      menu.showTip(StringTable.texts[161], -1);
    }
  }

  /**
   * Leaves the second-level menu for the world, resetting tabs, blink, cursor, scroll and item
   * list, so the next opening starts on the root.
   */
  public static void closeSecondMenu() {
    Globals.itemList = null;
    menu.tabIndex = 0;
    menu.blinkFrame = 0;
    menu.category = 0;
    menu.resetCursor();
    menu.resetScroll();
    TextLayout.resetScroll(false);
    Globals.subState = 0;
    RandomUtil.tickEvery(0);
    // Tutorial hooks on close: at task state 2 a tip is shown and script 24 is queued. At state 3
    // the task moves to 4, meridians open and script 23 is queued, which runs from state 7.
    if (GameData.tutorialMode && TaskManager.getState(0) == 2) {
      menu.advanceTutorial();
      menu.showTip(StringTable.texts[159], -1);
      scriptRunner.setPending(24);
    }
    if (GameData.tutorialMode && TaskManager.getState(0) == 3) {
      TaskManager.setState(0, 4);
      GameData.meridiansOpen = true;
      scriptRunner.setPending(23);
    }
    Globals.state = 7;
  }

  /**
   * Input side of state 17, switching on the same subState as the drawing code. Handled keys end
   * in break or return; the labelled break lets nested switches leave the whole dispatch.
   */
  private void handleSecondMenuInput() {
    GameData.log("SecondMenu-State = " + Globals.subState);
    menuSwitch:
    switch (Globals.subState) {
      case 0:
        menu.handleRootMenu();
        return;
      case 1:
        menu.handleRoleMenu();
        return;
      // Inventory list. The second soft key goes back to the root, and left/right change the
      // category within 0 to 3.
      case 2: {
        if (RandomUtil.tickEvery(3)) {
          menu.blinkFrame++;
          menu.blinkFrame %= 2;
        }
        if (pressed(65536)) {
          RandomUtil.tickEvery(0);
          menu.blinkFrame = 0;
          Globals.subState = 0;
          menu.resetScroll();
          break;
        }
        // 51488 is 49184 + 2304, so fire, the first soft key or down enters the grid (2 becomes
        // 20).
        if (pressed(51488)) {
          RandomUtil.tickEvery(0);
          menu.blinkFrame = 0;
          Globals.subState *= 10;
          break;
        }
        if (pressed(4112)) {
          if (menu.category > 0) {
            menu.category--;
          }
          menu.resetCursor();
          menu.resetScroll();
          break;
        }
        if (pressed(8256)) {
          if (menu.category < 3) {
            menu.category++;
          }
          menu.resetCursor();
          menu.resetScroll();
        }
        return;
      }
      // Equipment pages: left and right cycle equipIndex through GameData.equipCount, wrapping at
      // both ends. Confirm enters the star upgrade (30).
      case 3: {
        if (pressed(65536)) {
          menu.resetCursor();
          menu.resetScroll();
          Globals.subState = 0;
          menu.equipIndex = 0;
          menu.equipScroll = 0;
          break;
        }
        if (pressed(49184)) {
          menu.resetScroll();
          Globals.subState *= 10;
          break;
        }
        if (pressed(4112)) {
          menu.resetCursor();
          menu.resetScroll();
          menu.equipIndex--;
          if (menu.equipIndex < 0) {
            menu.equipIndex = GameData.equipCount - 1;
            break;
          }
        } else if (pressed(8256)) {
          menu.resetCursor();
          menu.resetScroll();
          menu.equipIndex++;
          if (menu.equipIndex >= GameData.equipCount) {
            menu.equipIndex = 0;
            break;
          }
        } else {
          if (pressed(1028)) {
            menu.resetScroll();
            menu.cursorUp();
            break;
          }
          if (pressed(2304)) {
            menu.resetScroll();
            menu.cursorDown();
          }
        }
        return;
      }
      // Rank page. Confirm goes to training (40) only when a higher rank name exists; otherwise it
      // shows a message.
      case 4: {
        if (pressed(65536)) {
          closeSecondMenu();
          break;
        }
        if (pressed(49184)) {
          if (GameData.rank + 1 < StringTable.getRankNames().length) {
            Globals.subState *= 10;
            break;
          }
          menu.showMessage(StringTable.texts[141]);
          break;
        }
        if (pressed(1028)) {
          menu.resetScroll();
          menu.cursorUp();
          break;
        }
        if (pressed(2304)) {
          menu.resetScroll();
          menu.cursorDown();
        }
        return;
      }
      case 5:
        menu.handleStoreMenu();
        return;
      // Event panel with two pages. Left and right flip pageToggle between 0 and 1, and the cursor
      // moves only on page 1.
      case 6: {
        if (pressed(65536)) {
          closeSecondMenu();
        } else if (pressed(4112)) {
          menu.pageToggle--;
          if (menu.pageToggle < 0) {
            menu.pageToggle = 1;
          }
          menu.resetCursor();
          menu.resetScroll();
        } else if (pressed(8256)) {
          menu.pageToggle++;
          if (menu.pageToggle > 1) {
            menu.pageToggle = 0;
          }
          menu.resetCursor();
          menu.resetScroll();
        }
        if (menu.pageToggle == 1) {
          if (pressed(1028)) {
            menu.resetScroll();
            menu.cursorUp();
            break;
          }
          if (pressed(2304)) {
            menu.resetScroll();
            menu.cursorDown();
          }
        }
        return;
      }
      case 10:
        menu.handleRoleDetail();
        return;
      // Item grid. Confirm goes deeper only when the category holds items; the second soft key
      // goes back to 2.
      case 20: {
        if (pressed(65536)) {
          menu.resetCursor();
          Globals.subState /= 10;
          break;
        }
        if (pressed(49184)) {
          if (GameData.getCategoryCount(menu.category) > 0) {
            Globals.subState *= 10;
            break;
          }
        } else {
          if (pressed(1028)) {
            menu.resetScroll();
            menu.cursorUp();
            break;
          }
          if (pressed(2304)) {
            menu.resetScroll();
            menu.cursorDown();
            break;
          }
          if (pressed(4112)) {
            menu.resetScroll();
            menu.cursorLeft();
            break;
          }
          if (pressed(8256)) {
            menu.resetScroll();
            menu.cursorRight();
          }
        }
        return;
      }
      // Star upgrade. Both the second soft key and a completed confirm return to 3. The upgrade
      // needs fewer than 5 stars, enough gold, and the material when one is required.
      case 30: {
        if (!pressed(65536)) {
          if (!pressed(49184)) {
            return;
          }
          short starLevel = GameData.getStarLevel(menu.equipIndex, menu.getSelection());
          short equipId = GameData.getEquipId(menu.equipIndex, menu.getSelection());
          if (starLevel < 5) {
            if (GameData.hasGold(GameData.getUpgradeCost(starLevel + 1, equipId))) {
              int material = GameData.getUpgradeMaterial(starLevel + 1, equipId);
              if (material >= 0 && GameData.getItemCount(material) < 1) {
                menu.showMessage(StringTable.texts[97]);
              } else {
                // Gold is spent before the star is raised, so a successful upgrade always charges
                // the cost shown.
                GameData.spendGold(GameData.getUpgradeCost(starLevel + 1, equipId));
                GameData.changeItem(material, 1, -1);
                GameData.upgradeStar(menu.equipIndex, menu.getSelection());
                menu.showMessage(StringTable.texts[96]);
              }
            } else {
              menu.showMessage(StringTable.texts[98]);
            }
          } else {
            menu.showMessage(GameData.getEquipName(equipId) + StringTable.texts[99]);
          }
        }
        menu.resetScroll();
        Globals.subState /= 10;
        return;
      }
      // Rank training. The condition below holds only when the selection is 0 or less, that is,
      // the next rank.
      case 40: {
        if (pressed(65536)) {
          Globals.subState /= 10;
          break;
        }
        if (pressed(49184)) {
          if (GameData.getItemCount(GameData.rankMaterial) >= 0) {
            if (GameData.rank >= GameData.rank + menu.getSelection()) {
              // Reaching rank index 6 closes the menu and marks the game cleared, after raising
              // the rank.
              if (GameData.rank + menu.getSelection() == 6) {
                closeSecondMenu();
                GameData.gameCleared = true;
                GameData.rank++;
                GameData.changeItem(GameData.rankMaterial, 0, -1);
                break;
              }
              GameData.rank++;
              GameData.changeItem(GameData.rankMaterial, 0, -1);
              menu.showMessage(StringTable.texts[107] + GameData.getRankName(GameData.rank) + StringTable.texts[108]);
              if (GameData.rank + 1 >= StringTable.getRankNames().length) {
                Globals.subState /= 10;
              }
            } else {
              menu.showMessage(StringTable.texts[109]);
            }
          } else {
            menu.showMessage(StringTable.texts[110]);
          }
          menu.resetScroll();
        }
        return;
      }
      // Meridian purchase confirmation. confirm returns 1 for yes and 2 for no; other values mean
      // it is still open.
      case 50: {
        switch (menu.confirm("?", 1)) {
          case 1: {
            int meridian = GameData.getMeridianIndex(0, menu.shopItems[menu.shopOrder[menu.shopCursor]]);
            short cost;
            // Buying needs enough gold and a meridian level below 2. On success the player plays
            // animation 56 and the menu closes.
            if (GameData.hasGold(cost = GameData.getMeridianCost(menu.shopItems[menu.shopOrder[menu.shopCursor]])) && GameData.getMeridianLevel(0, meridian) < 2) {
              GameData.spendGold(cost);
              GameData.openMeridian(0, meridian);
              if (GameData.tutorialMode && TaskManager.getState(0) == 2) {
                menu.advanceTutorial();
                TaskManager.setState(0, 3);
              }
              menu.playSound(10);
              Globals.actorsBuffer[Globals.playerIndex].setAnim(56, true);
              closeSecondMenu();
              // The labelled break leaves the outer switch, not just the confirm switch.
              break menuSwitch;
            }
            menu.showMessage("金币" + StringTable.texts[153]);
            Globals.subState /= 10;
            break menuSwitch;
          }
          case 2:
            menu.shopConfirm = 0;
            menu.resetCursor();
            menu.resetScroll();
            Globals.subState /= 10;
            if (GameData.tutorialMode && TaskManager.getState(0) == 2) {
              menu.advanceTutorial();
              menu.showTip(StringTable.texts[161], -1);
            }
            break;
          default:
            break;
        }
        return;
      }
      case 100:
        menu.handleSceneMenu();
        return;
      // Item options. optionMenu returns -2 for back, otherwise the chosen index. Option 0 depends
      // on the item: equipment is equipped, use type 4 goes to 400, use type 9 learns a skill if
      // the level allows, and other consumables or materials go to 2000.
      case 200: {
        switch (menu.category) {
          case 0:
          case 1: {
            switch (menu.optionMenu(Globals.graphics, new String[]{"1", "2", "3"}, 176, true)) {
              case -2:
                Globals.subState /= 10;
                break;
              case 0: {
                short itemId;
                if (GameData.isEquipment(itemId = GameData.getItemId(menu.category, menu.getSelection()))) {
                  GameData.equipItem(0, itemId);
                  break;
                }
                if (GameData.isConsumable(itemId)) {
                  int useType;
                  if ((useType = GameData.getUseType(itemId)) == 4) {
                    Globals.subState = 400;
                    break;
                  }
                  if (useType == 9) {
                    if (GameData.getLevel(0) < GameData.getRequiredLevel(itemId)) {
                      menu.showMessage(StringTable.texts[44] + GameData.getRequiredLevel(itemId) + StringTable.texts[45] + StringTable.symbols[4]);
                      break;
                    }
                    // Learning consumes one copy of the item and returns to the grid (200 becomes
                    // 20).
                    GameData.learnSkill(GameData.getSkillOf(itemId));
                    GameData.changeItem(itemId, 1, -1);
                    Globals.subState /= 10;
                    return;
                  }
                  Globals.subState *= 10;
                  break;
                }
                if (GameData.isMaterial(itemId)) {
                  Globals.subState *= 10;
                  break;
                }
                return;
              }
              case 1:
                // The second option jumps two levels, 200 to 20000, to the confirmation handled by
                // handleItemConfirm.
                Globals.subState *= 100;
                break;
              case 2:
                Globals.subState /= 10;
                break;
              default:
                break;
            }
            break;
          }
          case 2:
          case 3: {
            switch (menu.optionMenu(Globals.graphics, new String[]{"1", "2"}, 176, true)) {
              case -2:
                Globals.subState /= 10;
                break;
              case 0:
                Globals.subState *= 100;
                break;
              case 1:
                Globals.subState /= 10;
                return;
              default:
                return;
            }
            break;
          }
          default:
            return;
        }
        break;
      }
      case 2000:
        menu.handleCountInput();
        return;
      case 10000:
        menu.handleRoleAction();
        return;
      case 20000:
      case 200000:
      case 2000000:
        menu.handleItemConfirm();
        return;
      // Any other subState closes the menu on any key.
      default:
        if (pressed(-1)) {
          closeSecondMenu();
        }
        break;
    }
  }

  /**
   * Refreshes slotUsed for every slot, remembers the state to return to, and opens the slot screen
   * at step 0.
   */
  final void openSaveSlots(boolean fromMenu) {
    for (int i = 0; i < GameData.slotUsed.length; i++) {
      GameData.checkSlot(i);
    }
    this.fromMenu = fromMenu;
    Globals.returnState = Globals.state;
    menuStep = 0;
    Globals.state = 18;
  }

  /**
   * Save-slot screen, state 18. It draws three rows, then runs a step machine: 0 browse, 1 or 5
   * choose an action, 2 load, 3 delete, 4 or 7 save, 6 new game.
   */
  private void updateSaveSlots() {
    if (Globals.returnState == 5) {
      // The title background is used when the screen was opened from the title, and the world
      // otherwise.
      menu.drawAnim(0, 0, 53, 0 + frameCounter / 2);
      frameCounter++;
      frameCounter %= 16;
    } else {
      TileMap.paint(Globals.cameraX, Globals.cameraY, Globals.graphics);
      worldView.paintFrame();
    }
    menu.drawAnim(0, 0, 12, 100);
    menu.drawAnim(0, 0, 12, 127);
    StringBuffer buffer = new StringBuffer();
    // Rows sit 54 pixels apart, and the selected one uses a different frame.
    for (int i = 0; i < 3; i++) {
      if (i != saveSlot) {
        menu.drawAnim(0, i * 54, 12, 128);
      } else {
        menu.drawAnim(0, i * 54, 12, 129);
      }
      if (GameData.slotUsed[i]) {
        buffer.append(StringTable.texts[53]);
        buffer.append(StringTable.symbols[13]);
        buffer.append(GameData.slotMonth[i]);
        buffer.append(StringTable.texts[54]);
        buffer.append(GameData.slotDay[i]);
        buffer.append(StringTable.texts[55]);
        buffer.append(GameData.slotHour[i]);
        buffer.append(StringTable.symbols[13]);
        // Minutes are zero-padded, so 5 shows as "05".
        buffer.append(GameData.slotMinute[i] < 10 ? "0" : "");
        buffer.append(GameData.slotMinute[i]);
        // Two text lines are centred in a 48-pixel row. With lineHeight 12, slot 0 starts at 88 +
        // 12 = 100 and slot 1 at 154.
        TextLayout.drawOutlinedText(Globals.graphics, buffer.toString(), 49, 88 + (48 - (BitmapFont.lineHeight << 1) >> 1) + i * 54, 0, 12369084, 20);
        buffer.delete(0, buffer.length());
        buffer.append(StringTable.texts[154]);
        buffer.append(StringTable.symbols[13]);
        buffer.append(GameData.slotLevel[i]);
        buffer.append(StringTable.texts[155]);
        buffer.append(GameData.slotRank[i]);
        buffer.append(StringTable.texts[156]);
        buffer.append(GameData.slotGold[i]);
        buffer.append(StringTable.texts[157]);
        TextLayout.drawOutlinedText(Globals.graphics, buffer.toString(), 49, 88 + (48 - (BitmapFont.lineHeight << 1) >> 1) + BitmapFont.lineHeight + i * 54, 0, 12369084, 20);
        buffer.delete(0, buffer.length());
      } else {
        buffer.append(StringTable.texts[57]);
        buffer.append(StringTable.texts[56]);
        TextLayout.drawOutlinedText(Globals.graphics, buffer.toString(), -1, 88 + (48 - BitmapFont.lineHeight >> 1) + i * 54, 0, 12369084, 20);
        buffer.delete(0, buffer.length());
      }
    }
    TextLayout.drawHeaderFooter(Globals.graphics, "确定", "返回");
    switch (menuStep) {
      case 0:
        // A used slot opens choice list 3 or 2, depending on fromMenu. An empty slot goes to the
        // new-game (6) or save (7) confirmation. Keys are cleared so the press is not read again.
        if (pressed(49184)) {
          if (GameData.slotUsed[saveSlot]) {
            TextLayout.resetScroll(false);
            if (fromMenu) {
              menu.openChoice(3);
              menuStep = 5;
            } else {
              menu.openChoice(2);
              menuStep = 1;
            }
          } else if (fromMenu) {
            menuStep = 6;
          } else {
            menuStep = 7;
          }
          resetTimers(0);
        } else if (pressed(65536)) {
          Globals.state = Globals.returnState;
        }
        // Left/up and right/down move the highlight, wrapping between 0 and 2.
        if (pressed(5140)) {
          if (--saveSlot < 0) {
            saveSlot = 2;
            return;
          }
          break;
        }
        if (pressed(10560) && ++saveSlot > 2) {
          saveSlot = 0;
          return;
        }
        break;
      case 1: {
        // choice is -1 until picked, so picked is 0 while the list is open. In this list 2 means
        // load and 1 means save.
        menu.updateChoice();
        int picked = menu.choice + 1;
        if (picked == 2) {
          menu.choice = -1;
          menuStep = 2;
        } else if (picked == 1) {
          menu.choice = -1;
          menuStep = 4;
        }
        if (pressed(65536)) {
          menuStep = 0;
          return;
        }
        break;
      }
      case 2: {
        int answer = menu.confirm(StringTable.texts[59] + StringTable.texts[56] + StringTable.symbols[6], -1);
        if (answer == 1) {
          if (Globals.state == 17) {
            Globals.subState = 0;
            menu.resetCursor();
          }
          // Game data is reset before the slot is read, so the loaded values are what remain, and
          // the level loader then rebuilds the scene.
          resetGameState();
          GameData.readSlot(saveSlot);
          TextLayout.resetScroll(false);
          Globals.state = 2;
          menuStep = 0;
        } else if (answer == 2) {
          menuStep = 0;
          TextLayout.resetScroll(false);
        }
        if (pressed(65536)) {
          TextLayout.resetScroll(false);
          menuStep = 0;
          return;
        }
        break;
      }
      case 3: {
        int answer = menu.confirm(StringTable.texts[61] + StringTable.texts[56] + StringTable.symbols[6], -1);
        if (answer == 1) {
          try {
            // Both record stores of the slot are deleted. Failures are ignored, and the slot is
            // shown as empty either way.
            RecordStore.deleteRecordStore(GameData.saveName + "-ID=" + saveSlot);
            RecordStore.deleteRecordStore(GameData.saveName + "-Bag-ID=" + saveSlot);
          } catch (RecordStoreException exception) {}
          GameData.slotUsed[saveSlot] = false;
          TextLayout.resetScroll(false);
          menuStep = 0;
        } else if (answer == 2) {
          menuStep = 0;
          TextLayout.resetScroll(false);
        }
        if (pressed(65536)) {
          TextLayout.resetScroll(false);
          menuStep = 0;
          return;
        }
        break;
      }
      case 4: {
        int answer = menu.confirm(StringTable.texts[60] + StringTable.texts[56] + StringTable.symbols[6], -1);
        if (answer == 1) {
          TextLayout.resetScroll(false);
          // After saving, the screen returns to the state that opened it and shows a tip.
          GameData.saveGame(saveSlot);
          menuStep = 0;
          Globals.state = Globals.returnState;
          menu.showTip(StringTable.texts[42], 1);
        } else if (answer == 2) {
          menuStep = 0;
          TextLayout.resetScroll(false);
        }
        if (pressed(65536)) {
          TextLayout.resetScroll(false);
          menuStep = 0;
          return;
        }
        break;
      }
      case 5: {
        // In this list 1 means load and 2 means delete.
        menu.updateChoice();
        int picked = menu.choice + 1;
        if (picked == 1) {
          menu.choice = -1;
          menuStep = 2;
        } else if (picked == 2) {
          menu.choice = -1;
          menuStep = 3;
        }
        if (pressed(65536)) {
          menuStep = 0;
          return;
        }
        break;
      }
      case 6: {
        int answer = menu.confirm(StringTable.texts[62] + StringTable.symbols[6], -1);
        if (answer == 1) {
          if (Globals.state == 17) {
            Globals.subState = 0;
            menu.resetCursor();
          }
          menuStep = 0;
          TextLayout.resetScroll(false);
          // Confirming a new game starts the intro film, which resets game data when it ends.
          enterFilm(2);
        } else if (answer == 2) {
          menuStep = 0;
          TextLayout.resetScroll(false);
        }
        if (pressed(65536)) {
          TextLayout.resetScroll(false);
          menuStep = 0;
          return;
        }
        break;
      }
      case 7: {
        int answer = menu.confirm(StringTable.texts[63] + StringTable.symbols[6], -1);
        if (answer == 1) {
          TextLayout.resetScroll(false);
          GameData.saveGame(saveSlot);
          menuStep = 0;
          Globals.state = Globals.returnState;
          menu.showTip(StringTable.texts[42], 1);
        } else if (answer == 2) {
          menuStep = 0;
          TextLayout.resetScroll(false);
        }
        if (pressed(65536)) {
          TextLayout.resetScroll(false);
          menuStep = 0;
        }
        break;
      }
      default:
        break;
    }
  }

  /**
   * Opens the system menu (state 9) with its timer cleared, and stops the music.
   */
  public static void openSystemMenu() {
    Globals.state = 9;
    Globals.titleItem = 0;
    Globals.timer = 0;
    Screen.stopMusic(-1);
  }

  /**
   * Opens state 9 as the exit prompt rather than the menu, with sound 4.
   */
  public static void beginExitPrompt() {
    Globals.timer = 0;
    exitPrompt = true;
    Globals.state = 9;
    menu.playSound(4);
  }

  /**
   * Startup loader, state 6. It advances 5 percent per frame, loading one group per step: tasks,
   * strings, game data, animations, UI images, film 1's data, animation 12's images, then the
   * preloaded actor images in ten slices. At 100 it moves to the sound question (state 8).
   */
  private void runStartupLoading() {
    Painter.fillScreen(Globals.graphics, 0);
    TextLayout.drawOutlinedText(Globals.graphics, StringTable.texts[50] + loadProgress + StringTable.symbols[2], -1, 280, 15597476, 6362880, 20);
    int barWidth = 182 * loadProgress / 100;
    Painter.fillRect(Globals.graphics, 29, 271, barWidth, 4, 11927584);
    Painter.drawImage(Globals.graphics, loadingImage, 120, 285, 33);
    switch (loadProgress) {
      case 0:
        TaskManager.loadTaskResources();
        break;
      case 5:
        StringTable.load();
        break;
      case 10:
        GameData.load();
        break;
      case 15:
        loadAnimations();
        break;
      case 20:
        if (GameData.debug) {
          ResourceLoader.loadImage("/check.png");
        }
        filmIcon = ResourceLoader.loadImage("/UI/film.png");
        ppIcon = ResourceLoader.loadImage("/UI/ppIcon.png");
        skillsImage = ResourceLoader.loadImage("/UI/skillsicon.png");
        magicImage = ResourceLoader.loadImage("/UI/magicicon.png");
        nameBackground = ResourceLoader.loadImage("/UI/namebk.png");
        listIcon = ResourceLoader.loadImage("/UI/listIcon.png");
        moneyNumbers = ResourceLoader.loadImage("/UI/moneynum.png");
        npcIcon = ResourceLoader.loadImage("/UI/NpcIcon.png");
        break;
      case 25:
        pointImage = ResourceLoader.loadImage("/UI/point.png");
        speedKeyImage = ResourceLoader.loadImage("/UI/speedkey.png");
        lineImages[0] = ResourceLoader.loadImage("/UI/line1.png");
        lineImages[1] = ResourceLoader.loadImage("/UI/line2.png");
        break;
      case 30:
        for (int i = 0; i < hitNumbers.length; i++) {
          hitNumbers[i] = ResourceLoader.loadImage("/UI/hitnum" + (i + 1) + ".png");
        }
        for (int i = 0; i < numberImages.length; i++) {
          numberImages[i] = ResourceLoader.loadImage("/UI/num" + (i + 1) + ".png");
        }
        break;
      case 35:
        dialogImage = ResourceLoader.loadImage("/UI/dalog.png");
        labelImage = ResourceLoader.loadImage("/UI/label.png");
        bossBloodImage = ResourceLoader.loadImage("/UI/bossBlood.png");
        break;
      case 40:
        // enterFilm sets state 4, but the next line puts it back to 6, so only film 1's data is
        // loaded now. The film plays after the sound question.
        enterFilm(1);
        Globals.state = 6;
        break;
      case 45:
        loadSpriteActors(Globals.frames[12]);
        break;
      case 50:
      case 55:
      case 60:
      case 65:
      case 70:
      case 75:
      case 80:
      case 85:
      case 90:
      case 95: {
        // Ten slices over actorLoaded, loading only entries marked 0. With 110 entries each slice
        // covers 11 ids, and the last slice (part 9) runs from 99 to the end.
        int count = actorLoaded.length;
        int chunk = count / 10;
        int part = (loadProgress - 50) / 5;
        if (part == 9) {
          for (int i = part * chunk; i < count; i++) {
            if (actorLoaded[i] == 0) {
              actorImages[i] = ResourceLoader.loadImage("/actor/" + i + ".png");
            }
          }
          break;
        }
        for (int i = part * chunk; i < (part + 1) * chunk; i++) {
          if (actorLoaded[i] == 0) {
            actorImages[i] = ResourceLoader.loadImage("/actor/" + i + ".png");
          }
        }
        break;
      }
      case 100:
        // Returns before the increment, so the next startup, if any, begins at 0.
        loadProgress = 0;
        Globals.state = 8;
        return;
      default:
        break;
    }
    loadProgress += 5;
  }

  /**
   * Back to the title. It drops the scene, loads the splash strip and places one title sprite,
   * then starts the carousel on item 1, or on item 2 when any save slot is in use.
   */
  public final void returnToTitle() {
    unloadAll(true);
    splashImage = ResourceLoader.loadImage("/UI/splash.png");
    short[][] titleLayout = new short[][]{{53, 1, 12, 0, 0, 0, 0, 120, 160, 0, 0}};
    WorldView.loadSprites(titleLayout);
    Globals.timer = 0;
    Globals.titleItem = 1;
    for (int i = 0; i < GameData.slotUsed.length; i++) {
      if (GameData.checkSlot(i)) {
        Globals.titleItem = 2;
      }
    }
    // Cleared so that the options screen later returns to the title instead of the system menu.
    startFlag = false;
    menu.playSound(1);
    Globals.state = 5;
  }

  /**
   * Starts a fresh game: it closes popups and dialogs, unloads the story, reloads task data,
   * resets GameData and sets the start map. It must run before any slot read or level load.
   */
  private void resetGameState() {
    Globals.backToTitle = false;
    menu.popupActive = false;
    menu.dialogActive = false;
    ScriptRunner.unloadStory();
    TaskManager.loadTaskData();
    GameData.reset();
    Globals.entryPoint = 0;
    Globals.mapId = GameData.startMap;
  }

  /**
   * System menu contents. While a dialog is open, only the dialog updates and the timer is held at
   * 0.
   */
  private void updateSystemMenu() {
    if (StringTable.systemMenuItems == null) {
      return;
    }
    Screen.drawAnimFrame(120, 160, 12, 100);
    Screen.drawAnimFrame(120, 160, 12, 1);
    // Entry 4 is rewritten each frame, so its label follows the current sound setting.
    StringTable.systemMenuItems[4] = Globals.soundOn ? StringTable.texts[130] : StringTable.texts[131];
    menu.drawMenu(Globals.graphics, StringTable.systemMenuItems, new int[][]{{16711680, 16711680, 16711680, 16777215, 16777215, 16777215, 16777215}, {255, 255, 255, 0, 0, 0, 0, 0}}, 50, 92, 140, 154, 7, 138, 8);

    if (menu.dialogActive) {
      menu.updateDialog();
      Globals.timer = 0;
    } else {

      if (tryUp(true)) {
        menu.cursorUp();
      }

      if (tryDown(true)) {
        menu.cursorDown();
      }

      if (pressed(49184)) {
        switch (menu.getSelection()) {
          case 0:
            navigator.setStage(2);
            break;
          case 1:
            int opened = 0;

            // Counts meridians above level 1. The stage opens only while fewer than 13 of them are
            // counted; otherwise a message says all are open.
            for (int i = 0; i < GameData.getMeridianCount(0); ++i) {
              if (GameData.getMeridianLevel(0, i) > 1) {
                ++opened;
              }
            }

            if (opened < 13) {
              navigator.setStage(3);
            } else {
              menu.showMessage("经脉已全部开启。");
            }
            break;
          case 2:
            navigator.setStage(4);
            break;
          case 3:
            navigator.openRanking();
            break;
          case 4:
            Globals.soundOn = !Globals.soundOn;
            break;
          case 5:
            Globals.state = 11;
            menuSub = 3;
            break;
          case 6:
            confirmPending = true;
        }

        Globals.timer = 0;
      } else if (pressed(65536)) {
        menu.resetCursor();
        Globals.state = 7;
        Globals.timer = 0;
        menu.playSound(2);
      }
    }
  }
}
