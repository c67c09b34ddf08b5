/*
 * Refreshes the settings status whenever any key in the watched preferences changes. It does this
 * by handing SettingsUiTask kind 2 to runOnUiThread, which runs it at once when the callback is
 * already on the UI thread.
 */
package app.prayer;

import android.content.SharedPreferences;

import com.brisanex.ruangramadan.AdzanSettingsActivity;

public final class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final AdzanSettingsActivity activity;

    public PreferenceChangeListener(AdzanSettingsActivity adzanSettingsActivity) {
        this.activity = adzanSettingsActivity;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
        AdzanSettingsActivity adzanSettingsActivity = this.activity;
        adzanSettingsActivity.runOnUiThread(new SettingsUiTask(adzanSettingsActivity, 2));
    }
}
