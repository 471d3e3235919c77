/*
 * Chooses the provider whose runtime configuration the app uses and hands that configuration to
 * LoginActivity. A provider shortcut comes from the text field, from a scanned QR code, or from
 * the one saved in SecurePreferences after the last success. The saved shortcut loads on its own
 * once two events have both happened, in either order: the window gains focus and the base class
 * reports initialization. loadProviderConfig sends the shortcut with the API key and the version
 * name. On success it saves the shortcut and moves on, possibly after a soft update prompt; a 409
 * answer shows a forced update prompt; any other error removes the saved shortcut. Visibility
 * changes switch the screen between the main buttons, text entry and the camera scanner.
 */
package com.zendavio.basebookingapp.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.mrengineer13.snackbar.SnackBar;
import com.google.zxing.ResultPoint;
import com.zendavio.androidtools.misc.SecurePreferences;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.configurations.GetRuntimeConfigurationRequest;
import com.zendavio.basebookingapp.configurations.RejectionMode;
import com.zendavio.basebookingapp.configurations.RuntimeConfiguration;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.util.List;

public class ProviderSelectionActivity extends AbstractWebserviceActivity {

	/**
	 * SecurePreferences key for the last successful shortcut; it is removed on every error except
	 * 409.
	 */
	public static final String PROVIDER_SHORTCUT_KEY = "providerShortCut_key";

	/**
	 * Request code compared in onRequestPermissionsResult to recognise the camera answer.
	 */
	public static final int CAMERA_PERMISSION_REQUEST = 12;

	private View textInputLayout;
	private View textViewDesc;

	private View textInputButtonLayout;
	private Button cancelButton;
	private View topLayout;
	private View scanQrCodeButtonLayout;

	private CaptureManager capture;
	private CompoundBarcodeView barcodeScannerView;

	/**
	 * A result with text first restores the main layout and pauses the camera, then loads that
	 * text as the shortcut.
	 */
	private BarcodeCallback callback = new BarcodeCallback() {

		@Override
		public void barcodeResult(BarcodeResult result) {
			if (result.getText() != null && !result.getText().isEmpty()) {
				onCancelClicked(null);
				loadProviderConfig(result.getText());
			}
		}

		@Override
		public void possibleResultPoints(List<ResultPoint> resultPoints) {}
	};

