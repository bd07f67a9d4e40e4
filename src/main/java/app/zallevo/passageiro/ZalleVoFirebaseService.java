/*
 * Receives Firebase Cloud Messaging pushes for the passenger app, turns each one into a system
 * notification and, while the app is in the foreground, also forwards it to the Capacitor WebView.
 * onMessageReceived pulls title, body, link and type from the notification block and the data map.
 * It normalizes the type and optionally calls notifyWebViewForegroundEvent, then hands everything
 * to showNotification, which picks one of three channels and builds the tap intent.
 * ensureNotificationChannels is public and static so it can be called before any push arrives.
 * onNewToken stores each refreshed token and passes it to MainActivity for syncing.
 */
package app.zallevo.passageiro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.getcapacitor.Bridge;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Serviço de recebimento de notificações Firebase Cloud Messaging (FCM) do app Passageiro.
 * Gerencia a exibição de pushes nativos e encaminha eventos para o WebView quando o app está em primeiro plano.
 */
public class ZalleVoFirebaseService extends FirebaseMessagingService {

    private static final String TAG = "ZalleVoPassengerFCM";

    public static final String CHANNEL_RIDE_UPDATES = "passenger_ride_updates";
    public static final String CHANNEL_CARPOOL = "passenger_carpool_bookings";
    public static final String CHANNEL_CHAT = "passenger_chat";

    public static void ensureNotificationChannels(Context context) {
        // Channels exist only from API 26; on older versions the channel id is ignored, so
        // showNotification sets sound, vibration and priority on the builder as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null) {
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                AudioAttributes audioAttr = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();

                // Canal de Atualizações de Corrida Urbanas e Cancelamentos
                NotificationChannel rideChannel = new NotificationChannel(
                        CHANNEL_RIDE_UPDATES,
                        "Corridas e Cancelamentos",
                        NotificationManager.IMPORTANCE_HIGH
                );
                rideChannel.setDescription("Notificações de status da corrida urbana, chegada de motoristas e cancelamentos");
                rideChannel.enableVibration(true);
                // The pattern is wait 0 ms, vibrate 300 ms, pause 150 ms, vibrate 300 ms; the
                // builder repeats it for devices without channels.
                rideChannel.setVibrationPattern(new long[]{0, 300, 150, 300});
                rideChannel.setSound(defaultSoundUri, audioAttr);
                rideChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                manager.createNotificationChannel(rideChannel);

                // Canal de Caronas e Reservas
                NotificationChannel carpoolChannel = new NotificationChannel(
                        CHANNEL_CARPOOL,
                        "Caronas e Reservas",
                        NotificationManager.IMPORTANCE_HIGH
                );
                carpoolChannel.setDescription("Solicitações de reservas, confirmações e cancelamentos de caronas");
                carpoolChannel.enableVibration(true);
                carpoolChannel.setVibrationPattern(new long[]{0, 300, 150, 300});
                carpoolChannel.setSound(defaultSoundUri, audioAttr);
                carpoolChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                manager.createNotificationChannel(carpoolChannel);

                // Canal de Chats e Mensagens de Corridas e Caronas
                NotificationChannel chatChannel = new NotificationChannel(
                        CHANNEL_CHAT,
                        "Mensagens do Chat",
                        NotificationManager.IMPORTANCE_HIGH
                );
                // Unlike the other two channels, chat sets no custom vibration pattern or
                // lock-screen visibility, so those stay at the system defaults.
                chatChannel.setDescription("Mensagens recebidas pelo chat de corridas urbanas e de caronas");
                chatChannel.enableVibration(true);
                chatChannel.setSound(defaultSoundUri, audioAttr);
                manager.createNotificationChannel(chatChannel);
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // Saves the token and removes last_synced_session_key in a single edit; apply() writes the
        // change asynchronously.
        android.content.SharedPreferences prefs = getSharedPreferences("zallevo_fcm_prefs", Context.MODE_PRIVATE);
        prefs.edit()
                .putString("fcm_token", token)
                .remove("last_synced_session_key")
                .apply();

        Log.i(TAG, "Novo token FCM gerado (ZalleVo Passageiro): " + maskToken(token));

        MainActivity.syncFcmTokenStatic(getApplicationContext(), token, true, null);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Calling this on every message is harmless because Android keeps the existing settings of
        // a channel that already exists, including any the user changed.
        ensureNotificationChannels(this);

        String title = null;
        String body = null;

        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
        }

