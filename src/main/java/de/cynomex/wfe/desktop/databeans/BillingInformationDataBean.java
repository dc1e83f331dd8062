/*
 * Pairs a BillingCheckResult with a status of its own and a message number. The outer status uses
 * the STATUS_OK and STATUS_ERROR values declared here, which are separate from the status codes
 * inside BillingCheckResult.
 */
package de.cynomex.wfe.desktop.databeans;

public class BillingInformationDataBean {

	public static final int STATUS_OK = 0;
	public static final int STATUS_ERROR = 1; 
	
	private BillingCheckResult checkResult;
	/**
	 * Starts as STATUS_OK; the int constants are autoboxed into this Integer field.
	 */
	private Integer status = STATUS_OK;
	private String messageNumber;
	
	
	/**
	 * @return the checkResult
	 */
	public BillingCheckResult getCheckResult() {
		return checkResult;
	}
	
	/**
	 * @param checkResult the checkResult to set
	 */
	public void setCheckResult(BillingCheckResult checkResult) {
		this.checkResult = checkResult;
	}
	/**
	 * @return the status
	 */
	public Integer getStatus() {
		return status;
	}
	/**
	 * @param status the status to set
	 */
	public void setStatus(Integer status) {
		this.status = status;
	}
	/**
	 * @return the messageNumber
	 */
	public String getMessageNumber() {
		return messageNumber;
	}
	/**
	 * @param messageNumber the messageNumber to set
	 */
	public void setMessageNumber(String messageNumber) {
		this.messageNumber = messageNumber;
	}
	
	
}
