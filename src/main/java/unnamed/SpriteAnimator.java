/*
 * Plays a frame animation described by an ImageEntry's data bytes: byte 1 is the frame interval in
 * frameTicks, byte 2 the loop type, byte 3 the frame count, and frame rectangles start at byte 11.
 * setSheet must come before update or draw, because reset reads the sheet. update moves to the
 * next frame only on frameTicks that are multiples of the interval, and draw shows the current
 * frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 执行单次、多次或无限循环动画效果
 */
public final class SpriteAnimator
{
    public ImageEntry sheet;
    public short x = 0;
    public short y = 0;
    /**
     * Starting true keeps update idle until setSheet resets it.
     */
    public boolean finished = true;
    private byte frameCount = 0;
    private byte frameIndex = 0;

    public final void setSheet( ImageEntry source )
    {
        this.sheet = source;
        this.reset();
    }

    private void reset()
    {
        this.finished = false;
        this.frameIndex = 0;
        this.frameCount = this.sheet.data[2];
    }

    /**
     * Draws the frame centred on x,y. Each frame uses 4 bytes from offset 11: page x, page y,
     * width, height, read as 0..255. The clip is reset to a 176x208 screen.
     */
    public final void draw(Graphics gc) {
        short structIndex = (short) (11 + (this.frameIndex * 4));
        short pageX = (short) (this.sheet.data[structIndex] & 255);
        short pageY = (short) (this.sheet.data[structIndex + 1] & 255);
        short width = (short) (this.sheet.data[structIndex + 2] & 255);
        short height = (short) (this.sheet.data[structIndex + 3] & 255);
        gc.setClip( this.x - (width >> 1), this.y - (height >> 1), width, height );
        gc.drawImage( this.sheet.image, (this.x - pageX) - (width >> 1), (this.y - pageY) - (height >> 1), Graphics.TOP | Graphics.LEFT);
        gc.setClip( 0, 0, 176, 208 );
    }
    
    public final void update() {
        short step = GameScreen.instance.frameTick;
        byte frameRate = this.sheet.data[1];
        byte maxFrameIndex = (byte) (this.sheet.data[3] - 1);
        byte loopType = this.sheet.data[2];
        // A frame interval of 0 in byte 1 would throw on the modulo.
        if ( !this.finished && step % frameRate == 0 ) {
            ++this.frameIndex;
            // Loop type 1 plays once and finishes past the last frame, and 0 loops forever. Any
            // other value is the number of passes, since reset copied it into frameCount; 3
            // finishes after the third wrap.
            if ( loopType == 1 ) {
                if ( this.frameIndex > maxFrameIndex ) {
                    this.finished = true;
                }

                return;
            } else if ( this.frameIndex > maxFrameIndex ) {
                --this.frameCount;
                this.frameIndex = 0;
                if ( loopType == 0 ) {
                    // 无限循环
                    return;
                } else if ( this.frameCount > 0 ) {
                    return;
                } else {
                    this.finished = true;
                    return;
                }
            }
        }
    }
}
