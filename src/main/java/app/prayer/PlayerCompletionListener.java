/*
 * Stops the adhan service with a reason once the media player reports that it has reached the end
 * of the audio.
 */
package app.prayer;

import android.media.MediaPlayer;

import com.brisanex.ruangramadan.AdhanService;

public final class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {
  public final AdhanService service;

  public PlayerCompletionListener(AdhanService service) {
    this.service = service;
  }

  @Override
  public void onCompletion(MediaPlayer player) {
    service.stopWithReason("audio selesai");
  }
}
