/*
 * Keeps one player's state in static fields: a fixed-point position in cameraX and cameraY
 * (converted with shifts of 10 bits for the tweens), a facing direction, a speed and millisecond
 * countdown timers. update(delta) runs the timers down. Then, by state, it walks the player
 * between the edges of the Level region, ends a throw by adding a shot to ObjectPool, or copies
 * two Scroller tweens into the position for scripted states. onAction, onCommand, tryThrow and
 * tryLoseLife set timers and call setState, which reads those timers to pick the animation.
 * loadResources for all three categories and resetFlags must run before reset, update or paint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * GameController – player state machine.
 * Manages player position, sprites, animation states, camera tweens,
 * throwing and power-ups.
 */
public final class GameController {

    // ── Accessors ───────────────────────────────────────────────────────

    public static int getLoadStepCount() {
        // Matches the three categories, 0 to 2, that loadResources accepts, so a loader can call
        // it once per category.
        return 3;
    }

    // ── Sprite / Resource Loading ───────────────────────────────────────

    public static void loadResources(int category) {
        boolean loop = true;

        switch (category) {
            case 0:
                // Builds the player sprite from 28 resource ids; createSprite also records it in
                // spriteList so release can free it.
                playerSprite = createSprite(new int[]{
                        0x40022, 0x40023, 0x40024, 0x40025, 0x50000, 0x50001,
                        0x50002, 0x40026, 0x40027, 0x40029, 0x4002C, 0x40028,
                        0x4002A, 0x50004, 0x50003, 0x50022, 0x50026, 0x50024,
                        0x50025, 0x50023, 0x6000F, 0x6000B, -1, -1,
                        0x6000D, 0x6000C, 0x60006, 0x6000E
                }, loop);
                break;

            case 1:
                // loadStageSprite is public and drops the previous aim sprite itself, so it can
                // also be called on its own when the level changes.
                loadStageSprite();
                break;

            case 2:
                // The effect sprite is drawn by paint only while a power runs at speed 50.
                effectSprite = createSpriteFrame(0x60010, loop);
                break;
        }
    }

    public static void loadStageSprite() {
        // The old aim sprite is taken out of spriteList before it is replaced, so the list does
        // not keep it alive or grow with every reload; a collection is requested before the new
        // one is loaded.
        if (spriteList != null) {
            spriteList.removeElement(aimSprite);
        }
        aimSprite = null;
        System.gc();

        int spriteId = -1;
        // Column 4 of the current level's entry selects the aim sprite; only type 0 has a resource
        // id, and every other listed type, or any unlisted value, leaves -1.
        int stageType = EnemyData.levelInfo[
                GameState.currentWorld][GameState.currentLevel][4];

        switch (stageType) {
            case 0:
                spriteId = 0x50005;
                break;
            case 1:
                spriteId = -1;
                break;
            case 2:
                spriteId = -1;
                break;
            case 3:
                spriteId = -1;
                break;
            case 4:
                spriteId = -1;
                break;
            case 5:
                spriteId = -1;
                break;
        }

        aimSprite = createSpriteFrame(spriteId, true);
    }

    public static void release() {
        if (spriteList != null) {
            // Every sprite created through createSprite is released here; afterwards loadResources
            // must run again before update or paint, because both use all three sprites.
            for (int i = 0; i < spriteList.size(); i++) {
                Sprite sprite = (Sprite) spriteList.elementAt(i);
                sprite.release();
            }

            spriteList = null;
        }

        playerSprite = null;
        aimSprite = null;
        effectSprite = null;
        // With stateEnabled set to null, the next resetFlags allocates a fresh array.
        stateEnabled = null;
        hitTarget = null;
    }

    // ── Player State Machine ────────────────────────────────────────────

    public static void resetFlags() {
        // The array is allocated on the first call and cleared on later ones. Only states 0 to 3
        // start enabled, and stateEnabled gates onAction, onCommand, tryLoseLife and the fire-end
        // step for the current state, so with these flags those inputs are ignored in states 4 and
        // up.
        if (stateEnabled == null) {
            stateEnabled = new boolean[14];
        } else {
            for (int i = 0; i < 14; i++) {
                stateEnabled[i] = false;
            }
        }

        stateEnabled[0] = true;
        stateEnabled[1] = true;
        stateEnabled[2] = true;
        stateEnabled[3] = true;
    }

