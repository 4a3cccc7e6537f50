package com.dorlario.app;

import checks.ArgChecks;

import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.activity.result.ActivityResultLauncher;

import callbacks.PickedFileCallback;

import androidx.activity.result.contract.ActivityResultContracts;

import app.server.ActionClickListener;
import app.server.FileChooserClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the local web panel, served on port 8080, inside a WebView.
 */
public final class WebPanelActivity extends AppCompatActivity {
   public final ActivityResultLauncher fileChooserLauncher;
   public WebView webView;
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
      WebView webView = this.webView;
      // webView is only assigned in onCreate, so it is unset before that.
      if (webView == null) {
         ArgChecks.throwUninitializedPropertyAccessException("webView");
         webView = null;
      }

      // Back steps through the WebView history first, and leaves the activity only when there is
      // none.
      if (webView.canGoBack()) {
         WebView currentWebView = this.webView;
         if (currentWebView == null) {
            ArgChecks.throwUninitializedPropertyAccessException("webView");
            currentWebView = null;
         }

         currentWebView.goBack();
      } else {
         super.onBackPressed();
      }
   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_webpanel);
      ((Button)this.findViewById(R.id.btnBack)).setOnClickListener(new ActionClickListener(0, (Object)this));
      View view = this.findViewById(R.id.web);
      ArgChecks.checkNotNullExpressionValue(view, "findViewById(...)");
      this.webView = (WebView)view;
      WebView webView = this.webView;
      if (webView == null) {
         ArgChecks.throwUninitializedPropertyAccessException("webView");
         webView = null;
      }

      webView.getSettings().setJavaScriptEnabled(true);
      webView = this.webView;
      if (webView == null) {
         ArgChecks.throwUninitializedPropertyAccessException("webView");
         webView = null;
      }

      webView.getSettings().setDomStorageEnabled(true);
      webView = this.webView;
      if (webView == null) {
         ArgChecks.throwUninitializedPropertyAccessException("webView");
         webView = null;
      }

      // Media in the panel can play without a tap.
      webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
      webView = this.webView;
      if (webView == null) {
         ArgChecks.throwUninitializedPropertyAccessException("webView");
         webView = null;
      }

      // A plain WebViewClient keeps link navigation inside this WebView rather than handing it to
      // a browser.
      webView.setWebViewClient(new WebViewClient());
      webView = this.webView;
      if (webView == null) {
         ArgChecks.throwUninitializedPropertyAccessException("webView");
         webView = null;
      }

      // File inputs in the page go to fileChooserLauncher through FileChooserClient.
      webView.setWebChromeClient(new FileChooserClient(this));
      webView = this.webView;
      if (webView == null) {
         ArgChecks.throwUninitializedPropertyAccessException("webView");
         webView = null;
      }

      webView.loadUrl("http://localhost:8080");
   }
}
