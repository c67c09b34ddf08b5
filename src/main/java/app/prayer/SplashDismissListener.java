/*
 * Clears the splash activity's exact-alarm dialog flag and dialog reference whenever the dialog is
 * dismissed, however it was closed.
 */
package app.prayer;

import android.content.DialogInterface;

import com.brisanex.ruangramadan.SplashActivity;

public final class SplashDismissListener implements DialogInterface.OnDismissListener {
  public final SplashActivity activity;

  public SplashDismissListener(SplashActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    activity.exactAlarmDialogShowing = false;
    activity.onboardingDialog = null;
  }
}
