// Stand-in for the commercial JxBrowser library, backed by JavaFX WebView (javafx-web).
package com.teamdev.jxbrowser.js;

import com.teamdev.jxbrowser.internal.Fx;

import java.util.List;

import netscape.javascript.JSObject;

/** A JavaScript object of the page. */
public final class JsObject {

	private final JSObject object;
	private final List<Object> members;

	/** Made by {@code Frame.executeJavaScript}; {@code members} keeps given Java objects alive. */
	public JsObject(JSObject object, List<Object> members) {
		this.object = object;
		this.members = members;
	}

	/** Sets the property; the page can call the public methods of a Java object given here. */
	public void putProperty(String name, Object value) {
		Fx.call(() -> {
			object.setMember(name, value);
			members.add(value);
			return null;
		});
	}
}
