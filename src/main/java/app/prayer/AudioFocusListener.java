/*
 * Ends adhan playback on any audio focus change except a full gain, including short or duckable
 * losses, and never resumes playback when focus returns.
 */
package app.prayer;

import android.media.AudioManager;

import com.brisanex.ruangramadan.AdhanService;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
  public final AdhanService service;

  public AudioFocusListener(AdhanService service) {
    this.service = service;
  }

  @Override
  public void onAudioFocusChange(int focusChange) {
    if (focusChange != AudioManager.AUDIOFOCUS_GAIN) {
      service.stopWithReason("fokus audio hilang; tidak dilanjutkan otomatis");
    }
  }
}
