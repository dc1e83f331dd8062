package com.teamdev.jxbrowser.view.javafx.internal;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.internal.Display;
import com.teamdev.jxbrowser.internal.ScaleFactor;
import com.teamdev.jxbrowser.internal.ToolkitLibrary;
import com.teamdev.jxbrowser.internal.reflect.Methods;
import com.teamdev.jxbrowser.internal.ui.HeadlessToolkits;
import com.teamdev.jxbrowser.os.Environment;
import com.teamdev.jxbrowser.view.javafx.internal.window.NativeAwareWindow;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import javafx.beans.property.DoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.stage.Window;

/**
 * Provides JavaFX-specific implementation of {@link DisplayWatcher}.
 */
public class DisplayWatcher
        extends com.teamdev.jxbrowser.internal.DisplayWatcher<NativeAwareWindow> {

    /**
     * The same listener instances are kept in fields so that unwatchWindow removes exactly what
     * watchWindow added. A fresh lambda on each call would not be found by removeListener.
     */
    private final ChangeListener<Number> windowLocationListener =
            (property, oldValue, newValue) -> notifyWindowStateChanged();
    /**
     * This fires on both showing and hiding. Only the showing case reaches the native lookup,
     * because notifyWindowStateChanged returns early for a hidden window.
     */
    private final ChangeListener<Boolean> windowShowingListener =
            (property, oldValue, newValue) -> notifyWindowStateChanged();
    /**
     * The X and Y render scale properties share this listener. Each change passes its own new
     * value, so a change in X alone is reported with the X scale.
     */
    private final ChangeListener<Number> scaleFactorListener =
            (property, oldValue, newValue) -> notifyScaleFactorChanged(newValue.doubleValue());
    private NativeAwareWindow window;

    /**
     * Creates a new instance of this class.
     *
     * @param observer       observer to be notified if a given window is located on another
     *                       display
     * @param initialDisplay initial display of a window location
     */
    private DisplayWatcher(Consumer<Display> observer, Display initialDisplay) {
        // Instances come only from Builder, which picks either this class or the no-op watcher.
        super(observer, initialDisplay);
    }

    /**
     * Creates a new instance of this class builder.
     *
     * @return new instance of this class builder
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Starts watching given window.
     * <p>
     * The window must be detached not to perform an attempt to start watching a new window while
     * being attached to another window.
     *
     * @param window the window to start watching
     */
    @Override
    public void attach(NativeAwareWindow window) {
        // A null window fails with NullPointerException before any state changes.
        Preconditions.checkNotNull(window);
        // Attaching again to the same toolkit window does nothing. Attaching a different window
        // while attached fails with IllegalStateException until detach is called.
        if (isAttached()) {
            Preconditions.checkState(this.window.toolkitWindow() == window.toolkitWindow(),
                    "DisplayWatcher must be detached");
        } else {
            // The field must be set before watchWindow runs, because the render scale properties
            // are read through this.window rather than the argument.
            this.window = window;
            watchWindow(window);
        }
    }

    /**
     * Stops watching a window to which the watcher is attached.
     */
    @Override
    public void detach() {
        if (isAttached()) {
            // Unwatch before clearing the field, since the render scale lookups go through
            // this.window.
            unwatchWindow(window);
            window = null;
        }
    }

    /**
     * Notifies on a possible window position change.
     * <p>
     * If the window is not attached to a display watcher or explicitly set to a hidden state, this
     * method has no effect.
     */
    void notifyWindowStateChanged() {
        // Does nothing when detached or hidden. The owning widget also calls this directly after a
        // native attach.
        if (window == null || !window.toolkitWindow().isShowing()) {
            return;
        }
        // If there is no native handle yet, nothing is reported and the current display is kept
        // until the next location, showing or scale change.
        window.findNativeId().ifPresent(windowHandle -> {
            String displayId = ToolkitLibrary.instance().getDisplayIdForWindow(windowHandle);
            double scaleFactor = ScaleFactor.forDisplay(displayId);
            changeDisplay(displayId, scaleFactor);
        });
    }

    /**
     * Starts watching a window and immediately notifies on its current display.
     *
     * @param window window to start watching
     */
    private void watchWindow(NativeAwareWindow window) {
        Window toolkitWindow = window.toolkitWindow();
        toolkitWindow.xProperty().addListener(windowLocationListener);
        toolkitWindow.yProperty().addListener(windowLocationListener);
        toolkitWindow.showingProperty().addListener(windowShowingListener);
        if (!Environment.isJre8()) {
            // JavaFX 8 windows have no render scale properties, so they are looked up by name and
            // never on JRE 8. On JRE 8 only position and showing changes are tracked.
            renderScaleXProperty().addListener(scaleFactorListener);
            renderScaleYProperty().addListener(scaleFactorListener);
        }
        // Reports the current display right away, so the observer does not wait for the first
        // move. Does nothing if the window is not showing yet.
        notifyWindowStateChanged();
    }

    /**
     * Stops watching a window.
     *
     * @param window window to stop watching
     */
    private void unwatchWindow(NativeAwareWindow window) {
        Window toolkitWindow = window.toolkitWindow();
        toolkitWindow.xProperty().removeListener(windowLocationListener);
        toolkitWindow.yProperty().removeListener(windowLocationListener);
        toolkitWindow.showingProperty().removeListener(windowShowingListener);
        if (!Environment.isJre8()) {
            renderScaleXProperty().removeListener(scaleFactorListener);
            renderScaleYProperty().removeListener(scaleFactorListener);
        }
    }

    private void notifyScaleFactorChanged(double scaleFactor) {
        if (window == null || !window.toolkitWindow().isShowing()) {
            return;
        }
        window.findNativeId().ifPresent(windowHandle -> {
            ToolkitLibrary library = ToolkitLibrary.instance();
            // The new render scale is used to find the display, rather than the scale being looked
            // up from the display as in notifyWindowStateChanged.
            String displayId = library.getDisplayIdForWindowAndScale(windowHandle, scaleFactor);
            changeDisplay(displayId, scaleFactor);
        });
    }

    private void changeDisplay(String displayId, double deviceScaleFactor) {
        changeDisplay(Display.newInstance(displayId, deviceScaleFactor));
    }

    /**
     * Checks if this display watcher is attached to a window.
     *
     * @return {@code true} if this display watcher is attached to a window, {@code false} otherwise
     */
    private boolean isAttached() {
        return window != null;
    }

    /**
     * Provides a reflection-based access to JavaFX render scale X property.
     *
     * @return JavaFX render scale X property
     */
    private DoubleProperty renderScaleXProperty() {
        return doubleProperty("renderScaleXProperty");
    }

    /**
     * Provides a reflection-based access to JavaFX render scale Y property.
     *
     * @return JavaFX render scale Y property
     */
    private DoubleProperty renderScaleYProperty() {
        return doubleProperty("renderScaleYProperty");
    }

    /**
     * Extracts a given property by its name from the window.
     *
     * @param methodName the name of a method which returns property
     * @return property with a given name
     */
    private DoubleProperty doubleProperty(String methodName) {
        Method property = Methods.getMethod(Window.class, methodName);
        // Reads the window from the field, so this is valid only while attached.
        return (DoubleProperty) Methods.invoke(window.toolkitWindow(), property);
    }

    /**
     * A watcher that does nothing. It is used on Linux or with a headless toolkit.
     */
    private static final class NopDisplayWatcher extends DisplayWatcher {

        /**
         * The observer ignores every display, and attach never stores a window, so display() stays
         * the primary display for the watcher's whole lifetime.
         */
        private NopDisplayWatcher() {
            super(display -> {
            }, Display.primaryDisplay());
        }

        @Override
        public void attach(NativeAwareWindow window) {
            // Do nothing.
        }

        @Override
        public void detach() {
            // Do nothing.
        }
    }

    /**
     * A builder of {@link DisplayWatcher}.
     */
    public static final class Builder {

        private Consumer<Display> onDisplayChanged;

        /**
         * Specifies whoever implementation of {@link Consumer Consumer&lt;Display&gt;} that
         * should be informed with new display when a window is located on another display.
         *
         * @param onDisplayChanged consumer to notify with new display on location change
         * @return this builder instance
         */
        public Builder onDisplayChanged(Consumer<Display> onDisplayChanged) {
            Preconditions.checkNotNull(onDisplayChanged);
            this.onDisplayChanged = onDisplayChanged;
            return this;
        }

        /**
         * Builds a new instance of this class.
         *
         * @return new instance of this class
         */
        public DisplayWatcher build() {
            // Linux and headless toolkits get the no-op watcher. There the display stays primary
            // and onDisplayChanged is never called.
            if (HeadlessToolkits.isHeadlessToolkit() || Environment.isLinux()) {
                return new NopDisplayWatcher();
            } else {
                return new DisplayWatcher(onDisplayChanged, Display.primaryDisplay());
            }
        }
    }
}
