/***
 * An animated sprite made of blocks and optional value tracks, loaded from a resource stream.
 */
public final class SpriteSet {

   // ******************
   // | Static members |
   // ******************

   /** Constant for an empty offsets array */
   private static final int[] zeroOffset = new int[1];
   /** Constant for a single infinitely long block */
   private static final int[] maxLengthHolder = new int[] { Integer.MAX_VALUE };
   /**
    * The static block array shared by every sprite set created without a stream.
    */
   private static Block[] sharedBlocks;

   /**
    * Loads a sprite set from the given resource; <code>-1</code> creates an empty sprite set with a shared block.
    */
   public SpriteSet(int streamType, boolean preserve) {
      // A streamType of -1 builds an empty set without reading anything.
      if (streamType == -1) {
         if (sharedBlocks == null) {
            sharedBlocks = new Block[1];
            // The first empty set created owns the shared block.
            sharedBlocks[0] = new Block(true, this);
         }
         // These arrays are shared by every empty set and must not be written. blockOffsets[0] is
         // 0, so renderAt always finds block 0.
         blocks = sharedBlocks;
         blockLengths = maxLengthHolder;
         blockIndices = zeroOffset;
         blockOffsets = zeroOffset;
         return;
      }
      if (!preserve) {
         // Skipped when preserve is true.
         ResourceLoader.ensureLoaded();
      }
      Metered dis = GameView.loadFrame(streamType);
      int header = dis.getWidth();
      // Header bit 0 clear selects one-byte field reads; bit 1 clear selects one-byte block lengths.
      boolean byteCoords = (header & 0x01) == 0;
      boolean byteBlockLengths = (header & 0x02) == 0;
      int blockCount = dis.getWidth();
      blockLengths = new int[blockCount];
      blockOffsets = new int[blockCount];
      // blockIndices exists only for more than one block. reusesBlock tests blocks.length first,
      // so it is never read while null.
      if (blockCount > 1) {
         blockIndices = new int[blockCount];
      }
      blocks = new Block[blockCount];
      wrapping = dis.isActive();
      absoluteOffsets = dis.isActive();

      if (byteCoords) {
         minX = dis.getFlags();
         minY = dis.getFlags();
         maxX = dis.getWidth();
         maxY = dis.getWidth();
      } else {
         minX = dis.getOffset();
         minY = dis.getOffset();
         maxX = dis.getOffset();
         maxY = dis.getOffset();
      }

      int maxPaletteSize = dis.getWidth();
      for (int i = 0; i < blockCount; ++i) {
         int index = dis.getWidth();
         if (blockCount > 1) {
            blockIndices[i] = index;
         }
         // Only blocks with their own data get a Block; referencing entries are filled in at the
         // end.
         if (!reusesBlock(i)) {
            blocks[i] = new Block(false, this);
         }
      }
      int offset = 0;
      boolean infinite = false;
      int blockLength = 0;
      for (int i = 0; i < blockCount; ++i) {
         if (byteBlockLengths) {
            blockLength = dis.getWidth();
         } else {
            // The mask keeps the low 16 bits, so a negative read becomes 0..65535.
            blockLength = dis.getOffset() & 0xFFFF;
         }
         // A stored length of 0 means the block is infinite.
         if (blockLength == 0) {
            blockLength = Integer.MAX_VALUE;
            infinite = true;
         }
         blockLengths[i] = blockLength;
         // E.g. lengths 10, 20, 5 give offsets 0, 10, 30 and a total of 35.
         blockOffsets[i] = offset;
         offset += blockLength;
      }
      // With an infinite block, totalLength stays Integer.MAX_VALUE and renderAt never wraps.
      if (!infinite) {
         totalLength = blockOffsets[blockCount - 1] + blockLengths[blockCount - 1];
      }
      boolean hasBoundingBoxes = dis.isActive();
      // The second box defaults to the first when the stream carries none.
      minX2 = minX;
      minY2 = minY;
      maxX2 = maxX;
      maxY2 = maxY;
      if (hasBoundingBoxes) {
         if (byteCoords) {
            minX2 = dis.getFlags();
            minY2 = dis.getFlags();
            maxX2 = dis.getWidth();
            maxY2 = dis.getWidth();
         } else {
            minX2 = dis.getOffset();
            minY2 = dis.getOffset();
            maxX2 = dis.getOffset();
            maxY2 = dis.getOffset();
         }
         // Tracks exist only when this flag is set. Otherwise tracks stays null, and getTrackValue
         // needs hasTracks() to be true first.
         tracks = new AnimationTrack[6];
         for (int i = 0; i < 6; i++) {
            tracks[i] = new AnimationTrack(i, totalLength);
            tracks[i].load(dis, byteCoords);
         }
      }
      // Block data follows the tracks in the stream, so this order must stay.
      for (int i = 0; i < blocks.length; i++) {
         if (!reusesBlock(i)) {
            blocks[i].load(dis, byteCoords, preserve);
         }
      }
      if (blockCount > 1) {
         for (int i = 0; i < blocks.length; i++) {
            int index = blockIndices[i];
            // References are resolved after all data blocks are loaded. The target index must name
            // a block with its own data.
            if (reusesBlock(i)) {
               blocks[i] = blocks[index];
            }
         }
      }
   }

   // ****************
   // | Block split. |
   // ****************

