/*
 * Starts a hardware-accelerated JxBrowser engine once after the database upgrade, opens one
 * browser and closes it again, and try-with-resources closes the engine.
 */
package de.cynomex.wfe.desktop.upgrade;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.RenderingMode;

public class UpgradeFrom8To9 implements UpgradeRoutine {
    @Override
    public void beforeDatabaseUpgrade() throws Exception {
    }

    @Override
    public void afterDatabaseUpgrade() throws Exception {
        EngineOptions opt = EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED).build();
        // Any exception from creating or closing the engine or browser is discarded, so this step
        // never stops the upgrade.
        try (Engine engine = Engine.newInstance(opt)) {
            Browser browser = engine.newBrowser();
            if (browser != null) {
                browser.close();
            }
        } catch (Exception e) {
        }
    }
}
