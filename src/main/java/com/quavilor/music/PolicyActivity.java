/*
 * Shows the privacy policy page in a WebView with a toolbar back arrow. A progress bar stays
 * visible until loading reaches 30 percent, the page finishes or an error occurs. On an error, the
 * legacy error callback swaps in a bundled error page. An ad is loaded on create and shown when
 * the user presses back.
 */
package com.quavilor.music;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import itool.ads.ad.AdHelper;

public class PolicyActivity extends AppCompatActivity {
    private WebView webView;
    private ProgressBar progressBar;
    private AdHelper adHelper;

    public PolicyActivity() {
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_policy);
        this.webView = (WebView)this.findViewById(R.id.myWebview);
        // The load starts before the clients are set below, so the first callbacks go to the
        // WebView defaults.
        this.webView.loadUrl("https://policy.example/privacy-policy");
        this.setupToolbar();
        this.progressBar = (ProgressBar)this.findViewById(R.id.myProgressBar);
        this.progressBar.setVisibility(View.VISIBLE);
        this.webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The bar is hidden at 30 percent rather than 100, so it can disappear while the
                // page is still loading.
                if(newProgress >= 30) {
                    PolicyActivity.this.progressBar.setVisibility(View.GONE);
                }

            }
        });
        this.webView.setWebViewClient(new WebViewClient() {
            // This request-based overload only defers to super and changes nothing on screen.
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            // This overload hides the progress bar and loads the error page bundled in the app's
            // assets.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                PolicyActivity.this.progressBar.setVisibility(View.GONE);
                PolicyActivity.this.webView.loadUrl("file:///android_asset/error_page.html");
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                PolicyActivity.this.progressBar.setVisibility(View.GONE);
            }
        });
        this.loadAd();
    }

    private void loadAd() {
        this.adHelper = AdHelper.create(this, "");
        this.adHelper.load();
    }

    /**
     * The toolbar's up arrow finishes the activity; any other item goes to the default handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag;
        switch(item.getItemId()) {
            case android.R.id.home:
                this.finish();
                flag = true;
                break;
            default:
                flag = super.onOptionsItemSelected(item);
        }

        return flag;
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar)this.findViewById(R.id.app_bar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    public void onBackPressed() {
        super.onBackPressed();
        // The ad is shown after super.onBackPressed has started finishing the activity.
        this.adHelper.show();
    }

    protected void onDestroy() {
        super.onDestroy();
    }
}
