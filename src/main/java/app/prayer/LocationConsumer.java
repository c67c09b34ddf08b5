package app.prayer;

import android.location.Location;

import com.brisanex.ruangramadan.AdzanSettingsActivity;

import java.util.function.Consumer;

/**
 * Hands the one-shot location result to the activity. A null result stays null through the cast;
 * andThen uses the library default composition.
 */
public final class LocationConsumer implements Consumer {
    public final AdzanSettingsActivity activity;

    public LocationConsumer(AdzanSettingsActivity adzanSettingsActivity) {
        this.activity = adzanSettingsActivity;
    }

    @Override
    public final void accept(Object obj) {
        this.activity.onLocationFound((Location) obj);
    }

    @Override
    public final Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
