/*
 * Prints protocols through the portal server as a JavaFX task: after a billing check, each
 * protocol's data directory is zipped, Base64-encoded together with the protocol into JSON, posted
 * for a PDF, and the returned PDF is saved locally. A successful print stamps the protocol's print
 * date, stores it and, for a single protocol, opens the PDF. The task value is 0 when all succeed,
 * 1 at the first failed print, or the non-zero billing status.
 */
package de.cynomex.wfe.desktop.task;

import de.cynomex.foundation.file.ZipUtil;
import de.cynomex.wfe.desktop.dao.ProtocolDAO;
import de.cynomex.wfe.desktop.databeans.BillingInformationDataBean;
import de.cynomex.wfe.desktop.model.Protocol;
import de.cynomex.wfe.desktop.serverservice.PortalServerService;
import de.cynomex.wfe.desktop.util.RestUtil;
import de.cynomex.wfe.desktop.util.StorageUtil;
import de.cynomex.wfe.portal.api.PrintDataDto;

import java.awt.Desktop;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javafx.concurrent.Task;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrintFormularTask extends Task<Integer> {

	private static final Logger logger = LoggerFactory.getLogger(PrintFormularTask.class);

	private final List<Protocol> protocols;
	private final boolean showPDFAfterPrint;

	public PrintFormularTask(List<Protocol> protocols) {
		this.protocols = protocols;
		// The PDF opens only when exactly one protocol is printed, so a batch does not open one
		// viewer per protocol.
		this.showPDFAfterPrint = protocols.size() == 1;
	}

	@Override
	protected Integer call() {
		PortalServerService serverService = new PortalServerService();
		BillingInformationDataBean result = serverService.testBillingPeriod();
		// A non-zero billing status becomes the task value before anything is printed.
		if (0 != result.getStatus()) {
			return result.getStatus();
		}
		for (Protocol protocol : protocols) {
			try {
				boolean success = printProtocol(protocol);
				if (success) {
					updateAndShowProtocol(protocol);
				} else {
					// Stops at the first failure; protocols printed earlier keep their saved PDF
					// and print date.
					return 1;
				}
			} catch (IOException e) {
				logger.error("Could print protocol [protocolId=" + protocol.getId() + "]", e);
				return 1;
			}
		}
		return 0;
	}

	private boolean printProtocol(Protocol protocol) throws IOException {
		RequestBody body = createRequestBody(protocol);
		Request.Builder webResource = RestUtil.getResource("pdf/printv1");
		Request request = webResource.post(body).addHeader("Accept", "application/octet-stream").build();
		try (Response response = RestUtil.CLIENT.newCall(request).execute()) {
			if (response.code() != 200) {
				return false;
			}
			// Overwrites any PDF saved earlier for this protocol; a non-200 reply leaves that file
			// untouched.
			Files.copy(response.body().byteStream(), StorageUtil.getProtocolPDFFile(protocol.getId()).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}
		return true;
	}

	private RequestBody createRequestBody(Protocol protocol) throws IOException {
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			ZipUtil.zip(baos, StorageUtil.getProtocolDataDirectory(protocol.getId()), ".*\\.pdf");
			// Base64 lets the binary zip travel inside the JSON body.
			String base64EncodedZip = Base64.getEncoder().encodeToString(baos.toByteArray());
			PrintDataDto printData = new PrintDataDto(protocol.toDto(), base64EncodedZip);
			String json = RestUtil.GSON.toJson(printData);
			return RequestBody.create(MediaType.parse("application/json"), json);
		}
	}

	private void updateAndShowProtocol(Protocol protocol) {
		// The print date is set only after the server returned the PDF.
		protocol.setDateOfPrint(new Date());
		ProtocolDAO protocolDAO = new ProtocolDAO();
		protocolDAO.update(protocol);

		if (showPDFAfterPrint) {
			try {
				Desktop.getDesktop().open(StorageUtil.getProtocolPDFFile(protocol.getId()));
			} catch (IOException e) {
				logger.error("Could not open created PDF. Possily no PDF viewer installed");
			}
		}
	}

}
