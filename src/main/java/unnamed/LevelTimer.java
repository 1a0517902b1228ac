/*
 * A TimerTask that cancels itself on its 31st run, then reads a resource of lower-bound,
 * upper-bound, item string triples. It picks the first triple whose bounds include the level set
 * through setLevel. That item goes to the listener held by NetRequest, and the listener is then
 * cleared so it gets only one delivery.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.TimerTask;

public final class LevelTimer extends TimerTask {
	
	private int ticks = 0;
	
	private static int level;
	
	public static void setLevel(int data) {
		level = data;
	}
	
	public void run() {
		ticks += 1;
		// The check is ticks > 30, so the work happens on the 31st run.
		if(ticks > 30) {
			ticks = 0;
			cancel();
			String[] list = readResources("smpak.res");
			// entries come in triples: lower bound, upper bound, item
			for(int i = 0; i < list.length; i++) {
				int lower = Integer.parseInt(list[i++]);
				int upper = Integer.parseInt(list[i++]);
				if(lower <= level && upper >= level) {
					ServerLink link;
					// With no listener, the matching item is dropped and the loop still ends.
					if((link = NetRequest.getListener()) != null) {
						link.receiveItem(new TitleItem(list[i]));
						NetRequest.setListener(null);
					}
					return;
				}
			}
		}
	}
	
	private String[] readResources(String str) {
		// The resource holds an int count followed by that many UTF strings. On a read error the
		// stack trace is printed and the array, possibly partly filled or null, is returned.
		DataInputStream is = new DataInputStream(getClass().getResourceAsStream(new StringBuffer("/").append(str).toString()));
		String[] rets = null;
		try {
			rets = new String[is.readInt()];
			for(int i = 0; i < rets.length; i++) {
				rets[i] = is.readUTF();
			}
			is.close();
		}catch(IOException e) {
			e.printStackTrace();
		}
		return rets;
	}
	
}
