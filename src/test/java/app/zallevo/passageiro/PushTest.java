/*
 * Tests what ZalleVoFirebaseService does with an incoming push and what MainActivity does when the
 * resulting notification is tapped. deliver builds a RemoteMessage from a title, a body and data
 * pairs. It feeds the message to a fresh service, runs the main looper and returns the one
 * notification shown. tapIntent reads the intent saved in that notification's PendingIntent, and
 * the later tests pass it to launch or newIntent as a tap would. The shadow WebView's last loaded
 * URL and last evaluated JavaScript show what reached the page.
 */
package app.zallevo.passageiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final NotificationManager manager =
            RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

    /** Delivers a push to the service as the host does and returns what the status bar shows. */
    private StatusBarNotification deliver(String title, String body, String... data) {
        Map<String, String> map = new HashMap<>();
        // data is read as alternating key and value. An odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.length; i += 2) {
            map.put(data[i], data[i + 1]);
        }
        // Clearing first makes the one active notification this push. The length check also
        // requires that a push shows exactly one.
        manager.cancelAll();
        Robolectric.setupService(ZalleVoFirebaseService.class).onMessageReceived(new RemoteMessage(map, title, body));
        Host.idle();
        StatusBarNotification[] shown = manager.getActiveNotifications();
        assertEquals(1, shown.length);
        return shown[0];
    }

    private static Intent tapIntent(StatusBarNotification shown) {
        return shadowOf(shown.getNotification().contentIntent).getSavedIntent();
    }

    @Test
    public void aChatPushIsShownAndHandedToTheOpenPage() {
        MainActivity activity = Host.launch(new Intent(Intent.ACTION_MAIN)).get();

        // The padded, mixed-case type " Carpool_Chat " is expected to come out as carpool_chat. A
        // blank data title falls back to the app name, and the body is taken from the data.
        StatusBarNotification shown = deliver(null, null, "type", " Carpool_Chat ", "title", " ",
                "body", "Estou chegando", "conversation_id", "c-77", "target_url", "/app/passenger/chat.php?c=77");

        Notification notification = shown.getNotification();
        assertEquals("passenger_chat", notification.getChannelId());
        assertEquals("ZalleVo Passageiro", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Estou chegando", notification.extras.getString(Notification.EXTRA_TEXT));
        // Chat ids come from the conversation: 0x100000 OR the low 20 bits of the absolute hash.
        // Every push for one conversation therefore gets the same id, in the range 0x100000 to
        // 0x1FFFFF.
        assertEquals(0x100000 | (Math.abs("c-77".hashCode()) & 0xFFFFF), shown.getId());
        Intent tap = tapIntent(shown);
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("/app/passenger/chat.php?c=77", tap.getStringExtra("target_url"));
        assertEquals("carpool_chat", tap.getStringExtra("push_type"));
        assertEquals("c-77", tap.getStringExtra("conversation_id"));

        // With the activity open, the payload is also handed to the page's
        // onZalleVoPushNotification handler.
        String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        assertTrue(js.contains("window.onZalleVoPushNotification({"));
        assertTrue(js.contains("\"type\":\"carpool_chat\""));
        assertTrue(js.contains("\"conversation_id\":\"c-77\""));
    }

    @Test
    public void pushesGoToTheirChannelsWithTheirIds() {
        // The title alone sends this push to the chat channel, even though its type says
        // ride_update.
        assertEquals("passenger_chat", deliver("Nova mensagem", null, "type", "ride_update").getNotification().getChannelId());
        StatusBarNotification booking = deliver(null, null, "type", "booking_confirmed", "booking_id", "b-1");
        assertEquals("passenger_carpool_bookings", booking.getNotification().getChannelId());
        // Non-chat ids are expected within 0 to 0xFFFFFF.
        assertTrue(booking.getId() >= 0 && booking.getId() <= 0xFFFFFF);
        // With no data at all, the title is what picks the bookings channel.
        assertEquals("passenger_carpool_bookings", deliver("Reserva aceita", null).getNotification().getChannelId());

        StatusBarNotification ride = deliver("Motorista chegou", "Seu motorista está no local",
                "title", "ignorado", "target_url", "https://evil.example/app/x", "ride_id", "r-9");
        assertEquals("passenger_ride_updates", ride.getNotification().getChannelId());
        // The notification title wins over the "title" data field.
        assertEquals("Motorista chegou", ride.getNotification().extras.getString(Notification.EXTRA_TITLE));
        Intent tap = tapIntent(ride);
        // The foreign target_url is dropped from the tap intent. Without a type, the push is still
        // reported as ride_update.
        assertFalse(tap.hasExtra("target_url"));
        assertEquals("ride_update", tap.getStringExtra("push_type"));
        assertEquals("r-9", tap.getStringExtra("ride_id"));

        // Without conversation_id, chat_id keys the conversation.
        assertEquals(0x100000 | (Math.abs("c-1".hashCode()) & 0xFFFFF), deliver(null, "1", "type", "chat", "chat_id", "c-1").getId());
    }

    @Test
    public void tappingAPushOpensItsPageAndQueuesThePayload() {
        Intent tap = tapIntent(deliver("Corrida aceita", null, "type", "ride_accepted", "ride_id", "r-5",
                "target_url", "/app/passenger/corrida.php?id=5"));
        // Launching with the saved intent acts as a tap on the notification. The relative target
        // is loaded on the app host over https.
        MainActivity activity = Host.launch(tap).get();
        WebView webView = activity.getBridge().getWebView();
        ShadowWebView page = shadowOf(webView);

        assertEquals("https://rides.example/app/passenger/corrida.php?id=5", page.getLastLoadedUrl());
        assertTrue(page.getLastEvaluatedJavascript().contains(
                "window.onZalleVoPushOpened({\"type\":\"ride_accepted\",\"target_url\":\"\\/app\\/passenger\\/corrida.php?id=5\",\"ride_id\":\"r-5\"})"));

        // The page has no handler yet: the payload stays and goes again when an app page has loaded.
        ValueCallback<String> firstTry = page.getLastEvaluatedJavascriptCallback();
        // A "pending" result keeps the payload queued. The next app page load evaluates it again,
        // and the new callback proves it was a new evaluation.
        firstTry.onReceiveValue("\"pending\"");
        Host.finishLoading(activity, "https://rides.example/app/passenger/index.php");
        ValueCallback<String> secondTry = page.getLastEvaluatedJavascriptCallback();
        assertNotSame(firstTry, secondTry);
        assertTrue(page.getLastEvaluatedJavascript().contains("\"ride_id\":\"r-5\""));

        // A "dispatched" result clears the queue, so the next load evaluates nothing and the last
        // callback stays the same.
        secondTry.onReceiveValue("\"dispatched\"");
        Host.finishLoading(activity, "https://rides.example/app/passenger/index.php");
        assertSame(secondTry, page.getLastEvaluatedJavascriptCallback());
    }

    @Test
    public void aTapWhileOpenLoadsOnlyAuthorizedTargets() {
        ActivityController<MainActivity> controller = Host.launch(new Intent(Intent.ACTION_MAIN));
        ShadowWebView page = shadowOf(controller.get().getBridge().getWebView());
        // Each case pairs a tapped target with the URL expected as last loaded. Plain http is
        // upgraded to https. A rejected target loads nothing, so the last two cases depend on the
        // URL left by the second.
        String[][] cases = {
                {"http://rides.example/app/passenger/a.php", "https://rides.example/app/passenger/a.php"},
                {"http://m.rides.example/app/b", "https://m.rides.example/app/b"},
                {"https://evil.example/app/x", "https://m.rides.example/app/b"},
                {"/app/../admin", "https://m.rides.example/app/b"},
        };
        for (String[] c : cases) {
            // newIntent delivers the tap to the running activity instead of starting another.
            controller.newIntent(new Intent(controller.get(), MainActivity.class).putExtra("target_url", c[0]).putExtra("type", "chat"));
            Host.idle();
            assertEquals(c[0], c[1], page.getLastLoadedUrl());
            // The payload still reaches the page for rejected targets, since only the load is
            // refused.
            assertTrue(page.getLastEvaluatedJavascript().contains("{\"type\":\"chat\",\"target_url\":"));
        }
    }
}
