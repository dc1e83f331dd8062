/*
 * Loads the protocol package for a protocol type from the classpath. The resource
 * protocol/<key>_<version>.package is gunzipped and its XML is unmarshalled into a
 * ProtocolPackage. The JAXB context is configured with EclipseLink MOXy external mapping files,
 * one per model package, and a new context is built on every read.
 */
package de.cynomex.wfe.desktop.util;

import de.cynomex.pdfbox.model.PdfBoxDocument;
import de.cynomex.pdfbox.model.PdfBoxField;
import de.cynomex.wfe.desktop.model.ProtocolType;
import de.cynomex.wfe.pdfpackage.model.ProtocolPackage;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

public class ProtocolPackageUtil {
	private ProtocolPackageUtil() {
	}

	/**
	 * The two mapping.xml files come from different class loaders: the thread's context loader for
	 * the package model and PdfBoxDocument's loader for the pdfbox model.
	 */
	private static JAXBContext getJAXBContext() throws javax.xml.bind.JAXBException {
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();

		Map<String, Source> metadata = new HashMap<String, Source>();
		metadata.put("de.cynomex.wfe.pdfpackage.model",
				new StreamSource(contextClassLoader.getResourceAsStream("de/cynomex/wfe/pdfpackage/model/mapping.xml")));

		metadata.put("de.cynomex.pdfbox.model", new StreamSource(
				PdfBoxDocument.class.getClassLoader().getResourceAsStream("de/cynomex/pdfbox/model/mapping.xml")));

		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("eclipselink.oxm.metadata-source", metadata);

		return JAXBContext.newInstance(new Class[] {ProtocolPackage.class, PdfBoxField.class }, properties);
	}

	public static ProtocolPackage readPackage(ProtocolType type) throws IOException {

		// For example, key XY with version 3 gives the resource protocol/XY_3.package.
		StringBuilder packageName = new StringBuilder(type.getProtocolKey());
		packageName.append("_");
		packageName.append(String.valueOf(type.getVersion()));
		packageName.append(".package");

		try (InputStream zipInput = Thread.currentThread().getContextClassLoader()
				.getResourceAsStream("protocol/" + packageName.toString());
				GZIPInputStream input = new GZIPInputStream(zipInput);) {
			try (InputStreamReader reader = new InputStreamReader(input)) {
				JAXBContext context = getJAXBContext();
				Unmarshaller m = context.createUnmarshaller();
				return (ProtocolPackage) m.unmarshal(reader);
			}
		} catch (javax.xml.bind.JAXBException e) {
			// JAXB errors are rethrown as IOException with the cause kept, so callers handle a
			// single exception type.
			throw new IOException("", e);
		}
	}
}
