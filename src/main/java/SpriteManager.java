/*
 * Keeps a fixed pool of up to 48 animated sprites as parallel static arrays indexed by slot
 * number, with the slots array listing the slots in use first and the free slots after them.
 * Loading runs in three steps: stage 0 sets the label, stage 1 builds one template per kind, and
 * stage 2 builds the marker. After that, reset prepares the arrays and spawn copies a template
 * into a free slot. Each update moves every sprite through a per-type state machine and applies a
 * shared freeze that scales all movement through speedPercent. tryHit and startDying switch
 * sprites to their end states and add to GameScreen's score, and drawLabels and drawLinks render
 * the pool.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SpriteManager {
    /**
     * Fixed pool size: reset allocates every per-slot array with this length, and spawn returns -1
     * once count reaches it.
     */
    private static int capacity = 48;
    /**
     * Number of slots in use; slots[0] to slots[count-1] name them, and remove keeps them packed
     * at the front.
     */
    public static int count;
    
    // the first count entries are the slots in use, the rest are free
    private static int[] slots;
    /**
     * These arrays are indexed by slot number, not by position in slots, and exist only after
     * reset has run. Positions and sizes use the same units as Level.playerX, Level.playerY and
     * Level.playerHeight.
     */
    public static int[] xs;
    public static int[] ys;
    private static int[] widths;
    private static int[] heights;
    /**
     * After spawn this holds 0, 1 or 4 to 9, because spawned kinds 2 and 3 are rewritten to 0 and
     * 1.
     */
    public static int[] types;
    /**
     * State per slot. In 0 the sprite drifts, with y decreasing. 1 falls back, 2 is the type 1
     * link sequence, 3 and 4 play a final animation before removal, 5 counts down before removal,
     * and 6 aims and then fires.
     */
    private static int[] states;
    /**
     * Hits absorbed before a kill. spawn sets 1 for kinds 2 and 3, and tryHit spends one per
     * knockback.
     */
    private static int[] extraHits;
    /**
     * Horizontal speed. For types 8 and 9 its sign is the direction of travel. For the other types
     * it is a knockback speed that update lowers by 10 each call.
     */
    public static int[] speeds;
    /**
     * Falling speed, which update lowers by 10 per call while falling. While jumping, update
     * raises it by 10 per call, so the jump accelerates.
     */
    private static int[] verticalSpeeds;
    /**
     * Sign for the knockback movement. tryHit sets -1.
     */
    public static int[] directions;
    /**
     * Countdown in delta units, used for the next shot in states 0 and 6 and for the escape in
     * state 5.
     */
    private static int[] timers;
    /**
     * Advanced only while escaping, wrapping back below 65536.
     */
    private static int[] animPhases;
    /**
     * Progress through state 2 of type 1: 0 waits for the animation, 1 moves fallTargetYs, 2 ends
     * the sequence.
     */
    private static int[] hitStages;
    /**
     * linkXs and fallTargetYs give the far end of the line drawn by drawLinks. A fallTargetYs of 0
     * means no line.
     */
    private static int[] linkXs;
    private static int[] fallTargetYs;
    private static boolean[] deathFlags;
    /**
     * Each slot owns a copy of a template, released through Sprite.free when the slot is removed.
     */
    private static Sprite[] sprites;
    // movement speed in percent, lowered while frozen
    private static int speedPercent;
    /**
     * Set to 3000 by startFreeze and counted down by update. While it is positive, speedPercent
     * sinks toward 5, new shots are held back, and drawLabels shows the label.
     */
    private static int freezeTimer;
    /**
     * Indexed by state value and restored by reset so that states 0, 1, 2 and 6 are true. Only
     * sprites in those states can be hit, targeted, given a label or killed by startDying.
     */
    private static boolean[] activeStates;
    
    /**
     * One template per spawn kind 0 to 9, built by loadStage(1). spawn must not run before that.
     */
    private static Sprite[] templates;
    /**
     * Drawn at the far end of each link by drawLinks, which needs loadStage(2) to have run.
     */
    private static Sprite marker;
    /**
     * Scratch holder for the anchor last read, reused by update and drawLinks.
     */
    private static AnchorOffset anchor;
    /**
     * Text drawn over active sprites during a freeze. It is set by loadStage(0).
     */
    private static String label;
    
    /**
     * Every sprite built through createSprite, meaning the templates and the marker, so that
     * clearAll can dispose of them. Copies made by spawn are not added to it.
     */
    private static Vector spriteList;
    
    /**
     * loadStage expects each stage from 0 to this count minus one.
     */
    public static int getLoadStepCount() {
        return 3;
    }

    /**
     * The stages can be spread over several frames, but spawn needs stage 1 and drawLinks needs
     * stage 2 to have finished. Each int array is handed to ResourceLoader.loadFrames unchanged.
     */
    public static void loadStage(int stage) {
        if (stage == 0) {
            label = "!";
        } else if (stage == 1) {
            // The array index is the kind passed to spawn, including kinds 2 and 3. They are
            // filled out of index order, which only affects their order in spriteList.
            templates = new Sprite[10];
            templates[0] = createSprite(new int[]{327688, 327698, -1}, true);
            templates[2] = createSprite(new int[]{327689, 327721, -1, 327689, 327703}, true);
            templates[1] = createSprite(new int[]{327690, 327701, -1, 327700}, true);
            templates[3] = createSprite(new int[]{327690, 327690, -1, 327699, 327691}, true);
            templates[4] = createSprite(new int[]{327692, 327722, -1}, true);
            templates[5] = createSprite(new int[]{327693, 327724, -1, 327726}, true);
            templates[6] = createSprite(new int[]{327694, 327728, -1, 327727}, true);
            templates[7] = createSprite(new int[]{327695, 327729, -1, 327730}, true);
            templates[8] = createSprite(new int[]{327696, 393216, -1, 393217, 393218}, true);
            templates[9] = createSprite(new int[]{327697, 393220, -1, 393219, 393221}, true);
        } else if (stage == 2) {
            // The marker is the only sprite built with loop set to false.
            marker = createSprite(new int[]{327725}, false);
            marker.setAnimation(0, 0, false);
        }
    }

    /**
     * Disposes of only the sprites listed in spriteList and nulls every array, so reset and
     * loadStage must run again before spawn or update are used.
     */
    public static void clearAll() {
        if (spriteList != null) {
            for (int i = 0; i < spriteList.size(); i++) {
                ((Sprite) spriteList.elementAt(i)).dispose();
            }
            spriteList = null;
        }
        slots = null;
        xs = ys = widths = heights =
                types = states = extraHits = speeds =
                verticalSpeeds = directions = timers =
                animPhases = hitStages = linkXs =
                fallTargetYs = null;
        deathFlags = null;
        sprites = null;
        activeStates = null;
        templates = null;
        marker = null;
        anchor = null;
        label = null;
    }

    /**
     * Prepares the pool for a new round: every slot becomes free, with slots[i] equal to i, and
     * count, freeze and speed return to their starting values.
     */
    public static void reset() {
        if (activeStates == null) {
            activeStates = new boolean[7];
        } else {
            for (int i = 0; i < 7; i++) {
                activeStates[i] = false;
            }
        }
        // States 3, 4 and 5 stay false, so sprites that are dying or escaping can't be hit again.
        activeStates[2] = true;
        activeStates[0] = true;
        activeStates[1] = true;
        activeStates[6] = true;
        // The arrays are allocated on the first call or after clearAll. Otherwise the existing
        // ones are zeroed in place.
        if (slots == null) {
            slots = new int[capacity];
            xs = new int[capacity];
            ys = new int[capacity];
            widths = new int[capacity];
            heights = new int[capacity];
            types = new int[capacity];
            states = new int[capacity];
            extraHits = new int[capacity];
            speeds = new int[capacity];
            verticalSpeeds = new int[capacity];
            directions = new int[capacity];
            timers = new int[capacity];
            animPhases = new int[capacity];
            hitStages = new int[capacity];
            linkXs = new int[capacity];
            fallTargetYs = new int[capacity];
            deathFlags = new boolean[capacity];
            sprites = new Sprite[capacity];
        }
        for (int i = 0; i < capacity; i++) {
            slots[i] = i;
            xs[i] = 0;
            ys[i] = 0;
            widths[i] = 0;
            heights[i] = 0;
            types[i] = 0;
            states[i] = 0;
            extraHits[i] = 0;
            speeds[i] = 0;
            verticalSpeeds[i] = 0;
            directions[i] = 0;
            timers[i] = 0;
            animPhases[i] = 0;
            hitStages[i] = 0;
            linkXs[i] = 0;
            fallTargetYs[i] = 0;
            deathFlags[i] = false;
            sprites[i] = null;
        }
        resetCounters();
    }

    /**
     * Empties the pool without clearing the arrays. spawn overwrites each field of a slot it
     * takes, and slots stays a permutation of 0 to capacity-1, so the free part still holds
     * distinct slots.
     */
    public static void resetCounters() {
        count = 0;
        speedPercent = 100;
        freezeTimer = 0;
    }

    /**
     * Returns the slot that now holds the new sprite, or -1 when the pool is full. kind must be 0
     * to 9 for templates[kind] to exist.
     */
    public static int spawn(int parent, int x, int y, int kind) {
        if (count >= capacity) {
            return -1;
        }
        // Takes the first free entry, which sits just past the in-use part, and grows count.
        int slot = slots[count++];
        int type = kind;
        switch (kind) {
            case 4:
                type = 4;
                break;
            case 7:
                type = 7;
                break;
            case 8:
                type = 8;
                break;
            case 9:
                type = 9;
                break;
        }
        xs[slot] = x;
        ys[slot] = y;
        // Default box size. Type 8 and type 9 replace it further down.
        widths[slot] = 16384;
        heights[slot] = 32768;
        types[slot] = type;
        states[slot] = 0;
        extraHits[slot] = 0;
        speeds[slot] = 0;
        verticalSpeeds[slot] = 0;
        directions[slot] = 0;
        timers[slot] = 0;
        animPhases[slot] = 0;
        hitStages[slot] = 0;
        linkXs[slot] = 0;
        fallTargetYs[slot] = 0;
        deathFlags[slot] = false;
        sprites[slot] = templates[type].copy();
        // Every spawned sprite starts with animation 0 before the type-specific setup below
        // changes it.
        sprites[slot].setAnimation(0, -1, false);
        // types 2 and 3 take one extra hit and then behave as types 0 and 1
        if (type == 2 || type == 3) {
            extraHits[slot] = 1;
            sprites[slot].setAnimation(4, -1, false);
            if (type == 2) {
                type = 0;
                types[slot] = 0;
            } else {
                type = 1;
                types[slot] = 1;
            }
        }
        switch (type) {
            case 1:
                int jumpX = xs[slot];
                // Probes a point near (x, y) shifted by amounts computed from Level.playerHeight,
                // one part of them random. If Level.findNearestBox finds a box, the sprite takes
                // the box's x and its y plus half of the box's entry 3.
                int jumpY = ys[slot] - Level.playerHeight + MathUtil.random(MathUtil.scale(55, 100, Level.playerHeight)) + MathUtil.scale(35, 100, Level.playerHeight);
                int box = Level.findNearestBox(jumpX, jumpY);
                if (box >= 0) {
                    xs[slot] = Level.activeBoxes[box][0];
                    ys[slot] = Level.activeBoxes[box][1] + (Level.activeBoxes[box][3] >> 1);
                }
                // Type 1 always starts in the link sequence of state 2, which update runs through
                // hitStages.
                states[slot] = 2;
                sprites[slot].setAnimation(3, 1, false);
                break;
            case 5:
            case 6:
            case 7:
                // First countdown before aiming: stats entry 3 plus a random part bounded by stats
                // entry 4.
                timers[slot] = EnemyData.stats[types[slot]][3] + MathUtil.random(EnemyData.stats[types[slot]][4]);
                break;
            case 8:
                // Type 8 gets its own box and a signed speed from stats entry 5. Animation 3 is
                // the one update uses while moving toward greater x.
                widths[slot] = 43008;
                heights[slot] = 26624;
                speeds[slot] = EnemyData.stats[types[slot]][5];
                sprites[slot].setAnimation(3, -1, false);
                break;
            case 9:
                // Type 9 combines the moving behaviour of type 8 with a shot timer like that of
                // types 5 to 7.
                widths[slot] = 32768;
                heights[slot] = 32768;
                speeds[slot] = EnemyData.stats[types[slot]][5];
                timers[slot] = EnemyData.stats[types[slot]][3] + MathUtil.random(EnemyData.stats[types[slot]][4]);
                sprites[slot].setAnimation(3, -1, false);
                break;
        }
        return slot;
    }

    /**
     * Frees the sprite and swaps slot i with the last in-use entry, then shrinks count so that i
     * becomes the first free entry. Example: slots [4, 7, 2] with count 3; remove(7) gives [4, 2,
     * 7] and count 2. i must be in use.
     */
    private static void remove(int i) {
        Sprite.free(sprites[i]);
        for (int j = 0; j < count; j++) {
            if (slots[j] == i) {
                slots[j] = slots[--count];
                slots[count] = i;
            }
        }
    }

    /**
     * The freeze ramp runs first. Each in-use sprite then runs its type's state step and its
     * animation. Shared flags then apply falling, final-animation removal, jumping, escaping and
     * leaving the area, in that order.
     */
    public static void update(int delta) {
        // While frozen, speedPercent drops by delta / 10 per call, down to 5. Example: with delta
        // 50 it falls by 5 per call and reaches 5 after 19 calls. A delta below 10 changes nothing
        // because of the integer division.
        if (freezeTimer > 0) {
            freezeTimer -= delta;
            if (freezeTimer < 0) {
                freezeTimer = 0;
            } else {
                if (speedPercent > 5) {
                    speedPercent -= delta / 10;
                    if (speedPercent < 5) {
                        speedPercent = 5;
                    }
                }
            }
        } else {
            // Once the freeze is over, speed climbs back by delta / 10 per call until it reaches
            // 100.
            if (freezeTimer == 0 && speedPercent < 100) {
                speedPercent += delta / 10;
                if (speedPercent > 100) {
                    speedPercent = 100;
                }
            }
        }
        // i walks positions in slots and idx is the slot itself. A removal can reorder slots,
        // which the step at the end of the loop body handles.
        for (int i = 0; i < count; i++) {
            int idx = slots[i];
            // The type switch only sets these flags for the shared states, so the shared movement
            // code below is written once for all types.
            boolean fall = false;
            boolean jump = false;
            boolean outsideCheck = false;
            boolean escaping = false;
            boolean shooting = false;
            switch (types[idx]) {
                case 0:
                    switch (states[idx]) {
                        case 0:
                            // Drift: y decreases by stats entry 1 per delta unit, scaled by
                            // speedPercent. Example: delta 20, stat 3 and speedPercent 50 give 20
                            // * 3 * 50 / 100 = 30.
                            ys[idx] -= scaleBySpeed(delta * EnemyData.stats[types[idx]][1]);
                            // Set once y is more than 32768 below Level.playerY. It is handled
                            // after all other steps.
                            outsideCheck = ys[idx] < Level.playerY - 32768;
                            break;
                        case 1:
                            fall = true;
                            break;
                        case 3:
                            jump = true;
                            break;
                        case 4:
                            shooting = true;
                            break;
                        case 5:
                            escaping = true;
                            break;
                    }
                    sprites[idx].update(delta);
                    break;
                case 1:
                    switch (states[idx]) {
                        case 0:
                            ys[idx] -= scaleBySpeed(delta * EnemyData.stats[types[idx]][1]);
                            outsideCheck = ys[idx] < Level.playerY - 32768;
                            break;
                        case 1:
                            fall = true;
                            break;
                        case 2:
                            // Stage 0 waits for the last animation frame. It then stores the
                            // horizontal centre in linkXs and starts fallTargetYs at the sprite's
                            // own y.
                            if (hitStages[idx] == 0) {
                                if (sprites[idx].getFrame() == sprites[idx].getFrameCount() - 1) {
                                    hitStages[idx] = hitStages[idx] + 1;
                                    linkXs[idx] = xs[idx] + (widths[idx] >> 1);
                                    fallTargetYs[idx] = ys[idx];
                                }
                            } else {
                                // Stage 1 lowers fallTargetYs by 300 per delta unit, so 6000 for a
                                // delta of 20, not scaled by the freeze. It then clamps it to
                                // Level.playerY, which makes drawLinks switch the marker to
                                // variant 1.
                                if (hitStages[idx] == 1) {
                                    if (fallTargetYs[idx] <= Level.playerY) {
                                        fallTargetYs[idx] = Level.playerY;
                                        hitStages[idx] = hitStages[idx] + 1;
                                    } else {
                                        fallTargetYs[idx] -= delta * 300;
                                    }
                                } else {
                                    if (hitStages[idx] == 2) {
                                        // hitStages stays at 2, and fallTargetYs keeps its last
                                        // value, so drawLinks goes on drawing the line while that
                                        // value is below y.
                                        states[idx] = 0;
                                        sprites[idx].setAnimation(extraHits[idx] > 0 ? 4 : 0, -1, false);
                                    }
                                }
                            }
                            break;
                        case 3:
                            jump = true;
                            break;
                        case 4:
                            shooting = true;
                            break;
                        case 5:
                            escaping = true;
                            break;
                    }
                    sprites[idx].update(delta);
                    break;
                case 4:
                    switch (states[idx]) {
                        case 0:
                            ys[idx] -= scaleBySpeed(delta * EnemyData.stats[types[idx]][1]);
                            outsideCheck = ys[idx] < Level.playerY - 32768;
                            break;
                        case 1:
                            fall = true;
                            break;
                        case 3:
                            jump = true;
                            break;
                        case 4:
                            shooting = true;
                            break;
                        case 5:
                            escaping = true;
                            break;
                    }
                    sprites[idx].update(delta);
                    break;
                case 5:
                    switch (states[idx]) {
                        case 0:
                            ys[idx] -= scaleBySpeed(delta * EnemyData.stats[types[idx]][1]);
                            outsideCheck = ys[idx] < Level.playerY - 32768;
                            timers[idx] -= delta;
                            // Aiming starts only when the timer has run out, no freeze is active
                            // and GameController allows it in its current state. Otherwise the
                            // timer goes on decreasing and the check repeats on each call.
                            if (timers[idx] < 0 && freezeTimer == 0 && GameController.stateEnabled[GameController.state]) {
                                states[idx] = 6;
                                timers[idx] = 300;
                            }
                            break;
                        case 1:
                            fall = true;
                            break;
                        case 3:
                            jump = true;
                            break;
                        case 4:
                            shooting = true;
                            break;
                        case 5:
                            escaping = true;
                            break;
                        case 6:
                            // Animation 3 is set again on every call in state 6. The variant
                            // compares the sprite with the span from cameraX to cameraX plus
                            // playerWidth: 1 when the sprite lies past it, 2 when before it, 0
                            // when they overlap.
                            sprites[idx].setAnimation(3, 0, false);
                            if (GameController.cameraX + GameController.playerWidth < xs[idx]) {
                                sprites[idx].setVariant(1);
                            } else {
                                if (GameController.cameraX > xs[idx] + widths[idx]) {
                                    sprites[idx].setVariant(2);
                                } else {
                                    sprites[idx].setVariant(0);
                                }
                            }
                            timers[idx] -= delta;
                            if (timers[idx] < 0) {
                                // After 300 delta units an ObjectPool entry of kind 6 appears at
                                // the sprite's position plus anchor 0 converted with
                                // Level.toFixedX and Level.toFixedY. The sprite then goes back to
                                // drifting with a fresh random countdown.
                                anchor = sprites[idx].getAnchor(0);
                                ObjectPool.add(-1, xs[idx] + Level.toFixedX(anchor.getX()), ys[idx] + Level.toFixedY(anchor.getY()), 6);
                                states[idx] = 0;
                                sprites[idx].setAnimation(0, -1, false);
                                timers[idx] = EnemyData.stats[types[idx]][3] + MathUtil.random(EnemyData.stats[types[idx]][4]);
                            }
                            break;
                    }
                    sprites[idx].update(delta);
                    break;
                case 6:
                    switch (states[idx]) {
                        case 0:
                            ys[idx] -= scaleBySpeed(delta * EnemyData.stats[types[idx]][1]);
                            outsideCheck = ys[idx] < Level.playerY - 32768;
                            timers[idx] -= delta;
                            if (timers[idx] < 0 && freezeTimer == 0 && GameController.stateEnabled[GameController.state]) {
                                states[idx] = 6;
                                timers[idx] = 300;
                            }
                            break;
                        case 1:
                            fall = true;
                            break;
                        case 3:
                            jump = true;
                            break;
                        case 4:
                            shooting = true;
                            break;
                        case 5:
                            escaping = true;
                            break;
                        case 6:
                            sprites[idx].setAnimation(3, 0, false);
                            // Type 6 picks the same variants as type 5 with 1 and 2 swapped.
                            if (GameController.cameraX + GameController.playerWidth < xs[idx]) {
                                sprites[idx].setVariant(2);
                            } else {
                                if (GameController.cameraX > xs[idx] + widths[idx]) {
                                    sprites[idx].setVariant(1);
                                } else {
                                    sprites[idx].setVariant(0);
                                }
                            }
                            timers[idx] -= delta;
                            if (timers[idx] < 0) {
                                anchor = sprites[idx].getAnchor(0);
                                // Type 6 fires kind 7, and its state 3 goes through the shared
                                // jump below.
                                ObjectPool.add(-1, xs[idx] + Level.toFixedX(anchor.getX()), ys[idx] + Level.toFixedY(anchor.getY()), 7);
                                states[idx] = 0;
                                sprites[idx].setAnimation(0, -1, false);
                                timers[idx] = EnemyData.stats[types[idx]][3] + MathUtil.random(EnemyData.stats[types[idx]][4]);
                            }
                            break;
                    }
                    sprites[idx].update(delta);
                    break;
                case 7:
                    switch (states[idx]) {
                        case 0:
                            ys[idx] -= scaleBySpeed(delta * EnemyData.stats[types[idx]][1]);
                            outsideCheck = ys[idx] < Level.playerY - 32768;
                            timers[idx] -= delta;
                            if (timers[idx] < 0 && freezeTimer == 0 && GameController.stateEnabled[GameController.state]) {
                                states[idx] = 6;
                                timers[idx] = 300;
                            }
                            break;
                        case 1:
                            fall = true;
                            break;
                        case 3:
                            // Type 7 removes itself in state 3 once its final animation ends,
                            // without the shared jump.
                            if (sprites[idx].isFinished()) {
                                remove(idx);
                            }
                            break;
                        case 4:
                            shooting = true;
                            break;
                        case 5:
                            escaping = true;
                            break;
                        case 6:
                            sprites[idx].setAnimation(3, 0, false);
                            if (GameController.cameraX + GameController.playerWidth < xs[idx]) {
                                sprites[idx].setVariant(2);
                            } else {
                                if (GameController.cameraX > xs[idx] + widths[idx]) {
                                    sprites[idx].setVariant(1);
                                } else {
                                    sprites[idx].setVariant(0);
                                }
                            }
                            timers[idx] -= delta;
                            if (timers[idx] < 0) {
                                anchor = sprites[idx].getAnchor(0);
                                ObjectPool.add(-1, xs[idx] + Level.toFixedX(anchor.getX()), ys[idx] + Level.toFixedY(anchor.getY()), 9);
                                states[idx] = 0;
                                sprites[idx].setAnimation(0, -1, false);
                                timers[idx] = EnemyData.stats[types[idx]][3] + MathUtil.random(EnemyData.stats[types[idx]][4]);
                            }
                            break;
                    }
                    sprites[idx].update(delta);
                    break;
                case 8:
                    switch (states[idx]) {
                        case 0:
                            // Types 8 and 9 sweep between Level.playerX and Level.playerX plus
                            // Level.playerDepth. Each edge turns the speed's sign and switches
                            // between animations 3 and 0. x is not clamped, so one step can
                            // overshoot the edge.
                            xs[idx] += scaleBySpeed(delta * speeds[idx]);
                            if (xs[idx] < Level.playerX) {
                                speeds[idx] = Math.abs(speeds[idx]);
                                sprites[idx].setAnimation(3, -1, false);
                            } else {
                                if (xs[idx] > Level.playerX + Level.playerDepth) {
                                    speeds[idx] = -Math.abs(speeds[idx]);
                                    sprites[idx].setAnimation(0, -1, false);
                                }
                            }
                            ys[idx] -= scaleBySpeed(delta * EnemyData.stats[types[idx]][1]);
                            outsideCheck = ys[idx] < Level.playerY - 32768;
                            break;
                        case 1:
                            fall = true;
                            break;
                        case 3:
                        // For types 8 and 9 both end states simply wait for the animation to
                        // finish and then remove the slot.
                        case 4:
                            if (sprites[idx].isFinished()) {
                                remove(idx);
                            }
                            break;
                        case 5:
                            escaping = true;
                            break;
                    }
                    sprites[idx].update(delta);
                    break;
                case 9:
                    switch (states[idx]) {
                        case 0:
                            xs[idx] += scaleBySpeed(delta * speeds[idx]);
                            if (xs[idx] < Level.playerX) {
                                speeds[idx] = Math.abs(speeds[idx]);
                                sprites[idx].setAnimation(3, -1, false);
                            } else {
                                if (xs[idx] > Level.playerX + Level.playerDepth) {
                                    speeds[idx] = -Math.abs(speeds[idx]);
                                    sprites[idx].setAnimation(0, -1, false);
                                }
                            }
                            ys[idx] -= scaleBySpeed(delta * EnemyData.stats[types[idx]][1]);
                            outsideCheck = ys[idx] < Level.playerY - 32768;
                            timers[idx] -= delta;
                            // Type 9 fires kind 8 every 2000 to 4000 delta units without the
                            // GameController check of types 5 to 7. During a freeze its timer
                            // keeps going below zero, and it fires on the first call after the
                            // freeze.
                            if (timers[idx] < 0 && freezeTimer == 0) {
                                timers[idx] = 2000 + MathUtil.random(2000);
                                ObjectPool.add(-1, xs[idx], ys[idx], 8);
                            }
                            break;
                        case 1:
                            fall = true;
                            break;
                        case 3:
                        case 4:
                            if (sprites[idx].isFinished()) {
                                remove(idx);
                            }
                            break;
                        case 5:
                            escaping = true;
                            break;
                    }
                    sprites[idx].update(delta);
                    break;
            }
            // Falling: y increases by verticalSpeeds, which drops by 10 per call, not per delta
            // unit. The sprite returns to state 0 once it goes negative. Example: 35 falls at 35,
            // 25, 15 and 5, then state 0 on the fourth call.
            if (fall) {
                ys[idx] += scaleBySpeed(delta * verticalSpeeds[idx]);
                verticalSpeeds[idx] = verticalSpeeds[idx] - 10;
                if (verticalSpeeds[idx] < 0) {
                    verticalSpeeds[idx] = 0;
                    states[idx] = 0;
                }
                // Types 8 and 9 keep their sweep speed. The other types drift sideways by speeds
                // times directions, clamped to the level's x span, and the speed fades by 10 per
                // call until the fall ends.
                if (types[idx] != 8 && types[idx] != 9) {
                    xs[idx] += scaleBySpeed(delta * speeds[idx]) * directions[idx];
                    if (xs[idx] < Level.playerX) {
                        xs[idx] = Level.playerX;
                    } else {
                        if (xs[idx] > Level.playerX + Level.playerDepth) {
                            xs[idx] = Level.playerX + Level.playerDepth;
                        }
                    }
                    speeds[idx] = speeds[idx] - 10;
                    if (speeds[idx] < 0 || states[idx] == 0) {
                        speeds[idx] = 0;
                    }
                }
            }
            // State 4 lasts until the sprite's final animation finishes, then the slot is freed.
            if (shooting && sprites[idx].isFinished()) {
                remove(idx);
            }
            if (jump) {
                // Jump: y increases by stats entry 6 plus a verticalSpeeds value that grows by 10
                // per call. The slot is removed once y passes Level.playerY plus
                // Level.playerHeight.
                ys[idx] += scaleBySpeed(delta * (EnemyData.stats[types[idx]][6] + verticalSpeeds[idx]));
                verticalSpeeds[idx] = verticalSpeeds[idx] + 10;
                if (ys[idx] > Level.playerY + Level.playerHeight) {
                    remove(idx);
                }
            }
            if (escaping) {
                // Counts down the 500 units set by the leave check, turning animPhases by 120 per
                // delta unit meanwhile, and frees the slot when the count reaches 0.
                timers[idx] -= delta;
                if (timers[idx] > 0) {
                    animPhases[idx] += delta * 120;
                    if (animPhases[idx] >= 65536) {
                        animPhases[idx] -= 65536;
                    }
                } else {
                    remove(idx);
                }
            }
            // A sprite that has moved past Level.playerY - 32768 either starts escaping for 500
            // units of delta, if GameController.tryLoseLife() allows it, or is removed.
            if (outsideCheck) {
                if (GameController.tryLoseLife()) {
                    timers[idx] = 500;
                    states[idx] = 5;
                } else {
                    remove(idx);
                }
            }
            // A removed sprite's place holds the last one in use now, which still needs this
            // frame.
            if (slots[i] != idx) {
                // Repeats this position. When the removed sprite was the last in use, its slot
                // lands at position count, so slots[i] still equals idx and the loop ends
                // normally.
                i--;
            }
        }
    }

    /**
     * Draws sprites centred on their box, filtered by mode. Mode 0 draws only type 1, mode 2 only
     * type 8 and mode 3 only type 9. Any other mode draws every type except 1, 8 and 9.
     */
    public static void drawLabels(Graphics g, int mode) {
        for (int i = 0; i < count; i++) {
            int spriteIndex = slots[i];
            if (((mode != 0 || types[spriteIndex] == 1) && (mode == 0 || types[spriteIndex] != 1))
                    && ((mode != 2 || types[spriteIndex] == 8) && (mode == 2 || types[spriteIndex] != 8))
                    && (mode != 3 || types[spriteIndex] == 9) && (mode == 3 || types[spriteIndex] != 9)) {
                sprites[spriteIndex].draw(g, Level.toTileFine(xs[spriteIndex] + (widths[spriteIndex] >> 1)), Level.toTileRelative(ys[spriteIndex] + (heights[spriteIndex] >> 1)));
                // During a freeze, sprites in active states get the label in red bold system font,
                // anchored TOP | LEFT (20) at their box centre.
                if (freezeTimer > 0 && activeStates[states[spriteIndex]]) {
                    g.setColor(16711680);
                    g.setFont(Font.getFont(0, 1, 0));
                    g.drawString(label,
                            Level.toTileFine(xs[spriteIndex]) + (Level.toTileX(widths[spriteIndex]) >> 1),
                            Level.toTileRelative(ys[spriteIndex]) + (Level.toTileY(heights[spriteIndex]) >> 1),
                            20);
                }
            }
        }
    }

    /**
     * For each type 1 sprite with a link target short of its y, draws a black line from a quarter
     * of its width at y to the link point, offset by the marker's anchor, and then the marker
     * there. Needs loadStage(2).
     */
    public static void drawLinks(Graphics g) {
        for (int i = 0; i < count; i++) {
            int spriteIndex = slots[i];
            // A fallTargetYs of exactly 0 counts as no link, so that value is never drawn.
            if (types[spriteIndex] == 1 && fallTargetYs[spriteIndex] != 0 && fallTargetYs[spriteIndex] < ys[spriteIndex]) {
                if (fallTargetYs[spriteIndex] != Level.playerY) {
                    marker.setVariant(0);
                } else {
                    marker.setVariant(1);
                }
                anchor = marker.getAnchor(0);
                g.setColor(0);
                int startX = xs[spriteIndex] + (widths[spriteIndex] >> 2);
                int startY = ys[spriteIndex];
                int endX = linkXs[spriteIndex];
                int endY = fallTargetYs[spriteIndex];
                g.drawLine(Level.toTileFine(startX), Level.toTileRelative(startY),
                        Level.toTileFine(endX) + anchor.getX(), Level.toTileRelative(endY) + anchor.getY());
                marker.draw(g, Level.toTileFine(linkXs[spriteIndex]), Level.toTileRelative(fallTargetYs[spriteIndex]));
            }
        }
    }

    /**
     * Returns the slot of the closest active sprite whose y is greater than that of
     * indexToIgnore, or -1 if none lies within 10000000. indexToIgnore must be a valid slot, since
     * its position is read.
     */
    public static int findNearestAbove(int indexToIgnore) {
        int bestDistance = 10000000;
        int bestIndex = -1;
        for (int i = 0; i < count; i++) {
            int spriteIndex = slots[i];
            // Only sprites in active states and with a strictly greater y than the reference
            // count.
            if ((spriteIndex != indexToIgnore && activeStates[states[spriteIndex]]) && ys[spriteIndex] > ys[indexToIgnore]) {
                int dist = MathUtil.distance(xs[spriteIndex], ys[spriteIndex], xs[indexToIgnore], ys[indexToIgnore]);
                // The strict comparison keeps the earlier slot in slots order when two distances
                // are equal.
                if (bestDistance > dist) {
                    bestDistance = dist;
                    bestIndex = spriteIndex;
                }
            }
        }
        return bestIndex;
    }

    /**
     * Returns the first active sprite whose box overlaps ObjectPool entry objectIndex, or -1. The
     * overlap counts only while the entry's bottom edge is above Level.playerY plus
     * Level.playerHeight. Entries of other kinds than 0 to 4 and 16 pass through sprites without
     * hitting.
     */
    public static int tryHit(int objectIndex) {
        for (int i = 0; i < count; i++) {
            int spriteIndex = slots[i];
            if (activeStates[states[spriteIndex]]
                    && MathUtil.intersects(xs[spriteIndex], ys[spriteIndex], widths[spriteIndex], heights[spriteIndex],
                    ObjectPool.posX[objectIndex], ObjectPool.posY[objectIndex],
                    ObjectPool.scaleX[objectIndex], ObjectPool.scaleY[objectIndex])) {
                if (ObjectPool.posY[objectIndex] + ObjectPool.scaleY[objectIndex] < Level.playerY + Level.playerHeight) {
                    boolean hit = false;
                    if (activeStates[states[spriteIndex]]) {
                        switch (types[spriteIndex]) {
                            case 0:
                            case 1:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                                switch (ObjectPool.kind[objectIndex]) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 4:
                                        // a remaining extra hit knocks the sprite back instead of killing it
                                        if (extraHits[spriteIndex] > 0) {
                                            extraHits[spriteIndex] = extraHits[spriteIndex] - 1;
                                            // A sprite hit during its link sequence gets its link
                                            // point moved to its centre x and Level.playerY. The
                                            // knockback ends that sequence, since the fall then
                                            // returns to state 0.
                                            if (states[spriteIndex] == 2) {
                                                linkXs[spriteIndex] = xs[spriteIndex] + (widths[spriteIndex] >> 1);
                                                fallTargetYs[spriteIndex] = Level.playerY;
                                            }
                                            speeds[spriteIndex] = 80;
                                            directions[spriteIndex] = -1;
                                            states[spriteIndex] = 1;
                                            // Knockback: speed 80 with direction -1 and a falling
                                            // speed from stats entry 2, applied by the falling
                                            // code in update.
                                            verticalSpeeds[spriteIndex] = EnemyData.stats[types[spriteIndex]][2];
                                            // When the last extra hit is spent, the sprite returns
                                            // to animation 0 and a kind 14 entry (type 0) or kind
                                            // 15 entry (other types) is added at its position.
                                            if (extraHits[spriteIndex] == 0) {
                                                sprites[spriteIndex].setAnimation(0, -1, false);
                                                if (types[spriteIndex] == 0) {
                                                    ObjectPool.add(-1, xs[spriteIndex], ys[spriteIndex], 14);
                                                } else {
                                                    ObjectPool.add(-1, xs[spriteIndex], ys[spriteIndex], 15);
                                                }
                                            }
                                            hit = true;
                                            break;
                                        }
                                    // Kinds 0, 1, 2 and 4 fall through to here when no extra hit
                                    // remains, so this is the kill path for every hitting kind.
                                    case 3:
                                    case 16:
                                        // Animation and next state: 1 and state 3 by default, 4
                                        // for types 8 and 9 moving toward greater x. For kinds 3
                                        // and 16, types 8 and 9 always use 4, and the other types
                                        // use 2 with state 4.
                                        int expl = 1;
                                        int nextState = 3;
                                        if ((types[spriteIndex] == 8 || types[spriteIndex] == 9) && speeds[spriteIndex] > 0) {
                                            expl = 4;
                                        }
                                        if (ObjectPool.kind[objectIndex] == 3 || ObjectPool.kind[objectIndex] == 16) {
                                            if (types[spriteIndex] == 8 || types[spriteIndex] == 9) {
                                                expl = 4;
                                            } else {
                                                expl = 2;
                                                nextState = 4;
                                            }
                                        }
                                        verticalSpeeds[spriteIndex] = 0;
                                        states[spriteIndex] = nextState;
                                        sprites[spriteIndex].setAnimation(expl, 1, false);
                                        // Even hit counts are capped at 4, so 6 becomes 4. An odd
                                        // count is replaced by a random 1, 3 or 5, assuming
                                        // MathUtil.random(3) returns 0 to 2.
                                        int messageType = ObjectPool.hits[objectIndex];
                                        if (messageType % 2 == 0) {
                                            messageType = Math.min(messageType, 4);
                                        } else {
                                            switch (MathUtil.random(3)) {
                                                case 0:
                                                    messageType = 1;
                                                    break;
                                                case 1:
                                                    messageType = 3;
                                                    break;
                                                case 2:
                                                    messageType = 5;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        ObjectPool.spawn(-1, xs[spriteIndex], ys[spriteIndex], 13, messageType);
                                        GameScreen.killCount = GameScreen.killCount + 1;
                                        // Score is stats entry 0 times the hit count plus one.
                                        // Example: stat 10 with 2 hits adds 30.
                                        GameScreen.levelScore = GameScreen.levelScore + EnemyData.stats[types[spriteIndex]][0] * (ObjectPool.hits[objectIndex] + 1);
                                        hit = true;
                                        break;
                                }
                        }
                    }
                    if (hit) {
                        // The hit sprite is still counted: the targets go when it was the last
                        // one and this hit killed it.
                        if (GameState.timeLeft - GameState.spawnBudget <= 0 && count == 1 && !activeStates[states[spriteIndex]]) {
                            ObjectPool.clearTargets();
                        }
                        GameView.playMusic(262146, 1);
                        return spriteIndex;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Kills every sprite in an active state at once, with animation 4 for types 8 and 9 moving
     * toward greater x and 1 otherwise. Each one adds to killCount and the base score from stats
     * entry 0, without the hit multiplier.
     */
    public static void startDying() {
        for (int i = 0; i < count; i++) {
            int spriteIndex = slots[i];
            switch (types[spriteIndex]) {
                case 0:
                case 1:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    if (activeStates[states[spriteIndex]]) {
                        verticalSpeeds[spriteIndex] = 0;
                        // State 3 makes types 0, 1, 4, 5 and 6 jump away. Types 7, 8 and 9 are
                        // removed when their animation finishes.
                        states[spriteIndex] = 3;
                        if ((types[spriteIndex] == 8 || types[spriteIndex] == 9) && speeds[spriteIndex] > 0) {
                            sprites[spriteIndex].setAnimation(4, 1, false);
                        } else {
                            sprites[spriteIndex].setAnimation(1, 1, false);
                        }
                        GameScreen.killCount = GameScreen.killCount + 1;
                        GameScreen.levelScore = GameScreen.levelScore + EnemyData.stats[types[spriteIndex]][0];
                    }
                    break;
            }
        }
    }

    /**
     * Multiplies before dividing, so small values lose precision. Example: 30 at speedPercent 5
     * gives 150 / 100 = 1. value * 100 must also stay within int range.
     */
    private static int scaleBySpeed(int value) {
        return (value * speedPercent) / 100;
    }

    public static void startFreeze() {
        // 3000 delta units. update lowers speedPercent for as long as this is positive.
        freezeTimer = 3000;
    }

    public static void endFreeze() {
        // Zeroing the timer makes update start raising speedPercent back to 100 on its next call.
        freezeTimer = 0;
        for (int i = 0; i < count; i++) {
            deathFlags[slots[i]] = false;
        }
    }
    
    /**
     * Builds a sprite from the given frame references and records it in spriteList, so that
     * clearAll can dispose of it.
     */
    private static Sprite createSprite(int[] animRefs, boolean loop) {
        Sprite s = new Sprite(ResourceLoader.loadFrames(animRefs), loop);
        if (spriteList == null) {
            spriteList = new Vector();
        }
        spriteList.addElement(s);
        return s;
    }
}
