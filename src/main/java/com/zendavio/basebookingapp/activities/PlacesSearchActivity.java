/*
 * Lets the user search for a place and sends the choice back to the calling activity as its
 * result. Each edit that leaves two or more characters does two things: it matches the booking
 * data's map elements by name on the device, and it asks the ArcGIS suggestion request for
 * matches, passing the current location when one is known. Both sets of matches go into one list
 * shown through PlacesAdapter. Picking a map element returns it at once. Picking a suggestion
 * first requests its address candidates and returns either a point or a viewport.
 */
package com.zendavio.basebookingapp.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLngBounds;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.adapter.PlacesAdapter;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.tools.BookDataWrapper;
import com.zendavio.basebookingapp.tools.Place;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.basebookingapp.tools.arcgis_api.ARCAddressCandidatesRequest;
import com.zendavio.basebookingapp.tools.arcgis_api.ARCAddressCandidatesResult;
import com.zendavio.basebookingapp.tools.arcgis_api.ARCAddressCandidatesResultCandidate;
import com.zendavio.basebookingapp.tools.arcgis_api.ARCSuggestion;
import com.zendavio.basebookingapp.tools.arcgis_api.ARCSuggestionsRequest;
import com.zendavio.basebookingapp.tools.arcgis_api.ARCSuggestionsResult;
import com.zendavio.cocosoftrestapi.entities.MapElement;

import java.util.ArrayList;

/**
 * Implements OnConnectionFailedListener only to report a failed connection in a toast.
 */
