package com.zendavio.basebookingapp.fragments;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.StringRes;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.MainActivity;

/**
 * Base for the screens opened from the navigation drawer of MainActivity. Each brings its own
 * toolbar, whose navigation icon opens the drawer.
 */
public abstract class AbstractMainFragment extends AbstractWebserviceFragment {

    private Toolbar toolbar;

    @Override
    public MainActivity getParent() {
        // The cast only holds while the fragment is hosted by MainActivity. Any other host throws
        // ClassCastException.
        return (MainActivity) super.getParent();
    }

    /**
     * Registers the toolbar that the setTitle methods write to; call it before them.
     */
    public void setToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
        Drawable drawable = getResources().getDrawable(R.drawable.ic_action_menu);
        // SRC_IN keeps the shape of the menu icon and paints it in the action bar text colour.
        drawable.setColorFilter(getResources().getColor(R.color.actionbar_text), PorterDuff.Mode.SRC_IN);
        toolbar.setNavigationIcon(drawable);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getParent().openDrawer();
            }
        });
    }

    public void setTitle(@StringRes int title) {
        toolbar.setTitle(title);
    }

    public void setTitle(String title) {
        toolbar.setTitle(title);
    }
}
