/*
 * Plain data holder implementing City, in which the ids, prefixes and name start as empty strings
 * and the text fields start as null. The City id, played and coordinate methods have no backing
 * fields. Their getters return 0 or null, and their setters discard the argument, so values set
 * through them cannot be read back.
 */
package pt.jalsavo.jitt.dbtools;

import pt.jalsavo.jitt.geotools.City;

public class DBCity2 implements City {

	String city_id = "";

	String country_prefix = "";
	String city_prefix = "";
	String name = "";
	String description;
	String get_there;
	String map;
	String obs;

	DBAsset2 asset = null;

	public String getCity_id() {
		return city_id;
	}

	public void setCity_id(String city_id) {
		this.city_id = city_id;
	}

	public String getCity_prefix() {
		return city_prefix;
	}

	public void setCity_prefix(String city_prefix) {
		this.city_prefix = city_prefix;
	}

	public String getCountry_prefix() {
		return country_prefix;
	}

	public void setCountry_prefix(String country_prefix) {
		this.country_prefix = country_prefix;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getGet_there() {
		return get_there;
	}

	public void setGet_there(String get_there) {
		this.get_there = get_there;
	}

	public String getMap() {
		return map;
	}

	public void setMap(String map) {
		this.map = map;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getObs() {
		return obs;
	}

	public void setObs(String obs) {
		this.obs = obs;
	}

	@Override
	public long getId() {
		return 0;
	}

	@Override
	public void setId(long id) {
		
	}

	@Override
	public Boolean getPlayed() {
		// Returns null rather than false, so a caller that unboxes it to boolean gets a
		// NullPointerException.
		return null;
	}

	@Override
	public void setPlayed(Boolean played) {
		
	}

	@Override
	public float getLat() {
		return 0;
	}

	@Override
	public float getLon() {
		return 0;
	}

	@Override
	public void setLat(float lat) {
		
	}

	@Override
	public void setLon(float lon) {
		
	}
	
	
}
