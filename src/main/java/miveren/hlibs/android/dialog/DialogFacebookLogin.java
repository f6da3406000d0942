/*
 * Runs a Facebook login page in a WebView and returns the URL that signals completion. The start
 * URL comes from the fb_login_url extra, and cookies and form data are kept so the session
 * survives. The WebView stays hidden except on Facebook pages. The first URL carrying
 * call=fb.login_ready (on navigation) or call=users.fb_ready (on page finish) is sent back as
 * result_data with RESULT_OK. A menu item opens a store listing through setupApps.
 */
package miveren.hlibs.android.dialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import miveren.hlibs.R;
import miveren.hlibs.android.activity.HActivity;

public class DialogFacebookLogin extends HActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hn_dialog_facebook_login);
        String fb_login_url = getIntent().getStringExtra("fb_login_url");
        // Without a start URL there is nothing to load, so it closes with no result set.
        if (fb_login_url == null) {
            finish();
            return;
        }

        WebView webView = findViewById(R.id.webview);
        // Lollipop and later keep cookies through CookieManager alone, with third-party cookies
        // allowed for this view. Older versions need CookieSyncManager, which is synced after each
        // page finishes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            CookieManager.allowFileSchemeCookies();
        } else {
            CookieSyncManager.createInstance(DialogFacebookLogin.this);
            CookieSyncManager.getInstance().startSync();
        }
        CookieManager.getInstance().setAcceptCookie(true);

        webView.getSettings().setSaveFormData(true);
        CookieManager.getInstance().acceptCookie();

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Hidden until navigation reaches a Facebook page, so the redirects in between are never
        // shown.
        webView.setVisibility(View.GONE);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    CookieSyncManager.getInstance().sync();
                }

                // Checked after each page load as well as on navigation, so either marker ends the
                // screen.
                if (url.contains("call=users.fb_ready")) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("result_data", url);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("call=fb.login_ready")) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("result_data", url);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                } else if (url.startsWith("https://www.facebook.com/") ||
                        url.startsWith("https://m.facebook.com/")) {
                    view.setVisibility(View.VISIBLE);
                    view.requestFocus(View.FOCUS_DOWN);
                } else {
                    view.setVisibility(View.GONE);
                }
                view.loadUrl(url);
                return true;
            }
        });

        webView.loadUrl(fb_login_url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.hn_social_setup, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mnInstallOpenID) {
            setupApps(null);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes a View so it fits an onClick handler, and the menu passes null. The market scheme is
     * tried first, and the web store page opens if no app handles it.
     */
    public void setupApps(View view) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=sampledev.openid")));
        } catch (ActivityNotFoundException ex) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=sampledev.openid")));
        }
    }
}
