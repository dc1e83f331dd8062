/*
 * Drives the protocol list part of the desktop client. A static factory loads the FXML view, gives
 * the controller its customer, project and notifier, and wraps it in a WFEApplication. The table
 * lists that customer's protocols from ProtocolDAO, optionally for one project, filtered by three
 * radio buttons and sorted by number. Row selection, each protocol's print marker and the checkbox
 * column are kept in step, and the number of selected rows decides which buttons are enabled.
 * Printing collects the marked protocols, checks each one, asks for a portal login if no user is
 * cached and then hands the list to PrintFormularService; viewing opens one stored PDF or a merged
 * copy of several.
 */
package de.cynomex.wfe.desktop.ui.protocol;

import de.cynomex.foundation.string.StringUtils;
import de.cynomex.wfe.desktop.dao.ProtocolDAO;
import de.cynomex.wfe.desktop.dao.SynchronisationDAO;
import de.cynomex.wfe.desktop.databeans.BillingProtocolsNotPermitted;
import de.cynomex.wfe.desktop.language.Translator;
import de.cynomex.wfe.desktop.model.Customer;
import de.cynomex.wfe.desktop.model.Project;
import de.cynomex.wfe.desktop.model.Protocol;
import de.cynomex.wfe.desktop.model.ProtocolData;
import de.cynomex.wfe.desktop.naturalorder.NaturalOrderComparator;
import de.cynomex.wfe.desktop.persistence.CacheManager;
import de.cynomex.wfe.desktop.serverservice.PrintFormularService;
import de.cynomex.wfe.desktop.ui.WFEApplication;
import de.cynomex.wfe.desktop.ui.basis.ApplicationController;
import de.cynomex.wfe.desktop.ui.basis.BasisController;
import de.cynomex.wfe.desktop.ui.basis.DialogController;
import de.cynomex.wfe.desktop.ui.basis.ProcessEvent;
import de.cynomex.wfe.desktop.util.DialogAlertUtil;
import de.cynomex.wfe.desktop.util.ProtocolPackageUtil;
import de.cynomex.wfe.desktop.util.StorageUtil;
import de.cynomex.wfe.desktop.util.WFEProperties;
import de.cynomex.wfe.desktop.validator.ProtocolValidator;
import de.cynomex.wfe.pdfpackage.model.ProtocolPackage;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TableView.TableViewSelectionModel;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.util.Callback;

import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The customer must be set before refreshTable runs, since that method reads customer.getId().
 * newInstance sets it right after loading, and initialize runs during load, before the customer
 * exists.
 */
public class ProtocolListPartController extends BasisController {

    /**
     * logger
     */
    private static final Logger logger = LoggerFactory.getLogger(ProtocolListPartController.class);

    /**
     * Set only by newInstance; refreshTable dereferences it, so it must not be null when the table
     * is loaded.
     */
    private Customer customer;
    /**
     * Null means all projects of the customer: refreshTable then passes a null project id, and it
     * sets this field to null when asked to reset.
     */
    private Project  project;
    /**
     * Receives an "update" event after deletes and forwarded notifications; when null, those steps
     * are skipped.
     */
    private ApplicationController processNotifier;

    @FXML
    private Button    pbNew;
    @FXML
    private Button    pbEdit;
    @FXML
    private Button    pbCopy;
    @FXML
    private Button    pbDelete;
    @FXML
    private Button    pbFillForm;
    @FXML
    private Button    pbPrintForm;
    @FXML
    private Button    pbShowForm;
    @FXML
    private Button    pbPhoto;
    @FXML
    private Button    pbMove;
    /**
     * Together with rbNoPrint and rbShowAll this picks the search mode in refreshTable: archive
     * gives 1, show all gives 2, and any other state gives 0.
     */
    @FXML
    private RadioButton rbShowArcive;
    @FXML
    private RadioButton rbNoPrint;
    @FXML
    private RadioButton rbShowAll;
    @FXML
    private TableView<Protocol> protocolTable;
    /**
     * Bound to each protocol's printMarker property; its cells also select or clear their own row
     * (see initColumnProperties).
     */
    @FXML
    private TableColumn<Protocol, Boolean> checkboxColumn;

    @FXML
    private TableColumn<Protocol, String> protocolNumberColumn;

    @FXML
    private TableColumn<Protocol, String> descriptionColumn;

    @FXML
    private TableColumn<Protocol, String> inspectorColumn;

    @FXML
    private TableColumn<Protocol, Date> dateTestColumn;

