/*
 * Shows a login dialog that checks the username and password fields, requests the user's extended
 * profile, and passes the result to the hosting activity. A profile response picks a default
 * customer. An extended profile finishes at once; any other profile starts two more requests
 * (provider configuration and reservations), and the startedRequests counter tracks them until
 * both have answered. Completion stores profile, configuration, reservations and customer on the
 * parent activity, saves the login, registers for push when a system user exists, and then calls
 * the activity's onLoginSuccessful. The bottom of the dialog shows up to three additional-content
 * links, and a bottom sheet holds any overflow.
 */
package com.zendavio.basebookingapp.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.cocosw.bottomsheet.BottomSheet;
import com.zendavio.androidtools.GeneralTools;
import com.zendavio.androidtools.ViewTools;
import com.zendavio.androidtools.misc.SecurePreferences;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.activities.LoginActivity;
import com.zendavio.basebookingapp.activities.ProviderSelectionActivity;
import com.zendavio.basebookingapp.configurations.AdditionalContent;
import com.zendavio.basebookingapp.configurations.RuntimeConfiguration;
import com.zendavio.basebookingapp.enums.AdditionalContentType;
import com.zendavio.basebookingapp.enums.AdditionalContentVisibility;
import com.zendavio.basebookingapp.tools.PreferenceAdapter;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.Customer;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.entities.Profile;
import com.zendavio.cocosoftrestapi.entities.ProviderConfiguration;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.requests.GetExtendedProfile;
import com.zendavio.cocosoftrestapi.requests.GetProviderConfiguration;
import com.zendavio.cocosoftrestapi.requests.GetReservations;
import com.zendavio.cocosoftrestapi.requests.GsonRequest;
import com.zendavio.cocosoftrestapi.requests.RequestParameter;
import com.zendavio.cocosoftrestapi.session.Login;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jboss.aerogear.android.core.Callback;

/**
 * Implements RequestCaller so that requests built with this fragment read their credentials from
 * getRequestParameter and report timings through logNetworkRequest.
 */
public class LoginDialogFragment extends DialogFragment implements RequestCaller {

    /**
     * Inflated dialog layout, assigned in onCreateDialog before initializeViews looks up the input
     * fields in it.
     */
    private View view;
    private EditText loginView;
    private EditText passwordView;
    private SecurePreferences securePreferences;
    /**
     * Built fresh for each login attempt in startLogin and null before the first attempt, so
     * getRequestParameter, onLoginCompleted and onReady all depend on startLogin having run.
     */
    private RequestParameter requestParameter;
    /**
     * Filled lazily by getParentActivity; the cast requires the host to be an
     * AbstractWebserviceActivity.
     */
    private AbstractWebserviceActivity parentActivity;
    /**
     * Counts outstanding requests on the non-extended path. Each enqueue adds one and each
     * successful response removes one. Error callbacks do not decrement it, so an attempt that
     * fails never reaches completion.
     */
    private int startedRequests = 0;
    private Profile mProfile;
    private ProviderConfiguration mProviderConfiguration;
    private Customer mSelectedCustomer;
    /**
     * Reservations handed to the parent on completion; on the extended path a null list is
     * replaced by an empty one.
     */
    private ArrayList<Reservation> mCurrentReservations;
    /**
     * Link entries shown under the form; onMoreClicked lists everything from index 2 onward.
     */
    private ArrayList<AdditionalContent> additionalContents;

    /**
     * The bundle goes through setArguments, so the framework keeps it when it recreates the
     * fragment.
     */
    public static LoginDialogFragment newInstance(Bundle args) {

        LoginDialogFragment f = new LoginDialogFragment();
        f.setArguments(args);
        return f;
    }

