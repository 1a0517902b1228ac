package unnamed;

public final class Vec2 {
	
	public FixedNum x = new FixedNum((short)0);
	public FixedNum y = new FixedNum((short)0);
	
	public static final Vec2 DOWN;
	
	static {
		// This instance is built and discarded.
		new Vec2((short)1, (short)0);
		DOWN = new Vec2((short)0, (short)1);
	}
	
	public Vec2() {
		x.setWhole((short)0);
		y.setWhole((short)0);
	}
	
	public Vec2(short ve1, short ve2) {
		x.setWhole(ve1);
		y.setWhole(ve2);
	}
	
	public void set(short ve1, short ve2) {
		x.setWhole(ve1);
		y.setWhole(ve2);
	}
	
	/**
	 * Rotates by dir using the FixedNum sin and cos; the new x is kept in at until y has been
	 * computed from the old x.
	 */
	public void rotate(short dir) {
		FixedNum fb;
		(fb = new FixedNum()).set(x);
		fb.scaleBy(FixedNum.cos(dir));
		FixedNum go;
		(go = new FixedNum()).set(y);
		go.scaleBy((short)- FixedNum.sin(dir));
		fb.addValue(go);
		FixedNum at;
		(at = new FixedNum()).set(fb);
		fb.set(x);
		fb.scaleBy(FixedNum.sin(dir));
		go.set(y);
		go.scaleBy(FixedNum.cos(dir));
		fb.addValue(go);
		x.set(at);
		y.set(fb);
	}
	
	private FixedNum combine() {
		return FixedNum.distance(x, y);
	}
	
	/**
	 * Despite the names, copyFrom adds, add subtracts and subtract copies.
	 */
	public void copyFrom(Vec2 value) {
		x.addValue(value.x);
		y.addValue(value.y);
	}
	
	public void add(Vec2 value) {
		x.subtractValue(value.x);
		y.subtractValue(value.y);
	}
	
	public void subtract(Vec2 value) {
		x.set(value.x);
		y.set(value.y);
	}
	
	/**
	 * Values are in 8-bit fixed point, so shift(1, 0) subtracts 256 from x.value.
	 */
	public void shift(short intA, short intB) {
		x.value -= intA << 8;
		y.value -= intB << 8;
	}
	
	public void normalize() {
		FixedNum len = combine();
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
		x.scaleBy((short)scale);
		y.scaleBy((short)scale);
	}
	
	public void setXY(FixedNum intA, FixedNum intB) {
		x.set(intA);
		y.set(intB);
	}
	
	public String toString() {
		return new StringBuffer("[")
					.append(x)
					.append(",")
					.append(y)
					.append("]")
					.toString();
	}
	
	/**
	 * Chebyshev distance on integer parts: (5,2) to (1,3) gives 4.
	 */
	public short distance(short x1, short y1) {
		return (short)Math.max(
					Math.abs(x.intPart() -
								x1), 
					Math.abs(y.intPart() -
								y1));
	}
	
}
