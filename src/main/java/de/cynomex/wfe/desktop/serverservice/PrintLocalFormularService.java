/*
 * Loads a protocol's data into ProtocolData and keeps its key values and the extra values for the
 * protocol's type as instance state.
 */
package de.cynomex.wfe.desktop.serverservice;

import de.cynomex.wfe.desktop.model.Protocol;
import de.cynomex.wfe.desktop.model.ProtocolData;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class PrintLocalFormularService {

    private ProtocolData data;
    private String keyValues;
    private List<String> extraValues;
    private static final String PDF_NAME = "Protokoll.pdf";

    public void printPdfFile(Protocol protocol) {
        readDataFile(protocol);
    }

    /**
     * liest Schlüsselwerte und Zusatzwerte aus dem Protokoll
     */
    private void readDataFile(Protocol protocol) {
        try {
            data = new ProtocolData(protocol);
            // The extra values are picked per protocol type through the type's protocol key.
            extraValues = data.getExtraValues().get(protocol.getType().getProtocolKey());
            keyValues = data.getKeyValues();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void printFormular(Protocol protocol, Map<String, String> keyValues, Map<String, List<String>> extraValues) throws IOException {
    }
}
