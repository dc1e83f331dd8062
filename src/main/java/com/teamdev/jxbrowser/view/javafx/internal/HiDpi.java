package com.teamdev.jxbrowser.view.javafx.internal;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.deps.com.google.common.math.DoubleMath;
import com.teamdev.jxbrowser.logging.Logger;
import com.teamdev.jxbrowser.os.Environment;

/**
 * Provides functionality for working with High DPI.
 *
 * <p>All calculations here are made by the implementation of JavaFX specification.
 */
public final class HiDpi {

    /**
     * Epsilon value used to compare decimal values with double precision.
     */
    private static final double EPSILON = 1.0e-5;

    /**
     * A minimum screen scale factor threshold, at which a screen is marked as "High DPI".
     *
     * <p>In JavaFX the value is {@code 1.5} by default and can be changed with java system
     * property {@code glass.win.minHiDPI}.
     *
     * <p>This is a JavaFX specific detail, that has nothing to do with HiDPI in Chromium.
     */
    private static final float MIN_DPI_THRESHOLD = 1.5f;

    /**
     * Checks if a given {@code deviceScaleFactor} is aware by JavaFX on a current platform.
     *
     * <p>On the Mac/Linux platforms any scale factor is aware.
     * On the Windows platform with JRE 8 HiDPI is emulated.
     *
     * <p>The value of "minimal HiDPI" threshold with which a screen is handled as a High DPI screen
     * is defined by the java system property {@code glass.win.minHiDPI} and can be
     * set to any value. {@code 1.5f} is used by default. Every scale factor that is less
     * than this threshold is considered as non-HiDPI.
     */
    public static boolean isPlatformDpiAware(double deviceScaleFactor) {
        if (Environment.isLinux() || Environment.isMac()) {
            /*
             * No DPI awareness check is needed on Linux/macOS.
             */
            return true;
        }
        // Only JRE 8 on Windows can return false. Windows on newer JREs falls through to true
        // below.
        if (Environment.isWindows() && Environment.isJre8()) {
            /*
             * JavaFX 8 on Windows handles a screen as HiDPI only starting from the threshold.
             */
            int compare = DoubleMath.fuzzyCompare(
                    deviceScaleFactor, minHiDpiThreshold(), EPSILON
            );
            // The comparison is fuzzy within EPSILON. For example, 1.499995 counts as equal to 1.5
            // and returns true, while 1.25 returns false.
            return compare >= 0;
        }
        /*
         * Other platforms aren't affected.
         */
        return true;
    }

    private HiDpi() {
    }

    private static float minHiDpiThreshold() {
        // Valid only under the JRE 8 on Windows branch of isPlatformDpiAware, which is its one
        // caller.
        Preconditions.checkState(Environment.isJre8() && Environment.isWindows());
        String threshold = System.getProperty("glass.win.minHiDPI");
        if (threshold != null) {
            // An unparsable value is logged at trace level and the default 1.5 is used instead.
            try {
                return Float.parseFloat(threshold);
            } catch (NumberFormatException ignored) {
                Logger.trace("Couldn't read value of glass.win.minHiDPI.");
                return MIN_DPI_THRESHOLD;
            }
        }
        return MIN_DPI_THRESHOLD;
    }
}
