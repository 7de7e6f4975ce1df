/*
 * The start: runs MainActivity in Robolectric with the stand-ins in place, as a device would hold
 * it, and prints what the screen holds. The address setting points at the library server
 * stand-in on this machine, and the page has logged in to it. The README's start command runs it.
 */
package com.torlenor.video.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.torlenor.video.client.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() throws Exception {
        AndroidKeyStoreProvider.install();
        LibraryServer server = LibraryServer.start();
        try {
            logIn(server, 3600);
            RuntimeEnvironment.getApplication()
                    .getSharedPreferences("torlenor-client", Context.MODE_PRIVATE).edit()
                    .putString("apiBase", server.origin()).commit();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.print(describe(activity.findViewById(android.R.id.content), ""));
        } finally {
            server.stop();
        }
    }

    /** Logs in as the page would: a session from the server, its cookie in the WebView's jar. */
    public static String logIn(LibraryServer server, long seconds) {
        String session = server.logIn(seconds);
        CookieManager.getInstance().setCookie(server.origin(),
                LibraryServer.SESSION_COOKIE + "=" + session + "; Path=/; Secure; HttpOnly");
        return session;
    }

    private static String describe(View view, String indent) {
        StringBuilder out = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view instanceof TextView) out.append(" \"").append(((TextView) view).getText()).append('"');
        if (view instanceof WebView) out.append(' ').append(((WebView) view).getUrl());
        out.append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(describe(((ViewGroup) view).getChildAt(i), indent + "  "));
            }
        }
        return out.toString();
    }
}
