/*
 * Base class for controllers that show a protocol form in a JXBrowser view filling anchorPane.
 * startApplication installs close handling and creates the view; if the browser has a main frame,
 * it stores that frame and calls onWebViewCreated so the subclass can start loading. Every
 * finished frame load then calls onWebviewContentLoaded. Subclasses supply save and cancel, while
 * this class wires the buttons, confirms cancelling, closes the dialog and closes the browser on a
 * separate thread.
 */
package de.cynomex.wfe.desktop.ui.protocol;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFinished;
import com.teamdev.jxbrowser.view.javafx.BrowserView;

import de.cynomex.wfe.desktop.jxbrowserservice.JXBrowserService;
import de.cynomex.wfe.desktop.ui.basis.BasisController;
import de.cynomex.wfe.desktop.ui.basis.DialogController;
import de.cynomex.wfe.desktop.util.DialogAlertUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.fxml.FXML;
import javafx.scene.layout.AnchorPane;

public abstract class ProtocolFillWebViewController extends BasisController {

	protected Browser browser;
	protected Frame frame;

	@FXML
	private AnchorPane anchorPane;

	@Override
	public void startApplication() {
		addCloseRequestListener();
		Optional<Frame> browserFrame = createBrowserView();
		browserFrame.ifPresent(bFrame -> {
			frame = bFrame;
			onWebViewCreated();
		});
	}

	private void addCloseRequestListener() {
		// The close request is always consumed, so the window closes only through closeDialog
		// after the user confirms.
		DialogController.getInstance().getDialogStage().setOnCloseRequest(windowEvent -> {
			onCancelClicked();
			windowEvent.consume();
		});
	}

	/**
	 * The load listener is registered before the frame is returned, so a load started in
	 * onWebViewCreated is already observed.
	 */
	private Optional<Frame> createBrowserView() {
		browser = JXBrowserService.get().getBrowser();
		BrowserView browserView = BrowserView.newInstance(browser);
		anchorPane.getChildren().add(browserView);
		AnchorPane.setTopAnchor(browserView, 0.0);
		AnchorPane.setLeftAnchor(browserView, 0.0);
		AnchorPane.setRightAnchor(browserView, 0.0);
		AnchorPane.setBottomAnchor(browserView, 0.0);
		browser.navigation().on(FrameLoadFinished.class, event -> {
			onWebviewContentLoaded();
		});
		return browser.mainFrame();
	}

	protected abstract void onWebViewCreated();

	protected abstract void onWebviewContentLoaded();

	@FXML
	protected void onSaveClicked() {
		save();
	}

	@FXML
	protected void onSaveAndCloseClicked() {
		// The dialog closes only when save reports success; the browser is closed on a new thread,
		// off the calling thread.
		if (save()) {
			DialogController.getInstance().closeDialog();
			new Thread(() -> browser.close()).start();
		}
	}

	@FXML
	protected void onCancelClicked() {
		boolean isOk = DialogAlertUtil.showConfirmAlert("Abbrechen bestätigen", "Möchten Sie beenden ohne zu speichern?");
		if (isOk) {
			cancel();
			DialogController.getInstance().closeDialog();
			new Thread(() -> browser.close()).start();
		}
	}

	protected abstract boolean save();

	protected abstract void cancel();

	/**
	 * Looks the name up relative to ProtocolFillAdditionalDataController's package. It returns
	 * null when the resource is missing or cannot be read, and joins lines with the platform
	 * separator, so a trailing newline is dropped.
	 */
	protected String readResourceAsString(String fileName) {
		InputStream is = ProtocolFillAdditionalDataController.class.getResourceAsStream(fileName);
		if (is != null) {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
				return reader.lines().collect(Collectors.joining(System.lineSeparator()));
			} catch (IOException e) {
				DialogController.getInstance().handleException(e);
			}
		}
		return null;
	}

}
