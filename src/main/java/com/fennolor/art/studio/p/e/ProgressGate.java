package com.fennolor.art.studio.p.e;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.fennolor.art.studio.time.AppSession;

/**
 * Runs a social action once the app's configuration has come from the database, asking for it
 * again and showing the progress view while it waits; denied when it hasn't come after the given
 * number of checks, 100 ms apart.
 */
public class ProgressGate {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface GateCallback {
        void onAllowed();

        void onDenied();
    }

    public void runGated(Activity activity, int checks, boolean showProgress, View progressView,
                         boolean needsConfig, GateCallback callback) {
        // The config is asked for once, up front. The later checks only poll AppSession.config.
        if (needsConfig && AppSession.config == null) {
            AppSession.loadConfig();
            if (showProgress && progressView != null) {
                progressView.setVisibility(View.VISIBLE);
            }
        }
        check(activity, checks, progressView, needsConfig, callback);
    }

    private void check(final Activity activity, final int checks, final View progressView,
                       final boolean needsConfig, final GateCallback callback) {
        boolean ready = !needsConfig || AppSession.config != null;
        // A finishing activity ends the wait early, and without the config that counts as denied.
        if (ready || checks <= 0 || activity.isFinishing()) {
            // The view is hidden on every outcome, even if it was never shown.
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }
            if (ready) {
                callback.onAllowed();
            } else {
                callback.onDenied();
            }
            return;
        }
        // Each retry runs on the main thread 100 ms after the last. For example, checks = 50 waits
        // about 5 s before denying.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                check(activity, checks - 1, progressView, needsConfig, callback);
            }
        }, 100);
    }
}
