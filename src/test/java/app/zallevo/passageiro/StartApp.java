package app.zallevo.passageiro;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import app.zallevo.passageiro.stubs.PassengerApiStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * The start command (see README): runs the app in its host, Robolectric, as Android's launcher or a
 * notification tap does, with the passenger API stand-in, and prints what a user would see.
 * -Dcookies="PHPSESSID=...; zallevo_p_token=..." stands for a signed-in page's cookies,
 * -Dextra.NAME=VALUE for a notification's extras, -Dapi.routes=both|app|root for the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        PassengerApiStandIn api = new PassengerApiStandIn(System.getProperty("api.routes", "both"));
        try {
            String cookies = System.getProperty("cookies", "");
            if (!cookies.isBlank()) {
                // Split on semicolons with any following spaces, so each piece is one name=value
                // cookie.
                Host.signIn(cookies.split(";\\s*"));
            }
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
            for (String name : System.getProperties().stringPropertyNames()) {
                if (name.startsWith("extra.")) {
                    // substring(6) drops the "extra." prefix, so -Dextra.target_url=/app/x becomes
                    // a target_url extra. Values are always strings.
                    intent.putExtra(name.substring(6), System.getProperty(name));
                }
            }

            MainActivity activity = Host.launch(intent).get();
            Host.awaitBackgroundWork();

            WebView webView = activity.getBridge().getWebView();
            System.out.println("Loaded URL: " + shadowOf(webView).getLastLoadedUrl());
            for (NotificationChannel channel : activity.getSystemService(NotificationManager.class).getNotificationChannels()) {
                System.out.println("Notification channel: " + channel.getId() + " (" + channel.getName() + ")");
            }
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            // There is no request when the app asked for nothing, which prints "none".
            System.out.println("Permissions asked for: " + (asked == null ? "none" : Arrays.toString(asked.requestedPermissions)));
            // The TreeMap sorts the keys. The token and the synced key, which begins with the
            // token, are masked, and other values print as stored.
            Map<String, Object> prefs = new TreeMap<>(Host.prefs().getAll());
            prefs.computeIfPresent("fcm_token", (key, token) -> ZalleVoFirebaseService.maskToken((String) token));
            prefs.computeIfPresent("last_synced_session_key", (key, value) -> ZalleVoFirebaseService.maskToken((String) value));
            prefs.forEach((key, value) -> System.out.println("zallevo_fcm_prefs " + key + " = " + value));
            System.out.println("JavaScript handed to the page: " + shadowOf(webView).getLastEvaluatedJavascript());
        } finally {
            api.stop();
        }
    }
}
