/*
 * Returns a suggestion's distanceKm as a double, for use as a key when comparing or sorting
 * suggestions by distance.
 */
package app.prayer;

import java.util.function.ToDoubleFunction;

public final class SuggestionDistanceFunction implements ToDoubleFunction {
    @Override
    public final double applyAsDouble(Object obj) {
        return ((CitySuggestion) obj).distanceKm;
    }
}
