package compat;

import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

import webview.WebViewProviderHolder;

/**
 * Answers whether the installed WebView provider offers a support-library feature.
 */
public abstract class WebFeatures {
    public static boolean isSupported(String feature) {
        return BoundaryInterfaceReflectionUtil.containsFeature(
                WebViewProviderHolder.provider.getSupportedFeatures(), feature);
    }
}
