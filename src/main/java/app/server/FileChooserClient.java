/*
 * Answers a web page's file input by opening the system content picker for openable audio files,
 * and keeps the page's callback on the activity so the picked result can be delivered to it later.
 */
package app.server;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dorlario.app.WebPanelActivity;

public final class FileChooserClient extends WebChromeClient {

    public final WebPanelActivity activity;

    public FileChooserClient(WebPanelActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // An earlier callback that is still pending gets null, which cancels it, because the
        // activity holds only one.
        if (activity.fileCallback != null) {
            activity.fileCallback.onReceiveValue(null);
        }

        activity.fileCallback = filePathCallback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("audio/*");
        activity.fileChooserLauncher.launch(intent);
        // Returning true tells WebView that the chooser is handled here.
        return true;
    }
}
