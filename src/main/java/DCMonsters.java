/*
 * Drives startup and frame handling on top of DChocMIDlet. logicUpdate runs a six-step setup, one
 * step per call, while doDraw shows a progress bar. It then hands control to a LevelController
 * built around DemoMenuScreen. After that, pendingFlow is copied into currentFlow at the start of
 * each logic update, and input, lifecycle, touch and controller events are forwarded to it. The
 * text styles from createTextStyles are shared with DefaultMenu and the status bar, and
 * loadKeyLabels fills GameView's language entries again whenever setLanguage runs.
 */
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCMonsters extends DChocMIDlet implements GameCallbacks {

   /**
    * The menu flow built in setup case 3. The end of setup and switchFlowProcessor both make it
    * the pending flow.
    */
   private LevelController loadingFlow;
   private LevelController currentFlow;
   /**
    * Flow to show next. logicUpdate copies it into currentFlow before updating, so a switch takes
    * effect on the next logic update.
    */
   private LevelController pendingFlow;
   private boolean flowStarted;
   private boolean showingLoading;
   private int setupStepCount;
   private int setupStep;
   /**
    * Progress reported by the current flow. doDraw keeps showing the bar until it is -1, and after
    * that logicUpdate stops polling it.
    */
   private int loadProgress;
   private boolean dataLoaded;

   private BitmapFont titleTextStyle;
   private BitmapFont bodyTextStyle;
   private BitmapFont captionTextStyle;

   private static int loadingBarY;
   private static int loadingBarHeight;

   private static boolean pendingFlag = false;
   public static boolean USE_GRAPHICAL_FONT = false;
   private static boolean consumedFlag = false;

   private static String[] highscoreNames = null;

   public DCMonsters() {
   }

   public void logicUpdate(int deltaTime) {
      try {
         // Multi-step initialisation on the first several calls
         if (!flowStarted && !showingLoading) {
            // Prepare progress bar steps
            setupStepCount = 6;
            setupStep = 0;
            // showingLoading is set only after setupStepCount, so doDraw's division by
            // setupStepCount never sees zero.
            showingLoading = true;
            return;
         }

         if (!flowStarted && showingLoading) {
            // One case runs per call and the bar shows setupStep*50/6. For example, it shows 25
            // after three steps and reaches 50 before the switch to the flow.
            if (setupStep < setupStepCount) {
               switch (setupStep) {
               case 0: {
                  // Step 1: initialise resource loader
                  ResourceLoader.init();
                  break;
               }
               case 1: {
                  // Step 2: create text style resources
                  createTextStyles();
                  break;
               }
               case 2: {
                  // Step 3: add DefaultMenu sprite set
                  DefaultMenu.addSprites(
                        new Sprite(new int[] { 262151,
                                               262153,
                                               262152 }),
                        new Sprite(new int[] { 262154,
                                               262156,
                                               262155 }));
                  break;
               }
               case 3: {
                  // Step 4: create the menu flow
                  loadingFlow =
                        new LevelController(65536,
                              new DemoMenuScreen(this,
                                    captionTextStyle,
                                    titleTextStyle,
                                    bodyTextStyle));
                  break;
               }
               case 4: {
                  // Step 5: load the soft-key labels
                  loadKeyLabels();
                  break;
               }
               case 5: {
                  // Step 6: load all queued resources
                  for (int i = 0; i < ResourceLoader.getCount(); i++) {
                     ResourceLoader.loadNext();
                  }
                  break;
               }
               }
               setupStep++;
               return;
            }
            // All steps done — transition to menu flow
            flowStarted = true;
            showingLoading = false;
            pendingFlow = loadingFlow;
            // Restarts the frame timer so the time spent in setup is not averaged into the next
            // deltaTime. That time would also trip DChocMIDlet's over-2000 ms slow-frame pause and
            // resume.
            resetTimer();
            return;
         }

         // currentFlow stays null until the call after setup ends, so the null checks in the event
         // handlers also cover the loading phase.
         if (pendingFlow != currentFlow) {
            currentFlow = pendingFlow;
         }

         if (currentFlow != null) {
            currentFlow.update(deltaTime);
            // Once getProgress has returned -1, the flow counts as loaded and is no longer polled.
            if (loadProgress != -1) {
               loadProgress = currentFlow.getProgress();
            }
         }
      } catch (Exception e) {
         // Exceptions are printed and swallowed, so a failing frame does not stop later calls.
         System.out.println("*** logic Exception ***");
         e.printStackTrace();
      }
   }

   // Creates graphical or system-font text styles
   private void createTextStyles() {
      try {
         Image h2TitleImage = null;
         Image h3BodyImage = null;
         Image h3CaptionImage = null;

         Font h2TitleFont = null;
         Font h3BodyFont = null;
         Font h3CaptionFont = null;

         if (USE_GRAPHICAL_FONT) {
            h2TitleImage = GameView.loadImage(196611);
            h3BodyImage = GameView.loadImage(196609);
            h3CaptionImage = GameView.loadImage(131072);
         }

         // Each style falls back to a system monospace font when graphical fonts are off or its
         // image came back null.
         if (!USE_GRAPHICAL_FONT || h2TitleImage == null) {
            h2TitleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
         }
         if (!USE_GRAPHICAL_FONT || h3BodyImage == null) {
            h3BodyFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
         }
         if (!USE_GRAPHICAL_FONT || h3CaptionImage == null) {
            h3CaptionFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
         }

         // If any openStream call throws IOException, the catch below skips every later
         // assignment, including the sharing with DefaultMenu and the status bar.
         titleTextStyle =
               new BitmapFont(h2TitleImage,
                     (USE_GRAPHICAL_FONT ? GameView.openStream(262144) : null),
                     h2TitleFont, 0xFFFFFF, -1);

         bodyTextStyle =
               new BitmapFont(h3BodyImage,
                     (USE_GRAPHICAL_FONT ? GameView.openStream(196610) : null),
                     h3BodyFont, 0xFFFFFF, 0);

         captionTextStyle =
               new BitmapFont(h3CaptionImage,
                     (USE_GRAPHICAL_FONT ? GameView.openStream(196608) : null),
                     h3CaptionFont, 0xFFFFFF, 0);

         // Share styles with DefaultMenu
         DefaultMenu.itemStyle = captionTextStyle;
         DefaultMenu.titleStyle = titleTextStyle;
         DefaultMenu.bodyStyle = bodyTextStyle;

         GameView.setStatusBarFont(bodyTextStyle);

      } catch (java.io.IOException e) {
         // ignored
      }
   }

   // Reads the soft-key entries: key code, label text id, image id and priority
   private void loadKeyLabels() {
      if (dataLoaded) {
         return;
      }

      // remaining starts at data.getHeight() and drops by 11 per entry, so a value of 33 reads
      // three entries. An EOFException also ends the loop.
      Metered data = GameView.loadFrame(3473418);

      int remaining = data.getHeight();
      try {
         while (remaining > 0) {
            int keyCode = data.getWidth();
            int textId = data.getCount();
            boolean cached = data.getWidth() == 1;
            int imageId = data.getCount();
            int priority = data.getWidth();
            remaining -= 11;

            Actor actor = null;

            // An imageId of -1 means the entry has no image. cached picks an actor held by
            // ResourceLoader over a new one.
            if (imageId != -1) {
               if (cached) {
                  actor = ResourceLoader.getActor(imageId);
               } else {
                  actor = new Actor(imageId);
               }
            }

            if (actor != null) {
               // The actor is initialised but not kept; only keyCode, textId and priority reach
               // GameView.
               actor.init();
            }

            GameView.putLanguageEntry(keyCode, textId, priority);
         }
      } catch (EOFException e) {
         // end of data — expected
      }

      // Set even when reading stopped at the end of the data, so later calls return at once until
      // setLanguage clears the flag.
      dataLoaded = true;
   }

   public void doPostDraw(Graphics g) {
      if (currentFlow != null) {
         // Only the static LevelController.prepare runs here; g is not used.
         LevelController.prepare();
      }
   }

   public void doDraw(Graphics g) {
      try {
         ShapeRenderer renderer = GameView.getRenderer();
         renderer.setGraphics(g);

         if (showingLoading) {
            // Progress bar shows during the multi-step init sequence
            drawLoadingScreen(setupStep * 50 / setupStepCount);
            return;
         }

         if (currentFlow != null) {
            // Second half of the bar: a loadProgress of 60 draws 50 + (60 >> 1) = 80 percent.
            if (loadProgress != -1) {
               // Second phase: flow still loading
               drawLoadingScreen(50 + (loadProgress >> 1));
               return;
            }
            currentFlow.paint(g);
         }
      } catch (Exception e) {
         System.out.println("*** render Exception ***");
         e.printStackTrace();
      }
   }

   public void keyEventOccurred(int keyCode, int eventType) {
      try {
         // Keys are dropped while setup runs.
         if (showingLoading) {
            return;
         }
         if (currentFlow != null) {
            // The key code and event type are passed on to the flow's pointerPressed.
            currentFlow.pointerPressed(keyCode, eventType);
         }
      } catch (Exception e) {
         System.out.println("*** keyEventOccurred Exception ***");
         e.printStackTrace();
      }
   }

   public void pointerEventOccurred(int x, int y, int type) {
      if (showingLoading) {
         return;
      }
      if (currentFlow != null) {
         // Every pointer event goes to pointerDragged, whatever its type.
         currentFlow.pointerDragged(x, y, type);
      }
   }

   // Forwards lifecycle events to the current flow
   public void appEventOccurred(int eventType) {
      if (showingLoading) {
         return;
      }
      if (currentFlow != null) {
         // Resume refreshes the flow and APP_EVENT_ACTIVATE_LICENSE_MANAGER releases it. Other
         // events, such as pause and exit, are not forwarded.
         if (eventType == APP_EVENT_RESUME) {
            currentFlow.refresh();
         } else if (eventType == APP_EVENT_ACTIVATE_LICENSE_MANAGER) {
            currentFlow.release();
         }
      }
   }

   public String[][] getHighscoreTables() {
      // One table, whose single label is resource text 63.
      String[] scoreLabels = { GameView.getResourceText(63) };
      return new String[][] { scoreLabels };
   }

   public String getFormattedScore(int tableIndex, int position, int score) {
      // Scores print as plain decimal, so 1500 gives "1500"; the table and position are not used.
      return "" + score;
   }

   public void switchFlowProcessor(int unused) {
      // Whatever the argument, the menu flow becomes pending and replaces currentFlow on the next
      // logicUpdate.
      pendingFlow = loadingFlow;
   }

   public void setLanguage(int langIndex) {
      // flowStarted is set only after setup case 3 has built loadingFlow, so the flow exists when
      // activate is called.
      if (flowStarted) {
         loadingFlow.activate();
      }
      GameView.setLanguage(langIndex);
      // Forces loadKeyLabels past its guard so entries are re-read for the new language.
      dataLoaded = false;
      loadKeyLabels();
   }

   // Simple progress bar shown during loading
   public static void drawLoadingScreen(int percent) {
      ShapeRenderer renderer = GameView.getRenderer();
      renderer.setFillColor(0x231200);
      renderer.fillRect(0, 0, GameView.getScreenWidth(), 400);
      // Bar geometry is computed once and cached in static fields. Zero marks it as not yet
      // computed, and the minimum of 5 keeps it from staying zero.
      if (loadingBarHeight == 0) {
         // Height is barY*8/208, with a minimum of 5. A barY of 260 gives 10, while a barY of 100
         // gives 3, which is raised to 5.
         loadingBarHeight = GameView.getBarY() << 3;
         loadingBarHeight /= 208;
         if (loadingBarHeight < 5) {
            loadingBarHeight = 5;
         }
         // Subtraction binds before the shift, so this is (barY - height) / 2; 260 and 10 give
         // 125.
         loadingBarY = GameView.getBarY() - loadingBarHeight >> 1;
      }
      // Width is 88/176 of the screen, which is half. A 240-pixel screen gives 120, centred at x
      // 60, and 50 percent fills (120 - 4) * 50 / 100 = 58 pixels.
      int barWidth = GameView.getScreenWidth() * 88;
      barWidth /= 176;
      int barX = (GameView.getScreenWidth() - barWidth) >> 1;
      int barHeight = loadingBarHeight;
      int barY = loadingBarY;
      int fillWidth = (barWidth - 4) * percent / 100;
      renderer.setFillColor(0xFFFFFF);
      // Draws a white box with a black outline, then the black fill inset by 2 pixels on each
      // side.
      renderer.fillRect(barX, barY, (barWidth - 1), (barHeight - 1));
      renderer.setFillColor(0);
      renderer.drawRect(barX, barY, (barWidth - 1), (barHeight - 1));
      renderer.setFillColor(0);
      renderer.fillRect((barX + 2), (barY + 2), fillWidth, (barHeight - 4));
   }

   public void drawLetterBox(Graphics g, int side, int source, int rows) {

   }

   /**
    * Forwarded without the showingLoading check; currentFlow is still null during setup, so
    * nothing reaches a flow then.
    */
   public void controllerEventOccurred(int eventId, int param1, int param2, int param3, int param4) {
      if (currentFlow != null) {
         currentFlow.setRegion(eventId, param1, param2, param3, param4);
      }
   }

   public void touchEventOccurred(int[][] touches, int[] gestures) {
      if (showingLoading) {
         return;
      }

      // The touch and gesture arrays go to the flow unchanged through setLinks.
      if (currentFlow != null) {
         currentFlow.setLinks(touches, gestures);
      }
   }
}