public class PlacesSearchActivity extends AbstractLocationListenerActivity implements
		GoogleApiClient.OnConnectionFailedListener {

	private static final String TAG = "PlacesSearchActivity";
	
	/**
	 * Result extra that carries the picked MapElement as a Parcelable.
	 */
	public static final String EXTRA_MAP_ELEMENT = "mapelement";
	/**
	 * Result extra with the LatLngBounds of a candidate whose extent is real; EXTRA_LAT_LNG is the
	 * single-point alternative.
	 */
	public static final String EXTRA_VIEWPORT = "viewport";
	public static final String EXTRA_LAT_LNG_BOUNDS = "lat_lng_bounds";
	public static final String EXTRA_LAT_LNG = "lat_lng";
	/**
	 * Input extra with the BookDataWrapper whose map elements are matched locally; when it is
	 * absent, only remote suggestions appear.
	 */
	public static String EXTRA_BOOK_DATA_WRAPPER = "bookDataWrapper";

	/**
	 * Null when the caller sent no wrapper; findPlacesWithARCGIS then skips local matching.
	 */
	private BookDataWrapper bookDataWrapper;

	private PlacesAdapter placesAdapter;
	
	private EditText mAutocompleteView;

	/**
	 * The suggestion is checked first, and a Place with neither field set is ignored. The result
	 * goes back through getIntent(), so the caller also receives the extras it sent in.
	 */
	private AdapterView.OnItemClickListener mAutocompleteClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

			Place place = placesAdapter.getItem(position);

			if (place.suggestion != null) {
				loadAddressCandidates(place);
			} else if (place.mapElement != null) {
				setLastUIAction("mapElementSelected");
				Intent i = getIntent();
				i.putExtra(EXTRA_MAP_ELEMENT, (Parcelable) place.mapElement);
				setResult(RESULT_OK, i);
				finish();
				useSlideDownTransition();
			}
		}
	};

	private void loadAddressCandidates(final Place place) {

        // Both branches build the same request and differ only in whether the current location is
        // passed as a LatLng. A failed request changes nothing, so the list stays and the user can
        // tap again.
        Location currentLocation = getCurrentLocation();
        if (currentLocation == null) {
            ARCAddressCandidatesRequest request = new ARCAddressCandidatesRequest(place.suggestion, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // not shown to the user
                }
            }) {
                @Override
                protected void deliverResponse(ARCAddressCandidatesResult response) {
                    // Volley calls deliverResponse on the main thread, so the handler can show a
                    // toast and finish the activity.
                    onARCAddressCandidateLoaded(response, place);
                }
            };
            log("Request: " + request.getUrl());
            addRequestToQueue(request);
        } else {
            ARCAddressCandidatesRequest request = new ARCAddressCandidatesRequest(place.suggestion, Tools.locationToLatLng(currentLocation), new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // not shown to the user
                }
            }) {
                @Override
                protected void deliverResponse(ARCAddressCandidatesResult response) {
                    onARCAddressCandidateLoaded(response, place);
                }
            };
            log("Request: " + request.getUrl());
            addRequestToQueue(request);
        }
    }

    /**
     * Retry budget shared by every pick and only ever decremented. The first empty candidate list
     * in the activity's life triggers one reload (1 == 1, then 0). Any later empty list shows the
     * toast (0 or below).
     */
    private int reloads = 1;
    private void onARCAddressCandidateLoaded(ARCAddressCandidatesResult response, Place place) {
        if (response.getCandidates().length == 0) {

            if (reloads-- == 1) {
                loadAddressCandidates(place);
            } else {
                Toast.makeText(this, "Sorry, place details not found", Toast.LENGTH_SHORT).show();
            }
        } else {
        // Only the first candidate is used; any others are ignored.
        ARCAddressCandidatesResultCandidate candidate = response.getCandidates()[0];

        setLastUIAction("placeSelected");
        Intent i = getIntent();
        // A candidate whose extent is not real goes back as a single point under EXTRA_LAT_LNG.
        // Otherwise its extent goes back as bounds under EXTRA_VIEWPORT, so each result carries
        // one of the two.
        if (!candidate.getExtent().isReal()) {
            i.putExtra(EXTRA_LAT_LNG, candidate.getLocation().toLatLng());
        } else {
            i.putExtra(EXTRA_VIEWPORT, candidate.getExtent().toLatLngBounds());
        }
        setResult(RESULT_OK, i);
        finish();
        useSlideDownTransition();
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_places_search);

		mAutocompleteView = (EditText) findViewById(R.id.places_autocompleteTextView_search);
		LatLngBounds latLngBounds = getIntent().getParcelableExtra(EXTRA_LAT_LNG_BOUNDS); 
		bookDataWrapper = getIntent().getParcelableExtra(EXTRA_BOOK_DATA_WRAPPER);
		
		ListView listViewResults = (ListView) findViewById(R.id.places_listView_results);
		listViewResults.setOnItemClickListener(mAutocompleteClickListener);

		//back navigation handling
        Toolbar toolbar = (Toolbar) findViewById(R.id.places_toolbar);
        // Without a toolbar in the layout, the back-arrow setup is skipped.
        if (toolbar != null) {
            Drawable mDrawable = getResources().getDrawable(R.drawable.ic_arrow_back);
            int color = getResources().getColor(R.color.actionbar_text);
            if (mDrawable != null) {
                // SRC_IN tints the arrow's opaque pixels with the action bar text color.
                mDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
            toolbar.setNavigationIcon(mDrawable);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Going through onBackPressed gives the arrow the same slide-down transition
                    // as the back key.
                    onBackPressed();
                }
            });
        }

		// The adapter gets the same wrapper as the local matching, plus location updates through
		// onUpdateLocation.
		placesAdapter = new PlacesAdapter(this, bookDataWrapper);

		listViewResults.setAdapter(placesAdapter);

		// Every edit starts a new search. Responses can arrive out of order; only those for the
		// text still in the field replace the list.
		mAutocompleteView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				// afterTextChanged passes the whole field text, not just the edited part.
				String query = s.toString();
				findPlaces(query);
			}
		});
	}

	private void findPlaces(String query) {

		// One character or none starts no search and leaves the last list on screen; "a" does
		// nothing, while "ab" searches.
		if (query.length() > 1) {
			findPlacesWithARCGIS(query);
		}
	}
	
	/**
	 * Local map elements are matched first, with a case-insensitive substring test on their names.
	 * They are then combined with the remote suggestions, so map elements always appear before
	 * suggestions. Nothing is shown until the suggestions response arrives; if that request fails,
	 * the local matches are shown alone. An answer for text no longer in the field is dropped.
	 */
	private void findPlacesWithARCGIS(final String query) {

		// The callbacks below capture this list, which is filled in two steps: local matches now,
		// suggestions when the response arrives.
		final ArrayList<Place> places = new ArrayList<Place>();
		
		ArrayList<MapElement> mapElements = null;
		if (bookDataWrapper != null) {
			mapElements = bookDataWrapper.getMapElements();
		}
		if (mapElements != null) {
			for (MapElement mapElement : mapElements) {
				if (mapElement.getName().toLowerCase().contains(query.toLowerCase())) {
					Place place = new Place();
					place.mapElement = mapElement;
					places.add(place);
				}
			}
		}

        if (getCurrentLocation() != null) {
            // With a location, the request also carries that point and the fixed 20000 argument;
            // without one, only the query is sent.
            ARCSuggestionsRequest request = new ARCSuggestionsRequest(query, Tools.locationToLatLng(getCurrentLocation()), 20000, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // not shown to the user; the local matches still are
                    if (query.equals(mAutocompleteView.getText().toString())) {
                        publishPlaces(places);
                    }
                }
            }) {
                @Override
                protected void deliverResponse(ARCSuggestionsResult result) {
                    // Example: typing "ber" and then "berl" quickly means a late answer for "ber"
                    // fails this check and is dropped.
                    if (query.equals(mAutocompleteView.getText().toString())) {
                        onARCSuggestionsLoaded(result, places);
                    }
                }
            };
            log("Request: " + request.getUrl());
            addRequestToQueue(request);
        } else {
            ARCSuggestionsRequest request = new ARCSuggestionsRequest(query, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // not shown to the user; the local matches still are
                    if (query.equals(mAutocompleteView.getText().toString())) {
                        publishPlaces(places);
                    }
                }
            }) {
                @Override
                protected void deliverResponse(ARCSuggestionsResult result) {
                    if (query.equals(mAutocompleteView.getText().toString())) {
                        onARCSuggestionsLoaded(result, places);
                    }
                }
            };
            log("Request: " + request.getUrl());
            addRequestToQueue(request);
        }
	}
	
	private void onARCSuggestionsLoaded(ARCSuggestionsResult result, ArrayList<Place> places) {
		// Suggestions are appended in response order after the local matches already in the list.
		for (ARCSuggestion suggestion : result.suggestions) {
			Place place = new Place();
			place.suggestion = suggestion;
			places.add(place);
		}
		
		publishPlaces(places);
	}
	
	private void publishPlaces(final ArrayList<Place> places) {
		// Clearing before addAll means each published result fully replaces the previous list.
		placesAdapter.clear();
		placesAdapter.addAll(places);
	}
	
	@Override
	protected void onUpdateLocation(Location location) {
		// Updates that arrive before onCreate creates the adapter are dropped.
		if (placesAdapter != null) placesAdapter.setLocation(location);
	}
	
	@Override
	protected void onBaseInitialized() {
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// The failure is logged and shown with its error code; the screen stays open.
		log("onConnectionFailed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
		Toast.makeText(this, "Could not connect to Google API Client: Error " + connectionResult.getErrorCode(),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Matches the slide-down transition used when a result is returned.
		useSlideDownTransition();
	}

	@Override
	protected boolean useHomeAsBack() {
		return true;
	}

	@Override
	public StyleType getStyleType() {
		// No action bar, since the layout supplies its own Toolbar.
		return StyleType.noActionbar;
	}
}
