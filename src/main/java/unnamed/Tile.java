/*
 * Reads a tile from a stream: a UTF image path loaded through GameScreen, a second UTF path, then
 * 12 info bytes. When the second path is longer than one character, an AnimSprite is loaded from
 * that resource and set to draw from the tile's image; otherwise extraData stays null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class Tile {
    public String name;
    public Image image;
    public String extraPath;
    public AnimSprite extraData = null;
    public byte[] info = new byte[12];

    public final void load(InputStream is) throws IOException {
 
        // 建立 DataInputStream
        DataInputStream dis = new DataInputStream(is);
 
        // 读取图片位置
        this.name = dis.readUTF();
 
        // 从设定好的位置载入图档
        this.image = GameScreen.instance.loadImage( this.name );
 
        // 需要则加载 AnimeSprite
        this.extraPath = dis.readUTF();
        if ( this.extraPath.length() > 1 ) {
            this.extraData = new AnimSprite();
            this.extraData.load( this.getClass().getResourceAsStream( this.extraPath ) );
            this.extraData.sheet = this.image;
        }
 
        // 读取信息缓冲区
        dis.readFully( this.info );
    }
}
