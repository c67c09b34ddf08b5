/*
 * Drives the app's start under Robolectric, from the launcher intent to the Ramadan page, and
 * prints each screen on the way. SplashActivity is set up and given 350 ms of main-looper time.
 * Each new permission request is then granted in full and reported back to it, and any alert
 * dialog still showing is answered with its negative button. Finally the started-activity queue is
 * searched for RamadanLauncherActivity. The screen counter, shared with show, numbers both the
 * printed headers and the PNG file names.
 */
package com.brisanex.ruangramadan;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start under Robolectric, its host here: launches SplashActivity as Android does,
 * answers each prompt as a user would, and prints every screen until the Ramadan page is started.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Incremented before each print, so the first screen is 1 and its picture goes to
     * target/screens/1-SplashActivity.png, the next to 2-Dialog.png and so on.
     */
    private int screen;

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        show("SplashActivity", splash.getWindow().getDecorView());
        ShadowActivity shadow = shadowOf(splash);
        // Advances the main looper clock by 350 ms so that work the splash posts with a delay up
        // to that point runs before the first permission request is read.
        ShadowLooper.idleMainLooper(350, TimeUnit.MILLISECONDS);
        ShadowActivity.PermissionsRequest answered = null;
        // Request objects are compared by identity. The loop runs while the shadow reports a
        // request other than the one just answered, so it stops once answering produces no new
        // request. It does not run at all when no request was made, since both values are then
        // null.
        for (ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission(); request != answered;
                request = shadow.getLastRequestedPermission()) {
            answered = request;
            System.out.println("== Android permission prompt (request " + request.requestCode + "): "
                    + String.join(", ", request.requestedPermissions) + "\n   user taps: Allow");
            shadowOf(app).grantPermissions(request.requestedPermissions);
            // A result array of the same length, with every entry PERMISSION_GRANTED, matches a
            // user allowing each permission in the request.
            int[] granted = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            ShadowLooper.idleMainLooper();
        }
        // Only a dialog still showing after the prompts is answered; its negative button is tapped
        // as the user's choice.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            show("Dialog", dialog.getWindow().getDecorView());
            System.out.println("   user taps: " + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        // Drains the started-activity queue in order. Intents without a component or for other
        // classes are skipped, and a queue that empties without a match ends in the AssertionError
        // below.
        for (Intent next = shadow.getNextStartedActivity(); next != null; next = shadow.getNextStartedActivity()) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(RamadanLauncherActivity.class.getName())) {
                System.out.println("== Ramadan page activity started: " + next.getComponent().getShortClassName()
                        + " " + next.getDataString());
                return;
            }
        }
        throw new AssertionError("the Ramadan page was not started");
    }

    /** Prints the texts a screen shows and, where native graphics can draw it, writes a PNG. */
    private void show(String name, View root) {
        System.out.println("== Screen " + (++screen) + ": " + name);
        printTexts(root);
        try {
            // Math.max(1, ...) keeps the bitmap at least 1×1, since a view not yet laid out
            // reports zero size and createBitmap rejects zero dimensions.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screens/" + screen + "-" + name + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   picture: " + file.getPath());
        } catch (Throwable e) {
            System.out.println("   (no picture: " + e + ")");
        }
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree; otherwise
        // non-empty texts print in depth-first order.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
