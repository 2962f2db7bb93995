/*
 * Runs the in-game screen: tick drives a small state machine (0 sets up a level, 1 plays, 2
 * leaves), paint draws the level and any overlay message, and onKey and onPointer turn input into
 * key bits, a queued key and controller commands. Messages are built by setMenu from text that
 * loadPhase(1) loads, slide in and out through scrollPhase and the two Scrollers, and end on a
 * timeout or a bound key via advanceScroll and closeMenu. State changes are queued in nextState
 * and applied at the start of the next tick, which also rebinds the soft keys through
 * updateMenuCommands. Most fields are static, so the menu, texts, fonts and score tables are
 * shared by every instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{

    /**
     * levelScores and levelStars get one row per world, each sized to that world's entry count.
     * Until this runs, their rows are null and clearScores would throw.
     */
    public GameScreen(BitmapFont titleFont, BitmapFont menuFont, BitmapFont bodyFont)
    {
        for(int i = 0; i < levelScores.length; i++)
            levelScores[i] = new int[EnemyData.stages[i].length];

        for(int i = 0; i < levelStars.length; i++)
            levelStars[i] = new int[EnemyData.stages[i].length];

        // Fonts go into static fields, so a later instance replaces them for every user,
        // HudPanel's HUD included, since it draws with bodyFont.
        GameScreen.titleFont = titleFont;
        GameScreen.bodyFont = bodyFont;
        GameScreen.menuFont = menuFont;
    }

    public static int getPriority()
    {
        return 3;
    }

    /**
     * Each phase number does a separate step: phase 0 loads every world's resources, phase 1
     * builds the text tables, and phase 2 arms the state machine. setMenu reads labels and
     * cellLabels, so it must not run before phase 1.
     */
    public final void loadPhase(int phase)
    {
        if(phase == 0)
        {
            for(int i = 0; i < GameState.getWorldCount(); i++)
                GameState.loadResources(i);

            return;
        }
        if(phase == 1)
        {
            // setMenu reads this table as [currentWorld][currentLevel], so both indices must stay
            // below 6.
            cellLabels = new String[6][6];
            cellLabels[0][0] = GameView.getResourceText(-2);
            cellLabels[0][1] = GameView.getResourceText(-2);
            cellLabels[0][2] = GameView.getResourceText(-2);
            cellLabels[0][3] = GameView.getResourceText(-2);
            cellLabels[0][4] = GameView.getResourceText(-2);
            cellLabels[0][5] = GameView.getResourceText(-2);
            cellLabels[1][0] = GameView.getResourceText(-2);
            cellLabels[1][1] = GameView.getResourceText(-2);
            cellLabels[1][2] = GameView.getResourceText(-2);
            cellLabels[1][3] = GameView.getResourceText(-2);
            cellLabels[1][4] = GameView.getResourceText(-2);
            cellLabels[1][5] = GameView.getResourceText(-2);
            cellLabels[2][0] = GameView.getResourceText(-2);
            cellLabels[2][1] = GameView.getResourceText(-2);
            cellLabels[2][2] = GameView.getResourceText(-2);
            cellLabels[2][3] = GameView.getResourceText(-2);
            cellLabels[2][4] = GameView.getResourceText(-2);
            cellLabels[2][5] = GameView.getResourceText(-2);
            cellLabels[3][0] = GameView.getResourceText(-2);
            cellLabels[3][1] = GameView.getResourceText(-2);
            cellLabels[3][2] = GameView.getResourceText(-2);
            cellLabels[3][3] = GameView.getResourceText(-2);
            cellLabels[3][4] = GameView.getResourceText(-2);
            cellLabels[3][5] = GameView.getResourceText(-2);
            cellLabels[4][0] = GameView.getResourceText(-2);
            cellLabels[4][1] = GameView.getResourceText(-2);
            cellLabels[4][2] = GameView.getResourceText(-2);
            cellLabels[4][3] = GameView.getResourceText(-2);
            cellLabels[4][4] = GameView.getResourceText(-2);
            cellLabels[4][5] = GameView.getResourceText(-2);
            cellLabels[5][0] = GameView.getResourceText(-2);
            cellLabels[5][1] = GameView.getResourceText(-2);
            cellLabels[5][2] = GameView.getResourceText(-2);
            cellLabels[5][3] = GameView.getResourceText(-2);
            cellLabels[5][4] = GameView.getResourceText(-2);
            cellLabels[5][5] = GameView.getResourceText(-2);
            // Slots 6 and 12 to 17 stay null; of the filled slots, setMenu reads 0 to 5, 7, 8, 11
            // and 19 to 22.
            labels = new String[23];
            labels[0] = GameView.getResourceText(99);
            labels[1] = GameView.getResourceText(98);
            labels[2] = GameView.getResourceText(96);
            labels[3] = GameView.getResourceText(-2);
            labels[4] = GameView.getResourceText(-2);
            labels[5] = GameView.getResourceText(-2);
            labels[7] = GameView.getResourceText(106);
            labels[8] = GameView.getResourceText(-2);
            labels[9] = GameView.getResourceText(97);
            labels[10] = " stars";
            labels[11] = GameView.getResourceText(97);
            labels[18] = GameView.getResourceText(-2);
            labels[19] = GameView.getResourceText(101);
            labels[20] = GameView.getResourceText(100);
            labels[21] = GameView.getResourceText(-2);
            labels[22] = GameView.getResourceText(-2);
            return;
        }
        if(phase == 2)
        {
            // state is -1 until the next tick, so paint shows black and tick's state switch does
            // nothing. The queued 0 makes that tick call GameState.initLevel and enter state 0.
            state = nextState = -1;
            nextState = 0;
        }
    }

    /**
     * Drops the resources held by the other game modules and then asks the VM to collect.
     * GameScreen's own statics, such as menu and labels, are not cleared here.
     */
    public static void releaseAll()
    {
        GameState.unloadResources();
        GameController.release();
        Level.releaseResources();
        SpriteManager.clearAll();
        HudPanel.releaseImages();
        ObjectPool.releaseAll();
        System.gc();
    }

    /**
     * Returns 0 to keep running, 1 when key 9 is queued, and 2 when the player leaves with key 14
     * after outcome 2 or the machine reaches state 2. The steps run in order: the demo time check,
     * any queued state change (which ends the tick), the queued key, frame throttling, menu
     * animation, and then the state update.
     */
    public final int tick(int delta)
    {
        // Outside game mode 1, play (state 1) is limited to MaxDemoTime ms after Begintime, and -1
        // in either field turns the check off. On expiry Begintime is set to -1, so the end fires
        // only once.
        if(DChocMIDlet.getInstance().getGameMode() != 1 && state == 1) {
           if(DChocMIDlet.getInstance().MaxDemoTime !=-1) {
            if(DChocMIDlet.getInstance().Begintime != -1) {
              long TimeCal = System.currentTimeMillis()-DChocMIDlet.getInstance().Begintime;
              if(TimeCal > DChocMIDlet.getInstance().MaxDemoTime) {
                  DChocMIDlet.getInstance().mscreen.start();
                  DChocMIDlet.getInstance().Begintime = -1;
                  DChocMIDlet.getInstance().isEndDemo = true;
                  DChocMIDlet.getInstance().isEnterlib = true;
                  DChocMIDlet.getInstance().skipFrame =4;
              }
            }
          }
        }
        screenWidth = GameView.getScreenWidth();
        screenHeight = GameView.getBarY();
        // A queued change uses a whole tick. It is applied, the keys are cleared and the soft keys
        // rebound, and nothing else runs until the next call.
        if(nextState != -1)
        {
            switch(nextState)
            {
            case 0: 
                 // After level setup, state 0's own update queues state 1 on the following frame.
                 GameState.initLevel();
                
                break;

            case 1: 
                 // Clearing inputLocked lets paint draw the game again instead of a black screen.
                 inputLocked = false;
                break;
            }
            state = nextState;
            nextState = -1;
            clearKeys();
            updateMenuCommands();
            return 0;
        }
        // setMenu, closeMenu, restart and resetToMenu set this flag, so the soft keys are rebuilt
        // once after any of them.
        if(needsRefresh)
        {
            updateMenuCommands();
            needsRefresh = false;
        }
        
        // The key is cleared before it is examined, so each queued key acts on one tick at most.
        if(pendingKey != -1)
        {
            int key = pendingKey;
            clearKeys();
            if(key == 9)
            	return 1;
            if(GameState.levelOutcome == 2 && key == 14)
            {
                closeMenu();
                return 2;
            }
            // While a message shows, only the key bound for its type starts the slide-out: key 1
            // for types 3, 6 and 8, and key 14 for type 7.
            if(menu != null)
                switch(menuType)
                {
                default:
                    break;

                case 6:
                    if(key == 1)
                        advanceScroll();
                    break;

                case 7:
                    if(key == 14)
                        advanceScroll();
                    break;

                case 3:
                case 8:
                    if(key == 1)
                    {
                        // Locking input makes paint show only black until state 1 is entered
                        // again.
                        inputLocked = true;
                        GameView.clearKeyBindings();
                        advanceScroll();
                    }
                    break;

                 case 0:
                    // A type 0 message marks the game finished when the fire bit (0x10) is held,
                    // or when key 14 comes on the first stage with outcome 0.
                    if((GameState.levelOutcome != 0 || GameState.stageIndex != 0 || key != 14) && (keyBits & 0x10) == 0)
                        break;
                    GameState.finished = true;
                    break;
            }
        }
        // Time builds up until at least FRAME_STEP ms have passed, and then the whole amount,
        // capped at MAX_FRAME, is used as one step. For example, ticks of 10 and 10 ms give one 20
        // ms step, and a 500 ms stall gives a 333 ms step.
        if((frameAccum += delta) < FRAME_STEP)
            return 0;
        if(frameAccum > MAX_FRAME)
            frameAccum = MAX_FRAME;
        boolean skipGameUpdate = false;
        delta = frameAccum;
        frameAccum = 0;
        // Types 9 and 10 freeze the game update entirely, and every other type runs the menu
        // animation below.
        if(menuType == 3 || menuType != 9 && menuType != 10) 
        {
            if(menu != null)
            {
                menu.update(delta);
                // Style 8, which only type 3 gets, has no band animation.
                if(menu.getStyle() != 8)
                {
                    // The full band height is one body line per item plus one. For example, 2
                    // items at 12 px give 36.
                    int menuAnimRange = bodyFont.getLineHeight() * (menu.items.length + 1);
                    gaugeWidth = menuAnimRange;
                    switch(scrollPhase)
                    {
                    default:
                        break;

                    case 2:
                        // During slide-out the band shrinks linearly over scrollLength ms, so at
                        // 300 of 600 ms it is 36 - 36*300/600 = 18. Past the end the message
                        // closes and this frame's game update is skipped.
                        if((scrollDistance += delta) > scrollLength)
                        {
                            closeMenu();
                            skipGameUpdate = true;
                            break;
                        }
                        gaugeWidth = menuAnimRange - (menuAnimRange * scrollDistance) / scrollLength;
                        slideOffset = scrollAnim.getPosition();
                        slideAnim.getPosition();
                        break;

                    case 0:
                        // During slide-in the band grows linearly until scrollLength ms, and then
                        // the message stays in phase 1.
                        if((scrollDistance += delta) >= scrollLength)
                            scrollPhase = 1;
                        else
                            gaugeWidth = (menuAnimRange * scrollDistance) / scrollLength;
                        slideOffset = scrollAnim.getPosition();
                        slideAnim.getPosition();
                        break;

                    case 1:
                        slideOffset = 0;
                        // Only timerMode 1 messages expire on their own, after timeout ms. Types 3
                        // and 8 use mode 2 and wait for their key.
                        if(timerMode == 1 && (remainingTime -= delta) < 0)
                            advanceScroll();
                        break;
                    }
                    // With timerMode 0 the game stays paused behind the message.
                    if(timerMode == 0)
                        skipGameUpdate = true;
                }
            }
        } else
        {
            skipGameUpdate = true;
        }
        if(skipGameUpdate)
            return 0;
        switch(state)
        {
        default:
            break;

        case 0:
            nextState = 1;
            break;

        case 1:
            // updateState returns false while the level goes on. When the level is marked
            // finished, the bonus is flagged and state 0 is queued to set up the next level. A
            // true result queues state 2 and falls into its case.
            if(!GameState.updateState(delta))
            {
                if(GameState.finished)
                {
                    GameState.bonusAvailable = true;
                    GameState.finished = false;
                    nextState = 0;
                }
                break;
            }
            nextState = 2;
            // fall through

        case 2:
            // Every tick in state 2 returns 2, and exitRequested queues a return to play.
            if(exitRequested)
            	nextState = 1;
            return 2;
        }
        return 0;
    }

    /**
     * Draws black before play starts or while input is locked. Otherwise it draws the level, then
     * any message: style 8 as a full-width box with centred lines, and other styles as a gradient
     * band around mid-bar that is gaugeWidth tall and offset by slideOffset.
     */
    public final void paint(Graphics g)
    {
        if(state != 1 || inputLocked)
        {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            return;
        }
        GameState.paint(g);
        if(menuType == 9 || menuType == 10)
        {
            GameView.getScreenWidth();
            GameView.getBarY();
        }
        if(menu != null)
        {
            int screenW = GameView.getScreenWidth();
            int barY = GameView.getBarY();
            int menuW = menu.getWidth();
            int menuH = menu.getHeight();
            if(menu.getStyle() == 8)
            {
                // >> binds looser than -, so this is (barY - menuH) / 2. For example, barY 300 and
                // menuH 100 give 100, which centres the box above the bar.
                int menuY = barY - menuH >> 1;
                menu.setBounds(0, menuY, screenW, menuH);
                menu.paint(g);
                if(menuType == 3)
                {
                    bodyFont.drawString(g,menu.items[0][0],screenW >> 1,  menuY + menu.getTop()+(bodyFont.getLineHeight()>>1), 17);
                    if(menu.items.length <= 1)
                        return;
                    for(int i = 1; i < menu.items.length; i++)
                        menuFont.drawString(g,menu.items[i][0],screenW >> 1,  menuY + menu.getTop() + bodyFont.getLineHeight() + (2*i-1) * menuFont.getLineHeight() / 2, 17);

                } else
                if(menuType == 8)
                {
                    bodyFont.drawString(g,menu.items[0][0],screenW >> 1,  menuY + menu.getTop()+(bodyFont.getLineHeight()>>1), 17);
                    menuFont.drawString(g,menu.items[1][0],screenW >> 1,  menuY + menu.getTop()+ (menuFont.getLineHeight()<<1), 17);
                }else
                {
                    menuFont.drawString(g,menu.items[0][0],screenW >> 1,  menuY + menu.getTop()+(bodyFont.getLineHeight()>>1), 17);
                    menuFont.drawString(g,menu.items[1][0],screenW >> 1,  menuY + menu.getTop()+ (menuFont.getLineHeight()<<1), 17);


                }
            } else
            {
                int menuX = screenW - menuW >> 1;
                // This computes (barY - menuH + 20) / 2. For example, 300 and 60 give 130.
                int menuY = barY - menuH + 20 >> 1;
                int animProgress = 0;
                int animTotal = 0;
                if(scrollPhase == 1 || scrollPhase == 0 && scrollDistance > (scrollLength << 1) / 3 || scrollPhase == 2)
                {
                    animProgress = scrollDistance;
                    animTotal = scrollLength;
                }
                int itemHeight = bodyFont.getLineHeight();
                // hintMin is the height of the item lines. The menu is drawn only once the band is
                // taller than that, so the text never shows in a band too thin to hold it.
                int hintMin = itemHeight * menu.items.length;
                if(menuType == 8) {
                    MathUtil.fillGradientBar(g, null, 0, (barY >> 1) - (gaugeWidth >> 1) + slideOffset, screenW, gaugeWidth, 0xd2ad10, 0x8c6a0a);
                }else {
                    MathUtil.fillGradientBar(g, null, 0, (barY >> 1) - (gaugeWidth >> 1) + slideOffset, screenW, gaugeWidth, 0xd2ad10, 0x8c6a0a);
                }
                if(gaugeWidth > hintMin) {
                    if(menuType == 8) {
                        menu.paintAt(g, menuX, menuY + slideOffset);
                    }else {
                        menu.paintAt(g, menuX, menuY + slideOffset);
                    }

                }
            }
        }
    }

    /**
     * The menu sees every event first. A press (type 0) or release (type 1) of a key mapped to 4,
     * 6, 2, 8 or 5 sets or clears bit 1, 2, 4, 8 or 16 in heldKeys and keyBits. Type 3 queues the
     * raw code for tick. During play with previousState 7, a press that maps to 5 fires, and after
     * setPaused digit and '#' keys send GameController commands.
     */
    public final void onKey(int keyCode, int type)
    {
        int menuType;
        if((menuType = this.menuType) != 9)
            ;
        if(menu != null)
            menu.onKey(keyCode, type);
        if(type == 0 || type == 1)
        {
            int mappedKey = GameView.mapKey(keyCode);
            char c = '\0';
            switch(mappedKey)
            {
            default:
                break;

            case 52: // '4'
                c = '\001';
                break;

            case 54: // '6'
                c = '\002';
                break;

            case 50: // '2'
                c = '\004';
                break;

            case 56: // '8'
                c = '\b';
                break;

            case 53: // '5'
                c = '\020';
                // Key 5 also stands in for the key that updateMenuCommands bound, so it can
                // dismiss a message. When nothing is bound, savedKey is -1 and pendingKey becomes
                // -1.
                pendingKey = savedKey;
                break;
            }
            if(type == 0)
            {
                // Other keys leave c at 0, so they change no bits. keyBits is static and clearKeys
                // does not reset it.
                heldKeys |= c;
                keyBits |= c;
            } else
            {
                heldKeys &= ~c;
                keyBits &= ~c;
            }
        } else
        if(type == 3)
            pendingKey = keyCode;
        if(state == 1 && GameState.previousState == 7)
        {
            if(type == 0)
            {
                if(GameView.mapKey(keyCode) == 53)
                    GameState.handleFire();
                // '0' ends the level timer by zeroing timeLeft; the other keys only forward fixed
                // command numbers.
                if(pauseRequested)
                    if(keyCode == '0')
                        GameState.timeLeft = 0;
                    else
                    if(keyCode == '1')
                        GameController.onCommand(5);
                    else
                    if(keyCode == '2')
                        GameController.onCommand(2);
                    else
                    if(keyCode == '3')
                        GameController.onCommand(3);
                    else
                    if(keyCode == '4')
                        GameController.onCommand(4);
                    else
                    if(keyCode == '6')
                        GameController.onCommand(1);
                    else
                    if(keyCode == '7')
                        GameController.onCommand(7);
                    else
                    if(keyCode == '8')
                        GameController.onCommand(8);
                    else
                    if(keyCode == '9')
                        GameController.onCommand(6);
                    else
                    if(keyCode == '#')
                        GameController.onCommand(9);
            }
        } else
        if(keyCode == 14 && type == 3 && state == 1 && GameState.levelOutcome == 0 && GameState.stageIndex == 0 && GameState.previousState <= 4)
            GameState.finished = true;
    }

    /**
     * A pointer press (type 0) during play with previousState 7 fires, just as key 5 does.
     */
    public final void onPointer(int x, int y, int type)
    {
        int menuType;
        if((menuType = this.menuType) != 9)
            ;
        if(menu != null)
            menu.onPointer(x, y, type);
        if(type == 0 && state == 1 && GameState.previousState == 7)
            GameState.handleFire();
    }

    public static void reset()
    {
    }

    /**
     * Nothing in this class clears the flag. From then on, onKey maps digit keys to commands.
     */
    public final void setPaused()
    {
        pauseRequested = true;
    }

    /**
     * Drops queued keys and requests a soft-key rebuild on the next tick, then calls the MIDlet's
     * resetTimer.
     */
    public final void restart()
    {
        clearKeys();
        needsRefresh = true;
        DChocMIDlet.getInstance().resetTimer();
    }

    /**
     * The queued state 0 makes the next tick set up the level again through GameState.initLevel.
     */
    public final void resetToMenu()
    {
        needsRefresh = true;
        nextState = 0;
    }

    private void clearKeys()
    {
        pendingKey = -1;
        savedKey = -1;
        heldKeys = 0;
    }

    /**
     * Rebinds the soft keys from scratch. While a message or type 9 or 10 is active, the bindings
     * follow menuType, and savedKey records the key that 5 stands in for. Otherwise, during play,
     * they follow previousState and levelOutcome.
     */
    private void updateMenuCommands()
    {
        GameView.clearKeyBindings();
        savedKey = -1;
        boolean menuShown = false;
        if(menu != null || menuType == 9 || menuType == 10)
        {
            menuShown = true;
            switch(menuType)
            {
            default:
                break;

            case 3:
            case 8:
                savedKey = 1;
                GameView.setKeyBinding(1, 0);
                break;

            case 7:
                savedKey = 14;
                GameView.setKeyBinding(14, 0);
                break;

            case 9:
            case 10:
                GameView.clearKeyBindings();
            GameView.setKeyBinding(15, 0);
                GameView.setKeyBinding(14, 0);
                savedKey = 15;
                break;
            case 0:
                // Type 0 binds 14 only where tick acts on it: outcome 2 (leave), or the first
                // stage with outcome 0 (finish).
                if(GameState.levelOutcome == 2 || GameState.levelOutcome == 0 && GameState.stageIndex == 0)
                {
                    savedKey = 14;
                    GameView.setKeyBinding(14, 0);
                }
                break;
            }
        }
        if(!menuShown)
            switch(state)
            {
            case 1:
                // Nothing is bound while previousState is 0 or less. Outcome 2 binds 14 and 9,
                // previousState 7 binds only 9, and the early states of the first stage bind 14,
                // which matches onKey's finish rule.
                if(GameState.previousState > 0)
                    if(GameState.levelOutcome == 2)
                    {
                        GameView.setKeyBinding(14, 0);
                    GameView.setKeyBinding(9, 0);
                } else
                if(GameState.previousState == 7)
                    {
                      GameView.setKeyBinding(9, 0);
                    
                    } else if(GameState.levelOutcome == 0 && GameState.stageIndex == 0 && GameState.previousState <= 4)
                    {
                        GameView.setKeyBinding(14, 0);
                    }
                    break;
            }
    }

    public static void setMenu(int menuType)
    {
        // Any current menu is dropped before the new type is recorded. menuType must be one of the
        // handled values, because the grid setup below reads menuLines.
        closeMenu();
        GameScreen.menuType = menuType;
        String title = null;
        String menuLines[] = null;
        switch(menuType)
        {
        default:
            break;

        case 3:
            title = labels[2];
            menuLines = new String[2];
            String as[] = new String[3];
            as[0] = labels[3];
            as[1] = labels[4];
            as[2] = labels[5];
            // rating must be 1, 2 or 3. Any other value indexes outside the array.
            menuLines[0] = as[rating - 1];
            menuLines[1] = labels[8] + " " + doubleHits;
            // Types 3 and 8 wait for a key instead of a timeout.
            timerMode = 2;
            GameView.playMusic(-1, -1);
            break;

        case 8:
            title = labels[2];
            menuLines = new String[2];
            // The single argument is stageIndex + cycleIndex, the same number HudPanel shows as
            // the floor.
            menuLines[0] = GameView.formatMessage(labels[7], new String[] {
                GameState.stageIndex + Level.cycleIndex + ""
            });
            menuLines[1] = labels[11] + " " + score;
            timerMode = 2;
            GameView.playMusic(-1, -1);
            break;

        case 9:
        // Types 9 and 10 return before building a menu, so menu stays null, and tick still skips
        // game updates for them.
        return;

        case 10:
        return;

        case 0:
            // levelOutcome must be 0, 1 or 2 here, or menuLines is still null at the grid setup.
            if(GameState.levelOutcome == 0)
            {
                // On a level's first stage, the line from cellLabels[world][level] comes before
                // the stage count.
                if(GameState.stageIndex == 0)
                {
                    String as4[] = new String[6];
                    as4[0] = cellLabels[GameState.currentWorld][0];
                    as4[1] = cellLabels[GameState.currentWorld][1];
                    as4[2] = cellLabels[GameState.currentWorld][2];
                    as4[3] = cellLabels[GameState.currentWorld][3];
                    as4[4] = cellLabels[GameState.currentWorld][4];
                    as4[5] = cellLabels[GameState.currentWorld][5];
                    menuLines = new String[2];
                    menuLines[0] = as4[GameState.currentLevel];
                    // labels[0] gets the 1-based stage number and the level's box count. For
                    // example, stageIndex 0 with 5 boxes gives "1" and "5".
                    menuLines[1] = GameView.formatMessage(labels[0], new String[] {
                        GameState.stageIndex + 1 + "",
                        Level.boxes[GameState.currentLevel].length + ""
                    });
                } else
                {
                     menuLines = new String[1];
                    menuLines[0] = GameView.formatMessage(labels[0], new String[] {
                        GameState.stageIndex + 1 + "",
                        Level.boxes[GameState.currentLevel].length + ""
                    });
                }
            } else if(GameState.levelOutcome == 1)
            {
                 menuLines = new String[1];
                menuLines[0] = GameView.formatMessage(labels[7], new String[] {
                    GameState.stageIndex + Level.cycleIndex + ""
                });
            } else
            if(GameState.levelOutcome == 2)
            {
                 menuLines = new String[1];
                menuLines[0] = labels[21];
             } 
             title = null;
            // Types 0, 2, 5, 6 and 7 expire after 1000, 750, 2500, 2500 and 5000 ms.
            timerMode = 1;
            timeout = 1000;
            break;

        case 2:
             title = null;
                menuLines = new String[1];
                menuLines[0] = labels[1];
                timerMode = 1;
                timeout = 750;
            break;

        case 5:
            title = null;
menuLines = new String[1];
            menuLines[0] = labels[19];
            timerMode = 1;
            timeout = 2500;
            break;

        case 6:
            title = null;
menuLines = new String[1];
            menuLines[0] = labels[20];
            timerMode = 1;
            timeout = 2500;
            break;

        case 7:
            title = null;
menuLines = new String[1];
            menuLines[0] = labels[22];
            timerMode = 1;
            timeout = 5000;
            break;
        }
        remainingTime = timeout;
        menu = new DefaultMenu();
        // Only type 3 gets style 8 and exactly one row per line. The other types get an extra row
        // and style 2, which tick animates as a band.
        if(menuType != 3)
            if(menuType == 8)
            {
                menu.setup(1, menuLines.length + 1, 1);
                menu.setStyle(2);
            } else
            {
                menu.setup(1, menuLines.length + 1, 1);
                menu.setStyle(2);
            }
        else
        {
            menu.setup(1, menuLines.length, 1);
            menu.setStyle(8);
        }
        if(title != null)
            menu.setTitle(title, (Image) null, 3);
        for(int i = 0; i < menuLines.length; i++)
            menu.addSpriteItem(i, 1, menuLines[i], (Sprite) null, 0);

        int screenW = GameView.getScreenWidth();
         if(menuType == 8) {
            // Only type 8 passes titleFont as the first font.
            menu.setFonts(titleFont, menuFont, bodyFont);
           }else
             menu.setFonts(menuFont, menuFont, bodyFont);
            BitmapFont selectedFont =menuFont;
            int menuW = menu.getPreferredWidth(screenW);
            // The height asked for is the menu font's line height times (lines + 1). For example,
            // 2 lines at 10 px ask for 30.
            int menuH = menu.getPreferredHeight(menuW,  selectedFont.getLineHeight() * (menuLines.length + 1));
            int menuY;
            // The height given to setSize is 100 for types 3 and 8, and the preferred height plus
            // one body line for the other types.
            if(menuType == 3 || menuType == 8)
            {
                menuY = 100;
            } else
            {
                menuY = menuH + bodyFont.getLineHeight();
            }
            menu.setSize(menuW, menuY);
           DChocMIDlet.getInstance().resetTimer();
        needsRefresh = true;
        // Each new message starts its slide-in from zero: phase 0, an empty band and a reset
        // clock.
        scrollPhase = 0;
        gaugeWidth = 0;
        scrollDistance = 0;
        // scrollAnim runs for scrollLength ms from a quarter of the screenHeight that the last
        // tick stored, with its position forced to 0. tick copies that position into slideOffset.
        scrollAnim.start(screenHeight >> 2, scrollLength, false, 2);
        scrollAnim.position = 0;
        slideAnim.start(bodyFont.getLineHeight() * (menu.items.length + 1), scrollLength, false, 3);
    }

    /**
     * Resets the type to -1 even when no menu exists, but requests a soft-key refresh only if one
     * was showing.
     */
    private static void closeMenu()
    {
        menuType = -1;
        if(menu != null)
        {
            menu = null;

            needsRefresh = true;
        }
    }

    /**
     * Starts the slide-out: scrollAnim restarts toward minus a quarter height from position
     * screenHeight/4, the clock resets, and tick's phase 2 shrinks the band and closes the menu
     * after scrollLength ms. Style 8 messages, and the case with no menu, close at once.
     */
    private static void advanceScroll()
    {
        if(menu != null)
        {
            if(menu.getStyle() != 8)
            {
                scrollAnim.start(-(screenHeight >> 2), scrollLength, false, 1);
                slideAnim.start(bodyFont.getLineHeight() * (menu.items.length + 1), scrollLength, false, 3);
                scrollAnim.position = screenHeight >> 2;
                scrollPhase = 2;
                scrollDistance = 0;
            } else
            {
                closeMenu();
            }
        } else
        {
            closeMenu();
        }
    }

    /**
     * Zeroes both per-level tables entry by entry and resets score and scoreChanged along with
     * them. The constructor must have built the rows first.
     */
    public static void clearScores()
    {
        for(int i = 0; i < levelScores.length; i++)
        {
            for(int j = 0; j < levelScores[i].length; j++)
            {
                levelScores[i][j] = 0;
                levelStars[i][j] = 0;
                score = 0;
                scoreChanged = false;
            }

        }
    }

    /**
     * Per world, then per level, the best level score (levelScores) and its rating (levelStars),
     * then the best score. readScore and writeScore must keep the same field order;
     * GameState.onResume finds the unlocked level from the ratings.
     */
    public static void readScore(DataReader reader) throws java.io.EOFException
    {
        for(int i = 0; i < levelScores.length; i++)
        {
            for(int j = 0; j < levelScores[i].length; j++)
            {
                levelScores[i][j] = reader.readInt();
                levelStars[i][j] = reader.readInt();
            }
        }
        // score follows all the per-level pairs. With w worlds of n levels each, it is int number
        // 2wn+1, so 2 worlds of 3 levels put it 13th. A short record throws EOFException partway,
        // after earlier entries have already been overwritten.
        score = reader.readInt();
    }

    public static void writeScore(DataReader writer)
    {
        // Writes in exactly readScore's order: a score and rating pair per level, world by world,
        // then score.
        for(int i = 0; i < levelScores.length; i++)
        {
            for(int j = 0; j < levelScores[i].length; j++)
            {
                writer.writeInt(levelScores[i][j]);
                writer.writeInt(levelStars[i][j]);
            }
        }
        writer.writeInt(score);
    }

    public static int getNextMenu()
    {
        if(GameState.currentLevel == EnemyData.stages[GameState.currentWorld].length - 1 && GameState.levelOutcome == 0)
            return -1;
        if(menu != null)
            switch(menuType)
            {
            default:
                break;

            case 8:
            case 3:
                return -1;
            }
        return -1;
    }

    /**
     * The minimum time between updates, and the cap on one step, so a long stall is replayed as
     * 333 ms at most.
     */
    private static final int FRAME_STEP = 16;
    private static final int MAX_FRAME = 333;

    /**
     * 0 is level setup, 1 is play and 2 is leaving. After loadPhase(2) it is -1 until the next
     * tick.
     */
    private int state;
    /**
     * -1 means no change is queued. Any other value is applied at the start of the next tick.
     */
    private int nextState;
 private int frameAccum;
    private int heldKeys;
    private int pendingKey = -1;
    /**
     * Bits 1, 2, 4 and 8 stand for mapped keys 4, 6, 2 and 8, and 16 stands for 5.
     */
    private static int keyBits = 0;
    private static int savedKey = -1;
    private boolean pauseRequested;
    private static boolean needsRefresh = false;
    public static boolean exitRequested = false;
    private static BitmapFont titleFont;
    public static BitmapFont bodyFont;
    private static BitmapFont menuFont;
    public static int screenWidth;
    public static int screenHeight;
    public static boolean soundOn = false;
    public static boolean inputLocked = false;
    /**
     * 1 counts remainingTime down, 2 waits for a key, and 0 keeps the game paused under the
     * message.
     */
    private static int timerMode;
    /**
     * 0 is slide-in, 1 is shown and 2 is slide-out.
     */
    private static int scrollPhase;
    /**
     * -1 means no message. Types 9 and 10 freeze the game without building a menu.
     */
    private static int menuType;
    public static DefaultMenu menu;
    private static int timeout;
    private static int remainingTime;
    private static String cellLabels[][];
    private static String labels[];
    /**
     * The current band height in pixels, which paint also uses to decide when to draw the text.
     */
    private static int gaugeWidth;
    private static int scrollDistance;
    /**
     * The length in ms of both the slide-in and the slide-out.
     */
    private static int scrollLength = 600;
    private static Scroller scrollAnim = new Scroller();
    private static int slideOffset;
    private static Scroller slideAnim = new Scroller();
    public static int killCount;
    public static int doubleHits;
    public static int rating;
    public static int score;
    public static boolean scoreChanged;
    public static int singleHits;
    public static int levelScore;
    public static int tripleHits;
    public static int multiHits;
    /**
     * Both tables start with one null row per world, and the constructor fills the rows.
     */
    public static int levelScores[][] = new int[EnemyData.stages.length][];
    public static int levelStars[][] = new int[EnemyData.stages.length][];

    public static int totalScore;
}
