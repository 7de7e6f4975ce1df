/*
 * Hosts the library site in a WebView and plays episodes natively when the page asks for it. The
 * page posts small JSON commands through a web message listener. A "play" command fetches a
 * playback URL and saved history on the single `io` thread, then swaps the content view to a
 * SurfaceView driven by a MediaPlayer; back navigation, completion or an error restores the page
 * and dispatches a state event into it. The member session cookie is read from the WebView cookie
 * store, or migrated from an encrypted preference, and is attached to API calls and to same-origin
 * media requests. While a video plays, progress is PUT to the history API every 15 seconds, on
 * pause and at completion.
 */
package com.torlenor.video.client;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Work is split between two threads: network calls run one at a time on `io`, and their results
 * are applied on the UI thread through runOnUiThread, which is also where all view and player
 * state is changed.
 */
public final class MainActivity extends FragmentActivity {
    private static final String PREFS = "torlenor-client";
    private static final String API_BASE = "apiBase";
    private static final String MEMBER_IV = "memberCookieIv";
    private static final String MEMBER_COOKIE = "memberCookieCiphertext";
    private static final String KEY_ALIAS = "torlenor-member-cookie";
    /**
     * A single thread runs every network call in order, so playback lookups, session migration and
     * progress saves never overlap; it is shut down in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True for the "tv" build profile; it switches focus handling, the name of the injected
     * message object and the player layout, which has no toolbar on TV.
     */
    private boolean tv;
    /**
     * Set when a play command is accepted and cleared on the UI thread when the lookup ends; while
     * it is set, page messages are ignored so a double tap cannot open two players.
     */
    private boolean openingPlayer;
    private boolean resumePlayerOnForeground;
    /**
     * MediaPlayer queries such as getDuration are valid only after preparation, so every player
     * call in this class is guarded by this flag.
     */
    private boolean playerPrepared;
    private String apiBase;
    /**
     * Holds only the value of the torlenor_member_session cookie; an empty string means signed
     * out, and request() then sends no Cookie or CSRF header.
     */
    private String memberCookie = "";
    private String csrfToken = "";
    private WebView sharedPage;
    private FrameLayout sharedRoot;
    private SurfaceView playerSurface;
    private MediaPlayer mediaPlayer;
    /**
     * The page URL when play was requested; if the page has navigated elsewhere by the time the
     * lookup finishes, the player is not opened.
     */
    private String playerPageURL;
    private boolean playerFullscreen;
    private JSONObject currentEpisode;
    private String currentPlaybackId = "";
    /**
     * Position from saved history, applied once when the player is prepared.
     */
    private long resumePositionMs;
    /**
     * Starts as the duration from history and is replaced by the player's own duration once it is
     * prepared.
     */
    private long progressDurationMs;
    /**
     * Only touched on the UI thread, so at most one progress save is ever in flight; a save
     * requested meanwhile is dropped rather than queued.
     */
    private boolean progressSavePending;

