/*
 * Drives the login screen: it fills the footer links, restores or receives credentials, and on
 * submit runs a chain of asynchronous steps that ends in MainActivity. A login first obtains a
 * runtime configuration from the intent extra, a network request, the configuration the base
 * activity still holds, or a bundled asset, and may stop at an update or service-down dialog. It
 * then builds the request parameters and requests the extended profile. After the profile arrives,
 * the credentials and default customer are stored, reservations are gathered (from the profile or
 * by requests counted in startedRequests), the device is registered for push, and onReady hands a
 * running reservation to MainActivity. Automatic login starts only once window focus and base
 * initialization have both happened.
 */
package com.zendavio.basebookingapp.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cocosw.bottomsheet.BottomSheet;
import com.github.mrengineer13.snackbar.SnackBar;
import com.zendavio.androidtools.GeneralTools;
import com.zendavio.androidtools.ViewTools;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.configurations.AdditionalContent;
import com.zendavio.basebookingapp.configurations.GetRuntimeConfigurationRequest;
import com.zendavio.basebookingapp.configurations.RejectionMode;
import com.zendavio.basebookingapp.configurations.RuntimeConfiguration;
import com.zendavio.basebookingapp.enums.AdditionalContentType;
import com.zendavio.basebookingapp.enums.AdditionalContentVisibility;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.tools.CacheAdapter;
import com.zendavio.basebookingapp.tools.PreferenceAdapter;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.Customer;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.entities.Profile;
import com.zendavio.cocosoftrestapi.entities.ProviderConfiguration;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.enums.CustomerState;
import com.zendavio.cocosoftrestapi.requests.GetExtendedProfile;
import com.zendavio.cocosoftrestapi.requests.GetProviderConfiguration;
import com.zendavio.cocosoftrestapi.requests.GetReservations;
import com.zendavio.cocosoftrestapi.requests.RequestParameter;
import com.zendavio.cocosoftrestapi.session.Login;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jboss.aerogear.android.core.Callback;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;


public class LoginActivity extends AbstractWebserviceActivity {

	/**
	 * Key of an optional RuntimeConfiguration parcelable; when the starting intent carries it,
	 * onCreate uses it for the logo and startLogin skips the configuration request.
	 */
	public static final String EXTRA_RUNTIME_CONFIG = "runtime_config";

	/**
	 * Footer link entries, filled in initializeBottomButtons; in multiprovider mode the last entry
	 * has no type and stands for changing the provider.
	 */
	private ArrayList<AdditionalContent> additionalContents;

	private SwitchCompat autoLoginSwitch;
	private EditText loginView;
	private EditText passwordView;

	/**
	 * Built in onInitialized from the login and the runtime configuration and returned by
	 * getRequestParameter; it stays null until a login reaches that point.
	 */
	private RequestParameter requestParameter;

	private RuntimeConfiguration runtimeConfiguration;

	/**
	 * These two flags gate tryLogin: it runs only after the window has focus and onBaseInitialized
	 * has been called, whichever of the two comes last.
	 */
	boolean baseInitialized = false;
	boolean hasFocus = false;

	/**
	 * Count of outstanding requests in startRequestsForCocosoft223; login completes when it is
	 * back at zero.
	 */
	private int startedRequests = 0;

	/**
	 * Set on the first automatic attempt so that later focus changes or base initialization do not
	 * log in again.
	 */
	private boolean triedLogin = false;

	/**
	 * Returns the first customer whose state is Active, or else the first customer in the list.
	 * The list must not be empty, since get(0) then throws; onLoginSuccessful checks the size
	 * before calling. Example: states [not active, Active, Active] give the second customer, and
	 * [not active, not active] give the first.
	 */
	public static Customer getFirstActiveCustomerIfPresent(final List<Customer> customers){
		for (final Customer customer : customers) {
            if (customer.getState() == CustomerState.Active) {
                return customer;
            }

        }
		return customers.get(0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// May be null when the screen is opened without the extra; the logo and the multiprovider
		// footer setup read it.
		runtimeConfiguration = getIntent().getParcelableExtra(EXTRA_RUNTIME_CONFIG);
		if (runtimeConfiguration != null) {
			String loginLogoUrl = runtimeConfiguration.getGeneralConfiguration().getLoginLogoUrl();
			// The configured logo replaces the default only in multiprovider mode and only for a
			// non-empty URL.
			if (isMultiprovider() && loginLogoUrl != null && !loginLogoUrl.isEmpty()) {
				getVolleySingleton().loadImage(loginLogoUrl,(ImageView)findViewById(R.id.login_imageView_logo), R.drawable.login_logo, R.drawable.login_logo);
			}
		}

		// A long press on the logo shows the app and library version string.
		findViewById(R.id.login_imageView_logo).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(final View v) {
				showVersion();
				return true;
			}
		});