   /** The first bounding box */
   private int minX, minY, maxX, maxY;
   /**
    * The blocks of data forming the animation.
    */
   private Block[] blocks;
   /** The lengths of all blocks in {@link #blocks}. */
   private int[] blockLengths;
   /** The offsets of all blocks in {@link #blocks}. */
   private int[] blockOffsets;
   /** The block indices of the blocks in {@link #blocks} */
   private int[] blockIndices;
   /** The sum of all block-lengths in this block set, <code>Integer.MAX_VALUE</code> iff some are infinite */
   private int totalLength = Integer.MAX_VALUE;
   /** If set, this movie wraps around */
   private boolean wrapping;
   /** All offsets are absolute or blockbased? */
   private boolean absoluteOffsets;
   /** All value tracks used in this sprite */
   private AnimationTrack[] tracks;
   /** The second bounding box */
   private int minX2, minY2, maxX2, maxY2;

   /**
    * True per default.
    */
   private boolean loaded = true;

   /***
    * @return the minimum x-coordinate of the sprite's movie
    */
   public final int getMinX() {
      return minX;
   }

   /***
    * @return the minimum y-coordinate of the sprite's movie
    */
   public final int getMinY() {
      return minY;
   }

   /***
    * @return the maximum x-coordinate of the sprite's movie
    */
   public final int getMaxX() {
      return maxX;
   }

   /***
    * @return the maximum y-coordinate of the sprite's movie
    */
   public final int getMaxY() {
      return maxY;
   }

   /***
    * 
    * @return the minimum x2-coordinate of the sprite's bounding box
    */
   public final int getSecondMinX() {
      return minX2;
   }

   /***
    * 
    * @return the minimum y2-coordinate of the sprite's bounding box
    */
   public final int getSecondMinY() {
      return minY2;
   }

   /***
    * 
    * @return the maximum x2-coordinate of the sprite's bounding box
    */
   public final int getSecondMaxX() {
      return maxX2;
   }

   /***
    * 
    * @return the maximum y2-coordinate of the sprite's bounding box
    */
   public final int getSecondMaxY() {
      return maxY2;
   }

   /**
    * @return The number of blocks of this sprite.
    */
   public final int getBlockCount() {
      return blocks.length;
   }

   /**
    * @return The total length (summed over all blocks) of the sprite if known, and <code>Integer.MAX_VALUE</code>, if
    *         some blocks are infinitely long.
    */
   public final int getTotalLength() {
      return totalLength;
   }

   /**
    * @return <code>true</code> iff the animations of this sprite are cyclic
    */
   public final boolean isWrapping() {
      return wrapping;
   }

   /**
    * @param index
    *           The index of the absolute block
    * @return The offset of the index'th block
    */
   public final int getBlockOffset(int index) {
      return blockOffsets[index];
   }

   /**
    * @param index
    *           The index of the absolute block
    * @return The length of the index'th block
    */
   public final int getBlockLength(int index) {
      return blockLengths[index];
   }

   /**
    * Finds the block in which the given position lies, and renders it
    * 
    * @param variant
    *           The variant passed to the block
    * @param tint
    *           The tint passed to the block
    * @param frame
    *           The frame position
    */
   public final void renderAt(int variant, int tint, int frame) {
      // Split
      int wrappedFrame = frame;
      // E.g. total 35 and frame 40 wrap to 5.
      if (frame >= totalLength)
         wrappedFrame = frame % totalLength;
      int block;
      // Searches backwards for the last block whose offset is at or before wrappedFrame, e.g.
      // offsets 0, 10, 30 and frame 12 give block 1. A negative frame would leave block at -1.
      for (block = blockLengths.length; --block >= 0 && wrappedFrame < blockOffsets[block];) {
      }
      int blockFrame;
      if (absoluteOffsets) {
         // Absolute blocks get the unwrapped frame.
         blockFrame = frame;
      } else {
         // Relative blocks get the frame within the block, e.g. 12 - 10 = 2.
         blockFrame = wrappedFrame - blockOffsets[block];
      }
      blocks[block].render(variant, tint, blockFrame);
   }

   /**
    * @param index
    *           The index of the absolute block
    * @return The index'th block
    */
   public final Block getBlock(int index) {
      return blocks[index];
   }

   /**
    * @param blockIndex
    *           The block index
    * @return <code>true</code> iff this <i>block</i> reuses the block given by its stored index
    */
   public final boolean reusesBlock(int blockIndex) {
      // 0xFF marks a block with its own data. A single-block set always returns false.
      return blocks.length > 1 && blockIndices[blockIndex] != 0x0FF;
   }

   /**
    * 
    * @param track
    *           The absolute track ID
    * @param frame
    *           The frame of the search
    * @param forced
    *           Passed on to the track
    * @return The current track value
    */
   public final int getTrackValue(int track, int frame, boolean forced) {
      // tracks is null unless the stream had bounding boxes.
      return tracks[track].getValue(frame, forced);
   }

   public final boolean hasTracks() {
      if (tracks != null) {
         for (int i = tracks.length; --i >= 0;)
            if (tracks[i].getCount() > 0)
               return true;
      }
      return false;
   }

   /** Release the sprit from memory */
   public final void release() {
      for (int i = blocks.length; --i >= 0;) {
         blocks[i].release();
      }
      ResourceLoader.unregister(this, -1);
   }

   /** @return the loaded flag */
   public final boolean isLoaded() {
      return loaded;
   }
}
