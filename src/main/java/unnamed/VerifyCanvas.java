package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The purchase prompt: the item, its price and whether to send the purchase SMS. Confirming sends
 * it with ServiceChecker on a thread of its own, and the outcome shows until a key closes the
 * prompt. Bought items are kept through RecordStoreWrapper, except 7 and 9, which are used up.
 */
public final class VerifyCanvas implements Runnable {
	
	/**
	 * The operator's billing number.
	 */
	public static final String BILLING = "sms://10661234";
	
	private static final String[] ITEMS = {"", "", "", "解锁二号机", "解锁三号机", "开启第二、三关", "开启第四关及Boss模式", "复活一次", "存档读档", "20000金币"};
	
	/**
	 * 0 hidden, 1 asking, 2 sending, 3 showing the outcome.
	 */
	public int state;
	
	/**
	 * Purchases not yet used, by item.
	 */
	public int[] bought = new int[10];
	
	private int item;
	private String message;
	private int width;
	private int height;
	private String tag;
	private RecordStoreWrapper store = new RecordStoreWrapper("purchases");
	
	public VerifyCanvas(MIDlet midlet, int width, int height, String tag, boolean shown) {
		this.width = width;
		this.height = height;
		this.tag = tag;
		this.state = shown ? 1 : 0;
		// Only items 3 to 8 are read back, so a count for item 9 never outlives a restart.
		for(int i = 3; i < 9; i++) {
			bought[i] = ((Integer)store.readValue("item" + i, 0)).intValue();
		}
	}
	
	public void open(int item) {
		this.item = item;
		this.message = "发送短信购买吗？";
		this.state = 1;
	}
	
	public void paint(Graphics g) {
		g.setClip(0, 0, width, height);
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		g.setColor(0xFFFFFF);
		g.setFont(GameScreen.font);
		// item must be 0 to 9; items 0 to 2 draw an empty name.
		g.drawString(ITEMS[item], width / 2, 60, Graphics.TOP | Graphics.HCENTER);
		g.drawString("资费：2元", width / 2, 84, Graphics.TOP | Graphics.HCENTER);
		g.drawString(state == 2 ? "发送中……" : message, width / 2, 108, Graphics.TOP | Graphics.HCENTER);
		if(state == 1) {
			g.drawString("确定", 2, height - 2, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString("取消", width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
		} else if(state == 3) {
			g.drawString("返回", width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}
	
	public void keyReleased(int keyCode) {
		// Only the prompt that is asking takes these keys as confirm. Any other key there, or any
		// key while the outcome shows, closes it.
		if(state == 1 && (keyCode == -6 || keyCode == -5 || keyCode == 53)) {
			state = 2;
			new Thread(this).start();
		} else if(state != 2) {
			state = 0;
		}
	}
	
	/**
	 * Sends the purchase SMS and waits for the outcome.
	 */
	public void run() {
		ServiceChecker checker = new ServiceChecker();
		checker.address = BILLING;
		// The SMS text is the tag followed by the item number, e.g. tag + "5" for item 5.
		checker.text = tag + item;
		if(checker.check()) {
			bought[item]++;
			// Items 7 and 9 are used up, so they count up in memory only and are never stored.
			if(item != 7 && item != 9) {
				store.writeValue(null, "item" + item, 1);
			}
			message = "购买成功！";
		} else {
			message = "购买失败，未扣费。";
		}
		// The message is set before state 3, the state that paint and keyReleased wait on.
		state = 3;
	}
	
}
