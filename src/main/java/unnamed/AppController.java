package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's purchases and the key latch that opens their prompt. Items: 3 and 4 unlock
 * aircraft 1 and 2, 5 the stages past stage 1, 6 those past stage 3 and boss mode, 7 one revive,
 * 8 save and load, 9 20000 coins. 7 and 9 are used up once each; the others are kept.
 */
public final class AppController {
	
	public static final int screenWidth = 176;
	public static final int screenHeight = 208;
	
	/**
	 * Starts every purchase text.
	 */
	public static final String tag = "FLYME";
	
	/**
	 * Confirm, which asks for purchase on a locked aircraft, on shop row 4 and when out of lives.
	 */
	public static final int modeFour = -5;
	
	/**
	 * The shop's Back, which asks for unlock 5 or 6.
	 */
	public static final int modeSix = -7;
	
	/**
	 * Key 9 in play, which asks for unlock 8.
	 */
	public static final int sixteen = 57;
	
	private static GameController controller;
	
	public boolean showing = false;
	
	private int[] actions = new int[10];
	
	/**
	 * A key pressed while the prompt is up; only its release reaches the prompt.
	 */
	private int pressedKey = 0;
	
	public AppController(MIDlet midlet) {
		controller = new GameController(midlet);
	}
	
	/**
	 * Key groups: the keys of one group count as one.
	 */
	public static int[][] keyCodeTable() {
		return new int[][] {{modeFour, -6, 53}, {modeSix}, {sixteen}};
	}
	
	public static boolean isKeyDown(int keyCode) {
		for(int i = 0; i < controller.groups.length; i++) {
			if(GameUtil.contains(keyCode, controller.groups[i])) {
				return GameUtil.testBit(i);
			}
		}
		return false;
	}
	
	public static void releaseKey(int keyCode) {
		controller.removeItem(keyCode);
	}
	
	/**
	 * Records a key press in place of any earlier one; true while the prompt is up, when the game
	 * ignores the key and the prompt's keys are not kept, so that they open nothing once it closes.
	 */
	public boolean checkAction(int keyCode) {
		GameUtil.bits = GameUtil.emptyBits;
		boolean up = controller.selectItem(keyCode);
		if(up) {
			GameUtil.bits = GameUtil.emptyBits;
		}
		pressedKey = up ? keyCode : 0;
		return up;
	}
	
	/**
	 * Whether item is bought; a revive or coins purchase answers true once, when use is set.
	 */
	public boolean setFlag(int item, boolean use) {
		int[] bought = controller.view.bought;
		if(use && bought[item] > 0 && (item == 7 || item == 9)) {
			bought[item]--;
			return true;
		}
		return bought[item] > 0;
	}
	
	public int getAction(int item) {
		return actions[item];
	}
	
	public void setAction(int item, int mark) {
		actions[item] = mark;
	}
	
	/**
	 * Asks the player to buy item; play pauses while the prompt is up, as when the game is hidden.
	 */
	public void clearAction(int item) {
		controller.view.open(item);
		showing = true;
		GameScreen.instance.pauseGame();
	}
	
	public boolean drawOverlay(Graphics g) {
		showing = controller.view.state > 0;
		if(showing) {
			controller.view.paint(g);
		}
		return showing;
	}
	
	public void pressAction(int keyCode) {
		if(keyCode == pressedKey) {
			controller.view.keyReleased(keyCode);
		}
		pressedKey = 0;
		showing = controller.view.state > 0;
	}
	
}
