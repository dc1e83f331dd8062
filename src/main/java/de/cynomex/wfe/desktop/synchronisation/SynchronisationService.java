/*
 * Starts a synchronisation run from the UI. It picks the client or server task according to
 * WFEProperties, shows a progress dialog bound to that task and runs the task on a new thread. A
 * state listener on the task closes the dialog when the task succeeds or fails. It then either
 * notifies the controller with the result or shows an error alert.
 */
package de.cynomex.wfe.desktop.synchronisation;

import de.cynomex.wfe.desktop.language.Translator;
import de.cynomex.wfe.desktop.ui.ProgressDialog;
import de.cynomex.wfe.desktop.ui.basis.ApplicationController;
import de.cynomex.wfe.desktop.ui.basis.ProcessEvent;
import de.cynomex.wfe.desktop.util.DialogAlertUtil;
import de.cynomex.wfe.desktop.util.WFEProperties;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.scene.control.Alert;

public class SynchronisationService {

	private SynchronisationTask syncTask;

	private ApplicationController processNotifier;

	private ProgressDialog dialog;
	
	private final ChangeListener<Worker.State> synchronisationStateListener = new ChangeListener<Worker.State>() {

		@Override
		public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
			switch (newValue) {
			case SUCCEEDED:
				dialog.close();
				if (processNotifier != null) {
					// The event name is "#" followed by the task result's string form; with the
					// no-argument constructor processNotifier is null and no event is sent.
					processNotifier.onNotifyEventReceived(new ProcessEvent("#" + syncTask.getResult()));
				}
				break;
			case FAILED:
				dialog.close();
				showErrorDialog();
				break;
			// Other states, including cancellation, leave the dialog open.
			default:
				break;
			}

		}
	};

	
	public SynchronisationService() {
	}
	
	public SynchronisationService(ApplicationController processNotifier) {
		this.processNotifier = processNotifier;
	}

	private void showErrorDialog() {
		DialogAlertUtil.showAlert(Alert.AlertType.ERROR, Translator.getTranslation("protocolPrint.title"), "Es ist ein Fehler aufgetreten");
	}
	
	public void startSynchronisation() {
		createSyncTask();		
		dialog = new ProgressDialog(syncTask);
		dialog.show();		
        // The listener is registered and the dialog assigned before the thread starts, so state
        // changes from the run find both in place; each call replaces the previous task and dialog
        // fields.
        new Thread(syncTask).start();		
	}

	private void createSyncTask() { 
		if (WFEProperties.getInstance().isClientVersion() ) {
			syncTask = new ClientSynchronisationTask();
		} else {
			syncTask = new ServerSynchronisationTask();
		}						
		syncTask.stateProperty().addListener(synchronisationStateListener);		
	}

}
