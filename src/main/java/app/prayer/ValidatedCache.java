package app.prayer;

/**
 * What syncCache returns once both months are validated and stored; the months themselves live in
 * the preferences under cache_yyyy-MM.
 */
public final class ValidatedCache {
}
