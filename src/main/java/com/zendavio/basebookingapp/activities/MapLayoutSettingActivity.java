/*
 * Lets the user pick the map mode, the traffic overlay and which map layers are visible, and saves
 * the choice. initializeViews fills the controls from getMapLayout and adds one check box per
 * layer from getLayers. Those check boxes edit checkedLayersList in place. onOkClicked builds a
 * new MapLayout from the controls and that list, stores it through CacheAdapter and returns
 * RESULT_OK.
 */
package com.zendavio.basebookingapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.enums.MapMode;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.layers.Layer;
import com.zendavio.basebookingapp.tools.CacheAdapter;
import com.zendavio.basebookingapp.tools.MapLayout;

import java.util.ArrayList;

/**
 * This activity allows the user to edit layout of map.
 */
public class MapLayoutSettingActivity extends AbstractWebserviceActivity {

	private RadioButton radioButtonNormal;
	private RadioButton radioButtonHybrid;
	private RadioButton radioButtonSatellite;
	private CheckBox checkBoxTraffic;
	/**
	 * Ids of the ticked layers: first taken from the saved layout, changed by the check box
	 * listeners, and handed to MapLayout on OK.
	 */
	private ArrayList<Integer> checkedLayersList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_layout_setting);
		initializeViews();
	}

	private void initializeViews() {
		radioButtonNormal = (RadioButton) findViewById(R.id.map_layout_radioButton_normal);
		radioButtonHybrid = (RadioButton) findViewById(R.id.map_layout_radioButton_hybrid);
		radioButtonSatellite = (RadioButton) findViewById(R.id.map_layout_radioButton_satellite);
		checkBoxTraffic = (CheckBox) findViewById(R.id.map_layout_checkBox_traffic);
		MapLayout mapLayout = getMapLayout();
		// For any mode other than these three, no radio button is checked.
		switch (mapLayout.getMapMode()) {
		case Normal:
			radioButtonNormal.setChecked(true);
			break;
		case Satellite:
			radioButtonSatellite.setChecked(true);
			break;
		case Hybrid:
			radioButtonHybrid.setChecked(true);
			break;
		default:
			break;
		}

		checkBoxTraffic.setChecked(mapLayout.isShowTraffic());
		ArrayList<Layer> layers = getLayers();
		checkedLayersList = mapLayout.getVisibleMapLayers(layers);
		if (layers.size() > 0) {
			LinearLayout linearLayoutMapLayersList = (LinearLayout) findViewById(R.id.map_layout_map_layers_list);

			for (final Layer layer : layers) {
				AppCompatCheckBox checkboxLayer = new AppCompatCheckBox(this);
				// The label is the string resource whose name is the layer's title name.
				checkboxLayer.setText(getResources().getIdentifier(layer.getTitleName(), "string", getPackageName()));
				checkboxLayer.setChecked(checkedLayersList.contains(layer.getId()));
				checkboxLayer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							checkedLayersList.add(Integer.valueOf(layer.getId()));
						} else {
							// Integer.valueOf makes this remove(Object), which removes the id by
							// value; a plain int would remove by index instead.
							checkedLayersList.remove(Integer.valueOf(layer.getId()));
						}

					}
				});
				linearLayoutMapLayersList.addView(checkboxLayer);
			}
		} else {
			// With no layers, the whole layer section is hidden.
			findViewById(R.id.map_layout_map_layers_layout).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onBaseInitialized() {
		// no code needed here
	}

	public void onOkClicked(View view) {
		setLastUIAction("onOkClicked");
		// The mode is Normal unless another button is checked; Satellite is tested last, so it
		// wins over Hybrid.
		MapMode mapMode = MapMode.Normal;
		if (radioButtonHybrid.isChecked()) {
			mapMode = MapMode.Hybrid;
		}
		if (radioButtonSatellite.isChecked()) {
			mapMode = MapMode.Satellite;
		}

		MapLayout mapLayout = new MapLayout(mapMode, checkBoxTraffic.isChecked(), checkedLayersList);
		// Saved before finishing, so a caller that receives RESULT_OK can read the new layout.
		CacheAdapter.setMapLayout(this, mapLayout);

		Intent intent = getIntent();
		setResult(RESULT_OK, intent);
		log("finish");
		finish();
		useSlideDownTransition();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		useSlideDownTransition();
	}

	@Override
	protected boolean useHomeAsBack() {
		return true;
	}

	@Override
	public StyleType getStyleType() {
		return StyleType.normal;
	}
}