    public static void reset() {
        // Width and height are 32 and 64 whole units in the fixed-point scale, matching the >> 10
        // and << 10 conversions used with the tweens.
        playerWidth = 32 * 1024;
        playerHeight = 64 * 1024;

        if (GameState.stageIndex == 0) {
            // On stage 0 only, the player is centred horizontally in the Level region, with its
            // bottom edge (cameraY + playerHeight) on Level.playerY; other stages keep the
            // previous position.
            cameraX = Level.playerX + (Level.playerDepth >> 1);
            cameraY = Level.playerY - playerHeight;
        }

        // -1 faces left; setState picks the even animation numbers for a negative direction, and
        // walking moves by delta × speed × direction.
        direction = 0xFFFFFFFF;
        speed = 100;
        shotType = 0;
        powerTimer = 0;
        lockTimer = 0;
        stunTimer = 0;
        fireTimer = 0;
        shakeTimer = 0;
        shakePhase = 0;
        scrolling = false;
        turnAfterThrow = false;
        paused = false;
        flagReset = false;

        // State -1 has no case in update and is skipped by paint, so the player stays still and
        // hidden until another setState.
        setState(-1);
    }

    /**
     * Chooses the animation for newState from direction and the running timers, starts the tweens
     * for states 7 to 10, and then stores newState. States without a case here (3 to 6 and 11 to
     * 13) change only state.
     */
    public static void setState(int newState) {
        switch (newState) {
            case -1:
                playerSprite.setAnimation(direction < 0 ? 0 : 1, 0, false);
                break;

            case 0:
                // update counts this 250 ms down and returns state 0 to walking when it reaches
                // zero or below; the animation is left as it was.
                cooldown = 250;
                break;

            case 1:
                // The order sets priority: stun, then fire, then power at speed 0, 50 or above
                // 100, then lock. For example, a speed-160 power with a lock running shows 8/9,
                // not 16/17. A power at exactly speed 100 falls through to lock or plain walking.
                if (stunTimer > 0) {
                    playerSprite.setAnimation(5, -1, true);
                } else if (fireTimer > 0) {
                    playerSprite.setAnimation(direction < 0 ? 22 : 23, -1, false);
                } else if (powerTimer > 0 && speed == 0) {
                    playerSprite.setAnimation(direction < 0 ? 20 : 21, -1, false);
                } else if (powerTimer > 0 && speed == 50) {
                    playerSprite.setAnimation(direction < 0 ? 24 : 25, -1, false);
                } else if (powerTimer > 0 && speed > 100) {
                    playerSprite.setAnimation(direction < 0 ? 8 : 9, -1, false);
                } else if (lockTimer > 0) {
                    playerSprite.setAnimation(direction < 0 ? 16 : 17, -1, false);
                } else {
                    playerSprite.setAnimation(direction < 0 ? 0 : 1, -1, false);
                }
                break;

            case 2:
                if (powerTimer > 0 && speed > 100) {
                    playerSprite.setAnimation(direction < 0 ? 10 : 11, 1, false);
                } else if (lockTimer > 0) {
                    playerSprite.setAnimation(direction < 0 ? 18 : 19, 1, false);
                } else {
                    playerSprite.setAnimation(direction < 0 ? 2 : 3, 1, false);
                }
                break;

            case 7:
                // panTargetX is ±48 for direction ±1: (−1 << 14) × 3 = −49152, and shifted right
                // by 10 that is −48. Both tween positions are set after start from the current
                // position >> 10, and update shifts getPosition() back left by 10.
                ObjectPool.clearTargets();
                playerSprite.setAnimation(7, 1, false);

                int panTargetX = ((direction << 14) * 3) >> 10;
                int panTargetY = (Level.playerY + Level.playerHeight + playerHeight - cameraY) >> 10;

                xTween.start(panTargetX, 1500, true, 0);
                yTween.start(panTargetY, 1500, true, 1);

                xTween.position = cameraX >> 10;
                yTween.position = cameraY >> 10;
                break;

            case 8:
                // For outcome 1, or outcome 0 with a bonus still available (the bonus is used up
                // here), the player first snaps to the centre of the region's bottom line, as
                // reset does.
                if (GameState.levelOutcome == 1
                        || (GameState.levelOutcome == 0 && GameState.bonusAvailable)) {
                    GameState.bonusAvailable = false;
                    cameraX = Level.playerX + (Level.playerDepth >> 1);
                    cameraY = Level.playerY - playerHeight;
                }
                playerSprite.setAnimation(13, 1, false);
                playerSprite.setSequence(1);
                // The x target is the distance to the region's right edge less the player width.
                // For example, with depth 200 units and the player at the centre (100), the target
                // is 200 − 32 − 100 = 68. update snaps exactly there once yTween is done.
                int dashTargetX = (Level.playerX + Level.playerDepth - playerWidth - cameraX) >> 10;
                int dashTargetY = (Level.playerY - cameraY - playerHeight) >> 10;
                xTween.start(dashTargetX, 1500, true, 2);
                yTween.start(dashTargetY, 1000, true, 0);
                xTween.position = cameraX >> 10;
                yTween.position = cameraY >> 10;
                scrolling = false;
                break;

            case 9:
                playerSprite.setAnimation(6, 0, false);

                // The bottom edge is recorded before the position changes; paint clips state 9
                // above this line.
                bottomLimit = playerHeight + cameraY;
                if (GameState.stageIndex == 0) {
                    cameraX = Level.playerX + (Level.playerDepth >> 1);
                    // On stage 0 the player starts with its top on the region's lower line
                    // (playerY + Level.playerHeight), and the y tween moves it up so that its
                    // bottom reaches playerY.
                    cameraY = Level.playerY + Level.playerHeight;
                }
                int levelUpTargetX = (Level.playerX + Level.playerDepth - playerWidth - cameraX) >> 10;
                int levelUpTargetY = (Level.playerY - playerHeight - cameraY) >> 10;
                xTween.start(levelUpTargetX, 1500, true, 0);
                yTween.start(levelUpTargetY, 1500, true, 5);
                xTween.position = cameraX >> 10;
                yTween.position = cameraY >> 10;
                scrolling = false;
                break;

            case 10:
                direction = 0xFFFFFFFF;
                playerSprite.setAnimation(4, 0, false);
                // The x distance is measured to a point 16 units right of the region's left edge
                // and then negated for the tween; update snaps to that same point when yTween
                // finishes.
                int bossExitTargetX = (cameraX - Level.playerX - 16 * 1024) >> 10;
                int bossExitTargetY = playerHeight >> 10;
                xTween.start(-bossExitTargetX, 1000, true, 2);
                yTween.start(-bossExitTargetY, 750, true, 3);
                xTween.position = cameraX >> 10;
                yTween.position = cameraY >> 10;
                scrolling = false;
                break;
        }

        state = newState;
    }

