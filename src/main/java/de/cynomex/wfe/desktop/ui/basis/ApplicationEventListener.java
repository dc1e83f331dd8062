/*
 * Single callback through which ProcessEvent notifications are delivered.
 */
package de.cynomex.wfe.desktop.ui.basis;

public interface ApplicationEventListener {

	public void onNotifyEventReceived(ProcessEvent event);

}
