/*
 * Drives the map screen for making a new reservation. The screen holds a booking window (start,
 * end, km), loads booking data and map elements for the selected customer in that window, draws
 * them, and turns a tap on a map element into a reservation request. loadData queues two
 * independent requests. The booking data response leads to price estimates, and the map element
 * response stores the list, zooms the camera, draws markers and loads geo fences. A reservation
 * runs onMapElementFabClicked, makeReservation, PostReservationRequest, GetReservationOffers,
 * onMakeReservationSuccessful and then openOffers. The window, elements, booking data, estimates
 * and selected driver are shared fields that createBookDataWrapper bundles for the child screens.
 */
package com.zendavio.basebookingapp.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.zendavio.androidtools.GeneralTools;
import com.zendavio.androidtools.enums.DirectionsMode;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.BookActivity;
import com.zendavio.basebookingapp.activities.BookingParametersActivity;
import com.zendavio.basebookingapp.activities.LocationActivity;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.activities.MapElementListActivity;
import com.zendavio.basebookingapp.activities.PlacesSearchActivity;
import com.zendavio.basebookingapp.adapter.DriverAdapter;
import com.zendavio.basebookingapp.tools.BookDataWrapper;
import com.zendavio.basebookingapp.tools.MapElementComparator;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.BookingData;
import com.zendavio.cocosoftrestapi.entities.Category;
import com.zendavio.cocosoftrestapi.entities.CostEstimateResult;
import com.zendavio.cocosoftrestapi.entities.Customer;
import com.zendavio.cocosoftrestapi.entities.Driver;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.ReservationOffer;
import com.zendavio.cocosoftrestapi.entities.ReservationRequest;
import com.zendavio.cocosoftrestapi.entities.c2_25.EstimateResult;
import com.zendavio.cocosoftrestapi.enums.CheckResult;
import com.zendavio.cocosoftrestapi.enums.CheckResultType;
import com.zendavio.cocosoftrestapi.enums.CustomerState;
import com.zendavio.cocosoftrestapi.enums.MapElementType;
import com.zendavio.cocosoftrestapi.requests.GetBookingData;
import com.zendavio.cocosoftrestapi.requests.GetCostEstimates;
import com.zendavio.cocosoftrestapi.requests.GetMapElements;
import com.zendavio.cocosoftrestapi.requests.GetReservationOffers;
import com.zendavio.cocosoftrestapi.requests.PostReservationRequest;
import com.zendavio.cocosoftrestapi.requests.c2_25.GetEstimates;
import com.zendavio.cocosoftrestapi.session.Login;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import org.joda.time.DateTime;

@SuppressWarnings("unused")
public class MapFragment extends AbstractMapFragment {

    /**
     * Bundle key for the id of the map element tapped in trial mode; it travels through the login
     * dialog's arguments and is read back in onMapElementsReady.
     */
    public static final String KEY_LAST_SELECTED_MAP_ELEMENT_ID = "lastSelectedMapElementId";
    /**
     * Request code for BookingParametersActivity; onActivityResult handles its result by loading
     * the returned window.
     */
    public static final int REQUEST_NEW_BOOKING_PARAMETERS = 1234;
    /**
     * Request code for BookActivity and LocationActivity; a RESULT_CODE_ITEM_NOT_AVAILABLE_ANYMORE
     * result makes onActivityResult show a notice and reload.
     */
    private static final int REQUEST_OPEN_OFFER = 1020;

    /**
     * Set once zoomToMyLocationAndXMapElements has fitted the camera, so later location updates
     * and reloads no longer move it through doInitialZoomIfNotDoneYet.
     */
    private boolean hasZoomed = false;

    /**
     * Current booking window, set by loadData, onMapElementsReady or the defaults in
     * onMapInitReady; reservations and the book data wrapper read it.
     */
    private Date start, end;
    /**
     * Distance from the booking parameters, 0 for every default window; GetEstimates receives it
     * multiplied by 1000, GetCostEstimates receives it unchanged.
     */
    private int km;

    /**
     * Filled from GetBookingData; onListClicked stays inactive while it is null.
     */
    private BookingData bookingData;
    /**
     * Result of the older cost estimate request, only requested when the provider versions lack
     * hasResourceEstimate.
     */
    private CostEstimateResult costEstimateResult;
    /**
     * Result of the newer estimate request; for a given provider only one of the two estimate
     * fields is refreshed by loads.
     */
    private EstimateResult estimateResult;
    /**
     * Last loaded map elements; the field takes the response list itself, and
     * zoomToMyLocationAndXMapElements sorts that list in place.
     */
    private ArrayList<MapElement> mapElements;

    /**
     * Driver used for reservations and the book data wrapper; while null, reservations carry no
     * driver id.
     */
    private Driver selectedDriver;
    private DriverAdapter driverAdapter;
    private Spinner spinnerDriver;
    private TextView textViewEnd;
    private TextView textViewStart;
    /**
     * Root view inflated in onCreateView; the customer, driver and inactive-customer lookups all
     * search inside it.
     */
    private View view;
    /**
     * Last reported device location; the first non-null value can trigger the initial zoom.
     */
    private Location lastLocation;
    /**
     * Arguments of the login dialog after a successful login; onMapElementsReady reads the saved
     * element id from it once and then sets it to null.
     */
    private Bundle loginBundle;
    /**
     * Login seen at creation or at the last detected change; onResume compares it with the current
     * login.
     */
    private Login lastUsedLogin;