    public static void update(int delta) {
        // When fire time runs out, walking is re-selected, except during a throw: setState(1)
        // there would leave state 2 before the animation finishes, and the shot would never be
        // added.
        if (fireTimer > 0 && (fireTimer -= delta) <= 0) {
            fireTimer = 0;
            if (stateEnabled[state] && state != 2) {
                setState(1);
            }
        }

        // The power, lock and stun times run out too; the end of a power brings back the normal
        // speed of 100, and a walking player has its animation chosen again.
        boolean ended = false;
        if (powerTimer > 0 && (powerTimer -= delta) <= 0) {
            powerTimer = 0;
            speed = 100;
            ended = true;
        }
        if (lockTimer > 0 && (lockTimer -= delta) <= 0) {
            lockTimer = 0;
            ended = true;
        }
        if (stunTimer > 0 && (stunTimer -= delta) <= 0) {
            stunTimer = 0;
            ended = true;
        }
        if (ended && state == 1) {
            setState(1);
        }

        if (cooldown > 0) {
            // cooldown may go below zero; state 0 only tests for <= 0.
            cooldown -= delta;
        }

        if (shakeTimer > 0) {
            shakeTimer -= delta;
            // shakePhase grows by 120 per ms and wraps at 65536. A 500 ms shake from phase 0 adds
            // 60000, so it never wraps, while a frame of delta 600 or more could pass one full
            // wrap.
            shakePhase += delta * 120;
            if (shakePhase >= 65536) {
                shakePhase -= 65536;
            }
        }

        switch (state) {
            case 0: {
                // turnAfterThrow turns the player around once the 250 ms cooldown from
                // setState(0) has elapsed.
                if (cooldown <= 0) {
                    if (turnAfterThrow) {
                        turnAfterThrow = false;
                        direction = -direction;
                    }
                    setState(1);
                }
            }
            break;

            case 1: {
                // At delta 16 and speed 100, dx is 1600 fixed-point steps, about 1.56 units. The
                // player may overhang each side of the region by a quarter of its width (8 units).
                // A step that would pass that limit is not taken; instead the player turns and its
                // animation is chosen again. At speed 0, dx is 0 and the player never turns.
                int dx = delta * speed * direction;
                if (cameraX + dx > Level.playerX - (playerWidth >> 2)
                        && cameraX + playerWidth + dx < Level.playerX + Level.playerDepth + (playerWidth >> 2)) {
                    cameraX += dx;
                } else {
                    direction = -direction;
                    setState(1);
                }
            }
            break;

            case 2: {
                // Anchor 0 of the finished throw frame gives the release point relative to the
                // bottom centre; the −2000 and +2000 cancel. The shot takes shotType, which then
                // returns to 0, and turnAfterThrow makes state 0 turn the player after its
                // cooldown.
                if (playerSprite.isFinished()) {
                    int camOriginX = cameraX + (playerWidth >> 1) - 2000;
                    int camOriginY = cameraY + playerHeight;
                    hitTarget = playerSprite.getAnchor(0);

                    ObjectPool.add(0xFFFFFFFF,
                            camOriginX + 2000 + Level.toFixedX(hitTarget.getX()),
                            camOriginY + Level.toFixedY(hitTarget.getY()), shotType);
                    shotType = 0;
                    turnAfterThrow = true;
                    setState(0);
                }
            }
            break;

            case 7:
                // State 7 has no end condition here; it follows the tweens until another setState.
                cameraX = xTween.getPosition() << 10;
                cameraY = yTween.getPosition() << 10;
                break;


            case 8:
                // States 8 and 9 wait only for yTween. Once it is done, they snap to the
                // right-edge spot and raise scrolling, and state 9 also switches to animation 4,
                // sequence 6.
                if (!yTween.isDone()) {
                    cameraX = xTween.getPosition() << 10;
                    cameraY = yTween.getPosition() << 10;
                } else {
                    cameraX = Level.playerX + Level.playerDepth - playerWidth;
                    cameraY = Level.playerY - playerHeight;
                    scrolling = true;

                }

                break;
            case 9:
                if (!yTween.isDone()) {
                    cameraX = xTween.getPosition() << 10;
                    cameraY = yTween.getPosition() << 10;
                } else {
                    cameraX = Level.playerX + Level.playerDepth - playerWidth;
                    cameraY = Level.playerY - playerHeight;
                    scrolling = true;
                    playerSprite.setAnimation(4, 0, false);
                    playerSprite.setSequence(6);
                }
                break;

            case 10:
                // While loopMode is 0, the sprite shows sequence 0 for the first half of yTween
                // and sequence 1 for the second half; with the 750 ms from setState(10), the
                // switch comes at 375 ms. At the end the player vibrates, starts dying and plays
                // sequence 2, and scrolling is raised only once that animation finishes.
                if (playerSprite.loopMode == 0) {
                    if (!yTween.isDone()) {
                        cameraX = xTween.getPosition() << 10;
                        cameraY = yTween.getPosition() << 10;
                        if (yTween.elapsed < (yTween.duration >> 1)) {
                            playerSprite.setSequence(0);
                        } else {
                            playerSprite.setSequence(1);
                        }
                    } else {
                        cameraX = Level.playerX + 16 * 1024;
                        cameraY = Level.playerY - playerHeight;

                        GameView.vibrate(250);
                        SpriteManager.startDying();
                        playerSprite.setAnimation(4, 1, false);
                        playerSprite.setSequence(2);
                    }
                } else if (playerSprite.isFinished()) {
                    scrolling = true;
                }

                break;

            case 11:
            case 12:
            case 13:
                // setState starts no tweens for 11 to 13, so these states follow whatever tweens
                // last ran. On finish, state is set to -1 directly, without setState, so the
                // animation is not changed.
                if (!yTween.isDone()) {
                    cameraX = xTween.getPosition() << 10;
                    cameraY = yTween.getPosition() << 10;
                } else {
                    state = -1;
                    scrolling = true;
                }
                break;
        }

        // All three sprites and pooled sprite 0 advance every frame in every state, so each must
        // be loaded.
        playerSprite.update(delta);
        effectSprite.update(delta);
        aimSprite.update(delta);
        ObjectPool.spritePool[0].update(delta);
    }

