/*
 * Process-wide holder for one list of retest protocol entries. getInstance creates the single
 * instance on first use, and the list is shared by every caller through it.
 */
package de.cynomex.wfe.desktop.model;

import de.cynomex.wfe.desktop.databeans.ProtocolRetestDTO;

import java.util.List;

public class RetestProtocolListSingelton {
    private static RetestProtocolListSingelton instance = null;

    private List<ProtocolRetestDTO> protocolsForRetest;

    private RetestProtocolListSingelton() {
    }

    public static RetestProtocolListSingelton getInstance() {
        if (instance == null) {
            instance = new RetestProtocolListSingelton();
        }
        return instance;
    }

    /**
     * Returns null until setProtocolsForRetest is called, and otherwise the same list reference
     * that was stored.
     */
    public List<ProtocolRetestDTO> getProtocolsForRetest() {
        return protocolsForRetest;
    }

    public void setProtocolsForRetest(List<ProtocolRetestDTO> protocolsForRetest) {
        this.protocolsForRetest = protocolsForRetest;
    }

}
