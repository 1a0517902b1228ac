/*
 * Interprets a byte script that moves cursor, one step per call. Each instruction begins with an
 * opcode and a duration byte, and STEP_SIZES gives the byte count to skip to the next instruction.
 * setScript installs a script and restarts at startPc, so startPc should hold the start offset
 * first. step runs an instruction's setup on its first tick, then its per-tick work on every call
 * until duration times 30 calls have passed. target, anchor, speed and the loop fields carry state
 * between ticks of one instruction.
 */
package unnamed;

public final class ScriptRunner {
   /**
    * Instruction lengths by opcode: 4 bytes for 0, 1, 2, 5 and 6, and 1 byte for 3 and 4, which
    * end the step during setup.
    */
   public static final byte[] STEP_SIZES = new byte[]{4, 4, 4, 1, 1, 4, 4};
   public static final byte[] ARG_TABLE_B;
   public static final byte[] ARG_TABLE_C;
   public Vec2 cursor = new Vec2((short)0, (short)0);
   public Vec2 target = new Vec2((short)0, (short)0);
   public Vec2 anchor = new Vec2((short)0, (short)0);
   public byte[] script = null;
   private short tick = 0;
   public short pc = 0;
   public short startPc = 0;
   public boolean paused = false;
   private short loopAccum = 0;
   private short loopStep = 0;
   private short loopEnd = 0;
   public short maxSpeed;
   public short speed = 0;
   public short speedStep = 0;
   public short argX = 0;
   public short argY = 0;

   static {
      ARG_TABLE_B = new byte[]{0, 10, 0, 1, 3};
      ARG_TABLE_C = new byte[]{0, 0, 0, 0, 3};
   }

   public final void setScript(byte[] script) {
      this.script = script;
      this.reset();
   }

   public final void reset() {
      this.tick = 0;
      this.pc = this.startPc;
      this.paused = false;
   }

   public final void step() {
      byte opcode = this.script[this.pc];
      if(!this.paused) {
         // each instruction lasts its duration byte times 30 ticks
         if(this.tick >= this.script[this.pc + 1] * 30) {
            this.pc = (short)(this.pc + STEP_SIZES[opcode]);
            this.tick = 0;
            opcode = this.script[this.pc];
         }

         if(this.tick == 0) {
            switch(opcode) {
            case 0:
               // Opcode 0 stores a signed per-tick displacement from its two argument bytes.
               this.target.set(this.script[this.pc + 2], this.script[this.pc + 3]);
               break;
            case 1:
            case 2:
            default:
               break;
            case 3:
               // Opcode 3 jumps back to startPc with tick cleared, so the script repeats from the
               // next call.
               this.reset();
               return;
            case 4:
               // Opcode 4 freezes the runner; step does nothing until reset or setScript clears
               // paused.
               this.paused = true;
               return;
            case 5:
               this.loopAccum = 0;
               this.loopStep = this.script[this.pc + 2];
               this.loopEnd = this.script[this.pc + 3];
               break;
            case 6:
               // Opcode 6 target coordinates are unsigned, 0..255. anchor becomes the unit
               // direction from cursor to that point and stays fixed for the whole instruction,
               // and speed restarts at 0.
               this.argX = (short)(this.script[this.pc + 2] & 255);
               this.argY = (short)(this.script[this.pc + 3] & 255);
               this.anchor.set(this.argX, this.argY);
               this.anchor.subtract(this.cursor);
               this.anchor.normalize();
               this.speed = 0;
            }
         }

         switch(opcode) {
         case 0:
            this.cursor.add(this.target);
            break;
         case 5:
            this.loopAccum = (short)(this.loopAccum + this.loopStep);
            // The accumulator stays between 0 and loopEnd, on whichever side loopEnd lies. With
            // step 2 and end 5 it reads 2, 4, 5, 5, and each value is added to target.x; this
            // opcode does not move cursor.
            this.loopAccum = (this.loopEnd > 0)?GameScreen.clampShort((short)0, this.loopAccum, this.loopEnd):GameScreen.clampShort(this.loopEnd, this.loopAccum, (short)0);
            this.target.x.addWhole(this.loopAccum);
            break;
         case 6:
            short distance;
            // Movement stops within 2 units of the point. Speed rises by speedStep while more than
            // 10 units away and falls inside that range.
            if((distance = this.cursor.distance(this.argX, this.argY)) > 2) {
               if(distance > 10) {
                  this.speed = (short)(this.speed + this.speedStep);
                  if(this.speed > this.maxSpeed) {
                     this.speed = this.maxSpeed;
                  }
               } else {
                  this.speed = (short)(this.speed - this.speedStep);
                  // Speed never falls below 1 while closing in, and never exceeds maxSpeed when
                  // far.
                  if(this.speed < 1) {
                     this.speed = 1;
                  }
               }

               this.target.copyFrom(this.anchor);
               this.target.scale(this.speed);
               this.cursor.add(this.target);
               // Pinning tick at 1 (2 after the increment) keeps any duration of 1 or more from
               // running out during the approach. The countdown starts only once cursor is within
               // 2 units.
               this.tick = 1;
            }
         }

         ++this.tick;
         // Same wrap as in AnimSprite.advance: tick returns to 0 after 32767.
         this.tick = (short)(this.tick & 32767);
      }

   }
}
