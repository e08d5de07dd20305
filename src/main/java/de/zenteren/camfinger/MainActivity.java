/*
 * Runs the camera capture screen and the web pages that guide the user through it. Pages loaded
 * from the app assets into two JsWebViews call back through JsCallbacks. A capture request goes
 * through takePhotoInternal and takePicture to jpegCallback, which saves the JPEG to the app files
 * directory, starts UploadService and records an Action in prefs. While training it takes a burst
 * of PHOTOS_PER_ROUND shots per request. Camera start-up goes initCamera, then the permission
 * check, then startPreview, and every caller shares one pending initCameraTask. EventBus events
 * close the activity or mark an upload as done, and onCreate replays the stored Actions and
 * restarts uploads that never finished.
 */
package de.zenteren.camfinger;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.parse.ParseObject;

import de.zenteren.camfinger.events.FinishActivityEvent;
import de.zenteren.camfinger.events.ImageUploadDoneEvent;
import de.zenteren.camfinger.events.LoggedInEvent;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Camera calls and view changes are posted to mainHandler, because JavascriptInterface methods
 * arrive on a WebView background thread.
 */
public class MainActivity extends AppCompatActivity {


    static final String TAG = "MainActivity";
    public static final int ANIMATION_TIME = 1000;
    public static int TOTAL_CAPTURE_COUNT = 5;
    public static int PHOTOS_PER_ROUND = 4;
    /**
     * Computed once when the class is initialised: 4 * 5 = 20. Assigning PHOTOS_PER_ROUND or
     * TOTAL_CAPTURE_COUNT later does not update it.
     */
    public static int TRAINING_IMAGE_COUNT = PHOTOS_PER_ROUND * TOTAL_CAPTURE_COUNT;
    /**
     * Number of attempts takePicture makes before it gives up and closes the activity. Each
     * attempt is delayed by 150 ms.
     */
    private static final int PICTURE_RETRY_COUNT = 10;
    /**
     * Base URL of the bundled pages. navigateWebView and onCreate append a page name plus ".html".
     */
    public final String HTML = "file:///android_asset/camfinger-html/";
    /**
     * Guards the check-and-create of initCameraTask, which can be reached from JavaScript threads
     * as well as the main thread.
     */
    private final Object initCameraLock = new Object();
    ProgressDialog progressdialog;
    /**
     * Last page name requested through navigateWebView, used to skip reloading the same page. It
     * holds "patternview" even though index.html is the file loaded.
     */
    protected String displayed = null;
    Prefs prefs = Prefs.getInstance();
    JsWebView mainJsWebView, buttonWebView;
    /**
     * Request code for the camera permission, matched again in onRequestPermissionsResult.
     */
    int PERMISSION_CAMERA = 0;
    /**
     * True once a LiveView has been added to previewContainer. onPause resets it so the next
     * startPreview builds a new view.
     */
    boolean previewRunning = false;
    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
    ImageView lastPicture = null;
    /**
     * Pending start-up result shared by every initCamera caller. startPreview completes it, and
     * pauseCamera completes it if needed and then clears it so the next initCamera creates a fresh
     * one.
     */
    TaskCompletionSource<Void> initCameraTask = null;
    boolean cameraPaused = true;
    LiveView preview;
    private FrameLayout previewContainer;
    /**
     * Capture requests that arrived while takingPhoto was true. jpegCallback serves them one at a
     * time.
     */
    private int waitingPhotos = 0;
    /**
     * Shots still due in the current training round. jpegCallback counts it down and resets it to
     * PHOTOS_PER_ROUND.
     */
    private int photosToTake = PHOTOS_PER_ROUND;
    private View photoOverlay = null;
    /**
     * Flashes the overlay from white to black over 250 ms. The overlay is visible here because
     * takePhotoInternal showed it before the shot.
     */
    Camera.ShutterCallback shutterCallback = () -> {
        Log.d(TAG, "onShutter'd");
        ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), Color.WHITE, Color.BLACK);
        colorAnim.setDuration(250);
        colorAnim.addUpdateListener(animator -> {
            photoOverlay.setBackgroundColor((Integer) animator.getAnimatedValue());
        });
        colorAnim.start();
    };
    private JsCallbacks jsCallbacks;
    private boolean takingPhoto = false;
    private MainActor actor;
    /**
     * Keeps the previous thumbnail so it can be recycled once a newer one replaces it on screen.
     */
    private Bitmap lastBitmap = null;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            // Number of IMAGE_UPLOADING actions already stored. It goes into the file name.
            int round = Actions.fromPrefs()
                    .ofType(Action.Type.IMAGE_UPLOADING)
                    .count();

            try {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_hh-mm-ss", Locale.ENGLISH);
                Date now = new Date();
                final String jpegFilename;
                if (isTraining()) {
                    // The index within the round is PHOTOS_PER_ROUND - photosToTake. With 4 shots
                    // still due it is 0, and on the last shot it is 3. Device id "abc" with round
                    // 2 and the second shot gives "abc_2-1_<timestamp>.jpg".
                    jpegFilename = prefs.getDeviceId() + "_" + round + "-" + (PHOTOS_PER_ROUND - photosToTake) + "_" + formatter.format(now) + ".jpg";
                } else {
                    jpegFilename = prefs.getDeviceId() + "_" + "COMPARISON_" + round + "_" + formatter.format(now) + ".jpg";
                }

                // The escaped name is used for the file, the upload and the Action, so all three
                // refer to the same name.
                String escapedFilename = escapeStringAsFilename(jpegFilename);
                String path = getApplicationContext().getFilesDir().getPath();

                // try-with-resources closes the stream even when write fails. A failure then
                // reaches the catch below, which asks the activity to finish.
                try (FileOutputStream fos = new FileOutputStream(path + "/" + escapedFilename)) {
                    fos.write(data);
                    fos.flush();
                }

                startImageUpload(escapedFilename);

                // Posted to the main thread so the Action is saved and acted on there, after the
                // upload has already been started.
                mainHandler.post(() -> {
                    Action.doneTakingPhoto(escapedFilename)
                            .saveToPrefs()
                            .act();
                });

            } catch (Exception e) {
                Log.e(TAG, "Error saving picture", e);
                finish(MainActivity.this, "Error saving picture. Please check your storage and try again.");
            }

            // Placed after the try, so the count goes up whether or not the save succeeded.
            prefs.increaseTakenPhotos();

            Log.d(TAG, "onPictureTaken - jpeg");
            try {
                /* Start preview again */
                preview.camera.startPreview();
                // While training, a round chains its shots: 4 due becomes 3, which is above 0, so
                // the next shot is taken and the method returns early. The thumbnail and overlay
                // stay as they are until the round's last shot. Outside training a single shot
                // ends the round.
                photosToTake--;
                if (photosToTake > 0 && isTraining()) {
                    takePicture();
                    return;
                }

                // Ready for the next capture request.
                photosToTake = PHOTOS_PER_ROUND;

            } catch (Exception e) {
                Log.d(TAG, "Error starting preview: " + e.toString());
            }
            // Cleared only once the whole round is done, so capture() keeps queueing requests
            // until then.
            takingPhoto = false;

            /* Show and later overwrite image taken above*/
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, bitmapOptions);
            lastPicture.setImageBitmap(bitmap);
            if (lastBitmap != null)
                lastBitmap.recycle();
            lastBitmap = bitmap;
            // Centre pivot, so the rotation to match the preview turns the thumbnail in place.
            lastPicture.setPivotX(lastPicture.getWidth() / 2);
            lastPicture.setPivotY(lastPicture.getHeight() / 2);
            lastPicture.setRotation(preview.rotation);
            lastPicture.setVisibility(View.VISIBLE);
            preview.setAlpha(1f);
            photoOverlay.setVisibility(View.INVISIBLE);

            // Queued requests are served only while fewer than TRAINING_IMAGE_COUNT photos are
            // counted. At 20 taken, any waiting requests stay queued and are not taken.
            if (prefs.getTakenPhotos() < TRAINING_IMAGE_COUNT && waitingPhotos > 0) {
                waitingPhotos--;
                takePhotoInternal();
            }
        }
    };

    public MainActivity() {
    }

    /**
     * Prefixes "F" and drops every character that is not a letter, digit, underscore, dot or
     * hyphen. "a b/1.jpg" becomes "Fab1.jpg".
     */
    public static String escapeStringAsFilename(String string) {
        return "F" +
                string.replaceAll("[^A-Za-z0-9_\\.\\-]", "");
    }

    /**
     * The context argument is not used. This class handles FinishActivityEvent in
     * onActivityFinishRequested.
     */
    public static void finish(Context context, String text) {
        IPCReceiver.postIpcEvent(new FinishActivityEvent(text));
    }

    public static void loginFinished(Context context) {
        IPCReceiver.postIpcEvent(new LoggedInEvent());
    }

    /**
     * This class handles ImageUploadDoneEvent in onImageUploadDone.
     */
    public static void reportImageDone(ParseObject uploadedImageParseObject) {
        IPCReceiver.postIpcEvent(new ImageUploadDoneEvent(uploadedImageParseObject));
    }

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any stored Action is replayed, so events posted during set-up reach
        // this activity.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_main);
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        actor = new MainActor(this);

        mainHandler = new Handler(getMainLooper());

        previewContainer = (FrameLayout) findViewById(R.id.preview);
        photoOverlay = findViewById(R.id.photoOverlay);
        lastPicture = (ImageView) findViewById(R.id.lastPicture);

        /* Decode a downsampled preview of the taken picture. */
        bitmapOptions.inSampleSize = 10;
        // The sample size below is the divisor used when decoding thumbnails in jpegCallback.
        bitmapOptions.inScaled = true;



        mainJsWebView = (JsWebView) findViewById(R.id.webview);
        mainJsWebView.setBackgroundColor(Color.BLACK);

        buttonWebView = (JsWebView) findViewById(R.id.buttonWebView);
        buttonWebView.setBackgroundColor(Color.parseColor("#3F51B5"));


        JsWebView[] webviews = {mainJsWebView, buttonWebView};

        jsCallbacks = new JsCallbacks();

        for (JsWebView webview : webviews) {
            // One shared JsCallbacks instance is exposed to both pages under the JavaScript name
            // "android".
            webview.addJavascriptInterface(jsCallbacks, "android");
        }

        buttonWebView.loadWithTask(HTML + "trainbutton.html");

        /* Where to go now?*/
        Actions actions = Actions.fromPrefs();

        // With no PATTERN_STARTED action the tutorial is shown. Otherwise the pattern page is
        // loaded after a short delay.
        if (!actions.ofType(Action.Type.PATTERN_STARTED).exist()) {
            navigateWebView("tutorial");
        } else {
            mainHandler.postDelayed(() -> navigateWebView("patternview"), 200);
            // Counted by unique filename, so an upload that was started twice counts once. With 20
            // distinct files the capture phase counts as complete.
            if (actions.ofType(Action.Type.IMAGE_UPLOADING).unique(action -> action.filename).count() >= TRAINING_IMAGE_COUNT) {
                showPatternView();
            }
        }
        /* Initial actions */
        actions.actAll();

        // Waits ANIMATION_TIME (1000 ms) and then runs on the background executor, off the main
        // thread.
        Task.delay(ANIMATION_TIME).continueWith(task -> {
            restartUploads();
            return null;
        }, Task.BACKGROUND_EXECUTOR);

    }

    @Override
    public void onDestroy() {
        // Releases the camera if onPause has not already dropped the preview. A failure is only
        // logged so the cleanup below still runs.
        try {
            if (preview != null && preview.camera != null)
                preview.camera.release();
        } catch (Exception e) {
            Log.w(TAG, "Error releasing camera", e);
        }
        actor.stop();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Runs first, while the camera is still held, so stopPreview can run and any pending
        // initCamera task is completed.
        pauseCamera();
        // Releases the camera so other apps can open it; initCamera opens it again on resume.
        if (preview != null) {
            preview.camera.release();
            previewContainer.removeView(preview);
            preview = null;
            previewRunning = false;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is only needed when the main web view is hidden, which means the capture
        // screen is showing.
        if (mainJsWebView.getVisibility() != View.VISIBLE)
            initCamera(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read because only the camera permission is requested. Granting
        // it starts the preview, which completes the pending initCameraTask. Denying it closes the
        // activity, and an empty result is only logged.
        if (requestCode == PERMISSION_CAMERA) {
            if (grantResults.length == 0) {
                Log.wtf(TAG, "No results from Permission Request. What a terrible failure?");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startPreview();
            } else {
                Toast.makeText(getApplicationContext(),
                        "This app needs to access the camera to function." +
                                " Thank you anyway. :)", Toast.LENGTH_LONG).show();
                finish();

            }
        }
    }

    @Override
    public void onBackPressed() {
        // On the capture screen back leaves the activity. Otherwise the page's JavaScript onBack
        // function decides what happens.
        if (mainJsWebView.getVisibility() != View.VISIBLE) {
            finish();
        } else {
            mainJsWebView.runJsFunc("onBack");
        }
    }

    /**
     * Training lasts until the capture-finished flag is set in prefs. It selects the file name
     * scheme, the burst of shots and the flag sent to UploadService.
     */
    private boolean isTraining() {
        return !prefs.isCaptureFinished();
    }

    @NonNull
    private Task<Void> initCamera() {
        return initCamera(false);
    }

    private void pauseCamera() {
        // stopPreview is only called when the preview is actually running.
        if (!cameraPaused) {
            preview.camera.stopPreview();
            cameraPaused = true;
        }
        // setResult is only called while the task is incomplete, and then the task is dropped. Any
        // waiters continue, and the next initCamera schedules a new start-up.
        if (initCameraTask != null && !initCameraTask.getTask().isCompleted())
            initCameraTask.setResult(null);
        initCameraTask = null;
    }

    /**
     * Replays stored actions in order: IMAGE_UPLOADING adds a file and IMAGE_UPLOAD_DONE removes
     * it. For [UPLOADING a, UPLOADING b, DONE a], only b is restarted.
     */
    private void restartUploads() {
        Set<String> filesUploading = new HashSet<>();

        for(Action action : Actions.fromPrefs().getElements()) {
            switch (action.type) {
                case IMAGE_UPLOADING:
                    filesUploading.add(action.filename);
                    break;
                case IMAGE_UPLOAD_DONE:
                    filesUploading.remove(action.filename);
                    break;
                default:
                    break;
            }
        }

        for(String file : filesUploading) {
            Log.d(TAG, "Restarting upload of file " + file);
            startImageUpload(file);
        }
    }

    /**
     * A second call only resumes a paused preview. The view is added to the container once, and
     * again after onPause has released the camera.
     */
    private void startPreview() {
        // Both return paths complete initCameraTask, so anyone waiting on initCamera continues.
        if (previewRunning) {
            if (cameraPaused) {
                cameraPaused = false;
                preview.camera.startPreview();
            }
            if (initCameraTask != null)
                initCameraTask.trySetResult(null);
            return;
        } else {
            previewRunning = true;
        }

        if (preview == null) {
            preview = new LiveView(this);
        }
        cameraPaused = false;
        // The preview is shown under a black overlay, which the shutter animation later flashes.
        previewContainer.addView(preview);
        photoOverlay.setVisibility(View.INVISIBLE);
        photoOverlay.setBackgroundColor(Color.BLACK);
        // Completed at once, since adding the view is all the start-up does here.
        if (initCameraTask == null)
            initCameraTask = new TaskCompletionSource<>();
        initCameraTask.setResult(null);
    }

    /**
     * Marks the activity busy so capture() queues later requests. The preview is hidden (alpha 0)
     * behind the overlay until jpegCallback shows it again.
     */
    private void takePhotoInternal() {
        lastPicture.setVisibility(View.GONE);
        takingPhoto = true;
        photoOverlay.setVisibility(View.VISIBLE);
        if (preview != null)
            preview.setAlpha(0f);
        Log.d(TAG, "capture called");
        takePicture();
    }

    private void takePicture() {
        takePicture(PICTURE_RETRY_COUNT);
    }

    /**
     * Each attempt waits 150 ms, then autofocuses and takes the picture whether or not focus
     * succeeded. A RuntimeException from either call schedules another attempt with one fewer
     * retry. Starting from 10 gives 10 attempts, and the next call, made with 0, finishes the
     * activity.
     */
    private void takePicture(final int retries) {
        if (retries <= 0) {
            Log.e(TAG, "Error taking picture. Retries exhausted. Finishing");
            Toast.makeText(getApplicationContext(), "Can't connect to camera. Sorry :/", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        mainHandler.postDelayed(() -> {
            try {
                preview.camera.autoFocus((success, camera) -> {
                    try {
                        preview.camera.takePicture(shutterCallback, null, jpegCallback);
                    } catch (RuntimeException e) {
                        takePicture(retries - 1);
                        Log.e(TAG, "Error taking picture. Retrying ");
                    }
                });
            } catch (RuntimeException e) {
                takePicture(retries - 1);
                Log.e(TAG, "Error taking picture. Retrying ");
            }
        }, 150);
    }

    /**
     * Besides dismissing the dialog, this starts the camera again with the short delay.
     */
    public void hideLoginProgressDialog() {
        if (progressdialog != null)
            progressdialog.dismiss();
        initCamera(true);
        progressdialog = null;
    }

    protected Task<Void> initCamera(boolean immediate) {
        // 10 ms for an immediate start and 550 ms otherwise. A call made while a task is pending
        // returns that task and schedules nothing.
        int time = immediate ? 10 : 550;
        synchronized (initCameraLock) {
            if (initCameraTask != null)
                return initCameraTask.getTask();
            else
                initCameraTask = new TaskCompletionSource<>();
        }
        mainHandler.postDelayed(() -> {
            // On Android 6.0 and later the camera permission is requested at runtime. The task
            // then completes in onRequestPermissionsResult through startPreview.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "requesting Cam Permission");
                ActivityCompat.requestPermissions(
                        MainActivity.this,
                        new String[]{Manifest.permission.CAMERA},
                        PERMISSION_CAMERA);
            } else {
                startPreview();
            }
        }, time);
        return initCameraTask.getTask();
    }

    /**
     * Returns a finished task when the page is already the one requested. "patternview" maps to
     * index.html, and other names map to files of the same name, for example "tutorial" to
     * tutorial.html.
     */
    public Task<JsWebView> navigateWebView(String html) {
        /* Don't navigate twice to same site */
        if (html.equals(displayed))
            return Task.forResult(mainJsWebView);

        displayed = html;

        String file;
        if (html.equals("patternview")) {
            file = "index";
        } else {
            file = html;
        }

        return mainJsWebView.loadWithTask(HTML + file + ".html");
    }

    /**
     * Delivered on the main thread so the toast can be shown. Requests made after finishing has
     * started are only logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActivityFinishRequested(FinishActivityEvent event) {
        if (isFinishing()) {
            Log.i("Ignored message", event.getMessage());
            return;
        }
        if (event.hasMessage()) {
            String message = event.getMessage();
            Log.e(TAG, "Finishing activity with text: " + message);
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        } else {
            Log.d(TAG, "Finishing Activity.");
        }
        finish();
    }

    /**
     * Delivered on the posting thread, which is EventBus's default mode. The stored
     * IMAGE_UPLOAD_DONE action is what lets restartUploads skip this file.
     */
    @Subscribe
    public void onImageUploadDone(ImageUploadDoneEvent event) {
        Log.d(TAG, "Image done.");
        Action.doneUploadingImage(event.getImage())
                .saveToPrefs()
                .act();
    }

    @Subscribe
    public void onLoggedIn(LoggedInEvent event) {
        Log.d(TAG, "LoggedIn Action Called");
    }

    /**
     * pauseCamera completes any pending camera start-up first. hideLoginProgressDialog then
     * dismisses an earlier dialog, clears the reference and calls initCamera(true).
     */
    public void showLoginProgressDialog() {
        pauseCamera();
        hideLoginProgressDialog();
        progressdialog = new ProgressDialog(this);
        progressdialog.setIndeterminate(true);
        progressdialog.setTitle("Logging in...");
        progressdialog.setMessage("Uploading and processing Image. Please wait...");
        progressdialog.setCancelable(false);
        progressdialog.setIcon(android.R.drawable.ic_lock_lock);
        /* Show progress Dialog after 2 seconds. */
        mainHandler.postDelayed(() -> {
            if (progressdialog != null && !progressdialog.isShowing())
                progressdialog.show();
        }, 2000);
    }

    public void showPatternView() {
        // Without a login the page is loaded but kept hidden. If the page is already visible it is
        // only refreshed. Otherwise it fades in and the camera is paused afterwards.
        if (!Security.isLoggedIn()) {
            navigateWebView("patternview");
            mainJsWebView.setVisibility(View.GONE);
            Log.d(TAG, "Not showing pattern view -> Not logged in");
        } else if (mainJsWebView.getVisibility() == View.VISIBLE) {
            Log.d(TAG, "patternview already visible.");
            findViewById(R.id.photoOverlayText).setVisibility(View.GONE);
            navigateWebView("patternview");
        } else {
            findViewById(R.id.photoOverlayText).setVisibility(View.GONE);
            Log.i(TAG, "Capturing finished.");
            // Loads the page, fades the web view in over ANIMATION_TIME, then pauses the camera
            // behind it.
            navigateWebView("patternview").continueWithTask(task -> mainJsWebView.animate(0, 1, ANIMATION_TIME))
                    .continueWith(task -> {
                        pauseCamera();
                        return null;
                    });
        }
    }

    /**
     * UploadService receives the file name, the files directory and whether training is in
     * progress at the moment of this call.
     */
    public void startImageUpload(String filename) {
        String path = getApplicationContext().getFilesDir().getPath();

        Intent service = new Intent(this, UploadService.class);
        service.putExtra(UploadService.EXTRA_FILENAME, filename);
        service.putExtra(UploadService.EXTRA_PATH, path);
        service.putExtra(UploadService.EXTRA_TRAINING_DATA, isTraining());
        startService(service);
    }

    /**
     * Methods called from page JavaScript. Work that touches the camera or photo state is posted
     * to mainHandler.
     */
    public class JsCallbacks {

        @JavascriptInterface
        public void share() {
            share("CamFinger: See your camera fingerprint.",
                    "Hey, I just helped science and you can too: http://project-site.example");
        }

        /**
         * Opens the system chooser for a plain-text send.
         */
        @JavascriptInterface
        public void share(String subject, String body) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sendIntent.putExtra(Intent.EXTRA_TEXT, body);
            startActivity(Intent.createChooser(sendIntent, "Share CamFinger"));
        }

        /**
         * Appends the link to the text on a new line and delegates to the two-argument share.
         */
        @JavascriptInterface
        public void share(String subject, String text, String share_link) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            share(subject, text + "\n" + share_link);
        }

        @JavascriptInterface
        public void capture() {
            // Runs on the main thread, the only place takingPhoto and waitingPhotos are changed,
            // so queued requests are counted one by one.
            mainHandler.post(() -> {
                if (takingPhoto) {
                    waitingPhotos++;
                } else {
                    takePhotoInternal();
                }
            });
        }

        @JavascriptInterface
        public void exit() {
            // Posted straight to the default EventBus and handled on the main thread by
            // onActivityFinishRequested.
            EventBus.getDefault().post(new FinishActivityEvent());
        }

        @JavascriptInterface
        public void takePhoto() {
            // Starts the camera right away while the web view fades out over ANIMATION_TIME. The
            // pattern page then loads behind the hidden view.
            MainActivity.this.initCamera(true);
            mainJsWebView.animate(1, 0, ANIMATION_TIME)
                    .continueWithTask(task -> {
                        return navigateWebView("patternview");
                    });
        }

        @JavascriptInterface
        public void initCamera() {
            Log.d(TAG, "initCamera called");
            // Uses the 550 ms delay of the non-immediate path.
            MainActivity.this.initCamera();
        }

        @JavascriptInterface
        public void finishedTutorial() {
            // Records the end of the tutorial together with the number of training images
            // required, 20.
            Action.finishedTutorial(TRAINING_IMAGE_COUNT)
                    .saveToPrefs()
                    .act();
        }

        @JavascriptInterface
        public void queueRandomPatternForImage(String imageFilename) {
            // Queues a comparison of the given image against a random pattern.
            JobCreator.createJob(JobCreator.JobTypes.COMPARISON, JobCreator.JobFuncs.compareToRandom, imageFilename,
                    JobCreator.ObjectTypes.Image, JobCreator.ObjectTypes.Pattern)
                    .continueWith(task -> {
                        // On failure, nothing is saved and the user is asked to retry. On success,
                        // the job result is recorded as an action. Runs on the main thread, where
                        // the toast can be shown.
                        if (task.isFaulted()) {
                            Log.e(TAG, "Error storing job " + task.getError());
                            Toast.makeText(getApplicationContext(), "Oops, that didn't work. Please make sure you have internet and try again.", Toast.LENGTH_LONG).show();
                        } else {
                            Action.randomPatternForImageQueued(task.getResult())
                                    .saveToPrefs()
                                    .act();
                        }
                        return null;
                    }, Task.UI_THREAD_EXECUTOR);
        }

        @JavascriptInterface
        public void queueRandomImageForPattern(String patternId) {
            // Queues a comparison of the given pattern against a random image. Failures are
            // handled the same way as in queueRandomPatternForImage.
            JobCreator.createJob(JobCreator.JobTypes.COMPARISON, JobCreator.JobFuncs.compareToRandom, patternId,
                    JobCreator.ObjectTypes.Pattern, JobCreator.ObjectTypes.Image)
                    .continueWith(task -> {
                        if (task.isFaulted()) {
                            Log.e(TAG, "Error storing job " + task.getError());
                            Toast.makeText(getApplicationContext(), "Oops, that didn't work. Please make sure you have internet and try again.", Toast.LENGTH_LONG).show();
                        } else {
                            Action.randomImageForPatternQueued(task.getResult())
                                    .saveToPrefs()
                                    .act();
                        }
                        return null;
                    }, Task.UI_THREAD_EXECUTOR);
        }


    }

}
