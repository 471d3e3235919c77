/*
 * Shows bookable map elements and optional overlay layers on a Google map inside a fragment, with
 * a bottom info window for the selected marker. After initialize binds the views, the lifecycle
 * callbacks forward to the MapView, and getMapAsync leads to onMapReady, which places the camera,
 * attaches listeners, applies the map layout, loads layers and then hands off to subclasses
 * through onMapInitReady. Map elements use one ClusterManager that is rebuilt on each
 * showMapElementsOnMap call. Each visible layer gets its own ClusterManager and renderer keyed by
 * layer id, and its items are re-filtered to the viewport on every camera change. The shared
 * selectedClusterItem drives marker icons, info windows, FAB actions and distance dialogs, and it
 * suspends the timer-driven reload that onResume starts and onPause cancels.
 */
package com.zendavio.basebookingapp.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.github.mrengineer13.snackbar.SnackBar;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.zendavio.androidtools.GeneralTools;
import com.zendavio.androidtools.ViewTools;
import com.zendavio.androidtools.enums.DirectionsMode;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractLocationListenerActivity;
import com.zendavio.basebookingapp.activities.MapLayoutSettingActivity;
import com.zendavio.basebookingapp.enums.ImageSize;
import com.zendavio.basebookingapp.layers.GetLayerDataRequest;
import com.zendavio.basebookingapp.layers.Layer;
import com.zendavio.basebookingapp.layers.LayerData;
import com.zendavio.basebookingapp.layers.LayerElement;
import com.zendavio.basebookingapp.layers.LayerElementRenderer;
import com.zendavio.basebookingapp.tools.CacheAdapter;
import com.zendavio.basebookingapp.tools.ImageLoaderTools;
import com.zendavio.basebookingapp.tools.LatLngZoom;
import com.zendavio.basebookingapp.tools.MapElementRenderer;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.CostEstimate;
import com.zendavio.cocosoftrestapi.entities.CostEstimateResult;
import com.zendavio.cocosoftrestapi.entities.Item;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.entities.c2_25.EstimateResult;
import com.zendavio.cocosoftrestapi.entities.c2_25.PriceInfo;
import com.zendavio.cocosoftrestapi.enums.CustomerState;
import com.zendavio.cocosoftrestapi.enums.DeviceType;
import com.zendavio.cocosoftrestapi.enums.MapElementType;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTime;

/**
 *
 * To initialize the layout of this fragment you have to call the method @initialize()
 *
 */
