/*
 * Shows an extra-data HTML page in a web view for the P002 or P006 part of a protocol and hands
 * the page's result back to a callback listener. A factory loads the FXML and stores the
 * ProtocolData, the type and the listener. startApplication picks any stored values for that type.
 * The page is loaded once the web view exists; after loading, it is either initialised empty or
 * seeded with those values. save reads the page's data through JavaScript and reports it to the
 * listener, and this class does not write it into ProtocolData itself.
 */
package de.cynomex.wfe.desktop.ui.protocol;

import de.cynomex.foundation.string.StringUtils;
import de.cynomex.wfe.desktop.language.Translator;
import de.cynomex.wfe.desktop.model.ProtocolData;
import de.cynomex.wfe.desktop.ui.WFEApplication;
import de.cynomex.wfe.desktop.ui.basis.DialogController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.BorderPane;

public class ProtocolFillAdditionalDataController extends ProtocolFillWebViewController {

    /**
     * Each constant pairs the key under which its values sit in the protocol's extra values with
     * an HTML resource path whose version placeholder getHtmlResource fills in.
     */
    public enum AdditionalProtocolType {
        P002("P002", "/protocol/P002_${circuitDataVersion}_data.html"),
        P006("P006", "/protocol/P006_${inverterDataVersion}_data.html");

        String name;
        String resourcePath;

        AdditionalProtocolType(String name, String resourcePath) {
            this.name = name;
            this.resourcePath = resourcePath;
        }
    }

    /**
     * Receives the page's result as a list that is either empty or holds the single string the
     * page returned.
     */
    public interface AdditionalDataCallbackListener {
        void onAdditionalDataChanged(AdditionalProtocolType additionalProtocolType, List<String> extraValues);

    }

    private ProtocolData protocolData;
    private List<String> extraValues;
    private AdditionalProtocolType additionalProtocolType;
    private AdditionalDataCallbackListener callbackListener;

    public static WFEApplication newP002Instance(AdditionalDataCallbackListener callbackListener,
                                                 ProtocolData protocolData) {
        return newInstance(callbackListener, AdditionalProtocolType.P002, protocolData);
    }

    public static WFEApplication newP006Instance(AdditionalDataCallbackListener callbackListener,
                                                 ProtocolData protocolData) {
        return newInstance(callbackListener, AdditionalProtocolType.P006, protocolData);
    }

    /**
     * Returns null when the FXML cannot be loaded; the IOException is passed to the dialog handler
     * instead.
     */
    private static WFEApplication newInstance(AdditionalDataCallbackListener callbackListener,
                                              AdditionalProtocolType additionalProtocolType,
                                              ProtocolData protocolData) {

        WFEApplication application = null;
        try {
            FXMLLoader loader = new FXMLLoader(ProtocolFillAdditionalDataController.class.getResource(
                    "ProtocolFillAdditionalDataController.fxml"),
                    Translator.getInstance().getResourceBundle());
            BorderPane tableInputEdit = loader.load();
            ProtocolFillAdditionalDataController controller = (ProtocolFillAdditionalDataController) loader.getController();
            controller.protocolData = protocolData;
            controller.additionalProtocolType = additionalProtocolType;
            controller.callbackListener = callbackListener;
            application = new WFEApplication("", tableInputEdit, controller);
        } catch (IOException e) {
            DialogController.getInstance().handleException(e);
        }
        return application;
    }

    @Override
    public void startApplication() {
        super.startApplication();
        // Without stored values for this type, extraValues stays null and the page is later
        // initialised empty.
        if (protocolData.getExtraValues().containsKey(additionalProtocolType.name)) {
            extraValues = protocolData.getExtraValues().get(additionalProtocolType.name);
        }
    }

    @Override
    protected void onWebViewCreated() {
        String htmlString = getHtmlResource();
        if (htmlString != null) {
            // When readResourceAsString returns null, no page is loaded.
            frame.loadHtml(htmlString);
        }
    }

    @Override
    protected void onWebviewContentLoaded() {
        if (extraValues == null) {
            frame.executeJavaScript("initialize()");
            return;
        }

        // Entries are joined by newlines. Backslashes are doubled first, so the escapes the
        // entries hold reach the page unchanged; the newlines then become literal \n so the text
        // fits in one single-quoted JavaScript string. Tabs are dropped.
        String values = extraValues.stream().collect(Collectors.joining("\n"));
        // Example: the entries a'b and c are sent as initData('a\'b\nc'). An empty join, as from
        // an empty list, falls back to initialize().
        if (!StringUtils.isNullOrEmpty(values)) {
            values = values.replace("\\", "\\\\")
                    .replace("\n", "\\n")
                    .replace("\"", "\\\"")
                    .replace("'", "\\'")
                    .replace("\t", "");
            frame.executeJavaScript(String.format("initData('%s')", values));
        } else {
            frame.executeJavaScript("initialize()");
        }
    }

    private String getHtmlResource() {
        // Both placeholders are replaced in either path, though each path holds only one of them.
        // Example: circuit data version 2 loads /protocol/P002_2_data.html.
        String circuitDataVersion = protocolData.getProtocol().getType().getCircuitDataVersionWithDefault().toString();
        String inverterDataVersion = protocolData.getProtocol().getType().getInverterDataVersion().toString();
        String fileName = additionalProtocolType.resourcePath
                .replace("${circuitDataVersion}", circuitDataVersion)
                .replace("${inverterDataVersion}", inverterDataVersion);
        return readResourceAsString(fileName);
    }

    @Override
    protected boolean save() {
        // The page's saveData() result replaces any earlier values, and an empty or null result
        // yields an empty list. The listener is called in every case and true is returned.
        String jsonString = (String) frame.executeJavaScript("saveData()");
        extraValues = new ArrayList<>();
        if (!StringUtils.isNullOrEmpty(jsonString)) {
            extraValues.add(jsonString);
        }
        callbackListener.onAdditionalDataChanged(additionalProtocolType, extraValues);
        return true;
    }

    /**
     * Nothing needs undoing here, since nothing reaches the listener until save.
     */
    @Override
    protected void cancel() {

    }
}
