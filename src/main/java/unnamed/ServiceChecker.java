package unnamed;

public final class ServiceChecker implements Runnable {
 
    public String address;
    public String text;
    private volatile boolean success = false;
    private volatile boolean finished;
 
    /**
     * Blocks the caller, polling once per second, until run sets finished. Without an
     * SmsSender instance the check finishes unsuccessful.
     */
    public final boolean check() {
        success = false;
        finished = false;
        new Thread( this ).start();
 
        while ( !finished ) {
            try {
                Thread.sleep( 1000 );
            } catch ( InterruptedException ie ) {
                ie.printStackTrace();
            }
        }
 
        return success;
    }

    public final void run() {
        SmsSender messageSender = SmsSender.getInstance();
        if (messageSender != null) {
            try {
                // Opens address and sends text; failure of either step counts as unsuccessful.
                if (!messageSender.open( this.address ) || !messageSender.sendText( this.text)) {
                    this.finished = true;
                    return;
                }
                this.success = true;
                this.finished = true;
            } catch (Exception exception2) {
                this.finished = true;
                return;
            }
        } else {
            this.finished = true;
        }
    }
}
