// Stand-in for the passenger API (auth.php at rides.example), the project's server, which is not
// here. It serves HTTPS on 127.0.0.1:443 with the certificate that prepare-android.sh makes; the app
// reaches it through -Djdk.net.hosts.file=stubs/api/hosts and -Djavax.net.ssl.trustStore.
package app.zallevo.passageiro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PassengerApiStandIn {
    public static final String APP_ROUTE = "/app/api/auth.php";
    public static final String ROOT_ROUTE = "/api/auth.php";

    /** Each registered fcm_token with the fields posted for it and the passenger that owns it. */
    private final Map<String, Map<String, String>> tokens = new ConcurrentHashMap<>();
    private final HttpsServer server;

    /** routes: "both", "app" (/app/api/auth.php alone) or "root" (/api/auth.php alone). */
    public PassengerApiStandIn(String routes) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            Map<String, String> params = new HashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            try (InputStream body = exchange.getRequestBody()) {
                parseForm(new String(body.readAllBytes(), StandardCharsets.UTF_8), params);
            }
            String route = exchange.getRequestURI().getPath();
            boolean served = (route.equals(APP_ROUTE) && !routes.equals("root"))
                    || (route.equals(ROOT_ROUTE) && !routes.equals("app"));
            if (!served) {
                respond(exchange, params.get("action"), 404, "Not found");
            } else {
                handle(exchange, params);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public Map<String, Map<String, String>> tokens() {
        return tokens;
    }

    private void handle(HttpExchange exchange, Map<String, String> params) throws IOException {
        String action = params.get("action");
        String fcmToken = params.get("fcm_token");

        if ("revoke_fcm_token".equals(action)) {
            if (fcmToken != null) tokens.remove(fcmToken);
            respond(exchange, action, 200, "Token revogado");
        } else if ("register_fcm_token".equals(action)) {
            String passenger = passenger(exchange, params);
            if (passenger == null) {
                respond(exchange, action, 401, "Sessao nao autenticada");
            } else if (fcmToken == null || fcmToken.isEmpty()) {
                respond(exchange, action, 400, "fcm_token ausente");
            } else {
                Map<String, String> registration = new HashMap<>();
                for (String field : new String[]{"app_package", "device_platform", "device_model", "app_version"}) {
                    registration.put(field, params.get(field));
                }
                registration.put("passenger", passenger);
                tokens.put(fcmToken, registration);
                respond(exchange, action, 200, "Token registrado para o passageiro");
            }
        } else {
            respond(exchange, action, 400, "Acao desconhecida");
        }
    }

    /** The Bearer token, else auth_token, else the PHPSESSID cookie; null without a session. */
    private static String passenger(HttpExchange exchange, Map<String, String> params) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Bearer ") && authorization.length() > 7) {
            return authorization.substring(7).trim();
        }
        String authToken = params.get("auth_token");
        if (authToken != null && !authToken.isEmpty()) return authToken;
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";\\s*")) {
                if (cookie.startsWith("PHPSESSID=") && cookie.length() > 10) return "session:" + cookie.substring(10);
            }
        }
        return null;
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static void respond(HttpExchange exchange, String action, int status, String message) throws IOException {
        System.out.println("[passenger API] " + exchange.getRequestURI().getPath() + " " + action + " -> " + status);
        byte[] body = ("{\"message\":\"" + message + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
