/*
 * Holds a country's code, name and code number, set only in the constructor and read through
 * getters, with no check for null on any of them.
 */
package es.valridor.idbcn.profile;

public class Country {

	private String countryCode;
	private String countryName;
	private String countryCodeNumber;

	public Country(String countryCode, String countryName, String countryCodeNumber) {
		this.countryCode = countryCode;
		this.countryName = countryName;
		this.countryCodeNumber = countryCodeNumber;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getCountryName() {
		return countryName;
	}

	public String getCountryCodeNumber() {
		return countryCodeNumber;
	}
}
