/*
 * Persists the app's session data on the device with the Paper key-value store: request
 * parameters, profile, selected customer, provider configuration, reservations, drivers, layer
 * data, question definitions and small UI settings all live as single keys in the default book,
 * while geo fences get their own book keyed by location id. Each getter reads its key fresh and
 * each setter overwrites the whole stored value, so collection helpers such as addLayerData and
 * addQuestionDefinitions work by reading the full collection, changing it and writing it back.
 * Some getters substitute an empty collection, a new object or a default number when nothing is
 * stored, and others return null. clear wipes the session keys and the geo fence book but keeps
 * the runtime configuration, analytics flag, map layout, last used kilometres and map position.
 */
package com.zendavio.basebookingapp.tools;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.configurations.RuntimeConfiguration;
import com.zendavio.basebookingapp.layers.Layer;
import com.zendavio.basebookingapp.layers.LayerData;
import com.zendavio.cocosoftrestapi.entities.Customer;
import com.zendavio.cocosoftrestapi.entities.Driver;
import com.zendavio.cocosoftrestapi.entities.Profile;
import com.zendavio.cocosoftrestapi.entities.ProviderConfiguration;
import com.zendavio.cocosoftrestapi.entities.QuestionDefinition;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.enums.QuestionAskTime;
import com.zendavio.cocosoftrestapi.geojson.FeatureCollection;
import com.zendavio.cocosoftrestapi.requests.RequestParameter;
import com.zendavio.cocosoftrestapi.tools.DateTypeAdapter;
import com.zendavio.cocosoftrestapi.tools.UTCDateTimeTypeAdapter;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Static facade over the default Paper book plus a separate "geo_fences" book. The context
 * parameters are not used.
 */
public class CacheAdapter {

	//	###################################     Keys     ##############################################
	private static final String RUNTIME_CONFIG_KEY = "runtime_config";

	private static final String USE_ANALYTICS_KEY = "use_analytics";

	/**
	 * Each string below is the key a value is stored under, so changing one makes data written
	 * under the old key unreachable by these methods.
	 */
	private static String REQUEST_PARAMETER_KEY = "request_parameter";

	private static String PROFILE_KEY = "profile";

	private static String SELECTED_CUSTOMER_KEY = "selected_customer";

	private static String PROVIDER_CONFIG_KEY = "provider_config";

	private static String RESERVATIONS_KEY = "reservations";

	/**
	 * Used as the name of a separate Paper book rather than as a key in the default book, so
	 * removeAllGeoFences can drop every fence at once with destroy.
	 */
	private static String GEO_FENCES_KEY = "geo_fences";

	private static String LAYER_DATA_KEY = "layer_data";

	private static String DRIVERS_KEY = "drivers";

	private static String MAP_LAYOUT_KEY = "mapLayout";

	private static String QUESTION_DEFINITIONS_KEY = "questionDefinitions";

	private static String LAST_USED_KM_KEY = "lastUsedKM";

	private static String LAT_LNG_ZOOM_KEY = "latLngZoom";

	//	########################################################

	private static Gson gson = new GsonBuilder()
			.registerTypeAdapter(Date.class, new DateTypeAdapter())
			.registerTypeAdapter(DateTime.class, new UTCDateTimeTypeAdapter()).create();

	/**
	 * Shared Gson instance with Date and Joda DateTime adapters registered; the Paper reads and
	 * writes in this class do not go through it.
	 */
	public static Gson getGson() {
		return gson;
	}

	/**
	 * Deletes exactly eight keys from the default book, then destroys the geo fence book; runtime
	 * config, analytics, map layout, last used KM and lat/lng zoom survive this call.
	 */
	public static void clear(final AbstractWebserviceActivity context) {
		Paper.book().delete(REQUEST_PARAMETER_KEY);
		Paper.book().delete(PROFILE_KEY);
		Paper.book().delete(SELECTED_CUSTOMER_KEY);
		Paper.book().delete(DRIVERS_KEY);
		Paper.book().delete(PROVIDER_CONFIG_KEY);
		Paper.book().delete(RESERVATIONS_KEY);
		Paper.book().delete(LAYER_DATA_KEY);
		Paper.book().delete(QUESTION_DEFINITIONS_KEY);

		removeAllGeoFences(context);
	}

	public static RequestParameter getRequestParameter(final AbstractWebserviceActivity context) {
		return Paper.book().read(REQUEST_PARAMETER_KEY);
	}

	public static void setRequestParameter(final AbstractWebserviceActivity context, final RequestParameter requestParameter) {
		Paper.book().write(REQUEST_PARAMETER_KEY, requestParameter);
	}

	public static Profile getProfile(final AbstractWebserviceActivity context) {
		return Paper.book().read(PROFILE_KEY);
	}

