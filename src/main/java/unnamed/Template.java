package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class Template {
	
	public Image image;
	
	public byte[] bytes = new byte[112];
	
	public FixedNum[] cells = new FixedNum[48];
	
	public String imageName;
	public String bitmapName;
	public String dataName;
	public String alphaName;
	
	public String title;
	public String label;
	
	public AnimSprite layer = new AnimSprite();
	
	/**
	 * Uses imageName directly but loads the sprite sheet via alphaName through the screen.
	 */
	public void load() throws IOException {
		image = Image.createImage(imageName);
		InputStream is = getClass().getResourceAsStream(dataName);
		layer.load(is);
		Image image = GameScreen.instance.loadImage(alphaName);
		layer.sheet = image;
	}
	
	public void loadAll(InputStream is, short count) throws IOException {
		int i = 0;
		// Reads count + 1 entries; each overwrites the fields, so only the last one remains.
		while(i <= count) {
			readEntry(is);
			i++;
		}
	}
	
	private void readEntry(InputStream is) throws IOException {
		is.skip(4);
		DataInputStream dis = new DataInputStream(is);
		imageName = dis.readUTF();
		bitmapName = dis.readUTF();
		dataName = dis.readUTF();
		alphaName = dis.readUTF();
		title = dis.readUTF();
		label = dis.readUTF();
		// Four more strings are read and discarded to stay aligned.
		dis.readUTF();
		dis.readUTF();
		dis.readUTF();
		dis.readUTF();
		dis.readFully(bytes);
		int i = 0;
		// 48 raw ints fill the fixed-point cells.
		while(i < 48) {
			cells[i] = new FixedNum();
			FixedNum fb = cells[i];
			fb.value = dis.readInt();
			i++;
		}
	}
	
	public byte getByte(byte offset) {
		// Offset bytes start at 37 within the 112-byte block.
		return bytes[37 + offset];
	}
	
	public int getCount() {
		byte count;
		return (count = bytes[0]);
	}
	
	public void setCount(int count) {
		bytes[0] = (byte)count;
	}
	
}
