import com.mbizglobal.MoMIDlet;
import com.mbizglobal.ui.MScreen;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Base MIDlet. run() is one frame and reschedules itself through Display.callSerially while
 * neither paused nor exiting.
 */
public abstract class DChocMIDlet extends MoMIDlet implements Runnable {

   public static boolean isInit = false;
   public static MScreen mscreen = null;
   public static boolean isStart = false;
   private boolean firstScreenShown = false;
   public boolean isBilling = false;
   /**
    * True while the library's first screen is showing. startApp does nothing until resumeToMIDlet
    * clears it.
    */
   public static boolean isEnterlib = false;
   public static long PauseTime = -1;
   public static long NotifyTime = -1;
   public static long MaxDemoTime = 0;
   public static long Begintime = -1;
   public static int VibrationTime; // Default 100
   public static boolean forceRefeshMain = false;
   public static boolean isMultiLang = true;
   public static boolean isEndDemo = false;
   public static int skipFrame = -1;
   public static boolean isHadCheckFrameTime = false;
   public static int Maxlevel = 2;
   public static boolean isResumeformPurchase = false;

   // Application event
   public static final int APP_EVENT_PAUSE = 0;
   public static final int APP_EVENT_RESUME = 1;
   public static final int APP_EVENT_START = 2;
   public static final int APP_EVENT_EXIT = 3;
   public static final int APP_EVENT_SCREEN_SIZE_CHANGED = 4;
   public static final int APP_EVENT_MOUSE_ENTERED = 5;
   public static final int APP_EVENT_MOUSE_EXITED = 6;
   public static final int APP_EVENT_ACTIVATE_CONTROLLER = 7;

   /**
    * Same value as APP_EVENT_MOUSE_ENTERED, so handlers cannot tell these two apart.
    */
   public static final int APP_EVENT_ACTIVATE_LICENSE_MANAGER = 5;

   public static final int LETTERBOX_TOP = 0;
   public static final int LETTERBOX_BOTTOM = 1;
   public static final int LETTERBOX_LEFT = 2;
   public static final int LETTERBOX_RIGHT = 3;

   // Touch event indices
   public static final int TOUCH_INDEX_X = 0;
   public static final int TOUCH_INDEX_Y = 1;
   public static final int TOUCH_INDEX_EVENT = 2;
   public static final int TOUCH_INDEX_ID = 3;

   // Touch event types
   public static final int TOUCH_EVENT_PRESSED = 0;
   public static final int TOUCH_EVENT_RELEASED = 1;
   public static final int TOUCH_EVENT_DRAGGED = 2;

   // Gesture indices
   public static final int GESTURE_INDEX_MULTI_DRAG_DELTA_X = 0;
   public static final int GESTURE_INDEX_MULTI_DRAG_DELTA_Y = 1;
   public static final int GESTURE_INDEX_SCALE = 2;
   public static final int GESTURE_INDEX_ROTATION = 3;

   public static final int GESTURE_FIXED_POINT_ACCURACY = 10;

   /** Last time we called <code>run()</code> */
   private long lastFrameTime;
   /** Current index in <code>frameDeltas</code> */
   private int frameIndex;
   /** Last few frame delta times */
   private int[] frameDeltas;
   /** Sum of last few frame delta times */
   private int accumulatedTime;
   /** <code>true</code> if <code>run()</code> has been scheduled from startApp */
   private boolean started;
   /** <code>true</code> if the run method was called at least once after startApp. */
   private boolean firstRunDone;
   /** <code>true</code> if the application should exit */
   protected boolean exitRequested;
   /** The game has been destroyed by destroyApp */
   private boolean destroyedByPlatform;
   /** <code>true</code> if the game is in paused state */
   private boolean paused;
   /** <code>true</code> if the game should exit the paused state */
   private boolean resumeRequested;
   /** <code>true</code> if there is a pending call to <code>run()</code> */
   private boolean renderPending;
   /**
    * <code>true</code> if the next pause state should be skipped due to a manual interuption
    */
   private static boolean skipPauseOnce;
   /** <code>true</code> if the next timer should be skipped due to a manual interuption */
   private static boolean skipTimerOnce;
   private boolean needsRedraw = false;
   private boolean vibrationOn;

   private static DChocMIDlet instance;

   // Singleton pattern method to get access to the instance of this application
   public static DChocMIDlet getInstance() {
      return instance;
   }

