package com.zendavio.basebookingapp.fragments;

import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.configurations.AdditionalContent;

/**
 * Shows a toolbar with the argument title and a WebView loading the argument url.
 */
public class WebViewFragment extends AbstractMainFragment {

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_URL = "url";
    private static final String EXTRA_MENU_ITEM_ID = "menu_item_id";
    public static final WebViewClient WEB_VIEW_CLIENT = new WebViewClient() {
    };
    private String url;
    private ProgressBar progressBar;
    private View view;
    private int menuItemId;

    /**
     * Creates a new fragment instance displaying a web view content.
     *
     * @param title  Fragment title
     * @param url    Url to be loaded
     * @param menuId Menu id of the corresponding menu entry
     * @return Fragment instance initialized with the specified arguments
     */
    public static WebViewFragment newInstance(String title, String url, int menuId) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(WebViewFragment.EXTRA_TITLE, title);
        args.putString(WebViewFragment.EXTRA_URL, url);
        args.putInt(EXTRA_MENU_ITEM_ID, menuId);
        fragment.setArguments(args);
        return fragment;
    }

    public static WebViewFragment newInstance(AdditionalContent additionalContent, int menuId) {
        return WebViewFragment.newInstance(
                additionalContent.getTitle(),
                additionalContent.getValue(),
                menuId);
    }

    @Override
    public void onResume() {
        // Read before super.onResume(), so getMenuItemId() already returns it if the superclass
        // asks during resume.
        menuItemId = getArguments().getInt(EXTRA_MENU_ITEM_ID);
        super.onResume();
    }

    @Override
    public String getName() {
        return getArguments().getString(EXTRA_TITLE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_web_view, container, false);
        setToolbar((Toolbar) view.findViewById(R.id.fragment_toolbar));
        setTitle(getArguments().getString(EXTRA_TITLE));

        WebView webView = (WebView) view.findViewById(R.id.web_view_webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // An https page will not load http subresources.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // allow media playback without user interaction
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        url = getArguments().getString(EXTRA_URL);

        webView.setWebViewClient(new WebViewClient() {

            /**
             * Give the host application a chance to take over the control
             * when a new url is about to be loaded in the current WebView.
             *
             * @param view  A WebView
             * @param  url  URL to be loaded.
             * @return Return false to let the current WebView handles the URL. If return true,
             *          the host application handles the URL or decide to ignore the request;
             *          WebView will do nothing.
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Every non-null link opens in this same WebView and counts as handled. A null url
                // returns false, so WebView handles it itself.
                boolean loaded = false;
                if (url != null) {
                    view.loadUrl(url);
                    loaded = true;
                }
                return loaded;
            }

            /**
             * Notify the host application that an SSL error occurred while loading a resource.
             * The host application must call either handler.cancel() or handler.proceed(). Note
             * that the decision may be retained for use in response to future SSL errors. The
             * default behavior is to cancel the load.
             *
             * @param view The WebView that is initiating the callback.
             * @param handler An SslErrorHandler object that will handle the user's response.
             * @param error The SSL error object.
             */
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

                // The activity decides how to handle the SSL error. On cancel this fragment is
                // removed.
                getParent().handleSslError(view, handler, error, new AbstractWebserviceActivity.SSLErrorCallback() {
                    @Override
                    public void onContinue() {

                    }

                    @Override
                    public void onCancel() {

                        getParent().getFragmentManager().beginTransaction().remove(WebViewFragment.this).commit();
                    }
                });
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {

                super.onProgressChanged(view, progress);
                // progressBar is assigned before the first loadUrl call, so it is set when
                // progress callbacks arrive.
                progressBar.setProgress(progress);
                // hide the progress bar once the page is mostly loaded; the next page shows it again
                if (progress >= 85) {

                    progressBar.setVisibility(View.GONE);
                } else {

                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // PermissionRequest exists only from Lollipop on. On older versions the request is
                // left unanswered. All requested resources are granted only when the origin host
                // matches the host of the loaded url.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (isConfiguredHost(request.getOrigin())) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                }
            }
        });

        // fall back to a default url if none was given
        if (url == null) {

            url = "www.vendor.example";
        }

        // add "http://" if not existing yet
        if (!url.startsWith("http")) {
            url = "http://" + url;
        }

        // Must be assigned before loadUrl below, because onProgressChanged uses it.
        progressBar = (ProgressBar) view.findViewById(R.id.web_view_progressBar);
        progressBar.setVisibility(View.VISIBLE);
        webView.loadUrl(url);

        return view;
    }

    @Override
    public int getMenuItemId() {

        return menuItemId;
    }

    private boolean isConfiguredHost(Uri origin) {
        if (origin == null || origin.getHost() == null || url == null) {
            return false;
        }
        String configuredHost = Uri.parse(url).getHost();
        return configuredHost != null && configuredHost.equalsIgnoreCase(origin.getHost());
    }
}
