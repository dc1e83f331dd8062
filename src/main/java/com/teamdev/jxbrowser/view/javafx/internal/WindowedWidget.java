package com.teamdev.jxbrowser.view.javafx.internal;

import com.teamdev.jxbrowser.browser.event.FocusGained;
import com.teamdev.jxbrowser.browser.internal.BrowserWidget;
import com.teamdev.jxbrowser.browser.internal.callback.TakeFocusCallback;
import com.teamdev.jxbrowser.browser.internal.rpc.BrowserClosed;
import com.teamdev.jxbrowser.browser.internal.rpc.TakeFocus;
import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.internal.Display;
import com.teamdev.jxbrowser.internal.rpc.Protobuf;
import com.teamdev.jxbrowser.os.Environment;
import com.teamdev.jxbrowser.ui.Point;
import com.teamdev.jxbrowser.ui.Rect;
import com.teamdev.jxbrowser.ui.Size;
import com.teamdev.jxbrowser.ui.internal.Geometry;
import com.teamdev.jxbrowser.view.javafx.BrowserView;
import com.teamdev.jxbrowser.view.javafx.internal.window.FxPanel;
import com.teamdev.jxbrowser.view.javafx.internal.window.NativeAwareWindow;

import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.scene.transform.Transform;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * An implementation of {@link javafx.scene.layout.StackPane} that holds a browser widget within
 * a concrete JavaFX window.
 */
public class WindowedWidget extends StackPane implements RenderWidget<WindowedWidget> {

    private final FocusListener focusListener;
    private final SizeChangedListener widthListener;
    private final SizeChangedListener heightListener;
    private final SceneWindowListener sceneWindowListener;
    private final SceneChangeListener sceneChangeListener;
    private final WindowShowingListener windowShowingListener;
    private final WindowLocationListener windowLocationListener;
    private final WindowIconifiedListener windowIconifiedListener;
    private final GlobalFocusOwnerListener globalFocusOwnerListener;
    private final SceneBasedPositionListener sceneBasedPositionListener;
    private final ParentTabTracker parentTabTracker;
    private final AncestorsVisibilityTracker ancestorsVisibilityTracker;
    private final BrowserWidget widget;
    private final BrowserView browserView;
    private final DisplayWatcher displayWatcher;
    private final Subscription browserClosed;

    private State state;
    private Scene scene;
    private Subscription focusGained;
    private NativeAwareWindow window;
    private FxOnScreenKeyboard onScreenKeyboard;

    /**
     * Creates a new instance of this class.
     *
     * @param widget      the browser widget to be wrapped into this widget
     * @param browserView a parent browser view that holds this widget within its children
     *                    collection
     */
    public WindowedWidget(BrowserWidget widget, BrowserView browserView) {
        this.widget = widget;
        this.browserView = browserView;
        // Starts detached. show() is the only place that sets ATTACHED, and hide() is the only
        // place that clears it.
        this.state = State.DETACHED;

        this.focusListener = new FocusListener();
        this.widthListener = new SizeChangedListener();
        this.heightListener = new SizeChangedListener();
        this.sceneWindowListener = new SceneWindowListener();
        this.windowLocationListener = new WindowLocationListener();
        this.windowShowingListener = new WindowShowingListener();
        this.globalFocusOwnerListener = new GlobalFocusOwnerListener();
        this.sceneChangeListener = new SceneChangeListener();
        this.sceneBasedPositionListener = new SceneBasedPositionListener();
        this.windowIconifiedListener = new WindowIconifiedListener();
        // Tab selection and ancestor visibility both drive show and hide. The state checks in
        // those methods make repeated calls harmless.
        this.parentTabTracker = ParentTabTracker.newBuilder()
                .forNode(this)
                .whenTabSelected(this::show)
                .whenTabDeselected(this::hide)
                .build();
        this.ancestorsVisibilityTracker = AncestorsVisibilityTracker.newBuilder()
                .browserView(browserView)
                .onShow(this::show)
                .onHide(this::hide)
                .build();
        this.displayWatcher = DisplayWatcher.newBuilder()
                .onDisplayChanged(this::onDisplayChanged)
                .build();

        setFocusTraversable(true);
        ancestorsVisibilityTracker.attach();
        // Registered before the widget is added to browserView, so the scene it receives on
        // insertion is seen.
        sceneProperty().addListener(sceneChangeListener);
        localToSceneTransformProperty().addListener(sceneBasedPositionListener);

        // The close event may be delivered off the FX thread, so close runs through
        // Platform.runLater.
        browserClosed = widget.browser()
                              .on(BrowserClosed.class, event -> Platform.runLater(this::close));

        // Adding itself as a child gives the widget a scene, which starts the scene, window and
        // attach chain.
        this.browserView.getChildren().add(this);
    }

