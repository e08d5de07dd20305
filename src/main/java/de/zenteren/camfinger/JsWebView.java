/*
 * A WebView that holds back JavaScript calls until the current page has loaded. startLoading opens
 * a pending TaskCompletionSource, the client's onPageFinished completes it, and runJs chains each
 * script onto that task and runs it on the UI thread, so scripts sent during a load wait for its
 * end. The loading field is the shared state, and every method that reads or writes it is
 * synchronized on the view. animate runs an alpha fade on the main looper and returns a task that
 * completes when the fade ends.
 */
package de.zenteren.camfinger;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import bolts.Task;
import bolts.TaskCompletionSource;

/**
 * A web view whose page is driven from Java: calls made while a page loads wait for it and run in
 * order once it has finished.
 */
public class JsWebView extends WebView {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until the first load starts; after that, the source of the latest load, which stays
     * pending until onPageFinished.
     */
    private TaskCompletionSource<JsWebView> loading = null;

    public JsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                finishedLoading();
            }
        });
    }

    /**
     * With no load ever started, the view counts as ready at once.
     */
    private synchronized Task<JsWebView> loaded() {
        return loading == null ? Task.forResult(this) : loading.getTask();
    }

    /**
     * trySetResult rather than setResult, because onPageFinished can fire more than once for one
     * load and Bolts' setResult throws on a source that is already completed.
     */
    private synchronized void finishedLoading() {
        if (loading != null) {
            loading.trySetResult(this);
        }
    }

    public synchronized void startLoading() {
        // A still-pending source is kept so calls already waiting on it are not stranded; only a
        // completed one is replaced by a fresh one.
        if (loading == null || loading.getTask().isCompleted()) {
            loading = new TaskCompletionSource<>();
        }
    }

    public Task<JsWebView> loadWithTask(String url) {
        startLoading();
        // Taken before loadUrl, so even a finish that arrives quickly completes the task returned
        // here.
        final Task<JsWebView> task = loaded();
        loadUrl(url);
        return task;
    }

    public void runAction(Action action) {
        runJs("onAction(" + action.toJSONObject() + ")");
    }

    public void runJsFunc(String name) {
        runJs(name + "()");
    }

    private void runJs(final String js) {
        loaded().continueWith(t -> {
            // evaluateJavascript exists from API 19 on; older versions run the script as a
            // javascript: URL.
            if (Build.VERSION.SDK_INT >= 19) {
                evaluateJavascript(js, null);
            } else {
                loadUrl("javascript:" + js);
            }
            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Shows the view and fades its alpha; a fade to 0 ends with the view gone.
     */
    public Task<Void> animate(final float from, final float to, final int ms) {
        final TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        // Posted to the main looper because views and animators must be touched on the UI thread,
        // while this method may be called from any thread.
        mainHandler.post(() -> {
            setVisibility(VISIBLE);
            ObjectAnimator animator = ObjectAnimator.ofFloat(this, "alpha", from, to);
            animator.setDuration(ms);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Only a fade ending at exactly 0 hides the view: animate(1, 0, 300) leaves it
                    // GONE, animate(0, 1, 300) leaves it VISIBLE.
                    if (to == 0) {
                        setVisibility(GONE);
                    }
                    done.setResult(null);
                }
            });
            animator.start();
        });
        return done.getTask();
    }
}
