package de.cynomex.wfe.desktop.ui.protocol;

import com.teamdev.jxbrowser.browser.Browser;

public class JxBrowserHtmlJarLoader {
	private final Browser browser;

	public JxBrowserHtmlJarLoader(Browser browser) {
		this.browser = browser;
	}

	// Read HTML and show it in the Browser window
	public void loadProtocol(String protocol) {
		browser.mainFrame().get()
				.loadUrl("wfe://html/index.html?protocol=" + protocol);
	}
}
