/*
 * Drives one level screen. update applies a queued state change, turns a pending soft-key command
 * into a popup action, then steps GameState in clamped time slices unless a popup holds the game.
 * paint draws the game and then the popup, either as a centred style-8 panel or as a gradient bar
 * that grows and slides. showPopup builds a DefaultMenu from the text and sprite tables that
 * initStage(1) fills; hidePopup starts the closing animation and closePopup drops the popup at
 * once. handleKey records direction bits and commands, and updateSoftKeys binds keys to suit the
 * current popup type. Per-level scores and stars sit in statics that save and load write and read
 * in the same order.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs one level scene: a state machine (0 runs GameState.initLevel, 1 plays, 2 is
 * finished), popups drawn over play, the soft keys, and the per-level score and star tables kept
 * in statics.
 */
public final class LevelScene {
    /**
     * Shared by all instances: bits 1, 2, 4 and 8 come from mapped keys 52, 54, 50 and 56, and bit
     * 16 from key 53. handleKey sets a bit on press and clears it on release, and resetInput never
     * clears this set, so update can test bit 16 as "fire held".
     */
    private static int heldKeyBits;

    /**
     * Holds the same bits as heldKeyBits, but resetInput zeroes this copy on every state change.
     */
    private int keyBits;
    /**
     * Command waiting for the next update, where it is used once; -1 means none. A type-3 key
     * event sets it, and so does key 53, which copies defaultCommand.
     */
    private int pendingCommand = -1;
    /**
     * Command that key 53 stands for, chosen by updateSoftKeys from the popup type; while it is
     * -1, key 53 queues no command.
     */
    private static int defaultCommand = -1;
    private int state;
    /**
     * State to enter on the next update, or -1 for none; the switch takes a whole update call,
     * which returns 0 and drops that call's delta.
     */
    private int nextState;
    /**
     * Milliseconds gathered across update calls until a step of at least 16 ms can run.
     */
    private int elapsed;
    private boolean cheatKeysEnabled;
    /**
     * Set whenever a popup appears or goes away, or input is reset; the next update then rebinds
     * the soft keys once and clears it.
     */
    private static boolean softKeysDirty;
    public static boolean returnToGame;
    private static BitmapFont highlightFont;
    private static BitmapFont titleFont;
    private static BitmapFont textFont;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * While true, paint fills the screen with black instead of the game. A confirmed type 3 or 8
     * popup sets it, and entering state 1 clears it.
     */
    public static boolean screenBlanked = false;
    /**
     * showPopup sets 1 for popups that hide themselves when popupTimeLeft runs out and 2 for ones
     * that wait for a command; update holds the game behind an animated popup only when this is 0.
     */
    private static int popupMode;
    /**
     * 0 while opening, 1 while fully shown, 2 while closing; update uses it to pick how
     * popupHeight and slideOffset change.
     */
    private static int popupPhase = 0;
    /**
     * -1 after closePopup. It selects the text in showPopup, the command handling in update and
     * the bindings in updateSoftKeys.
     */
    private static int popupType;
    public static DefaultMenu popup;
    private static int popupDuration;
    private static int popupTimeLeft;
    private static String[][] levelTitles;
    private static String[] messages;
    private static Sprite[] frameSprites;
    private static Sprite[] ratingSprites;
    /**
     * Height of the gradient bar painted this frame, growing from 0 to full and shrinking back.
     */
    private static int popupHeight;
    /**
     * Milliseconds spent in the current opening or closing animation, compared against
     * animationDuration.
     */
    private static int popupTime;
    /**
     * Length in milliseconds of both the opening and the closing animation.
     */
    private static int animationDuration = 600;
    private static Scroller slideAnimator = new Scroller();
    /**
     * Vertical shift applied to both the bar and its contents, read from slideAnimator during
     * phases 0 and 2 and held at 0 in phase 1.
     */
    private static int slideOffset;
    private static Scroller heightAnimator = new Scroller();
    public static int lastScore;
    public static int score;
    public static int rating;
    public static int bestScore;
    public static boolean progressChanged;
    public static int totalStars;
    public static int playCount;
    public static int winCount;
    public static int lossCount;
    /**
     * The outer arrays are sized when the class loads, but the rows stay null until a LevelScene
     * is built, so load, save and resetProgress need the constructor to have run first.
     */
    public static int[][] levelScores = new int[EnemyData.stages.length][];
    public static int[][] levelStars = new int[EnemyData.stages.length][];

