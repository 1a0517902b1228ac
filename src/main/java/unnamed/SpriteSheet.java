/*
 * Reads a sprite sheet description from a stream: two UTF image paths, then a 26-byte header. When
 * header byte 25 is 0 it loads the two named images. Otherwise it loads eight frames, named by
 * dropping the character before the first dot of imagePath and adding 0 to 7 and .png, so
 * "ship1.png" gives ship0.png to ship7.png.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    public static final int[] thresholds = {8, 400, 2000};
    public byte[] header;
    public Image[] frames = null;
    public String imagePath;
    public String altImagePath;
 
    public final void load(InputStream is) throws IOException {
 
        // 建立 DataInputStream
        DataInputStream dis = new DataInputStream(is);
 
        // 读取图片位置
        this.imagePath = dis.readUTF();
        this.altImagePath = dis.readUTF();
 
        this.header = new byte[26];
        dis.readFully( this.header );
 
        if ( this.header[25] == 0) {
            this.frames = new Image[2];
            this.frames[0] = GameScreen.instance.loadImage( this.imagePath );
            this.frames[1] = GameScreen.instance.loadImage( this.altImagePath );
        } else {
            // 载入 8 张分帧图片
            this.frames = new Image[8];
            int dot = this.imagePath.indexOf( "." );

            for (int i = 0; i < 8; i++)
                this.frames[i] = GameScreen.instance.loadImage( new StringBuffer( String.valueOf( this.imagePath.substring( 0, dot - 1 ) ) ).append( i ).append( ".png" ).toString());

        }
    }
}
