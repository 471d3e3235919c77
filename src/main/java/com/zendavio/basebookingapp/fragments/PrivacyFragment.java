/*
 * Shows the privacy policy and, when analytics are configured, a switch for the user's analytics
 * consent. A configured privacy URL is loaded in a WebView; otherwise the scroll view shows an
 * HTML asset chosen by the device language, with privacy.html as fallback, rendered into a
 * TextView with clickable links. The switch reads and writes its setting through CacheAdapter.
 */
package com.zendavio.basebookingapp.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.tools.CacheAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * The Class PrivacyFragment.
 */
public class PrivacyFragment extends AbstractMainFragment {

    /**
     * Instantiates a new privacy fragment.
     */
    public PrivacyFragment() {
        // empty constructor required
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_privacy, container, false);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.fragment_toolbar);
        setToolbar(toolbar);

        setTitle(R.string.title_activity_privacy);

        SwitchCompat switchUseAnalytics = (SwitchCompat) rootView.findViewById(R.id.privacy_switch_enable_analytics);

        // The switch shows only when analytics are enabled in the runtime configuration, and its
        // initial state comes from the stored preference.
        if (getRuntimeConfiguration().getAnalyticsConfiguration().useAnalytics()) {
            switchUseAnalytics.setVisibility(View.VISIBLE);
            switchUseAnalytics.setChecked(CacheAdapter.getUseAnalytics(getParent()));
            switchUseAnalytics.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onUseAnalyticsChanged(isChecked);
                }
            });
        } else {
            switchUseAnalytics.setVisibility(View.GONE);
        }

        View scrollView = rootView.findViewById(R.id.privacy_scrollView);
        WebView webView = (WebView) rootView.findViewById(R.id.privacy_webView);

        String privacyUrl = getRuntimeConfiguration().getGeneralConfiguration().getPrivacyUrl();
        // A null or empty URL falls back to the bundled text; exactly one of the scroll view and
        // the WebView is visible.
        if (privacyUrl != null && !privacyUrl.isEmpty()) {
            scrollView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            // JavaScript is enabled for the remote page; pinch zoom works while the on-screen zoom
            // buttons stay hidden.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.loadUrl(privacyUrl);
        } else {
            scrollView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);

            TextView tv = (TextView) rootView.findViewById(R.id.privacy_textView);
            // Makes links in the rendered HTML clickable.
            tv.setMovementMethod(LinkMovementMethod.getInstance());

            InputStream isr = null;

            try {
                // The file name uses the language code, e.g. a German locale gives
                // privacy_de.html; if that asset is missing privacy.html is tried, and isr stays
                // null if both fail.
                String filename = "privacy_" + Locale.getDefault().getLanguage() + ".html";
                isr = getParent().getAssets().open(filename);
            } catch (IOException e1) {
                e1.printStackTrace();
                try {
                    isr = getParent().getAssets().open("privacy.html");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (isr != null) {
                StringBuilder buf = new StringBuilder();
                BufferedReader in;
                try {
                    in = new BufferedReader(
                            new InputStreamReader(isr, "UTF-8"));
                    String str;
                    // readLine drops line endings, so lines are joined with nothing between them
                    // before Html.fromHtml parses the text.
                    while ((str = in.readLine()) != null) {
                        buf.append(str);
                    }
                    in.close();
                    tv.setText(Html.fromHtml(buf.toString()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // Shown only when neither asset could be opened.
                tv.setText("Something horribly happened!");
            }
        }

        return rootView;
    }

    private void onUseAnalyticsChanged(boolean newValue) {
        setLastUIAction("onUseAnalyticsChanged");
        // Stores the new choice on every toggle.
        CacheAdapter.setUseAnalytics(getParent(), newValue);
    }

    @Override
    public String getName() {
        return "privacy";
    }

    @Override
    public int getMenuItemId() {
        return MainActivity.PRIVACY_ID;
    }
}
