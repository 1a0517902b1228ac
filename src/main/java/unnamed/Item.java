package unnamed;

/**
 * One row of a ranking, as GameLoader.setItems takes it.
 */
public interface Item {
	
	public String getLabel();
	
	public int getLevel();
	
	public int getScore();
}
