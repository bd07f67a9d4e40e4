/*
 * Hosts the app's Capacitor WebView and prepares the screen around it: system bars, inset padding,
 * cookies and WebView settings. It also wires Firebase Cloud Messaging. The token is fetched at
 * start, stored in the "zallevo_fcm_prefs" preferences, and posted with the WebView's session
 * cookies on a background thread each time the activity resumes or an app page finishes loading.
 * Notification taps arrive as intent extras in onCreate or onNewIntent. An accepted target URL is
 * loaded into the WebView, and a push type becomes a JSON payload that stays pending until the
 * page's JavaScript handler takes it. The nested chrome client checks the origin of geolocation
 * and camera requests, and on page load it triggers a sync, a revoke or a dispatch.
 */
package app.zallevo.passageiro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * MainActivity do ZalleVo Passageiro, hospeda a WebView do app.
 */
public class MainActivity extends BridgeActivity {

    private static final String TAG = "ZalleVoMainActivity";

    /**
     * Sent as the app_version form field in every register request.
     */
    public static final String APP_VERSION = "1.0.0";
    /**
     * Both register and revoke requests go here; only the register path retries FALLBACK_API_URL,
     * and only when this one answers 404.
     */
    public static final String PRIMARY_API_URL = "https://rides.example/app/api/auth.php";
    public static final String FALLBACK_API_URL = "https://rides.example/api/auth.php";

    /**
     * JSON text of the latest notification payload, kept until the page reports 'dispatched'. A
     * newer notification overwrites a payload that was never delivered.
     */
    private volatile String mPendingPushPayloadJson = null;

    /**
     * True between onResume and onPause. It is static and public so it can be read without an
     * activity instance.
     */
    public static volatile boolean isAppInForeground = false;

    private static final int REQUEST_NOTIFICATION_PERMISSION = 2001;

    /**
     * A weak reference, so the static holder does not keep a destroyed activity's bridge alive. It
     * is refreshed in onCreate and in every onResume.
     */
    private static WeakReference<Bridge> sAppBridge = null;

