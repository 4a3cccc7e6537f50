/*
 * Answers the web page's pending file request with the chooser's result, then clears the request
 * so it is answered only once.
 */
package callbacks;

import android.app.Activity;
import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.dorlario.app.WebPanelActivity;

/** Hands the chooser's result to the page: the picked file's Uri, or null on cancel. */
public final class PickedFileCallback implements ActivityResultCallback<ActivityResult> {
    public final WebPanelActivity activity;

    public PickedFileCallback(WebPanelActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        // With no pending callback the result is dropped.
        if (activity.fileCallback != null) {
            // Only RESULT_OK with a non-null Intent yields a Uri; cancel or a missing Intent gives
            // null.
            Uri uri = result.getResultCode() == Activity.RESULT_OK && result.getData() != null ? result.getData().getData() : null;
            activity.fileCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
            // Cleared after delivery, so a second result finds nothing to answer.
            activity.fileCallback = null;
        }
    }
}
