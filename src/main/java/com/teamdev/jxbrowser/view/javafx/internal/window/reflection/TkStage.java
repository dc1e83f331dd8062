package com.teamdev.jxbrowser.view.javafx.internal.window.reflection;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.internal.reflect.AccessibleObjects;
import com.teamdev.jxbrowser.internal.reflect.Classes;
import com.teamdev.jxbrowser.internal.reflect.Fields;
import com.teamdev.jxbrowser.internal.reflect.Methods;
import com.teamdev.jxbrowser.os.Environment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Optional;

import javafx.stage.Window;

/**
 * A TKStage is a toolkit implementation of a window stage.
 *
 * <p>From the user's perspective, an entry point to build a UI is a {@link javafx.stage.Stage},
 * from the JavaFX internal perspective, an entry point is a TKStage.
 *
 * <p>{@code TKStage} is a wrapper for {@code com.sun.javafx.tk.TKStage} class.
 *
 * <p>When running on JRE 8, a {@code TKStage} provides the related platform window directly.<br/>
 * On later versions, the related {@code PlatformWindow} is found by the raw handle returned
 * by {@code TkStage}.
 *
 * @see PlatformWindow
 */
public final class TkStage {

  private static final String TK_STAGE_FQN = "com.sun.javafx.tk.TKStage";
  private static final String EMBEDDED_STAGE_FQN = "com.sun.javafx.tk.quantum.EmbeddedStage";
  private static final String WINDOW_HELPER = "com.sun.javafx.stage.WindowHelper";

  private final Object tkStage;

  /**
   * Returns the {@code TKStage} of the passed JavaFX {@link Window} instance.
   */
  public static TkStage from(Window window) {
    // JRE 8 exposes the peer through Window.impl_getPeer. Later versions provide it through the
    // static WindowHelper.getPeer(Window).
    if (Environment.isJre8()) {
      Method implGetPeer = Methods.getMethod(Window.class, "impl_getPeer");
      return new TkStage(Methods.invoke(window, implGetPeer));
    }
    Method getPeer = Methods.getMethod(WINDOW_HELPER, "getPeer", Window.class);
    return new TkStage(Methods.invokeStatic(getPeer, window));
  }

  private TkStage(Object tkStage) {
    this.tkStage = tkStage;
  }

  /**
   * Returns the raw handle corresponding to the {@code PlatformWindow}.
   *
   * @return the raw handle
   */
  long getRawHandle() {
    // Valid only off JRE 8; on JRE 8 checkState throws IllegalStateException. This matches the
    // branch taken in PlatformWindow.from.
    Preconditions.checkState(!Environment.isJre8());
    Method getRawHandle = Methods.getMethod(TK_STAGE_FQN, "getRawHandle");
    return (long) Methods.invoke(tkStage, getRawHandle);
  }

  /**
   * Returns the corresponding {@code PlatformWindow} (on JRE 8 only).
   */
  Optional<Object> getPlatformWindow() {
    // Valid only on JRE 8. The method is looked up on the runtime class of the peer rather than on
    // TKStage, so the concrete peer class must declare it.
    Preconditions.checkState(Environment.isJre8());
    Method getPlatformWindow = Methods.getMethod(tkStage.getClass(), "getPlatformWindow");
    AccessibleObjects.makeAccessible(getPlatformWindow);
    return Optional.ofNullable(Methods.invoke(tkStage, getPlatformWindow));
  }


  /**
   * Returns whether this window stage is embedded.
   */
  public boolean isEmbedded() {
    // This is an isInstance check against the class loaded by name, so subclasses of EmbeddedStage
    // also count as embedded.
    Class<?> embeddedStageClass = Classes.forName(EMBEDDED_STAGE_FQN);
    return embeddedStageClass.isInstance(tkStage);
  }

  /**
   * Returns the host of the embedded stage.
   */
  public Object getHost() {
    // Both paths look members up on EmbeddedStage, so the stage should be embedded (see
    // isEmbedded). JRE 8 reads the host through getHost. Later versions read the declared field
    // host, which is made accessible first.
    if (Environment.isJre8()) {
      Method getHost = Methods.getMethod(EMBEDDED_STAGE_FQN, "getHost");
      return Methods.invoke(tkStage, getHost);
    }
    Field hostField = Fields.declaredField(EMBEDDED_STAGE_FQN, "host");
    AccessibleObjects.makeAccessible(hostField);
    return Fields.value(tkStage, hostField);
  }
}
