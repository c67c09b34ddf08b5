/*
 * Handles a dialog dismissed by cancel, such as a back press, with the kind choosing the host
 * type. Kind 0 treats the host as the settings activity, clears its pending enable and turns the
 * switch off. Any other kind treats the host as the splash activity and reports the exact-alarm
 * step as refused.
 */
package app.prayer;

import android.app.Activity;
import android.content.DialogInterface;

import com.brisanex.ruangramadan.AdzanSettingsActivity;
import com.brisanex.ruangramadan.SplashActivity;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final Activity activity;
    public final int kind;

    public DialogCancelListener(Activity activity, int i) {
        this.kind = i;
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        Activity activity = this.activity;
        switch (this.kind) {
            case 0:
                AdzanSettingsActivity adzanSettingsActivity = (AdzanSettingsActivity) activity;
                adzanSettingsActivity.enablePending = false;
                adzanSettingsActivity.setAlarmSwitch(false);
                break;
            default:
                ((SplashActivity) activity).handleExactAlarmResult(false);
                break;
        }
    }
}