    // ── Rendering ───────────────────────────────────────────────────────

    public static void paint(Graphics g) {
        // In state 7 the player is drawn by paintOverlay instead.
        if (state == -1 || state == 7) {
            return;
        }

        // The aim sprite is drawn at the public targetX/targetY. It is hidden in states 9 and 11
        // to 13, and while animation 4 shows frame 2.
        if (state != 9
                && state != 12
                && state != 13
                && state != 11
                && (playerSprite.getAnimation() != 4 || playerSprite.getFrame() != 2)) {

            aimSprite.draw(g, Level.toTileFine(targetX),
                    Level.toTileRelative(targetY));
        }

        // In state 9 the clip ends at bottomLimit, so a player rising from below stays hidden
        // until it passes that line. State 8 and animation 4 are clipped at Level.playerY, and
        // after drawing the clip is widened to GameView.getBarY().
        if (state == 9) {
            g.setClip(0, 0, GameView.getScreenWidth(),
                    Level.toTileRelative(bottomLimit));
        } else if (state == 8
                || playerSprite.getAnimation() == 4) {
            g.setClip(0, 0, GameView.getScreenWidth(),
                    Level.toTileRelative(Level.playerY));
        }

        // The player sprite is drawn from its bottom centre.
        int playerScreenX = Level.toTileFine(cameraX + (playerWidth >> 1));
        int playerScreenY = Level.toTileRelative(cameraY + playerHeight);

        if (shakeTimer > 0) {
            // During a shake the red channel (bits 16 to 23) is 192 plus the scaled sine, over
            // full alpha with green and blue fixed at 0x80; resetColor restores normal drawing
            // afterwards.
            int shakeColor = MathUtil.scale(SineTable.sin(shakePhase), 32768, 63) + 192;
            Sprite.setColor(0xFF008080 | (shakeColor << 16));
            playerSprite.draw(g, playerScreenX, playerScreenY);
            Sprite.resetColor();
        } else {
            playerSprite.draw(g, playerScreenX, playerScreenY);
        }

        if (state == 8 || playerSprite.getAnimation() == 4) {
            g.setClip(0, 0, GameView.getScreenWidth(), GameView.getBarY());
        }

        if (stateEnabled[state] && powerTimer > 0 && speed == 50) {
            effectSprite.draw(g, playerScreenX, playerScreenY);
        }
    }

