/*
 * Part of the portal server stand-in (see PortalStandIn): the PDF that the portal's print call
 * (POST /apps/rest/pdf/printv1) returns, rendered with PDFBox from the posted PrintDataDto: the
 * protocol header, the customer, and the values of the data.pd in the posted zip (gzip key-value
 * text of the static forms or JSON of the dynamic ones), plus the names of photos, notes and
 * attachments.
 */
package de.cynomex.wfe.portal.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import de.cynomex.wfe.portal.api.CustomerDto;
import de.cynomex.wfe.portal.api.PrintDataDto;
import de.cynomex.wfe.portal.api.ProtocolDto;
import de.cynomex.wfe.portal.api.ProtocolFileAttachmentDto;
import de.cynomex.wfe.portal.api.ProtocolNoteDto;
import de.cynomex.wfe.portal.api.ProtocolPhotoDto;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

public class ProtocolPdfRenderer {

	private static final float MARGIN = 50;
	private static final float LEADING = 14;
	private static final int LINE_CHARS = 90;

	private final PDDocument document = new PDDocument();
	private PDPageContentStream content;
	private float y;

	private ProtocolPdfRenderer() {
	}

	public static byte[] render(PrintDataDto printData) throws IOException {
		ProtocolPdfRenderer renderer = new ProtocolPdfRenderer();
		try (PDDocument document = renderer.document) {
			renderer.write(printData.getProtocol(), readDataFile(printData.getDecodedZip()));
			renderer.content.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			document.save(out);
			return out.toByteArray();
		}
	}

	private void write(ProtocolDto protocol, List<String> values) throws IOException {
		line(PDType1Font.HELVETICA_BOLD, 16, "Prüfprotokoll " + protocol.type.protocolKey + " (Version " + protocol.type.version + ")");
		line(PDType1Font.HELVETICA, 11, "");
		line(PDType1Font.HELVETICA, 11, "Protokoll-Nr.: " + text(protocol.number));
		line(PDType1Font.HELVETICA, 11, "Bezeichnung: " + text(protocol.description));
		line(PDType1Font.HELVETICA, 11, "Prüfer: " + text(protocol.inspector));
		line(PDType1Font.HELVETICA, 11, "Prüfdatum: " + text(protocol.dateOfTest) + "    Nächste Prüfung: " + text(protocol.dateOfNextTest));
		CustomerDto customer = protocol.customer;
		if (customer != null) {
			heading("Kunde");
			line(PDType1Font.HELVETICA, 11, "Kunden-Nr.: " + text(customer.number));
			for (String part : new String[] { customer.name1, customer.name2, customer.name3, customer.street }) {
				if (part != null && !part.isEmpty()) {
					line(PDType1Font.HELVETICA, 11, part);
				}
			}
			line(PDType1Font.HELVETICA, 11, text(customer.zipCode) + " " + text(customer.city));
		}
		heading("Protokolldaten");
		for (String value : values) {
			line(PDType1Font.HELVETICA, 10, value);
		}
		if (!protocol.protocolPhotos.isEmpty() || !protocol.protocolNotes.isEmpty() || !protocol.protocolFileAttachments.isEmpty()) {
			heading("Anhänge");
			for (ProtocolPhotoDto photo : protocol.protocolPhotos) {
				line(PDType1Font.HELVETICA, 10, "Foto: " + text(photo.description) + " (" + text(photo.fileName) + ")");
			}
			for (ProtocolFileAttachmentDto attachment : protocol.protocolFileAttachments) {
				line(PDType1Font.HELVETICA, 10, "PDF: " + text(attachment.description) + " (" + text(attachment.fileName) + ")");
			}
			for (ProtocolNoteDto note : protocol.protocolNotes) {
				line(PDType1Font.HELVETICA, 10, "Notiz: " + text(note.description) + ": " + text(note.note));
			}
		}
	}

