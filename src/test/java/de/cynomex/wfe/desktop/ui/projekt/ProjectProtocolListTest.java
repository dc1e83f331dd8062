/*
 * Drives one customer's project list on the FX thread. Two projects are saved through the edit
 * dialog. A protocol is then put into the first project, and both rows are sent to deleteProject.
 * The full project must be refused with the not-possible message. The empty one gets the ask
 * dialog and is removed from both the table and the database.
 */
package de.cynomex.wfe.desktop.ui.projekt;

import static de.cynomex.wfe.desktop.TestSupport.onFx;
import static de.cynomex.wfe.desktop.ui.customer.CustomerListTest.call;
import static de.cynomex.wfe.desktop.ui.customer.CustomerListTest.field;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.cynomex.wfe.desktop.TestSupport;
import de.cynomex.wfe.desktop.ui.customer.CustomerListTest;
import de.cynomex.wfe.desktop.dao.CustomerDAO;
import de.cynomex.wfe.desktop.dao.ProjectDAO;
import de.cynomex.wfe.desktop.dao.ProtocolDAO;
import de.cynomex.wfe.desktop.dao.ProtocolTypeDAO;
import de.cynomex.wfe.desktop.language.Translator;
import de.cynomex.wfe.desktop.model.Customer;
import de.cynomex.wfe.desktop.model.Project;
import de.cynomex.wfe.desktop.model.Protocol;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A customer's projects: new ones are saved, a project is deleted only while it holds no protocol
 */
class ProjectProtocolListTest {

	@BeforeAll
	static void newDataRoot() throws Exception {
		CustomerListTest.newDataRootAnsweringOk();
	}

	@Test
	void newProjectsAreSavedAndOnlyEmptyOnesDeleted() throws Exception {
		Customer customer = new Customer();
		customer.setCustomerNumber("K1");
		customer.setName1("Bauherr");
		new CustomerDAO().create(customer);
		// All controllers are built and used inside one onFx call. Each edit dialog gets a null
		// project, and its save adds a new project that shows up in the list.
		ProjectProtocolListController list = onFx(() -> {
			ProjectProtocolListController controller = (ProjectProtocolListController) ProjectProtocolListController.newInstance(customer).getController();
			controller.startApplication();
			for (String description : List.of("Halle 1", "Halle 2")) {
				ProjectEditController edit = (ProjectEditController) ProjectEditController.newInstance(controller, customer, null).getController();
				edit.startApplication();
				((TextField) field(edit, "dfDescription")).setText(description);
				call(edit, "save");
			}
			return controller;
		});
		TableView<Project> table = field(list, "projectTable");
		// Table order follows save order. The DAO count confirms both projects reached the
		// database, not only the table.
		assertEquals(List.of("Halle 1", "Halle 2"), table.getItems().stream().map(Project::getDescription).collect(Collectors.toList()));
		assertEquals(2, new ProjectDAO().countProjectsForCustomer(customer.getId()));

		// a protocol in the first project, saved as the protocol header dialog does
		Project full = table.getItems().get(0);
		Protocol protocol = new Protocol();
		protocol.setType(new ProtocolTypeDAO().findActive("P002"));
		protocol.setCustomer(customer);
		protocol.setProject(full);
		// Adding the protocol to the in-memory project as well as creating it means the list's own
		// Project object also shows it holds a protocol.
		full.getProtocols().add(protocol);
		new ProtocolDAO().create(protocol);

		// Drops alerts from the steps above, so the list checked below holds only the two delete
		// messages.
		TestSupport.alerts.clear();
		// Row 0 is the project with the protocol and row 1 the empty one. Row 0 is never removed,
		// so row 1 still exists on the second pass.
		for (int row : List.of(0, 1)) {
			onFx(() -> {
				table.getSelectionModel().select(row);
				return call(list, "deleteProject");
			});
		}
		assertEquals(List.of(Translator.getTranslation("deleteProjectNotPossible.text"), Translator.getTranslation("askDeleteProjectDialog.message")),
				TestSupport.alerts);
		// 2 projects minus the deleted empty one leaves 1, in the table and in the database.
		assertEquals(List.of("Halle 1"), table.getItems().stream().map(Project::getDescription).collect(Collectors.toList()));
		assertEquals(1, new ProjectDAO().countProjectsForCustomer(customer.getId()));
	}
}
