/*
 * Shows one reservation, passed in the intent, as a detail screen: item or category, map position,
 * times, mileage, price, remark, parameter fields and action buttons. All rendering runs through
 * showReservationData, which is called when the base activity is initialized, after each server
 * reload and after an edit result. The map becomes ready on its own schedule, so both onMapReady
 * and showReservationData call showPositionOnMap. While the screen is resumed, one timer re-runs
 * initializeButtons every five seconds and another reloads every thirty seconds; onPause cancels
 * both and onResume builds new ones. Starting a trip passes a distance check, then the start
 * questions, then StartEndReservationActivity, and ends by handing over to DriveActivity.
 */
package com.zendavio.basebookingapp.activities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zendavio.androidtools.GeneralTools;
import com.zendavio.androidtools.ViewTools;
import com.zendavio.androidtools.enums.DirectionsMode;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.adapter.QuestionDefinitionAdapter;
import com.zendavio.basebookingapp.configurations.ReservationUsageStateVisibility;
import com.zendavio.basebookingapp.custom_fields.CheckParameterFieldView;
import com.zendavio.basebookingapp.custom_fields.FieldViewHolder;
import com.zendavio.basebookingapp.custom_fields.ListParameterFieldView;
import com.zendavio.basebookingapp.custom_fields.ParameterFieldView;
import com.zendavio.basebookingapp.custom_fields.TextParameterFieldView;
import com.zendavio.basebookingapp.enums.InternalUsageState;
import com.zendavio.basebookingapp.enums.ParameterFieldType;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.tools.ImageLoaderTools;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.Driver;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.entities.ReservationBehaviour;
import com.zendavio.cocosoftrestapi.enums.DeviceType;
import com.zendavio.cocosoftrestapi.enums.InsuranceType;
import com.zendavio.cocosoftrestapi.enums.ReservationStateType;
import com.zendavio.cocosoftrestapi.enums.UsageStateType;
import com.zendavio.cocosoftrestapi.requests.GetReservation;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ReservationDetailActivity extends AbstractLocationListenerActivity implements OnMapReadyCallback {

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to tell the
	 * delete, edit and start-trip results apart.
	 */
	private static final int REQUEST_EDIT_RESERVATION = 44;
	private static final int REQUEST_DELETE_RESERVATION = 55;
	public static final int REQUEST_CODE_VCS = 1234;

	/**
	 * Intent keys. EXTRA_IN_DRIVE marks a screen opened from a running drive: it hides every
	 * button, skips the redirect to DriveActivity, keeps the map off the item's live position and
	 * picks the slide-down back transition.
	 */
	public static final String EXTRA_IN_DRIVE = "in_drive";
	public static final String EXTRA_RESERVATION = "reservation";
	public static final String EXTRA_JUST_CREATED = "just_created";
	public static final String EXTRA_START_DIRECT = "startDirect";

	private AppCompatButton deleteButton;
	private GoogleMap map;
	private MapView mapView;
	private Marker marker;
	/**
	 * Both timers exist only between onResume and onPause. A cancelled java.util.Timer cannot be
	 * scheduled again, so onResume creates new ones each time.
	 */
	private Timer buttonTimer;
	private Timer reloadTimer;
	private TimerTask buttonRefreshTimerTask = new TimerTask() {

		@Override
		public void run() {
			// Timer tasks run on a background thread, so the view work is posted to the UI thread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					initializeButtons();

				}
			});

		}
	};
	private TimerTask reloadTimerTask;
	private SwipeRefreshLayout swipeContainer;

	/**
	 * The remark views are looked up in showReservationData and stay null until then; the click
	 * handlers check for null before toggling them.
	 */
	private TextView tv_location_remark;

	private TextView tv_category_remark;

	private TextView tv_usage_state;

	private TextView tv_usage_state_remark;

	/**
	 * The current copy of the reservation. It starts from the intent and is replaced by successful
	 * reloads and by edit results.
	 */
	private Reservation reservation;

	/**
	 * Boxed so that null can mean not yet computed; isReservationUsageStateVisible fills it on
	 * first use.
	 */
	private Boolean reservationUsageStateVisible;

	/**
	 * Periods in milliseconds: 5000 for the button refresh and 30000 for the server reload.
	 */
	public static final int BUTTON_RELOAD_PERIOD = 5000;
	public static final int RESERVATION_RELOAD_TIME = 30000;

	/**
	 * Rebuilt on each initializeParameterViews call and handed to FieldViewHolder ahead of the
	 * provider's custom fields.
	 */
	private ArrayList<ParameterFieldView> fieldsBeforeCustomFields;

	/**
	 * Set each time showReservationData renders. onResume uses it so the first reload after a
	 * pause waits only for the rest of the period.
	 */
	private DateTime lastReloadDateTime;

	@SuppressLint("WrongViewCast")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reservation_detail);

		swipeContainer = (SwipeRefreshLayout) findViewById(R.id.reservation_detail_swipeContainer);
		swipeContainer.setColorSchemeResources(R.color.accent);
		// Pull-to-refresh triggers the same reload the timer does.
		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				reload();
			}
		});

		// Visibility of the usage-state row depends only on configuration, so it is set once here.
		if (isReservationUsageStateVisible()) {
			findViewById(R.id.reservation_detail_layout_usage_state).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.reservation_detail_layout_usage_state).setVisibility(View.GONE);
		}

		// The intent must carry a reservation; otherwise getId on the next line throws.
		reservation = (Reservation) getIntent().getSerializableExtra(EXTRA_RESERVATION);
		enrichCrashlytics("lastUsedReservationId",reservation.getId());
		mapView = (MapView) findViewById(R.id.reservation_detail_mapView_map);
		// MapView needs its lifecycle forwarded by hand: onCreate here, then resume, pause, save,
		// low memory and destroy in the matching callbacks below.
		mapView.onCreate(savedInstanceState);
		// The map arrives later in onMapReady. Until then map is null and showPositionOnMap does
		// nothing.
		mapView.getMapAsync(this);

		deleteButton = (AppCompatButton) findViewById(R.id.reservation_detail_button_delete);

		ViewTools.paintImageInView(deleteButton,
				getResources().getColor(R.color.borderless_button_icon));

		ViewTools.paintImageInView(findViewById(R.id.reservation_detail_button_start),
				getResources().getColor(R.color.borderless_button_icon));

		ViewTools.paintImageInView(findViewById(R.id.reservation_detail_button_edit),
				getResources().getColor(R.color.borderless_button_icon));

		ViewTools.paintImageInView(findViewById(R.id.reservation_detail_button_navigate),
				getResources().getColor(R.color.borderless_button_icon));

		ViewTools.paintImageInView(findViewById(R.id.reservation_detail_button_more),
				getResources().getColor(R.color.borderless_button_icon));

		// Start-direct runs the start flow at once with a null view, before any reload. Otherwise
		// a just-created reservation gets a confirmation message.
		if(getIntent().getBooleanExtra(EXTRA_START_DIRECT,false)){
			onStartReservationClicked(null);
		}else if(getIntent().getBooleanExtra(EXTRA_JUST_CREATED, false)){
			showInfo(R.string.reservation_created_message);
		}

	}

	@Override
	protected void onUpdateLocation(Location location) {

	}

	/**
	 * Fetches the reservation by id and routes the outcome. A 404 or a Cancelled state closes the
	 * screen as deleted, and a 304 re-renders the current copy. Any other response replaces the
	 * copy and re-renders, and all remaining errors go to onError.
	 */
	private void reload() {
		setLastUIAction("reload");
		// A pull gesture already shows the spinner, so only timer-driven reloads and other reloads
		// turn loading on here.
		if (!swipeContainer.isRefreshing()) {
			setLoading(true);
		}
		GetReservation getReservation = new GetReservation(this, reservation.getId()) {

			@Override
			public void deliverRequestError(RequestError error) {
				// Reading the status can throw when the error carries no network response. The
				// empty catch then lets the error fall through to onError.
				try {
					if (error.getVolleyError().networkResponse.statusCode == 404) {
						ReservationDetailActivity.this.removeReservation(ReservationDetailActivity.this.reservation);
						ReservationDetailActivity.this.onReservationDeleted();
						return;
					}
				} catch (Exception e) {
				}
				ReservationDetailActivity.this.onError(error);
			}

			@Override
			protected void deliverResponse(Reservation reservation) {
				// 304 means unchanged. The existing copy is rendered again, which still refreshes
				// the time-dependent texts and lastReloadDateTime.
				if (getStatusCode() == 304) {
					ReservationDetailActivity.this.showReservationData();
				} else {
					if (reservation.getState() != ReservationStateType.Cancelled) {
						ReservationDetailActivity.this.reservation = reservation;
						// Removing and then adding puts the fresh copy into the stored
						// reservations, which are then re-sorted.
						ReservationDetailActivity.this.removeReservation(reservation);
						ReservationDetailActivity.this.addReservation(reservation);
						ReservationDetailActivity.this.sortReservations();
						ReservationDetailActivity.this.showReservationData();
					} else {
						ReservationDetailActivity.this.removeReservation(reservation);
						ReservationDetailActivity.this.onReservationDeleted();
					}

				}
			}
		};

		addRequestToQueue(getReservation);
	}

	/**
	 * Renders every section from the current reservation and ends by rebuilding the parameter
	 * fields and buttons. It reruns on every reload, so each optional section sets its visibility
	 * both ways instead of relying on the layout default.
	 */
	private void showReservationData() {
		lastReloadDateTime = DateTime.now();

		// An item that is already opened means a trip is under way. Unless this screen was itself
		// opened from a drive, control passes to DriveActivity and this screen closes.
		if (!getIntent().getBooleanExtra(EXTRA_IN_DRIVE, false) && Tools.isItemOpened(reservation)) {
			Intent i = new Intent(ReservationDetailActivity.this,
					DriveActivity.class);
			i.putExtra(DriveActivity.EXTRA_RESERVATION, reservation);
			startActivity(i);
			useNextTransition();
			finish();
		} else {

			if(getRuntimeConfiguration().getReservationConfiguration().getShowReservationId()){
				setTitle(MessageFormat.format(getString(R.string.reservation_detail_title_with_id),reservation.getId().toString()));
			} else {
				setTitle(R.string.reservation_detail_title);
			}

			invalidateOptionsMenu();
			ImageView iv = (ImageView) findViewById(R.id.reservation_detail_imageView);
			ImageLoaderTools.loadImageForReservation(this, reservation, iv, true);
			TextView tv_title = (TextView) findViewById(R.id.reservation_detail_textView_title);

			TextView tv_category = (TextView) findViewById(R.id.reservation_detail_textView_category);

			TextView tv_add_info = (TextView) findViewById(R.id.reservation_detail_textView_add_info);

			// When the item is shown, the title is the item name. Otherwise the category name
			// becomes the title, the category row is hidden and the category remark takes the
			// additional-info line.
			if (com.zendavio.cocosoftrestapi.tools.Tools.showItemForReservation(reservation)) {
				String title = reservation.getItem().getName();
				// A non-empty plate is appended in brackets; for example, a plate "AB-123" turns
				// "Car" into "Car (AB-123)".
				if (reservation.getItem().getLicencePlate() != null && !reservation.getItem().getLicencePlate().isEmpty()) {
					title += " (" + reservation.getItem().getLicencePlate() + ")";
				}
				tv_title.setText(title);

				if (reservation.getItem().hasRemark()) {
					tv_add_info.setText(reservation.getItem().getRemark());
					tv_add_info.setVisibility(View.VISIBLE);
				} else {
					tv_add_info.setVisibility(View.GONE);
				}

				// The category row gets an info icon when the category has a remark; tapping the
				// row toggles the remark through onCategoryClicked.
				if(getRuntimeConfiguration().getReservationConfiguration().getShowCategory()){
					findViewById(R.id.reservation_detail_layout_category).setVisibility(View.VISIBLE);
					tv_category.setText(reservation.getCategory().getName());

					tv_category_remark = (TextView) findViewById(R.id.reservation_detail_textView_category_remark);

					View infoView = findViewById(R.id.reservation_detail_imageView_category_info);
					if (reservation.getCategory().hasRemark()) {
						tv_category_remark.setText(reservation.getCategory().getRemark());

						paintInfoBubble(infoView);
						infoView.setVisibility(View.VISIBLE);
					} else {
						infoView.setVisibility(View.GONE);
					}
				} else {
					findViewById(R.id.reservation_detail_layout_category).setVisibility(View.GONE);
				}

			} else {
				tv_title.setText(reservation.getCategory().getName());

				findViewById(R.id.reservation_detail_layout_category).setVisibility(View.GONE);

				if (reservation.getCategory().hasRemark()) {
					tv_add_info.setText(reservation.getCategory().getRemark());
					tv_add_info.setVisibility(View.VISIBLE);
				} else {
					tv_add_info.setVisibility(View.GONE);
				}
			}

			// LOCATION: Show position on map:
			showPositionOnMap();

			// The usage state is derived for the current time, so the reload cycle keeps the
			// label, the description and both colours current.
			if (isReservationUsageStateVisible()) {
				tv_usage_state = (TextView) findViewById(R.id.reservation_detail_textView_usage_state);

				InternalUsageState realUsageState = Tools.getRealUsageStateForReservation(reservation, DateTime.now());

				tv_usage_state.setText(Tools.getMessageForUsageState(this, realUsageState));

				tv_usage_state_remark = (TextView) findViewById(R.id.reservation_detail_textView_usage_state_remark);

				tv_usage_state_remark.setText(Tools.getMessageForUsageStateDesc(this, realUsageState));
				// The cast requires the label's background to be a GradientDrawable; its fill
				// colour is set to match the state.
				GradientDrawable gradientDrawable = (GradientDrawable) tv_usage_state.getBackground();
				gradientDrawable.setColor(Tools.getBackColorForUsageState(this, realUsageState));

				tv_usage_state.setTextColor(Tools.getFrontColorForUsageState(this, realUsageState));

				paintInfoBubble(findViewById(R.id.reservation_detail_imageView_usage_state_info));
			}

			// Free-floating-only hides the fixed location row. Otherwise the row shows the
			// location and the city on two lines, plus an info icon when the location has a
			// remark.
			if (isFreeFloatingOnly()) {
				findViewById(R.id.reservation_detail_layout_location).setVisibility(View.GONE);
			} else {
				findViewById(R.id.reservation_detail_layout_location).setVisibility(View.VISIBLE);
				TextView tv_location = (TextView) findViewById(R.id.reservation_detail_textView_location);
				tv_location.setText(reservation.getLocation().getName()
								+ "\n"
								+ reservation.getCity().getName()
				);

				tv_location_remark = (TextView) findViewById(R.id.reservation_detail_textView_location_remark);

				View infoView = findViewById(R.id.reservation_detail_imageView_location_info);
				if (reservation.getLocation().hasRemark()) {
					tv_location_remark.setText(reservation.getLocation().getRemark());

					paintInfoBubble(infoView);
					infoView.setVisibility(View.VISIBLE);
				} else {
					infoView.setVisibility(View.GONE);
				}
			}

			// Times:
			boolean userInSameTimezoneAsItem = Tools.isUserInSameTimezoneAsItem(reservation);

			View layoutTimesUserTimezone = findViewById(R.id.reservation_detail_layout_times_user_timezone);

			if(userInSameTimezoneAsItem){
				layoutTimesUserTimezone.setVisibility(View.GONE);
			} else {
				layoutTimesUserTimezone.setVisibility(View.VISIBLE);
			}

			TextView tv_start = (TextView) findViewById(R.id.reservation_detail_textView_start_value);
			// Every time row is made visible first, because the free-floating branch below hides
			// some of them and a later rerun may need them back.
			tv_start.setVisibility(View.VISIBLE);
			TextView tv_end = (TextView) findViewById(R.id.reservation_detail_textView_end_value);
			tv_end.setVisibility(View.VISIBLE);

			View layoutStart = findViewById(R.id.reservation_detail_layout_start);
			layoutStart.setVisibility(View.VISIBLE);

			View layoutEnd = findViewById(R.id.reservation_detail_layout_end);
			layoutEnd.setVisibility(View.VISIBLE);

			View layoutStartUserTimezone = findViewById(R.id.reservation_detail_layout_start_user_timezone);
			layoutStartUserTimezone.setVisibility(View.VISIBLE);

			View layoutEndUserTimezone = findViewById(R.id.reservation_detail_layout_end_user_timezone);
			layoutEndUserTimezone.setVisibility(View.VISIBLE);

			TextView tv_start_userTimezone = (TextView) findViewById(R.id.reservation_detail_textView_start_user_timezone_value);
			TextView tv_end_userTimezone = (TextView) findViewById(R.id.reservation_detail_textView_end_user_timezone_value);

			if (isFreeFloatingOnly() && !Tools.isReservationOver(reservation)) {
				/* Free Floating only and not over: show "2 hours ago/15 minutes ago/ in 5 hours/..." */
				layoutTimesUserTimezone.setVisibility(View.GONE);
				if(reservation.getUsageState() == UsageStateType.NotInUseYet) {
					/* Vehicle is not used yet: show when the booking ends: */
					layoutStart.setVisibility(View.GONE);
					tv_end.setText(formatRelativeDateTimeSpan(reservation.getUntilUtc().toDate()));
				}else {
					/* Vehicle started already: show when the booking started: */
					layoutEnd.setVisibility(View.GONE);
					layoutEndUserTimezone.setVisibility(View.GONE);
					tv_start.setText(formatRelativeDateTimeSpan(reservation.getFromUtc().toDate()));
				}
			} else {
				/* VCS mode or Free Floating AND reservation is over: show exact start and end time */
				DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this); // Enrich with user locales format.

				// Item-local times come from getFrom and getUntil. User-timezone times come from
				// the UTC values through toDate. Both use the device's date and time format.
				tv_start.setText(formatDateOnly(reservation.getFrom()) + " " + timeFormat.format(reservation.getFrom()));
				tv_start_userTimezone.setText(formatDateOnly(reservation.getFromUtc()) + " " + timeFormat.format(reservation.getFromUtc().toDate()));
				tv_end.setText(formatDateOnly(reservation.getUntil()) + " " + timeFormat.format(reservation.getUntil()));
				tv_end_userTimezone.setText(formatDateOnly(reservation.getUntilUtc()) + " " + timeFormat.format(reservation.getUntilUtc().toDate()));

			}

			// Mileage:
			if (reservation.getMilage() != null) {
				TextView tv_mileage = (TextView) findViewById(R.id.reservation_detail_textView_mileage_value);
				// The mileage is multiplied by 1000 before formatting; for example, 12.5 is passed
				// on as 12500.0.
				tv_mileage.setText(Tools.formatMileage(this, reservation.getMilage().doubleValue() * 1000.0));
				findViewById(R.id.reservation_detail_layout_mileage).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.reservation_detail_layout_mileage).setVisibility(View.GONE);
			}

			// Both price branches need prices enabled. The cost info is preferred and also opens a
			// detail dialog on tap. Otherwise the actual price is shown with the provider's
			// currency symbol, and with neither the row is hidden.
			if(getRuntimeConfiguration().getGeneralConfiguration().getUsePrices() && reservation.getCostInfo() != null){
				TextView tv_price = (TextView) findViewById(R.id.reservation_detail_textView_price_value);
				tv_price.setText(reservation.getCostInfo().getPreferredTotalText());
				findViewById(R.id.reservation_detail_layout_price).setVisibility(View.VISIBLE);
				findViewById(R.id.reservation_detail_layout_price).setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						showPriceInfoDialog(reservation.getCostInfo());
					}
				});
			} else if (getRuntimeConfiguration().getGeneralConfiguration().getUsePrices() && reservation.getActualPrice() != null){
				TextView tv_price = (TextView) findViewById(R.id.reservation_detail_textView_price_value);
				tv_price.setText(Tools.formatMoneyAmount(reservation.getActualPrice().doubleValue(), getProviderConfiguration().getCurrencySymbol()));
				findViewById(R.id.reservation_detail_layout_price).setVisibility(View.VISIBLE);
			} else {
				// Hide price:
				findViewById(R.id.reservation_detail_layout_price).setVisibility(View.GONE);
			}

			// Remarks:
			if(getRuntimeConfiguration().getReservationConfiguration().getReservationShowRemark() && reservation.getExternalRemark() != null && !reservation.getExternalRemark().isEmpty()){
				TextView tv_remark = (TextView) findViewById(R.id.reservation_detail_textView_remark_value);
				GeneralTools.putTextToTextViewInclLinks(tv_remark, reservation.getExternalRemark());
				findViewById(R.id.reservation_detail_layout_remark).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.reservation_detail_layout_remark).setVisibility(View.GONE);
			}

			// Building the parameter fields ends with setLoading(false), which closes the spinner
			// that a reload opened.
			initializeParameterViews();

			initializeButtons();
		}
	}

	/**
	 * Decides visibility and the enabled look of the start, edit, delete, navigate and more
	 * buttons. It runs after each render and every BUTTON_RELOAD_PERIOD from the timer, so a
	 * greyed start button turns active once its opening time passes, without waiting for a reload.
	 */
	private void initializeButtons() {
		log("initializeButtons");
		boolean showButtons = true;
		Button startReservationButton = (Button) findViewById(R.id.reservation_detail_button_start);

		View editButton = findViewById(R.id.reservation_detail_button_edit);
		DateTime reservationEnd = reservation.getUntilUtc();
		DateTime reservationStart = reservation.getFromUtc();
		DateTime now = DateTime.now();

		View navigateButton = findViewById(R.id.reservation_detail_button_navigate);
		View moreButton = findViewById(R.id.reservation_detail_button_more);

		// Reset to the default set before the rules below, because an earlier run may have folded
		// delete and navigate into the more button.
		moreButton.setVisibility(View.GONE);
		deleteButton.setVisibility(View.VISIBLE);
		navigateButton.setVisibility(View.VISIBLE);


		if (getIntent().getBooleanExtra(EXTRA_IN_DRIVE, false)) {
			// Don't show buttons, if there is drive activity running
			showButtons = false;
		}

		// Keymanager devices get their own label and icon on the start button; every other device
		// type gets the start-trip ones.
		if (reservation.getDeviceCapabilities() != null && reservation.getDeviceCapabilities().getDeviceType() == DeviceType.Keymanager) {
			startReservationButton.setText(R.string.reservation_detail_km_start_reservation_button);
			startReservationButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_action_open_keymanager), null, null);
		} else {
			startReservationButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_action_start_trip), null, null);
			startReservationButton.setText(R.string.reservation_detail_start_reservation);
		}


		// Repainting the icon and copying delete's text colours undoes any disabled grey left by
		// an earlier run.
		ViewTools.paintImageInView(findViewById(R.id.reservation_detail_button_start),
				getResources().getColor(R.color.borderless_button_icon));
		startReservationButton.setTextColor(deleteButton.getTextColors());

		if (!showButtons) {
			findViewById(R.id.reservation_detail_layout_buttons).setVisibility(View.GONE);
		} else {

			ReservationBehaviour behaviour = reservation.getBehaviour();
			if (behaviour != null) {

				// With server behaviour, start shows when shouldShowStartButton holds. It stays
				// greyed, though still visible and clickable, until the behaviour's opening time.
				// Edit and delete show only before the revoke deadline.
				if (shouldShowStartButton(now, behaviour)) {
					if (now.isAfter(behaviour.getUtcTimeWhenCarCanBeOpened())) {
						startReservationButton.setVisibility(View.VISIBLE);
					} else {
						// show disabled start button
						startReservationButton.setVisibility(View.VISIBLE);

						ViewTools.paintImageInView(startReservationButton,
								getResources().getColor(R.color.borderless_button_icon_disabled));

						startReservationButton.setTextColor(getResources()
								.getColor(R.color.borderless_button_text_disabled));
					}
				} else {
					startReservationButton.setVisibility(View.GONE);
				}

				if (now.isBefore(behaviour.getUtcTimeUntilRevokePossible())) {
					deleteButton.setVisibility(View.VISIBLE);
					editButton.setVisibility(View.VISIBLE);
				} else {
					deleteButton.setVisibility(View.GONE);
					editButton.setVisibility(View.GONE);
				}
			} else {
				// hide start button by default
				startReservationButton.setVisibility(View.GONE);

				// Without behaviour, start needs the VCS right, an end still ahead and a
				// reservation that is not over. For free-floating, start appears only when the
				// vehicle is not used yet or is currently unused after earlier use. For other
				// reservations, start is greyed until getUTCTimeWhenCarCanBeOpened.
				if (hasVCSRight() && now.isBefore(reservationEnd) && isReservationNotOver()) {

					if (isFreeFloatingOnly()) {
						if (reservation.getUsageState() == UsageStateType.NotInUseYet
								|| reservation.getUsageState() == UsageStateType.CurrentlyNotUsedButHasAlreadyBeenUsedBefore) {
							startReservationButton.setVisibility(View.VISIBLE);
						}
					} else {

						if (now.isAfter(getUTCTimeWhenCarCanBeOpened(reservation))) {
							startReservationButton.setVisibility(View.VISIBLE);
						} else {
							// show disabled start button
							startReservationButton.setVisibility(View.VISIBLE);
							ViewTools.paintImageInView(startReservationButton,
									getResources().getColor(R.color.borderless_button_icon_disabled));

							startReservationButton.setTextColor(getResources()
									.getColor(R.color.borderless_button_text_disabled));
						}
					}
				}

				// Edit and delete need the opening time still ahead, a reservation that is not
				// over and a reservation that is not free-floating-only.
				if (now.isBefore(getUTCTimeWhenCarCanBeOpened(reservation))
						&& isReservationNotOver()
						&& !isFreeFloatingOnly()) {

					deleteButton.setVisibility(View.VISIBLE);
					editButton.setVisibility(View.VISIBLE);

				} else {
					deleteButton.setVisibility(View.GONE);
					editButton.setVisibility(View.GONE);
				}
			}

			// Free-floating reservations lose the edit button whatever the branches above decided.
			if (isFreeFloatingOnly()) {
				editButton.setVisibility(View.GONE);
			}

			// Navigation is dropped only for a free-floating reservation that is over; otherwise
			// it is shown again.
			if (isFreeFloatingOnly() && Tools.isReservationOver(reservation)) {
				navigateButton.setVisibility(View.GONE);
			} else {
				navigateButton.setVisibility(View.VISIBLE);
			}

			// calculate visible buttons:
			int visibleButtons = 0;

			if(editButton.getVisibility() == View.VISIBLE){
				visibleButtons++;
			}

			if(startReservationButton.getVisibility() == View.VISIBLE){
				visibleButtons++;
			}

			if(deleteButton.getVisibility() == View.VISIBLE){
				visibleButtons++;
			}

			if(navigateButton.getVisibility() == View.VISIBLE){
				visibleButtons++;
			}

			// No visible button hides the whole bar. All four visible (more than 3) folds delete
			// and navigate into the more button, whose sheet offers both; for example, edit,
			// start, delete and navigate become edit, start and more.
			if(visibleButtons == 0){
				findViewById(R.id.reservation_detail_layout_buttons).setVisibility(View.GONE);
			} else if(visibleButtons > 3){
				deleteButton.setVisibility(View.GONE);
				navigateButton.setVisibility(View.GONE);
				moreButton.setVisibility(View.VISIBLE);
			}

		}
	}

	/**
	 * Returns true only when the user has the VCS right, the reservation is not over and now is
	 * before the UTC end.
	 */
	private boolean shouldShowStartButton(DateTime now, ReservationBehaviour behaviour) {
		boolean isVCS = hasVCSRight();
		boolean isReservationNotOver = isReservationNotOver();
		boolean isEarlyEnough = now.isBefore(reservation.getUntilUtc());
		boolean alreadyUsedAndNotSupposedToBeOpenedAgain = false;

		return isVCS && isReservationNotOver && isEarlyEnough && !alreadyUsedAndNotSupposedToBeOpenedAgain;
	}

	private boolean isReservationNotOver() {
		return !Tools.isReservationOver(reservation);
	}

	@Override
	public void setLoading(boolean loading) {
		super.setLoading(loading);
		swipeContainer.setRefreshing(loading);
	}

	/**
	 * Builds the field views shown above the provider's custom fields: driver, ride sharing,
	 * destination, insurance and TAN. Each is added only when configuration allows it, in that
	 * order.
	 */
	public void initializeParameterViews() {
		fieldsBeforeCustomFields = new ArrayList<>();
		boolean rideSharing = reservation.getAvailableForRideSharing();
		String destination = reservation.getDestination();
		// getInsuranceType must not be null here, because equals is called on it.
		boolean insurance = reservation.getInsuranceType().equals(
				InsuranceType.TripInsurance);
		// The driver list holds only the reservation's driver, which is also passed as the
		// selected value.
		ArrayList<Driver> drivers = new ArrayList<>();
		drivers.add(reservation.getDriver());

		if (getRuntimeConfiguration().getReservationConfiguration().getReservationShowDriver()) {
			ListParameterFieldView<Driver> driverField = new ListParameterFieldView<>(
					drivers, this, reservation.getDriver(),
					getString(R.string.driver_desc), ParameterFieldType.driver,
						getRuntimeConfiguration().getReservationConfiguration().getReservationShowDriver(), true);
			fieldsBeforeCustomFields.add(driverField);
		}

		// Declared outside the if so the destination field can receive it; it stays null when ride
		// sharing is hidden.
		CheckParameterFieldView rideSharingField = null;
		if(getProviderConfiguration().getReservationDetails().getRidesharingDestinationFieldBehaviour().isRideSharingVisible()){
			rideSharingField = new CheckParameterFieldView(this,
					getString(R.string.rideshare_desc),
					getString(R.string.rideshare_value),
					ParameterFieldType.availableForRideSharing, rideSharing, getProviderConfiguration().getReservationDetails().getRidesharingDestinationFieldBehaviour().isRideSharingVisible(), true,
					new CompoundButton.OnCheckedChangeListener() {

						// Check changes have no effect on this screen.
						@Override
						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {
						}
					});
			fieldsBeforeCustomFields.add(rideSharingField);
		}

		// The destination needs both the visibility setting and a non-empty value.
		if (getProviderConfiguration().getReservationDetails().getRidesharingDestinationFieldBehaviour().isDestinationFieldVisible()
				&& destination != null && !destination.isEmpty()) {

			TextParameterFieldView destinationField = new TextParameterFieldView(
					this, getString(R.string.destination_desc),
					rideSharingField,
					getString(R.string.destination_error), true,
					ParameterFieldType.destination, destination, "", true, getProviderConfiguration().getReservationDetails().getRidesharingDestinationFieldBehaviour().isDestinationFieldVisible(), true);

			fieldsBeforeCustomFields.add(destinationField);
		}

		if(getProviderConfiguration().getReservationDetails().isInsuranceFieldVisible()) {
			CheckParameterFieldView insuranceField = new CheckParameterFieldView(
					this, getString(R.string.insurance_desc),
					getString(R.string.insurance_value),
					ParameterFieldType.insuranceType, insurance, getProviderConfiguration().getReservationDetails().isInsuranceFieldVisible(), true,
					new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {
						}
					});
			fieldsBeforeCustomFields.add(insuranceField);
		}

		String tan = reservation.getTan();
		// A TAN is shown only when configured and non-empty, inserted into the tan_format string
		// with MessageFormat.
		if (getRuntimeConfiguration().getReservationConfiguration().getShowTAN() && tan != null && !tan.isEmpty()) {
			String formattedTan = MessageFormat.format(
					getString(R.string.tan_format), tan);
			TextParameterFieldView tanField = new TextParameterFieldView(
					this, getString(R.string.tan),
					null, "", true, null, formattedTan, "", false, true, false);

			fieldsBeforeCustomFields.add(tanField);
		}

		// add custom fields

		LinearLayout ll = (LinearLayout) findViewById(R.id.reservation_detail_additional_fields);
		// The container is cleared first, because this method reruns on every render and would
		// otherwise stack duplicate fields.
		ll.removeAllViews();

		// The holder receives the built fields, the provider's custom field definitions, the
		// reservation's stored values and the container ll; no reference to it is kept.
		new FieldViewHolder(fieldsBeforeCustomFields, getProviderConfiguration().getCustomFields(), null, reservation.getCustomFieldValues(), this, ll, false);

		setLoading(false);
	}

	@Override
	protected boolean useHomeAsBack() {
		return true;
	}

	/**
	 * Leaving back towards a drive slides down; otherwise the normal back transition is used.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (getIntent().getBooleanExtra(EXTRA_IN_DRIVE, false)) {
			useSlideDownTransition();
		} else {
			useBackTransition();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Map errors are swallowed so the timers below are still set up.
		try {
			mapView.onResume();
		} catch (Exception e) {
		}

		try {
			buttonTimer = new Timer();
			// a TimerTask cannot be scheduled twice, so a fresh one is needed after every pause
			buttonRefreshTimerTask = new TimerTask() {

				@Override
				public void run() {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							initializeButtons();
						}
					});
				}
			};
			// The first button refresh runs after 5000 ms, then every 5000 ms.
			buttonTimer.schedule(buttonRefreshTimerTask,
					BUTTON_RELOAD_PERIOD, BUTTON_RELOAD_PERIOD);
		} catch (Exception e) {
		}

		try {
			reloadTimer = new Timer();
			reloadTimerTask = new TimerTask() {

				@Override
				public void run() {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							reload();
						}
					});
				}
			};
			// The first reload waits for the rest of the 30 s period since the last render, or 0
			// ms if that render was longer ago. For example, a render 10 s ago gives assumed = now
			// − 30 s and delay = 30000 − 10000 = 20000 ms. With no render yet, the full 30000 ms
			// is used.
			long delay = RESERVATION_RELOAD_TIME;
			if (lastReloadDateTime != null) {
				log("LastReloadTime: "
						+ lastReloadDateTime.toString());
				DateTime assumedLastReloadDateTime = DateTime
						.now().minusMillis(RESERVATION_RELOAD_TIME);
				log("assumedLastReloadDateTime: "
						+ assumedLastReloadDateTime.toString());
				// assume no reservation reload was executed in a time frame before
				if (lastReloadDateTime.isBefore(assumedLastReloadDateTime)) {
					delay = 0;
				} else {
					delay = lastReloadDateTime
							.getMillis()
							- assumedLastReloadDateTime
							.getMillis();
				}
			}
			log("scheduled timer with delay: " + delay);
			reloadTimer.schedule(reloadTimerTask, delay,
					RESERVATION_RELOAD_TIME);
		} catch (IllegalStateException e) {
			log("resume error");

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();

		try {
			if (buttonTimer != null) {
				buttonTimer.cancel();
			}
		} catch (Exception e) {

		}

		try {
			if (reloadTimer != null) {
				reloadTimer.cancel();
			}
		} catch (Exception e) {

		}

	}

	/**
	 * The MapView keeps its own state in the saved bundle, so the call is forwarded.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			mapView.onDestroy();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onBaseInitialized() {
		showReservationData();
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {

		this.map = googleMap;
		googleMap.getUiSettings().setMapToolbarEnabled(false);
		googleMap.getUiSettings().setAllGesturesEnabled(false);
		googleMap.getUiSettings().setMyLocationButtonEnabled(false);

		showPositionOnMap();

		if (hasLocationPermission()) {
			map.setMyLocationEnabled(true);
		}
	}

	@Override
	public void onLocationPermissionGranted() {
		super.onLocationPermissionGranted();
		if (map != null) {
			map.setMyLocationEnabled(true);
		}
	}

	/**
	 * Redraws the marker and moves the camera, and does nothing while the map is not ready. clear
	 * removes the previous marker so that reruns do not stack markers.
	 */
	public void showPositionOnMap() {
		if (map != null) {
			map.clear();
			LatLng position = null;
			// The default position is the fixed location, which is skipped for free-floating-only.
			if (reservation.getLocation() != null && reservation.getLocation().getPosition() != null && !isFreeFloatingOnly()) {
				position = reservation.getLocation().getPosition().toLatLng();
			}

			// The item's last trip end replaces that position when the item is shown, not in use
			// with current GPS, the reservation is not over and the screen was not opened from a
			// drive. Free-floating uses the item icon, and the rest use the location icon.
			if (com.zendavio.cocosoftrestapi.tools.Tools.showItemForReservation(reservation)
					&& reservation.getItem().getIsItemNotInUseAndGpsPositionUpToDate() && isReservationNotOver()
					&& !getIntent().getBooleanExtra(EXTRA_IN_DRIVE, false)) {
				if (reservation.getItem().getLatestTripEndPosition() != null) {
					position = reservation.getItem()
							.getLatestTripEndPosition().toLatLng();
				}
				if (position != null) {
					if (isFreeFloatingOnly()) {
						marker = map.addMarker(new MarkerOptions()
								.position(position)
								.icon(Tools.getDescriptorForItem(true, getResources())));
					} else {
						marker = map.addMarker(new MarkerOptions()
								.position(position)
								.icon(Tools.getDescriptorForLocation(true, 1, getResources())));
					}
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(
							position,
							getResources().getInteger(R.integer.map_zoom_for_item)));
				}
			} else if(!isFreeFloatingOnly() || !Tools.isReservationOver(reservation)){
				if (position != null) {
					if (reservation.getDeviceCapabilities() != null
							&& reservation.getDeviceCapabilities()
							.getDeviceType() == DeviceType.Keymanager) {
						marker = map.addMarker(new MarkerOptions()
								.position(position)
								.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.keymanager_map_marker_selected)));
					} else {
						if (isFreeFloatingOnly()) {
							marker = map.addMarker(new MarkerOptions()
									.position(position)
									.icon(Tools.getDescriptorForItem(true, getResources())));
						} else {
							marker = map.addMarker(new MarkerOptions()
									.position(position)
									.icon(Tools.getDescriptorForLocation(true, 1, getResources())));
						}
					}
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(position,
							getResources().getInteger(R.integer.map_zoom_for_item)));
				}
			}

			// Loading the geo fence waits for layout. The listener removes itself on its first
			// call so it fires once, using the older removal method below Jelly Bean.
			mapView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {

						@SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout() {
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
								mapView.getViewTreeObserver()
										.removeGlobalOnLayoutListener(this);
							} else {
								mapView.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);
							}

							if (reservation.getLocation().hasGeoFence()) {
								loadGeoFence(reservation.getLocation().getId());
							}

						}
					});
		}
	}

	@Override
	public void onGeoFencesReady() {
		super.onGeoFencesReady();
		if (reservation.getLocation().hasGeoFence()) {
			paintGeoFenceAndZoomToIt(reservation.getLocation().getId(), map,
					marker != null ? marker.getPosition() : null);
		}
	}

	/**
	 * Entry to the start flow: from the start button, from onCreate with a null view for
	 * start-direct, or from nowhere else shown here.
	 */
	public void onStartReservationClicked(View view) {
		setLastUIAction("onStartReservationClicked");

		// An upcoming reservation tapped before its opening time only gets a message, and the flow
		// stops there. The relative time goes through uncapitalize so it reads mid-sentence, for
		// example "In 2 hours" becomes "in 2 hours".
		if(Tools.getRealUsageStateForReservation(reservation, DateTime.now()) == InternalUsageState.Upcoming) {
			DateTime now = DateTime.now();
			DateTime utcTimeWhenCarCanBeOpened = getUTCTimeWhenCarCanBeOpened(reservation);
			if(now.isBefore(utcTimeWhenCarCanBeOpened)){
				showInfo(MessageFormat.format(getString(R.string.upcoming_reservation_start_message), uncapitalize(formatRelativeDateTimeSpan(utcTimeWhenCarCanBeOpened.toDateTime(DateTimeZone.getDefault()).toDate()))));
				return;
			}
		}

		// A location without a position leaves the vehicle's position unknown to the check.
		LatLng position = reservation.getLocation().getPosition() != null ? reservation.getLocation().getPosition()
				.toLatLng() : null;
		if (com.zendavio.cocosoftrestapi.tools.Tools.showItemForReservation(reservation) && reservation.getItem()
				.getIsItemNotInUseAndGpsPositionUpToDate() && reservation.getItem().getLatestTripEndPosition() != null) {

			position = reservation.getItem()
					.getLatestTripEndPosition().toLatLng();
		}
		// The device type, or null, and the chosen position go to the distance check; the flow
		// continues in onDistanceCheckSuccessful.
		doDistanceCheck(reservation.getDeviceCapabilities() != null ? reservation.getDeviceCapabilities().getDeviceType() : null, position);
	}

	/**
	 * The opening time is the server behaviour's value when present. Otherwise it is the UTC start
	 * minus the fixed_grace_time resource in minutes; for example, a value of 15 with a start at
	 * 10:00 gives 09:45.
	 */
	public DateTime getUTCTimeWhenCarCanBeOpened(Reservation reservation) {
		return reservation.getBehaviour() != null ? reservation.getBehaviour().getUtcTimeWhenCarCanBeOpened() : reservation.getFromUtc().minusMinutes(getResources().getInteger(R.integer.fixed_grace_time));
	}

	@Override
	public void onDistanceCheckSuccessful() {
		// After a passed distance check, the start questions for this reservation are loaded; the
		// answers arrive in onQuestionsAnswered.
		super.onDistanceCheckSuccessful();
		loadAndShowQuestionDefinitions(reservation, StartEndReservationActivity.Command.start);
	}

	@Override
	public void onQuestionsAnswered(ArrayList<QuestionDefinitionAdapter.QuestionAnswerTemp> result) {
		setLastUIAction("onQuestionsAnswered");

		Intent i = new Intent(ReservationDetailActivity.this,
				StartEndReservationActivity.class);
		i.putExtra("reservation", reservation);
		i.putExtra("command", StartEndReservationActivity.Command.start);
		i.putExtra("answers", result);
		startActivityForResult(i, REQUEST_CODE_VCS);
		useNextTransition();
	}

	/**
	 * Opens the edit screen; a RESULT_RESERVATION_CHANGED result replaces the current copy in
	 * onActivityResult.
	 */
	public void onEditReservationClicked(View v) {
		setLastUIAction("onEditReservationClicked");
		Intent i = new Intent(ReservationDetailActivity.this,
				EditReservationActivity.class);
		i.putExtra("reservation", reservation);
		startActivityForResult(i, REQUEST_EDIT_RESERVATION);
		useNextTransition();
	}

	/**
	 * Opens the delete screen; a RESULT_CODE_DELETED result closes this screen in
	 * onActivityResult.
	 */
	public void onDeleteReservationClicked(View v) {
		setLastUIAction("onDeleteReservationClicked");
		Intent i = new Intent(ReservationDetailActivity.this,
				DeleteReservationActivity.class);
		i.putExtra(DeleteReservationActivity.EXTRA_RESERVATION, reservation);
		startActivityForResult(i, REQUEST_DELETE_RESERVATION);
		useNextTransition();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_DELETE_RESERVATION
				&& resultCode == DeleteReservationActivity.RESULT_CODE_DELETED) {
			onReservationDeleted();

		} else if (requestCode == REQUEST_EDIT_RESERVATION
				&& resultCode == EditReservationActivity.RESULT_RESERVATION_CHANGED) {
			showInfo(R.string.reservation_changed_message);
			// The changed reservation from the result data replaces the current copy, and the
			// screen re-renders.
			reservation = (Reservation) data.getSerializableExtra(EXTRA_RESERVATION);
			showReservationData();
		} else if (requestCode == REQUEST_CODE_VCS
				&& resultCode == StartEndReservationActivity.VCS_SENT) {
			// A sent start command hands over to DriveActivity with the reservation returned in
			// the result, then this screen closes.
			Intent i = new Intent(ReservationDetailActivity.this,
					DriveActivity.class);
			Reservation res = (Reservation) data
					.getSerializableExtra(EXTRA_RESERVATION);
			i.putExtra(DriveActivity.EXTRA_RESERVATION, res);
			startActivity(i);
			useNextTransition();
			finish();

		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Reports the deletion to the caller, with this screen's own intent as the result data, then
	 * closes.
	 */
	private void onReservationDeleted() {
		setResult(DeleteReservationActivity.RESULT_CODE_DELETED, getIntent());
		finish();
		useBackTransition();
	}

	/**
	 * Toggles the category remark against its info icon. Nothing happens until showReservationData
	 * has set tv_category_remark, and any exception is swallowed.
	 */
	public void onCategoryClicked(View v) {
		setLastUIAction("onCategoryClicked");
		try {
			if (tv_category_remark != null && reservation.getCategory().hasRemark()) {
				View infoView = findViewById(R.id.reservation_detail_imageView_category_info);
				if (tv_category_remark.getVisibility() == View.VISIBLE) {

					tv_category_remark.setVisibility(View.GONE);

					infoView.setVisibility(View.VISIBLE);
				} else {
					tv_category_remark.setVisibility(View.VISIBLE);
					infoView.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Same toggle as the category one, for the location remark and its info icon.
	 */
	public void onLocationClicked(View v) {
		setLastUIAction("onLocationClicked");
		try {
			if (tv_location_remark != null && reservation.getLocation().hasRemark()) {
				View infoView = findViewById(R.id.reservation_detail_imageView_location_info);
				if (tv_location_remark.getVisibility() == View.VISIBLE) {

					tv_location_remark.setVisibility(View.GONE);

					infoView.setVisibility(View.VISIBLE);
				} else {
					tv_location_remark.setVisibility(View.VISIBLE);
					infoView.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {

		}
	}

	@Override
	public void loadImage(ImageView iv) {
		ImageLoaderTools.loadImageForReservation(this, reservation, iv,
				false);
	}

	/**
	 * Unlike the category and location toggles, this one does not check for remark text before
	 * toggling.
	 */
	public void onUsageStateClicked(View v) {
		setLastUIAction("onUsageStateClicked");
		try {
			if (tv_usage_state_remark != null) {
				View infoView = findViewById(R.id.reservation_detail_imageView_usage_state_info);
				if (tv_usage_state_remark.getVisibility() == View.VISIBLE) {

					tv_usage_state_remark.setVisibility(View.GONE);

					infoView.setVisibility(View.VISIBLE);
				} else {
					tv_usage_state_remark.setVisibility(View.VISIBLE);
					infoView.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Computed from configuration on first call and cached. It is visible for VisibleInBoth or
	 * VisibleInSummary.
	 */
	private boolean isReservationUsageStateVisible() {
		if (reservationUsageStateVisible == null) {
			ReservationUsageStateVisibility visibility = getRuntimeConfiguration().getReservationConfiguration().getReservationUsageStateVisibility();
			reservationUsageStateVisible = visibility == ReservationUsageStateVisibility.VisibleInBoth
					|| visibility == ReservationUsageStateVisibility.VisibleInSummary;
		}

		return reservationUsageStateVisible;
	}

	public void onNavigateClicked(View view) {
		setLastUIAction("onNavigateClicked");
		// Directions start from the drawn marker; without a marker the tap does nothing.
		if (marker != null) {
			startDirectionsViaIntent(marker.getPosition(),
					DirectionsMode.walking);
		}
	}

	public void onMoreClicked(View view) {
		setLastUIAction("onMoreClicked");
		// The sheet's item ids 1 and 2 map to revoke and navigate, the two buttons that
		// initializeButtons folds into the more button.
		new BottomSheet.Builder(this, R.style.BottomSheet_Style_ReservationDetails).grid().sheet(1, ViewTools.getTintedDrawable(this, R.drawable.ic_action_delete, R.color.borderless_button_icon), getString(R.string.reservation_detail_revoke_reservation)).sheet(2, ViewTools.getTintedDrawable(this, R.drawable.ic_action_directions, R.color.borderless_button_icon), getString(R.string.reservation_detail_navigate)).listener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 1:
						onDeleteReservationClicked(null);
						break;

					case 2:
						onNavigateClicked(null);
						break;

					default:
						break;
				}
			}
		}).show();
	}

	@Override
	public StyleType getStyleType() {
		return StyleType.normal;
	}

	/**
	 * Lowercases only the first character, for example "Tomorrow" becomes "tomorrow"; null and
	 * empty strings are returned unchanged.
	 */
	public static String uncapitalize(String str) {
		return str != null && str.length() > 0 ? str.substring(0, 1).toLowerCase() + str.substring(1) : str;
	}
}