    /**
     * Rounds down to a multiple of minutesPerUnit within the hour by shifting the minutes only,
     * leaving seconds and milliseconds as they are. Example: 10:37 with 15 gives floor(37/15) = 2,
     * so 30, and plusMinutes(-7) returns 10:30.
     */
    public static DateTime roundToQUnit(DateTime time, int minutesPerUnit) {
        int oldMinute = time.getMinuteOfHour();
        int newMinute = minutesPerUnit * (int) Math.floor((double) oldMinute / minutesPerUnit);
        return time.plusMinutes(newMinute - oldMinute);
    }

    public MapFragment() {
    }

    @SuppressWarnings("deprecation")
    @Override @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log("onCreateView");
        view = inflater.inflate(R.layout.fragment_map, container, false);

        // Stored so onResume can tell when the login changed while the fragment was hidden.
        lastUsedLogin = getRequestParameter().getLogin();

        initialize(view);
        String mapsApikey = getString(R.string.maps_api_key);
        if (mapsApikey.isEmpty()) {
            //Notify developer that an API Key is missing
            showError("No maps api key configured!");
        }


        // The list and search icons both get paintIconInView, but only the list icon is passed to
        // addEditableView.
        View list_view = view.findViewById(R.id.map_imageView_list);
        View search_view = view.findViewById(R.id.map_imageView_search);
        paintIconInView(list_view);
        paintIconInView(search_view);

        addEditableView(list_view);

