/*
 * Drives screen navigation from a binary level resource whose entries are items (each with a built
 * menu), groups (action lists) and pairs (two-way branches), numbered in that order. An action
 * maps through actionMap to a target entry, and a pending targetIndex makes the next idle update
 * call beginSelection, which resolves pairs, counts loading steps and runs the transition state
 * machine held in mode. In mode 3, update does the loading work in time slices: view load steps,
 * state exits, menu builds, then queued resource loads. After a short delay, runStateMachine
 * switches currentIndex and prepares the new entry. A history stack records navigable entries for
 * Back, and the input handlers return early while a transition is active.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// This class handles player actions and triggers sub level/scene changes.
public final class LevelController {
    /**
     * Receives all drawing, input forwarding, menu text and loading callbacks; set by loadLevel.
     */
    private LevelView view;
    /**
     * Raw level resource; each entry's data is read from it at the offset stored in dataOffsets.
     */
    private byte[] levelData;
    /**
     * Target entry index for each non-negative action id; -1 means the action changes no entry,
     * though onMenuAction is still called.
     */
    private short[] actionMap;
    /**
     * Byte offset into levelData for each entry: items first, then groups, then pairs.
     */
    private short[] dataOffsets;
    private byte[] itemTypes; // Type of each item, group or pair. (constant)
    /**
     * Entry shown now; -1 until the first transition completes.
     */
    private int currentIndex = -1;
    /**
     * Entry to move to, or -1 for none; when idle, any other value starts a transition on the next
     * update. Its first value is read from the level data.
     */
    private int targetIndex = -1;
    private DefaultMenu currentMenu; // Menu of the current item.
    private int[] subActions; // Actions assigned to the current group.
    private int[] choices; // The two actions of the current pair.
    /**
     * Built menu for each item; null before buildMenu runs and after releaseMenu.
     */
    private DefaultMenu[] menus;
    /**
     * For each item, flat pairs read from the menu's two shift entries; update matches the first
     * value of a pair against a reported event and applies the second.
     */
    private short[][] savedStates;
    /** Action lists of the groups. (constant) */
    private int[][] subMenus;
    /** Action pairs of the pair entries. (constant) */
    private int[][] linkPairs;
    /** Number of items. (constant) */
    private int itemCount;
    /** Index of the first group in the list. (constant) */
    private int groupStart;
    /** Number of groups. (constant) */
    private int groupCount;
    /** Index of the first pair in the list. (constant) */
    private int pairStart;
    /** Number of pairs. (constant) */
    private int pairCount;
    /** Whether the current item is recorded in the history when it is left. */
    private boolean hasSubMenu;
    /** Set when moving forward; the next menu then starts at its first entry. */
    private boolean inSelection;
    /**
     * Stack of entries that were left while hasSubMenu was set; Back pops its top.
     */
    private short[] history;
    /**
     * Number of valid entries in history.
     */
    private int historyDepth;
    /**
     * Step count of the current loading phase: first preludeCount + epilogueCount + candidate
     * count, then the ResourceLoader count.
     */
    private int totalSteps;
    /**
     * Steps finished in the current phase, from 0 up to totalSteps.
     */
    private int stepProgress;
    /**
     * View load steps for the target type, run first in the loading phase.
     */
    private int preludeCount;
    /**
     * Number of onStateExit calls, run after the prelude steps.
     */
    private int epilogueCount;
    /**
     * Share of the progress bar, in percent, given to the resource phase; the menu-building phase
     * gets the rest.
     */
    private int stepWeight;
    /**
     * Shared action list for groups whose action count is 0.
     */
    private static final int[] EMPTY_INTS = new int[0];
    /**
     * True once update has moved from building menus to running ResourceLoader steps.
     */
    private boolean runningPhase;
    /** Items whose menus are built while loading. */
    private short[] candidates;
    /**
     * Last menu selection for each item, stored as a byte and read back with & 255, so values from
     * 0 to 255 are kept.
     */
    private byte[] itemStates;
    /** Types whose resources are loaded. */
    private boolean[] visited;
    /** Whether the final loading delay has started. */
    private boolean timerStarted;
    /** Start of the final loading delay. */
    private long startTime;
    private static boolean pendingEndDemo = false; // End of the demo, handled on the next update.
    private static Hashtable imageCache; // Images and sprite sets by id, cleared on transitions.
    /** Transition state: 0 is idle, 1 to 5 are the steps of a transition. */
    private int mode;
    /**
     * currentIndex from before pair resolution in beginSelection; it is restored once the pairs
     * are resolved.
     */
    private int savedIndex;
    private int savedTarget;
    /**
     * Labels of the purchase entries; buildMenu replaces all three according to the language
     * before adding those entries.
     */
    private static String unlockLabel = "Enter Unlocking Code";
    private static String buyLabel = "Purchase This Game";
    private static String helpLabel = "Purchase Help";
    /** Set by activate(); all menus are released on the next transition. */
    private boolean fromBack;

    /**
     * Loads the level data and keeps the view; the start entry read from the data becomes
     * targetIndex, so the first idle update begins the transition to it.
     */
    public LevelController(int levelId, LevelView levelView) {
        this.loadLevel(65536, levelView);
    }

    /**
     * Called once per frame with the elapsed time. It handles external flags, then either advances
     * a transition or passes the results from the view and the current menu to applyAction.
     */
    public final void update(int delta) {
        // An external refresh request rebuilds menu 0 and prepares entry 0 again; any exception is
        // swallowed, and the flag is cleared either way.
        if (DChocMIDlet.getInstance().forceRefeshMain) {
            try {
                buildMenu(0);
                this.prepareItem(0);
            } catch (Exception ignored) {
            }

            DChocMIDlet.getInstance().forceRefeshMain = false;
        }

        if (DChocMIDlet.getInstance().isResumeformPurchase) {
            // Drops any running or pending transition and returns to the idle state, before
            // a pending end of the demo starts its own transition.
            mode = 0;
            DChocMIDlet.getInstance().isResumeformPurchase = false;
            targetIndex = -1;
            System.out.println("catch transition ");
        }
        // The end of the demo is applied one update after it is reported.
        if (pendingEndDemo) {
            this.applyAction(19);
            pendingEndDemo = false;
        }
        if (DChocMIDlet.getInstance().isEndDemo) {
            DChocMIDlet.getInstance().isEndDemo = false;
            pendingEndDemo = true;
        }
        // The timer is skipped in every transition mode. Only mode 3 does work here and always
        // returns; the other non-zero modes fall through to the normal update below.
        if (mode != 0) {
            DChocMIDlet.skipTimer();
            if (mode == 3) {
                // Mode 3 has two phases that share stepProgress and totalSteps: first the steps
                // counted by beginSelection, then the resource loads.
                if (this.stepProgress < this.totalSteps) {
                    long currentTime = System.currentTimeMillis();
                    // Loading work is done in slices of about 50 ms.
                    do {
                        // Steps run in order: prelude, then epilogue, then candidates. E.g.
                        // prelude 2, epilogue 1 and 3 candidates give totalSteps 6: steps 0 and 1
                        // are load steps, step 2 is exit 0, and step 4 builds candidates[1].
                        if (this.runningPhase) {
                            ResourceLoader.loadNext();
                        } else if (this.stepProgress < this.preludeCount) {
                            byte itemType = this.itemTypes[this.targetIndex];
                            this.view.loadStep(itemType, this.stepProgress);
                        } else if (stepProgress - this.preludeCount < this.epilogueCount) {
                            this.view.onStateExit(this.targetIndex, stepProgress - this.preludeCount);
                        } else {
                            int candidateIndex = stepProgress - this.preludeCount - this.epilogueCount;
                            short itemId = this.candidates[candidateIndex];
                            this.buildMenu(itemId);
                        }
                        stepProgress++;
                    } while (this.stepProgress < this.totalSteps && (int) (System.currentTimeMillis() - currentTime) < 50);
                    // Returning here means no input is handled while loading.
                    return;
                } else {
                    if (!this.runningPhase) { // Finished building menus.
                        // If resource loads were queued, the counters restart for a second phase.
                        // Because runningPhase is set, this branch is not entered again.
                        int totalSpriteSteps = ResourceLoader.getCount();
                        if (totalSpriteSteps > 0) {
                            this.stepProgress = 0;
                            this.totalSteps = totalSpriteSteps;
                            this.runningPhase = true;
                            return;
                        }
                    }
                    // Once all steps are done, the switch waits 150 ms from the first update that
                    // finds them done; getProgress reports 100 during that wait.
                    long currentTime = System.currentTimeMillis();
                    boolean delayOver;
                    if (!this.timerStarted) {
                        this.timerStarted = true;
                        this.startTime = currentTime;
                    }
                    if ((int) (currentTime - this.startTime) < 150) {
                        delayOver = false;
                    } else {
                        // Clearing timerStarted lets the next transition start its own delay.
                        this.timerStarted = false;
                        delayOver = true;
                    }
                    if (delayOver) {
                        this.runStateMachine();
                    }
                    return;
                }
            }
        } else {
            // Idle with a pending target: the transition starts, and input is not handled this
            // frame.
            if (this.targetIndex != -1) {
                DChocMIDlet.skipTimer();
                this.beginSelection();
                return;
            }
        }

        // The view may return an action for the current entry; applyAction ignores -1.
        this.applyAction(this.view.update(this.currentIndex, delta));
        if (this.currentMenu != null) {
            int[] result = this.currentMenu.update(delta);
            // The selection is stored every frame, so it is kept even if the menu is released
            // later.
            this.itemStates[this.currentIndex] = (byte) currentMenu.getSelection();
            // result[0] of 1 means result[1] is an action to apply; 0 means result[1] is an event
            // type to look up in savedStates.
            if (result != null) {
                if (result[0] == 1) {
                    this.applyAction(result[1]);
                    return;
                }

                if (result[0] == 0) {
                    boolean hasEvent = false;
                    short[] states;
                    if ((states = this.savedStates[this.currentIndex]) != null) {
                        // The array holds pairs, so index moves twice per loop, and every matching
                        // pair applies its action.
                        for (int index = 0; index < states.length; ++index) {
                            short stateEventType = states[index++];
                            short stateAction = states[index];
                            if (stateEventType == result[1]) {
                                this.applyAction(stateAction);
                                hasEvent = true;
                            }
                        }
                    }

                    // With no matching pair, an event for which GameView.getIntValue returns 2 is
                    // handled as Back.
                    if (!hasEvent && result[1] != -1 && GameView.getIntValue(result[1]) == 2) {
                        this.applyAction(-3);
                    }
                }
            }
        }
    }

    public static void prepare() {
    }

    /**
     * During modes 2 to 4 only the progress screen is drawn. Otherwise the current entry's screen
     * is drawn, then its menu if there is one.
     */
    public final void paint(Graphics graphics) {
        if (this.isTransitioning()) {
            this.view.paintProgress(graphics, this.getProgress());
        } else {
            this.view.paintScreen(this.currentIndex, graphics);
            if (this.currentMenu != null) {
                this.view.paintMenu(this.currentIndex, graphics, this.currentMenu);
            }
        }
    }

    /**
     * True during a transition except in mode 5; the input handlers return early while it holds.
     */
    private boolean isActive() {
        return this.mode != 0 && this.mode != 5;
    }

    /**
     * Forwards a key first to the current menu, then to the view along with the current entry.
     */
    public final void pointerPressed(int keyCode, int type) {
        if (this.isActive()) {
            return;
        }
        if (this.currentMenu != null) {
            this.currentMenu.onKey(keyCode, type);
        }
        if (this.view != null) {
            this.view.onPointerPressed(this.currentIndex, keyCode, type);
        }
    }

    /**
     * Passes the rectangle to the view's pointer-release handler when no transition is active.
     */
    public final void setRegion(int levelIndex, int x, int y, int width, int height) {
        if (this.isActive()) {
            return;
        }
        if (this.view != null) {
            this.view.onPointerReleased(x, y, width, height);
        }
    }

    /**
     * Entries 17 and 18 do not pass pointer events to their menu; the view, when set, still gets
     * them.
     */
    public final void pointerDragged(int x, int y, int state) {
        if (this.isActive()) {
            return;
        }
        if (this.currentMenu != null && this.currentIndex != 17 && this.currentIndex != 18) {
            this.currentMenu.onPointer(x, y, state);
        }
        if (this.view != null) {
            this.view.onPointerEvent(this.currentIndex, x, y, state);
        }
    }

    /**
     * Marks all menus for release and rebuild, and retargets the current entry if no other target
     * is pending. When idle, the next update starts the transition; during a transition, it
     * restarts at mode 1 at once.
     */
    public final void activate() {
        this.fromBack = true;
        if (this.targetIndex == -1) {
            this.targetIndex = this.currentIndex;
        }
        if (this.mode != 0) {
            this.mode = 1; // Restart a running transition.
            this.beginSelection();
        }
    }

    /**
     * Modes 2 to 4 are the loading part of a transition, during which paint shows progress and
     * refresh does nothing.
     */
    private boolean isTransitioning() {
        return this.mode >= 2 && this.mode <= 4;
    }

    public final void refresh() {
        if (this.isTransitioning()) {
            return;
        }
        if (this.currentMenu != null) {
            this.currentMenu.refresh();
        }
        this.view.refresh();
    }

    /**
     * Only arms the view's skip key.
     */
    public final void release() {
        this.view.armSkipKey();
    }

    /**
     * Reads the header in order: action count, one unused byte, the action map, the type count,
     * the item, group and pair counts, one type byte and one offset per entry, then the start
     * entry. It then decodes each group's action list and each pair's two actions at their
     * offsets. E.g. 10 items, 3 groups and 2 pairs give groups 10 to 12 and pairs 13 and 14.
     */
    private void loadLevel(int levelId, LevelView levelView) {
        this.view = levelView;
        this.levelData = GameView.loadResource(levelId);
        DataReader dataReader = DataReader.wrap(this.levelData, 0, this.levelData.length);
        int actionCount = dataReader.readUnsignedByte();
        this.actionMap = new short[actionCount];
        dataReader.readUnsignedByte(); // Value not used.
        for (int actionIdx = 0; actionIdx < actionCount; ++actionIdx) {
            this.actionMap[actionIdx] = dataReader.readShort();
        }

        this.visited = new boolean[dataReader.readUnsignedByte()]; // One flag per item type.
        this.itemCount = dataReader.readUnsignedByte();
        // Groups follow items in the numbering, so the first group index equals the item count.
        this.groupStart = this.itemCount;
        this.groupCount = dataReader.readUnsignedByte();
        this.pairStart = this.groupStart + this.groupCount;
        int pairCount = dataReader.readUnsignedByte();
        int entryCount = this.itemCount + this.groupCount + pairCount;
        this.itemTypes = new byte[entryCount];

        for (int typeIndex = 0; typeIndex < entryCount; ++typeIndex) {
            this.itemTypes[typeIndex] = dataReader.readByte();
        }

        this.dataOffsets = new short[entryCount]; // Offset to data for each object.

        for (int objectIndex = 0; objectIndex < entryCount; ++objectIndex) {
            this.dataOffsets[objectIndex] = dataReader.readShort();
        }

        this.targetIndex = dataReader.readUnsignedByte();
        // Only items get menus, saved states and selection slots; groups and pairs use subMenus
        // and linkPairs.
        this.menus = new DefaultMenu[this.itemCount];
        this.savedStates = new short[this.itemCount][];
        this.subMenus = new int[this.groupCount][];
        this.linkPairs = new int[pairCount][];
        this.itemStates = new byte[this.itemCount];

        for (int itemIdx = this.itemCount; itemIdx < this.groupCount + this.itemCount; ++itemIdx) { // Read the action list of every group.
            int[] subActions = EMPTY_INTS;
            short subGroupOffset = this.dataOffsets[itemIdx];
            DataReader subGroupReader = DataReader.wrap(this.levelData, subGroupOffset, this.levelData.length - subGroupOffset);
            // A count of 0 leaves the group with the shared EMPTY_INTS.
            int subActionCount = subGroupReader.readUnsignedByte();
            if (subActionCount > 0) {
                int actionTotal = subActionCount;
                subActions = new int[actionTotal];
                for (int actionIdx = 0; actionIdx < actionTotal; ++actionIdx) {
                    int action = subGroupReader.readUnsignedByte();
                    // Byte 255 encodes no action and is stored as -1, which applyAction ignores.
                    if (action == 255) {
                        action = -1;
                    }
                    subActions[actionIdx] = action;
                }
            }

            this.subMenus[itemIdx - this.groupStart] = subActions;
        }

        int subGroupPairs;
        for (subGroupPairs = this.pairStart; subGroupPairs < pairCount + this.pairStart; ++subGroupPairs) {
            // Because pairStart is itemCount plus groupCount, this offset index equals
            // subGroupPairs itself.
            short dataOffset = this.dataOffsets[this.itemCount + this.groupCount + (subGroupPairs - this.pairStart)];
            DataReader offsetTable = DataReader.wrap(this.levelData, dataOffset, this.levelData.length - dataOffset);
            int[] returnValue = new int[2];
            int firstAction = offsetTable.readUnsignedByte();
            if (firstAction == 255) {
                firstAction = -1;
            }
            returnValue[0] = firstAction;
            int secondAction = offsetTable.readUnsignedByte();
            if (secondAction == 255) {
                secondAction = -1;
            }
            returnValue[1] = secondAction;
            this.linkPairs[subGroupPairs - this.pairStart] = returnValue;
        }
        this.pairCount = pairCount;
        this.history = new short[this.itemCount + pairCount + this.groupCount];
        this.historyDepth = 0;
        this.hasSubMenu = false;
    }

    /// Advances the transition states. It stops at state 3 while loading steps remain; state 5 ends the transition.
    private void runStateMachine() {
        // Each pass handles the current state and then moves to the next one. The loop stops only
        // at state 3 when loading steps exist, or returns from state 5.
        int state = this.mode;
        boolean reachedLoading;
        do {
            switch (state) {
                // Mode 1 releases what the target does not need; when no entry is current yet,
                // nothing is released.
                case 1:
                    if (this.currentIndex != -1) {
                        if (this.fromBack) { // Free all menus.
                            this.fromBack = false;
                            int item = this.itemCount;

                            while (--item >= 0) {
                                this.releaseMenu(item);
                            }

                            imageCache = null;
                            this.currentMenu = null;
                        }

                        byte forwardItemType = this.itemTypes[this.targetIndex]; // The item we're trying to go to.
                        // currentIndex cannot be -1 here, so this reads the type; a type of -1
                        // means the entry has none.
                        byte currentType = this.currentIndex != -1 ? this.itemTypes[this.currentIndex] : (byte) -1;
                        if (currentType != -1) {
                            // When leaving for a different type whose change the view does not
                            // report as active, every loaded type other than the target's is
                            // released, along with the menus of its items, and its visited flag is
                            // cleared.
                            if (currentType != forwardItemType && !this.view.isOptionActive(currentType, forwardItemType)) {
                                int spriteType = this.visited.length;

                                while (--spriteType >= 0) {
                                    if (this.visited[spriteType] && spriteType != forwardItemType) {
                                        this.view.releaseState(spriteType);
                                        int sprIdx = this.itemTypes.length;

                                        while (--sprIdx >= 0) {
                                            if (this.itemTypes[sprIdx] == spriteType && this.isItem(sprIdx)) {
                                                this.releaseMenu(sprIdx);
                                            }
                                        }

                                        this.visited[spriteType] = false;
                                    }
                                }
                            }
                        } else if (this.isItem(this.currentIndex)) {
                            this.releaseMenu(this.currentIndex);
                        }

                        this.currentMenu = null;
                        this.subActions = null;
                        this.choices = null;
                        // Key bindings are cleared when the old entry is left.
                        GameView.clearKeyBindings();
                    }
                    break;
                // Mode 4 marks the target type as loaded, clears the image cache, makes the switch
                // and prepares the new entry for display.
                case 4: {
                    byte targetType;
                    if ((targetType = this.itemTypes[this.targetIndex]) != -1) {
                        this.visited[targetType] = true;
                    }
                    imageCache = null;
                    this.view.onVisibilityChanged(false);
                    int previousIndex = this.currentIndex;
                    this.currentIndex = this.targetIndex;
                    this.targetIndex = -1;
                    // The search runs from the top of the stack, so the highest matching entry is
                    // used.
                    for (int index = this.historyDepth; --index >= 0; ) {
                        if (this.history[index] == this.currentIndex) { // Returning to an item in the history drops the entries above it.
                            this.historyDepth = index;
                            break;
                        }
                    }

                    this.prepareItem(this.currentIndex);
                    this.view.onStateChange(previousIndex, this.currentIndex, this.currentMenu);
                    // The view's update is called with a delta of 0, and the action it returns is
                    // not applied.
                    this.view.update(this.currentIndex, 0);
                    break;
                }
                case 5:
                    this.mode = 0;
                    return;
                default:
                    break;
            }

            // Mode 2 and any other unlisted mode have no work. E.g. from mode 1 with steps
            // pending, 1 runs, 2 is passed and the loop stops at 3. With no steps, it runs 4 and
            // reaches 5, which sets mode 0.
            state++;
            reachedLoading = state == 3 && this.totalSteps > 0;
        } while (!reachedLoading);

        // Entering mode 3 makes the view visible again and starts the first loading phase from
        // zero.
        if (state == 3) {
            this.view.onVisibilityChanged(true);
            this.stepProgress = 0;
            this.runningPhase = false;
            GameView.clearKeyBindings();
        }

        this.mode = state;
    }

    /// Resolves pair entries and prepares the loading steps of a transition.
    private void beginSelection() {
        // Resolves any pairs in front of the target, counts the loading steps and candidate menus,
        // then enters the state machine from the current mode: 0 when idle, 1 after activate.
        this.savedIndex = this.currentIndex;

        // A pair entry picks one of its two actions until a target that is no pair is reached.
        while (this.targetIndex >= this.groupStart + this.groupCount && this.targetIndex < this.groupStart + this.groupCount + this.pairCount) {
            this.currentIndex = this.targetIndex;
            this.selectPair(this.targetIndex);
            // The view's enabled check picks the first action, otherwise the second. applyAction
            // sets targetIndex again, so a chain of pairs is followed. selectPair clears
            // hasSubMenu, so no pair is pushed onto history.
            if (this.view.isCommandEnabled(this.targetIndex)) {
                this.applyAction(this.choices[0]);
            } else {
                this.applyAction(this.choices[1]);
            }
        }

        // The real current entry is restored before the steps are counted.
        this.currentIndex = this.savedIndex;
        this.savedTarget = this.targetIndex;
        this.preludeCount = 0;
        byte targetType = this.itemTypes[this.targetIndex];
        byte currentType = -1;
        int candidateCount;
        // After activate, currentType stays -1, so the target type counts as new and all of its
        // items' menus are rebuilt.
        if (!this.fromBack && this.currentIndex != -1) {
            currentType = this.itemTypes[this.currentIndex];
        }
        if (targetType != -1 && targetType != currentType) {
            // The view's load steps are skipped when it reports the change between these two types
            // as active.
            if (!this.view.isOptionActive(targetType, currentType)) {
                this.preludeCount = this.view.getLoadStepCount(targetType);
            }
            Vector vector = new Vector();

            for (int sprIdx = 0; sprIdx < this.itemTypes.length; ++sprIdx) {
                // Candidates are the items of the target type that the view enables and whose menu
                // is missing, or all of them after activate.
                if (this.itemTypes[sprIdx] == targetType && this.isItem(sprIdx) && (this.menus[sprIdx] == null || this.fromBack) && this.view.isMenuEnabled(sprIdx)) {
                    vector.addElement(new Short((short) sprIdx));
                }
            }

            candidateCount = vector.size();
            this.candidates = new short[candidateCount];

            for (int sprIdx = 0; sprIdx < candidateCount; ++sprIdx) {
                this.candidates[sprIdx] = ((Short) vector.elementAt(sprIdx)).shortValue();
            }
        } else {
            // For a target of the same type or with no type, only the target item's own menu is
            // built, and only if it is missing.
            int sprIdx = this.targetIndex;
            if (this.isItem(sprIdx) && this.menus[sprIdx] == null) {
                this.candidates = new short[] {(short) sprIdx};
            } else {
                this.candidates = new short[0];
            }
        }

        this.epilogueCount = this.view.getStateFlags(this.targetIndex);
        // E.g. 3 load steps, 1 exit step and 4 candidates give 8 steps; with 0, the state machine
        // goes straight to the switch.
        this.totalSteps = this.preludeCount + this.epilogueCount + this.candidates.length;
        this.stepWeight = 75;
        this.runStateMachine();
    }

    /**
     * Makes an entry current according to its kind: an item takes its built menu, a group takes
     * its action list, and anything else is handled as a pair.
     */
    private void prepareItem(int itemId) {
        if (this.isItem(itemId)) {
            // The menu must already be built; the loading steps build it for candidates.
            this.currentMenu = this.menus[itemId];
            // Moving forward starts at the first menu entry; Back and returns to the top of the
            // history restore the stored selection.
            if (this.inSelection) {
                this.currentMenu.setSelection(0);
            } else {
                this.currentMenu.setSelection(this.itemStates[this.currentIndex] & 255);
            }
            // onMenuInit gets stage 2 before activate and stage 3 after it; buildMenu uses stages
            // 0 and 1.
            this.view.onMenuInit(itemId, this.currentMenu, 2);
            this.currentMenu.activate();
            this.view.onMenuInit(itemId, this.currentMenu, 3);
            this.hasSubMenu = this.view.isNavigable(itemId);
        } else if (itemId >= this.groupStart && itemId < this.groupStart + this.groupCount) {
            this.subActions = this.subMenus[itemId - this.groupStart];
            this.hasSubMenu = this.view.isNavigable(itemId);
        } else {
            this.selectPair(itemId);
        }

    }

    /// Check if the index points at a level item.
    private boolean isItem(int itemIndex) {
        // Any index below itemCount counts, including -1, so callers check for -1 themselves.
        return itemIndex < this.itemCount;
    }

    /// Select the current pair.
    private void selectPair(int index) {
        // Clearing hasSubMenu keeps the pair out of the history when it is left.
        this.choices = this.linkPairs[index - this.pairStart];
        this.hasSubMenu = false;
    }

    /**
     * Builds and stores an item's menu from its data: an entry count, two size bytes, a focus
     * style, the title text and image, two shift entries, then one record per entry whose layout
     * depends on its type byte.
     */
    private void buildMenu(int itemId) {
        // Transitions clear the cache and readImages needs it, so it is created on demand.
        if (imageCache == null) {
            imageCache = new Hashtable();
        }
        short dataOffset = this.dataOffsets[itemId];
        DataReader dataReader = DataReader.wrap(this.levelData, dataOffset, this.levelData.length - dataOffset);
        int menuItemCount = dataReader.readUnsignedByte();
        Vector vector = new Vector();
        Image[][] images = new Image[1][];
        Sprite[] sprites = new Sprite[1];
        int screenWidth = dataReader.readUnsignedByte();
        int screenHeight = dataReader.readUnsignedByte();
        DefaultMenu sprite = new DefaultMenu();
        // Stage 0 comes before any entries are added; stage 1 follows them.
        this.view.onMenuInit(itemId, sprite, 0);
        // Outside game mode 1 the first menu gets three extra purchase entries.
        if (itemId == 0 && DChocMIDlet.getInstance().getGameMode() != 1) {
            view.setMenuItems(itemId, sprite, screenWidth, menuItemCount + 3, screenHeight);
        } else {
            view.setMenuItems(itemId, sprite, screenWidth, menuItemCount, screenHeight);
        }
        int menuStyle = dataReader.readUnsignedByte();
        this.view.setMenuFocus(sprite, menuStyle);
        int labelId = dataReader.readIndex();
        String label = this.view.getMenuText(itemId, labelId, -1);
        readImages(dataReader, 1, images, sprites);
        Image topLeftImage = images[0] == null ? null : images[0][0];
        Sprite topLeftSprite = sprites[0];
        // Starts as the title sprite; entry 8 of menu 0 replaces it for the purchase entries.
        Sprite unlockSprite = sprites[0];
        int labelAlign = dataReader.readUnsignedByte();
        // A title is set only when there is a text, a sprite or an image; a sprite takes
        // precedence over an image.
        if (label != null || topLeftSprite != null || topLeftImage != null) {
            if (topLeftSprite != null) {
                this.view.setTitle(sprite, label, topLeftSprite, labelAlign);
            } else {
                this.view.setTitleImage(sprite, label, topLeftImage, labelAlign);
            }
        }
        // Each shift entry is two bytes. The first is matched as an event type in update, and the
        // second is the action applied. A 255 in the second drops the pair from savedStates, but
        // setMenuSpacing still receives the first.
        byte shiftLeftAction = dataReader.readByte();
        int shiftLeftCount2 = dataReader.readUnsignedByte();
        if (shiftLeftCount2 != 255) {
            vector.addElement(new Integer(shiftLeftAction));
            vector.addElement(new Integer(shiftLeftCount2));
        }
        this.view.setMenuSpacing(sprite, shiftLeftAction, 0);
        byte shiftRightAction = dataReader.readByte();
        int shiftRightCount = dataReader.readUnsignedByte();
        if (shiftRightCount != 255) {
            vector.addElement(new Integer(shiftRightAction));
            vector.addElement(new Integer(shiftRightCount));
        }
        this.view.setMenuSpacing(sprite, shiftRightAction, 1);

        // Creates all menu items.
        for (int menuItemIdx = 0; menuItemIdx < menuItemCount; ++menuItemIdx) {
            int menuItemType;
            // Each entry record starts with a type byte; types 2 and 3 are skipped by fixed sizes
            // of 27 and 26 bytes.
            switch (menuItemType = dataReader.readUnsignedByte()) {
                case 0: // Normal item.
                    int menuItemNameId = dataReader.readIndex();
                    String menuItemName = this.view.getMenuText(itemId, menuItemNameId, menuItemIdx);
                    readImages(dataReader, 3, images, sprites);
                    Image[] menuItemStateImage = images[0];
                    Sprite menuItemStateSprite = sprites[0];
                    // Entry 8 of menu 0 supplies the sprite for the three purchase entries.
                    if (menuItemIdx == 8 && itemId == 0) {
                        unlockSprite = menuItemStateSprite;
                    }
                    int itemAction = readOptionalInt(dataReader);
                    view.drawMenuItem(itemId, sprite, menuItemIdx, menuItemType, menuItemName, menuItemStateSprite, menuItemStateImage, itemAction);
                    // After entry 11 of menu 0, outside game mode 1, entries 12 to 14 are added
                    // with actions 52, 53 and 54. Their labels follow the current language; any
                    // other language value keeps the labels set last.
                    if (itemId == 0 && menuItemIdx == 11 && DChocMIDlet.getInstance().getGameMode() != 1) {
                        System.out.println("Language: " + GameView.getLanguage());
                        switch (GameView.getLanguage()) {
                            case 0: // English.
                                unlockLabel = "Enter Unlocking Code";
                                buyLabel = "Purchase This Game";
                                helpLabel = "Purchase Help";
                                break;
                            case 1: // French.
                                unlockLabel = "Entrez le code";
                                buyLabel = "Achetez ce jeu";
                                helpLabel = "Aide \u00e0 l'achat";
                                break;
                            case 2: // Italian.
                                unlockLabel = "Inserisci codice";
                                buyLabel = "Acquista il gioco";
                                helpLabel = "Guida all'acquisto";
                                break;
                            case 3: // German.
                                unlockLabel = "Entsperrcode eingeben";
                                buyLabel = "Dieses Spiel kaufen";
                                helpLabel = "Kaufhilfe";
                                break;
                            case 4: // Spanish.
                                unlockLabel = "Introducir c\u00f3digo";
                                buyLabel = "Comprar el juego";
                                helpLabel = "Ayuda de compra";
                                break;
                            case 5: // Portuguese.
                                unlockLabel = "Introduzir o C\u00f3digo";
                                buyLabel = "Adquirir este Jogo";
                                helpLabel = "Ajuda para a Aquisi\u00e7\u00e3o";
                                break;
                            case 6: // Turkish.
                                unlockLabel = "Sifre Girin";
                                buyLabel = "Oyunu Satin Al";
                                helpLabel = "Satin Alma Icin Yardim";
                        }

                        // Adds the three purchase entries.
                        view.drawMenuItem(itemId, sprite, 12, menuItemType, unlockLabel, unlockSprite, menuItemStateImage, 52);
                        view.drawMenuItem(itemId, sprite, 13, menuItemType, buyLabel, unlockSprite, menuItemStateImage, 53);
                        view.drawMenuItem(itemId, sprite, 14, menuItemType, helpLabel, unlockSprite, menuItemStateImage, 54);
                    }
                    continue;
                case 1: // Item with a list of options.
                    int menuActionId = dataReader.readIndex();
                    String menuActionName = this.view.getMenuText(itemId, menuActionId, menuItemIdx);
                    readImages(dataReader, 4, images, sprites);
                    Image[] menuActionImages1 = images[0];
                    Sprite menuActionSprite1 = sprites[0];
                    int optionCount;
                    // The option count also gives the number of images that follow the option
                    // names.
                    String[] menuActionNames = new String[optionCount = dataReader.readUnsignedByte()];

                    for (int optionIdx = 0; optionIdx < optionCount; ++optionIdx) {
                        int optionNameId = dataReader.readIndex();
                        menuActionNames[optionIdx] = this.view.getMenuText(itemId, optionNameId, menuItemIdx);
                    }

                    readImages(dataReader, optionCount, images, sprites);
                    Image[] menuActionImages2 = images[0];
                    Sprite menuActionSprite2 = sprites[0];
                    int controlAction = readOptionalInt(dataReader);
                    this.view.drawTwoLineItem(itemId, sprite, menuItemIdx, menuActionName, menuActionSprite1, menuActionImages1, menuActionNames, menuActionSprite2, menuActionImages2, controlAction);
                    continue;
                case 2: // Skipped entry.
                    dataReader.skip(27);
                    continue;
                case 3: // Skipped entry.
                    dataReader.skip(26);
                    continue;
                case 4: {
                    int entryTextId = dataReader.readIndex();
                    String entryText = this.view.getMenuText(itemId, entryTextId, menuItemIdx);
                    readImages(dataReader, 1, images, sprites);
                    Image[] entryImages = images[0];
                    Sprite entrySprite = sprites[0];
                    // Type 4 is drawn like a type 1 entry, with no action.
                    this.view.drawMenuItem(itemId, sprite, menuItemIdx, 1, entryText, entrySprite, entryImages, -1);
                    continue;
                }
                default:
                    continue;
            }
        }

        // The selection starts at 0; prepareItem sets the real one later.
        this.view.onMenuInit(itemId, sprite, 1);
        this.view.layoutMenu(sprite);
        sprite.setSelection(0);
        this.menus[itemId] = sprite;
        // When neither shift pair was kept, savedStates keeps any value it already had for this
        // item.
        if (vector.size() > 0) {
            short[] shiftActions = new short[vector.size()];

            for (int actionIndex = 0; actionIndex < vector.size(); ++actionIndex) {
                shiftActions[actionIndex] = (short) ((Integer) vector.elementAt(actionIndex)).intValue();
            }

            this.savedStates[itemId] = shiftActions;
        }

    }

    /**
     * Reads resource image IDs and image types and loads the images or sprite sets.
     *
     * @param dataReader
     *     Reader for the binary data of the resource.
     * @param count
     *     Number of images associated with the menu item.
     * @param images
     *     Storage for image arrays associated with menu items.
     * @param sprites
     *     Storage for sprite animations associated with menu items.
     */
    private static void readImages(DataReader dataReader, int count, Image[][] images, Sprite[] sprites) {
        // Results go back through one-element arrays. Both are cleared first, so a record with no
        // valid id leaves both null.
        images[0] = null;
        sprites[0] = null;
        int[] ids = new int[count];
        byte[] types = new byte[count];
        int animated = 0;
        int anyValid = 0;

        int idx;
        for (idx = 0; idx < count; ++idx) {
            ids[idx] = dataReader.readIndex();
            types[idx] = dataReader.readByte();
            // If any id has type 2 or 3, the whole group is loaded as sprite sets; otherwise it is
            // loaded as images.
            if (types[idx] == 2 || types[idx] == 3) {
                animated = 1;
            }

            if (ids[idx] != -1) {
                anyValid = 1;
            }
        }

        if (anyValid == 0) { // Only invalid images.
            return;
        }

        int id;
        if (animated != 0) {
            SpriteSet[] sets = new SpriteSet[count];

            for (idx = 0; idx < count; ++idx) {
                id = ids[idx];
                if (id == -1) { // Missing ids fall back to a default id.
                    id = DemoMenuScreen.selectLocalizedResource();
                }

                Integer key = new Integer(id);
                // Expects imageCache to exist; buildMenu creates it before reading.
                SpriteSet result = (SpriteSet) imageCache.get(key);
                if (result == null) {
                    // Sprite sets are cached by id in imageCache, the same table that holds
                    // images.
                    result = new SpriteSet(id, true);
                    imageCache.put(key, result);
                }

                sets[idx] = result;
            }

            sprites[0] = new Sprite(sets);
        } else {
            images[0] = new Image[count];

            for (idx = 0; idx < count; ++idx) {
                id = ids[idx];
                Integer key = new Integer(id);
                Image image = (Image) imageCache.get(key);
                if (image == null) {
                    // Only types 0 and 1 load an image. Other types and failed loads stay null,
                    // and null is not cached, so the load is tried again next time.
                    if (types[idx] == 0 || types[idx] == 1) {
                        image = GameView.loadImage(id);
                    }

                    if (image != null) {
                        imageCache.put(key, image);
                    }
                }

                images[0][idx] = image;
            }
        }

    }

    /// Reads one value; 255 means none and yields -1.
    private static int readOptionalInt(DataReader dataReader) {
        int nextInt;
        return (nextInt = dataReader.readUnsignedByte()) == 255 ? -1 : nextInt;
    }

    /// Apply player action or game event.
    private void applyAction(int actionId) {
        // The history top is read first because both Back and forward moves compare against it.
        short lastSubMenuIndex = -1;
        if (this.historyDepth > 0) {
            lastSubMenuIndex = this.history[this.historyDepth - 1];
        }
        // -1 means no action; negative ids other than -2 and -3 do nothing.
        if (actionId == -1) return;
        switch (actionId) {
            case -3: // Back.
                this.inSelection = false;
                // Goes to the top of the history and pops it. With an empty history the target is
                // -1 and the depth stays 0.
                this.targetIndex = lastSubMenuIndex;
                if (this.historyDepth > 0) {
                    --this.historyDepth;
                }
                break;
            case -2: // First action of the current group.
                // Runs the group's first action instead; with no group or an empty list, nothing
                // happens.
                if (this.subActions != null && this.subActions.length > 0) {
                    this.applyAction(this.subActions[0]);
                    return;
                }
                break;
            default:
                if (actionId >= 0) {
                    // Action 4 is handled as action 7, and actions 38 and 39 always target entry
                    // 0, whatever the map holds.
                    if (actionId == 4) {
                        actionId = 7;
                    }

                    short nextIndex = this.actionMap[actionId];
                    if (actionId == 38 || actionId == 39) {
                        nextIndex = 0;
                    }
                    // A target of -1 leaves targetIndex unchanged, but the view is still told of
                    // the action.
                    if (nextIndex != -1) {
                        this.inSelection = true;
                        this.targetIndex = nextIndex;
                        if (this.isItem(this.currentIndex) && this.currentMenu != null) {
                            // Stores the selection before leaving, because the menu can be
                            // released during the transition. A menu already released had its
                            // selection stored by update.
                            this.itemStates[this.currentIndex] = (byte) this.currentMenu.getSelection();
                        }

                        // Moving to the entry on top of the history counts as going back: it pops
                        // instead of pushing and restores the saved selection. E.g. history [2, 5]
                        // at depth 2 and an action targeting 5 leave depth 1.
                        if (lastSubMenuIndex == nextIndex) {
                            this.inSelection = false;
                            --this.historyDepth; // Going back to the last history entry.
                        } else {
                            // Only entries the view reports as navigable are pushed, so Back skips
                            // the others.
                            if (this.hasSubMenu) {
                                this.history[this.historyDepth++] = (short) this.currentIndex;
                            }
                        }
                    }

                    // The view receives the id after the mapping of 4 to 7.
                    this.view.onMenuAction(this.currentIndex, actionId);
                }
        }
    }

    /**
     * Disposes of an item's menu and forgets it; a later transition rebuilds it if the item is a
     * candidate. A second call does nothing.
     */
    private void releaseMenu(int itemIndex) {
        if (this.menus[itemIndex] != null) {
            this.menus[itemIndex].dispose();
            this.menus[itemIndex] = null;
        }
    }

    /**
     * Passes the tables to the view for the current entry when no transition is active.
     */
    public final void setLinks(int[][] table, int[] values) {
        if (this.isActive()) {
            return;
        }
        if (this.view != null) {
            this.view.onRecordChanged(this.currentIndex, table, values);
        }
    }

    /**
     * Returns -1 outside mode 3 and 100 during the final delay. E.g. with stepWeight 75, 4 of 8
     * menu steps give 4 * 25 / 8 = 12, and 2 of 10 resource loads give 25 + 2 * 75 / 10 = 40.
     */
    public final int getProgress() {
        int progress = -1;
        if (this.mode == 3) {
            if (this.timerStarted) {
                return 100;
            }

            int firstPart = 100 - this.stepWeight;
            if (this.runningPhase) {
                progress = firstPart + this.stepProgress * this.stepWeight / this.totalSteps;
            } else {
                progress = this.stepProgress * firstPart / this.totalSteps;
            }
        }

        return progress;
    }
}
