/*
 * Hosts the JSON-based protocol form as a subclass of ProtocolFillWebViewController: it loads the
 * protocol page either from a local server in HTML debug mode or through JxBrowserHtmlJarLoader.
 * It exposes a NativeBridge as window.native so page scripts can write and delete attachment files
 * and open the extra-data dialog. On each content load the bridge is recreated and the stored
 * protocol JSON is pushed into the page. save pulls the JSON back out through window.saveAsJson,
 * stores it with ProtocolJsonData and stamps the protocol in the database. When initialData is
 * given, it is loaded as a copy and saved at once.
 */
package de.cynomex.wfe.desktop.ui.protocol;

import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.js.JsAccessible;
import com.teamdev.jxbrowser.js.JsObject;

import de.cynomex.wfe.desktop.dao.ProtocolDAO;
import de.cynomex.wfe.desktop.language.Translator;
import de.cynomex.wfe.desktop.model.Protocol;
import de.cynomex.wfe.desktop.model.ProtocolJsonData;
import de.cynomex.wfe.desktop.ui.WFEApplication;
import de.cynomex.wfe.desktop.ui.basis.DialogController;
import de.cynomex.wfe.desktop.util.StorageUtil;
import de.cynomex.wfe.desktop.util.WFEProperties;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.layout.BorderPane;

public class ProtocolFillHtmlController extends ProtocolFillWebViewController {

	private NativeBridge bridge;
	private Protocol protocol;
	private String initialData;

	/**
	 * Methods marked JsAccessible are called from page scripts. A file is written in order:
	 * startFileTransfer opens a stream, transferFile appends decoded chunks, and endFileTransfer
	 * closes the stream and drops it.
	 */
	public static class NativeBridge {
		private final Path protocolAttachmentPath;
		private final Frame frame;
		/**
		 * Open attachment streams, keyed by the file name the page passed to startFileTransfer.
		 */
		private HashMap<String, OutputStream> fileTransfers = new HashMap<>();
		private WFEApplication additionalDataApplication;

		public NativeBridge(Frame frame, Path protocolAttachmentPath) {
			this.frame = frame;
			this.protocolAttachmentPath = protocolAttachmentPath;
		}

		/**
		 * Existing files are truncated and overwritten; failures, including rejected names, return
		 * false rather than throwing into the page.
		 */
		@JsAccessible
		public boolean startFileTransfer(String filename) {
			try {
				Path attachmentFile = resolveAttachmentFile(filename);
				OutputStream outputStream = Files.newOutputStream(attachmentFile,
						StandardOpenOption.CREATE,
						StandardOpenOption.TRUNCATE_EXISTING);
				fileTransfers.put(filename, outputStream);
				return true;
			} catch (IOException e) {
				return false;
			}
		}

		/**
		 * Each chunk is Base64-decoded on its own, so every chunk must be complete Base64. On a
		 * write failure the stream is closed and false is returned.
		 */
		@JsAccessible
		public boolean transferFile(String filename, String base64ContentString) {
			OutputStream outputStream = fileTransfers.get(filename);
			try {
				outputStream.write(Base64.getDecoder().decode(base64ContentString));
				return true;
			} catch (IOException e) {
				tryCloseOutputStream(outputStream);
				return false;
			}
		}

		@JsAccessible
		public boolean endFileTransfer(String filename) {
			try {
				fileTransfers.remove(filename).close();
				return true;
			} catch (IOException e) {
				return false;
			}
		}

		private void tryCloseOutputStream(OutputStream outputStream) {
			try {
				outputStream.close();
			} catch (Exception e) {
			}
		}

		/**
		 * Returns false both when the file does not exist and when the name is rejected or
		 * deletion fails.
		 */
		@JsAccessible
		public boolean deleteFile(String filename) {
			try {
				Path attachmentFile = resolveAttachmentFile(filename);
				return Files.deleteIfExists(attachmentFile);
			} catch (IOException e) {
				return false;
			}
		}

		/**
		 * Both paths are normalized, so ".." segments collapse before the check. For example,
		 * "sub/../a.pdf" resolves to base/a.pdf and is accepted, while "../a.pdf" lands outside
		 * the base directory and throws, as does a name that resolves to the directory itself.
		 */
		private Path resolveAttachmentFile(String filename) throws IOException {
			Path baseDirectory = protocolAttachmentPath.toAbsolutePath().normalize();
			Path attachmentFile = baseDirectory.resolve(filename).normalize();
			if (!attachmentFile.startsWith(baseDirectory) || attachmentFile.equals(baseDirectory)) {
				throw new IOException("Invalid attachment file name: " + filename);
			}
			return attachmentFile;
		}

		public String saveToJson() {
			return (String) frame.executeJavaScript("window.saveAsJson()");
		}