    @Override
    public Optional<WindowedWidget> node() {
        return Optional.of(this);
    }

    private void close() {
        browserView.getChildren().remove(this);

        hide();

        /*
        Unregister event handlers related to the widget properties after the 'hide' call.
         */
        sceneProperty().removeListener(sceneChangeListener);
        localToSceneTransformProperty().removeListener(sceneBasedPositionListener);

        parentTabTracker.detach();

        removeSceneListeners();
        removeWindowListeners();
        ancestorsVisibilityTracker.detach();
        browserClosed.unsubscribe();

        /*
        We should reFocus native window to make native listeners work again after destroying the
        view. Otherwise, native keyboard listener would lose native focus.
         */
        if (Environment.isWindows()) {
            // Deferred so that native focus is restored after the current FX event has finished.
            Platform.runLater(this::reFocusNativeWindow);
        }
    }

    private void setFocus(boolean focus) {
        if (focus) {
            widget.focus();
        } else {
            widget.unfocus();
        }
    }

    /**
     * Attaches the current widget to a window identifier and shows it.
     */
    private void show() {
        // Skips when already attached or not visible. A later visibility or tab change calls show
        // again.
        if (state != State.ATTACHED && !NodeVisibility.isNotVisible(this)) {
            heightProperty().addListener(heightListener);
            widthProperty().addListener(widthListener);
            focusedProperty().addListener(focusListener);
            focusGained = widget.browser()
                                .on(FocusGained.class, event -> Platform.runLater(this::requestFocus));
            widget.set(TakeFocusCallback.class, params -> {
                // Avoid reentrance.
                Platform.runLater(() -> FocusTraversal.traverseFocus(this, params));
                // Replies at once that focus was taken. The actual traversal happens later on the
                // FX thread.
                return TakeFocus.Response.newBuilder()
                                         .setTake(Protobuf.empty())
                                         .build();
            });

            attach();
            state = State.ATTACHED;

            // A new keyboard is created on every show and released in hide, which relies on it
            // being set whenever state is ATTACHED.
            onScreenKeyboard = FxOnScreenKeyboard.newInstance(window);
            onScreenKeyboard.addNativeListeners();
        }
    }

    /**
     * Hides the current widget and detaches it from a window identifier it was previously attached
     * to.
     */
    private synchronized void hide() {
        // The early return means onScreenKeyboard, which only show sets, is never used before it
        // exists.
        if (state == State.DETACHED) {
            return;
        }

        unregisterWidgetListeners();
        widget.remove(TakeFocusCallback.class);

        // A closed widget is not asked to hide, but its listeners and callback are still removed.
        if (!widget.isClosed()) {
            widget.hide();
        }

        state = State.DETACHED;
        onScreenKeyboard.removeNativeListeners();
    }

    private void unregisterWidgetListeners() {
        focusedProperty().removeListener(focusListener);
        widthProperty().removeListener(widthListener);
        heightProperty().removeListener(heightListener);

        if (focusGained != null) {
            /*
            Can be 'null' if the widget wasn't yet attached to a window and its size has been
            changed.
             */
            focusGained.unsubscribe();
        }
    }

    private void detach() {
        if (Environment.isLinux()) {
            /*
            Do not detach the widget on Windows because it may reopen the widget when native libs
            are not loaded. It may lead to unexpected state of the View as we close BrowserServer
            before destroying the view.

            Do detach the widget on Linux because we don't use visibility-based lifecycle on Linux
            and we need to explicitly reopen the view same as on macOs.
             */
            widget.detach();
        }
    }

    private void attach() {
        if (NodeVisibility.isNotVisible(this)) {
            return;
        }
        // Width and height are truncated to whole pixels; for example, 800.7 by 600.2 becomes 800
        // by 600.
        Size initialSize = Size.of((int) getWidth(), (int) getHeight());
        double scaleFactor = displayWatcher.display()
                                           .scaleFactor();
        // Where JavaFX is not DPI aware, the size sent to Chromium is scaled down by the display
        // scale factor.
        if (!HiDpi.isPlatformDpiAware(scaleFactor)) {
            initialSize = Geometry.scaleDown(initialSize, scaleFactor);
        }
        // Both callbacks switch back to the FX thread with Platform.runLater before touching the
        // scene graph.
        widget.attach(window.nativeId(), this::onAttached, this::onAttachFailed, initialSize);
    }

