/*
 * Runs a cache sync and posts the outcome to the UI thread as a SettingsUpdateTask: kind 1 with
 * the validated cache, or kind 2 with the exception. The generation captured at construction is
 * compared with the activity's syncCounter after the sync, so only the newest started sync updates
 * the screen.
 */
package app.prayer;

import com.brisanex.ruangramadan.AdzanSettingsActivity;

public final class CacheSyncTask implements Runnable {
    public final AdzanSettingsActivity activity;
    public final int generation;

    public CacheSyncTask(AdzanSettingsActivity adzanSettingsActivity, int i) {
        this.activity = adzanSettingsActivity;
        this.generation = i;
    }

    @Override
    public final void run() {
        AdzanSettingsActivity adzanSettingsActivity = this.activity;
        try {
            // syncCache may throw. Failures are logged even when their result will be dropped.
            ValidatedCache validatedCacheSyncCache = PrayerSchedule.syncCache(adzanSettingsActivity);
            // A newer sync has started; its result wins.
            if (this.generation != adzanSettingsActivity.syncCounter) {
                return;
            }
            adzanSettingsActivity.runOnUiThread(new SettingsUpdateTask(adzanSettingsActivity, validatedCacheSyncCache, 1));
        } catch (Exception e) {
            AdhanUtils.appendLog(adzanSettingsActivity, "sync gagal: " + e.getMessage());
            if (this.generation != adzanSettingsActivity.syncCounter) {
                return;
            }
            adzanSettingsActivity.runOnUiThread(new SettingsUpdateTask(adzanSettingsActivity, e, 2));
        }
    }
}