   /**
    * Registers this instance, reads the application properties and shows the first screen if the game has not been
    * started yet.
    */
   protected DChocMIDlet() {
      // Set before anything else, so getInstance() and setCurrent() work from here on.
      instance = this;
      GameView.init(this);
      mscreen = new MScreen(this);
      try {
         // A missing or malformed property throws and falls back to a default: -1, 100, 2 and
         // false.
         MaxDemoTime = Long.parseLong(getAppProperty("DEMOTIME"));
      } catch (Exception e) {
         MaxDemoTime = -1;
      }
      try {
         VibrationTime = Integer.parseInt(getAppProperty("VIBRATIONTIME"));
      } catch (Exception e) {
         VibrationTime = 100;
      }
      try {
         Maxlevel = Integer.parseInt(getAppProperty("MAXLEVEL"));
      } catch (Exception e) {
         Maxlevel = 2;
      }
      try {
         Settings.vibrationEnabled = getAppProperty("MVIBRATE").equalsIgnoreCase("true");
      } catch (Exception e) {
         Settings.vibrationEnabled = false;
      }
      // The first screen is shown only once.
      if (!isStart && !firstScreenShown) {
         firstScreenShown = true;
         mscreen.showFirstScreen();
         isEnterlib = true;
      }
   }

   /***
    * The game loop of the Game class
    */
   public void run() {
      try {
         // Run init only once
         if (!firstRunDone) {
            // frameDeltas must exist before resetTimer, which walks it. Calling resetTimer before
            // the first run would fail.
            frameDeltas = new int[8];
            resetTimer();
            GameView.loadStrings();
            appEventOccurred(APP_EVENT_START);
            firstRunDone = true;
         }

         // Handled before the time step. startApp already reset lastFrameTime, so the paused
         // interval is not counted.
         if (resumeRequested) {
            appEventOccurred(APP_EVENT_RESUME);
            GameView.updatePlayer(1);
            paused = false;
            resumeRequested = false;
            GameView.refreshScreen();
         }
         if (!paused && !exitRequested) {
            // Calculate time delta for logic
            long now = System.currentTimeMillis();
            int realDeltaTime = (int) (now - lastFrameTime);
            lastFrameTime = now;
            // Rolling sum of the last 8 deltas, each capped at 500 ms in the sum. E.g. eight 40s
            // sum to 320; a 3000 ms frame replaces a 40 with 500, giving 780 and deltaTime 97.
            accumulatedTime -= Math.min(frameDeltas[frameIndex], 500);
            accumulatedTime += Math.min(realDeltaTime, 500);
            frameDeltas[frameIndex] = realDeltaTime;
            // The mask 7 and the shift by 3 both assume exactly 8 slots.
            frameIndex = (frameIndex + 1) & 7;
            int deltaTime = accumulatedTime >> 3;
            // if frame too slow and not skip curent frame
            if (!skipPauseOnce && getRealDeltaTime() > 2000) {
               GameView.resetPlayback();
               GameView.releasePlayers();
               appEventOccurred(APP_EVENT_PAUSE);
               GameView.updatePlayer(0);
               appEventOccurred(APP_EVENT_RESUME);
               GameView.updatePlayer(1);
            }
            // Both skip flags are one-shot and cleared every running frame.
            skipPauseOnce = false;

            if (!skipTimerOnce) {
               GameView.getPromoScreen().update(getRealDeltaTime());
            }
            skipTimerOnce = false;

            GameView.processKeyEvents();

            // Update logic
            logicUpdate(deltaTime);

            // Update player
            GameView.updatePlayer(2);
            GameView.refreshScreen();
         }

         // A frame lasts at least 15 ms, like a phone's screen refresh: on a host that draws in no
         // time, the averaged deltaTime would round down to 0 and the game clocks stand still.
         Thread.sleep(15);
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         // Rescheduling sits in finally, so a frame that threw still continues the loop. Otherwise
         // renderPending is cleared so startApp may start a new loop.
         if (!exitRequested && !paused) {
            // on the next frame we will have a new run busy
            Display.getDisplay(this).callSerially(this);
         } else {
            synchronized (this) {
               renderPending = false;
            }
         }
      }

      // The game termination is started

      if (exitRequested && !destroyedByPlatform) {
         // Platform-driven destroys (destroyedByPlatform) skip this path; destroyApp already sent
         // APP_EVENT_EXIT for them.
         GameView.releasePlayers();
         GameView.stopMusic();
         appEventOccurred(APP_EVENT_EXIT);
         notifyDestroyed();
      }
   }

   /***
    * Always returns 0.
    */
   public static int getFPS() {
      return 0;
   }

   /***
    * Stops the game after the current run call
    */
   protected void destroyApp(boolean unconditional) {
      GameView.releasePlayers();
      GameView.stopMusic();
      // With unconditional false, exit runs on the next run() call, which sends APP_EVENT_EXIT and
      // calls notifyDestroyed.
      destroyedByPlatform = unconditional;
      exitRequested = true;
      if (unconditional) {
         appEventOccurred(APP_EVENT_EXIT);
      }
   }

