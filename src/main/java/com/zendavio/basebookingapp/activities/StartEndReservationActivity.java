/*
 * Starts or ends a reservation by sending virtual card swipes, then polling the reservation until
 * its item reports opened (start) or closed (end). A tap on the key begins the chain. Image URIs
 * in the question answers are uploaded to Cloudinary on a background thread, then the answers are
 * posted, and the first swipe goes out only after every answer post has completed. One Handler
 * carries three timed jobs: repeated swipes, reservation polling and a delayed help screen. Each
 * path that restarts or ends the flow removes all three first. On success the updated reservation
 * is saved and returned with result code VCS_SENT, and the activity finishes.
 */
package com.zendavio.basebookingapp.activities;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cloudinary.Cloudinary;
import com.cloudinary.utils.ObjectUtils;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.adapter.QuestionDefinitionAdapter.QuestionAnswerTemp;
import com.zendavio.basebookingapp.configurations.CloudinaryCredentials;
import com.zendavio.basebookingapp.configurations.GeneralConfiguration;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.QuestionAnswer;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.entities.VirtualCardSwipe;
import com.zendavio.cocosoftrestapi.enums.DeviceType;
import com.zendavio.cocosoftrestapi.enums.VscAction;
import com.zendavio.cocosoftrestapi.requests.GetReservation;
import com.zendavio.cocosoftrestapi.requests.PostQuestionAnswer;
import com.zendavio.cocosoftrestapi.requests.PostVirtualCardSwipe;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Start/End Reservation-Activity.
 * <p/>
 * It sends a VirtualCardSwipe to start the reservation and updates its view, based on the vehicles state.
 */
public class StartEndReservationActivity extends AbstractWebserviceActivity {

    /**
     * EXTRA for the Command parameter
     */
    public static final String EXTRA_COMMAND = "command";
    /**
     * Intent extra key for the serialized Reservation; goOn writes the polled reservation back
     * under the same key for the caller.
     */
    public static final String EXTRA_RESERVATION = "reservation";
    /**
     * Intent extra key for the parcelable list of answers; onKeyClicked passes it to
     * sendImagesIfNeeded, which calls isEmpty on it.
     */
    public static final String EXTRA_ANSWERS = "answers";

    /**
     * Possible commands for this activity. Either start or end a reservation
     */
    public enum Command {
        start,
        end
    }

    /**
     * Result code that goOn passes to setResult once the item state matches the command; no other
     * result code is set here.
     */
    public static final int VCS_SENT = 2312;

    private TextView textViewMessage;
    private Button buttonCallcenter;
    private Button buttonRetry;
    private ImageView imageViewKey;
    private Handler handler;
    /**
     * Swipes sent in the current attempt. startVirtualCardSwipeProcess resets it to 1 and
     * vcsSender increments it, which caps resends and scales the poll delay.
     */
    private int sentVCSs = 0;
    /**
     * Swipes sent over the whole activity, including retries; it is never reset, and goOn logs it
     * as the number needed.
     */
    private int overallVCS = 0;
    private Reservation reservation;
    private Command command;
    /**
     * String resource ids for titles and messages, chosen once in onCreate between the Keymanager
     * and default variants and read later by initializeUI and the title setup.
     */
    private int start_reservation_title;
    private int start_ok_button_title;
    private int end_reservation_title;
    private int end_ok_button_title;
    private int starting_message;
    private int ending_message;
    private int starting_timout_message;
    private int ending_timout_message;
    private ArrayList<QuestionAnswerTemp> answers;
    /**
     * Set on the first key tap and never cleared; it blocks back navigation and home-as-up while
     * the swipe flow runs.
     */
    private boolean onKeyClicked = false;
    private Cloudinary cloudinary;

