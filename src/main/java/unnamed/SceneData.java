/*
 * Loads one scene definition from a binary stream. The stream gives four paths, speeds and
 * effects, a table of 28-byte entries and a table of 61-byte records; the main and sub sprite
 * layers and their images are loaded after it. load must finish before apply, which picks a
 * main-layer sequence from the records. Thread.yield calls between steps let other threads run
 * during the long read.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class SceneData {
	
	public static final short[] HEALTH = { 15000, 15000, 15000, 15000 };
	
	public String dataPath;
	public String imagePath;
	
	public AnimSprite mainLayer;
	public Image mainImage;
	
	public String subDataPath;
	public String subImagePath;
	
	public AnimSprite subLayer;
	public Image subImage;
	
	/**
	 * Stays 2 until load overwrites it. It is also the number of 61-byte records.
	 */
	public byte tableRows = 2; 
	
	public byte[][] entries = null;//28
		
	public byte[][] records = null;//61
	
	public short maxSpeed;
	public short speedStep;
	
	public byte[] subOffsets = null;
	public byte deathEffect = 0;
	
	public short contactDamage = 0;
	public byte hitEffect = 0;
	public byte ringEffect = 0;
	public short points = 0;
	
	public boolean isInRange(byte idx) {
		// True only for idx below tableRows - 1. For example, tableRows 3 accepts 0 and 1 but not
		// 2.
		if(tableRows - 1 > idx) {
			return true;
		}
		return false;
	}
	
	public void load(InputStream is) throws IOException {
		Thread.yield();
		Thread.yield();
		DataInputStream dis = new DataInputStream(is);
		dis.skip(4);
		dataPath = dis.readUTF();
		imagePath = dis.readUTF();
		subDataPath = dis.readUTF();
		subImagePath = dis.readUTF();
		tableRows = dis.readByte();
		
		// Number of 28-byte entries, read as a signed byte, so a stored value above 127 becomes
		// negative.
		byte rows = dis.readByte();
		
		Thread.yield();
		// The speeds and the contact damage are unsigned bytes, 0 to 255.
		maxSpeed = (short)(dis.read() & 255);
		speedStep = (short)(dis.read() & 255);
		subOffsets = new byte[4];
		dis.readFully(subOffsets);
		deathEffect = (byte)dis.read();
		contactDamage = (short)(dis.read() & 255);
		hitEffect = (byte)dis.read();
		ringEffect = (byte)dis.read();
		// points is a signed big-endian 16-bit value, unlike the unsigned bytes above.
		points = dis.readShort();
		dis.skip(4);
		Thread.yield();
		entries = new byte[rows][28];
		int i = 0;
		while(i < rows) {
			dis.readFully(entries[i]);
			i++;
			Thread.yield();
		}
		
		Thread.yield();
		dis.skip(4);
		Thread.yield();
		
		records = new byte[tableRows][61];
		
		i = 0;
		while(i < tableRows) {
			dis.readFully(records[i]);
			i++;
			Thread.yield();
		}
		
		Thread.yield();
		
		// Images are loaded through GameScreen.instance, which must exist before load is called.
		mainImage = GameScreen.instance.loadImage(imagePath);
		
		Thread.yield();
		
		mainLayer = new AnimSprite();
		mainLayer.load(getClass().getResourceAsStream(dataPath));
		
		Thread.yield();
		
		mainLayer.sheet = mainImage;
		
		subImage = GameScreen.instance.loadImage(subImagePath);
		
		Thread.yield();
		
		subLayer = new AnimSprite();
		subLayer.load(getClass().getResourceAsStream(subDataPath));
		
		Thread.yield();
		
		subLayer.sheet = subImage;
	}
	
	/*
	 * Apply specified records
	 */
	public void apply(byte section, byte position) {
		// Record bytes from offset 25 on hold sequence indexes. For example, position 2 reads byte
		// 27 of the section's record. section must be below tableRows, and 25 + position below 61.
		byte index = records[section][25 + position];
		mainLayer.setSequence(index);
	}
	
}
