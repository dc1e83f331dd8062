/*
 * Checks the first start on an empty data root: the upgraded database content, the loading of the
 * main view, and that a database marked for the other install type stops the start.
 */
package de.cynomex.wfe.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.cynomex.wfe.desktop.dao.ProgramParameterDAO;
import de.cynomex.wfe.desktop.language.Translator;
import de.cynomex.wfe.desktop.persistence.DatabaseManager;
import de.cynomex.wfe.desktop.ui.basis.MainViewController;

import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StartTest {

	@BeforeAll
	static void newDataRoot() throws Exception {
		TestSupport.freshDatabase();
	}

	@Test
	void newDataRootIsUpgradedAndTheDashboardLoads() throws Exception {
		ProgramParameterDAO dao = new ProgramParameterDAO();
		// The upgrade must leave the database at version 9 and create a desktop identifier.
		assertEquals("9", dao.find("databaseVersion").getValue());
		assertNotNull(dao.find("desktopID"));
		EntityManager em = DatabaseManager.getInstance().getEntityManager();
		List<?> types = em.createNativeQuery("SELECT protocolKey FROM ProtocolType WHERE active = 1 ORDER BY sort").getResultList();
		// Only the active protocol types come back, in their sort order.
		assertEquals(List.of("P002", "P003", "P006", "P013"), types);
		// Both synchronisation views exist and are empty on a new database.
		assertEquals(0, ((Number) em.createNativeQuery("SELECT count(*) FROM ProtocolSyncView").getSingleResult()).intValue());
		assertEquals(0, ((Number) em.createNativeQuery("SELECT count(*) FROM ProjectSyncView").getSingleResult()).intValue());

		// FXML loading creates controls, so it runs on the JavaFX thread; the translator's bundle
		// resolves the view's text keys.
		Parent mainView = TestSupport.onFx(() -> new FXMLLoader(MainViewController.class.getResource("MainView.fxml"),
				Translator.getInstance().getResourceBundle()).load());
		assertEquals("Archiv-Version 1.8.0", ((Label) mainView.lookup("#version")).getText());
	}

	@Test
	void databaseOfTheOtherInstallTypeStopsTheStart() throws Exception {
		new ProgramParameterDAO().setValue("clientVersion", "true");
		// onFx rethrows the failure of start on the calling thread, where assertThrows catches it.
		assertThrows(RuntimeException.class, () -> TestSupport.onFx(() -> {
			new Main().start(new Stage());
			return null;
		}));
	}
}