		// The trial button is shown only when isTrialPossible allows it; onTryClicked checks the
		// same condition again.
		if (isTrialPossible()) {
			findViewById(R.id.login_button_try_me).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.login_button_try_me).setVisibility(View.GONE);
		}

		// initializeBottomButtons reads runtimeConfiguration, so it must run after the extra has
		// been read above.
		initializeBottomButtons();
		migrateFromOldVersionIfNecessary();
		initializeViews();
	}

	/**
	 * Shows a string of the form "versionName (restVersion-baseVersion)", the last two read from
	 * string resources; if the package lookup fails, only a stack trace is printed.
	 */
	private void showVersion() {
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String currentVersionName = pInfo.versionName;
			String version = currentVersionName + " (" + getString(R.string.rest_version_name) + "-" +
				getString(R.string.base_booking_app_version_name) + ")";
			showInfo(version);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Moves credentials kept in default shared preferences under defaultName and defaultPassword
	 * into the secure preferences. It acts only when a name is stored; the old name and password
	 * keys are removed before the login is written, and a stored defaultCustomer is copied as well
	 * unless it is -1, the value used here for absence.
	 */
	private void migrateFromOldVersionIfNecessary() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		String defaultName = sharedPreferences.getString("defaultName", null);
		if (defaultName != null) {
			Login login = new Login(defaultName, null);
			String defaultPassword = sharedPreferences.getString("defaultPassword", null);
			if (defaultPassword != null) {
				login.setPassword(defaultPassword);
			}
			sharedPreferences
					.edit()
					.remove("defaultName")
					.remove("defaultPassword")
					.apply();
			PreferenceAdapter.setLogin(getSecurePreferences(), login);

			int defaultCustomer = sharedPreferences.getInt("defaultCustomer", -1);
			if (defaultCustomer != -1) {
				PreferenceAdapter.setDefaultCustomerId(getSecurePreferences(), defaultCustomer);
			}
		}
	}

	/**
	 * Fills the three footer text views. In multiprovider mode the entries come from the
	 * configured login values or, when those are null or empty, from the register and
	 * forgot-password URLs, and a typeless change-provider entry is appended last; otherwise they
	 * come from getAdditionalContentForLogin. With more than three entries the third view becomes
	 * a "more" link; for example five entries show entries 0 and 1 directly and entries 2 to 4 in
	 * the bottom sheet.
	 */
	private void initializeBottomButtons() {
		TextView tv_first = (TextView) findViewById(R.id.login_textView_first_additional_content);
		TextView tv_second = (TextView) findViewById(R.id.login_textView_second_additional_content);
		TextView tv_third = (TextView) findViewById(R.id.login_textView_third_additional_content);

		if (isMultiprovider()) {
			additionalContents = new ArrayList<>();
			if (runtimeConfiguration.getGeneralConfiguration().getAdditionalValuesLogin() != null &&
					!runtimeConfiguration.getGeneralConfiguration().getAdditionalValuesLogin().isEmpty()) {
				additionalContents.addAll(runtimeConfiguration.getGeneralConfiguration().getAdditionalValuesLogin());
			} else {
				String registerUrl = runtimeConfiguration.getGeneralConfiguration().getRegisterUrl();
				if (registerUrl != null) {
					additionalContents.add(new AdditionalContent(
							getString(R.string.login_register),
							AdditionalContentType.URL,
							registerUrl,
							AdditionalContent.OpeningMode.external));
				}
				String forgotPasswordUrl = runtimeConfiguration.getGeneralConfiguration().getForgotPasswordUrl();
				if (forgotPasswordUrl != null) {
					additionalContents.add(new AdditionalContent(
							getString(R.string.login_forgot_password),
							AdditionalContentType.URL,
							forgotPasswordUrl,
							AdditionalContent.OpeningMode.external));
				}
			}
			// an entry without type stands for "change provider"
			additionalContents.add(additionalContents.size(), new AdditionalContent());
		} else {
			additionalContents = getAdditionalContentForLogin(AdditionalContentVisibility.onlyOnStart);
		}

		if (additionalContents.size() > 3) {
			prepareTextViewWithAdditionalContent(tv_first, additionalContents, 0);
			prepareTextViewWithAdditionalContent(tv_second, additionalContents, 1);
			tv_third.setText(R.string.login_additional_content_more);
			tv_third.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					onMoreClicked();
				}
			});
		} else {
			// Up to three entries fit directly; a view whose index has no entry is hidden, so two
			// entries leave the third view gone.
			prepareTextViewWithAdditionalContent(tv_first, additionalContents, 0);
			prepareTextViewWithAdditionalContent(tv_second, additionalContents, 1);
			prepareTextViewWithAdditionalContent(tv_third, additionalContents, 2);
		}
	}

	/**
	 * Lists every entry from index 2 onward in a bottom sheet, since the first two already sit in
	 * the footer. Each sheet item's id is its position in moreContents, which the listener uses as
	 * which to look the entry up again; a typeless entry gets the settings icon and the
	 * change-provider title.
	 */
	private void onMoreClicked() {
		final ArrayList<AdditionalContent> moreContents = new ArrayList<>(additionalContents.subList(2, additionalContents.size()));
		final BottomSheet.Builder builder = new BottomSheet.Builder(this, R.style.BottomSheet_Style_Login);
		for (final AdditionalContent additionalContent : moreContents) {
			if(additionalContent.getType() != null){
				builder.sheet(
					moreContents.indexOf(additionalContent),
					ViewTools.getTintedDrawable(
						this,
						Tools.getDrawableResForAdditionalContent(additionalContent, false),
						R.color.login_link_text),
					Tools.getTitleForAdditionalContent(this, additionalContent));
			}else {
				builder.sheet(
					moreContents.indexOf(additionalContent),
					ViewTools.getTintedDrawable(
						this,
						R.drawable.ic_additional_contents_settings,
						R.color.login_link_text),
					getString(R.string.login_change_provider));
			}
		}
		builder.listener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AdditionalContent additionalContent = moreContents.get(which);
				if(additionalContent.getType()!=null) {
					onAdditionalContentClicked(additionalContent);
				}else {
					onChangeProviderClicked();
				}
			}
		});

		// The sheet switches to its dark theme when the background color is dark.
		if(GeneralTools.isColorDark(getResources().getColor(R.color.background))) {
			builder.darkTheme();
		}

		builder.show();
	}

	/**
	 * Binds one entry to a view: a typeless entry opens provider selection, any other shows its
	 * title and opens the content. An index beyond the list throws inside the try, and the catch
	 * hides the view instead.
	 */
	private void prepareTextViewWithAdditionalContent(TextView textView, ArrayList<AdditionalContent> additionalContents, final int index) {
		try {
			final AdditionalContent additionalContent = additionalContents.get(index);
			if (additionalContent.getType() == null) {
				textView.setText(R.string.login_change_provider);
				textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						onChangeProviderClicked();
					}
				});
			} else {
				textView.setText(Tools.getTitleForAdditionalContent(this, additionalContent));
				textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						onAdditionalContentClicked(additionalContent);
					}
				});
			}
		} catch (Exception e1) {
			textView.setVisibility(View.GONE);
		}
	}

	/**
	 * Clears the stored provider shortcut, opens provider selection and finishes this screen, so
	 * it is no longer on the back stack.
	 */
	private void onChangeProviderClicked() {
	 	setLastUIAction("onChangeProviderClicked");
		getSecurePreferences().edit().remove("providerShortCut_key").apply();
		Intent i = new Intent(this, ProviderSelectionActivity.class);
		startActivity(i);
		useBackTransition();
		finish();
	}

	public void onLoginCompleted() {
		// Registration failure does not block login. Both outcomes continue to onReady. A profile
		// without a system user has no alias to register, so it goes on to onReady directly.
		if (getProfile().getSystemuser() == null) {
			onReady();
			return;
		}
		// The system user id, made into a string by concatenation, is the alias registered with
		// the push server.
		registerDeviceOnPushServer("" + getProfile().getSystemuser().getId(), new Callback<Void>() {
			@Override
			public void onSuccess(Void data) {
				log("register device on push: succeeded");
				onReady();
			}

			@Override
			public void onFailure(Exception e) {
				log("register device on push: failed - " + e.getMessage());
				onReady();
			}
		});
	}

	/**
	 * Collects the reservations running now, prefers the first one that Tools.isItemOpened reports
	 * as opened, else takes the first running one, and passes it as the "reservation" extra to
	 * MainActivity; with none running, MainActivity starts without the extra. This screen finishes
	 * either way. The list comes from getReservations, which onLoginSuccessful or the reservation
	 * requests may have filled.
	 */
	private void onReady() {
		log("onReady");
		ArrayList<Reservation> runningReservations = new ArrayList<>();
		ArrayList<Reservation> reservations = getReservations();
		for (Reservation r : reservations) {
			if (isRunning(r)) {
				runningReservations.add(r);
			}
		}
		if (!runningReservations.isEmpty()) {
			Reservation reservationInDrive = null;
			for (Reservation res : runningReservations) {
				if (isInDrive(res)) {
					reservationInDrive = res;
					break;
				}
			}
			Intent i = new Intent(this, MainActivity.class);
			if (reservationInDrive != null) {
				i.putExtra("reservation", reservationInDrive);
			} else {
				i.putExtra("reservation", runningReservations.get(0));
			}
			startActivity(i);
		} else {
			Intent i = new Intent(this, MainActivity.class);
			startActivity(i);
		}
		useNextTransition();
		finish();
	}

	/**
	 * Running means the current time is after the begin time from isTooEarly and before the end
	 * time from isTooLate.
	 */
	private boolean isRunning(Reservation res) {
		return !isTooEarly(res) && !isTooLate(res);
	}

	private boolean isInDrive(Reservation res) {
		return Tools.isItemOpened(res);
	}

	/**
	 * Too late once now equals or passes the reservation's until time; for example an until time
	 * of 12:00 counts as too late at exactly 12:00.
	 */
	private boolean isTooLate(Reservation res) {
		DateTime vcsEndTime = res.getUntilUtc().plusMinutes(0);
		return !DateTime.now(DateTimeZone.UTC).isBefore(vcsEndTime);
	}

	/**
	 * The begin time is the reservation start minus the fixed_grace_time resource in minutes,
	 * unless the behaviour supplies a time when the car can be opened, which then wins. Example:
	 * start 10:00 and a grace of 15 give 09:45; at exactly 09:45 the reservation is still too
	 * early, a moment later it is not.
	 */
	private boolean isTooEarly(Reservation res) {
		DateTime vcsBeginTime = res.getFromUtc().minusMinutes(getResources().getInteger(R.integer.fixed_grace_time));
		if (res.getBehaviour() != null) {
			DateTime utcTimeWhenCarCanBeOpened = res.getBehaviour().getUtcTimeWhenCarCanBeOpened();
			if (utcTimeWhenCarCanBeOpened != null) {
				vcsBeginTime = utcTimeWhenCarCanBeOpened;
			}
		}
		return !DateTime.now(DateTimeZone.UTC).isAfter(vcsBeginTime);
	}

	/**
	 * Only a gain of focus before any attempt counts; tryLogin still waits for base initialization
	 * if that has not happened yet.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && !triedLogin) {
			this.hasFocus = true;
			tryLogin();
		}
	}

	/**
	 * Fills the fields and submits them once both flags are set. Credentials from the
	 * default_username and default_password resources take precedence when both are non-empty;
	 * otherwise the login saved in secure preferences is used if it has a username. triedLogin is
	 * set even when nothing is submitted, so no later automatic attempt happens.
	 */
	private void tryLogin() {
		if (hasFocus && baseInitialized) {
			triedLogin = true;
			if (!getString(R.string.default_username).isEmpty() && !getString(R.string.default_password).isEmpty()) {

				loginView.setText(getString(R.string.default_username));
				passwordView.setText(getString(R.string.default_password));
				onLoginClicked(null);

			} else {
				Login login = PreferenceAdapter.getLogin(getSecurePreferences());
				if (login != null && login.getUsername() != null) {
					loginView.setText(login.getUsername());
					passwordView.setText(login.getPassword());
					onLoginClicked(null);
				}
			}
		}
	}

	/**
	 * Counterpart of onWindowFocusChanged: whichever of the two arrives second triggers the single
	 * automatic attempt.
	 */
	@Override
	protected void onBaseInitialized() {
		baseInitialized = true;
		if (!triedLogin) {
			tryLogin();
		}
	}

	/**
	 * Pressing the keyboard's Go action in the password field submits the login like the button.
	 * The default typeface is set before the password transformation method is applied.
	 */
	private void initializeViews() {
		loginView = (EditText) findViewById(R.id.login_editText_username);
		passwordView = (EditText) findViewById(R.id.login_editText_password);
		passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_GO) {
					onLoginClicked(null);
					handled = true;
				}
				return handled;
			}
		});

		Typeface font = Typeface.DEFAULT;
		passwordView.setTypeface(font);
		passwordView.setTransformationMethod(new PasswordTransformationMethod());
	}

	/**
	 * The cache is cleared only when online. Only the first empty field gets an error; both values
	 * are trimmed before the login starts.
	 */
	public void onLoginClicked(View view) {
		if (GeneralTools.isOnline(this)) {
			CacheAdapter.clear(this);
		}
		// Reset errors.
		loginView.setError(null);
		passwordView.setError(null);

		if (loginView.getText().length() == 0) {
			loginView.setError(getString(R.string.login_error_no_username));
		} else if (passwordView.getText().length() == 0) {
			passwordView.setError(getString(R.string.login_error_no_password));
		} else {
			Login login = new Login(loginView.getText().toString().trim(), passwordView.getText().toString().trim());
			startLogin(login);
		}
	}

	/**
	 * Checks that the api key and config URL resources are set and that there is a connection or a
	 * runtime configuration still held, otherwise showing an error, with a shortcut to system
	 * settings when offline. Then it shows the loading state and continues with the configuration
	 * from the intent extra, or requests it and continues in onRuntimeConfigLoaded.
	 */
	private void startLogin(final Login login) {
		String apiKey = getString(R.string.api_key);
		final String url = getString(R.string.config_url);

		if (apiKey.length() == 0) {
			showError("Error! No api key specified!");
		} else if (url.length() == 0) {
			showError("Error! No config url specified!");
		} else if (!GeneralTools.isOnline(this) && getRuntimeConfiguration() == null) {
			showError(
					R.string.error_no_internet_connection_message,
					R.string.error_no_internet_connection_action_title,
					new SnackBar.OnMessageClickListener() {
						@Override
						public void onMessageClick(Parcelable parcelable) {
							startActivity(new Intent(Settings.ACTION_SETTINGS));
						}
					});
		} else {
			setLoading(true);

			if (getIntent().hasExtra(EXTRA_RUNTIME_CONFIG)) {
				onRuntimeConfigLoaded((RuntimeConfiguration) getIntent().getParcelableExtra(EXTRA_RUNTIME_CONFIG), login);
			} else {

				final GetRuntimeConfigurationRequest getRuntimeConfigurationRequest = new GetRuntimeConfigurationRequest(apiKey, url, getVersionName(), new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A 409 response is a hard rejection: the app must be updated and the
						// login stops here.
						if (error.networkResponse != null && error.networkResponse.statusCode == 409) {
							// hard error
							setLoading(false);
							showHardRejectionDialog();
						} else {
							// Other failures fall back first to the configuration the base
							// activity still holds, then to the bundled fallbackRuntimeConfig.json
							// asset; a parse failure leaves lastRuntimeConfig null and moves on to
							// the error cases.
							RuntimeConfiguration lastRuntimeConfig = getRuntimeConfiguration();
							if (lastRuntimeConfig != null) {
								onRuntimeConfigLoaded(lastRuntimeConfig, login);
							} else {
								String json = Tools.loadAssetJSONString(LoginActivity.this, "fallbackRuntimeConfig.json");
								try {
									lastRuntimeConfig = GetRuntimeConfigurationRequest.gson.fromJson(json, RuntimeConfiguration.class);
								} catch (Exception e) {
									// unable to parse
								}
								// With no fallback, a 404 is reported as a missing config, no
								// response while the device is online as a configurator timeout,
								// and anything else goes through onError as a RequestError built
								// from the Volley error.
								if (lastRuntimeConfig != null) {
									onRuntimeConfigLoaded(lastRuntimeConfig, login);
								} else if (error.networkResponse != null && error.networkResponse.statusCode == 404) {
									// not found
									showError("Runtime config not found!");
									setLoading(false);
								} else if (error.networkResponse == null && GeneralTools.isOnline(LoginActivity.this)) {
									// configurator is down
									showError(R.string.error_message_configurator_timeout);
									setLoading(false);
								} else {
									RequestError requestError = new RequestError();
									requestError.setVolleyError(error, url, "GET");
									onError(requestError);
								}
							}
						}
					}
				}) {
					@Override
					protected void deliverResponse(RuntimeConfiguration response) {
						// deliverResponse is overridden so a successful response goes straight to
						// onRuntimeConfigLoaded with the pending login.
						onRuntimeConfigLoaded(response, login);
					}
				};
				addRequestToQueue(getRuntimeConfigurationRequest);
			}
		}
	}

	/**
	 * Update dialog for a hard rejection; it has only the update button, which opens the store
	 * listing, and the caller has already cleared the loading state.
	 */
	private void showHardRejectionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogStyle());
		builder.setMessage(getString(R.string.error_dialog_message_app_update_necessary_android));
		builder.setPositiveButton(
			R.string.info_dialog_button_app_update_available_update,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openAppInGooglePlay();
					dialog.dismiss();
				}
			});
		builder.show();
	}

	/**
	 * Update suggestion for a soft rejection: ignoring it continues the login with the same
	 * configuration and credentials, while updating or cancelling the dialog ends the loading
	 * state and stops the login.
	 */
	private void showSoftRejectionDialog(final RuntimeConfiguration runtimeConfiguration, final Login login) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogStyle());
		builder.setMessage(getString(R.string.info_dialog_message_app_update_available_android));
		builder.setNegativeButton(
			getString(R.string.info_dialog_button_app_update_available_ignore),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					onInitialized(runtimeConfiguration, login);
				}
			});
		builder.setPositiveButton(
			getString(R.string.info_dialog_button_app_update_available_update),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openAppInGooglePlay();
					setLoading(false);
					dialog.dismiss();
				}
			});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				setLoading(false);
			}
		});
		builder.show();
	}

	private void onRuntimeConfigLoaded(final RuntimeConfiguration runtimeConfiguration, final Login login) {
		log("onRuntimeConfigLoaded");
		// The configuration is cached before branching, so it is kept even when the login stops at
		// one of the dialogs below.
		CacheAdapter.setRuntimeConfiguration(this, runtimeConfiguration);
		if (runtimeConfiguration.getRejectionMode() == RejectionMode.soft) {
			// soft rejection request
			showSoftRejectionDialog(runtimeConfiguration, login);
		} else if (runtimeConfiguration.getGeneralConfiguration().getCocoSoftDown()) {
			// asked not to login in CocoSoft
			setLoading(false);
			showCocoSoftIsDownDialog();
		} else {
			// everything is fine. Go on.
			onInitialized(runtimeConfiguration, login);
		}
	}

	/**
	 * Shown when the configuration's getCocoSoftDown flag is set; the login has already stopped,
	 * and OK only closes the dialog.
	 */
	private void showCocoSoftIsDownDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogStyle());
		builder.setMessage(getString(R.string.info_cocosoft_is_down_message));
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Runs once the profile has arrived and checkCustomers accepted it. Outside trial mode it
	 * saves the username from the request parameter together with the password typed into the
	 * field; it takes the provider configuration from an extended profile and picks the default
	 * customer before reservations are gathered.
	 */
	public void onLoginSuccessful() {
		this.enrichCrashlytics("version", getString(R.string.base_booking_app_version_name));
		Profile profile = getProfile();
		List<Customer> customers = profile.getCustomers();
		Login usedLogin = getRequestParameter().getLogin();

		if (!isInTrialMode()) {
			Login loginToSave = new Login();
			loginToSave.setUsername(usedLogin.getUsername());
			loginToSave.setPassword(passwordView.getText().toString().trim());
			PreferenceAdapter.setLogin(getSecurePreferences(), loginToSave);
		}
		if (profile.getSystemuser() != null) {
			this.enrichCrashlytics("logged_in_systemuser", profile.getSystemuser().getId());
		}
		if (profile.isExtended()) {
			setProviderConfiguration(profile.getProviderConfiguration());
		}

		// The loop keeps the last customer whose id matches the stored default; if none matches
		// and the list is non-empty, the first active customer, or else the first one, becomes the
		// new stored default. With an empty list the selected customer is set to null.
		int defaultCustomerId = PreferenceAdapter.getDefaultCustomerId(getSecurePreferences());
		Customer defaultCustomer = null;
		for (Customer c : customers) {
			if (c.getId() == defaultCustomerId) {
				defaultCustomer = c;
			}
		}

		if (defaultCustomer == null && customers.size() > 0) {
			defaultCustomer = getFirstActiveCustomerIfPresent(customers);
			PreferenceAdapter.setDefaultCustomerId(getSecurePreferences(), defaultCustomer.getId());
		}

		setSelectedCustomer(defaultCustomer);

		// get reservations (request query depend on profile type)
		if (profile.isExtended()) {
			// For an extended profile the current reservations come with it; they are stored only
			// when online, a null list being stored as empty, and login completes straight away.
			if (GeneralTools.isOnline(this)) {
				ArrayList<Reservation> currentReservations = profile.getCurrentReservations();
				if (currentReservations == null) {
					currentReservations = new ArrayList<>();
				}
				setReservations(currentReservations);
			}
			onLoginCompleted();
		} else {
			// Other profiles need separate requests for the provider configuration and the
			// reservations.
			startRequestsForCocosoft223();
		}

	}

	/**
	 * Null until onInitialized has run.
	 */
	@Override
	public RequestParameter getRequestParameter() {
		return this.requestParameter;
	}

	/**
	 * Swaps the trial credentials for the custom ones from the configuration when the trial
	 * username is used and the configuration both enables and validates custom trial credentials.
	 * It then builds and caches the request parameters and requests the extended profile, for the
	 * stored default customer when its id is 0 or more and otherwise without a customer.
	 */
	private void onInitialized(final RuntimeConfiguration runtimeConfiguration, final Login login) {
		log("onInitialized");
		if (login.getUsername().equals(getString(R.string.trial_username))
				&& runtimeConfiguration.getGeneralConfiguration().getEnableCustomTrialCredentials()
				&& runtimeConfiguration.getGeneralConfiguration().hasValidTrialCredentials()) {
			login.setUsername(runtimeConfiguration.getGeneralConfiguration().getCustomTrialUsername());
			login.setPassword(runtimeConfiguration.getGeneralConfiguration().getCustomTrialPassword());
		}
		requestParameter = new RequestParameter(
				login,
				runtimeConfiguration.getGeneralConfiguration().getBaseUrl(),
				runtimeConfiguration.getGeneralConfiguration().getTimeout(),
				runtimeConfiguration.getGeneralConfiguration().getRetries(),
				getResources().getBoolean(R.bool.logging),
				"A - " + getCompleteVersionName());
		CacheAdapter.setRequestParameter(this, requestParameter);
		int defaultCustomerId = PreferenceAdapter.getDefaultCustomerId(getSecurePreferences());
		GetExtendedProfile getExtendedProfile;
		if (defaultCustomerId >= 0) {
			getExtendedProfile = new GetExtendedProfile(this, defaultCustomerId, true, true, true, Locale.getDefault()) {
				@Override
				protected void deliverResponse(Profile response) {
					if (checkCustomers(response)) {
						setProfile(response);
						onLoginSuccessful();
					}
				}

				@Override
				public void deliverRequestError(RequestError error) {
					// On error, a profile already held still lets the login continue; any error
					// other than a 500 goes to onError.
					if (getProfile() != null) {
						onLoginSuccessful();
					} else if (error.getVolleyError() != null && error.getVolleyError().networkResponse != null && error.getVolleyError().networkResponse.statusCode == 500) {
						// stored default customer is not usable, retry without it
						PreferenceAdapter.removeDefaultCustomerId(getSecurePreferences());
						onInitialized(runtimeConfiguration, login);
					} else {
						onError(error);
					}
				}
			};
		} else {
			getExtendedProfile = new GetExtendedProfile(this, true, true, true, Locale.getDefault()) {
				@Override
				protected void deliverResponse(Profile response) {
					if (checkCustomers(response)) {
						setProfile(response);
						onLoginSuccessful();
					}
				}

				@Override
				public void deliverRequestError(RequestError error) {
					onError(error);
				}
			};
		}
		getVolleySingleton().addRequestToQueue(getExtendedProfile, this);
	}

	/**
	 * Returns true when the profile has at least one customer. Otherwise it shows a dialog
	 * offering the call center, clears the loading state and returns false, so the caller neither
	 * stores the profile nor continues the login.
	 */
	private boolean checkCustomers(Profile response) {
		boolean res = false;
		List<Customer> customers = response.getCustomers();
		if (customers == null || customers.isEmpty()) {
			// no customer present (after login)
			AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogStyle());
			builder
					.setTitle(R.string.login_no_customer_title)
					.setMessage(R.string.login_no_customer_message)
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setPositiveButton(R.string.login_no_customer_call_callcenter_button, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
							onCallcenterButtonClicked();
						}
					})
					.show();
			setLoading(false);
		} else {
			res = true;
		}
		return res;
	}

	/**
	 * Resets the counter and, when online, queues the provider configuration and one reservations
	 * request. The reservations request names the selected customer only when one is selected and
	 * the profile reports more than five available customers. Offline, nothing is queued and the
	 * counter of zero completes the login at once.
	 */
	private void startRequestsForCocosoft223() {
		startedRequests = 0;
		if (GeneralTools.isOnline(this)) {
			GetProviderConfiguration getProviderConfiguration = new GetProviderConfiguration(this, Locale.getDefault()) {
				@Override
				protected void deliverResponse(ProviderConfiguration response) {
					setProviderConfiguration(response);
					startedRequests--;
					checkIfReadyAndGoOn();
				}

				@Override
				public void deliverRequestError(RequestError error) {
					onError(error);
				}
			};
			// Counting before queueing raises the counter to 1 and then 2; each success subtracts
			// one, so only the second success reaches zero. An error goes to onError without
			// decrementing, and the login does not complete.
			startedRequests++;
			getVolleySingleton().addRequestToQueue(getProviderConfiguration, this);

			if (getSelectedCustomer() != null && getProfile().getAvailableCustomers() > 5) {
				GetReservations getReservations = new GetReservations(this, getSelectedCustomer().getId(), 10, 0) {
					@Override
					protected void deliverResponse(ListResponse<Reservation> response) {
						startedRequests--;
						setReservations(response.getListData());
						checkIfReadyAndGoOn();
					}

					@Override
					public void deliverRequestError(RequestError error) {
						onError(error);
					}
				};
				startedRequests++;
				getVolleySingleton().addRequestToQueue(getReservations, this);
			} else {

				GetReservations getReservations = new GetReservations(this, 10, 0) {
					@Override
					protected void deliverResponse(ListResponse<Reservation> response) {
						startedRequests--;
						setReservations(response.getListData());
						checkIfReadyAndGoOn();
					}

					@Override
					public void deliverRequestError(RequestError error) {
						onError(error);
					}
				};
				startedRequests++;
				getVolleySingleton().addRequestToQueue(getReservations, this);
			}
		} else {
			this.checkIfReadyAndGoOn();
		}
	}

	/**
	 * Called after each counted success and directly when offline.
	 */
	public void checkIfReadyAndGoOn() {
		// startedRequests is incremented before each request is queued and decremented in each
		// success callback. Login completes only when it returns to zero.
		if (startedRequests == 0) {
			onLoginCompleted();
		}
	}

	/**
	 * On top of the base class handling, the input fields are hidden while loading and shown again
	 * afterwards.
	 */
	@Override
	public void setLoading(boolean loading) {
		super.setLoading(loading);
		if (loading) {
			findViewById(R.id.login_layout_inputs).setVisibility(View.GONE);
		} else {
			findViewById(R.id.login_layout_inputs).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public StyleType getStyleType() {
		return StyleType.noActionbar;
	}

	/**
	 * Starts a login with the trial credentials from resources, clearing the cache first when
	 * online; onInitialized may replace these credentials with custom trial ones from the
	 * configuration.
	 */
	public void onTryClicked(View view) {
		if (!isTrialPossible()) {
			showError("Trial not possible");
		} else {
			if (GeneralTools.isOnline(this)) {
				CacheAdapter.clear(this);
			}
			startLogin(new Login(
					getString(R.string.trial_username),
					getString(R.string.trial_password)));
		}
	}
}
