/*
 * A 2D vector of FixedNum components whose methods change the vector in place. shift writes x << 8
 * straight into value, so one whole unit is 256 there. DOWN is a single shared instance, so
 * calling a mutating method on it changes it for every user.
 */
package unnamed;

public final class Vec2 {
	
	public FixedNum x = new FixedNum((short)0);
	public FixedNum y = new FixedNum((short)0);
	
	public static final Vec2 DOWN;
	
	static {
		DOWN = new Vec2((short)0, (short)1);
	}
	
	public Vec2() {
		x.setWhole((short)0);
		y.setWhole((short)0);
	}
	
	public Vec2(short x, short y) {
		this.x.setWhole(x);
		this.y.setWhole(y);
	}
	
	public void set(short x, short y) {
		this.x.setWhole(x);
		this.y.setWhole(y);
	}
	
	/**
	 * Rotates by dir using the FixedNum sin and cos; the new x is kept in newX until y has been
	 * computed from the old x.
	 */
	public void rotate(short dir) {
		FixedNum sum;
		(sum = new FixedNum()).set(x);
		sum.scaleBy(FixedNum.cos(dir));
		FixedNum term;
		(term = new FixedNum()).set(y);
		term.scaleBy((short)- FixedNum.sin(dir));
		sum.addValue(term);
		FixedNum newX;
		(newX = new FixedNum()).set(sum);
		sum.set(x);
		sum.scaleBy(FixedNum.sin(dir));
		term.set(y);
		term.scaleBy(FixedNum.cos(dir));
		sum.addValue(term);
		x.set(newX);
		y.set(sum);
	}
	
	private FixedNum combine() {
		return FixedNum.distance(x, y);
	}
	
	public void add(Vec2 value) {
		x.addValue(value.x);
		y.addValue(value.y);
	}
	
	public void subtract(Vec2 value) {
		x.subtractValue(value.x);
		y.subtractValue(value.y);
	}
	
	public void copyFrom(Vec2 value) {
		x.set(value.x);
		y.set(value.y);
	}
	
	public void shift(short x, short y) {
		// shift(1, 0) lowers x.value by 256, one whole unit.
		this.x.value -= x << 8;
		this.y.value -= y << 8;
	}
	
	public void normalize() {
		FixedNum len = combine();
		// Both components are divided by the length from FixedNum.distance.
		x.divideBy(len);
		y.divideBy(len);
	}
	
	public void scale(short ratio) {
		x.multiplyInt(ratio);
		y.multiplyInt(ratio);
	}
	
	public void negate() {
		x.value *= -1;
		y.value *= -1;
	}
	
	public void multiply(int scale) {
		// scale is cast to short first, so values outside the short range wrap before scaling.
		x.scaleBy((short)scale);
		y.scaleBy((short)scale);
	}
	
	public void setXY(FixedNum x, FixedNum y) {
		this.x.set(x);
		this.y.set(y);
	}
	
	public String toString() {
		return new StringBuffer("[")
					.append(x)
					.append(",")
					.append(y)
					.append("]")
					.toString();
	}
	
	public short distance(short x1, short y1) {
		// Chebyshev distance on the whole parts: the larger of the two axis differences. Example:
		// whole parts (5,2) against (1,4) give max(4,2) = 4.
		return (short)Math.max(
					Math.abs(x.intPart() -
								x1), 
					Math.abs(y.intPart() -
								y1));
	}
	
}
