package com.torlenor.video.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // Nothing listens on port 1, so a play request fails without a server.
    private static final String SITE = "https://127.0.0.1:1";

    private static MainActivity start(String address) {
        if (address != null) prefs().edit().putString("apiBase", address).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("torlenor-client", Context.MODE_PRIVATE);
    }

    private static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    private static List<String> texts(MainActivity activity) {
        List<String> found = new ArrayList<>();
        for (TextView view : views(activity.findViewById(android.R.id.content), TextView.class)) {
            found.add(view.getText().toString());
        }
        return found;
    }

    private static WebView page(MainActivity activity) {
        return views(activity.findViewById(android.R.id.content), WebView.class).get(0);
    }

    private static Button button(MainActivity activity, String text) {
        for (Button view : views(activity.findViewById(android.R.id.content), Button.class)) {
            if (text.contentEquals(view.getText())) return view;
        }
        throw new AssertionError("no button " + text);
    }

    private static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static int dialogs() {
        return ShadowDialog.getShownDialogs().size();
    }

    @Test
    public void notHttpsSiteRootShowsErrorScreen() {
        MainActivity activity = start("http://example.test");
        assertEquals(List.of("片库地址需要是 HTTP 或 HTTPS 站点根地址。", "重试", "服务设置"), texts(activity));
    }

    @Test
    public void opensDefaultSiteWithBridgeForItsOriginOnly() {
        WebView page = page(start(null));
        assertEquals(BuildConfig.API_BASE_URL + "/", shadowOf(page).getLastLoadedUrl());
        assertEquals("TorlenorTV", SupportLibReflectionUtil.objectName(page));
        assertEquals(Set.of(BuildConfig.API_BASE_URL), SupportLibReflectionUtil.allowedOrigins(page));
    }

    @Test
    public void failedMainFrameLoadShowsErrorScreenWithRetryAndSettings() {
        MainActivity activity = start(SITE);
        WebView page = page(activity);
        var client = shadowOf(page).getWebViewClient();
        client.onReceivedError(page, request(SITE + "/app.js", false, false), null);
        assertEquals(page, page(activity));
        client.onReceivedError(page, request(SITE + "/", true, false), null);
        assertEquals(List.of("无法连接片库服务。", "重试", "服务设置"), texts(activity));

        button(activity, "重试").performClick();
        WebView reopened = page(activity);
        assertEquals(SITE + "/", shadowOf(reopened).getLastLoadedUrl());
        // The replaced WebView's errors no longer count.
        client.onReceivedError(page, request(SITE + "/", true, false), null);
        assertEquals(reopened, page(activity));

        shadowOf(reopened).getWebViewClient().onReceivedError(reopened, request(SITE + "/", true, false), null);
        button(activity, "服务设置").performClick();
        assertEquals(1, dialogs());
    }

    @Test
    public void linksStayOpenInBrowserOrAreCancelled() {
        MainActivity activity = start(SITE);
        WebView page = page(activity);
        var client = shadowOf(page).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(page, request(SITE + "/shows", true, true)));
        assertFalse(client.shouldOverrideUrlLoading(page, request("https://ads.example/", false, false)));
        assertTrue(client.shouldOverrideUrlLoading(page, request("https://other.example/a", true, false)));
        assertTrue(client.shouldOverrideUrlLoading(page, request("intent://x", true, true)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(page, request("https://other.example/a", true, true)));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://other.example/a"), browser.getData());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(page, request("http://other.example/", true, true)));
        assertEquals("没有可打开链接的浏览器", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsMessageSavesAddressAndReopensPage() throws Throwable {
        MainActivity activity = start(SITE);
        SupportLibReflectionUtil.postMessage(page(activity), "{\"action\":\"settings\"}");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        views(dialog.getWindow().getDecorView(), EditText.class).get(0).setText("https://127.0.0.1:2/ ");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://127.0.0.1:2", prefs().getString("apiBase", null));
        assertEquals("https://127.0.0.1:2/", shadowOf(page(activity)).getLastLoadedUrl());

        SupportLibReflectionUtil.postMessage(page(activity), "{\"action\":\"settings\"}");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        views(dialog.getWindow().getDecorView(), EditText.class).get(0).setText("https://127.0.0.1:2/tv");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("地址需要以 http:// 或 https:// 开头", ShadowToast.getTextOfLatestToast());
        assertEquals("https://127.0.0.1:2", prefs().getString("apiBase", null));
    }

    @Test
    public void bridgeIgnoresMessagesOutsideItsRules() throws Throwable {
        WebView page = page(start("https://tv.example"));
        String settings = "{\"action\":\"settings\"}";
        SupportLibReflectionUtil.postMessage(page, settings, "https://other.example", true);
        SupportLibReflectionUtil.postMessage(page, settings, "https://tv.example", false);
        SupportLibReflectionUtil.postMessage(page, "{\"action\":\"settings\",\"x\":1}");
        SupportLibReflectionUtil.postMessage(page, "{\"action\":\"settings\"" + " ".repeat(500) + "}");
        assertEquals(0, dialogs());
        // The default port counts as the same origin.
        SupportLibReflectionUtil.postMessage(page, settings, "https://tv.example:443", true);
        assertEquals(1, dialogs());

        // A rejected episode id starts nothing, so the next command is still taken; an accepted
        // one blocks commands until its request ends.
        SupportLibReflectionUtil.postMessage(page, "{\"action\":\"play\",\"episodeId\":\".x\"}");
        SupportLibReflectionUtil.postMessage(page, settings);
        assertEquals(2, dialogs());
        SupportLibReflectionUtil.postMessage(page, "{\"action\":\"play\",\"episodeId\":\"ep_01.v2\"}");
        SupportLibReflectionUtil.postMessage(page, settings);
        assertEquals(2, dialogs());
    }
}
