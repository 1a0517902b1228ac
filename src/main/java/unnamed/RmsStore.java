package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Named values in one RMS record store; each record holds the name, an int value and the bytes
 * saved with it, if any.
 */
public final class RmsStore {
	
	private String name;
	private RecordStore store;
	
	public RmsStore(String name) {
		this.name = name;
	}
	
	public void openStore() {
		try {
			// Creates the store if it does not exist yet.
			store = RecordStore.openRecordStore(name, true);
		} catch(Exception e) {
		}
	}
	
	public void closeStore() {
		try {
			store.closeRecordStore();
		} catch(Exception e) {
		}
	}
	
	/**
	 * The id of the record saved under key, or 0 when there is none.
	 */
	private int find(String key) throws Exception {
		// Searches linearly, reading the key of every record on each call.
		RecordEnumeration records = store.enumerateRecords(null, null, false);
		while(records.hasNextElement()) {
			int id = records.nextRecordId();
			if(new DataInputStream(new ByteArrayInputStream(store.getRecord(id))).readUTF().equals(key)) {
				return id;
			}
		}
		// RMS record ids start at 1, so 0 can mean none.
		return 0;
	}
	
	/**
	 * Saves value, and data when it is a byte array, under key.
	 */
	public void saveRecord(String key, Object data, int value) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeUTF(key);
			dos.writeInt(value);
			// Any other data is ignored; the int value is always written.
			if(data instanceof byte[]) {
				dos.write((byte[])data);
			}
			byte[] record = bos.toByteArray();
			int id = find(key);
			if(id == 0) {
				store.addRecord(record, 0, record.length);
			} else {
				store.setRecord(id, record, 0, record.length);
			}
		} catch(Exception e) {
		}
	}
	
	/**
	 * The bytes saved under key, else its int value as an Integer, else defaultValue.
	 */
	public Object loadRecord(String key, int defaultValue) {
		try {
			int id = find(key);
			if(id != 0) {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
				dis.readUTF();
				int value = dis.readInt();
				byte[] data = new byte[dis.available()];
				dis.readFully(data);
				// A record with no bytes after the value comes back as an Integer, so an empty
				// byte array cannot be told apart from none.
				return data.length > 0 ? (Object)data : new Integer(value);
			}
		} catch(Exception e) {
		}
		return new Integer(defaultValue);
	}
	
}