    public static void paintOverlay(Graphics g) {
        // Draws the player for state 7 with the same position and shake tint as paint.
        if (state == 7) {
            int overlayX = Level.toTileFine(cameraX + (playerWidth >> 1));
            int overlayY = Level.toTileRelative(cameraY + playerHeight);

            if (shakeTimer > 0) {
                int overlayShakeColor = MathUtil.scale(SineTable.sin(shakePhase), 32768, 63) + 192;
                Sprite.setColor(0xFF008080 | (overlayShakeColor << 16));
                playerSprite.draw(g, overlayX, overlayY);
                Sprite.resetColor();
            } else {
                playerSprite.draw(g, overlayX, overlayY);
            }

        }
    }

    public static void paintTarget(Graphics g) {
        // Nothing is drawn while stunned. The shot marker is placed at anchor 0 of the current
        // frame, relative to the bottom centre, only in states 1 and 2 with shotType 0; hitTarget
        // is refreshed as a side effect.
        if (stunTimer != 0) {
            return;
        }

        hitTarget = playerSprite.getAnchor(0);
        if (hitTarget != null) {
            int targetScreenX = Level.toTileFine(cameraX + (playerWidth >> 1));
            int targetScreenY = Level.toTileRelative(cameraY + playerHeight);
            int targetDrawX = targetScreenX + hitTarget.getX();
            int targetDrawY = targetScreenY + hitTarget.getY();

            if ((state == 1) || (state == 2)) {
                switch (shotType) {
                    case 0:
                        ObjectPool.spritePool[0].draw(g, targetDrawX, targetDrawY);
                        break;
                }
            }
        }
    }