    private void onAttached() {
        Platform.runLater(() -> {
            // Visibility may have changed since attach started, so it is checked again before
            // showing.
            if (NodeVisibility.isVisibleOnScene(this)) {
                widget.show();
                // Refreshes the display now that a native handle exists, then sends the bounds.
                displayWatcher.notifyWindowStateChanged();
                notifyBoundsUpdated();
            }
        });
    }

    private void onAttachFailed() {
        Platform.runLater(this::close);
    }

    private void notifyBoundsUpdated() {
        if (NodeVisibility.isNotVisible(this)) {
            return;
        }

        int width = (int) getWidth();
        int height = (int) getHeight();
        Scene scene = getScene();
        // A zero-sized or scene-less widget sends no bounds at all.
        if (width <= 0 || height <= 0 || scene == null) {
            return;
        }

        // Get screen bounds of the widget.
        Point2D widgetLocation = localToScreen(0, 0);
        double screenX = widgetLocation.getX();
        double screenY = widgetLocation.getY();

        // Compute widget location inside the window.
        double sceneX = scene.getX();
        double sceneY = scene.getY();
        Window window = scene.getWindow();
        double windowX = window.getX();
        double windowY = window.getY();

        // The position inside the window is the screen point minus the window origin and the scene
        // offset. For example, screen x 350, window x 100 and scene x 8 give 242. This value is
        // rounded, whereas the screen bounds keep the doubles.
        Point inWindow = Point.of(
                (int) Math.round(screenX - windowX - sceneX),
                (int) Math.round(screenY - windowY - sceneY)
        );

        /*
        We should adjust the point given to Chromium for a correct focus traversal, e.g. if a
        browser view is added inside TabPane, the widget has a non-zero 'Y' position.
         */
        inWindow = adjustForFxPanel(window, inWindow);

        Rect boundsInWindow = Geometry.newRect(inWindow.x(), inWindow.y(), width, height);
        Rect boundsInScreen = Geometry.newRect(screenX, screenY, width, height);
        double scaleFactor = displayWatcher.display().scaleFactor();

        // The same scale-down as in attach() is applied to both rectangles, so Chromium receives
        // them in one unit.
        if (!HiDpi.isPlatformDpiAware(scaleFactor)) {
            boundsInWindow = Geometry.scaleDown(boundsInWindow, scaleFactor);
            boundsInScreen = Geometry.scaleDown(boundsInScreen, scaleFactor);
        }
        widget.bounds(boundsInWindow, boundsInScreen);
    }

    private Point adjustForFxPanel(Window window, Point point) {
        // Only windows that have an FxPanel are mapped to AWT coordinates; for all others the
        // point is returned unchanged.
        return FxPanel.findFor(window)
                      .map(panel -> panel.toAwtCoordinates(point))
                      .orElse(point);
    }

    private void addWindowListeners() {
        if (window != null) {
            Window toolkitWindow = window.toolkitWindow();
            toolkitWindow.xProperty().addListener(windowLocationListener);
            toolkitWindow.yProperty().addListener(windowLocationListener);
            toolkitWindow.showingProperty().addListener(windowShowingListener);
            if (toolkitWindow instanceof Stage) {
                Stage stage = (Stage) toolkitWindow;
                stage.iconifiedProperty().addListener(windowIconifiedListener);
            }
            displayWatcher.attach(window);
        }
    }

    private void removeWindowListeners() {
        if (window != null) {
            Window toolkitWindow = window.toolkitWindow();
            toolkitWindow.xProperty().removeListener(windowLocationListener);
            toolkitWindow.yProperty().removeListener(windowLocationListener);
            toolkitWindow.showingProperty().removeListener(windowShowingListener);
            if (toolkitWindow instanceof Stage) {
                Stage stage = (Stage) toolkitWindow;
                stage.iconifiedProperty().removeListener(windowIconifiedListener);
            }
            // Detaching the watcher lets the next window be attached, since the watcher rejects a
            // different window while still attached.
            displayWatcher.detach();
        }
    }

    private void setWindow(Window newWindow) {
        // The old window is torn down first. removeWindowListeners reads the window field, so it
        // must run before the field is replaced.
        if (window != null) {
            removeWindowListeners();
            window.detach();
            hide();
        }

        if (newWindow != null) {
            // Listeners and the display watcher are set up before show(), because attach() inside
            // show() reads the watcher's display scale factor.
            window = NativeAwareWindow.newInstance(newWindow);
            addWindowListeners();
            show();
        } else {
            window = null;
        }
    }

    private void addSceneListeners() {
        if (scene != null) {
            scene.focusOwnerProperty().addListener(globalFocusOwnerListener);
            scene.windowProperty().addListener(sceneWindowListener);
        }
    }