	public static void setProfile(final AbstractWebserviceActivity context, final Profile profile) {
		Paper.book().write(PROFILE_KEY, profile);
	}

	public static Customer getSelectedCustomer(final AbstractWebserviceActivity context) {
		return Paper.book().read(SELECTED_CUSTOMER_KEY);
	}

	public static void setSelectedCustomer(final AbstractWebserviceActivity context,
			final Customer selectedCustomer) {
		Paper.book().write(SELECTED_CUSTOMER_KEY, selectedCustomer);
	}

	public static ProviderConfiguration getProviderConfiguration(final AbstractWebserviceActivity context) {
		return Paper.book().read(PROVIDER_CONFIG_KEY);
	}

	public static void setProviderConfiguration(final AbstractWebserviceActivity context,
			final ProviderConfiguration providerConfiguration) {
		Paper.book().write(PROVIDER_CONFIG_KEY, providerConfiguration);
	}

	public static void clearReservations(final AbstractWebserviceActivity context) {
		Paper.book().delete(RESERVATIONS_KEY);
	}

	/**
	 * Returns a new empty list instead of null when nothing is stored, so callers can iterate
	 * without a check; the empty list is not written back.
	 */
	public static ArrayList<Reservation> getReservations(final AbstractWebserviceActivity context) {
		ArrayList<Reservation> reservations = Paper.book().read(RESERVATIONS_KEY);
		if (reservations == null)
			reservations = new ArrayList<>();
		return reservations;
	}

	public static void setReservations(final AbstractWebserviceActivity context, final ArrayList<Reservation> reservations) {
		Paper.book().write(RESERVATIONS_KEY, reservations);
	}

	/**
	 * Unlike getReservations, returns null when no drivers have been stored.
	 */
	public static ArrayList<Driver> getDrivers(final AbstractWebserviceActivity context) {
		return Paper.book().read(DRIVERS_KEY);
	}

	public static void setDrivers(final AbstractWebserviceActivity context, final ArrayList<Driver> drivers) {
		Paper.book().write(DRIVERS_KEY, drivers);
	}

	public static RuntimeConfiguration getRuntimeConfiguration(final AbstractWebserviceActivity context) {
		return Paper.book().read(RUNTIME_CONFIG_KEY);
	}

	public static void setRuntimeConfiguration(final AbstractWebserviceActivity context, final RuntimeConfiguration runtimeConfiguration) {
		Paper.book().write(RUNTIME_CONFIG_KEY, runtimeConfiguration);
	}

	/**
	 * Falls back to a default-constructed MapLayout when none is stored, without persisting it.
	 */
	public static MapLayout getMapLayout(final AbstractWebserviceActivity context) {
		MapLayout mapLayout = Paper.book().read(MAP_LAYOUT_KEY);
		if (mapLayout == null)
			mapLayout = new MapLayout();
		return mapLayout;
	}

	public static void setMapLayout(final AbstractWebserviceActivity context, final MapLayout mapLayout) {
		Paper.book().write(MAP_LAYOUT_KEY, mapLayout);
	}

	/**
	 * Takes the location id from the first feature only, so a collection with no features makes
	 * get(0) throw.
	 */
	private static int getLocationIdFromGeoFence(final FeatureCollection fc) {
		return fc.getFeatures().get(0).getProperties().getLocationId();
	}

	/**
	 * Each collection is stored under its location id as a string, for example id 42 under key
	 * "42", so a later collection for the same location overwrites the earlier one.
	 */
	public static void addGeoFences(final List<FeatureCollection> fcList) {
		for (FeatureCollection fc : fcList) {
			Paper.book(GEO_FENCES_KEY).write(String.valueOf(getLocationIdFromGeoFence(fc)), fc);
		}
	}

	public static void addGeoFence(final AbstractWebserviceActivity context, final FeatureCollection fc) {
		Paper.book(GEO_FENCES_KEY).write(String.valueOf(getLocationIdFromGeoFence(fc)), fc);
	}

	public static void removeAllGeoFences(final AbstractWebserviceActivity context) {
		Paper.book(GEO_FENCES_KEY).destroy();
	}

	/**
	 * Reads and deserialises the whole stored collection just to test it for null.
	 */
	public static boolean containsGeoFence(final AbstractWebserviceActivity context, final int locId) {
		return getGeoFence(context, locId) != null;
	}

	public static FeatureCollection getGeoFence(final AbstractWebserviceActivity context, final int locId) {
		return Paper.book(GEO_FENCES_KEY).read(String.valueOf(locId));
	}

	/**
	 * Read-modify-write of the whole set: whether an entry for the same layer is replaced or added
	 * alongside depends on LayerData's equals and hashCode.
	 */
	public static void addLayerData(final AbstractWebserviceActivity context, final LayerData layerData) {
		HashSet<LayerData> data = getAllLayerData(context);
		data.add(layerData);
		setLayerData(context, data);
	}

