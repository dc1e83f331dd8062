/*
 * Holds one protocol's form values and stores them in a gzip-compressed UTF-8 text file. The file
 * has a JSON head line, then URL-encoded "key:value" body lines, then optional "Section_<key>"
 * blocks whose lines become extra values. readData splits that file into the raw keyValues text
 * and the extraValues map. getValues lazily decodes keyValues into a map, and setValues re-encodes
 * a map into keyValues. saveData rotates up to nine numbered backups before rewriting the file,
 * and initKeyValues seeds a new protocol from an old one, optionally copying a reset P002 circuit
 * table and P006 inverter table.
 */
package de.cynomex.wfe.desktop.model;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import de.cynomex.foundation.string.StringUtils;
import de.cynomex.pdfbox.model.PdfBoxField;
import de.cynomex.wfe.desktop.util.ProtocolPackageUtil;
import de.cynomex.wfe.desktop.util.StorageUtil;
import de.cynomex.wfe.pdfpackage.model.ProtocolPackage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtocolData {

    private static final Logger logger = LoggerFactory.getLogger(ProtocolData.class);

    /**
     * Head line: protocolId and formTypeVersion go in unquoted as numbers and formTypeKey goes in
     * quoted; readData reads this line back only to check that the file is not empty.
     */
    private static final String HEAD_TEMPLATE = "{ \"protocolId\" : %s, \"formTypeId\" : %s, \"formTypeKey\" : \"%s\", \"formTypeVersion\" : %s }";

    /**
     * Row fields kept by copyRows when a version-3-or-later circuit table is copied; every other
     * row field is skipped.
     */
    private static final List<String> CIRCUIT_DATA_ROW_COPY_FIELDNAMES = Arrays.asList( "number", "zielbezeichnung", "kabelTyp", "leiterAnzahl", "leiterQuerschnitt", "ueberstrom_Charakteristik", "ueberstrom_I_n", "rcd_Charakteristik", "rcd_I_n", "rcd_I_delta_n");

    /**
     * Shared instance used both to stream circuit JSON and to map the inverter table to and from
     * P006InverterArray.
     */
    private static Gson gson = new Gson();

    protected Protocol protocol;
    /**
     * Decoded view of keyValues; null means not parsed yet, and getValues fills it on demand.
     */
    private Map<String, String> values;
    /**
     * Section blocks keyed by the text after "Section_", each list holding that section's lines in
     * file order.
     */
    private Map<String, List<String>> extraValues;
    /**
     * Raw body text with one "key:URL-encoded value" line per entry, each ending in "\n"; saveData
     * writes it as is.
     */
    private String keyValues;

    /**
     * Reads the stored file at once, so it can throw; a missing file gives empty keyValues and no
     * sections.
     */
    public ProtocolData(Protocol protocol) throws IOException {
        this.protocol = protocol;
        readData();
    }

    /**
     * Takes the body text without touching the file; extraValues stays null until getExtraValues
     * or setExtraValues is called.
     */
    public ProtocolData(Protocol protocol, String keyValues) {
        this.protocol = protocol;
        this.keyValues = keyValues;
    }

    /**
     * Turns the row-text circuit table into the JSON layout {flags..., "rows":[...]}; entry 0
     * carries flags and entries 1 onward carry one circuit each.
     */
    private String copyCircuitDataBelowVersion3(List<String> circuitValues) {
        if (circuitValues == null || circuitValues.isEmpty())
            return "";

        try (StringWriter stringWriter = new StringWriter();
                JsonWriter jsonWriter = gson.newJsonWriter(stringWriter)) {

            jsonWriter.beginObject();
            // Flags aus der ersten Zeile übernehmen

            String firstRow = circuitValues.get(0);
            // A row of 11 or more characters is needed; a '1' at index 3, 5, 7 or 9 sets z_s, i_a,
            // z_i or i_k, and a shorter row writes no flags at all.
            if (firstRow.length() > 10) {
                jsonWriter.name("z_s").value(firstRow.charAt(3) == '1');
                jsonWriter.name("i_a").value(firstRow.charAt(5) == '1');
                jsonWriter.name("z_i").value(firstRow.charAt(7) == '1');
                jsonWriter.name("i_k").value(firstRow.charAt(9) == '1');
            }
            jsonWriter.name("rows").beginArray();

            for (int i = 1; i < circuitValues.size(); i++) {
                // Rows are stored URL-encoded, so they are decoded before splitting.
                String row = URLDecoder.decode(circuitValues.get(i), "UTF-8");
                int index = row.indexOf(":");
                // Text up to the first ':' is dropped (a row without ':' is kept whole, since
                // indexOf gives -1), then the rest splits on '#' into at most 18 parts; index 11
                // is read, so a row needs at least 12 parts. Example: "7:3#Licht#NYM#..." gives
                // number "3", zielbezeichnung "Licht", kabelTyp "NYM".
                String[] parts = row.substring(index + 1).split("#", 18);

                jsonWriter.beginObject();

                jsonWriter.name("number").value(parts[0].trim());
                jsonWriter.name("zielbezeichnung").value(parts[1].trim());
                jsonWriter.name("kabelTyp").value(parts[2].trim());
                jsonWriter.name("leiterAnzahl").value(parts[3].trim());
                jsonWriter.name("leiterQuerschnitt").value(parts[4].trim());
                jsonWriter.name("ueberstrom_Charakteristik").value(parts[5].trim());
                jsonWriter.name("ueberstrom_I_n").value(parts[6].trim());
                // Only parts 0 to 6 and 11 are written, so rows copied this way carry eight fields
                // and never rcd_I_n or rcd_I_delta_n.
                jsonWriter.name("rcd_Charakteristik").value(parts[11].trim());

                jsonWriter.endObject();

            }

            jsonWriter.endArray().endObject();
            jsonWriter.flush();

            return stringWriter.toString();

        } catch (IOException e) {
            // On any read or write failure the copy falls back to "", which the caller stores as
            // the single P002 entry.
            logger.error("Could not copy circuitData - returning empty data", e);
        }
        return "";
    }

    /**
     * Parses only the first list entry as one JSON object and streams it into a new one: the four
     * flags and rcdUL are copied, rows are filtered through copyRows, and other top-level names
     * are read and dropped.
     */
    private String copyCircuitDataFromVersion3(List<String> circuitValues) {
        if (circuitValues == null || circuitValues.isEmpty())
            return "";

        try (JsonReader jsonReader = gson.newJsonReader(new StringReader(circuitValues.get(0)));
                StringWriter stringWriter = new StringWriter();
                JsonWriter jsonWriter = gson.newJsonWriter(stringWriter)) {

            jsonReader.beginObject();
            jsonWriter.beginObject();

            while (jsonReader.hasNext()) {
                String name = jsonReader.nextName();
                switch (name) {
                    case "z_s":
                    case "i_a":
                    case "z_i":
                    case "i_k":
                        jsonWriter.name(name).value(jsonReader.nextBoolean());
                        break;

                    case "rcdUL":
                        jsonWriter.name(name).value(jsonReader.nextString());
                        break;

                    case "rows":
                        copyRows(jsonReader, jsonWriter);
                        break;
                    default:
                        // Unknown top-level members are consumed so the reader stays in step, but
                        // they are not written to the copy.
                        jsonReader.nextString();
                }
            }

            jsonWriter.endObject();
            jsonWriter.flush();

            return stringWriter.toString();

        } catch (IOException e) {
            logger.error("Could not copy circuitData - returning empty data", e);
        }
        return "";
    }

    /**
     * Parses the first entry into P006InverterArray, blanks the per-inverter and per-string
     * measured values, and returns the re-serialised JSON as a one-entry list.
     */
    private List<String> copyGleichrichterTabelle(List<String> inverterValues) {
        List<String> newExtraValues = new ArrayList<String>();

        String json = inverterValues.get(0);

        P006InverterArray inverterArray = gson.fromJson(json, P006InverterArray.class);

        for (P006Inverter inverter : inverterArray.inverterList) {
            // zurück setzen
            inverter.bestrahlungsstaerke = "";
            inverter.wmoder = "";
            inverter.witterungsbedingungen = "";
            inverter.ckNetzausfall = false;
            inverter.ckFunktion = false;
            inverter.ckDurchgaengig = false;
            for (P006Strand strand : inverter.strandList) {
                strand.polaritaet = "";
                strand.spannung = "";
                strand.negativ = "";
                strand.positiv = "";
                strand.muoc = "";
                strand.misc = "";
                strand.umpp = "";
                strand.impp = "";
            }
        }

        // Fields not reset above are written back as they were read.
        newExtraValues.add(gson.toJson(inverterArray));
        return newExtraValues;

    }

    /**
     * Writes the "rows" name itself, so the caller must have read the name but not written it. Per
     * row object, only names in CIRCUIT_DATA_ROW_COPY_FIELDNAMES are copied as strings and the
     * rest are skipped, so a row with none of them still yields {}.
     */
    private void copyRows(JsonReader jsonReader, JsonWriter jsonWriter) throws IOException {

        jsonReader.beginArray();

        jsonWriter.name("rows").beginArray();

        while (jsonReader.hasNext()) {
            jsonReader.beginObject();
            jsonWriter.beginObject();

            while (jsonReader.hasNext()) {
                String name = jsonReader.nextName();
                if (CIRCUIT_DATA_ROW_COPY_FIELDNAMES.contains(name)) {
                    jsonWriter.name(name).value(jsonReader.nextString());
                }
                else {
                    jsonReader.skipValue();
                }
            }

            jsonReader.endObject();
            jsonWriter.endObject();
        }

        jsonReader.endArray();
        jsonWriter.endArray();
    }

    /**
     * The converter is chosen by the old protocol type's circuit data version: below 3 the
     * row-text format, 3 or higher the JSON format. The result is a fixed-size one-element list.
     */
    private List<String> copyStromkreistabelle(ProtocolData fromData) {

        Integer circuitDataVersion = fromData.getProtocol().getType().getCircuitDataVersion();

        List<String> circuitValues = fromData.extraValues.get("P002");

        String circuitDataJsonString;

        if (circuitDataVersion < 3) {
            circuitDataJsonString = copyCircuitDataBelowVersion3(circuitValues);
        }
        else {
            circuitDataJsonString = copyCircuitDataFromVersion3(circuitValues);
        }

        return Arrays.asList(circuitDataJsonString);

    }

    /**
     * Creates the map on first use so callers can put sections without a null check; saveData
     * reads the field directly, so a map never created means no sections are written.
     */
    public Map<String, List<String>> getExtraValues() {
        if (extraValues == null) {
            extraValues = new HashMap<String, List<String>>();
        }
        return extraValues;
    }

    /**
     * Fills HEAD_TEMPLATE from the protocol id and its type's id, key and version.
     */
    private String getHead() {
        return String.format(HEAD_TEMPLATE, protocol.getId().toString(), protocol.getType().getId(), protocol.getType().getProtocolKey(), Integer.toString(protocol.getType().getVersion()));
    }

    public String getKeyValues () {
        return keyValues;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    /**
     * While values is null, parseBody decodes keyValues; later calls return the same map until
     * update clears it.
     */
    public Map<String, String> getValues() {
        if (values == null) {
            parseBody();
        }

        return values;
    }

    /**
     * Seeds and saves this protocol's data from oldProtocol's stored file, which is read from disk
     * here. Nothing is changed or written when oldProtocol's type is dynamic.
     */
    public void initKeyValues(Protocol oldProtocol, Customer customer, boolean isCopy) throws IOException {

        if (oldProtocol.getType().isDynamicProtocol())
            return;

        // Field names come from this protocol's type, while copied values are looked up in
        // oldProtocol's data.
        ProtocolPackage pPackage = ProtocolPackageUtil.readPackage(protocol.getType());

        ProtocolData fromData = new ProtocolData(oldProtocol);

        HashMap<String, String> initValues = new HashMap<String, String>();

        for (PdfBoxField field : pPackage.getFields()) {

            // With isCopy, a field flagged as template takes the old value under the same name, or
            // "" if absent; a null flag counts as not a template.
            if (isCopy && field.getTemplate() != null && field.getTemplate()) {
                initValues.put(field.getName(), StringUtils.nullToEmptyString(fromData.getValues().get(field.getName())));
            }

            // Prefix matches catch numbered variants such as "Auftrags_Nr_1" and overwrite any
            // template value copied just above.
            if (field.getName().startsWith("Auftrags_Nr"))
                initValues.put(field.getName(), StringUtils.nullToEmptyString(protocol.getNumber()));

            if (field.getName().startsWith("Kundennummer"))
                initValues.put(field.getName(), StringUtils.nullToEmptyString(customer.getCustomerNumber()));
        }

        // Tables are copied only for a copy and only if the old data has that section; they go
        // into this object's extraValues.
        if (isCopy) {
            if (fromData.extraValues != null && fromData.extraValues.containsKey("P002")) {
                List<String> newExtraValues = copyStromkreistabelle(fromData);

                getExtraValues().put("P002", newExtraValues);
            }

            if (fromData.extraValues != null && fromData.extraValues.containsKey("P006")) {
                List<String> inverterValues = fromData.extraValues.get("P006");

                List<String> newExtraValues = copyGleichrichterTabelle(inverterValues);

                getExtraValues().put("P006", newExtraValues);
            }
        }

        // Runs after the field loop, so its fixed keys win over template or prefix values of the
        // same name.
        initKeyValuesWithData(customer, initValues);

        // Encodes the map into keyValues, which saveData writes after rolling backups.
        setValues(initValues);

        saveData();
    }

    /**
     * Writes fixed field names for customer number, order number, test dates, inspector and
     * description, with null turned into "". Address lines fill Auftraggeber_<n>,
     * Auftraggeber_<n>_1 and Auftraggeber_<n>_2 with n from 1, so two lines give six keys.
     */
    private void initKeyValuesWithData(Customer customer, HashMap<String, String> initValues) {
        initValues.put("Kundennummer", StringUtils.nullToEmptyString(customer.getCustomerNumber()));
        initValues.put("KundennummerS3", StringUtils.nullToEmptyString(customer.getCustomerNumber()));
        initValues.put("KundennummerS3_2", StringUtils.nullToEmptyString(customer.getCustomerNumber()));
        initValues.put("KundennummerS3_3", StringUtils.nullToEmptyString(customer.getCustomerNumber()));
        initValues.put("Kunden_Nr", StringUtils.nullToEmptyString(customer.getCustomerNumber()));

        initValues.put("Auftrags_Nr", StringUtils.nullToEmptyString(protocol.getNumber()));
        initValues.put("Auftrags_Nr_1", StringUtils.nullToEmptyString(protocol.getNumber()));
        initValues.put("Auftrags_Nr_2", StringUtils.nullToEmptyString(protocol.getNumber()));
        initValues.put("Auftrags_Nr_2_2", StringUtils.nullToEmptyString(protocol.getNumber()));
        initValues.put("Auftrags_Nr_2_3", StringUtils.nullToEmptyString(protocol.getNumber()));
        initValues.put("Pruefdatum", StringUtils.nullToEmptyString(protocol.getDisplayDateOfTest()));
        initValues.put("Pruefdatum__1", StringUtils.nullToEmptyString(protocol.getDisplayDateOfTest()));
        initValues.put("NPruefdatum", StringUtils.nullToEmptyString(protocol.getDisplayDateOfNextTest()));
        initValues.put("NPruefdatum__1", StringUtils.nullToEmptyString(protocol.getDisplayDateOfNextTest()));
        initValues.put("Pruefer", StringUtils.nullToEmptyString(protocol.getInspector()));
        initValues.put("Pruefer__1", StringUtils.nullToEmptyString(protocol.getInspector()));
        initValues.put("Pruefer__1_2", StringUtils.nullToEmptyString(protocol.getInspector()));
        initValues.put("Pruefer__1_3", StringUtils.nullToEmptyString(protocol.getInspector()));
        initValues.put("ProtokollBezeichnung__1", StringUtils.nullToEmptyString(protocol.getDescription()));

        initValues.put("dfAnlage", StringUtils.nullToEmptyString(protocol.getDescription()));

        String[] adressArray = customer.getAdressArray();
        for (int i = 0; i < adressArray.length; i++) {
            if (adressArray.length > i) {
                initValues.put("Auftraggeber_" + (i + 1), adressArray[i]);
                initValues.put("Auftraggeber_" + (i + 1) + "_1", adressArray[i]);
                initValues.put("Auftraggeber_" + (i + 1) + "_2", adressArray[i]);
            }
        }

        // Constant defaults written into every initialised protocol.
        initValues.put("dfNetz", "400");
        initValues.put("dfNetz2", "230");
        initValues.put("dfMessgeraeteVDE", "0413");
    }

    /**
     * Splits keyValues on "\n" and each line at its first ':', so "Pruefer:A%20B" maps Pruefer to
     * "A B". Empty keyValues gives an empty map, a later duplicate key wins, and a line without
     * ':' has no parts[1] and throws.
     */
    private void parseBody() {
        values = new HashMap<String, String>();
        if (keyValues != null && keyValues.length() > 0) {

            String[] lines = keyValues.split("\n");
            for (String line : lines) {
                String[] parts = line.split(":", 2);

                try {
                    values.put(parts[0], URLDecoder.decode(parts[1], "UTF-8"));
                }
                catch (UnsupportedEncodingException e) {
                    values.put(parts[0], parts[1]);
                }
            }
        }
    }

    /**
     * Skips the head line and collects body lines up to the first line starting with "Section" as
     * keyValues. Each such header then opens a new list in extraValues, and later non-empty lines
     * fill it. A file with no head line returns with keyValues unchanged, and values is never
     * reset here.
     */
    public void readData() throws IOException {

        List<String> extraValuesList = new ArrayList<String>();

        File protocolFile = StorageUtil.getProtocolDataFile(protocol.getId());
        if (protocolFile.exists()) {
            try (GZIPInputStream gzipInputStream = new GZIPInputStream(new FileInputStream(protocolFile)); InputStreamReader inputStreamReader = new InputStreamReader(gzipInputStream, StandardCharsets.UTF_8); BufferedReader reader = new BufferedReader(inputStreamReader)) {

                boolean isExtraValues = false;
                String head = reader.readLine();
                if (head == null)
                    return;

                String line = "";
                StringBuilder buffer = new StringBuilder();
                while (line != null) {

                    if (!line.isEmpty()) {
                        buffer.append(line);
                    }

                    line = reader.readLine();

                    // Each line is handled one step late: it is appended to the buffer on the next
                    // pass, and a newline is added only when another non-empty line follows. So
                    // body lines keep their separators and empty lines are dropped everywhere; a
                    // body without sections gets its last "\n" after the loop.
                    if (line != null && !line.isEmpty()) {
                        if (!isExtraValues && buffer.length() > 0) {
                            buffer.append("\n");
                        }
                        else if (!line.startsWith("Section")) {
                            // After the first header, each following non-empty line that is not
                            // itself a header goes into the current section's list.
                            extraValuesList.add(line);
                        }
                    }

                    if (line != null && line.startsWith("Section")) {
                        if (!isExtraValues) {
                            // The look-ahead has already put a "\n" after the last body line, so
                            // keyValues ends in "\n" as setValues would write it.
                            keyValues = buffer.toString();
                        }

                        isExtraValues = true;

                        // Präfix "Section_" abschneiden
                        extraValuesList = new ArrayList<String>();
                        // substring(8) drops "Section_", so "Section_P002" becomes key "P002"; the
                        // list is stored before it is filled, so later lines land in the map
                        // through the same reference.
                        getExtraValues().put(line.substring(8), extraValuesList);
                    }
                }

                if (!isExtraValues) {
                    // An empty body stays "" instead of a lone "\n".
                    keyValues = buffer.length() > 0 ? buffer + "\n" : "";
                }

            }
            catch (IOException e) {
                throw e;
            }
        }
        else {
            // No file yet: empty body, and extraValues is left as it is.
            keyValues = "";
        }
    }

    /**
     * Writes the head, keyValues and then each section as a "Section_<key>" line plus one line per
     * entry, in map iteration order. keyValues must end in "\n", or the first header would join
     * its last line.
     */
    public void saveData() throws IOException {
        File protocolFile = StorageUtil.getProtocolDataFile(protocol.getId());
        // The current file is moved to ".1" before the new stream opens, so a failed write leaves
        // the previous state in that backup.
        rollDataBackups(protocolFile.toPath());

        try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(new FileOutputStream(protocolFile)); OutputStreamWriter outputStreamWriter = new OutputStreamWriter(gzipOutputStream, StandardCharsets.UTF_8); BufferedWriter writer = new BufferedWriter(outputStreamWriter)) {

            writer.write(getHead());
            writer.write("\n");
            writer.write(keyValues);

            if (extraValues != null && !extraValues.isEmpty()) {
                for (String key : extraValues.keySet()) {

                    writer.write("Section_" + key);
                    writer.write("\n");

                    List<String> values = extraValues.get(key);

                    for (String entry : values) {
                        writer.write(entry);
                        writer.write("\n");
                    }

                }
            }
        }
    }

    /**
     * Shifts numbered backups up by one: ".9" is deleted, ".8" to ".1" move to ".9" to ".2" from
     * high to low so each target is free, then the data file moves to ".1". After the loop
     * backupFile is the ".1" path, which is now empty.
     */
    private void rollDataBackups(Path dataFile) throws IOException {

        Path backupFile = getBackupDataFile(dataFile, 9);
        Files.deleteIfExists(backupFile);

        for (int i = 8; i > 0; i--) {
            backupFile = getBackupDataFile(dataFile, i);
            if (Files.exists(backupFile)) {
                Files.move(backupFile, getBackupDataFile(dataFile, i + 1));
            }
        }

        // rollDataBackups Standard datafile
        if (Files.exists(dataFile)) {
            Files.move(dataFile, backupFile);
        }
    }

    /**
     * Appends "." and the number to the absolute path, so index 3 gives "<data file>.3".
     */
    private Path getBackupDataFile(Path dataFile, int i) {
        return Paths.get(dataFile.toFile().getAbsolutePath() + "." + i);
    }

    public void setExtraValues(Map<String, List<String>> extraValues) {
        this.extraValues = extraValues;
    }

    /**
     * Keeps the passed map itself and rebuilds keyValues as one "key:encoded" line per entry, each
     * ending in "\n". A literal '+' is already "%2B", so the replace only turns spaces into "%20":
     * "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc", which parseBody decodes back to "a b+c".
     */
    public void setValues(Map<String, String> values) {
        this.values = values;
        Set<String> keyEntries = this.values.keySet();
        StringBuffer buffer = new StringBuffer();

        for (String key : keyEntries) {
            try {
                String encodedValue = URLEncoder.encode(this.values.get(key), "UTF-8");

                // Leerzeichen als '%20' statt '+' kodieren
                encodedValue = encodedValue.replace("+", "%20");

                buffer.append(String.format("%s:%s", key, encodedValue));
            }
            catch (UnsupportedEncodingException e) {
                buffer.append(String.format("%s:%s", key, this.values.get(key)));
            }
            buffer.append("\n");
        }

        keyValues = buffer.toString();
    }

    /**
     * Replaces the raw body and drops the decoded map so the next getValues re-parses; extraValues
     * is left as it is.
     */
    public void update(String keyValues) {
        this.keyValues = keyValues;
        this.values = null;
    }

}
