package de.cynomex.wfe.desktop.ui.basis;

import de.cynomex.wfe.desktop.language.Translator;
import de.cynomex.wfe.desktop.ui.WFEApplication;

import java.io.File;
import java.util.Stack;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Die Klasse steuert als Singleton die Anwendungspanels und Dialoge.
 *
 */
public class DialogController {

	private static final Logger logger = LoggerFactory.getLogger(DialogController.class);

	/* singleton instance of class */
	private static DialogController dialogController;

	public static final String VERSION = "Version 1.8.0";

	/**
	 * Methode zur Erzeugung einer neuen (Singleton) Instanz.
	 *
	 * @return Instanz des {@code DialogController}
	 */
	public synchronized static DialogController getInstance() {
		// Synchronized so that concurrent first calls create only one instance.
		if (dialogController == null) {
			dialogController = new DialogController();
		}
		return dialogController;
	}

	/* Variablen */
	private BorderPane applicationPanel;
	private BorderPane homePanel;
	private Stage mainStage;
	private Stage dialogStage;
	private File lastPhotoDirectory;

	/* Stack für Anwendungspanels */
	private Stack<WFEApplication> applicationStack = new Stack<>();

	/* Stack für Dialoge */
	private Stack<Stage> dialogStack = new Stack<>();

	/**
	 * Methode schließt den aktuelle aktiven Dialog.
	 */
	public void closeDialog() {
		// Does nothing when no dialog is open. Otherwise the top dialog is removed from the stack
		// and becomes dialogStage.
		if (dialogStack.isEmpty())
			return;
		dialogStage = dialogStack.pop();
		// Stage.close does not fire the close-request handler, so the stack is popped only once
		// here.
		if (dialogStage != null)
			dialogStage.close();
	}

	/**
	 * @return the applicationPanel
	 */
	public BorderPane getApplicationPanel() {
		return applicationPanel;
	}

	/**
	 * @return the dialogStage
	 */
	public Stage getDialogStage() {
		return dialogStage;
	}

	/**
	 * @return the homePanel
	 */
	public BorderPane getHomePanel() {
		return homePanel;
	}

	/**
	 * @return the lastPhotoDirectory
	 */
	public File getLastPhotoDirectory() {
		return lastPhotoDirectory;
	}

	/**
	 * @return the mainStage
	 */
	public Stage getMainStage() {
		return mainStage;
	}

	/**
	 * Methode springt in eine andere Anwendung/Applikation aus der Liste der
	 * bereitgestellten Anwendungen.
	 *
	 * @param application die zu startende Anwendung
	 */
	public void goApplication(WFEApplication application) {
		/* wechsle in neues Panel und symbolisiere als Applikation */
		applicationStack.push(application);
		// The application panel must already be set, as MainViewController does at startup. The
		// view is set before the controller starts.
		getApplicationPanel().setCenter(application.getView());
		application.getController().startApplication();
	}

	/**
	 * Methode geht in den vorherigen Panel zurück, entspricht einem übergeordneten
	 * Benutzermenü. Wenn das Applikationspanel leer wird, wird das Hauptpanel
	 * geöffnet.
	 */
	public void goBack() {

		/* entferne aktuellen Panel */
		applicationStack.pop();

		/* steht als nächstes das Hauptpanel an ? */
		if (applicationStack.isEmpty()) {
			/* Panel ist leer, gehe zum Hauptpanel */
			getApplicationPanel().setCenter(getHomePanel());
		} else {
			/* übernehme nun das im Stack übergeordnete Panel */
			WFEApplication application = applicationStack.pop();
			// The parent was popped above and is pushed again by goBackApplication, so it stays on
			// the stack. goBack needs a non-empty stack, because Stack.pop throws otherwise.
			goBackApplication(application);
		}
	}

	/**
	 * @param application
	 */
	public void goBackApplication(WFEApplication application) {
		/* wechsle in neues Panel und symbolisiere als Applikation */
		applicationStack.push(application);
		// Unlike goApplication, startApplication is not called again, so the view keeps its
		// previous state.
		getApplicationPanel().setCenter(application.getView());
	}

