package unnamed;

import java.util.Vector;

/*
 * Stand-in for the game's server at 55501000, reached by SMS. Score reports are kept and answered
 * with "rnk" and the ranking table; a login holds no key, so it is answered only when a test has
 * set one; code messages (ZFU0...) are taken without a reply. Replies arrive in XConnection.
 */
public final class GameServer {
	
	public static final String NUMBER = "55501000";
	
	public static String key; //set only by tests: the "res" reply to a login
	
	private static final Vector scores = new Vector(); //{player id, level, score}, best first
	
	/*
	 * Takes "11,kind,game,a,b,..." as NetRequest builds it: a login (kind 0) or a report
	 * (kind 1: level, score, player id)
	 */
	static synchronized void receive(String text) {
		if(text.startsWith("ZFU0")) {
			return;
		}
		int[] v = new int[6];
		int start = 0;
		for(int i = 0; i < v.length; i++) {
			int end = text.indexOf(',', start);
			v[i] = Integer.parseInt(text.substring(start, end == -1 ? text.length() : end));
			start = end + 1;
		}
		if(v[1] == 0) {
			if(key != null) {
				XConnection.deliver("res" + key);
			}
			return;
		}
		int row = 0;
		while(row < scores.size() && ((int[])scores.elementAt(row))[2] >= v[4]) {
			row++;
		}
		scores.insertElementAt(new int[] { v[5], v[3], v[4] }, row);
		StringBuffer reply = new StringBuffer("rnk").append(row);
		for(int i = 0; i < scores.size(); i++) {
			int[] s = (int[])scores.elementAt(i);
			reply.append(',').append(s[0]).append(',').append(s[1]).append(',').append(s[2]);
		}
		XConnection.deliver(reply.toString());
	}
}
