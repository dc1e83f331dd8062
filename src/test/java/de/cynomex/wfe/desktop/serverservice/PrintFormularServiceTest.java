/*
 * Sets up one database, the FX toolkit with alerts answered OK and a PortalStandIn whose address
 * is injected into WFEProperties, all shared by every test in the class. Each test creates
 * protocols and their stored data files through newProtocol. It then calls printPaid, which
 * switches the portal to paid, logs in and starts PrintFormularService on the FX thread. printPaid
 * then polls the database, because the tests only check print dates, the cached user and the text
 * of the written PDFs after the last protocol has a print date. freshDatabaseAndPortal,
 * newProtocol and gzip are public static so other tests can reuse the same setup.
 */
package de.cynomex.wfe.desktop.serverservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cynomex.wfe.desktop.TestSupport;
import de.cynomex.wfe.desktop.dao.CustomerDAO;
import de.cynomex.wfe.desktop.dao.ProtocolDAO;
import de.cynomex.wfe.desktop.dao.ProtocolTypeDAO;
import de.cynomex.wfe.desktop.databeans.BillingCheckResult;
import de.cynomex.wfe.desktop.model.Customer;
import de.cynomex.wfe.desktop.model.Protocol;
import de.cynomex.wfe.desktop.persistence.CacheManager;
import de.cynomex.wfe.desktop.util.StorageUtil;
import de.cynomex.wfe.desktop.util.WFEProperties;
import de.cynomex.wfe.portal.standin.PortalStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javafx.scene.control.ButtonType;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Printing through the portal stand-in, switched to paid by this test
 */
public class PrintFormularServiceTest {

	/**
	 * Set once in setUp and stopped once in tearDown, so both tests talk to the same running
	 * portal and see each other's database rows.
	 */
	private static PortalStandIn portal;

	@BeforeAll
	static void setUp() throws Exception {
		portal = freshDatabaseAndPortal();
	}

	@AfterAll
	static void tearDown() {
		portal.stop();
	}

	/**
	 * A new database, the FX toolkit with alerts answered OK, and the stand-in (user "pruefer",
	 * password "geheim", unpaid) on a free port, the program's "portalserver" pointing at it
	 */
	public static PortalStandIn freshDatabaseAndPortal() throws Exception {
		TestSupport.freshDatabase();
		TestSupport.onFx(() -> null);
		TestSupport.answerAlerts(ButtonType.OK);
		PortalStandIn standIn = PortalStandIn.start("pruefer", "geheim", 0);
		Field portalserver = WFEProperties.class.getDeclaredField("portalserver");
		portalserver.setAccessible(true);
		portalserver.set(WFEProperties.getInstance(), "http://localhost:" + standIn.getPort());
		return standIn;
	}

	/**
	 * A customer's protocol of the type, ready to print, with this data.pd
	 */
	public static Protocol newProtocol(Customer customer, String key, int version, byte[] dataPd) throws Exception {
		// Only a customer without an id is stored, so one Customer object can be passed for
		// several protocols; the first call gives it its id and later calls skip the create.
		if (customer.getId() == null) {
			new CustomerDAO().create(customer);
		}
		Protocol protocol = new Protocol();
		protocol.setType(new ProtocolTypeDAO().find(key, version));
		protocol.setCustomer(customer);
		// The nanoTime suffix keeps uids apart when the same type key is used twice in one run, as
		// with the two P003 protocols of printsProtocolsWithoutNextTestDate.
		protocol.setUid(key + System.nanoTime());
		protocol.setNumber(key + "-" + version);
		protocol.setInspector("Max Muster");
		protocol.setDateOfTest(new Date());
		protocol.setDateOfNextTest(new Date());
		new ProtocolDAO().create(protocol);
		// The data file is written only after create, because its path is derived from the id the
		// DAO assigns.
		Files.write(StorageUtil.getProtocolDataFile(protocol.getId()).toPath(), dataPd);
		return protocol;
	}

