package com.zendavio.basebookingapp.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.github.mrengineer13.snackbar.SnackBar;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.adapter.QuestionDefinitionAdapter;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.fragments.QuestionImageDialogFragment;
import com.zendavio.basebookingapp.tools.QuestionActivityDataWrapper;
import com.zendavio.cocosoftrestapi.entities.QuestionDefinition;
import com.zendavio.cocosoftrestapi.enums.AllowedAnswerOption;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;
import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

/**
 * Activity for showing a list of questions
 *
 * The Activity works with a wrapper object {@link QuestionActivityDataWrapper}, which contains
 * data needed for showing the questions.
 * <br/>
 * <br/>The result of the Activity is done by the question answers of the user:
 * - {@link #ANSWERS_SENT}: Answers were given by the user and were sent back
 * - <code>Activity.RESULT_CANCELED</code>: The user aborted the questions
 */
public class QuestionActivity extends AbstractWebserviceActivity {

    /**
     * Indicates that the user sent his answers
     */
    public static final int ANSWERS_SENT = 9090;
    /**
     * Simple extra adding data wrapper
     */
    public static final String EXTRA_DATA_WRAPPER = "dataWrapper";

    // Reference to the question data wrapper, received by the initiator
    private QuestionActivityDataWrapper questionActivityDataWrapper;

    // Questions list
    private ArrayList<QuestionDefinition> questionDefinitionArrayList;
    // Adapter for the list
    private QuestionDefinitionAdapter questionDefinitionAdapter;

    // Acquired answers by the user (only if existing)
    private ArrayList<QuestionDefinitionAdapter.QuestionAnswerTemp> answers;

    @Override
    protected void onBaseInitialized() {
    }

    @Override
    protected boolean useHomeAsBack() {
        return true;
    }

    @Override
    public StyleType getStyleType() {
        return StyleType.normal;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button closes this screen without a result, the same as aborting.
                finish();
                useBackTransition();
                ret = true;
                break;
            default:
                // Pass on event
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);

        // The wrapper extra is required; without it the getCommand() call below throws a
        // NullPointerException.
        questionActivityDataWrapper = (QuestionActivityDataWrapper) getIntent().getSerializableExtra(EXTRA_DATA_WRAPPER);

        // Title depends on whether the reservation is started or ended
        if (questionActivityDataWrapper.getCommand() == StartEndReservationActivity.Command.start) {
            setTitle(R.string.questions_title_start);
        } else {
            setTitle(R.string.questions_title_end);
        }

        // The list from the wrapper is sorted in place, not copied, before it is passed to the
        // adapter.
        questionDefinitionArrayList = questionActivityDataWrapper.getQuestionDefinitionArrayList();
        Collections.sort(questionDefinitionArrayList, new Comparator<QuestionDefinition>() {
            @Override
            public int compare(QuestionDefinition lhs, QuestionDefinition rhs) {
                // Subtraction gives ascending order by getOrder(); it is only correct while the
                // difference of two order values fits in an int.
                return lhs.getOrder() - rhs.getOrder();
            }
        });

        // Sort digit lists descending
        for (QuestionDefinition question : questionDefinitionArrayList) {
            if (question.getAllowedAnswerOption() == AllowedAnswerOption.Digit) {
                // Sorts the digit list in place, so the wrapper's own list is changed as well; for
                // example 1, 5, 3 becomes 5, 3, 1.
                Collections.sort(question.getAllowedAnswerDigits(), new Comparator<Integer>() {
                            @Override
                            public int compare(Integer lhs, Integer rhs) {
                                return rhs - lhs;
                            }
                        }
                );
            }
        }

        questionDefinitionAdapter = new QuestionDefinitionAdapter(this,
                questionActivityDataWrapper.getReservation().getId(),
                questionDefinitionArrayList);
        ListView listViewQuestions = (ListView) findViewById(R.id.questions_list_view);
        // Lets the input widgets inside each row take focus instead of the row itself.
        listViewQuestions.setItemsCanFocus(true);
        listViewQuestions.setAdapter(questionDefinitionAdapter);

        // A photo picked while this screen was recreated belongs to the question saved below.
        if (savedInstanceState != null) {
            lastUsedQuestionDefinition = (QuestionDefinition) savedInstanceState.getSerializable("lastUsedQuestionDefinition");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("lastUsedQuestionDefinition", lastUsedQuestionDefinition);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the temporary files EasyImage created for this activity, unless they went back
        // to the caller with the sent answers, which uploads them later.
        if (!getIntent().hasExtra("answers")) {
            EasyImage.clearPublicTemp(this);
        }
    }

    /**
     * Callback when the {@link QuestionDefinitionAdapter} done gathering user answers to its UI.
     * Button will be enabled for transaction to send the answers
     * @param answers gathered answers
     */
    @Override
    public void onQuestionsAnswered(ArrayList<QuestionDefinitionAdapter.QuestionAnswerTemp> answers) {
        this.answers = answers;

        findViewById(R.id.questions_button_send).setEnabled(true);
    }

    /**
     * Button click callback for the situation when the user finalized answering the questions
     * @param view received view
     */
    public void onSendAnswersClicked(View view) {
        // The send button is enabled only after onQuestionsAnswered, but answers is still checked
        // so a click before any answers arrive does nothing.
        if (answers != null) {
            onReady(answers);
        }
    }