		public void loadJson(String json, boolean isCopy) {
			// Backslashes are doubled before quotes are escaped, so the backslashes added for
			// quotes are not doubled again; for example, a"b becomes a\"b inside the double-quoted
			// JavaScript literal.
			String escapedJson = json.replace("\\", "\\\\").replace("\"", "\\\"");
			frame.executeJavaScript("window.loadFromJson(\"" + escapedJson + "\", " + isCopy + ")");
		}

		/**
		 * Called from page scripts; Platform.runLater moves dialog creation onto the JavaFX
		 * thread, and the edited table comes back through onStromkreistabelleEvent.
		 */
		@JsAccessible
		public void openStromkreistabelle(String currentValues) {
			Platform.runLater(() -> {
				additionalDataApplication = ProtocolFillAdditionalDataController.newP002Instance(this::onStromkreistabelleEvent, new StromkreistabelleProtocolData(currentValues));
				DialogController.getInstance().openDialog(additionalDataApplication, true);
			});
		}

		private void onStromkreistabelleEvent(ProtocolFillAdditionalDataController.AdditionalProtocolType type, List<String> extraValues) {
			// Lines are joined with CRLF, then backslash, quote, CR and LF are escaped so the
			// script stays one literal; for example, ["a","b"] is sent as "a\r\nb".
			String stromkreistabelle = extraValues.stream().collect(Collectors.joining("\r\n"));
			String escapedJson = stromkreistabelle.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
			Platform.runLater(() -> frame.executeJavaScript("window.updateStromkreistabelle(\"" + escapedJson + "\")"));

		}
	}

	/**
	 * Without initialData, the stored JSON of the protocol is loaded instead of a copy.
	 */
	public static WFEApplication newInstance(Protocol protocol) {
		return newInstance(protocol, null);
	}

	/**
	 * Returns null, after reporting the exception, when the FXML cannot be loaded.
	 */
	public static WFEApplication newInstance(Protocol protocol, String initialData) {
		try {
			FXMLLoader loader = new FXMLLoader(ProtocolFillHtmlController.class.getResource("ProtocolFillHtml.fxml"), Translator.getInstance().getResourceBundle());
			BorderPane contentView = loader.load();
			ProtocolFillHtmlController controller = loader.getController();
			controller.protocol = protocol;
			controller.initialData = initialData;
			return new WFEApplication("", contentView, controller);
		} catch (IOException e) {
			DialogController.getInstance().handleException(e);
			return null;
		}
	}

	private ProtocolDAO protocolDao = new ProtocolDAO();

	@Override
	protected void onWebViewCreated() {
		// Page key is the protocol key and version joined by an underscore, for example P006_2.
		String protocolName = protocol.getType().getProtocolKey() + "_" + protocol.getType().getVersion().toString();
		if (WFEProperties.getInstance().isHtmlDebug()) {
			browser.mainFrame().get().loadUrl("http://localhost:5000?protocol=" + protocolName);
		} else {
			JxBrowserHtmlJarLoader loader = new JxBrowserHtmlJarLoader(browser);
			loader.loadProtocol(protocolName);
		}
	}

	/**
	 * The bridge must exist before loadProtocolData, which uses it; both run again on every
	 * finished load.
	 */
	@Override
	protected void onWebviewContentLoaded() {
		initNativeBridge();
		loadProtocolData();
	}

	private void initNativeBridge() {
		Path protocolAttachmentDirectory = StorageUtil.getProtocolAttachmentDirectory(protocol.getId());
		bridge = new NativeBridge(frame, protocolAttachmentDirectory);
		JsObject window = (JsObject) frame.executeJavaScript("window");
		window.putProperty("native", bridge);
	}

	private void loadProtocolData() {
		try {
			// Copied data is loaded with isCopy true and saved at once, so it is stored under this
			// protocol; without stored JSON the page keeps its own defaults.
			if (initialData != null) {
				bridge.loadJson(initialData, true);
				save();
			} else {
				ProtocolJsonData protocolData = new ProtocolJsonData(protocol);
				protocolData.getJson().ifPresent(json -> bridge.loadJson(json, false));
			}
		} catch (IOException e) {
			DialogController.getInstance().handleException(e);
		}
	}

	@Override
	protected void cancel() {
		frame.executeJavaScript("window.revert()");
	}

	@Override
	protected boolean save() {
		String jsonData = bridge.saveToJson();
		ProtocolJsonData protocolData = new ProtocolJsonData(protocol, jsonData);
		try {
			protocolData.save();
			protocol.setDateOfUpdateData( new Date());
			protocolDao.update(protocol);
			return true;
		} catch (IOException e) {
			DialogController.getInstance().handleException(e);
		}
		return false;
	}
}
