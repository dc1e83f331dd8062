/*
 * Starts the JavaFX desktop application. On start it installs a global exception handler and
 * checks that the client or server mode stored in the database matches the properties. It then
 * sets up JmDNS on a background thread, registering the sync service only in server mode, loads
 * protocols due for retest, and shows the splash screen in a small undecorated window.
 */
package de.cynomex.wfe.desktop;

import de.cynomex.wfe.desktop.dao.ProgramParameterDAO;
import de.cynomex.wfe.desktop.dao.ProtocolDAO;
import de.cynomex.wfe.desktop.model.ProgramParameter;
import de.cynomex.wfe.desktop.model.RetestProtocolListSingelton;
import de.cynomex.wfe.desktop.ui.basis.DialogController;
import de.cynomex.wfe.desktop.ui.basis.SplashScreenController;
import de.cynomex.wfe.desktop.util.WFEProperties;

import java.io.IOException;
import java.time.LocalDate;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.jmdns.JmmDNS;
import javax.jmdns.ServiceInfo;
import javax.persistence.PersistenceException;

/**
 * 
 * Main Class for launching the application
 */
public class Main extends Application {

	public static final String serviceType = "_prosoftsync._tcp.local.";
	public static final String serviceName = "ProSoftDesktopSync";
	private static final String serviceDescription = "syncService";
	private static final int servicePort = 9834;

	/**
	 * Launches the JavaFX application
	 * 
	 * @param args
	 *            CLI Arguments
	 */
	public static void start(String... args) {
		// Application.launch blocks until the application exits.
		launch(args);

	}

	private JmmDNS jmmdns;
	private final ServiceInfo serviceInfo = ServiceInfo.create(serviceType, serviceName, servicePort,
			serviceDescription);

	private void initializeStage(final Stage primaryStage) {
		primaryStage.setHeight(250);
		primaryStage.setWidth(400);
		// initStyle must be called before the stage is shown, and start calls this method before
		// show.
		primaryStage.initStyle(StageStyle.UNDECORATED);
		primaryStage.setResizable(false);

	}


	/**
	 * Registers the sync service via JmDNS in a background thread
	 */
	private void registerJmDNS() {
		// Set before the JmmDNS instance is created, so it is in effect when JmDNS opens its
		// sockets.
		System.setProperty("java.net.preferIPv4Stack", "true");
		new Thread() {
			@Override
			public void run() {
				try {
					// Runs off the JavaFX thread, so the UI does not wait for network discovery;
					// jmmdns is assigned from this thread.
					jmmdns = JmmDNS.Factory.getInstance();
					jmmdns.registerService(serviceInfo);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javafx.application.Application#start(javafx.stage.Stage)
	 */
	@Override
	public void start(final Stage primaryStage) {
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread t, final Throwable e) {

				// Database failures end the process with status 9 at once; all other throwables
				// are printed and passed to DialogController.
				if (e instanceof PersistenceException) {
					System.exit(9);
				}

				e.printStackTrace();
				// delegate exception handling to DialogController
				DialogController.getInstance().handleException(e);

			}

		});

		// Checked before any networking, so a mismatch stops start before JmDNS or the retest
		// search begins.
		if (checkClientVersionConsistent() == false) {
			throw new RuntimeException(
					"Database and Properties information of type of Desktop (is client or \"desktop\" = server) mismatches");
		}
		
		// Server registers the sync service, client only starts JmDNS
		if (WFEProperties.getInstance().isClientVersion() == false) {

			registerJmDNS();

		} else {

			new Thread(() -> {
				// Client mode only creates the JmDNS instance and registers nothing.
				jmmdns = JmmDNS.Factory.getInstance();

			}).start();

		}
		
		searchProtocolsForRetest();

		try {
			final Scene scene = new Scene(SplashScreenController.newInstance());
			primaryStage.setScene(scene);
			this.initializeStage(primaryStage);
			primaryStage.show();
		} catch (final Exception e) {
			DialogController.getInstance().handleException(e);
		}

	}

	/**
	 * Searches for protocols that may be retested
	 */
	private void searchProtocolsForRetest() {
		ProtocolDAO protocolDAO = new ProtocolDAO();
		
		// The search window is 10 days either side of today, e.g. from the 5th to the 25th when
		// today is the 15th.
		LocalDate fromDate = LocalDate.now().minusDays(10);
		LocalDate tillDate = LocalDate.now().plusDays(10);
				
		RetestProtocolListSingelton.getInstance().setProtocolsForRetest(protocolDAO.searchProtocolsForRetest(fromDate,tillDate));
		
	}

	private boolean checkClientVersionConsistent() {
		ProgramParameterDAO pdao = new ProgramParameterDAO();
		ProgramParameter isClientInDatabaseParameter = pdao.find(ProgramParameter.CLIENT_VERSION);
		boolean isClientInProperties = WFEProperties.getInstance().isClientVersion();
		// On the first run no parameter exists yet, so the properties value is stored as "true" or
		// "false" and accepted.
		if (isClientInDatabaseParameter == null) {
			pdao.setValue(ProgramParameter.CLIENT_VERSION, Boolean.valueOf(isClientInProperties).toString());
			return true;
		}

		// Boolean.valueOf gives true only for "true" in any letter case; e.g. a database value of
		// "false" with properties in client mode returns false.
		boolean isClientInDatabase = Boolean.valueOf(isClientInDatabaseParameter.getValue());
		if (isClientInProperties != isClientInDatabase) {
			return false;
		}
		return true;

	}



}
