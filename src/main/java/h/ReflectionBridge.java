package h;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;

import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

/**
 * Reaches the WebView provider's support-library glue by reflection. A provider without the glue
 * class throws ClassNotFoundException, which WebViewProviderHolder turns into the unsupported
 * factory.
 */
public abstract class ReflectionBridge {
    public static InvocationHandler createHandler() throws ClassNotFoundException, NoSuchMethodException,
            IllegalAccessException, InvocationTargetException {
        Class<?> glue = Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false,
                WebView.getWebViewClassLoader());
        return (InvocationHandler) glue.getDeclaredMethod("createWebViewProviderFactory").invoke(null);
    }

    public static <T> T createProxy(Class<T> boundary, InvocationHandler handler) {
        return BoundaryInterfaceReflectionUtil.castToSuppLibClass(boundary, handler);
    }
}
