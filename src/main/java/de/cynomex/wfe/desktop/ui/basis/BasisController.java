/*
 * Base for application controllers: stores an optional notification listener, null until a
 * subclass sets it, and ignores incoming events unless overridden.
 */
package de.cynomex.wfe.desktop.ui.basis;

public abstract class BasisController implements ApplicationController {

	private ApplicationEventListener processNotifier = null;

	protected ApplicationEventListener getProcessNotifier() {
		return processNotifier;
	}

	@Override
	public void onNotifyEventReceived(ProcessEvent eventObject) {
		// Behandlung Benachrichtigung
	}

	protected void setProcessNotifier(ApplicationEventListener processNotifier) {
		this.processNotifier = processNotifier;
	}

}
