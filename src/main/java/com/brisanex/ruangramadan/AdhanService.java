/*
 * Plays a bundled adhan recording as an alarm-usage foreground service, started by a PLAY intent
 * and ended by a STOP intent, an error, a timeout or the system. onStartCommand validates the
 * request against the "ramadan_adzan" preferences under AdhanUtils.lock and turns the one-shot
 * playback_token into playing_token. It then posts a notification, checks alarm volume and Do Not
 * Disturb, takes audio focus and a wake lock, and prepares a MediaPlayer asynchronously whose
 * listeners receive this service. Every stop path ends in releaseResources, which undoes those
 * steps and clears playing_token.
 */
package com.brisanex.ruangramadan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import app.prayer.AdhanUtils;
import app.prayer.AudioFocusListener;
import app.prayer.PlayerCompletionListener;
import app.prayer.PlayerErrorListener;
import app.prayer.PlayerPreparedListener;
import app.prayer.SplashOrServiceRunnable;

/** Adzan offline lewat foreground service dengan audio alarm. */
public final class AdhanService extends Service {
    /**
     * Default for the stored generation: with no "generation" preference, only an intent carrying
     * generation 0 passes the check.
     */
    public static final int IDLE_STATE = 0;
    /** The one notification channel; AdhanUtils.areNotificationsAllowed checks it by this id. */
    public static final String CHANNEL_ID = "adzan_alarm";
    public AudioManager audioManager;
    /**
     * Set during PLAY; releaseResources abandons it and nulls it.
     */
    public AudioFocusRequest focusRequest;
    public PowerManager.WakeLock wakeLock;
    /**
     * Non-null from creation until releaseResources; a non-null player is what makes a second PLAY
     * be refused.
     */
    public MediaPlayer player;
    /**
     * Main-looper handler that runs the timeout and receives focus changes; releaseResources
     * clears everything posted to it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public int generation;
    /**
     * Set by stopWithReason and onDestroy so that logging and release in stopWithReason happen
     * only once.
     */
    public boolean stopped = false;
    public String eventToken = "";
    /** Menghentikan pemutaran setelah batas waktu maksimal. */
    public final SplashOrServiceRunnable timeoutRunnable = new SplashOrServiceRunnable(this, 0);

