package pt.jalsavo.jitt.agenda.entities;

/**
 * A header row in the events list (EventsAdapter), e.g. a day.
 */
public class Section {

	/**
	 * Set only by the constructor; there is no setter.
	 */
	private String title;

	public Section(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
