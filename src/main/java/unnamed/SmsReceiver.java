package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public class SmsReceiver implements Runnable, MessageListener {

    private MessageConnection connection;
    private String address;
    private String exceptionName;
    public String lastMessage;

    public final boolean open( int port )
    {
        address = new StringBuffer( "sms://:" ).append( port ).toString();

        try
        {
            // The address built above starts with sms, so the connection used is an XConnection.
            connection = ( MessageConnection ) ( ( address.startsWith( "sms" ) ) ? new XConnection() : Connector.open( address ) );
            connection.setMessageListener( this );

        } catch ( Exception e2 )
        {
            // Any exception while creating the connection or setting the listener makes open
            // return false.
            return false;
        }

        return true;
    }

    public final void notifyIncomingMessage(MessageConnection mc) {
        if (mc == null) {
            lastMessage = "no connection.";
            return;
        }
        // Each notification gets its own thread, which performs the blocking receive.
        new Thread( this ).start();
    }

    public void run() {
        Message message = null;
        // Loops until receive returns a non-null message; any exception stores the exception's
        // class name in lastMessage and ends the thread without calling the listener.
        do
            try {
                if (message != null) {
                    break;
                }
                message = connection.receive();
            } catch (Exception e) {
                exceptionName = e.getClass().getName();
                lastMessage = exceptionName;
                return;
            }

        while (true);
        // A binary payload is read and dropped, leaving lastMessage unchanged; any other message
        // is treated as text.
        if (message instanceof BinaryMessage) {
            ((BinaryMessage) message).getPayloadData();
        } else {
            lastMessage = ((TextMessage) message).getPayloadText();
        }
        // The listener is cleared after one message, so it hears a single reply only, also when
        // two messages come close together.
        synchronized (NetRequest.class) {
            if (NetRequest.getListener() != null) {
                NetRequest.getListener().onMessage( this );
                NetRequest.setListener( null );
            }
        }
    }

    public void close() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
    }
}