public abstract class AbstractMapFragment extends AbstractWebserviceFragment
        implements OnMapReadyCallback, GoogleMap.OnMapClickListener, GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMarkerClickListener, ClusterManager.OnClusterItemClickListener<MapElement>,
        ClusterManager.OnClusterClickListener<MapElement>, View.OnClickListener {

    /**
     * Serves both as the timer's repeat interval and as the age after which onResume treats the
     * last reload as stale and reloads at once.
     */
    public static final int RELOAD_PERIOD               = 40000; // ms
    /**
     * Request code for the map layout settings screen; a RESULT_OK under this code makes
     * onActivityResult re-apply the layout.
     */
    public static final int REQUEST_MAP_LAYOUT_SETTINGS = 2345;
    /**
     * Request code for a places search; onActivityResult reads the extras "viewport", "lat_lng" or
     * "mapelement" from its result, in that order of preference.
     */
    public static final int REQUEST_PLACES_SEARCH       = 3456;
    /**
     * Duration of the camera animations in onClusterClicked and moveAndZoomToLatLng.
     */
    public static final int ZOOM_ANIMATION_DURATION     = 300; // ms

    private MapView mapView;
    private GoogleMap googleMap;
    private ClusterManager<MapElement> mClusterManager;
    /**
     * Set to now by initialize and changeable through setLastReloadDateTime; onResume uses it to
     * compute the delay before the first timed reload.
     */
    private DateTime lastReloadDateTime;
    private MapElementRenderer mapElementRenderer;
    private Timer reloadTimer;
    private TimerTask reloadTimerTask;
    private View infoWindowMapElement;
    /**
     * Holds either a MapElement or a LayerElement. Null means nothing is selected, and only then
     * does the timer task call onTimedReload.
     */
    private ClusterItem selectedClusterItem;
    private View view;
    /**
     * At most one geofence polygon is tracked; showGeoFenceForLocation removes the previous
     * polygon before it draws a new one.
     */
    private Polygon activeGeoFence;
    /**
     * Keyed by layer id. loadLayers clears it, and showLayerOnMap adds entries only for layers
     * that the map layout marks as visible.
     */
    private SparseArray<ClusterManager<LayerElement>> layerClusterManagerMap;
    /**
     * Kept in step with layerClusterManagerMap so paintMarkerForClusterItem can find a layer
     * element's marker through the element's layer id.
     */
    private SparseArray<LayerElementRenderer> layerElementRendererMap;
    private View controlsLayout;
    private View mapLayerInfoWindowLayout;
    /**
     * Appended from the loadLayers background thread and iterated on the UI thread in
     * onCameraChange, which is why a copy-on-write list is used.
     */
    private CopyOnWriteArrayList<LayerData> layerDataList;
    /**
     * Null until the first onCameraChange call.
     */
    private CameraPosition lastCameraPosition;
    /**
     * Refreshed from the map on each camera change; it stays 0 until the first one.
     */
    private float maxZoomLevel;

    /**
     * Lower bound of the zoom that moveAndZoomToLatLng applies, so that jumping to an element
     * never leaves the camera zoomed out further than this.
     */
    private static float MAP_ELEMENT_ZOOM = 14f;
    /**
     * Zoom used when a places search returns only a point and no viewport.
     */
    private static final float DEFAULT_PLACES_ZOOM = 15f;

    public CameraPosition getLastCameraPosition() {
        return lastCameraPosition;
    }

    public float getMaxZoomLevel() {
        return maxZoomLevel;
    }

    protected abstract void onReload();

    /**
     * Runs on the UI thread from the reload timer, and only while no marker is selected.
     */
    protected abstract void onTimedReload();

    /**
     * Last step of onMapReady. By then the map, listeners, layout and map-element cluster manager
     * exist, so subclasses can call showMapElementsOnMap here.
     */
    protected abstract void onMapInitReady();

    /**
     * Called by onFabClicked when the selection is a MapElement, whether the FAB or the info
     * window image was tapped.
     */
    protected abstract void onMapElementFabClicked(MapElement mapElement);

    /**
     * The returned drawable is set on the map-element FAB every time fillMapElementInfoWindow
     * runs.
     */
    protected abstract int getFABImageResForMapElement(MapElement mapElement);

    /**
     * When this returns true, onCameraChange skips logging the visible bounds.
     */
    public abstract boolean inDrive();

    /**
     * When true, elements with a single available item are still shown in station form, without
     * item title, fuel level or price.
     */
    protected abstract boolean shouldDisplayMapElementsAsStation();

    /**
     * Called from selectMarkerOnMap after selectedClusterItem already points to the new item.
     */
    protected abstract void onMarkerSelected();

    /**
     * Called from deselectMarkerOnMap before the old marker is repainted as unselected.
     */
    protected abstract void onDeselectMarker();

    /**
     * Travel mode handed to startDirectionsViaIntent by the layer-element FAB and by the distance
     * dialog.
     */
    protected abstract DirectionsMode getDirectionsMode();

    /**
     * Default null leaves this price source unused. fillMapElementInfoWindow checks this and
     * getEstimateResult in turn, so a price from the second source overwrites one from the first.
     */
    protected CostEstimateResult getCostEstimateResult() {
        return null;
    }

    protected EstimateResult getEstimateResult() {
        return null;
    }

    /**
     * Reached through onClick when the menu image in the controls layout is tapped.
     */
    public abstract void onMenuClicked(View view);

    public abstract void onGeoFencesReady();

    /**
     * mapView is set only by initialize, so initialize has to run before this point or the map is
     * never created and onMapReady never fires.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mapView != null) {
            mapView.onCreate(savedInstanceState);
            mapView.getMapAsync(this);
        }
    }

    /**
     * Must run before onActivityCreated, because it sets mapView and the root view that every
     * later findViewById goes through. Setting lastReloadDateTime to now makes the first timed
     * reload in onResume wait a full RELOAD_PERIOD.
     */
    public void initialize(View view) {
        this.view = view;
        mapView = (MapView) view.findViewById(R.id.map_mapView);
        setLastReloadDateTime(DateTime.now());
        layerClusterManagerMap = new SparseArray<>();
        layerElementRendererMap = new SparseArray<>();

        View fab = view.findViewById(R.id.map_info_window_fab);
        View fabMapLayerElement = view.findViewById(R.id.map_layer_info_window_fab);

        paintIconInFAB(fab);
        paintIconInFAB(fabMapLayerElement);

        paintIconInView(view.findViewById(R.id.map_info_window_imageView_distance));
        paintIconInView(view.findViewById(R.id.map_info_window_imageView_fuel_level));
        paintIconInView(view.findViewById(R.id.map_info_window_imageView_remark));
        paintIconInView(view.findViewById(R.id.map_layer_info_window_imageView_desc));
        paintIconInView(view.findViewById(R.id.map_layer_info_window_imageView_distance));

        View layers_view = view.findViewById(R.id.map_imageView_layers);
        View reload_view = view.findViewById(R.id.map_imageView_reload);
        View mylocation_view = view.findViewById(R.id.map_imageView_myLocation);
        View menu_view = view.findViewById(R.id.map_imageView_menu);

        infoWindowMapElement = view.findViewById(R.id.map_info_window);
        controlsLayout = view.findViewById(R.id.map_controls_layout);
        mapLayerInfoWindowLayout = view.findViewById(R.id.map_layer_info_window);

        // The four control images share this fragment as their listener; onClick tells them apart
        // by view id.
        layers_view.setOnClickListener(this);
        reload_view.setOnClickListener(this);
        mylocation_view.setOnClickListener(this);
        menu_view.setOnClickListener(this);

        paintIconInView(layers_view);
        paintIconInView(menu_view);
        paintIconInView(mylocation_view);
        paintIconInView(reload_view);

        // The FAB and both info window images all lead to onFabClicked, which acts on whatever is
        // currently selected rather than on the view that was tapped.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFabClicked();
            }
        });

        view.findViewById(R.id.map_info_window_imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFabClicked();
            }
        });

        view.findViewById(R.id.map_layer_info_window_imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFabClicked();
            }
        });

        fabMapLayerElement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMapLayerElementFabClicked();
            }
        });
    }

    /**
     * Kept as its own entry point for the layer info window FAB but acts exactly like
     * onFabClicked.
     */
    private void onMapLayerElementFabClicked() {
        onFabClicked();
    }

    /**
     * Reservation used to decide how map element markers are painted.
     *
     * @return Reservation Object, null if there is none
     */
    public Reservation getReservation() {
        return null;
    }

    /**
     * Subclasses call this after a reload so that the next onResume measures the timer delay from
     * that moment.
     */
    public void setLastReloadDateTime(DateTime lastReloadDateTime) {
        this.lastReloadDateTime = lastReloadDateTime;
    }


    /**
     * A new Timer is built on every resume because onPause cancels the previous one, and a
     * cancelled Timer cannot schedule again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }

        try {
            reloadTimer = new Timer();
            // The task runs on the Timer thread, so it posts to the UI thread before it reads the
            // selection or touches any view.
            reloadTimerTask = new TimerTask() {
                @Override
                public void run() {
                    getParent().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getSelectedClusterItem() == null) {
                                onTimedReload();
                            }
                        }
                    });
                }
            };
            // Example: the last reload was 10 s ago, so the assumed time is now minus 40 s and the
            // last reload is 30 s after it; the delay becomes 30000 ms, and the next reload lands
            // 40 s after the previous one. A reload older than 40 s gives delay 0.
            long delay = RELOAD_PERIOD;
            if (lastReloadDateTime != null) {
                log("LastReloadTime: " + lastReloadDateTime.toString());
                DateTime assumedLastReloadDateTime = DateTime.now().minusMillis(RELOAD_PERIOD);
                log("assumedLastReloadDateTime: " + assumedLastReloadDateTime.toString());
                if (lastReloadDateTime.isBefore(assumedLastReloadDateTime)) {
                    delay = 0;
                } else {
                    delay = lastReloadDateTime.getMillis() - assumedLastReloadDateTime.getMillis();
                }
            }
            log("scheduled timer with delay: " + delay);

            // Repeats every RELOAD_PERIOD after the first delay. Timer.schedule with a period
            // measures each delay from the previous run.
            reloadTimer.schedule(reloadTimerTask, delay, RELOAD_PERIOD);
        } catch (IllegalStateException e) {
            log("resume error");
        }
    }

    /**
     * Cancelling stops further runs. The field keeps the dead timer until onResume replaces it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
        try {
            if (reloadTimer != null) {
                reloadTimer.cancel();
            }
        } catch (Exception e) {
            // Do nothing
        }

    }

    /**
     * Does nothing when nothing is selected. A MapElement goes to the subclass hook, and a
     * LayerElement starts directions to its position.
     */
    private void onFabClicked () {
        setLastUIAction("onFabClicked");
        if (selectedClusterItem != null) {
            logClusterItemEvent("UX", "FAB_clicked", selectedClusterItem);

            if (selectedClusterItem instanceof MapElement) {
                MapElement clusterItem = (MapElement) selectedClusterItem;
                onMapElementFabClicked(clusterItem);
            }
            if (selectedClusterItem instanceof LayerElement) {
                startDirectionsViaIntent(selectedClusterItem.getPosition(), getDirectionsMode());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    /**
     * The hosting activity must be an AbstractLocationListenerActivity, or this cast throws
     * ClassCastException.
     */
    @Override
    public AbstractLocationListenerActivity getParent() {
        return (AbstractLocationListenerActivity) super.getParent();
    }

    /**
     * Distance is in metres from Location.distanceTo, truncated to int, and -1 when no current
     * location is known. Any exception is swallowed so that analytics never interrupts a tap.
     */
    private void logClusterItemEvent(String category, String action, ClusterItem clusterItem) {
        int distance = -1;
        try {
            if (getCurrentLocation() != null)
                distance = (int) getCurrentLocation().distanceTo(
                        Tools.latLngToLocation(clusterItem.getPosition()));
            logEvent(category, action, clusterItem, distance);
        } catch (Exception e) {
            // do nothing
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }


    /**
     * Declared final so that subclasses cannot replace the setup order; they extend it through
     * onMapInitReady instead.
     */
    @Override
    public final void onMapReady(GoogleMap googleMap) {
        log("onMapReady");
        this.googleMap = googleMap;
        slideViewFromBottom(view.findViewById(R.id.map_controls_layout));

        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);

        // The camera first tries the position cached by onCameraChange. If that move throws, the
        // code falls back to the configured start viewport and then to the configured center.
        LatLngZoom latLngZoom = CacheAdapter.getLatLngZoom(getParent());
        try {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLngZoom.getLatLng(), latLngZoom
                    .getZoom()));
        } catch (Exception e) {
            // Move camera fails, if no lat lng and zoom cannot be fetched from cache
            ArrayList<LatLng> mapStartViewPort = getRuntimeConfiguration().getMapConfiguration()
                    .getMapStartViewPort();
            if (mapStartViewPort != null) {
                log("zooming to MapStartViewPort");
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (LatLng latLng : mapStartViewPort) {
                    builder.include(latLng);
                }
                // Giving newLatLngBounds explicit width and height lets it work before the map
                // view has been laid out; the padding is 0.
                Point size = getScreenSize();
                int width = size.x;
                int height = size.y;
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), width, height, 0));
            } else {
                log("zooming to MapStartLatLngCenter");
                // The configured start zoom is truncated to a whole zoom level through intValue.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(getRuntimeConfiguration()
                        .getMapConfiguration().getMapStartLatLngCenter(), getRuntimeConfiguration()
                        .getMapConfiguration().getMapStartZoom().intValue()));
            }
        }

        // Set listeners for map clicks, camera changes and marker clicks
        googleMap.setOnMapClickListener(this);
        googleMap.setOnCameraChangeListener(this);
        googleMap.setOnMarkerClickListener(this);

        // The my-location layer is enabled here only if permission is already granted;
        // onLocationPermissionGranted enables it later otherwise.
        if (hasLocationPermission()) {
            googleMap.setMyLocationEnabled(true);
        }

        // layoutMap needs googleMap to be set, and setupMapElementClusterer must run before
        // onMapInitReady so subclasses find a cluster manager ready.
        layoutMap();
        setupMapElementClusterer();
        onMapInitReady();
    }

    /**
     * Replaces the whole set of map elements: it clears the selection, removes the old markers and
     * builds a fresh ClusterManager and renderer. It requires onMapReady to have run. Elements
     * without a GPS position are dropped; for example, 5 elements with one lacking a position put
     * 4 on the map.
     */
    public void showMapElementsOnMap(ArrayList<MapElement> listData) {
        deselectSelectedClusterItem();
        clearMarkerFromClusterManager(mClusterManager);
        setupMapElementClusterer();

        ArrayList<MapElement> legalMapElements = new ArrayList<MapElement>();
        for (MapElement mapElement : listData) {
            if (mapElement.getGPSPosition() != null) {
                legalMapElements.add(mapElement);
            }
        }

        mClusterManager.addItems(legalMapElements);
        mClusterManager.cluster();
    }

    /**
     * Removes the markers currently drawn for single items and for clusters from the map, then
     * empties the manager's item set.
     */
    public void clearMarkerFromClusterManager(ClusterManager<?> clusterManager) {
        Collection<Marker> markers = clusterManager.getMarkerCollection().getMarkers();
        for (Marker marker : markers) {
            marker.remove();
        }

        Collection<Marker> clusterMarkers = clusterManager.getClusterMarkerCollection().getMarkers();
        for (Marker marker : clusterMarkers) {
            marker.remove();
        }

        clusterManager.clearItems();
    }

    /**
     * Tears down all layer managers and renderers on the calling thread, then resolves each layer
     * on a new background thread. A cache hit goes straight to onLayerDataLoaded on that thread; a
     * miss goes through loadLayerData.
     */
    public void loadLayers () {
        log("loadLayers");

        // Remove all markers from all cluster managers
        for (ClusterManager<LayerElement> layerElementClusterManager : getAllLayerElementClusterManagers()) {
            clearMarkerFromClusterManager(layerElementClusterManager);
        }
        // After this clear, showLayerOnMap recreates entries only for layers that are visible in
        // the current map layout.
        layerClusterManagerMap.clear();
        layerElementRendererMap.clear();

        new Thread(new Runnable() {
            @Override
            public void run() {
                HashSet<LayerData> allLayerData = CacheAdapter.getAllLayerData(getParent());
                for (final Layer layer : getLayers()) {
                    boolean found = false;
                    for (LayerData layerData : allLayerData) {
                        if (layerData.getLayer().equals(layer)) {
                            // Layer Data exists in cache, get it from there
                            onLayerDataLoaded(layerData);
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        // Layer Data not found, load it from web
                        loadLayerData(layer);
                    }
                }
            }
        }).start();
    }

    /**
     * Checks the cache itself as well, so it can also be called directly. On a miss, a Volley
     * request is queued whose response feeds onLayerDataLoaded; an error is left to the base
     * request's handling, and nothing is drawn for that layer.
     */
    public void loadLayerData(Layer layer) {
        log("loadLayerData");
        LayerData layerData = CacheAdapter.getLayerData(getParent(), layer);
        if (layerData == null) {
            GetLayerDataRequest layerDataRequest = new GetLayerDataRequest(layer) {
                @Override
                protected void deliverResponse(LayerData layerData) {
                    onLayerDataLoaded(layerData);
                }

                @Override
                public void deliverError(VolleyError error) {
                    super.deliverError(error);
                }
            };
            addRequestToQueue(layerDataRequest);
        } else {
            onLayerDataLoaded(layerData);
        }
    }

    /**
     * This may run on the background thread from loadLayers, so only the cache and list are
     * updated here; the list is copied on write, so the UI thread may iterate it meanwhile.
     * Drawing is posted to the UI thread, and only for layers the map layout marks as visible.
     */
    private void onLayerDataLoaded(final LayerData layerData) {
        log("onLayerDataLoaded");

        // Add layer data to cache and local list
        if (layerDataList == null) {
            layerDataList = new CopyOnWriteArrayList<LayerData>();
        }
        CacheAdapter.addLayerData(getParent(), layerData);
        layerDataList.add(layerData);

        // Add layer data to map if layer is marked as active in map layout
        ArrayList<Integer> visibleMapLayers = getMapLayout().getVisibleMapLayers(getLayers());
        if (visibleMapLayers.contains(layerData.getLayer().getId())) {
            getParent().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLayerOnMap(layerData);
                }
            });
        }

        log("onLayerDataLoaded - finished");
    }

    /**
     * A tap on empty map area clears the selection.
     */
    @Override
    public void onMapClick(LatLng position) {
        deselectSelectedClusterItem();
    }

    /**
     * Repaints the old marker as unselected before the field is nulled. It hides both info windows
     * and slides the controls back in. With nothing selected, only the views change.
     */
    public void deselectSelectedClusterItem() {
        deselectMarkerOnMap(selectedClusterItem);
        setInfoWindowVisible(false);
        slideViewToBottom(mapLayerInfoWindowLayout);
        slideViewFromBottom(controlsLayout);
        selectedClusterItem = null;
    }

    public ClusterItem getSelectedClusterItem() {
        return selectedClusterItem;
    }

    /**
     * The layout settings result re-applies traffic, map type and layers. A places search prefers
     * a viewport fitted with 50 px padding, then a single point at DEFAULT_PLACES_ZOOM, then a map
     * element. Other request codes go to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        log("onActivityResult");
        if (requestCode == REQUEST_MAP_LAYOUT_SETTINGS && resultCode == android.app.Activity.RESULT_OK) {
            layoutMap();
        } else if (requestCode == REQUEST_PLACES_SEARCH && resultCode == android.app.Activity.RESULT_OK) {
            LatLngBounds viewPort = data.getParcelableExtra("viewport");
            if (viewPort != null) {
                Point screenSize = getScreenSize();
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(viewPort, screenSize.x,
                        screenSize.y, 50));
            } else if (data.hasExtra("lat_lng")) {
                LatLng latLng = data.getParcelableExtra("lat_lng");
                if (latLng != null) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, DEFAULT_PLACES_ZOOM));
                }
            } else if (data.hasExtra("mapelement")) {
                if (googleMap != null) {
                    // Zooming to the maximum first means the chosen element is drawn as a single
                    // marker rather than inside a cluster when it is selected.
                    googleMap.moveCamera(CameraUpdateFactory.zoomTo(googleMap.getMaxZoomLevel()));
                }
                // Map element chosen in the search result
                MapElement mapElement = data.getParcelableExtra("mapelement");

                // Selects through the same path as a marker tap, so the info window opens and the
                // camera moves to the element once the window has slid in.
                onClusterItemClick(mapElement);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Keeps only items inside the map's current visible bounds. For example, with 200 layer
     * elements of which 12 are on screen, only those 12 are handed to the cluster manager. Called
     * from showLayerOnMap and on every camera change.
     */
    private ArrayList<LayerElement> filterVisibleClusterItems(ArrayList<LayerElement> clusterItems) {
        ArrayList<LayerElement> visibleItems = new ArrayList<LayerElement>();
        LatLngBounds latLngBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;

        for (LayerElement clusterItem : clusterItems) {
            // Only add mapElements to the visible items list, which are within current viewport.
            // No need to cluster mapItems that are not in current bounds.
            if (latLngBounds.contains(clusterItem.getPosition())) {
                visibleItems.add(clusterItem);
            }
        }

        return visibleItems;
    }

    /**
     * Must run on the UI thread, which is why onLayerDataLoaded posts it. The manager is not
     * registered as a map listener, so onMarkerClick and onCameraChange forward events to it by
     * hand.
     */
    private void showLayerOnMap(LayerData layerData) {
        ClusterManager<LayerElement> clusterManager = new ClusterManager<LayerElement>(getParent(), googleMap);
        LayerElementRenderer layerElementRenderer = new LayerElementRenderer(this, googleMap, layerData.getLayer(), clusterManager);
        layerElementRendererMap.put(layerData.getLayer().getId(), layerElementRenderer);
        clusterManager.setRenderer(layerElementRenderer);

        // only add layerElements to clusterManager, which are in current viewport
        clusterManager.addItems(filterVisibleClusterItems(layerData.getLayerElements()));

        clusterManager.cluster();
        // A tap on a layer element opens the layer info window and selects the element; returning
        // true marks the click as handled.
        clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<LayerElement>() {
            @Override
            public boolean onClusterItemClick(LayerElement layerElement) {
                showInfoWindowForLayerElement(layerElement);
                selectMarkerOnMap(layerElement);
                return true;
            }
        });
        clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<LayerElement>() {
            @Override
            public boolean onClusterClick(Cluster<LayerElement> cluster) {
                return onClusterClicked(cluster);
            }
        });

        layerClusterManagerMap.put(layerData.getLayer().getId(), clusterManager);
    }

    /**
     * Reads the map layout settings for traffic and map type, then reloads layers so that changes
     * in layer visibility take effect.
     */
    private void layoutMap() {
        googleMap.setTrafficEnabled(getMapLayout().isShowTraffic());
        googleMap.setMapType(getMapLayout().getGoogleMapType());
        loadLayers();
    }

    /**
     * Each call creates a new manager and renderer, so the old manager's markers have to be
     * cleared first, as showMapElementsOnMap does. Cluster and item taps reach this fragment's
     * onClusterClick and onClusterItemClick.
     */
    private void setupMapElementClusterer() {
        mClusterManager = new ClusterManager<MapElement>(getParent(), googleMap);
        mClusterManager.setOnClusterItemClickListener(this);
        mClusterManager.setOnClusterClickListener(this);
        mapElementRenderer = new MapElementRenderer(this, googleMap, mClusterManager);
        mClusterManager.setRenderer(mapElementRenderer);
    }

    /**
     * The map may not exist yet, so the my-location layer is enabled only when it does. The
     * activity then checks the device location settings.
     */
    public void onLocationPermissionGranted() {
        log("onLocationPermissionGranted");
        if (googleMap != null) {
            googleMap.setMyLocationEnabled(true);
        }
        getParent().checkForLocationSettings();
    }

    /**
     * Shows a snackbar whose action opens the system location settings.
     */
    public void onLocationUnavailable() {
        showError(getString(R.string.map_location_services_deactivated_message), getString(R.string.general_settings), new SnackBar.OnMessageClickListener() {
            @Override
            public void onMessageClick(Parcelable token) {
                getParent().openLocationSettings();
            }
        });
    }

    /**
     * With no fix yet and no listener running, location updates are started. With a fix and a
     * ready map, the camera moves to it. With no fix while updates are already running, nothing
     * happens.
     */
    public void onLocationAvailable() {
        if (getCurrentLocation() == null && !getParent().isListeningForLocationUpdates()) {
            getParent().startListeningForLocationUpdates();
        } else if (getCurrentLocation() != null && googleMap != null) {
            // Move and zoom to my location, if it is available
            moveAndZoomToLatLng(new LatLng(getCurrentLocation().getLatitude(), getCurrentLocation()
                    .getLongitude()));
        }
    }

    /**
     * Gets called by myLocation button.
     */
    public void onMyLocationClicked(View view) {
        log("onMyLocationClicked");
        getParent().requestLocationPermission();
    }

    @Override
    public void onLocationPermissionRefused() {
        log("onLocationPermissionRefused");
        showError(getString(R.string.map_location_services_deactivated_message), getString(R.string.general_settings), new SnackBar.OnMessageClickListener() {
            @Override
            public void onMessageClick(Parcelable token) {
                getParent().openLocationSettings();
            }
        });
    }

    /**
     * Null is ignored. The previous selection is repainted as unselected first, so only one marker
     * carries the selected icon at a time.
     */
    public void selectMarkerOnMap(ClusterItem clusterItem) {
        log("selectMarkerOnMap: " + clusterItem);
        if (clusterItem != null) {
            if (selectedClusterItem != null) {
                deselectMarkerOnMap(selectedClusterItem);
            }
            selectedClusterItem = clusterItem;
            onMarkerSelected();
            logClusterItemEvent("UX", "Marker_selected", clusterItem);
            paintMarkerForClusterItem(selectedClusterItem, true);
        }
    }

    /**
     * Repaints only when the renderer currently holds a marker for the item. For a layer element
     * whose renderer entry is gone, the map lookup returns null; the resulting exception is caught
     * and printed, like any other here.
     */
    private void paintMarkerForClusterItem(ClusterItem clusterItem, boolean selected) {
        try {
            if (clusterItem instanceof MapElement) {
                MapElement mapElement = (MapElement) clusterItem;
                Marker marker = mapElementRenderer.getMarker(mapElement);
                if (marker != null) {
                    boolean keymanager = isKeymanager();
                    marker.setIcon(Tools.getDescriptorForMapElement(mapElement, selected, keymanager, getResources()));
                }
            } else if (clusterItem instanceof LayerElement) {
                LayerElement layerElement = (LayerElement) clusterItem;
                LayerElementRenderer layerElementRenderer = layerElementRendererMap.get(layerElement.getLayerId());
                Marker marker = layerElementRenderer.getMarker(layerElement);
                if (marker != null) {
                    marker.setIcon(layerElementRenderer.getBitmapDescriptorForLayerElement(selected, getResources()));
                }
            }
        } catch (Exception e) {
            // Just to be sure not to crash
            e.printStackTrace();
        }
    }

    /**
     * True only when a reservation exists and its device capabilities report the Keymanager device
     * type. The flag selects the marker icon variant.
     */
    private boolean isKeymanager() {
        boolean keymanager;
        Reservation res = getReservation();
        if (res != null) {
            keymanager = res.getDeviceCapabilities() != null &&
                    res.getDeviceCapabilities().getDeviceType() == DeviceType.Keymanager;
        } else {
            keymanager = false;
        }
        return keymanager;
    }

    /**
     * Fills the window before it slides in, and hides the controls and the layer window so only
     * one bottom panel is shown.
     */
    private void showInfoWindowForMapElement(MapElement mapElement) {
        fillInfoWindow(mapElement);
        setInfoWindowVisible(true);
        slideViewToBottom(controlsLayout);
        slideViewToBottom(mapLayerInfoWindowLayout);
    }

    private void showInfoWindowForLayerElement(LayerElement layerElement) {
        slideViewFromBottom(mapLayerInfoWindowLayout);
        fillInfoWindow(layerElement);
        slideViewToBottom(controlsLayout);
        slideViewToBottom(infoWindowMapElement);
    }

    /**
     * Both distance layouts get the listener so either info window can start the navigation
     * prompt. Distance text is reset to unknown here; fillInfoWindow then lets fillDistanceView
     * overwrite it.
     */
    private void fillLayerElementInfoWindow(LayerElement layerElement) {
        TextView titleTextView = (TextView) view.findViewById(R.id.map_layer_info_window_textView_title);
        TextView descTextView = (TextView) view.findViewById(R.id.map_layer_info_window_textView_desc);
        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.map_layer_info_window_fab);
        fab.setVisibility(View.VISIBLE);

        // getIdentifier returns 0 when no drawable with the layer's placeholder name exists in
        // this package.
        Layer layer = getLayerById(layerElement.getLayerId());
        int resId = getResources().getIdentifier(layer.getImagePlaceholderName(), "drawable", getParent().getPackageName());

        ImageView imageView = (ImageView) view.findViewById(R.id.map_layer_info_window_imageView);
        String imageUrl = layerElement.getImageUrl();
        if (imageUrl != null) {
            // Picasso shows the placeholder while loading and keeps it if the load fails.
            loadImage(imageUrl, imageView, resId);
        } else {
            imageView.setImageResource(resId);
        }

        titleTextView.setText(layerElement.getName());
        View infoLayout = view.findViewById(R.id.map_layer_info_window_layout_desc);
        // When the text is truncated by marquee, initRemarkLayout makes the row clickable so the
        // full text can be opened in a dialog.
        if (layerElement.getDescription() != null && !layerElement.getDescription().isEmpty()) {
            infoLayout.setVisibility(View.VISIBLE);
            // Writes description links as html links into descTextView
            GeneralTools.putTextToTextViewInclLinks(descTextView, layerElement.getDescription());
            boolean marqueed = ViewTools.isMarqueed(descTextView);
            initRemarkLayout(infoLayout, marqueed);
        } else {
            infoLayout.setVisibility(View.GONE);
        }

        View.OnClickListener distanceClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDistanceClicked();
            }
        };
        view.findViewById(R.id.map_info_window_layout_distance).setOnClickListener(distanceClickListener);
        view.findViewById(R.id.map_layer_info_window_layout_distance).setOnClickListener(distanceClickListener);

        TextView distanceView = (TextView) view.findViewById(R.id.map_layer_info_window_textView_distance);
        distanceView.setText(R.string.distance_unknown);
    }

    /**
     * The same drawable serves as the loading placeholder and as the error image.
     */
    private void loadImage(String url, ImageView imageView, int placeHolderDrawableId) {
        Picasso.with(getParent())
                .load(url)
                .placeholder(placeHolderDrawableId)
                .error(placeHolderDrawableId)
                .into(imageView);
    }

    /**
     * Linear search over the configured layers; returns null when no layer has the id.
     */
    private Layer getLayerById(int id) {
        for (Layer layer : getLayers()) {
            if (layer.getId() == id) {
                return layer;
            }
        }
        return null;
    }

    /**
     * The type-specific fill runs first, so the distance computed afterwards overwrites the
     * unknown-distance text that the layer fill sets.
     */
    private void fillInfoWindow(ClusterItem clusterItem) {
        if (clusterItem instanceof MapElement) {
            MapElement mapElement = (MapElement) clusterItem;
            fillMapElementInfoWindow(mapElement);
        } else if (clusterItem instanceof LayerElement) {
            LayerElement layerElement = (LayerElement) clusterItem;
            fillLayerElementInfoWindow(layerElement);
        }
        fillDistanceView(clusterItem);
    }

    /**
     * The distance row listeners are set again here because this method also runs on its own for
     * map elements and on every location update through updateInfoWindow.
     */
    private void fillDistanceView(final ClusterItem clusterItem) {
        // Set event listeners for distance view
        View.OnClickListener distanceClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDistanceClicked();
            }
        };
        view.findViewById(R.id.map_info_window_layout_distance).setOnClickListener(distanceClickListener);
        view.findViewById(R.id.map_layer_info_window_layout_distance).setOnClickListener(distanceClickListener);


        if (clusterItem instanceof MapElement) {
            MapElement mapElement = (MapElement) clusterItem;
            TextView distanceView = (TextView) view.findViewById(R.id.map_info_window_textView_distance);
            distanceView.setText(Tools.formatDistance(getParent(), getString(R.string.distance_unknown), getCurrentLocation(),
                    mapElement.getGPSPosition().toLocation()));
        } else if (clusterItem instanceof LayerElement) {
            LayerElement layerElement = (LayerElement) clusterItem;
            TextView distanceView = (TextView) view.findViewById(R.id.map_layer_info_window_textView_distance);

            // LayerElement only offers a LatLng, so a Location with an empty provider name is
            // built to pass to formatDistance.
            Location location = new Location("");
            location.setLatitude(layerElement.getPosition().latitude);
            location.setLongitude(layerElement.getPosition().longitude);

            distanceView.setText(Tools.formatDistance(getParent(), getString(R.string.distance_unknown), getCurrentLocation(), location));
        }
    }

    /**
     * Asks for confirmation. Yes starts directions to the selected item's position using the
     * subclass's travel mode.
     */
    private void onDistanceClicked() {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(getParent(), getParent().getDialogStyle());
        alertDialogBuilder.setMessage(R.string.map_start_navigation_question)
                .setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                startDirectionsViaIntent(selectedClusterItem.getPosition(), getDirectionsMode());
                                dialog.dismiss();
                            }
                        }
                )
                .setNegativeButton(R.string.general_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        alertDialogBuilder.show();
    }

    /**
     * The views are reused between selections, so the price row is reset to hidden and
     * unclickable, and the FAB to visible, on every fill before the element's own data decides
     * their state.
     */
    private void fillMapElementInfoWindow(MapElement mapElement) {
        ImageView iv = (ImageView) view.findViewById(R.id.map_info_window_imageView);
        ImageLoaderTools.loadImageForMapElement(getParent(), mapElement, iv, false,
                ImageSize.full);

        TextView titleTextView = (TextView) view.findViewById(R.id.map_info_window_textView_title);
        titleTextView.setText(mapElement.getName());
        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.map_info_window_fab);
        fab.setVisibility(View.VISIBLE);

        TextView priceView = (TextView) view.findViewById(R.id.map_info_window_textView_price);
        TextView fuelLevelView = (TextView) view.findViewById(R.id.map_info_window_textView_fuel_level);
        View fuelLevelLayout = view.findViewById(R.id.map_info_window_layout_fuel_level);
        priceView.setVisibility(View.INVISIBLE);
        priceView.setOnClickListener(null);

        View remarkLayout = view.findViewById(R.id.map_info_window_layout_remark);

        // The element description fills the remark row first. For a Location-type element shown as
        // an item, the representative item's remark then decides the row instead.
        if (GeneralTools.stringExists(mapElement.getDescription())) {
            remarkLayout.setVisibility(View.VISIBLE);
            TextView tvRemark = (TextView) view.findViewById(R.id.map_info_window_textView_remark);
            String desc = mapElement.getDescription();
            GeneralTools.putTextToTextViewInclLinks(tvRemark, desc);
            boolean marqueed = ViewTools.isMarqueed(tvRemark);
            initRemarkLayout(remarkLayout, marqueed);
        } else {
            remarkLayout.setVisibility(View.GONE);
        }

        int id = getFABImageResForMapElement(mapElement);
        fab.setImageResource(id);

        if (isMapElementDisplayedAsItem(mapElement)) {
            Item representativeItem = mapElement.getRepresentativeItem();
            String title = representativeItem.getName();
            // Example: name "Compact car" and plate "AB-123" give "Compact car (AB-123)". A name
            // that already contains the plate is left unchanged.
            if (!title.contains(representativeItem.getLicencePlate()))
                title += " (" + representativeItem.getLicencePlate() + ")";
            titleTextView.setText(title);

            String fuelLevelString = Tools.interpretFuelLevel(getParent(), representativeItem.getFuelLevel());
            if (fuelLevelString != null) {
                fuelLevelLayout.setVisibility(View.VISIBLE);
                fuelLevelView.setText(fuelLevelString);
            } else {
                fuelLevelLayout.setVisibility(View.GONE);
            }

            if (mapElement.getType() == MapElementType.Location) {
                if (GeneralTools.stringExists(mapElement.getRepresentativeItem().getRemark())) {
                    remarkLayout.setVisibility(View.VISIBLE);
                    TextView tvRemark = (TextView) view.findViewById(R.id.map_info_window_textView_remark);
                    String desc = mapElement.getRepresentativeItem().getRemark();
                    GeneralTools.putTextToTextViewInclLinks(tvRemark, desc);
                    boolean marqueed = ViewTools.isMarqueed(tvRemark);
                    initRemarkLayout(remarkLayout, marqueed);
                } else {
                    remarkLayout.setVisibility(View.GONE);
                }
            }

            CostEstimateResult costEstimateResult = getCostEstimateResult();
            if (costEstimateResult != null) {
                // The price is looked up for the element's first category only.
                final CostEstimate costEstimate = costEstimateResult.getEstimateForCategoryId(mapElement.getCategories().get(0));
                if (costEstimate != null) {
                    priceView.setVisibility(View.VISIBLE);
                    priceView.setText(Tools.formatMoneyAmount(costEstimate.getTotal(), getProviderConfiguration
                            ().getCurrencySymbol()));
                    boolean enablePriceDialog = getRuntimeConfiguration().getGeneralConfiguration().getEnablePriceDetailDialog();

                    if (enablePriceDialog) {
                        // A superscript one marks a price that can be tapped for its detail
                        // dialog.
                        priceView.setText(priceView.getText() + "\u00B9");
                        priceView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showEstimateDialog(costEstimate);
                            }
                        });
                    }
                }
            }
            EstimateResult estimateResult = getEstimateResult();
            if (estimateResult != null) {
                final PriceInfo priceInfo = estimateResult.getPriceInfoForCategoryId(mapElement.getCategories().get(0));
                if (priceInfo != null) {
                    priceView.setVisibility(View.VISIBLE);
                    priceView.setText(priceInfo.getPreferredTotalText());
                    boolean enablePriceDialog = getRuntimeConfiguration().getGeneralConfiguration().getEnablePriceDetailDialog();

                    // For this source, the dialog is also only offered when the price info carries
                    // details.
                    if (enablePriceDialog && priceInfo.getDetails() != null) {
                        priceView.setText(priceView.getText() + "\u00B9");
                        priceView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showPriceInfoDialog(priceInfo);
                            }
                        });
                    }
                }
            }
        } else {
            // In station form, the fuel level is hidden and the FAB disappears when no item is
            // available.
            fuelLevelLayout.setVisibility(View.GONE);

            if (mapElement.getNumberOfAvailableItems() == 0) {
                fab.setVisibility(View.INVISIBLE);
            }
        }

        // A customer who is not in the Active state never sees the FAB, whatever the element
        // shows.
        if (getSelectedCustomer().getState() != CustomerState.Active) {
            fab.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * When the text is marqueed, the row gets the theme's selectable background and opens the
     * dialog on tap. Otherwise the background and listener are cleared, because the layout is
     * reused across selections.
     */
    private void initRemarkLayout(View remarkLayout, boolean marqueed) {
        if (marqueed) {
            TypedValue outValue = new TypedValue();
            getActivity().getTheme().
                    resolveAttribute(android.R.attr.selectableItemBackground,
                            outValue, true);
            remarkLayout.setBackgroundResource(outValue.resourceId);
            remarkLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRemarkClicked();
                }
            });
        } else {
            remarkLayout.setBackgroundResource(0);
            remarkLayout.setOnClickListener(null);
        }
    }

    /**
     * Example: 1 available item gives item form; 0 or 3 give station form. The subclass can force
     * station form for every element.
     */
    private boolean isMapElementDisplayedAsItem(MapElement mapElement) {
        return mapElement.getNumberOfAvailableItems() == 1 && !shouldDisplayMapElementsAsStation();
    }

    /**
     * The marquee state is checked again so that the dialog only appears for text that does not
     * fit.
     */
    private void onRemarkClicked() {
        log("onRemarkClicked");
        if (getSelectedClusterItem() instanceof MapElement) {
            MapElement mapElement = (MapElement) getSelectedClusterItem();
            if (GeneralTools.stringExists(mapElement.getDescription())) {
                TextView tvRemark = (TextView) this.view.findViewById(R.id.map_info_window_textView_remark);
                if (ViewTools.isMarqueed(tvRemark))
                    showRemarkDialog(mapElement);
            }
        }

        if (getSelectedClusterItem() instanceof LayerElement) {
            LayerElement layerElement = (LayerElement) getSelectedClusterItem();
            if (GeneralTools.stringExists(layerElement.getDescription())) {
                TextView tvRemark = (TextView) this.view.findViewById(R.id.map_layer_info_window_textView_desc);
                if (ViewTools.isMarqueed(tvRemark))
                    showRemarkDialog(layerElement);
            }
        }
    }

    /**
     * For a map element shown as an item, a non-null remark of the representative item replaces
     * the description. When neither exists, no dialog is shown.
     */
    private void showRemarkDialog(ClusterItem clusterItem) {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(getParent(), getParent().getDialogStyle());
        if (clusterItem instanceof MapElement) {
            MapElement mapElement = (MapElement) clusterItem;
            alertDialogBuilder.setTitle(mapElement.getName());

            String desc;
            desc = mapElement.getDescription();
            if (isMapElementDisplayedAsItem(mapElement)) {
                if (mapElement.getRepresentativeItem().getRemark() != null) {
                    desc = mapElement.getRepresentativeItem().getRemark();
                }
            }

            if (desc == null) {
                return;
            }

            SpannableString s = GeneralTools.getLinkifySpannableStringForString(desc);
            alertDialogBuilder.setMessage(s);
        } else if (clusterItem instanceof LayerElement) {
            LayerElement layerElement = (LayerElement) clusterItem;
            alertDialogBuilder.setTitle(layerElement.getName());
            SpannableString s = GeneralTools.getLinkifySpannableStringForString(layerElement.getDescription());
            Linkify.addLinks(s, Linkify.ALL);
            alertDialogBuilder.setMessage(s);
        }
        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The message TextView exists only once the dialog is shown, so link clicking is enabled
        // after show.
        AlertDialog alert = alertDialogBuilder.show();
        ((TextView) alert.findViewById(android.R.id.message)).
                setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Does nothing for a view that is not visible, so repeated hides do not replay the animation.
     */
    private void slideViewToBottom(View v) {
        if (v.getVisibility() == View.VISIBLE) {
            Animation bottomDown = AnimationUtils.loadAnimation(getParent(), R.anim.bottom_down);
            v.startAnimation(bottomDown);
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true when the back press was used to clear a selection, so the caller should not
     * handle it further.
     */
    public boolean onBackPressed() {
        if (getSelectedClusterItem() != null) {
            deselectSelectedClusterItem();
            return true;
        } else {
            return false;
        }
    }

    /**
     * For an already visible view, only the map padding is recomputed. Otherwise the padding waits
     * for the slide-in to end, when the view's top is final. For an info window, the camera then
     * moves to the selection so it sits above the window.
     */
    private void slideViewFromBottom(final View v) {
        if (v.getVisibility() == View.VISIBLE) {
            // Info Window is already visible, no slide in animation needed.
            correctMapPadding(v);
        } else {
            Animation bottomUp = AnimationUtils.loadAnimation(getParent(), R.anim.bottom_up);
            bottomUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    correctMapPadding(v);
                    if (v.getId() == R.id.map_info_window || v.getId() == R.id.map_layer_info_window) {
                        zoomToSelectedClusterItem();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            v.startAnimation(bottomUp);
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing when nothing is selected.
     */
    private void zoomToSelectedClusterItem() {
        if (selectedClusterItem != null) {
            moveAndZoomToLatLng(selectedClusterItem.getPosition());
        }
    }

    /**
     * Swaps the reload icon for a progress bar while loading, and back afterwards.
     */
    @Override
    public void setLoading(boolean loading) {
        super.setLoading(loading);

        if (loading) {
            view.findViewById(R.id.map_progress_bar_reload).setVisibility(View.VISIBLE);
            view.findViewById(R.id.map_imageView_reload).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.map_progress_bar_reload).setVisibility(View.GONE);
            view.findViewById(R.id.map_imageView_reload).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Never zooms out. At current zoom 12 the camera goes to 14; at zoom 16 it stays at 16 while
     * centring on the point.
     */
    public void moveAndZoomToLatLng(LatLng latLng) {
        float zoom = Math.max(MAP_ELEMENT_ZOOM, googleMap.getCameraPosition().zoom);
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom),
                ZOOM_ANIMATION_DURATION, null);
    }

    /**
     * Corrects map padding depending on current info window Layout height
     */
    private void correctMapPadding(View infoWindowLayout) {
        Point size = getScreenSize();
        int height = size.y;
        // A bottom of 0 means the menu frame has not been laid out yet, so a fixed 70 px is used;
        // otherwise 20 px are added below the menu.
        int topPadding = view.findViewById(R.id.map_frameLayout_menu).getBottom();
        if (topPadding == 0)
            topPadding = 70;
        else
            topPadding += 20;
        // Example: screen height 1920, window top 1400 and status bar 60 give a bottom padding of
        // 460, so the map's visible center sits above the info window.
        googleMap.setPadding(0, topPadding, 0, height - infoWindowLayout.getTop() - getStatusBarHeight());
    }

    private void setInfoWindowVisible(boolean visible) {
        if (visible) {
            slideViewFromBottom(infoWindowMapElement);
        } else {
            slideViewToBottom(infoWindowMapElement);
        }
    }

    /**
     * Null is ignored. The subclass is told before the marker is repainted as unselected.
     */
    private void deselectMarkerOnMap(ClusterItem clusterItem) {
        if (clusterItem != null) {
            onDeselectMarker();
            paintMarkerForClusterItem(clusterItem, false);
        }
    }

    /**
     * Shows the info window before setting the selection; the slide-in animation ends later, so
     * zoomToSelectedClusterItem already finds the new selection. Returning true suppresses the
     * map's default marker handling.
     */
    @Override
    public boolean onClusterItemClick(final MapElement clusterItem) {
        setLastUIAction("onClusterItemClick");
        showInfoWindowForMapElement(clusterItem);
        selectMarkerOnMap(clusterItem);
        return true;
    }

    @Override
    public boolean onClusterClick(Cluster<MapElement> cluster) {
        return onClusterClicked(cluster);
    }

    /**
     * Fits all items of the cluster with 100 px padding. Shared by map-element and layer clusters;
     * returning true suppresses the default marker handling.
     */
    private boolean onClusterClicked(Cluster<? extends ClusterItem> cluster) {
        setLastUIAction("onClusterClicked");
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (ClusterItem clusterItem : cluster.getItems()) {
            builder.include(clusterItem.getPosition());
        }
        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(),
                100), ZOOM_ANIMATION_DURATION, null);
        return true;
    }

    /**
     * When offline, only an error is shown and the current selection is kept.
     */
    public void onReloadClicked(View view) {
        setLastUIAction("onReloadClicked");
        if (GeneralTools.isOnline(getParent())) {
            deselectSelectedClusterItem();
            onReload();
        } else {
            getParent().showNoInternetConnectionError();
        }
    }

    public void onUpdateLocation(Location location) {
        updateInfoWindow();
    }

    /**
     * Refills the whole open window, including price and description, not only the distance.
     */
    public void updateInfoWindow() {
        if (selectedClusterItem != null) {
            fillInfoWindow(selectedClusterItem);
        }
    }

    /**
     * The result comes back through onActivityResult under REQUEST_MAP_LAYOUT_SETTINGS.
     */
    public void onLayersClicked(View view) {
        setLastUIAction("onLayersClicked");
        Intent i = new Intent(getParent(), MapLayoutSettingActivity.class);
        startActivityForResult(i, REQUEST_MAP_LAYOUT_SETTINGS);
        useSlideUpTransition();
    }

    /**
     * Stores the position and caches target and zoom for the next onMapReady. It logs the bounds
     * unless in drive mode, forwards the change to the map-element manager and rebuilds each
     * visible layer's items for the new viewport.
     */
    @Override
    public void onCameraChange(final CameraPosition cameraPosition) {

        lastCameraPosition = cameraPosition;

        setLastUIAction("onCameraChange");
        LatLngZoom latLngZoom = new LatLngZoom(googleMap.getCameraPosition().target.latitude, googleMap.getCameraPosition()
                .target.longitude, googleMap.getCameraPosition().zoom);

        CacheAdapter.setLatLngZoom(getParent(), latLngZoom);

        if (!inDrive()) {
            // No camera change logging when in drive mode
            LatLngBounds latLngBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
            LatLng northeast = latLngBounds.northeast;
            LatLng southwest = latLngBounds.southwest;

            // nanoTime gives each camera change event its own id string, used as the event action.
            final String id = String.valueOf(System.nanoTime()); // id for this camera change event
            logEvent("CameraChanged", id, "NE(" + northeast.latitude + "," + northeast.longitude + ");SW(" + southwest.latitude
                    + "," + southwest.longitude + ")");
        }

        maxZoomLevel = googleMap.getMaxZoomLevel();

        if (mClusterManager != null) {
            mClusterManager.onCameraChange(cameraPosition);
        }

        for (LayerData layerData : getLayerDataForVisibleLayers()) {
            ClusterManager<LayerElement> clusterManager = layerClusterManagerMap.get(layerData.getLayer().getId());

            if (clusterManager != null) {
                // Re-cluster with the layer elements inside the current viewport
                clusterManager.clearItems();
                clusterManager.addItems(filterVisibleClusterItems(layerData.getLayerElements()));
                clusterManager.cluster();
            }


        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        setLastUIAction("onMarkerClick");
        // The map-element manager gets the click first, then each layer manager. Returning false
        // lets the map apply its default marker handling.
        if (mClusterManager != null && mClusterManager.onMarkerClick(marker)) {
            return true;
        }

        for (ClusterManager<LayerElement> clusterManager : getAllLayerElementClusterManagers()) {
            if (clusterManager.onMarkerClick(marker)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Layers whose data has loaded and that the map layout marks as visible; empty before any
     * layer data arrives.
     */
    private ArrayList<LayerData> getLayerDataForVisibleLayers() {
        ArrayList<Integer> visibleMapLayers = getMapLayout().getVisibleMapLayers(getLayers());
        ArrayList<LayerData> result = new ArrayList<LayerData>();
        if (layerDataList != null) {
            for (LayerData layerData : layerDataList) {
                if (visibleMapLayers.contains(layerData.getLayer().getId())) {
                    result.add(layerData);
                }
            }
        }
        return result;
    }

    public GoogleMap getGoogleMap() {
        return googleMap;
    }

    /**
     * SparseArray.get returns null for a visible layer id that has no manager yet, so the list can
     * contain null entries.
     */
    private ArrayList<ClusterManager<LayerElement>> getAllVisibleLayerElementClusterManagers() {
        ArrayList<Integer> visibleMapLayers = getMapLayout().getVisibleMapLayers(getLayers());
        ArrayList<ClusterManager<LayerElement>> result = new ArrayList<ClusterManager<LayerElement>>();
        for (Integer visibleMapLayer : visibleMapLayers) {
            result.add(layerClusterManagerMap.get((int) visibleMapLayer));
        }
        return result;
    }

    /**
     * A SparseArray is walked by index through keyAt to collect every manager.
     */
    private ArrayList<ClusterManager<LayerElement>> getAllLayerElementClusterManagers() {
        ArrayList<ClusterManager<LayerElement>> result = new ArrayList<ClusterManager<LayerElement>>();
        for (int i = 0; i < layerClusterManagerMap.size(); i++) {
            int key = layerClusterManagerMap.keyAt(i);
            result.add(layerClusterManagerMap.get(key));
        }
        return result;
    }

    /**
     * Does nothing before onMapReady has created the map-element manager.
     */
    public void clearMapElements() {
        if (mClusterManager != null) {
            clearMarkerFromClusterManager(mClusterManager);
        }
    }

    /**
     * An Item-type element uses its representative item's location id; every other type uses its
     * own id.
     */
    public void showGeoFenceForSelectedMapElement() {
        ClusterItem selectedClusterItem = getSelectedClusterItem();
        if (selectedClusterItem != null) {
            if (selectedClusterItem != null && selectedClusterItem instanceof MapElement) {
                MapElement selectedMapElement = (MapElement) selectedClusterItem;
                int locationId;
                if (selectedMapElement.getType() == MapElementType.Item) {
                    locationId = selectedMapElement.getRepresentativeItem().getLocationId();
                } else {
                    locationId = selectedMapElement.getId();
                }
                showGeoFenceForLocation(locationId);
            }
        }
    }

    /**
     * Builds the options first, removes the previous polygon while ignoring removal errors, then
     * draws the new one. When no options come back, nothing new is drawn and null is returned.
     */
    public Polygon showGeoFenceForLocation(int locationId) {

        PolygonOptions polygonOptions = createGeoFencePolygonOptionsForLocation(locationId);
        if (activeGeoFence != null) {
            try {
                activeGeoFence.remove();
            } catch (Exception e) {
                // Do nothing
            }
        }

        Polygon returnPolygon = null;

        if (polygonOptions != null) {
            activeGeoFence = getGoogleMap().addPolygon(polygonOptions);
            returnPolygon = activeGeoFence;
        }
        return returnPolygon;
    }

    public Polygon getActiveGeoFence() {
        return activeGeoFence;
    }

    public void setActiveGeoFence(Polygon activeGeoFence) {
        this.activeGeoFence = activeGeoFence;
    }

    /**
     * Delegates to the hosting activity; callers here check for null before any fix exists.
     */
    public Location getCurrentLocation() {
        return getParent().getCurrentLocation();
    }

    /**
     * Dispatches the four control images registered in initialize by view id; other ids are
     * ignored.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.map_imageView_layers) {
            this.onLayersClicked(v);
        } else if (v.getId() == R.id.map_imageView_myLocation) {
            this.onMyLocationClicked(v);
        } else if (v.getId() == R.id.map_imageView_menu) {
            this.onMenuClicked(v);
        } else if (v.getId() == R.id.map_imageView_reload) {
            this.onReloadClicked(v);
        }
    }
}
