// Stand-in for the commercial JxBrowser library, backed by JavaFX WebView (javafx-web).
package com.teamdev.jxbrowser.navigation.event;

/** Sent when the WebView's load worker has reached SUCCEEDED. */
public final class FrameLoadFinished {
}
