package callbacks;

import android.webkit.WebChromeClient;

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
        if (activity.fileCallback != null) {
            activity.fileCallback.onReceiveValue(
                    WebChromeClient.FileChooserParams.parseResult(result.getResultCode(), result.getData()));
            activity.fileCallback = null;
        }
    }
}
