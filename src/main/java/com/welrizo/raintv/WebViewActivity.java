/*
 * Loads the URL passed in the "url" Intent extra into a WebView, after first clearing all cookies,
 * and watches each page start for an OAuth redirect. When a Facebook login-success URL containing
 * "code" or a VK blank.html URL starts loading, sendCode wraps it in a result Intent tagged with
 * "sn_type" and finishes, so the caller receives it in onActivityResult. Back walks the web
 * history before closing.
 */
package com.welrizo.raintv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewActivity extends Activity {

    /**
     * Sent back as the "sn_type" extra so the caller can tell which provider redirected.
     */
    private static final int FACEBOOK_AUTH = 0;
    private static final int VK_AUTH = 1;
    private WebView webView;
    private CookieManager cookieManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must run before setContentView, or the window throws.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.web_view);
        webView = (WebView)findViewById(R.id.webView);
        webView.setWebViewClient(new MyWebViewClient());
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient()
        {
            public void onProgressChanged(WebView view, int progress)
            {
                setTitle("  "+String.valueOf(progress)+"%");
                // Window progress runs 0 to 10000 while WebView reports 0 to 100, so 50% becomes
                // 5000.
                setProgress(progress * 100);
                if(progress == 100) {
                    setTitle(R.string.app_name);
                }
            }
        });

        CookieSyncManager cookieSyncManager
                = CookieSyncManager.createInstance(webView.getContext());
        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Clears cookies from an earlier session before the first page loads.
        removeCookie();
        cookieSyncManager.sync();

        openURL(getIntent().getStringExtra("url"));
    }

    public void openURL(String url) {
        webView.loadUrl(url);
        webView.requestFocus();
    }

    private void sendCode(String url, int type) {
        Uri data;
        if(type == VK_AUTH) {
            // VK puts its parameters after "#"; turning it into "?" makes them readable as query
            // parameters.
            data = Uri.parse(url.replace("#", "?"));
        } else {
            data = Uri.parse(url);
        }
        Intent intent = new Intent();
        intent.setData(data);
        intent.putExtra("sn_type", type);
        // Any "error" anywhere in the URL marks the result cancelled; the Intent is returned
        // either way.
        if(url.contains("error")) {
            setResult(RESULT_CANCELED, intent);
        } else {
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    private void removeCookie() {
        CookieSyncManager cookieSyncManager
                = CookieSyncManager.createInstance(webView.getContext());
        cookieManager.removeAllCookie();
        cookieSyncManager.sync();
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Keeps every link inside this WebView.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Logs only the part before the first "?" or "#".
            Log.d("onPageStarted", url.split("[?#]")[0]);
            // Facebook needs both the prefix and "code"; VK matches on prefix alone.
            if(url.contains("code") && url.startsWith("https://www.facebook.com/connect/login_success.html")) {
                sendCode(url, FACEBOOK_AUTH);
            }
            else if(url.startsWith("https://oauth.vk.com/blank.html")) {
                sendCode(url, VK_AUTH);
            }
            else super.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }
}
