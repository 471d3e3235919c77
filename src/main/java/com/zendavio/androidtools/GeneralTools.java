package com.zendavio.androidtools;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import org.joda.time.DateTime;

import java.util.Calendar;
import java.util.Date;

public class GeneralTools {

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * A colour counts as dark when its perceived brightness is below one half.
     */
    public static boolean isColorDark(int color) {
        double brightness = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return brightness < 0.5;
    }

    public static boolean isSameDay(Date date1, Date date2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(date1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(date2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The local time is the item's wall-clock time read in the device's time zone, so it names the
     * same instant as the UTC time only when the device is in the item's time zone. Zones differ by
     * at least a quarter hour, so a difference below a minute still counts as the same.
     */
    public static boolean areTimesInSameTimezone(DateTime utc, Date local) {
        return Math.abs(utc.getMillis() - local.getTime()) < 60000;
    }

    /**
     * The text with its web addresses, mail addresses and phone numbers made clickable.
     */
    public static SpannableString getLinkifySpannableStringForString(String text) {
        SpannableString s = new SpannableString(text);
        Linkify.addLinks(s, Linkify.ALL);
        return s;
    }

    public static void putTextToTextViewInclLinks(TextView textView, String text) {
        textView.setText(getLinkifySpannableStringForString(text));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * {@code true} for a string that is neither null nor blank.
     */
    public static boolean stringExists(String s) {
        return s != null && !s.trim().isEmpty();
    }

    public static boolean isMinAndroidVersion(int api) {
        return Build.VERSION.SDK_INT >= api;
    }
}
