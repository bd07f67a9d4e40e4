/*
 * Robolectric shadow that answers ServiceWorkerController.getInstance with one shared controller
 * whose methods do nothing, so that Capacitor's Bridge can finish its setup.
 */
package app.zallevo.passageiro;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host side: Robolectric's WebView has no ServiceWorkerController, which Capacitor's Bridge asks
 * for. The host runs no service workers, so the client that Capacitor sets is never called.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    /**
     * Every call returns this single anonymous instance. Its settings are null, and any client it
     * is given is discarded.
     */
    private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
        }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return INSTANCE;
    }
}
