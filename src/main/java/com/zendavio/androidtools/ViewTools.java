package com.zendavio.androidtools;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewTools {

    /**
     * Paints the image of the view in the colour: the image of an ImageView, the compound drawables
     * of a TextView or Button, otherwise the background.
     */
    public static void paintImageInView(View view, int color) {
        if (view instanceof ImageView) {
            ((ImageView) view).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } else if (view instanceof TextView) {
            for (Drawable d : ((TextView) view).getCompoundDrawables()) {
                if (d != null)
                    d.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        } else if (view.getBackground() != null) {
            view.getBackground().mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Whether the text view cuts its text (ellipsized or more lines than it shows). {@code false}
     * while the view has no layout yet.
     */
    public static boolean isMarqueed(TextView textView) {
        Layout layout = textView.getLayout();
        if (layout == null)
            return false;
        int lines = layout.getLineCount();
        if (lines > textView.getMaxLines())
            return true;
        for (int i = 0; i < lines; i++) {
            if (layout.getEllipsisCount(i) > 0)
                return true;
        }
        return false;
    }

    public static Drawable getTintedDrawable(Context context, int drawableRes, int colorRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes).mutate();
        drawable.setColorFilter(ContextCompat.getColor(context, colorRes), PorterDuff.Mode.SRC_IN);
        return drawable;
    }
}
