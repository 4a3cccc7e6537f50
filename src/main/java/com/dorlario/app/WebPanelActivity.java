/*
 * Shows a WebView of the page served on this device at port 8080, plus a back button, and lets the
 * page pick audio files. FileChooserClient saves the page's callback in fileCallback and launches
 * fileChooserLauncher, and the picked result goes to the callback registered in the constructor.
 */
package com.dorlario.app;

import checks.ArgChecks;

import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResultLauncher;

import callbacks.PickedFileCallback;

import androidx.activity.result.contract.ActivityResultContracts;

import app.server.ActionClickListener;
import app.server.FileChooserClient;

import androidx.appcompat.app.AppCompatActivity;

public final class WebPanelActivity extends AppCompatActivity {
   public final ActivityResultLauncher fileChooserLauncher;
   public WebView webView;
   /**
    * Callback for the page's current file request, written by FileChooserClient.
    */
   public ValueCallback fileCallback;

   public WebPanelActivity() {
      ActivityResultContracts.StartActivityForResult contract = new ActivityResultContracts.StartActivityForResult();
      PickedFileCallback callback = new PickedFileCallback(this);
      // registerForActivityResult keeps the registry key unique per instance. Registration
      // happens here because the registry rejects registration once the lifecycle is STARTED.
      this.fileChooserLauncher = this.registerForActivityResult(contract, callback);
   }

   @Override
   public final void onBackPressed() {
      // webView is only set in onCreate, so a back press before then reaches ArgChecks'
      // uninitialized-property helper.
      WebView webView = this.webView;
      if (webView == null) {
         ArgChecks.throwUninitializedPropertyAccessException("webView");
      }

      // Back first steps through the page history and only leaves the activity when there is
      // nothing left to go back to.
      if (webView.canGoBack()) {
         webView.goBack();
      } else {
         super.onBackPressed();
      }
   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_webpanel);
      // Action code 0 makes the listener finish this activity.
      this.findViewById(R.id.btnBack).setOnClickListener(new ActionClickListener(0, this));
      View view = this.findViewById(R.id.web);
      ArgChecks.checkNotNullExpressionValue(view, "findViewById(...)");
      this.webView = (WebView)view;
      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setDomStorageEnabled(true);
      // Lets the page start audio playback without a tap.
      webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
      // Because a WebViewClient is set, links load inside this WebView instead of an outside
      // browser.
      webView.setWebViewClient(new WebViewClient());
      webView.setWebChromeClient(new FileChooserClient(this));
      webView.loadUrl("http://localhost:8080");
   }
}
