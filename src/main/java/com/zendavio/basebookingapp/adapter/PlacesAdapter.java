/*
 * Shows search results of two kinds in one list: address suggestions, rendered as a name with up
 * to two following address parts, and map elements, rendered through
 * MapElementAdapter.fillMapElementListItem with the held estimates and location. Places are added
 * through ArrayAdapter's own methods, and setLocation stores the location used for map element
 * distances and redraws.
 */
package com.zendavio.basebookingapp.adapter;

import android.location.Location;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.tools.BookDataWrapper;
import com.zendavio.basebookingapp.tools.Place;
import com.zendavio.basebookingapp.tools.ViewHolder;
import com.zendavio.cocosoftrestapi.entities.CostEstimateResult;
import com.zendavio.cocosoftrestapi.entities.c2_25.EstimateResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlacesAdapter extends ArrayAdapter<Place> {

	private AbstractWebserviceActivity context;

	private Location location;

	private CostEstimateResult costEstimateResult;

	private EstimateResult estimateResult;

	private final String currencySymbol;

	/**
	 * bookDataWrapper may be null, which leaves both estimates null and map element rows without a
	 * price line.
	 */
	public PlacesAdapter(AbstractWebserviceActivity context, BookDataWrapper bookDataWrapper) {
		super(context, android.R.layout.simple_list_item_2);
		this.context = context;
		if (bookDataWrapper != null) {
			this.costEstimateResult = bookDataWrapper.getCostEstimateResult();
			this.estimateResult = bookDataWrapper.getEstimateResult();
		}

		this.currencySymbol = this.context.getProviderConfiguration().getCurrencySymbol();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored and each call inflates a fresh row, because the three row layouts
		// differ. A place with neither a suggestion nor a map element yields null.
		View rowView = null;

		Place place = getItem(position);

		if (place.suggestion != null) {
			// Example: the text "A, B, C, D" gives the name A and the second line "B, C"; a text
			// without ", " has only the name and uses the one-line layout.
			String[] addressTokens = place.suggestion.text.split(", ");

			List<String> foundElements = new ArrayList<String>(Arrays.asList(addressTokens));
			String name = foundElements.remove(0);

			if (!foundElements.isEmpty()) {
				rowView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
				TextView text2TextView = ViewHolder.get(rowView, android.R.id.text2);

				int numberOfElementsToDisplay = 2;

				// Caps the second line at the two parts after the name, or fewer when fewer exist.
				if (foundElements.size() < 2) {
					numberOfElementsToDisplay = foundElements.size();
				}

				List<String> selectedElements = foundElements.subList(0, numberOfElementsToDisplay);
				text2TextView.setText(TextUtils.join(", ", selectedElements));

			} else {
				rowView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
			}

			TextView text1TextView = ViewHolder.get(rowView, android.R.id.text1);
			text1TextView.setText(name);
		} else if (place.mapElement != null) {

			rowView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_map_element, parent, false);
			MapElementAdapter.fillMapElementListItem(rowView, place.mapElement, context, location, costEstimateResult, estimateResult, currencySymbol);
		}
		return rowView;
	}

	public void setLocation(Location location) {
		// Kept for the distance text of map element rows; the redraw rebuilds every visible row
		// with it.
		this.location = location;
		notifyDataSetChanged();
	}

}
