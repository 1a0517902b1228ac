/*
 * Loads a packed animation from a binary stream, then plays and draws it. Parts are rectangles on
 * one sprite sheet, each frame places up to 64 parts and up to 7 hitboxes, and each sequence lists
 * up to 50 frame indices and has a loop flag. load must run first because it fills every table.
 * advance then moves the current sequence's position on every fifth call, and draw, hitTest,
 * getHitbox and getHitboxCount all read the frame at that position. The caller must assign sheet
 * before draw, and x and y are the origin added to every part offset and hitbox.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimSprite {
   /**
    * Number of source rectangles read into partX..partH, read as an unsigned byte, so 0 to 255.
    */
   private short frameCount = 0;
   /**
    * Number of frames; the layer and hitbox tables are indexed by the frame number taken from
    * seqFrames.
    */
   private short layerCount = 0;
   private short stateCount = 0;
   private short[] partX = null;
   private short[] partY = null;
   private short[] partW = null;
   private short[] partH = null;
   private short[] layerSize = null;
   private short[][] layerPartIds = null;
   private short[][] layerOffsetX = null;
   private short[][] layerOffsetY = null;
   private byte[][] layerFlags = null;
   private short[] hitboxCount = null;
   private short[][] hitX = null;
   private short[][] hitY = null;
   private short[][] hitW = null;
   private short[][] hitH = null;
   private short[] seqLength = null;
   private short[] seqSpeed = null;
   public boolean[] seqLoops = null;
   private byte[][] seqFrames = null;
   private byte currentSeq = 0;
   /**
    * Current index into seqFrames for each sequence; setSequence resets the chosen one to 0 and
    * drawFrame can overwrite it.
    */
   private byte[] seqPos = null;
   private short tick = 0;
   public Image sheet = null;
   public short x = 0;
   public short y = 0;
   /**
    * True after load and each time a non-looping sequence tries to step past its last frame;
    * setSequence clears it, so a caller can poll it to see that a one-shot sequence ended.
    */
   public boolean dirty = true;

   public final void load(InputStream stream) {
      DataInputStream dataStream = new DataInputStream(stream);

      try {
         // Layout is a skipped 4-byte header, three unsigned byte counts, 4 more skipped bytes,
         // then the part, frame and sequence sections, each preceded by 4 skipped bytes.
         dataStream.skip(4L);
         this.frameCount = (short)(dataStream.readByte() & 255);
         this.layerCount = (short)(dataStream.readByte() & 255);
         this.stateCount = (short)(dataStream.readByte() & 255);
         dataStream.skip(4L);
         this.partX = new short[this.frameCount];
         this.partY = new short[this.frameCount];
         this.partW = new short[this.frameCount];
         this.partH = new short[this.frameCount];

         int i;
         for(i = 0; i < this.frameCount; ++i) {
            this.partX[i] = dataStream.readShort();
            this.partY[i] = dataStream.readShort();
            this.partW[i] = dataStream.readShort();
            this.partH[i] = dataStream.readShort();
         }

         dataStream.skip(4L);
         this.layerSize = new short[this.layerCount];
         // Fixed capacity of 64 parts and 7 hitboxes per frame; a larger count in the stream
         // throws ArrayIndexOutOfBoundsException, which the catch below swallows, leaving the
         // tables partly filled.
         this.layerPartIds = new short[this.layerCount][64];
         this.layerOffsetX = new short[this.layerCount][64];
         this.layerOffsetY = new short[this.layerCount][64];
         this.layerFlags = new byte[this.layerCount][64];
         this.hitboxCount = new short[this.layerCount];
         this.hitX = new short[this.layerCount][7];
         this.hitY = new short[this.layerCount][7];
         this.hitW = new short[this.layerCount][7];
         this.hitH = new short[this.layerCount][7];

         for(i = 0; i < this.layerCount; ++i) {
            short partCount = (short)(dataStream.readByte() & 255);
            this.layerSize[i] = partCount;

            for(int j = 0; j < partCount; ++j) {
               this.layerPartIds[i][j] = dataStream.readShort();
               this.layerOffsetX[i][j] = dataStream.readShort();
               this.layerOffsetY[i][j] = dataStream.readShort();
               // Flags are stored as a short, but only the low byte is kept.
               this.layerFlags[i][j] = (byte)dataStream.readShort();
            }

            short hitCount = (short)(dataStream.readByte() & 255);
            this.hitboxCount[i] = hitCount;

            for(int j = 0; j < hitCount; ++j) {
               this.hitX[i][j] = dataStream.readShort();
               this.hitY[i][j] = dataStream.readShort();
               this.hitW[i][j] = dataStream.readShort();
               this.hitH[i][j] = dataStream.readShort();
            }
         }

         dataStream.skip(4L);
         this.seqLength = new short[this.stateCount];
         this.seqSpeed = new short[this.stateCount];
         this.seqLoops = new boolean[this.stateCount];
         this.seqFrames = new byte[this.stateCount][50];
         this.seqPos = new byte[this.stateCount];

         for(i = 0; i < this.stateCount; ++i) {
            short seqLen = (short)(dataStream.readByte() & 255);
            this.seqLength[i] = seqLen;
            this.seqSpeed[i] = (short)(dataStream.readByte() & 255);
            this.seqLoops[i] = dataStream.readBoolean();

            for(int j = 0; j < seqLen; ++j) {
               this.seqFrames[i][j] = dataStream.readByte();
            }
         }

         // Starts on sequence 0 at position 0; with no sequences the index exception lands in the
         // catch.
         this.setSequence((byte)0);
      } catch (Exception e) {
      }

      // Every caller hands a fresh resource stream, closed here once read, also after a failed
      // read.
      try {
         stream.close();
      } catch (Exception e) {
      }

      // Set after setSequence cleared it, so every load ends with dirty true.
      this.dirty = true;
   }

   public final void advance() {
      ++this.tick;
      // ++ on a short at 32767 gives -32768, and the mask turns that into 0, so tick cycles
      // through 0..32767. Because 32765 is a multiple of 5, the steps at 32765 and 0 are only 3
      // calls apart at the wrap.
      this.tick = (short)(this.tick & 32767);
      // step the current sequence once every 5 ticks
      if(this.tick % 5 == 0) {
         short next;
         byte pos ;
         // With a length-4 sequence at position 3, next is 4, past the last index 3. A looping
         // sequence passes 4 and bound 3 to GameScreen.wrapShort, while a one-shot sequence passes
         // them to GameScreen.clampShort and raises dirty again on each such step.
         if((next = (short)((pos = this.seqPos[this.currentSeq]) + 1)) >= this.seqLength[this.currentSeq]) {
            if(this.seqLoops[this.currentSeq]) {
               next = GameScreen.wrapShort((short)0, next, (short)(this.seqLength[this.currentSeq] - 1));
            } else {
               next = GameScreen.clampShort((short)0, next, (short)(this.seqLength[this.currentSeq] - 1));
               this.dirty = true;
            }
         }

         this.seqPos[this.currentSeq] = (byte)next;
      }

   }

   /**
    * Always restarts the chosen sequence at position 0; the byte is not checked against
    * stateCount.
    */
   public final void setSequence(byte sequence) {
      this.currentSeq = sequence;
      this.seqPos[this.currentSeq] = 0;
      this.dirty = false;
   }

   public final void draw(Graphics graphics) {
      byte frame = this.seqFrames[this.currentSeq][this.seqPos[this.currentSeq]];
      short partCount = this.layerSize[frame];

      for(int i = 0; i < partCount; ++i) {
         short offX = this.layerOffsetX[frame][i];
         short offY = this.layerOffsetY[frame][i];
         short partId = this.layerPartIds[frame][i];
         short srcX = this.partX[partId];
         short srcY = this.partY[partId];
         short srcW = this.partW[partId];
         short srcH = this.partH[partId];
         // Clips to the part's destination rectangle and draws the whole sheet shifted by the
         // part's source corner, so only that rectangle shows. Example: source (32,16), 16x16,
         // offset (4,0), sprite at (100,50) gives clip (104,50,16,16) and a sheet drawn at
         // (72,34), so sheet pixel (32,16) lands on (104,50).
         graphics.setClip(this.x + offX, this.y + offY, srcW, srcH);
         graphics.drawImage(this.sheet, this.x + offX - srcX, this.y + offY - srcY, Graphics.TOP | Graphics.LEFT);
      }

      // Restores a 176 by 208 clip from the origin, the same area Bullet and Pickup treat as the
      // screen.
      graphics.setClip(0, 0, 176, 208);
   }

   /**
    * boxB is scratch: each hitbox of the current frame is written into it in turn, and on a hit it
    * holds the box that matched. A frame with no hitboxes never hits here, although getHitbox
    * reports a 1x1 box for it.
    */
   public final boolean hitTest(int[] boxA, int[] boxB) {
      byte frame = this.seqFrames[this.currentSeq][this.seqPos[this.currentSeq]];

      for(byte i = 0; i < this.hitboxCount[frame]; ++i) {
         this.getHitbox(boxB, i);
         if(GameScreen.intersects(boxA, boxB)) {
            return true;
         }
      }

      return false;
   }

   // frames without hitboxes yield a 1x1 box at the sprite position
   public final void getHitbox(int[] box, byte hitboxIndex) {
      byte frame = this.seqFrames[this.currentSeq][this.seqPos[this.currentSeq]];
      // Box layout is {x, y, width, height}; hitbox offsets are relative to the sprite position,
      // and the sums are truncated to short.
      box[0] = this.hitboxCount[frame] > 0?(short)(this.x + this.hitX[frame][hitboxIndex]):this.x;
      box[1] = this.hitboxCount[frame] > 0?(short)(this.y + this.hitY[frame][hitboxIndex]):this.y;
      box[2] = this.hitboxCount[frame] > 0?this.hitW[frame][hitboxIndex]:1;
      box[3] = this.hitboxCount[frame] > 0?this.hitH[frame][hitboxIndex]:1;
   }

   public final short getHitboxCount() {
      byte frame = this.seqFrames[this.currentSeq][this.seqPos[this.currentSeq]];
      return this.hitboxCount[frame];
   }

   public final void drawFrame(Graphics graphics, short frame) {
      // The argument is a position within the current sequence, not a frame index. It stays
      // stored, so later advance calls continue from it.
      this.seqPos[this.currentSeq] = (byte)frame;
      this.draw(graphics);
   }
}
