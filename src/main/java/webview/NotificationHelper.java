package webview;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * The API 26+ platform calls of the adzan service and its callers: the one adzan notification
 * channel, its notification builder, the audio focus request and the foreground service start.
 * Callers check the API level first.
 */
public abstract class NotificationHelper {
    public static final String CHANNEL_ID = "adzan_alarm";

    public static NotificationChannel getAdhanChannel(NotificationManager manager) {
        return manager.getNotificationChannel(CHANNEL_ID);
    }

    public static void startService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    /** Marks the channel step; the platform needs nothing before the channel is built. */
    public static void prepareChannel() {
    }

    public static NotificationChannel createChannel() {
        return new NotificationChannel(CHANNEL_ID, "Adzan", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void setChannelDescription(NotificationChannel channel) {
        channel.setDescription("Adzan offline pada waktu salat dan tombol Hentikan");
    }

    // Do Not Disturb stays in charge.
    public static void setChannelBypassDnd(NotificationChannel channel) {
        channel.setBypassDnd(false);
    }

    // The service plays the adzan itself, so the notification makes no sound of its own.
    public static void setChannelSound(NotificationChannel channel) {
        channel.setSound(null, null);
    }

    public static void setChannelLockscreenVisibility(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static Notification.Builder newNotificationBuilder(Context context) {
        return new Notification.Builder(context, CHANNEL_ID);
    }

    /** Marks the audio focus step; the platform needs nothing before the request is built. */
    public static void prepareFocusRequest() {
    }

    public static AudioFocusRequest.Builder newFocusRequestBuilder() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
    }

    public static void abandonFocusRequest(AudioManager audioManager, AudioFocusRequest request) {
        audioManager.abandonAudioFocusRequest(request);
    }
}
