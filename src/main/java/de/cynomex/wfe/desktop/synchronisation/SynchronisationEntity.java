/*
 * Wraps one entity for transfer, together with the customer, project and protocol sync ids it
 * belongs to, an optional file name and an add-or-update action. The action is kept as the enum's
 * ordinal int, so it travels as a number in JSON, and getActionType maps it back.
 */
package de.cynomex.wfe.desktop.synchronisation;

public class SynchronisationEntity<T> {

	public enum Action {		
		ADDED, UPDATED		
	}
	
	/**
	 * Defaults to 0, which getActionType reads as ADDED when no action was given; reordering
	 * Action would change what stored numbers mean.
	 */
	private int action; // action
	private T entity; // entity
	private String syncIdCustomer; // customer id
	private String syncIdProject; // projekt id
	private String syncIdProtocol; // protokoll id
	
	private String file;  // Dateiname für Protokoll oder Fotos
		
	public SynchronisationEntity() {	}
	
	public SynchronisationEntity(T entity) {		
		this.entity = entity;
	}
	
	public SynchronisationEntity(T entity,Action action) {		
		this.entity = entity;
		this.action = action.ordinal();
	}
	
	public SynchronisationEntity(T entity, String syncIdCustomer) {
		this.entity = entity;
		this.syncIdCustomer = syncIdCustomer;
	}
	
	public SynchronisationEntity(T entity, String syncIdCustomer, Action action) {
		this.entity = entity;
		this.syncIdCustomer = syncIdCustomer;
		this.action = action.ordinal();
	}

	public void clearFile() {
		this.file = null;
	}
	
	public int getAction() {
		return action;
	}

	public Action getActionType() {
		// Indexes values() by the stored number, so 1 gives UPDATED; a number outside 0..1 throws
		// ArrayIndexOutOfBoundsException.
		return Action.values()[action];
	}
	
	/**
	 * @return the entity
	 */
	public T getEntity() {
		return entity;
	}

	
	public String getFile() {
		return file;
	}
	
	public String getSyncIdCustomer() {
		return syncIdCustomer;
	}

	public String getSyncIdProject() {
		return syncIdProject;
	}

	public String getSyncIdProtocol() {
		return syncIdProtocol;
	}
	
	public void setAction(Action action) {
		this.action = action.ordinal();
	}
	
	public void setAction(int action) {
		this.action = action;
	}
	
	/**
	 * @param entity
	 *            the entity to set
	 */
	public void setEntity(T entity) {
		this.entity = entity;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public void setSyncIdCustomer(String syncIdCustomer) {
		this.syncIdCustomer = syncIdCustomer;
	}

	public void setSyncIdProject(String syncIdProject) {
		this.syncIdProject = syncIdProject;
	}

	public void setSyncIdProtocol(String syncIdProtocol) {
		this.syncIdProtocol = syncIdProtocol;
	}
}
