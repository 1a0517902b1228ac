package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * One image entry: a UTF name naming the image, followed by 35 raw bytes.
 */
public final class ImageEntry {
   public byte[] data = new byte[35];
   public String name;
   public Image image = null;

   public final void load(InputStream stream) throws IOException {
      DataInputStream dataStream = new DataInputStream(stream);
      this.name = dataStream.readUTF();
      this.image = GameScreen.instance.loadImage(this.name);
      dataStream.readFully(this.data);
   }
}
