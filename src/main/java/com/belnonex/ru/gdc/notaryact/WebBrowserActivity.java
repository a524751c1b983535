/*
 * Opens a page in a WebView whose address is the API's carUrl followed by the session data, after
 * clearing the cache and all cookies. Without a session it reports an error and sends the user to
 * log in. The client passes each page-start URL to parseUrl, which looks for an android_status
 * value. Code 200 resets the session's ustatus to 0 and closes the screen; other numeric codes
 * show an error dialog whose handler closes the screen.
 */
package com.belnonex.ru.gdc.notaryact;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.belnonex.ru.gdc.notaryact.api.NotaryActApi;
import com.belnonex.ru.gdc.notaryact.dialog.ErrorDialog;
import com.belnonex.ru.gdc.notaryact.exception.NetworkException;
import com.belnonex.ru.gdc.notaryact.model.Session;

public class WebBrowserActivity extends BaseActivity {

    WebView webview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.web_browser);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webview = (WebView) findViewById(R.id.webview);
        webview.setInitialScale(1);

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.clearCache(true);
        webview.setWebViewClient(new VkontakteWebViewClient());

        // All cookies are removed before the first load, so the request carries only what the
        // session data puts in the URL.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();

        NotaryActApplication application = NotaryActApplication.getNotaryActApplication();
        NotaryActApi api = application.getApi();
        Session session = api.getSession();
        // Without a session the URL cannot be built, so the screen reports a NetworkException and
        // goes to login instead.
        if (session == null) {
            Crashlytics.setString("activity", "WebBrowserActivity");
            Crashlytics.setString("method", "onCreate");
            Crashlytics.setString("description", "Session is null. Redirecting to login");
            Crashlytics.logException(new NetworkException());

            Toast.makeText(this, getResources().getString(R.string.exception_NetworkException), Toast.LENGTH_LONG).show();
            needLogin(true);
            finish();
            return;
        }

        String url = api.carUrl + session.getData();
        webview.loadUrl(url);
    }

    /**
     * Hands each page-start URL to parseUrl, so the status is seen as the page begins loading.
     */
    class VkontakteWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            parseUrl(url);
        }
    }

    /**
     * Takes the text after "android_status=" up to the next "&"; for "...?android_status=422&x=1"
     * this yields 422 and the matching message. A non-numeric value is ignored and the page keeps
     * loading. A code not listed in the switch gets the generic error message.
     */
    private void parseUrl(String url) {
        if (url == null) return;
        try {
            Log.i("notaryAct", "url=" + url);

            if (url != null && url.indexOf("android_status=") > 0) {
                String statusCode = url.substring(url.indexOf("android_status=") + "android_status="
                        .length());
                if (statusCode.indexOf("&") > 0) {
                    statusCode = statusCode.substring(0, statusCode.indexOf("&"));
                }
                try {
                    int code = Integer.parseInt(statusCode);
                    if (code == 200) {
                        getNotaryActApplication().getApi().getSession().setUstatus(0);
                        finish();
                        return;
                    }
                    String message = getString(R.string.createAccount_error_another);
                    switch (code) {
                        case 404:
                            message = getString(R.string.createAccount_error_404);
                            break;
                        case 422:
                            message = getString(R.string.createAccount_error_422);
                            break;
                        case 430:
                            message = getString(R.string.createAccount_error_430);
                            break;
                    }
                    // The handler closes this screen when a message reaches it; ErrorDialog is
                    // given the handler for that purpose.
                    Handler handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            finish();
                        }
                    };
                    ErrorDialog.newInstance(message, handler).show(
                            getSupportFragmentManager(), "errorFragment");
                } catch (NumberFormatException nfe) {
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // No dialog could be shown to finish this screen, so it finishes here.
            finish();
        }
    }
}
