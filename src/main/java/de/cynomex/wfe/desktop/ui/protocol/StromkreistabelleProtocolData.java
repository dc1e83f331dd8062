/*
 * Wraps one JSON string in a ProtocolData backed by a fresh Protocol whose type has circuit data
 * version 3, storing the string as the only element of a one-item list under extra-value key
 * "P002".
 */
package de.cynomex.wfe.desktop.ui.protocol;

import de.cynomex.wfe.desktop.model.Protocol;
import de.cynomex.wfe.desktop.model.ProtocolData;
import de.cynomex.wfe.desktop.model.ProtocolType;

import java.util.Arrays;
import java.util.Map;

public class StromkreistabelleProtocolData extends ProtocolData {

	public StromkreistabelleProtocolData(String stromkreiseJson) {
		super(new Protocol(), "");
		ProtocolType protocolType = new ProtocolType();
		protocolType.setCircuitDataVersion(3);
		protocol.setType(protocolType);
		setExtraValues(Map.of("P002", Arrays.asList(stromkreiseJson)));
	}
}
