/*
 * Static helpers shared by the game: random numbers, a fixed table of system fonts, rectangle
 * alignment, and one int of flag bits. bits starts with every bit set (-1). clearBit, setBit and
 * isBitClear read and change single bits in place, and updateBits can reset the whole field.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameUtil {
	
	public static Random random = new Random();
	
	/*
	 * Font
	 */
	public static Font[] fonts = {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE),
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE)
	};
	
	/*
	 * Set current font
	 */
	public static void setFont(Graphics g, int index, boolean forSampling) {
		if(forSampling) {
			// The font read here is discarded; only the setFont below changes g.
			g.getFont();
		}
		g.setFont(fonts[index]);
	}
	
	public static int[] alignRect(int[] rect, int[] area, int type) {
		if(rect != null && area != null) {
			// rect and area are {x, y, width, height}, and only rect's x and y change, in place.
			// Type 0 centres, 1 is top-left, 2 top-right, 3 bottom-left and 4 bottom-right; other
			// types leave rect as it was. Example: area {0,0,100,50} with a 20 by 10 rect and type
			// 0 gives x 40, y 20.
			switch(type) {
				case 0:
					rect[0] = (area[0] + (area[2] - rect[2]) / 2);
					rect[1] = (area[1] + (area[3] - rect[3]) / 2);
					return rect;

				case 1:
					rect[0] = (area[0]);
					rect[1] = (area[1]);
					return rect;

				case 2:
					rect[0] = (area[0] +
							(area[2] - rect[2]));
					rect[1] = (area[1]);
					return rect;

				case 3:
					rect[0] = (area[0]);
					rect[1] = (area[1] +
							(area[3] - rect[3]));
					return rect;

				case 4:
					rect[0] = (area[0] +
							(area[2] - rect[2]));
					rect[1] = (area[1] +
							(area[3] - rect[3]));
					return rect;
			}
			return rect;
		}
		return null;
	}
	
	/*
	 * Random value between 0 and bound, with the sign of bound; 0 for a bound of 0
	 */
	public static int nextRandom(int bound) {
		if(bound > 0) {
			// The unsigned shift clears the sign bit, so the remainder lies in 0 to bound-1.
			return (random.nextInt() >>> 1) % bound;
		} else if(bound < 0) {
			// Forcing the sign bit makes the dividend negative, so the remainder lies between
			// bound+1 and 0.
			return (random.nextInt() | 0x80000000) % bound;
		}
		return 0;
	}
	
	/*
	 * Clears bit id of bits
	 */
	public static int emptyBits = -1;
	public static int bits = emptyBits;
	public static int clearBit(int id) {
		// A negative id leaves bits unchanged and returns emptyBits.
		if(id < 0) {
			return emptyBits;
		}
		// For id 0, shifting right then left drops bit 0. Otherwise the first term keeps the bits
		// above id and the second keeps the bits below it, so bit id ends up 0. Example: bits -1
		// and id 3 give ...11110111.
		return bits = (id == 0) ?
			(bits >> 1 << 1) :
			(bits >> id + 1 << id + 1 | bits << 32 - id >>> 32 - id);
	}
	
	/*
	 * Resets bits when empty is set, otherwise sets bit id
	 */
	private static int updateBits(int id, boolean empty) {
		if(empty) {
			return bits = emptyBits;
		}
		if(id < 0) {
			return emptyBits;
		}
		//keep all other bits and set the bit at the specified position
		return bits = (bits >> id + 1 << id + 1 | bits << 32 - id >>> 32 - id) | 1 << id;
	}
	
	public static int setBit(int id) {
		return updateBits(id, false);
	}
	
	/*
	 * True when bit id is clear
	 */
	public static boolean isBitClear(int id) {
		// Moves bit id to the top, then down to bit 0, leaving only that bit to test.
		if(bits << 31 - id >>> 31 == 0) {
			return true;
		}
		return false;
	}
	
	public static boolean contains(int value, int[] lists) {
		if(lists == null) {
			return false;
		}
		for(int i = 0; i < lists.length; i++) {
			if(value == lists[i]) {
				return true;
			}
		}
		return false;
	}
	
}
