/*
 * Robolectric tests of MainActivity's window and WebView setup, of its chrome client's rules for
 * location and camera requests, and of its public static helpers. Each activity test launches
 * through Host.launch and then inspects the window, the views, the notification manager, the
 * shadow WebView and the activity's last permission request. PageRequest plays a WebView
 * permission request and records how the client answered it. The last test calls the static
 * helpers without an activity.
 */
package app.zallevo.passageiro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void openingTheAppShowsTheBarsChannelsAndTheWebApp() {
        MainActivity activity = Host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();

        // Both bars are expected in the same color. FLAG_FULLSCREEN must be clear so that the bars
        // stay visible.
        int blue = Color.parseColor("#0B397F");
        assertEquals(blue, activity.getWindow().getStatusBarColor());
        assertEquals(blue, activity.getWindow().getNavigationBarColor());
        int flags = activity.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        View root = activity.findViewById(android.R.id.content);
        // The insets are faked as 63 px of status bar at the top and 42 px of navigation bar at
        // the bottom. The expected padding of 0, 63, 0, 42 means the app pads the content root by
        // the bar insets instead of drawing under them.
        ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 63, 0, 0))
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 42))
                .build());
        assertEquals(Arrays.asList(0, 63, 0, 42),
                Arrays.asList(root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom()));

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        for (String channel : new String[]{"passenger_ride_updates", "passenger_carpool_bookings", "passenger_chat"}) {
            // A missing channel makes getNotificationChannel give null, so the test fails with a
            // NullPointerException rather than an assertion message.
            assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(channel).getImportance());
        }
        assertTrue(lastRequestedPermissions(activity).contains(Manifest.permission.POST_NOTIFICATIONS));

        WebView webView = activity.getBridge().getWebView();
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof MainActivity.ZalleVoWebChromeClient);
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(webView.getSettings().getDatabaseEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());
        // A launch without a target URL loads the passenger home page.
        assertEquals("https://rides.example/app/passenger/", shadowOf(webView).getLastLoadedUrl());
        // Both statics are expected to be set once the activity has resumed.
        assertTrue(MainActivity.isAppInForeground);
        assertEquals(activity.getBridge(), MainActivity.getAppBridge());
    }

    /** A page's request for a device resource, as the WebView hands it to the chrome client. */
    private static class PageRequest extends PermissionRequest {
        private final String origin;
        private final String[] resources;
        /**
         * Stays null until the client grants. Together with denied this shows whether the client
         * granted, denied or gave no answer yet.
         */
        String[] granted;
        boolean denied;

        PageRequest(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        @Override
        public Uri getOrigin() {
            return Uri.parse(origin);
        }

        @Override
        public String[] getResources() {
            return resources;
        }

        @Override
        public void grant(String[] resources) {
            granted = resources;
        }

        @Override
        public void deny() {
            denied = true;
        }
    }

    private static List<String> lastRequestedPermissions(MainActivity activity) {
        // This is the most recent request Robolectric recorded. It throws a NullPointerException
        // if the activity never asked for anything.
        return Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void locationIsGivenOnlyToTheWebApp() {
        MainActivity activity = Host.launch(new Intent(Intent.ACTION_MAIN)).get();
        WebChromeClient client = shadowOf(activity.getBridge().getWebView()).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);

        // A foreign host, and the app host over plain http, both get false for allow and for
        // retain.
        client.onGeolocationPermissionsShowPrompt("https://evil.example", callback);
        client.onGeolocationPermissionsShowPrompt("http://rides.example", callback);
        assertEquals(Arrays.asList("https://evil.example false false", "http://rides.example false false"), answers);

        // Without the permission, Capacitor's own handling asks for it.
        client.onGeolocationPermissionsShowPrompt("https://rides.example", callback);
        assertTrue(lastRequestedPermissions(activity).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        // Coarse location alone is enough. Once it is held, localhost is allowed without being
        // retained, and assertSame proves that no new permission request was made.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Object lastRequest = shadowOf(activity).getLastRequestedPermission();
        client.onGeolocationPermissionsShowPrompt("http://localhost", callback);
        assertEquals("http://localhost true false", answers.get(answers.size() - 1));
        assertSame(lastRequest, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void theCameraIsGivenOnlyToTheWebAppAndOnlyForVideo() {
        MainActivity activity = Host.launch(new Intent(Intent.ACTION_MAIN)).get();
        WebChromeClient client = shadowOf(activity.getBridge().getWebView()).getWebChromeClient();

        // The origin only begins with the app host name; its actual host is another domain. It is
        // denied, so the check is on the host and not on a string prefix.
        PageRequest evil = new PageRequest("https://rides.example.evil.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        client.onPermissionRequest(evil);
        assertTrue(evil.denied);
        // Audio alone is denied even from the app host.
        PageRequest audio = new PageRequest("https://rides.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        client.onPermissionRequest(audio);
        assertTrue(audio.denied);

        // The m. subdomain counts as the app host. Without the camera permission the client asks
        // for it instead of answering the page.
        PageRequest beforeGrant = new PageRequest("https://m.rides.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        client.onPermissionRequest(beforeGrant);
        assertTrue(lastRequestedPermissions(activity).contains(Manifest.permission.CAMERA));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PageRequest both = new PageRequest("https://rides.example",
                PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        client.onPermissionRequest(both);
        // Audio and video were both requested, but only video is granted.
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, both.granted);
    }

    @Test
    public void publicHelpersFollowTheirRules() {
        // Accepted: a relative /app/ path, an absolute URL padded with spaces, and plain http on
        // the m. subdomain.
        for (String url : new String[]{"/app/passenger/x", " https://rides.example/app/y ", "http://m.rides.example/app/"}) {
            assertTrue(url, MainActivity.isAuthorizedInternalPassengerUrl(url));
        }
        // Rejected: null, a path that climbs out of /app, a protocol-relative URL to another host,
        // a non-app path on the app host, a host that merely ends with the app domain, the ftp
        // scheme, and a path without a leading slash.
        for (String url : new String[]{null, "/app/../admin", "//evil.example/app/", "https://rides.example/admin/",
                "https://evilrides.example/app/", "ftp://rides.example/app/", "app/passenger"}) {
            assertFalse(url, MainActivity.isAuthorizedInternalPassengerUrl(url));
        }

        // Cookie names match regardless of case. The zallevo token wins even when listed after
        // scriptimob.
        assertEquals("z", MainActivity.extractPersistentAuthToken("scriptimob_p_token=s; ZALLEVO_P_TOKEN=z"));
        // An empty zallevo value is skipped, and uniapp then wins over scriptimob, so the order of
        // preference is zallevo, uniapp, scriptimob.
        assertEquals("u", MainActivity.extractPersistentAuthToken("zallevo_p_token=; uniapp_p_token=u; scriptimob_p_token=s"));
        assertNull(MainActivity.extractPersistentAuthToken("PHPSESSID=abc"));
        assertNull(MainActivity.extractPersistentAuthToken(" "));

        // Null and a 16-character token are both masked as short. With 17 characters,
        // "012345678abcdefgh" shows its first 8, "...", its last 8 and its length.
        assertEquals("[token_curto]", ZalleVoFirebaseService.maskToken(null));
        assertEquals("[token_curto]", ZalleVoFirebaseService.maskToken("0123456789abcdef"));
        assertEquals("01234567...abcdefgh (17 chars)", ZalleVoFirebaseService.maskToken("012345678abcdefgh"));
    }
}
