/*
 * Turns a chosen map element, location or offer into a reservation request, posts it, then fetches
 * the offers the server built for the returned request id. makeReservation builds the request and
 * startReservationRequestRequest posts it. The id callback calls startGetReservationOffersRequest,
 * whose response feeds onMakeReservationSuccessful; that either passes the acceptable offers to
 * the subclass's openOffers or shows the failed checks of the rejected ones. Separately, a Timer
 * created in onResume and cancelled in onPause calls the subclass's reload on the UI thread every
 * 40 seconds, with the first run timed from lastReloadDateTime.
 */
package com.zendavio.basebookingapp.activities;

import android.text.TextUtils;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.CostEstimateResult;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.entities.Location;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.ReservationOffer;
import com.zendavio.cocosoftrestapi.entities.ReservationRequest;
import com.zendavio.cocosoftrestapi.entities.c2_25.EstimateResult;
import com.zendavio.cocosoftrestapi.enums.CheckResult;
import com.zendavio.cocosoftrestapi.enums.CheckResultType;
import com.zendavio.cocosoftrestapi.enums.MapElementType;
import com.zendavio.cocosoftrestapi.requests.GetReservationOffers;
import com.zendavio.cocosoftrestapi.requests.PostReservationRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;

public abstract class AbstractMakeReservationActivity extends
		AbstractLocationListenerActivity {

	public static final int REQUEST_OPEN_OFFER = 9876;

	/**
	 * Time of the last offer fetch, set by onMakeReservationSuccessful or setLastReloadDateTime;
	 * onResume reads it to shorten the first timer delay.
	 */
	private DateTime lastReloadDateTime;
	private Timer reloadTimer;
	private TimerTask reloadTimerTask;
	/**
	 * Reload period in milliseconds, used both as the timer period and as the window for computing
	 * the first delay.
	 */
	private static final int RELOAD_TIME = 40000;

	public void onMakeReservationClicked(MapElement mapElement, Date start,
			Date end, int bookingTypeId, String driverId) {
		setLastUIAction("onMakeReservationClicked");
		// Elements reporting zero available items are ignored silently; any other count, including
		// a negative one, goes on to the request.
		if (mapElement.getNumberOfAvailableItems() != 0) {
			makeReservation(mapElement, start, end, bookingTypeId, driverId);
		}
	}

	public boolean shouldShowProgressDialogOnMakeReservation() {
		return true;
	}

	/**
	 * The target is untyped. A MapElement of type Item sets the item id, while any other
	 * MapElement or a Location sets the location id. A class-booked ReservationOffer sets category
	 * plus location, and any other offer sets the item; an object of another type leaves the ids
	 * and city unset.
	 */
	public void makeReservation(Object o, Date start, Date end,
			int bookingTypeId, String driverId) {
		if (shouldShowProgressDialogOnMakeReservation()) {
			showProgressDialog(R.string.general_please_wait);
		}

		ReservationRequest request = new ReservationRequest();
		if (o instanceof MapElement) {
			MapElement mapElement = (MapElement) o;
			if (mapElement.getType() == MapElementType.Item) {
				request.setItemId(mapElement.getId());
			} else {
				request.setLocationId(mapElement.getId());
			}
			request.setCityId(mapElement.getCityId());
		} else if (o instanceof Location) {
			Location location = (Location) o;
			request.setLocationId(location.getId());
			request.setCityId(location.getCityId());
		} else if (o instanceof ReservationOffer) {
			ReservationOffer reservationOffer = (ReservationOffer) o;

			if (reservationOffer.isClassbooked()) {
				request.setCategoryId(reservationOffer.getCategory().getId())
						.setLocationId(reservationOffer.getLocation().getId());
			} else {
				request.setItemId(reservationOffer.getItem().getId());
			}
			request.setCityId(reservationOffer.getCity().getId());
		}
		request.setCustomerId(getSelectedCustomer().getId());

		// In free-floating-only mode the given start and end are ignored: the window runs from now
		// for the configured hands-on time, e.g. 15 minutes gives now to now plus 15 minutes.
		if (isFreeFloatingOnly()) {
			request.setFrom(new Date())
					.setUntil(
							DateTime.now()
									.plusMinutes(
											getProviderConfiguration()
													.getReservationParameter()
													.getHandsOnTimeInMinutes())
									.toDate());
		} else {
			request.setFrom(start).setUntil(end);
		}
		request.setDriverId(driverId);
		request.setReservationType(bookingTypeId);

		startReservationRequestRequest(request);
	}

	public void startGetReservationOffersRequest(int id) {
		GetReservationOffers getReservationOffers = new GetReservationOffers(
				this, id) {
			@Override
			protected void deliverResponse(
					ListResponse<ReservationOffer> response) {
				onMakeReservationSuccessful(response.getListData());
			}

			@Override
			public void deliverRequestError(RequestError error) {
				onError(error);
			}
		};
		addRequestToQueue(getReservationOffers);
	}

	abstract protected CostEstimateResult getCostEstimateResult();

	abstract protected EstimateResult getEstimateResult();

	public void startReservationRequestRequest(ReservationRequest request) {
		PostReservationRequest postReservationRequest = new PostReservationRequest(
				this, request) {

			@Override
			public void deliverRequestId(int id) {
				// The post yields only a request id; the offers themselves come from a second
				// request made with it.
				startGetReservationOffersRequest(id);
			}

			@Override
			public void deliverRequestError(RequestError error) {
				onError(error);
			}
		};

		addRequestToQueue(postReservationRequest);
	}

	public void onMakeReservationSuccessful(
			ArrayList<ReservationOffer> reservedOffers) {
		// Stamped before the offers are classified, so the reload timer measures from this fetch
		// even when every offer fails or the list is empty.
		lastReloadDateTime = DateTime.now();
		ArrayList<ReservationOffer> okOffers = new ArrayList<ReservationOffer>();
		ArrayList<ReservationOffer> notOkOffers = new ArrayList<ReservationOffer>();
		if (reservedOffers.isEmpty()) {
			onOffersEmpty();
		} else {
			for (ReservationOffer offer : reservedOffers) {
				// An offer counts as rejected only when its summary check is NotOk; every other
				// summary value keeps it.
				if (offer.getCheckResult().get(CheckResult.summary)
						.equals(CheckResultType.NotOk)) {
					notOkOffers.add(offer);
				} else {
					okOffers.add(offer);
				}
			}
			if (okOffers.isEmpty()) {
				setLoading(false);
				hideProgressDialog();

				// A set, so a failed check shared by several offers gives one message; summary is
				// removed because it only restates that the offer failed.
				HashSet<CheckResult> allChecks = new HashSet<CheckResult>();

				for (ReservationOffer notOkOffer : notOkOffers) {
					ArrayList<CheckResult> checks = notOkOffer
							.getCheckResultsForCheckResultType(CheckResultType.NotOk);

					allChecks.addAll(checks);
				}

				allChecks.remove(CheckResult.summary);

				ArrayList<String> errors = new ArrayList<String>();
				for (CheckResult checkResult : allChecks) {
					errors.add(getString(Tools
							.getErrorStringRessourceIdForCheckResult(checkResult)));
				}

				// One message per line; since the checks come from a HashSet, the line order is
				// not fixed.
				showError(TextUtils.join("\n", errors));

			} else {
				openOffers(okOffers);
			}
		}
	}

	protected abstract void reload();

	public void setLastReloadDateTime(DateTime lastReloadDateTime) {
		this.lastReloadDateTime = lastReloadDateTime;
	}

	protected void onPause() {
		super.onPause();
		try {
			// A cancelled Timer cannot be scheduled again, which is why onResume always creates a
			// fresh one.
			if (reloadTimer != null){
				reloadTimer.cancel();
			}
		} catch (Exception e) {
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		try {
			reloadTimer = new Timer();
			reloadTimerTask = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							reload();
						}
					});
				}
			};

			// The first delay is the time left until 40 seconds after the last reload, computed as
			// last minus (now - 40000). For example, a reload 10 s ago gives 30000 ms, a reload
			// over 40 s ago fires at once, and no recorded reload waits the full period.
			long delay = RELOAD_TIME;
			if (lastReloadDateTime != null) {
				log("LastReloadTime: " + lastReloadDateTime.toString());
				DateTime assumedLastReloadDateTime = DateTime.now().minusMillis(
						RELOAD_TIME);
				log("assumedLastReloadDateTime: " + assumedLastReloadDateTime.toString());
				if (lastReloadDateTime.isBefore(assumedLastReloadDateTime)) {
					delay = 0;
				} else {
					delay = lastReloadDateTime.getMillis()
							- assumedLastReloadDateTime.getMillis();

				}
			}
			log("scheduled timer with delay: " + delay);
			reloadTimer.schedule(reloadTimerTask, delay, RELOAD_TIME);
		} catch (IllegalStateException e) {
			log("resume error");
		}
	}

	public void onOffersEmpty() {
		showError("No matching Item found!");
		hideProgressDialog();
	}

	/**
	 * Wraps a single offer so it goes through the same openOffers path as a fetched list.
	 */
	public void openOffer(ReservationOffer offer) {
		ArrayList<ReservationOffer> offerList = new ArrayList<ReservationOffer>();
		offerList.add(offer);
		openOffers(offerList);
	}

	public abstract void openOffers(ArrayList<ReservationOffer> offerList);
}
