/*
 * Serializable wrapper for a list of inverters; the list starts null.
 */
package de.cynomex.wfe.desktop.model;

import java.io.Serializable;
import java.util.List;

public class P006InverterArray implements Serializable {

	private static final long serialVersionUID = 1L;
	public List<P006Inverter> inverterList;
}
