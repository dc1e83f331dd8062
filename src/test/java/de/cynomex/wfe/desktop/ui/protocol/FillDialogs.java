/*
 * Helpers shared by the fill-dialog tests. newProtocol creates protocols for one shared customer.
 * open shows a fill dialog without blocking the test thread. click, js, await and press drive a
 * controller or the WebView page of the newest showing dialog. Work that opens a modal dialog is
 * posted with Platform.runLater, so the test thread keeps going and polls the page with await.
 * Everything else runs to completion through TestSupport.onFx.
 */
package de.cynomex.wfe.desktop.ui.protocol;

import static org.junit.jupiter.api.Assertions.fail;

import de.cynomex.foundation.object.GUID;
import de.cynomex.wfe.desktop.TestSupport;
import de.cynomex.wfe.desktop.dao.CustomerDAO;
import de.cynomex.wfe.desktop.dao.ProtocolDAO;
import de.cynomex.wfe.desktop.dao.ProtocolTypeDAO;
import de.cynomex.wfe.desktop.model.Customer;
import de.cynomex.wfe.desktop.model.Protocol;
import de.cynomex.wfe.desktop.model.ProtocolData;
import de.cynomex.wfe.desktop.ui.WFEApplication;
import de.cynomex.wfe.desktop.ui.basis.DialogController;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.web.WebView;
import javafx.stage.Window;

/**
 * Helpers of the form tests: a protocol made as the protocol screens make it, the fill dialog
 * opened as the protocol list opens it, and the page of the top dialog driven as a user would
 */
class FillDialogs {

	/**
	 * Created by the first newProtocol call and reused by every later one; being static, it lives
	 * as long as the class. Tests pass it to ProtocolFillController.newInstance.
	 */
	static Customer customer;

	/**
	 * The type is looked up by key and version. For types that are not dynamic, initKeyValues
	 * stores key values from the protocol and customer; dynamic types such as P013 get none here.
	 */
	static Protocol newProtocol(String key, int version) throws Exception {
		if (customer == null) {
			customer = new Customer();
			customer.setUid(GUID.timeBasedUUIDString());
			customer.setCustomerNumber("K-4711");
			customer.setName1("Elektro Muster GmbH");
			customer.setStreet("Hauptstr. 1");
			customer.setZipcode("10115");
			customer.setCity("Berlin");
			new CustomerDAO().create(customer);
		}
		Protocol protocol = new Protocol();
		protocol.setType(new ProtocolTypeDAO().find(key, version));
		protocol.setCustomer(customer);
		protocol.setUid(GUID.timeBasedUUIDString());
		protocol.setNumber("A-100");
		protocol.setInspector("Max Prüfer");
		protocol.setDateOfTest(new Date());
		new ProtocolDAO().create(protocol);
		if (!protocol.getType().isDynamicProtocol()) {
			new ProtocolData(protocol).initKeyValues(protocol, customer, false);
		}
		return protocol;
	}

	/** Loads the dialog on the FX thread and opens it; returns at once (openDialog waits until it closes) */
	static WFEApplication open(Callable<WFEApplication> newInstance) throws Exception {
		WFEApplication application = TestSupport.onFx(newInstance);
		Platform.runLater(() -> DialogController.getInstance().openDialog(application, true));
		return application;
	}

	/** Calls the @FXML handler as its button would; one that opens a dialog returns at once */
	static void click(Object controller, String handler, boolean opensDialog) throws Exception {
		Class<?> type = controller.getClass();
		// Walks up from the runtime class until one declares a method of that name, so inherited
		// handlers are found. A name no class declares runs past Object, whose superclass is null,
		// and ends in a NullPointerException.
		while (!List.of(type.getDeclaredMethods()).stream().anyMatch(m -> m.getName().equals(handler))) {
			type = type.getSuperclass();
		}
		// Takes the no-argument overload; a handler declared only with parameters throws
		// NoSuchMethodException here.
		Method method = type.getDeclaredMethod(handler);
		method.setAccessible(true);
		if (opensDialog) {
			// A handler that opens a dialog blocks until that dialog closes, so it is posted
			// instead of awaited. An exception from it surfaces on the FX thread, not in the test.
			Platform.runLater(() -> {
				try {
					method.invoke(controller);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			});
		} else {
			// These handlers finish before click returns, so the test sees their effects at once.
			TestSupport.onFx(() -> method.invoke(controller));
		}
	}

	/** The root of the newest dialog that shows a page */
	private static Node topDialog() {
		// Only showing windows whose scene holds a web-view node count, and the last one in
		// Window.getWindows order is taken as newest. With none, get(-1) throws, which await
		// treats as "not yet".
		List<Window> windows = Window.getWindows().filtered(w -> w.isShowing() && w.getScene().getRoot().lookup(".web-view") != null);
		return windows.get(windows.size() - 1).getScene().getRoot();
	}

	/** Runs the script in the page of the newest dialog */
	static Object js(String script) throws Exception {
		return TestSupport.onFx(() -> ((WebView) topDialog().lookup(".web-view")).getEngine().executeScript(script));
	}

	/** Waits (up to 30 s) until the script gives true */
	static void await(String condition) throws Exception {
		// 300 tries with 100 ms sleeps is about 30 s, plus the time of each script call. A script
		// error or a missing page counts as not yet true.
		for (int i = 0; i < 300; i++) {
			try {
				if (Boolean.TRUE.equals(js(condition))) {
					return;
				}
			} catch (Exception notYet) {
				// no dialog or page yet
			}
			Thread.sleep(100);
		}
		fail("Page never reached " + condition);
	}

	/** Fires the button with this text in the newest dialog */
	static void press(String text) throws Exception {
		TestSupport.onFx(() -> {
			// Fires the first button whose text matches exactly, on the FX thread. If none
			// matches, the exception reaches the test through onFx.
			for (Node node : topDialog().lookupAll(".button")) {
				if (text.equals(((Button) node).getText())) {
					((Button) node).fire();
					return null;
				}
			}
			throw new IllegalStateException("No button " + text);
		});
	}
}
