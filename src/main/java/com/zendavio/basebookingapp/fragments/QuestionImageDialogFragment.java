/*
 * Shows one question image in a dialog without a title bar, with a delete icon beneath it.
 * Deleting asks for confirmation before the question and image address go back to the hosting
 * activity. newInstance packs both values into the fragment arguments, and onCreateView reads them
 * back into fields and loads the image with Picasso. The yes button of the confirmation then runs
 * delete. Every callback casts the host to QuestionActivity, so the fragment must be attached to
 * one.
 */
package com.zendavio.basebookingapp.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.zendavio.androidtools.ViewTools;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.QuestionActivity;
import com.zendavio.cocosoftrestapi.entities.QuestionDefinition;
import com.squareup.picasso.Picasso;

public class QuestionImageDialogFragment extends DialogFragment {

    private QuestionDefinition qd;
    private String uri;

    /**
     * Keeping the values in the arguments Bundle lets them survive when the system recreates the
     * fragment. putSerializable means QuestionDefinition must be Serializable.
     */
    public static QuestionImageDialogFragment newInstance(QuestionDefinition qd, String uri) {

        QuestionImageDialogFragment instance = new QuestionImageDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("qd", qd);
        bundle.putString("uri", uri);
        instance.setArguments(bundle);

        return instance;
    }

    /**
     * Throws ClassCastException if the fragment is attached to any other activity type.
     */
    private QuestionActivity getParentActivity() {

        return (QuestionActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        qd = (QuestionDefinition) getArguments().getSerializable("qd");
        uri = getArguments().getString("uri");

        // Window features must be requested before the dialog's content is set, which happens
        // after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View v = inflater.inflate(R.layout.fragment_question_image_dialog, container, false);

        ImageView iv = (ImageView) v.findViewById(R.id.fragment_question_image_dialog_imageView_image);
        Picasso.with(getParentActivity()).load(uri).into(iv);

        ImageView iv_delete = (ImageView) v.findViewById(R.id.fragment_question_image_dialog_imageView_delete);
        ViewTools.paintImageInView(iv_delete, getParentActivity().getResources().getColor(R.color.accent));
        iv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onDeleteClicked();
            }
        });

        return v;
    }

    /**
     * Dismisses the image dialog first, then hands the question and image address read in
     * onCreateView to the activity's onDeleteImageClicked.
     */
    public void delete() {

        dismiss();
        getParentActivity().onDeleteImageClicked(qd, uri);
    }

    /**
     * Opens a yes/no confirmation in the activity's dialog style. Only yes reaches delete. No
     * closes just the confirmation and leaves the image dialog open.
     */
    private void onDeleteClicked() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity(), getParentActivity().getDialogStyle());
        builder.setTitle(getString(R.string.question_image_delete_question));

        builder.setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                delete();
            }
        });

        builder.setNegativeButton(R.string.general_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        builder.create().show();
    }
}
