package de.cynomex.wfe.desktop.synchronisation;

import de.cynomex.wfe.desktop.TestSupport;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The client desktop of {@link SynchronisationTest}, run by it in a child JVM whose working
 * directory holds properties/ with client.properties and whose ALLUSERSPROFILE is its own: makes
 * a customer "C1" with its data, synchronises with the archive on 127.0.0.1 as the client task
 * does after the address dialog, and prints the result and what arrived of customer "A1"
 */
public class SyncClientPeer {

	public static void main(String[] args) throws Exception {
		TestSupport.onFx(() -> null);
		TestSupport.freshDatabase();
		SynchronisationTest.makeCustomer("C1");
		ClientSynchronisationTask task = new ClientSynchronisationTask();
		Field ipAddress = ClientSynchronisationTask.class.getDeclaredField("ipAddress");
		ipAddress.setAccessible(true);
		ipAddress.set(task, "127.0.0.1");
		Method synchronize = ClientSynchronisationTask.class.getDeclaredMethod("synchronize");
		synchronize.setAccessible(true);
		synchronize.invoke(task);
		System.out.println("RESULT " + task.getResult());
		System.out.println("ARRIVED " + SynchronisationTest.describe("A1"));
		System.exit(0);
	}
}
