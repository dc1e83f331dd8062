/*
 * Holds the outcome of a billing check as a serializable bean: a status code, booked, consumed and
 * available amounts, the period dates, warning thresholds, a logo flag and the protocols the
 * customer may not use. The class only stores these values; nothing here derives a status from the
 * amounts, dates or thresholds. Both dates are written to and read from JSON through
 * GsonUtil.DateAdapter. The list of forbidden protocols is created lazily, so its getter never
 * returns null.
 */
package de.cynomex.wfe.desktop.databeans;

import com.google.gson.annotations.JsonAdapter;

import de.cynomex.wfe.desktop.util.GsonUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BillingCheckResult implements Serializable {

	/**
	 * Java deserialization rejects data written under a different value, so changing it makes
	 * older serialized instances unreadable.
	 */
	private static final long serialVersionUID = 2111730788666763749L;

	/**
     * at the moment everything is okay
     */
    public static final Integer STATUS_OK = 0;
    
    /**
     * The user is assigned but not correctly
     */
    public static final Integer STATUS_NOVALID_BILLINGPERIOD = 1;
    
    /**
     * Consuming over the limit not permitted
     */
    public static final Integer STATUS_NOMORE_AVAILABLE = 2;
    
    /**
     * The end of the billing period will end 
     */
    public static final Integer STATUS_ENDOF_BILLINGPERIOD = 3;

    /**
     * The amount of remaining boocking is below a threshold 
     */
    public static final Integer STATUS_AMOUNT_WARNING = 4;
    
    /**
     * The remaining days are below a threshold (period) 
     */
    public static final Integer STATUS_PERIOD_WARNING = 5;

    
    /**
     * default status
     */
    private Integer status = STATUS_OK;
    
    /**
     * contains the total number of boocking
     */
    private Integer amountBoocked;
    
    /**
     * contains the number of already consumed 
     */
    private Integer amountConsumed;
    
    /**
     * contains the number of remaining
     */
    private Integer amountAvailable;
    
    /**
     * Gson uses GsonUtil.DateAdapter instead of its own Date handling for this field, both when
     * writing and when reading; the adapter sets the format.
     */
    @JsonAdapter(GsonUtil.DateAdapter.class) 
    private Date dateFrom;
    
    /**
     * Uses the same adapter as dateFrom, so both ends of the period share one JSON date format.
     */
    @JsonAdapter(GsonUtil.DateAdapter.class) 
    private Date dateTo;
    
    /**
     * Nullable like the other Integer fields; the bean stores the threshold as received and
     * compares nothing against it here.
     */
    private Integer amountThreshold;
    
    private Integer daysThreshold;
    
    private boolean customerWithLogo;

    /**
     * Stays null until a setter or the getter assigns it, for example after deserialization when
     * the data has no list; read it through getProtocolsNotPermitted, which fills in an empty
     * list.
     */
    private List<BillingProtocolsNotPermitted> protocolsNotPermitted;
    
    
    /**
	 * @return the amountAvailable
	 */
	public Integer getAmountAvailable() {
		return amountAvailable;
	}

	/**
	 * @return the amountBoocked
	 */
	public Integer getAmountBoocked() {
		return amountBoocked;
	}

	/**
	 * @return the amountConsumed
	 */
	public Integer getAmountConsumed() {
		return amountConsumed;
	}

	/**
	 * @return the amountThreshold
	 */
	public Integer getAmountThreshold() {
		return amountThreshold;
	}


	/**
	 * @return the dateFrom
	 */
	public Date getDateFrom() {
		return dateFrom;
	}

	/**
	 * @return the dateTo
	 */
	public Date getDateTo() {
		return dateTo;
	}

	/**
	 * @return the daysThreshold
	 */
	public Integer getDaysThreshold() {
		return daysThreshold;
	}

	/**
	 * @return the protocolsNotPermitted
	 */
	public List<BillingProtocolsNotPermitted> getProtocolsNotPermitted() {
		// The new list is stored in the field, so items a caller adds to the returned list become
		// part of this bean and are serialized with it.
		if (protocolsNotPermitted == null) {
			protocolsNotPermitted = new ArrayList<>();
		}
		return protocolsNotPermitted;
	}

	/**
	 * @return the status
	 */
	public Integer getStatus() {
		// A boxed Integer, like the STATUS_ constants, so compare with equals; it is null if
		// setStatus(null) was called.
		return status;
	}

	/**
	 * @return the customerWithLogo
	 */
	public boolean isCustomerWithLogo() {
		return customerWithLogo;
	}

	/**
	 * @param amountAvailable the amountAvailable to set
	 */
	public void setAmountAvailable(Integer amountAvailable) {
		this.amountAvailable = amountAvailable;
	}

	/**
	 * @param amountBoocked the amountBoocked to set
	 */
	public void setAmountBoocked(Integer amountBoocked) {
		this.amountBoocked = amountBoocked;
	}

	/**
	 * @param amountConsumed the amountConsumed to set
	 */
	public void setAmountConsumed(Integer amountConsumed) {
		this.amountConsumed = amountConsumed;
	}

	/**
	 * @param amountThreshold the amountThreshold to set
	 */
	public void setAmountThreshold(Integer amountThreshold) {
		this.amountThreshold = amountThreshold;
	}

	/**
	 * @param customerWithLogo the customerWithLogo to set
	 */
	public void setCustomerWithLogo(boolean customerWithLogo) {
		this.customerWithLogo = customerWithLogo;
	}

	/**
	 * @param dateFrom the dateFrom to set
	 */
	public void setDateFrom(Date dateFrom) {
		this.dateFrom = dateFrom;
	}

	/**
	 * @param dateTo the dateTo to set
	 */
	public void setDateTo(Date dateTo) {
		this.dateTo = dateTo;
	}

	/**
	 * @param daysThreshold the daysThreshold to set
	 */
	public void setDaysThreshold(Integer daysThreshold) {
		this.daysThreshold = daysThreshold;
	}

	/**
	 * @param protocolsNotPermitted the protocolsNotPermitted to set
	 */
	public void setProtocolsNotPermitted(List<BillingProtocolsNotPermitted> protocolsNotPermitted) {
		// Null is accepted; the next getProtocolsNotPermitted call replaces it with a new empty
		// list.
		this.protocolsNotPermitted = protocolsNotPermitted;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(Integer status) {
		this.status = status;
	}

	
}