	/**
	 * Closing the GZIPOutputStream in the try block writes the gzip trailer before toByteArray is
	 * read; reading inside the block would give an incomplete stream.
	 */
	public static byte[] gzip(String text) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
			gzip.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return out.toByteArray();
	}

	@Test
	void printWritesPdfAndPrintDate() throws Exception {
		Customer customer = new Customer();
		customer.setCustomerNumber("K1");
		customer.setName1("Elektro Muster");
		// The P002 data is gzip-compressed and holds %20 in its value, while the PDF check below
		// looks for "Verteilung Keller" with a plain space.
		Protocol staticProtocol = newProtocol(customer, "P002", 1,
				gzip("{ \"protocolId\" : 1 }\nAnlage:Verteilung%20Keller\n"));
		// The P003 version 2 protocol gets uncompressed JSON bytes, unlike the gzip data of the
		// P002 one.
		Protocol dynamicProtocol = newProtocol(customer, "P003", 2,
				"{\"bezeichnung\":\"Bohrmaschine\"}".getBytes(StandardCharsets.UTF_8));
		printPaid(staticProtocol, dynamicProtocol);
		assertNotNull(new ProtocolDAO().find(staticProtocol.getId()).getDateOfPrint());
		assertNotNull(new ProtocolDAO().find(dynamicProtocol.getId()).getDateOfPrint());
		assertTrue(new ProtocolDAO().searchProtocolsFromCustomerProject(customer.getId(), null, 0).isEmpty());
		// The user name reaches CacheManager through the testLogin call in printPaid.
		assertEquals("pruefer", CacheManager.getInstance().get("user"));
		assertPdfContains(StorageUtil.getProtocolPDFFile(staticProtocol.getId()), "Verteilung Keller");
		assertPdfContains(StorageUtil.getProtocolPDFFile(dynamicProtocol.getId()), "Bohrmaschine");
		// The print must finish without the general error alert having been raised.
		assertFalse(TestSupport.alerts.contains("Es ist ein Fehler aufgetreten"));
	}

	@Test
	void printsProtocolsWithoutNextTestDate() throws Exception {
		Customer customer = new Customer();
		customer.setCustomerNumber("K2");
		Protocol first = newProtocol(customer, "P003", 2, "{\"bezeichnung\":\"Leiter\"}".getBytes(StandardCharsets.UTF_8));
		Protocol second = newProtocol(customer, "P003", 2, "{\"bezeichnung\":\"Kabeltrommel\"}".getBytes(StandardCharsets.UTF_8));
		for (Protocol protocol : List.of(first, second)) {
			// The next-test date is cleared and persisted, so printing has to cope with protocols
			// whose date is null.
			protocol.setDateOfNextTest(null);
			new ProtocolDAO().update(protocol);
		}
		printPaid(first, second);
		assertNotNull(new ProtocolDAO().find(second.getId()).getDateOfPrint());
		assertPdfContains(StorageUtil.getProtocolPDFFile(first.getId()), "Leiter");
	}

	/** Logs in to the paid portal, prints the protocols and waits for the last one's print date */
	private static void printPaid(Protocol... protocols) throws Exception {
		// A new BillingCheckResult is handed to the portal before login, so the program sees the
		// account as paid.
		portal.setPaid(new BillingCheckResult());
		new PortalServerService().testLogin("pruefer", "geheim");
		TestSupport.onFx(() -> {
			// startPrint is called with a null argument on the FX thread; its work may still be
			// running when onFx returns.
			new PrintFormularService(List.of(protocols)).startPrint(null);
			return null;
		});
		Protocol last = protocols[protocols.length - 1];
		// Polls every 200 ms for at most 30 s, and only on the last protocol's print date; on
		// timeout the loop ends quietly and the assertions that follow fail instead.
		for (long end = System.currentTimeMillis() + 30000; new ProtocolDAO().find(last.getId()).getDateOfPrint() == null
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(200);
		}
	}

	private static void assertPdfContains(File pdf, String text) throws Exception {
		// try-with-resources closes the loaded PDF even when the assertion throws.
		try (PDDocument document = PDDocument.load(pdf)) {
			assertTrue(new PDFTextStripper().getText(document).contains(text));
		}
	}
}
