/*
 * Fills the screen with a WebView that loads the bundled index.html with JavaScript on. The page
 * reaches a JSInterface under the name Android, which is registered before the load so the first
 * page already sees it.
 */
package com.cyvivia.arimasshnew;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JSInterface(this, webView), "Android");
        setContentView(webView);
        webView.loadUrl("file:///android_asset/index.html");
    }
}