    /**
     * Every path returns START_NOT_STICKY, so a killed service is not recreated with a null intent
     * to replay. Below API 26 the service stops at once, since the channel and focus-request APIs
     * used here need it.
     */
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if ("STOP".equals(intent.getAction())) {
            stopWithReason("dihentikan pengguna lewat notifikasi");
            return START_NOT_STICKY;
        }
        if (!"PLAY".equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        synchronized (AdhanUtils.lock) {
            // A second PLAY while a player exists leaves the current playback running and does not
            // stop the service; it is checked first, as its token is already consumed.
            if (player != null) {
                AdhanUtils.appendLog(this, "pemutaran ganda ditolak");
                return START_NOT_STICKY;
            }
            // A missing extra gives -1, which never equals a stored generation unless -1 was
            // stored.
            generation = intent.getIntExtra("generation", -1);
            eventToken = intent.getStringExtra("event_token");
            long expectedAt = intent.getLongExtra("expected_at", 0L);
            // Positive means late. Expected at 12:00:00.000 and started at 12:01:00.000 gives
            // 60000 and is accepted; 95 s late or over 2 s early is refused. A missing expected_at
            // gives 0, so lateness is the whole epoch time and is refused.
            long lateness = System.currentTimeMillis() - expectedAt;
            SharedPreferences prefs =
                getSharedPreferences("ramadan_adzan", MODE_PRIVATE);
            if (eventToken == null || eventToken.isEmpty()
                || !eventToken.equals(prefs.getString("playback_token", ""))
                || !prefs.getBoolean("enabled", false)
                || generation != prefs.getInt("generation", IDLE_STATE)
                || !AdhanUtils.isAdhanReady(this)
                || lateness < -2000L || lateness > 90000L) {
                AdhanUtils.appendLog(this, "pemutaran ditolak: token/izin/"
                    + "opt-in/keterlambatan");
                stopSelf();
                return START_NOT_STICKY;
            }
            // Removing playback_token makes each token play once; commit writes synchronously, so
            // the token is consumed before the lock is released.
            prefs.edit()
                .remove("playback_token")
                .putString("playing_token", eventToken)
                .commit();
        }
        try {
            NotificationManager manager =
                getSystemService(NotificationManager.class);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Adzan", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Adzan offline pada waktu salat dan tombol Hentikan");
            // Do Not Disturb stays in charge, and the notification makes no sound of its own: the
            // service plays the adzan itself.
            channel.setBypassDnd(false);
            channel.setSound(null, null);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            manager.createNotificationChannel(channel);
            // Routes the notification's Hentikan button back into this service's STOP branch.
            PendingIntent stop = PendingIntent.getService(this, 91,
                new Intent(this, AdhanService.class).setAction("STOP"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent open = PendingIntent.getActivity(this, 92,
                new Intent(this, AdzanSettingsActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            String label = intent.getStringExtra("label");
            Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_silent_mode_off)
                .setContentTitle("Adzan · " + (label == null ? "Uji" : label))
                .setContentText("Audio offline. Ketuk Hentikan untuk berhenti.")
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_ALARM)
                .addAction(new Notification.Action.Builder(
                    android.R.drawable.ic_media_pause, "Hentikan", stop).build())
                .build();
            // The notification goes up before the volume and DND checks; a failing check removes
            // it through stopForeground(true) in releaseResources.
            startForeground(9, notification);
            audioManager = getSystemService(AudioManager.class);
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            AdhanUtils.appendLog(this, "audio persiapan · volume alarm="
                + volume + " · DND=" + manager.getCurrentInterruptionFilter());
            if (volume == 0) {
                stopWithReason("volume alarm nol; tidak memutar");
                return START_NOT_STICKY;
            }
            // INTERRUPTION_FILTER_NONE silences everything, alarms included, so playing would be
            // pointless.
            if (manager.getCurrentInterruptionFilter()
                == NotificationManager.INTERRUPTION_FILTER_NONE) {
                stopWithReason("Jangan Ganggu memblokir semua interupsi");
                return START_NOT_STICKY;
            }
            AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(attrs)
                .setOnAudioFocusChangeListener(new AudioFocusListener(this), handler).build();
            if (audioManager.requestAudioFocus(focusRequest)
                != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                stopWithReason("fokus audio tidak diberikan");
                return START_NOT_STICKY;
            }
            // The 240000 ms wake-lock timeout equals the delay of timeoutRunnable, keeping the CPU
            // awake for the longest allowed playback.
            wakeLock = getSystemService(PowerManager.class)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RamadanAdzan:offline");
            wakeLock.acquire(240000L);
            player = new MediaPlayer();
            player.setAudioAttributes(attrs);
            // Try-with-resources closes the asset descriptor right after setDataSource has used
            // it.
            try (AssetFileDescriptor asset = getResources().openRawResourceFd(R.raw.adhan_cc0)) {
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            }
            player.setOnPreparedListener(new PlayerPreparedListener(this));
            player.setOnCompletionListener(new PlayerCompletionListener(this));
            player.setOnErrorListener(new PlayerErrorListener(this));
            // Armed before prepareAsync, so the time limit also counts preparation.
            handler.postDelayed(timeoutRunnable, 240000L);
            // Returns at once; the registered listeners handle what follows.
            player.prepareAsync();
        } catch (Exception e) {
            stopWithReason("audio gagal: " + e.getClass().getSimpleName()
                + " · " + e.getMessage());
        }
        return START_NOT_STICKY;
    }
    public IBinder onBind(Intent intent) { return null; }
    public void onDestroy() {
        // Set before release so that a later stopWithReason neither logs nor releases again.
        stopped = true;
        releaseResources();
        AdhanUtils.appendLog(this, "layanan audio berhenti");
        super.onDestroy();
    }

    /**
     * Idempotent: only the first call logs its reason, releases resources and calls stopSelf.
     */
    public final void stopWithReason(String reason) {
        if (stopped) return;
        stopped = true;
        AdhanUtils.appendLog(this, reason);
        releaseResources();
        stopSelf();
    }

    /**
     * Runs from both stopWithReason and onDestroy, so each step tolerates resources that were
     * never acquired or are already released.
     */
    public final void releaseResources() {
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            // stop() throws when the player was never prepared; that is ignored so release() still
            // runs.
            try { player.stop(); } catch (Exception ignored) {}
            player.release();
            player = null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioManager != null && focusRequest != null) {
            audioManager.abandonAudioFocusRequest(focusRequest);
            focusRequest = null;
        }
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        // Clears the marker written when the token was consumed, on every stop path.
        getSharedPreferences("ramadan_adzan", MODE_PRIVATE).edit()
            .remove("playing_token").commit();
        // true removes the ongoing notification along with the foreground state.
        stopForeground(true);
    }
}
