/*
 * Lists map elements in rows that show a thumbnail, a distance, a title and a price or item-count
 * subtitle, plus a find-on-map button when the element has a GPS position. The list handed to the
 * constructor is sorted in place with a MapElementComparator, and setLocation sorts it again and
 * redraws when a new location arrives. Row filling lives in the static fillMapElementListItem so
 * that PlacesAdapter can render map elements with the same layout; getView adds only the
 * find-on-map button on top of it.
 */
package com.zendavio.basebookingapp.adapter;

import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavio.androidtools.ViewTools;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.activities.MapElementListActivity;
import com.zendavio.basebookingapp.enums.ImageSize;
import com.zendavio.basebookingapp.tools.ImageLoaderTools;
import com.zendavio.basebookingapp.tools.MapElementComparator;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.basebookingapp.tools.ViewHolder;
import com.zendavio.cocosoftrestapi.entities.CostEstimateResult;
import com.zendavio.cocosoftrestapi.entities.Item;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.entities.c2_25.EstimateResult;
import com.zendavio.cocosoftrestapi.enums.MapElementType;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;

public class MapElementAdapter extends BaseAdapter {

	/** The context. */
	private MapElementListActivity context;

	/** The base url. */
	private String baseUrl;

	/** The map element list. */
	private ArrayList<MapElement> mapElements;

	/** The current location. */
	private Location location;

	/**
	 * Per-category price estimates; may be null, and then no price text comes from this source.
	 */
	private CostEstimateResult costEstimateResult;

	/**
	 * Second estimate source; when both this and costEstimateResult are set, this one decides the
	 * subtitle because fillMapElementListItem applies it second.
	 */
	private EstimateResult estimateResult;

	/**
	 * Passed only to the price formatting that uses costEstimateResult.
	 */
	private String currencySymbol;

	private boolean useKM;

	/**
	 * The list is kept by reference, not copied, so the sort below and deleteMapElementByItemId
	 * reorder and shrink the caller's list as well.
	 */
	public MapElementAdapter(MapElementListActivity context, String baseUrl, ArrayList<MapElement> mapElements, CostEstimateResult costEstimateResult, EstimateResult estimateResult, String currencySymbol, boolean useKM) {
		this.context = context;
		this.baseUrl = baseUrl;
		this.mapElements = mapElements;
		this.costEstimateResult = costEstimateResult;
		this.estimateResult = estimateResult;
		this.currencySymbol = currencySymbol;

		// Sort map elements; no location update has been received yet at this point
		Collections.sort(this.mapElements, new MapElementComparator(this.location));
		this.useKM = useKM;
	}

	/**
	 * Each new location sorts the whole list again with a comparator built on it and triggers a
	 * redraw, so both the row order and the distance texts follow the latest location.
	 */
	public void setLocation(Location location) {
		context.log("setLocation");
		this.location = location;
		Collections.sort(this.mapElements, new MapElementComparator(this.location));
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.mapElements.size();
	}

