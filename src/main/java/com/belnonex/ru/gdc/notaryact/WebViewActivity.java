/*
 * Shows the journal, reports or settings web pages in a WebView, with a navigation drawer for
 * switching pages. The intent's TARGET_PAGE chooses the page, the title and the checked drawer
 * item. setCookies replaces all cookies with the saved session id and, when a session exists, the
 * ustatus and eula values. It runs before the first load, before each navigation on the own host
 * and before each back step. Links on that host stay in the WebView and other links go to an
 * external app. Opening settings sets CATEGORIES_REQUIRE_UPDATE in shared preferences.
 */
package com.belnonex.ru.gdc.notaryact;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belnonex.ru.gdc.notaryact.model.Session;
import com.belnonex.ru.gdc.notaryact.util.Utils;

public class WebViewActivity extends BaseActivity {

    private WebView webView;
    private DrawerLayout mDrawerLayout;
    public static final String TARGET_PAGE = "TARGET_PAGE";

    /**
     * These values are also drawer menu indexes (see getItem(targetPage)), so SETTINGS_PAGE = 4
     * checks the fifth item.
     */
    public static final int JOURNAL_PAGE = 1;
    public static final int REPORTS_PAGE = 2;
    public static final int SETTINGS_PAGE = 4;
    /**
     * Falls back to the journal page when the intent has no TARGET_PAGE.
     */
    int targetPage = JOURNAL_PAGE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity);

        targetPage = getIntent().getIntExtra(TARGET_PAGE, JOURNAL_PAGE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);


        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.getMenu().getItem(targetPage).setChecked(true);

        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {

                        menuItem.setChecked(true);
                        mDrawerLayout.closeDrawers();
                        // Marks the chosen item, closes the drawer and returns whatever the
                        // inherited handleNavigation decides.
                        return handleNavigation(menuItem);
                    }
                });

        webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The progress dialog is requested on every update below 100 and removed at 100;
                // exceptions from showing it are ignored.
                if (progress < 100) {
                    try {
                        showDialog(Constance.DIALOG_PROGRESS);
                    } catch (Exception e) {
                    }
                }
                if (progress == 100) {
                    removeDialog(Constance.DIALOG_PROGRESS);
                }
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Cookies are set before the first loadUrl so that the first request carries them.
        setCookies();

        // A targetPage value with no case here loads no page and keeps the default title.
        switch (targetPage) {
            case REPORTS_PAGE:
                actionBar.setTitle(getString(R.string.reports_screen_title));
                webView.loadUrl("https://login.webapp.example/report.html");
                break;
            case JOURNAL_PAGE:
                actionBar.setTitle(getString(R.string.journal_screen_title));
                webView.loadUrl("https://login.webapp.example/index.html");
                break;
            case SETTINGS_PAGE:
                actionBar.setTitle(getString(R.string.settings_screen_title));
                webView.loadUrl("https://login.webapp.example/settings.html");
                // commit writes the flag synchronously before the page is used.
                SharedPreferences.Editor editor = getSharedPreferences("preferencies", MODE_PRIVATE).edit();
                editor.putBoolean("CATEGORIES_REQUIRE_UPDATE", true);
                editor.commit();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button goes back in history only on the journal page or on a URL
                // containing "/dropdownedit.html"; otherwise it opens the drawer. After going back
                // with no history left, the menu icon is restored.
                if (webView.canGoBack()) {
                    if (targetPage == WebViewActivity.JOURNAL_PAGE || webView.getUrl().contains("/dropdownedit.html")) {

                        setCookies();
                        webView.goBack();

                        if (!webView.canGoBack()) {
                            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);
                        }
                    } else {
                        mDrawerLayout.openDrawer(GravityCompat.START);
                    }
                } else {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Only an exact host match stays in the WebView (returning false lets it load the page), so
     * another subdomain counts as external. Settings URLs set the categories-update flag, and
     * other in-site URLs set the home indicator to null.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if ("login.webapp.example".equals(Uri.parse(url).getHost())) {
                Log.i("DEBUG", "This is my website, so do not override; let my WebView load the page " + url);
                setCookies();

                if (url.contains("/settings.html") || url.contains("/settings/")) {
                    Log.i("DEBUG", "--- CATEGORIES_REQUIRE_UPDATE");
                    SharedPreferences.Editor editor = getSharedPreferences("preferencies", MODE_PRIVATE).edit();
                    editor.putBoolean("CATEGORIES_REQUIRE_UPDATE", true);
                    editor.commit();
                } else {
                    Log.i("DEBUG", "--- setHomeAsUpIndicator(null)");
                    getSupportActionBar().setHomeAsUpIndicator(null);
                }

                return false;
            }
            Log.i("DEBUG", "Otherwise - " + Uri.parse(url).getHost());

            // External links are handed to whatever app handles ACTION_VIEW; if none exists this
            // is only logged. Returning true keeps the WebView from loading the link.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.i("DEBUG", "No app opens " + url);
            }
            return true;
        }
    }


    @SuppressWarnings("deprecation")
    private void setCookies() {

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeAllCookies(null);

        String sessionId = Utils.getSavedSessionId(getApplicationContext());
        Session session = getNotaryActApplication().getApi().getSession();

        cookieManager.setCookie("login.webapp.example", "authmobile=" + sessionId + ";");

        if (session != null) {
            cookieManager.setCookie("login.webapp.example", "ustatus=" + session.getUstatus() + ";");
            cookieManager.setCookie("login.webapp.example", "eula=" + session.getEula() + ";");
        }
    }

    /**
     * Uses the same back rule as the home button, but shows the exit dialog instead of opening the
     * drawer.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack() && (targetPage == WebViewActivity.JOURNAL_PAGE || webView.getUrl().contains("/dropdownedit.html"))) {
            setCookies();
            webView.goBack();
        } else {
            showDialog(Constance.DIALOG_ON_EXIT_APP);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs each time the screen becomes visible, so a return after a period of inactivity is
        // checked for relogin.
        checkReloginAfterInactivity();
    }
}
