package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/*
 * Stand-in for the phone's SMS inbox, which SmsReceiver opens for "sms" addresses. A text that
 * arrives (deliver) is queued and the listener of the latest opened connection is notified;
 * receive() hands the texts out in order. The inbox only receives.
 */
public final class XConnection implements MessageConnection {
	
	private static final Vector inbox = new Vector();
	
	private static XConnection current;
	
	private MessageListener listener;
	
	public static void deliver(String text) {
		Text message = new Text();
		message.setPayloadText(text);
		synchronized(inbox) {
			inbox.addElement(message);
			inbox.notifyAll();
		}
		XConnection connection = current;
		if(connection != null) {
			connection.listener.notifyIncomingMessage(connection);
		}
	}
	
	public void setMessageListener(MessageListener l) {
		listener = l;
		current = l == null ? null : this;
	}
	
	public Message receive() throws IOException {
		synchronized(inbox) {
			while(inbox.isEmpty()) {
				try {
					inbox.wait();
				} catch(InterruptedException e) {
					throw new InterruptedIOException();
				}
			}
			Message message = (Message)inbox.elementAt(0);
			inbox.removeElementAt(0);
			return message;
		}
	}
	
	public void close() {
		if(current == this) {
			current = null;
		}
	}
	
	/**
	 * Ignores the type and always makes a text message, unlike JSR 120, where a binary type gives
	 * a binary message and an unknown type throws.
	 */
	public Message newMessage(String type) {
		return new Text();
	}
	
	public Message newMessage(String type, String address) {
		Message message = new Text();
		message.setAddress(address);
		return message;
	}
	
	/**
	 * Always 1 here; JSR 120 counts the segments the payload needs.
	 */
	public int numberOfSegments(Message message) {
		return 1;
	}
	
	public void send(Message message) throws IOException {
		throw new IOException("the inbox only receives");
	}
	
	private static final class Text implements TextMessage {
		private String address;
		private String text;
		private final Date timestamp = new Date();
		
		public String getAddress() {
			return address;
		}
		
		public void setAddress(String address) {
			this.address = address;
		}
		
		public Date getTimestamp() {
			return timestamp;
		}
		
		public String getPayloadText() {
			return text;
		}
		
		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
