/*
 * Holds one score-table row made of a label, a level and a score. Getters read the fields, and the
 * static setters change them on the entry passed in. The public constructor only runs the private
 * empty one, so the fields start as null and 0.
 */
package unnamed;

public final class ScoreEntry implements Item {
    private String label;
    private int level;
    private int score;
 
    private ScoreEntry() {
    }
 
    public final String getLabel() {
        return this.label;
    }
 
    public final int getScore() {
        return this.score;
    }
 
    public final int getLevel() {
        return this.level;
    }
 
    public ScoreEntry(ServerLink requestProcess, ScoreEntry scoreentry1) {
        this();
    }

    public static void setLabel(ScoreEntry scoreEntryInstance, String value) {
        scoreEntryInstance.label = value;
    }

    public static void setLevel(ScoreEntry scoreEntryInstance, int value) {
        scoreEntryInstance.level = value;
    }

    public static void setScore(ScoreEntry scoreEntryInstance, int value) {
        scoreEntryInstance.score = value;
    }
}
