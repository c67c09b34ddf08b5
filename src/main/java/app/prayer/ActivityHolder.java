package app.prayer;

import com.brisanex.ruangramadan.RamadanLauncherActivity;

/**
 * Holds the launcher activity that QiblaCompass posts its state to.
 */
public final class ActivityHolder {
    public final RamadanLauncherActivity activity;

    public ActivityHolder(RamadanLauncherActivity activity) { this.activity = activity; }
}
