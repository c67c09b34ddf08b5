package app.prayer;

import java.time.LocalDate;

public final class CacheRecord {
  public final long timestamp;
  public final LocalDate date;
  public final String city;
  public final String zone;

  public CacheRecord(
      long timestamp, LocalDate date, String city, String zone, String providerVersion) {
    this.timestamp = timestamp;
    this.date = date;
    this.city = city;
    this.zone = zone;
  }

  /**
   * The copy shares date and strings, which are immutable, so the two records cannot diverge.
   */
  public CacheRecord(CacheRecord other) {
    this.timestamp = other.timestamp;
    this.date = other.date;
    this.city = other.city;
    this.zone = other.zone;
  }
}
