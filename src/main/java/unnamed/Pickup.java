/*
 * Runs a dropped pickup. init launches it along (0,1) tilted by a random rotation, at speed 3,
 * with life and timer at 360. update first spends timer, then bounces it inside the play area
 * while life lasts, then lets it fly on until it is fully off the 176 by 208 screen, which sets
 * finished. reset is the separate way to aim velocity at the screen centre. draw alternates the
 * two frames by GameScreen.frameTick, while bounds and hit boxes use frame 0's size.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Pickup {
   public byte type;
   public Vec2 position = new Vec2();
   public Vec2 velocity = new Vec2();
   public Image[] frames = new Image[2];
   public short[] bounds = new short[4];
   public short life = 0;
   public boolean finished = true;
   public short timer = 0;

   public final void reset() {
      // Points toward the screen centre (88,104) at speed 3, used to send the pickup off once
      // its life ends.
      this.velocity.set((short)88, (short)104);
      this.velocity.subtract(this.position);
      this.velocity.normalize();
      this.velocity.scale((short)3);
   }

   public final void init(short x, short y, byte type, Image img1, Image img2) {
      this.position.set(x, y);
      this.velocity.set((short)0, (short)1);
      // Java's % keeps the dividend's sign, so d lies in -44..44 and the tilt goes either way.
      int d = GameScreen.random.nextInt() % 45;
      this.velocity.rotate((short)d);
      this.velocity.scale((short)3);
      this.finished = false;
      this.life = 360;
      this.timer = 360;
      this.type = type;
      this.frames[0] = img1;
      this.frames[1] = img2;
      this.bounds[0] = 0;
      this.bounds[1] = 0;
      // Right and bottom limits subtract the image size so the whole image stays inside; a 16x16
      // image gets x up to 160 and y up to 157.
      this.bounds[2] = (short)(176 - img1.getWidth());
      this.bounds[3] = (short)(173 - img1.getHeight());
   }

   public final void draw(Graphics graphics) {
      // Frame 0 shows while frameTick % 4 is 0 or 1, and frame 1 while it is 2 or 3.
      int frameIndex = GameScreen.instance.frameTick % 4 < 2?0:1;
      graphics.drawImage(this.frames[frameIndex], this.position.x.intPart(), this.position.y.intPart(), Graphics.TOP | Graphics.LEFT);
   }

   public final void update() {
      if(this.life > 0) {
         // While timer runs, the pickup falls; timer only counts down at the bottom bound, and
         // reaching the bound first is needed for bouncing to start.
         if(this.timer > 0) {
            // Above the bottom bound, timer is zeroed at once, so bouncing begins on the next
            // update. Timer counts down by one per update only while the pickup sits at or below
            // that bound.
            if(this.position.y.intPart() >= this.bounds[3]) {
               this.timer--;
            } else {
               this.timer = 0;
            }
         } else {
            // bounce off the edges of the play area
            if(this.position.x.intPart() <= this.bounds[0]) {
               // Each edge pins the position back onto the bound and reverses that velocity
               // component, so the next add moves it back inside.
               this.position.x.setWhole(this.bounds[0]);
               this.velocity.x.negate();
            }

            if(this.position.x.intPart() >= this.bounds[2]) {
               this.position.x.setWhole(this.bounds[2]);
               this.velocity.x.negate();
            }

            if(this.position.y.intPart() <= this.bounds[1]) {
               this.position.y.setWhole(this.bounds[1]);
               this.velocity.y.negate();
            }

            if(this.position.y.intPart() >= this.bounds[3]) {
               this.position.y.setWhole(this.bounds[3]);
               this.velocity.y.negate();
            }

            // Life counts bounce ticks; at zero the pickup drifts out.
            --this.life;
         }

         this.position.add(this.velocity);
      } else {
         this.position.add(this.velocity);
         // Finished only once the image is outside the screen by more than its own size, for
         // example x below -16 for a 16-wide image.
         if(this.position.x.intPart() < -this.frames[0].getWidth() || this.position.x.intPart() > 176 + this.frames[0].getWidth() || this.position.y.intPart() < -this.frames[0].getHeight() || this.position.y.intPart() > 208 + this.frames[0].getHeight()) {
            this.finished = true;
         }
      }

   }

   /**
    * Box {x, y, width, height} from the top-left position and frame 0's size.
    */
   public final void getBounds(int[] box) {
      box[0] = this.position.x.intPart();
      box[1] = this.position.y.intPart();
      box[2] = this.frames[0].getWidth();
      box[3] = this.frames[0].getHeight();
   }

   public final void setCenter(short centerX, short centerY) {
      // Uses integer halves: a 15-wide image centred at 88 gets x 81.
      this.position.x.setWhole((short)(centerX - this.frames[0].getWidth() / 2));
      this.position.y.setWhole((short)(centerY - this.frames[0].getHeight() / 2));
   }
}
