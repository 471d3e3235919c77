/*
 * Shows one reservation offer as a static map preview and detail rows, collects the booking
 * parameters and custom fields, and turns the offer into a reservation. onCreate draws the offer
 * from the intent extras. onBaseInitialized then obtains the customer's drivers and builds the
 * input fields, and nothing can be posted before those fields exist. Pull-to-refresh, an insurance
 * change, the book button for free-floating offers and the start-directly button all re-request
 * the offer through updateOffer; openOffer, openOffers and onOffersEmpty read the flags reloading,
 * bookClicked and startDirectClicked to close the screen, confirm, start directly or fetch a new
 * price. A booking is posted as PostReservationData, the created reservation is fetched by its id,
 * and MainActivity is started in a fresh task carrying a BookResult.
 */
package com.zendavio.basebookingapp.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zendavio.androidtools.ViewTools;
import com.zendavio.androidtools.enums.DirectionsMode;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.custom_fields.AbstractFieldView;
import com.zendavio.basebookingapp.custom_fields.CheckParameterFieldView;
import com.zendavio.basebookingapp.custom_fields.CustomFieldView;
import com.zendavio.basebookingapp.custom_fields.FieldViewHolder;
import com.zendavio.basebookingapp.custom_fields.ListParameterFieldView;
import com.zendavio.basebookingapp.custom_fields.ParameterFieldView;
import com.zendavio.basebookingapp.custom_fields.TextParameterFieldView;
import com.zendavio.basebookingapp.enums.ParameterFieldType;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.tools.BookDataWrapper;
import com.zendavio.basebookingapp.tools.BookResult;
import com.zendavio.basebookingapp.tools.CacheAdapter;
import com.zendavio.basebookingapp.tools.ImageLoaderTools;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.CostEstimate;
import com.zendavio.cocosoftrestapi.entities.CostEstimateResult;
import com.zendavio.cocosoftrestapi.entities.CustomFieldValue;
import com.zendavio.cocosoftrestapi.entities.Driver;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.entities.PostReservationData;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.entities.ReservationOffer;
import com.zendavio.cocosoftrestapi.entities.c2_25.EstimateResult;
import com.zendavio.cocosoftrestapi.entities.c2_25.PriceInfo;
import com.zendavio.cocosoftrestapi.enums.DeviceType;
import com.zendavio.cocosoftrestapi.enums.InsuranceType;
import com.zendavio.cocosoftrestapi.enums.RidesharingDestinationFieldBehaviour;
import com.zendavio.cocosoftrestapi.requests.GetCostEstimates;
import com.zendavio.cocosoftrestapi.requests.GetDrivers;
import com.zendavio.cocosoftrestapi.requests.GetReservation;
import com.zendavio.cocosoftrestapi.requests.PostReservation;
import com.zendavio.cocosoftrestapi.requests.c2_25.GetEstimates;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Acts as its own map-ready callback and pull-to-refresh listener; a pull runs reload, which
 * re-requests the offer for the selected driver.
 */
