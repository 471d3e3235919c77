/*
 * Builds one row per question definition and collects the user's input into a parallel list of
 * QuestionAnswerTemp objects, in the same order. Each row is created on its first getView and
 * cached in rows, so its listeners stay bound to their answer and typed text survives scrolling.
 * Digit taps and text edits write into that answer and then check whether every answer is set; at
 * that point the whole list goes to the activity. Photos added or removed through addImage and
 * removeImage are stored in the answer and redrawn into the row's image strip.
 */
package com.zendavio.basebookingapp.adapter;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.QuestionActivity;
import com.zendavio.cocosoftrestapi.entities.QuestionDefinition;
import com.zendavio.cocosoftrestapi.enums.AllowedAnswerOption;

import java.util.ArrayList;

/**
 * One row per question: digit questions are answered with a choice of digits and an optional
 * comment, text questions with a text. Photos can be added when Cloudinary is configured. Once
 * every question has an answer, the answers are handed to QuestionActivity.onQuestionsAnswered.
 * Rows keep their input, so they are built once and never recycled.
 */
public class QuestionDefinitionAdapter extends ArrayAdapter<QuestionDefinition> {

    private QuestionActivity activity;
    /**
     * Index i holds the answer for the question at position i; getView, positionOf and showImages
     * all rely on this alignment.
     */
    private ArrayList<QuestionAnswerTemp> answers = new ArrayList<>();
    /**
     * Same length as the question list; a null entry marks a row not yet built.
     */
    private View[] rows;

    public QuestionDefinitionAdapter(QuestionActivity activity, Integer reservationId,
                                     ArrayList<QuestionDefinition> questions) {
        super(activity, 0, questions);
        this.activity = activity;
        for (QuestionDefinition qd : questions) {
            answers.add(new QuestionAnswerTemp(qd.getQuestionNo(), reservationId));
        }
        rows = new View[questions.size()];
    }

    @Override
    public int getItemViewType(int position) {
        // IGNORE_ITEM_VIEW_TYPE keeps the ListView from recycling these rows, so convertView is
        // never needed and each cached row is returned as it is.
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (rows[position] == null) {
            rows[position] = createRow(getItem(position), answers.get(position));
            // Draws photos that were added before this row existed.
            showImages(position);
        }
        return rows[position];
    }

