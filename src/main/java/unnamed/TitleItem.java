package unnamed;

/**
 * Carries the reply text LevelTimer hands the waiting ServerLink.
 */
public final class TitleItem {
	
	/**
	 * Final, so the text cannot change once it has been handed over.
	 */
	public final String text;
	
	public TitleItem(String text) {
		this.text = text;
	}
}
