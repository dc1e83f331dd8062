package com.teamdev.jxbrowser.view.javafx.internal.window.reflection;

import com.teamdev.jxbrowser.internal.reflect.AccessibleObjects;
import com.teamdev.jxbrowser.internal.reflect.Methods;
import com.teamdev.jxbrowser.logging.Logger;
import com.teamdev.jxbrowser.os.Environment;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.stage.Window;

/**
 * A platform window is the native window managed by GLASS.
 *
 * <p>{@code PlatformWindow} is a wrapper for {@code com.sun.glass.ui.Window} class.
 */
public final class PlatformWindow {

  private static final String GLASS_WINDOW_FQN = "com.sun.glass.ui.Window";
  private static final String GLASS_VIEW_FQN = "com.sun.glass.ui.View";

  private final Object platformWindow;

  /**
   * Returns the platform window of the passed JavaFX {@link Window} instance.
   */
  public static Optional<PlatformWindow> from(Window window) {
    TkStage tkStage = TkStage.from(window);
    // On JRE 8 the toolkit stage hands out its glass window directly. Later versions have no such
    // accessor, so the window is found by matching raw handles.
    if (Environment.isJre8()) {
      Optional<Object> platformWindow = tkStage.getPlatformWindow();
      return platformWindow.map(PlatformWindow::new);
    }
    long rawHandle = tkStage.getRawHandle();
    return findByRawHandle(rawHandle);
  }

  private PlatformWindow(Object platformWindow) {
    this.platformWindow = platformWindow;
  }

  /**
   * Returns the native handle of the window.
   *
   * @return the native handle
   */
  public Optional<Long> getNativeHandle() {
    Object nativeHandle = getNativeHandleReflective();
    // The reflective result is cast to Long. A null result gives an empty Optional.
    return Optional.ofNullable((Long) nativeHandle);
  }

  /**
   * Returns the native window handle of the window.
   *
   * @return the native window handle
   */
  public Optional<Long> getNativeWindow() {
    Object nativeWindow = getNativeWindowReflective();
    return Optional.ofNullable((Long) nativeWindow);
  }

  /**
   * Returns the native view handle of the window.
   *
   * @return the native view handle
   */
  public Optional<Long> getNativeView() {
    Object nativeView = getNativeViewReflective();
    return Optional.ofNullable((Long) nativeView);
  }

  /**
   * Returns a list of {@link PlatformWindow} instances managed by GLASS.
   */
  private static List<PlatformWindow> getWindows() {
    // getWindows is a static glass method, so it is invoked with no target. Every returned object
    // is wrapped without filtering.
    Method getWindows = Methods.getMethod(GLASS_WINDOW_FQN, "getWindows");
    @SuppressWarnings("unchecked")
    List<Object> objects = (List<Object>) Methods.invokeStatic(getWindows);
    return objects.stream()
                  .map(PlatformWindow::new)
                  .collect(Collectors.toList());
  }

  /**
   * Finds a corresponding {@link PlatformWindow} using the passed raw handle.
   *
   * @param rawHandle the raw handle
   * @return the related {@link PlatformWindow} instance
   */
  private static Optional<PlatformWindow> findByRawHandle(long rawHandle) {
    // This scans every glass window, and the first one whose raw handle equals the stage's handle
    // wins. An empty Optional means no glass window carries that handle.
    List<PlatformWindow> windows = getWindows();
    for (PlatformWindow platformWindow : windows) {
      long platformRawHandle = platformWindow.getRawHandle();
      if (platformRawHandle == rawHandle) {
        return Optional.of(platformWindow);
      }
    }
    return Optional.empty();
  }

  /**
   * Returns the raw handle.
   *
   * @return the raw handle
   */
  private long getRawHandle() {
    Method getPlatformRawHandle = Methods.getMethod(GLASS_WINDOW_FQN, "getRawHandle");
    return (long) Methods.invoke(platformWindow, getPlatformRawHandle);
  }

  /**
   * Returns a native handle using reflective calls.
   */
  private Object getNativeHandleReflective() {
    Method getNativeHandle = Methods.getMethod(GLASS_WINDOW_FQN, "getNativeHandle");
    AccessibleObjects.makeAccessible(getNativeHandle);
    return Methods.invoke(platformWindow, getNativeHandle);
  }

  /**
   * Returns a native window handle using reflective calls.
   */
  private Object getNativeWindowReflective() {
    Method getNativeWindow = Methods.getMethod(GLASS_WINDOW_FQN, "getNativeWindow");
    AccessibleObjects.makeAccessible(getNativeWindow);
    return Methods.invoke(platformWindow, getNativeWindow);
  }

  /**
   * Returns a native view handle using reflective calls.
   */
  private Object getNativeViewReflective() {
    Method getView = Methods.getMethod(GLASS_WINDOW_FQN, "getView");
    AccessibleObjects.makeAccessible(getView);
    Object view = Methods.invoke(platformWindow, getView);

    // A missing view yields 0 rather than null. getNativeView then returns an Optional holding 0,
    // not an empty one, so callers must treat 0 as "no view".
    if (view == null) {
      Logger.error("The native view is not found.");
      return 0L;
    }
    Method getNativeView = Methods.getMethod(GLASS_VIEW_FQN, "getNativeView");
    return Methods.invoke(view, getNativeView);
  }
}
