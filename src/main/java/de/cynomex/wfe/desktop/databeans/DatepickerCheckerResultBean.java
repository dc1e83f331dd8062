/*
 * Public fields with no accessors or defaults: isGoodDate starts false and returnDate starts null.
 */
package de.cynomex.wfe.desktop.databeans;

import java.util.Date;

/**
 * Wrapper to return the result from the datepicker which needs to check the date based on rule like
 * holidays etc
 */
public class DatepickerCheckerResultBean {

	public boolean isGoodDate;
	public Date returnDate;
	
}
