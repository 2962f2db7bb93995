/*
 * Loads one level in stages and then runs its camera, sky and scrolling, all through static state.
 * loadStep must run steps 0, 1 and 2 in order. Step 0 frees old sprites and loads the tile map and
 * sky sprite, step 1 turns the map's collision boxes into per-stage boxes, and step 2 gathers the
 * smaller boxes lying inside each one. loadLevel then picks the stage box the player occupies,
 * advanceBuilding can swap in the final box in mode 1, and updateScroll drives shake and drift.
 * paintLevel must run before paintTiles because it sets the screen size both use.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Level {

    /**
     * Positions and sizes are fixed-point with 10 fractional bits, so one pixel is 1024 units.
     */
    public static final int FP_SHIFT = 10;

    public static int toFixedX(int px)  { return px << FP_SHIFT; }
    public static int toFixedY(int py)  { return py << FP_SHIFT; }

    /**
     * Shifting left 4 then right 14 equals a signed shift right by 10 for values within 28 bits,
     * turning fixed-point into whole pixels: 5120 gives 81920, then 5; the top four bits are
     * dropped.
     */
    public static int toTileX(int worldX)    { return (worldX << 4) >> 14; }
    public static int toTileY(int worldY)    { return (worldY << 4) >> 14; }

    public static int toTileFine(int worldY)   { return (worldY << 4) >> 14; }

    /**
     * Pixel row of y on screen: the camera position is subtracted and the shake offset added
     * before the fixed-point to pixel conversion.
     */
    public static int toTileRelative(int y)    { return ((y - cameraY + shakeOffset) << 4) >> 14; }

    /**
     * Matches steps 0 to 2 handled by loadStep.
     */
    public static int getLoadStepCount() { return 3; }

    public static int cameraY;
    public static int playerX, playerY, playerDepth, playerHeight;
    public static int groundY;
    public static int levelStart;

    private static int scrollY;
    /**
     * Computed when the class is first initialised, so GameView must already report its screen
     * size then.
     */
    public  static int screenWidthFixed  = GameView.getScreenWidth()  << FP_SHIFT;
    public  static int screenHeightFixed = GameView.getBarY() << FP_SHIFT;
    private static int levelEnd;
    private static Sprite tileMap;
    private static Sprite skyBackground;
    private static AnchorOffset currentBuilding;

    /**
     * Indexed [level][entry][x, y, width, height] in fixed point; only the current level's row is
     * filled.
     */
    public static int[][][]     boxes;
    /**
     * Indexed [level][entry][k][x, y, width, height]: the map boxes whose vertical centre lies
     * inside level box entry.
     */
    private static int[][][][]  subBoxes;
    /**
     * Points at the subBoxes row of the player's current box, not a copy.
     */
    public static int[][]       activeBoxes;
    /**
     * Box the player jumps to in mode 1, taken from the tile map's last collision box.
     */
    private static int[]        finalBox;

    /**
     * Added to stageIndex in mode 1 to pick the current box; loadLevel with init sets it to 0.
     */
    public static int  cycleIndex;
    /**
     * Number of map collision boxes spread over the level boxes; in mode 1 it excludes the last
     * one.
     */
    private static int boxCount;

    private static int waveAngle;
    /**
     * Decays toward zero in updateScroll; initShake sets it.
     */
    private static int shakeStrength;   // fixed-point
    private static int shakeOffset;

    private static int screenW;
    private static int screenH;
    private static int skyIndex;
    private static int style;
    private static int tileWidth;
    private static int[][] palette;

    private static Vector spriteList;
    /**
     * Maps skyIndex to a style; this table and palette each have eight rows, so skyIndex must stay
     * below 8.
     */
    private static final int[] styleTable = {0, 2, 0, 0, 1, 2, 3, 3};

    private static int timer;
    private static int scrollOffset;

    public static void loadStep(int step) {
        // Step 0 drops any previous sprites first, so repeated loads do not keep old ones.
        if (step == 0) {
            releaseResources();
            System.gc();

            // In mode 1 the sky is random; otherwise entry 3 of the level's info row chooses it.
            if (GameState.levelOutcome == 1) {
                skyIndex = MathUtil.random(6);
            } else {
                skyIndex = EnemyData.levelInfo[GameState.currentWorld][GameState.currentLevel][3];
            }
            style = styleTable[skyIndex];

            // Every mode plays on the same tile map: its collision boxes 0..5 are the buildings.
            tileMap = createLayer(0x50007, true);

            palette = new int[][] {
                {3239893, 8169956, 11591416},
                {6851769, 13678270, 10063527},
                {2640523, 15709049, 16420160},
                {8169956, 11591672, 11591672},
                {1189998, 6586798, 13940639},
                {12231833, 15178598, 15178598},
                {8421504, 8421504, 8421504},
                {8421504, 8421504, 8421504}
            };

            switch (style) {
                case 0: createLayer(-1, true); break;
                case 1: createLayer(-1, true); break;
                case 2: createLayer(-1, true); break;
                case 3: createLayer(-1, true); break;
                default: break;
            }

            // Styles 1, 2 and 5 use the second sky sprite; every other style uses the first.
            int tileIdx = (style == 1 || style == 2 || style == 5) ? 1 : 0;
            switch (tileIdx) {
                default:
                    skyBackground = createLayer(393235, true);
                    break;
                case 1:
                    skyBackground = createLayer(393234, true);
                    break;
            }

        } else if (step == 1) {
            // Parse world collision boxes from tile map sprites
            boxes = new int[EnemyData.stages[GameState.currentWorld].length][][];

            // Count the tile map's boxes
            boxCount = 0;
            while (tileMap.getCollisionBox(boxCount) != null) boxCount++;
            // In game mode 1 the last box is held back from the level boxes and loaded as
            // finalBox.
            if (GameState.levelOutcome == 1) {
                boxCount--;
            }

            // Process level collision boxes
            int curLevel = GameState.currentLevel;
            // One entry per stage of the current level; other levels' rows stay null.
            boxes[curLevel] = new int[EnemyData.stages[GameState.currentWorld][curLevel].length][4];

            // Entries are filled from last to first while slot walks the map boxes in order and
            // wraps, so map box 0 lands in the last entry. With 6 map boxes and 8 entries, entries
            // 7 to 2 get boxes 0 to 5, then entries 1 and 0 get boxes 0 and 1 again. boxCount must
            // be above zero or the modulo throws ArithmeticException.
            int slot = 0;
            int i = boxes[curLevel].length - 1;

            while (i >= 0) {
                currentBuilding = tileMap.getCollisionBox(slot++);
                slot %= boxCount;

                if (currentBuilding == null) {
                    System.out.println("************************************************");
                    System.out.println("***************  Davinci Building: " + 1 + ", no tiene COLLISION BOX: " + (boxes[curLevel].length - 1 - i) + "  ******");
                    System.out.println("************************************************");
                }

                // X is shifted by half the screen width
                boxes[curLevel][i][0] = currentBuilding.getX() + (GameView.getScreenWidth() >> 1) << Level.FP_SHIFT;
                boxes[curLevel][i][1] = currentBuilding.getY() << Level.FP_SHIFT;
                boxes[curLevel][i][2] = currentBuilding.getWidth() << Level.FP_SHIFT;
                boxes[curLevel][i][3] = currentBuilding.getHeight() << Level.FP_SHIFT;
                i--;
            }

            // Parse final collision box in mode 1
            if (GameState.levelOutcome == 1) {
                // After the decrement, boxCount indexes the held-back last map box.
                currentBuilding = tileMap.getCollisionBox(boxCount);
                finalBox = new int[4];
                finalBox[0] = currentBuilding.getX() + (GameView.getScreenWidth() >> 1) << Level.FP_SHIFT;
                finalBox[1] = currentBuilding.getY() << Level.FP_SHIFT;
                finalBox[2] = currentBuilding.getWidth() << Level.FP_SHIFT;
                finalBox[3] = currentBuilding.getHeight() << Level.FP_SHIFT;
            }

        } else if (step == 2) {
            // Collect the sub-boxes lying inside each level collision box
            subBoxes = new int[EnemyData.stages[GameState.currentWorld].length][][][];
            int curLevel = GameState.currentLevel;
            subBoxes[curLevel] = new int[EnemyData.stages[GameState.currentWorld][curLevel].length][][];
            int polygonCount = 0;

            // Two passes per level box: the first only counts matches, and the second allocates an
            // array of exactly that size and fills it in the same order.
            for (int i = 0; i < subBoxes[curLevel].length; i++) {
                for (int phase = 0; phase < 2; phase++) {
                    // On second pass, arrays are allocated and filled
                    if (phase == 1) {
                        subBoxes[curLevel][i] = new int[polygonCount][4];
                    }
                    // Reset after allocation so the second pass refills from index 0.
                    polygonCount = 0;
                    // Iterate map anchors 10 through 255
                    for (int j = 10; j < 256; j++) {
                        currentBuilding = tileMap.getCollisionBox(j);
                        if (currentBuilding == null) continue;

                        int boxTop = boxes[curLevel][i][1];
                        int boxHeight = boxes[curLevel][i][3];
                        // Centre in whole pixels, shifted to fixed point only for the comparison.
                        // Both bounds are strict: for a box at y 100 with height 50, a map box at
                        // y 140 with height 20 has centre 150, equal to the bottom, and is left
                        // out.
                        int sonarCenterY = currentBuilding.getY() + (currentBuilding.getHeight() >> 1);

                        // Register the sub-box if its vertical center is inside the box
                        if (sonarCenterY << FP_SHIFT > boxTop && (sonarCenterY << FP_SHIFT) < boxTop + boxHeight) {
                            if (phase == 1) {
                                subBoxes[curLevel][i][polygonCount][0] = currentBuilding.getX() + (GameView.getScreenWidth() >> 1) << FP_SHIFT;
                                subBoxes[curLevel][i][polygonCount][1] = currentBuilding.getY() << FP_SHIFT;
                                subBoxes[curLevel][i][polygonCount][2] = currentBuilding.getWidth() << FP_SHIFT;
                                subBoxes[curLevel][i][polygonCount][3] = currentBuilding.getHeight() << FP_SHIFT;
                            }
                            polygonCount++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Releases every sprite created through createLayer, then drops all level data so a reload
     * starts from null.
     */
    public static void releaseResources() {
        if (spriteList != null) {
            for (int i = 0; i < spriteList.size(); i++) {
                Sprite sprite = (Sprite) spriteList.elementAt(i);
                sprite.release();
            }
            spriteList = null;
        }
        tileMap        = null;
        palette        = null;
        skyBackground  = null;
        boxes          = null;
        subBoxes       = null;
        activeBoxes    = null;
        finalBox       = null;
        currentBuilding = null;
    }

    public static void restartLevel() {
        loadLevel(true);
    }

    /**
     * Needs steps 1 and 2 of loadStep done for the current level; init also needs
     * skyBackground from step 0.
     */
    public static void loadLevel(boolean init) {
        if (init) {
            cycleIndex = 0;
            scrollY    = 0;
        }

        int targetIdx = GameState.stageIndex;
        // In mode 1 the box cycles with cycleIndex: stageIndex 2, cycleIndex 5 and 6 boxes give
        // index 1.
        if (GameState.levelOutcome == 1)
            targetIdx = (GameState.stageIndex + cycleIndex) % boxes[GameState.currentLevel].length;
        playerX      = boxes[GameState.currentLevel][targetIdx][0];
        playerY      = boxes[GameState.currentLevel][targetIdx][1];
        playerDepth  = boxes[GameState.currentLevel][targetIdx][2];
        playerHeight = boxes[GameState.currentLevel][targetIdx][3];
        // The chosen box's sub-boxes become the ones findNearestBox searches.
        activeBoxes  = subBoxes[GameState.currentLevel][targetIdx];
        // Addition binds before the shift, so this subtracts (bar height + 10) pixels, in fixed
        // point, from the box bottom.
        groundY = playerY + playerHeight - (GameView.getBarY() + 10 << FP_SHIFT);

        // levelEnd is the top of the last entry, which holds map box 0; levelStart is the bottom
        // of entry 0.
        levelEnd   = boxes[GameState.currentLevel][boxes[GameState.currentLevel].length - 1][1];
        levelStart = boxes[GameState.currentLevel][0][1] + boxes[GameState.currentLevel][0][3];

        if (GameState.levelOutcome == 1) {
            // In mode 1 a new random sky is chosen only when init is set.
            if (init) skyIndex = MathUtil.random(7);
        } else {
            skyIndex = EnemyData.levelInfo[GameState.currentWorld][GameState.currentLevel][3];
        }
        style = styleTable[skyIndex];

        GameView.getBarY();

        if (init) {
            timer = 0;
            if (style != 1 && style != 2) {
                int h = style;
            }
            // Tile width sets how far updateScroll's drift travels per cycle.
            tileWidth    = skyBackground.getWidth();
            scrollOffset = 0;
            // Places levelEnd at the bottom edge of the play area, bar height pixels below the
            // camera.
            cameraY      = levelEnd - (GameView.getBarY() << FP_SHIFT);
        }
    }

    public static void updateScroll(int deltaTime) {
        // The offset follows a sine of waveAngle scaled by the remaining strength. The angle wraps
        // at 65536 and the strength falls by 20 per time unit, so initShake's 16384 lasts about
        // 820 units before the offset snaps to 0.
        if (shakeStrength > 0) {
            shakeOffset = MathUtil.scale(SineTable.sin(waveAngle), 32768, shakeStrength);
            waveAngle  += deltaTime * 200;
            if (waveAngle >= 65536) waveAngle -= 65536;
            shakeStrength -= deltaTime * 20;
            if (shakeStrength <= 0) {
                shakeStrength = 0;
                shakeOffset   = 0;
            }
        }

        // The timer wraps every 10000 units, and scrollOffset grows linearly to just under one
        // tile width: tileWidth 120 at timer 2500 gives 30.
        timer += deltaTime;
        timer %= 10000;
        scrollOffset = timer * tileWidth / 10000;
    }

    public static void paintLevel(Graphics g) {
        // Sets screenW and screenH, which paintTiles reads, so this must be painted first.
        screenW = GameView.getScreenWidth();
        screenH = GameView.getBarY();

        g.setColor(palette[skyIndex][0]);
        g.fillRect(0, 0, screenW, 400);

        // Subtracting cameraY and adding scrollY cancels the camera jump made by advanceBuilding,
        // so the sky does not move at that jump.
        int yPos   = -(cameraY << 4 >> 14) - 200 + (scrollY << 4 >> 14);
        int height = ((levelStart << 4) >> 14) + 200 + 30;
        int[] skyColors = palette[skyIndex];
        // With three colours per palette row there are two bands, each half of height.
        int bandH = height / (skyColors.length - 1);

        for (int m = 0; m < skyColors.length - 1; m++) {
            // Bands wholly above or below the play area are skipped.
            if (yPos - 10 + bandH * m < screenH && yPos - 10 + bandH * (m + 1) > 0) {
                DefaultMenu.fillGradient(g, 0, yPos - 10 + 2 + bandH * m, screenW, bandH,
                              skyColors[m], skyColors[m + 1], 4);
            }
        }

        // The map is centred horizontally; subtracting shakeOffset from cameraY moves it with the
        // shake.
        tileMap.draw(g, screenW >> 1, -((cameraY - shakeOffset) << 4 >> 14));
    }

    public static void paintTiles(Graphics g) {
        int h = (style == 1 || style == 2) ? 0 : style;

        Sprite tile = skyBackground;
        // Starts one screen height above the camera-relative origin, with scrollY cancelling
        // advanceBuilding's jump as in paintLevel.
        int yPos   = toTileRelative(0) - screenH + (scrollY << 4 >> 14);
        int width  = screenW;
        int clipHeight = screenH + ((levelEnd + levelStart) << 4 >> 14);
        // Tiles shift left by scrollOffset; xLimit adds one extra tile width so each row still
        // reaches the right edge after the shift.
        int xStart = -scrollOffset;

        int tw     = tile.getWidth();
        int th     = tile.getHeight();
        int leftEdge   = 0;
        Graphics gfx   = g;

        gfx.setClip(leftEdge, yPos, width, clipHeight);
        int tileX  = xStart + leftEdge;
        int xLimit = tileX + tw + width;

        for (int ty = yPos; ty <= yPos + clipHeight; ty += th) {
            // Rows entirely outside the play area are not drawn.
            if (ty + th >= 0 && ty < screenH) {
                for (int tx = tileX; tx < xLimit; tx += tw) {
                    tile.draw(gfx, tx + tile.getOffsetX(), ty + tile.getOffsetY());
                }
            }
        }
        // Restores the clip to the play area for later painting.
        gfx.setClip(0, 0, screenW, screenH);
    }

    public static void initShake() {
        // 16 pixels in fixed point; updateScroll decays it.
        shakeStrength = 16 << FP_SHIFT;
    }

    public static void advanceBuilding() {
        // Runs only in mode 1 when the cycled index modulo boxCount is 1, for example stageIndex 0
        // with cycleIndex 1.
        if (GameState.levelOutcome == 1 && ((GameState.stageIndex + cycleIndex) % boxCount) - 1 == 0) {
            playerX      = finalBox[0];
            playerY      = finalBox[1];
            playerDepth  = finalBox[2];
            playerHeight = finalBox[3];
            // Unlike loadLevel, no 10-pixel margin is subtracted here.
            groundY      = playerY + playerHeight - (GameView.getBarY() << FP_SHIFT);
            int prevCam  = cameraY;
            cameraY      = groundY;
            // scrollY keeps the total camera jump so paintLevel and paintTiles can subtract it
            // back out.
            scrollY     += cameraY - prevCam;
            GameController.cameraY = playerY - GameController.playerHeight;
        }
    }

    /**
     * Returns the index of the active sub-box whose centre is closest to the point, or -1 when
     * there are none. Ties keep the earlier box, and distances of 10000000 or more never win.
     */
    public static int findNearestBox(int px, int py) {
        int minDist  = 10000000;
        int bestIdx  = -1;

        for (int i = 0; i < activeBoxes.length; i++) {
            int centerX = activeBoxes[i][0] + (activeBoxes[i][2] >> 1);
            int centerY = activeBoxes[i][1] + (activeBoxes[i][3] >> 1);
            int dist    = MathUtil.distance(centerX, centerY, px, py);
            if (minDist > dist) {
                minDist = dist;
                bestIdx = i;
            }
        }
        return bestIdx;
    }

    /**
     * Each sprite made here is added to spriteList so releaseResources can free it.
     */
    private static Sprite createLayer(int resourceId, boolean uncompress) {
        int[] ids = new int[]{resourceId};
        Sprite sprite = new Sprite(ResourceLoader.load(ids), true);
        if (spriteList == null) spriteList = new Vector();
        spriteList.addElement(sprite);
        return sprite;
    }
}
