package unnamed;

/**
 * Fixed-point number with 8 fraction bits: value 256 is 1.0.
 */
public final class FixedNum {
	
	public int value;
	
	public FixedNum() {
	}
	
	public FixedNum(short whole) {
		setWhole(whole);
	}
	
	public void setWhole(short whole) {
		value = whole << 8;
	}
	
	public void set(FixedNum other) {
		value = other.value;
	}
	
	public void addValue(FixedNum other) {
		value += other.value;
	}
	
	public void subtractValue(FixedNum other) {
		value -= other.value;
	}
	
	public void addWhole(short whole) {
		value += whole << 8;
	}
	
	/**
	 * Adds raw units: 384 is one and a half.
	 */
	public void addInt(int raw) {
		value += raw;
	}
	
	/**
	 * Multiplies by a fixed-point factor, such as a sine from sin().
	 */
	public void scaleBy(short factor) {
		// The long product keeps large values from overflowing before the shift. For example, 512
		// (2.0) times 128 (0.5) gives 256 (1.0).
		value = (int)(((long)value * factor) >> 8);
	}
	
	public void multiplyInt(short whole) {
		value *= whole;
	}
	
	public void divideBy(FixedNum divisor) {
		// A divisor with a value of zero throws ArithmeticException.
		value = (int)(((long)value << 8) / divisor.value);
	}
	
	public void divideShort(short whole) {
		value /= whole;
	}
	
	public void negate() {
		value = -value;
	}
	
	/**
	 * The whole part, rounded down.
	 */
	public int intPart() {
		// The arithmetic shift floors toward minus infinity, so -384 (-1.5) gives -2.
		return value >> 8;
	}
	
	/**
	 * Sine of an angle in degrees, any sign or size, as an 8-bit fixed value.
	 */
	public static short sin(short degrees) {
		// The result is rounded to the nearest unit: 90 gives 256 and 30 gives 128.
		return (short)Math.floor(Math.sin(Math.toRadians(degrees)) * 256 + 0.5);
	}
	
	public static short cos(short degrees) {
		return sin((short)(90 - degrees));
	}
	
	/**
	 * Length of the vector (x, y).
	 */
	public static FixedNum distance(FixedNum x, FixedNum y) {
		FixedNum length = new FixedNum();
		// Squaring in double avoids int overflow; the result is in raw units, like its inputs.
		length.value = (int)Math.sqrt((double)x.value * x.value + (double)y.value * y.value);
		return length;
	}
	
	public String toString() {
		return String.valueOf(value / 256f);
	}
	
}
