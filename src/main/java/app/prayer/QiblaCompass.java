/*
 * Computes the Qibla bearing from the device's coarse location and the phone's true-north heading
 * from motion sensors, then reports both to the page as QIBLA_STATE JSON through the launcher held
 * by ActivityHolder. start resets every field and registers either a rotation-vector sensor or an
 * accelerometer and magnetometer pair. It then seeds the location from recent last-known fixes and
 * requests network and passive updates with a 15-second timeout; stop undoes this. The sensor and
 * location callbacks update the shared fields and call dispatchState, which throttles
 * non-important sends to one per 90 ms. currentState reduces the fields to a single status, which
 * also selects the message text.
 */
package app.prayer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.WindowManager;

import com.brisanex.ruangramadan.RamadanLauncherActivity;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class QiblaCompass implements SensorEventListener, LocationListener {
    private static final double KAABA_LATITUDE = 21.4225;
    private static final double KAABA_LONGITUDE = 39.8262;
    /**
     * isUsableLocation rejects fixes older than ten minutes.
     */
    private static final long LOCATION_CACHE_MAX_AGE_MS = 10 * 60 * 1000L;

    public final Activity activity;
    public final ActivityHolder holder;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final SensorManager sensorManager;
    public final LocationManager locationManager;
    public Sensor magnetometer, accelerometer, rotationVector;
    public Location lastLocation;
    /**
     * permissionDenied, locationUnavailable and sensorAvailable feed currentState;
     * requestingUpdates tells stopLocationUpdates whether there are updates to remove.
     */
    public boolean active, requestingUpdates, permissionDenied, locationUnavailable,
        magnetometerActive, sensorAvailable;
    /**
     * usingRotationVector decides which sensor events onSensorChanged uses; the has*Data flags
     * make the raw-sensor path wait until both readings exist.
     */
    public boolean usingRotationVector, hasAccelerometerData, hasMagnetometerData;
    /**
     * Both start as unreliable, so the heading is not ready until a sensor reports better
     * accuracy.
     */
    public int sensorAccuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;
    public int rotationAccuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;
    /**
     * elapsedRealtime of the last send, used for the 90 ms throttle in dispatchState.
     */
    public long lastDispatchMs;
    /**
     * NaN marks an unknown value; every reader checks it with Double.isFinite, and the JSON sends
     * null instead.
     */
    public double bearing = Double.NaN;
    public double bearingUncertainty = Double.NaN;
    public double headingDeg = Double.NaN;
    public double trueHeading = Double.NaN;
    /**
     * Working buffers reused across sensor events.
     */
    public final float[] accelerometerValues = new float[3];
    public final float[] magnetometerValues = new float[3];
    public final float[] rotationMatrix = new float[9];
    public final float[] remappedMatrix = new float[9];
    public final float[] inclinationMatrix = new float[9];
    public final float[] orientation = new float[3];
    /**
     * Runs 15 seconds after updates were requested: it stops them and, if no fix has arrived,
     * marks the location unavailable; an existing fix is kept.
     */
    public final Runnable locationTimeout = () -> {
        stopLocationUpdates();
        if (lastLocation == null) locationUnavailable = true;
        dispatchState(true);
    };

    public QiblaCompass(Activity activity, ActivityHolder holder) {
        this.activity = activity;
        this.holder = holder;
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    public void start() {
        // stop runs first, so calling start twice does not leave listeners or a timeout registered
        // twice.
        stop();
        active = true; lastLocation = null; bearing = Double.NaN; bearingUncertainty = Double.NaN;
        headingDeg = Double.NaN; trueHeading = Double.NaN; sensorAccuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;
        rotationAccuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;
        hasAccelerometerData = hasMagnetometerData = magnetometerActive = false;
        locationUnavailable = permissionDenied = requestingUpdates = sensorAvailable = false;
        if (sensorManager != null) {
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor fusedRotation = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            Sensor geomagneticRotation = sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
            // Both modes need a magnetometer; without one no listener is registered and
            // sensorAvailable stays false.
            if (magnetometer != null) {
                // Prefers the fused rotation vector and falls back to the geomagnetic one.
                if (fusedRotation != null) rotationVector = fusedRotation;
                else if (geomagneticRotation != null) rotationVector = geomagneticRotation;
                if (rotationVector != null && sensorManager.registerListener(
                    this, rotationVector, SensorManager.SENSOR_DELAY_UI)) {
                    // In this mode, sensorAvailable is true even if the magnetometer fails to
                    // register.
                    usingRotationVector = true;
                    // The magnetometer is registered here only to report its calibration accuracy.
                    magnetometerActive = sensorManager.registerListener(
                        this, magnetometer, SensorManager.SENSOR_DELAY_UI);
                    sensorAvailable = true;
                } else {
                    // Fallback when no rotation vector registered: both raw sensors must register,
                    // otherwise every listener is removed and the compass counts as unavailable.
                    rotationVector = null; usingRotationVector = false;
                    if (accelerometer != null) {
                        boolean accelerometerActive = sensorManager.registerListener(this,
                            accelerometer, SensorManager.SENSOR_DELAY_UI);
                        magnetometerActive = sensorManager.registerListener(this, magnetometer,
                            SensorManager.SENSOR_DELAY_UI);
                        sensorAvailable = accelerometerActive && magnetometerActive;
                        if (!sensorAvailable) sensorManager.unregisterListener(this);
                    }
                }
            }
        }
        // Sends the sensor status before any location work, so the page learns about the compass
        // at once.
        dispatchState(true);
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            // Returning here leaves the sensors registered, so the heading still updates, but
            // currentState reports location_denied.
            permissionDenied = true; dispatchState(true); return;
        }
        // Only network and passive providers are used, matching the approximate locationPrecision
        // in the state.
        List<String> providers = Arrays.asList(LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER);
        Location cached = null;
        if (locationManager != null && activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
            for (String provider : providers) try {
                Location candidate = locationManager.getLastKnownLocation(provider);
                // Keeps the best usable last-known fix; a provider that throws because it is
                // unknown or lacks permission is skipped.
                if (isUsableLocation(candidate) && (cached == null || isBetterLocation(candidate, cached))) cached = candidate;
            } catch (IllegalArgumentException | SecurityException ignored) {}
        }
        // allowReplacement is true, so even an accurate cached fix leaves live updates running.
        if (cached != null) updateLocation(cached, true);
        if (locationManager == null) { locationUnavailable = true; dispatchState(true); return; }
        for (String provider : providers) {
            try {
                if (!locationManager.isProviderEnabled(provider)) continue;
                // Requests updates every 1.5 s with no distance threshold, delivered on the main
                // looper.
                locationManager.requestLocationUpdates(provider, 1500L, 0f, this, Looper.getMainLooper());
                requestingUpdates = true;
            } catch (IllegalArgumentException | SecurityException ignored) {}
        }
        // The timeout is armed only when some provider accepted the request; otherwise, with no
        // fix yet, the location is unavailable at once.
        if (requestingUpdates) mainHandler.postDelayed(locationTimeout, 15000L);
        else if (lastLocation == null) locationUnavailable = true;
        dispatchState(true);
    }

    public void stop() {
        // Removing the timeout first stops it from dispatching state after stop.
        active = false; mainHandler.removeCallbacks(locationTimeout);
        if (sensorManager != null) sensorManager.unregisterListener(this);
        stopLocationUpdates();
        lastLocation = null; bearing = Double.NaN; bearingUncertainty = Double.NaN;
        headingDeg = Double.NaN; trueHeading = Double.NaN;
    }

    public void stopLocationUpdates() {
        mainHandler.removeCallbacks(locationTimeout);
        if (requestingUpdates && locationManager != null) {
            // Any runtime failure while removing updates is ignored, and the flag is still
            // cleared.
            try { locationManager.removeUpdates(this); } catch (RuntimeException ignored) {}
            requestingUpdates = false;
        }
    }

    public void updateLocation(Location location, boolean allowReplacement) {
        // Stores a copy made with Location's copy constructor, independent of the caller's object.
        lastLocation = new Location(location);
        bearing = currentBearing(location);
        bearingUncertainty = currentBearingUncertainty(location);
        updateTrueHeading();
        dispatchState(true);
        // A live fix with accuracy of 100 m or better ends updates and cancels the timeout; cached
        // fixes never do.
        if (!allowReplacement && location.hasAccuracy() && location.getAccuracy() <= 100f) stopLocationUpdates();
    }

    /**
     * Initial great-circle bearing from the location to the Kaaba, in degrees clockwise from true
     * north; for example, at latitude 0 and longitude 39.8262, dLon is 0, so y is 0 and x is
     * sin(21.4225°) > 0, and atan2 gives 0, due north.
     */
    private static double currentBearing(Location location) {
        double latitude = location.getLatitude(), longitude = location.getLongitude();
        if (!AdhanUtils.isCoordinate(latitude, longitude)) return Double.NaN;
        double lat1 = Math.toRadians(latitude);
        double lat2 = Math.toRadians(KAABA_LATITUDE);
        double dLon = Math.toRadians(KAABA_LONGITUDE - longitude);
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2)
            - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        // x and y both vanish at the Kaaba and at its antipode, where no direction is defined.
        if (Math.hypot(x, y) < 1e-12) return Double.NaN;
        return AdhanUtils.normalizeDegrees(Math.toDegrees(Math.atan2(y, x)));
    }

    /**
     * Half-width of the angle that the accuracy radius subtends at the distance to the Kaaba,
     * asin(accuracy / distance); for example, 100 m at 1,000 km gives about 0.0057°, but 50 km at
     * 1,000 km gives about 2.87°, above the 1° limit in isHeadingReady.
     */
    private double currentBearingUncertainty(Location location) {
        if (!location.hasAccuracy() || location.getAccuracy() <= 0) return Double.NaN;
        double latitude = location.getLatitude(), longitude = location.getLongitude();
        double accuracy = location.getAccuracy();
        if (!AdhanUtils.isCoordinate(latitude, longitude) || !Double.isFinite(accuracy) || accuracy < 0) return Double.NaN;
        double lat1 = Math.toRadians(latitude), lat2 = Math.toRadians(KAABA_LATITUDE);
        double dLon = Math.toRadians(KAABA_LONGITUDE - longitude);
        double sinHalfLat = Math.sin((lat2 - lat1) / 2);
        double sinHalfLon = Math.sin(dLon / 2);
        double haversine = sinHalfLat * sinHalfLat
            + Math.cos(lat1) * Math.cos(lat2) * sinHalfLon * sinHalfLon;
        // Haversine central angle; max(0, …) keeps rounding from making the square-root argument
        // negative.
        double angularDistance = 2 * Math.atan2(Math.sqrt(haversine),
            Math.sqrt(Math.max(0, 1 - haversine)));
        // Mean Earth radius in metres; within 1 m of the Kaaba the uncertainty is the full 180°,
        // and min(1, …) keeps asin in its domain.
        double distance = 6371008.8 * angularDistance;
        return distance < 1 ? 180 : Math.toDegrees(Math.asin(Math.min(1, accuracy / distance)));
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes that arrive after stop, or that are stale or non-finite, are ignored.
        if (active && isUsableLocation(location)) updateLocation(location, false);
    }
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override public void onProviderEnabled(String provider) {}
    /**
     * Disabling a provider changes no field; it only forces a state send.
     */
    @Override public void onProviderDisabled(String provider) { dispatchState(true); }

    /**
     * A candidate more than 30 s newer always wins; otherwise the smaller accuracy radius wins
     * when both have one, else the newer time; for example, a candidate 20 s newer at 500 m loses
     * to a current fix at 50 m.
     */
    public static boolean isBetterLocation(Location candidate, Location current) {
        if (candidate.getTime() > current.getTime() + 30000L) return true;
        return candidate.hasAccuracy() && current.hasAccuracy()
            ? candidate.getAccuracy() < current.getAccuracy()
            : candidate.getTime() > current.getTime();
    }

    public static boolean isUsableLocation(Location location) {
        if (location == null || !Double.isFinite(location.getLatitude())
            || !Double.isFinite(location.getLongitude())) return false;
        // Accepts fixes stamped up to 60 s in the future and up to ten minutes old.
        long ageMillis = System.currentTimeMillis() - location.getTime();
        return ageMillis >= -60000L && ageMillis <= LOCATION_CACHE_MAX_AGE_MS;
    }

    @Override public void onSensorChanged(SensorEvent event) {
        // Events that arrive after stop are dropped.
        if (!active || event == null || event.sensor == null) return;
        int type = event.sensor.getType();
        if (type == Sensor.TYPE_MAGNETIC_FIELD) {
            // Magnetometer accuracy is tracked in both modes, but its values are used only without
            // a rotation vector.
            sensorAccuracy = event.accuracy;
            if (!usingRotationVector && event.values.length >= 3) {
                System.arraycopy(event.values, 0, magnetometerValues, 0, 3);
                hasMagnetometerData = true;
                // A heading is computed only once both raw readings exist and getRotationMatrix
                // succeeds; it returns false when the gravity reading is unusable, for example in
                // free fall.
                if (hasAccelerometerData && SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix,
                    accelerometerValues, magnetometerValues)) updateHeading(rotationMatrix);
            }
        } else if (type == Sensor.TYPE_ACCELEROMETER && !usingRotationVector && event.values.length >= 3) {
            System.arraycopy(event.values, 0, accelerometerValues, 0, 3);
            hasAccelerometerData = true;
            if (hasMagnetometerData && SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix,
                accelerometerValues, magnetometerValues)) updateHeading(rotationMatrix);
        } else if (rotationVector != null && type == rotationVector.getType() && event.values.length >= 3) {
            rotationAccuracy = event.accuracy;
            // The rotation vector may carry more than three values, and the whole array is passed
            // on.
            SensorManager.getRotationMatrixFromVector(rotationMatrix, Arrays.copyOf(
                event.values, event.values.length));
            updateHeading(rotationMatrix);
        }
        // True heading is refreshed after every event, even one from an unused sensor, and then
        // sent subject to the throttle.
        updateTrueHeading();
        dispatchState(false);
    }

    /**
     * Accuracy changes count as important and bypass the 90 ms throttle.
     */
    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (sensor == null) return;
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) sensorAccuracy = accuracy;
        if (rotationVector != null && sensor.getType() == rotationVector.getType()) rotationAccuracy = accuracy;
        dispatchState(true);
    }

    public void updateHeading(float[] matrix) {
        // Stays in the natural orientation if the display cannot be read.
        int rotation = Surface.ROTATION_0;
        try {
            WindowManager wm = activity.getWindowManager();
            if (wm != null && wm.getDefaultDisplay() != null) rotation = wm.getDefaultDisplay().getRotation();
        } catch (RuntimeException ignored) {}
        int axisX = SensorManager.AXIS_X, axisY = SensorManager.AXIS_Y;
        // Remaps the axes so the azimuth follows the top of the screen as displayed; for example,
        // at ROTATION_90 the device Y axis serves as screen X.
        if (rotation == Surface.ROTATION_90) { axisX = SensorManager.AXIS_Y; axisY = SensorManager.AXIS_MINUS_X; }
        else if (rotation == Surface.ROTATION_180) { axisX = SensorManager.AXIS_MINUS_X; axisY = SensorManager.AXIS_MINUS_Y; }
        else if (rotation == Surface.ROTATION_270) { axisX = SensorManager.AXIS_MINUS_Y; axisY = SensorManager.AXIS_X; }
        if (!SensorManager.remapCoordinateSystem(matrix, axisX, axisY, remappedMatrix)) return;
        SensorManager.getOrientation(remappedMatrix, orientation);
        // orientation[0] is the azimuth in radians from magnetic north.
        double heading = AdhanUtils.normalizeDegrees(Math.toDegrees(orientation[0]));
        if (!Double.isFinite(heading)) return;
        // The first reading is taken as is; later ones are blended into the previous heading.
        headingDeg = !Double.isFinite(headingDeg) ? heading : AdhanUtils.blendAngle(headingDeg, heading);
    }

    public void updateTrueHeading() {
        if (!Double.isFinite(headingDeg) || lastLocation == null) { trueHeading = Double.NaN; return; }
        // Declination is looked up for the last fix, at altitude 0 when unknown, and the current
        // time, then added to turn the magnetic heading into a true heading.
        GeomagneticField field = new GeomagneticField((float) lastLocation.getLatitude(),
            (float) lastLocation.getLongitude(), lastLocation.hasAltitude() ? (float) lastLocation.getAltitude() : 0f,
            System.currentTimeMillis());
        double calculatedTrueHeading = AdhanUtils.normalizeDegrees(headingDeg + field.getDeclination());
        // The true heading is blended a second time against its previous value.
        trueHeading = Double.isFinite(trueHeading)
            ? AdhanUtils.blendAngle(trueHeading, calculatedTrueHeading) : calculatedTrueHeading;
    }

    /**
     * With a rotation vector, the lower of the two accuracies counts, but an unreliable rotation
     * accuracy falls back to the magnetometer's; for example, magnetometer HIGH (3) with rotation
     * MEDIUM (2) gives MEDIUM, and rotation UNRELIABLE (0) with magnetometer HIGH gives HIGH.
     */
    public int sensorAccuracyLevel() {
        if (!sensorAvailable) return SensorManager.SENSOR_STATUS_UNRELIABLE;
        if (!usingRotationVector) return sensorAccuracy;
        if (!magnetometerActive) return rotationAccuracy;
        if (rotationAccuracy <= SensorManager.SENSOR_STATUS_UNRELIABLE) return sensorAccuracy;
        return Math.min(sensorAccuracy, rotationAccuracy);
    }

    public void dispatchState(boolean important) {
        if (holder == null) return;
        long now = SystemClock.elapsedRealtime();
        // Non-important updates within 90 ms of the last send are skipped; important ones always
        // go out and restart the window.
        if (!important && now - lastDispatchMs < 90) return;
        lastDispatchMs = now;
        JSONObject state = new JSONObject();
        // put throws only for non-finite numbers, which the checks below avoid; on an exception
        // the partly filled object is still sent.
        try {
            state.put("type", "QIBLA_STATE");
            state.put("status", currentState());
            state.put("bearing", Double.isFinite(bearing) ? bearing : JSONObject.NULL);
            state.put("bearingUncertaintyDeg", Double.isFinite(bearingUncertainty)
                ? bearingUncertainty : JSONObject.NULL);
            // The heading stays null until isHeadingReady, so the page gets a heading only when it
            // meets the accuracy and uncertainty rules.
            state.put("heading", isHeadingReady() ? trueHeading : JSONObject.NULL);
            state.put("headingReady", isHeadingReady());
            state.put("sensorAvailable", sensorAvailable);
            int level = sensorAccuracyLevel();
            state.put("sensorAccuracy", level == SensorManager.SENSOR_STATUS_ACCURACY_HIGH ? "high"
                : level == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM ? "medium"
                : level == SensorManager.SENSOR_STATUS_ACCURACY_LOW ? "low"
                : level == SensorManager.SENSOR_STATUS_UNRELIABLE ? "unreliable" : "unknown");
            state.put("locationPrecision", "approximate");
            state.put("locationAccuracyM", lastLocation != null && lastLocation.hasAccuracy()
                && lastLocation.getAccuracy() > 0 ? (double) lastLocation.getAccuracy() : JSONObject.NULL);
            // Age is clamped at zero for fixes stamped slightly in the future.
            state.put("locationAgeSeconds", lastLocation != null ? Math.max(0L, (System.currentTimeMillis()
                - lastLocation.getTime()) / 1000L) : JSONObject.NULL);
            state.put("message", stateMessage());
        } catch (JSONException ignored) {}
        RamadanLauncherActivity launcher = holder.activity;
        // The state is built here on the calling thread; SettingsUpdateTask runs on the launcher's
        // UI thread.
        launcher.runOnUiThread(new SettingsUpdateTask(launcher, state, 4));
    }

    /**
     * Requires a known bearing and true heading, sensor accuracy of at least MEDIUM, and a bearing
     * uncertainty of 1° or less.
     */
    public boolean isHeadingReady() {
        return Double.isFinite(bearing) && Double.isFinite(trueHeading)
            && sensorAccuracyLevel() >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM
            && Double.isFinite(bearingUncertainty) && bearingUncertainty <= 1.0;
    }

    public String stateMessage() {
        // Each status maps to one fixed message; ready falls through to the last line.
        String status = currentState();
        if ("location_denied".equals(status)) return "Izin lokasi perangkat belum tersedia; bearing Kiblat tidak dapat dihitung.";
        if ("locating".equals(status)) return "Sedang mencari lokasi perangkat. Koordinat dipakai di perangkat ini saja.";
        if ("location_unavailable".equals(status)) return "Lokasi tidak tersedia saat ini. Coba lagi di tempat terbuka; bearing tidak memakai kota/default lokasi.";
        if ("location_uncertain".equals(status)) return "Lokasi terlalu perkiraan untuk mengarahkan panah secara layak. Bearing angka tetap ditampilkan sebagai perkiraan.";
        if ("sensor_unavailable".equals(status)) return "Lokasi ditemukan, tetapi sensor kompas magnetik tidak tersedia. Bearing tetap ditampilkan; panah arah ponsel disembunyikan.";
        if ("calibrating".equals(status)) return "Kompas perlu kalibrasi atau sensor belum cukup stabil. Pegang ponsel mendatar dan gerakkan perlahan membentuk angka 8; panah disembunyikan sampai akurasi memadai.";
        return "Kompas aktif menuju utara sejati. Pegang ponsel mendatar; jauhkan dari magnet atau logam besar.";
    }

    /**
     * The checks run in priority order: permission, bearing, location precision, sensor,
     * calibration; for example, a 5 km fix 100 km from the Kaaba gives about 2.9° uncertainty and
     * reports location_uncertain even with a calibrated sensor.
     */
    public String currentState() {
        if (permissionDenied) return "location_denied";
        if (!Double.isFinite(bearing)) return locationUnavailable ? "location_unavailable" : "locating";
        if (!Double.isFinite(bearingUncertainty) || bearingUncertainty > 1.0) return "location_uncertain";
        if (!sensorAvailable) return "sensor_unavailable";
        if (!isHeadingReady()) return "calibrating";
        return "ready";
    }
}
