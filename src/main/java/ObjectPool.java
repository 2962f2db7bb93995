/*
 * Keeps up to 32 short-lived game objects in parallel per-slot arrays, with listOrder holding a
 * permutation of slot numbers whose first count entries are the live ones. loadImages(1) fills
 * per-kind templates in spritePool and textPool, allocate creates or resets the arrays, and spawn
 * takes the next free slot and sets its size, velocity and text by kind. update moves each live
 * object once per frame, tests it against SpriteManager entries, the player box and the screen,
 * and calls remove, which swaps the freed slot behind the live range. paint draws each live slot
 * as a sprite or as text. releaseAll drops everything, so loadImages and allocate must run again
 * before the next spawn.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ObjectPool {
   /**
    * Capacity of every per-slot array; spawn returns -1 once count reaches it.
    */
   private static int maxSize = 32;
   /**
    * Number of live objects; their slots are listOrder[0] to listOrder[count-1].
    */
   private static int count;
   /**
    * Stays a permutation of 0..maxSize-1: spawn takes listOrder[count] and remove swaps the freed
    * slot to listOrder[count], so no slot is handed out twice.
    */
   private static int[] listOrder;
   
   /**
    * Per-spawn value: the hit count for kind 12, the bonusTexts index for kind 13 and the lifetime
    * for kind 20.
    */
   private static int[] payload;
   /**
    * Position used for movement and for overlap tests with scaleX and scaleY as the box size;
    * paint offsets it by halfWidth and halfHeight.
    */
   public static int[] posX;
   public static int[] posY;
   /**
    * Box width and height passed to MathUtil.intersects; spawn sets 16384 by default and a
    * per-kind size after that.
    */
   public static int[] scaleX;
   public static int[] scaleY;
   public static int[] kind;
   private static int[] flags;
   
   /**
    * How many times a falling object of kind 0 or 3 has struck a SpriteManager entry since it was
    * spawned.
    */
   public static int[] hits;
   /**
    * Counts up as the age of kinds 12, 13, 18, 19, 20 and 21, and counts down as the re-aim
    * countdown of kind 10.
    */
   private static int[] timer;
   /**
    * Motion per time unit; update adds deltaTime times these to the position.
    */
   private static int[] velX;
   private static int[] velY;
   private static int[] targetX;
   private static int[] targetY;
   private static int[] halfWidth;
   private static int[] halfHeight;
   private static int[] phase;
   
   private static Sprite[] sprites;
   private static String[] texts;
   private static Scroller[] scrollers;
   public static Sprite[] spritePool;
   private static String[] textPool;
   /**
    * Labels for kind 12, indexed by hit count minus 2.
    */
   private static String[] spawnTexts = new String[]{"x2", "x3", "x4", "x5", "x6", "x7", "x8", "x9", "x10"};
   private static int[] textColors;
   private static String[] bonusTexts;
   /**
    * Every sprite made by loadSprite, kept so releaseSprites can dispose them together.
    */
   private static Vector loadedSprites;

   /**
    * Number of loadImages steps; of steps 0, 1 and 2 only step 1 does anything.
    */
   public static int getLoadStepCount() {
      return 3;
   }

   public static void loadImages(int step) {
      switch(step) {
      case 0:
         return;
      case 1:
         // Templates indexed by object kind: spawn gives a slot spritePool[type].copy() and
         // textPool[type]; kinds left null get no sprite or no text.
         spritePool = new Sprite[23];
         textPool = new String[23];
         spritePool[0] = loadSprite(327705, true);
         spritePool[6] = loadSprite(327706, true);
         spritePool[7] = loadSprite(327707, true);
         spritePool[8] = loadSprite(327708, true);
         spritePool[9] = loadSprite(327709, true);
         spritePool[10] = loadSprite(393233, true);
         spritePool[11] = loadSprite(-1, true);
         // Placeholder only; spawn replaces kind 12 text from spawnTexts using the hit count.
         textPool[12] = spawnTexts[0];
         bonusTexts = new String[]{"", GameView.getResourceText(103), "", GameView.getResourceText(104), "", GameView.getResourceText(105)};
         // Placeholder only; spawn picks the kind 13 text from bonusTexts by payload.
         textPool[13] = bonusTexts[0];
         spritePool[14] = loadSprite(327704, true);
         spritePool[15] = loadSprite(327702, true);
         textPool[19] = GameView.getResourceText(-2);
         textPool[20] = GameView.getResourceText(-2);
         return;
      default:
      }
   }

   /**
    * After this, spawn cannot run until loadImages(1) has rebuilt the templates, since it reads
    * spritePool and textPool.
    */
   public static void releaseAll() {
      releaseSprites();
      spritePool = null;
      textPool = null;
   }

   /**
    * Drops all per-slot arrays, so the next allocate creates them again, and disposes every sprite
    * that loadSprite registered.
    */
   private static void releaseSprites() {
      listOrder = null;
      payload = null;
      posX = null;
      posY = null;
      scaleX = null;
      scaleY = null;
      kind = null;
      flags = null;
      hits = null;
      timer = null;
      velX = null;
      velY = null;
      targetX = null;
      targetY = null;
      halfWidth = null;
      halfHeight = null;
      phase = null;
      sprites = null;
      texts = null;
      textColors = null;
      scrollers = null;
      if (loadedSprites != null) {
         for(int i = 0; i < loadedSprites.size(); ++i) {
            ((Sprite)loadedSprites.elementAt(i)).dispose();
         }

         loadedSprites = null;
      }

   }

   /**
    * Creates the arrays while listOrder is null; on every call it then clears all slots, restores
    * listOrder to 0, 1, 2, ... and empties the pool. The Scroller objects are made only when the
    * arrays are created.
    */
   public static void allocate() {
      if (listOrder == null) {
         listOrder = new int[maxSize];
         payload = new int[maxSize];
         posX = new int[maxSize];
         posY = new int[maxSize];
         scaleX = new int[maxSize];
         scaleY = new int[maxSize];
         kind = new int[maxSize];
         flags = new int[maxSize];
         hits = new int[maxSize];
         timer = new int[maxSize];
         velX = new int[maxSize];
         velY = new int[maxSize];
         targetX = new int[maxSize];
         targetY = new int[maxSize];
         halfWidth = new int[maxSize];
         halfHeight = new int[maxSize];
         phase = new int[maxSize];
         sprites = new Sprite[maxSize];
         texts = new String[maxSize];
         textColors = new int[maxSize];
         scrollers = new Scroller[maxSize];

         for(int i = 0; i < maxSize; i++) {
            scrollers[i] = new Scroller();
         }
      }

      for(int i = 0; i < maxSize; ++i) {
         listOrder[i] = i;
         payload[i] = 0;
         posX[i] = 0;
         posY[i] = 0;
         scaleX[i] = 0;
         scaleY[i] = 0;
         kind[i] = 0;
         flags[i] = 0;
         hits[i] = 0;
         timer[i] = 0;
         velX[i] = 0;
         velY[i] = 0;
         targetX[i] = 0;
         targetY[i] = 0;
         halfWidth[i] = 0;
         halfHeight[i] = 0;
         phase[i] = 0;
         sprites[i] = null;
         texts[i] = null;
         textColors[i] = 0;
      }

      count = 0;
   }

   /**
    * Empties the pool without clearing slot data or freeing sprites; listOrder is still a
    * permutation, so later spawns still get distinct slots.
    */
   public static void resetCount() {
      count = 0;
   }

   /**
    * Ignores slot and spawns an object of the given kind with value 0 in the next free slot;
    * returns -1 when the pool is full.
    */
   public static int add(int slot, int x, int y, int type) {
      return spawn(-1, x, y, type, 0);
   }

   /**
    * With index below 0 it takes the next free slot and returns it, or returns -1 when all maxSize
    * slots are live. With index 0 or more it reinitializes that slot without touching listOrder or
    * count, so the caller must pass a live slot. Every field is reset first, and the kind-specific
    * setup then overrides size, velocity and text.
    */
   public static int spawn(int index, int x, int y, int type, int value) {
      if (index < 0) {
         if (count >= maxSize) {
            return -1;
         }

         index = listOrder[count++];
      }

      payload[index] = value;
      posX[index] = x;
      posY[index] = y;
      scaleX[index] = 16384;
      scaleY[index] = 16384;
      kind[index] = type;
      flags[index] = 0;
      hits[index] = 0;
      timer[index] = 0;
      velX[index] = 0;
      velY[index] = 120;
      targetX[index] = 0;
      targetY[index] = 0;
      halfWidth[index] = 0;
      halfHeight[index] = 0;
      phase[index] = 0;
      sprites[index] = null;
      texts[index] = null;
      textColors[index] = 0;
      if (spritePool[type] != null) {
         sprites[index] = spritePool[type].copy();
      }

      if (textPool[type] != null) {
         texts[index] = textPool[type];
      }

      switch(kind[index]) {
      case 0:
         scaleX[index] = 20480;
         scaleY[index] = 16384;
         // Kind 0 is centred on (x, y): width 20480 gives a half of 10240, so posX becomes x -
         // 10240.
         halfWidth[index] = scaleX[index] >> 1;
         halfHeight[index] = scaleY[index] >> 1;
         posX[index] -= halfWidth[index];
         posY[index] -= halfHeight[index];
         break;
      case 6:
      case 7:
      case 8:
      case 9: {
         scaleX[index] = 8192;
         scaleY[index] = 8192;
         halfWidth[index] = scaleX[index] >> 1;
         halfHeight[index] = scaleY[index] >> 1;
         // aim at the centre of the player
         targetX[index] = GameController.cameraX + (GameController.playerWidth >> 1);
         targetY[index] = GameController.cameraY + (GameController.playerHeight >> 1);
         // Kind 9 keeps its own x, so dx is 0 and it moves only vertically, toward the height of
         // the player's centre.
         if (kind[index] == 9) {
            targetX[index] = posX[index];
         }

         int dx = targetX[index] - posX[index];
         int dy = targetY[index] - posY[index];
         int speedIndex = 0;
         // Kinds 6, 7, 8 and 9 use ProjectileData.speeds rows 0, 1, 3 and 2.
         if (kind[index] == 6) {
            speedIndex = 0;
         }

         if (kind[index] == 7) {
            speedIndex = 1;
         }

         if (kind[index] == 8) {
            speedIndex = 3;
         }

         if (kind[index] == 9) {
            speedIndex = 2;
         }

         int steps;
         // steps comes from MathUtil.scale of the larger axis distance; a zero result becomes 1,
         // so the divisions below never divide by zero.
         if ((steps = MathUtil.scale(Math.max(Math.abs(dx), Math.abs(dy)), Level.playerHeight, ProjectileData.speeds[speedIndex][0])) == 0) {
            steps = 1;
         }

         // Dividing both axes by the same steps keeps the direction: dx 3000, dy -1500 and steps
         // 30 give a velocity of (100, -50), so the target is reached after about steps time
         // units.
         velX[index] = dx / steps;
         velY[index] = dy / steps;
         break;
      }
      // Kind 10 aims like the kinds above but with a fixed speed argument of 3000; update re-aims
      // it later.
      case 10: {
         scaleX[index] = 8192;
         scaleY[index] = 8192;
         halfWidth[index] = scaleX[index] >> 1;
         halfHeight[index] = scaleY[index] >> 1;
         targetX[index] = GameController.cameraX + (GameController.playerWidth >> 1);
         targetY[index] = GameController.cameraY + (GameController.playerHeight >> 1);
         int dx = targetX[index] - posX[index];
         int dy = targetY[index] - posY[index];
         int steps;
         if ((steps = MathUtil.scale(Math.max(Math.abs(dx), Math.abs(dy)), Level.playerHeight, 3000)) == 0) {
            steps = 1;
         }

         velX[index] = dx / steps;
         velY[index] = dy / steps;
         break;
      }
      // Kind 11 aims once, with a speed argument of 3500, and then flies straight.
      case 11: {
         scaleX[index] = 8192;
         scaleY[index] = 8192;
         halfWidth[index] = scaleX[index] >> 1;
         halfHeight[index] = scaleY[index] >> 1;
         targetX[index] = GameController.cameraX + (GameController.playerWidth >> 1);
         targetY[index] = GameController.cameraY + (GameController.playerHeight >> 1);
         int dx = targetX[index] - posX[index];
         int dy = targetY[index] - posY[index];
         int steps;
         if ((steps = MathUtil.scale(Math.max(Math.abs(dx), Math.abs(dy)), Level.playerHeight, 3500)) == 0) {
            steps = 1;
         }

         velX[index] = dx / steps;
         velY[index] = dy / steps;
         break;
      }
      case 12:
         // value is a hit count of at least 2. Subtracting 2 maps 2 to "x2", so only values 2..10
         // have text; a label for more hits has none and draws nothing.
         value -= 2;
         if (value < spawnTexts.length) {
            texts[index] = spawnTexts[value];
         }
         // Pure red, 0xFF0000.
         textColors[index] = 16711680;
         break;
      case 13:
         // payload must be 0 to 5, the indexes bonusTexts has.
         texts[index] = bonusTexts[payload[index]];
         textColors[index] = 16729600;
         break;
      case 14:
      case 15:
         // Relies on spritePool[14] and spritePool[15], which loadImages(1) sets.
         sprites[index].setAnimation(0, -1, false);
         // Sideways drift and a vertical speed; update moves these kinds without gravity.
         velX[index] = MathUtil.random(100) - 50;
         velY[index] = MathUtil.random(50) + 150;
         break;
      default:
         break;
      }

      return index;
   }

   /**
    * Frees the sprite and swaps the slot to the first free place: with count 5 and listOrder
    * [3,0,4,1,2], removing 0 gives [3,2,4,1,0] and count 4. For a slot outside the live range,
    * only the sprite is freed.
    */
   private static void remove(int index) {
      Sprite.free(sprites[index]);

      for(int i = 0; i < count; ++i) {
         if (listOrder[i] == index) {
            listOrder[i] = listOrder[--count];
            listOrder[count] = index;
            return;
         }
      }

   }

   /**
    * Loops over the live objects and moves each by deltaTime. The loop reads count on every pass,
    * so an object spawned during the loop lands at listOrder[count] and is updated in the same
    * frame. A removal is caught by the index check at the end of each pass.
    */
   public static void update(int deltaTime) {
      // Per-object outcomes that the switch sets and the shared step after it uses and then
      // clears.
      int collided = 0;
      int checkBounds = 0;
      int checkFallBounds = 0;

      for(int n = 0; n < count; ++n) {
         int index = listOrder[n];
         if (sprites[index] != null) {
            sprites[index].update(deltaTime);
         }

         switch(kind[index]) {
         case 0:
         case 3: {
            posX[index] += deltaTime * velX[index];
            posY[index] += deltaTime * velY[index];
            // Gravity adds 20 to velY on each update call, whatever deltaTime is.
            velY[index] += 20;
            int hit;
            // Hits are tested only while the object moves downward, so it cannot hit again during
            // its upward bounce.
            if (velY[index] > 0 && (hit = SpriteManager.tryHit(index)) >= 0) {
               hits[index]++;
               if (hits[index] > 1) {
                  // From the second hit on, a kind 12 label showing the hit count appears at the
                  // struck entry's position.
                  spawn(-1, SpriteManager.xs[hit], SpriteManager.ys[hit], 12, hits[index]);
               }

               // Each object sits in one tally at a time, moving from single to double to triple
               // to multi as its hits grow.
               if (hits[index] == 1) {
                  GameScreen.singleHits++;
               } else if (hits[index] == 2) {
                  GameScreen.singleHits--;
                  GameScreen.doubleHits++;
               } else if (hits[index] == 3) {
                  GameScreen.doubleHits--;
                  GameScreen.tripleHits++;
                  if (GameState.levelOutcome != 2 && GameState.timeLeft - GameState.spawnBudget <= 0 && SpriteManager.count > 0) {
                  }
               } else if (hits[index] >= 4) {
                  GameScreen.tripleHits--;
                  GameScreen.multiHits++;
               }

               // Bounces up and to the right. It bounces to the left instead when the nearest
               // entry above the struck one lies to its left, which also reverses the struck
               // entry's direction if that entry has a speed and its type is not 8 or 9.
               velX[index] = 25;
               velY[index] = -125;
               int nearest;
               if ((nearest = SpriteManager.findNearestAbove(hit)) >= 0 && SpriteManager.xs[nearest] < SpriteManager.xs[hit]) {
                  velX[index] = -velX[index];
                  if (SpriteManager.speeds[hit] != 0 && SpriteManager.types[hit] != 8 && SpriteManager.types[hit] != 9) {
                     SpriteManager.directions[hit] = -SpriteManager.directions[hit];
                  }
               }
            }

            // look for an overlapping object of kind 9
            int found = -1;
            for(int other = 0; other < count; ++other) {
               int candidate = listOrder[other];
               if (9 == kind[candidate] && MathUtil.intersects(posX[index], posY[index], scaleX[index], scaleY[index], posX[candidate], posY[candidate], scaleX[candidate], scaleY[candidate])) {
                  found = candidate;
                  break;
               }
            }

            // Removes the overlapped kind 9 object now; collided makes the shared step below
            // remove this object too.
            if (found >= 0) {
               collided = 1;
               remove(found);
            }

            // Kinds 0 and 3 are removed once they leave the visible area.
            checkFallBounds = 1;
            break;
         }
         case 6:
         case 7:
         case 8:
         case 9:
            posX[index] += deltaTime * velX[index];
            posY[index] += deltaTime * velY[index];
            // The player hit box is the middle half of the player: for playerWidth 64 it spans
            // cameraX+16 to cameraX+48.
            if (MathUtil.intersects(posX[index], posY[index], scaleX[index], scaleY[index], GameController.cameraX + GameController.playerWidth / 4, GameController.cameraY + GameController.playerHeight / 4, GameController.playerWidth / 2, GameController.playerHeight / 2)) {
               // Reports the kind to GameController and removes the projectile.
               GameController.onAction(kind[index]);
               remove(index);
            } else {
               checkBounds = 1;
            }
            break;
         case 10:
            // timer starts at 0, so the first update drives it negative and re-aims at once. After
            // that the object re-aims every 100 time units and does not move on a re-aim frame.
            timer[index] -= deltaTime;
            if (timer[index] < 0) {
               timer[index] = 100;
               targetX[index] = GameController.cameraX + (GameController.playerWidth >> 1);
               targetY[index] = GameController.cameraY + (GameController.playerHeight >> 1);
               int dx = targetX[index] - posX[index];
               int dy = targetY[index] - posY[index];
               int steps;
               if ((steps = MathUtil.scale(Math.max(Math.abs(dx), Math.abs(dy)), Level.playerHeight, 3000)) == 0) {
                  steps = 1;
               }

               velX[index] = dx / steps;
               velY[index] = dy / steps;
            } else {
               posX[index] += deltaTime * velX[index];
               posY[index] += deltaTime * velY[index];
            }

            if (MathUtil.intersects(posX[index], posY[index], scaleX[index], scaleY[index], GameController.cameraX + GameController.playerWidth / 4, GameController.cameraY + GameController.playerHeight / 4, GameController.playerWidth / 2, GameController.playerHeight / 2)) {
               GameController.onAction(kind[index]);
               remove(index);
            } else {
               checkBounds = 1;
            }
            break;
         case 11:
            posX[index] += deltaTime * velX[index];
            posY[index] += deltaTime * velY[index];
            if (MathUtil.intersects(posX[index], posY[index], scaleX[index], scaleY[index], GameController.cameraX + GameController.playerWidth / 4, GameController.cameraY + GameController.playerHeight / 4, GameController.playerWidth / 2, GameController.playerHeight / 2)) {
               GameController.onAction(kind[index]);
               remove(index);
            } else {
               checkBounds = 1;
            }
            break;
         case 12:
            // Labels rise 70 units per time unit and are removed once their age passes 700.
            posY[index] -= deltaTime * 70;
            timer[index] += deltaTime;
            if (timer[index] > 700) {
               remove(index);
            }
            break;
         case 13:
         case 18:
         case 19:
         case 21:
            // Removed when the animation has finished, or after 500 time units in any case,
            // including when there is no sprite.
            if (sprites[index] != null && sprites[index].isFinished()) {
               remove(index);
            } else {
               timer[index] += deltaTime;
               if (timer[index] > 500) {
                  remove(index);
               }
            }
            break;
         case 14:
         case 15:
         case 22:
            // Kinds 14, 15 and 22 keep a constant velocity until they leave the screen.
            posX[index] += deltaTime * velX[index];
            posY[index] += deltaTime * velY[index];
            checkBounds = 1;
            break;
         case 20:
            timer[index] += deltaTime;
            // The kind 20 lifetime is the value passed to spawn.
            if (timer[index] > payload[index]) {
               remove(index);
            }
            break;
         default:
            break;
         }

         // A kind 0 object that met a kind 9 object leaves a kind 21 effect at its position before
         // it is removed.
         if (collided != 0) {
            if (kind[index] == 0) {
               spawn(-1, posX[index], posY[index], 21, 0);
            }

            remove(index);
            collided = 0;
            checkFallBounds = 0;
         } else if (checkBounds != 0) {
            checkBounds = 0;
            // An object that no longer overlaps the screen rectangle at (0, Level.cameraY) is
            // removed; both bounds checks test the same rectangle.
            if (!MathUtil.intersects(posX[index], posY[index], scaleX[index], scaleY[index], 0, Level.cameraY, Level.screenWidthFixed, Level.screenHeightFixed)) {
               remove(index);
            }
         } else if (checkFallBounds != 0) {
            checkFallBounds = 0;
            if (!MathUtil.intersects(posX[index], posY[index], scaleX[index], scaleY[index], 0, Level.cameraY, Level.screenWidthFixed, Level.screenHeightFixed)) {
               remove(index);
            }
         }

         // A removed object's place holds the last live one now, which still needs this frame.
         if (listOrder[n] != index) {
            --n;
         }
      }

   }

   /**
    * Draws live objects in listOrder order, so a later entry paints over an earlier one. Each is
    * drawn at its box centre, position plus half size, which is the position itself for kinds
    * whose halves stay 0.
    */
   public static void paint(Graphics graphics) {
      for(int i = 0; i < count; ++i) {
         int index = listOrder[i];
         if (sprites[index] != null) {
            sprites[index].draw(graphics, Level.toTileFine(posX[index] + halfWidth[index]), Level.toTileRelative(posY[index] + halfHeight[index]));
         } else if (texts[index] != null) {
            graphics.setColor(textColors[index]);
            // Bold system font of medium size (MIDP face 0, style 1, size 0).
            graphics.setFont(Font.getFont(0, 1, 0));
            // Objects with neither sprite nor text draw nothing. Anchor 20 is TOP | LEFT in MIDP.
            graphics.drawString(texts[index], Level.toTileFine(posX[index] + halfWidth[index]), Level.toTileRelative(posY[index] + halfHeight[index]), 20);
         }
      }

   }

   /**
    * Unless levelOutcome is 2, removes every live object of kinds 5 to 11.
    */
   public static void clearTargets() {
      if (GameState.levelOutcome != 2) {
         for(int i = 0; i < count; ++i) {
            int index = listOrder[i];
            switch(kind[index]) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
               remove(index);
               // the last live object took this place
               --i;
               break;
            default:
            }
         }

      }
   }

   /**
    * Loads one image id through ResourceLoader and records the sprite in loadedSprites, so
    * releaseSprites disposes it later.
    */
   private static Sprite loadSprite(int imageId, boolean reusable) {
      int[] ids = {imageId};
      Sprite sprite = new Sprite(ResourceLoader.load(ids), true);
      if (loadedSprites == null) {
         loadedSprites = new Vector();
      }

      loadedSprites.addElement(sprite);
      return sprite;
   }
}
