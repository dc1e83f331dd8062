/*
 * Shows a dialog table for editing "P002" rows of a ProtocolData object and turns the edited rows
 * back into '#'-separated strings. newInstance loads the FXML, injects the data and notifier, and
 * wraps the view; startApplication then parses the stored "P002" entries into rows and four
 * checkbox states. The add, update and delete handlers change inputRows, the list that owns the
 * rows, and refreshTable copies it into the observable list the table shows. On save the rows and
 * checkbox states are encoded into extraValues and an "update" event goes to the notifier, which
 * can read them through getExtraValues.
 */
package de.cynomex.wfe.desktop.ui.datainput;

import de.cynomex.wfe.desktop.language.Translator;
import de.cynomex.wfe.desktop.model.P002DataTable;
import de.cynomex.wfe.desktop.model.ProtocolData;
import de.cynomex.wfe.desktop.ui.WFEApplication;
import de.cynomex.wfe.desktop.ui.basis.ApplicationController;
import de.cynomex.wfe.desktop.ui.basis.BasisController;
import de.cynomex.wfe.desktop.ui.basis.DialogController;
import de.cynomex.wfe.desktop.ui.basis.ProcessEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class P002TableInputController extends BasisController {

    /**
     * Holds the controller of the most recently loaded dialog; save() reads its notifier through
     * this field, so a second newInstance call redirects the notification to the newer instance.
     */
    private static P002TableInputController controller = null;

    /**
     * Returns null if the FXML cannot be loaded, after the exception has been passed to the
     * DialogController, so callers must check the result.
     */
    public static WFEApplication newInstance(
            final ApplicationController processNotifier,
            final ProtocolData protocolData
    ) {
        WFEApplication application = null;

        FXMLLoader loader;
        try {
            // The translator's resource bundle lets the FXML resolve its localized text keys while
            // loading.
            loader = new FXMLLoader(P002TableInputController.class.getResource(
                    "P002TableInput.fxml"), Translator.getInstance().getResourceBundle());
            BorderPane tableInputEdit = loader.load();

            // The controller is only available after load(), which has already run initialize();
            // protocolData is therefore set afterwards and must not be used inside initialize().
            controller = loader.getController();
            controller.protocolData = protocolData;
            controller.setProcessNotifier(processNotifier);

            application = new WFEApplication("", tableInputEdit, controller);
        } catch (final IOException e) {
            DialogController.getInstance().handleException(e);
        }

        return application;
    }

    private static final Logger logger = LoggerFactory.getLogger(P002TableInputController.class);

    @FXML
    private TableView<P002DataTable> inputTable;

    @FXML
    private TableColumn<P002DataTable, Integer> nrColumn;

    @FXML
    private TableColumn<P002DataTable, String> zielColumn;

    @FXML
    private TableColumn<P002DataTable, String> typColumn;

    @FXML
    private TableColumn<P002DataTable, String> anzahlColumn;

    @FXML
    private TableColumn<P002DataTable, String> quersColumn;

    @FXML
    private TableColumn<P002DataTable, String> artColumn;

    @FXML
    private TableColumn<P002DataTable, String> usiColumn;

    @FXML
    private TableColumn<P002DataTable, String> uslpeColumn;

    @FXML
    private TableColumn<P002DataTable, String> uslnColumn;

    @FXML
    private TableColumn<P002DataTable, String> rohneColumn;

    @FXML
    private TableColumn<P002DataTable, String> rmitColumn;

    @FXML
    private TableColumn<P002DataTable, String> fsiartColumn;

    @FXML
    private TableColumn<P002DataTable, String> fsinColumn;

    @FXML
    private TableColumn<P002DataTable, String> fsimessColumn;

    @FXML
    private TableColumn<P002DataTable, String> fszeitColumn;

    @FXML
    private TableColumn<P002DataTable, String> fsumessColumn;

    @FXML
    private TableColumn<P002DataTable, String> fehlerColumn;

    @FXML
    private TextField dfNr;

    @FXML
    private TextField dfZielbezeichnung;

    @FXML
    private TextField dfTyp;

    @FXML
    private TextField dfanzahl;

    @FXML
    private TextField dfquers;

    @FXML
    private TextField dfart;

    @FXML
    private TextField dfusi;

    @FXML
    private TextField dfuslpe;

    @FXML
    private TextField dfusln;

    @FXML
    private TextField dfrohne;

    @FXML
    private TextField dfrmit;

    @FXML
    private TextField dffsiart;

    @FXML
    private TextField dffsin;

    @FXML
    private TextField dffsimess;

    @FXML
    private TextField dffszeit;

    @FXML
    private TextField dffsumess;

    @FXML
    private TextField dffehler;

    @FXML
    private CheckBox cbZ1;

    @FXML
    private CheckBox cbZ2;

    @FXML
    private CheckBox cbI1;

    @FXML
    private CheckBox cbI2;

    /**
     * Source of truth for the rows; null until startApplication runs, so the row handlers depend
     * on that call having happened first.
     */
    private List<P002DataTable> inputRows;
    private ProtocolData protocolData;
    /**
     * Filled only by save(); stays null if save never ran with a notifier present.
     */
    private List<String> extraValues;

    private ObservableList<P002DataTable> data = FXCollections.observableArrayList();
    /**
     * Wraps data, so it follows every change to data and re-sorts by the comparator bound in
     * initialize().
     */
    private SortedList<P002DataTable> sortedData = new SortedList<>(data);

    /**
     * Called after user clicks save button. Extracts all field values from table
     * and sends them back to main controller.
     */
    @FXML
    private void save() {
        String value;
        // Without a notifier nothing is encoded or sent, but the dialog still closes below.
        if (controller.getProcessNotifier() != null) {
            // Must run first because it replaces extraValues with a new list; the checkbox entries
            // appended next would otherwise be lost.
            buildExtraData();
            // For example, a ticked cbZ1 gives "ckZ1:true"; startApplication decodes it with
            // substring(5, 9).
            value = "ckZ1:" + (cbZ1.isSelected() ? "true" : "false");
            extraValues.add(value);

            value = "ckZ2:" + (cbZ2.isSelected() ? "true" : "false");
            extraValues.add(value);

            value = "ckI1:" + (cbI1.isSelected() ? "true" : "false");
            extraValues.add(value);

            value = "ckI2:" + (cbI2.isSelected() ? "true" : "false");
            extraValues.add(value);

            controller.getProcessNotifier().onNotifyEventReceived(
                    new ProcessEvent("update"));
        }
        DialogController.getInstance().closeDialog();
    }

    /**
     * Iterates through the sorted table, adding each row to extraValues as a
     * '#' separated list prefixed with its running row number.
     */
    private void buildExtraData() {
        int counter = 1;
        StringBuilder builder = null;
        extraValues = new ArrayList<>();

        // Iterates sortedData rather than inputRows, so the row numbers follow the table's current
        // column sort, not insertion order.
        for (P002DataTable row : sortedData) {
            builder = new StringBuilder();
            // A row with Nr 4 that is shown first in the table starts "Z1:4#", followed by the
            // sixteen other fields, giving seventeen fields joined by sixteen '#' signs;
            // startApplication drops everything up to the first ':' when reading it back.
            builder.append("Z" + counter);
            builder.append(":");
            builder.append(row.getNr());
            builder.append("#");
            builder.append(row.getZielBezeichnung());
            builder.append("#");
            builder.append(row.getTyp());
            builder.append("#");
            builder.append(row.getAnzahl());
            builder.append("#");
            builder.append(row.getQuerschnitt());
            builder.append("#");
            builder.append(row.getArt());
            builder.append("#");
            builder.append(row.getUsi());
            builder.append("#");
            builder.append(row.getUslpe());
            builder.append("#");
            builder.append(row.getUsln());
            builder.append("#");
            builder.append(row.getRohne());
            builder.append("#");
            builder.append(row.getRmit());
            builder.append("#");
            builder.append(row.getFsiart());
            builder.append("#");
            builder.append(row.getFsin());
            builder.append("#");
            builder.append(row.getFsimess());
            builder.append("#");
            builder.append(row.getFszeit());
            builder.append("#");
            builder.append(row.getFsumess());
            builder.append("#");
            builder.append(row.getFehler());

            extraValues.add(builder.toString());
            counter++;
        }
    }

    @FXML
    private void initialize() {
        // Initialize the table with the custom cell value object
        nrColumn.setCellValueFactory(new PropertyValueFactory<>("nr"));
        zielColumn.setCellValueFactory(new PropertyValueFactory<>("zielBezeichnung"));
        typColumn.setCellValueFactory(new PropertyValueFactory<>("typ"));
        anzahlColumn.setCellValueFactory(new PropertyValueFactory<>("anzahl"));
        quersColumn.setCellValueFactory(new PropertyValueFactory<>("querschnitt"));
        artColumn.setCellValueFactory(new PropertyValueFactory<>("art"));
        usiColumn.setCellValueFactory(new PropertyValueFactory<>("usi"));
        uslpeColumn.setCellValueFactory(new PropertyValueFactory<>("uslpe"));
        uslnColumn.setCellValueFactory(new PropertyValueFactory<>("usln"));
        rohneColumn.setCellValueFactory(new PropertyValueFactory<>("rohne"));
        rmitColumn.setCellValueFactory(new PropertyValueFactory<>("rmit"));
        fsiartColumn.setCellValueFactory(new PropertyValueFactory<>("fsiart"));
        fsinColumn.setCellValueFactory(new PropertyValueFactory<>("fsin"));
        fsimessColumn.setCellValueFactory(new PropertyValueFactory<>("fsimess"));
        fszeitColumn.setCellValueFactory(new PropertyValueFactory<>("fszeit"));
        fsumessColumn.setCellValueFactory(new PropertyValueFactory<>("fsumess"));
        fehlerColumn.setCellValueFactory(new PropertyValueFactory<>("fehler"));

        // The listener field was assigned during construction, before FXML injection, so it is
        // non-null here.
        inputTable.getSelectionModel().selectedItemProperty().addListener(onItemSelectedListener);
        // Binding lets clicks on column headers re-sort sortedData, which is the list actually
        // shown by the table.
        sortedData.comparatorProperty().bind(inputTable.comparatorProperty());
    }

    @FXML
    private void addRow() {
        // While a row is selected the first click only deselects it and empties the fields; a
        // second click is needed to add a new row.
        if (inputTable.getSelectionModel().getSelectedItem() != null) {
            clearInput();
            inputTable.getSelectionModel().select(null);
            return;
        }
        P002DataTable input = new P002DataTable();
        // Runs before the add, so if Nr cannot be parsed the exception stops the method and
        // inputRows is unchanged.
        pageToRow(input);
        inputRows.add(input);
        refreshTable();
        clearInput();
    }

    @FXML
    private void dummy() {
        int i = 5;
    }

    @FXML
    private void deleteRow() {
        // With no selection this is null; ArrayList.remove(null) then finds nothing to remove, and
        // the table is just refreshed and the fields cleared.
        P002DataTable row = inputTable.getSelectionModel().getSelectedItem();
        inputRows.remove(row);
        refreshTable();
        clearInput();
    }

    @FXML
    private void updateRow() {
        P002DataTable row = null;

        // With no selection this acts like addRow(): the new row is appended only once its fields
        // are read, so an empty or non-numeric Nr adds no row.
        if (inputTable.getSelectionModel().getSelectedItem() == null) {
            row = new P002DataTable();
            pageToRow(row);
            inputRows.add(row);
        } else {
            row = inputTable.getSelectionModel().getSelectedItem();
            // The selected object is the same instance held in inputRows, so editing it in place
            // is enough; refreshTable only redraws.
            pageToRow(row);
        }
        refreshTable();
        clearInput();
    }

    private void pageToRow(
            @SuppressWarnings("QuestionableName") final P002DataTable row
    ) {
        // Integer.valueOf throws NumberFormatException for empty or non-numeric text; as this is
        // the first setter, a failure leaves the row untouched.
        row.setNr(Integer.valueOf(dfNr.getText()));
        row.setZielBezeichnung(dfZielbezeichnung.getText());
        row.setTyp(dfTyp.getText());
        row.setAnzahl(dfanzahl.getText());
        row.setQuerschnitt(dfquers.getText());
        row.setArt(dfart.getText());
        row.setUsi(dfusi.getText());
        row.setUslpe(dfuslpe.getText());
        row.setUsln(dfusln.getText());
        row.setRohne(dfrohne.getText());
        row.setRmit(dfrmit.getText());
        row.setFsiart(dffsiart.getText());
        row.setFsin(dffsin.getText());
        row.setFsimess(dffsimess.getText());
        row.setFszeit(dffszeit.getText());
        row.setFsumess(dffsumess.getText());
        row.setFehler(dffehler.getText());
    }

    /**
     * Also moves focus to the Nr field so the next row can be typed straight away.
     */
    private void clearInput() {
        dfNr.setText("");
        dfNr.requestFocus();
        dfZielbezeichnung.setText("");
        dfTyp.setText("");
        dfanzahl.setText("");
        dfquers.setText("");
        dfart.setText("");
        dfusi.setText("");
        dfusln.setText("");
        dfuslpe.setText("");
        dfrmit.setText("");
        dfrohne.setText("");
        dffehler.setText("");
        dffsiart.setText("");
        dffsimess.setText("");
        dffsin.setText("");
        dffsumess.setText("");
        dffszeit.setText("");
    }

    /**
     * Copies the newly selected row into the input fields so it can be edited and saved with
     * updateRow.
     */
    private ChangeListener<? super P002DataTable> onItemSelectedListener =
            (observableValue, oldValue, newValue) -> {
                // Clearing the selection, or the refresh that empties data, fires this listener
                // with a null newValue; the check keeps those events from reaching the getters.
                if (inputTable.getSelectionModel().getSelectedItem() != null) {
                    dfNr.setText(newValue.getNr().toString());
                    dfZielbezeichnung.setText(newValue.getZielBezeichnung());
                    dfTyp.setText(newValue.getTyp());
                    dfanzahl.setText(newValue.getAnzahl());
                    dfquers.setText(newValue.getQuerschnitt());
                    dfart.setText(newValue.getArt());
                    dfusi.setText(newValue.getUsi());
                    dfuslpe.setText(newValue.getUslpe());
                    dfusln.setText(newValue.getUsln());
                    dfrohne.setText(newValue.getRohne());
                    dfrmit.setText(newValue.getRmit());
                    dffsiart.setText(newValue.getFsiart());
                    dffsin.setText(newValue.getFsin());
                    dffsimess.setText(newValue.getFsimess());
                    dffszeit.setText(newValue.getFszeit());
                    dffsumess.setText(newValue.getFsumess());
                    dffehler.setText(newValue.getFehler());
                }
            };

    private void refreshTable() {
        // Rebuilding data from inputRows is how every edit reaches the view; sortedData updates
        // because it wraps data.
        data.clear();
        data.addAll(inputRows);
        // Setting the same list again has no further effect after the first call.
        inputTable.setItems(sortedData);
    }

    @Override
    public void startApplication() {
        DialogController.getInstance().getDialogStage()
                .setTitle(Translator.getTranslation("editCustomer.title"));

        // Starts from an empty row list on each call, so rows are rebuilt only from the stored
        // "P002" entries.
        inputRows = new ArrayList<>();
        P002DataTable input = null;
        // With no "P002" key the table starts empty and the checkboxes keep their FXML defaults.
        if (protocolData.getExtraValues().containsKey("P002")) {
            final List<String> values = protocolData.getExtraValues().get("P002");
            for (String entry : values) {
                input = new P002DataTable();
                // For checkbox entries index is 4; for row entries the "Z<n>" label before the
                // colon is discarded.
                final int index = entry.indexOf(":");
                // String.split drops trailing empty strings. With " #" appended, an empty last
                // field still yields 17 parts instead of being lost; the space this leaves on
                // parts[16] is trimmed below. The suffix also keeps substring(5, 9) in range for
                // the short checkbox entries.
                entry = entry + " #";
                // Interior empty fields survive the split, since only trailing empty strings are
                // removed.
                final String[] parts = entry.substring(index + 1).split("#");
                if (entry.startsWith("ckZ1")) {
                    // "ckZ1:false #" gives substring(5, 9) = "fals", which is not "true", so the
                    // box is cleared; "ckZ1:true #" gives "true".
                    cbZ1.setSelected(entry.substring(5, 9).equals("true"));
                }
                if (entry.startsWith("ckZ2")) {
                    cbZ2.setSelected(entry.substring(5, 9).equals("true"));
                }
                if (entry.startsWith("ckI1")) {
                    cbI1.setSelected(entry.substring(5, 9).equals("true"));
                }
                if (entry.startsWith("ckI2")) {
                    cbI2.setSelected(entry.substring(5, 9).equals("true"));
                }
                // Checkbox entries split into a single part and are skipped here, as is any row
                // entry with fewer than seventeen fields.
                if (parts.length < 17) {
                    continue;
                }
                // A non-numeric first field throws NumberFormatException here and ends the loading
                // loop.
                input.setNr(Integer.valueOf(parts[0]));
                input.setZielBezeichnung(parts[1]);
                input.setTyp(parts[2]);
                input.setAnzahl(parts[3]);
                input.setQuerschnitt(parts[4]);
                input.setArt(parts[5]);
                input.setUsi(parts[6]);
                input.setUslpe(parts[7]);
                input.setUsln(parts[8]);
                input.setRohne(parts[9]);
                input.setRmit(parts[10]);
                input.setFsiart(parts[11]);
                input.setFsin(parts[12]);
                input.setFsimess(parts[13]);
                input.setFszeit(parts[14]);
                input.setFsumess(parts[15]);
                input.setFehler(parts[16].trim());
                inputRows.add(input);
            }
        }
        // Runs even when no entries were found, so the table is always bound to sortedData after
        // this call.
        refreshTable();
    }

    /**
     * Returns the list built by the last save(), row entries first and the four checkbox entries
     * last, or null if no save has encoded data.
     */
    public List<String> getExtraValues() {
        return extraValues;
    }

    public CheckBox getCbZ1() {
        return cbZ1;
    }

    public CheckBox getCbZ2() {
        return cbZ2;
    }

    public CheckBox getCbI1() {
        return cbI1;
    }

    public CheckBox getCbI2() {
        return cbI2;
    }

}
