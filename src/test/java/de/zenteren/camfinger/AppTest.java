package de.zenteren.camfinger;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.parse.ParseUser;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app in its host: started from the manifest with TestApp's ANDROID_ID, against the backend
 * that stubs/parse-server/start.sh runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class, shadows = DeviceCamera.class)
public abstract class AppTest {
    static final String HTML = "file:///android_asset/camfinger-html/";
    final Application app = RuntimeEnvironment.getApplication();
    MainActivity activity;

    MainActivity start() {
        return activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper, its clock ahead of time, while the backend answers. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 90_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
    }

    static void awaitLogin() throws InterruptedException {
        await("login", () -> ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().isAuthenticated());
    }

    static MainActivity.JsCallbacks page(JsWebView view) {
        return (MainActivity.JsCallbacks) shadowOf(view).getJavascriptInterface("android");
    }

    static String lastUrl(JsWebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    static Actions actions(Action.Type type) {
        return Actions.fromPrefs().ofType(type);
    }

    Intent nextStartedService() {
        return shadowOf(app).getNextStartedService();
    }

    static void runUpload(Intent intent) {
        Robolectric.buildIntentService(UploadService.class, intent).create().handleIntent();
    }
}
