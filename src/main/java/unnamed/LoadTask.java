package unnamed;

/**
 * Runnable body for GameLoader's worker threads. Mode 0 sends a report of two values. Mode 1 logs
 * in for a zone and sets owner.flags to 2 when the name list is missing or sendLogin returns
 * false; otherwise it leaves flags alone.
 */
public final class LoadTask implements Runnable {
	
	public final GameLoader owner;
	
	public int mode;
	
	public int first, second, zone;
	
	public LoadTask(GameLoader controller, int[] args, int operation) {
		owner = controller;
		mode = operation;
		switch(operation) {
			case 0:
				first = args[0];
				second = args[1];
				break;
			case 1:
				zone = args[0];
				break;
		}
	}
	
	public void run() {
		switch(mode) {
			case 0:
				owner.engine.sendReport(first, second);
				break;
			case 1:
				if(owner.ids == null || owner.names == null 
							|| !owner.engine.sendLogin(zone)) {
					owner.flags = 2;
				}
				break;
		}
	}
}
