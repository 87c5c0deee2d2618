/*
 * Holds one agenda event as plain mutable fields behind getters and setters. copy takes a snapshot
 * of the current values into a new instance.
 */
package pt.jalsavo.jitt.agenda.entities;

import java.util.Date;

/**
 * An event of the city agenda, read from a feed and its page and stored in events.db.
 */
public class Event {

	private String id;
	private String title;
	private String link;
	private String description;
	private Date start_date;
	private Date end_date;
	private String category;
	private String where;
	private String image;
	private Date published;
	private String openingTime;
	private String closingTime;
	/**
	 * Latitude and longitude stay 0.0 until set, so an event with no location reads as the point
	 * 0,0.
	 */
	private double latitude;
	private double longitude;

	/** A field copy: the parsers fill one instance per feed and keep a copy of each item. */
	public Event copy() {
		// Each field is assigned by hand, so a field added to the class must be added here too, or
		// copies will lose it.
		Event e = new Event();
		e.id = id;
		e.title = title;
		e.link = link;
		e.description = description;
		// The Date objects are shared, not cloned. Calling setTime on the copy's start date also
		// changes the original's, while setStart_date on either one replaces only its own
		// reference.
		e.start_date = start_date;
		e.end_date = end_date;
		e.category = category;
		e.where = where;
		e.image = image;
		e.published = published;
		e.openingTime = openingTime;
		e.closingTime = closingTime;
		// Primitive doubles, so these are true copies.
		e.latitude = latitude;
		e.longitude = longitude;
		return e;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getStart_date() {
		return start_date;
	}

	public void setStart_date(Date start_date) {
		this.start_date = start_date;
	}

	public Date getEnd_date() {
		return end_date;
	}

	public void setEnd_date(Date end_date) {
		this.end_date = end_date;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public Date getPublished() {
		return published;
	}

	public void setPublished(Date published) {
		this.published = published;
	}

	public String getOpeningTime() {
		return openingTime;
	}

	public void setOpeningTime(String openingTime) {
		this.openingTime = openingTime;
	}

	public String getClosingTime() {
		return closingTime;
	}

	public void setClosingTime(String closingTime) {
		this.closingTime = closingTime;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
