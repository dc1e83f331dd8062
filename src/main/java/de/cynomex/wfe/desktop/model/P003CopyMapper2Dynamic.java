/*
 * Builds the JSON string of a dynamic protocol from an older Protocol. Values read through
 * ProtocolData are copied under new property names, and three phase flags are added as booleans.
 */
package de.cynomex.wfe.desktop.model;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import de.cynomex.foundation.string.StringUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public class P003CopyMapper2Dynamic {

	/**
	 * Maps each source key to a target property name. Collectors.toMap throws during class
	 * initialisation if a source key appears twice, and the map it builds does not keep this
	 * order.
	 */
	private static final Map<String, String> COPY_MAP = Arrays.stream(new String[][] {
			{ "ProtokollBezeichnung__1", "bezeichnung" },
			{ "Typ", "typ" },
			{ "FabrikNr", "fabriknr" },
			{ "Nennspannung", "nennspannung" },
			{ "Nennstrom", "nennstrom" },
			{ "Hersteller", "hersteller" },
			{ "Nennleistung", "nennleistung" },
			{ "InventarNr", "inventarnr" },
			{ "Frequenz", "frequenz" },
			{ "Typ 1", "seriennummer" },
			{ "Fabrikat", "fabrikat" }
	}).collect(Collectors.toMap(kv -> kv[0], kv -> kv[1]));

	public static String map2DynamicProtocol(Protocol oldProtocol) throws IOException {

		// Starts from an object holding only blatt, set to an empty string. Each put then adds a
		// property at the root.
		DocumentContext dc = JsonPath.parse("{\"blatt\":\"\"}");

		ProtocolData data = new ProtocolData(oldProtocol);

		COPY_MAP.entrySet().stream()
				.forEach(e -> dc.put("$", e.getValue(), StringUtils.nullToEmptyString(data.getValues().get(e.getKey()))));

		// Only the exact string true yields true; a missing or different value gives false.
		// phasig2 is always false.
		dc.put("$", "phasig1", "true".equals(data.getValues().get("1phasig")));
		dc.put("$", "phasig2", false);
		dc.put("$", "phasig3", "true".equals(data.getValues().get("3phasig")));

		return dc.jsonString();

	}

}
