package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's purchases and the key latch that opens their prompt. Items: 3 and 4 unlock
 * aircraft 1 and 2, 5 the stages past stage 1, 6 those past stage 3 and boss mode, 7 one revive,
 * 8 save and load, 9 20000 coins. 7 and 9 are used up once each; the others are kept.
 */
public final class AppController {
	
	/**
	 * Bullet and Pickup use 176 and 208 as literals, so changing these alone does not move their
	 * screen edges.
	 */
	public static final int screenWidth = 176;
	public static final int screenHeight = 208;
	
	/**
	 * Starts every purchase text.
	 */
	public static final String tag = "FLYME";
	
	/**
	 * Confirm, which asks for purchase on a locked aircraft, on shop row 4 and when out of lives.
	 */
	public static final int confirmKey = -5;
	
	/**
	 * The shop's Back, which asks for unlock 5 or 6.
	 */
	public static final int backKey = -7;
	
	/**
	 * Key 9 in play, which asks for unlock 8.
	 */
	public static final int saveKey = 57;
	
	private static GameController controller;
	
	public boolean showing = false;
	
	/**
	 * One mark per item number, 0 to 9; any higher item throws.
	 */
	private int[] marks = new int[10];
	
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
		return new int[][] {{confirmKey, -6, 53}, {backKey}, {saveKey}};
	}
	
	/**
	 * Answers by the bit of the first group that holds the key; a key in no group is never down.
	 */
	public static boolean isKeyDown(int keyCode) {
		for(int i = 0; i < controller.groups.length; i++) {
			if(GameUtil.contains(keyCode, controller.groups[i])) {
				return GameUtil.isBitClear(i);
			}
		}
		return false;
	}
	
	public static void releaseKey(int keyCode) {
		controller.releaseKey(keyCode);
	}
	
	/**
	 * Records a key press in place of any earlier one; true while the prompt is up, when the game
	 * ignores the key and the prompt's keys are not kept, so that they open nothing once it closes.
	 */
	public boolean keyPressed(int keyCode) {
		GameUtil.bits = GameUtil.emptyBits;
		boolean up = controller.pressKey(keyCode);
		if(up) {
			GameUtil.bits = GameUtil.emptyBits;
		}
		pressedKey = up ? keyCode : 0;
		return up;
	}
	
	/**
	 * Whether item is bought; a revive or coins purchase answers true once, when use is set.
	 */
	public boolean isBought(int item, boolean use) {
		int[] bought = controller.view.bought;
		if(use && bought[item] > 0 && (item == 7 || item == 9)) {
			bought[item]--;
			return true;
		}
		return bought[item] > 0;
	}
	
	public int getMark(int item) {
		return marks[item];
	}
	
	public void setMark(int item, int mark) {
		marks[item] = mark;
	}
	
	/**
	 * Asks the player to buy item; play pauses while the prompt is up, as when the game is hidden.
	 */
	public void askToBuy(int item) {
		controller.view.open(item);
		showing = true;
		// Pausing comes after the view opens, so the prompt is already up when the game reacts.
		GameScreen.instance.pauseGame();
	}
	
	public boolean drawOverlay(Graphics g) {
		// Follows the view's state on every draw, so showing drops as soon as the prompt closes.
		showing = controller.view.state > 0;
		if(showing) {
			controller.view.paint(g);
		}
		return showing;
	}
	
	public void keyReleased(int keyCode) {
		// Only a release whose press was recorded while the prompt was up reaches the prompt; any
		// other release is dropped.
		if(keyCode == pressedKey) {
			controller.view.keyReleased(keyCode);
		}
		pressedKey = 0;
		showing = controller.view.state > 0;
	}
	
}
