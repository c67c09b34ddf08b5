/*
 * Static wrappers for newer platform calls. They make a one-shot network location request
 * delivered to a LocationConsumer on the given executor, switch decor fitting into system windows
 * off and back on, and clear the light system-bar appearance.
 */
package app.prayer;

import android.location.LocationManager;
import android.view.Window;
import android.view.WindowInsetsController;

import java.util.concurrent.Executor;

public abstract class PlatformCompat {
    public static void requestNetworkLocation(LocationManager locationManager, Executor executor, LocationConsumer locationConsumer) {
        // The null cancellation signal means this request cannot be cancelled through this call.
        locationManager.getCurrentLocation("network", null, executor, locationConsumer);
    }

    public static void extendDecorIntoSystemBars(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    // Clears the light status bar and light navigation bar flags.
    public static void clearLightSystemBars(WindowInsetsController windowInsetsController) {
        // Value 0 under this two-flag mask unsets only those bits, so the status and navigation
        // bars draw light icons.
        windowInsetsController.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    public static void restoreDecorFitsSystemWindows(Window window) {
        window.setDecorFitsSystemWindows(true);
    }
}
