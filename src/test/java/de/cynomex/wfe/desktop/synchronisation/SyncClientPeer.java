/*
 * Runs as a standalone main in a child JVM started by SynchronisationTest. It starts the FX
 * toolkit, creates a fresh database and drives ClientSynchronisationTask's private synchronize
 * through reflection. It writes "RESULT n" and "ARRIVED ..." lines to standard output, which the
 * parent reads from its log. In argument mode it waits between its two synchronisations for the
 * file archive-ready, which the parent creates in the shared working directory. Both paths end in
 * System.exit, which stops the JVM even if non-daemon threads are still running.
 */
package de.cynomex.wfe.desktop.synchronisation;

import de.cynomex.wfe.desktop.TestSupport;
import de.cynomex.wfe.desktop.dao.CustomerDAO;
import de.cynomex.wfe.desktop.dao.ProtocolDAO;
import de.cynomex.wfe.desktop.dao.ProtocolTypeDAO;
import de.cynomex.wfe.desktop.model.Protocol;
import de.cynomex.wfe.desktop.persistence.DatabaseManager;
import de.cynomex.wfe.desktop.util.StorageUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

/**
 * The client desktop of {@link SynchronisationTest}, run by it in a child JVM whose working
 * directory holds properties/ with client.properties and whose ALLUSERSPROFILE is its own: makes
 * a customer "C1" with its data, synchronises with the archive on 127.0.0.1 as the client task
 * does after the address dialog, and prints the result and what arrived of customer "A1"; with an
 * argument it plays two synchronisations of a changed protocol instead
 */
public class SyncClientPeer {

	public static void main(String[] args) throws Exception {
		TestSupport.onFx(() -> null);
		TestSupport.freshDatabase();
		if (args.length > 0) {
			// a P013 protocol with an attachment, synchronised, then changed once the archive has
			// deleted it (file "archive-ready"), and synchronised again
			SynchronisationTest.makeCustomer("D1");
			DatabaseManager.getInstance().reloadDatabase();
			Protocol protocol = new CustomerDAO().findByCustomerNumber("D1").getProjects().get(0).getProtocols().get(0);
			protocol.setType(new ProtocolTypeDAO().find("P013", 1));
			new ProtocolDAO().update(protocol);
			Files.writeString(StorageUtil.getProtocolAttachmentDirectory(protocol.getId()).resolve("plan.txt"), "Plan");
			synchronize();
			// Polls every 100 ms with no time limit of its own; only the parent's 150 s wait
			// followed by destroyForcibly bounds it.
			while (!new File("archive-ready").exists())
				Thread.sleep(100);
			protocol.setDescription("geändert");
			new ProtocolDAO().update(protocol);
			synchronize();
			// Exits here so the argument mode never falls through to the C1 path below.
			System.exit(0);
		}
		SynchronisationTest.makeCustomer("C1");
		synchronize();
		System.out.println("ARRIVED " + SynchronisationTest.describe("A1"));
		System.exit(0);
	}

	private static void synchronize() throws Exception {
		ClientSynchronisationTask task = new ClientSynchronisationTask();
		// ipAddress is private and would otherwise come from the address dialog, so it is set by
		// reflection to loopback, where the archive in the parent JVM listens.
		Field ipAddress = ClientSynchronisationTask.class.getDeclaredField("ipAddress");
		ipAddress.setAccessible(true);
		ipAddress.set(task, "127.0.0.1");
		Method synchronize = ClientSynchronisationTask.class.getDeclaredMethod("synchronize");
		synchronize.setAccessible(true);
		synchronize.invoke(task);
		// The parent filters lines starting with "RESULT" and expects "RESULT 0" for a successful
		// synchronisation and "RESULT 3" for a version mismatch.
		System.out.println("RESULT " + task.getResult());
	}
}
