package webview;

import android.webkit.WebView;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

/**
 * Used when the WebView provider has no support-library boundary: no features, nothing else.
 */
public final class UnsupportedProviderFactory implements WebViewProviderFactory {
    @Override
    public WebViewProviderBoundaryInterface createWebView(WebView webView) {
        throw new UnsupportedOperationException("WebView provider tanpa support library");
    }

    @Override
    public StaticsBoundaryInterface getStatics() {
        throw new UnsupportedOperationException("WebView provider tanpa support library");
    }

    @Override
    public String[] getSupportedFeatures() {
        return new String[0];
    }
}
