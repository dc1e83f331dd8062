/*
 * Prepares the desktop application: it points log and Derby error output into the storage root
 * directory, tries to configure Log4j 2 from wfelog4j2.xml in that directory, then hands over to
 * Main.
 */
package de.cynomex.wfe.desktop;

import de.cynomex.wfe.desktop.util.StorageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;

public class Bootstrap {

	public static void main(String[] args) {
	
		// These properties are set before the Log4j configuration is loaded, so they are already
		// in place when it is read.
		System.setProperty("derby.stream.error.file", StorageUtil.getRootDirectory()+"/Derby.log");
		System.setProperty("logFilename", StorageUtil.getRootDirectory()+"/app.log");
		System.setProperty("logFilenameRoot", StorageUtil.getRootDirectory()+"/root.log");
		System.setProperty("jxbrowser.license.key","YOUR_JXBROWSER_LICENSE_KEY");
		
		try {
			

			String log4jConfigFile = StorageUtil.getRootDirectory() + File.separator + "wfelog4j2.xml";

			try (FileInputStream configStream = new FileInputStream(log4jConfigFile)) {
			   ConfigurationSource source = new ConfigurationSource(configStream);
			   Configurator.initialize(null, source);
			}

		} catch (FileNotFoundException e) {
			// Dont configure logging
		} catch (IOException e) {
			// Dont configure logging
		}
		// Runs whether or not logging was configured; a missing or unreadable configuration file
		// is ignored.
		Main.start(args);
	}
}
