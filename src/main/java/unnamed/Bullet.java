/*
 * Moves one projectile per update call. Sprites whose info[9] is 1 steer through think, and the
 * rest move in a straight line by velocity. A bullet leaves use once its position is off the 176
 * by 208 screen, and release then drops a steering, active bullet from the player's shot list. The
 * active flag chooses the side: active bullets chase the enemy from GameScreen.findTargetEnemy,
 * inactive ones chase the player, and getBounds anchors their boxes differently. Sprites with
 * animation data draw and hit-test through AnimSprite, using angle as the frame position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Bullet {
   public short damage = 0;
   public Vec2 position = new Vec2();
   public Vec2 velocity = new Vec2();
   public Enemy target = null;
   public boolean inUse = false;
   public Tile sprite = null;
   public boolean active = true;
   public boolean idle = false;
   public FixedNum turn = new FixedNum();
   public short targetX = 0;
   public short targetY = 0;
   public byte angle = 0;
   /**
    * Counts down on each non-idle think call. While it is positive the bullet homes; once it
    * reaches zero or less, every later call retargets instead, since nothing here raises it again.
    */
   public short fireCooldown = 0;
   public short slot = 0;

   public final void update() {
      if(this.inUse && !this.isOffScreen()) {
         if(this.sprite.info[9] == 1) {
            this.think();
         } else {
            this.position.add(this.velocity);
         }
      } else {
         this.release();
      }

   }

   public final void release() {
      this.inUse = false;
      if(this.sprite.info[9] == 1 && this.active) {
         GameScreen.player.removeShot(this);
      }

   }

   public final void getBounds(int[] box) {
      if(this.sprite.extraData == null) {
         box[2] = this.sprite.info[3];
         box[3] = this.sprite.info[4];
         if(!this.active) {
            // Inactive bullets put the box's top edge at the position, active ones put its bottom
            // edge there. Both centre it horizontally, so width 8 at x 50 gives a left edge of 46.
            box[0] = this.position.x.intPart() - (box[2] >> 1);
            box[1] = this.position.y.intPart();
         } else {
            box[0] = this.position.x.intPart() - (box[2] >> 1);
            box[1] = this.position.y.intPart() - box[3];
         }

      } else {
         // Uses hitbox 0 of the AnimSprite's current frame, at the position draw last gave it.
         this.sprite.extraData.getHitbox(box, (byte)0);
      }
   }

   public final void draw(Graphics graphics, int anchor) {
      if(this.sprite.extraData != null) {
         this.sprite.extraData.x = (short)this.position.x.intPart();
         this.sprite.extraData.y = (short)this.position.y.intPart();
         // angle, 0..15 after think, becomes the position in the AnimSprite's current sequence, so
         // each of the 16 directions reads one entry of that sequence.
         this.sprite.extraData.drawFrame(graphics, this.angle);
      } else {
         graphics.drawImage(this.sprite.image, this.position.x.intPart(), this.position.y.intPart(), anchor);
      }
   }

   private boolean isOffScreen() {
      short px = (short)this.position.x.intPart();
      short py = (short)this.position.y.intPart();
      // Edges count as on screen, so x 176 and y 208 are still inside.
      return px < 0 || px > 176 || py < 0 || py > 208;
   }

   private void think() {
      int next;
      // When idle, the short-circuit skips the countdown, so fireCooldown only drops while
      // tracking.
      if(this.idle || this.fireCooldown-- <= 0) {
         this.target = GameScreen.instance.findTargetEnemy();
         if(this.target != null && this.target.alive) {
            this.idle = false;
         }

         // The turn moves toward 5 in steps of 384, so it settles oscillating around that
         // value.
         if(this.turn.intPart() < 5) {
            this.turn.addInt(384);
         } else {
            this.turn.addInt(-384);
         }
      } else {
         // While the cooldown runs, the turn grows by 384 raw units per call; once its whole part
         // passes 20 it is pinned at 20.
         this.turn.addInt(384);
         if(this.turn.intPart() > 20) {
            this.turn.setWhole((short)20);
         }

         if(this.active) {
            if(this.target != null && this.target.alive) {
               // Aims at the enemy's base position plus its offset, using whole parts. A dead or
               // missing target sets idle, and the targetX/targetY left from the last call are
               // used this time.
               this.targetX = (short)this.target.transform.base.x.intPart();
               this.targetY = (short)this.target.transform.base.y.intPart();
               this.targetX = (short)(this.targetX + this.target.transform.offset.x.intPart());
               this.targetY += this.target.transform.offset.y.intPart();
            } else {
               this.idle = true;
            }
         } else {
            this.targetX = (short)GameScreen.player.posX.intPart();
            this.targetY = (short)GameScreen.player.posY.intPart();
         }

         Vec2 toTarget;
         (toTarget = new Vec2()).set(this.targetX, this.targetY);
         toTarget.subtract(this.position);
         toTarget.normalize();
         // The unit direction to the target, scaled by 537, is added as a pull. Velocity is
         // renormalized below, so only the change in direction survives.
         toTarget.multiply(537);
         this.velocity.add(toTarget);
      }

      this.velocity.normalize();
      // The turn's whole part rotates the unit velocity on each call before position moves by it.
      this.velocity.rotate((short)this.turn.intPart());
      this.position.add(this.velocity);
      // turn the sprite one step toward the movement direction, wrapping over 16 directions
      byte direction = (byte)GameScreen.directionIndex(this.velocity);
      byte diff = (byte)Math.abs(this.angle - direction);
      if(diff <= 8) {
         if(this.angle <= direction) {
            if(this.angle < direction) {
               next = this.angle + 1;
               this.angle = (byte)next;
            }
         } else {
            next = this.angle - 1;
            this.angle = (byte)next;
         }
      } else if(this.angle > direction) {
         next = this.angle + 1;
         this.angle = (byte)next;
      } else if(this.angle < direction) {
         next = this.angle - 1;
         this.angle = (byte)next;
      }

      if(this.angle < 0) {
         this.angle += 16;
      }

      if(this.angle > 15) {
         this.angle -= 16;
      }

   }
}
