/*
 * Shows the map elements handed in through a BookDataWrapper extra as a list, and reloads them on
 * request or after a login. A reload sends two requests side by side, one for map elements and one
 * for booking data. The booking data reply may start a third request, for cost estimates. Two
 * flags, shared by these callbacks, hold back onDataReloaded until both halves of the same reload
 * are in. Only then is the adapter rebuilt from the wrapper. A tap on an element either asks for a
 * login first, remembering the element's id, or starts a reservation whose offers open
 * BookActivity or LocationActivity.
 */
package com.zendavio.basebookingapp.activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.adapter.MapElementAdapter;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.fragments.LoginDialogFragment;
import com.zendavio.basebookingapp.tools.BookDataWrapper;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.BookingData;
import com.zendavio.cocosoftrestapi.entities.Category;
import com.zendavio.cocosoftrestapi.entities.CostEstimateResult;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.ReservationOffer;
import com.zendavio.cocosoftrestapi.entities.c2_25.EstimateResult;
import com.zendavio.cocosoftrestapi.requests.GetBookingData;
import com.zendavio.cocosoftrestapi.requests.GetCostEstimates;
import com.zendavio.cocosoftrestapi.requests.GetMapElements;
import com.zendavio.cocosoftrestapi.session.Login;

import java.util.ArrayList;
import java.util.Date;

import org.joda.time.DateTime;

/**
 * Activity shows a list of available map elements.
 */