   /**
    * Pauses the game once it has been started.
    */
   protected void pauseApp() {
      // Pauses before the game has started are ignored.
      if (!isStart) {
         return;
      }
      if (!paused) {
         GameView.resetPlayback();
         GameView.releasePlayers();
         appEventOccurred(APP_EVENT_PAUSE);
         GameView.updatePlayer(0);

         // run() stops rescheduling once paused is set.
         paused = true;
      }
   }

   /**
    * Schedules the first <code>run()</code> call on the first invocation; afterwards requests leaving the paused
    * state.
    */
   protected void startApp() {
      // No scheduling until the library hands control back via resumeToMIDlet.
      if (!isStart || isEnterlib) {
         return;
      }
      if (started && paused) {
         // Keeps the paused interval out of the next delta; otherwise it could trip the 2000 ms
         // slow-frame check.
         lastFrameTime = System.currentTimeMillis();
         resumeRequested = true;
         synchronized (this) {
            // renderPending guards against queuing a second run() chain, since each chain
            // reschedules itself. paused stays true until run() handles resumeRequested.
            if (paused && !renderPending) {
               renderPending = true;
               Display.getDisplay(this).callSerially(this);
            }
         }
      } else if (!started) {
         GameView.showCanvas(true);
         synchronized (this) {
            if (!renderPending) {
               renderPending = true;
               Display.getDisplay(this).callSerially(this);
            }
         }
         // Later startApp calls take only the resume branch.
         started = true;
      }
   }

   /***************************************************************************
    * @param g
    *           The graphics object used for rendering
    */
   public abstract void doDraw(Graphics g);

   /**
    * Updates the game logic with the averaged time delta.
    */
   public abstract void logicUpdate(int deltaTime);

   /**
    * Called when a key event occurred.
    * 
    * @param type
    *           Type of keyboard event.
    * @param code
    *           The key code in question.
    */
   public abstract void keyEventOccurred(int code, int type);

   /**
    * Called if a new pointer event occured on supporting platforms such as touch-screen phones.
    * 
    * @param type
    *           Type of pointer event.
    * @param x
    *           The x-coordinate of the pointer event
    * @param y
    *           The y-coordinate of the pointer event
    */
   public abstract void pointerEventOccurred(int x, int y, int type);

   /**
    * Handles application related events
    * 
    * @param type
    *           Type of the application event, one of the <code>APP_EVENT_</code> constants.
    */
   public abstract void appEventOccurred(int type);

   /***
    * Called on touch enabled devices if a new touch event was generated
    * 
    * @param touches
    *           The touches occuring in this event
    * @param gestures
    *           The gestures recognized by multi touch system
    */
   public void touchEventOccurred(int[][] touches, int[] gestures) {
   }

   /**
    * Called when a key event occurred, together with the key's characters.
    * 
    * @param type
    *           Type of keyboard event.
    * @param code
    *           The key code in question.
    * @param unicode
    *           The unicode of key
    * @param charString
    *           The characters of the key
    */
   public void keyEventOccurred(int type, int code, int unicode, char[] charString) {
   }

   /**
    * @return the highscore tables as lists of strings.
    */
   public abstract String[][] getHighscoreTables();

   /**
    * Formats a highscore entry for display.
    * 
    * @param table
    *           The index of the table as returned by the getHighscoreTables method.
    * @param position
    *           The position of the entry in the table to be returned.
    * @param score
    *           The score of the given entry.
    * @return The string representation of the entry
    */
   public abstract String getFormattedScore(int table, int position, int score);

   /***
    * @return the application ID.
    */
   public String getApplicationID() {
      return "APPLICATION_ID";
   }

   /**
    * @return the name of this application.
    */
   public String getApplicationName() {
      return GameView.getResourceText(57);
   }

   /**
    * Creates a new menu object. To use another implementation, override this method in your application.
    * 
    * @return a new menu object
    */
   public MenuView getNewMenuObject() {
      return new DefaultMenu();
   }

   /***
    * Resets the timer meaning the current time is newly set.
    */
   public void resetTimer() {
      // Requires frameDeltas, which exists only after the first run().
      lastFrameTime = System.currentTimeMillis();
      frameIndex = 0;
      for (int i = 0; i < frameDeltas.length; i++) {
         frameDeltas[i] = 0;
      }
      accumulatedTime = 0;
   }

   /**
    * @return The time difference between the last two run calls
    */
   public int getRealDeltaTime() {
      // The slot just before frameIndex holds the latest raw delta, wrapping at 0, e.g. frameIndex
      // 0 reads slot 7.
      int i = frameIndex - 1;
      if (i < 0) {
         i = frameDeltas.length - 1;
      }
      return frameDeltas[i];
   }

   /**
    * Draws a letterbox; empty by default.
    * 
    * @param g
    *           the graphics context to be used for drawing operations
    * @param side
    *           the letterbox side to be drawn, one of the <code>LETTERBOX_</code> constants
    * @param source
    *           vertical index offset from which the letterboxes are to be drawn
    * @param rows
    *           number of rows used to draw the letter boxes.
    */
   public void drawLetterBox(Graphics g, int side, int source, int rows) {
   }