        Map<String, String> data = remoteMessage.getData();
        String targetUrl = null;
        String type = "ride_update"; // Padrão: atualização de corrida

        // Values from the notification block win; the data keys title and body only fill in what
        // is still null.
        if (data != null && !data.isEmpty()) {
            if (title == null && data.containsKey("title")) title = data.get("title");
            if (body == null && data.containsKey("body")) body = data.get("body");

            // Only one link key is used, in priority order target_url, then url, then click_url.
            if (data.containsKey("target_url")) {
                targetUrl = data.get("target_url");
            } else if (data.containsKey("url")) {
                targetUrl = data.get("url");
            } else if (data.containsKey("click_url")) {
                targetUrl = data.get("click_url");
            }

            if (data.containsKey("type")) {
                type = data.get("type");
            }
        }

        // A blank or missing title falls back to the app name, and a null body becomes empty text,
        // so the builder never receives null.
        if (title == null || title.trim().isEmpty()) title = "ZalleVo Passageiro";
        if (body == null) body = "";

        // A type key present with a null value also falls back to ride_update. Locale.US keeps
        // lowercasing independent of the device language, so for example "Carpool_Chat" becomes
        // "carpool_chat".
        type = type != null ? type.trim().toLowerCase(Locale.US) : "ride_update";

        // Se o aplicativo estiver aberto em primeiro plano, notifica o WebView para atualizar a UI.
        if (MainActivity.isAppInForeground) {
            notifyWebViewForegroundEvent(data, type);
        }

