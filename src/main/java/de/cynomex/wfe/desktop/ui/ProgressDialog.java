/*
 * Modal progress window whose label and bar follow a Worker through bindings, so the running work
 * updates the window without touching its controls. Callers show it before the work and close it
 * afterwards.
 */
package de.cynomex.wfe.desktop.ui;

import javafx.concurrent.Worker;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Window that shows the progress and the message of a running task or service
 */
public class ProgressDialog {

	/**
	 * A Stage has to be constructed on the JavaFX thread, so the dialog can only be created there.
	 */
	private final Stage stage = new Stage();

	public ProgressDialog(Worker<?> worker) {
		Label message = new Label();
		message.setWrapText(true);
		message.textProperty().bind(worker.messageProperty());
		ProgressBar progressBar = new ProgressBar();
		progressBar.setPrefWidth(360);
		// A worker progress of -1 makes the bar indeterminate until real progress arrives.
		progressBar.progressProperty().bind(worker.progressProperty());
		VBox box = new VBox(10, message, progressBar);
		box.setPadding(new Insets(15));
		// Modality must be set before the stage is first shown; APPLICATION_MODAL blocks input to
		// every other window of the application.
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.setScene(new Scene(box, 390, 110));
	}

	public void setTitle(String title) {
		stage.setTitle(title);
	}

	public void show() {
		stage.show();
	}

	public void close() {
		stage.close();
	}
}
