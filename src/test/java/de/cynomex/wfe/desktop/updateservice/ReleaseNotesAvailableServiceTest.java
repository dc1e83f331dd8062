/*
 * Runs ReleaseNotesAvailableService twice with the marker file set. The first run passes one
 * message naming the Versionshinweise to the callback and removes the marker; the second run
 * passes nothing.
 */
package de.cynomex.wfe.desktop.updateservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cynomex.wfe.desktop.util.StorageUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class ReleaseNotesAvailableServiceTest {

	@Test
	void theMarkerShowsTheReleaseNotesOnce() throws Exception {
		// The marker is created inside the data root, which must exist first.
		StorageUtil.getRootDirectory().mkdirs();
		StorageUtil.createReleaseNotesMarkerFile();
		List<String> shown = new CopyOnWriteArrayList<>();

		new ReleaseNotesAvailableService(shown::add, "1.8.0").run();
		assertEquals(1, shown.size());
		assertTrue(shown.get(0).contains("Versionshinweise"));
		assertFalse(StorageUtil.testReleaseNotesMarkerFile());

		new ReleaseNotesAvailableService(shown::add, "1.8.0").run();
		assertEquals(1, shown.size());
	}
}