    /**
     * Returns null if no bridge was ever stored or if the bridge has been garbage-collected.
     */
    public static Bridge getAppBridge() {
        return sAppBridge != null ? sAppBridge.get() : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getBridge() below is read only after super.onCreate, which is where BridgeActivity sets
        // up the bridge and its WebView.
        super.onCreate(savedInstanceState);

        ensureSystemBarsVisible();

        View rootView = findViewById(android.R.id.content);
        if (rootView != null) {
            // Pads the content view by the status bar height at the top and the navigation bar
            // height at the bottom, so page content sits between the bars. Left and right stay 0.
            // The insets are returned unconsumed so child views still receive them.
            ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
                Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                Insets navBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
                v.setPadding(0, statusBars.top, 0, navBars.bottom);
                return insets;
            });
        }

        // Channels are created before the permission prompt and the token fetch, so any
        // notification posted afterwards already has a channel to use.
        createNotificationChannels();
        checkNotificationPermission();

        // Asynchronous: the token arrives later in a completion listener, which stores it and then
        // starts a sync.
        initializeFcmToken();

        Bridge bridge = getBridge();
        if (bridge != null) {
            sAppBridge = new WeakReference<>(bridge);
        }

        if (bridge != null && bridge.getWebView() != null) {
            WebView webView = bridge.getWebView();

            // Remote WebView debugging is switched on only when the installed build is debuggable.
            boolean isDebug = (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            WebView.setWebContentsDebuggingEnabled(isDebug);

            CookieManager cookieManager = CookieManager.getInstance();
            // Cookies must be accepted because the FCM sync later reads the WebView's login
            // cookies through CookieManager to identify the passenger.
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, true);

            WebSettings settings = webView.getSettings();
            settings.setGeolocationEnabled(true);
            // Lets pages start media without a tap.
            settings.setMediaPlaybackRequiresUserGesture(false);
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);

            // The subclass extends BridgeWebChromeClient and calls super for the cases it does not
            // decide itself, so Capacitor's own prompt handling remains in the chain.
            webView.setWebChromeClient(new ZalleVoWebChromeClient(bridge));
            Log.d(TAG, "ZalleVoWebChromeClient inicializado com sucesso.");
        }

        // Runs after the WebView is configured, so loadUrl and the JavaScript dispatch below have
        // a WebView to act on.
        handleNotificationIntent(getIntent());
    }

    private void ensureSystemBarsVisible() {
        Window w = getWindow();
        // Removing the fullscreen flag and forcing non-fullscreen, together with decor fitting
        // system windows, keeps both bars shown. This method runs again on each resume so the
        // state is reapplied.
        w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        w.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        WindowCompat.setDecorFitsSystemWindows(w, true);

        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(w, w.getDecorView());
        if (insetsController != null) {
            insetsController.show(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
            // If the user or the system hides the bars, a swipe brings them back.
            insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_SWIPE);
        }

        // Both bars get the same solid color.
        int tevelaBlue = Color.parseColor("#0B397F");
        w.setStatusBarColor(tevelaBlue);
        w.setNavigationBarColor(tevelaBlue);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sync on resume is cheap when nothing changed, because syncFcmTokenStatic skips the
        // request when the token-and-cookie key matches the last successful one.
        isAppInForeground = true;
        if (getBridge() != null) {
            sAppBridge = new WeakReference<>(getBridge());
        }
        ensureSystemBarsVisible();
        syncFcmTokenWithBackend();
    }

    @Override
    public void onPause() {
        super.onPause();
        isAppInForeground = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent() return this notification intent instead of the one that
        // first launched the activity.
        setIntent(intent);
        handleNotificationIntent(intent);
    }

    private void createNotificationChannels() {
        // Delegates to the messaging service's static helper, so both classes create the same
        // channels.
        ZalleVoFirebaseService.ensureNotificationChannels(this);
        Log.d(TAG, "Canais de notificação do ZalleVo Passageiro configurados com sucesso.");
    }

    private void checkNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (API 33). Below that, no
        // request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Solicitando permissão POST_NOTIFICATIONS (Android 13+)...");
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                        REQUEST_NOTIFICATION_PERMISSION);
            }
        }
    }

    /**
     * Catching Throwable covers FirebaseMessaging.getInstance() failing when Firebase is not
     * initialized. In that case only a warning is logged and no token is stored.
     */
    private void initializeFcmToken() {
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    Log.w(TAG, "Falha ao obter token FCM na inicialização", task.getException());
                    return;
                }

                String token = task.getResult();
                if (token != null) {
                    SharedPreferences prefs = getSharedPreferences("zallevo_fcm_prefs", MODE_PRIVATE);
                    // The token is stored before the sync starts, because syncFcmTokenWithBackend
                    // passes no explicit token and the sync then reads it from these preferences.
                    prefs.edit().putString("fcm_token", token).apply();
                    Log.i(TAG, "Token FCM obtido na inicialização: " + ZalleVoFirebaseService.maskToken(token));
                    syncFcmTokenWithBackend();
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "FirebaseMessaging não inicializado (verifique google-services.json do ZalleVo): " + t.getMessage());
        }
    }

    /**
     * Two independent steps can both act on one intent: navigation when target_url passes the
     * internal-URL check, and a JavaScript payload when a non-blank push type is present.
     */
    private void handleNotificationIntent(Intent intent) {
        if (intent == null) return;

        String targetUrl = intent.getStringExtra("target_url");
        if (targetUrl == null && intent.getExtras() != null) {
            targetUrl = intent.getExtras().getString("target_url");
        }

        String pushType = intent.getStringExtra("push_type");
        // The fallback reads the plain "type" key, so an intent that carries "type" rather than
        // "push_type" still produces a payload.
        if (pushType == null && intent.getExtras() != null) {
            pushType = intent.getExtras().getString("type");
        }

        String rideId = intent.getStringExtra("ride_id");
        String carpoolId = intent.getStringExtra("carpool_id");
        String caronaId = intent.getStringExtra("carona_id");
        String bookingId = intent.getStringExtra("booking_id");

        String conversationId = intent.getStringExtra("conversation_id");
        String chatId = intent.getStringExtra("chat_id");
        String threadId = intent.getStringExtra("thread_id");
        String senderId = intent.getStringExtra("sender_id");

        // Normalisation example: "/app/passenger/home" becomes https on the app's host plus that
        // path. An absolute http URL on the host or a subdomain is rewritten to https. A URL that
        // fails the check is not loaded at all, though it can still be copied into the payload
        // below.
        if (targetUrl != null && isAuthorizedInternalPassengerUrl(targetUrl)) {
            String fullUrl = targetUrl.trim();

            if (fullUrl.startsWith("http://rides.example")) {
                fullUrl = fullUrl.replace("http://rides.example", "https://rides.example");
            }

            if (!fullUrl.startsWith("http://") && !fullUrl.startsWith("https://")) {
                if (!fullUrl.startsWith("/")) {
                    fullUrl = "/" + fullUrl;
                }
                fullUrl = "https://rides.example" + fullUrl;
            }

            if (fullUrl.startsWith("http://")) {
                fullUrl = fullUrl.replace("http://", "https://");
            }

            Log.i(TAG, "Redirecionando WebView para URL de notificação: " + fullUrl);

            Bridge bridge = getBridge();
            if (bridge != null && bridge.getWebView() != null) {
                final String finalUrl = fullUrl;
                // post() queues the load on the WebView's UI thread. It runs after the current
                // onCreate or onNewIntent work finishes.
                bridge.getWebView().post(() -> bridge.getWebView().loadUrl(finalUrl));
            }
        }

        // Only ids that are present become keys. Example: push_type "ride_update" with ride_id
        // "42" gives {"type":"ride_update","ride_id":"42"}, plus target_url if one was sent.
        if (pushType != null && !pushType.trim().isEmpty()) {
            try {
                JSONObject payload = new JSONObject();
                payload.put("type", pushType);
                if (targetUrl != null) payload.put("target_url", targetUrl);

                if (rideId != null) payload.put("ride_id", rideId);
                if (carpoolId != null) payload.put("carpool_id", carpoolId);
                if (caronaId != null) payload.put("carona_id", caronaId);
                if (bookingId != null) payload.put("booking_id", bookingId);

                if (conversationId != null) payload.put("conversation_id", conversationId);
                if (chatId != null) payload.put("chat_id", chatId);
                if (threadId != null) payload.put("thread_id", threadId);
                if (senderId != null) payload.put("sender_id", senderId);

                // The payload is stored first, so if the page cannot take it yet,
                // onProgressChanged can retry it later.
                mPendingPushPayloadJson = payload.toString();
                dispatchPendingPushPayloadIfReady();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * The page may not have defined onZalleVoPushOpened yet. In that case the payload stays
     * pending, and this is called again from onProgressChanged when an app page finishes loading.
     * The payload is a JSONObject string, so it is inserted as an object literal.
     */
    public void dispatchPendingPushPayloadIfReady() {
        // The field is read into a local once, so the check and the script below use the same
        // value even if another notification replaces the field meanwhile.
        String payloadJson = mPendingPushPayloadJson;
        if (payloadJson == null || payloadJson.isEmpty()) return;

        Bridge bridge = getBridge();
        if (bridge == null || bridge.getWebView() == null) return;

        // evaluateJavascript has to be called on the WebView's thread, hence the post.
        bridge.getWebView().post(() -> {
            String js = "(function(){ if (typeof window.onZalleVoPushOpened === 'function') { "
                    + "window.onZalleVoPushOpened(" + payloadJson + "); return 'dispatched'; } "
                    + "return 'pending'; })()";

            bridge.getWebView().evaluateJavascript(js, result -> {
                // The callback receives the script's return value JSON-encoded, for example
                // "\"dispatched\"" with quotes, which is why contains() is used rather than
                // equals(). A 'pending' result leaves the payload for the next try.
                if (result != null && result.contains("dispatched")) {
                    mPendingPushPayloadJson = null;
                }
            });
        });
    }

    public static boolean isAuthorizedInternalPassengerUrl(String url) {
        if (url == null) return false;
        String trimmed = url.trim();
        if (trimmed.contains("..") || trimmed.startsWith("//")) return false;
        if (trimmed.startsWith("/app/")) return true;

        try {
            Uri uri = Uri.parse(trimmed);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            String path = uri.getPath();

            // The host must equal the app's host or end with a dot plus it, so a name that merely
            // ends with the same letters without the dot is refused.
            return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                    && host != null
                    && (host.equalsIgnoreCase("rides.example") || host.toLowerCase(Locale.US).endsWith(".rides.example"))
                    && path != null
                    && path.startsWith("/app/");
        } catch (Throwable ignored) {
            return false;
        }
    }

    public String getPrimaryApiUrl() {
        return PRIMARY_API_URL;
    }

    /**
     * Gathers the WebView cookies visible at four URLs on the app's host, so cookies scoped to
     * different paths are all collected. It then merges them by name. Returns "" for a null
     * manager, when no cookies are found, or on any error.
     */
    private static String getConsolidatedCookies(CookieManager cookieManager) {
        if (cookieManager == null) return "";
        try {
            StringBuilder cookiesBuilder = new StringBuilder();
            String[] domains = {
                    "https://rides.example/app/passenger",
                    "https://rides.example/app/passenger/",
                    "https://rides.example/app/",
                    "https://rides.example/"
            };

            for (String domain : domains) {
                try {
                    // A failure on one URL is ignored, so the other URLs are still read.
                    String cookies = cookieManager.getCookie(domain);
                    if (cookies != null && !cookies.trim().isEmpty()) {
                        if (cookiesBuilder.length() > 0) {
                            cookiesBuilder.append("; ");
                        }
                        cookiesBuilder.append(cookies.trim());
                    }
                } catch (Throwable ignored) {
                }
            }

            if (cookiesBuilder.length() == 0) return "";

            // Splits on ";" plus any following spaces, the separator CookieManager uses between
            // pairs.
            String[] cookieParts = cookiesBuilder.toString().split(";\\s*");
            // LinkedHashMap keeps the first-seen position of each name while a later duplicate
            // replaces its value. Example: "a=1; b=2" then "a=3" gives "a=3; b=2".
            LinkedHashMap<String, String> uniqueCookies = new LinkedHashMap<>();
            for (String part : cookieParts) {
                if (part == null || part.trim().isEmpty()) continue;
                int eqIndex = part.indexOf('=');
                // Parts with no "=" or with "=" at the very start have no usable name and are
                // dropped.
                if (eqIndex > 0) {
                    String key = part.substring(0, eqIndex).trim();
                    String value = part.substring(eqIndex + 1).trim();
                    uniqueCookies.put(key, value);
                }
            }

            StringBuilder mergedBuilder = new StringBuilder();
            for (Map.Entry<String, String> entry : uniqueCookies.entrySet()) {
                if (mergedBuilder.length() > 0) {
                    mergedBuilder.append("; ");
                }
                mergedBuilder.append(entry.getKey()).append("=").append(entry.getValue());
            }

            return mergedBuilder.toString();
        } catch (Throwable t) {
            Log.w(TAG, "Erro ao consolidar cookies: " + t.getMessage());
            return "";
        }
    }

    /**
     * Extrai dos cookies o token de autenticação persistente do passageiro, se houver.
     */
    public static String extractPersistentAuthToken(String consolidatedCookieHeader) {
        // Search order is key by key: every cookie is checked for the first key before the second
        // key is tried. Example: "uniapp_p_token=x; zallevo_p_token=y" yields "y". Names match
        // without regard to case, and an empty value is skipped. Returns null when none match.
        if (consolidatedCookieHeader == null || consolidatedCookieHeader.trim().isEmpty()) {
            return null;
        }

        String[] targetKeys = {
                "zallevo_p_token",       // Prioridade 1
                "zallevo_passenger_token",
                "uniapp_p_token",       // Prioridade 2 (fallbacks)
                "scriptimob_p_token"
        };

        String[] cookies = consolidatedCookieHeader.split(";\\s*");
        for (String targetKey : targetKeys) {
            for (String cookie : cookies) {
                int eqIndex = cookie.indexOf('=');
                if (eqIndex > 0) {
                    String key = cookie.substring(0, eqIndex).trim();
                    String value = cookie.substring(eqIndex + 1).trim();
                    if (targetKey.equalsIgnoreCase(key)) {
                        if (value != null && !value.isEmpty()) {
                            return value;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * A statusCode of 0 means no HTTP status was obtained because the request threw. serverMessage
     * then holds the exception text.
     */
    private static class HttpResult {
        int statusCode = 0;
        String serverMessage = "";
    }

    /**
     * Sends one form POST registering the token. The session is carried by the Cookie header, and
     * by a Bearer header plus an auth_token field when a persistent token cookie exists. Any
     * exception is turned into code 0 instead of being thrown.
     */
    private static HttpResult executeFcmSyncRequestStatic(Context context, String urlStr, String fcmToken, String cookieHeader) {
        HttpResult result = new HttpResult();
        HttpURLConnection conn = null;
        try {
            String authToken = extractPersistentAuthToken(cookieHeader);
            String packageName = context.getApplicationContext().getPackageName();

            String finalUrlStr = urlStr;
            // Adds the action as a query parameter only when the URL has none. Example:
            // ".../auth.php" becomes ".../auth.php?action=register_fcm_token". The action is also
            // repeated in the body.
            if (!finalUrlStr.contains("?")) {
                finalUrlStr += "?action=register_fcm_token";
            }

            URL url = new URL(finalUrlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // This runs on the sync worker thread, so these 8-second limits bound how long the
            // thread waits.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setDoOutput(true);

            conn.setRequestProperty("Cookie", cookieHeader);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setRequestProperty("User-Agent", "ZalleVo-Android-Native/" + packageName);

            if (authToken != null && !authToken.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + authToken);
            }

            String deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
            StringBuilder postData = new StringBuilder("action=register_fcm_token");
            postData.append("&fcm_token=").append(URLEncoder.encode(fcmToken, "UTF-8"));
            postData.append("&app_package=").append(URLEncoder.encode(packageName, "UTF-8"));
            postData.append("&device_platform=android");
            postData.append("&device_model=").append(URLEncoder.encode(deviceModel, "UTF-8"));
            postData.append("&app_version=").append(URLEncoder.encode(APP_VERSION, "UTF-8"));

            if (authToken != null && !authToken.isEmpty()) {
                postData.append("&auth_token=").append(URLEncoder.encode(authToken, "UTF-8"));
            }

            byte[] postBytes = postData.toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode sends a Content-Length of the exact byte count without buffering
            // the body. It must be set before getOutputStream.
            conn.setFixedLengthStreamingMode(postBytes.length);

            try (OutputStream os = conn.getOutputStream()) {
                os.write(postBytes);
                os.flush();
            }

            result.statusCode = conn.getResponseCode();

            InputStream inputStream;
            // getInputStream throws for 4xx/5xx responses, so those are read from the error
            // stream, which may be null when there is no body.
            if (result.statusCode >= 200 && result.statusCode < 400) {
                inputStream = conn.getInputStream();
            } else {
                inputStream = conn.getErrorStream();
            }

            String responseText = "";
            if (inputStream != null) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"))) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        // readLine drops line breaks, so lines are joined without separators; this
                        // does not affect JSON parsing.
                        sb.append(line);
                    }
                    responseText = sb.toString();
                }
            }

            try {
                JSONObject json = new JSONObject(responseText);
                // A JSON body without "message" gives "".
                result.serverMessage = json.optString("message", "");
            } catch (Exception e) {
                // A non-JSON body, such as a 300-character HTML page, is stored as its first 120
                // characters plus "...".
                result.serverMessage = responseText.length() > 120 ? responseText.substring(0, 120) + "..." : responseText;
            }

        } catch (Exception e) {
            result.statusCode = 0;
            result.serverMessage = e.getMessage() != null ? e.getMessage() : "Erro de conexão";
        } finally {
            if (conn != null) {
                // The connection is released on every path, including failures.
                conn.disconnect();
            }
        }
        return result;
    }

    private static void recordSyncResultStatic(SharedPreferences prefs, int code, String status, String endpoint, String message) {
        // The timestamp uses the device's default locale in day/month/year order.
        String timeStr = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(new Date());
        // Overwrites all five fcm_sync_* keys together, so they always describe the latest
        // attempt. An empty or null message is stored as a fixed placeholder.
        prefs.edit()
                .putInt("fcm_sync_http_code", code)
                .putString("fcm_sync_status", status)
                .putString("fcm_sync_endpoint", endpoint)
                .putString("fcm_sync_message", (message == null || message.isEmpty()) ? "Sem mensagem" : message)
                .putString("fcm_sync_time", timeStr)
                .apply();
    }

    public void syncFcmTokenWithBackend() {
        // Default call: not forced, no callback. The dedupe key can still make it a no-op.
        syncFcmTokenWithBackend(false, null);
    }

    public void syncFcmTokenWithBackend(final boolean forceSync, final Runnable callback) {
        Runnable safeCallback = null;
        if (callback != null) {
            // The static sync calls its callback from its worker thread. This wrapper moves the
            // caller's callback onto the UI thread and swallows any failure there.
            safeCallback = () -> {
                try {
                    runOnUiThread(callback);
                } catch (Throwable ignored) {
                }
            };
        }

        // Passing null as the token makes the sync read it from preferences.
        syncFcmTokenStatic(getApplicationContext(), null, forceSync, safeCallback);
    }

    /**
     * Order on the worker thread: pick a token, read cookies, compare the dedupe key, POST to the
     * primary URL, and on a 404 maybe adopt the fallback. Then record the outcome. Each early
     * return and each failure is also recorded, except the dedupe skip, which only logs.
     */
    public static void syncFcmTokenStatic(Context context, String explicitToken, boolean forceSync, final Runnable callback) {
        if (context == null) return;

        // Only the application context is captured by the thread, so a running sync does not hold
        // the activity.
        final Context appContext = context.getApplicationContext();
        new Thread(() -> {
            try {
                SharedPreferences prefs = appContext.getSharedPreferences("zallevo_fcm_prefs", MODE_PRIVATE);

                String fcmToken = null;
                // An explicit token is trimmed and wins over the stored one. A blank explicit
                // token falls back to the stored value.
                if (explicitToken != null && !explicitToken.trim().isEmpty()) {
                    fcmToken = explicitToken.trim();
                } else {
                    fcmToken = prefs.getString("fcm_token", null);
                }

                if (fcmToken == null || fcmToken.trim().isEmpty()) {
                    // Nothing is sent without a token.
                    recordSyncResultStatic(prefs, 0, "Aguardando Token FCM", PRIMARY_API_URL, "Token do dispositivo ainda não gerado");
                    return;
                }

                String consolidatedCookies = "";
                try {
                    CookieManager cookieManager = CookieManager.getInstance();
                    // Persiste os cookies da WebView antes da leitura
                    if (cookieManager != null) {
                        cookieManager.flush();
                    }
                    consolidatedCookies = getConsolidatedCookies(cookieManager);
                } catch (Throwable t) {
                    Log.w(TAG, "Falha ao acessar CookieManager: " + t.getMessage());
                }

                if (consolidatedCookies == null || consolidatedCookies.trim().isEmpty()) {
                    // Without session cookies the backend cannot tie the token to a passenger, so
                    // no request is made.
                    recordSyncResultStatic(prefs, 0, "Sem Cookies de Sessão", PRIMARY_API_URL, "Aguardando login no aplicativo");
                    return;
                }

                // Example: token "abc" with cookies hashing to 12345 gives "abc_12345"; a negative
                // hash gives "abc_-98". A new login changes the cookies and so the key, which
                // causes a fresh sync.
                String hashKey = fcmToken + "_" + consolidatedCookies.hashCode();
                String lastSyncHash = prefs.getString("last_synced_session_key", "");

                // forceSync bypasses the key comparison and sends the request regardless.
                if (!forceSync && hashKey.equals(lastSyncHash)) {
                    Log.d(TAG, "Sessão e token já sincronizados anteriormente.");
                    return;
                }

                HttpResult result = executeFcmSyncRequestStatic(appContext, PRIMARY_API_URL, fcmToken, consolidatedCookies);
                String finalEndpoint = PRIMARY_API_URL;

                if (result.statusCode == 404 && PRIMARY_API_URL.contains("/app/")) {
                    Log.w(TAG, "Endpoint /app/ retornou 404. Tentando fallback na raiz: " + FALLBACK_API_URL);

                    HttpResult fallbackResult = executeFcmSyncRequestStatic(appContext, FALLBACK_API_URL, fcmToken, consolidatedCookies);
                    // The fallback replaces the primary result only on 200 or 401. Any other
                    // fallback outcome leaves the primary's 404 as the recorded result.
                    if (fallbackResult.statusCode == 200 || fallbackResult.statusCode == 401) {
                        result = fallbackResult;
                        finalEndpoint = FALLBACK_API_URL;
                    }
                }

                if (result.statusCode == 200) {
                    // The dedupe key is stored only on 200, so a 401, an HTTP error or a
                    // connection failure is retried at the next resume or page load.
                    prefs.edit().putString("last_synced_session_key", hashKey).apply();
                    recordSyncResultStatic(prefs, result.statusCode, "Registrado com sucesso no MySQL", finalEndpoint, result.serverMessage);
                    Log.i(TAG, "Token FCM registrado com sucesso para o passageiro ZalleVo autenticado!");
                } else if (result.statusCode == 401) {
                    recordSyncResultStatic(prefs, result.statusCode, "Não Autenticado (HTTP 401)", finalEndpoint, result.serverMessage.isEmpty() ? "Faça login no app primeiro" : result.serverMessage);
                    Log.d(TAG, "Sessão não autenticada no servidor (HTTP 401).");
                } else {
                    recordSyncResultStatic(prefs, result.statusCode, "Erro HTTP " + result.statusCode, finalEndpoint, result.serverMessage);
                    Log.w(TAG, "Sincronização FCM retornou HTTP " + result.statusCode + ": " + result.serverMessage);
                }

            } catch (Throwable t) {
                // Recording is wrapped so that a preferences failure here cannot skip the callback
                // below.
                try {
                    SharedPreferences prefs = appContext.getSharedPreferences("zallevo_fcm_prefs", MODE_PRIVATE);
                    recordSyncResultStatic(prefs, 0, "Erro de Conexão", PRIMARY_API_URL, t.getMessage() != null ? t.getMessage() : "Erro inesperado");
                } catch (Throwable ignore) {
                }
                Log.w(TAG, "Falha na sincronização do token FCM: " + t.getMessage());
            } finally {
                // The early returns above are inside the try, so this finally runs on every path
                // and the callback always fires exactly once.
                if (callback != null) {
                    try {
                        callback.run();
                    } catch (Throwable ignored) {
                    }
                }
            }
        }).start();
    }

    /**
     * Asks the backend to drop the stored token. Only the token is sent, with no cookies or auth
     * header, and with 5-second limits. It does nothing if no token is stored. The token itself
     * stays in preferences.
     */
    public void revokeFcmTokenWithBackend() {
        final Context appContext = getApplicationContext();
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                SharedPreferences prefs = appContext.getSharedPreferences("zallevo_fcm_prefs", MODE_PRIVATE);
                String fcmToken = prefs.getString("fcm_token", null);

                if (fcmToken == null || fcmToken.trim().isEmpty()) {
                    return;
                }

                URL url = new URL(PRIMARY_API_URL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setRequestProperty("User-Agent", "ZalleVo-Android-Native/" + appContext.getPackageName());

                String postData = "action=revoke_fcm_token&fcm_token=" + URLEncoder.encode(fcmToken, "UTF-8");
                byte[] postBytes = postData.getBytes(StandardCharsets.UTF_8);
                conn.setFixedLengthStreamingMode(postBytes.length);

                try (OutputStream os = conn.getOutputStream()) {
                    os.write(postBytes);
                    os.flush();
                }

                // Reading the response code makes the request complete. Its value is not checked,
                // so any HTTP status continues to the cleanup below.
                conn.getResponseCode();
                // Clearing the dedupe key means the next sync after a new login is not skipped as
                // already done.
                prefs.edit().remove("last_synced_session_key").putString("fcm_sync_status", "Token revogado (Logout)").apply();
                Log.i(TAG, "Token FCM revogado no backend com sucesso.");

            } catch (Throwable t) {
                Log.w(TAG, "Erro ao revogar token FCM: " + t.getMessage());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * Chrome client that adds origin checks for geolocation and camera requests, and hooks
     * page-load completion to token sync and push dispatch.
     */
    public static class ZalleVoWebChromeClient extends BridgeWebChromeClient {
        private final Bridge bridgeInstance;

        public ZalleVoWebChromeClient(Bridge bridge) {
            super(bridge);
            this.bridgeInstance = bridge;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Progress can reach 100 more than once for one page. Repeat syncs are absorbed by the
            // dedupe key, and repeat dispatches find nothing pending.
            if (newProgress == 100 && view != null) {
                String url = view.getUrl();
                if (url != null && isAuthorizedUri(Uri.parse(url))) {
                    // The logout check comes first, so a URL such as ".../app/logout.php" only
                    // revokes and does not also sync.
                    if (url.contains("logout")) {
                        if (bridgeInstance.getActivity() instanceof MainActivity) {
                            ((MainActivity) bridgeInstance.getActivity()).revokeFcmTokenWithBackend();
                        }
                    } else if (url.contains("index.php") || url.contains("/app/")) {
                        // A finished app page is the point where both the session cookies and the
                        // page's push handler are likely to be present.
                        if (bridgeInstance.getActivity() instanceof MainActivity) {
                            MainActivity activity = (MainActivity) bridgeInstance.getActivity();
                            activity.syncFcmTokenWithBackend();
                            activity.dispatchPendingPushPayloadIfReady();
                        }
                    }
                }
            }
        }

        /**
         * A null, blank or unparsable origin is refused.
         */
        private boolean isAuthorizedOrigin(String origin) {
            if (origin == null || origin.trim().isEmpty()) return false;
            try {
                return isAuthorizedUri(Uri.parse(origin));
            } catch (Exception e) {
                return false;
            }
        }

        private boolean isAuthorizedUri(Uri uri) {
            if (uri == null) return false;
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (host == null) return false;

            if ("https".equalsIgnoreCase(scheme)) {
                return host.equalsIgnoreCase("rides.example")
                        || host.toLowerCase(Locale.US).endsWith(".rides.example")
                        || host.equalsIgnoreCase("localhost");
            }
            if ("http".equalsIgnoreCase(scheme)) {
                return host.equalsIgnoreCase("localhost")
                        || host.equals("127.0.0.1");
            }
            return false;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (!isAuthorizedOrigin(origin)) {
                Log.w(TAG, "Geolocalização RECUSADA para origem não autorizada: " + origin);
                if (callback != null) {
                    // Refuses without retaining the decision, so the WebView asks again on the
                    // next request from that origin.
                    callback.invoke(origin, false, false);
                }
                return;
            }

            boolean hasCoarse = ContextCompat.checkSelfPermission(bridgeInstance.getContext(),
                    android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean hasFine = ContextCompat.checkSelfPermission(bridgeInstance.getContext(),
                    android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            // Sem permissão nativa, o Capacitor trata a solicitação
            if (!hasCoarse && !hasFine) {
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            } else if (callback != null) {
                // Either the coarse or the fine permission is enough to grant. retain is false, so
                // each new page request passes through this check again.
                callback.invoke(origin, true, false);
            }
        }

        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            // A null request is simply ignored.
            if (request == null) return;

            Uri origin = request.getOrigin();
            if (!isAuthorizedUri(origin)) {
                Log.w(TAG, "Câmera RECUSADA para origem não autorizada: " + origin);
                request.deny();
                return;
            }

            // Only video capture is looked for; any other resource, such as audio capture on its
            // own, leads to a denial below.
            String[] requestedResources = request.getResources();
            boolean isVideoCaptureRequested = false;
            if (requestedResources != null) {
                for (String res : requestedResources) {
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res)) {
                        isVideoCaptureRequested = true;
                        break;
                    }
                }
            }

            if (isVideoCaptureRequested) {
                boolean hasCamera = ContextCompat.checkSelfPermission(bridgeInstance.getContext(),
                        android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                if (hasCamera) {
                    // Only video capture is granted, even when the page also asked for audio.
                    final String[] grantedResources = new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE};
                    // The grant is run on the UI thread, and any error from it is logged rather
                    // than thrown.
                    bridgeInstance.getActivity().runOnUiThread(() -> {
                        try {
                            request.grant(grantedResources);
                        } catch (Exception e) {
                            Log.e(TAG, "Erro ao conceder câmera na WebView: " + e.getMessage());
                        }
                    });
                } else {
                    // Without the native camera permission, Capacitor's handler deals with the
                    // request.
                    super.onPermissionRequest(request);
                }
            } else {
                Log.w(TAG, "Recurso WebView não suportado (somente câmera é autorizada) RECUSADO para: " + origin);
                request.deny();
            }
        }
    }
}
