/*
 * Runs the menus, loading screens, info pages and game play of a state-driven shell by
 * implementing the LevelView callbacks. The host calls onStateChange on each change of state,
 * update and paintScreen every frame, the key and pointer handlers on input, and loadStep,
 * releaseState and onStateExit around loading. Each callback switches on the integer state and
 * forwards the work to one of these: the owned GameScreen (state 43), the promo panel, the
 * high-score panel, SplashScreen (47), or a sprite or wrapped text page (29, 30, 41, 42). The
 * constructor reads language, vibration and progress records, and saveSettings, saveGame and
 * clearSavedGame write them back. Music follows the state through updateTimerMode, and the demo
 * clock fields on the MIDlet instance are started, paused, shifted and reset at fixed states and
 * menu items.
 */
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DemoMenuScreen implements LevelView
{
    /**
     * Set by menu item 22 and cleared by clearSavedGame. In state 43 it is one of the conditions
     * for entering a finished game's result into the high-score panel.
     */
    private static boolean hasSavedGame = false;
	/**
	 * Written by menu item 4. It is applied to the menu on entering state 0 or 42 and then set
	 * back to -1.
	 */
	private int savedFocus = -1; // stores focused item in the main game menu when entering the game;
	// -1 means that no memorised focus

    public static boolean[] visitedFlags = new boolean[ EnemyData.flagSlots.length ];

    /**
     * Created in loadStep state 4 step 0 and released in releaseState state 4. It is advanced in
     * states 29, 41 and 42 and drawn in state 29.
     */
    private Sprite currentForm ;
	/**
	 * Lines of resource text 57, wrapped to the screen width less 14 pixels in loadStep state 4.
	 * They are drawn centred in state 30.
	 */
	private String[] pageLines;
	/**
	 * Receives every language change: from the settings record in the constructor and from menu
	 * items 46 and 50.
	 */
	private GameCallbacks owner ;
    /**
     * Built at most once by createLoadingLayer and kept for the life of the class, because the
     * field is static.
     */
    public static Sprite loadingLayer;

    /**
     * Resource text 58. It is reloaded on each loading layer setup and after each language change,
     * and paintProgress draws it only while showingHint is set.
     */
    private static String hintText;

    private static final boolean isReady = true;

	private int budget = 5 * 1000; // time left before the state 30 screen closes by itself
	/**
	 * Set by a back key or a tap in states 29 and 30. The next update in states 29, 30, 41 or 42
	 * clears it and returns -2.
	 */
	private boolean skipNextKey;

    private GameScreen gameView;

    // the local currently running menu
    private  DefaultMenu currentMenu;

    /**
     * Set at the end of onStateChange. refresh uses it to restart the music for the state that is
     * currently shown.
     */
    private int currentState;
    /**
     * Set by refresh when the previous state was 7. It is cleared by the next update, which
     * returns 10 only when that update is for state 43.
     */
    private boolean pendingStart;
    private int lastTimerMode = -1; // the most recently started music; -1 means none

    /**
     * -1 while no language has been chosen. Command 48 is enabled only while this and
     * GameView.localeIndex are both -1.
     */
    private int languageIndex = -1;

    // key sequence that enables the cheat mode
    private static final int[] cheatCodeSequence = { 50, 52, 52, 54, 55, 48 } ;
    /**
     * Once set, it is never cleared here. It keeps the score out of the high-score panel and makes
     * saveGame return without writing.
     */
    private boolean cheatActivated;
    /**
     * Ring of the last cheatCodeSequence.length keys pressed in state 0. It is allocated on the
     * first such key.
     */
    private int[] keyHistory;
    /**
     * Count of keys stored in keyHistory. The slot for the next key is keyCount modulo the
     * sequence length.
     */
    private int keyCount;

    /**
     * Message box opened when the key sequence matches. paintMenu draws it only over state 0, and
     * update disposes of it when popupTimer runs out.
     */
    private  DefaultMenu popup;
    /**
     * Milliseconds left before the popup closes. A value of 0 or less means no countdown is
     * running.
     */
    private int popupTimer;

    /**
     * High-score panel. It is updated and painted in states 36 and 46, and the result of a
     * finished game is entered into it from state 43.
     */
    private  HighscoreMenu optionsPanel;

    /**
     * True only between entering state 43 and entering state 0, 42, 4 or 25. While it is false,
     * every update first calls DChocMIDlet.skipTimer.
     */
    private boolean demoRunning;

    /**
     * Promo panel. It drives states 33 to 35, 44, 45 and 65536, and supplies the label for item 0
     * in state 0.
     */
    private MenuItem menuPanel;
    /**
     * Result of menuPanel.handleKey(2), taken at construction. It is reported for command 49 and
     * decides whether loadStep state 3 resets the panel.
     */
    private boolean soundEnabled;
    /**
     * Result of optionsPanel.updateMode(2), taken at construction. It is reported for command 51
     * and decides whether loadStep state 3 builds the high-score menus.
     */
    private boolean musicOn;
    /**
     * Armed by armSkipKey. The next update returns 0 at once, before any time is added, so the
     * elapsed time of that frame is dropped.
     */
    private boolean skipKeyFlag;

    /** <p>Set when the menu screen reports mode 4.</p> */
    private boolean isSpecialMode = false;

    /** <p>Small monospace font.</p> */
    private BitmapFont smallFont;
    /**
     * Font for the wrapped text page of state 30.
     */
    private BitmapFont mainFont;
    /**
     * Font for the hint line drawn under the progress bar.
     */
    private BitmapFont hintFont;

    /**
     * While set, state 0 has one load step instead of two. releaseState for state 0 clears it.
     */
    private boolean quitPending;

    /**
     * Set by menu item 2 and never cleared here. Once set, the hint shows on every later progress
     * screen.
     */
    private static boolean showingHint = false;

    /**
     * Game mode picked in the menu: 0 from item 5, 2 from item 6, 1 from item 7. Item 22 copies it
     * into GameState.levelOutcome.
     */
    public static int gameMode;

    /**
     * Holds each sprite made for the loading layer. Because loadingLayer is built only once, the
     * vector holds at most one element.
     */
    private static Vector loadedLayers;

    /**
     * The panels are fetched before the fields derived from them, then the saved progress is
     * loaded, and then the settings record fixes the language and vibration. Each return in the
     * settings branch skips the locale fallback at the end.
     */
    public DemoMenuScreen( GameCallbacks listener, BitmapFont fontBold, BitmapFont fontRegular, BitmapFont fontItalic )
    {
        this.owner = listener ;
        this.gameView = new GameScreen( fontBold, fontRegular, fontItalic );
        this.hintFont = fontItalic;
        this.mainFont = fontBold;
        this.optionsPanel = GameView.createHighscoreMenu() ;
        this.musicOn = optionsPanel.updateMode( 2 ) ;
        this.menuPanel = GameView.getPromoScreen();
        // A count of 4 marks the special mode. The same count also makes saveGame return without
        // writing.
        this.isSpecialMode = ( menuPanel.getCount() == 4 );
        this.soundEnabled = menuPanel.handleKey( 2 );
        // If an IOException is thrown, smallFont stays null, and onMenuInit then passes null fonts
        // to the menus of items 7 and 8.
        try { this.smallFont = new BitmapFont( null, null, Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL ), 0, -1 ); new BitmapFont( null, null, Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL ), 0x00ffffff, 0 ); } catch ( IOException ignored ) {}
        // restore progress:
        DChocMIDlet.skipManualPause();
        // A "gamedata" record is read in the same order saveGame writes it: the score data first,
        // then GameState.onResume. A record that ends early is treated as no save at all:
        // clearSavedGame resets progress and overwrites the record with null.
        DataReader record = GameView.loadFrameByName("gamedata");
        if (null != record) {
            try {
                GameScreen.readScore( record );
				GameState.onResume();
            } catch ( EOFException ignored ) {
                clearSavedGame();
            }
        }

        lastTimerMode = -1;
        DChocMIDlet.skipManualPause();
        // First guess at the language: the current one when string 7 exists, 0 when there is only
        // one language, otherwise it stays -1. A settings record read below overrides this guess.
        if ( GameView.getString( 7 ) != null ) {
            languageIndex = GameView.getLanguage();
        } else if ( GameView.getLanguageTable().length == 1 ) {
            languageIndex = 0;
        }
        // Layout of the settings record, matching saveSettings: an int language index, then a
        // boolean vibration flag present only when Settings.vibrationEnabled is set.
        record = GameView.loadFrameByName( "settings" );

        if ( Settings.vibrationEnabled ) {
            GameView.setVibration( true );
        }

        if ( record != null ) {
            try {
                languageIndex = record.readInt();
                // check the saved language
                if (languageIndex < 0 || languageIndex >= GameView.getLanguageTable().length) {
                    languageIndex = 0;
                }
                // set the language
                owner.setLanguage( languageIndex );

                if ( Settings.vibrationEnabled ) {
					GameView.setVibration( record.readBoolean() );
                }
                return;
            } catch ( EOFException ignored ) {
                // A record that ends before the vibration flag keeps the language already applied
                // and leaves vibration as it was.
                return;
            }
        } else {
            // no saved locale
            if ( GameView.localeIndex != -1 ) {
                GameView.setLanguage( GameView.localeIndex );
            }
        }
    }


    public final void refresh()
    {
		// Forgetting the last mode makes updateTimerMode start the music again, even when the mode
		// is the same as before.
		lastTimerMode = -1;
        if (GameState.previousState == 7) {
            pendingStart = true;
		}
		updateTimerMode(currentState);
    }


    /**
     * Returns -1 to stay in the state, 0 when the frame is skipped, and -2, -3, 10, 11 or 12 as
     * the state's result. In state 65536 it returns the value reported by the promo panel. The
     * shared clocks are advanced before the per-state work, so all the components see the same
     * time.
     */
    public final int update( int state, int msec )
    {
        if ( !demoRunning ) {
            DChocMIDlet.skipTimer();
        }

        if (skipKeyFlag) {
            skipKeyFlag = false;
            return 0;
        }

        MathUtil.addTime(msec);
        Scroller.advance(msec);

		// The flag is consumed in every state, but it only produces a result, 10, when the update
		// is for state 43.
		if ( pendingStart ) {
			pendingStart = false;
            if ( state == 43 ) { return 10; }
        }
        int next;

        switch ( state ) {
			case 29:
			case 41:
			case 42: {
                // The page stays open until the sprite reports that it has finished or a skip has
                // been requested. In both cases -2 is returned and the skip flag is cleared.
                if (!skipNextKey && !currentForm.isFinished()) {
					currentForm.update(msec);
					break;
				}
				skipNextKey = false;
				return -2;
			}
			case 30: {
				if (skipNextKey) {
					skipNextKey = false;
					return -2;
				}
				// The budget is set to 5000 ms on entering state 30 and reduced here. Example: after
				// 100 calls of 50 ms it is 0, and the next call takes it below 0 and returns -2.
				budget -= msec;
				if (budget < 0) {
					return -2;
				}
				break;
			}
            case 33:
            case 34:
            case 35:
            case 44:
            case 45: {
                // A nonzero value from the panel ends the state. A value of 4 turns on the special
                // mode, and state 35 reports -3 where the other states report -2.
                if ( ( next = menuPanel.getItemHeight( msec ) ) != 0 ) {
                    isSpecialMode = ( next == 4 );
                    if ( state == 35 ) {
                        return -3;
                    }
                    return -2;
                }
                break;
            }

            case 36:
            case 46: {
                if ( optionsPanel.update( msec ) != 0 )
                {
                    return -2;
                }
                break;
            }

            case 43: {
                // Results from gameView.tick are handled here: 3 means back to the menu (12), 1
                // gives 10, and 2 means the game is over. Any other value keeps the game running.
                if ((next = gameView.tick(msec)) == 3) {
                    // back to menu now; the state will be then changed to the game-menu
                    GameScreen.exitRequested = true;
                    gameView.resetToMenu();
                    return 12;
                }

                if ( next == 1 ) {
                    return 10;
                }

                if ( next == 2 ) {
                    // the high score when not cheating
                    if (hasSavedGame && GameState.levelOutcome != 2 && !cheatActivated ) {
                        optionsPanel.insertScore(0, new int[]{ GameState.stageIndex + Level.cycleIndex }, null);
                        if (optionsPanel.updateMode(1)) {
                            return 11;
                        }
                    }
                    // the game is finished
                    return 12;
                }
                break;
            }
            case 47: {
                next = -1 ;
                // Returns before the popup countdown, so no popup time passes while the splash
                // screen is shown.
                if ( SplashScreen.update( msec ) ) {
                    next = -2 ;
                }
                return next;
            }

			case 65536: {
				return menuPanel.getItemHeight( msec );
			}
			case 65537: {
				return -2;
			}
			default: { break; }
		}
        // close the popup when its time is over
        if ( popupTimer > 0 ) {
            popupTimer -= msec;
            if ( popupTimer <= 0 ) {
                if ( popup != null ) {
                    popup.dispose();
                    popup = null;
                }
            }
        }
        return -1;
    }

    /**
     * States 17, 18 and 65537 draw nothing. Every other drawing state paints its own background
     * before its component, except 43, 47 and 65536.
     */
    public final void paintScreen( int viewType, Graphics g )
    {
        ShapeRenderer r = GameView.getRenderer();
        // caution: assumes the graphics is already properly translated to the requested clip area
        r.setGraphics( g );

        switch ( viewType )
        {
            case 17: {
                return;
            }
            case 18: {
                return;
            }
            case 29: {
                r.setFillColor( 0x00ffffff );
                // The fill is a fixed 400 pixels high. The sprite is drawn at the middle of the
                // screen width and at half of the bar's y position.
                r.fillRect( 0, 0, GameView.getScreenWidth(), 400 );
                currentForm.draw( g, GameView.getScreenWidth() >> 1, GameView.getBarY() >> 1 );
                return;
            }
            case 30: {
                int width = GameView.getScreenWidth();
                // clear the text area with the back color
                r = GameView.getRenderer();
                r.setFillColor( 0x00231200 );
                r.fillRect( 0, 0, width, 400 );
                // draw the text
                BitmapFont f = mainFont;
                int y = f.getLineHeight();
                for (int i = 0; i < pageLines.length; i++) {
                    // The text block is centred above the bar: top = (barY - lineHeight * lines)
                    // >> 1, and each line is lineHeight + 1 pixels below the one before. For
                    // example, a bar at 300 with 20-pixel lines and 3 lines puts the lines at 120,
                    // 141 and 162.
                    f.drawString(g, pageLines[i], width >> 1, (GameView.getBarY() - (y * pageLines.length) >> 1) + i * (y + 1), Graphics.TOP | Graphics.HCENTER);
                }
                return;
            }
            case 31:
            case 32:
            case 37:
            case 38:
            case 39:
            case 40: {
                r.setFillColor( 0x00000000 );
                r.fillRect( 0, 0, GameView.getScreenWidth(), 320 );
                return;
            }
            case 33:
            case 34:
            case 35:
            case 41:
            case 42:
            case 44:
            case 45: {
                r.setFillColor( 0x00000000 );
                r.fillRect( 0, 0, GameView.getScreenWidth(), GameView.getBarY() );
                menuPanel.paint( g );
                return;
            }
            case 36:
            case 46: {
                clearScreen();
                optionsPanel.paint( g );
                return;
            }
            case 43: {
                gameView.paint( g );
				return;
            }
            case 47: {
                SplashScreen.paint(g);
                return;
            }
            case 65536: {
                // No background is filled here, so the panel is drawn over whatever is already on
                // the screen.
                menuPanel.paint( g );
                break;
            }
            case 65537: {
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Resets the random source, does the per-state setup, saves the settings when leaving state 4,
     * updates the music and finally records the new state and menu. refresh and the key handlers
     * depend on those last two fields.
     */
    public final void onStateChange( int fromState, int toState, DefaultMenu clippedBy )
    {
        //reset the random
        MathUtil.reset();
        switch ( toState ) {
            case 0:
            case 42: {
                // reset the demo time
                if(DChocMIDlet.getInstance().getGameMode()!=1){
                    DChocMIDlet.getInstance().Begintime = -1L;
                    DChocMIDlet.getInstance().PauseTime = -1L;
                    System.out.println("demo time had reset ");
                }
                demoRunning = false;
                // Restores the menu focus that item 4 saved and then forgets it, so the focus is
                // restored only once.
                if ( savedFocus != -1 ) {
                    clippedBy.setSelection( savedFocus );
                    savedFocus = -1;
                }
                break;
            }

            case 4:
            case 25: {
                GameScreen.exitRequested = false;
                GameScreen.soundOn = false;
                // pause the demo time
                if(DChocMIDlet.getInstance().getGameMode()!=1){
                    // The pause is stamped only when a demo run has started, that is, when
                    // Begintime is not -1.
                    if ( DChocMIDlet.getInstance().Begintime != -1L ){
                        DChocMIDlet.getInstance().PauseTime = System.currentTimeMillis();
                        System.out.println("start count pause time");
                    }
                }
                demoRunning = false;
                break;
            }

            // Builds the high-score table from EnemyData.thresholds. The player's row goes at the
            // first threshold not above the score, and every row after it shows the entry of the
            // row before, so the last entry drops off. For example, with thresholds 500, 300, 100
            // and a score of 350 the table shows 500, the player's 350, then 300. A score below
            // every threshold adds no player row and leaves the selection on row 0.
            case 21: {
                String title = GameView.getResourceText( 63 );
                String scoreFormat = GameView.getResourceText( 106 );
                String ownEntry = GameView.getResourceText( 62 );
                // keys
                int binding = 1;
                // Coming from state 14 binds key 5 instead of key 1 to action 0.
                if ( fromState == 14 ) {
                    binding = 5;
                }

                clippedBy.setup( 1, EnemyData.thresholds.length, 3 );
                clippedBy.setFonts( DefaultMenu.titleStyle, DefaultMenu.itemStyle, DefaultMenu.bodyStyle );
                clippedBy.setStyle( 1 );
                clippedBy.setTitle( title, (Image) null, 1 );

                GameView.clearKeyBindings();
                GameView.setKeyBinding( binding, 0 );

                boolean found = false;  // flag indicates it we have the player's score in the list
                int selectedIndex = 0;

                for (int row = 0; row < EnemyData.thresholds.length; row++)
                {
                    if ( GameScreen.score < EnemyData.thresholds[row] )
                    {
                        clippedBy.addItem( row, new int[]{ 100, -1 }, new int[]{ 10, 6 }, new String[]{ ( row + 1 ) + ". " + GameView.getResourceText( EnemyData.labelIds[ row ] ), " " + GameView.formatMessage( scoreFormat, new String[]{ "" + EnemyData.thresholds[row] } ) }, new Sprite[]{ null, null } );
                    }
                    else if ( !found ) {
                        // the player's score takes this row
                        found = true;
                        selectedIndex = row;
                        clippedBy.setSelection( selectedIndex );
                        // focus the current row
                        clippedBy.setCursor( selectedIndex );
                        clippedBy.addItem( row, new int[]{ 100, -1 }, new int[]{ 10, 6 }, new String[]{ (row + 1) + ". " + ownEntry, GameView.formatMessage(scoreFormat, new String[]{ "" + GameScreen.score } ) }, new Sprite[]{ null, null } );
                    }
                    else
                    {
                        // the rows below the player's score are shifted down by one
                        clippedBy.addItem( row, new int[]{ 80, -1 }, new int[]{ 10, 6 }, new String[]{ ( row + 1 ) + ". " + GameView.getResourceText( EnemyData.labelIds[ row - 1 ] ), GameView.formatMessage(scoreFormat, new String[]{"" + EnemyData.thresholds[row - 1]}) }, new Sprite[]{ null, null } );
                    }
                }

                // Leaves a 2% margin on the left and top and uses 96% of the size. For example,
                // with a width of 240 this gives x = 4 and a width of 230.
                clippedBy.setBounds((GameView.getScreenWidth() << 1) / 100, (GameView.getBarY() << 1) / 100, GameView.getScreenWidth() * 96 / 100, GameView.getBarY() * 96 / 100);
                clippedBy.setSelection( selectedIndex );
                clippedBy.setCursor( selectedIndex );
                break;
            }

            case 65536: {
                // State 65536 also falls through into the level reset of state 23.
                menuPanel.handleKey( 2 );
                // no break
            }
            case 23 : {
                GameState.currentWorld = 0;
                GameState.currentLevel = 0;
                GameScreen.scoreChanged = true;
                break;
            }

            case 40: {
                DChocMIDlet.getInstance().exitRequested = true;
                break;
            }

            case 43: {
                GameScreen.exitRequested = false ;
                // The demo clock starts unless the MIDlet is in game mode 1 or the chosen outcome
                // is 2.
                if(DChocMIDlet.getInstance().getGameMode()!= 1 && GameState.levelOutcome!=2){
                    DChocMIDlet.getInstance().Begintime = System.currentTimeMillis();
                    System.out.println("demo time had start count "+"direct start game");
                }
                demoRunning = true;
                break;
            }

            case 30: {
                // The 5-second timeout of the text page is restarted each time state 30 is
                // entered.
                budget = 5 * 1000;
                break;
            }

            case 47 : {
                SplashScreen.restart();
                break;
            }

            default: {
                break;
            }
        }
        if ( fromState == 4 ) {
            saveSettings();
        }
        // Uses toState, because currentState still holds the old state at this point.
        updateTimerMode( toState );
        this.currentMenu = clippedBy;
        this.currentState = toState;
    }

    /**
     * Ignores all of its arguments and always calls GameView.updatePlayer(0).
     */
    public final void onPointerReleased( int command, int KeyCode, int id, int action ) {
        GameView.updatePlayer(0);
    }

    /**
     * Key handler. A back event is a press (action 0) of key 53, or an action-3 event whose
     * getIntValue is 0. States 31, 32, 37 to 39 and 43 hand the raw key code to the game.
     */
    public final void onPointerPressed( int state, int keyCode, int action )
    {
		int key = GameView.mapKey( keyCode );

        boolean isBackEvent = ( ( action == 0 ) && ( key == 53 ) ) || ( ( action == 3 ) && ( GameView.getIntValue( keyCode ) == 0 ) ) ;

        switch ( state )
        {
            case 0: {
                // The key sequence is watched only on presses in state 0, and only while string 16
                // exists. Each such key is swallowed, whether or not it completes the sequence.
                if ( action == 0 && GameView.getString( 16 ) != null ) {
                    if ( keyHistory == null ) {
                        keyHistory = new int[ cheatCodeSequence.length ];
                    }
                    keyHistory[ keyCount % cheatCodeSequence.length ] = key;

                    // try matching the last keys against the cheat sequence
                    int mismatch = 0;
                    // keyHistory is a ring holding the last cheatCodeSequence.length keys (six).
                    // Slot (keyCount + 1) % 6 holds the oldest key, so k walks from the oldest
                    // key to the newest. For example, on the sixth key keyCount is 5, and slots 0
                    // to 5 are compared in the order they were pressed. Unfilled slots hold 0,
                    // which is not in the sequence, so fewer than six keys can never match.
                    for( int k = 0; ( k < cheatCodeSequence.length ) && ( mismatch == 0 ); k++ ) {
                        if ( keyHistory[ ( keyCount + k + 1 ) % cheatCodeSequence.length ] != cheatCodeSequence[ k ] ) {
                            mismatch = 1;
                        }
                    }

                    // The whole sequence matched: the cheat is set, the game is paused and a
                    // centred message box opens for 2 seconds.
                    if ( mismatch == 0 ) {
                        cheatActivated = true;
                        gameView.setPaused();

                        // activate the popup
                        int popupWidth = GameView.getScreenWidth() - ( GameView.getScreenWidth() >> 2 );
                        int popupHeight = GameView.getBarY() - ( GameView.getBarY() >> 2 ) - GameView.getDefaultValue();

                        int popupX = GameView.getScreenWidth() - popupWidth >> 1;
                        int popupY = GameView.getBarY() - popupHeight >> 1;
                        // Counted down only in update.
                        popupTimer = 2000;
                        popup = new DefaultMenu();
                        popup.setup( 1, 1, 3 );
                        popup.addTextItem( 0, 1, GameView.getResourceText( 24 ), null, -1 );
                        popup.setOffset( 1, 0 );
                        popup.setStyle( 4 );
                        popup.setBounds( popupX, popupY, popupWidth, popupHeight );
                    }

                    keyCount++;
                    return;
                }
                break;
            }
            case 7: {
                return;
            }
            case 8: {
                // Keys 50 and 56 pressed on the language list apply the selected row.
                if ( ( action == 0 ) && ( ( key == 50 ) || ( key == 56 ) ) ) {
                    int j = currentMenu.getSelection();
                    // Column 0 of the language table is the label shown in the menu; column 1 goes
                    // to setStringValue.
                    GameView.setStringValue( 0, GameView.getLanguageTable()[ j ][ 1 ] );
                    return;
                }
                break;
            }
            case 17: {
                return;
            }
            case 18: {
                return;
            }
            case 21: {
                // Key 53 in the high-score table is passed to the menu as action 1, 3, unless
                // right key 3 is already mapped to code 5.
                if ( ( action == 0 ) && ( key == 53 ) && ( GameView.getRightKeyCode( 3 ) != 5 ) ) {
                    currentMenu.onKey( 1, 3 );
                }
                break;
            }
			case 29:
            case 30:
                if ( isBackEvent ) {
                    skipNextKey = true;
                    return;
                }
                break;
            case 31:
            case 32:
            case 37:
            case 38:
            case 39:
            case 43:
                gameView.onKey( keyCode, action );
                return;
            case 33:
            case 34:
            case 35:
            case 44:
            case 45:
                menuPanel.setPosition( keyCode, action ); return;
            case 36:
            case 46:
                optionsPanel.pointerPressed( keyCode, action ); return;
            case 47: {
                SplashScreen.onKey( keyCode, action ); return;
            }
            case 65536: {
                menuPanel.setPosition( keyCode, action ); return;
            }
            case 65537: { return; }
            default: { break; }
        }
	}

    /**
     * Pointer handler. Game touches, high-score panel drags, promo panel ranges and splash screen
     * skips are forwarded. A tap on states 29 to 32 only sets the skip flag.
     */
    public final void onPointerEvent( int state, int x, int y, int action )
    {
        switch ( state )
        {
            case 8: {
                if ( action == 0 ) {
                    int j = currentMenu.getSelection();
                    GameView.setStringValue( 0, GameView.getLanguageTable()[ j ][ 1 ] );
                    return;
                }
                break;
            }
            case 17: {
                return;
            }
            case 18:
            case 37:
            case 38:
            case 39: {
                return;
            }
            case 29:
            case 30:
            case 31:
            case 32: {
                if ( action == 0 ) {
                    skipNextKey = true;
                    return;
                }
                break;
            }
            case 33:
            case 34:
            case 35:
            case 44:
            case 45: {
                menuPanel.setRange( x, y, action );
                return;
            }
            case 36:
            case 46: {
                optionsPanel.pointerDragged( x, y, action );
                return;
            }
            case 41:
            case 42: {
                return;
            }
            case 43: {
                GameView.getDefaultValue();
                // the bottom strip is left to the soft keys
                if ( y < GameView.getBarY() - 25 ) {
                    gameView.onPointer( x, y, action );
                    return;
                }
                break;
            }
            case 47: {
                SplashScreen.requestSkip( action );
                return;
            }
            case 65536: {
                menuPanel.setRange( x, y, action );
                // Unlike the other panel states, 65536 breaks and does not return, which has the
                // same effect here.
                break;
            }
            case 65537: {
                return;
            }
            default: {
                break;
            }
        }
    }

	public final void onRecordChanged( int state, int[][] itemID, int[] count )
    {
        switch ( state )
        {
            case 43 :
                // In state 43, any record change resets the game screen.
                GameScreen.reset();
                break;
            default:
                break;
        }
    }

    /**
     * Reports whether a menu command is enabled. Commands 58, 63 and 68 also change state: 58
     * refreshes the frontier, 63 may move the current world back, and 68 turns soundOn off.
     */
    public final boolean isCommandEnabled( int id ) {
        switch ( id ) {
            case 48: {
                if ( languageIndex == -1 && GameView.localeIndex == -1 )
					return true;
                return false;
            }
            case 49: { return soundEnabled; }
            case 50: { return true; }
            case 51: { return musicOn; }
            case 52: { return false; }
            case 53: { return false; }
            case 54: { return true; }
            case 55:
            case 56:
            case 57: { return false; }
            case 58: {
                GameState.updateFrontier();
                // Enabled only when the selected item's state is 1. This is checked after the
                // frontier has been updated.
                if ( currentMenu.getItemState( currentMenu.getSelection() ) == 1 ) {
                    return true;
                }
                return false;
            }
            case 59: { return true; }
            case 60: {
                if ( currentMenu.getItemState( 0 ) == 1 ) {
                    return true;
                }
                return false;
            }
            case 61: {
                if ( GameState.levelOutcome == 2 ) return true;
                return false;
            }
            case 62: {
                if ( GameState.levelOutcome == 1 ) return true;
                return false;
            }
            case 63: {
                // Only true on the second-to-last world with outcome 0 and no score change. With a
                // score change, the position moves instead to the last level of the world before,
                // and false is returned. For example, with 8 stages, world 6 becomes world 5 at
                // its last level.
                boolean lastWorld = GameState.currentWorld == EnemyData.stages.length - 2
                        && GameState.levelOutcome == 0 && !GameScreen.scoreChanged;
                // step back to the last level of the previous world
                if ( GameState.currentWorld == EnemyData.stages.length - 2
                        && GameState.levelOutcome == 0 && GameScreen.scoreChanged ) {
                    GameState.currentWorld = EnemyData.stages.length - 3;
                    GameState.currentLevel = EnemyData.stages[ GameState.currentWorld ].length - 1;
                }
                return lastWorld;
            }
            case 64: {
                if ( GameState.previousState == 11 ) return true;
                return false;
            }
            case 65: { return menuPanel.handleKey( 3 ); }
            case 66: { return menuPanel.handleKey( 5 ); }
            case 67: { return true; }
            case 68: {
                GameScreen.soundOn = false;
                return false;
            }
            case 69: {
                // True when progress is ahead of the current position: either the unlock sits at
                // level 0 of the second-to-last world and the score has changed, or the current
                // world or level comes before the unlocked one. The && parts bind before the ||.
                if ( ( GameState.unlockedWorld == EnemyData.stages.length - 2 )
                        && ( GameState.unlockedLevel == 0 )
                        && GameScreen.scoreChanged
                        || ( GameState.currentWorld < GameState.unlockedWorld )
                        || ( ( GameState.currentWorld == GameState.unlockedWorld )
                        && ( GameState.currentLevel < GameState.unlockedLevel )
                ) ) {
                    return true;
                }
                return false;
            }
            case 70: { return GameScreen.exitRequested; }
            default: { return false; }
		}
    }

    /**
     * States 17 and 18 paint nothing. Full-screen menus get a white area up to the bar, other
     * menus get the white clearScreen fill, and the cheat popup is drawn on top only in state 0.
     */
    public final void paintMenu( int state, Graphics graphics, DefaultMenu menu ) {
        int width = GameView.getScreenWidth() ;
        int height = GameView.getBarY() ;

        if ( state != 18 && state != 17 ) {
            if ( isFullScreenMenu( menu ) ) {
                ShapeRenderer r;
				r = GameView.getRenderer();
                r.setFillColor( 0x00ffffff );
                r.fillRect( 0, 0, width, height );
            } else {
                // clear the back of the menu
                clearScreen() ;
            }
            menu.paint( graphics );
            if ( state == 0 && popup != null )
            {
                popup.paint( graphics );
            }
            return;
        }
    }

    /**
     * Fills the area above the bar with white.
     */
    private static void clearScreen()
    {
		ShapeRenderer r;
		r = GameView.getRenderer();
        r.setFillColor( 0x00ffffff );
        r.fillRect( 0, 0, GameView.getScreenWidth(), GameView.getBarY() );
    }

	/**
	 * Handles the action ids of menu items. Ids not listed do nothing.
	 */
	public final void onMenuAction( int page, int itemID ) {
        switch ( itemID )
        {
            case 2: {
                showingHint = true;
                return;
            }
            case 3:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30: {
                return;
            }
            case 4: {
                // Keeps the menu focus so that state 0 or 42 can restore it on return.
                savedFocus = currentMenu.getSelection();
                gameView.resetToMenu();
                return;
            }
            case 5: {
                // Continues from the furthest unlocked world and level in mode 0.
                gameView.resetToMenu();
                GameState.advancing = true;
                GameState.levelOutcome = 0;
                GameState.currentWorld = GameState.unlockedWorld;
                GameState.currentLevel = GameState.unlockedLevel;
                gameMode = 0;
                return;
            }
            case 6: {
                GameState.advancing = true;
                gameView.resetToMenu();
                // Mode 2 always starts at world 7, level 0, with outcome 2.
                GameState.currentWorld = 7;
                GameState.currentLevel = 0;
                GameState.levelOutcome = 2;
                gameMode = 2;
                return;
            }
            case 7: {
                GameState.advancing = true;
                gameView.resetToMenu();
                gameMode = 1;
                // Mode 1 always starts at world 6, level 0, with outcome 1.
                GameState.currentWorld = 6;
                GameState.levelOutcome = 1;
                GameState.currentLevel = 0;
                return;
            }
            case 8:
            case 40: {
                return;
            }
			case 13 : {
                // After a restart, the demo start time is moved forward by the length of the
                // pause. For example, Begintime 10000, paused at 25000 and resumed at 31000 gives
                // 16000.
                gameView.restart();
                // add the paused time to the demo start time
                if(DChocMIDlet.getInstance().getGameMode()!=1 ){
                    if(DChocMIDlet.getInstance().PauseTime!=-1L){
                        long id = DChocMIDlet.getInstance().Begintime;
                        id = id+(System.currentTimeMillis()-DChocMIDlet.getInstance().PauseTime);
                        DChocMIDlet.getInstance().Begintime = id;
                        System.out.println("demo time had increase");
                        return;
                    }
                }
				break;
			}
            case 15:
            case 42: {
                // Reads the toggle at row 0 for item 42 and at row 2 for item 15, the same rows
                // onMenuInit sets for menus 4 and 25.
                int option = itemID == 42 ? 0 : 2;
                applySoundSetting( currentMenu.getItemState( option ) != 0 );
                GameView.playMusic( 262146, 1 );
                saveSettings();
                return;
            }
            case 16:
            case 17:
            case 43:
            case 44: {
                // Reads the vibration toggle at row 2 for item 44 and at row 4 for the others,
                // then saves and gives a 200 ms buzz. When vibration support is off, control falls
                // into the next case and clears the saved game.
                if ( Settings.vibrationEnabled ) {
                    int option = itemID == 44 ? 2 : 4;
                    GameView.setVibration( currentMenu.getItemState( option ) != 0 );
                    saveSettings();
                    GameView.vibrate( 200 );
                    return;
                }
                // no break
            }
            case 18:
            case 45:
            case 47: {
                clearSavedGame();
                return;
            }
            case 20:
            case 37: {
                gameView.resetToMenu();
                return;
            }
            case 22: {
                // Starts a game that may enter the high-score panel. Outside the last two worlds,
                // the flag at slot world × 2 is cleared, for example slot 6 for world 3. In mode 0
                // the game jumps to the unlocked position.
                hasSavedGame = true;
                GameState.advancing = true;
                if ( GameState.currentWorld < EnemyData.stages.length - 2 ) {
                    visitedFlags[ GameState.currentWorld << 1 ] = false;
                }
                if ( ( GameState.levelOutcome = gameMode ) == 0 ) {
                    GameState.currentWorld = GameState.unlockedWorld;
                    GameState.currentLevel = GameState.unlockedLevel;
                }
                gameView.resetToMenu();
                return;
            }
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36: {
                // Level select: the selected row becomes the level index.
                GameState.currentLevel = currentMenu.getSelection();
                return;
            }
            case 46 : {
				// The language is applied, the hint reloaded and the settings saved only when the
				// selection differs from the current language.
				languageIndex = currentMenu.getSelection();
				if( languageIndex != GameView.getLanguage() )
				{
					owner.setLanguage( languageIndex );
                    // reload the hint text
                    loadHintText();
					saveSettings();
					return;
				}
				break;
            }
            case 48: {
                applySoundSetting( true );
                return;
            }
            case 49: {
                applySoundSetting( false );
                return;
            }
            case 50: {
                // Same as item 46, but always applied, even when the language has not changed.
                languageIndex = currentMenu.getSelection();
				owner.setLanguage( languageIndex );
                // reload the hint text
                loadHintText();
                saveSettings();
                return;
            }
            case 52: {
                // Items 52 to 54 act only on page 0. Each sets isEnterlib and then opens a screen
                // of mscreen.
                if ( page == 0 ) {
                    DChocMIDlet.getInstance().isEnterlib = true;
                    DChocMIDlet.getInstance().mscreen.show( 7 );
                    return;
                }
                break;
            }
            case 53: {
                if ( page == 0 ) {
                    DChocMIDlet.getInstance().isEnterlib = true;
                    DChocMIDlet.getInstance().mscreen.start();
                    return;
                }
                break;
            }
            case 54: {
                if ( page == 0 ) {
                    DChocMIDlet.getInstance().isEnterlib = true;
                    DChocMIDlet.getInstance().mscreen.show( 2 );
                }
                break;
            }
            default: {
                break;
            }
		}
    }

	/**
	 * Returns the text of a menu entry, or null when the resource text is empty. In state 3 entry
	 * 0 of the special mode uses text 23. In state 0, entries 0 and 3 come from the promo and
	 * high-score panels.
	 */
	public final String getMenuText( int state, int indexText, int id ) {
		String text = null;
		if ( state == 3 ) {
			if ( id == 0 && isSpecialMode ) {
				indexText = 23;
			}
		} else if ( state == 0 ) {
			if ( id == 0 ) {
                return menuPanel.getLabel();
			} else if ( id == 3 ) { return optionsPanel.getTitle() ; }
		}

		text = GameView.getResourceText( indexText );

        // replace the version placeholder with the version of the MIDlet
        if (indexText == 22) {
            text = GameView.getResourceText(indexText);
            String version = DChocMIDlet.getInstance().getAppProperty("MIDlet-Version");
            int begin = text.indexOf("v. 1.0.36");
            String before = text.substring(0,begin);
            String after = text.substring(begin+"v. 1.0.36".length(),text.length());
            text = before + version + after;
            System.out.println(text);
        }

		if ( text != null && text.length() == 0 ) {
			return null;
		}

		return text;
	}

    /**
     * Event 1 gives menus 7 and 8 the small font. Event 2 sets the sound toggle (0 when the music
     * mode is 0, otherwise 1) and, when vibration is supported, the vibration toggle, using the
     * rows that onMenuAction reads back.
     */
    public final void onMenuInit( int itemIndexed, DefaultMenu clippedBy, int event ) {
        if ( event != 0 ) {
            if ( event == 1 ) {
                switch ( itemIndexed ) {
                    case 7:
                        clippedBy.setFonts( null, smallFont, smallFont );
                        break;
                    case 8:
                        clippedBy.setFonts( null, smallFont, smallFont );
                        return;
                    default:
                        break;
                }
                return;
            }
            if ( event == 2 ) {
                int soundState;
                if ( GameView.getMusicMode() == 0 ) {
                    soundState = 0;
                } else {
                    soundState = 1;
                }
                switch ( itemIndexed ) {
                    case 4:
                        clippedBy.setToggle( 0, soundState );
                        if ( Settings.vibrationEnabled ) {
                            clippedBy.setToggle( 2, GameView.isVibrationOn() ? 1 : 0 );
                        }
                        break;
                    case 25:
                        clippedBy.setToggle( 2, soundState );
                        if ( Settings.vibrationEnabled ) {
                            clippedBy.setToggle( 4, GameView.isVibrationOn() ? 1 : 0 );
                            return;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public final boolean isMenuEnabled( int state ) {
        switch ( state ) {
            case 9:
                // no language menu when only one language is available
                if ( GameView.getLanguageTable().length == 1 ) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * True when the item is 1 or the state is 1.
     */
    public final boolean isOptionActive( int state, int item ) {
        if ( item != 1 && state != 1 ) {
            return false;
        }
        return true;
    }

    /**
     * Number of loadStep calls the host makes for each state. For example, state 2 has 6: three
     * for the splash screen and three for the game screen. States 2, 6 and 8 also do work when
     * they are asked.
     */
    public final int getLoadStepCount( int state ) {
        switch ( state ) {
            case 0:
                if ( quitPending ) {
                    return 1;
                }
                return 2;
            case 2:
                GameScreen.getPriority();
                return 6;
            case 3:
                return 3;
            case 4:
                return 20;
            case 5:
                return 0;
            case 6:
                ResourceLoader.loadNext();
                return 26;
            case 8:
                menuPanel.reset();
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Does one step of loading for a state. Step numbers count from 0 up to the count from
     * getLoadStepCount, less one.
     */
    public final void loadStep( int state, int step ) {
        DChocMIDlet.skipManualPause();
        switch ( state ) {
            case 0:
                if ( step == 0 ) {
                    createLoadingLayer();
                    return;
                }
                if ( step == 1 ) {
                    int phase = step;
                    if ( phase == 0 ) {
                        saveGame();
                        if ( !quitPending ) {
                            quitPending = true;
                        }
                    }
                    return;
                }
                break;
            case 2:
            case 5:
                // the first steps load the splash screen, the rest the game screen
                if ( step < 3 ) {
                    SplashScreen.initTitle( step );
                    return;
                }
                step -= 3;
                gameView.loadPhase( step );
                return;
            case 3:
                if ( step == 0 ) {
                    createLoadingLayer();
                    if ( soundEnabled ) {
                        menuPanel.reset();
                    }
                }
                if ( step == 1 ) {
                    if ( musicOn ) {
                        optionsPanel.createMenus();
                        return;
                    }
                    break;
                }
                if ( step == 2 ) {
                    return;
                }
                break;
            case 4:
                if ( step == 0 ) {
                    createLoadingLayer();
                    // Step 0 makes the page sprite and step 1 wraps its text. The other steps of
                    // the 20 do nothing.
                    currentForm = new Sprite( 262148 );
                    return;
                }
                if ( step == 1 ) {
                    pageLines = DefaultMenu.wrapText( GameView.getResourceText( 57 ), mainFont, GameView.getScreenWidth() - 14 );
                    return;
                }
                if ( step == 3 ) {
                    return;
                }
                break;
            case 6:
                if ( step == 0 ) {
                    createLoadingLayer();
                    return;
                }
                if ( step == 1 ) {
                    saveGame();
                    return;
                }
                // From step 7 on, each step loads the next resource.
                if ( step - 2 >= 5 ) {
                    ResourceLoader.loadNext();
                }
                break;
            case 8:
                menuPanel.reset();
                return;
            default:
                break;
        }
    }

    /**
     * Frees what a state loaded. State 4 drops the page sprite and its lines before collecting
     * garbage.
     */
    public final void releaseState( int state ) {
        switch ( state ) {
            case 0:
                quitPending = false;
                System.gc();
                return;
            case 2:
                SplashScreen.releaseScenes();
                GameScreen.releaseAll();
                return;
            case 4:
                currentForm.release();
                currentForm = null;
                pageLines = null;
                System.gc();
                System.gc();
                return;
            case 8:
                GameView.clearKeyBindings();
                break;
            default:
                break;
        }
    }

    /**
     * Flags per state: 1 for the high-score table, 100 for 31, 32, 35 and 39, and 3 for the game
     * only after an exit request.
     */
    public final int getStateFlags( int state ) {
        switch ( state ) {
            case 21:
                return 1;
            case 31:
            case 32:
            case 35:
            case 39:
                return 100;
            case 43: {
                int flags = 0;
                if ( GameScreen.exitRequested ) {
                    flags = 3;
                }
                return flags;
            }
            default:
                return 0;
        }
    }

    /**
     * Hiding stops the music and forgets the mode, so the next updateTimerMode plays it again.
     * Showing only resets the MIDlet timer.
     */
    public final void onVisibilityChanged( boolean hidden ) {
        if ( hidden ) {
            GameView.stopMusic();
            lastTimerMode = -1;
            return;
        }
        DChocMIDlet.getInstance().resetTimer();
    }

    /**
     * Work done on leaving a state. Phase 0 of states 39 and 43 saves progress and statistics, and
     * phase 1 frees every cache entry.
     */
    public final void onStateExit( int state, int phase ) {
        DChocMIDlet.skipManualPause();
        switch ( state ) {
            case 21:
                saveGame();
                break;
            case 31:
            case 32:
            case 35:
                if ( phase == 1 ) {
                    menuPanel.handleKey( 4 );
                    menuPanel.reset();
                    return;
                }
                break;
            case 39:
            case 43:
                if ( phase == 0 ) {
                    saveGame();
                    GameStats.flush();
                    return;
                }
                if ( phase == 1 ) {
                    for ( int i = 0; i < ResourceCache.size(); i++ ) {
                        ResourceCache.free( i );
                    }
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns -1 whatever the locale name is, after requesting a garbage collection.
     */
    public static int selectLocalizedResource() {
        String locale;
        if ( ( locale = GameView.getLanguageName() ).compareTo( "fr" ) != 0 && locale.compareTo( "de" ) != 0 ) {
            locale.compareTo( "it" );
        }
        System.gc();
        return -1;
    }

    /**
     * Switching on sets music mode 3, and switching off sets mode 0.
     */
    private static void applySoundSetting( boolean on ) {
        GameView.getMusicMode();
        int mode;
        if ( on ) {
            mode = 3;
        } else {
            mode = 0;
        }
        GameView.setMusicMode( mode );
    }

    /**
     * Styles 4 and 5 are full-screen. This includes the cheat popup, which uses style 4.
     */
    private static boolean isFullScreenMenu( DefaultMenu clippedBy ) {
        return clippedBy.getStyle() == 4 || clippedBy.getStyle() == 5;
    }

    /**
     * Decides whether a row is shown in a menu state. Any pair not listed is shown. Rows for
     * vibration follow Settings.vibrationEnabled, and the language row of menu 4 needs more than
     * one language.
     */
    private boolean isItemVisible( int t, int d ) {
        switch( t ) {
			case 0: {
				if ( d == 7 ) return false;
				if ( d == 1 ) return false;
				if ( d == 6 ) return false;
				if ( d == 0 ) {
					return menuPanel.getLabel() != null;
				}
				if ( d == 11 ) return false;
				if ( d == 4 ) return false;
				if ( d == 9 ) return false;
				if ( d == 3 ) return true;
				break;
            }
			case 2: {
				if ( d == 0 ) return false;
				if ( d == 2 ) return false;
				if ( d == 4 ) return false;
				break;
			}
			case 4: {
				if ( d == 0 ) return true;
				if ( d == 1 ) return false;
				if ( d == 2 ) return Settings.vibrationEnabled;
				if ( d == 4 ) {
					return GameView.getLanguageTable().length > 1;
				}
				if ( d == 3 ) return false;
				break;
			}
			case 14: {
				if ( d == 1 ) return false;
				if ( d == 0 ) return false;
				break;
			}
			case 25: {
				if ( d == 2 ) return true;
				if ( d == 3 ) return false;
				if ( d == 4 ) return Settings.vibrationEnabled;
				if ( d == 5 ) return false;
				break;
			}
			default: {
				break;
			}
        }

        return true;
    }

    /**
     * Menus 8 and 9 are filled with one item per language, labelled from column 0. Their actions
     * are 50 and 46, which onMenuAction handles. Other menus only get the layout.
     */
    public final void setMenuItems( int state, DefaultMenu menu, int wrap, int rows, int align ) {
		if ( state != 8 && state != 9 ) {
			menu.setup( wrap, rows, align );
			return;
		}
		// the language menus list the available locales
		menu.clearItems( state );

		String[][] languages = GameView.getLanguageTable();
		menu.setup( wrap, languages.length, align );

		int action = state == 8 ? 50 : 46;
		int i;
		for ( i = 0; i < languages.length; i++) {
			menu.addTextItem( i, 0, languages[ i ][ 0 ], null, action );
		}
    }

	public final void setTitle( DefaultMenu menu, String title, Sprite sprite, int align )
    {
        // A sprite title replaces the text, so the text is passed only when there is no sprite.
        menu.setTitle( sprite == null ? title : null, sprite, align );
    }


	public final void setTitleImage( DefaultMenu menu, String title, Image image, int align )
	{
		menu.setTitle( image == null ? title : null, image, align );
	}


    public final void setMenuSpacing( DefaultMenu menu, int command, int side )
    {
        menu.setOffset( command, side );
    }


    public final void drawMenuItem( int state, DefaultMenu menu, int row, int type, String label, Sprite sprite, Image[] images, int action )
    {
        // Rows that isItemVisible rejects are never added. Otherwise a sprite item is added when
        // there is a sprite, and a text item when there is not.
        if ( isItemVisible( state, row ) )
        {
			if ( sprite != null ) {
				menu.addSpriteItem( row, type, label, sprite, action ) ;
                return;
            }
            menu.addTextItem( row, type, label, images, action ) ;
        }
    }

    public final void drawTwoLineItem( int state, DefaultMenu menu, int row, String label, Sprite sprite, Image[] images, String[] options, Sprite optionSprite, Image[] optionImages, int action )
    {
        if ( isItemVisible( state, row ) )
        {
            // Either sprite makes it a sprite item. Otherwise both lines use text and images.
            if ( ( sprite != null ) || ( optionSprite != null ) ) {
                menu.addTwoLineItem( row, label, sprite, options, optionSprite, action ) ;
                return;
            }
            menu.addTwoLineTextItem( row, label, images, options, optionImages, action );
        }
    }

    public final void setMenuFocus( DefaultMenu menu, int dynIndex )
    {
        menu.setStyle( dynIndex );
    }

    public final void layoutMenu( DefaultMenu menu ) {
        int width = GameView.getScreenWidth(), x = 0,  y = 0;
        int height = GameView.getBarY();

        // A full-screen menu gets its preferred size, centred in the area above the bar less
        // getDefaultValue. For example, a 200 by 150 menu in 240 by 360 sits at 20, 105. Other menus
        // fill the whole width and the bar height.
        if ( isFullScreenMenu( menu ) ) {
            // center the menu above the soft key bar
            int availableWidth = GameView.getScreenWidth();
            int availableHeight = GameView.getBarY() - GameView.getDefaultValue() ;
            width = menu.getPreferredWidth( availableWidth );
            height = menu.getPreferredHeight( width, availableHeight );
            x = ( availableWidth - width ) >> 1 ;
            y = ( availableHeight - height ) >> 1 ;
        }
        menu.setBounds( x , y , width , height );

    }

    /**
     * The info pages and states 7 and 8 cannot be navigated.
     */
    public final boolean isNavigable( int state ) {
		switch ( state ) {
			case 7:
			case 8:
			case 29:
			case 30:{ return false;	}
		}
        return true;
    }

	/**
	 * Uses a fixed 240 by 400 layout. The bar top is (400 - 6) >> 1 = 197 and the fill is percent
	 * × 116 / 100 pixels wide; for example, 50% fills 58 pixels from x 62. The hint is centred at
	 * x 120, at y 212.
	 */
	public final void paintProgress( Graphics g, int percent ) {
		ShapeRenderer r = GameView.getRenderer();

		int centerY = ( 400 - Math.max( 6, 5 ) ) >> 1;
		int fillWidth = percent * 116 / 100;

		// paint the background:
		r.setFillColor( 0x00231200 );
		r.fillRect( 0, 0, 240, 400 );

		// draw the loading bar:
		int barHeight = Math.max( 12, 5 );
		r.setFillColor( 0x00ffffff );
		r.fillRect( 60, centerY, 119, barHeight - 1 );
		r.setFillColor( 0x00000000 );
		r.drawRect( 60, centerY, 119, barHeight - 1 );
		r.setFillColor( 0x00000000 );

		r.fillRect( 62, centerY + 2, fillWidth, barHeight - 4 );

		if ( hintText != null && showingHint ) {
			hintFont.drawString( g, hintText, 120, barHeight + 200, Graphics.TOP | Graphics.HCENTER );
		}
    }

	/**
	 * Reloads the hint every time, but builds the looping loading sprite only on the first call.
	 */
	private static void createLoadingLayer() {
		loadHintText();

		// if needed, load the loading animation
		if ( loadingLayer == null ) {
			Sprite lSprite;

            lSprite = new Sprite( ResourceLoader.load( new int[]{ -1 } ), true );

			if ( loadedLayers == null ) {
				loadedLayers = new Vector();
			}
			loadedLayers.addElement( lSprite );
			loadingLayer = lSprite;
			lSprite.setAnimation( 0, -1, true );
		}
	}

	private static void loadHintText() {
        hintText = GameView.getResourceText( 58 );
	}

	public final void armSkipKey() {
		skipKeyFlag = true;
	}

	/**
	 * Maps a state to a music mode. The listed menu states share 262145, the game asks GameScreen
	 * for its mode, and every other state gives -1.
	 */
	private void updateTimerMode(int state) {
        int nextMode = -1;
        switch ( state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 23:
            case 27:
            case 28:
            case 30:
            case 65536:
            case 65537: {
                nextMode = 262145;
                break;
            }

            case 43: {
                nextMode = GameScreen.getNextMenu();
                break;
            }

            case 47: {
                nextMode = -1;
                break;
            }

            default: {
                break;
            }
        }
        // A mode of -1 stops the music. Otherwise playback starts only when lastTimerMode isn't
        // already nextMode.
        if ( nextMode == -1 ) {
            GameView.stopMusic();
        } else if ( nextMode != lastTimerMode ) {
            GameView.playMusic( nextMode, -1 );
		}

		// Stored even when the music was stopped, so a later state with a real mode starts it
		// fresh.
		lastTimerMode = nextMode;
    }


	/**
	 * Writes the same layout the constructor reads: the language index, then the vibration flag
	 * only when vibration is supported.
	 */
	private void saveSettings() {
        DChocMIDlet.skipManualPause();

		DataReader out = DataReader.createWriter() ;

		out.writeInt( languageIndex );
		if ( Settings.vibrationEnabled ) {
            out.writeBoolean( GameView.isVibrationOn() );
		}

        GameView.saveFrame("settings", out, 1);
	}

	/**
	 * Resets the flags, the scores and the progress, and overwrites "gamedata" with null, so the
	 * next start finds no saved progress.
	 */
	private static void clearSavedGame() {
		hasSavedGame = false;

		for( int i = 0; i < visitedFlags.length; i++ ) {
			visitedFlags[ i ] = false;
		}

		GameScreen.clearScores() ;
        GameState.resetProgress() ;

        GameView.saveFrame("gamedata", (DataReader) null, 1);
    }


	/**
	 * Writes the score data before calling GameState.onIdle, in the order the constructor reads it
	 * back with readScore and onResume. Nothing is written in the special mode or after the cheat.
	 */
	private void saveGame() {
        if ( GameView.getPromoScreen().getCount() == 4 ) { return; }

        // no progress is stored once the cheat has been used
        if ( cheatActivated ) { return; }

        DChocMIDlet.skipManualPause();

		DataReader out = DataReader.createWriter() ;
		GameScreen.writeScore( out );
        GameState.onIdle() ;

        GameView.saveFrame("gamedata", out, 0);
	}
}
