/*
 * Shows one page in a WebView, taking the title and address from the launching intent. onCreate
 * sets up the view with two clients. A client routes certificate errors to the shared
 * handleSslError with a callback. A chrome client drives the progress bar and decides page
 * permission requests. The url field is set before loading and read later by the permission check,
 * so it holds the loaded address.
 */
package com.zendavio.basebookingapp.activities;

import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.enums.StyleType;

/**
 * Shows a web page ("url") in the app under the given "title". The page may use the camera and
 * microphone only if it comes from the host of that URL.
 */
public class WebViewActivity extends AbstractWebserviceActivity {

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_URL = "url";

    private String url;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        // Kept in a field because onPermissionRequest reads it after onCreate has returned.
        url = getIntent().getStringExtra(EXTRA_URL);
        progressBar = (ProgressBar) findViewById(R.id.web_view_activity_progressBar);

        WebView webView = (WebView) findViewById(R.id.web_view_activity_webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // Lets media on the page start playing without a user tap.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handleSslError(view, handler, error, new SSLErrorCallback() {
                    @Override
                    public void onCancel() {
                        // Cancelling the certificate error closes the activity; onContinue adds
                        // nothing here.
                        finish();
                    }

                    @Override
                    public void onContinue() {
                    }
                });
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
                // The bar stays visible below 100 and is removed at 100. For example, 40 shows the
                // bar at 40.
                progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // A URL without a host gives null, and every request is then denied. Otherwise all
                // requested resources are granted when the origin host matches, ignoring case, so
                // hosts that differ only in letter case still match.
                String host = Uri.parse(url).getHost();
                if (host != null && host.equalsIgnoreCase(request.getOrigin().getHost())) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }
        });
        webView.loadUrl(url);
    }

    @Override
    protected void onBaseInitialized() {
    }

    @Override
    protected boolean useHomeAsBack() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        useBackTransition();
    }

    @Override
    public StyleType getStyleType() {
        return StyleType.normal;
    }
}