        showNotification(title, body, targetUrl, type, data);
    }

    private void notifyWebViewForegroundEvent(Map<String, String> data, String type) {
        // Any failure here is swallowed so that showNotification still runs afterwards.
        try {
            Bridge bridge = MainActivity.getAppBridge();
            if (bridge != null && bridge.getWebView() != null) {
                // Copies the data into a mutable map (or an empty one if data is null), so the
                // normalized type can overwrite the raw type value.
                Map<String, Object> eventMap = new HashMap<>(data != null ? data : new HashMap<String, String>());
                eventMap.put("type", type);
                
                JSONObject json = new JSONObject(eventMap);
                // The JSON object is inlined as a JavaScript literal, and the call only happens if
                // the page defines window.onZalleVoPushNotification.
                String jsCall = "if (typeof window.onZalleVoPushNotification === 'function') { window.onZalleVoPushNotification(" + json.toString() + "); }";
                
                // Posting moves evaluateJavascript onto the WebView's own thread;
                // onMessageReceived runs on a background thread.
                bridge.getWebView().post(() -> {
                    bridge.getWebView().evaluateJavascript(jsCall, null);
                });
            }
        } catch (Throwable ignored) {}
    }

    /**
     * type must be non-null; onMessageReceived guarantees that. Chat is tested before carpool, so
     * "carpool_chat" goes to the chat channel. A title such as "Nova mensagem" also routes to
     * chat.
     */
    private String resolveChannelForNotification(String type, String title) {
        String lowerTitle = title != null ? title.toLowerCase(Locale.US) : "";

        if ("chat".equals(type) || "ride_chat".equals(type) || "urban_chat".equals(type) ||
                "carpool_chat".equals(type) || "carona_chat".equals(type) || "message".equals(type) ||
                type.contains("chat") || lowerTitle.contains("mensagem")) {
            return CHANNEL_CHAT;
        }

        // Substring checks mean types like "booking_confirmed" or "reserva_cancelada" land in the
        // carpool channel. Anything unmatched falls through to ride updates.
        if (type.contains("carpool") || type.contains("carona") || type.contains("booking") || type.contains("reserv") ||
                lowerTitle.contains("carona") || lowerTitle.contains("reserva")) {
            return CHANNEL_CARPOOL;
        }

        return CHANNEL_RIDE_UPDATES;
    }

    private void showNotification(String title, String body, String targetUrl, String type, Map<String, String> data) {
        ensureNotificationChannels(this);
        String channelId = resolveChannelForNotification(type, title);

        Intent intent = new Intent(this, MainActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity at the top receives the intent
        // instead of a new instance being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The link is attached only if MainActivity accepts it as an internal passenger URL;
        // push_type and the id extras are added either way.
        if (targetUrl != null && MainActivity.isAuthorizedInternalPassengerUrl(targetUrl)) {
            intent.putExtra("target_url", targetUrl);
        }
        intent.putExtra("push_type", type);
        
        if (data != null) {
            if (data.containsKey("ride_id")) intent.putExtra("ride_id", data.get("ride_id"));
            if (data.containsKey("carpool_id")) intent.putExtra("carpool_id", data.get("carpool_id"));
            if (data.containsKey("carona_id")) intent.putExtra("carona_id", data.get("carona_id"));
            if (data.containsKey("booking_id")) intent.putExtra("booking_id", data.get("booking_id"));
            if (data.containsKey("conversation_id")) intent.putExtra("conversation_id", data.get("conversation_id"));
            if (data.containsKey("chat_id")) intent.putExtra("chat_id", data.get("chat_id"));
            if (data.containsKey("thread_id")) intent.putExtra("thread_id", data.get("thread_id"));
            if (data.containsKey("sender_id")) intent.putExtra("sender_id", data.get("sender_id"));
        }

        // Notificações de chat usam um ID estável por conversa; as demais usam um ID baseado no horário.
        int notificationId;
        // Conversation key lookup order is conversation_id, chat_id, booking_id, carpool_id, then
        // carona_id.
        if (CHANNEL_CHAT.equals(channelId) && data != null) {
            String convId = data.get("conversation_id");
            if (convId == null) convId = data.get("chat_id");
            if (convId == null) convId = data.get("booking_id");
            if (convId == null) convId = data.get("carpool_id");
            if (convId == null) convId = data.get("carona_id");
            
            if (convId != null && !convId.trim().isEmpty()) {
                // A stable id per conversation makes a new message replace the previous
                // notification for that chat. For "abc", hashCode 96354 (0x17862) masked to 20
                // bits and ORed with 0x100000 gives 0x117862, which is 1144930.
                notificationId = 0x100000 | (Math.abs(convId.trim().hashCode()) & 0xFFFFF);
            } else {
                // Keeps the low 24 bits of the millisecond clock, so the value wraps roughly every
                // 4.66 hours and separate pushes normally get separate ids.
                notificationId = (int) (System.currentTimeMillis() & 0xffffffL);
            }
        } else {
            notificationId = (int) (System.currentTimeMillis() & 0xffffffL);
        }

        // The request code equals the notification id, so each notification gets its own
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras when the same id is reused, and
        // FLAG_IMMUTABLE is required from API 31.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        int smallIconId = R.drawable.ic_stat_notification;
        // Falls back first to the application icon, then to the system info icon.
        if (smallIconId == 0) {
            ApplicationInfo appInfo = getApplicationInfo();
            smallIconId = appInfo.icon != 0 ? appInfo.icon : android.R.drawable.ic_dialog_info;
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(smallIconId)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setVibrate(new long[]{0, 300, 150, 300})
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(notificationId, builder.build());
        }
    }

    public static String maskToken(String token) {
        // Tokens of 16 characters or fewer, or null, are never printed. Longer ones show the first
        // and last 8 characters; a 20-character token gives its head, "...", its tail and "(20
        // chars)".
        if (token == null || token.length() <= 16) return "[token_curto]";
        return token.substring(0, 8) + "..." + token.substring(token.length() - 8) + " (" + token.length() + " chars)";
    }
}
