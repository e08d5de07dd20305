package de.zenteren.camfinger;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.parse.ParseUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.annotation.Config;

/**
 * The app in its host: started from the manifest with TestApp's ANDROID_ID, against the backend
 * that stubs/parse-server/start.sh runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class, shadows = DeviceCamera.class)
public abstract class AppTest {
    /**
     * Prefix of the page URLs the activity loads. Tests compare lastUrl with this plus a page
     * name.
     */
    static final String HTML = "file:///android_asset/camfinger-html/";
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    MainActivity activity;

    MainActivity start() {
        // setup() takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return activity = controller.get();
    }

    /** Runs the main looper, its clock ahead of time, while the backend answers. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // A wall-clock limit, because backend calls take real time that the looper's clock does
        // not advance.
        long end = System.currentTimeMillis() + 90_000;
        do {
            // The condition is first checked after one round, so the looper always runs at least
            // once.
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            // Each round moves the looper's clock 200 ms ahead, which fires posted delays sooner
            // than real time. The sleep gives backend threads time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        } while (!condition.getAsBoolean());
    }

    /** The tutorial finished with the camera allowed: the preview shows. */
    void startCamera() throws InterruptedException {
        // Granted before the tutorial ends so the camera can start without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        page(activity.mainJsWebView).finishedTutorial();
        // The main web view is hidden once the preview is up.
        await("camera preview", () -> activity.preview != null && activity.mainJsWebView.getVisibility() == View.GONE);
    }

    /** A logged-in phone takes its 20 training photos, and their uploads run. */
    void takeAndUploadTrainingPhotos() throws InterruptedException {
        start();
        awaitLogin();
        startCamera();
        // Five presses. The count of 20 comes from the app's capture state, not from this loop.
        for (int i = 0; i < 5; i++) {
            page(activity.buttonWebView).capture();
        }
        await("20 photos", () -> Prefs.getInstance().isCaptureFinished());
        runStartedUploads();
    }

    void runStartedUploads() {
        // A service started while one runs is picked up in the next round, until none are left.
        for (Intent upload = nextStartedService(); upload != null; upload = nextStartedService()) {
            runUpload(upload);
        }
    }

    /** Lets the looper and the backend run for a while of real time. */
    static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Turns true only after real time has passed, while the looper's clock runs ahead.
        await(millis + " ms", () -> System.currentTimeMillis() > end);
    }

    static void awaitLogin() throws InterruptedException {
        await("login", () -> ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().isAuthenticated());
    }

    static MainActivity.JsCallbacks page(JsWebView view) {
        // "android" is the name the activity registers its callbacks under. Calling them stands in
        // for the page's script.
        return (MainActivity.JsCallbacks) shadowOf(view).getJavascriptInterface("android");
    }

    /** The browser's part: the page in the view has finished loading. */
    static void pageLoaded(JsWebView view) {
        // The test web view never finishes a load by itself. This call releases the script
        // JsWebView has queued.
        shadowOf(view).getWebViewClient().onPageFinished(view, lastUrl(view));
    }

    static String lastJs(JsWebView view) {
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    static String lastUrl(JsWebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    static Actions actions(Action.Type type) {
        return Actions.fromPrefs().ofType(type);
    }

    File photoFile(String filename, byte[] data) throws IOException {
        File file = new File(app.getFilesDir(), filename);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    Intent nextStartedService() {
        return shadowOf(app).getNextStartedService();
    }

    /** Runs one upload; the service asks for redelivery before it gets the intent. */
    static void runUpload(Intent intent) {
        IntentServiceController<UploadService> service = Robolectric.buildIntentService(UploadService.class, intent).create();
        // Checked right after create(), before any intent is handled.
        assertTrue(shadowOf(service.get()).getIntentRedelivery());
        service.handleIntent();
    }
}
