package de.cynomex.wfe.desktop.synchronisation;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups one entity type's changes for a sync message: the added and changed wrapped entities plus
 * the ids of deleted ones. Each getter creates an empty list when its field is null, for example
 * when Gson leaves a missing JSON field unset or a setter receives null. Callers can then iterate
 * or add without null checks.
 */
public class SynchronisationExchangeObject<T> {

	private List<SynchronisationEntity<T>> added;
	private List<SynchronisationEntity<T>> changed;
	private List<String> deleted;

	public List<SynchronisationEntity<T>> getAdded() {
		if (added == null)
			added = new ArrayList<SynchronisationEntity<T>>();

		return added;
	}

	public List<SynchronisationEntity<T>> getChanged() {
		if (changed == null)
			changed = new ArrayList<SynchronisationEntity<T>>();

		return changed;
	}

	public List<String> getDeleted() {
		if (deleted == null)
			deleted = new ArrayList<String>();

		return deleted;
	}

	/**
	 * @param added
	 *            the added to set
	 */
	public void setAdded(List<SynchronisationEntity<T>> added) {
		this.added = added;
	}

	/**
	 * @param changed
	 *            the changed to set
	 */
	public void setChanged(List<SynchronisationEntity<T>> changed) {
		this.changed = changed;
	}

	/**
	 * @param deleted
	 *            the deleted to set
	 */
	public void setDeleted(List<String> deleted) {
		this.deleted = deleted;
	}

}