public class MapElementListActivity extends AbstractMakeReservationActivity {
    /**
     * Extra key under which the caller passes the BookDataWrapper; onCreate reads it and later
     * methods dereference the wrapper without a null check, so the caller has to supply it.
     */
    public static String EXTRA_BOOK_DATA_WRAPPER = "bookDataWrapper";
    /**
     * Key in the login dialog's argument bundle that holds the id of the element tapped in trial
     * mode.
     */
    private static final String KEY_LAST_SELECTED_MAP_ELEMENT_ID = "lastSelectedMapElementId";
    private MapElementAdapter mapElementAdapter;
    private ListView mapElementListView;
    private BookDataWrapper bookDataWrapper;
    /**
     * Arguments of the login dialog, kept after a successful login so the next rebuild can reopen
     * the remembered element; set back to null once read.
     */
    private Bundle loginBundle;
    /**
     * Both flags are cleared at the start of each reload and set by their own callback.
     * estimatesLoaded is also set when estimates are not requested or their request fails.
     */
    private boolean mapElementsLoaded;
    private boolean estimatesLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_element_list);
        bookDataWrapper = getIntent().getParcelableExtra(EXTRA_BOOK_DATA_WRAPPER);
        mapElementListView = (ListView) findViewById(R.id.map_element_list_list_view);
        mapElementListView.setEmptyView(findViewById(R.id.map_element_list_textViewempty));
        mapElementListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes straight into the adapter, whose data is the wrapper's
                // element list.
                MapElement mapElement = mapElementAdapter.getItem(position);
                onMapElementClicked(mapElement);
            }
        });
        initializeView();
        setLastReloadDateTime(DateTime.now());
    }

    private void initializeView() {
        // The time period subtitle is only shown when there is an action bar and the app is not
        // free-floating only.
        if (getSupportActionBar() != null && !isFreeFloatingOnly()) {
            String times = Tools.getStringForTimePeriod(this, bookDataWrapper.getStart(),
                    bookDataWrapper.getEnd());
            getSupportActionBar().setSubtitle(times);
        }
        ArrayList<MapElement> mapElements = bookDataWrapper.getMapElements();
        // A new adapter is built on every call, so this is also how onDataReloaded refreshes the
        // list after a reload.
        mapElementAdapter = new MapElementAdapter(this,
                getRuntimeConfiguration().getGeneralConfiguration().getBaseUrl(), mapElements,
                bookDataWrapper.getCostEstimateResult(), bookDataWrapper.getEstimateResult(),
                getProviderConfiguration().getCurrencySymbol(), getRuntimeConfiguration().getGeneralConfiguration().getUseKM());
        mapElementListView.setAdapter(mapElementAdapter);
    }


    @Override
    public void onLoginSuccessful(Login login, LoginDialogFragment loginDialogFragment) {
        super.onLoginSuccessful(login, loginDialogFragment);
        // Read before the reload starts, so that onDataReloaded can find the element id stored by
        // onMapElementClicked.
        loginBundle = loginDialogFragment.getArguments();
        reloadMapElementsAndEstimates();
    }

    @Override
    protected void reload() {
        reloadMapElementsAndEstimates();
    }

    private void reloadMapElementsAndEstimates() {
        // Captured as finals so every callback of this reload uses the period and km it was
        // started with.
        final Date start = bookDataWrapper.getStart();
        final Date end = bookDataWrapper.getEnd();
        final int km = bookDataWrapper.getKm();
        mapElementsLoaded = false;
        estimatesLoaded = false;
        // On an error from either request the flags stay unset, so the list is not rebuilt; only
        // the error is shown and loading stops.
        GetMapElements getMapElements = new GetMapElements(this, getSelectedCustomer().getId(), start, end) {
            @Override
            protected void deliverResponse(ListResponse<MapElement> response) {
                onMapElementsReady(response.getListData(), start, end);
            }

            @Override
            public void deliverRequestError(RequestError error) {
                onError(error);
                setLoading(false);
            }
        };
        addRequestToQueue(getMapElements);
        GetBookingData getBookingData = new GetBookingData(this, getSelectedCustomer().getId(), start, end) {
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
    }

    /**
     * Category ids are joined with commas for the estimate request, e.g. categories 3 and 7 give
     * "3,7".
     */
    private void onGetBookingDataCompleted(BookingData bookingData, Date from, Date until, int km) {
        bookDataWrapper.setKm(km);
        bookDataWrapper.setBookingData(bookingData);
        ArrayList<Integer> categoryIds = new ArrayList<>();
        for (Category c : bookingData.getCategories()) {
            categoryIds.add(c.getId());
        }
        String categoriesString = TextUtils.join(",", categoryIds);
        // Cost estimates are fetched only when prices are used and the app is not free-floating
        // only. Otherwise, or when they fail, the list is rebuilt without them.
        if (!isFreeFloatingOnly() && getRuntimeConfiguration().getGeneralConfiguration().getUsePrices()) {
            GetCostEstimates getCostEstimates = new GetCostEstimates(this, getSelectedCustomer(), categoriesString,
                    from, until, km, false) {
                @Override
                protected void deliverResponse(CostEstimateResult costEstimateResult) {
                    onCostEstimatesLoaded(costEstimateResult);
                }

                @Override
                public void deliverRequestError(RequestError error) {
                    // A failed estimate request still counts as finished, so the list is rebuilt
                    // with whatever estimate result the wrapper already holds.
                    estimatesLoaded = true;
                    onDataReloaded();
                }
            };
            addRequestToQueue(getCostEstimates);
        } else {
            estimatesLoaded = true;
            onDataReloaded();
        }
    }

    private void onCostEstimatesLoaded(CostEstimateResult costEstimateResult) {
        estimatesLoaded = true;
        bookDataWrapper.setCostEstimateResult(costEstimateResult);
        onDataReloaded();

    }

    /**
     * The wrapper takes the period the request was made for and the selected customer's main
     * driver id, which onMapElementClicked passes on when it starts a reservation.
     */
    private void onMapElementsReady(ArrayList<MapElement> listData, Date start, Date end) {
        mapElementsLoaded = true;
        bookDataWrapper.setStart(start);
        bookDataWrapper.setEnd(end);
        bookDataWrapper.setMapElements(listData);
        bookDataWrapper.setDriverId(getSelectedCustomer().getMainDriverId());
        onDataReloaded();
    }

    /**
     * Rebuilds the list only once both the map elements and the cost estimates of the same reload
     * have arrived, whichever comes first; each reload clears both flags.
     */
    private void onDataReloaded() {
        if (mapElementsLoaded && estimatesLoaded) {
            initializeView();
            // After logging in from trial mode, the element the user had tapped is looked up by id
            // in the fresh list and opened again, once. If that id is no longer in the list, nothing
            // is opened.
            if (loginBundle != null && loginBundle.containsKey(KEY_LAST_SELECTED_MAP_ELEMENT_ID)) {
                int lastSelectedMapElementId = loginBundle.getInt(KEY_LAST_SELECTED_MAP_ELEMENT_ID);
                loginBundle = null;
                for (MapElement mapElement : bookDataWrapper.getMapElements()) {
                    if (mapElement.getId() == lastSelectedMapElementId) {
                        onMapElementClicked(mapElement);
                        break;
                    }
                }
            }
            // Runs after every completed rebuild, whether or not a login took place.
            hideLoginDialog();
        }
    }

    private void onMapElementClicked(MapElement mapElement) {
        // In trial mode no reservation is made; the element id goes into the login dialog's bundle
        // and comes back through onLoginSuccessful.
        if (isInTrialMode()) {
            Bundle bundle = new Bundle();
            bundle.putInt(KEY_LAST_SELECTED_MAP_ELEMENT_ID, mapElement.getId());
            showLoginDialog(bundle);
        } else {
            onMakeReservationClicked(mapElement, bookDataWrapper.getStart(), bookDataWrapper.getEnd(),
                    bookDataWrapper.getDefaultBookingTypeId(), bookDataWrapper.getDriverId());
        }
    }

    @Override
    protected void onUpdateLocation(Location location) {
        // The adapter only exists once initializeView has run, hence the null check.
        if (mapElementAdapter != null) {
            mapElementAdapter.setLocation(location);
        }
    }

    @Override
    protected void onBaseInitialized() {
        // no code needed here
    }

    @Override
    protected boolean useHomeAsBack() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        useSlideDownTransition();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is the one used by openOffers. An item no longer available removes
        // the offer's item from the list and shows a notice. Any other result goes to the base
        // class.
        if (requestCode == REQUEST_OPEN_OFFER
                && resultCode == BookActivity.RESULT_CODE_ITEM_NOT_AVAILABLE_ANYMORE) {
            if (data != null && data.hasExtra("item_id")) {
                // The -1 default is never used, because hasExtra was checked just before.
                mapElementAdapter.deleteMapElementByItemId(data.getIntExtra("item_id", -1));
                mapElementAdapter.notifyDataSetChanged();
            }
            // The notice is shown even when no item id came back and the list is left unchanged.
            showInfo(R.string.info_reservation_offer_is_not_available_anymore);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected CostEstimateResult getCostEstimateResult() {
        return bookDataWrapper.getCostEstimateResult();
    }

    @Override
    protected EstimateResult getEstimateResult() {
        return bookDataWrapper.getEstimateResult();
    }

    @Override
    public StyleType getStyleType() {
        return StyleType.normal;
    }

    @Override
    public void openOffers(ArrayList<ReservationOffer> offersToOpen) {

        // Exactly one offer opens BookActivity with it, several open LocationActivity to choose
        // from, and none or a null list shows an error. Both activities receive the wrapper and
        // report back under REQUEST_OPEN_OFFER, and every branch hides the progress dialog.
        if (offersToOpen != null) {
            if (offersToOpen.size() == 1) {
                Intent intent = new Intent(this, BookActivity.class);
                intent.putExtra("reservationOffer", offersToOpen.get(0));
                intent.putExtra("bookDataWrapper", bookDataWrapper);
                startActivityForResult(intent, REQUEST_OPEN_OFFER);
                useNextTransition();
            } else if (offersToOpen.size() == 0) {
                showError(R.string.error_message_no_item_found);
            } else {
                Intent intent = new Intent(this, LocationActivity.class);
                intent.putExtra("offers", offersToOpen);
                intent.putExtra("bookDataWrapper", bookDataWrapper);
                startActivityForResult(intent, REQUEST_OPEN_OFFER);
                useNextTransition();
            }
            hideProgressDialog();
        } else {
            showError(R.string.error_message_no_item_found);
            hideProgressDialog();
        }
    }

    /**
     * Returns the chosen element to the caller inside this activity's own intent with RESULT_OK,
     * then closes.
     */
    public void onFindMapElementClicked(MapElement mapElement) {
        Intent intent = getIntent();
        intent.putExtra("mapelement", (Parcelable) mapElement);
        setResult(RESULT_OK, intent);
        finish();
        useBackTransition();
    }
}
