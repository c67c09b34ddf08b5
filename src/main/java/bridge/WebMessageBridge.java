package bridge;

import android.webkit.WebView;

import androidx.webkit.WebViewCompat;

import java.util.Set;

/**
 * Installs the page-to-app bridge on a WebView. The page reaches the listener through the one
 * JavaScript object named here, the name native-webview-bridge.js uses.
 */
public abstract class WebMessageBridge {
    public static final String JS_OBJECT_NAME = "RuangRamadanNative";

    public static void addListener(WebView webView, Set<String> allowedOrigins, WebViewCompat.WebMessageListener listener) {
        WebViewCompat.addWebMessageListener(webView, JS_OBJECT_NAME, allowedOrigins, listener);
    }

    public static void addScript(WebView webView, String script, Set<String> allowedOrigins) {
        WebViewCompat.addDocumentStartJavaScript(webView, script, allowedOrigins);
    }
}
