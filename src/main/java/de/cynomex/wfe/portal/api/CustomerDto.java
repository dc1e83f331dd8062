/*
 * Public-field record of a customer number, three name lines and an address.
 */
package de.cynomex.wfe.portal.api;

public class CustomerDto {

	public String number;
	public String name1;
	public String name2;
	public String name3;
	public String street;
	public String zipCode;
	public String city;
}