   public void doPostDraw(Graphics g) {

   }

   /**
    * Draws a custom soft key area; empty by default.
    * 
    * @param g
    * @param width
    * @param height
    * @param leftIsDown
    * @param rightIsDown
    */
   public void drawCustomSoftkeyArea(Graphics g, int width, int height, int leftIsDown, int rightIsDown) {
   }

   /**
    * Draws a custom mouse cursor; empty by default.
    * 
    * @param g
    * @param x
    * @param y
    */
   public void drawMouseCursor(Graphics g, int x, int y) {
   }

   /**
    * Empty stub.
    */
   public void start() {
   }

   /**
    * Empty stub.
    */
   public void resume() {
   }

   /***
    * Replace the foreground screen.
    * 
    * @param foreground
    *           Defines the new foreground screen
    */
   public static void setCurrent(Displayable foreground) {
      Display.getDisplay(instance).setCurrent(foreground);
   }

   public static boolean openBrowser(String url) {
      boolean opened = true;
      try {
         // The platform request can pause the MIDlet, so the next slow-frame check is skipped.
         skipPauseOnce = true;
         // Returns true whenever no exception occurs, even if platformRequest returns false. A
         // true result requests exit through run().
         if (instance.platformRequest(url)) {
            instance.destroyApp(false);
         }
      } catch (Exception ex) {
         opened = false;
      }
      return opened;
   }

   /***
    * Terminates the application
    */
   public void exitApplication() {
      exitRequested = true;
   }

   /**
    * Sets the <code>skipPauseOnce</code> flag, so that the slow frame check of the next cycle is skipped.
    */
   public static void skipManualPause() {
      skipPauseOnce = true;
   }

   public static void skipLoop() {
   }

   public static void skipTimer() {
      skipTimerOnce = true;
   }

   public void controllerEventOccurred(int source, int type, int data0, int node, int data1) {
      GameView.noOp();
   }

   // Maps controller codes to keypad key codes.
   public int mapControllerEventToGameAction(int keyCode) {
      // Return values are MIDP Canvas key codes: KEY_NUM0..9 are 48..57, KEY_STAR 42, KEY_POUND
      // 35. -100 is returned for any other code.
      switch (keyCode) {
      case -1007:
         return 48;
      case -1006:
         return 35;
      case -1005:
         return 42;
      case -1004:
         return 53;
      case -1003:
         return 54;
      case -1002:
         return 52;
      case -1001:
         return 56;
      case -1000:
         return 50;
      default:
         return -100;
      }
   }

   public void skipLogicUpdate(boolean diff) {
      GameView.resetPlayback();
      GameView.releasePlayers();
   }

   /***
    * @return the registration configuration.
    */
   public int iRegGetConfiguration() {
      return 1;
   }

   /***
    * @return always true.
    */
   public boolean iRegWillShowPopup() {
      return true;
   }

   /***
    * Not implemented by default.
    * 
    * @param type
    *           The type of the registration event
    * @param result
    *           The result of the registration event
    */
   public void iRegNotifyRegistrationEvent(boolean type, boolean result) {
   }

   /***
    * @return always false.
    */
   public static boolean isDisclaimerScreenActive() {
      return false;
   }

   /***
    * Not implemented by default.
    * 
    * @param enabled
    */
   public static void enableDisclaimerTimer(boolean enabled) {
   }

   /***
    * Not implemented by default.
    */
   public static void skipDisclaimer() {
   }

   public void resumeToMIDlet() {
      // Clearing isEnterlib lets startApp proceed. The first call marks the game started and
      // schedules the first run().
      isEnterlib = false;
      if (!isStart) {
         started = false;
         isStart = true;
         try {
            startApp();
         } catch (Exception e) {
         }
         return;
      }
      if (getInstance().getGameMode() == 1) {
         forceRefeshMain = true;
         skipFrame = 4;
      }
      try {
         startApp();
      } catch (Exception e) {
      }
      // Runs after startApp, whose exceptions are ignored.
      GameView.showCanvas(true);
      isResumeformPurchase = true;
   }

   /**
    * The vibration length for a touch, or 0 while vibration is off.
    */
   public int getVibrationTime() {
      return vibrationOn ? VibrationTime : 0;
   }

   public void setVibration(boolean on) {
      vibrationOn = on;
   }

   /**
    * 9 for a platform that ships several languages, so that GameView offers the choice; 0 for one
    * language only.
    */
   public static int getPlatform() {
      return isMultiLang ? 9 : 0;
   }

   public void commandAction(Command c) {
      mscreen.commandAction(c);
   }

   public void eventAction(int eventType, String control) {
      mscreen.eventAction(eventType, control);
   }
}