    public static int bonusCount;
    private static Vector loadedSprites;

    /**
     * Each construction allocates fresh zeroed rows, one slot per level of each world, which drops
     * any scores loaded before it.
     */
    public LevelScene(BitmapFont highlightFont, BitmapFont textFont, BitmapFont titleFont) {
        for(int world = 0; world < levelScores.length; ++world) {
            levelScores[world] = new int[EnemyData.stages[world].length];
        }

        for(int world = 0; world < levelStars.length; ++world) {
            levelStars[world] = new int[EnemyData.stages[world].length];
        }

        LevelScene.highlightFont = highlightFont;
        LevelScene.titleFont = titleFont;
        LevelScene.textFont = textFont;
    }
    /**
     * Step 0 loads seven resource parts, step 1 fills the title, message and sprite tables that
     * showPopup and paint read, and step 2 queues the first level.
     */
    public final void initStage(int gameState) {
        if(gameState == 0) {
            for(int part = 0; part < 7; ++part) {
                GameState.loadResources(part);
            }
        } else if(gameState == 1) {
            // Indexed [world][level]; showPopup reads a row by GameState.currentWorld and
            // picks by GameState.currentLevel, so both stay within 0..5.
            levelTitles = new String[6][6];
            levelTitles[0][0] = GameView.getResourceText(65599);
            levelTitles[0][1] = GameView.getResourceText(65600);
            levelTitles[0][2] = GameView.getResourceText(65601);
            levelTitles[0][3] = GameView.getResourceText(65602);
            levelTitles[0][4] = GameView.getResourceText(65603);
            levelTitles[0][5] = GameView.getResourceText(65604);
            levelTitles[1][0] = GameView.getResourceText(65605);
            levelTitles[1][1] = GameView.getResourceText(65606);
            levelTitles[1][2] = GameView.getResourceText(65607);
            levelTitles[1][3] = GameView.getResourceText(65608);
            levelTitles[1][4] = GameView.getResourceText(65609);
            levelTitles[1][5] = GameView.getResourceText(65610);
            levelTitles[2][0] = GameView.getResourceText(65611);
            levelTitles[2][1] = GameView.getResourceText(65612);
            levelTitles[2][2] = GameView.getResourceText(65613);
            levelTitles[2][3] = GameView.getResourceText(65614);
            levelTitles[2][4] = GameView.getResourceText(65615);
            levelTitles[2][5] = GameView.getResourceText(65616);
            levelTitles[3][0] = GameView.getResourceText(65617);
            levelTitles[3][1] = GameView.getResourceText(65618);
            levelTitles[3][2] = GameView.getResourceText(65619);
            levelTitles[3][3] = GameView.getResourceText(65620);
            levelTitles[3][4] = GameView.getResourceText(65621);
            levelTitles[3][5] = GameView.getResourceText(65622);
            levelTitles[4][0] = GameView.getResourceText(65623);
            levelTitles[4][1] = GameView.getResourceText(65624);
            levelTitles[4][2] = GameView.getResourceText(65625);
            levelTitles[4][3] = GameView.getResourceText(65626);
            levelTitles[4][4] = GameView.getResourceText(65627);
            levelTitles[4][5] = GameView.getResourceText(65628);
            levelTitles[5][0] = GameView.getResourceText(65629);
            levelTitles[5][1] = GameView.getResourceText(65630);
            levelTitles[5][2] = GameView.getResourceText(65631);
            levelTitles[5][3] = GameView.getResourceText(65632);
            levelTitles[5][4] = GameView.getResourceText(65633);
            levelTitles[5][5] = GameView.getResourceText(65634);
            // Slots 6 and 12 to 17 are never filled; showPopup reads only the filled slots.
            messages = new String[23];
            messages[0] = GameView.getResourceText(65636);
            messages[1] = GameView.getResourceText(65635);
            messages[2] = GameView.getResourceText(65582);
            messages[3] = GameView.getResourceText(65583);
            messages[4] = GameView.getResourceText(65584);
            messages[5] = GameView.getResourceText(65585);
            messages[7] = GameView.getResourceText(65645);
            messages[8] = GameView.getResourceText(65586);
            messages[9] = GameView.getResourceText(65587);
            messages[10] = " stars";
            messages[11] = GameView.getResourceText(65587);
            messages[18] = GameView.getResourceText(65586);
            messages[19] = GameView.getResourceText(65638);
            messages[20] = GameView.getResourceText(65637);
            messages[21] = GameView.getResourceText(-2);
            messages[22] = GameView.getResourceText(-2);
            // Passed whole to MathUtil.fillGradientBar, so this slot order is what it receives.
            frameSprites = new Sprite[9];
            frameSprites[0] = loadSprite(1376267, true);
            frameSprites[1] = loadSprite(1376268, true);
            frameSprites[2] = loadSprite(1376262, true);
            frameSprites[3] = loadSprite(1376269, true);
            frameSprites[4] = loadSprite(1376271, true);
            frameSprites[5] = loadSprite(1376264, true);
            frameSprites[6] = loadSprite(1376266, true);
            frameSprites[7] = loadSprite(1376265, true);
            frameSprites[8] = loadSprite(1376263, true);
            // Read as ratingSprites[rating - 1], so rating must be 1 to 3 whenever popup type 3 is
            // built, updated or painted.
            ratingSprites = new Sprite[3];
            ratingSprites[0] = loadSprite(1310753, true);
            ratingSprites[1] = loadSprite(1310754, true);
            ratingSprites[2] = loadSprite(1376256, true);
        } else if(gameState == 2) {
            // A state of -1 reaches update's default branch and makes paint fill black until the
            // queued 0 is applied.
            this.nextState = -1;
            this.state = -1;
            // The next update sees nextState 0 and runs GameState.initLevel.
            this.nextState = 0;
        }

    }

