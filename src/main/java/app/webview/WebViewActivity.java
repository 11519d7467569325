/*
 * Shows one web page in an embedded WebView, with a back arrow, pull-to-refresh and menu actions
 * that share the page or feed address. onCreate reads the "title", "url" and "feed" extras from
 * the launching Intent, wires the toolbar and swipe layout, and then start() configures the
 * WebView and loads the url. The client shows a progress bar when each page starts and hides it
 * when the page finishes. Any exception during this setup is printed and swallowed, so the screen
 * stays open with whatever was set before the failure.
 */
package app.webview;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.dialog.DashboardDialog;

import dev.leus.inboxgames.R;

public class WebViewActivity extends AppCompatActivity {

    private WebView webView;

    /**
     * Filled from Intent extras in onCreate; feedWeb is read only when the feed menu action shares
     * it.
     */
    private String urlWeb = null;
    private String feedWeb = null;
    private String title = null;

    private SwipeRefreshLayout swipeLayout;

    private ProgressBar progressBarWebview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_app_bar_podstore);
        try {
            loadActionbar();

            title = getIntent().getExtras().getString("title");
            urlWeb = getIntent().getExtras().getString("url");
            feedWeb = getIntent().getExtras().getString("feed");

            setTitle(title);

            loadSwipe();

            webView = findViewById(R.id.webView);

            progressBarWebview = findViewById(R.id.progressBarWebview);

            start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadSwipe() {
        swipeLayout = findViewById(R.id.swipe_container_webview);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clears the swipe spinner at once, because loading progress is shown by
                // progressBarWebview through the client callbacks.
                swipeLayout.setRefreshing(false);
                reload();
            }
        });
    }

    private void loadActionbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_36dp);
    }

    private void reload() {
        webView.reload();
    }

    private void start() {
        webView.setWebViewClient(new WebViewClient() {
            // True until the first onPageFinished, then false for the rest of this activity.
            boolean jumpUrl = true;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return jumpUrl;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBarWebview.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBarWebview.setVisibility(View.GONE);
                jumpUrl = false;
            }

        });

        // Wide viewport with overview mode fits desktop-width pages to the screen; these settings
        // are applied before loadUrl so they cover the first page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.loadUrl(urlWeb);

    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.action_web:
                DashboardDialog.shareWeb(urlWeb, this);
                return true;

            case R.id.action_feed:
                // feedWeb is null when the launching Intent had no "feed" extra.
                DashboardDialog.shareWeb(feedWeb, this);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.webview, menu);
        return true;
    }

}
