/*
 * Holds one template's resource paths, a 112-byte parameter block and 48 fixed-point values read
 * from a stream, and loads its image and bomb sprite when load is called. Each readEntry
 * overwrites the same fields, so after loadAll only the last entry read remains.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class Template {
	
	public Image image;
	
	public byte[] bytes = new byte[112];
	
	public FixedNum[] cells = new FixedNum[48];
	
	public String imagePath;
	public String description;
	public String bombDataPath;
	public String bombImagePath;
	
	public String previewDataPath;
	public String previewImagePath;
	
	public AnimSprite layer = new AnimSprite();
	
	/**
	 * Uses imagePath directly but loads the bomb sheet via bombImagePath through the screen.
	 */
	public void load() throws IOException {
		image = Image.createImage(imagePath);
		layer.load(getClass().getResourceAsStream(bombDataPath));
		layer.sheet = GameScreen.instance.loadImage(bombImagePath);
	}
	
	/**
	 * The loop runs for i from 0 through count, reading count + 1 entries. For example, count 2
	 * reads three entries and keeps the third.
	 */
	public void loadAll(InputStream is, short count) throws IOException {
		int i = 0;
		while(i <= count) {
			readEntry(is);
			i++;
		}
	}
	
	private void readEntry(InputStream is) throws IOException {
		is.skip(4);
		DataInputStream dis = new DataInputStream(is);
		imagePath = dis.readUTF();
		description = dis.readUTF();
		bombDataPath = dis.readUTF();
		bombImagePath = dis.readUTF();
		previewDataPath = dis.readUTF();
		previewImagePath = dis.readUTF();
		// These four strings are read only to move past them to the byte block.
		dis.readUTF();
		dis.readUTF();
		dis.readUTF();
		dis.readUTF();
		dis.readFully(bytes);
		int i = 0;
		while(i < 48) {
			cells[i] = new FixedNum();
			// The raw int goes straight into value, with no conversion.
			cells[i].value = dis.readInt();
			i++;
		}
	}
	
	public byte getByte(byte offset) {
		// Indexed bytes start at 37. offset is signed, so a negative offset reads an earlier byte.
		return bytes[37 + offset];
	}
	
	public int getCount() {
		// bytes[0] doubles as the count stored by setCount, truncated to a byte.
		return bytes[0];
	}
	
	public void setCount(int count) {
		bytes[0] = (byte)count;
	}
	
}
