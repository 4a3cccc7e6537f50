package app.ui;

import android.content.Context;

import androidx.profileinstaller.ProfileInstaller;

/**
 * Stand-in for the UI library's deferred job on a context (BackgroundTask kind 2 posts it):
 * kind 1 writes the app's startup profile through androidx.profileinstaller.
 */
public final class ContextRunnable implements Runnable {
    public final Context context;
    public final int kind;

    public ContextRunnable(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) ProfileInstaller.writeProfile(context);
    }
}