    @FXML
    private TableColumn<Protocol, Date> dateNextTestColumn;

    @FXML
    private TableColumn<Protocol, String> protocolTypeColumn;

    @FXML
    private TableColumn<Protocol, Date> printDateColumn;
    
    /**
     * Result of the last refreshTable call, sorted; data holds the same protocols for display.
     */
    private List<Protocol> protocolList;
   /**
    * Creates the protocol list part for the given customer and project.
    * @param processNotifier controller notified about changes.
    * @param customer the customer.
    * @param project the project, may be null.
    * @return the application, or null if loading failed.
    */
    public static WFEApplication newInstance( final ApplicationController processNotifier,  final Customer customer, final Project project) {
        
        // Stays null when loading throws, so the caller receives null after the exception dialog.
        WFEApplication application = null;
        
        try {
            
            // The resource bundle lets the FXML resolve its texts in the current language.
            FXMLLoader loader = new FXMLLoader( ProtocolListPartController.class.getResource("ProtocolListPart.fxml"),
                    Translator.getInstance().getResourceBundle());
            BorderPane protocolPart =  loader.load();
            
            // load() has already called initialize on this controller, so the fields set below are
            // not yet visible there; refreshTable and the dialogs need them later.
            final ProtocolListPartController controller = (ProtocolListPartController) loader.getController();
            controller.customer = customer;
            controller.project = project;
            controller.processNotifier = processNotifier;
            controller.protocolTable.setPlaceholder(new Label( Translator.getTranslation( "emptyTable.text")));
            // Wraps the loaded pane and its controller under an empty title.
            application = new WFEApplication( "", protocolPart, controller);
        }
        catch (IOException e) {
            DialogController.getInstance().handleException(e);
        }
        
        return application;
    }
    /**
     * Data in table
     */
    private ObservableList<Protocol> data = FXCollections.observableArrayList();
    /**
     * Listener on selection
     */
    private ChangeListener<? super Protocol> onItemSelectedListener = (observableValue, oldValue,
            newValue) -> {
        // Buttons are updated at once from the current selection; the markers follow in the
        // deferred step below.
        setButtonEnabled();
        // Deferred with runLater so the print markers are rewritten only after the selection
        // change has finished; every marker change re-enters the checkbox cells, which select or
        // clear rows themselves. The listener watches selectedItemProperty, and runs again after
        // every change of the selected rows (initTableProperties), also one that keeps the
        // selected item.
        Platform.runLater(() -> protocolTable.getItems().forEach((protocol) -> {
            // Example: rows A, B and C with A and C selected end with markers true, false, true.
            // Each marker change redraws that checkbox cell, whose updateItem then selects or
            // clears the same row, matching the selection already present.
            if ( protocolTable.getSelectionModel().getSelectedItems().contains(protocol)) {
                protocol.setPrintMarker(true);
            } else {
                protocol.setPrintMarker(false);
            }
        }));
    };
    /**
     * Registered for MOUSE_PRESSED in initTableProperties. A second press of the primary button
     * opens the fill dialog for the selected item, the same as fillFormular.
     */
    private EventHandler<MouseEvent> defaultActionEventHandler = new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent event) {
            // isPrimaryButtonDown reflects the button state at the press, so a double click with
            // another button opens nothing.
            if (event.isPrimaryButtonDown()) {
                if (event.getClickCount() == 2) {
                    // The press may land on the header or on empty space with nothing selected;
                    // then nothing opens.
                    if ( protocolTable.getSelectionModel().getSelectedItem() != null) {
                        openFillProtocolApplication(customer, project, protocolTable.getSelectionModel().getSelectedItem());
                    }
                }                 
            } 
        }
    };
    /**
     * Asks the user to confirm deleting one protocol.
     */
    private boolean askForDelete() {

        // Returns the user's choice; deleteProtocol deletes only on true.
        return DialogAlertUtil.showConfirmAlert(Translator.getTranslation("askDeleteProtocolDialog.title"),
                Translator.getTranslation("askDeleteProtocolDialog.message"));
        
    }
    /**
     * Asks the user to confirm deleting several protocols.
     */
    private boolean askForDeleteMultiple() {

        // Same title as askForDelete, with the message for several protocols.
        return DialogAlertUtil.showConfirmAlert(Translator.getTranslation("askDeleteProtocolDialog.title"),
                Translator.getTranslation("askDeleteProtocolMultipleDialog.message"));
        
    }
    /**
     * Checks that the data file of the protocol exists.
     * @param entry
     * @return
     */
    private boolean checkDataFileExist(Protocol entry) {
       
        // The data file is looked up by protocol id. If it is missing, the protocol has not been
        // filled, so the user is warned and printing stops.
        File file = StorageUtil.getProtocolDataFile( entry.getId());
        if ( !file.exists()) {
            DialogAlertUtil.showAlert( AlertType.WARNING, null, Translator.getTranslation("protocolNotFilled.text"));
            return false;
        }
        return true;
    }    
    /**
     * Check for complete desription (nexttest etc.)
     * @param entry
     * @return
     * @throws IOException
     */
    private boolean checkProtocolDescription( Protocol entry) throws IOException  {
        
        // Inspector, test date and next test date are all required. For example, a protocol with
        // an inspector and a test date but no next test date fails here.
        if ( StringUtils.isNullOrEmpty( entry.getInspector()) ||
             entry.getDateOfTest() == null || entry.getDateOfNextTest() == null) {
            DialogAlertUtil.showAlert(AlertType.WARNING, null, Translator.getTranslation("protocolEditPlausi.text"));
            // Opens the description dialog on the protocol itself (isCopy false) so the user can
            // enter the missing values before printing again.
            openProtocolEditApplication( customer, project, entry, false);
            return false;
        }
        return true;
    }
    /**
     * Checks all protocols to print.
     * @param selectedProtocols
     * @return
     * @throws IOException
     */
    private boolean checkProtocolsForPrinting( List<Protocol> selectedProtocols) throws IOException {
        
        // Stops at the first protocol that fails. Its check has already shown a warning and opened
        // a dialog for it, and the later protocols are not checked. The checks run in this order:
        // data file, then data validity, then description.
        for (Protocol entry : selectedProtocols) {
            if ( !checkDataFileExist( entry)) {
                return false;
            }
            // Dynamic protocol types skip the validation against their protocol package.
            if ( !entry.getType().isDynamicProtocol() && !checkValidProtocolData(entry)) {
                return false;
            }
            if ( !checkProtocolDescription( entry)) {
                return false;
            }
        }
        return true;
    }
    /**
     * Validates the protocol data against its protocol package.
     * @param entry
     * @return
     * @throws IOException
     */
    private boolean checkValidProtocolData( Protocol entry) throws IOException {
        
        // Reads the package for the protocol's type and validates the stored data against it. An
        // IOException from reading propagates to the print action.
        ProtocolPackage pPackage = ProtocolPackageUtil.readPackage( entry.getType());
        ProtocolData           protocolData = new ProtocolData( entry);
        ProtocolValidator      validator = new ProtocolValidator( pPackage, protocolData);
        boolean                isValid = validator.validate();
        if ( !isValid) {
            DialogAlertUtil.showAlert( AlertType.WARNING, null, Translator.getTranslation("protocolInvalidData.text"));
            // Opens the fill dialog so the user can correct the data.
            openFillProtocolApplication( customer, project, entry);
            return false;
        }
        return true;
    }
    /**
     * Collects the marked protocols that have already been printed;
     * falls back to the selected protocol.
     * @return
     */
    private List<Protocol> collectPrintedProtocols() {
        
        // Only marked protocols that carry a print date qualify, because showFormular opens the
        // PDF file of each returned protocol.
        List<Protocol> printedProtocols = new ArrayList<Protocol>();
        ObservableList<Protocol> items = protocolTable.getItems();
        for (Protocol entry : items) {
            if ( entry.getPrintMarkerProperty() && 
                 entry.getDateOfPrint() != null) {
                printedProtocols.add(entry);
            }
        }
        // Fallback when no marked protocol qualifies: the selected item counts only if it also has
        // a print date. Otherwise the list stays empty and showFormular warns.
        if ( printedProtocols.isEmpty() && protocolTable.getSelectionModel().getSelectedItem() != null &&
             protocolTable.getSelectionModel().getSelectedItem().getDateOfPrint() != null) {
            printedProtocols.add( protocolTable.getSelectionModel().getSelectedItem());
        }
        return printedProtocols;
    }
    /**
     * Collects the marked protocols; falls back to the selected protocol.
     * @return
     */
    private List<Protocol> collectProtocolsToPrint() {
        
        ObservableList<Protocol> items = protocolTable.getItems();
        List<Protocol> selectedProtocols = new ArrayList<Protocol>();
        for (Protocol entry : items) {
            // Markers mirror the selected rows (see onItemSelectedListener), so this normally
            // yields the selection in table order.
            if ( entry.getPrintMarkerProperty()) {
                selectedProtocols.add(entry);
            }
        }
        // Fallback if no marker is set yet, for example before the deferred marker update has run:
        // the selected item is used alone.
        if ( selectedProtocols.isEmpty() && protocolTable.getSelectionModel().getSelectedItem() != null) {
            selectedProtocols.add( protocolTable.getSelectionModel().getSelectedItem());
        }
        return selectedProtocols;
    }    
    /**
     * Copy an exisiting prowocol.
     * @throws IOException
     */
    @FXML
    private void copyFormular() throws IOException { 
        // Copy mode opens the description dialog with isCopy true, using the selected protocol as
        // the source.
        if ( protocolTable.getSelectionModel().getSelectedItem() != null) {
            openProtocolEditApplication( customer, project, protocolTable.getSelectionModel().getSelectedItem(), true);
         }
    }
    /**
     *  Deletes the user selected protocol in the table.
     */
    @FXML
    private void deleteProtocol() {
        
        // getSelectedItems is a live view of the selection. The same list is used for the sync
        // check, the confirmation count and ProtocolDAO.delete.
        List<Protocol> selectedProtocols = protocolTable.getSelectionModel().getSelectedItems();
        // In the client version a protocol that is already synchronized cannot be deleted. A
        // single synced protocol in the selection blocks the whole delete before any confirmation
        // is asked.
        if (WFEProperties.getInstance().isClientVersion()) {
            boolean isSyncedProtocolSelected = selectedProtocols.stream().anyMatch(this::isProtocolSynchronized);
            if (isSyncedProtocolSelected) {
                DialogAlertUtil.showAlert( AlertType.WARNING, Translator.getTranslation("deleteProtocol.title"), Translator.getTranslation("deleteProtocolNotPossibleSynced.text"));
                return;
            }
        }
        // The confirmation text depends on the count: one protocol gets the single message, two or
        // more get the plural one. With nothing selected no dialog appears, and the delete button
        // is disabled in that state.
        if ( selectedProtocols.size() == 1) {
            if ( !askForDelete()) {
                return;
            }
        }
        else if ( selectedProtocols.size() > 1) {
            if ( !askForDeleteMultiple()) {
                return;
            }
        }
        ProtocolDAO protocolDAO = new ProtocolDAO();
        protocolDAO.delete(selectedProtocols);
        //
        // Update the view
        //
        if ( processNotifier != null) {
            // The table is not reloaded here directly; the "update" event goes to the notifier
            // instead.
            processNotifier.onNotifyEventReceived( new ProcessEvent("update"));
        }
    }
    /**
     * Opens the description of the selected protocol for editing.
     */
    @FXML
    private void editProtocol() {
        
        if ( protocolTable.getSelectionModel().getSelectedItem() != null) {
            openProtocolEditApplication( customer, project, protocolTable.getSelectionModel().getSelectedItem(), false);
        }
    }
    /**
     * Opens the selected protocol for filling.
     */
    @FXML
    private void fillFormular() {
        if ( protocolTable.getSelectionModel().getSelectedItem() != null) {
            openFillProtocolApplication( customer, project, protocolTable.getSelectionModel().getSelectedItem());
        }
    }
    /**
     * Initializes the columns of the table.
     */
    private void initColumnProperties() {
                        
        // PropertyValueFactory finds the named property or getter on Protocol by reflection, so
        // each string must match a member of Protocol.
        protocolNumberColumn.setCellValueFactory( new PropertyValueFactory<>("number"));
        inspectorColumn.setCellValueFactory(     new PropertyValueFactory<>("inspector"));
        descriptionColumn.setCellValueFactory( new PropertyValueFactory<>("description"));
        dateTestColumn.setCellValueFactory( new PropertyValueFactory<>("dateOfTest"));
        // The dd.MM.yyyy pattern shows a two-digit day and month and a four-digit year, separated
        // by dots.
        dateTestColumn.setCellFactory( column -> {
            return new TableCell<Protocol, Date>() {
                @Override
                protected void updateItem(Date item, boolean empty) {
                    super.updateItem(item, empty);

                    // Cells are reused, so the text must be cleared for empty rows and null dates;
                    // otherwise a previous row's date would stay visible.
                    if (item == null || empty) {
                        setText(null);
                    } else {
                        setText(new SimpleDateFormat("dd.MM.yyyy") .format(item));
                    }
                }
            };
        });
        // Same day.month.year formatting as the test date column.
        dateNextTestColumn.setCellValueFactory( new PropertyValueFactory<>("dateOfNextTest"));
        dateNextTestColumn.setCellFactory( column -> {
            return new TableCell<Protocol, Date>() {
                @Override
                protected void updateItem(Date item, boolean empty) {
                    super.updateItem(item, empty);

                    if (item == null || empty) {
                        setText(null);
                    } else {
                        setText(new SimpleDateFormat("dd.MM.yyyy") .format(item));
                    }
                }
            };
        });
        // Shows the displayProtocolType value rather than the type object.
        protocolTypeColumn.setCellValueFactory( new PropertyValueFactory<>("displayProtocolType"));
        printDateColumn.setCellValueFactory( new PropertyValueFactory<Protocol, Date>("dateOfPrint"));
        // Print dates use the same formatting; a blank cell means the protocol has not been
        // printed, which also disables the show button for a single selection.
        printDateColumn.setCellFactory( column -> {
            return new TableCell<Protocol, Date>() {
                @Override
                protected void updateItem(Date item, boolean empty) {
                    super.updateItem(item, empty);

                    if (item == null || empty) {
                        setText(null);
                    } else {
                        setText(new SimpleDateFormat("dd.MM.yyyy") .format(item));
                    }
                }
            };
        });        
        // Bound to printMarker, so each checkbox shows and edits the marker of its row.
        checkboxColumn.setCellValueFactory(new PropertyValueFactory<Protocol, Boolean>("printMarker"));
        checkboxColumn.setCellFactory( new Callback<TableColumn<Protocol, Boolean>, TableCell<Protocol, Boolean>>() {
          
            @Override
           public TableCell<Protocol, Boolean> call(TableColumn<Protocol, Boolean> param) {
                // CheckBoxTableCell draws the bound Boolean as a checkbox.
                return new CheckBoxTableCell<Protocol, Boolean>() {
                    {
                        setAlignment(Pos.CENTER); // center checkbox
                    }
                    
                    @Override   
                    public void updateItem(Boolean item, boolean empty) {
                        // keep the row selection in sync with the checkbox
                        if (!empty) {
                            // Marker to selection: a ticked box selects its row and an unticked
                            // one clears only that row, so ticking several boxes builds a multiple
                            // selection.
                            TableRow<?> row = this.getTableRow();
                            if (row != null) {
                                int rowNo = row.getIndex();

                                TableViewSelectionModel<Protocol> sm = this.getTableView().getSelectionModel();
                                if ( item) {
                                    sm.select(rowNo);
                                } 
                                else {
                                    sm.clearSelection(rowNo);
                                }
                            }
                        }
                       
                        // super.updateItem runs after the selection change so the checkbox shows
                        // the new value; setButtonEnabled then reflects the selection this row has
                        // just changed.
                        super.updateItem(item, empty);
                        setButtonEnabled();
                    }
                };
            }
        });      
      
        // The header checkbox selects or clears every row, and the markers then follow through the
        // selection listeners.
        CheckBox select_all=new CheckBox();
        checkboxColumn.setGraphic(select_all);        
        select_all.setOnAction(e->selectAllBoxes(e));
    }
    /**
     * Lazy resource injection method (called by the load() method after injecting
     * the @FXML annotated fields).
     */
    @FXML
    private void initialize() {
        
        // Runs during FXMLLoader.load(), before newInstance sets the customer and project, so only
        // view setup happens here; startApplication fills the table later.
        initTableProperties();
        // Every action starts disabled because nothing is selected yet; setButtonEnabled enables
        // them later.
        pbEdit.setDisable(true);
        pbFillForm.setDisable(true);
        pbPrintForm.setDisable(true);
        pbCopy.setDisable(true);
        pbShowForm.setDisable(true);
        pbDelete.setDisable(true);
        pbPhoto.setDisable(true);
        pbMove.setDisable(true);
        // Multiple selection is needed for the checkbox column and for batch printing, showing,
        // deleting and moving.
        protocolTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE); 
    }
    /**
     * Initializes the columns, listeners and handlers of the table.
     */
    private void initTableProperties() {
        
        initColumnProperties();
        protocolTable.setColumnResizePolicy( TableView.CONSTRAINED_RESIZE_POLICY);
        // This listener instance is shared with the list listener below, which calls it with
        // nulls; it does not read its arguments.
        protocolTable.getSelectionModel().selectedItemProperty().addListener( onItemSelectedListener);
        // A ctrl-click or select all keeps the selected item, so the markers follow the selected
        // rows as well; deferred, as the selected item is updated after this list.
        protocolTable.getSelectionModel().getSelectedItems().addListener( (ListChangeListener<Protocol>) change -> Platform.runLater(() -> onItemSelectedListener.changed( null, null, null)));
        // Added as a handler, so the table's own mouse handling for selection still runs.
        protocolTable.addEventHandler( MouseEvent.MOUSE_PRESSED, defaultActionEventHandler);
    }
    /**
     * Returns the flag on the basis of the synchronization table, whether or not the protocol is synchronized
     * @param selectedProtocol the protocol in question.
     * @return  true - protocol is synchronized, otherwise - not.
     */
    private boolean isProtocolSynchronized(Protocol selectedProtocol) {
        // Checks the synchronisation table by the protocol's uid, not its id.
        SynchronisationDAO synchronisationDAO = new SynchronisationDAO();
        return synchronisationDAO.isEntitySynchronized(Protocol.class, selectedProtocol.getUid());
    }
    /**
     *  Create a new protocol; a selection list for new protocol types is shown here.
     */
    @FXML
    private void newProtocol() {
        // No protocol is created here; the selection list of protocol types opens as the next
        // application.
        openProtocolSelectionApplication( customer, project);
    }
    /**
     * Starts printing after a login event and forwards an update to the notifier.
     * @param eventObject
     */
    @Override
    public void onNotifyEventReceived(ProcessEvent eventObject) {
        
       
        // Without a notifier nothing happens at all, not even the print after a login.
        if ( processNotifier != null) {
            // An event whose name starts with LOGIN resumes a print that was waiting for a user;
            // printFormular opens the portal login with this controller as its notifier.
            if ( eventObject.getEvent().startsWith("LOGIN")) {
                startPrintFormular( customer, project);
            }
            // Every incoming event is then passed on as a plain "update", whatever its name was.
            processNotifier.onNotifyEventReceived( new ProcessEvent("update"));
        }
    }
    /**
     * Reloads the table when the filter changes.
     * @throws IOException
     */
    @FXML
    private void onShowArchiveAction() throws IOException {
        // Keeps the current project; only the search mode from the radio buttons changes.
        refreshTable( false);
    }
    /**
     * Opens an application that allows the logged in user to fill out the protocol.
     * @param customer    the customer.
     * @param project  the user's project.
     * @param protocol    protocol to fill.
     */
    private void openFillProtocolApplication( final Customer customer, final Project project, final Protocol protocol) {
        
        WFEApplication editApplication;
        // Dynamic types open ProtocolFillHtmlController with only the protocol; other types open
        // ProtocolFillController, which also receives the customer.
        if ( protocol.getType().isDynamicProtocol()) {
            editApplication =  ProtocolFillHtmlController.newInstance( protocol);
        } else {
            editApplication =  ProtocolFillController.newInstance( customer,  protocol);
        }
        DialogController.getInstance().openDialog(editApplication, true);
    }
    /**
     * Opens the portal login dialog.
     */
    private void openPortalLoginApplication() {
        
        // This controller is the notifier, so the login reports back through
        // onNotifyEventReceived.
        WFEApplication loginApplication = PortalLoginController.newInstance( this);
        DialogController.getInstance().openDialog(loginApplication);
    }
    /**
     * Opens the protocol description dialog.
     * @param protocol
     * @param isCopy true to edit a copy of the protocol.
     */
    private void openProtocolEditApplication( final Customer customer, final Project project, final Protocol protocol, final boolean isCopy) {
        
        // Passes this controller so the description dialog can report back to it.
        WFEApplication editApplication = ProtocolEditController.newInstance(this, customer, project, protocol, isCopy);
        DialogController.getInstance().openDialog(editApplication);
    }
    /**
     * Opens the selection list of protocol types.
     * @param customer
     * @param project
     */
    private void openProtocolSelectionApplication( final Customer customer, final Project project) {
        
        WFEApplication editApplication = ProtocolSelectionListController.newInstance(this, customer, project); 
        DialogController.getInstance().goApplication(editApplication);
    } 
    /**
     *  Print the selected protocol.
     * @throws IOException
     */
    @FXML
    private void printFormular() throws IOException {
        
        // Takes the marked protocols, or the selected one if none is marked.
        List<Protocol> selectedProtocols = collectProtocolsToPrint();
        if ( selectedProtocols.isEmpty()) {
             DialogAlertUtil.showAlert( AlertType.WARNING, null, Translator.getTranslation("noProtcolSelected.text"));
             return;
        }
        // A failed check has already warned the user and opened a dialog for the first protocol
        // that failed.
        if (!checkProtocolsForPrinting(selectedProtocols)) {
            return;
        }
        if ( selectedProtocols.isEmpty()) {
            return;
        }
        // The portal user is read from CacheManager under "user". If it is absent, the login opens
        // first and printing resumes only when its LOGIN event reaches onNotifyEventReceived.
        if ( StringUtils.isNullOrEmpty( (String) CacheManager.getInstance().get("user"))) {
            openPortalLoginApplication();
        } else {
            startPrintFormular( customer, project);
        }
    }
    /**
     * Updates the contents of the protocol list from the DB
     * @param resetProtocolList resets project selection if true
     */
    public void refreshTable( boolean resetProtocolList) {
        
        // A reset drops the project so the list shows every protocol of the customer.
        if ( resetProtocolList) {
            project = null;
        } 
        ProtocolDAO protocolDAO  = new ProtocolDAO();
        Integer     projectId    = project == null ? null : project.getId();
        // Mode 0 is the default; for example, with rbShowAll selected the DAO is asked with mode
        // 2.
        int         searchMode   = 0;
        if ( rbShowArcive.isSelected()) {
            searchMode = 1;
        } else if ( rbShowAll.isSelected()) {
            searchMode = 2;
        }
        // Needs a customer; the returned list is then sorted in place.
        protocolList = protocolDAO.searchProtocolsFromCustomerProject( customer.getId(), projectId, searchMode);
        final NaturalOrderComparator comparator = new NaturalOrderComparator();
        // Compares only the number strings, using NaturalOrderComparator; List.sort is stable, so
        // protocols with equal numbers keep the DAO's order.
        protocolList.sort( (protocol1, protocol2) -> comparator.compare( protocol1.getNumber(), protocol2.getNumber()));
        // The same observable list is refilled each time and set as the table's items again.
        data.clear();
        data.addAll(protocolList);
        protocolTable.setItems( data);
    }
    /**
     * Select all boxes at one time
     * @param e
     */
    public void selectAllBoxes(ActionEvent e) {
          // The source is the header checkbox created in initColumnProperties.
          boolean isSelected = ((CheckBox)(e.getSource())).isSelected(); 
          if ( isSelected) {
              // selectAll changes the selected items, and the list listener then sets every
              // marker.
              protocolTable.getSelectionModel().selectAll();
          } else {
              protocolTable.getSelectionModel().clearSelection();
          }
     }    
    /**
     * Sets the status of buttons according to the selection
     */
    private void setButtonEnabled() {
        // Rules by count: one selected row enables every action, with show enabled only if that
        // protocol has a print date; none disables everything; two or more allow delete, show,
        // print and move but not edit, fill, copy or photos.
        if ( protocolTable.getSelectionModel().getSelectedItems().size() == 1) {
            pbEdit.setDisable( false);
            pbFillForm.setDisable( false);
            pbCopy.setDisable( false);
            pbDelete.setDisable( false);
            pbPrintForm.setDisable( false);
            pbMove.setDisable( false);
            pbPhoto.setDisable( false);
            
            
            if ( protocolTable.getSelectionModel().getSelectedItem().getDateOfPrint() != null) {
                pbShowForm.setDisable( false);
            }
            else {
                pbShowForm.setDisable( true);   
            }
        }
        
        else if ( protocolTable.getSelectionModel().getSelectedItems().size() == 0) {
            pbEdit.setDisable( true);
            pbDelete.setDisable( true);
            pbFillForm.setDisable( true);
            pbCopy.setDisable( true);
            pbShowForm.setDisable( true);
            pbPrintForm.setDisable( true);
            pbPhoto.setDisable( true);
            pbMove.setDisable( true);
        }
        else if ( protocolTable.getSelectionModel().getSelectedItems().size() > 1) {
            pbEdit.setDisable( true);
            pbDelete.setDisable( false);
            pbFillForm.setDisable( true);
            pbCopy.setDisable( true);
            // Show is enabled for several rows even without print dates; collectPrintedProtocols
            // filters later and warns if none qualify.
            pbShowForm.setDisable( false);
            pbPrintForm.setDisable( false);
            pbPhoto.setDisable( true);
            pbMove.setDisable( false);
        }
    }
    /**
     * Sets the project whose protocols are listed.
     * @param project the selected {@code Project}.
     */
    public void setProject( final Project project) {
        // Does not reload; refreshTable must be called to list the new project's protocols.
        this.project = project;
    }
    /**
     * Show the printed protocol.
     * @throws IOException
     */
    @FXML
    private void showFormular() throws IOException {
        
        List<Protocol> selectedProtocols = collectPrintedProtocols();
        if ( selectedProtocols.isEmpty()) {
            DialogAlertUtil.showAlert( AlertType.WARNING, null, Translator.getTranslation("noProtcolPrintedSelected.text"));
            return;
        }
        
        String dateiname = null;
        File pdfFile = null;
        // One protocol opens its own PDF file. Several are merged into a file with a fixed name in
        // the temp directory, which is written again on each call.
        if ( selectedProtocols.size() == 1) {
            
            pdfFile = StorageUtil.getProtocolPDFFile( selectedProtocols.get( 0).getId());
            dateiname = pdfFile.getAbsolutePath();
        }
        else {
            PDFMergerUtility merger = new PDFMergerUtility();
            for ( Protocol entry : selectedProtocols) {
                pdfFile = StorageUtil.getProtocolPDFFile( entry.getId());
                merger.addSource( pdfFile.getAbsolutePath());
            }
            dateiname = StorageUtil.getTempDirectory() + File.separator + "PDFAnzeige.pdf";
            merger.setDestinationFileName( dateiname);
            // Passing null gives PDFBox no explicit memory usage setting for the merge.
            merger.mergeDocuments(null);
        }
        // Opens the file with the system's default application for it.
        Desktop.getDesktop().open( new File( dateiname));
    }
    /**
     * Shows the attachments of the selected protocol.
     * @throws IOException
     */
    @FXML
    private void showPhotos() throws IOException { 
        
        // Uses the selected item; the photo button is enabled only when exactly one row is
        // selected.
        Protocol selectedItem = protocolTable.getSelectionModel().getSelectedItem();
        
        if ( selectedItem != null) {
            WFEApplication editApplication = ProtocolAttachmentListController.newInstance( selectedItem);
            DialogController.getInstance().goApplication( editApplication);
        }
    }
    /**
     * Move the selected protocols from one project to another.
     * @throws IOException
     */
    @FXML
    private void moveProtocol() throws IOException {
        
        // The live selection list is handed to the move dialog together with this controller.
        List<Protocol> selectedProtocols = protocolTable.getSelectionModel().getSelectedItems();
        if ( selectedProtocols != null) {
            WFEApplication editApplication = ProtocolMoveTargetController.newInstance( this, customer, selectedProtocols); 
            DialogController.getInstance().openDialog(editApplication);
        }
    }
    @Override
    public void startApplication() {
        
        // Sets the filter to rbNoPrint before the first load.
        rbNoPrint.setSelected(true);
        refreshTable( false);
    }
    /**
     * Start real printing.
     * @param customer
     * @param project
     */
    private void startPrintFormular( Customer customer, Project project) {
        
        // The list of protocol keys that may not be printed is read from CacheManager under
        // "protcolsNotPermitted".
        @SuppressWarnings("unchecked")
        List<BillingProtocolsNotPermitted> protocolsNotPermitted = (List<BillingProtocolsNotPermitted>) CacheManager.getInstance().get("protcolsNotPermitted");
        BillingProtocolsNotPermitted protocolUnAutorizedType = null;

        List<Protocol> selectedProtocols = collectProtocolsToPrint();
        // Example: if the second of three protocols has a forbidden key, the loop stops there and
        // that entry's forbidden text is shown. Nothing is printed, not even the permitted
        // protocols.
        for ( Protocol entry : selectedProtocols) {
            protocolUnAutorizedType = protocolsNotPermitted.stream().filter(protocol -> protocol.getProtocolKey().equals(entry.getType().getProtocolKey())).findFirst().orElse(null);
            if ( protocolUnAutorizedType != null) break;
        }
        if ( protocolUnAutorizedType != null) {
            DialogAlertUtil.showAlert( AlertType.INFORMATION, Translator.getTranslation("protocolNotAllowed.title"), protocolUnAutorizedType.getForbiddenText());
            return;
        }
        // Printing continues in PrintFormularService, which receives the notifier.
        PrintFormularService formularService = new PrintFormularService( selectedProtocols);
        formularService.startPrint( processNotifier);
    }
}
