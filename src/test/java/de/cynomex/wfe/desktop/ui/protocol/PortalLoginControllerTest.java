/*
 * Drives the portal login dialog against a PortalStandIn started with a fresh database by
 * PrintFormularServiceTest. Each login opens a new controller under an anonymous BasisController
 * that records every event it is notified of. It types user and password, ticks remember-me, and
 * calls the private save handler on the FX thread. The tests then check the alerts, the cached
 * "user", the recorded events, and the fields the next dialog opens with.
 */
package de.cynomex.wfe.desktop.ui.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cynomex.wfe.desktop.TestSupport;
import de.cynomex.wfe.desktop.databeans.BillingCheckResult;
import de.cynomex.wfe.desktop.language.Translator;
import de.cynomex.wfe.desktop.persistence.CacheManager;
import de.cynomex.wfe.desktop.serverservice.PrintFormularServiceTest;
import de.cynomex.wfe.desktop.ui.basis.BasisController;
import de.cynomex.wfe.desktop.ui.basis.ProcessEvent;
import de.cynomex.wfe.portal.standin.PortalStandIn;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The portal login dialog against the stand-in
 */
public class PortalLoginControllerTest {

	/**
	 * Static because it is started in BeforeAll and stopped in AfterAll, once for the class.
	 */
	private static PortalStandIn portal;
	/**
	 * An instance field, so under JUnit's default of one instance per test each test starts with
	 * no events.
	 */
	private final List<String> events = new ArrayList<>();

	@BeforeAll
	static void setUp() throws Exception {
		portal = PrintFormularServiceTest.freshDatabaseAndPortal();
	}

	@AfterAll
	static void tearDown() {
		portal.stop();
	}

	/**
	 * Opens the dialog as the print button does (startApplication fills in remembered data)
	 */
	private PortalLoginController open() throws Exception {
		return TestSupport.onFx(() -> {
			// The parent's onNotifyEventReceived is how the test learns of a successful login; its
			// startApplication does nothing.
			PortalLoginController controller = (PortalLoginController) PortalLoginController.newInstance(new BasisController() {

				@Override
				public void onNotifyEventReceived(ProcessEvent event) {
					events.add(event.getEvent());
				}

				@Override
				public void startApplication() {
				}
			}).getController();
			controller.startApplication();
			return controller;
		});
	}

	/**
	 * Types the data and clicks "Anmelden"
	 */
	private void login(String user, String password) throws Exception {
		PortalLoginController controller = open();
		TestSupport.onFx(() -> {
			this.<TextField> field(controller, "dfUser").setText(user);
			this.<TextField> field(controller, "dfPassword").setText(password);
			this.<CheckBox> field(controller, "ckRememberMe").setSelected(true);
			// save is private, so it is reached through reflection and run on the FX thread like a
			// button press.
			Method save = PortalLoginController.class.getDeclaredMethod("save");
			save.setAccessible(true);
			return save.invoke(controller);
		});
	}

	@SuppressWarnings("unchecked")
	private <T> T field(PortalLoginController controller, String name) throws Exception {
		// Reads a private field by name; the unchecked cast means a wrong T only fails with a
		// ClassCastException where the caller uses it.
		Field field = PortalLoginController.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(controller);
	}

	@Test
	void wrongPasswordAndUnpaidAreRefused() throws Exception {
		// Every alert is answered OK, so none blocks the FX call; the texts still collect in
		// TestSupport.alerts.
		TestSupport.answerAlerts(ButtonType.OK);
		login("pruefer", "falsch");
		assertEquals(List.of(Translator.getTranslation("invalidLogonData.text")), TestSupport.alerts);

		// The alert list is not cleared, so the billing message is entry 1, after the
		// wrong-password one at entry 0. The refused login leaves no cached user and sends no
		// event.
		login("pruefer", "geheim");
		assertEquals(Translator.getTranslation("invalidBillingPeriod.text.2"), TestSupport.alerts.get(1));
		assertNull(CacheManager.getInstance().get("user"));
		assertTrue(events.isEmpty());
	}

	@Test
	void rememberMeFillsTheNextLogin() throws Exception {
		// With a billing result set, the login goes through and sends exactly one LOGIN event.
		portal.setPaid(new BillingCheckResult());
		login("pruefer", "geheim");
		assertEquals(List.of("LOGIN"), events);

		PortalLoginController next = open();
		assertEquals("pruefer", this.<TextField> field(next, "dfUser").getText());
		assertEquals("geheim", this.<TextField> field(next, "dfPassword").getText());
		// Restores the portal and the cache, so the other test's unpaid case and empty-cache check
		// hold whichever order the tests run in.
		portal.setPaid(null);
		CacheManager.getInstance().put("user", null);
	}
}
