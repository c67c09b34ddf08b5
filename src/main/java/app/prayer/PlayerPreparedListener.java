/*
 * Decides, once the player is prepared, whether adhan may actually start. Under the shared lock it
 * stops the service instead if the service was stopped, opt-in is off, the stored generation
 * differs from the service's, or readiness no longer holds.
 */
package app.prayer;

import android.content.Context;
import android.media.MediaPlayer;

import com.brisanex.ruangramadan.AdhanService;

public final class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {
  public final AdhanService service;

  public PlayerPreparedListener(AdhanService service) {
    this.service = service;
  }

  @Override
  public void onPrepared(MediaPlayer player) {
    synchronized (AdhanUtils.lock) {
      // This reads the same preference file and keys that AdhanUtils uses, by their literal names.
      if (service.stopped
          || !service.getSharedPreferences("ramadan_adzan", Context.MODE_PRIVATE)
              .getBoolean("enabled", false)
          || service.generation
          != service.getSharedPreferences("ramadan_adzan", Context.MODE_PRIVATE)
              .getInt("generation", 0)
          || !AdhanUtils.isAdhanReady(service)) {
        service.stopWithReason("opt-in/izin berubah sebelum mulai");
        return;
      }
      player.start();
      AdhanUtils.appendLog(
          service, "player_started · " + service.eventToken + " (bukan bukti suara terdengar)");
    }
  }
}
