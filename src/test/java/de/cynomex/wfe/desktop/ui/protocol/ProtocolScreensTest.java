/*
 * Walks the protocol screens a user reaches from the customer and project screens: the project's
 * protocol list and its filters, new protocol, copy, fill, header edit, delete, move, and the
 * attachment list. All tests share one fresh database, customer K7 and the project "Neubau Halle",
 * created once in newDataRoot, and each test adds protocols with its own numbers. Tests that need
 * another project swap the static project field around openProjectList and restore it afterwards.
 * Handlers run by reflection through click on the FX thread via onFx, while dialogOf queues a
 * click and polls until a new dialog stage shows. Checks read the table items, dialog nodes looked
 * up by id, and the stored rows.
 */
package de.cynomex.wfe.desktop.ui.protocol;

import static de.cynomex.wfe.desktop.TestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import de.cynomex.foundation.object.GUID;
import de.cynomex.wfe.desktop.TestSupport;
import de.cynomex.wfe.desktop.dao.CustomerDAO;
import de.cynomex.wfe.desktop.dao.ProjectDAO;
import de.cynomex.wfe.desktop.dao.ProtocolDAO;
import de.cynomex.wfe.desktop.dao.ProtocolTypeDAO;
import de.cynomex.wfe.desktop.model.Customer;
import de.cynomex.wfe.desktop.model.Project;
import de.cynomex.wfe.desktop.model.Protocol;
import de.cynomex.wfe.desktop.model.ProtocolData;
import de.cynomex.wfe.desktop.model.ProtocolJsonData;
import de.cynomex.wfe.desktop.model.ProtocolPhoto;
import de.cynomex.wfe.desktop.persistence.DatabaseManager;
import de.cynomex.wfe.desktop.ui.WFEApplication;
import de.cynomex.wfe.desktop.ui.basis.DialogController;
import de.cynomex.wfe.desktop.util.StorageUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The protocol screens as the customer and project screens reach them
 */
class ProtocolScreensTest {

	/**
	 * Shared by all tests; newProject adds projects to it, and protocol and openProjectList read
	 * it.
	 */
	static Customer customer;
	/**
	 * Read by openProjectList at the moment of the call, so a test that needs another project sets
	 * it first and puts the old one back afterwards.
	 */
	static Project project;

	@BeforeAll
	static void newDataRoot() throws Exception {
		// The database comes first, because every later step stores through the DAOs.
		TestSupport.freshDatabase();
		newCustomer();
		project = newProject("Neubau Halle");
	}

	/** A customer as the customer dialog stores it; also starts the toolkit and the alert answers */
	static void newCustomer() throws Exception {
		customer = new Customer();
		customer.setUid(GUID.timeBasedUUID().toRFCString());
		customer.setCustomerNumber("K7");
		customer.setName1("Elektro Maier");
		customer.setStreet("Hauptstr. 1");
		customer.setZipcode("80331");
		customer.setCity("München");
		new CustomerDAO().create(customer);
		// Gives DialogController an empty BorderPane as application panel before any list is
		// opened with goApplication.
		onFx(() -> {
			DialogController.getInstance().setApplicationPanel(new BorderPane());
			return null;
		});
		// OK answers every alert until a test presets another answer;
		// deleteRemovesRowsAndFoldersAfterConfirmation switches to CANCEL and back to OK.
		TestSupport.answerAlerts(ButtonType.OK);
	}

	/**
	 * Besides storing the project, it also adds it to customer.getProjects(), so the in-memory
	 * customer knows it without being reloaded.
	 */
	static Project newProject(String description) {
		Project p = new Project();
		p.setDescription(description);
		p.setUid(GUID.timeBasedUUID().toRFCString());
		p.setCustomer(customer);
		new ProjectDAO().create(p);
		customer.getProjects().add(p);
		return p;
	}

	/** A protocol as the edit dialog stores it */
	static Protocol protocol(String key, int version, String number, Project inProject) {
		// The type is looked up by key and version, e.g. P003 version 2. inProject may be null for
		// a protocol outside any project, like L1 in the filter test.
		Protocol p = new Protocol();
		p.setType(new ProtocolTypeDAO().find(key, version));
		p.setNumber(number);
		p.setCustomer(customer);
		p.setProject(inProject);
		p.setUid(GUID.timeBasedUUID().toRFCString());
		new ProtocolDAO().create(p);
		return p;
	}

