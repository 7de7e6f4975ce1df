package com.torlenor.video.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torlenor.video.stubs.AndroidKeyStoreProvider;
import com.torlenor.video.stubs.AppRun;
import com.torlenor.video.stubs.LibraryServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // Nothing listens on port 1, so a play request fails without a server.
    private static final String SITE = "https://127.0.0.1:1";

    /**
     * Kept after setup so a test can pause and resume the same activity.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Stays null in tests that never start LibraryServer, and stopServer skips it then.
     */
    private LibraryServer server;
    /**
     * Cookie value of the logged-in session, needed to read the server's stored history.
     */
    private String session;
    /**
     * Set by the create listener in play to each MediaPlayer the app creates, so after a second
     * play it holds the new player.
     */
    private MediaPlayer player;

    /**
     * Runs after every test, passed or failed, so no server outlives its test.
     */
    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    private MainActivity start(String address) {
        // A null address leaves the preference unset, and
        // opensDefaultSiteWithBridgeForItsOriginOnly expects the activity to fall back to
        // BuildConfig.API_BASE_URL then.
        if (address != null) prefs().edit().putString("apiBase", address).commit();
        // setup() runs create, start and resume and makes the window visible, so the views exist
        // when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** The library server stand-in with episode ep1, logged in as the page would. */
    private MainActivity startWithServer() throws Exception {
        server = LibraryServer.start();
        // The url is relative, and the tests pass server.origin() + /media/ep1.mp4 to play, so
        // they expect the app to resolve it against the site.
        server.addEpisode("ep1", "mp4", "media/ep1.mp4");
        // A one-hour session, with its cookie put in the WebView jar as the page would have it.
        session = AppRun.logIn(server, 3600);
        return start(server.origin());
    }

    /** The page asks to play; the host creates the surface and knows the media. */
    private void play(MainActivity activity, String episodeId, String mediaUrl) throws Throwable {
        // Gives the shadow player a 600 000 ms duration and no preparation delay for this url, the
        // duration the history tests read back as durationMs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mediaUrl),
                new ShadowMediaPlayer.MediaInfo(600_000, 0));
        // Catches each player the app makes, so the assertions can inspect it.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        // The id is spliced into the JSON raw, so it must not contain quotes.
        SupportLibReflectionUtil.postMessage(page(activity),
                "{\"action\":\"play\",\"episodeId\":\"" + episodeId + "\"}");
        // The surface appears only after the playback request has come back on another thread,
        // hence the polling wait.
        await(() -> !views(activity.findViewById(android.R.id.content), SurfaceView.class).isEmpty());
        SurfaceView surface = surface(activity);
        // The fake holder records callbacks but never fires them, so surface creation is signalled
        // by hand.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // Runs whatever the app posted when the surface came up, before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SurfaceView surface(MainActivity activity) {
        // The first SurfaceView in tree order; if no surface is up yet, get(0) throws
        // IndexOutOfBoundsException.
        return views(activity.findViewById(android.R.id.content), SurfaceView.class).get(0);
    }

    /**
     * Polls every 10 ms for up to 10 s, idling the main looper before each check so callbacks
     * posted from network threads get to run. On timeout the latest toast goes into the message,
     * because the app reports failures as toasts.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
            }
            Thread.sleep(10);
        }
    }

    /** Waits until the save in flight, if any, has ended. */
    private static void awaitSaved(MainActivity activity) throws InterruptedException {
        // Reads the activity's private progressSavePending flag by reflection, so renaming that
        // field breaks this helper.
        await(() -> !(boolean) ReflectionHelpers.getField(activity, "progressSavePending"));
    }

    /**
     * Null until the app's first save for ep1 lands, or until putHistory stores one.
     */
    private JSONObject history() {
        return server.history(session, "ep1");
    }

    private static String lastScript(MainActivity activity) {
        // Events to the page are checked through the last script the WebView evaluated, so only
        // the most recent one is visible.
        return shadowOf(page(activity)).getLastEvaluatedJavascript();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("torlenor-client", Context.MODE_PRIVATE);
    }

    /**
     * Depth-first with the parent before its children, so get(0) is the first match in layout
     * order; a view that is not a ViewGroup yields at most itself.
     */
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

    /**
     * Buttons are TextViews too, so an error screen reads as its message followed by the button
     * labels.
     */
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
            // contentEquals compares the whole label with the CharSequence the button holds.
            if (text.contentEquals(view.getText())) return view;
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * Only the url, the main-frame flag and the gesture flag vary; otherwise the request is a
     * plain GET with no headers that was not redirected.
     */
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

    /**
     * Counts the dialogs ShadowDialog has recorded as shown during this test.
     */
    private static int dialogs() {
        return ShadowDialog.getShownDialogs().size();
    }

    @Test
    public void notHttpsSiteRootShowsErrorScreen() {
        // The address is stored before the activity starts, and the test expects the activity to
        // refuse it and show the error screen in place of a WebView.
        MainActivity activity = start("http://example.test");
        assertEquals(List.of("片库地址需要是 HTTP 或 HTTPS 站点根地址。", "重试", "服务设置"), texts(activity));
    }

    @Test
    public void opensDefaultSiteWithBridgeForItsOriginOnly() {
        WebView page = page(start(null));
        // The page is the base address plus a slash; the bridge object is TorlenorTV, and its
        // allowed origins are exactly the base.
        assertEquals(BuildConfig.API_BASE_URL + "/", shadowOf(page).getLastLoadedUrl());
        assertEquals("TorlenorTV", SupportLibReflectionUtil.objectName(page));
        assertEquals(Set.of(BuildConfig.API_BASE_URL), SupportLibReflectionUtil.allowedOrigins(page));
    }

    @Test
    public void failedMainFrameLoadShowsErrorScreenWithRetryAndSettings() {
        MainActivity activity = start(SITE);
        WebView page = page(activity);
        var client = shadowOf(page).getWebViewClient();
        // An error on a subresource, which is not the main frame, must leave the same WebView in
        // place; only the main-frame error below swaps in the error screen. The error argument is
        // null throughout.
        client.onReceivedError(page, request(SITE + "/app.js", false, false), null);
        assertEquals(page, page(activity));
        client.onReceivedError(page, request(SITE + "/", true, false), null);
        assertEquals(List.of("无法连接片库服务。", "重试", "服务设置"), texts(activity));

        // Retry replaces the WebView with a new one that loads the site root again.
        button(activity, "重试").performClick();
        WebView reopened = page(activity);
        assertEquals(SITE + "/", shadowOf(reopened).getLastLoadedUrl());
        // The replaced WebView's errors no longer count.
        client.onReceivedError(page, request(SITE + "/", true, false), null);
        assertEquals(reopened, page(activity));

        // A new main-frame failure on the replacement brings the error screen back, so its
        // settings button can be pressed.
        shadowOf(reopened).getWebViewClient()
                .onReceivedError(reopened, request(SITE + "/", true, false), null);
        button(activity, "服务设置").performClick();
        assertEquals(1, dialogs());
    }

    @Test
    public void linksStayOpenInBrowserOrAreCancelled() {
        MainActivity activity = start(SITE);
        WebView page = page(activity);
        var client = shadowOf(page).getWebViewClient();
        // Same-origin main-frame navigation and subframe loads from anywhere return false and stay
        // in the WebView. Another origin without a user gesture, and an intent: url even with one,
        // are cancelled, and none of these starts an activity.
        assertFalse(client.shouldOverrideUrlLoading(page, request(SITE + "/shows", true, true)));
        assertFalse(client.shouldOverrideUrlLoading(page, request("https://ads.example/", false, false)));
        assertTrue(client.shouldOverrideUrlLoading(page, request("https://other.example/a", true, false)));
        assertTrue(client.shouldOverrideUrlLoading(page, request("intent://x", true, true)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With a gesture, another origin is still cancelled in the WebView but handed to a browser
        // through ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(page, request("https://other.example/a", true, true)));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://other.example/a"), browser.getData());

        // From here Robolectric throws ActivityNotFoundException when nothing resolves the intent,
        // so the app's no-browser toast path runs.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(page, request("http://other.example/", true, true)));
        assertEquals("没有可打开链接的浏览器", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsMessageSavesAddressAndReopensPage() throws Throwable {
        MainActivity activity = start(SITE);
        SupportLibReflectionUtil.postMessage(page(activity), "{\"action\":\"settings\"}");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The trailing slash and space are expected to be trimmed: the stored value has neither,
        // and the page reloads at that value plus a slash.
        views(dialog.getWindow().getDecorView(), EditText.class).get(0).setText("https://127.0.0.1:2/ ");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://127.0.0.1:2", prefs().getString("apiBase", null));
        assertEquals("https://127.0.0.1:2/", shadowOf(page(activity)).getLastLoadedUrl());

        SupportLibReflectionUtil.postMessage(page(activity), "{\"action\":\"settings\"}");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // An address with a path is refused with a toast, and the stored address stays as it was.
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
        // Wrong origin, then not the main frame, then an extra key, then a message padded past 500
        // characters: none of these may open the settings dialog.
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
        // The count stays at 2 because the request for ep_01.v2 has not ended when settings is
        // posted, with no idling in between.
        SupportLibReflectionUtil.postMessage(page, "{\"action\":\"play\",\"episodeId\":\"ep_01.v2\"}");
        SupportLibReflectionUtil.postMessage(page, settings);
        assertEquals(2, dialogs());
    }

    @Test
    public void playMessageOpensPlayerAndResumesFromStoredPosition() throws Throwable {
        MainActivity activity = startWithServer();
        // Another device's history at 120 of 600 seconds; the player is expected to seek there,
        // within 100 ms, and announce it in a toast.
        server.putHistory(session, "ep1", 120_000, 600_000);
        play(activity, "ep1", server.origin() + "/media/ep1.mp4");
        // While the video plays, the WebView is removed from the view tree altogether.
        assertTrue(views(activity.findViewById(android.R.id.content), WebView.class).isEmpty());
        assertEquals(Uri.parse(server.origin() + "/media/ep1.mp4"), shadowOf(player).getSourceUri());
        assertTrue(player.isPlaying());
        assertEquals(120_000, player.getCurrentPosition(), 100);
        assertEquals("已从上次观看位置继续", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void progressIsSavedOnTickAndOnBack() throws Throwable {
        MainActivity activity = startWithServer();
        play(activity, "ep1", server.origin() + "/media/ep1.mp4");
        // Advancing the main looper clock by 15 s also advances the shadow player, so the first
        // periodic save reports about 15 000 ms. The server turns version 0 into 1, and the app
        // sends sequence 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        await(() -> history() != null);
        assertEquals(1, history().getLong("sequence"));
        assertEquals(1, history().getLong("version"));
        assertEquals(15_000, history().getLong("positionMs"), 100);
        assertEquals(600_000, history().getLong("durationMs"));
        // Waiting for the first save to end means the server holds version 1 when the back press
        // saves again.
        awaitSaved(activity);

        // Three more seconds give 18 000 ms; the back-press save carries sequence 2, and the
        // server raises the version to 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        activity.onBackPressed();
        await(() -> history().optLong("sequence") == 2);
        assertEquals(2, history().getLong("version"));
        assertEquals(18_000, history().getLong("positionMs"), 100);
        // Only a minimum length is checked for the playbackId the app sends.
        assertTrue(history().getString("playbackId").length() >= 8);
    }

    @Test
    public void leavingPlayerReturnsToPageAndBackWalksHistory() throws Throwable {
        MainActivity activity = startWithServer();
        play(activity, "ep1", server.origin() + "/media/ep1.mp4");
        activity.onBackPressed();
        // Leaving the player tells the page through an evaluated script that dispatches
        // torlenor-player-state with detail returned, and it puts the WebView back.
        assertTrue(lastScript(activity).contains("torlenor-player-state',{detail:\"returned\"}"));
        assertFalse(views(activity.findViewById(android.R.id.content), WebView.class).isEmpty());

        play(activity, "ep1", server.origin() + "/media/ep1.mp4");
        // A what of 1 and an extra of -1004 are MediaPlayer's MEDIA_ERROR_UNKNOWN and
        // MEDIA_ERROR_IO; the toast shows both numbers, and the page gets detail failed.
        shadowOf(player).invokeErrorListener(1, -1004);
        assertEquals("播放失败（1/-1004），请检查片源编码或播放地址", ShadowToast.getTextOfLatestToast());
        WebView page = page(activity);
        assertTrue(lastScript(activity).contains("{detail:\"failed\"}"));
        // When the page has history, back calls goBack once; when it has none, back finishes the
        // activity.
        shadowOf(page).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        shadowOf(page).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backgroundPausesAndForegroundResumesOnlyWhatPauseStopped() throws Throwable {
        MainActivity activity = startWithServer();
        play(activity, "ep1", server.origin() + "/media/ep1.mp4");
        // After 4 s of playback, pausing the activity pauses the player and saves progress at
        // about 4 000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        controller.pause();
        assertFalse(player.isPlaying());
        await(() -> history() != null);
        assertEquals(4_000, history().getLong("positionMs"), 100);
        // The player was playing when the activity paused, so resume starts it again.
        controller.resume();
        assertTrue(player.isPlaying());

        // Backgrounding destroys the surface; the new one re-attaches the same player.
        MediaPlayer playing = player;
        // The SurfaceView stays in the tree; only its surface is destroyed and created again
        // below.
        SurfaceView surface = surface(activity);
        controller.pause();
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(surface.getHolder());
        }
        controller.resume();
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // No new MediaPlayer was created across the surface cycle.
        assertSame(playing, player);
        assertTrue(player.isPlaying());

        // Paused by hand before the activity pauses, so resume must leave it paused.
        player.pause();
        controller.pause();
        controller.resume();
        assertFalse(player.isPlaying());
    }

    @Test
    public void surfaceKeepsVideoAspectInsideContainer() throws Throwable {
        MainActivity activity = startWithServer();
        play(activity, "ep1", server.origin() + "/media/ep1.mp4");
        // Sets the video size through the shadow's private fields by reflection; 640 by 480 is a
        // 4:3 picture.
        ReflectionHelpers.setField(shadowOf(player), "videoWidth", 640);
        ReflectionHelpers.setField(shadowOf(player), "videoHeight", 480);
        SurfaceView surface = surface(activity);
        FrameLayout container = (FrameLayout) surface.getParent();
        // Laying out the container is expected to resize the surface. A 1920 by 1080 box is wider
        // than 4:3, so the height limits it and the width is 1080 × 640 / 480 = 1440.
        container.layout(0, 0, 1920, 1080);
        assertEquals(1440, surface.getLayoutParams().width);
        assertEquals(1080, surface.getLayoutParams().height);
        // A 1000 by 1000 box is narrower than 4:3, so the width limits it and the height is 1000 ×
        // 480 / 640 = 750.
        container.layout(0, 0, 1000, 1000);
        assertEquals(1000, surface.getLayoutParams().width);
        assertEquals(750, surface.getLayoutParams().height);
    }

    @Test
    public void expiredSessionOnHistoryEndsSessionButPlays() throws Throwable {
        server = LibraryServer.start();
        // An absolute url on port 1, which the test expects the app to hand to the player as
        // given.
        server.addEpisode("ep1", "mp4", "https://127.0.0.1:1/ep1.mp4");
        // The session expired 60 s ago, so LibraryServer answers every session call with 401 while
        // the cookie still sits in the jar; the returned token is not needed.
        AppRun.logIn(server, -60);
        MainActivity activity = start(server.origin());
        play(activity, "ep1", "https://127.0.0.1:1/ep1.mp4");
        // Playback still starts, and the activity's private memberCookie is expected to be cleared
        // to the empty string.
        assertTrue(player.isPlaying());
        assertEquals("", ReflectionHelpers.getField(activity, "memberCookie"));
    }

    @Test
    public void failedPlaybackToastsServerMessageElseErrorElseStatus() throws Throwable {
        MainActivity activity = startWithServer();
        // These contexts are longer prefixes than the server's catch-all / context, so the JDK
        // server routes these paths to them.
        answer("/api/v1/episodes/broken/playback", 500, "{\"error\":\"boom\"}");
        answer("/api/v1/episodes/bare/playback", 503, "");
        // nope is unknown to LibraryServer, whose 404 body carries a message field; broken's body
        // has only an error field; bare has no body at all, so the app falls back to the status.
        String[][] cases = {{"nope", "没有这一集"}, {"broken", "boom"}, {"bare", "HTTP 503"}};
        for (String[] expected : cases) {
            SupportLibReflectionUtil.postMessage(page(activity),
                    "{\"action\":\"play\",\"episodeId\":\"" + expected[0] + "\"}");
            // Each case waits for its own toast text, then checks that the page was told failed.
            await(() -> expected[1].equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(lastScript(activity).contains("{detail:\"failed\"}"));
        }
    }

    /**
     * Adds a fixed reply for one path. An empty body is sent with length -1, which the JDK server
     * takes as no body, and the connection is closed as in LibraryServer's own replies.
     */
    private void answer(String path, int status, String body) {
        server.http.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Connection", "close");
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    /** Records the headers that the app hands the player with its data source. */
    @Implements(MediaPlayer.class)
    public static class HeaderRecordingPlayer extends ShadowMediaPlayer {
        /**
         * One entry per call of the three-argument setDataSource, in call order; other overloads
         * are not recorded.
         */
        static final List<Map<String, String>> HEADERS = new ArrayList<>();

        @Implementation
        protected void setDataSource(Context context, Uri uri, Map<String, String> headers)
                throws IOException {
            HEADERS.add(headers);
            // The shadow's own handling still runs, so the media info registered in play applies.
            super.setDataSource(context, uri, headers);
        }
    }

    @Test
    @Config(shadows = HeaderRecordingPlayer.class)
    public void sessionCookieGoesOnlyToSameOriginMedia() throws Throwable {
        MainActivity activity = startWithServer();
        // A second episode, only in hls and on another host.
        server.addEpisode("cdn", "hls", "https://cdn.example/cdn.m3u8");
        // Back leaves the player before the second episode starts, so exactly two sources are
        // recorded.
        play(activity, "ep1", server.origin() + "/media/ep1.mp4");
        activity.onBackPressed();
        play(activity, "cdn", "https://cdn.example/cdn.m3u8");
        // Same-origin media gets the session cookie and android-allow-cross-domain-redirect set to
        // 0; the other host gets an empty map, neither null nor the cookie.
        assertEquals(List.of(Map.of("Cookie", LibraryServer.SESSION_COOKIE + "=" + session,
                "android-allow-cross-domain-redirect", "0"), Map.of()), HeaderRecordingPlayer.HEADERS);
    }

    /** Stores the session as an older version of the app did: AES/GCM under the Keystore alias. */
    private static void storeLegacySession(String cookie) throws Exception {
        // AndroidKeyStoreProvider takes the place of the device's key store here; the key itself
        // comes from the default AES provider and is only stored under the alias.
        AndroidKeyStoreProvider.install();
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey key = generator.generateKey();
        keys.setKeyEntry("torlenor-member-cookie", key, null, null);
        // GCM picks a fresh random IV at init, so it is read back from the cipher and saved next
        // to the ciphertext, which includes the authentication tag.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        prefs().edit()
                .putString("memberCookieIv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .putString("memberCookieCiphertext", Base64.encodeToString(
                        cipher.doFinal(cookie.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP))
                .commit();
    }

    private static boolean legacySessionStored() {
        // True only while both parts remain; the tests expect the app to remove both together.
        return prefs().contains("memberCookieIv") && prefs().contains("memberCookieCiphertext");
    }

    private static void awaitPage(MainActivity activity, String url) throws InterruptedException {
        await(() -> url.equals(shadowOf(page(activity)).getLastLoadedUrl()));
    }

    /** The WebView's jar, keeping each cookie line as set. */
    public static class RecordingJar extends RoboCookieManager {
        /**
         * Each cookie line in the order setCookie received them, attributes included.
         */
        final List<String> lines = new ArrayList<>();

        @Override
        public void setCookie(String url, String value) {
            lines.add(value);
            super.setCookie(url, value);
        }
    }

    @Test
    public void storedLegacySessionMovesIntoWebViewJar() throws Exception {
        RecordingJar jar = new RecordingJar();
        // Replaces the shadow's static cookie manager, so CookieManager.getInstance() returns this
        // jar for the rest of the test.
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", jar);
        server = LibraryServer.start();
        // A 600 s session that the server knows, held only in the legacy store and not in the jar.
        session = server.logIn(600);
        storeLegacySession(session);
        MainActivity activity = start(server.origin());
        awaitPage(activity, server.origin() + "/");
        // Max-Age may be 599 or 600, because a second boundary can pass between logging in and the
        // cookie being written.
        assertTrue(jar.lines.get(0).matches(LibraryServer.SESSION_COOKIE + "=" + session
                + "; Path=/; HttpOnly; SameSite=Strict; Max-Age=(599|600); Secure"));
        // The jar gives back only name=value, with the attributes stripped.
        assertEquals(LibraryServer.SESSION_COOKIE + "=" + session,
                CookieManager.getInstance().getCookie(server.origin()));
        assertFalse(legacySessionStored());
    }

    @Test
    public void legacySessionIsDroppedOnRejectionOrJarSessionAndKeptOnNetworkFailure()
            throws Exception {
        server = LibraryServer.start();
        // The server has no such session and answers 401, so the legacy copy is dropped and no
        // cookie is written.
        storeLegacySession("unknown-session");
        awaitPage(start(server.origin()), server.origin() + "/");
        assertFalse(legacySessionStored());
        assertEquals(null, CookieManager.getInstance().getCookie(server.origin()));

        // Nothing listens on SITE's port, so the check fails on the network and the legacy copy is
        // kept.
        storeLegacySession("any-session");
        awaitPage(start(SITE), SITE + "/");
        assertTrue(legacySessionStored());

        // With a session cookie already in the jar for SITE, the legacy copy is dropped, and the
        // page loads right away without any wait.
        CookieManager.getInstance().setCookie(SITE, LibraryServer.SESSION_COOKIE + "=web; Secure");
        assertEquals(SITE + "/", shadowOf(page(start(SITE))).getLastLoadedUrl());
        assertFalse(legacySessionStored());
    }
}
