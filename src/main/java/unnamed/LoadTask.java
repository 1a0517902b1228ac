package unnamed;

/**
 * Background job for GameLoader; mode 0 sends a report, mode 1 a login for the data channel.
 */
public final class LoadTask implements Runnable {
	
	public final GameLoader owner;
	
	public int mode;
	
	public int arg1, arg2, arg3;
	
	public LoadTask(GameLoader controller, int[] args, int operation) {
		owner = controller;
		mode = operation;
		switch(operation) {
			case 0:
				arg1 = args[0];
				arg2 = args[1];
				break;
			case 1:
				arg3 = args[0];
				break;
		}
	}
	
	public void run() {
		switch(mode) {
			case 0:
				owner.engine.sendReport(arg1, arg2);
				break;
			case 1:
				// A login failure or missing name table marks flags done without data, so
				// getParam(5) returns the old or null data.
				if(owner.ids == null || owner.names == null 
							|| !owner.engine.sendLogin(arg3)) {
					owner.flags = 2;
				}
				break;
		}
	}
}
