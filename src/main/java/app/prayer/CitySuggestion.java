package app.prayer;

/**
 * One catalog city near an approximate location, as findNearestCities returns it.
 */
public final class CitySuggestion {
    public final String cityId;
    public final String name;
    public final double distanceKm;

    public CitySuggestion(String cityId, String name, double distanceKm) {
        this.cityId = cityId;
        this.name = name;
        this.distanceKm = distanceKm;
    }
}
