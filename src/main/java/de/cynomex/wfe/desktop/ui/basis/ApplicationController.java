/*
 * Event listener that is also started through startApplication when its view is shown.
 */
package de.cynomex.wfe.desktop.ui.basis;

public interface ApplicationController extends ApplicationEventListener {

	public void startApplication();

}