	/**
	 * The automatic start needs both hasFocus and baseInitialized; once hasTried is set, later
	 * focus gains no longer start it.
	 */
	private boolean hasFocus = false;
	private boolean baseInitialized = false;
	private boolean hasTried;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_provider_selection);
		textInputLayout = findViewById(R.id.provider_selection_layout_text_input);
		textInputLayout.setVisibility(View.GONE);
		textViewDesc = findViewById(R.id.provider_selection_textView_desc);
		textViewDesc.setVisibility(View.VISIBLE);
		textInputButtonLayout = findViewById(R.id.provider_selection_button_text_input);
		topLayout = findViewById(R.id.provider_selection_top_layout);
		cancelButton = (Button) findViewById(R.id.provider_selection_button_cancel);
		cancelButton.setVisibility(View.GONE);

		EditText et_shortcut = (EditText) findViewById(R.id.provider_selection_editText_shortcut);
		// The keyboard's Go action behaves like the Go button; returning false for any other
		// action leaves it to default handling.
		et_shortcut.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_GO) {
					onTextInputGoClicked(null);
					handled = true;
				}
				return handled;
			}
		});

		scanQrCodeButtonLayout = findViewById(R.id.provider_selection_button_scan_qr_code);
		scanQrCodeButtonLayout.setVisibility(View.VISIBLE);

		barcodeScannerView = (CompoundBarcodeView) findViewById(R.id.zxing_barcode_scanner);

		// CaptureManager runs the camera for barcodeScannerView; the camera is only resumed when
		// the scanner is shown.
		capture = new CaptureManager(this, barcodeScannerView);
		capture.initializeFromIntent(getIntent(), savedInstanceState);
	}

	@Override
	protected void onBaseInitialized() {
		baseInitialized = true;
		tryStart();
	}

	/**
	 * Called from both gating events, so the saved shortcut loads on the later of the two.
	 * hasTried is set even when no shortcut is saved.
	 */
	private void tryStart() {
		if (hasFocus && baseInitialized) {
			hasTried = true;
			SecurePreferences sp = getSecurePreferences();
			String shortcut = sp.getString(PROVIDER_SHORTCUT_KEY, null);
			if (shortcut != null) {
				loadProviderConfig(shortcut);
			}
		}
	}

	/**
	 * Builds the URL as the configured base plus the shortcut, encoded as one path segment. A '/'
	 * is inserted only if the base lacks one, so "…/config" with "abc" becomes "…/config/abc".
	 */
	public void loadProviderConfig(final String shortcut) {
		// Loading is switched on first, which hides the inputs through the setLoading override
		// below.
		setLoading(true);
		String configUrl = getString(R.string.config_url);
		if (!configUrl.endsWith("/")) {
			configUrl += "/";
		}
		final String url = configUrl + Uri.encode(shortcut);
		String apiKey = getString(R.string.api_key);

		if (apiKey.length() == 0) {
			showError("Error! No api key specified!");
		} else {

			GetRuntimeConfigurationRequest getRuntimeConfigurationRequest = new GetRuntimeConfigurationRequest(apiKey,
					url, getVersionName(), new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {

							// A 409 status is handled as a hard rejection: only the update dialog
							// appears, and the saved shortcut is kept.
							if (error.networkResponse != null && error.networkResponse.statusCode == 409) {
								showHardRejectionDialog();
								setLoading(false);
							} else {
								setLoading(false);
								// Any other failure removes the saved shortcut, so the next start
								// does not reload one that just failed. A 404 gets its own
								// message; everything else goes to onError with the URL and the
								// GET method.
								SecurePreferences sp = getSecurePreferences();
								sp.edit().remove(PROVIDER_SHORTCUT_KEY).apply();
								if (error.networkResponse != null && error.networkResponse.statusCode == 404) {
									showError(getString(R.string.provider_selection_error_provider_not_found));
								} else {
									RequestError requestError = new RequestError();
									requestError.setVolleyError(error, url, "GET");
									onError(requestError);
								}
							}
						}
					}) {

				@Override
				protected void deliverResponse(RuntimeConfiguration response) {
					SecurePreferences sp = getSecurePreferences();
					// Saved before the rejection check, so a soft-rejected configuration still
					// becomes the shortcut for the next start.
					sp.edit().putString(PROVIDER_SHORTCUT_KEY, shortcut).apply();

					if (response.getRejectionMode() == RejectionMode.soft) {
						showSoftRejectionDialog(response);
					} else {
						onInitialized(response);
					}
				}
			};

			addRequestToQueue(getRuntimeConfigurationRequest);
		}
	}

	/**
	 * Passes the configuration as a Parcelable under "runtime_config" and finishes, so going back
	 * from LoginActivity does not return here.
	 */
	private void onInitialized(RuntimeConfiguration runtimeConfiguration) {
		Intent i = new Intent(this, LoginActivity.class);
		i.putExtra("runtime_config", (Parcelable) runtimeConfiguration);
		startActivity(i);

		useNextTransition();
		finish();
	}

	/**
	 * The only button opens the store listing; nothing in this dialog leads on to LoginActivity.
	 */
	private void showHardRejectionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogStyle());
		builder.setMessage(getString(R.string.error_dialog_message_app_update_necessary_android));
		builder.setPositiveButton(R.string.info_dialog_button_app_update_available_update, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				openAppInGooglePlay();
				dialog.dismiss();
			}
		});

		builder.show();
	}

	/**
	 * Ignore continues with the loaded configuration. Update opens the store and re-enables the
	 * inputs. Cancelling the dialog only re-enables the inputs.
	 */
	private void showSoftRejectionDialog(final RuntimeConfiguration runtimeConfiguration) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogStyle());
		builder.setMessage(getString(R.string.info_dialog_message_app_update_available_android));
		builder.setNegativeButton(getString(R.string.info_dialog_button_app_update_available_ignore),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						onInitialized(runtimeConfiguration);
					}
				});
		builder.setPositiveButton(getString(R.string.info_dialog_button_app_update_available_update),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						openAppInGooglePlay();
						setLoading(false);
						dialog.dismiss();
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				setLoading(false);
			}
		});

		builder.show();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// hasFocus is only ever set to true, and once an automatic start has run, focus changes do
		// nothing here.
		if (hasFocus && !hasTried) {
			this.hasFocus = true;
			tryStart();
		}
	}

	public void onScanQRCodeClicked(View view) {
		setLastUIAction("onScanQRCodeClicked");

		// Without camera permission the scanner opens only after onRequestPermissionsResult
		// reports a grant; with permission it opens at once.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, CAMERA_PERMISSION_REQUEST);

		} else {
			showBarcodeView();
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		if (requestCode == CAMERA_PERMISSION_REQUEST) {
			// Received permission result for camera permission.
			// Check if the only required permission has been granted
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Camera permission has been granted, preview can be displayed
				showBarcodeView();
			} else {
				// Camera permission request was denied.
				showError(R.string.provider_selection_camera_permission_missing, R.string.general_settings,
						new SnackBar.OnMessageClickListener() {
							@Override
							public void onMessageClick(Parcelable token) {
								// The snackbar action opens this app's settings page, where camera
								// access can be granted.
								openInstalledAppDetails();
							}
						});
			}
		}
	}

	private void showBarcodeView() {
		try {
			findViewById(R.id.provider_selection_imageView_logo).setVisibility(View.GONE);
			findViewById(R.id.provider_selection_main_button_layout).setVisibility(View.GONE);
			findViewById(R.id.provider_selection_bar_code_info_text_view).setVisibility(View.VISIBLE);
			barcodeScannerView.setVisibility(View.VISIBLE);
			barcodeScannerView.setStatusText("");
			topLayout.setVisibility(View.GONE);
			// The callback is set for a single decode before capture.onResume starts the camera.
			barcodeScannerView.decodeSingle(callback);
			capture.onResume();
			cancelButton.setVisibility(View.VISIBLE);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Pausing, destroying and state saving are forwarded to CaptureManager, and any
			// exception it throws is ignored.
			capture.onPause();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			capture.onDestroy();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			capture.onSaveInstanceState(outState);
		} catch (Exception e) {
		}
	}

	@Override
	public void onBackPressed() {
		// The main buttons are hidden while the scanner or text entry is shown, so back returns to
		// the main choice instead of leaving the screen.
		if (findViewById(R.id.provider_selection_main_button_layout).getVisibility() != View.VISIBLE) {
			onCancelClicked(null);
		} else {
			super.onBackPressed();
		}
	}

	public void onTextInputClicked(View view) {
		setLastUIAction("onTextInputClicked");
		textInputLayout.setVisibility(View.VISIBLE);
		findViewById(R.id.provider_selection_main_button_layout).setVisibility(View.GONE);
		cancelButton.setVisibility(View.VISIBLE);
	}

	public void onTextInputGoClicked(View view) {
		setLastUIAction("onTextInputGoClicked");
		EditText et_shortcut = (EditText) findViewById(R.id.provider_selection_editText_shortcut);
		String shortcut = et_shortcut.getText().toString();
		// Only an empty string is rejected; whitespace is sent exactly as typed.
		if (shortcut.isEmpty()) {
			showError(R.string.provider_selection_error_no_provider_shortcut_given);
		} else {
			loadProviderConfig(shortcut);
		}
	}

	public void onCancelClicked(View view) {
		try {
			setLastUIAction("onCancelClicked");
			// Restores the layout set up in onCreate and pauses the camera; the scan callback also
			// calls this before loading a scanned shortcut.
			findViewById(R.id.provider_selection_main_button_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.provider_selection_bar_code_info_text_view).setVisibility(View.GONE);
			findViewById(R.id.provider_selection_imageView_logo).setVisibility(View.VISIBLE);

			barcodeScannerView.setVisibility(View.INVISIBLE);
			capture.onPause();
			topLayout.setVisibility(View.VISIBLE);
			textInputLayout.setVisibility(View.GONE);
			textViewDesc.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.GONE);
		} catch (Exception e) {
		}
	}

	@Override
	public void setLoading(boolean loading) {
		super.setLoading(loading);
		// Hiding the inputs while a request runs prevents a second request from being sent.
		if (loading) {
			findViewById(R.id.provider_selection_layout_inputs).setVisibility(View.GONE);
		} else {
			findViewById(R.id.provider_selection_layout_inputs).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public StyleType getStyleType() {
		// No action bar on this screen.
		return StyleType.noActionbar;
	}
}
