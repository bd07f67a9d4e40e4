package app.zallevo.passageiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;

import app.zallevo.passageiro.stubs.PassengerApiStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.CookieHandler;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FcmSyncTest {
    private PassengerApiStandIn api;

    @Before
    public void startApi() throws Exception {
        // Capacitor's cookie plugin installs the JVM-wide CookieHandler of an earlier test's app.
        CookieHandler.setDefault(null);
        api = new PassengerApiStandIn("both");
    }

    @After
    public void stopApi() {
        api.stop();
    }

    @Test
    public void openingTheAppRegistersTheDeviceToken() throws Exception {
        Host.signIn("PHPSESSID=s1", "zallevo_p_token=bearer-1");
        Host.launch(new Intent(Intent.ACTION_MAIN));
        Host.awaitBackgroundWork();

        // No token was stored before launch, so the app must have obtained one and saved it
        // itself. A missing token gives null here, and the length check then fails the test with a
        // NullPointerException.
        String token = Host.prefs().getString("fcm_token", null);
        assertTrue(token.length() > 16);
        assertEquals("bearer-1", api.tokens().get(token).get("passenger"));
    }

    @Test
    public void registersTheTokenForTheSessionOnce() throws Exception {
        // The token is stored ahead of time so that sync(null, false) has to take it from the
        // preferences.
        Host.prefs().edit().putString("fcm_token", "device-token-0001").apply();
        Host.signIn("PHPSESSID=s2", "zallevo_p_token=bearer-2");
        Host.sync(null, false);

        Map<String, String> registration = api.tokens().get("device-token-0001");
        assertEquals("bearer-2", registration.get("passenger"));
        assertEquals("android", registration.get("device_platform"));
        assertEquals("app.zallevo.passageiro", registration.get("app_package"));
        assertEquals("1.0.0", registration.get("app_version"));
        SharedPreferences prefs = Host.prefs();
        assertEquals(200, prefs.getInt("fcm_sync_http_code", 0));
        assertEquals("Registrado com sucesso no MySQL", prefs.getString("fcm_sync_status", null));
        // With "both" routes the primary URL answers, so the fallback is never tried.
        assertEquals(MainActivity.PRIMARY_API_URL, prefs.getString("fcm_sync_endpoint", null));
        // The stored key is the token plus "_" plus a suffix. Its presence is what lets the next
        // unforced sync skip.
        assertTrue(prefs.getString("last_synced_session_key", "").startsWith("device-token-0001_"));

        // After clearing, an unforced sync for the same token and session must post nothing, so
        // the map stays empty.
        api.tokens().clear();
        Host.sync(null, false);
        assertTrue(api.tokens().isEmpty());
    }

    @Test
    public void recordsWhyTheTokenWasNotRegistered() throws Exception {
        // Each step adds one precondition and checks the status for the next missing one: first a
        // token, then cookies, then a session the server accepts, then a reachable server.
        Host.sync(null, false);
        assertEquals("Aguardando Token FCM", Host.prefs().getString("fcm_sync_status", null));

        Host.sync("device-token-0002", false);
        assertEquals("Sem Cookies de Sessão", Host.prefs().getString("fcm_sync_status", null));

        Host.signIn("theme=dark");
        Host.sync("device-token-0002", false);
        assertEquals(401, Host.prefs().getInt("fcm_sync_http_code", 0));
        assertEquals("Não Autenticado (HTTP 401)", Host.prefs().getString("fcm_sync_status", null));

        // With the server down the connection fails, and the app records HTTP 0. It saves no
        // synced key, so a later sync will try again.
        api.stop();
        Host.sync("device-token-0002", false);
        assertEquals("Erro HTTP 0", Host.prefs().getString("fcm_sync_status", null));
        assertTrue(api.tokens().isEmpty());
        assertFalse(Host.prefs().contains("last_synced_session_key"));
    }

    @Test
    public void fallsBackToTheRootRouteAfterA404() throws Exception {
        api.stop();
        // "root" serves only /api/auth.php, so the primary /app route gets a 404 and the app must
        // retry on the fallback URL.
        api = new PassengerApiStandIn("root");
        Host.signIn("PHPSESSID=s3");
        Host.sync("device-token-0003", false);

        assertEquals(200, Host.prefs().getInt("fcm_sync_http_code", 0));
        assertEquals(MainActivity.FALLBACK_API_URL, Host.prefs().getString("fcm_sync_endpoint", null));
        assertTrue(api.tokens().containsKey("device-token-0003"));
    }

    @Test
    public void aLogoutPageRevokesTheToken() throws Exception {
        Host.signIn("PHPSESSID=s4", "zallevo_p_token=bearer-4");
        MainActivity activity = Host.launch(new Intent(Intent.ACTION_MAIN)).get();
        Host.awaitBackgroundWork();
        String token = Host.prefs().getString("fcm_token", null);
        assertTrue(api.tokens().containsKey(token));

        Host.finishLoading(activity, "https://rides.example/app/passenger/logout.php");
        Host.awaitBackgroundWork();

        assertFalse(api.tokens().containsKey(token));
        assertFalse(Host.prefs().contains("last_synced_session_key"));
        assertEquals("Token revogado (Logout)", Host.prefs().getString("fcm_sync_status", null));
    }

    @Test
    public void aNewTokenFromThePushServiceIsSyncedAgain() throws Exception {
        Host.signIn("PHPSESSID=s5");
        // The synced key names the old token, so the new token does not count as already synced.
        Host.prefs().edit().putString("fcm_token", "old-token-0005").putString("last_synced_session_key", "old-token-0005_1").apply();
        ZalleVoFirebaseService service = Robolectric.setupService(ZalleVoFirebaseService.class);

        service.onNewToken("new-token-0005");
        // onNewToken syncs off the main thread, so the test polls until the key names the new
        // token. With no Bearer cookie the passenger comes from PHPSESSID, which gives
        // "session:s5".
        Host.await(() -> Host.prefs().getString("last_synced_session_key", "").startsWith("new-token-0005_"));

        assertEquals("new-token-0005", Host.prefs().getString("fcm_token", null));
        assertEquals("session:s5", api.tokens().get("new-token-0005").get("passenger"));
    }
}
