// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: real tokens need Google Play services
// and the FCM servers, which are not here. It issues its own registration token.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private String token;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** A random, URL-safe token, made once and returned again after that. */
    public synchronized Task<String> getToken() {
        if (token == null) {
            // The real class fetches its token from the FCM servers, while this stub makes one
            // locally and returns it as an already finished Task.
            byte[] bytes = new byte[96];
            new SecureRandom().nextBytes(bytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        }
        return Tasks.forResult(token);
    }
}