	/**
	 * Linear scan that returns the first entry whose layer equals the argument; if several match,
	 * which one comes first follows HashSet iteration order; null when none match.
	 */
	public static LayerData getLayerData(final AbstractWebserviceActivity context, final Layer layer) {
		HashSet<LayerData> data = getAllLayerData(context);
		for (LayerData layerDataSet : data) {
			if (layerDataSet.getLayer().equals(layer))
				return layerDataSet;
		}
		return null;
	}

	public static HashSet<LayerData> getAllLayerData(final AbstractWebserviceActivity context) {
		HashSet<LayerData> layerData = Paper.book().read(LAYER_DATA_KEY);
		if (layerData == null)
			layerData = new HashSet<>();
		return layerData;
	}

	public static void setLayerData(final AbstractWebserviceActivity context, final HashSet<LayerData> layerData) {
		Paper.book().write(LAYER_DATA_KEY, layerData);
	}

	/**
	 * A reservation id that maps to a stored null list counts as absent, the same as an id that
	 * was never added.
	 */
	public static boolean containsQuestionDefinitions(final AbstractWebserviceActivity context, final int reservationId) {
		try {
			return getAllQuestionDefinitions(context).get(reservationId) != null;
		} catch (NullPointerException e) {
			return false;
		}
	}

	public static HashMap<Integer, ArrayList<QuestionDefinition>> getAllQuestionDefinitions(final AbstractWebserviceActivity context) {

		HashMap<Integer, ArrayList<QuestionDefinition>> data = Paper.book().read(QUESTION_DEFINITIONS_KEY);
		if (data == null)
			data = new HashMap<>();
		return data;
	}

	public static void setAllQuestionDefinitions(final AbstractWebserviceActivity context,
			final HashMap<Integer, ArrayList<QuestionDefinition>> data) {
		Paper.book().write(QUESTION_DEFINITIONS_KEY, data);
	}

	/**
	 * Replaces any earlier list stored for the same reservation id, then rewrites the whole map.
	 */
	public static void addQuestionDefinitions(final AbstractWebserviceActivity context, final int reservationId,
			final ArrayList<QuestionDefinition> definitions) {
		HashMap<Integer, ArrayList<QuestionDefinition>> definitionsMap = getAllQuestionDefinitions(context);
		definitionsMap.put(reservationId, definitions);
		setAllQuestionDefinitions(context, definitionsMap);
	}

	/**
	 * Keeps the definitions whose whenToAsk value is in types, in their stored order; for example,
	 * with stored asks A, B, A and types [A], two definitions come back. If the reservation id has
	 * no entry, the loop over the null list throws, and the catch turns that into an empty list,
	 * as it also does for a null types list.
	 */
	public static ArrayList<QuestionDefinition> getQuestionDefinitions(final AbstractWebserviceActivity context,
			int reservationId, ArrayList<QuestionAskTime> types) {
		try {
			ArrayList<QuestionDefinition> allDefinitions = getAllQuestionDefinitions(context).get(reservationId);
			ArrayList<QuestionDefinition> filteredDefinitions = new ArrayList<>();

			for(QuestionDefinition questionDefinition : allDefinitions) {
				if (types.contains(questionDefinition.getWhenToAsk()))
					filteredDefinitions.add(questionDefinition);
			}

			return filteredDefinitions;
		} catch (NullPointerException e) {
			return new ArrayList<>();
		}
	}

	/**
	 * Returns 0 when no value has been stored yet.
	 */
	public static int getLastUsedKM(final AbstractWebserviceActivity context) {
		return Paper.book().read(LAST_USED_KM_KEY, 0);
	}

	public static void setLastUsedKM(final AbstractWebserviceActivity context, final int lastUsedKM) {
		Paper.book().write(LAST_USED_KM_KEY, lastUsedKM);
	}

	public static LatLngZoom getLatLngZoom(final AbstractWebserviceActivity context) {
		return Paper.book().read(LAT_LNG_ZOOM_KEY);
	}

	public static void setLatLngZoom(final AbstractWebserviceActivity context, final LatLngZoom latLngZoom) {
		Paper.book().write(LAT_LNG_ZOOM_KEY, latLngZoom);
	}

	/**
	 * Defaults to true, so analytics stay on until setUseAnalytics(false) is written.
	 */
	public static boolean getUseAnalytics(final AbstractWebserviceActivity context) {
		return Paper.book().read(USE_ANALYTICS_KEY, true);
	}

	public static void setUseAnalytics(final AbstractWebserviceActivity context, final boolean useAnalytics) {
		Paper.book().write(USE_ANALYTICS_KEY, useAnalytics);
	}

}
