/*
 * Immutable holder for one cached entry: a timestamp, a date, a time string and a label. The copy
 * constructor takes the same four fields from another record.
 */
package app.prayer;

import java.time.LocalDate;

public final class CacheRecord {
  public final long timestamp;
  public final LocalDate date;
  public final String time;
  public final String label;

  public CacheRecord(
      long timestamp, LocalDate date, String time, String label, String prayerName) {
    this.timestamp = timestamp;
    this.date = date;
    this.time = time;
    this.label = label;
  }

  public CacheRecord(CacheRecord other) {
    this.timestamp = other.timestamp;
    this.date = other.date;
    this.time = other.time;
    this.label = other.label;
  }
}
