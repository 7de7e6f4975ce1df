/*
 * Stand-in for Android System WebView's support-library glue, which Robolectric doesn't have.
 * androidx.webkit loads this class through WebView.getWebViewClassLoader() (GlueWebViewShadow
 * answers it). It reports WEB_MESSAGE_LISTENER, records the listener that the app adds to each
 * WebView, and plays the page's side of the bridge: postMessage hands a message to that listener.
 */
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;

public final class SupportLibReflectionUtil {
    private static final Map<WebView, Listener> LISTENERS = new WeakHashMap<>();

    private record Listener(String objectName, Set<String> origins, InvocationHandler handler) {
    }

    private SupportLibReflectionUtil() {
    }

    /** Called by androidx.webkit by reflection. */
    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> switch (method.getName()) {
            case "getSupportedFeatures" -> new String[] {"WEB_MESSAGE_LISTENER"};
            case "createWebView" -> webViewProvider((WebView) args[0]);
            default -> throw new UnsupportedOperationException(method.getName());
        };
    }

    private static InvocationHandler webViewProvider(WebView view) {
        return (proxy, method, args) -> {
            if (!"addWebMessageListener".equals(method.getName())) {
                throw new UnsupportedOperationException(method.getName());
            }
            LISTENERS.put(view, new Listener((String) args[0], Set.of((String[]) args[1]),
                    (InvocationHandler) args[2]));
            return null;
        };
    }

    /** The JavaScript object name and the allowed origin rules the app registered on view. */
    public static String objectName(WebView view) {
        return LISTENERS.get(view).objectName();
    }

    public static Set<String> allowedOrigins(WebView view) {
        return LISTENERS.get(view).origins();
    }

    /** The page posts data from the main frame of the page it shows. */
    public static void postMessage(WebView view, String data) throws Throwable {
        Uri page = Uri.parse(view.getUrl());
        postMessage(view, data, page.getScheme() + "://" + page.getEncodedAuthority(), true);
    }

    public static void postMessage(WebView view, String data, String sourceOrigin,
                                   boolean isMainFrame) throws Throwable {
        InvocationHandler message = (proxy, method, args) -> switch (method.getName()) {
            case "getData" -> data;
            case "getPorts" -> new InvocationHandler[0];
            default -> throw new UnsupportedOperationException(method.getName());
        };
        // getOrCreatePeer is the reply proxy's only call here.
        InvocationHandler replyProxy = (proxy, method, args) -> ((Callable<?>) args[0]).call();
        Method onPostMessage = WebMessageListenerBoundaryInterface.class.getMethod("onPostMessage",
                WebView.class, InvocationHandler.class, Uri.class, boolean.class,
                InvocationHandler.class);
        LISTENERS.get(view).handler().invoke(null, onPostMessage,
                new Object[] {view, message, Uri.parse(sourceOrigin), isMainFrame, replyProxy});
    }
}
