/*
 * Immutable carrier of one event string handed to the application event listeners.
 */
package de.cynomex.wfe.desktop.ui.basis;

/**
 * Event passed to {@link ApplicationEventListener#onNotifyEventReceived(ProcessEvent)}
 */
public class ProcessEvent {

	private final String event;

	public ProcessEvent(String event) {
		this.event = event;
	}

	public String getEvent() {
		return event;
	}
}
