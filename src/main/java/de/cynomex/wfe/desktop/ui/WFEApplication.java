/*
 * Immutable holder pairing a name, a view node and the ApplicationController behind it;
 * DialogController puts the view into the main panel or a dialog and then calls the controller's
 * startApplication.
 */
package de.cynomex.wfe.desktop.ui;

import de.cynomex.wfe.desktop.ui.basis.ApplicationController;

import javafx.scene.Node;

public class WFEApplication {

	private final Node view;
	private final ApplicationController controller;
	private final String applicationName;

	public WFEApplication(String applicationName, Node view, ApplicationController controller) {
		this.view = view;
		this.applicationName = applicationName;
		this.controller = controller;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public ApplicationController getController() {
		return controller;
	}

	public Node getView() {
		return view;
	}

}