public class BookActivity extends AbstractMakeReservationActivity implements OnMapReadyCallback, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Added to the launching intent by finishBecauseOfferNotAvailableAnymore, holding the id of
     * the item whose offer could no longer be booked.
     */
    public static final String EXTRA_ITEM_ID = "item_id";

    /**
     * The offer and the BookDataWrapper are read from these keys in onCreate; the BookResult key
     * is put on the intent to MainActivity after a booking succeeds.
     */
    public static final String EXTRA_RESERVATION_OFFER = "reservationOffer";
    public static final String EXTRA_BOOK_RESULT = "bookResult";
    public static final String EXTRA_BOOK_DATA_WRAPPER = "bookDataWrapper";

    /**
     * Fallback km value read from the launching intent in onTimesClicked while lastUsedKM is still
     * -1.
     */
    public static final String EXTRA_KM = "km";

    /**
     * Pairs onTimesClicked with the matching branch of onActivityResult.
     */
    public static final int REQUEST_CODE_TIMES = 4435;

    public static final int RESULT_RESERVATION_CREATED = 5555;

    /**
     * Result code returned together with EXTRA_ITEM_ID when a reload finds the offer gone.
     */
    public static final int RESULT_CODE_ITEM_NOT_AVAILABLE_ANYMORE = 1211;

    /**
     * Menu id of the navigation action, which is only added while getPosition returns a position.
     */
    private static final int NAVIGATE_ID = 1;

    /**
     * Data handed over by the launching screen: it supplies the first estimates, the km value, the
     * default booking type id for every makeReservation call, and the driver id used before the
     * driver field exists.
     */
    private BookDataWrapper bookDataWrapper;

    /**
     * Replaced by each offer that openOffer receives, so later estimates, posts and the item id on
     * failure all refer to the latest offer, not the one from the intent.
     */
    private ReservationOffer offer;
    /**
     * At most one of these drives the price row: showOffer checks estimateResult first and falls
     * back to costEstimateResult only when it is null.
     */
    private EstimateResult estimateResult;
    private CostEstimateResult costEstimateResult;

    /**
     * Created in initializeParameterViews and null until the drivers have loaded;
     * getSelectedDriverId relies on that null.
     */
    private ListParameterFieldView<Driver> driverField;
    /**
     * Holds every input field; onBookClicked returns early while it is still null.
     */
    private FieldViewHolder fieldsHolder;

    /**
     * State of the do-not-show-again box, shared by the book and start-directly confirmation
     * dialogs and reset to false each time either dialog is built.
     */
    boolean alertIsChecked = false;

    private GoogleMap googleMap;
    private MapView mapView;
    private Marker marker;
    /**
     * The confirmation dialog last created. Its checkbox listener reads this field to disable the
     * No button, and the field is assigned before show, so it is set by the time the box can be
     * ticked.
     */
    private AlertDialog alert;

    /**
     * Set to true only after a passed distance check; it goes into the BookResult and into the
     * last column of the analytics record.
     */
    private boolean startDirect = false;

    /**
     * Looked up lazily, on the first validation error.
     */
    private ScrollView scrollView;

    private TextView tv_addInfo, tv_category_remark, tv_location_remark;

    /**
     * Default label colour taken from tv_addInfo, so red error highlights can be reset; tv_addInfo
     * is assigned in showOffer, which onCreate calls before the fields are built.
     */
    private ColorStateList labelColor;

    private SwipeRefreshLayout swipeContainer;

    /**
     * The km value the offer was requested with, or the one last chosen on this screen; -1 means
     * none is known.
     */
    private int lastUsedKM = -1;

    /**
     * Set by the buttons that refresh the offer before acting; openOffer consumes one of them to
     * continue with confirmation or start-directly instead of fetching a new estimate.
     */
    private boolean startDirectClicked = false;
    private boolean bookClicked = false;
    /**
     * Set by updateOffer. While true, an empty or multi-offer answer closes the screen with
     * RESULT_CODE_ITEM_NOT_AVAILABLE_ANYMORE instead of only showing an error.
     */
    private boolean reloading = false;

    /**
     * Insurance checkbox state, sent with every estimate request through getInsuranceValue.
     */
    private boolean insuranceValue = false;

    /**
     * Requires offer to be non-null. Class bookings hide the licence plate, the category row and
     * the fuel level, and getPosition takes their position from the location.
     */
    private boolean isClassbooked() {
        return offer.isClassbooked();
    }

    /**
     * Drives the pull-to-refresh spinner; the null check covers calls made before onCreate has
     * assigned swipeContainer.
     */
    @Override
    public void setLoading(boolean loading) {
        if (swipeContainer != null) {
            swipeContainer.setRefreshing(loading);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book);

        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.book_swipeContainer);
        swipeContainer.setOnRefreshListener(this);
        Tools.initializeSwipeRefreshLayout(this, swipeContainer);

        // Fix, damit Focus am Anfang nicht automatisch auf ein EditText springt
        ScrollView view = (ScrollView) findViewById(R.id.base_layout);
        view.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        // Returning false leaves the touch to normal handling, so the view still scrolls after it
        // takes focus.
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(final View v, final MotionEvent event) {
                v.requestFocusFromTouch();
                return false;
            }
        });

        // The offer extra must be present: it is dereferenced on the next line, so a launch
        // without it fails here.
        offer = (ReservationOffer) getIntent().getSerializableExtra(EXTRA_RESERVATION_OFFER);
        enrichCrashlytics("lastUsedOfferId", offer.getId());

        // Seeds the price data and the km value, so the first showOffer can render a price before
        // any estimate request has been made.
        bookDataWrapper = getIntent().getParcelableExtra(EXTRA_BOOK_DATA_WRAPPER);
        costEstimateResult = bookDataWrapper.getCostEstimateResult();
        estimateResult = bookDataWrapper.getEstimateResult();
        lastUsedKM = bookDataWrapper.getKm();

        mapView = (MapView) findViewById(R.id.book_mapView_map);
        // MapView needs the activity lifecycle forwarded to it; onResume, onPause and onDestroy
        // below pass on the matching calls, and getMapAsync later ends in onMapReady.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        mapView.setClickable(false);

        // First drawing, using only the intent data; each estimate answer in openOffer calls
        // showOffer again.
        showOffer();

        setLastReloadDateTime(DateTime.now());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With no position there is no navigation target, so the action is left out, for example
        // for a free-floating item without a trip-end position.
        if (getPosition() != null) {
            Drawable icon = ViewTools.getTintedDrawable(this, R.drawable.ic_action_directions, R.color.actionbar_text);
            menu.add(Menu.NONE, NAVIGATE_ID, Menu.NONE, R.string.reservation_detail_navigate).setIcon(icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            // The position is looked up again when the item is tapped, and walking directions are
            // opened to it.
            case NAVIGATE_ID:
                LatLng position = getPosition();
                if (position != null) {
                    startDirectionsViaIntent(position, DirectionsMode.walking);
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Looks up every view again and rewrites every row, so it can run any number of times. Each
     * run also ends the loading spinner and the progress dialog.
     */
    private void showOffer() {
        hideProgressDialog();
        setLoading(false);
        TextView tv_title = (TextView) findViewById(R.id.book_textView_title);
        tv_addInfo = (TextView) findViewById(R.id.book_textView_add_info);
        TextView tv_category = (TextView) findViewById(R.id.book_textView_category);
        tv_category_remark = (TextView) findViewById(R.id.book_textView_category_remark);
        tv_location_remark = (TextView) findViewById(R.id.book_textView_location_remark);
        TextView textViewStart = (TextView) findViewById(R.id.book_textView_start_value);
        TextView textViewEnd = (TextView) findViewById(R.id.book_textView_end_value);
        TextView textViewStartUserTimezone = (TextView) findViewById(R.id.book_textView_start_user_timezone_value);
        TextView textViewEndUserTimezone = (TextView) findViewById(R.id.book_textView_end_user_timezone_value);
        TextView textViewLocation = (TextView) findViewById(R.id.book_textView_location);

        // Follows the device's 12- or 24-hour setting for every time shown.
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);

        Button startDirectButton = (Button) findViewById(R.id.book_button_start_direct);
        // Free-floating offers have no fixed location or time slot: both rows are hidden, and the
        // book button text shows the offer's end time. Start-directly stays visible only when the
        // configuration switch and hasVCSRight are both true.
        if (isFreeFloatingOnly()) {
            findViewById(R.id.book_layout_location).setVisibility(View.GONE);
            findViewById(R.id.book_layout_times).setVisibility(View.GONE);
            Button bookButton = (Button) findViewById(R.id.book_button_book);
            bookButton.setText(MessageFormat.format(getString(R.string.book_freefloating_book_button_text), timeFormat.format(offer.getUntil())));
            if (!(getRuntimeConfiguration().getGeneralConfiguration().getEnableStartDirectly() && hasVCSRight())) {
                startDirectButton.setVisibility(View.GONE);
            }
            findViewById(R.id.book_layout_times_user_timezone).setVisibility(View.GONE);
        } else {
            startDirectButton.setVisibility(View.GONE);
            // The second pair of time rows appears only when the user's time zone differs from the
            // item's.
            if (Tools.isUserInSameTimezoneAsItem(offer)) {
                findViewById(R.id.book_layout_times_user_timezone).setVisibility(View.GONE);
            } else {
                findViewById(R.id.book_layout_times_user_timezone).setVisibility(View.VISIBLE);
            }

            View infoView = findViewById(R.id.book_imageView_location_info);
            if (offer.getLocation().hasRemark()) {
                tv_location_remark.setText(offer.getLocation().getRemark());
                paintInfoBubble(infoView);
                infoView.setVisibility(View.VISIBLE);
            } else {
                infoView.setVisibility(View.GONE);
            }
        }

        // Title
        String title = offer.getTitle();
        // Item bookings add the plate, so a title "Title" with plate "AB 12" becomes "Title (AB
        // 12)"; class bookings keep the bare title.
        if (!isClassbooked() && offer.getItem().hasLicensePlate()) {
            title = title + " (" + offer.getItem().getLicencePlate() + ")";
        }
        tv_title.setText(title);

        // Additional Info
        if (offer.hasDescription()) {
            tv_addInfo.setText(offer.getDescription());
        } else {
            tv_addInfo.setVisibility(View.GONE);
        }

        // Category
        if (!isClassbooked() && getRuntimeConfiguration().getReservationConfiguration().getShowCategory()) {
            // The category row is shown only for item bookings with showCategory enabled. The info
            // icon appears only when the category has a remark, which onCategoryClicked can swap
            // in.
            tv_category.setText(offer.getCategory().getName());

            View infoView = findViewById(R.id.book_imageView_category_info);
            if (offer.getCategory().hasRemark()) {
                paintInfoBubble(infoView);
                tv_category_remark.setText(offer.getCategory().getRemark());
                infoView.setVisibility(View.VISIBLE);
            } else {
                infoView.setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.book_layout_category).setVisibility(View.GONE);
        }

        // Location
        textViewLocation.setText(offer.getLocation().getName() + "\n" + offer.getCity().getName());

        // Times
        textViewStart.setText(formatDateOnly(offer.getFrom()) + " " + timeFormat.format(offer.getFrom()));
        textViewEnd.setText(formatDateOnly(offer.getUntil()) + " " + timeFormat.format(offer.getUntil()));

        // These rows format the offer's UTC instants in the device time zone, next to the
        // item-local times above; they stay hidden unless the two zones differ.
        textViewStartUserTimezone.setText(formatDateOnly(offer.getFromUtc()) + " " + timeFormat.format(offer.getFromUtc().toDate()));
        textViewEndUserTimezone.setText(formatDateOnly(offer.getUntilUtc()) + " " + timeFormat.format(offer.getUntilUtc().toDate()));

        // PriceInfo
        if (estimateResult != null) {
            // Looks up the price for the offer's category; with no matching entry, the price row
            // is hidden.
            final PriceInfo priceInfo = estimateResult.getPriceInfoForCategoryId(offer.getCategory().getId());
            if (priceInfo != null) {
                findViewById(R.id.book_layout_price).setVisibility(View.VISIBLE);
                TextView tv_price = (TextView) findViewById(R.id.book_textView_price_value);
                tv_price.setText(priceInfo.getPreferredTotalText());
                if (getRuntimeConfiguration().getGeneralConfiguration().getEnablePriceDetailDialog()) {
                    // A superscript one after the price marks it as tappable when the detail
                    // dialog is enabled.
                    tv_price.setText(tv_price.getText() + "\u00B9");
                    findViewById(R.id.book_layout_price).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showPriceInfoDialog(priceInfo);
                        }
                    });
                }
            } else {
                findViewById(R.id.book_layout_price).setVisibility(View.GONE);
            }
        } else if (costEstimateResult != null) {
            // Older estimate form, used only while estimateResult is null; here the total is
            // formatted as money instead of being read as ready text.
            final CostEstimate costEstimate = costEstimateResult.getEstimateForCategoryId(offer.getCategory().getId());
            if (costEstimate != null) {
                findViewById(R.id.book_layout_price).setVisibility(View.VISIBLE);
                TextView tv_price = (TextView) findViewById(R.id.book_textView_price_value);
                tv_price.setText(formatMoneyAmount(costEstimate.getTotal()));
                if (getRuntimeConfiguration().getGeneralConfiguration().getEnablePriceDetailDialog()) {
                    tv_price.setText(tv_price.getText() + "\u00B9");
                    findViewById(R.id.book_layout_price).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showEstimateDialog(costEstimate);
                        }
                    });
                }
            } else {
                findViewById(R.id.book_layout_price).setVisibility(View.GONE);
            }
        } else {
            // No estimate of either kind, so no price row.
            findViewById(R.id.book_layout_price).setVisibility(View.GONE);
        }

        // Fuel Level
        String fuelLevelString = Tools.interpretFuelLevel(this, offer.getItem().getFuelLevel());
        // Hidden for class bookings, and whenever interpretFuelLevel returns null for the item's
        // level.
        if (isClassbooked() || fuelLevelString == null) {
            findViewById(R.id.book_layout_fuel_level).setVisibility(View.GONE);
        } else {
            TextView tv_fuelLevel = (TextView) findViewById(R.id.book_textView_fuel_level_value);
            tv_fuelLevel.setText(fuelLevelString);
        }

        // Image
        ImageView iv = (ImageView) findViewById(R.id.book_icon_imageView);
        // Passes true here, while loadImage passes false for the same offer.
        ImageLoaderTools.loadImageForReservationOffer(this, offer, iv, true);
    }

    /**
     * Location updates are ignored; the map draws the user's own position once permission exists.
     */
    @Override
    protected void onUpdateLocation(Location location) {
    }

    /**
     * Builds five parameter fields in a fixed order (driver, rideshare, destination, remark,
     * insurance) and hands them to FieldViewHolder, which adds the provider's custom fields and
     * fills the cleared book_additional_fields layout. No fields follow the custom ones.
     */
    private void initializeParameterViews(List<Driver> tmpDrivers) {

        ArrayList<ParameterFieldView> fieldsBeforeCustomFields = new ArrayList<>();

        // Rideshare starts at the provider's default; insurance starts unchecked, and destination
        // and remark start empty.
        boolean rideSharing = getProviderConfiguration().getReservationDetails().isRidesharingAcceptDefault();
        boolean insurance = false;
        final String destination = "";
        final String remark = "";
        // Null when the customer has no main driver among tmpDrivers, so the field then starts on
        // its own default.
        final Driver preSelectedDriver = getMainDriver(tmpDrivers);

        driverField = new ListParameterFieldView<>(tmpDrivers, this, preSelectedDriver, getString(R.string.driver_desc),
                ParameterFieldType.driver, getRuntimeConfiguration().getReservationConfiguration().getReservationShowDriver(),
                true, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Picking a driver re-requests the offer for the offer's own times and the newly
                // chosen driver's id; reloading is not set here.
                makeReservation(offer, offer.getFrom(), offer.getUntil(), bookDataWrapper.getDefaultBookingTypeId(),
                        driverField.getValue().getId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });
        fieldsBeforeCustomFields.add(driverField);

        RidesharingDestinationFieldBehaviour ridesharingDestinationFieldBehaviour =
                getProviderConfiguration().getReservationDetails().getRidesharingDestinationFieldBehaviour();

        final CheckParameterFieldView rideSharingField = new CheckParameterFieldView(this, getString(R.string.rideshare_desc),
                getString(R.string.rideshare_value), ParameterFieldType.availableForRideSharing, rideSharing,
                ridesharingDestinationFieldBehaviour.isRideSharingVisible(), true, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });

        fieldsBeforeCustomFields.add(rideSharingField);

        // Unless the destination is always mandatory, the destination field receives
        // rideSharingField as its linked field; in the always-mandatory case it receives null, and
        // the ninth argument changes from true to false.
        if (ridesharingDestinationFieldBehaviour != RidesharingDestinationFieldBehaviour.RidesharingDestinationFieldAlwaysMandatory) {
            TextParameterFieldView destinationField = new TextParameterFieldView(this, getString(R.string.destination_desc),
                    rideSharingField, getString(R.string.destination_error), true,
                    ParameterFieldType.destination, destination, "", true, ridesharingDestinationFieldBehaviour.isDestinationFieldVisible(), true);
            fieldsBeforeCustomFields.add(destinationField);
        } else {
            TextParameterFieldView destinationField = new TextParameterFieldView(this, getString(R.string.destination_desc),
                    null, getString(R.string.destination_error), true,
                    ParameterFieldType.destination, destination, "", false, ridesharingDestinationFieldBehaviour.isDestinationFieldVisible(), true);
            fieldsBeforeCustomFields.add(destinationField);
        }

        TextParameterFieldView remarkField = new TextParameterFieldView(this, getString(R.string.remark_desc),
                null, null, false,
                ParameterFieldType.externalRemark, remark, getString(R.string.remark_hint), true,
                getRuntimeConfiguration().getReservationConfiguration().getReservationShowRemark(), true);
        fieldsBeforeCustomFields.add(remarkField);

        boolean insuranceFieldVisible = getProviderConfiguration().getReservationDetails().isInsuranceFieldVisible();

        final CheckParameterFieldView insuranceField = new CheckParameterFieldView(this, getString(R.string.insurance_desc),
                getString(R.string.insurance_value), ParameterFieldType.insuranceType, insurance, insuranceFieldVisible, true,
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Stores the new value before reload, so the next estimate uses it: reload
                        // runs updateOffer, and openOffer then passes getInsuranceValue to
                        // GetEstimates or GetCostEstimates.
                        BookActivity.this.insuranceValue = isChecked;
                        showProgressDialog(R.string.general_please_wait);
                        reload();
                    }
                });
        fieldsBeforeCustomFields.add(insuranceField);

        // Left empty, so no parameter fields follow the custom fields.
        ArrayList<ParameterFieldView> fieldsAfterCustomFields = new ArrayList<>();

        LinearLayout ll = (LinearLayout) findViewById(R.id.book_additional_fields);
        // Cleared first, so a second run replaces the old fields instead of adding a second set.
        ll.removeAllViews();

        fieldsHolder = new FieldViewHolder(fieldsBeforeCustomFields, getProviderConfiguration()
                .getCustomFields(), fieldsAfterCustomFields, null, this, ll, true);

        // Captured only now, after the field views exist, for onBookClicked to restore labels.
        labelColor = tv_addInfo.getTextColors();

        setLoading(false);
    }

    @Nullable
    private Driver getMainDriver(List<Driver> tmpDrivers) {
        // Linear search of tmpDrivers comparing ids with equals; returns null when the customer
        // has no main driver id or no driver carries it.
        Driver preSelectedDriver = null;
        if (getSelectedCustomer().getMainDriverId() != null) {
            for (Driver driver : tmpDrivers) {
                if (driver.getId().equals(getSelectedCustomer().getMainDriverId())) {
                    preSelectedDriver = driver;
                    break;
                }
            }
        }
        return preSelectedDriver;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void reload() {
        updateOffer();
    }

    private void updateOffer() {
        // Marks this request as a reload, so an answer without exactly one offer is treated as the
        // offer having gone.
        reloading = true;
        String driverId = getSelectedDriverId();
        // Free-floating offers are re-requested from now until now plus the hands-on time, so with
        // 15 minutes at 10:00 the request is for 10:00 to 10:15. Other offers keep their own slot.
        if (isFreeFloatingOnly()) {
            makeReservation(offer,
                    new Date(),
                    DateTime.now().plusMinutes(getProviderConfiguration().getReservationParameter().getHandsOnTimeInMinutes()).toDate(),
                    bookDataWrapper.getDefaultBookingTypeId(),
                    driverId);
        } else {
            makeReservation(offer, offer.getFrom(), offer.getUntil(), bookDataWrapper.getDefaultBookingTypeId(),
                    driverId);
        }
    }

    /**
     * driverField exists only after initializeParameterViews has run; until the drivers have
     * loaded, this is the driver the offer was made for.
     */
    private String getSelectedDriverId() {
        return driverField != null ? driverField.getValue().getId() : bookDataWrapper.getDriverId();
    }

    @Override
    public boolean shouldShowProgressDialogOnMakeReservation() {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    protected boolean useHomeAsBack() {
        return true;
    }


    @Override
    protected void onBaseInitialized() {
        // Drivers come from the selected customer first, then from the cache, and only then from a
        // GetDrivers request whose result is also cached; each of these paths ends in
        // initializeParameterViews.
        if (getSelectedCustomer().getDrivers() != null) {
            initializeParameterViews(getSelectedCustomer().getDrivers());
        } else {
            if (CacheAdapter.getDrivers(this) == null) {
                setLoading(true);
                GetDrivers getDrivers = new GetDrivers(this, getSelectedCustomer().getId()) {

                    @Override
                    protected void deliverResponse(ListResponse<Driver> response) {
                        BookActivity.this.setLoading(false);
                        CacheAdapter.setDrivers(BookActivity.this, response.getListData());
                        initializeParameterViews(response.getListData());
                    }

                    @Override
                    public void deliverRequestError(RequestError requestError) {
                        // When the driver request fails, the fields are never built, so
                        // onBookClicked keeps returning early.
                        BookActivity.this.onError(requestError);
                    }
                };
                addRequestToQueue(getDrivers);
            } else {
                initializeParameterViews(CacheAdapter.getDrivers(this));
            }
        }
    }

    public void onConfirmReservationClicked(View view) {
        // Free-floating offers are re-requested first because their slot starts at the current
        // time; openOffer then sees bookClicked and calls doConfirm with the fresh offer. Other
        // offers go to confirmation at once.
        if (isFreeFloatingOnly()) {
            bookClicked = true;
            updateOffer();
        } else {
            doConfirm();
        }
    }

    private void doConfirm() {
        setLastUIAction("onConfirmReservationClicked");
        // The dialog appears only when the configuration asks for it and the user has not opted
        // out; the preference defaults to true.
        if (getRuntimeConfiguration().getGeneralConfiguration().getShowBookConfirmation() && getSecurePreferences().getBoolean("showBookConfirm", true)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogStyle());
            alertIsChecked = false;
            builder.setTitle(getString(R.string.book_book_confirm_dialog_title));
            builder.setMultiChoiceItems(R.array.do_not_show_again_array, null, new DialogInterface.OnMultiChoiceClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    try {
                        alertIsChecked = isChecked;
                        // While the box is ticked, the No button is disabled and Yes is the only
                        // button left.
                        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(!isChecked);
                    } catch (Exception ignored) {
                    }
                }
            });

            builder.setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Stores the inverse of the box: ticking it saves false, so later bookings
                    // skip the dialog and go straight to confirmReservation.
                    getSecurePreferences().edit().putBoolean("showBookConfirm", !alertIsChecked).apply();
                    dialog.dismiss();
                    confirmReservation();
                }
            });

            builder.setNegativeButton(R.string.general_no, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert = builder.create();
            alert.show();
        } else
            confirmReservation();
    }

    private void confirmReservation() {
        // Cleared so that a true left over from an earlier start-directly attempt whose validation
        // failed is not recorded for a plain booking.
        startDirect = false;
        onBookClicked();
        log("Confirmed reservation");

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        useBackTransition();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        // Without permission the own-location layer stays off until onLocationPermissionGranted
        // turns it on.
        if (hasLocationPermission()) {
            googleMap.setMyLocationEnabled(true);
        }
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        // The map is a static preview: gestures, the toolbar and the location button are off, and
        // onCreate has made the view itself not clickable.
        googleMap.getUiSettings().setAllGesturesEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);

        LatLng position = getPosition();
        if (position != null) {
            // Centres at zoom 14 on the item or location from getPosition; with no position, no
            // marker is placed and the camera stays where the map starts.
            marker = googleMap.addMarker(new MarkerOptions().position(position).icon(Tools.getDescriptorForItem(true, getResources())));
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 14.0f));
        }

        // Waits for the first layout pass and removes itself at once, so the geofence is requested
        // only once; API levels below 16 need the older removal method.
        mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < 16) {
                    mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                if (offer.getLocation().hasGeoFence()) {
                    loadGeoFence(offer.getLocation().getId());
                }
            }
        });
    }

    @Nullable
    private LatLng getPosition() {
        // offer can be null when this runs before onCreate has read it, so it is read from the
        // intent here.
        if (offer == null) {
            offer = (ReservationOffer) getIntent().getSerializableExtra(EXTRA_RESERVATION_OFFER);
        }

        LatLng position = null;
        // The item's own position is used for item bookings whose vehicle is idle with a current
        // GPS fix and either has a trip-end position or is free-floating; in every other case the
        // location's position is used. A free-floating idle item without a trip-end position
        // therefore yields null, not the location.
        if (!isClassbooked()
                && offer.getItem().getIsItemNotInUseAndGpsPositionUpToDate()
                && (offer.getItem().getLatestTripEndPosition() != null || isFreeFloatingOnly())) {
            // Item
            if (offer.getItem().getLatestTripEndPosition() != null) {
                position = offer.getItem().getLatestTripEndPosition().toLatLng();
            }
        } else if (offer.getLocation().getPosition() != null) {
            // Location, when it has a position
            position = offer.getLocation().getPosition().toLatLng();
        }

        return position;
    }

    @Override
    public void onGeoFencesReady() {
        // Free-floating offers only get the fence drawn, leaving the camera where it is. Other
        // offers get it drawn and zoomed to, including the marker's position when a marker was
        // placed.
        super.onGeoFencesReady();

        if (offer.getLocation().hasGeoFence()) {
            if (isFreeFloatingOnly()) {
                paintGeoFence(offer.getLocation().getId(), googleMap);
            } else {
                if (marker != null) {
                    paintGeoFenceAndZoomToIt(offer.getLocation().getId(), googleMap, marker.getPosition());
                } else {
                    paintGeoFenceAndZoomToIt(offer.getLocation().getId(), googleMap, null);
                }
            }
        }
    }

    /**
     * Label colours are reset first, so fields fixed since the last attempt lose their red
     * highlight before validation runs again. Nothing is booked before the fields exist, that is
     * while the drivers are still loading.
     */
    public void onBookClicked() {
        if (fieldsHolder == null) {
            return;
        }
        for (AbstractFieldView afv : fieldsHolder.getAllFields()) {
            // Only visible fields are reset; hidden ones keep whatever colour they had.
            if (afv.isShown()) {
                afv.getLabelView().setTextColor(labelColor);
            }
        }

        // Each failing field is painted red, and its message becomes one line starting with a
        // dash, so two failures show as two lines joined by a newline.
        ArrayList<AbstractFieldView> fieldsWithError = fieldsHolder.checkFields();
        if (!fieldsWithError.isEmpty()) {
            String errString = "";
            boolean first = true;
            for (AbstractFieldView afv : fieldsWithError) {
                afv.getLabelView().setTextColor(getResources().getColor(android.R.color.holo_red_light));
                if (!first) {
                    errString += "\n";
                }
                first = false;
                errString += "- " + afv.checkValue();
            }

            if (scrollView == null) {
                scrollView = (ScrollView) findViewById(R.id.base_layout);
            }
            // Scrolls to 500 pixels below the bottom edge of the first failing row.
            scrollView.smoothScrollTo(0, fieldsWithError.get(0).getRow(false, true, false).getBottom() + 500);
            showError(errString);
        } else {
            // A non-null warning text goes through the call-center comment dialog, which ends in
            // onCallcenterCommentEntered or onCallcenterDialogCancelled; without warnings, the
            // post starts with no comment.
            String warnings = getWarningsForReservationOffer(offer);
            if (warnings != null) {
                showCallcenterCommentDialog(offer, warnings);
            } else {
                startPostReservationDataRequest(null);
            }
        }
    }

    @Override
    public void onCallcenterDialogCancelled(ReservationOffer offer) {
        super.onCallcenterDialogCancelled(offer);
        // Cancelling only stops the spinner; nothing is posted.
        setLoading(false);
    }

    @Override
    public void onCallcenterCommentEntered(ReservationOffer offer, String comment) {
        startPostReservationDataRequest(comment);
    }

    private void startPostReservationDataRequest(String callcenterComment) {
        showProgressDialog(R.string.general_please_wait);
        log("startPostReservationDataRequest (" + callcenterComment + ")");
        PostReservationData postReservationData = new PostReservationData();

        // Keyed by custom field number; if two fields share a number, only the later value is
        // kept.
        HashMap<Integer, CustomFieldValue> customFieldValueHashMap = new HashMap<>();

        for (AbstractFieldView cfv : fieldsHolder.getAllFields()) {
            if (cfv instanceof CustomFieldView) {
                customFieldValueHashMap.put(((CustomFieldView) cfv).getCustomField().getFieldNumber(), ((CustomFieldView) cfv).getValue());
            }

            if (cfv instanceof ParameterFieldView) {
                ParameterFieldType type = ((ParameterFieldView) cfv).getType();
                // Each parameter field is copied into PostReservationData by its type; the
                // insurance checkbox becomes TripInsurance when checked and NoInsurance otherwise.
                switch (type) {
                    case availableForRideSharing:
                        postReservationData.setAvailableForRideSharing((Boolean) cfv.getValue());
                        break;
                    case destination:
                        postReservationData.setDestination((String) cfv.getValue());
                        break;
                    case driver:
                        postReservationData.setDriver((Driver) cfv.getValue());
                        break;
                    case externalRemark:
                        postReservationData.setExternalRemark((String) cfv.getValue());
                        break;
                    case insuranceType:
                        postReservationData.setInsuranceType((boolean) cfv.getValue() ? InsuranceType.TripInsurance : InsuranceType.NoInsurance);
                        break;
                }
            }
        }

        if (callcenterComment != null) {
            postReservationData.setCallcenterComment(callcenterComment);
        }

        postReservationData.setCustomFieldValues(customFieldValueHashMap);

        setLoading(true);

        // Uses the current offer, which openOffer may have replaced since the screen opened.
        postReservationData.setOfferId(offer.getId());
        PostReservation postReservation = new PostReservation(this, postReservationData) {

            @Override
            protected void deliverResponse(int reservationId) {
                onReservationPosted(reservationId);
            }

            @Override
            public void deliverRequestError(RequestError requestError) {
                BookActivity.this.onError(requestError);
            }
        };
        addRequestToQueue(postReservation);
    }

    @Override
    public void onError(RequestError requestError) {
        log("onError: " + requestError);
        // Logs the server's Request-Id header when a network response exists; any exception while
        // reading it is swallowed, so the error handling below still runs.
        if (requestError.getVolleyError() != null) {
            try {
                log(requestError.getVolleyError().networkResponse.headers.get("Request-Id"));
            } catch (Exception ignored) {
            }
        }
        // Clears both progress indicators before the base class handles the error.
        hideProgressDialog();
        setLoading(false);
        super.onError(requestError);
    }

    private void onReservationPosted(int reservationId) {
        // Load the created reservation and return to the main screen with the BookResult
        GetReservation getReservation = new GetReservation(this, reservationId) {

            @Override
            protected void deliverResponse(Reservation response) {
                backToStartWithReservation(response);
            }

            @Override
            public void deliverRequestError(RequestError requestError) {
                BookActivity.this.onError(requestError);
            }
        };
        addRequestToQueue(getReservation);
    }

    /**
     * Semicolon-separated record: id, Class or Item, category or item id and name, latitude and
     * longitude, then location id, name, latitude and longitude, and last the startDirect flag.
     * Class bookings and items or locations without a position leave their two coordinate slots
     * empty so the column count stays fixed.
     */
    private String getAnalyticsStringForReservation(Reservation reservation) {
        String result = "";
        result += reservation.getId() + ";";

        if (reservation.getClassBooked()) {
            result += "Class;";
            result += reservation.getCategory().getId() + ";";
            result += reservation.getCategory().getName() + ";";
            // The category name already ends in a semicolon, so these two add the empty latitude
            // and longitude slots, for example "5;Class;2;Compact;;;".
            result += ";;";
        } else {
            result += "Item;";
            result += reservation.getItem().getId() + ";";
            result += reservation.getItem().getName() + ";";
            if (reservation.getItem().getLatestTripEndPosition() != null) {
                result += reservation.getItem().getLatestTripEndPosition().getLatitude() + ";";
                result += reservation.getItem().getLatestTripEndPosition().getLongitude() + ";";
            } else {
                result += ";;";
            }
        }

        result += reservation.getLocation().getId() + ";";
        result += reservation.getLocation().getName() + ";";
        if (reservation.getLocation().getPosition() != null) {
            result += reservation.getLocation().getPosition().getLatitude() + ";";
            result += reservation.getLocation().getPosition().getLongitude() + ";";
        } else {
            result += ";;";
        }
        // The flag is appended as true or false with no trailing semicolon, so an item record ends
        // like ";48.1;11.5;false".
        result += startDirect;

        return result;
    }

    private void backToStartWithReservation(Reservation reservation) {
        logEvent("Reservation", "Placed", getAnalyticsStringForReservation(reservation));
        // startDirect is read at this moment, so it reflects the path that led to the post: true
        // only after a passed distance check.
        BookResult result = new BookResult(reservation, startDirect);

        hideProgressDialog();

        addReservation(reservation);

        Intent i = new Intent(this, MainActivity.class);
        i.putExtra(EXTRA_BOOK_RESULT, result);

        // Together these flags clear the back stack, so MainActivity becomes the only screen and
        // back cannot return to this booking.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
        useBackTransition();
    }

    public void onStartDirectClicked(View view) {
        // The offer is refreshed first; openOffer then sees this flag and calls startDirectly.
        startDirectClicked = true;
        updateOffer();
    }

    private void startDirectly() {
        // Same confirmation pattern as doConfirm, but with its own preference key,
        // showStartDirectConfirm. After Yes, or when the dialog is skipped, the distance check
        // follows.
        if (getRuntimeConfiguration().getGeneralConfiguration().getShowStartDirectlyConfirmation() && getSecurePreferences().getBoolean("showStartDirectConfirm", true)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogStyle());
            alertIsChecked = false;
            builder.setTitle(getString(R.string.book_start_directly_confirm_dialog_title));
            builder.setMultiChoiceItems(R.array.do_not_show_again_array, null, new DialogInterface.OnMultiChoiceClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    try {
                        alertIsChecked = isChecked;
                        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(!isChecked);
                    } catch (Exception ignored) {
                    }
                }
            });

            builder.setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getSecurePreferences().edit().putBoolean("showStartDirectConfirm", !alertIsChecked).apply();
                    dialog.dismiss();
                    // getPosition is null for a free-floating item without a position; then no
                    // distance can be measured.
                    doDistanceCheck(DeviceType.Standalone, getPosition());
                }
            });

            builder.setNegativeButton(R.string.general_no, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert = builder.create();
            alert.show();
        } else
            doDistanceCheck(DeviceType.Standalone, getPosition());
    }

    @Override
    public void onDistanceCheckSuccessful() {
        // A passed check is the only place where startDirect becomes true. The booking then runs
        // the same validation and post as a plain booking, but without the book confirmation
        // dialog.
        super.onDistanceCheckSuccessful();
        startDirect = true;
        onBookClicked();
    }

    public void onCategoryClicked(View view) {
        try {
            // Swaps the remark text with the info icon, so at most one of the two shows; nothing
            // happens when the category has no remark.
            if (tv_category_remark != null && offer.getCategory().hasRemark()) {
                View infoView = findViewById(R.id.book_imageView_category_info);

                if (tv_category_remark.getVisibility() == View.VISIBLE) {
                    tv_category_remark.setVisibility(View.GONE);
                    infoView.setVisibility(View.VISIBLE);
                } else {
                    tv_category_remark.setVisibility(View.VISIBLE);
                    infoView.setVisibility(View.GONE);
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onLocationPermissionGranted() {
        super.onLocationPermissionGranted();
        // The map may not be ready yet; in that case onMapReady checks the permission itself.
        if (googleMap != null) {
            googleMap.setMyLocationEnabled(true);
        }
    }

    public void onLocationClicked(View view) {
        try {
            // Same swap as onCategoryClicked, applied to the location remark and its icon.
            if (tv_location_remark != null && offer.getLocation().hasRemark()) {
                View infoView = findViewById(R.id.book_imageView_location_info);

                if (tv_location_remark.getVisibility() == View.VISIBLE) {
                    tv_location_remark.setVisibility(View.GONE);
                    infoView.setVisibility(View.VISIBLE);
                } else {
                    tv_location_remark.setVisibility(View.VISIBLE);
                    infoView.setVisibility(View.GONE);
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void loadImage(ImageView imageView) {
        // Loads the offer's image into a view supplied by the caller, with false where showOffer
        // passes true.
        ImageLoaderTools.loadImageForReservationOffer(this, offer, imageView, false);
    }

    @Override
    protected CostEstimateResult getCostEstimateResult() {
        return null;
    }

    public void onTimesClicked(View view) {
        // Free-floating offers have no editable slot, and showOffer hides their times row.
        if (!isFreeFloatingOnly()) {
            Intent i = new Intent(this, BookingParametersActivity.class);
            i.putExtra(BookingParametersActivity.EXTRA_DATE_START, offer.getFrom());
            i.putExtra(BookingParametersActivity.EXTRA_DATE_END, offer.getUntil());
            // Opens the parameter screen with the current slot and km value and without customer
            // selection.
            i.putExtra(BookingParametersActivity.EXTRA_SHOW_CUSTOMER_SELECTION, false);
            // -1 means no km value is known, so the value passed in by
            // the launching screen, default 0, is forwarded instead.
            if (lastUsedKM != -1) {
                i.putExtra(BookingParametersActivity.EXTRA_KM, lastUsedKM);
            } else {
                i.putExtra(BookingParametersActivity.EXTRA_KM, getIntent().getIntExtra(EXTRA_KM, 0));
            }
            startActivityForResult(i, BookActivity.REQUEST_CODE_TIMES);
            useSlideUpTransition();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_TIMES:
                if (resultCode == Activity.RESULT_OK) {
                    Date start = (Date) data.getSerializableExtra(BookingParametersActivity.EXTRA_DATE_START);
                    Date end = (Date) data.getSerializableExtra(BookingParametersActivity.EXTRA_DATE_END);
                    // A missing km extra becomes 0. That counts as a known value, so the next
                    // onTimesClicked forwards 0 instead of the launching intent's value.
                    lastUsedKM = data.getIntExtra(BookingParametersActivity.EXTRA_KM, 0);

                    // The new times re-request the offer with the current driver; reloading is
                    // left as it is.
                    if (start != null && end != null) {
                        setLoading(true);
                        makeReservation(offer, start, end, bookDataWrapper.getDefaultBookingTypeId(), getSelectedDriverId());
                    }
                } else {
                    super.onActivityResult(requestCode, resultCode, data);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onOffersEmpty() {
        // During a reload, an empty answer means the offer has gone and the screen closes;
        // otherwise the change is refused with an error and the old offer stays. The flag is
        // cleared in both cases.
        if (reloading) {
            finishBecauseOfferNotAvailableAnymore();
        } else {
            showError(R.string.edit_reservation_changes_not_possible);
            setLoading(false);
            hideProgressDialog();
        }
        reloading = false;
    }

    private void finishBecauseOfferNotAvailableAnymore() {
        // The launching intent is handed back with the item id added, so the caller can read which
        // item was affected.
        Intent intent = getIntent();
        intent.putExtra(EXTRA_ITEM_ID, offer.getItem().getId());
        setResult(RESULT_CODE_ITEM_NOT_AVAILABLE_ANYMORE, intent);
        finish();
    }

    /**
     * Exactly one offer means the reload still matches. Several offers are treated as the offer
     * being gone during a reload; otherwise only an error is shown, the same rule as
     * onOffersEmpty applies to an empty result.
     */
    @Override
    public void openOffers(ArrayList<ReservationOffer> offers) {
        if (offers.size() == 1) {
            openOffer(offers.get(0));
        } else {
            if (!reloading) {
                showError(R.string.edit_reservation_changes_not_possible);
                hideProgressDialog();
                setLoading(false);
            } else {
                finishBecauseOfferNotAvailableAnymore();
            }
        }
        reloading = false;
    }

    /**
     * Sole entry point after every makeReservation round-trip. The bookClicked and
     * startDirectClicked flags are cleared as they are used, so a later offer refreshes the estimate.
     */
    @Override
    public void openOffer(ReservationOffer openOffer) {
        this.offer = openOffer;

        // A pending book or start-directly click continues with the refreshed offer instead of
        // fetching an estimate; when both flags are set, bookClicked is handled first.
        if (bookClicked) {
            bookClicked = false;
            doConfirm();
        } else if (startDirectClicked) {
            startDirectClicked = false;
            startDirectly();
        } else {

            // Providers that report the resource-estimate version use GetEstimates, and the others
            // use GetCostEstimates. A failed request clears its own result, so showOffer either
            // hides the price or falls back to the other estimate field.
            if (getProviderConfiguration().getVersions().hasResourceEstimate()) {
                // The first request is sent lastUsedKM times 1000 and the second gets lastUsedKM
                // as it is, e.g. 150 becomes 150000.
                GetEstimates getEstimates = new GetEstimates(this, getSelectedCustomer(), offer.getCategory().getId() + "", offer.getFrom(), offer.getUntil(),
                        lastUsedKM * 1000, getInsuranceValue()) {

                    @Override
                    public void deliverRequestError(RequestError requestError) {
                        estimateResult = null;
                        showOffer();
                    }

                    @Override
                    protected void deliverResponse(EstimateResult response) {
                        estimateResult = response;
                        showOffer();
                    }
                };
                addRequestToQueue(getEstimates);
            } else {
                GetCostEstimates getCostEstimates = new GetCostEstimates(this, getSelectedCustomer(), offer.getCategory().getId() + "",
                        offer.getFrom(), offer.getUntil(), lastUsedKM, getInsuranceValue()) {

                    @Override
                    public void deliverRequestError(RequestError requestError) {
                        costEstimateResult = null;
                        showOffer();
                    }

                    @Override
                    protected void deliverResponse(CostEstimateResult response) {
                        costEstimateResult = response;
                        showOffer();
                    }
                };
                addRequestToQueue(getCostEstimates);
            }
        }
    }

    /**
     * Read by openOffer for both estimate requests; only the insurance checkbox changes it.
     */
    public boolean getInsuranceValue() {
        return insuranceValue;
    }

    @Override
    public StyleType getStyleType() {
        return StyleType.normal;
    }

    @Override
    public void onRefresh() {
        // A pull re-requests the offer through reload, which sets reloading, so a vanished offer
        // closes the screen.
        reload();
    }

    @Override
    public EstimateResult getEstimateResult() {
        return estimateResult;
    }
}
