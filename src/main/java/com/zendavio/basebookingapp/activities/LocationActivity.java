/*
 * Shows one location's map, its optional remark and its reservation offers, and opens a booking
 * for the offer the user taps. onCreate reads the offers list and BookDataWrapper from the intent,
 * takes the location from the first offer, fills the views and asks the MapView for its map
 * asynchronously. onMapReady places a marker and, after the first layout, loads the geofence,
 * which onGeoFencesReady paints onto the stored map. A tapped offer opens BookActivity for a
 * result; onActivityResult either passes a created reservation back and finishes, or reloads
 * offers through makeReservation, whose new list arrives in openOffers.
 */
package com.zendavio.basebookingapp.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zendavio.androidtools.ViewTools;
import com.zendavio.androidtools.enums.DirectionsMode;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.adapter.OfferAdapter;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.tools.BookDataWrapper;
import com.zendavio.basebookingapp.tools.BookResult;
import com.zendavio.basebookingapp.tools.ImageLoaderTools;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.CostEstimateResult;
import com.zendavio.cocosoftrestapi.entities.Location;
import com.zendavio.cocosoftrestapi.entities.ReservationOffer;
import com.zendavio.cocosoftrestapi.entities.c2_25.EstimateResult;

import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * The LocationActivity enables the user to see the map and add-info of a given location and booking on reservation
 * offers.
 *
 */
public class LocationActivity extends AbstractMakeReservationActivity implements OnMapReadyCallback {

    /**
     * Intent extra keys that the starting activity must fill; onCreate reads element 0 of the
     * offers list, so that list must hold at least one offer.
     */
    public static final String EXTRA_OFFERS = "offers";
    public static final String EXTRA_BOOK_DATA_WRAPPER = "bookDataWrapper";

    private MapView mapView;
    /**
     * Stays null until onMapReady runs, and is then reused by onGeoFencesReady to paint the
     * geofence.
     */
    private GoogleMap map;
    private OfferAdapter offerAdapter;
    private ArrayList<ReservationOffer> offers;
    private Location location;
    private BookDataWrapper bookDataWrapper;

