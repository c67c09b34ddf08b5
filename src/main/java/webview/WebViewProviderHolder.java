package webview;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;

import h.ReflectionBridge;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

public abstract class WebViewProviderHolder {
    public static final WebViewProviderFactory provider;

    static {
        WebViewProviderFactory webViewProviderFactory;
        try {
            InvocationHandler createHandler = ReflectionBridge.createHandler();
            // Only a missing boundary class falls back to the unsupported factory; other
            // reflection failures are rethrown unchecked and fail class initialization.
            webViewProviderFactory = new BoundaryProviderFactory((WebViewProviderFactoryBoundaryInterface) ReflectionBridge.createProxy(WebViewProviderFactoryBoundaryInterface.class, createHandler));
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException unused) {
            // The WebView provider has no support library boundary.
            webViewProviderFactory = new UnsupportedProviderFactory();
        }
        // Assigned once, so every caller shares the same factory.
        provider = webViewProviderFactory;
    }
}
