package app.prayer;

import android.location.Location;

import com.brisanex.ruangramadan.AdzanSettingsActivity;

import java.util.function.Consumer;

/**
 * Hands the one-shot location result, which may be null, to the activity.
 */
public final class LocationConsumer implements Consumer<Location> {
    public final AdzanSettingsActivity activity;

    public LocationConsumer(AdzanSettingsActivity adzanSettingsActivity) {
        this.activity = adzanSettingsActivity;
    }

    @Override
    public final void accept(Location location) {
        this.activity.onLocationFound(location);
    }
}
