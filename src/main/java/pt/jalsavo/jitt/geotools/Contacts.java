/*
 * Holds a place's contact and address text for serialization. Most getters treat null, an empty
 * string or a single space as absent and return null, so callers need to check only for null.
 */
package pt.jalsavo.jitt.geotools;

import java.io.Serializable;

public class Contacts implements Serializable {

	private static final long serialVersionUID = 1;
	
	private String phone = null;
	private String website = null;
	private String email = null;
	private String addressline1 = null;
	private String addressline2 = null;
	private String cep = null;
	private String city = null;
	private String getthere = null;
	
	public String getPhone() {
		
		// Only exact matches are filtered out. A phone of " " returns null, but two spaces are
		// returned unchanged.
		if( phone == null || phone.equals("") || phone.equals(" ") )
			return null;
		
		return phone;
	}
	
	/**
	 * Setters store values as given, and the blank check happens on read. An empty phone set here
	 * therefore reads back as null.
	 */
	public void setPhone(String phone) {
		this.phone = phone;
	}
	
	public String getWebsite() {
		
		if( website == null || website.equals("") || website.equals(" ") )
			return null;
		
		return website;
	}
	
	public void setWebsite(String website) {
		this.website = website;
	}
	
	public String getEmail() {
		
		if( email == null || email.equals("") || email.equals(" ") )
			return null;
		
		return email;
		
	}

	public void setEmail(String email) {
		this.email = email;
	}
	
	public String getAddressline1() {
		
		if( addressline1 == null || addressline1.equals("") || addressline1.equals(" ") )
			return null;
		
		return addressline1;
	}
	
	public void setAddressline1(String addressline1) {
		this.addressline1 = addressline1;
	}
	
	public String getAddressline2() {

		if( addressline2 == null || addressline2.equals("") || addressline2.equals(" ") )
			return null;
		
		return addressline2;
	}
	
	public void setAddressline2(String addressline2) {
		this.addressline2 = addressline2;
	}
	
	public String getCep() {
		
		if( cep == null || cep.equals("") || cep.equals(" ") )
			return null;
		
		return cep;
	}
	
	public void setCep(String cep) {
		this.cep = cep;
	}
	
	/**
	 * Unlike the other getters, the city value is returned unfiltered, so it can come back as an
	 * empty string or a single space.
	 */
	public String getCity() {
		return city;
	}
	
	public void setCity(String city) {
		this.city = city;
	}

	/**
	 * @return the getthere
	 */
	public String getGetthere() {
		// Applies the same blank-to-null rule as the phone, website, email, address and cep
		// getters.
		if( getthere == null || getthere.equals("") || getthere.equals(" ") )
			return null;
		
		return getthere;
	}

	/**
	 * @param getthere the getthere to set
	 */
	public void setGetthere(String getthere) {
		this.getthere = getthere;
	}

}
