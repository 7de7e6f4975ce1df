/*
 * Stand-in hook for the host: Robolectric's WebView answers getWebViewClassLoader() with null, so
 * androidx.webkit finds no support-library glue. This shadow, listed in robolectric.properties,
 * answers with the loader that holds the glue stand-in (SupportLibReflectionUtil).
 */
package com.torlenor.video.stubs;

import android.webkit.WebView;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class GlueWebViewShadow extends ShadowWebView {
    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return SupportLibReflectionUtil.class.getClassLoader();
    }
}
