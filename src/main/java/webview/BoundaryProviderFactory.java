package webview;

import android.webkit.WebView;

import h.ReflectionBridge;
import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

/**
 * The WebView provider's own support-library factory, seen through WebViewProviderFactory.
 */
public final class BoundaryProviderFactory implements WebViewProviderFactory {
    private final WebViewProviderFactoryBoundaryInterface boundary;

    public BoundaryProviderFactory(WebViewProviderFactoryBoundaryInterface boundary) {
        this.boundary = boundary;
    }

    @Override
    public WebViewProviderBoundaryInterface createWebView(WebView webView) {
        return ReflectionBridge.createProxy(WebViewProviderBoundaryInterface.class, boundary.createWebView(webView));
    }

    @Override
    public StaticsBoundaryInterface getStatics() {
        return ReflectionBridge.createProxy(StaticsBoundaryInterface.class, boundary.getStatics());
    }

    @Override
    public String[] getSupportedFeatures() {
        return boundary.getSupportedFeatures();
    }
}