    /**
     * Finalize the questions and return the answers to the caller
     * @param answers gathered answers
     */
    private void onReady(ArrayList<QuestionDefinitionAdapter.QuestionAnswerTemp> answers) {
        // The starting intent is reused as the result, so the caller gets back its original extras
        // plus "answers".
        Intent resultIntent = getIntent();
        resultIntent.putExtra("answers", answers);
        // ANSWERS_SENT is returned in place of RESULT_OK; callers must check for this code.
        setResult(ANSWERS_SENT, resultIntent);
        finish();
        useNextTransition();
    }

    /**
     * Button click callback for aborting the questions and returning to the caller
     * @param view received view
     */
    public void onCloseClicked(View view) {
        // Aborting follows the normal back path, which yields RESULT_CANCELED.
        onBackPressed();
    }

    private QuestionDefinition lastUsedQuestionDefinition;

    /**
     * Callback when the user tapped on the take photo button of a question
     *
     * @param qd question definition to map response the photo
     */
    public void onTakeAPhotoClicked(final QuestionDefinition qd) {
        // Kept in a field, and in the saved instance state, because the permission callbacks
        // re-enter this method and onPhotoReturned needs to know which question the picked image
        // belongs to; only one photo request can be pending at a time.
        lastUsedQuestionDefinition = qd;

        // Permission handling
        Nammu.init(this);

        // Permissions are requested one at a time: each grant re-enters this method, which checks
        // the next missing permission, so the chooser opens only after camera, read and write
        // storage are all granted.
        if (!Nammu.hasPermission(this, Manifest.permission.CAMERA)) {
            Nammu.askForPermission(this, Manifest.permission.CAMERA, new PermissionCallback() {
                @Override
                public void permissionGranted() {
                    onTakeAPhotoClicked(lastUsedQuestionDefinition);
                }

                @Override
                public void permissionRefused() {
                    showError(R.string.warning_camera_permission_missing, R.string.general_settings, new SnackBar.OnMessageClickListener() {
                        @Override
                        public void onMessageClick(Parcelable token) {
                            openInstalledAppDetails();
                        }
                    });
                }
            });
            return;
        } else if (!Nammu.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Nammu.askForPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, new PermissionCallback() {
                @Override
                public void permissionGranted() {
                    onTakeAPhotoClicked(lastUsedQuestionDefinition);
                }

                @Override
                public void permissionRefused() {
                    showError(R.string.warning_external_storage_permission_missing, R.string.general_settings, new SnackBar.OnMessageClickListener() {
                        @Override
                        public void onMessageClick(Parcelable token) {
                            openInstalledAppDetails();
                        }
                    });
                }
            });
            return;
        } else if (!Nammu.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Nammu.askForPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback() {
                @Override
                public void permissionGranted() {
                    onTakeAPhotoClicked(lastUsedQuestionDefinition);
                }

                @Override
                public void permissionRefused() {
                    showError(R.string.warning_external_storage_permission_missing, R.string.general_settings, new SnackBar.OnMessageClickListener() {
                        @Override
                        public void onMessageClick(Parcelable token) {
                            openInstalledAppDetails();
                        }
                    });
                }
            });
            return;
        }

        // The final argument lets the user pick from the gallery as well as the camera.
        EasyImage.openChooser(this, getString(R.string.promt_image_pick), true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the system result to Nammu, which otherwise never invokes the
        // PermissionCallback passed to askForPermission.
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source) {
                showError(R.string.error_unknown);
            }

            @Override
            public void onImagePicked(File imageFile, EasyImage.ImageSource source) {
                onPhotoReturned(imageFile);
            }

            /**
             * Called when a user cancel the operation of picking image.
             *
             * @param source source of canceled action
             */
            @Override
            public void onCanceled(EasyImage.ImageSource source) {
                super.onCanceled(source);
                if (source == EasyImage.ImageSource.CAMERA) {
                    // A cancelled camera capture can leave an empty or partial file behind; it is
                    // removed so it does not collect in storage.
                    File photoFile = EasyImage.lastlyTakenButCanceledPhoto(QuestionActivity.this);
                    if (photoFile != null) {
                        // The return value of delete() is ignored; a file that cannot be removed
                        // is left in place.
                        photoFile.delete();
                    }
                }
            }
        });
    }

    private void onPhotoReturned(File imageFile) {
        // The image is stored as a file URI string, the same form removeImage and onImageClicked
        // receive later.
        questionDefinitionAdapter.addImage(lastUsedQuestionDefinition, imageFile.toURI().toString());
    }

    public boolean hasValidCloudinaryCredentials() {
        return getRuntimeConfiguration().getGeneralConfiguration().hasValidCloudinaryCredentials();
    }

    /**
     * Callback when the user tapped on an image in the gridview of a question item
     * @param qd question definition
     * @param uri image uri
     */
    public void onImageClicked(QuestionDefinition qd, String uri) {
        QuestionImageDialogFragment imageDialogFragment = QuestionImageDialogFragment.newInstance(qd, uri);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        imageDialogFragment.show(ft, "image");
    }

    /**
     * Callback when the user asked to delete the picked image from the question field
     * @param qd question definition
     * @param uri image uri
     */
    public void onDeleteImageClicked(QuestionDefinition qd, String uri) {
        questionDefinitionAdapter.removeImage(qd, uri);
    }
}