    private void removeSceneListeners() {
        if (scene != null) {
            scene.focusOwnerProperty().removeListener(globalFocusOwnerListener);
            scene.windowProperty().removeListener(sceneWindowListener);
        }
    }

    private void onDisplayChanged(Display display) {
        // The display id goes first, then the bounds are resent, since the scale factor used for
        // them may have changed.
        widget.displayId(display.id());

        notifyBoundsUpdated();
    }

    private void reFocusNativeWindow() {
        // Callers reach this only on Windows; on any other platform it throws
        // IllegalStateException.
        Preconditions.checkState(Environment.isWindows());
        if (window != null) {
            window.focusNatively();
        }
    }

    private enum State {
        ATTACHED,
        DETACHED
    }

    /**
     * A listener of globally focused component. It can be any component in a whole application.
     *
     * <p>Sometimes on Windows when focus leaves the WindowedWidget, it might stop receiving
     * native events. Solution is to get native focus back to native window.
     */
    private class GlobalFocusOwnerListener implements ChangeListener<Node> {

        /**
         * Acts only when focus leaves a WindowedWidget for a node that is not one, or for no node
         * at all.
         */
        @Override
        public void changed(ObservableValue<? extends Node> observable,
                            Node oldValue, Node newValue) {

            // Check if View has lost focus.
            if (!(oldValue instanceof WindowedWidget) ||
                    newValue instanceof WindowedWidget) {
                // Focus remained inside the same View - nothing to do.
                return;
            }

            if (Environment.isWindows()) {
                Scene scene = getScene();
                if (scene != null && scene.getWindow()
                                          .isFocused()) {
                    // We need to change native focus only if the owner window is focused, otherwise
                    // it will add a lot of complexity.
                    reFocusNativeWindow();
                }
            }
            if (Environment.isLinux()) {
                Scene scene = getScene();
                if (scene != null && scene.getWindow()
                                          .isFocused()) {
                    /*
                    Request focus of the scene window on Linux OS because native focus has
                    been removed from View.
                     */
                    scene.getWindow()
                         .requestFocus();
                }
            }
        }
    }

    /**
     * A listener of a change of the enclosing window location on a screen.
     *
     * <p>Any position change must be notified to the {@linkplain #widget bound widget} in order
     * to properly position an inner content of its web page.
     *
     * <p>If the enclosing window is not located on a {@link Display#primaryDisplay() primary}
     * display, initial {@linkplain #notifyBoundsUpdated() notification on bounds} with zero
     * position will let Chromium think the web page is also located on a primary display, which
     * will result in shifted position of the web page if it changes its size.
     */
    private class WindowLocationListener implements ChangeListener<Number> {

        @Override
        public void changed(ObservableValue<? extends Number> observable,
                            Number oldValue,
                            Number newValue) {
            notifyBoundsUpdated();
        }
    }

    /**
     * A listener for minimization/deminimization of a window which a given widget is located into.
     *
     * <p>Will hide and show the widget when minimizing the window.
     */
    private class WindowIconifiedListener implements ChangeListener<Boolean> {

        /**
         * Records whether this listener minimized an attached widget, so that deiconifying only
         * undoes a minimize it handled.
         */
        private boolean wasAttachedAtMinimize;

        @Override
        public void changed(ObservableValue<? extends Boolean> observable,
                            Boolean wasIconified,
                            Boolean isIconified) {
            if (isIconified) {
                wasAttachedAtMinimize = state == State.ATTACHED;
                if (wasAttachedAtMinimize) {
                    minimize();
                }
            } else if (wasAttachedAtMinimize) {
                restore();
            }
        }

        private void restore() {
            if (Environment.isLinux()) {
                //detachFromWindow and attachToView works good only on Linux OS
                show();
            }
            widget.restore();
        }

        private void minimize() {
            // On other platforms the widget stays attached through minimize and restore, and only
            // the native calls run.
            if (Environment.isLinux()) {
                //detachFromWindow and attachToView works good only on Linux OS
                hide();
            }
            widget.minimize();
        }
    }

