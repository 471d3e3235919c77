package com.zendavio.basebookingapp.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a social media page in its app if installed, otherwise in the browser. Throws
 * ActivityNotFoundException when neither can show it.
 */
public class SocialIntentOpener {

    public static void openFacebook(String pageId, Activity activity) {
        open(activity, "fb://page/" + pageId, "https://www.facebook.com/" + pageId);
    }

    public static void openTwitter(String name, Activity activity) {
        open(activity, "twitter://user?screen_name=" + name, "https://twitter.com/" + name);
    }

    public static void openGPlus(String id, Activity activity) {
        open(activity, null, "https://plus.google.com/" + id);
    }

    public static void openInstagram(String name, Activity activity) {
        open(activity, "instagram://user?username=" + name, "https://www.instagram.com/" + name);
    }

    /**
     * A null appUri skips the app and goes straight to the browser, as openGPlus does.
     */
    private static void open(Activity activity, String appUri, String webUrl) {
        if (appUri != null) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUri)));
                // Returns only when an app took the URI; a missing app falls through to the web
                // URL.
                return;
            } catch (ActivityNotFoundException e) {
                // app not installed, use the browser
            }
        }
        // This attempt is not caught, so an ActivityNotFoundException here reaches the caller.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
    }
}
