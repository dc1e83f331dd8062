/*
 * Points the private updateHtmlUrl of the WFEProperties singleton at a local version file or at an
 * unreachable port, then records what UpdateAvailableService hands its callback. A null result
 * means nothing was offered.
 */
package de.cynomex.wfe.desktop.updateservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.cynomex.wfe.desktop.util.StorageUtil;
import de.cynomex.wfe.desktop.util.WFEProperties;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class UpdateAvailableServiceTest {

	@Test
	void aNewerVersionIsOffered() throws Exception {
		assertEquals("1.10.0", offered(versionFile("1.10.0\n")));
	}

	@Test
	void theRunningVersionIsNotOffered() throws Exception {
		// The file's version ends in a newline, so it must be trimmed before it can match the
		// running version.
		assertNull(offered(versionFile(WFEProperties.getInstance().getProgramVersion() + "\n")));
	}

	@Test
	void anUnreachableServerOffersNothing() throws Exception {
		// Nothing listens on port 1, so the connection fails, and the service must swallow that
		// failure and offer nothing.
		assertNull(offered("http://localhost:1/version.txt"));
	}

	private static String versionFile(String content) throws Exception {
		File file = new File(StorageUtil.getRootDirectory(), "version.txt");
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content);
		return file.toURI().toString();
	}

	/** The version the service reports for the version file at the URL, or null */
	private static String offered(String updateHtmlUrl) throws Exception {
		Field url = WFEProperties.class.getDeclaredField("updateHtmlUrl");
		url.setAccessible(true);
		// The new value stays on the singleton after the test ends.
		url.set(WFEProperties.getInstance(), updateHtmlUrl);
		AtomicReference<String> offered = new AtomicReference<>();
		new UpdateAvailableService(offered::set).run();
		return offered.get();
	}
}