    private View createRow(final QuestionDefinition qd, final QuestionAnswerTemp answer) {
        View row = LayoutInflater.from(activity).inflate(R.layout.list_item_question, null);
        ((TextView) row.findViewById(R.id.question_textView_question)).setText(qd.getQuestion());

        // Any option other than Digit gets the free-text field instead of the digits and comment.
        boolean digitAnswer = qd.getAllowedAnswerOption() == AllowedAnswerOption.Digit;
        RadioGroup digits = (RadioGroup) row.findViewById(R.id.question_radioGroup_digits);
        EditText comment = (EditText) row.findViewById(R.id.question_editText_comment);
        EditText text = (EditText) row.findViewById(R.id.question_editText_answer);
        digits.setVisibility(digitAnswer ? View.VISIBLE : View.GONE);
        comment.setVisibility(digitAnswer ? View.VISIBLE : View.GONE);
        text.setVisibility(digitAnswer ? View.GONE : View.VISIBLE);
        if (digitAnswer) {
            // The digits arrive sorted, highest first.
            for (final Integer digit : qd.getAllowedAnswerDigits()) {
                RadioButton button = new AppCompatRadioButton(activity);
                button.setText(String.valueOf(digit));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only a tap sets a digit answer; the comment below never counts toward a
                        // question being answered.
                        answer.answer = String.valueOf(digit);
                        checkAllAnswered();
                    }
                });
                digits.addView(button);
            }
            comment.addTextChangedListener(new AfterTextChangedWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // A comment alone never completes a question, so no check runs here.
                    answer.comment = s.toString();
                }
            });
        } else {
            text.addTextChangedListener(new AfterTextChangedWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // Blank input resets the answer to null, so the question counts as open again.
                    // For example, "  " gives null, while " ok " is stored with its spaces.
                    answer.answer = s.toString().trim().isEmpty() ? null : s.toString();
                    checkAllAnswered();
                }
            });
        }

        View photoButton = row.findViewById(R.id.question_button_photo);
        // Without valid credentials the photo button is hidden, so no photo can be added for that
        // question.
        if (activity.hasValidCloudinaryCredentials()) {
            photoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onTakeAPhotoClicked(qd);
                }
            });
        } else {
            photoButton.setVisibility(View.GONE);
        }
        return row;
    }

    /**
     * Returns at the first open answer; otherwise it hands over the full list. It runs after every
     * digit tap and text edit, so once all answers are set, each further change calls
     * onQuestionsAnswered again with the same list object.
     */
    private void checkAllAnswered() {
        for (QuestionAnswerTemp answer : answers) {
            if (answer.answer == null) {
                return;
            }
        }
        activity.onQuestionsAnswered(answers);
    }

    public void addImage(QuestionDefinition qd, String fileUri) {
        int position = positionOf(qd);
        // The URI goes into imageUris, the list of photos not yet uploaded.
        answers.get(position).imageUris.add(fileUri);
        showImages(position);
    }

    public void removeImage(QuestionDefinition qd, String uri) {
        int position = positionOf(qd);
        answers.get(position).imageUris.remove(uri);
        showImages(position);
    }

    /**
     * Found by question number, since the question may come back as a copy (from the image
     * dialog's arguments).
     */
    private int positionOf(QuestionDefinition qd) {
        // Linear scan from the first item. The question must be in the adapter, because the loop
        // stops only on a match.
        int position = 0;
        while (getItem(position).getQuestionNo() != qd.getQuestionNo()) {
            position++;
        }
        return position;
    }

    /** A row not built yet (an image added before the list is laid out) shows its images once built. */
    private void showImages(int position) {
        if (rows[position] == null) {
            return;
        }
        final QuestionDefinition qd = getItem(position);
        LinearLayout images = (LinearLayout) rows[position].findViewById(R.id.question_layout_images);
        // Cleared first so each call redraws the whole set instead of appending duplicates.
        images.removeAllViews();
        // Converts 64 dp to pixels. At density 2.0 this gives 128 px squares with a 16 px gap from
        // rightMargin, which is size / 8.
        int size = (int) (64 * activity.getResources().getDisplayMetrics().density);
        for (final String uri : answers.get(position).imageUris) {
            ImageView imageView = new ImageView(activity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.rightMargin = size / 8;
            imageView.setLayoutParams(params);
            // Picasso loads the image asynchronously, scaled and center-cropped to the square.
            Picasso.with(activity).load(uri).resize(size, size).centerCrop().into(imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes both the question and the URI, which removeImage needs to find the
                    // row and the entry.
                    activity.onImageClicked(qd, uri);
                }
            });
            images.addView(imageView);
        }
    }

    /**
     * Gives empty before and on-change methods, so the listeners above only implement
     * afterTextChanged.
     */
    private abstract static class AfterTextChangedWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * The answer to one question as gathered on the screen, with the local photos still to be
     * uploaded (imageUris) and the URLs of those already uploaded (imageUrls).
     */
    public static class QuestionAnswerTemp implements Parcelable {

        private Integer questionNo;
        private String answer;
        private Integer reservationId;
        private String comment;
        private ArrayList<String> imageUris = new ArrayList<>();
        private ArrayList<String> imageUrls = new ArrayList<>();

        QuestionAnswerTemp(Integer questionNo, Integer reservationId) {
            this.questionNo = questionNo;
            this.reservationId = reservationId;
        }

        protected QuestionAnswerTemp(Parcel in) {
            // Read order must match writeToParcel exactly. readValue restores null Integers, which
            // readInt could not.
            questionNo = (Integer) in.readValue(Integer.class.getClassLoader());
            answer = in.readString();
            reservationId = (Integer) in.readValue(Integer.class.getClassLoader());
            comment = in.readString();
            // createStringArrayList rebuilds the lists written by writeStringList, empty lists
            // included.
            imageUris = in.createStringArrayList();
            imageUrls = in.createStringArrayList();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeValue(questionNo);
            dest.writeString(answer);
            dest.writeValue(reservationId);
            dest.writeString(comment);
            dest.writeStringList(imageUris);
            dest.writeStringList(imageUrls);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<QuestionAnswerTemp> CREATOR = new Creator<QuestionAnswerTemp>() {
            @Override
            public QuestionAnswerTemp createFromParcel(Parcel in) {
                return new QuestionAnswerTemp(in);
            }

            @Override
            public QuestionAnswerTemp[] newArray(int size) {
                return new QuestionAnswerTemp[size];
            }
        };

        public Integer getQuestionNo() {
            return questionNo;
        }

        public String getAnswer() {
            return answer;
        }

        public Integer getReservationId() {
            return reservationId;
        }

        public String getComment() {
            return comment;
        }

        public ArrayList<String> getImageUris() {
            // Returns the live list, so changes made by the caller alter this answer.
            return imageUris;
        }

        public ArrayList<String> getImageUrls() {
            return imageUrls;
        }

        /**
         * Adds to imageUrls only; imageUris keeps its entries.
         */
        public void addImageUrl(String cloudinaryUrl) {
            imageUrls.add(cloudinaryUrl);
        }
    }
}