    public static void releaseResources() {
        // The same six releases as this version's game screen.
        GameScreen.releaseAll();
    }

    /**
     * Returns 0 to keep running, 1 when command 9 arrives, and 2 when the level ends or is left
     * with command 14 on outcome 2. Each call first applies any queued state, then a pending
     * command, then the frame gate, the popup animation and finally the state step.
     */
    public final int update(int delta) {
        // Cached here so paint's black fill and the slide distances in showPopup and hidePopup use
        // the current screen size.
        screenWidth = GameView.getScreenWidth();
        screenHeight = GameView.getBarY();
        if(this.nextState != -1) {
            switch(this.nextState) {
                case 0:
                    GameState.initLevel();
                    break;
                case 1:
                    screenBlanked = false;
                    break;
                default:
                    break;
            }
            this.state = this.nextState;
            this.nextState = -1;
            // Clears keys and commands so input given in the old state does not act in the new
            // one.
            this.resetInput();
            this.updateSoftKeys();
            return 0;
        }

        if(softKeysDirty) {
            this.updateSoftKeys();
            softKeysDirty = false;
        }

        // The command is copied and cleared before it is handled, so it acts only once even if
        // handling returns early.
        if(this.pendingCommand != -1) {
            int command = this.pendingCommand;
            this.resetInput();
            // Command 9 returns 1 whatever popup is shown.
            if(command == 9) {
                return 1;
            }

            // Outcome 2 with command 14 drops the popup with no closing animation and reports 2 to
            // the caller.
            if(GameState.levelOutcome == 2 && command == 14) {
                closePopup();
                return 2;
            }

            if(popup != null) {
                switch(popupType) {
                    case 0:
                        // && binds tighter than ||, so holding fire (bit 16) finishes the stage
                        // under a type 0 popup whatever the outcome; command 14 finishes it only
                        // on the opening popup of the first stage.
                        if(GameState.levelOutcome == 0 && GameState.stageIndex == 0 && command == 14 || (heldKeyBits & 16) != 0) {
                            GameState.finished = true;
                        }
                        break;
                    case 3:
                    case 8:
                        // Confirming a result popup blanks the screen and clears the bindings.
                        // These popups are style 8 or close without animation, so hidePopup drops
                        // them at once.
                        if(command == 1) {
                            screenBlanked = true;
                            GameView.clearKeyBindings();
                            hidePopup();
                        }
                        break;
                    case 6:
                        if(command == 1) {
                            hidePopup();
                        }
                        break;
                    case 7:
                        if(command == 14) {
                            hidePopup();
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        this.elapsed += delta;
        // Short frames add up, e.g. deltas of 10 and 10 ms give nothing on the first call and a 20
        // ms step on the second.
        if(this.elapsed < 16) {
            return 0;
        }

        int step;
        // a single step never exceeds 333 ms
        if((step = this.elapsed) > 333) {
            step = 333;
        }

        this.elapsed = 0;
        // true while the popup keeps the game from advancing
        boolean popupBlocking = false;
        // Only the rating sprite animates under a type 3 popup; the game itself is not held.
        if(popupType == 3) {
            ratingSprites[rating - 1].update(step);
        } else if(popupType == 9 || popupType == 10) {
            // Types 9 and 10 have no DefaultMenu yet still stop the game.
            popupBlocking = true;
        }

        if(!popupBlocking && popup != null) {
            popup.update(step);
            // Style-8 popups skip the open and close animation and leave popupBlocking false, so
            // the game keeps stepping under them.
            if(popup.getStyle() != 8) {
                int fullHeight;
                // Full height is one title line per item plus one, e.g. a 12 px line with 2 items
                // gives 36; phase 1 keeps this value.
                popupHeight = fullHeight = titleFont.getLineHeight() * (popup.items.length + 1);
                switch(popupPhase) {
                    case 0:
                        // Height grows in a straight line with time, e.g. 300 ms into 600 ms with
                        // a full height of 36 gives 18; once time reaches the duration, phase 1
                        // starts.
                        if((popupTime += step) >= animationDuration) {
                            popupPhase = 1;
                        } else {
                            popupHeight = popupTime * fullHeight / animationDuration;
                        }

                        slideOffset = slideAnimator.getPosition();
                        heightAnimator.getPosition();
                        break;
                    case 1:
                        slideOffset = 0;
                        // Auto-hide counts only time spent fully shown, so a 1000 ms popup stays
                        // up about 1000 ms after opening and then closes over another 600 ms.
                        if(popupMode == 1 && (popupTimeLeft -= step) < 0) {
                            hidePopup();
                        }
                        break;
                    case 2:
                        // Once the closing time passes the duration, the popup is dropped and that
                        // call returns before the game steps.
                        if((popupTime += step) > animationDuration) {
                            closePopup();
                            return 0;
                        }

                        // Shrinks from full height, e.g. 150 ms into closing with a full height of
                        // 36 leaves 27.
                        popupHeight = fullHeight - popupTime * fullHeight / animationDuration;
                        slideOffset = slideAnimator.getPosition();
                        heightAnimator.getPosition();
                        break;
                    default:
                        break;
                }

                popupBlocking = popupMode == 0;
            }
        }

        if(popupBlocking) {
            return 0;
        }

        // State 0 only queues play; play steps GameState until updateState reports the end, which
        // falls through to return 2. A finished stage sets the bonus flag and reruns initLevel
        // through state 0.
        switch(this.state) {
            case 0:
                this.nextState = 1;
                return 0;
            case 1:
                if(GameState.updateState(step)) {
                    this.nextState = 2;
                    break;
                }

                if(GameState.finished) {
                    GameState.bonusAvailable = true;
                    GameState.finished = false;
                    this.nextState = 0;
                }

                return 0;
            case 2:
                break;
            default:
                return 0;
        }

        // After reporting 2, returnToGame sends the next update back into play; otherwise every
        // later call in state 2 returns 2 again.
        if(returnToGame) {
            this.nextState = 1;
        }

        return 2;
    }

    /**
     * Draws the game and popup only in state 1 while the screen is not blanked, and black over the
     * cached screen size otherwise.
     */
    public final void paint(Graphics g) {
        if(this.state == 1 && !screenBlanked) {
            GameState.paint(g);
            if(popupType == 9 || popupType == 10) {
                GameView.getScreenWidth();
                GameView.getBarY();
            }

            if(popup != null) {
                int width = GameView.getScreenWidth();
                int height = GameView.getBarY();
                int popupWidth = popup.getWidth();
                int boxHeight = popup.getHeight();
                if(popup.getStyle() == 8) {
                    // Centres the style-8 box vertically across the full width, e.g. a 200 px area
                    // with an 80 px box gives top 60.
                    int top = height - boxHeight >> 1;
                    popup.setBounds(0, top, width, boxHeight);
                    popup.paint(g);
                    if(popupType == 3) {
                        // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so each line is centred on
                        // the screen's midline.
                        titleFont.drawString(g, popup.items[0][0], width >> 1, top + popup.getTop() + (titleFont.getLineHeight() >> 1), 17);
                        if(popup.items.length > 1) {
                            for(int line = 1; line < popup.items.length; ++line) {
                                textFont.drawString(g, popup.items[line][0], width >> 1, top + popup.getTop() + titleFont.getLineHeight() + textFont.getLineHeight() * ((line << 1) - 1) / 2, 17);
                            }
                        }
                    } else if(popupType == 8) {
                        titleFont.drawString(g, popup.items[0][0], width >> 1, top + popup.getTop() + (titleFont.getLineHeight() >> 1), 17);
                        textFont.drawString(g, popup.items[1][0], width >> 1, top + popup.getTop() + (textFont.getLineHeight() << 1), 17);
                    } else {
                        textFont.drawString(g, popup.items[0][0], width >> 1, top + popup.getTop() + (titleFont.getLineHeight() >> 1), 17);
                        textFont.drawString(g, popup.items[1][0], width >> 1, top + popup.getTop() + (textFont.getLineHeight() << 1), 17);
                    }

                    if(popupType == 3) {
                        // The rating sprite is drawn on the midline, half its height above the
                        // box's bottom edge.
                        ratingSprites[rating - 1].draw(g, width >> 1, top + boxHeight - (ratingSprites[rating - 1].getHeight() >> 1));
                    }
                } else {
                    int x = width - popupWidth >> 1;
                    // The 23 added before halving moves the contents down, e.g. a 200 px area with
                    // an 80 px box gives y 71.
                    int y = height - boxHeight + 23 >> 1;
                    int textHeight = titleFont.getLineHeight() * popup.items.length;
                    int type = popupType;
                    // The bar is centred on half the area height, shifted by slideOffset, spans
                    // the full width and is popupHeight tall, so it grows and shrinks with the
                    // animation.
                    MathUtil.fillGradientBar(g, frameSprites, 0, (height >> 1) - (popupHeight >> 1) + slideOffset, width, popupHeight, 13806864, 9202186);
                    // contents appear only once the box is tall enough
                    if(popupHeight > textHeight) {
                        if(popupType == 8) {
                            popup.paintAt(g, x, y + slideOffset);
                        } else {
                            popup.paintAt(g, x, y + slideOffset);
                        }
                    }
                }
            }
        } else {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }

    }

    /**
     * Every event goes to the popup first. Type 0 (press) and type 1 (release) update the
     * direction bits through mapKey, and a type 3 event carries a command id in key.
     */
    public final void handleKey(int key, int type) {
        int eventType = type;
        int eventKey = key;
        if(popup != null) {
            popup.onKey(eventKey, eventType);
        }

        if(type == 0 || type == 1) {
            int numericKey = GameView.mapKey(key);
            int bit = 0;
            switch(numericKey) {
                case 50:
                    bit = 4;
                    break;
                case 52:
                    bit = 1;
                    break;
                case 53:
                    bit = 16;
                    // Fire also queues the current default command, which does nothing while it is
                    // -1.
                    this.pendingCommand = defaultCommand;
                    break;
                case 54:
                    bit = 2;
                    break;
                case 56:
                    bit = 8;
                    break;
                default:
                    break;
            }

            // Keys that mapKey does not list leave bit 0, so a press or release of them changes
            // nothing.
            if(type == 0) {
                this.keyBits |= bit;
                heldKeyBits |= bit;
            } else {
                this.keyBits &= ~bit;
                heldKeyBits &= ~bit;
            }
        } else if(type == 3) {
            this.pendingCommand = key;
        }

        // In play after previous state 7, only presses count: mapped key 53 fires. With
        // enableInput called, the raw digit key codes and 35 also send GameController commands.
        if(this.state == 1 && GameState.previousState == 7) {
            if(type != 0) {
                return;
            }

            if(GameView.mapKey(key) == 53) {
                GameState.handleFire();
            }

            if(cheatKeysEnabled) {
                if(key == 48) {
                    GameState.timeLeft = 0;
                } else if(key == 49) {
                    GameController.onCommand(5);
                } else if(key == 50) {
                    GameController.onCommand(2);
                } else if(key == 51) {
                    GameController.onCommand(3);
                } else if(key == 52) {
                    GameController.onCommand(4);
                } else if(key == 54) {
                    GameController.onCommand(1);
                } else if(key == 55) {
                    GameController.onCommand(7);
                } else if(key == 56) {
                    GameController.onCommand(8);
                } else if(key == 57) {
                    GameController.onCommand(6);
                } else if(key == 35) {
                    GameController.onCommand(9);
                }
            }
        } else if(key == 14 && type == 3 && this.state == 1 && GameState.levelOutcome == 0 && GameState.stageIndex == 0 && GameState.previousState <= 4) {
            GameState.finished = true;
        }

    }

    /**
     * Turns on the raw-key command mapping in handleKey for this scene; nothing in this class
     * turns it off.
     */
    public final void enableInput() {
        this.cheatKeysEnabled = true;
    }

    public final void resetGame() {
        this.resetInput();
        softKeysDirty = true;
        DChocMIDlet.getInstance().resetTimer();
    }

    /**
     * The next update reruns GameState.initLevel and rebinds the soft keys.
     */
    public final void requestRestart() {
        softKeysDirty = true;
        this.nextState = 0;
    }

    private void resetInput() {
        this.pendingCommand = -1;
        // defaultCommand is static, so this clears the fire shortcut for every instance.
        defaultCommand = -1;
        this.keyBits = 0;
    }

    /**
     * Rebuilds the bindings from scratch. Popup types take priority, and the state-based bindings
     * apply only when no popup and neither type 9 nor 10 is active.
     */
    private void updateSoftKeys() {
        GameView.clearKeyBindings();
        defaultCommand = -1;
        boolean popupShown = false;
        if(popup != null || popupType == 9 || popupType == 10) {
            popupShown = true;
            switch(popupType) {
                case 0:
                    // Type 0 binds command 14 and makes it the fire default only after outcome 2
                    // or on the first stage's opening; otherwise it falls through to bind nothing.
                    if(GameState.levelOutcome == 2 || GameState.levelOutcome == 0 && GameState.stageIndex == 0) {
                        defaultCommand = 14;
                        GameView.setKeyBinding(14, 0);
                    }
                case 1:
                case 2:
                case 4:
                case 5:
                case 6:
                default:
                    break;
                case 3:
                case 8:
                    defaultCommand = 1;
                    GameView.setKeyBinding(1, 0);
                    break;
                case 7:
                    defaultCommand = 14;
                    GameView.setKeyBinding(14, 0);
                    break;
                // Types 9 and 10 count as shown even though they have no DefaultMenu; they bind
                // commands 15 and 14, with fire meaning 15.
                case 9:
                case 10:
                    GameView.clearKeyBindings();
                    GameView.setKeyBinding(15, 0);
                    GameView.setKeyBinding(14, 0);
                    defaultCommand = 15;
            }
        }

        if(!popupShown) {
            switch(this.state) {
                case 1:
                    // In play, outcome 2 offers 14 and 9, previous state 7 offers only 9 (which
                    // update turns into return 1), and the first stage's opening phase offers 14.
                    if(GameState.previousState > 0) {
                        if(GameState.levelOutcome == 2) {
                            GameView.setKeyBinding(14, 0);
                            GameView.setKeyBinding(9, 0);
                        } else if(GameState.previousState == 7) {
                            GameView.setKeyBinding(9, 0);
                        } else if(GameState.levelOutcome == 0 && GameState.stageIndex == 0 && GameState.previousState <= 4) {
                            GameView.setKeyBinding(14, 0);
                        }
                    }
                default:
                    break;
            }
        }

    }

    /**
     * Always drops the current popup first and needs the initStage(1) tables. Types 9 and 10 only
     * record the type and return, so they have no menu, animation or timer.
     */
    public static void showPopup(int type) {
        closePopup();
        popupType = type;
        String[] lines = null;
        String title = null;

        switch(type) {
            case 0:
                if(GameState.levelOutcome == 0) {
                    if(GameState.stageIndex == 0) {
                        // Title comes from a six-entry row indexed by GameState.currentLevel; the stage
                        // is shown 1-based, e.g. stage 0 of 4 stages gives "1" and "4".
                        lines = new String[]{(new String[]{levelTitles[GameState.currentWorld][0], levelTitles[GameState.currentWorld][1], levelTitles[GameState.currentWorld][2], levelTitles[GameState.currentWorld][3], levelTitles[GameState.currentWorld][4], levelTitles[GameState.currentWorld][5]})[GameState.currentLevel], GameView.formatMessage(messages[0], new String[]{"" + (GameState.stageIndex + 1), "" + EnemyData.stages[GameState.currentWorld][GameState.currentLevel].length})};
                    } else {
                        lines = new String[]{GameView.formatMessage(messages[0], new String[]{"" + (GameState.stageIndex + 1), "" + EnemyData.stages[GameState.currentWorld][GameState.currentLevel].length})};
                    }
                } else if(GameState.levelOutcome == 1) {
                    // The number shown for outcome 1 is stageIndex plus Level.cycleIndex.
                    lines = new String[]{GameView.formatMessage(messages[7], new String[]{"" + (GameState.stageIndex + Level.cycleIndex)})};
                } else if(GameState.levelOutcome == 2) {
                    lines = new String[]{messages[21]};
                }

                popupMode = 1;
                popupDuration = 1000;
                break;
            case 2:
                lines = new String[]{messages[1]};
                popupMode = 1;
                popupDuration = 750;
                break;
            case 3:
                title = messages[2];
                // The result line is chosen by rating - 1 from three messages, and the score
                // follows messages[8] after a space.
                lines = new String[]{(new String[]{messages[3], messages[4], messages[5]})[rating - 1], messages[8] + " " + score};
                popupMode = 2;
                GameView.playMusic(851968, -1);
                break;
            case 5:
                lines = new String[]{messages[19]};
                popupMode = 1;
                popupDuration = 2500;
                break;
            case 6:
                lines = new String[]{messages[20]};
                popupMode = 1;
                popupDuration = 2500;
                break;
            case 7:
                lines = new String[]{messages[22]};
                popupMode = 1;
                popupDuration = 5000;
                break;
            case 8:
                title = messages[2];
                lines = new String[]{GameView.formatMessage(messages[7], new String[]{"" + (GameState.stageIndex + Level.cycleIndex)}), messages[11] + " " + bestScore};
                popupMode = 2;
                GameView.playMusic(851968, -1);
                break;
            case 9:
                return;
            case 10:
                return;
            default:
                break;
        }

        // Restarts the auto-hide countdown that update runs in phase 1.
        popupTimeLeft = popupDuration;
        popup = new DefaultMenu();
        // Types other than 3 get one spare row beyond their lines and animated style 2; type 3
        // gets exactly its lines and the static style 8.
        if(popupType != 3) {
            if(popupType == 8) {
                popup.setup(1, lines.length + 1, 1);
                popup.setStyle(2);
            } else {
                popup.setup(1, lines.length + 1, 1);
                popup.setStyle(2);
            }
        } else {
            popup.setup(1, lines.length, 1);
            popup.setStyle(8);
        }

        if(title != null) {
            popup.setTitle(title, (Image) null, 3);
        }

        for(int line = 0; line < lines.length; ++line) {
            popup.addSpriteItem(line, 1, lines[line], (Sprite) null, 0);
        }

        int width = GameView.getScreenWidth();
        GameView.getBarY();
        if(popupType == 8) {
            popup.setFonts(highlightFont, textFont, titleFont);
        } else {
            popup.setFonts(textFont, textFont, titleFont);
        }

        BitmapFont font = titleFont;
        int contentWidth = popup.getPreferredWidth(width);
        // Base height allows one title-font line per text line plus one. Types other than 3 and 8
        // add one more line, type 8 keeps the base, and type 3 instead uses the menu's own height
        // plus the rating sprite.
        int contentHeight = popup.getPreferredHeight(contentWidth, (lines.length + 1) * font.getLineHeight());
        if(popupType != 3 && popupType != 8) {
            contentHeight += titleFont.getLineHeight();
        } else if(popupType == 3) {
            // Type 3 height is set to popup.getHeight() plus the rating sprite.
            contentHeight = popup.getHeight() + ratingSprites[rating - 1].getHeight();
        }

        popup.setSize(contentWidth, contentHeight);
        DChocMIDlet.getInstance().resetTimer();
        softKeysDirty = true;
        // Starts the opening from a zero-height bar. The slide runs over a quarter of the area
        // height (e.g. 80 px for a 320 px area), with its position forced to 0.
        popupPhase = 0;
        popupHeight = 0;
        popupTime = 0;
        slideAnimator.start(screenHeight >> 2, animationDuration, false, 2);
        slideAnimator.position = 0;
        heightAnimator.start(titleFont.getLineHeight() * (popup.items.length + 1), animationDuration, false, 3);
    }

    /**
     * Immediate removal with no animation. popupType becomes -1 even when there was no popup, but
     * the soft keys are marked for rebinding only if one existed.
     */
    private static void closePopup() {
        popupType = -1;
        if(popup != null) {
            popup = null;
            softKeysDirty = true;
        }

    }

    /**
     * Style-8 or missing popups close at once; the others enter phase 2, with the slide starting a
     * quarter of the area height down and running back by that amount.
     */
    private static void hidePopup() {
        if(popup == null) {
            closePopup();
        } else if(popup.getStyle() == 8) {
            closePopup();
        } else {
            slideAnimator.start(-(screenHeight >> 2), animationDuration, false, 1);
            heightAnimator.start(titleFont.getLineHeight() * (popup.items.length + 1), animationDuration, false, 3);
            slideAnimator.position = screenHeight >> 2;
            popupPhase = 2;
            popupTime = 0;
        }
    }

    /**
     * Zeroes every level's score and stars and clears bestScore and progressChanged; the rows must
     * already exist.
     */
    public static void resetProgress() {
        for(int world = 0; world < levelScores.length; ++world) {
            for(int level = 0; level < levelScores[world].length; ++level) {
                levelScores[world][level] = 0;
                levelStars[world][level] = 0;
                bestScore = 0;
                progressChanged = false;
            }
        }

    }

    /**
     * Reads, per world then per level, score then stars, then bestScore, the same order save
     * writes. Changing EnemyData.stages changes the record count (2 per level + 1).
     */
    public static void load(DataReader stream) throws java.io.EOFException {
        for(int world = 0; world < levelScores.length; ++world) {
            for(int level = 0; level < levelScores[world].length; ++level) {
                levelScores[world][level] = stream.readInt();
                levelStars[world][level] = stream.readInt();
            }
        }

        bestScore = stream.readInt();
    }

    /**
     * Writes the exact record order that load reads back, so the two loops must change together.
     */
    public static void save(DataReader stream) {
        for(int world = 0; world < levelScores.length; ++world) {
            for(int level = 0; level < levelScores[world].length; ++level) {
                stream.writeInt(levelScores[world][level]);
                stream.writeInt(levelStars[world][level]);
            }
        }

        stream.writeInt(bestScore);
    }

    /**
     * The last level of the current world with outcome 0 takes priority; otherwise an open type 3
     * or 8 popup gets the same track showPopup starts, and anything else gets the default track.
     */
    public static int getMusicId() {
        if(GameState.currentLevel == EnemyData.stages[GameState.currentWorld].length - 1 && GameState.levelOutcome == 0) {
            return 786432;
        } else {
            if(popup != null) {
                switch(popupType) {
                    case 3:
                    case 8:
                        return 851968;
                }
            }

            return 720896;
        }
    }

    /**
     * Wraps one resource id in an array for ResourceLoader and records every sprite it makes in
     * loadedSprites.
     */
    private static Sprite loadSprite(int id, boolean flag) {
        int[] ids = new int[]{id};
        Sprite sprite = new Sprite(ResourceLoader.load(ids), true);
        if(loadedSprites == null) {
            loadedSprites = new Vector();
        }

        loadedSprites.addElement(sprite);
        return sprite;
    }
}
