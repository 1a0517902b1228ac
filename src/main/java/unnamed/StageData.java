package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One stage: background, name, boss scene, the enemy types, shot tiles, effect sheets and the
 * wave records. Each block is preceded by four bytes that are skipped unread; counts are unsigned
 * bytes.
 */
public final class StageData {
	
	public String backgroundPath;
	public String name;
	public String dataPath;
	
	/**
	 * Ticks before the boss comes.
	 */
	public long duration;
	
	public SpriteSheet[] entries;
	public Tile[] tiles;
	public ImageEntry[] effectEntries;
	
	/**
	 * Wave records of 8 bytes: time in seconds, type, count, dx, dy, frame, x / 2, y / 2.
	 */
	public byte[] payload;
	
	public void load(InputStream is) throws IOException {
		DataInputStream dis = new DataInputStream(is);
		dis.skip(4);
		backgroundPath = dis.readUTF();
		name = dis.readUTF();
		dataPath = dis.readUTF();
		// Read as a 4-byte int, then widened.
		duration = dis.readInt();
		dis.skip(4);
		// The & 255 keeps the count unsigned, from 0 to 255.
		entries = new SpriteSheet[dis.read() & 255];
		for(int i = 0; i < entries.length; i++) {
			entries[i] = new SpriteSheet();
			entries[i].load(dis);
		}
		dis.skip(4);
		tiles = new Tile[dis.read() & 255];
		for(int i = 0; i < tiles.length; i++) {
			tiles[i] = new Tile();
			tiles[i].load(dis);
		}
		dis.skip(4);
		effectEntries = new ImageEntry[dis.read() & 255];
		for(int i = 0; i < effectEntries.length; i++) {
			effectEntries[i] = new ImageEntry();
			effectEntries[i].load(dis);
		}
		dis.skip(4);
		// The length is a signed short, so the payload holds at most 32767 bytes.
		payload = new byte[dis.readShort()];
		dis.readFully(payload);
	}
	
	/**
	 * Offset of the last wave record, the first one to spawn.
	 */
	public int getPayloadSize() {
		// Five records make 40 bytes, and the last starts at 32. An empty payload gives -8.
		return payload.length - 8;
	}
	
}
