package unnamed;

/**
 * One text message to the game's server: built from comma-separated values, sent through
 * SmsSender, with an SmsReceiver opened to hear the reply for the waiting listener.
 */
public final class NetRequest {
	
	private static ServerLink listener;
	
	public String url;
	
	public long elapsed; //ms the last send took
	
	private String message;
	private SmsSender sender;
	private SmsReceiver receiver;
	
	public static void setListener(ServerLink link) {
		listener = link;
	}
	
	public static ServerLink getListener() {
		return listener;
	}
	
	public void setMessage(String text) {
		message = text;
	}
	
	/**
	 * Each value follows a comma: "A" with 3 and then 7 gives "A,3,7".
	 */
	public void appendValue(int value) {
		message = message + "," + value;
	}
	
	/*
	 * Drops the comma before the first appended value
	 */
	public void setCommand() {
		// This holds only when the message starts with a comma: "" with 1 and 2 gives ",1,2",
		// which becomes "1,2".
		message = message.substring(1);
	}
	
	public void connect() {
		receiver = new SmsReceiver();
		receiver.open(5000);
		sender = SmsSender.getInstance();
		sender.open(url);
	}
	
	public boolean send() {
		long start = System.currentTimeMillis();
		boolean sent = sender.sendText(message);
		// Measures only the sendText call, not connect.
		elapsed = System.currentTimeMillis() - start;
		return sent;
	}
	
	public void close() {
		receiver.close();
	}
}
