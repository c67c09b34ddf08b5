/*
 * Pads the view by the combined system bar and display cutout insets, then returns the insets
 * unconsumed so child views still receive them.
 */
package app.prayer;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
  @Override
  public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
    Insets safe =
        insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
    view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
    return insets;
  }
}
