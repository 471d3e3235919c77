/*
 * Shows the user's reservations as rows grouped under sticky month-and-year headers, each row with
 * title, place, times, an optional customer badge, usage state and mileage or price. The adapter
 * holds one reservation list; syncReservations merges updates into it, sorts it by start time
 * newest first and hands it back to the activity, while the add, remove and clear helpers edit the
 * same list and redraw. getHeaderId derives each id from the row's formatted month, so rows of one
 * month share a header when they sit next to each other in the sorted list. Which parts show is
 * fixed at construction from flags and the runtime configuration, except the customer badge, which
 * setShowCustomerBadge can switch later.
 */
package com.zendavio.basebookingapp.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendavio.androidtools.GeneralTools;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.configurations.ReservationUsageStateVisibility;
import com.zendavio.basebookingapp.enums.InternalUsageState;
import com.zendavio.basebookingapp.tools.ViewHolder;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.enums.ReservationStateType;
import com.zendavio.cocosoftrestapi.enums.UsageStateType;
import com.zendavio.cocosoftrestapi.tools.Tools;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import org.joda.time.DateTime;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class MyReservationsAdapter extends BaseAdapter implements StickyListHeadersAdapter {

	/** The context. */
	private AbstractWebserviceActivity context;

	/** The flag indicating whether to show price in list entries. */
	private boolean showPrice;

	/**
	 * True when the configured usage state visibility is VisibleInBoth or VisibleInList; read once
	 * in the constructor.
	 */
	private boolean showUsageState;
	
	/**
	 * Can change after construction through setShowCustomerBadge; rows pick up the new value on
	 * their next bind.
	 */
	private boolean showCustomerBadge;

	/**
	 * Read once from the activity; switches getView to the free-floating forms of the subtitle and
	 * the time text.
	 */
	private final boolean freeFloating;

	/** The reservations. */
	private ArrayList<Reservation> reservations;

	private LayoutInflater inflater;
	
	private boolean useKM;
	
	/**
	 * Produces the header text as the full month name followed by the four-digit year, in the
	 * device's default locale.
	 */
	private SimpleDateFormat sdf_month_and_year = new SimpleDateFormat("MMMM yyyy");
	
	private String currencySymbol;

	/**
	 * Instantiates a new my reservations adapter.
	 * 
	 * @param context
	 *            the context
	 * @param showPrice
	 *            indicating whether to show price in list entries.
	 * @param reservations
	 *            the reservations.
	 */
	public MyReservationsAdapter(AbstractWebserviceActivity context, boolean useKM, boolean showPrice, String currencySymbol, boolean showCustomerBadge, ArrayList<Reservation> reservations) {
		this.context = context;
		this.showPrice = showPrice;
		// The configuration chain is read eagerly, so the activity's runtime configuration must
		// already be available when the adapter is built.
		ReservationUsageStateVisibility usageStateVisibility = context.getRuntimeConfiguration().getReservationConfiguration().getReservationUsageStateVisibility();
		showUsageState = (usageStateVisibility == ReservationUsageStateVisibility.VisibleInBoth || usageStateVisibility == ReservationUsageStateVisibility.VisibleInList);
		this.showCustomerBadge = showCustomerBadge;
		freeFloating = context.isFreeFloatingOnly();
		this.reservations = reservations;
		inflater = LayoutInflater.from(context);
		this.useKM = useKM;
		this.currencySymbol = currencySymbol;
	}
	
	/**
	 * Sets the flag indicating whether to show customer badges in the list entries.
	 * 
	 * @param showCustomerBadge
	 *            the new show customer badge
	 */
	public void setShowCustomerBadge(boolean showCustomerBadge) {
		this.showCustomerBadge = showCustomerBadge;
	}

	public void setReservations(ArrayList<Reservation> reservations) {
		// The given list is taken in its own order without sorting, and header grouping follows
		// that order.
		this.reservations = reservations;
		notifyDataSetChanged();
	}

	/**
	 * Merges the given reservations into the stored ones: cancelled ones are
	 * removed, unknown ones added and known ones replaced, then the list is
	 * sorted by start time, newest first.
	 * 
	 * @param bookings
	 *            the reservations to merge
	 */
	public void syncReservations(Collection<? extends Reservation> bookings) {
		if (bookings != null) {
			ArrayList<Reservation> cancelledReservations = new ArrayList<Reservation>();
			ArrayList<Reservation> newReservations = new ArrayList<Reservation>();
			ArrayList<Reservation> updatedReservations = new ArrayList<Reservation>();
			// Matching relies on Reservation.equals through contains, removeAll and indexOf, so an
			// incoming copy counts as known when it equals a stored one.
			for (Reservation reservation : bookings) {
				if (reservation.getState() == ReservationStateType.Cancelled) {
					cancelledReservations.add(reservation);
				} else {
					if (reservations.contains(reservation)) {
						updatedReservations.add(reservation);
					} else {
						newReservations.add(reservation);
					}
				}
			}
			// Example: stored [A, B] and incoming [A2 equal to A, B cancelled, C] give [A] after
			// removal, [A, C] after adding, then [A2, C] after the replacement loop, before
			// sorting.
			reservations.removeAll(cancelledReservations);
			reservations.addAll(newReservations);
			for (Reservation reservation : updatedReservations) {
				int position = reservations.indexOf(reservation);
				if (position != -1) {
					reservations.set(position, reservation);
				}
			}
			// Descending by getFromUtc: comparing rhs to lhs puts the latest start first.
			Collections.sort(reservations, new Comparator<Reservation>() {
				@Override
				public int compare(Reservation lhs, Reservation rhs) {
					return rhs.getFromUtc().compareTo(lhs.getFromUtc());
				}
			});
			// The activity receives this same list instance, so later edits through this adapter
			// also show up there.
			context.setReservations(reservations);
			notifyDataSetChanged();
		}
	}

	public boolean addAll(Collection<? extends Reservation> collection) {
		// A null collection counts as success and leaves both the list and the view untouched.
		if (collection == null) {
			return true;
		} else {
			// Creates an empty list when none is held, here and in the helpers below, so the call
			// works even after a null list was set.
			if (reservations == null) {
				reservations = new ArrayList<Reservation>();
			}
			boolean b = reservations.addAll(collection);
			notifyDataSetChanged();
			return b;
		}
	}

	public boolean add(Reservation object) {
		if (reservations == null) {
			reservations = new ArrayList<Reservation>();
		}
		boolean b = reservations.add(object);
		notifyDataSetChanged();
		return b;
	}

	/**
	 * Removes by index; an index outside the list makes ArrayList.remove throw.
	 */
	public Reservation remove(int position) {
		if (reservations == null) {
			reservations = new ArrayList<Reservation>();
		}
		Reservation res = reservations.remove(position);
		notifyDataSetChanged();
		return res;
	}

	/**
	 * Overload that removes the first element equal to the given object and returns whether one
	 * was found.
	 */
	public boolean remove(Object object) {
		if (reservations == null) {
			reservations = new ArrayList<Reservation>();
		}
		boolean res = reservations.remove(object);
		notifyDataSetChanged();
		return res;
	}

	public LayoutInflater getInflater() {
		return inflater;
	}

	public Context getContext() {
		return context;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		View header = convertView;

		if (header == null) {
			header = this.inflater.inflate(R.layout.list_header_my_reservations, parent, false);
		}
		
		TextView headerTextView = ViewHolder.get(header, android.R.id.text1);

		headerTextView.setText(getHeaderTextForPosition(position));
		return header;
	}
	
	/**
	 * Header text and header id both come from the start date's month and year.
	 */
	private String getHeaderTextForPosition(int position) {
		Reservation reservation = getItem(position);
		return sdf_month_and_year.format(reservation.getFrom());
	}
	
	@Override
	public long getHeaderId(int position) {
		// Rows whose start dates share a month and year produce equal text and so equal ids, which
		// is what places them under one header.
		return getHeaderTextForPosition(position).hashCode();
	}

	@Override
	public int getCount() {
		return this.reservations.size();
	}

	@Override
	public Reservation getItem(int position) {
		Reservation reservation = null;
		// Returns null instead of throwing for an index outside the list; getView checks for null
		// and then returns the row unfilled.
		try {
			reservation = this.reservations.get(position);
		} catch (Exception e) {
			// Position may be out of range
		}
		return reservation;
	}

	@Override
	public long getItemId(int position) {
		// Unlike getItem, this does not guard the index.
		return this.reservations.get(position).getId();
	}

	/**
	 * Clear.
	 */
	public void clear() {
		if (reservations == null) {
			reservations = new ArrayList<Reservation>();
		}
		reservations.clear();
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		if (rowView == null) {
			rowView = getInflater().inflate(R.layout.list_item_my_reservations, parent, false);
		}

		final Reservation reservation = getItem(position);

		if (reservation != null) {

			TextView customerBadge = ViewHolder.get(rowView, R.id.my_reservations_listView_textView_customer_badge);
			TextView titleTextView = ViewHolder.get(rowView, R.id.my_reservations_listView_textView_title);
			TextView subTitleTextView = ViewHolder.get(rowView, R.id.my_reservations_listView_textView_sub_title);
			TextView timesTextView = ViewHolder.get(rowView, R.id.my_reservations_listView_textView_times);
			TextView addInfoTextView = ViewHolder.get(rowView, R.id.my_reservations_listView_textView_add_info);
			TextView usageStateTextView = ViewHolder.get(rowView, R.id.my_reservations_listView_textView_usage_state);
			
			// setBreakStrategy exists only from API 23, so older versions keep the default line
			// breaking.
			if (GeneralTools.isMinAndroidVersion(23)) {
				titleTextView.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
			}
			
			// Customer badge
			if (showCustomerBadge) {
				customerBadge.setVisibility(View.VISIBLE);
				customerBadge.setText(reservation.getCustomer().getName());
				// The cast requires the badge layout to use a shape background; its color is set
				// on that drawable on every bind.
				GradientDrawable backgroundDrawable = (GradientDrawable) customerBadge.getBackground();
				backgroundDrawable.setColor(context.getResources().getColor(R.color.badge_back));
				customerBadge.setTextColor(context.getResources().getColor(R.color.badge_text));
			} else {
				customerBadge.setVisibility(View.GONE);
			}
			
			// Set details for item
			
			if (Tools.showItemForReservation(reservation)) {
				String title = reservation.getItem().getName() + " (" + reservation.getItem().getLicencePlate() + ")";
				titleTextView.setText(title);
			} else {
				String title = reservation.getCategory().getName();
				titleTextView.setText(title);
			}

			String subtitle = null;
			// Free-floating rows show the category only if the configuration asks for it,
			// station-based rows show "location, city"; a null subtitle hides the line.
			if (freeFloating) {
				if (context.getRuntimeConfiguration().getReservationConfiguration().getShowCategory()) {
					subtitle = reservation.getCategory().getName();
				}
			} else {
				subtitle = reservation.getLocation().getName() + ", " + reservation.getCity().getName();
			}
			if (subtitle != null) {
				subTitleTextView.setVisibility(View.VISIBLE);
				subTitleTextView.setText(subtitle);
			} else {
				subTitleTextView.setVisibility(View.GONE);
			}

			String tempTimes;
			// While a free-floating reservation is not over, the time line is relative:
			// NotInUseYet shows when it ends, any other usage state shows when it started.
			// Finished or station-based reservations show the full from-until period.
			if (freeFloating && !com.zendavio.basebookingapp.tools.Tools.isReservationOver(reservation)) {
				if (reservation.getUsageState() == UsageStateType.NotInUseYet) {
					tempTimes = MessageFormat.format(context.getString(R.string.my_reservations_ends), context.formatRelativeDateTimeSpan(reservation.getUntil()));
				} else {
					tempTimes = MessageFormat.format(context.getString(R.string.my_reservations_started), context.formatRelativeDateTimeSpan(reservation.getFrom()));
				}
			} else {
				tempTimes = com.zendavio.basebookingapp.tools.Tools.getStringForTimePeriod(getContext(), reservation.getFrom(), reservation.getUntil());
			}
			timesTextView.setText(tempTimes);

			if (showUsageState) {
				usageStateTextView.setVisibility(View.VISIBLE);
				// The usage state is computed against the current time when the row is bound, so
				// it changes only when the row is bound again.
				InternalUsageState internalUsageState = com.zendavio.basebookingapp.tools.Tools.getRealUsageStateForReservation(reservation, DateTime.now());
				usageStateTextView.setText(com.zendavio.basebookingapp.tools.Tools.getMessageForUsageState(context, internalUsageState));
				GradientDrawable drawable = (GradientDrawable) usageStateTextView.getBackground();
				drawable.setColor(com.zendavio.basebookingapp.tools.Tools.getBackColorForUsageState(context, internalUsageState));
				usageStateTextView.setTextColor(com.zendavio.basebookingapp.tools.Tools.getFrontColorForUsageState(context, internalUsageState));
			} else {
				usageStateTextView.setVisibility(View.GONE);
			}
			String tempAddInfo = null;
			// Mileage is multiplied by 1000.0 before formatting, so a value of 12 is passed on as
			// 12000.0.
			if (reservation.getMilage() != null) {
				tempAddInfo = com.zendavio.basebookingapp.tools.Tools.formatMileage(context, reservation.getMilage() * 1000.0);
			}

			// The price prefers the cost info's preferred total text and falls back to the
			// formatted actual price; with mileage present the two are joined as "mileage |
			// price".
			if (showPrice) {
				if (reservation.getCostInfo() != null) {
					String costInfo = reservation.getCostInfo().getPreferredTotalText();

					if (tempAddInfo == null) {
						tempAddInfo = costInfo;
					} else {
						tempAddInfo += " | " + costInfo;
					}
				} else if (reservation.getActualPrice() != null) {
					String costInfo = com.zendavio.basebookingapp.tools.Tools.formatMoneyAmount(reservation.getActualPrice(), currencySymbol);

					if (tempAddInfo == null) {
						tempAddInfo = costInfo;
					} else {
						tempAddInfo += " | " + costInfo;
					}
				}
			}
			// Hidden when neither mileage nor a price text was found.
			if (tempAddInfo == null) {
				addInfoTextView.setVisibility(View.GONE);
			} else {
				addInfoTextView.setVisibility(View.VISIBLE);
				addInfoTextView.setText(tempAddInfo);
			}
		}
		return rowView;
	}
}
