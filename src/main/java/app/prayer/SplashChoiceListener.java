/*
 * Forwards the splash dialog's exact-alarm choice: a choice of 0, fixed at construction, reports
 * true and any other value reports false. The clicked button index is ignored.
 */
package app.prayer;

import android.content.DialogInterface;

import com.brisanex.ruangramadan.SplashActivity;

public final class SplashChoiceListener implements DialogInterface.OnClickListener {
  public final int choice;
  public final SplashActivity activity;

  public SplashChoiceListener(SplashActivity activity, int choice) {
    this.choice = choice;
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    switch (choice) {
      case 0:
        activity.handleExactAlarmResult(true);
        break;
      default:
        activity.handleExactAlarmResult(false);
    }
  }
}