    /**
     * Menu id of the navigate action, added in onCreateOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private final static int NAVIGATE_ID = 1;


    @Override
    protected void onBaseInitialized() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        setTitle(getString(R.string.location_title));

        bookDataWrapper = getIntent().getParcelableExtra(EXTRA_BOOK_DATA_WRAPPER);
        // The cast is unchecked; a missing or empty offers extra makes the get(0) calls below
        // throw.
        offers = (ArrayList<ReservationOffer>) getIntent().getSerializableExtra(EXTRA_OFFERS);

        // location is equal to the one from the offers (assume 1 location is shown)
        location = offers.get(0).getLocation();
        // The first offer's city id is set on the location object, so reloadOffers later passes
        // makeReservation a location that carries that city.
        location.setCityId(offers.get(0).getCity().getId());

        enrichCrashlytics("lastUsedLocationIdForBooking", location.getId());

        TextView tv_title = (TextView) findViewById(R.id.location_textView_title);
        tv_title.setText(location.getName());

        ImageView iv = (ImageView) findViewById(R.id.location_icon_imageView);
        ImageLoaderTools.loadImageForLocation(this, location, iv, true);

        mapView = (MapView) findViewById(R.id.location_mapView_map);
        // MapView needs its lifecycle calls forwarded; onResume, onPause and onDestroy are forwarded
        // below as well.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        // Together with the disabled gestures in onMapReady this keeps the map a static preview
        // rather than an interactive map.
        mapView.setClickable(false);

        ListView listViewOffers = (ListView) findViewById(R.id.location_listView_offers);
        offerAdapter = new OfferAdapter(this, offers, bookDataWrapper);
        listViewOffers.setAdapter(offerAdapter);
        listViewOffers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                setLastUIAction("onOfferItemClicked");
                // The list position indexes straight into the adapter's offers, which openOffers
                // replaces after a reload.
                showBookForOffer(offerAdapter.getItem(i));
            }
        });

        initAddInfo();
        // Stamps the time of this load; the initial offers count as freshly loaded.
        setLastReloadDateTime(DateTime.now());
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

            // The navigate action only appears when the location has a position, so the menu is
            // empty for locations without coordinates.
            if(getPosition() != null) {
                Drawable icon = ViewTools.getTintedDrawable(this, R.drawable.ic_action_directions, R.color.actionbar_text);
                menu.add(0, NAVIGATE_ID, 0, R.string.reservation_detail_navigate).setIcon(icon)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean status = true;
        super.onOptionsItemSelected(item);

        // Navigate starts walking directions to the location's position; status stays true so the
        // click counts as handled.
        if (item.getItemId() == NAVIGATE_ID) {
            LatLng position = getPosition();
            if (position != null) {
                startDirectionsViaIntent(position, DirectionsMode.walking);
            }
        } else {
            status = super.onOptionsItemSelected(item);
        }

        return status;
    }


    /**
     * Generates the analytics string for the given reservation offer.
     *
     * @param offer The offer for which an analytics string should be generated
     * @return The generated analytics string
     */
    private String getAnalyticsStringForOffer(ReservationOffer offer) {
        // Builds nine semicolon-separated fields: type, id, name, latitude, longitude of the
        // category or item, then location id, name, latitude, longitude. For example a class offer
        // for category 12 "Van" at location 7 "Main" without a position gives
        // "Class;12;Van;;;7;Main;;"; class offers never carry coordinates.
        String result = "";
        if (offer.isClassbooked()) {
            result += "Class;";
            result += offer.getCategory().getId() + ";";
            result += offer.getCategory().getName() + ";";
            result += ";;";
        } else {
            result += "Item;";
            result += offer.getItem().getId() + ";";
            result += offer.getItem().getName() + ";";
            if(offer.getItem().getLatestTripEndPosition() != null) {
                result += offer.getItem().getLatestTripEndPosition().getLatitude() + ";";
                result += offer.getItem().getLatestTripEndPosition().getLongitude() + ";";
            } else {
                result += ";;";
            }
        }

        // A location without a position (getPosition accepts one) leaves its two coordinate
        // slots empty, as an item without one does above.
        result += location.getId() + ";";
        result += location.getName() + ";";
        if (location.getPosition() != null) {
            result += location.getPosition().getLatitude() + ";";
            result += location.getPosition().getLongitude();
        } else {
            result += ";";
        }

        return result;
    }

    /**
     * Shows the {@link com.zendavio.basebookingapp.activities.BookActivity} with all important data for the booking.
     *
     * @param item The offer from which all data for the booking is fetched.
     */
    private void showBookForOffer(ReservationOffer item) {
        // A null offer from the adapter does nothing: no analytics event and no BookActivity.
        if (item != null) {
            logEvent("UX", "Offer_selected", getAnalyticsStringForOffer(item));
            Intent intent = new Intent(this, BookActivity.class);
            intent.putExtra("reservationOffer", item);
            intent.putExtra("bookDataWrapper", bookDataWrapper);

            // BookActivity's answer comes back through onActivityResult under REQUEST_OPEN_OFFER.
            startActivityForResult(intent, REQUEST_OPEN_OFFER);
            useNextTransition();
        }
    }

    private void initAddInfo() {
        // A location without a remark hides the whole add-info block instead of showing an empty
        // text.
        if(!location.hasRemark()) {
            findViewById(R.id.location_layout_add_info).setVisibility(View.GONE);
        } else {
            TextView tv_addInfo = (TextView) findViewById(R.id.location_textView_add_info);
            tv_addInfo.setText(location.getRemark());
        }
    }

    @Override
    protected boolean useHomeAsBack() {
        return true;
    }


    @Override
    protected void reload() {
        // Reloading means asking for new offers for the same location and time span.
        reloadOffers();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        useBackTransition();
    }

