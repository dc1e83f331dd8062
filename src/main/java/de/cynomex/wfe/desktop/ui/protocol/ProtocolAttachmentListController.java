/*
 * Shows the attachments of one protocol (photos, notes and PDF files) in a single table and lets
 * the user add, open, edit and delete them. The factory loads the FXML view and hands over the
 * protocol, and startApplication later creates the DAO and fills the table. Every list change ends
 * in refreshTable, which rebuilds the table rows from the protocol's three attachment collections.
 * New photos are scaled and turned upright from their EXIF orientation before storage. In the
 * client version, entries already synchronised cannot be deleted.
 */
package de.cynomex.wfe.desktop.ui.protocol;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;

import de.cynomex.wfe.desktop.dao.ProtocolDAO;
import de.cynomex.wfe.desktop.dao.ProtocolFileAttachmentDAO;
import de.cynomex.wfe.desktop.dao.ProtocolNoteDAO;
import de.cynomex.wfe.desktop.dao.ProtocolPhotoDAO;
import de.cynomex.wfe.desktop.dao.SynchronisationDAO;
import de.cynomex.wfe.desktop.databeans.ProtocolAttachmentDataBean;
import de.cynomex.wfe.desktop.language.Translator;
import de.cynomex.wfe.desktop.model.Protocol;
import de.cynomex.wfe.desktop.model.ProtocolFileAttachment;
import de.cynomex.wfe.desktop.model.ProtocolNote;
import de.cynomex.wfe.desktop.model.ProtocolPhoto;
import de.cynomex.wfe.desktop.model.ProtocolType;
import de.cynomex.wfe.desktop.ui.WFEApplication;
import de.cynomex.wfe.desktop.ui.basis.BasisController;
import de.cynomex.wfe.desktop.ui.basis.DialogController;
import de.cynomex.wfe.desktop.ui.basis.ProcessEvent;
import de.cynomex.wfe.desktop.util.DialogAlertUtil;
import de.cynomex.wfe.desktop.util.StorageUtil;
import de.cynomex.wfe.desktop.util.WFEProperties;

import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;