	/** Calls an @FXML handler as a click on its button does */
	static void click(Object controller, String handler) throws Exception {
		// The handler is looked up on the runtime class, so it must be declared there and take no
		// arguments; exceptions arrive wrapped in InvocationTargetException.
		Method method = controller.getClass().getDeclaredMethod(handler);
		method.setAccessible(true);
		method.invoke(controller);
	}

	/**
	 * getDeclaredField only finds fields declared on the owner's own class, not ones inherited
	 * from a superclass.
	 */
	static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** Clicks a handler that opens a dialog and returns the dialog's view once it shows */
	static Parent dialogOf(Object controller, String handler) throws Exception {
		// The stage shown before the click is remembered, so a dialog still open from earlier is
		// not mistaken for the new one.
		Stage before = onFx(() -> DialogController.getInstance().getDialogStage());
		// The click is queued rather than run through onFx, because a handler that shows a dialog
		// may not return until that dialog closes; a failure in it surfaces on the FX thread, not
		// here.
		Platform.runLater(() -> {
			try {
				click(controller, handler);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Polls every 100 ms, at most 100 times (about ten seconds), for a different stage that is
		// showing.
		for (int i = 0; i < 100; i++) {
			Stage stage = onFx(() -> DialogController.getInstance().getDialogStage());
			if (stage != null && stage != before && stage.isShowing()) {
				return stage.getScene().getRoot();
			}
			Thread.sleep(100);
		}
		// fail always throws; its generic return type lets it stand as the return value.
		return fail("no dialog opened");
	}

	/**
	 * Asked on the FX thread; after a successful save or a cancel, the tests expect false.
	 */
	static boolean dialogOpen(Parent view) throws Exception {
		return onFx(() -> view.getScene().getWindow().isShowing());
	}

	/** The protocol list of the project, opened as the project list's "Protokolle" button does */
	static ProtocolListPartController openProjectList() throws Exception {
		// ProtocolListController wraps the part, and the part's controller is read from that
		// controller's private application field.
		return onFx(() -> {
			WFEApplication list = ProtocolListController.newInstance(null, customer, project);
			DialogController.getInstance().goApplication(list);
			return (ProtocolListPartController) ((WFEApplication) field(list.getController(), "application")).getController();
		});
	}

	/**
	 * Returns the protocol numbers in table order, which the filter test uses to check the
	 * sorting.
	 */
	@SuppressWarnings("unchecked")
	static List<String> numbers(ProtocolListPartController part) throws Exception {
		return onFx(() -> ((TableView<Protocol>) field(part, "protocolTable")).getItems().stream().map(Protocol::getNumber)
				.collect(Collectors.toList()));
	}

	/**
	 * Clears any selection, then selects every row whose number matches; a number with no row
	 * selects nothing and raises no error.
	 */
	@SuppressWarnings("unchecked")
	static void select(ProtocolListPartController part, String... numbers) throws Exception {
		onFx(() -> {
			TableView<Protocol> table = (TableView<Protocol>) field(part, "protocolTable");
			table.getSelectionModel().clearSelection();
			for (String number : numbers) {
				table.getItems().stream().filter(p -> p.getNumber().equals(number)).forEach(p -> table.getSelectionModel().select(p));
			}
			return null;
		});
	}

	/**
	 * Builds four protocols: M10 and M2 unprinted in a new project, M1 printed there, and L1
	 * outside any project. The default view lists the unprinted ones by the numeric part, so M2
	 * comes before M10. The archive shows only M1, all shows all three, and L1 appears only in the
	 * customer's loose list.
	 */
	@Test
	void listFiltersUnprintedPrintedAllAndSortsNaturally() throws Exception {
		Project hall = newProject("Filter");
		Project old = project;
		// openProjectList reads the static project, so it is switched to the new project for the
		// call and restored right after.
		project = hall;
		protocol("P013", 1, "M10", hall);
		protocol("P013", 1, "M2", hall);
		Protocol printed = protocol("P003", 2, "M1", hall);
		printed.setDateOfPrint(new Date());
		new ProtocolDAO().update(printed);
		protocol("P013", 1, "L1", null);
		ProtocolListPartController part = openProjectList();
		project = old;
		assertEquals(List.of("M2", "M10"), numbers(part));
		onFx(() -> {
			((RadioButton) field(part, "rbShowArcive")).fire();
			return null;
		});
		assertEquals(List.of("M1"), numbers(part));
		onFx(() -> {
			((RadioButton) field(part, "rbShowAll")).fire();
			return null;
		});
		assertEquals(List.of("M1", "M2", "M10"), numbers(part));
		// After rbShowAll is fired, the unprinted-only button must no longer be selected.
		assertFalse(onFx(() -> ((RadioButton) field(part, "rbNoPrint")).isSelected()));

		// Opened with a null project, this part lists the customer's protocols outside any
		// project; it is started by hand because no ProtocolListController opens it.
		ProtocolListPartController loose = onFx(() -> {
			WFEApplication part2 = ProtocolListPartController.newInstance(null, customer, null);
			part2.getController().startApplication();
			return (ProtocolListPartController) part2.getController();
		});
		assertTrue(numbers(loose).contains("L1"));
		assertFalse(numbers(loose).contains("M2"));
	}

	/**
	 * Choosing the first offered type, P002, in the selection list opens the header dialog. The
	 * values saved there must reach both the list table and the protocol's data values under their
	 * data keys.
	 */
	@Test
	@SuppressWarnings("unchecked")
	void newProtocolOfAnActiveTypeAppearsInTheList() throws Exception {
		ProtocolListPartController part = openProjectList();
		ProtocolSelectionListController selection = onFx(() -> {
			click(part, "newProtocol");
			// The selection list is taken from the top of DialogController's private
			// applicationStack, where it is expected after newProtocol.
			return (ProtocolSelectionListController) ((Stack<WFEApplication>) field(DialogController.getInstance(), "applicationStack"))
					.peek().getController();
		});
		@SuppressWarnings("unchecked")
		TableView<de.cynomex.wfe.desktop.model.ProtocolType> types = (TableView<de.cynomex.wfe.desktop.model.ProtocolType>) field(selection,
				"protocolTable");
		// Exactly these four types are offered, in key order.
		assertEquals(List.of("P002", "P003", "P006", "P013"), onFx(() -> types.getItems().stream().map(t -> t.getProtocolKey())
				.collect(Collectors.toList())));
		onFx(() -> {
			types.getSelectionModel().select(0);
			return null;
		});
		// dialogOf is needed here because selectProtocol opens the header dialog.
		Parent edit = dialogOf(selection, "selectProtocol");
		onFx(() -> {
			((TextField) edit.lookup("#dfNumber")).setText("N-1");
			((TextField) edit.lookup("#dfInspector")).setText("H. Huber");
			((TextField) edit.lookup("#dfDescription")).setText("Drehbank");
			((DatePicker) edit.lookup("#dfDateTest")).getEditor().setText("03.02.2025");
			((DatePicker) edit.lookup("#dfDateNextTest")).getEditor().setText("03.02.2026");
			((Button) edit.lookup("#pbSave")).fire();
			return null;
		});
		assertFalse(dialogOpen(edit));
		assertTrue(numbers(part).contains("N-1"));
		Protocol created = new ProtocolDAO().searchProtocolsFromCustomerProject(customer.getId(), project.getId(), 2).stream()
				.filter(p -> p.getNumber().equals("N-1")).findFirst().get();
		assertEquals("03.02.2026", created.getDisplayDateOfNextTest());
		// The header fields must also land in the protocol data: customer number, protocol number,
		// both dates, inspector, customer name, and the description under dfAnlage.
		Map<String, String> values = new ProtocolData(created).getValues();
		assertEquals(List.of("K7", "N-1", "03.02.2025", "03.02.2026", "H. Huber", "Elektro Maier", "Drehbank"), List.of(values.get(
				"Kundennummer"), values.get("Auftrags_Nr"), values.get("Pruefdatum"), values.get("NPruefdatum"), values.get("Pruefer"),
				values.get("Auftraggeber_1"), values.get("dfAnlage")));
	}

	/** Copies the protocol through the list's "Kopieren" and the header dialog; a dynamic copy's form saves at once */
	static Protocol copy(ProtocolListPartController part, String number, String newNumber) throws Exception {
		// The source row is selected first, because copyFormular copies the selected protocol.
		select(part, number);
		Parent edit = dialogOf(part, "copyFormular");
		onFx(() -> {
			((TextField) edit.lookup("#dfNumber")).setText(newNumber);
			((Button) edit.lookup("#pbSave")).fire();
			return null;
		});
		@SuppressWarnings("unchecked")
		Protocol copy = onFx(() -> ((TableView<Protocol>) field(part, "protocolTable")).getItems().stream().filter(p -> p.getNumber()
				.equals(newNumber)).findFirst().get());
		// A dynamic copy's form opens by itself. The loop waits up to 300 times 100 ms, so 30
		// seconds, for its data file, then presses the form's save-and-close button through
		// FillDialogs.
		if (copy.getType().isDynamicProtocol()) {
			for (int i = 0; i < 300 && !StorageUtil.getProtocolDataFile(copy.getId()).exists(); i++) {
				Thread.sleep(100);
			}
			FillDialogs.press("Speichern und schließen");
		}
		return copy;
	}

	/**
	 * Makes three copies. Static P002 keeps Netzform, drops Ergebnis and the row's r_iso value,
	 * and takes the new number. Dynamic P013 keeps its JSON and copies its attachment file. Old
	 * P003 version 1 becomes version 2, with its values moved into JSON keys.
	 */
	@Test
	void copyStaticDynamicAndOldP003ToDynamic() throws Exception {
		Protocol p002 = protocol("P002", 1, "C-1", project);
		ProtocolData data = new ProtocolData(p002);
		// initKeyValues fills the header keys from protocol and customer before the test's own
		// values are merged into a copy of them.
		data.initKeyValues(p002, customer, false);
		Map<String, String> values = new HashMap<>(data.getValues());
		values.put("Netzform", "TN-S");
		values.put("Ergebnis", "keine Mängel");
		data.setValues(values);
		// One table row with an r_iso value, which the copy checked below must not carry over.
		data.getExtraValues().put("P002", List.of("{\"z_s\":true,\"rows\":[{\"number\":\"1\",\"zielbezeichnung\":\"Licht\",\"r_iso\":\"500\"}]}"));
		data.saveData();
		Protocol p013 = protocol("P013", 1, "C-3", project);
		// The dynamic protocol's data is written as a raw JSON file naming one attachment, and
		// that attachment is put into the protocol's attachment directory.
		Files.writeString(StorageUtil.getProtocolDataFile(p013.getId()).toPath(), "{\"maschine\":\"Drehbank\",\"anhaenge\":[\"Schild.txt\"]}");
		Files.writeString(StorageUtil.getProtocolAttachmentDirectory(p013.getId()).resolve("Schild.txt"), "400 V");
		Protocol p003 = protocol("P003", 1, "C-5", project);
		ProtocolData old = new ProtocolData(p003);
		// Old static P003 values with 1phasig true and 3phasig false; the dynamic copy must carry
		// them over as hersteller, typ and phasig1.
		old.setValues(new HashMap<>(Map.of("Hersteller", "Bosch", "Typ", "GSB 18", "1phasig", "true", "3phasig", "false")));
		old.saveData();
		ProtocolListPartController part = openProjectList();

		ProtocolData copied = new ProtocolData(copy(part, "C-1", "C-2"));
		// getOrDefault with "" accepts both a missing and an empty Ergebnis.
		assertEquals(List.of("TN-S", "", "C-2"), List.of(copied.getValues().get("Netzform"), copied.getValues().getOrDefault("Ergebnis", ""),
				copied.getValues().get("Auftrags_Nr")));
		assertEquals(List.of("{\"z_s\":true,\"rows\":[{\"number\":\"1\",\"zielbezeichnung\":\"Licht\"}]}"), copied.getExtraValues().get("P002"));

		Protocol dynamic = copy(part, "C-3", "C-4");
		// startsWith leaves room for keys the copy adds after the attachment list.
		assertTrue(new ProtocolJsonData(dynamic).getJson().get().startsWith("{\"maschine\":\"Drehbank\",\"anhaenge\":[\"Schild.txt\"]"));
		assertEquals("400 V", Files.readString(StorageUtil.getProtocolAttachmentDirectory(dynamic.getId()).resolve("Schild.txt")));

		Protocol p003New = copy(part, "C-5", "C-6");
		assertEquals(2, p003New.getType().getVersion());
		String json = new ProtocolJsonData(p003New).getJson().get();
		// The JSON is passed as the failure message, so a mismatch shows what was written.
		assertTrue(json.contains("\"hersteller\":\"Bosch\"") && json.contains("\"typ\":\"GSB 18\"") && json.contains("\"phasig1\":true"), json);
	}

	/**
	 * An old P003 holding only header values and no phase flags must give phasig1 and phasig3 both
	 * as false in the dynamic copy.
	 */
	@Test
	void copyOfAnOldP003WithoutPhasesToDynamic() throws Exception {
		Protocol p003 = protocol("P003", 1, "C-7", project);
		new ProtocolData(p003).initKeyValues(p003, customer, false);
		String json = new ProtocolJsonData(copy(openProjectList(), "C-7", "C-8")).getJson().get();
		assertTrue(json.contains("\"phasig1\":false") && json.contains("\"phasig3\":false"), json);
	}

	/**
	 * The static P002 form contains #pbDialogTable002, while the dynamic P013 form has no such
	 * control but does have a web view. Each dialog is closed before the next opens, so dialogOf
	 * sees a new stage.
	 */
	@Test
	void fillOpensTheStaticOrTheDynamicForm() throws Exception {
		protocol("P002", 1, "F-1", project);
		protocol("P013", 1, "F-2", project);
		ProtocolListPartController part = openProjectList();
		select(part, "F-1");
		Parent staticForm = dialogOf(part, "fillFormular");
		assertNotNull(staticForm.lookup("#pbDialogTable002"));
		onFx(() -> {
			DialogController.getInstance().closeDialog();
			return null;
		});
		select(part, "F-2");
		Parent dynamicForm = dialogOf(part, "fillFormular");
		assertNull(dynamicForm.lookup("#pbDialogTable002"));
		assertNotNull(dynamicForm.lookup(".web-view"));
		onFx(() -> {
			DialogController.getInstance().closeDialog();
			return null;
		});
	}

	/**
	 * Saving with an empty number keeps the dialog open and marks dfNumber with the error style
	 * class. Once a number is given the save closes it, and reopening shows the stored date and
	 * inspector.
	 */
	@Test
	void headerIsEditedAndNotSavedWithoutNumber() throws Exception {
		protocol("P013", 1, "E-1", project);
		ProtocolListPartController part = openProjectList();
		select(part, "E-1");
		Parent edit = dialogOf(part, "editProtocol");
		onFx(() -> {
			((TextField) edit.lookup("#dfNumber")).setText("");
			((DatePicker) edit.lookup("#dfDateTest")).getEditor().setText("15.03.2025");
			((Button) edit.lookup("#pbSave")).fire();
			return null;
		});
		assertTrue(dialogOpen(edit));
		assertTrue(onFx(() -> edit.lookup("#dfNumber").getStyleClass().contains("error")));
		onFx(() -> {
			((TextField) edit.lookup("#dfNumber")).setText("E-2");
			((TextField) edit.lookup("#dfInspector")).setText("K. Koch");
			((Button) edit.lookup("#pbSave")).fire();
			return null;
		});
		assertFalse(dialogOpen(edit));
		assertTrue(numbers(part).contains("E-2"));
		select(part, "E-2");
		Parent again = dialogOf(part, "editProtocol");
		assertEquals("15.03.2025", onFx(() -> ((DatePicker) again.lookup("#dfDateTest")).getEditor().getText()));
		assertEquals("K. Koch", onFx(() -> ((TextField) again.lookup("#dfInspector")).getText()));
		onFx(() -> {
			((Button) again.lookup("#pbCancel")).fire();
			return null;
		});
	}

	/**
	 * CANCEL on the confirmation leaves the rows in place. OK removes both rows, the second
	 * protocol's record and the first protocol's data folder.
	 */
	@Test
	void deleteRemovesRowsAndFoldersAfterConfirmation() throws Exception {
		Protocol one = protocol("P013", 1, "D-1", project);
		Protocol two = protocol("P013", 1, "D-2", project);
		// The returned directory is unused; the call is made on the first protocol's storage
		// before the delete, whose folder is checked at the end.
		StorageUtil.getProtocolPhotoDirectory(one.getId());
		ProtocolListPartController part = openProjectList();
		select(part, "D-1", "D-2");
		TestSupport.answerAlerts(ButtonType.CANCEL);
		onFx(() -> {
			click(part, "deleteProtocol");
			return null;
		});
		assertTrue(numbers(part).contains("D-1"));
		TestSupport.answerAlerts(ButtonType.OK);
		onFx(() -> {
			click(part, "deleteProtocol");
			return null;
		});
		assertFalse(numbers(part).contains("D-1") || numbers(part).contains("D-2"));
		assertNull(new ProtocolDAO().findByUid(two.getUid()));
		// The folder is the data directory plus "Protokoll_" and the id, e.g. Protokoll_5 for id
		// 5.
		assertFalse(new File(StorageUtil.getDataDirectory(), "Protokoll_" + one.getId()).exists());
	}

	/**
	 * The move dialog offers the loose list "Protokolle" and the other projects but not the
	 * current one. Moving sets the stored project, and moving back through the first target clears
	 * it.
	 */
	@Test
	void moveIntoAnotherProjectAndBackToTheLooseList() throws Exception {
		Project target = newProject("Altbau");
		Protocol moved = protocol("P013", 1, "V-1", project);
		protocol("P013", 1, "V-2", project);
		ProtocolListPartController part = openProjectList();
		select(part, "V-1", "V-2");
		Parent move = dialogOf(part, "moveProtocol");
		@SuppressWarnings("unchecked")
		TableView<ProtocolMoveTargetController.ColumnDto> targets = (TableView<ProtocolMoveTargetController.ColumnDto>) move.lookup(
				"#targetTable");
		List<String> texts = onFx(() -> targets.getItems().stream().map(c -> c.getDescriptionText()).collect(Collectors.toList()));
		assertTrue(texts.contains("Protokolle") && texts.contains("Projekt: Altbau") && !texts.contains("Projekt: Neubau Halle"));
		onFx(() -> {
			targets.getSelectionModel().select(texts.indexOf("Projekt: Altbau"));
			((Button) move.lookup("#pbMove")).fire();
			return null;
		});
		assertFalse(numbers(part).contains("V-1") || numbers(part).contains("V-2"));
		// Checked in the database, not only through the table.
		assertEquals(target.getId(), new ProtocolDAO().find(moved.getId()).getProject().getId());

		Project old = project;
		project = target;
		// The target project's list is opened by switching the static project for the call and
		// restoring it at once.
		ProtocolListPartController targetPart = openProjectList();
		project = old;
		select(targetPart, "V-1");
		Parent back = dialogOf(targetPart, "moveProtocol");
		onFx(() -> {
			@SuppressWarnings("unchecked")
			TableView<ProtocolMoveTargetController.ColumnDto> t = (TableView<ProtocolMoveTargetController.ColumnDto>) back.lookup(
					"#targetTable");
			// Row 0 is taken as the loose list; the null project checked below confirms the move
			// went there.
			t.getSelectionModel().select(0);
			((Button) back.lookup("#pbMove")).fire();
			return null;
		});
		assertNull(new ProtocolDAO().find(moved.getId()).getProject());
		// Only V-2 is left, because V-1 has just been moved out of the target project again.
		assertEquals(List.of("V-2"), numbers(targetPart));
	}

	/** What the database holds (not the shared persistence context) */
	static List<?> rowsOf(String sql, Protocol protocol) {
		// A native query reads the tables directly; parameter 1 is the protocol id, and each
		// result row is a single column value.
		return DatabaseManager.getInstance().getEntityManager().createNativeQuery(sql).setParameter(1, protocol.getId()).getResultList();
	}

	/**
	 * Covers photo import with turning and scaling, a note with validation, editing a photo
	 * description and deleting the note, each checked against table or database rows.
	 */
	@Test
	void attachmentsPhotoNoteEditAndDelete() throws Exception {
		Protocol protocol = protocol("P013", 1, "A-1", project);
		ProtocolAttachmentListController list = onFx(() -> {
			WFEApplication app = ProtocolAttachmentListController.newInstance(protocol);
			DialogController.getInstance().goApplication(app);
			return (ProtocolAttachmentListController) app.getController();
		});

		// a photo taken upright (EXIF orientation 6): stored turned upright, 1000 px wide
		File jpeg = File.createTempFile("foto", ".jpg");
		// A plain 400 by 300 JPEG written by ImageIO, into which the segment below is inserted.
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpeg", jpeg);
		byte[] image = java.nio.file.Files.readAllBytes(jpeg.toPath());
		byte[] exif = { (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 1, 18, 0, 3, 0, 0,
				0, 1, 0, 6, 0, 0, 0, 0, 0, 0 };
		// at is the end of the first segment after the start marker: that segment's two length
		// bytes at offsets 4 and 5 count from offset 4, so e.g. a length of 16 gives 20. The new
		// segment is spliced in there, ahead of the rest of the image.
		int at = 4 + ((image[4] & 0xFF) << 8 | (image[5] & 0xFF));
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(jpeg)) {
			out.write(image, 0, at);
			out.write(exif);
			out.write(image, at, image.length - at);
		}
		// compressPhoto is private, so it is called by reflection with source and target file. The
		// photo entity is then added and stored, and the "update" event makes the list refresh.
		onFx(() -> {
			ProtocolPhoto photo = new ProtocolPhoto(protocol, jpeg);
			Method compress = ProtocolAttachmentListController.class.getDeclaredMethod("compressPhoto", File.class, File.class);
			compress.setAccessible(true);
			compress.invoke(list, jpeg, StorageUtil.getProtocolPhotoFile(protocol.getId(), photo.getFileName()));
			protocol.getProtocolPhotos().add(photo);
			new ProtocolDAO().update(protocol);
			list.onNotifyEventReceived(new de.cynomex.wfe.desktop.ui.basis.ProcessEvent("update"));
			return null;
		});
		ProtocolPhoto stored = new ProtocolDAO().find(protocol.getId()).getProtocolPhotos().get(0);
		BufferedImage scaled = ImageIO.read(StorageUtil.getProtocolPhotoFile(protocol.getId(), stored.getFileName()));
		// Turned upright, the 400 by 300 image is 300 wide and 400 high; scaled to 1000 wide, the
		// height is 1000 * 400 / 300 = 1333.33, stored as 1333.
		assertEquals(1000, scaled.getWidth());
		assertEquals(1333, scaled.getHeight());

		// A note without text keeps the dialog open and marks taNote with the error class.
		Parent note = dialogOf(list, "newNote");
		onFx(() -> {
			((TextField) note.lookup("#dfDescription")).setText("Hinweis");
			((Button) note.lookup("#pbSave")).fire();
			return null;
		});
		assertTrue(dialogOpen(note));
		assertTrue(onFx(() -> note.lookup("#taNote").getStyleClass().contains("error")));
		onFx(() -> {
			((TextArea) note.lookup("#taNote")).setText("Schutzleiter am Schrank 2 nachziehen");
			((Button) note.lookup("#pbSave")).fire();
			return null;
		});
		assertFalse(dialogOpen(note));
		assertEquals(List.of("Schutzleiter am Schrank 2 nachziehen"), rowsOf("SELECT note FROM ProtocolNote WHERE protocolId = ?", protocol));

		@SuppressWarnings("unchecked")
		TableView<de.cynomex.wfe.desktop.databeans.ProtocolAttachmentDataBean> rows = (TableView<de.cynomex.wfe.desktop.databeans.ProtocolAttachmentDataBean>) field(
				list, "photoTable");
		// Photo descriptions come from the temp file name, foto followed by digits and .jpg; the
		// regex strips the digits and extension so only the stable prefix is compared.
		assertEquals(List.of("foto", "Hinweis"), onFx(() -> rows.getItems().stream().map(r -> r.getDescription().replaceAll("\\d+\\.jpg$", ""))
				.collect(Collectors.toList())));
		onFx(() -> {
			rows.getSelectionModel().select(0);
			return null;
		});
		Parent photoEdit = dialogOf(list, "editAnhang");
		onFx(() -> {
			((TextField) photoEdit.lookup("#dfDescription")).setText("Verteiler EG");
			((Button) photoEdit.lookup("#pbSave")).fire();
			return null;
		});
		assertEquals(List.of("Verteiler EG"), rowsOf("SELECT description FROM ProtocolPhoto WHERE protocolId = ?", protocol));

		// OK confirms the deletion of row 1, which is the note.
		TestSupport.answerAlerts(ButtonType.OK);
		onFx(() -> {
			rows.getSelectionModel().select(1);
			click(list, "deleteAnhang");
			return null;
		});
		assertEquals(List.of(), rowsOf("SELECT note FROM ProtocolNote WHERE protocolId = ?", protocol));
		assertEquals(1, onFx(() -> rows.getItems().size()));
		assertNotNull(stored.getUid());
	}
}