    /**
     * A listener for focus gained/lost by this widget.
     *
     * <p>Will focus or unfocus the browser widget according to the focus change.
     */
    private class FocusListener implements ChangeListener<Boolean> {

        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
                            Boolean newValue) {
            setFocus(newValue);
        }
    }

    /**
     * A size change listener that gets notified when the browser view's size changes.
     *
     * <p>Notify widget about new bounds.
     */
    private class SizeChangedListener implements ChangeListener<Number> {

        /**
         * Notifies the Chromium's window about bounds update.
         *
         * @param observable observable of {@link #widthProperty widthProperty}
         *                   or {@link #heightProperty heightProperty}
         * @param oldValue   old value of observed size
         * @param newValue   new value of observed size
         */
        @Override
        public void changed(ObservableValue<? extends Number> observable,
                            Number oldValue,
                            Number newValue) {
            notifyBoundsUpdated();
        }
    }

    /**
     * Hides or shows a widget when a state of a {@code window} changes.
     *
     * <p>This listener should be registered and unregistered on each {@code window} change.
     * Listener is not aware of new {@link Window} and potential
     * hierarchy of parent windows changes that happens as {@link Scene} changes. Therefore,
     * listening to window changes based on a notification of current {@link Window}
     * does not guarantee that we are notified on visibility change of all possible parents in
     * a chain.
     */
    private class WindowShowingListener implements ChangeListener<Boolean> {

        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
                            Boolean newValue) {
            // When the window is hidden, the widget is hidden and then detached; detach acts only
            // on Linux.
            if (newValue) {
                show();
            } else {
                hide();
                detach();
            }
        }
    }

    /**
     * Listens to the scene change of this widget.
     *
     * <p>Moves the scene and window listeners from the old scene to the new one.
     */
    private class SceneChangeListener implements ChangeListener<Scene> {

        @Override
        public void changed(
                ObservableValue<? extends Scene> observable,
                Scene oldValue,
                Scene newValue
        ) {
            // Deferred to a later FX turn. Each queued call applies the scene captured at event
            // time, so when several changes queue up, the last one wins.
            Platform.runLater(() -> setScene(newValue));
        }

        private void setScene(Scene newScene) {

            // The old scene is torn down while the scene field still points to it, because
            // removeSceneListeners reads that field.
            if (scene != null) {
                // This must run before setWindow(null) clears the window that reFocusNativeWindow
                // needs.
                if (newScene == null && Environment.isWindows() && WindowedWidget.this.isFocused()) {
                    /* If the view is focused and its scene becomes empty we want to reFocus native
                     * window to keep working keyboard event listeners. We do this only on Windows
                     * because on Linux when a node is removed from the scene graph, then it loses
                     * it focus by itself, while on Windows node retains its focus, but loses
                     * native events.
                     *
                     * If we don't do this on Windows, native shortcuts, e.g. copy, paste, etc.,
                     * won't work and native events like onBlur/onFocus,
                     * won't appear when TakeFocusCallback is not handled.
                     *
                     * Javascript focus/blur can work sometimes.
                     */
                    reFocusNativeWindow();
                }
                parentTabTracker.detach();

                // Unregister scene and parent listeners from the old scene.
                removeSceneListeners();

                // Disconnect window from the Java view.
                setWindow(null);
            }

            scene = newScene;

            // A null scene leaves the widget hidden and without a window.
            if (scene == null) {
                return;
            }

            parentTabTracker.attach();
            addSceneListeners();

            // Register the widget inside the current window.
            Window window = scene.getWindow();
            // The scene may have no window yet, in which case setWindow(null) leaves the widget
            // without one.
            setWindow(window);
        }
    }

    /**
     * Listener for a position change of a {@linkplain #localToSceneTransformProperty transform}.
     *
     * <p>Will notify a widget about its {@linkplain #notifyBoundsUpdated() bounds update}
     * if parent node position of the {@link WindowedWidget} is changed in a {@link
     * Scene} of the widget.
     */
    private class SceneBasedPositionListener implements ChangeListener<Transform> {

        @Override
        public void changed(ObservableValue<? extends Transform> observable,
                            Transform oldValue,
                            Transform newValue) {
            // Requires both a parent and a grandparent, which also guarantees that getParent()
            // below is non-null.
            if (getScene() == null || isDetachedFromScene()) {
                return;
            }
            /*
            WindowView may has a position relative to current Scene. If Scene is removed from
            Window, localToScreen will return NaN position of the WindowView.
             */
            if (getScene().getWindow() == null) {
                return;
            }
            // A NaN parent position means there is no screen location yet, so the bounds are left
            // untouched.
            Point2D parentPosition = getParent().localToScreen(0, 0);
            boolean containsNaN = Double.isNaN(parentPosition.getX()) ||
                    Double.isNaN(parentPosition.getY());
            if (containsNaN) {
                return;
            }
            notifyBoundsUpdated();
        }

        private boolean isDetachedFromScene() {
            Parent view = getParent();
            return view == null || view.getParent() == null;
        }
    }
}
