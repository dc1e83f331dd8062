/*
 * Carries a list of UidMapping entries as one object; the list reference is stored and returned as
 * given and can be replaced.
 */
package de.cynomex.wfe.desktop.synchronisation;

import java.util.List;

public class UidMappingExchangeObject {

	private List<UidMapping> mappings;

	public UidMappingExchangeObject(List<UidMapping> mappings) {
		this.mappings = mappings;
	}

	public List<UidMapping> getMappings() {
		return mappings;
	}

	public void setMappings(List<UidMapping> mappings) {
		this.mappings = mappings;
	}

}