    /**
     * Scheduled by showHelp; switches to the timeout message with Retry and call-centre buttons.
     * It does not remove polling or resends, so goOn can still finish the activity after help is
     * shown.
     */
    private Runnable helpDisplayer = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initializeUI(false);
                }
            });
        }
    };

    /**
     * Resend step scheduled by sendVCSAgain. When canSendCoolVCS is false it posts nothing and
     * schedules nothing, which ends the resend chain.
     */
    private Runnable vcsSender = new Runnable() {
        @Override
        public void run() {
            if (canSendCoolVCS()) {
                VirtualCardSwipe vcs = new VirtualCardSwipe(reservation.getId(), getVscAction());

                PostVirtualCardSwipe postVirtualCardSwipe = new PostVirtualCardSwipe(StartEndReservationActivity.this, vcs) {
                    @Override
                    protected void deliverResponse(String response) {
                        // sentVCSs was incremented before queueing, and the first swipe counts as
                        // 1, so resends run as 2 and 3. After the response to swipe 3, 3 < 3 fails
                        // and help is shown 10 seconds later instead of a fourth swipe.
                        if (sentVCSs < 3) {
                            sendVCSAgain(10000);
                        } else {
                            showHelp(10000);
                        }
                    }

                    @Override
                    public void deliverRequestError(RequestError error) {
                        // An error ends the resend chain; this path schedules no further swipe or
                        // help timer.
                        onError(error);
                    }
                };

                sentVCSs++;
                overallVCS++;
                log("send VCS: " + sentVCSs + " (" + overallVCS + ")");
                addRequestToQueue(postVirtualCardSwipe);
            }
        }
    };


    /**
     * Each poll response replaces the stored reservation, so later capability checks and goOn use
     * the latest server state.
     */
    private Runnable reservationPoller = new Runnable() {
        @Override
        public void run() {
            GetReservation getReservation = new GetReservation(StartEndReservationActivity.this, reservation.getId()) {
                @Override
                public void deliverRequestError(RequestError requestError) {
                    // A failed poll is retried after one second, with no limit, until a match or
                    // until the callbacks are removed.
                    startGetReservation(1000);
                }

                @Override
                protected void deliverResponse(Reservation response) {
                    reservation = response;
                    // Start waits for Tools.isItemOpened and end for Tools.isItemClosed. Otherwise
                    // the next poll waits sentVCSs seconds, e.g. 2000 ms after two swipes and 3000
                    // ms after three.
                    if ((command == Command.start && Tools.isItemOpened(response)) ||
                            (command == Command.end && Tools.isItemClosed(response))) {
                        goOn();
                    } else {
                        // Reservation state is still not updated. Call again after some delay.
                        startGetReservation(sentVCSs * 1000);
                    }
                }
            };
            addRequestToQueue(getReservation);
        }
    };

    /**
     * The poll is posted through the Handler wrapped in this runnable, so removeCallbacks can
     * cancel it; the runnable then hands the poll itself to the UI thread.
     */
    private Runnable getReservationsRunner = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(reservationPoller);
        }
    };

    /**
     * Count of outstanding answer posts. sendAnswers sets it to 0 and raises it once per queued
     * answer, and goOnIfReady lowers it.
     */
    private int requests = 0;

    private void goOnIfReady() {
        // Success and error both count as finished, so a failed answer post never blocks the
        // swipe. The call that brings the counter to zero or below starts the swipe process.
        if (--requests <= 0) {
            startVirtualCardSwipeProcess();
        }
    }

    /**
     * Builds one QuestionAnswer per temporary answer, in the same order, and carries over the
     * image URLs gathered by the upload task.
     */
    private ArrayList<QuestionAnswer> generateRealAnswers(ArrayList<QuestionAnswerTemp> answers) {
        ArrayList<QuestionAnswer> result = new ArrayList<>();
        for (QuestionAnswerTemp tempAnswer : answers) {
            QuestionAnswer realAnswer = new QuestionAnswer(tempAnswer.getQuestionNo(), tempAnswer.getAnswer(), tempAnswer.getReservationId(), tempAnswer.getComment());
            realAnswer.setImageUrls(tempAnswer.getImageUrls());
            result.add(realAnswer);
        }
        return result;
    }

    /**
     * When called from the upload task, the list has as many entries as the original non-empty
     * answers, so at least one post is queued and goOnIfReady is eventually reached.
     */
    public void sendAnswers(ArrayList<QuestionAnswerTemp> answers) {
        requests = 0;
        ArrayList<QuestionAnswer> realQuestionAnswers = generateRealAnswers(answers);
        for (QuestionAnswer qa : realQuestionAnswers) {
            requests++;
            PostQuestionAnswer postQuestionAnswer = new PostQuestionAnswer(this, qa) {

                @Override
                public void deliverRequestError(RequestError error) {
                    goOnIfReady();
                }

                @Override
                protected void deliverResponse(final String response) {
                    goOnIfReady();
                }
            };
            addRequestToQueue(postQuestionAnswer);
        }
    }

    public void onCallCallcenterClicked(View view) {
        setLastUIAction("onCallCallcenterClicked");
        onCallcenterButtonClicked();
    }

    @Override
    public void onBackPressed() {
        // After the key tap, back is ignored entirely, so the user cannot leave while answer posts
        // or swipes are in flight.
        if (!onKeyClicked) {
            super.onBackPressed();
            useBackTransition();
        }
    }

    public void onRetryClicked(View view) {
        setLastUIAction("onRetryClicked");
        // Retry restarts only the swipe; answers and images are not sent again.
        startVirtualCardSwipeProcess();
    }

    /**
     * Reached only from the poll once the item state matches. Timers are removed first so that no
     * pending resend, poll or help screen fires after finishing.
     */
    private void goOn() {
        // Send VCS was successful.

        // Remove other active sendVCS or displayHelp calls
        try {
            if (handler != null) {
                handler.removeCallbacks(getReservationsRunner);
                handler.removeCallbacks(helpDisplayer);
                handler.removeCallbacks(vcsSender);
            }
        } catch (Exception e) {
        }

        if (command == Command.start) {
            logEvent("Reservation", "Started", "reservationId: " + reservation.getId().toString());
        } else {
            logEvent("Reservation", "Ended", "reservationId: " + reservation.getId().toString());
        }
        saveReservation(reservation);
        logEvent("Reservation", "VCS", "Needed vcs-commands: " + overallVCS);
        // The launching intent is reused as the result data, with its reservation extra replaced
        // by the polled one.
        setResult(VCS_SENT, getIntent().putExtra(EXTRA_RESERVATION, reservation));

        useNextTransition();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_end_reservation);

        // Both the reservation and command extras must be present, since they are dereferenced
        // below without checks.
        reservation = (Reservation) getIntent().getSerializableExtra(EXTRA_RESERVATION);
        //noinspection unchecked
        answers = getIntent().getParcelableArrayListExtra(EXTRA_ANSWERS);
        // Keymanager devices get their own text set; any other device type, or no capabilities at
        // all, uses the default strings.
        if (reservation.getDeviceCapabilities() != null && reservation.getDeviceCapabilities().getDeviceType() == DeviceType.Keymanager) {
            start_reservation_title = R.string.start_end_km_start_reservation_title;
            start_ok_button_title = R.string.start_end_km_start_ok_button_title;
            end_reservation_title = R.string.start_end_km_end_reservation_title;
            end_ok_button_title = R.string.start_end_km_end_ok_button_title;
            starting_message = R.string.start_end_km_starting_message;
            ending_message = R.string.start_end_km_ending_message;
            starting_timout_message = R.string.start_end_km_starting_timout_message;
            ending_timout_message = R.string.start_end_km_ending_timout_message;
        } else {
            start_reservation_title = R.string.start_end_start_reservation_title;
            start_ok_button_title = R.string.start_end_start_ok_button_title;
            end_reservation_title = R.string.start_end_end_reservation_title;
            end_ok_button_title = R.string.start_end_end_ok_button_title;
            starting_message = R.string.start_end_starting_message;
            ending_message = R.string.start_end_ending_message;
            starting_timout_message = R.string.start_end_starting_timout_message;
            ending_timout_message = R.string.start_end_ending_timout_message;
        }
        command = (Command) getIntent().getSerializableExtra(EXTRA_COMMAND);

        // Both layouts start hidden. The loading layout appears once the key is tapped, and the
        // buttons appear only when initializeUI(false) runs.
        findViewById(R.id.start_end_layout_buttons).setVisibility(View.GONE);
        findViewById(R.id.start_end_layout_loading).setVisibility(View.GONE);
        buttonCallcenter = (Button) findViewById(R.id.start_end_reservation_button_callcenter);
        buttonCallcenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCallCallcenterClicked(v);
            }
        });
        buttonRetry = (Button) findViewById(R.id.start_end_reservation_button_retry);
        buttonRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRetryClicked(v);
            }
        });
        imageViewKey = (ImageView) findViewById(R.id.start_end_imageView_key);
        imageViewKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onKeyClicked();
            }
        });
        textViewMessage = (TextView) findViewById(R.id.start_end_reservation_textView_message);

        // Start shows the unlock image and end shows the lock image; the Keymanager check below
        // overrides either one.
        switch (command) {
            case start:
                setTitle(getString(start_reservation_title));
                imageViewKey.setImageResource(R.drawable.unlock_car_button);
                break;
            case end:
                setTitle(getString(end_reservation_title));
                imageViewKey.setImageResource(R.drawable.lock_car_button);
                break;
        }
        if (reservation.getDeviceCapabilities() != null && reservation.getDeviceCapabilities().getDeviceType() == DeviceType.Keymanager) {
            imageViewKey.setImageResource(R.drawable.unlock_keymanager_button);
        }
        // Shows the waiting message with the spinner even before the key is tapped, although
        // nothing is sent until onKeyClicked.
        initializeUI(true);
    }

    @Override
    protected boolean useHomeAsBack() {
        // Turns off home-as-back once the key is tapped, matching onBackPressed.
        return !onKeyClicked;
    }

    /**
     * Entry point of the whole flow. The key is disabled here, so the single upload task instance,
     * which AsyncTask lets execute only once, is not started twice.
     */
    private void onKeyClicked() {
        onKeyClicked = true;
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        findViewById(R.id.start_end_layout_loading).setVisibility(View.VISIBLE);
        imageViewKey.setAlpha(0.2f);
        imageViewKey.setEnabled(false);
        setLoading(true);
        sendImagesIfNeeded(answers);
    }

    /**
     * Initialize the UI.
     * <p/>
     * Show loading animation and ask the user to wait or display buttons to call callcenter or retry sending the VCSs.
     *
     * @param sending Loading status
     */
    private void initializeUI(boolean sending) {
        // true shows the spinner and the starting or ending text and hides the buttons; false
        // shows the timeout text with Retry and call-centre buttons.
        setLoading(sending);
        if (sending) {
            findViewById(R.id.base_progress_view).setVisibility(View.VISIBLE);
            findViewById(R.id.start_end_layout_buttons).setVisibility(View.GONE);
            if (command == Command.start) {
                textViewMessage.setText(starting_message);
            } else {
                textViewMessage.setText(ending_message);
            }
        } else {
            findViewById(R.id.base_progress_view).setVisibility(View.GONE);
            findViewById(R.id.start_end_layout_buttons).setVisibility(View.VISIBLE);
            if (command == Command.start) {
                textViewMessage.setText(starting_timout_message);
            } else {
                textViewMessage.setText(ending_timout_message);
            }
        }
    }

    @Override
    protected void onBaseInitialized() {
        // A reservation that is already over opens its details screen, and this activity closes
        // without sending anything.
        if (Tools.isReservationOver(reservation)) {
            showReservationDetails(reservation, false, false, -1, true);
            finish();
        }
    }

    /**
     * Start the VCS process, by sending the vcs.
     * <p/>
     * Depending on the state, we need to use OnlyOpen or OnlyClose.
     * <p/>
     */
    private void startVirtualCardSwipeProcess() {
        // initializeUI(true) below hides the buttons layout again, so the net state is loading
        // visible and buttons hidden.
        findViewById(R.id.start_end_layout_loading).setVisibility(View.VISIBLE);
        findViewById(R.id.start_end_layout_buttons).setVisibility(View.VISIBLE);

        initializeUI(true);
        VscAction action = getVscAction();

        // Devices without targeted-action support, and every Keymanager, get a Default swipe. For
        // example, start on a capable non-Keymanager device sends OnlyOpen, while start on a
        // Keymanager sends Default.
        if (!canSendCoolVCS()) {
            action = VscAction.Default;
        }

        // Remove other active sendVCS or displayHelp calls
        try {
            if (handler != null) {
                handler.removeCallbacks(getReservationsRunner);
                handler.removeCallbacks(helpDisplayer);
                handler.removeCallbacks(vcsSender);
            }
        } catch (Exception e) {
        }

        VirtualCardSwipe vcs = new VirtualCardSwipe(reservation.getId(), action);

        PostVirtualCardSwipe postVirtualCardSwipe = new PostVirtualCardSwipe(this, vcs) {
            @Override
            protected void deliverResponse(String response) {
                // After a successful post, polling starts in half a second. Capable devices also
                // get a resend in 10 seconds; others get the help screen after 30 seconds, and
                // polling is then their only path to goOn.
                startGetReservation(500);
                setLoading(false);

                if (canSendCoolVCS()) {
                    sendVCSAgain(10000);
                } else {
                    showHelp(30000);
                }
            }

            @Override
            public void deliverRequestError(RequestError error) {
                onError(error);
                // Back is blocked once the key has been tapped, so Retry and the call-centre
                // button are shown.
                initializeUI(false);
            }
        };
        // Set rather than incremented, so each attempt, including Retry, restarts the per-attempt
        // count at 1 and allows up to two resends.
        sentVCSs = 1;
        overallVCS++;
        log("send VCS: " + sentVCSs + " (" + overallVCS + ")");
        addRequestToQueue(postVirtualCardSwipe);
    }

    @NonNull
    private VscAction getVscAction() {
        // Depends only on the command and serves both the first swipe and the resends.
        return command == Command.start ? VscAction.OnlyOpen : VscAction.OnlyClose;
    }

    /**
     * Start timer to display help messages after the given time.
     *
     * @param delayMillis Delay in milliseconds
     */
    private void showHelp(int delayMillis) {
        // The Handler is created lazily by whichever of the three schedulers runs first, and it
        // binds to that thread's looper.
        if (handler == null) {
            handler = new Handler();
        }
        handler.postDelayed(helpDisplayer, delayMillis);
    }

    /**
     * True only when capabilities exist, the supported actions include OnlyOpen and the device is
     * not a Keymanager; the OnlyOpen check applies to end commands as well.
     */
    private boolean canSendCoolVCS() {
        // A reservation without device capabilities, which onCreate allows for, gets the Default
        // VCS.
        return reservation.getDeviceCapabilities() != null && reservation.getDeviceCapabilities().getSupportedVscActions().contains(VscAction.OnlyOpen) &&
                !DeviceType.Keymanager.equals(reservation.getDeviceCapabilities().getDeviceType());
    }

    /**
     * Start timer to send the VCS again after the given time.
     *
     * @param delayMillis Delay in milliseconds
     */
    private void sendVCSAgain(int delayMillis) {
        if (handler == null) {
            handler = new Handler();
        }
        handler.postDelayed(vcsSender, delayMillis);
    }


    /**
     * Start timer to send get the Reservation again after the given time.
     *
     * @param delay Delay in milliseconds
     */
    private void startGetReservation(int delay) {
        if (handler == null) {
            handler = new Handler();
        }
        handler.postDelayed(getReservationsRunner, delay);
    }

    @Override
    protected void onDestroy() {
        // Remove other active sendVCS or displayHelp calls
        try {
            // Pending timers are removed so that no resend, poll or help callback runs after the
            // activity is destroyed.
            if (handler != null) {
                handler.removeCallbacks(getReservationsRunner);
                handler.removeCallbacks(helpDisplayer);
                handler.removeCallbacks(vcsSender);
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    public void sendImagesIfNeeded(ArrayList<QuestionAnswerTemp> answers) {
        // An empty list skips both uploading and answer posting and goes straight to the swipe.
        if (!answers.isEmpty()) {
            QuestionAnswerTemp[] answerArray = answers.toArray(new QuestionAnswerTemp[answers.size()]);
            uploadImagesForQuestionAnswerTempTask.execute(answerArray);
        } else {
            startVirtualCardSwipeProcess();
        }
    }

    /**
     * Uploads images off the main thread and returns the same answer objects, in order, whether or
     * not any upload succeeded.
     */
    private AsyncTask<QuestionAnswerTemp, Void, ArrayList<QuestionAnswerTemp>> uploadImagesForQuestionAnswerTempTask = new AsyncTask<QuestionAnswerTemp, Void, ArrayList<QuestionAnswerTemp>>() {
        @Override
        protected ArrayList<QuestionAnswerTemp> doInBackground(QuestionAnswerTemp... params) {
            ArrayList<QuestionAnswerTemp> result = new ArrayList<>();
            // Without valid credentials the answers pass through untouched, so they are posted
            // without image URLs.
            if (hasValidCloudinaryCredentials()) {
                for (QuestionAnswerTemp questionAnswerTemp : params) {
                    for (String uri : questionAnswerTemp.getImageUris()) {
                        try {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // Subsampling shrinks the decoded bitmap before it is compressed to
                            // JPEG at quality 80, which keeps the upload small.
                            options.inSampleSize = 5;

                            ContentResolver mContentResolver = getContentResolver();

                            try {
                                // Each image is handled on its own: any exception is printed and
                                // that image is skipped, while the answer's other images still
                                // upload.
                                InputStream in = mContentResolver.openInputStream(Uri.parse(uri));
                                Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
                                in.close();

                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                                byte[] bitmapdata = baos.toByteArray();

                                Log.e("Photo", "cloudinary image start");

                                //noinspection unchecked
                                Map<String, String> response = (Map<String, String>) getCloudinary().uploader().upload(bitmapdata, ObjectUtils.asMap(
                                                "public_id", createPublicId(),
                                                "context", "caption=" + questionAnswerTemp.getComment()
                                        )
                                );
                                // The returned url is appended to the answer, and
                                // generateRealAnswers later copies it into the posted
                                // QuestionAnswer.
                                String imageUrl = response.get("url");
                                questionAnswerTemp.addImageUrl(imageUrl);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The answer is kept even when all its uploads failed.
                    result.add(questionAnswerTemp);
                }
            } else {
                for (QuestionAnswerTemp questionAnswerTemp : params) {
                    result.add(questionAnswerTemp);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<QuestionAnswerTemp> questionAnswerTempArrayList) {
            super.onPostExecute(questionAnswerTempArrayList);
            // onPostExecute runs on the main thread, so the answer posts and the counter start
            // from there.
            sendAnswers(questionAnswerTempArrayList);
        }
    };


    @Override
    public StyleType getStyleType() {
        return StyleType.normal;
    }

    private String createPublicId() {
        // The id is the item id, a slash, the reservation id, an underscore and the UTC time to
        // the millisecond. For item 7 and reservation 42 it begins "7/42_", so two images collide
        // only if created in the same millisecond.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmssSSS");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return reservation.getItem().getId() + "/" + reservation.getId() + "_" + sdf.format(new Date());
    }

    @NonNull
    private Cloudinary getCloudinary() {
        // The client is built once and cached in the field, with upload_prefix added only when
        // configured. If no client exists yet and the credentials are invalid, this returns null;
        // the upload task checks hasValidCloudinaryCredentials before calling it.
        GeneralConfiguration generalConfiguration = getRuntimeConfiguration().getGeneralConfiguration();
        if (cloudinary == null && hasValidCloudinaryCredentials()) {
            CloudinaryCredentials cloudinaryCredentials = generalConfiguration.getCloudinaryCredentials();
            Map config = new HashMap();
            config.put("cloud_name", cloudinaryCredentials.getCloudName());
            config.put("api_key", cloudinaryCredentials.getApiKey());
            config.put("api_secret", cloudinaryCredentials.getApiSecret());
            if (cloudinaryCredentials.getUploadPrefix() != null) config.put("upload_prefix", cloudinaryCredentials.getUploadPrefix());
            cloudinary = new Cloudinary(config);
        }
        return cloudinary;
    }

    public boolean hasValidCloudinaryCredentials() {
        // Delegates to the runtime general configuration and is checked both before uploading and
        // before building the client.
        return getRuntimeConfiguration().getGeneralConfiguration().hasValidCloudinaryCredentials();
    }
}
