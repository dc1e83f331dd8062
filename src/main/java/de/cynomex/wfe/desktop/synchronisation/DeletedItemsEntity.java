/*
 * Carries the uids deleted on one side together with the simple class name of their type; the
 * client checks that name before acknowledging and applying the deletions.
 */
package de.cynomex.wfe.desktop.synchronisation;

import java.util.List;

public class DeletedItemsEntity {
	private List<String> deletedItems;
	private String type;

	public DeletedItemsEntity() {
	}

	public DeletedItemsEntity(Class<?> classType, List<String> deletedItems) {
		this.type = classType.getSimpleName();
		this.deletedItems = deletedItems;
	}

	public List<String> getDeletedItems() {
		return deletedItems;
	}

	public String getType() {
		return type;
	}

	public void setDeletedItems(List<String> deletedItems) {
		this.deletedItems = deletedItems;
	}

	public void setType(String type) {
		this.type = type;
	}
}
