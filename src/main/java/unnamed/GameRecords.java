package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The ranking, the coin balance, the purchase counts and the saved progress, kept in RMS.
 */
public final class GameRecords {
	
	private static GameRecords instance = null;
	
	private RecordStoreWrapper store = new RecordStoreWrapper("records");
	
	public Data data = new Data();
	
	public static GameRecords getInstance() {
		if(instance == null) {
			instance = new GameRecords();
		}
		return instance;
	}
	
	/**
	 * Reads the stored ranking and counts, or the defaults where none are stored.
	 */
	public void load() {
		// Fresh defaults come first, so a missing record leaves its fields at the defaults.
		data = new Data();
		try {
			DataInputStream dis = read("ranking");
			// A short record stops reading at that point. A failure in the ranking also skips the
			// counts, since both share one catch.
			for(int i = 0; dis != null && i < data.names.length; i++) {
				data.names[i] = dis.readUTF();
				data.scores[i] = dis.readInt();
			}
			dis = read("counts");
			for(int i = 0; dis != null && i < data.counts.length; i++) {
				data.counts[i] = dis.readInt();
			}
		} catch(IOException e) {
		}
	}
	
	/**
	 * Writes only the ranking; counts and coins are saved through Data.save(true).
	 */
	public void save() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			for(int i = 0; i < data.names.length; i++) {
				dos.writeUTF(data.names[i]);
				dos.writeInt(data.scores[i]);
			}
			store.writeValue(bos.toByteArray(), "ranking", 0);
		} catch(IOException e) {
		}
	}
	
	private DataInputStream read(String key) {
		Object value = store.readValue(key, 0);
		// Only a byte array gives a stream; any other value counts as no record.
		return value instanceof byte[] ? new DataInputStream(new ByteArrayInputStream((byte[])value)) : null;
	}
	
	public final class Data {
		
		/**
		 * Six rows, as many as the ranking screen draws.
		 */
		public String[] names = {"AAA", "BBB", "CCC", "DDD", "EEE", "FFF"};
		public int[] scores = {6000, 5000, 4000, 3000, 2000, 1000};
		private int[] counts = new int[10];
		
		public int getCoins(int defaultValue) {
			return ((Integer)store.readValue("coins", defaultValue)).intValue();
		}
		
		public void addCount(int item) {
			counts[item]++;
		}
		
		public int getCount(int item) {
			return counts[item];
		}
		
		/**
		 * With records true stores the coin balance and the purchase counts; otherwise the
		 * progress: stage, score, coins and what the player has bought in the shop.
		 */
		public void save(boolean records) {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				if(records) {
					for(int i = 0; i < counts.length; i++) {
						dos.writeInt(counts[i]);
					}
					store.writeValue(bos.toByteArray(), "counts", 0);
					store.writeValue(null, "coins", GameScreen.coins);
					return;
				}
				Unit player = GameScreen.player;
				// restore reads these fields back in this same order, so the two must change
				// together. writeByte keeps only the low 8 bits.
				dos.writeByte(GameScreen.stage);
				dos.writeInt(GameScreen.instance.score);
				dos.writeInt(GameScreen.coins);
				dos.writeByte(player.lives);
				dos.writeByte(player.getMaxEnergy());
				dos.writeByte(player.getMaxBombs());
				dos.writeByte(player.counters[2]);
				store.writeValue(bos.toByteArray(), "progress", 0);
			} catch(IOException e) {
			}
		}
		
		/**
		 * Brings the saved progress back; the score returns through savedScore when the stage
		 * restarts.
		 */
		public void restore() {
			DataInputStream dis = read("progress");
			if(dis == null) {
				return;
			}
			try {
				Unit player = GameScreen.player;
				GameScreen.stage = dis.readByte();
				GameScreen.savedScore = dis.readInt();
				GameScreen.coins = dis.readInt();
				player.lives = dis.readByte();
				player.setMaxEnergy(dis.readByte());
				// The saved bomb limit goes back into the profile byte [37 + aircraft], so
				// counters[4] must already name the chosen aircraft.
				player.template.bytes[37 + player.counters[4]] = dis.readByte();
				player.counters[2] = dis.readByte();
			} catch(IOException e) {
			}
		}
		
		/**
		 * The row a score would take, or -1 where it places nowhere; a tie places below.
		 */
		public int findRank(int score) {
			// With the default scores, 5500 takes row 1 and 5000 takes row 2.
			for(int i = 0; i < scores.length; i++) {
				if(score > scores[i]) {
					return i;
				}
			}
			return -1;
		}
		
		public void addScore(String name, int score) {
			int rank = findRank(score);
			if(rank == -1) {
				return;
			}
			// Rows below rank move down one place, and the last row falls off.
			for(int i = names.length - 1; i > rank; i--) {
				names[i] = names[i - 1];
				scores[i] = scores[i - 1];
			}
			names[rank] = name;
			scores[rank] = score;
		}
		
	}
	
}
