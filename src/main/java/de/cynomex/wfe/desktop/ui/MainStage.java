/*
 * Main window with normal decorations; closing it stops the JavaFX platform and then the whole JVM
 * with exit code 0.
 */
package de.cynomex.wfe.desktop.ui;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class MainStage extends Stage {

	public MainStage() {
		super(StageStyle.DECORATED);
		initialize();
	}

	private void initialize() {
		setOnCloseRequest(onClose -> {
			Platform.exit();
			System.exit(0);
		});
	}
}
