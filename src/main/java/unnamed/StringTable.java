package unnamed;

/**
 * Parses a ranking table text: the caller's row, then name, level and score of each row, all
 * separated by commas, e.g. "1,Ann,3,900,Bob,2,400".
 */
public final class StringTable {
	
	private static String text;
	private static int pos;
	
	private static int firstValue;
	private static String[] names;
	private static int[] valuesA;
	private static int[] valuesB;
	
	public static void loadTable(String table) {
		text = table;
		pos = 0;
		int rows = 0;
		for(int i = table.indexOf(','); i != -1; i = table.indexOf(',', i + 1)) {
			rows++;
		}
		rows /= 3;
		firstValue = Integer.parseInt(next());
		names = new String[rows];
		valuesA = new int[rows];
		valuesB = new int[rows];
		for(int i = 0; i < rows; i++) {
			names[i] = next();
			valuesA[i] = Integer.parseInt(next());
			valuesB[i] = Integer.parseInt(next());
		}
	}
	
	private static String next() {
		int end = text.indexOf(',', pos);
		if(end == -1) {
			end = text.length();
		}
		String value = text.substring(pos, end);
		pos = end + 1;
		return value;
	}
	
	public static int getFirstValue() {
		return firstValue;
	}
	
	public static String[] getNames() {
		return names;
	}
	
	public static int[] getValuesA() {
		return valuesA;
	}
	
	public static int[] getValuesB() {
		return valuesB;
	}
}
