/*
 * Draws text and numbers on the shared static Graphics from one strip image of fixed-size glyph
 * cells. setGlyphs must run before any drawing. A character's position in charset selects its
 * cell. Each glyph is shown by clipping to one cell and shifting the whole strip left so that cell
 * falls inside the clip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	
	public Image image;
	
	public String charset;
	public int charWidth;
	public int charHeight;
	public int spacing;
	
	public int offsetX;
	public int offsetY;
	
	public void setGlyphs(String totalCharSet, int charWidth,
				int charHeight, int spacing, Image image) {
		charset = totalCharSet;
		this.charWidth = charWidth;
		this.charHeight = charHeight;
		this.spacing = spacing;
		this.image = image;
	}
	
	/**
	 * All instances draw to this target. While it is null, drawing only prints a message.
	 */
	public static Graphics graphics;
	
	/**
	 * When skipZeros is true, leading '0' characters are skipped until the first other one; the image
	 * is shifted so only the glyph's cell shows through the clip.
	 */
	private void drawChars(char[] cs, int x, int y, boolean skipZeros) {
		if(graphics != null) {
			// The caller's clip is saved here so it can be restored after each glyph sets its own
			// clip.
			int ox = graphics.getClipX();
			int oy = graphics.getClipY();
			int ow = graphics.getClipWidth();
			int oh = graphics.getClipHeight();
			for(int i = 0; i < cs.length; i++) {
				if((cs[i] != '0' || !skipZeros)) {
					skipZeros = false;
					graphics.setClip(x, y, charWidth, charHeight);
					// Example: with charWidth 8, offsetX 0 and the glyph at charset index 3, the
					// strip is drawn at x - 24, so cell 3 lands in the clip. A character not in
					// charset gives index -1. The strip then starts at x + charWidth, so nothing
					// shows in that cell, but x still advances.
					graphics.drawImage(image, x - offsetX - charset.indexOf(cs[i])
							* charWidth, y - offsetY, Graphics.TOP | Graphics.LEFT);
					x += charWidth + spacing;
				}
			}
			graphics.setClip(ox, oy, ow, oh);
		} else {
			System.out.println("graphics is null.");
		}
	}
	
	public void drawString(String string, int x, int y) {
		drawChars(string.toCharArray(), x, y, false);
	}
	
	public void drawNumber(int number, int x, int y) {
		drawChars(String.valueOf(number).toCharArray(), x, y, false);
	}
	
}
