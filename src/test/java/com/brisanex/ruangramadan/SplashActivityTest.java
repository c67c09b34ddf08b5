/*
 * Runs SplashActivity's first-start onboarding in Robolectric and checks its order. After a short
 * delay the splash requests location (code 704), then notifications (702), then shows a dialog
 * whose negative button reads "Nanti". Each request is answered by hand with a denial. Only after
 * "Nanti" is clicked does the splash start RamadanLauncherActivity and finish. A second launch in
 * the same test shares the stored answers, so it asks nothing and goes straight to the page.
 * startedPage picks the page intent out of the started activities, because permission prompts are
 * queued there too.
 */
package com.brisanex.ruangramadan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The splash onboarding asks each thing once, then opens the Ramadan page. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * A single denied result, handed back for each prompt.
     */
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};

    @Test
    public void firstStartAsksLocationNotificationsExactAlarmThenOpensPage() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(((TextView) splash.findViewById(R.id.copyright)).getText().toString().endsWith("EXAMPLE STUDIO"));
        ShadowActivity shadow = shadowOf(splash);
        // Advances the main looper by 350 ms of simulated time, so that posts delayed within that
        // window run; one of them issues the first permission request.
        ShadowLooper.idleMainLooper(350, TimeUnit.MILLISECONDS);
        ShadowActivity.PermissionsRequest location = shadow.getLastRequestedPermission();
        assertEquals(704, location.requestCode);
        // Robolectric records permission requests but does not answer them, so the result callback
        // is invoked directly, which moves onboarding to its next step.
        splash.onRequestPermissionsResult(704, location.requestedPermissions, DENIED);
        ShadowActivity.PermissionsRequest notification = shadow.getLastRequestedPermission();
        assertEquals(702, notification.requestCode);
        splash.onRequestPermissionsResult(702, notification.requestedPermissions, DENIED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nanti", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // This call drains the intents queued so far, so the later call sees only activities
        // started after the dialog is answered.
        assertNull(startedPage(shadow));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent page = startedPage(shadow);
        assertEquals("https://ramadan.example/app/ramadan/", page.getDataString());
        assertTrue(splash.isFinishing());

        // The second launch runs in the same application with the same preferences, so the answers
        // given above make it skip every prompt.
        ActivityController<SplashActivity> second = Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowLooper.idleMainLooper(350, TimeUnit.MILLISECONDS);
        ShadowActivity secondShadow = shadowOf(second.get());
        assertNull(secondShadow.getLastRequestedPermission());
        assertNotNull(startedPage(secondShadow));
    }

    /** The Ramadan page intent among the started activities (permission prompts are started too). */
    static Intent startedPage(ShadowActivity shadow) {
        // getNextStartedActivity removes each intent it returns, so a scan consumes the queue up
        // to and including the page intent; it returns null once the queue is empty.
        for (Intent intent = shadow.getNextStartedActivity(); intent != null; intent = shadow.getNextStartedActivity()) {
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(RamadanLauncherActivity.class.getName())) return intent;
        }
        return null;
    }
}
