/*
 * Stops the adhan service on any player error and logs the what/extra codes. Returning true marks
 * the error as handled, so no completion callback follows.
 */
package app.prayer;

import android.media.MediaPlayer;

import com.brisanex.ruangramadan.AdhanService;

public final class PlayerErrorListener implements MediaPlayer.OnErrorListener {
  public final AdhanService service;

  public PlayerErrorListener(AdhanService service) {
    this.service = service;
  }

  @Override
  public boolean onError(MediaPlayer player, int what, int extra) {
    service.stopWithReason("galat player " + what + "/" + extra);
    return true;
  }
}
