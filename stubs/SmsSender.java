package unnamed;

/*
 * Stand-in for the phone's SMS sending, which MicroEmulator lacks. A text to the game's server
 * number goes to GameServer; any other number is the operator's premium billing and is refused,
 * unpaid, unless a test sets accept.
 */
public final class SmsSender {
	
	public static boolean accept; //set only by tests: billing texts count as sent
	
	public static boolean offline; //set only by tests: no signal, nothing is sent
	
	private String number;
	
	public static SmsSender getInstance() {
		return new SmsSender();
	}
	
	public boolean open(String address) {
		number = address.startsWith("sms://") ? address.substring(6) : address;
		return true;
	}
	
	public boolean sendText(String text) {
		if(offline) {
			return false;
		}
		if(GameServer.NUMBER.equals(number)) {
			GameServer.receive(text);
			return true;
		}
		return accept;
	}
}
