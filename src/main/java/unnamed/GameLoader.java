/*
 * Reads a bracketed id/name list from a resource, then runs network work through ServerLink on
 * background threads. Callers poll the results through getParam and change settings through
 * setParam, both selected by integer codes. Two independent statuses move 0 (idle), 1 (busy), 2
 * (done): state for the item fetch that setItems completes, and flags for the request that setData
 * completes. flags is also set to 2 when a request cannot proceed. A new operation starts only
 * from 0, so callers reset the status with setParam first.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class GameLoader {
	
	public static final int KEY_ID = 0;
	
	public static final int TRANSPORT_FETCH = 1;
	
	public static final int TRANSPORT_SYNC = 2;
	
	public static final int TRANSPORT_IDLE = 0; //not connecting
	
	public static final int TRANSPORT_BUSY = 1; //transporting
	
	public static final int TRANSPORT_DONE = 2; //transport is done
	
	public ServerLink engine = new ServerLink();
	
	/**
	 * Holds the code that startCheck's background thread sends.
	 */
	public int pending;
	
	/**
	 * size and limit are the first two bracketed entries of the resource and are passed to the
	 * engine as its base id and code.
	 */
	public int size;
	public int limit;
	public int[] ids;
	public String[] names;
	
	/**
	 * Worker threads write these and callers poll them, so both are volatile.
	 */
	public volatile int state;
	public volatile int flags;
	
	public String[] keys;
	public int[][] table;
	public int index;
	public byte[] data;
	
	/*
	 * Checks the pending code on a background thread and stores the outcome in result
	 */
	public void startCheck(int param) {
		this.pending = param;
		this.result = 0;
		new Thread(new Runnable() {
			// result stays 0 until the thread finishes. It then becomes 1 if sendCode returned
			// true, otherwise 2.
			public void run() {
				result = engine.sendCode(pending) ?
						TRANSPORT_FETCH : TRANSPORT_SYNC;
			}
		}).start();
	}
	
	public volatile int result = 0;
	
	public GameLoader(final String srcName) {
		InputStream is;
		// With no resource, the constructor returns here, leaving ids and names null and the
		// engine without a base id or listeners.
		if((is = getClass().getResourceAsStream(srcName)) == null) {
			return;
		}
		DataInputStream dis = new DataInputStream(is);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int ch;
		boolean mark = false;
		int i = 0;
		try {
			// Only text between '[' and ']' is collected. Example: "[5,a][30,b][7, Alpha]" gives
			// size 5, limit 30, ids {7} and names {"Alpha"}. An entry without a comma makes
			// indexOf return -1, and the substring call then throws an exception that the
			// IOException handler does not catch.
			while((ch = dis.read()) != -1) {
				if(ch == 91) {//'['
					bos.reset();
					mark = true;
				} else if(ch == 93) {//']'
					// Bytes are decoded only at the closing bracket, so a multibyte UTF-8 name is
					// never split.
					final String str = new String(bos.toByteArray(), "UTF-8");
					if(i == 0) {
						// Here the text before the comma is not trimmed, unlike the ids below, so
						// spaces around the number make parseInt throw.
						size = Integer.parseInt(str.substring(0, str.indexOf(",")));
					} else if(i == 1) {
						limit = Integer.parseInt(str.substring(0, str.indexOf(",")));
					} else {
						ids = appendInt(Integer.parseInt(str.substring(0, str.indexOf(",")).trim()), ids);
						names = appendString(str.substring(str.indexOf(",") + 1, str.length()).trim(), names);
					}
					bos.reset();
					i++;
					mark = false;
				} else {
					if(mark) {
						bos.write(ch);
					}
				}
			}
		}catch(IOException e){}
		try {
			if(is != null) {
				is.close();
			}
			dis.close();
			bos.close();
		}catch(IOException e){}
		engine.setBaseId(size);
		engine.code = limit;
		engine.listener = this;
		engine.resolver = this;
	}
	
	/*
	 * Starts the operation selected by op with the given argument
	 */
	public void applyParam(Object arg, int op) {//(value, field)
		// A null argument is ignored for every op.
		if(arg == null) {
			return;
		}
		switch(op) {
			case KEY_ID:
				if(arg instanceof int[]) {
					// arg is {itemId, keyId}. fetchAsync ignores the request unless state is idle.
					fetchAsync(((int[])arg)[0], ((int[])arg)[1]);//itemId, keyId
				}
				break;
			case TRANSPORT_FETCH:
				// Without a loaded name list, the request fails at once by setting flags to 2.
				if(ids == null || names == null) {
					flags = 2;
					break;
				}
				if(arg instanceof int[]) {
					requestAsync(((int[])arg)[0]);
				} else if(arg instanceof String) {
					// A name is turned into its id. An unknown name gives -1, which is still
					// requested.
					requestAsync(indexOf((String)arg));
				}
				break;
		}
	}
	
	/*
	 * Returns the value of the selected field, or null when it is not available
	 */
	public Object getParam(int op) {//(field)
		// Ops 0 and 1 always answer. Ops 2 to 4 answer only once state is 2, and op 5 only once
		// flags is 2. Everything else returns null.
		switch(op) {
			case 0:
				return new Integer(state);
			case 1:
				return new Integer(flags);
			case 2:
				if(state != TRANSPORT_DONE) {
					break;
				}
				return new Integer(index);
			case 3:
				if(state != TRANSPORT_DONE) {
					break;
				}
				return keys;
			case 4:
				if(state != TRANSPORT_DONE) {
					break;
				}
				return table;
			case 5:
				if(flags != TRANSPORT_DONE) {
					break;
				}
				return data;
		}
		return null;
	}
	
	public void setParam(int op, int arg) {//(field, value)
		switch(op) {
			case 0:
				state = arg;
				// Resetting to 0 also drops the last list, and it is the only way fetchAsync can
				// start again.
				if(arg == 0) {
					index = 0;
					keys = null;
					table = null;
				}
				break;
			case 1:
				flags = arg;
				// Likewise, resetting flags to 0 drops the last data and lets requestAsync start
				// again.
				if(arg == 0) {
					data = null;
				}
				break;
			case 2:
				size = arg;
				engine.setBaseId(size);
				break;
			case 3:
				limit = arg;
				engine.code = limit;
				break;
		}
	}
	
	private void fetchAsync(int itemId, int keyId) {
		// Only one fetch runs at a time. Calls while busy or done are dropped until state returns
		// to 0.
		if(state != TRANSPORT_IDLE) {
			return;
		}
		state = TRANSPORT_BUSY;
		new Thread(new LoadTask(this, new int[] { itemId, keyId }, 0)).start();
	}
	
	/*
	 * Set the items
	 */
	public void setItems(int index, Item[] items) {
		this.index = index;
		table = null;
		// Keeps at most 20 items. For example, 35 items give 20 labels and 20 rows of {level,
		// score}.
		int max = items.length > 20 ? 20 : items.length;
		keys = new String[max];
		table = new int[max][2];
		for(int i = 0; i < max; i++) {
			keys[i] = items[i].getLabel();
			table[i][0] = items[i].getLevel();
			table[i][1] = items[i].getScore();
		}
		// state is set last, so a poller that sees 2 finds keys and table already filled.
		state = TRANSPORT_DONE;
	}
	
	private void requestAsync(int field) {
		// Only one request runs at a time, from flags 0.
		if(flags != TRANSPORT_IDLE) {
			return;
		}
		flags = TRANSPORT_BUSY;
		new Thread(new LoadTask(this, new int[] { field }, 1)).start();
	}
	
	public void setData(byte[] data) {
		this.data = data;
		// data is stored before flags reads 2, so getParam(5) returns this array.
		flags = TRANSPORT_DONE;
	}
	
	public String lookupName(int id) {
		if(ids == null || names == null) {
			return null;
		}
		for(int i = 0; i < ids.length; i++) {
			if(id == ids[i]) {
				return names[i];
			}
		}
		return null;
	}
	
	/**
	 * Returns the matching id, not the array position, or -1 when no name matches.
	 */
	private int indexOf(String key) {
		if(ids == null || names == null) {
			return -1;
		}
		for(int i = 0; i < names.length; i++) {
			if(key.equals(names[i])) {
				return ids[i];
			}
		}
		return -1;
	}
	
	/*
	 * Returns a copy of the array with the value appended
	 */
	private static int[] appendInt(int i, int[] list) {
		int[] newArray;
		if(list == null) {
			newArray = new int[1];
			newArray[0] = i;
		} else {
			newArray = new int[list.length + 1];
			System.arraycopy(list, 0, newArray, 0, list.length);
			newArray[newArray.length - 1] = i;
		}
		return newArray;
	}
	
	private static String[] appendString(String i, String[] oldArray) {
		String[] newArray;
		if(oldArray == null) {
			newArray = new String[1];
			newArray[0] = i;
		} else {
			newArray = new String[oldArray.length + 1];
			System.arraycopy(oldArray, 0, newArray, 0, oldArray.length);
			newArray[newArray.length - 1] = i;
		}
		return newArray;
	}
	
}
