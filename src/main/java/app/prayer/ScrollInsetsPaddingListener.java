/*
 * Pads the scroll view by the system-bar and display-cutout insets each time insets are applied.
 * It returns the insets unconsumed, so views below still receive them.
 */
package app.prayer;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ScrollView;

public final class ScrollInsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    public final ScrollView scrollView;

    public ScrollInsetsPaddingListener(ScrollView scrollView) {
        this.scrollView = scrollView;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        // Keeps the content clear of system bars and display cutouts.
        Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        // Each call replaces the earlier padding, so the padding follows inset changes such as
        // rotation.
        this.scrollView.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        return windowInsets;
    }
}