import org.imgscalr.Scalr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtocolAttachmentListController extends BasisController {

	private final static Logger logger = LoggerFactory.getLogger(ProtocolAttachmentListController.class);

	@FXML
	private Button pbBack;
	@FXML
	private Button pbSelect;
	@FXML
	private Button pbDeleteAnhang;
	@FXML
	private Button pbEditAnhang;

	private Protocol protocol;
	private ProtocolDAO protocolDao;
	private List<ProtocolAttachmentDataBean> protocolAttachments;

	/**
	 * Loads the view with the translator's resource bundle and gives the protocol to the
	 * controller FXMLLoader created. FXMLLoader runs initialize during load, before the protocol
	 * is assigned here, so the table is filled later in startApplication. On an IOException the
	 * error goes to the dialog controller and null is returned.
	 */
	public static WFEApplication newInstance(Protocol protocol) {

		WFEApplication application = null;

		try {
			FXMLLoader loader = new FXMLLoader(ProtocolAttachmentListController.class.getResource("ProtocolAttachmentList.fxml"),
			        Translator.getInstance().getResourceBundle());
			BorderPane attachmentList = (BorderPane) loader.load();

			ProtocolAttachmentListController controller = (ProtocolAttachmentListController) loader.getController();
			controller.protocol = protocol;

			application = new WFEApplication("", attachmentList, controller);

		} catch (IOException e) {
			DialogController.getInstance().handleException(e);
		}

		return application;
	}

	/**
	 * Each chooser gets its extension filter once in initialize, and its initial directory is set
	 * from the first file picked in it.
	 */
	final FileChooser photoFileChooser = new FileChooser();
	final FileChooser pdfFileChooser = new FileChooser();

	@FXML // fx:id="photoTable"
	private TableView<ProtocolAttachmentDataBean> photoTable; // Value injected by FXMLLoader

	@FXML // fx:id="descriptionColumn"
	private TableColumn<ProtocolType, String> descriptionColumn; // Value injected by FXMLLoader

	@FXML // fx:id="typeColumn"
	private TableColumn<ProtocolType, String> typeColumn; // Value injected by FXMLLoader

	/**
	 * The one list bound to the table; refreshTable clears and refills it, so the table never
	 * needs a new list instance.
	 */
	private ObservableList<ProtocolAttachmentDataBean> data = FXCollections.observableArrayList();
	/**
	 * A double press with the primary button opens the selected row the same way as the select
	 * button; a single press or another button does nothing here.
	 */
	private EventHandler<MouseEvent> defaultActionEventHandler = new EventHandler<MouseEvent>() {

		@Override
		public void handle(MouseEvent event) {
			try {
				if (event.isPrimaryButtonDown() && event.getClickCount() == 2) {
					selectAnhang();
				}
			} catch (IOException e) {
				DialogController.getInstance().handleException(e);
			}
		}
	};

	/**
	 * Returns true only when the user confirms in the translated delete dialog; each delete path
	 * asks this after its synchronisation check.
	 */
	private boolean askForDelete() {
		return DialogAlertUtil.showConfirmAlert(Translator.getTranslation("askDeleteAttachmentDialog.title"),
		        Translator.getTranslation("askDeleteAttachmentDialog.message"));

	}

	/**
	 * Reads the image and its EXIF orientation, then scales it so the side that is horizontal once
	 * upright is 1000 pixels, turns it upright and writes a JPEG to newfile. Integer division
	 * truncates the other side: a 4000 x 3000 image with orientation 1 becomes resize(1000, 750).
	 */
	private void compressPhoto(File file, File newfile) throws Exception {
		BufferedImage image = ImageIO.read(file);
		int width = image.getWidth();
		int height = image.getHeight();

		// If the image has no EXIF IFD0 directory the lookup gives null, getInt then throws, and
		// the catch below keeps orientation at 1, so the image is only scaled.
		Metadata metadata = ImageMetadataReader.readMetadata(file);
		ExifIFD0Directory exifIFD0Directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
		int orientation = 1;
		try {
			orientation = exifIFD0Directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
		} catch (Exception ex) {
			logger.debug("No EXIF information found for image: ");
		}

		BufferedImage scaledImg = null;

		// For tags 3, 6, 7 and 8 the height target is 1000 and the width is derived before
		// rotating. For example, a 4000 x 3000 sensor image tagged 6 becomes resize(1333, 1000)
		// and is then turned 90 degrees clockwise.
		switch (orientation) {
		case 1:
		case 0:
			// no rotation
			scaledImg = Scalr.resize(image, 1000, 1000 * height / width);
			break;
		case 2: // Flip X
			scaledImg = Scalr.resize(image, 1000, 1000 * height / width);
			scaledImg = Scalr.rotate(scaledImg, Scalr.Rotation.FLIP_HORZ);
			break;
		case 3: // PI rotation
			scaledImg = Scalr.resize(image, 1000 * width / height, 1000);
			scaledImg = Scalr.rotate(scaledImg, Scalr.Rotation.CW_180);
			break;
		case 4: // Flip Y
			scaledImg = Scalr.resize(image, 1000, 1000 * height / width);
			scaledImg = Scalr.rotate(scaledImg, Scalr.Rotation.FLIP_VERT);
			break;
		case 5: // - PI/2 and Flip X
			scaledImg = Scalr.resize(image, 1000, 1000 * height / width);
			scaledImg = Scalr.rotate(scaledImg, Scalr.Rotation.CW_90);
			scaledImg = Scalr.rotate(scaledImg, Scalr.Rotation.FLIP_HORZ);
			break;
		case 6: // -PI/2 and -width
			scaledImg = Scalr.resize(image, 1000 * width / height, 1000);
			scaledImg = Scalr.rotate(scaledImg, Scalr.Rotation.CW_90);
			break;
		case 7: // PI/2 and Flip
			scaledImg = Scalr.resize(image, 1000 * width / height, 1000);
			scaledImg = Scalr.rotate(scaledImg, Scalr.Rotation.CW_90);
			scaledImg = Scalr.rotate(scaledImg, Scalr.Rotation.FLIP_VERT);
			break;
		case 8: // PI / 2
			scaledImg = Scalr.resize(image, 1000 * width / height, 1000);
			scaledImg = Scalr.rotate(scaledImg, Scalr.Rotation.CW_270);
			break;
		}
		ImageIO.write(scaledImg, "jpeg", newfile);
	}

	/**
	 * Sends the selected row to the delete method for its attachment type; with nothing selected
	 * it does nothing.
	 */
	@FXML
	private void deleteAnhang() throws IOException {
		ProtocolAttachmentDataBean selectedItem = photoTable.getSelectionModel().getSelectedItem();

		if (selectedItem != null) {
			switch (selectedItem.getAttachmentType()) {
				case PHOTO:
					deletePhoto(selectedItem);
					break;
				case PDF:
					deleteFileAttachment(selectedItem);
					break;
				case NOTE:
					deleteNote(selectedItem);
					break;
			}

		}
	}

	/**
	 * In the client version a note already recorded as synchronised is only warned about and kept.
	 * Otherwise, after confirmation, it is deleted through the DAO and removed from the protocol's
	 * list so the refreshed table no longer shows it.
	 */
	private void deleteNote(ProtocolAttachmentDataBean selectedItem) {
		ProtocolNote protocolNote = (ProtocolNote) selectedItem.getAttachmentObject();
		// check if note is synchronized
		if (WFEProperties.getInstance().isClientVersion()) {
			boolean isSynced = isProtocolNoteSynchronized(protocolNote);

			if (isSynced) {
				DialogAlertUtil.showAlert(Alert.AlertType.WARNING, Translator.getTranslation("deleteProtocolNote.title"),
				        Translator.getTranslation("deleteProtocolNoteNotPossibleSynced.text"));
				return;
			}
		}

		if (askForDelete()) {

			ProtocolNoteDAO noteDAO = new ProtocolNoteDAO();
			noteDAO.delete(protocolNote);
			protocol.getProtocolNotes().remove(protocolNote);
			refreshTable();
		}
	}

	/**
	 * Same flow as deleteNote for photos: a synchronised check in the client version, then
	 * confirmation, DAO delete, removal from the in-memory list and a table rebuild.
	 */
	private void deletePhoto(ProtocolAttachmentDataBean selectedItem) {

		ProtocolPhoto protocolPhoto = (ProtocolPhoto) selectedItem.getAttachmentObject();

		// check if photo is synchronized
		if (WFEProperties.getInstance().isClientVersion()) {
			boolean isSynced = isProtocolPhotoSynchronized(protocolPhoto);

			if (isSynced) {
				DialogAlertUtil.showAlert(Alert.AlertType.WARNING, Translator.getTranslation("deleteProtocolPhoto.title"),
				        Translator.getTranslation("deleteProtocolPhotoNotPossibleSynced.text"));
				return;
			}
		}
		if (askForDelete()) {
			ProtocolPhotoDAO photoDAO = new ProtocolPhotoDAO();
			photoDAO.delete(protocolPhoto);
			protocol.getProtocolPhotos().remove(protocolPhoto);
			refreshTable();
		}
	}

	/**
	 * Asks the synchronisation DAO about this entity class and the photo's uid; the note and file
	 * variants below differ only in the class passed.
	 */
	private boolean isProtocolPhotoSynchronized(ProtocolPhoto selectedItem) {
		SynchronisationDAO synchronisationDAO = new SynchronisationDAO();
		return synchronisationDAO.isEntitySynchronized(ProtocolPhoto.class, selectedItem.getUid());
	}

	private boolean isProtocolNoteSynchronized(ProtocolNote selectedItem) {
		SynchronisationDAO synchronisationDAO = new SynchronisationDAO();
		return synchronisationDAO.isEntitySynchronized(ProtocolNote.class, selectedItem.getUid());
	}

	private boolean isProtocolFileSynchronized(ProtocolFileAttachment selectedItem) {
		SynchronisationDAO synchronisationDAO = new SynchronisationDAO();
		return synchronisationDAO.isEntitySynchronized(ProtocolFileAttachment.class, selectedItem.getUid());
	}

	/**
	 * Same flow as deletePhoto for file attachments, with its own warning texts.
	 */
	private void deleteFileAttachment(ProtocolAttachmentDataBean selectedItem) {

		ProtocolFileAttachment protocolFileAttachment = (ProtocolFileAttachment) selectedItem.getAttachmentObject();

		// check if file attachment is synchronized
		if (WFEProperties.getInstance().isClientVersion()) {
			boolean isSynced = isProtocolFileSynchronized(protocolFileAttachment);

			if (isSynced) {
				DialogAlertUtil.showAlert(Alert.AlertType.WARNING, Translator.getTranslation("deleteProtocolFile.title"),
				        Translator.getTranslation("deleteProtocolFileNotPossibleSynced.text"));
				return;
			}
		}
		if (askForDelete()) {
			ProtocolFileAttachmentDAO attachmentDAO = new ProtocolFileAttachmentDAO();
			attachmentDAO.delete(protocolFileAttachment);
			protocol.getProtocolFileAttachments().remove(protocolFileAttachment);
			refreshTable();
		}
	}

	/**
	 * Photos and PDFs share one edit dialog, while notes get the note editor; with no selection
	 * nothing opens.
	 */
	@FXML
	private void editAnhang() throws IOException {
		ProtocolAttachmentDataBean selectedItem = photoTable.getSelectionModel().getSelectedItem();

		if (selectedItem != null) {
			switch (selectedItem.getAttachmentType()) {
				case PHOTO:
				case PDF:
					editAttachment(selectedItem);
					break;
				case NOTE:
					editNote(selectedItem);
					break;
			}
		}
	}

	private void editNote(ProtocolAttachmentDataBean selectedItem) {
		ProtocolNote protocolNote = (ProtocolNote) selectedItem.getAttachmentObject();

		// A row whose note object is null opens no editor.
		if (protocolNote != null) {
			openNoteEditApplication(protocol, protocolNote);
		}

	}

	private void editAttachment(ProtocolAttachmentDataBean selectedItem) {
		if (selectedItem != null) {
			openAttachmentEditApplication(protocol, selectedItem);
		}
	}

	@FXML
	private void goBack() {
		DialogController.getInstance().goBack();
	}

	/**
	 * Only JPEG extensions are offered, in both letter cases, matching the JPEG that compressPhoto
	 * writes.
	 */
	private void initPhotoFileChooser() {
		FileChooser.ExtensionFilter fileExtensions = new FileChooser.ExtensionFilter("Fotos", "*.jpg", "*.JPG", "*.jpeg", "*.JPEG");
		photoFileChooser.getExtensionFilters().add(fileExtensions);
	}

	private void initPDFFileChooser() {
		FileChooser.ExtensionFilter fileExtensions = new FileChooser.ExtensionFilter("PDF Dateien", "*.pdf", "*.PDF");
		pdfFileChooser.getExtensionFilters().add(fileExtensions);
	}

	@FXML
	private void initialize() {
		initTableProperties();
		pbSelect.setDisable(true);
		pbDeleteAnhang.setDisable(true);
		pbEditAnhang.setDisable(true);
		initPhotoFileChooser();
		initPDFFileChooser();

	}

	private void initTableProperties() {
		descriptionColumn.setCellValueFactory(new PropertyValueFactory<>("description"));
		typeColumn.setCellValueFactory(new PropertyValueFactory<>("attachmentType"));

		// The listener reads the selection model again instead of newValue, and either state sets
		// all three buttons at once.
		photoTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		// Enable the action buttons only while an item is selected.
		photoTable.getSelectionModel().selectedItemProperty().addListener((observableValue, oldValue, newValue) ->

		{
			if (photoTable.getSelectionModel().getSelectedItem() != null) {
				pbSelect.setDisable(false);
				pbDeleteAnhang.setDisable(false);
				pbEditAnhang.setDisable(false);
			} else {
				pbSelect.setDisable(true);
				pbDeleteAnhang.setDisable(true);
				pbEditAnhang.setDisable(true);
			}
		});
		// Uses MOUSE_PRESSED, so the click count comes from the press events.
		photoTable.addEventHandler(MouseEvent.MOUSE_PRESSED, defaultActionEventHandler);
	}

	@FXML
	private void newPhoto() throws Exception {

		List<File> list = photoFileChooser.showOpenMultipleDialog(DialogController.getInstance().getDialogStage());
		if (list != null) {

			for (File file : list) {
				ProtocolPhoto protocolPhoto = new ProtocolPhoto(protocol, file);

				File protocolPhotoFile = StorageUtil.getProtocolPhotoFile(protocol.getId(), protocolPhoto.getFileName());

				// Remembers the folder of the first photo picked so later dialogs open there.
				if (photoFileChooser.getInitialDirectory() == null) {
					photoFileChooser.setInitialDirectory(new File(file.getParent()));
				}
				compressPhoto(file, protocolPhotoFile);
				protocol.getProtocolPhotos().add(protocolPhoto);

			}
			protocolDao.update(protocol);
			protocol = protocolDao.find(protocol.getId());
			refreshTable();
		}
	}

	@FXML
	private void newNote() throws Exception {

		ProtocolNote protocolNote = new ProtocolNote(protocol);
		protocol.getProtocolNotes().add(protocolNote);
		protocol = protocolDao.find(protocol.getId());
		openNoteEditApplication(protocol, protocolNote);

	}

	@FXML
	private void newPDF() throws Exception {
		List<File> list = pdfFileChooser.showOpenMultipleDialog(DialogController.getInstance().getDialogStage());
		if (list != null) {
			for (File file : list) {

				ProtocolFileAttachment protocolFileAttachment = new ProtocolFileAttachment(protocol, file);

				File protocolAttachment = StorageUtil.getProtocolPhotoFile(protocol.getId(), protocolFileAttachment.getFileName());

				if (pdfFileChooser.getInitialDirectory() == null) {
					pdfFileChooser.setInitialDirectory(new File(file.getParent()));
				}

				Files.copy(Paths.get(file.getPath()), Paths.get(protocolAttachment.getPath()));
				protocol.getProtocolFileAttachments().add(protocolFileAttachment);

			}
			protocolDao.update(protocol);
			protocol = protocolDao.find(protocol.getId());
			refreshTable();
		}
	}

	@Override
	public void onNotifyEventReceived(ProcessEvent eventObject) {
		if (eventObject.getEvent().equals("update")) {
			refreshTable();
		}

	}

	/**
	 * Builds a fresh list in fixed order: photos first, then notes, then file attachments, each in
	 * its collection's iteration order.
	 */
	private void collectProtocolAttachments() {
		protocolAttachments = new ArrayList<ProtocolAttachmentDataBean>();
		collectProtocolPhotos();
		collectProtocolNotes();
		collectProtocolFileAttachments();

	}

	private void collectProtocolFileAttachments() {

		protocol.getProtocolFileAttachments().forEach(entry -> {
			ProtocolAttachmentDataBean attachmentBean = new ProtocolAttachmentDataBean(entry);
			protocolAttachments.add(attachmentBean);
		});
	}

	/**
	 * Passes this controller with the protocol and row to the edit dialog factory, then opens the
	 * dialog through the shared dialog controller.
	 */
	private void openAttachmentEditApplication(Protocol protocol, ProtocolAttachmentDataBean protocolAttachmentDataBean) {

		WFEApplication editApplication = ProtocolPhotoEditController.newInstance(this, protocol, protocolAttachmentDataBean);
		DialogController.getInstance().openDialog(editApplication);

	}

	private void openNoteEditApplication(Protocol protocol, ProtocolNote protocolNote) {

		WFEApplication editApplication = ProtocolNoteEditController.newInstance(this, protocol, protocolNote);
		DialogController.getInstance().openDialog(editApplication);

	}

	/**
	 * Needs protocol to be set, since collecting reads its collections; setItems is given the same
	 * list on every call.
	 */
	private void refreshTable() {
		data.clear();
		collectProtocolAttachments();
		data.addAll(protocolAttachments);
		photoTable.setItems(data);
	}

	@FXML
	private void selectAnhang() throws IOException {
		ProtocolAttachmentDataBean selectedItem = photoTable.getSelectionModel().getSelectedItem();

		if (selectedItem != null) {
			switch (selectedItem.getAttachmentType()) {
				case PHOTO:
					showPhoto(selectedItem);
					break;
				case PDF:
					showFileAttachment(selectedItem);
					break;
				case NOTE:
					editNote(selectedItem);
					break;
			}
		}
	}

	/**
	 * Builds the stored file path from protocol id and file name and opens it only if it exists on
	 * disk; a missing file is skipped without a message.
	 */
	private void showPhoto(ProtocolAttachmentDataBean selectedItem) throws IOException {
		ProtocolPhoto protocolPhoto = (ProtocolPhoto) selectedItem.getAttachmentObject();
		File photo = StorageUtil.getProtocolPhotoFile(protocol.getId(), protocolPhoto.getFileName());
		if (photo != null && photo.exists()) {
			Desktop.getDesktop().open(photo);
		}
	}

	/**
	 * Resolves the path with the same StorageUtil method that newPDF used for the copy, so it
	 * finds that file.
	 */
	private void showFileAttachment(ProtocolAttachmentDataBean selectedItem) throws IOException {
		ProtocolFileAttachment protocolFileAttachment = (ProtocolFileAttachment) selectedItem.getAttachmentObject();
		File attachment = StorageUtil.getProtocolPhotoFile(protocol.getId(), protocolFileAttachment.getFileName());
		if (attachment != null && attachment.exists()) {
			Desktop.getDesktop().open(attachment);
		}
	}

	@Override
	public void startApplication() {
		protocolDao = new ProtocolDAO();
		refreshTable();

	}

	/**
	 * Wraps each photo in a table bean and appends it to the list that collectProtocolAttachments
	 * has just created.
	 */
	private void collectProtocolPhotos() {

		protocol.getProtocolPhotos().forEach(entry -> {
			ProtocolAttachmentDataBean attachmentBean = new ProtocolAttachmentDataBean(entry);
			protocolAttachments.add(attachmentBean);
		});
	}

	/**
	 * Appends the notes after the photos in the same way.
	 */
	private void collectProtocolNotes() {

		protocol.getProtocolNotes().forEach(entry -> {
			ProtocolAttachmentDataBean attachmentBean = new ProtocolAttachmentDataBean(entry);
			protocolAttachments.add(attachmentBean);
		});
	}

}