    @Override
    public void onGeoFencesReady() {
        super.onGeoFencesReady();
        // Draws the loaded geofence for this location on the map and zooms to it around the
        // location's position, which may be null.
        paintGeoFenceAndZoomToIt(location.getId(), map, getPosition());
    }

    @Override
    protected CostEstimateResult getCostEstimateResult() {
        // Both estimate results come from the wrapper passed in by the caller, not from this
        // screen.
        return bookDataWrapper.getCostEstimateResult();
    }

    @Override
    protected EstimateResult getEstimateResult() {
        return bookDataWrapper.getEstimateResult();
    }

    @Override
    protected void onUpdateLocation(android.location.Location location) {
        // location is not needed
    }

    @Override
    public StyleType getStyleType() {
        return StyleType.normal;
    }

    /**
     * If location is still null it is read again from the first offer in the intent; the result is
     * null whenever the location has no position, which hides both the marker and the navigate
     * action.
     */
    private LatLng getPosition() {
        if(location == null) {
            offers = (ArrayList<ReservationOffer>) getIntent().getSerializableExtra(EXTRA_OFFERS);
            location = offers.get(0).getLocation();
        }

        return (location.getPosition() != null) ? location.getPosition().toLatLng() : null;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        googleMap.setMyLocationEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        // Location dot, map toolbar and every gesture are switched off so the map only displays.
        googleMap.getUiSettings().setAllGesturesEnabled(false);

        LatLng position = getPosition();
        if(position != null) {
            googleMap.addMarker(new MarkerOptions().position(position).icon(
                    Tools.getDescriptorForLocation(true, offers.size(), getResources())
            ));
            // Centres the camera on the location at a fixed zoom level of 14.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 14.0F));
        }

        // The listener removes itself on its first call, so the geofence is requested only once,
        // after the map view has been laid out; before Jelly Bean the removal method has the older
        // name.
        mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                if (location.hasGeoFence()) {
                    loadGeoFence(location.getId());
                }
            }
        });
    }

    @Override
    public void loadImage(ImageView imageView) {
        ImageLoaderTools.loadImageForLocation(this, location, imageView, false);
    }

    @Override
    protected  void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_RESERVATION_CREATED from BookActivity means a
        // booking was made: the BookResult is copied onto this activity's own intent and passed
        // back with the same code, so the caller sees it as if it came from here.
        if(requestCode == REQUEST_OPEN_OFFER && resultCode == BookActivity.RESULT_RESERVATION_CREATED) {
            Intent i = getIntent();
            // add booking infos to intent of this activity and finish it again
            BookResult bookResult = (BookResult) data.getSerializableExtra("bookResult");

            i.putExtra("bookResult", bookResult);
            setResult(BookActivity.RESULT_RESERVATION_CREATED, i);
            finish();
        } else if(requestCode == REQUEST_OPEN_OFFER && resultCode == BookActivity.RESULT_CODE_ITEM_NOT_AVAILABLE_ANYMORE) {
            // notice the user that the reservation offer is not available anymore and update the offers
            showInfo(R.string.info_reservation_offer_is_not_available_anymore);
            // makeReservation fetches new offers, and they reach the list through openOffers.
            reloadOffers();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void reloadOffers() {
        // Reuses the start, end, default booking type and driver from the wrapper the screen was
        // opened with.
        makeReservation(
                location,
                bookDataWrapper.getStart(),
                bookDataWrapper.getEnd(),
                bookDataWrapper.getDefaultBookingTypeId(),
                bookDataWrapper.getDriverId()
        );
    }

    @Override
    public void openOffers(ArrayList<ReservationOffer> offersToOpen) {
        // The field is replaced as well as the adapter's data, so later reads of offers, such as
        // the offer count used for the marker in onMapReady, see the new list.
        offers = offersToOpen;
        // The progress dialog is hidden once the new offers arrive, before the list is updated.
        hideProgressDialog();
        offerAdapter.setOffers(offers);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The map view is destroyed after the activity's own teardown, mirroring the forwarding in
        // onResume and onPause.
        mapView.onDestroy();
    }
}
