/*
 * Splits a comma-separated ranking text into the caller's row and parallel name, level and score
 * arrays, kept in static fields for the getters; loadTable must run first, and each call replaces
 * the previous table.
 */
package unnamed;

/**
 * Parses a ranking table text: the caller's row, then name, level and score of each row, all
 * separated by commas, e.g. "1,Ann,3,900,Bob,2,400".
 */
public final class StringTable {
	
	private static String text;
	private static int pos;
	
	private static int row;
	private static String[] names;
	private static int[] levels;
	private static int[] scores;
	
	public static void loadTable(String table) {
		text = table;
		pos = 0;
		int rows = 0;
		for(int i = table.indexOf(','); i != -1; i = table.indexOf(',', i + 1)) {
			rows++;
		}
		// There are three commas per row, so "1,Ann,3,900,Bob,2,400" has 6 commas and gives 2
		// rows.
		rows /= 3;
		row = Integer.parseInt(next());
		names = new String[rows];
		levels = new int[rows];
		scores = new int[rows];
		for(int i = 0; i < rows; i++) {
			names[i] = next();
			levels[i] = Integer.parseInt(next());
			scores[i] = Integer.parseInt(next());
		}
	}
	
	private static String next() {
		// Takes the field from pos up to the next comma, or to the end of the text, then moves pos
		// past that comma.
		int end = text.indexOf(',', pos);
		if(end == -1) {
			end = text.length();
		}
		String value = text.substring(pos, end);
		pos = end + 1;
		return value;
	}
	
	public static int getRow() {
		return row;
	}
	
	public static String[] getNames() {
		return names;
	}
	
	public static int[] getLevels() {
		return levels;
	}
	
	public static int[] getScores() {
		return scores;
	}
}
