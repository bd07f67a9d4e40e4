/*
 * Test helpers that stand in for what a device provides and Robolectric lacks. launch sets a
 * WebView package before building the activity. await polls a condition while draining the main
 * looper, and awaitBackgroundWork uses it to wait for the app's sync threads. prefs reads the
 * preferences the app's sync writes to. signIn, sync and finishLoading reproduce a signed-in
 * WebView, a token sync and a finished page load. All of them are static and share only
 * Robolectric's application, looper and CookieManager.
 */
package app.zallevo.passageiro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Host side: what the device gives the app and Robolectric lacks (the WebView package, the time a
 * background sync takes, a page that finishes loading).
 */
final class Host {
    private Host() {
    }

    /** Starts MainActivity as Android does, through create, start and resume. */
    static ActivityController<MainActivity> launch(Intent intent) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.0";
        // This must be set before the activity is built, because the WebView is created while the
        // activity sets itself up.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // setup() returns with tasks the app posted still queued, so they are run before the
        // controller is handed back.
        idle();
        return controller;
    }

    /** Runs what the app posted to the main thread. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SharedPreferences prefs() {
        // This is the same file the app's sync writes its token, status and synced key to.
        return RuntimeEnvironment.getApplication().getSharedPreferences("zallevo_fcm_prefs", Context.MODE_PRIVATE);
    }

    /** Waits until the app's background work makes done true, running the main looper meanwhile. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // The loop polls at most 200 times at 50 ms, about 10 seconds. It returns without failing
        // when time runs out, so a timeout only shows up in the caller's next assertion.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    /** Waits until the threads that the app started for its syncs have ended. */
    static void awaitBackgroundWork() throws InterruptedException {
        // App sync threads keep the JVM default "Thread-" names. Any unrelated unnamed thread
        // would also hold this wait until it times out.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().startsWith("Thread-")));
    }

    /**
     * The cookies that a signed-in page leaves on rides.example in the WebView. They are persistent,
     * as Capacitor drops session cookies when the app starts.
     */
    static void signIn(String... cookies) {
        for (String cookie : cookies) {
            // Each argument is one name=value pair. It is set at the site root so that every app
            // path sends it.
            CookieManager.getInstance().setCookie("https://rides.example/", cookie + "; Expires=Fri, 31 Dec 2060 23:59:59 GMT");
        }
    }

    /** Runs the app's own token sync and waits for it to finish. */
    static void sync(String explicitToken, boolean force) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The app calls the runnable when the sync ends, which releases the latch.
        MainActivity.syncFcmTokenStatic(RuntimeEnvironment.getApplication(), explicitToken, force, done::countDown);
        // The await result is ignored, so a sync still running after 20 seconds does not fail
        // here. The assertions that follow do.
        done.await(20, TimeUnit.SECONDS);
    }

    /** The page finishes loading url, as the WebView reports it to its chrome client. */
    static void finishLoading(MainActivity activity, String url) {
        WebView webView = activity.getBridge().getWebView();
        // loadUrl only records the URL in the shadow. The progress callback at 100 is what makes
        // the app's chrome client react to the load, and idle then runs whatever it posted.
        webView.loadUrl(url);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        idle();
    }
}
