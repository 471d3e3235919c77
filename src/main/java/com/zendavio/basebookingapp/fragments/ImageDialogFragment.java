/*
 * Fills a dialog that has no title with an image view and lets the hosting
 * AbstractWebserviceActivity load the picture into it.
 */
package com.zendavio.basebookingapp.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;

/**
 * Shows the image of the hosting screen in full; the host loads it through loadImage.
 */
public class ImageDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features must be requested before the dialog gets its content, which happens
        // after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View v = inflater.inflate(R.layout.fragment_image_dialog, container, false);
        ((AbstractWebserviceActivity) getActivity()).loadImage(
                (ImageView) v.findViewById(R.id.fragment_image_dialog_imageView));
        return v;
    }
}