	/**
	 * The values of data.pd as "name: value" lines; no data.pd gives no lines
	 */
	static List<String> readDataFile(byte[] zip) throws IOException {
		byte[] data = null;
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				if ("data.pd".equals(entry.getName())) {
					data = in.readAllBytes();
				}
			}
		}
		List<String> lines = new ArrayList<>();
		if (data == null) {
			return lines;
		}
		if (data.length > 1 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b) {
			readKeyValues(new GZIPInputStream(new ByteArrayInputStream(data)), lines);
		} else {
			flatten("", JsonParser.parseString(new String(data, StandardCharsets.UTF_8)), lines);
		}
		return lines;
	}

	/**
	 * Static forms: a head line, "name:value" lines (value URL-encoded), then "Section_<key>"
	 * blocks with one entry a line
	 */
	private static void readKeyValues(InputStream gzip, List<String> lines) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(gzip, StandardCharsets.UTF_8));
		String section = null;
		boolean head = true;
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			if (line.isEmpty()) {
				continue;
			}
			if (head && line.startsWith("{")) {
				head = false;
				continue;
			}
			head = false;
			if (line.startsWith("Section_")) {
				section = line.substring("Section_".length());
			} else if (section != null) {
				if (line.startsWith("{")) {
					flatten(section, JsonParser.parseString(line), lines);
				} else {
					lines.add(section + ": " + line);
				}
			} else if (line.indexOf(':') > 0) {
				int colon = line.indexOf(':');
				lines.add(line.substring(0, colon) + ": " + URLDecoder.decode(line.substring(colon + 1), StandardCharsets.UTF_8));
			}
		}
	}

	/**
	 * Dynamic forms: one "path: value" line per JSON value
	 */
	private static void flatten(String path, JsonElement element, List<String> lines) {
		if (element.isJsonObject()) {
			for (Map.Entry<String, JsonElement> member : element.getAsJsonObject().entrySet()) {
				flatten(path.isEmpty() ? member.getKey() : path + "." + member.getKey(), member.getValue(), lines);
			}
		} else if (element.isJsonArray()) {
			for (int i = 0; i < element.getAsJsonArray().size(); i++) {
				flatten(path + "[" + (i + 1) + "]", element.getAsJsonArray().get(i), lines);
			}
		} else if (!element.isJsonNull()) {
			lines.add(path + ": " + element.getAsString());
		}
	}

	private void heading(String title) throws IOException {
		line(PDType1Font.HELVETICA, 11, "");
		line(PDType1Font.HELVETICA_BOLD, 12, title);
	}

	/**
	 * Writes the text, wrapped and on new pages as needed
	 */
	private void line(PDFont font, float size, String text) throws IOException {
		String printable = printable(font, text);
		do {
			int end = Math.min(printable.length(), LINE_CHARS);
			if (content == null || y < MARGIN) {
				newPage();
			}
			content.beginText();
			content.setFont(font, size);
			content.newLineAtOffset(MARGIN, y);
			content.showText(printable.substring(0, end));
			content.endText();
			y -= size > 12 ? LEADING * 1.5f : LEADING;
			printable = printable.substring(end);
		} while (!printable.isEmpty());
	}

	private void newPage() throws IOException {
		if (content != null) {
			content.close();
		}
		PDPage page = new PDPage(PDRectangle.A4);
		document.addPage(page);
		content = new PDPageContentStream(document, page);
		y = page.getMediaBox().getHeight() - MARGIN;
	}

	/**
	 * Characters the standard font cannot show become '?'
	 */
	private static String printable(PDFont font, String text) throws IOException {
		StringBuilder result = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (Character.isISOControl(c)) {
				result.append(' ');
				continue;
			}
			try {
				font.encode(String.valueOf(c));
				result.append(c);
			} catch (IllegalArgumentException e) {
				result.append('?');
			}
		}
		return result.toString();
	}

	private static String text(Object value) {
		return value == null ? "" : value.toString();
	}
}
