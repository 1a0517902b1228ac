/*
 * Drives one enemy through the stages of a SceneData. Each stage is a byte record at
 * stage.records[stageIndex] that points into rows of stage.entries. enter loads a stage's frames,
 * health and movement script, and update then runs a state machine: state 0 plays the entry
 * animation while moving, state 1 moves and steps the attack pattern through advance, and state 2
 * plays death effects before entering the next stage or starting the game's countdown. Bullets are
 * fired through fireVolley and the shoot methods, which use the static GameScreen instance, player
 * and random source.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Actor {
    /**
     * 0 while the entry animation plays, 1 while fighting, 2 while dying; update and draw switch
     * on it, and damage only has an effect in state 1.
     */
    public byte state = 0;
    public byte stageIndex = 0;
    public ScriptRunner mover = new ScriptRunner();
    /**
     * Index into the pattern bytes that start at record byte 44: even phases attack and odd phases
     * wait.
     */
    public byte phase = 0;
    /**
     * Entry id of the current attack, read from the pattern; with the value 123 the phase plays
     * the sub-layer instead of firing.
     */
    public byte animId = 0;
    public short frameTimer = 0;
    public short delayCounter = 0;
    public short delay = 0;
    public short volley = 0;
    public short attackType = 0;
    public short shotCount = 0;
    public short spread = 0;
    public short shotSpeed = 0;
    public short imageIndex = 0;
    public boolean aimed = true;
    /**
     * Muzzle offset added to the cursor for every bullet, read per animId in loadFrame.
     */
    public short offsetX = 0;
    public short offsetY = 0;
    /**
     * Scratch vector that the shoot methods reset from aim before every rotation.
     */
    public Vec2 shotDirection = new Vec2();
    public Vec2 aim = new Vec2();
    public Tile sprite = null;
    public short shotDamage = 0;
    public int[] frameIds = null;
    public boolean[] flipFlags = null;
    public short health = 0;
    public short maxHealth = 0;
    public SceneData stage = null;
    public FixedNum angleStep = new FixedNum();
    public FixedNum shotAngle = new FixedNum();
    /**
     * Death countdown, set to 60 when state 2 begins.
     */
    public short waitFrames = 0;
    public boolean finished = false;
    /**
     * Receives a copy of the mover cursor at the end of each update.
     */
    public Enemy owner = null;

    /**
     * Example: health 5, maxHealth 10, amount 7 gives -2, which clampShort with bounds 0 and
     * maxHealth turns into 0. That marks the sub-layer dirty, so isActive turns false and draw
     * hides it; the next state-1 update sees health no longer above 0 and starts dying.
     */
    public final void damage(short amount) {
        switch ( state ) {
            case 1:
                health = (short) ( health - amount);
                health = (short) GameScreen.clampShort( (short) 0, health, maxHealth);
                if ( health <= 0) {
                    stage.subLayer.dirty = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads the record for stageIndex: byte 25 is the main animation, bytes 0..frameCount-1 are
     * picture ids, byte 60 is the frame count, byte 24 indexes HEALTH for health, and the movement
     * script starts at byte 28.
     */
    public final void enter(SceneData stage, byte stageIndex) {
        byte frameCount;

        this.stage = stage;
        this.stageIndex = stageIndex;
        byte mainAnim = stage.records[this.stageIndex][25];
        stage.mainLayer.setSequence( mainAnim);
        this.phase = 0;
        // Thread.yield between loading steps gives other threads a turn while the record is read.
        Thread.yield();
        loadFrame( this.phase);
        Thread.yield();
        
        // Resetting state to 0 makes every stage begin with its entry animation.
        this.state = 0;
        // 动画图片
        frameCount = stage.records[this.stageIndex][60];
        this.frameIds = new int[frameCount];
        this.flipFlags = new boolean[frameCount];
        for( byte i = 0; i < frameCount; i++ ){
            byte picId = stage.records[this.stageIndex][i];
            // Each picture id selects a row of stage.entries: column 3 gives the frame id, and
            // column 2 equal to 1 sets the flip flag.
            this.frameIds[i] = stage.entries[picId][3];
            
            this.flipFlags[i] = stage.entries[picId][2] == 1;
            
            Thread.yield();
        }   // for
 
        this.health = stage.records[this.stageIndex][24];
        // The raw byte is an index into SceneData.HEALTH, not the health itself.
        this.health = SceneData.HEALTH[this.health];
        this.maxHealth =  this.health;
 
        // set movement
        this.mover.setScript( stage.records[this.stageIndex] );
        this.mover.startPc = 28;
        this.mover.reset();
        Thread.yield();
 
        // 设置移动范围
        this.mover.speed = 0;
        // The script runner's top speed and its step are taken from the scene.
        this.mover.maxSpeed = stage.maxSpeed;
        this.mover.speedStep = stage.speedStep;
 
        this.phase = 0;
    }

    /**
     * True only while the current phase plays the sub-layer (animId 123) and that layer is not yet
     * dirty.
     */
    public final boolean isActive() {
        if (this.animId != 123 || stage.subLayer.dirty) {
            return false;
        }
        return true;
    }

    /**
     * Draws nothing until enter has set a stage with a main layer; the sub-layer is shown only in
     * state 1 and only while not dirty.
     */
    public final void draw(Graphics gc) {
        switch ( state ) {
            case 0:
            case 2:
                if (stage == null || stage.mainLayer == null) {
                    return;
                }

                stage.mainLayer.draw(gc);
                break;
 
            case 1:
                if (stage == null || stage.mainLayer == null) {
                    return;
                }
 
                stage.mainLayer.draw(gc);
                if(!stage.subLayer.dirty)
                    stage.subLayer.draw(gc);
 
                break;
        }
    }

    public final void update() {
        switch ( this.state ) {
            case 0:
                // 如果前景动画尚未结束
                if ( stage.mainLayer.dirty == false ) {
                    stage.mainLayer.advance();
                    this.mover.step();
                    // The layer follows the integer part of the script cursor on every frame.
                    stage.mainLayer.x = (short) this.mover.cursor.x.intPart();
                    stage.mainLayer.y = (short) this.mover.cursor.y.intPart();
                } else {
                    this.state = 1;
                    stage.apply( this.stageIndex, (byte) 1);
                }
 
                break;
 
            case 1:
                // 前景动画
                stage.mainLayer.advance();
                // Health at or below 0 switches to state 2 with a 60-update death countdown.
                if ( this.health > 0 ) {
                    this.mover.step();
                    stage.mainLayer.x = (short) this.mover.cursor.x.intPart();
                    stage.mainLayer.y = (short) this.mover.cursor.y.intPart();
                    this.advance();
                } else {
                    // 死亡则开启死亡动画
                    this.state = 2;
                    this.waitFrames = 60;
                }
 
                break;
            case 2:
                // 死亡动画
                if ( this.waitFrames-- > 0) {
                    if ( stage.mainLayer.dirty == false)
                        stage.mainLayer.advance();
                    if ( (GameScreen.instance.frameTick % 8) == 0)
                        this.spawnBurst( stage.deathEffect, (byte) 2);

                } else {
                    // While the stage index is in range, a ring of effects marks the change and
                    // the actor re-enters as the next stage in state 0; the return skips the owner
                    // update below for this frame.
                    if ( stage.isInRange( this.stageIndex) ) {

                            spawnRing();
                        this.stageIndex++;
                        stage.apply( this.stageIndex, (byte) 0);
                        this.state = 0;
                        this.enter( stage, this.stageIndex);
                        return;
                    } else {
                        // 如果已经没有 actor 的情况下

                            repeatSpawn();


                        // After the final stage the ring is spawned, the game countdown starts and
                        // finished is set.
                        GameScreen.instance.startCountdown();
                        this.finished = true;
                    }
                }
 
                break;

        }
 
        // The owner's transform target follows the cursor on every path except the stage change,
        // which returns early.
        this.owner.transform.target.copyFrom( this.mover.cursor);
    }

    /**
     * 在角色周围呈环形产生特效
     */
    private void spawnRing() {
        FixedNum step;
        Vec2 area;
        FixedNum angle;
        
        // 产生左半部分
        step = new FixedNum( (short) 180);
        // The step is 180 / 5 = 36. The first loop places 5 effects at angles 0, 36, 72, 108 and
        // 144, and the second at -36 down to -180, so 10 effects sit 36 apart on a circle of
        // radius 40 around the cursor.
        step.divideShort( (short) 5);

        angle = new FixedNum( (short) 0);
        area = new Vec2( (short) 0, (short) 40);
        for (int i = 0; i < 5; i++ ) {
                // area is reset to (0, 40) before each rotation so the rotations do not add up.
                area.set( (short) 0, (short) 40);
                area.rotate( (short) angle.intPart() );
                GameScreen.instance.spawnEffect( stage.ringEffect, (short) ( mover.cursor.x.intPart() + area.x.intPart() ), (short) ( mover.cursor.y.intPart() + area.y.intPart() ) );
            angle.addValue( step );
        }
        
        // 产生右半部分
        area.set( (short) 0, (short) 40);
        angle.set( step );
        angle.negate();
        for (int i = 0; i < 5; i++ ) {
                area.set( (short) 0, (short) 40);
                area.rotate( (short) angle.intPart() );
                GameScreen.instance.spawnEffect( stage.ringEffect, (short) ( mover.cursor.x.intPart() + area.x.intPart() ), (short) ( mover.cursor.y.intPart() + area.y.intPart() ) );
            angle.subtractValue( step );
        }
        
    }

    /**
     * For each hitbox, places perHitbox effects at random points inside it. The value is masked
     * to 0..65535 before the modulo so the offset is never negative; a hitbox width or height of 0
     * would throw on the modulo.
     */
    public final void spawnBurst(byte effect, byte perHitbox) {
        byte i;
        short hitboxCount;
        int spawnX;
        int spawnY;
        
        hitboxCount = stage.mainLayer.getHitboxCount();
        spawnX = 0;
        spawnY = 0;
        // bounds is the shared GameScreen.rectA buffer; getHitbox refills it as x, y, width,
        // height for each hitbox in turn.
        int[] bounds = GameScreen.rectA;
        for (i = 0; i < hitboxCount; i++) {
            stage.mainLayer.getHitbox( bounds, i);
            for (byte j = 0; j < perHitbox; j++) {
                spawnX = (short) (bounds[0] + (GameScreen.random.nextInt() & 65535) % bounds[2]);
                spawnY = (short) (bounds[1] + (GameScreen.random.nextInt() & 65535) % bounds[3]);
                GameScreen.instance.spawnEffect( effect, (short) spawnX, (short) spawnY);
            }
        }
    }

    private void repeatSpawn() {
        spawnRing();
    }

    /**
     * The argument picks pattern byte 44 + argument, and enter and advance pass the current phase.
     */
    private void loadFrame(byte animId) {
        this.animId = stage.records[this.stageIndex][44 + animId];
        if ( this.animId != 123) {
            // Entry columns used: 4 is the tile used as bullet sprite, 9 damage, 19 spread, 20
            // speed, 26 attack type, 18 delay and 27 the aimed flag.
            imageIndex = stage.entries[this.animId][4];
            this.sprite = GameScreen.instance.levelData.tiles[this.imageIndex];
            this.shotDamage = stage.entries[this.animId][9];
            this.shotCount = stage.entries[this.animId][1];
            this.spread = stage.entries[this.animId][19];
            this.shotSpeed = stage.entries[this.animId][20];
            this.aim.set( (short) 0, this.shotSpeed);
            this.attackType = stage.entries[this.animId][26];
            this.delay = stage.entries[this.animId][18];
            // Starting the counter equal to delay makes the first fireVolley call fire at once.
            this.delayCounter = this.delay;
            this.volley = 0;
            // Columns 10..17 of the entry hold the bullet count for each of up to 8 volleys;
            // fireVolley stops at 8 or when it reads -1.
            this.shotCount = stage.entries[this.animId][10 + this.volley];
            this.aimed = stage.entries[this.animId][27] == 1;
            // Muzzle offsets are stored per entry id at record bytes 8 + 2 * animId and the byte
            // after it; animId 3 reads bytes 14 and 15.
            short offset = (short) (8 + (this.animId * 2));
            this.offsetX = (short) stage.records[this.stageIndex][offset];
            this.offsetY = (short) stage.records[this.stageIndex][offset + 1];
            return;
        }
        // For animId 123 no entry row is read; the sub-layer is set to sequence 0 and
        // advanceSubLayer plays it.
        stage.subLayer.setSequence( (byte) 0);
    }

    /**
     * Fires one volley when the counter equals delay and then counts down; it reloads to delay
     * once it goes below 0, so volleys are delay+1 calls apart. Returns true when the volleys run
     * out.
     */
    private boolean fireVolley() {
        boolean finished = false;
 
        // Example with delay 3: call 1 fires and leaves 2, calls 2 to 4 count down to -1 and
        // reload 3, and call 5 fires again.
        if ( this.delayCounter-- == this.delay) {
            if (this.volley >= 8 || this.shotCount == -1) {
                return true;
            }
            if (this.aimed) {
                // When aimed, aim becomes the unit direction from the muzzle to the player,
                // scaled by shotSpeed; otherwise it stays straight down at shotSpeed.
                this.aim.setXY( GameScreen.player.posX, GameScreen.player.posY);
                this.aim.shift( (short) (this.offsetX + this.mover.cursor.x.intPart()), (short) (this.offsetY + this.mover.cursor.y.intPart()));
                this.aim.normalize();
                this.aim.scale( this.shotSpeed);
            }

            // Types 0 and 3 both fire a fan; any other value fires nothing but still uses up the
            // volley.
            switch ( this.attackType ) {
                case 0:
                    shootLine( this.shotCount, this.spread);
                    break;
                case 1:
                    shootRandom( this.shotCount);
                    break;
                case 2:
                    shootCircle( this.shotCount);
                    break;
                case 3:
                    shootLine( this.shotCount, this.spread);
                    break;
            }
 
            this.volley = (short) (this.volley + 1);
            // The next count is read straight away, so a -1 ends the pattern on the next firing
            // call rather than now.
            this.shotCount = stage.entries[this.animId][10 + this.volley];
        } else if (this.delayCounter < 0) {
            this.delayCounter = this.delay;
        }
 
        return finished;
    }

    /**
     * Fires a fan symmetric about aim. Example: 4 bullets, interval 20 gives offset 10 and
     * angles ±10 and ±30; 3 bullets gives offset 20 and angles ±20 plus one at the centre.
     */
    private void shootLine(short bulletCount, short interval) {
        short offset; // 偏移量
        if (bulletCount > 0) {

            short pairs = (short) (bulletCount >> 1);
            offset = (short) (bulletCount % 2 == 0 ? interval >> 1 : interval); // If even, offset by a half interval

            for ( int index = 0; index < pairs; index++ ) {
                // shotDirection is reset from aim before each rotation, so both bullets of a pair
                // are measured from aim.
                shotDirection.setXY( aim.x, aim.y );

                // 以负角的方式循环旋转
                    shotDirection.rotate((short) (-index * interval - offset));

                GameScreen.instance.fireEnemyBullet(this.sprite, (short) (this.mover.cursor.x.intPart() + this.offsetX), (short) (this.mover.cursor.y.intPart() + this.offsetY), this.shotDamage, shotDirection.x, shotDirection.y);


                shotDirection.setXY(aim.x, aim.y);
                shotDirection.rotate((short) (index * interval + offset));
                GameScreen.instance.fireEnemyBullet(this.sprite, (short) (this.mover.cursor.x.intPart() + this.offsetX), (short) (this.mover.cursor.y.intPart() + this.offsetY), this.shotDamage, shotDirection.x, shotDirection.y);
            }

             // 如果是奇数，则发自中央子弹
            if ( bulletCount % 2 == 1 ) {
                GameScreen.instance.fireEnemyBullet(this.sprite, (short) (this.mover.cursor.x.intPart() + this.offsetX), (short) (this.mover.cursor.y.intPart() + this.offsetY), this.shotDamage, aim.x, aim.y);
            }
        }
    }

    private void shootRandom(short bulletCount) {
        if (bulletCount > 0) {
            for (int i = 0; i < bulletCount; i++) {
                shotDirection.setXY( aim.x, aim.y);
                // Masking gives 0..65535, so each bullet draws its own angle in -45..44 around
                // aim.
                short angle=(short)((GameScreen.random.nextInt() & 65535) % 90 - 45);
                shotDirection.rotate(angle );
            GameScreen.instance.fireEnemyBullet(this.sprite, (short) (this.mover.cursor.x.intPart() + this.offsetX), (short) (this.mover.cursor.y.intPart() + this.offsetY), this.shotDamage, shotDirection.x, shotDirection.y);
            }
        }
    }

    /**
     * 圆形扩散
     * 
     * @param bulletCount 子弹数量
     */
    private void shootCircle(short bulletCount) {
        // 设置角度
        angleStep.setWhole((short) 360);
        angleStep.divideShort(bulletCount);
        shotAngle.setWhole((short) 0);
        
        // 计算要产生的子弹数量
        if ( bulletCount > 0 ) {
            // an odd count fires its extra bullet in the first half
            short firstHalf = (short) (bulletCount - (bulletCount>>1));
            // Example with 5 bullets: the step is 72, the first loop fires at 0, 72 and 144, and
            // the second at -72 and -144, so all five are 72 apart.
            bulletCount = (short) (bulletCount>>1);

            for (int i = 0; i < firstHalf; ++i) {
                shotDirection.setXY( aim.x, aim.y);
                shotDirection.rotate( (short) shotAngle.intPart());
                GameScreen.instance.fireEnemyBullet(this.sprite, (short) (this.mover.cursor.x.intPart() + this.offsetX), (short) (this.mover.cursor.y.intPart() + this.offsetY), this.shotDamage, shotDirection.x, shotDirection.y);
                shotAngle.addValue( angleStep );
            }
            shotAngle.set( angleStep );
            shotAngle.negate();
            for (int i = 0; i < bulletCount; ++i) {
                shotDirection.setXY( aim.x, aim.y);
                shotDirection.rotate( (short) shotAngle.intPart());
                GameScreen.instance.fireEnemyBullet(this.sprite, (short) (this.mover.cursor.x.intPart() + this.offsetX), (short) (this.mover.cursor.y.intPart() + this.offsetY), this.shotDamage, shotDirection.x, shotDirection.y);
                shotAngle.subtractValue( angleStep );
            }
        }
    }

    /**
     * Pattern bytes from 44 alternate attack entries and waits. An even phase runs until
     * fireVolley or advanceSubLayer reports the end, and the next byte, read as 0..255, becomes
     * the wait. An odd phase counts the wait down over wait + 1 calls and then loads the next
     * attack, where a -1 wraps back to phase 0. Example: bytes 5, 30, -1 fire entry 5, wait 31
     * calls, then reload entry 5.
     */
    private void advance() {
        boolean loadNext = false;
 
        if ( ( this.phase & 1) == 0) {
            if (this.animId == 123) {
                loadNext = advanceSubLayer();
            } else {
                loadNext = fireVolley();
            }
            if (loadNext) {
                this.phase++;
                this.frameTimer = (short) (stage.records[this.stageIndex][44 + this.phase] & 255);
            }
        } else if ( this.frameTimer-- == 0) {
            this.phase++;
            this.animId = stage.records[this.stageIndex][44 + this.phase];
            if (this.animId == -1)
                this.phase = 0;

            this.loadFrame( this.phase);
        }
    }
    
    /**
     * 将副图层移到角色位置（加上偏移）并推进其动画
     * 
     * @return 副图层动画是否已结束
     */
    private boolean advanceSubLayer() {
        stage.subLayer.x = (short) mover.cursor.x.intPart();
        stage.subLayer.y = (short) mover.cursor.y.intPart();
        // stage.subOffsets holds an x,y pair per stage index.
        stage.subLayer.x += stage.subOffsets[this.stageIndex << 1];
        stage.subLayer.y += stage.subOffsets[(this.stageIndex << 1) + 1];
        stage.subLayer.advance();
        
        return stage.subLayer.dirty;
    }
}