	@Override
	public MapElement getItem(int position) {
		return this.mapElements.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the element's own id, so the id stays with the element when sorting moves it to
		// another position.
		return mapElements.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		// A recycled row is reused as is; every view inside it is set again below so nothing from
		// its previous element shows through.
		if (rowView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			rowView = inflater.inflate(R.layout.list_item_map_element, parent, false);
		}

		final MapElement mapElement = getItem(position);

		ImageView findOnMapImageView = ViewHolder.get(rowView, R.id.map_element_list_entry_find_on_map);

		// Visibility is set in both branches because a recycled row may still carry the button
		// state of another element.
		if (mapElement.getGPSPosition() != null) {
			findOnMapImageView.setVisibility(View.VISIBLE);

			// Color find on map icon
			ViewTools.paintImageInView(findOnMapImageView, context.getResources().getColor(R.color.list_button));

			// Implement onClickListener
			findOnMapImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					context.onFindMapElementClicked(mapElement);
				}
			});
		} else {
			findOnMapImageView.setVisibility(View.GONE);
		}

		fillMapElementListItem(rowView, mapElement, context, location, costEstimateResult, estimateResult, currencySymbol);
		return rowView;
	}

	/**
	 * Static and typed on AbstractWebserviceActivity so other adapters can fill the same layout;
	 * the caller must pass a row inflated from list_item_map_element.
	 */
	public static void fillMapElementListItem(View rowView, MapElement mapElement, AbstractWebserviceActivity context, Location currentLocation, CostEstimateResult costEstimateResult, EstimateResult estimateResult, String currencySymbol) {
		ImageView imageView = ViewHolder.get(rowView, R.id.map_element_list_entry_image);
		TextView titleTextView = ViewHolder.get(rowView, R.id.map_element_list_entry_textView_title);
		TextView subtitleTextView = ViewHolder.get(rowView, R.id.map_element_list_entry_textView_add_info);
		TextView distanceTextView = ViewHolder.get(rowView, R.id.map_element_list_entry_textView_distance);

		ImageLoaderTools.loadImageForMapElement(context, mapElement, imageView, true, ImageSize.listThumbnail);

		// Starts with the unknown-distance text so a recycled row never keeps an old distance when
		// this element has no position.
		distanceTextView.setText(MessageFormat.format(context.getString(R.string.distance), context.getString(R.string.distance_unknown)));

		if (mapElement.getPosition() != null) {
			// getPosition() is built from getGPSPosition(), so the GPS position read here is set.
			distanceTextView.setText(MessageFormat.format(context.getString(R.string.distance), Tools.formatDistance(context, context.getString(R.string.distance_unknown), currentLocation, mapElement.getGPSPosition().toLocation())));
		}

		// Set details for item
		if (mapElement.getNumberOfAvailableItems() == 1) {
			Item item = mapElement.getRepresentativeItem();
			titleTextView.setText(item.getName());
			String priceInfo = "";
			if (costEstimateResult != null) {
				priceInfo = Tools.formatAddInfoForItem(context, item, currencySymbol, costEstimateResult.getEstimateForCategoryId(mapElement.getCategories().get(0)));
			}
			// If both estimate sources are present this assignment overwrites the one above, so
			// estimateResult wins.
			if (estimateResult != null) {
				priceInfo = Tools.formatAddInfoForItem(context, item, estimateResult.getPriceInfoForCategoryId(mapElement.getCategories().get(0)));
			}

			// An empty price text hides the subtitle, for example when neither estimate source is
			// set.
			if (priceInfo.isEmpty()) {
				subtitleTextView.setVisibility(View.GONE);
			} else {
				subtitleTextView.setText(priceInfo);
				subtitleTextView.setVisibility(View.VISIBLE);
			}
		} else {
			titleTextView.setText(mapElement.getName());
			subtitleTextView.setVisibility(View.VISIBLE);
			if (mapElement.getNumberOfAvailableItems() == 1) {
				subtitleTextView.setText(R.string.single_item);
			} else {
				subtitleTextView.setText(MessageFormat.format(context.getString(R.string.x_items), mapElement.getNumberOfAvailableItems()));
			}
		}
	}

	/**
	 * Removes the first element of type Item whose id equals itemId and returns whether it was
	 * removed; an itemId of -1 or no match logs and returns false. It does not call
	 * notifyDataSetChanged itself.
	 */
	public boolean deleteMapElementByItemId(final int itemId) {
		boolean successfulRemoved = false;
		MapElement mapElementByItemId = null;
		if (itemId != -1) {

			for (MapElement me : mapElements) {
				if (me.getId() == itemId && me.getType() == MapElementType.Item) {
					mapElementByItemId = me;
					break;
				}
			}
			if (mapElementByItemId != null) {
				successfulRemoved = mapElements.remove(mapElementByItemId);
			} else
				context.log("mapElementByItemId did not find mapelement with itemid " + itemId);
		} else
			context.log("mapElementByItemId did not find mapelement with itemid " + itemId);
		return successfulRemoved;
	}

}
