/*
 * Lists reservation offers with an image, a title and an optional price line taken from the
 * estimates held in a BookDataWrapper. The estimate sources and the currency symbol are captured
 * once in the constructor, so only setOffers changes what later rows show. Each getView reads the
 * offer at its position and formats the price for that offer's item and category.
 */
package com.zendavio.basebookingapp.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.tools.BookDataWrapper;
import com.zendavio.basebookingapp.tools.ImageLoaderTools;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.basebookingapp.tools.ViewHolder;
import com.zendavio.cocosoftrestapi.entities.CostEstimateResult;
import com.zendavio.cocosoftrestapi.entities.ReservationOffer;
import com.zendavio.cocosoftrestapi.entities.c2_25.EstimateResult;

import java.util.ArrayList;

public class OfferAdapter extends BaseAdapter {

	/** The context. */
	private AbstractWebserviceActivity context;

	/** The list of offers. */
	private ArrayList<ReservationOffer> offers;
	
	/** The cost estimate data. */
	private CostEstimateResult costEstimateResult;

	private String currencySymbol;
	
	private EstimateResult estimateResult;

	/**
	 * Instantiates a new offer adapter.
	 * 
	 * @param context
	 *            the context
	 * @param offers
	 *            the offers
	 * @param bookDataWrapper
	 *            the booking data holding the estimates
	 */
	public OfferAdapter(AbstractWebserviceActivity context, ArrayList<ReservationOffer> offers, BookDataWrapper bookDataWrapper) {
		// bookDataWrapper is dereferenced directly, so it must not be null; either estimate inside
		// it may be null.
		this.context = context;
		this.offers = offers;
		this.costEstimateResult = bookDataWrapper.getCostEstimateResult();
		this.currencySymbol = this.context.getProviderConfiguration().getCurrencySymbol();
		this.estimateResult = bookDataWrapper.getEstimateResult();
	}

	/**
	 * Sets the offers.
	 * 
	 * @param offers
	 *            the new offers
	 */
	public void setOffers(ArrayList<ReservationOffer> offers) {
		this.offers = offers;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.offers.size();
	}

	@Override
	public ReservationOffer getItem(int position) {
		return offers.get(position);
	}

	@Override
	public long getItemId(int position) {
		ReservationOffer offer = getItem(position);
		return offer.getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		// A recycled row is reused, and every view in it is set again below.
		if (rowView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			rowView = inflater.inflate(R.layout.list_item_offers, parent, false);
		}

		ImageView imageView = ViewHolder.get(rowView, R.id.offer_list_entry_image);
		TextView titleTextView = ViewHolder.get(rowView, R.id.offer_list_entry_textView_title);
		TextView addInfoTextView = ViewHolder.get(rowView, R.id.offer_list_entry_textView_add_info);

		ReservationOffer offer = offers.get(position);

		ImageLoaderTools.loadImageForReservationOffer(context, offer, imageView, true);

		titleTextView.setText(offer.getTitle());

		String tempAddInfo = "";
		
		// With both estimate sources present, the costEstimateResult branch below runs second and
		// its text replaces this one.
		if(estimateResult != null) {
			tempAddInfo = Tools.formatAddInfoForItem(context, offer.getItem(), estimateResult.getPriceInfoForCategoryId(offer.getCategory().getId()));
		}

		if (costEstimateResult != null) {
			tempAddInfo = Tools.formatAddInfoForItem(context, offer.getItem(), currencySymbol, costEstimateResult.getEstimateForCategoryId(offer.getCategory().getId()));
		}

		// Empty text, as when neither estimate is set, hides the line; visibility is set in both
		// branches so recycled rows are reset.
		if (tempAddInfo.isEmpty()) {
			addInfoTextView.setVisibility(View.GONE);
		} else {
			addInfoTextView.setVisibility(View.VISIBLE);
			addInfoTextView.setText(tempAddInfo);
		}

		return rowView;
	}
}