	/**
	 * <p>
	 * Methode, welche die "globale Ausnahmebehandlung" übernimmt. Alle Ausnahmen,
	 * die behandelt werden müssen, werden über Aufruf dieser Methode protokolliert.
	 * </p>
	 *
	 * @param e die Ausnahme vom Typ <code>Throwable</code>
	 */
	public void handleException(final Throwable e) {
		/* protokolliere die Ausnahme */
		logger.error("handleException", e);

		/* Anzeige eines Dialogfensters in JavaFX */
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				// Built inside runLater, so handleException can be called from any thread. The
				// alert appears after the current FX work.
				Alert response = new Alert(Alert.AlertType.ERROR);
				response.setTitle(Translator.getTranslation("exceptionDialog.title"));
				// A null message is appended as the text "null".
				response.setContentText(Translator.getTranslation("exceptionDialog.text") + e.getMessage());
				response.showAndWait();
			}
		});
	}

	/**
	 * Öffnet einen neuen Dialog im WFE Hauptfenster.
	 *
	 * @param application Die Applikation, die im Dialog dargestellt wird.
	 */
	public void openDialog(WFEApplication application) {
		openDialog(application, false);
	}

	/**
	 * Öffnet einen neuen Dialog im WFE Hauptfenster.
	 *
	 * @param application Die Applikation, die im Dialog dargestellt wird.
	 * @param maximized   Gibt an, ob die Dialogfenster maximiert dargestellt werden
	 *                    soll.
	 */
	public void openDialog(WFEApplication application, boolean maximized) {

		/* Neues Dialogfenster anlegen und wenden */
		dialogStage = new Stage(StageStyle.DECORATED);
		// Window-modal to the main stage, so the main window is blocked while the dialog is open.
		dialogStage.initModality(Modality.WINDOW_MODAL);
		dialogStage.initOwner(getMainStage());
		// Only maximized dialogs can be resized.
		dialogStage.setResizable(maximized);

		/* Scene erstellen */
		Scene scene = new Scene((BorderPane) application.getView());
		scene.getStylesheets().add("de/cynomex/wfe/desktop/ui/application.css");

		/* Stage vorbereiten */
		dialogStage.getIcons().add(new Image(getClass().getResource("/images/marke.png").toExternalForm()));
		dialogStage.setScene(scene);
		dialogStage.setMaximized(maximized);
		// Pushed before showing. startApplication runs next, and then showAndWait blocks until
		// this dialog closes, so dialogs opened meanwhile stack on top of it.
		dialogStack.push(dialogStage);
		dialogStage.setOnCloseRequest(new EventHandler<WindowEvent>() {

			@Override
			public void handle(WindowEvent we) {
				// Runs only when the user closes the window. The close() in closeDialog does not
				// trigger it, so each dialog is popped exactly once. Afterwards dialogStage holds
				// the closed stage, not the one below it.
				dialogStage = dialogStack.pop();
				System.out.println("Stage is closing");
			}
		});

		/* Anwendung signalisieren/anzeigen */
		application.getController().startApplication();

		/* Dialog anzeigen */
		dialogStage.showAndWait();
	}

	/**
	 * Entfernt das oberste Objekt, welches nach dem Beenden der Anwendung
	 * abgelegt.
	 */
	public void removeFromStack() {
		// Throws EmptyStackException when no application is on the stack.
		applicationStack.pop();
	}

	/**
	 * @param applicationPanel the applicationPanel to set
	 */
	public void setApplicationPanel(BorderPane applicationPanel) {
		this.applicationPanel = applicationPanel;
	}

	/**
	 * @param dialogStage the dialogStage to set
	 */
	public void setDialogStage(Stage dialogStage) {
		this.dialogStage = dialogStage;
	}

	/**
	 * @param homePanel the homePanel to set
	 */
	public void setHomePanel(BorderPane homePanel) {
		this.homePanel = homePanel;
	}

	/**
	 * @param lastPhotoDirectory the lastPhotoDirectory to set
	 */
	public void setLastPhotoDirectory(File lastPhotoDirectory) {
		this.lastPhotoDirectory = lastPhotoDirectory;
	}

	/**
	 * @param mainStage the mainStage to set
	 */
	public void setMainStage(Stage mainStage) {
		this.mainStage = mainStage;
	}

}
