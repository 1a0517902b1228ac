/*
 * Maps key codes to the groups from AppController.keyCodeTable and keeps one bit per group in
 * GameUtil.bits. Pressing a key clears its group's bit, and releasing sets it again. A pressed
 * code is swapped to the front of its group, so the most recently pressed code comes first.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class GameController {
	
	public VerifyCanvas view;
	
	public int[][] groups;
	
	public GameController(MIDlet midlet) {
		view = new VerifyCanvas(midlet, 
						AppController.screenWidth,
									AppController.screenHeight,
												AppController.tag, false);
		groups = AppController.keyCodeTable();
	}
	
	public boolean pressKey(int keyId) {
		int i = 0;
		out:
		while(i < groups.length) {
			for(int j = 0; j < groups[i].length; j++) {
				if(groups[i][j] == keyId) {
					// Group i's bit stays clear until releaseKey finds a code of that group and
					// sets the bit again.
					GameUtil.clearBit(i);
					if(j != 0) {
						//swap
						int c = groups[i][0];
						groups[i][0] = keyId;
						groups[i][j] = c;
					}
					break out;
				}
			}
			i++;
		}
		// The result depends only on view.state being positive, whether or not keyId matched a
		// group.
		if(view.state > 0) {
			return true;
		}
		return false;
	}
	
	public void releaseKey(int keyId) {
		for(int i = 0; i < groups.length; i++) {
			for(int j = 0; j < groups[i].length; j++) {
				if(groups[i][j] == keyId) {
					GameUtil.setBit(i);
					return;
				}
			}
		}
	}
	
}
