/*
 * Holds a protocol's stored data as one UTF-8 string, read whole from the protocol's data file by
 * the first constructor and written back whole by save. A missing file leaves json null, which
 * getJson reports as an empty Optional.
 */
package de.cynomex.wfe.desktop.model;

import de.cynomex.wfe.desktop.util.StorageUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Optional;

public class ProtocolJsonData {

    private final Protocol protocol;
    private final String json;

    public ProtocolJsonData(Protocol protocol) throws IOException {
        this.protocol = protocol;
        Path protocolFile = StorageUtil.getProtocolDataFile(protocol.getId()).toPath();
        if (Files.exists(protocolFile)) {
            this.json = Files.readString(protocolFile, StandardCharsets.UTF_8);
        }
        else {
            this.json = null;
        }
    }

    public ProtocolJsonData(Protocol protocol, String json) {
        this.protocol = protocol;
        this.json = json;
    }

    public void save() throws IOException {

        Path protocolFile = StorageUtil.getProtocolDataFile(protocol.getId()).toPath();
        // CREATE with TRUNCATE_EXISTING makes the file if needed or clears old content, so shorter
        // text leaves no stale tail.
        Files.writeString(protocolFile, json, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    public Optional<String> getJson() {
        return Optional.ofNullable(json);
    }
}