    // ── Player Actions ──────────────────────────────────────────────────

    public static boolean tryLoseLife() {
        // No life is lost at outcome 2, in a disabled state or under a lock. At 0 lives nothing is
        // subtracted, but the call still returns true and shows the HUD.
        if (GameState.levelOutcome == 2) {
            return false;
        }

        if (!stateEnabled[state]) {
            return false;
        }

        if (lockTimer > 0) {
            return false;
        }

        if (GameState.lives > 0) {
            GameState.lives--;
            shakeTimer = 500;
            shakePhase = 0;
        }

        HudPanel.onShow();

        return true;
    }

    public static boolean tryThrow() {
        // Only a walking, moving player can throw; while stunned, the attempt turns the player
        // around instead and returns false.
        if (state == 1 && speed > 0) {
            if (stunTimer > 0) {
                direction = -direction;
                setState(1);
                return false;
            }

            setState(2);
            return true;
        }

        return false;
    }

    public static void onAction(int action) {
        if (!stateEnabled[state]) {
            return;
        }

        if (lockTimer > 0) {
            return;
        }

        switch (action) {
            case 6:
                if (state == 0
                        || state == 1
                        || state == 2) {
                    // A slow power that is already running is not refreshed; from speed 0, 100 or
                    // 160 it replaces the current power with 2500 ms at speed 50.
                    if (speed == 50) {
                        break;
                    }
                    speed = 50;
                    powerTimer = 2500;
                    setState(1);
                }
                break;

            case 7:
                // A turn is allowed only once the previous 1000 ms fire time has fully run out.
                if (state == 1 && fireTimer == 0) {
                    direction = -direction;
                    fireTimer = 1000;
                    setState(1);
                }
                break;

            case 8:
                if (state == 1 && speed > 0) {
                    // Stops the player for 500 ms; when powerTimer ends, update restores speed
                    // 100.
                    speed = 0;
                    powerTimer = 500;
                    setState(1);
                }
                break;

            case 9:
                if (state == 1) {
                    hitTarget = playerSprite.getAnchor(0);
                    if (hitTarget != null) {
                        ObjectPool.spawn(0xFFFFFFFF,
                                cameraX + (playerWidth >> 1) + Level.toFixedX(hitTarget.getX()),
                                cameraY + playerHeight + Level.toFixedY(hitTarget.getY()), 21, 0);
                    }
                    // Unlike a throw, turnAfterThrow is not set, so the player does not turn
                    // after the cooldown.
                    setState(0);
                    shotType = 0;
                }
                break;

            case 10:
            case 11:
                // The result is ignored, so shotType is cleared even when no life was lost.
                tryLoseLife();
                shotType = 0;
                break;
        }
    }