    private AbstractWebserviceActivity getParentActivity() {

        if (parentActivity == null) {

            parentActivity = (AbstractWebserviceActivity) getActivity();
        }

        return parentActivity;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The dialog uses the style supplied by the parent activity, so the host decides the
        // dialog's look.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getParentActivity().getDialogStyle());

        // The positive button gets no listener here. Its click handler is attached in onShow to
        // the button view itself, which replaces AlertDialog's dismiss-on-click, so the dialog
        // stays open while field errors show and while the requests run.
        builder.setTitle(getString(R.string.login_dialog_title))
                .setPositiveButton(R.string.login_button_text, null)
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.dismiss();
                            }

                        });

        LayoutInflater inflater = getActivity().getLayoutInflater();
        view = inflater.inflate(R.layout.dialog_login, null);
        // Both setup calls read the freshly inflated view, so they must follow the inflate; the
        // view is then attached to the builder.
        initializeBottomButtons(view);
        initializeViews();
        builder.setView(view);

        final AlertDialog d = builder.create();
        // AlertDialog.getButton returns null until the dialog has been shown, which is why the
        // listener is attached in onShow rather than after create().
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        onLoginClicked();
                    }
                });
            }
        });
        return d;
    }

    private void initializeViews() {

        loginView = (EditText) view.findViewById(R.id.login_editText_username);

        passwordView = (EditText) view
                .findViewById(R.id.login_editText_password);

        passwordView
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView textView,
                                                  int id,
                            KeyEvent keyEvent) {

                        // The keyboard's Go action on the password field starts the same path as
                        // the login button; other actions fall through to default handling.
                        if (id == EditorInfo.IME_ACTION_GO) {
                            onLoginClicked();
                            return true;
                        }
                        return false;
                    }
                });

        // Resets the typeface to the default and then applies a password transformation, so the
        // typed characters stay masked.
        passwordView.setTypeface(Typeface.DEFAULT);
        passwordView.setTransformationMethod(new PasswordTransformationMethod());
    }

    /**
     * Checks the username before the password, so at most one field error shows at a time. The
     * check uses the raw length, so a value of only spaces passes and is sent trimmed to an empty
     * string.
     */
    private void onLoginClicked() {

        log("onLoginClicked");

        getParentActivity().setLastUIAction("onLoginClicked");
        loginView.setError(null);
        passwordView.setError(null);

        if (loginView.getText().length() == 0) {

            loginView.setError(getString(R.string.login_error_no_username));
        } else if (passwordView.getText().length() == 0) {

            passwordView.setError(getString(R.string.login_error_no_password));
        } else {

            Login login = new Login(loginView.getText().toString().trim(),
                    passwordView.getText().toString().trim());
            startLogin(login);
        }
    }

    private void startLogin(Login login) {

        log("startLogin");

        // Copies the base URL, timeout, retries, debug flag and app version from the parent's
        // parameters and swaps in the new login. The result is stored in the field, where requests
        // built with this fragment find it.
        RequestParameter parentRequestParameter = getParentActivity()
                .getRequestParameter();
        requestParameter = new RequestParameter(login,
                parentRequestParameter.getBaseURL(),
                parentRequestParameter.getTimeout(),
                parentRequestParameter.getRetries(),
                parentRequestParameter.isDebug(),
                parentRequestParameter.getAppVersion());

        // When the device is offline, only a toast is shown and no request is queued.
        if (!GeneralTools.isOnline(getParentActivity())) {
            showError(R.string.error_no_internet_connection_message);
        } else {

            setLoading(true);

            // The three boolean flags and the default locale are passed as they stand. The
            // response goes to onLoginSuccessful and failures go to onError.
            GetExtendedProfile getExtendedProfile = new GetExtendedProfile(this, true, true, true, Locale.getDefault()) {

                @Override
                protected void deliverResponse(Profile response) {

                    onLoginSuccessful(response);
                }

                @Override
                public void deliverRequestError(RequestError error) {
                    onError(error);
                }
            };
            addRequestToQueue(getExtendedProfile);
        }
    }

    private void onLoginSuccessful(Profile profile) {

        log("onLoginSuccessful");

        mProfile = profile;

        List<Customer> customers = profile.getCustomers();

        if (profile.getSystemuser() != null) {

            // Adds the system user's id to crash reporting before any customer checks run.
            getParentActivity().enrichCrashlytics("logged_in_systemuser", profile.getSystemuser().getId());
        }

        // Only an extended profile carries the provider configuration; otherwise
        // startRequestsForCocosoft223 fetches it.
        if (profile.isExtended()) {

            mProviderConfiguration = profile.getProviderConfiguration();
        }

        // A profile with no customers stops here. An info dialog offers the call center, loading
        // is hidden, and the login dialog stays open without completing.
        if (customers == null || customers.isEmpty()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity(), getParentActivity().getDialogStyle());

            builder.setTitle(R.string.login_no_customer_title)
                    .setMessage(R.string.login_no_customer_message)
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    dialog.dismiss();
                                }
                            })
                    .setPositiveButton(R.string.login_no_customer_call_callcenter_button,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    dialog.dismiss();
                                    getParentActivity().onCallcenterButtonClicked();
                                }
                            })
                    .show();
            setLoading(false);

        } else {

            // Default Customer auswählen -> erster Kunde im Array oder der, der
            // zuletzt verwendet wurde...
            int defaultCustomerId = PreferenceAdapter
                    .getDefaultCustomerId(getSecurePreferences());
            Customer defaultCustomer = null;

            // Looks for the saved default id. There is no break, so if ids repeat the last match
            // wins.
            for (Customer c : customers) {

                if (c.getId() == defaultCustomerId) {

                    defaultCustomer = c;
                }
            }

            // Fallback when the saved id matches nothing. Example: saved id 7 with customers 3 and
            // 5 gives no match, so the first active customer is chosen and its id is saved, and
            // the next login selects it directly.
            if (defaultCustomer == null && customers.size() > 0) {

                // Besseren ersten Customer finden, falls dieser nicht aktiv
                // ist
                defaultCustomer = LoginActivity
                        .getFirstActiveCustomerIfPresent(customers);
                PreferenceAdapter.setDefaultCustomerId(getSecurePreferences(),
                        defaultCustomer.getId());
            }
            mSelectedCustomer = defaultCustomer;

            if (profile.isExtended()) {

                ArrayList<Reservation> currentReservations = profile.getCurrentReservations();
                // A null list becomes empty, so the parent never receives null reservations on
                // this path.
                mCurrentReservations = currentReservations != null ? currentReservations : new ArrayList<Reservation>();
                onLoginCompleted();

            } else {

                // A non-extended profile lacks configuration and reservations, so completion waits
                // for the two requests started here.
                startRequestsForCocosoft223();
            }
        }
    }

    /**
     * Resets the counter and adds one before each enqueue. Trace: the counter goes 0, 1, 2; the
     * first response brings it to 1 (no completion) and the second brings it to 0, which runs
     * onLoginCompleted. The order in which the responses arrive does not matter.
     */
    private void startRequestsForCocosoft223() {

        log("startRequestsForCocosoft223");
        startedRequests = 0;

        GetProviderConfiguration getProviderConfiguration = new GetProviderConfiguration(this, Locale.getDefault()) {

            @Override
            protected void deliverResponse(ProviderConfiguration response) {

                mProviderConfiguration = response;
                startedRequests--;
                checkIfReadyAndGoOn();
            }

            @Override
            public void deliverRequestError(RequestError error) {

                onError(error);
            }
        };
        startedRequests++;
        addRequestToQueue(getProviderConfiguration);

        // Passes 10 and 0 as given; on success the list data replaces mCurrentReservations.
        GetReservations getReservations = new GetReservations(this, 10, 0) {

            @Override
            protected void deliverResponse(ListResponse<Reservation> response) {

                startedRequests--;
                mCurrentReservations = response.getListData();
                checkIfReadyAndGoOn();
            }

            @Override
            public void deliverRequestError(RequestError error) {

                onError(error);
            }
        };
        startedRequests++;
        addRequestToQueue(getReservations);
    }

    /**
     * Called after each successful response and proceeds only once the last outstanding request
     * has answered.
     */
    private void checkIfReadyAndGoOn() {

        log("checkIfReadyAndGoOn: " + startedRequests);

        if (startedRequests == 0) {

            onLoginCompleted();
        }
    }

    /**
     * Stores the profile, configuration, reservations and customer on the parent before saving the
     * login and before onReady, so the parent holds all state when it is told that login
     * succeeded.
     */
    private void onLoginCompleted() {

        log("onLoginCompleted");

        getParentActivity().setReservations(mCurrentReservations);
        getParentActivity().setProviderConfiguration(mProviderConfiguration);
        getParentActivity().setProfile(mProfile);
        getParentActivity().setSelectedCustomer(mSelectedCustomer);

        // The username comes from the login actually sent. The password is read again from the
        // field and trimmed, so the stored value reflects the field's current content.
        Login usedLogin = getRequestParameter().getLogin();

        Login loginToSave = new Login();
        loginToSave.setUsername(usedLogin.getUsername());
        loginToSave.setPassword(passwordView.getText().toString().trim());

        // Username und Passwort nur beim erfolgreichen Login speichern
        PreferenceAdapter.setLogin(getSecurePreferences(), loginToSave);

        // The system user's id is sent as a string. Success and failure both continue to onReady,
        // so a failed push registration only shows a toast and does not block the login. A profile
        // without a system user has no alias to register, so it goes on to onReady directly.
        if (mProfile.getSystemuser() == null) {
            onReady();
            return;
        }
        getParentActivity().registerDeviceOnPushServer(mProfile.getSystemuser().getId() + "", new Callback<Void>() {

            @Override
            public void onSuccess(Void data) {

                onReady();
            }

            @Override
            public void onFailure(Exception e) {

                // A failed push registration shows the exception message as a toast before
                // continuing.
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                onReady();
            }
        });

    }

    /**
     * Hands the login used for the requests, and this fragment, to the parent activity, which
     * takes over from here.
     */
    private void onReady() {

        getParentActivity().onLoginSuccessful(requestParameter.getLogin(), this);
    }

    /**
     * Shared error handler for all three requests. It hides loading first, then picks one message.
     */
    public void onError(RequestError requestError) {

        setLoading(false);

        // Reading networkResponse.statusCode throws when the Volley error or its response is null.
        // The catch swallows that and falls through to the general branches below.
        try {

            // Example: 401 shows the unauthorized text, 503 shows the server-error text and logs
            // the error via the parent, and 404 matches neither and continues below.
            if (requestError.getVolleyError().networkResponse.statusCode == 401) {

                showError(getString(R.string.error_unauthorized));
                return;
            }

            if (requestError.getVolleyError().networkResponse.statusCode >= 500) {

                showError("Internal server error, we are sorry!");
                getParentActivity().logCocosoftError(requestError);
                return;
            }
        } catch (Exception e) {

            // do nothing
        }

        // A service error response takes precedence over Volley details. Its success code is
        // mapped to a string resource, and -1 means no mapping, in which case the server's message
        // or the raw code is shown.
        if (requestError.getCocosoftErrorResponse() != null) {

            int messageResIdForSuccesscode = Tools
                    .getMessageResIdForSuccesscode(getParentActivity(),
                            requestError.getCocosoftErrorResponse().getSuccessCode());

            if (messageResIdForSuccesscode != -1) {

                showError(messageResIdForSuccesscode);
            } else {

                String message = requestError.getCocosoftErrorResponse()
                        .getMessage();
                if (message != null) {

                    showError(message);
                } else {

                    showError("Unknown success code: "
                            + requestError.getCocosoftErrorResponse()
                            .getSuccessCode());
                }
            }

        } else if (requestError.getVolleyError() != null) {

            VolleyError volleyError = requestError.getVolleyError();

            // A Volley error without a network response is reported as missing connectivity;
            // otherwise the status code is formatted into the unknown-response text.
            if (volleyError.networkResponse == null) {

                showError(R.string.error_no_internet_connection_message);
            } else {

                showError(MessageFormat
                        .format(getString(R.string.error_unknown_network_response),
                                volleyError.networkResponse.statusCode));
            }

        } else {

            showError(getString(R.string.error_unknown));

        }
    }

    /**
     * Queues through the parent's Volley singleton with this fragment as caller, so the fragment's
     * request parameters and logging apply.
     */
    private void addRequestToQueue(GsonRequest request) {

        getParentActivity().getVolleySingleton().addRequestToQueue(request,
                this);
    }

    /**
     * The progress dialog belongs to the parent activity, not to this dialog.
     */
    private void setLoading(boolean loading) {

        if (loading) {
            getParentActivity().showProgressDialog(getString(R.string.login_dialog_loading_message));
        } else {
            getParentActivity().hideProgressDialog();
        }
    }

    /**
     * Text variant for messages built at runtime. Both variants hide loading before showing the
     * toast.
     */
    private void showError(String errorMessage) {

        setLoading(false);

        Toast.makeText(getParentActivity(), errorMessage, Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Resource-id variant of the same toast path.
     */
    private void showError(int errorMessage) {

        setLoading(false);

        Toast.makeText(getParentActivity(), errorMessage, Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Logs through the parent, tagged with this fragment.
     */
    private void log(String message) {

        getParentActivity().log(this, message);
    }

    /**
     * Fills three link slots. In multiprovider mode the list is rebuilt: the configured login
     * values if any, otherwise register and forgot-password URLs that are non-null, and then a
     * typeless entry is appended.
     */
    private void initializeBottomButtons(View v) {

        TextView tv_first = (TextView) v.findViewById(R.id.login_textView_first_additional_content);
        TextView tv_second = (TextView) v.findViewById(R.id.login_textView_second_additional_content);
        TextView tv_third = (TextView) v.findViewById(R.id.login_textView_third_additional_content);

        additionalContents =
                getParentActivity().getAdditionalContentForLogin(AdditionalContentVisibility.onlyInDialog);

        // Discards the list fetched just above; multiprovider apps take their links only from the
        // runtime general configuration.
        if (getParentActivity().isMultiprovider()) {

            additionalContents = new ArrayList<>();

            RuntimeConfiguration runtimeConfiguration = getParentActivity().getRuntimeConfiguration();

            if (runtimeConfiguration.getGeneralConfiguration().getAdditionalValuesLogin() != null &&
                    !runtimeConfiguration.getGeneralConfiguration().getAdditionalValuesLogin().isEmpty()) {
                additionalContents.addAll(runtimeConfiguration.getGeneralConfiguration().getAdditionalValuesLogin());
            } else {
                String registerUrl = runtimeConfiguration.getGeneralConfiguration().getRegisterUrl();
                if (registerUrl != null)
                    additionalContents.add(new AdditionalContent(
                            getString(R.string.login_register),
                            AdditionalContentType.URL,
                            registerUrl,
                            AdditionalContent.OpeningMode.external));

                String forgotPasswordUrl = runtimeConfiguration.getGeneralConfiguration().getForgotPasswordUrl();
                if (forgotPasswordUrl != null)
                    additionalContents.add(new AdditionalContent(
                            getString(R.string.login_forgot_password),
                            AdditionalContentType.URL,
                            forgotPasswordUrl,
                            AdditionalContent.OpeningMode.external));
            }

            // Eintrag ohne Typ steht für "Provider ändern"
            additionalContents.add(additionalContents.size(), new AdditionalContent());
        }

        // With more than three entries, the first two fill slots and the third slot becomes
        // "more". Example: five entries show indices 0 and 1, and the sheet lists indices 2 to 4.
        // With three or fewer, each slot maps to its index.
        if (additionalContents.size() > 3) {

            prepareTextViewWithAdditionalContent(tv_first, additionalContents, 0);
            prepareTextViewWithAdditionalContent(tv_second, additionalContents, 1);
            tv_third.setText(R.string.login_additional_content_more);
            tv_third.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMoreClicked();
                }
            });
        } else {
            prepareTextViewWithAdditionalContent(tv_first, additionalContents, 0);
            prepareTextViewWithAdditionalContent(tv_second, additionalContents, 1);
            prepareTextViewWithAdditionalContent(tv_third, additionalContents, 2);
        }
    }

    /**
     * A missing index throws IndexOutOfBoundsException, which is caught so the view is hidden;
     * with two entries the third slot disappears. Any other failure while setting the title also
     * hides the slot.
     */
    private void prepareTextViewWithAdditionalContent(final TextView textView,
                                                      final ArrayList<AdditionalContent> additionalContents, int index) {
        try {
            final AdditionalContent additionalContent = additionalContents.get(index);
            // A typeless entry is labeled as change provider; typed entries get their title from
            // Tools.
            textView.setText(additionalContent.getType() == null ? getString(R.string.login_change_provider)
                    : Tools.getTitleForAdditionalContent(getParentActivity(), additionalContent));
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAdditionalContentClicked(additionalContent);
                }
            });
        } catch (Exception e) {
            textView.setVisibility(View.GONE);
        }
    }

    private void onMoreClicked() {
        // Copies every entry from index 2 onward. Sheet ids are positions in this copy, and the
        // listener uses which to index the same copy.
        final ArrayList<AdditionalContent> moreContents = new ArrayList<>(additionalContents.subList(2, additionalContents.size()));
        BottomSheet.Builder builder = new BottomSheet.Builder(getParentActivity(), R.style.BottomSheet_Style_Login);

        for (AdditionalContent additionalContent : moreContents) {
            if (additionalContent.getType() != null) {
                // The id comes from indexOf, which returns the first equal element, so entries
                // that compare equal would share an id.
                builder.sheet(moreContents.indexOf(additionalContent),
                        ViewTools.getTintedDrawable(getParentActivity(), Tools.getDrawableResForAdditionalContent(additionalContent, false), R.color.login_link_text),
                        Tools.getTitleForAdditionalContent(getParentActivity(), additionalContent));
            } else {
                // Provider ändern Button
                builder.sheet(moreContents.indexOf(additionalContent),
                        ViewTools.getTintedDrawable(getParentActivity(), R.drawable.ic_additional_contents_settings, R.color.login_link_text),
                        getString(R.string.login_change_provider));
            }
        }

        builder.listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onAdditionalContentClicked(moreContents.get(which));
            }
        });
        // Switches the sheet to the dark theme when the app's background color counts as dark.
        if (GeneralTools.isColorDark(getResources().getColor(R.color.background))) { builder.darkTheme(); }
        builder.show();
    }

    /**
     * An entry with a null type is "change provider": as on the login screen, the saved shortcut
     * is forgotten and the provider selection opens.
     */
    private void onAdditionalContentClicked(AdditionalContent additionalContent) {
        if (additionalContent.getType() != null) {
            getParentActivity().onAdditionalContentClicked(additionalContent);
        } else {
            // Removes the saved provider shortcut before opening the provider selection.
            getSecurePreferences().edit().remove(ProviderSelectionActivity.PROVIDER_SHORTCUT_KEY).apply();
            startActivity(new Intent(getParentActivity(), ProviderSelectionActivity.class));
            // Finishing the parent removes it from the back stack, so going back does not return
            // to this login.
            getParentActivity().finish();
        }
    }

    /**
     * Returns null until startLogin runs; the requests created here read it when they execute.
     */
    @Override
    public RequestParameter getRequestParameter() {

        return requestParameter;
    }

    /**
     * Forwards request timing and cache information to the parent activity's logging.
     */
    @Override
    public void logNetworkRequest(int responseCode, String requestClass,
                                  long durationMilliseconds, boolean fromCache) {

        getParentActivity().logNetworkRequest(responseCode, requestClass,
                durationMilliseconds, fromCache);

    }

    /**
     * Loads the parent's secure preferences lazily and caches them for the customer id, the saved
     * login and the provider shortcut.
     */
    public SecurePreferences getSecurePreferences() {

        if (securePreferences == null) {

            securePreferences = getParentActivity().getSecurePreferences();
        }
        return securePreferences;
    }
}