        list_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onListClicked(v);
            }
        });

        search_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchClicked(v);
            }
        });

        view.findViewById(R.id.map_layout_times).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTimesClicked(v);
            }
        });

        // The driver spinner starts with an empty adapter; initializeDriverView fills it when the
        // customer has several drivers.
        spinnerDriver = (Spinner) view.findViewById(R.id.map_spinner_driver);
        driverAdapter = new DriverAdapter(getParent(), new ArrayList<Driver>());
        spinnerDriver.setAdapter(driverAdapter);
        // Picking a driver stores it, clears the markers and reloads with reload set to true.
        spinnerDriver.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                log("SpinnerDriver onItemSelected: " + position);
                setSelectedDriver(driverAdapter.getItem(position), true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        textViewStart = (TextView) view.findViewById(R.id.map_textView_start);
        textViewEnd = (TextView) view.findViewById(R.id.map_textView_end);

        // In free-floating-only mode the window is always now until now plus the hands-on time, so
        // the times row and its separator are hidden.
        if (isFreeFloatingOnly()) {
            view.findViewById(R.id.map_layout_times).setVisibility(View.GONE);
            view.findViewById(R.id.map_seperator_times_buttons).setVisibility(View.GONE);
        }

        // No reload is requested here; the first load happens once the map is ready, in
        // onMapInitReady.
        initializeCustomerSelection(false);

        return view;
    }

    /**
     * Shows or hides the customer selector for the configured mode, then sets up the driver view
     * for the selected customer in each of the three modes. Loading starts only when the caller
     * asks for it and initializeDriverView reports that the map can load now. The caller passes
     * true after a login or a login change and false on first creation.
     */
    private void initializeCustomerSelection(boolean reloadIfNeccessary) {
        boolean reload = false;
        final View layoutCustomerSelection = view.findViewById(R.id.map_layout_customer_selection);
        switch (getCustomerSelectionMode()) {
            case gone:
                layoutCustomerSelection.setVisibility(View.GONE);
                reload = initializeDriverView(getSelectedCustomer());
                break;
            case spinner:
                final Spinner spinner_customer = (Spinner) view.findViewById(R.id.map_spinner_customer);
                setupCustomerSpinner(spinner_customer, false, false);
                layoutCustomerSelection.setVisibility(View.VISIBLE);
                // Tapping anywhere in the customer row opens the spinner's dropdown.
                layoutCustomerSelection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        spinner_customer.performClick();
                    }
                });
                view.findViewById(R.id.map_seperator_customer).setVisibility(View.VISIBLE);
                reload = initializeDriverView(getSelectedCustomer());
                break;
            case activity:
                layoutCustomerSelection.setVisibility(View.GONE);
                reload = initializeDriverView(getSelectedCustomer());
                break;
        }
        if (reload && reloadIfNeccessary) {
            onReloadClicked(null);
        }

    }

    @Override
    public void onCustomerSelected(Customer customer) {
        log("onCustomerSelected: " + customer);
        setLastUIAction("onCustomerSelected");
        boolean customerChanged = setSelectedCustomer(customer);

        if (customer.getState() != CustomerState.Active) {
            view.findViewById(R.id.map_layout_inactive_customer).setVisibility(View.VISIBLE);
            view.findViewById(R.id.map_textView_inactive_customer).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCallcenterButtonClicked();
                }
            });
        } else {
            view.findViewById(R.id.map_layout_inactive_customer).setVisibility(View.GONE);
        }

        // Reloading only on a real change keeps a repeated selection of the same customer from
        // refetching the map.
        initializeDriverViewAndProbablyReload(customerChanged, customer);
    }

    /**
     * Reloads only when the customer changed and initializeDriverView allows a load. The markers
     * are cleared first so the previous customer's elements are not left on the map while the new
     * ones load.
     */
    private void initializeDriverViewAndProbablyReload(boolean customerChanged, Customer customer) {
        boolean reload = initializeDriverView(customer);

        if (customerChanged && reload) {
            log("initializeDriverViewAndProbablyReload");
            clearMapElements();
            onReloadClicked(null);
        }
    }

    /**
     * Returns true when the map can load without waiting for a driver choice. That is the case
     * with no driver list, with exactly one driver (selected without a reload), or with several
     * drivers when the adapter already holds an equal list. When a different multi-driver list
     * goes into the adapter it returns false and leaves loading to the driver spinner's selection
     * listener.
     */
    public boolean initializeDriverView(Customer customer) {
        log("initializeDriverView");
        boolean reload = true;

        if (customer.getDrivers() != null) {
            if (customer.getDrivers().size() == 1) {
                view.findViewById(R.id.map_layout_driver_selection).setVisibility(View.GONE);
                setSelectedDriver(customer.getDrivers().get(0), false);

            } else {
                reload = false;
                view.findViewById(R.id.map_layout_driver_selection).setVisibility(View.VISIBLE);
                view.findViewById(R.id.map_layout_driver_selection).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        spinnerDriver.performClick();
                    }
                });

                // Compared before setDrivers, so this detects an unchanged list, where the
                // spinner's current choice is kept (or the first driver if the spinner has none).
                if (driverAdapter.getDrivers().equals(customer.getDrivers())) {
                    reload = true;
                    // -1 is the spinner's position when nothing is selected.
                    if (spinnerDriver.getSelectedItemPosition() != -1) {
                        selectedDriver = driverAdapter.getItem(spinnerDriver.getSelectedItemPosition());
                    } else {
                        selectedDriver = driverAdapter.getItem(0);
                    }
                }
                driverAdapter.setDrivers(customer.getDrivers());
            }
        } else {
            view.findViewById(R.id.map_layout_driver_selection).setVisibility(View.GONE);
        }
        return reload;
    }

    /**
     * reload is true from the spinner listener and false for the automatic single-driver choice,
     * where the caller decides about loading.
     */
    private void setSelectedDriver(Driver driver, boolean reload) {
        log("setSelectedDriver (" + reload + ")");
        selectedDriver = driver;

        if (reload) {
            clearMapElements();
            onReloadClicked(null);
        }
    }

    /**
     * Combines formatDateOnly with the device's localized time format, which follows the user's 12
     * or 24 hour setting.
     */
    private void printDateToTextView(Date date, TextView textView) {
        String formattedDate = formatDateOnly(date) + " " + DateFormat.getTimeFormat(getParent()).format(date);
        textView.setText(formattedDate);
    }

    /**
     * Does nothing when start or end is null. Otherwise it stores the window, shows the loading
     * state and queues two requests whose responses may come in either order. Booking data leads
     * on to price estimates, and the map element response ends the loading state. An error from
     * either request shows the error and ends loading.
     */
    public void loadData(final Date start, final Date end, final int km) {
        if (start != null && end != null) {
            final java.text.DateFormat dateTimeInstance = java.text.DateFormat.getDateTimeInstance();
            log("loadData(start: " + dateTimeInstance.format(start) + ", end: " + dateTimeInstance.format(end) + ")");

            this.start = start;
            this.end = end;
            this.km = km;

            setLoading(true);

            showDates(start, end);

            // The anonymous request captures start, end and km, so the response is handled for the
            // window it was made for, even if the fields change meanwhile.
            GetBookingData getBookingData = new GetBookingData(getParent(), getSelectedCustomer().getId(), start, end) {

                @Override
                protected void deliverResponse(BookingData response) {
                    onGetBookingDataCompleted(response, start, end, km);
                }

                @Override
                public void deliverRequestError(RequestError error) {
                    onError(error);
                    setLoading(false);
                }
            };

            addRequestToQueue(getBookingData);

            GetMapElements getMapElements = new GetMapElements(getParent(), getSelectedCustomer().getId(), start, end) {
                @Override
                protected void deliverResponse(ListResponse<MapElement> response) {
                    onMapElementsReady(response.getListData(), start, end);
                }

                @SuppressWarnings("deprecation")
                @Override
                public void deliverRequestError(RequestError error) {
                    onError(error);
                    setLoading(false);
                }
            };

            addRequestToQueue(getMapElements);
        }
    }

    public void showDates(Date start, Date end) {
        printDateToTextView(start, textViewStart);
        printDateToTextView(end, textViewEnd);
    }

    /**
     * Clears the old markers, records the reload time and takes the response list as the new
     * element list. It then zooms if that is still pending, draws the markers, loads the geo
     * fences for all location ids and closes the login and progress dialogs.
     */
    @SuppressWarnings("unchecked")
    private void onMapElementsReady(ArrayList<MapElement> listData, Date start, Date end) {
        clearMapElements();

        setLastReloadDateTime(DateTime.now());
        if (mapElements == null) {
            mapElements = new ArrayList<>();
        } else {
            mapElements.clear();
        }

        mapElements = listData;

        // Runs before the markers are drawn; it only zooms when a location is known and no zoom
        // has happened yet.
        doInitialZoomIfNotDoneYet();


        // Stores the window captured when this request was made, the one the elements belong to.
        this.start = start;
        this.end = end;
        setLoading(false);

        showMapElementsOnMap(listData);

        loadGeoFences(getAllLocationIds());

        hideLoginDialog();
        hideProgressDialog();

        // After a trial-mode login, selects the element the user tapped and runs its button action
        // again, which starts the reservation. The bundle is nulled even when no element matches,
        // so the replay happens at most once.
        if (loginBundle != null && loginBundle.containsKey(KEY_LAST_SELECTED_MAP_ELEMENT_ID)) {

            //Simulate a click on the map element the user wanted to book before logging in:
            int lastSelectedMapElementId = loginBundle.getInt(KEY_LAST_SELECTED_MAP_ELEMENT_ID);
            for (MapElement element : listData) {
                if (element.getId() == lastSelectedMapElementId) {
                    onClusterItemClick(element);
                    onMapElementFabClicked(element);
                    break;
                }
            }

            loginBundle = null;
        }
    }

    /**
     * Joins the category ids with commas, for example ids 3 and 7 give "3,7". Prices are only
     * requested when not free-floating and the runtime configuration uses prices. Both estimate
     * requests ignore errors, so the estimate field keeps whatever an earlier load stored, or
     * null.
     */
    private void onGetBookingDataCompleted(final BookingData bookingData, final Date from, final Date until, final int km) {
        this.bookingData = bookingData;
        ArrayList<Integer> categoryIds = new ArrayList<>();
        for (Category c : bookingData.getCategories()) {
            categoryIds.add(c.getId());
        }
        String categoriesString = TextUtils.join(",", categoryIds);

        if (!isFreeFloatingOnly() && getRuntimeConfiguration().getGeneralConfiguration().getUsePrices()) {

            if (getProviderConfiguration().getVersions().hasResourceEstimate()) {
                // This endpoint receives km * 1000, for example 25 becomes 25000.
                GetEstimates getEstimates = new GetEstimates(getParent(), getSelectedCustomer(),
                        categoriesString, from, until, km * 1000, false) {
                    @Override
                    public void deliverRequestError(RequestError error) {
                        //do nothing
                    }

                    @Override
                    protected void deliverResponse(EstimateResult response) {
                        onEstimatesLoaded(response);
                    }
                };

                addRequestToQueue(getEstimates);
            } else {
                GetCostEstimates getCostEstimates = new GetCostEstimates(getParent(), getSelectedCustomer(),
                        categoriesString, from, until, km, false) {
                    @Override
                    protected void deliverResponse(CostEstimateResult response) {
                        onCostEstimatesLoaded(response);
                    }

                    @Override
                    public void deliverRequestError(RequestError error) {
                        //do nothing
                    }
                };

                addRequestToQueue(getCostEstimates);
            }
        }
    }

    @NonNull
    private HashSet<Integer> getAllLocationIds() {
        HashSet<Integer> locationIds = new HashSet<>();
        if (mapElements != null) {
            for (MapElement mapElement : mapElements) {
                if (mapElement.getType() == MapElementType.Item) {
                    locationIds.add(mapElement.getRepresentativeItem().getLocationId());
                } else if (mapElement.hasGeoFence()) {
                    locationIds.add(mapElement.getId());
                }
            }
        }
        return locationIds;
    }

    @Override
    public CostEstimateResult getCostEstimateResult() {
        return costEstimateResult;
    }

    @Override
    protected EstimateResult getEstimateResult() {
        return estimateResult;
    }

    @Deprecated
    private void onCostEstimatesLoaded(final CostEstimateResult result) {
        this.costEstimateResult = result;
        updateInfoWindow();
    }

    /**
     * Same as onCostEstimatesLoaded for the newer estimate endpoint.
     */
    private void onEstimatesLoaded(final EstimateResult result) {
        this.estimateResult = result;
        updateInfoWindow();
    }

    public void onMakeReservationClicked(MapElement mapElement,
                                         Date start,
                                         Date end,
                                         int bookingTypeId,
                                         String driverId) {
        setLastUIAction("onMakeReservationClicked");
        // Only an element with zero available items is skipped; any other count goes on to
        // makeReservation.
        if (mapElement.getNumberOfAvailableItems() != 0) {
            makeReservation(mapElement,
                    start,
                    end,
                    bookingTypeId,
                    driverId);
        }
    }


    @Override
    public String getName() {
        return "Map";
    }

    @Override
    public void onMapElementFabClicked(MapElement clusterItem) {
        if (isInTrialMode()) {
            //Save the map element id, so the correct map element can be reopened after login in onMapElementsReady

            int lastSelectedMapElementId = clusterItem.getId();
            Bundle bundle = new Bundle();
            bundle.putInt(KEY_LAST_SELECTED_MAP_ELEMENT_ID, lastSelectedMapElementId);
            showLoginDialog(bundle);
        } else {
            setLastUIAction("onMapElementFabClicked");
            // Without a selected driver, the reservation is requested without a driver id. While
            // the booking data is missing (still loading or failed), the booking type is -1, as
            // the booking screens take it from the same wrapper.
            if (selectedDriver != null) {
                onMakeReservationClicked(clusterItem,
                        start,
                        end,
                        createBookDataWrapper().getDefaultBookingTypeId(),
                        selectedDriver.getId());
            } else {
                onMakeReservationClicked(clusterItem,
                        start,
                        end,
                        createBookDataWrapper().getDefaultBookingTypeId(),
                        null);
            }
        }
    }

    @Override
    public void onLoginSuccessful(Login login, LoginDialogFragment loginDialogFragment) {
        loginBundle = loginDialogFragment.getArguments();

        deselectSelectedClusterItem();
        initializeCustomerSelection(true);
    }

    @Override
    protected void onMapInitReady() {
        if (mapElements != null) {
            clearMapElements();
            showMapElementsOnMap(mapElements);
            showDates(start, end);
            // The geo fence of the first element's location is reloaded only when a fence was
            // active, the mode is free-floating and elements exist; otherwise the active fence is
            // cleared.
            if (getActiveGeoFence() != null && isFreeFloatingOnly() && mapElements.size() > 0) {
                loadGeoFence(mapElements.get(0).getRepresentativeItem().getLocationId());
            } else {
                setActiveGeoFence(null);
            }
        } else if (start != null && end != null && km != -1) {
            loadData(start, end, km);
        } else if (getSelectedCustomer().getDrivers() == null || getSelectedCustomer().getDrivers().size() == 1) {
            loadDataInitial();
        } else {
            //Don't load yet; wait for the driver selection and only set the default booking parameters.
            DateTime startDateTime = DateTime.now();

            if (isFreeFloatingOnly()) {
                start = startDateTime.toDate();
                end = startDateTime.plusMinutes(getProviderConfiguration().getReservationParameter().getHandsOnTimeInMinutes()).toDate();
                km = 0;
            } else {
                int minutesPerUnit = getProviderConfiguration().getReservationParameter().getMinutesPerUnit();
                //End is start plus the configured default booking length.
                DateTime endDateTime = startDateTime.plusMinutes(getRuntimeConfiguration().getReservationConfiguration().getDefaultStandardBookingLengthMinutes());
                start = roundToQUnit(startDateTime, minutesPerUnit).toDate();
                end = roundToQUnit(endDateTime, minutesPerUnit).toDate();
                km = 0;
            }
        }
    }

    /**
     * Loads the default window with km 0. Free-floating uses now until now plus the hands-on time,
     * for example 20 minutes. Otherwise it uses now and now plus the default booking length, each
     * rounded down to the reservation unit.
     */
    private void loadDataInitial() {
        log("loadDataInitial");
        DateTime startDateTime = DateTime.now();
        if (isFreeFloatingOnly()) {
            loadData(startDateTime.toDate(), startDateTime.plusMinutes(getProviderConfiguration().getReservationParameter().getHandsOnTimeInMinutes()).toDate(), 0);
        } else {
            int minutesPerUnit = getProviderConfiguration().getReservationParameter().getMinutesPerUnit();
            //End is start plus the configured default booking length.
            DateTime endDateTime = startDateTime.plusMinutes(getRuntimeConfiguration().getReservationConfiguration().getDefaultStandardBookingLengthMinutes());
            loadData(roundToQUnit(startDateTime, minutesPerUnit).toDate(), roundToQUnit(endDateTime, minutesPerUnit).toDate(), 0);
        }
    }

    @Override
    public int getFABImageResForMapElement(MapElement mapElement) {
        // Exactly one available item shows the direct-book icon; zero or several show the choose
        // icon.
        return (mapElement.getNumberOfAvailableItems() == 1) ? R.drawable.ic_floating_action_book_car : R.drawable.ic_floating_action_choose_car;
    }

    private void showBookingParametersActivity() {
        // Passes the current window so the parameters screen starts from it; the result comes back
        // under REQUEST_NEW_BOOKING_PARAMETERS.
        Intent i = new Intent(getParent(), BookingParametersActivity.class);
        i.putExtra(BookingParametersActivity.EXTRA_DATE_START, start);
        i.putExtra(BookingParametersActivity.EXTRA_DATE_END, end);
        startActivityForResult(i, REQUEST_NEW_BOOKING_PARAMETERS);
        useSlideUpTransition();
    }

    @Override
    public void onResume() {
        log("onResume");
        super.onResume();

        //Did the login change while this fragment was not visible?
        if (lastUsedLogin != null && !lastUsedLogin.equals(getRequestParameter().getLogin())) {
            lastUsedLogin = getRequestParameter().getLogin();
            deselectSelectedClusterItem();
            initializeCustomerSelection(true);

            //Notify the activity about the changed login.
            getParent().onLoginChanged();
        }
    }

    @Override
    public void onReload() {
        log("onReload");
        // Offline, nothing happens. Free-floating mode always starts a fresh window from now;
        // otherwise the current window is reloaded, which loadData skips while it has no start or
        // end.
        if(GeneralTools.isOnline(getParent())){
            if (isFreeFloatingOnly()) {
                loadDataInitial();
            } else {
                loadData(start, end, km);
            }
        }
    }

    @Override
    public void onDeselectMarker() {
        // Only outside free-floating mode, where a single fence belongs to the selected marker; in
        // free-floating mode the fences for all locations stay drawn.
        if (!isFreeFloatingOnly()) {
            Polygon activeGeoFence = getActiveGeoFence();
            if (activeGeoFence != null && activeGeoFence.isVisible()) {
                activeGeoFence.remove();
                setActiveGeoFence(null);
            }
        }
    }

    public void onListClicked(View view) {
        // Opens the list only once elements and booking data are loaded and, when prices are in
        // use outside free-floating mode, one of the two estimate results has arrived; otherwise
        // the tap is ignored.
        if (mapElements != null && bookingData != null
                && (isFreeFloatingOnly() ||
                !getRuntimeConfiguration().getGeneralConfiguration().getUsePrices() ||
                (costEstimateResult != null || estimateResult != null))) {
            Intent i = new Intent(getParent(), MapElementListActivity.class);

            BookDataWrapper data = createBookDataWrapper();
            i.putExtra(MapElementListActivity.EXTRA_BOOK_DATA_WRAPPER, data);

            // Reuses the base class request code REQUEST_PLACES_SEARCH, so the result is handled
            // in super.onActivityResult.
            startActivityForResult(i, REQUEST_PLACES_SEARCH);
            useSlideUpTransition();
        }
    }

    @NonNull
    private BookDataWrapper createBookDataWrapper() {
        return new BookDataWrapper(mapElements, start, end, bookingData, costEstimateResult, estimateResult, getSelectedDriverIdIfPossible(), km);
    }

    private String getSelectedDriverIdIfPossible() {
        return selectedDriver != null ? selectedDriver.getId() : null;
    }

    public void onSearchClicked(View view) {
        GoogleMap googleMap = getGoogleMap();

        // Does nothing until the map exists. The visible bounds go under "lat_lng_bounds", and the
        // book data is added only when elements are loaded.
        if (googleMap != null) {
            LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;


            Intent i = new Intent(getParent(), PlacesSearchActivity.class);
            i.putExtra("lat_lng_bounds", bounds);

            if (mapElements != null) {
                BookDataWrapper data = createBookDataWrapper();
                i.putExtra(PlacesSearchActivity.EXTRA_BOOK_DATA_WRAPPER, data);
            }
            startActivityForResult(i, REQUEST_PLACES_SEARCH);

            useSlideUpTransition();
        }
    }

    @Override
    public void onUpdateLocation(Location location) {
        // Only the first non-null location after none attempts the initial zoom; later updates
        // just replace the stored location.
        boolean lastLocationNull = lastLocation == null;
        lastLocation = location;
        if (lastLocationNull) {
            doInitialZoomIfNotDoneYet();
        }
    }

    /**
     * Called both when the location arrives and when elements arrive, so whichever comes last does
     * the zoom.
     */
    private void doInitialZoomIfNotDoneYet() {
        if (!hasZoomed && lastLocation != null && mapElements != null) {
            zoomToMyLocationAndXMapElements();
        }
    }

    @Override
    public void onMyLocationClicked(View view) {
        setLastUIAction("onMyLocationClicked");
        // With both elements and a location the camera fits the user and nearby elements;
        // otherwise the base behaviour applies.
        if (mapElements != null && lastLocation != null) {

            zoomToMyLocationAndXMapElements();

        } else {
            super.onMyLocationClicked(view);
        }
    }

    private void zoomToMyLocationAndXMapElements() {
        //Sort by distance to last location
        Collections.sort(mapElements, new MapElementComparator(lastLocation));

        LatLng myLatLng = Tools.locationToLatLng(lastLocation);

        // Takes the nearest N elements, N being the configured extract size capped at the list
        // size. Example: extract 5 and 12 elements use indices 4 down to 0, plus the user's
        // position.
        int i = Math.min(getRuntimeConfiguration().getMapConfiguration().getMapOffersInExtract(), mapElements.size());

        // With no elements the camera only moves to the user.
        if (i == 0) {
            hasZoomed = true;
            moveAndZoomToLatLng(myLatLng);
        } else {
            i = i - 1; //Transform i to index
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(myLatLng);
            for (; i >= 0; --i) {
                MapElement mapElement = mapElements.get(i);
                // Elements without a position are left out of the bounds.
                if (mapElement.getPosition() != null) {
                    builder.include(mapElement.getPosition());
                }
            }
            hasZoomed = true;
            Point displaySize = getScreenSize();
            // Fits the bounds into the screen size with 200 px padding, animated over
            // ZOOM_ANIMATION_DURATION.
            getGoogleMap().animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), displaySize.x, displaySize.y, 200), ZOOM_ANIMATION_DURATION, null);
        }
    }

    public void onTimesClicked(View view) {
        setLastUIAction("onTimesClicked");
        showBookingParametersActivity();
    }

    /**
     * Builds the reservation request from a MapElement or a ReservationOffer; any other target
     * gets only customer, times, driver and booking type. For a map element, an Item books that
     * item, a location with exactly one available item books its representative item, and any
     * other location books by location id. An offer books by category and location when
     * class-booked, otherwise by item. In free-floating mode the times are now until now plus the
     * hands-on time, whatever start and end were passed.
     */
    public void makeReservation(Object target, Date start, Date end, int bookingTypeId, String driverId) {
        showProgressDialog(R.string.general_please_wait);

        ReservationRequest request = new ReservationRequest();

        if (target instanceof MapElement) {
            MapElement mapElement = (MapElement) target;
            if (mapElement.getType() == MapElementType.Item) {
                request.setItemId(mapElement.getId());
            } else if (mapElement.getNumberOfAvailableItems() == 1) {
                request.setItemId(mapElement.getRepresentativeItem().getId());
            } else {
                request.setLocationId(mapElement.getId());
            }
            request.setCityId(mapElement.getCityId());
        } else if (target instanceof ReservationOffer) {
            ReservationOffer reservationOffer = (ReservationOffer) target;
            if (reservationOffer.isClassbooked()) {
                request.setCategoryId(reservationOffer.getCategory().getId()).setLocationId(reservationOffer.getLocation().getId());
            } else {
                request.setItemId(reservationOffer.getItem().getId());
            }
            request.setCityId(reservationOffer.getCity().getId());
        }

        request.setCustomerId(getSelectedCustomer().getId());

        if (isFreeFloatingOnly()) {
            request.setFrom(new Date()).setUntil(DateTime.now().plusMinutes(getProviderConfiguration().getReservationParameter().getHandsOnTimeInMinutes()).toDate());
        } else {
            request.setFrom(start).setUntil(end);
        }
        request.setDriverId(driverId);
        request.setReservationType(bookingTypeId);

        // The progress dialog shown above stays open until the offers are opened or an error is
        // shown.
        startReservationRequestRequest(request);
    }

    public void startGetReservationOffersRequest(int id) {
        // Second step: fetches the offers the server produced for the posted request id.
        GetReservationOffers getReservationOffers = new GetReservationOffers(getParent(), id) {
            @SuppressWarnings("unchecked")
            @Override
            protected void deliverResponse(ListResponse<ReservationOffer> response) {
                onMakeReservationSuccessful(response.getListData());
            }

            @Override
            public void deliverRequestError(RequestError error) {
                onError(error);
            }
        };

        addRequestToQueue(getReservationOffers);
    }

    public void startReservationRequestRequest(ReservationRequest request) {
        // First step: posts the request, and the returned id starts the offers request.
        PostReservationRequest postReservationRequest = new PostReservationRequest(getParent(), request) {
            @Override
            public void deliverRequestId(int id) {
                startGetReservationOffersRequest(id);
            }

            @Override
            public void deliverRequestError(RequestError error) {
                onError(error);
            }
        };
        addRequestToQueue(postReservationRequest);
    }

    /**
     * Splits offers by their summary check: NotOk goes to the failed list and any other result
     * counts as OK. An empty response shows the not-available message. When every offer failed,
     * the distinct NotOk checks of all offers, without the summary, become one message line each;
     * two offers failing the same check give one line. Otherwise only the OK offers are opened.
     */
    public void onMakeReservationSuccessful(ArrayList<ReservationOffer> offers) {
        ArrayList<ReservationOffer> okOffers = new ArrayList<>();
        ArrayList<ReservationOffer> notOkOffers = new ArrayList<>();

        if (offers.isEmpty()) {
            onOffersEmpty();
        } else {
            for (ReservationOffer offer : offers) {
                if (offer.getCheckResult().get(CheckResult.summary).equals(CheckResultType.NotOk)) {
                    notOkOffers.add(offer);
                } else {
                    okOffers.add(offer);
                }
            }

            if (okOffers.isEmpty()) {
                setLoading(false);
                hideProgressDialog();
                HashSet<CheckResult> allChecks = new HashSet<>();
                for (ReservationOffer notOkOffer : notOkOffers) {
                    ArrayList<CheckResult> checks = notOkOffer.getCheckResultsForCheckResultType(CheckResultType.NotOk);
                    allChecks.addAll(checks);
                }
                allChecks.remove(CheckResult.summary);
                ArrayList<String> errors = new ArrayList<>();
                for (CheckResult checkResult : allChecks) {
                    errors.add(getString(Tools.getErrorStringRessourceIdForCheckResult(checkResult)));
                }
                showError(TextUtils.join("\n", errors));
            } else {
                openOffers(okOffers);
            }
        }
    }

    public void onOffersEmpty() {
        // Shown when the server returns no offer at all.
        showError(getString(R.string.info_reservation_offer_is_not_available_anymore));
        hideProgressDialog();
    }

    public void openOffers(ArrayList<ReservationOffer> offersToOpen) {
        // One offer opens BookActivity and several open LocationActivity, both with the book data
        // wrapper and REQUEST_OPEN_OFFER. An empty or null list shows the no-item error. The
        // progress dialog is hidden on every path.
        if (offersToOpen != null) {
            if (offersToOpen.size() == 1) {
                Intent intent = new Intent(getParent(), BookActivity.class);
                intent.putExtra("reservationOffer", offersToOpen.get(0));
                intent.putExtra("bookDataWrapper", createBookDataWrapper());
                startActivityForResult(intent, REQUEST_OPEN_OFFER);
                useNextTransition();
            } else if (offersToOpen.size() == 0) {
                showError(R.string.error_message_no_item_found);
            } else {
                Intent intent = new Intent(getParent(), LocationActivity.class);
                intent.putExtra("offers", offersToOpen);
                intent.putExtra("bookDataWrapper", createBookDataWrapper());
                startActivityForResult(intent, REQUEST_OPEN_OFFER);
                useNextTransition();
            }
            hideProgressDialog();
        } else {
            showError(R.string.error_message_no_item_found);
            hideProgressDialog();
        }
    }

    @Override
    protected void onMarkerSelected() {
        // In free-floating mode all location fences are drawn in onGeoFencesReady, so selecting a
        // marker adds none.
        if (!isFreeFloatingOnly()) {
            showGeoFenceForSelectedMapElement();
        }
    }

    @Override
    protected boolean shouldDisplayMapElementsAsStation() {
        return false;
    }

    @Override
    public void onMenuClicked(View view) {
        ((MainActivity) getParent()).openDrawer();
    }

    @Override
    public boolean inDrive() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        log("onActivityResult");
        // A new window from the parameters screen, with km 0 when the extra is missing, is loaded
        // only when start and end are both present. When the customer has drivers it loads only if
        // initializeDriverView allows it. Any other request code or result goes to the base class.
        if (requestCode == REQUEST_NEW_BOOKING_PARAMETERS && resultCode == Activity.RESULT_OK) {
            setLastReloadDateTime(DateTime.now());
            Date start = (Date) data.getSerializableExtra(BookingParametersActivity.EXTRA_DATE_START);
            Date end = (Date) data.getSerializableExtra(BookingParametersActivity.EXTRA_DATE_END);
            int km = data.getIntExtra(BookingParametersActivity.EXTRA_KM, 0);
            if (start != null && end != null) {
                if (getSelectedCustomer().getDrivers() != null) {
                    boolean reload = initializeDriverView(getSelectedCustomer());
                    if (reload) {
                        loadData(start, end, km);
                    }
                } else {
                    loadData(start, end, km);
                }
            }
        } else if (requestCode == REQUEST_OPEN_OFFER && resultCode == BookActivity.RESULT_CODE_ITEM_NOT_AVAILABLE_ANYMORE) {
            setLastReloadDateTime(DateTime.now());
            showInfo(R.string.info_reservation_offer_is_not_available_anymore);
            onReloadClicked(null);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onGeoFencesReady() {
        log("onGeoFencesReady");
        // In free-floating mode every polygon in the activity's list is taken off the map, then a
        // polygon is added for each location id; locations without polygon options are skipped.
        if (isFreeFloatingOnly()) {
            for (Polygon geoFence : getParent().getGeoFences()) {
                geoFence.remove();
            }
            for (Integer locationId : getAllLocationIds()) {
                PolygonOptions polygonOptions = createGeoFencePolygonOptionsForLocation(locationId);
                if (polygonOptions != null) {
                    getParent().getGeoFences().add(getGoogleMap().addPolygon(polygonOptions));
                }
            }
        } else {
            //We show the geo fence for the single selected map element
            showGeoFenceForSelectedMapElement();
        }
    }

    @Override
    public int getMenuItemId() {
        return MainActivity.NEW_RESERVATION_ID;
    }

    @Override
    protected void onTimedReload() {
        if (isFreeFloatingOnly()) {
            onReloadClicked(null);
        } else if (getProviderConfiguration().getReservationParameter().getRestrictionsMinimum() == null) {
            onReloadClicked(null);
        } else {

            DateTime dateTimeStart = new DateTime(start);
            DateTime dateTimeEnd = new DateTime(end);

            DateTime dateTimeEarliestStart = DateTime.now()
                    .withSecondOfMinute(0)
                    .withMillisOfSecond(0)
                    .plusMinutes(getProviderConfiguration().getReservationParameter().getRestrictionsMinimum());
            if (dateTimeEarliestStart.isBefore(dateTimeStart)) {
                onReloadClicked(null);
            } else {

                long reservationLengthInMillis = dateTimeEnd.getMillis() - dateTimeStart.getMillis();

                //Move the start to the next unit after the earliest allowed start and keep the reservation length.
                int minutesPerUnit = getProviderConfiguration().getReservationParameter().getMinutesPerUnit();

                // Rounds the earliest start down to a unit and adds one unit. Example: now
                // 10:07:30 with minimum 30 gives 10:37, which is not before a start of 10:30; with
                // unit 15 the new start is 10:30 plus 15, so 10:45, and a 60 minute window ends at
                // 11:45.
                DateTime dateTimeNewStart = roundToQUnit(dateTimeEarliestStart, minutesPerUnit);
                dateTimeNewStart = dateTimeNewStart.plusMinutes(minutesPerUnit);

                DateTime newEnd = dateTimeNewStart.plus(reservationLengthInMillis);

                loadData(dateTimeNewStart.toDate(), newEnd.toDate(), km);
            }

        }
    }

    @Override
    protected DirectionsMode getDirectionsMode() {
        return DirectionsMode.walking;
    }
}