    /**
     * Saves progress and re-posts itself every 15 seconds while a prepared player exists;
     * releasePlayer and onDestroy remove it.
     */
    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            saveCurrentProgress();
            if (mediaPlayer != null && playerPrepared) {
                mainHandler.postDelayed(this, 15_000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tv = "tv".equals(BuildConfig.DEVICE_PROFILE);
        // The saved site address wins over the build-time default; showSettings is the only place
        // that writes it.
        apiBase = getSharedPreferences(PREFS, MODE_PRIVATE)
            .getString(API_BASE, BuildConfig.API_BASE_URL);
        openSharedPage();
    }

    @Override
    protected void onDestroy() {
        // The player is released before the page is destroyed, and pending ticks are removed
        // before `io` stops, so no tick can queue work on a dead executor.
        releasePlayer();
        destroySharedPage();
        mainHandler.removeCallbacks(progressTicker);
        io.shutdownNow();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Position is captured before pausing, while the player still reports its live state.
        saveCurrentProgress();
        // Remembers whether the video was actually playing, so onResume does not start a video the
        // user had paused.
        resumePlayerOnForeground = mediaPlayer != null
                && playerPrepared
                && mediaPlayer.isPlaying();
        if (resumePlayerOnForeground) mediaPlayer.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (resumePlayerOnForeground && mediaPlayer != null && playerPrepared) {
            mediaPlayer.start();
            resumePlayerOnForeground = false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the player, then walks the page's own history, and only then falls
        // through to the default behaviour.
        if (playerSurface != null) {
            saveCurrentProgress();
            returnFromPlayer("returned");
        } else if (sharedPage != null && sharedPage.canGoBack()) {
            sharedPage.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private static boolean webURL(Uri u) {
        return u != null && u.getHost() != null && u.getUserInfo() == null
                && ("https".equalsIgnoreCase(u.getScheme())
                    || "http".equalsIgnoreCase(u.getScheme()));
    }

    private static int effectivePort(Uri u) {
        return u.getPort() >= 0 ? u.getPort()
                : "https".equalsIgnoreCase(u.getScheme()) ? 443 : 80;
    }

    private static boolean sameOrigin(Uri a, Uri b) {
        return webURL(a) && webURL(b)
                && a.getScheme().equalsIgnoreCase(b.getScheme())
                && a.getHost().equalsIgnoreCase(b.getHost())
                && effectivePort(a) == effectivePort(b);
    }

    /**
     * Rebuilds the page from scratch each time it is called (first start, retry, settings change),
     * destroying any previous WebView first.
     */
    private void openSharedPage() {
        destroySharedPage();
        Uri siteURL = Uri.parse(apiBase);
        if (!webURL(siteURL)
                || !"https".equalsIgnoreCase(siteURL.getScheme())
                || (siteURL.getPath() != null && !siteURL.getPath().isEmpty())
                || siteURL.getQuery() != null || siteURL.getFragment() != null) {
            showSharedPageError("片库地址需要是 HTTP 或 HTTPS 站点根地址。");
            return;
        }
        // Page-to-app commands depend on this feature, so without it the page is not loaded at
        // all.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            showSharedPageError("请更新 Android System WebView 后重试。");
            return;
        }
        WebView webView = new WebView(this);
        sharedPage = webView;
        if (tv) webView.setFocusableInTouchMode(true);
        sharedRoot = new FrameLayout(this);
        sharedRoot.setBackgroundColor(getColor(R.color.shell_background));
        sharedRoot.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(sharedRoot);
        // The window draws edge to edge and the root is padded by hand; the bottom uses whichever
        // is taller, the system bars or the keyboard, so page inputs stay above the IME, and
        // consuming the insets stops the WebView from applying them twice.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(sharedRoot, (view, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            view.setPadding(systemBars.left, systemBars.top, systemBars.right,
                    Math.max(systemBars.bottom, keyboard.bottom));
            return WindowInsetsCompat.CONSUMED;
        });
        ViewCompat.requestApplyInsets(sharedRoot);
        webView.setBackgroundColor(getColor(R.color.shell_background));
        // The page needs JavaScript and DOM storage; file and content access are off, and
        // third-party cookies are refused for this WebView.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowContentAccess(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri nextURL = request.getUrl();
                if (!request.isForMainFrame() || sameOrigin(nextURL, siteURL)) {
                    return false;
                }
                if (webURL(nextURL) && request.hasGesture()) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, nextURL));
                    } catch (ActivityNotFoundException error) {
                        toast("没有可打开链接的浏览器");
                    }
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                // Only a failure of the main document of the current WebView replaces the view;
                // subresource failures and errors from a replaced WebView are ignored.
                if (request.isForMainFrame() && view == sharedPage) {
                    showSharedPageError("无法连接片库服务。");
                }
            }
        });
        if (tv) webView.requestFocus();
        String expectedOrigin = siteURL.getScheme() + "://" + siteURL.getEncodedAuthority();
        WebViewCompat.addWebMessageListener(
                webView,
                tv ? "TorlenorTV" : "TorlenorNative",
                Collections.singleton(expectedOrigin),
                (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
                    // Origin and main-frame status are checked again here, and messages from a
                    // WebView that has since been replaced are dropped.
                    if (!isMainFrame || !sameOrigin(siteURL, sourceOrigin)
                            || view != sharedPage) return;
                    if (openingPlayer || playerSurface != null) return;
                    String data = message.getData();
                    // Messages over 512 characters are ignored before any parsing.
                    if (data == null || data.length() > 512) return;
                    try {
                        JSONObject command = new JSONObject(data);
                        String action = command.optString("action");
                        // Only two exact shapes are accepted, {"action":"settings"} and
                        // {"action":"play","episodeId":"..."}; the length checks reject any extra
                        // key.
                        if ("settings".equals(action) && command.length() == 1) {
                            showSettings();
                        } else if ("play".equals(action)
                                && command.length() == 2
                                && command.opt("episodeId") instanceof String) {
                            String episodeId = command.getString("episodeId");
                            // The id must be 1 to 128 characters from letters, digits, '_', '-'
                            // and '.', and must not start with '.'; "ep_01.v2" passes, while ".x"
                            // or an empty id is ignored.
                            if (!episodeId.matches(
                                "[A-Za-z0-9_-][A-Za-z0-9_.-]{0,127}"
                            )) return;
                            openingPlayer = true;
                            playerPageURL = view.getUrl();
                            // Copies the WebView's current session cookie into memberCookie before
                            // the background requests read it.
                            syncWebSession();
                            playEpisode(new JSONObject().put("id", episodeId));
                        }
                    } catch (JSONException ignored) {
                        // 非法消息只被忽略，不会影响 Web 页面自身的状态。
                    }
                });
        migrateLegacySession(webView);
    }

    /**
     * Makes sure the WebView holds the session before the site loads. If the WebView has no cookie
     * but an encrypted copy is stored, the copy is checked against /member/me on `io`, installed
     * as a WebView cookie with its remaining lifetime, and the page loads afterwards; otherwise
     * the page loads at once.
     */
    private void migrateLegacySession(WebView webView) {
        syncWebSession();
        // Holds the cookie just read from the WebView store, not the stored preference.
        String legacyCookie = memberCookie;
        // The encrypted preference is decrypted only when the WebView has no session of its own.
        if (legacyCookie.isEmpty()) restoreMemberCookie();
        if (legacyCookie.isEmpty() && !memberCookie.isEmpty()) {
            // Captured now so the callbacks below use this call's site and cookie even if apiBase
            // or memberCookie change before they run.
            String requestOrigin = apiBase;
            String legacySession = memberCookie;
            io.execute(() -> {
                boolean rejectedSession = false;
                long expiresAt = 0;
                try {
                    JSONObject session = request("GET", "/api/v1/member/me", null);
                    expiresAt = session.optLong("expiresAt");
                } catch (ApiException error) {
                    // Only a 401 marks the stored session as rejected; network errors and other
                    // statuses keep it for a later attempt.
                    rejectedSession = error.status == 401;
                } catch (Exception ignored) {
                    // 网络等临时失败不删除旧会话。
                }
                // expiresAt is in epoch seconds; for example 1,000,600 against a clock of
                // 1,000,000 gives Max-Age 600. When the check failed, expiresAt stays 0 and the
                // result is negative.
                long remainingSeconds = expiresAt - System.currentTimeMillis() / 1000;
                boolean finalRejectedSession = rejectedSession;
                runOnUiThread(() -> {
                    // Drops the result if the page was rebuilt meanwhile, for example after a
                    // settings change.
                    if (webView != sharedPage) return;
                    if (finalRejectedSession) forgetLegacySession();
                    // A rejected or expired session is not installed, and the site simply loads
                    // without it.
                    if (remainingSeconds <= 0) {
                        webView.loadUrl(requestOrigin + "/");
                        return;
                    }
                    boolean secure = "https".equalsIgnoreCase(
                            Uri.parse(requestOrigin).getScheme()
                    );
                    String cookie = "torlenor_member_session=" + legacySession + "; Path=/; HttpOnly; "
                            + "SameSite=Strict; Max-Age=" + remainingSeconds
                            + (secure ? "; Secure" : "");
                    // The stored copy is deleted only after the cookie store accepted the cookie
                    // and was flushed, so a failed set keeps it for the next launch; the page
                    // loads either way.
                    CookieManager.getInstance().setCookie(requestOrigin, cookie, value -> {
                        if (value) {
                            CookieManager.getInstance().flush();
                            forgetLegacySession();
                        }
                        if (webView == sharedPage) webView.loadUrl(requestOrigin + "/");
                    });
                });
            });
            return;
        }
        // The WebView already has a session, so any stored copy is redundant and is removed.
        if (!legacyCookie.isEmpty()) forgetLegacySession();
        webView.loadUrl(apiBase + "/");
    }

    private void forgetLegacySession() {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .remove(MEMBER_IV)
                .remove(MEMBER_COOKIE)
                .apply();
    }

    /**
     * Both values are reset first, so a missing cookie leaves the app signed out and a fresh CSRF
     * token must be fetched by refreshMemberCsrf; for example "a=1; torlenor_member_session=xyz"
     * yields "xyz".
     */
    private void syncWebSession() {
        memberCookie = "";
        csrfToken = "";
        String cookie = CookieManager.getInstance().getCookie(apiBase + "/api/v1/member/auth/csrf");
        if (cookie == null) return;
        for (String part : cookie.split(";")) {
            String trimmed = part.trim();
            if (trimmed.startsWith("torlenor_member_session=")) {
                memberCookie = trimmed.substring("torlenor_member_session=".length());
                return;
            }
        }
    }

    /**
     * The WebView is detached from its parent before destroy(), and sharedRoot is cleared so
     * returnFromPlayer has no stale layout to restore.
     */
    private void destroySharedPage() {
        if (sharedPage == null) return;
        sharedRoot.removeView(sharedPage);
        sharedPage.destroy();
        sharedPage = null;
        sharedRoot = null;
    }

    /**
     * Replaces the whole content view with a message plus retry and settings buttons; retry
     * rebuilds the page through openSharedPage.
     */
    private void showSharedPageError(String text) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView message = new TextView(this);
        message.setText(text);
        layout.addView(message);
        Button retry = new Button(this);
        retry.setText("重试");
        retry.setOnClickListener(view -> openSharedPage());
        layout.addView(retry);
        Button settings = new Button(this);
        settings.setText("服务设置");
        settings.setOnClickListener(view -> showSettings());
        layout.addView(settings);
        setContentView(layout);
    }

    /**
     * JSONObject.quote turns the state into an escaped JavaScript string literal, so "failed"
     * becomes detail:"failed" in the dispatched torlenor-player-state event.
     */
    private void reportPlayerState(String state) {
        if (sharedPage == null) return;
        String encodedDetail = JSONObject.quote(state);
        String script = "window.dispatchEvent(new CustomEvent('torlenor-player-state',{detail:"
                + encodedDetail + "}))";
        sharedPage.evaluateJavascript(script, null);
    }

    /**
     * The player is released first, which also brings the system bars back; the page view is
     * restored and told the state only while its root still exists.
     */
    private void returnFromPlayer(String state) {
        releasePlayer();
        if (sharedRoot != null) {
            setContentView(sharedRoot);
            // The re-attached root needs its insets applied again to get its padding back.
            ViewCompat.requestApplyInsets(sharedRoot);
            if (tv && sharedPage != null) sharedPage.requestFocus();
            reportPlayerState(state);
        }
    }

    /**
     * Asks for mp4 before hls for the on-device player, while castEpisode asks in the opposite
     * order. The lookup runs on `io` and the result is applied on the UI thread.
     */
    private void playEpisode(JSONObject episode) {
        String episodeId = episode.optString("id", "");
        if (episodeId.isEmpty()) return;
        io.execute(() -> {
            try {
                JSONObject body = new JSONObject()
                        .put("formats", new JSONArray().put("mp4").put("hls"));
                JSONObject playback = request(
                        "POST",
                        "/api/v1/episodes/" + Uri.encode(episodeId) + "/playback",
                        body
                );
                String url = playback.optString("url", "");
                if (url.isEmpty()) throw new IllegalStateException("服务端没有返回可播放地址");
                // Relative playback URLs are resolved against the site root, and anything that is
                // not http or https fails here.
                String playbackURL = resolveHttpUrl(url);
                JSONObject historyItem = new JSONObject();
                // History is fetched only for a signed-in session, to resume from the saved
                // position.
                if (!memberCookie.isEmpty()) {
                    try {
                        historyItem = request(
                                "GET",
                                "/api/v1/member/history/" + Uri.encode(episodeId),
                                null
                        );
                    } catch (ApiException error) {
                        // A 404 means no history and a 401 means the session ended, which is
                        // cleared; both play from the start, while any other error aborts
                        // playback.
                        if (error.status != 404 && error.status != 401) throw error;
                        if (error.status == 401) clearMemberSession();
                    }
                }
                JSONObject finalHistoryItem = historyItem;
                runOnUiThread(() -> {
                    openingPlayer = false;
                    // openingPlayer is cleared either way; the result is dropped if the activity
                    // is closing, the page is gone, or the page has navigated since the command.
                    if (isFinishing() || isDestroyed() || sharedPage == null
                            || !Objects.equals(playerPageURL, sharedPage.getUrl())) return;
                    startPlayer(playbackURL, episode, playback, finalHistoryItem);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    openingPlayer = false;
                    // The page is told the request failed so it can reset its own UI.
                    reportPlayerState("failed");
                    Toast.makeText(this, message(error), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Fetches a fresh token before a write; the previous token is kept if the response has none.
     */
    private void refreshMemberCsrf() throws Exception {
        if (memberCookie.isEmpty()) return;
        JSONObject response = request("GET", "/api/v1/member/auth/csrf", null);
        csrfToken = response.optString("csrfToken", csrfToken);
    }

    /**
     * Clears the in-memory session and its stored encrypted copy; cookies in the WebView store are
     * not touched here.
     */
    private void clearMemberSession() {
        memberCookie = "";
        csrfToken = "";
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .remove(MEMBER_IV)
                .remove(MEMBER_COOKIE)
                .apply();
    }

    /**
     * Does nothing without a prepared player, a signed-in session, a playback id of at least 8
     * characters, a known duration, or while another save is pending.
     */
    private void saveCurrentProgress() {
        if (mediaPlayer == null || !playerPrepared || currentEpisode == null
                || memberCookie.isEmpty() || currentPlaybackId.length() < 8
                || progressSavePending) return;
        // Position and duration are read here on the UI thread, so the background task never
        // touches the MediaPlayer.
        long positionMs = Math.max(0, mediaPlayer.getCurrentPosition());
        // Uses the larger of the known and the reported duration; for example 120000 from history
        // and 0 from a stream that reports no length gives 120000.
        long durationMs = Math.max(progressDurationMs, mediaPlayer.getDuration());
        if (durationMs <= 0) return;
        String episodeId = currentEpisode.optString("id", "");
        String playbackId = currentPlaybackId;
        if (episodeId.isEmpty()) return;
        // Set before hand-off and cleared in finally on the UI thread, so success and failure both
        // release the guard.
        progressSavePending = true;
        io.execute(() -> {
            try {
                // Writes send X-CSRF-Token, so the token is refreshed before the PUT.
                refreshMemberCsrf();
                JSONObject history = null;
                try {
                    history = request("GET", "/api/v1/member/history/" + Uri.encode(episodeId), null);
                } catch (ApiException error) {
                    if (error.status != 404) throw error;
                }
                // The new record gets sequence last+1, and the stored version goes out as a quoted
                // If-Match value; for example version 3 sends "3" in quotes, while a 404 gives
                // sequence 1 and version "0".
                long lastSequence = history == null ? 0 : history.optLong("sequence", 0);
                int version = history == null ? 0 : history.optInt("version", 0);
                JSONObject progress = new JSONObject()
                        .put("playbackId", playbackId)
                        .put("sequence", lastSequence + 1)
                        .put("positionMs", Math.min(positionMs, durationMs))
                        .put("durationMs", durationMs);
                request(
                        "PUT",
                        "/api/v1/member/history/" + Uri.encode(episodeId),
                        progress,
                        "\"" + version + "\""
                );
            } catch (Exception error) {
                // Apart from clearing an ended session, errors are dropped and this tick's
                // progress is not saved.
                if (error instanceof ApiException && ((ApiException) error).status == 401) {
                    clearMemberSession();
                }
            } finally {
                runOnUiThread(() -> progressSavePending = false);
            }
        });
    }

    /**
     * Asks for hls before mp4 for the cast receiver, and rejects addresses only the phone or
     * emulator can reach.
     */
    private void castEpisode(JSONObject episode) {
        String episodeId = episode.optString("id", "");
        if (episodeId.isEmpty()) return;
        io.execute(() -> {
            try {
                JSONObject body = new JSONObject()
                        .put("formats", new JSONArray().put("hls").put("mp4"));
                JSONObject playback = request(
                        "POST",
                        "/api/v1/episodes/" + Uri.encode(episodeId) + "/playback",
                        body
                );
                String url = resolveHttpUrl(playback.optString("url", ""));
                Uri castUri = Uri.parse(url);
                String host = castUri.getHost() == null ? "" : castUri.getHost();
                // Loopback and emulator host addresses point at the phone itself, so they cannot
                // be reached from a receiver on the network.
                if (host.equals("10.0.2.2") || host.equals("localhost")
                    || host.equals("127.0.0.1")) {
                    throw new IllegalStateException("投屏设备无法访问模拟器专用地址。请在设置中改用同一局域网内可访问的服务 IP，再重新连接。");
                }
                runOnUiThread(() -> sendToCast(url, episode, playback.optString("format", "")));
            } catch (Exception error) {
                runOnUiThread(() -> toast(message(error)));
            }
        });
    }

    /**
     * Requires a connected cast session with a media client; getting the shared CastContext can
     * throw at runtime, which the catch reports as a toast.
     */
    private void sendToCast(String url, JSONObject episode, String format) {
        try {
            CastSession castSession = CastContext.getSharedInstance(this)
                .getSessionManager()
                .getCurrentCastSession();
            if (castSession == null || castSession.getRemoteMediaClient() == null) {
                toast("先点右侧投屏图标选择接收设备，再点“投屏当前集”");
                return;
            }
            MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            metadata.putString(MediaMetadata.KEY_TITLE, "无忧影像");
            String path = Uri.parse(url).getPath();
            String lowerPath = path == null ? "" : path.toLowerCase();
            // HLS is chosen when the server says so or the path ends in .m3u8 in any case, for
            // example "/v/index.M3U8"; otherwise MP4 is assumed.
            String contentType = "hls".equalsIgnoreCase(format)
                || lowerPath.endsWith(".m3u8")
                ? "application/x-mpegURL" : "video/mp4";
            MediaInfo mediaInfo = new MediaInfo.Builder(url)
                .setContentType(contentType)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(metadata)
                .build();
            castSession.getRemoteMediaClient().load(new MediaLoadRequestData.Builder()
                .setMediaInfo(mediaInfo)
                .setAutoplay(true)
                .build());
            toast("正在发送到电视");
        } catch (RuntimeException error) {
            toast("投屏服务暂不可用：" + message(error));
        }
    }

    /**
     * Stores the episode state, builds the player views and shows them; the MediaPlayer itself is
     * created only once the surface exists, in surfaceCreated.
     */
    private void startPlayer(String url, JSONObject episode, JSONObject playback,
                             JSONObject historyItem) {
        releasePlayer();
        currentEpisode = episode;
        // The playback id must be at least 8 characters, or saveCurrentProgress never sends
        // progress for this session.
        currentPlaybackId = playback.optString("playbackId", "");
        resumePositionMs = historyItem.optLong("positionMs", 0);
        progressDurationMs = historyItem.optLong("durationMs", 0);
        FrameLayout container = new FrameLayout(this);
        container.setBackgroundColor(Color.BLACK);
        playerSurface = new SurfaceView(this);
        playerSurface.setBackgroundColor(Color.BLACK);
        // Draws the video surface above the window so the black container does not cover it.
        playerSurface.setZOrderOnTop(true);
        container.addView(playerSurface, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        // Refits the video whenever the container is laid out again, for example after rotation or
        // a toolbar change.
        container.addOnLayoutChangeListener((view, left, top, right, bottom,
                                             oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mediaPlayer != null) fitVideo(container, mediaPlayer.getVideoWidth(),
                    mediaPlayer.getVideoHeight());
        });
        MediaController controls = new MediaController(this);
        controls.setAnchorView(container);
        controls.setMediaPlayer(new PlayerControls());
        controls.setEnabled(true);
        // Tapping the video shows the controls.
        playerSurface.setOnClickListener(view -> controls.show());
        playerSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // A surface re-created after backgrounding gets the player that onResume restarted.
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(holder);
                    return;
                }
                MediaPlayer player = new MediaPlayer();
                mediaPlayer = player;
                player.setDisplay(holder);
                player.setOnVideoSizeChangedListener((mp, width, height) ->
                        fitVideo(container, width, height));
                player.setOnPreparedListener(mp -> {
                    playerPrepared = true;
                    // The player's own duration replaces the one from history.
                    progressDurationMs = Math.max(0, mp.getDuration());
                    // Resumes only when the saved point is more than 5 s in and more than 5 s
                    // before the end; with 120000 ms, 60000 seeks, while 3000 or 118000 start from
                    // 0.
                    if (resumePositionMs > 5_000
                            && resumePositionMs < progressDurationMs - 5_000) {
                        mp.seekTo((int) resumePositionMs);
                        toast("已从上次观看位置继续");
                    }
                    mp.start();
                    controls.show();
                    // Removing any pending tick first keeps a single 15-second schedule.
                    mainHandler.removeCallbacks(progressTicker);
                    mainHandler.postDelayed(progressTicker, 15_000);
                });
                player.setOnCompletionListener(mp -> {
                    // Keeps the larger known duration so the final save marks the episode watched
                    // to its end.
                    progressDurationMs = Math.max(progressDurationMs, mp.getDuration());
                    saveCurrentProgress();
                    returnFromPlayer("returned");
                });
                // Returning true marks the error handled, so the completion listener does not also
                // run after a failure.
                player.setOnErrorListener((mp, what, extra) -> {
                    toast("播放失败（" + what + "/" + extra + "），请检查片源编码或播放地址");
                    returnFromPlayer("failed");
                    return true;
                });
                try {
                    Map<String, String> headers = new HashMap<>();
                    Uri mediaUri = Uri.parse(url);
                    Uri siteUri = Uri.parse(apiBase);
                    // The session cookie goes only to media on the site origin, never to other
                    // hosts.
                    if (!memberCookie.isEmpty() && sameOrigin(mediaUri, siteUri)) {
                        headers.put("Cookie", "torlenor_member_session=" + memberCookie);
                        // 禁止跨域跳转，避免 Cookie 离开片库站点。
                        headers.put("android-allow-cross-domain-redirect", "0");
                    }
                    player.setDataSource(MainActivity.this, mediaUri, headers);
                    // Preparation is asynchronous; playback starts in the prepared listener.
                    player.prepareAsync();
                } catch (Exception error) {
                    toast("无法打开播放地址：" + message(error));
                    returnFromPlayer("failed");
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Only the display is detached; the player keeps its state and is re-attached when
                // a new surface is created.
                if (mediaPlayer != null) mediaPlayer.setDisplay(null);
            }
        });
        // TV shows the video alone; other devices get a toolbar with back, fullscreen toggle and
        // cast controls above it.
        if (tv) {
            setContentView(container);
        } else {
            LinearLayout page = new LinearLayout(this);
            page.setOrientation(LinearLayout.VERTICAL);
            page.setBackgroundColor(Color.BLACK);
            LinearLayout toolbar = new LinearLayout(this);
            Button back = new Button(this);
            back.setText("返回");
            back.setOnClickListener(view -> onBackPressed());
            toolbar.addView(back);
            Button fullScreen = new Button(this);
            fullScreen.setText("退出全屏");
            // The initial label "退出全屏" matches the fullscreen state set at the end of startPlayer.
            fullScreen.setOnClickListener(view -> {
                playerFullscreen = !playerFullscreen;
                setPlayerSystemBarsHidden(playerFullscreen);
                fullScreen.setText(playerFullscreen ? "退出全屏" : "全屏");
            });
            toolbar.addView(fullScreen);
            MediaRouteButton castButton = new MediaRouteButton(this);
            // If the cast framework fails to set up, the cast button and send button are skipped
            // and the rest of the player still works.
            try {
                CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), castButton);
                toolbar.addView(castButton, new LinearLayout.LayoutParams(dp(44), dp(48)));
                Button sendToTV = new Button(this);
                sendToTV.setText("投屏当前集");
                sendToTV.setOnClickListener(view -> castEpisode(currentEpisode));
                toolbar.addView(sendToTV);
            } catch (RuntimeException error) {
                // Cast 框架暂不可用时，播放器其余能力不受影响。
            }
            page.addView(toolbar);
            // Height 0 with weight 1 gives the container all the space below the toolbar.
            page.addView(container, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            // Pads by the current system bars; when fullscreen hides them, the insets shrink and
            // the video gains that space.
            ViewCompat.setOnApplyWindowInsetsListener(page, (view, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                        | WindowInsetsCompat.Type.displayCutout());
                view.setPadding(systemBars.left, systemBars.top, systemBars.right,
                        systemBars.bottom);
                return WindowInsetsCompat.CONSUMED;
            });
            setContentView(page);
        }
        // The player always opens with system bars hidden.
        playerFullscreen = true;
        setPlayerSystemBarsHidden(true);
        playerSurface.requestFocus();
    }

    /**
     * Scales the surface to the largest size that fits while keeping the aspect ratio; for example
     * a 1920x1000 container and 1280x720 video give scale min(1.5, 1.389), so the surface becomes
     * 1778x1000, centred by its gravity.
     */
    private void fitVideo(FrameLayout container, int videoWidth, int videoHeight) {
        // Skips stale calls from an old container, and sizes that are not known yet.
        if (playerSurface == null || playerSurface.getParent() != container
                || videoWidth <= 0 || videoHeight <= 0
                || container.getWidth() <= 0 || container.getHeight() <= 0) return;
        float scale = Math.min(
                (float) container.getWidth() / videoWidth,
                (float) container.getHeight() / videoHeight
        );
        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) playerSurface.getLayoutParams();
        int nextWidth = Math.round(videoWidth * scale);
        int nextHeight = Math.round(videoHeight * scale);
        // Exits when the size is unchanged, because setLayoutParams triggers a new layout and so
        // the listener again, which would loop.
        if (params.width == nextWidth && params.height == nextHeight) return;
        params.width = nextWidth;
        params.height = nextHeight;
        playerSurface.setLayoutParams(params);
    }

    /**
     * Fields are cleared before the old player is stopped, so callbacks during teardown find no
     * player; calling it when nothing is playing is harmless.
     */
    private void releasePlayer() {
        mainHandler.removeCallbacks(progressTicker);
        boolean releasingVisiblePlayer = playerSurface != null;
        MediaPlayer player = mediaPlayer;
        mediaPlayer = null;
        playerPrepared = false;
        playerSurface = null;
        // The system bars are restored only when a player view was actually shown.
        if (releasingVisiblePlayer) setPlayerSystemBarsHidden(false);
        if (player == null) return;
        try {
            if (player.isPlaying()) player.stop();
        } catch (RuntimeException ignored) {
            // 状态异常时忽略，继续释放。
        }
        try {
            player.reset();
        } catch (RuntimeException ignored) {
            // release() 是最终清理路径，reset 不能阻断退出播放器。
        }
        player.release();
    }

    /**
     * Reads the mediaPlayer field on every call, so the controls follow whatever player currently
     * exists and act as a stopped player until it is prepared.
     */
    private final class PlayerControls implements MediaController.MediaPlayerControl {
        @Override
        public void start() {
            if (mediaPlayer != null && playerPrepared) mediaPlayer.start();
        }

        @Override
        public void pause() {
            if (mediaPlayer != null && playerPrepared && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                // Pausing from the controls saves progress at once rather than waiting for the
                // next tick.
                saveCurrentProgress();
            }
        }

        @Override
        public int getDuration() {
            return mediaPlayer != null && playerPrepared ? mediaPlayer.getDuration() : 0;
        }

        @Override
        public int getCurrentPosition() {
            return mediaPlayer != null && playerPrepared ? mediaPlayer.getCurrentPosition() : 0;
        }

        @Override
        public void seekTo(int pos) {
            if (mediaPlayer != null && playerPrepared) mediaPlayer.seekTo(pos);
        }

        @Override
        public boolean isPlaying() {
            return mediaPlayer != null && playerPrepared && mediaPlayer.isPlaying();
        }

        @Override
        public int getBufferPercentage() {
            // No buffering information is reported.
            return 0;
        }

        @Override
        public boolean canPause() {
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            return true;
        }

        @Override
        public boolean canSeekForward() {
            return true;
        }

        @Override
        public int getAudioSessionId() {
            return mediaPlayer == null ? 0 : mediaPlayer.getAudioSessionId();
        }
    }

    /**
     * Shows the current address for editing; a valid new one is saved and the page is rebuilt with
     * it.
     */
    private void showSettings() {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setText(apiBase);
        input.setSelection(input.length());
        new AlertDialog.Builder(this)
                .setTitle("片库服务地址")
                .setMessage("模拟器访问 Mac 本机服务时，使用 10.0.2.2 替代 127.0.0.1。")
                .setView(input)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存并连接", (dialog, which) -> {
                    String value = input.getText().toString().trim().replaceAll("/+\\s*$", "");
                    Uri valueURL = Uri.parse(value);
                    if (webURL(valueURL) && "https".equalsIgnoreCase(valueURL.getScheme())
                            && (valueURL.getPath() == null || valueURL.getPath().isEmpty())
                            && valueURL.getQuery() == null
                            && valueURL.getFragment() == null) {
                        // Moving to a different origin drops the stored session so its cookie is
                        // not sent to the new server.
                        if (!sameOrigin(Uri.parse(apiBase), valueURL)) clearMemberSession();
                        apiBase = value;
                        getSharedPreferences(PREFS, MODE_PRIVATE)
                                .edit()
                                .putString(API_BASE, apiBase)
                                .apply();
                        openSharedPage();
                    } else {
                        toast("地址需要以 http:// 或 https:// 开头");
                    }
                })
                .show();
    }

    private JSONObject request(String method, String path, JSONObject body) throws Exception {
        return request(method, path, body, null);
    }

    /**
     * Sends one JSON request to the site using the session cookie, a CSRF header on writes, and an
     * optional If-Match header. A 2xx response returns the parsed body, or an empty object for an
     * empty body; every other status throws ApiException.
     */
    private JSONObject request(String method, String path, JSONObject body, String ifMatch) throws Exception {
        String base = apiBase.replaceAll("/+\\s*$", "");
        URL url = new URL(base + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so the Cookie header never reaches another host; any 3xx
        // becomes an ApiException below.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        connection.setConnectTimeout(6_000);
        connection.setReadTimeout(10_000);
        connection.setRequestProperty("Accept", "application/json");
        if (!memberCookie.isEmpty()) {
            connection.setRequestProperty("Cookie", "torlenor_member_session=" + memberCookie);
        }
        if (!memberCookie.isEmpty() && !csrfToken.isEmpty()
                && !"GET".equalsIgnoreCase(method)) {
            connection.setRequestProperty("X-CSRF-Token", csrfToken);
        }
        if (ifMatch != null && !ifMatch.isEmpty()) {
            connection.setRequestProperty("If-Match", ifMatch);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty(
                    "Content-Type",
                    "application/json; charset=utf-8"
            );
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status;
        StringBuilder text = new StringBuilder();
        try {
            status = connection.getResponseCode();
            // The body of a 2xx or 3xx comes from the input stream, and other statuses from the
            // error stream, which can be null.
            InputStream input = status >= 200 && status < 400
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            if (input != null) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(input, StandardCharsets.UTF_8)
                )) {
                    String line;
                    while ((line = reader.readLine()) != null) text.append(line);
                }
            }
        } finally {
            // The connection is closed even when reading fails.
            connection.disconnect();
        }
        if (status >= 300 && status < 400) {
            throw new ApiException(status, "服务返回了重定向");
        }
        // A body that is not JSON throws JSONException here, whatever the status.
        JSONObject response = text.length() == 0 ? new JSONObject() : new JSONObject(text.toString());
        if (status < 200 || status >= 300) {
            // The error text is taken from "message", then "error", then falls back to "HTTP
            // <status>".
            String serverMessage = response.optString(
                    "message",
                    response.optString("error", "HTTP " + status)
            );
            throw new ApiException(status, serverMessage);
        }
        return response;
    }

    /**
     * Decrypts the stored cookie with AES-GCM, using the Android Keystore key under KEY_ALIAS and
     * the Base64 IV saved beside it with a 128-bit tag; any failure, such as a missing key or a
     * tag mismatch, clears the stored session.
     */
    private void restoreMemberCookie() {
        SharedPreferences preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        String ivValue = preferences.getString(MEMBER_IV, "");
        String cookieValue = preferences.getString(MEMBER_COOKIE, "");
        if (ivValue.isEmpty() || cookieValue.isEmpty()) return;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(KEY_ALIAS, null);
            if (key == null) throw new IllegalStateException("session key unavailable");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    key,
                    new GCMParameterSpec(128, Base64.decode(ivValue, Base64.NO_WRAP))
            );
            byte[] plain = cipher.doFinal(Base64.decode(cookieValue, Base64.NO_WRAP));
            memberCookie = new String(plain, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            clearMemberSession();
        }
    }

    private String resolveHttpUrl(String value) throws Exception {
        String clean = value.trim();
        Uri uri = Uri.parse(clean);
        if (uri.getScheme() == null || uri.getScheme().isEmpty()) {
            URL resolved = new URL(new URL(apiBase + "/"), clean);
            clean = resolved.toString();
            uri = Uri.parse(clean);
        }
        String scheme = uri.getScheme();
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            throw new IllegalArgumentException("仅支持 HTTP 或 HTTPS 媒体地址");
        }
        return clean;
    }

    private int dp(int value) {
        // Converts dp to pixels; for example 44 at density 2.75 gives 121.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Falls back to a generic network message when the exception carries no text.
     */
    private String message(Exception error) {
        String value = error.getMessage();
        return value == null || value.trim().isEmpty() ? "网络请求失败" : value;
    }

    /**
     * On Android 11 and later the bars are hidden through the insets controller and can appear
     * briefly on swipe; older versions use sticky immersive flags on the decor view.
     */
    private void setPlayerSystemBarsHidden(boolean hidden) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller == null) return;
            int bars = WindowInsets.Type.statusBars()
                    | WindowInsets.Type.navigationBars();
            if (hidden) {
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                );
                controller.hide(bars);
            } else {
                controller.show(bars);
            }
        } else if (hidden) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Carries the HTTP status so callers can handle 401 and 404; because it is an
     * IllegalStateException, the generic Exception handlers also catch it.
     */
    private static final class ApiException extends IllegalStateException {
        final int status;

        ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