    public static void onCommand(int commandType) {
        if (!stateEnabled[state]) {
            return;
        }

        switch (commandType) {
            case 1:
            case 2:
            case 3:
                // Commands 1 and 2 keep their own number as shotType and command 3 maps to 2; all
                // three end a stun.
                stunTimer = 0;

                if (commandType == 3) {
                    shotType = 2;
                } else {
                    shotType = commandType;  // 1 or 2
                }

                setState(1);
                break;

            case 4:
                powerTimer = 0;
                speed = 100;
                lockTimer = 0;
                // A stun drops any power or lock, and setState then shows animation 5 for 4000 ms.
                stunTimer = 4000;
                setState(1);
                break;

            case 5:
                powerTimer = 0;
                speed = 100;
                stunTimer = 0;
                lockTimer = 0;
                SpriteManager.startFreeze();
                // States 5 and 4 have no case in setState, so only state changes. With the flags
                // from resetFlags, both states are disabled, and onAction, onCommand and
                // tryLoseLife ignore the player until the state changes.
                setState(5);
                break;

            case 6:
                powerTimer = 0;
                speed = 100;
                stunTimer = 0;
                lockTimer = 0;
                SpriteManager.endFreeze();
                setState(4);
                break;

            case 7:
                powerTimer = 0;
                speed = 100;
                stunTimer = 0;
                lockTimer = 0;
                SpriteManager.endFreeze();
                setState(4);
                break;

            case 8:
                stunTimer = 0;
                lockTimer = 0;
                // A boost of speed 160 for 4000 ms; it shows animations 8/9 because 160 is above
                // 100.
                speed = 160;
                powerTimer = 4000;
                setState(1);
                break;

            case 9:
                powerTimer = 0;
                stunTimer = 0;
                speed = 100;
                // The lock blocks onAction and tryLoseLife for 10000 ms.
                lockTimer = 10000;
                setState(1);
                break;

            case 10:
                // Lives are capped at 3, so a player with 3 keeps 3.
                GameState.lives = Math.min(GameState.lives + 1, 3);
                HudPanel.onShow();
                break;
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    private static Sprite createSprite(int[] data, boolean loop) {
        // Every sprite made here goes into a list that is created lazily, so release can free them
        // all together.
        Sprite spr = new Sprite(ResourceLoader.loadFrames(data), loop);
        if (spriteList == null) {
            spriteList = new Vector();
        }
        spriteList.addElement(spr);
        return spr;
    }

    private static Sprite createSpriteFrame(int frameId, boolean loop) {
        return createSprite(new int[]{frameId}, true);
    }

    // ── Player / Camera State ───────────────────────────────────────────
    public static int cameraX;
    /**
     * cameraX and cameraY are the player's top-left corner in fixed point; drawing and shots use
     * the bottom centre (cameraX + playerWidth / 2, cameraY + playerHeight).
     */
    public static int cameraY;
    public static int playerWidth;
    public static int playerHeight;
    /**
     * Either -1 or 1; it is only ever negated or set to -1.
     */
    private static int direction;
    /**
     * Used as the step multiplier: 0 stopped, 50 slowed, 100 normal, 160 boosted.
     */
    private static int speed;
    /**
     * 0 by default; set to 1 or 2 by onCommand, passed to ObjectPool.add, and cleared after each
     * throw or action 9.
     */
    private static int shotType;
    private static int cooldown;
    private static Sprite playerSprite;
    /**
     * Ranges from -1 to 13 and indexes stateEnabled.
     */
    public static int state;

    // ── Timers & Cooldowns ──────────────────────────────────────────────
    private static int powerTimer;
    /**
     * powerTimer and the timers below count down in milliseconds in update and are reset to 0 when
     * they run out; shakeTimer alone may stay below zero.
     */
    private static int lockTimer;
    private static int stunTimer;
    private static int fireTimer;
    private static int shakeTimer;
    /**
     * Phase in the 0 to 65535 range, fed to SineTable.sin for the shake tint.
     */
    private static int shakePhase;

    /**
     * Cleared when a scripted state starts and raised when its sequence ends.
     */
    public static boolean scrolling;
    public static boolean[] stateEnabled;

    // ── Camera Tweens ───────────────────────────────────────────────────
    private static final Scroller xTween = new Scroller();
    /**
     * Tween values are whole units (fixed point >> 10).
     */
    private static final Scroller yTween = new Scroller();

    // ── Remaining State ─────────────────────────────────────────
    private static boolean turnAfterThrow;
    /**
     * turnAfterThrow above is set by a finished throw and consumed by state 0.
     */
    private static Sprite effectSprite;
    public static int targetX;
    public static int targetY;
    private static Sprite aimSprite;
    /**
     * The last anchor read from getAnchor(0); update, paintTarget and action 9 each overwrite it.
     */
    private static AnchorOffset hitTarget;
    private static boolean paused;
    /**
     * The bottom edge captured when state 9 begins.
     */
    private static int bottomLimit;
    private static boolean flagReset;
    /**
     * Holds every sprite from createSprite so that release can free them.
     */
    private static Vector spriteList;
}
