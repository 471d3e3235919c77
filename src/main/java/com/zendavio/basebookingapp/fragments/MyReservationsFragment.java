/*
 * Shows the user's reservations in a sticky-header list, loaded from the server in pages of
 * RESERVATIONS_LOADING_PACKET and reloaded by swipe, login or customer change. Every load goes
 * through startGetReservationsTask, whose reply reaches onReservationsLoaded: an offset of 0
 * replaces the stored list and the adapter, any other offset appends. While the fragment is
 * resumed and the provider supports change queries, a one-shot Timer task runs SYNC_INTERVAL after
 * it is armed, and getUpdatedReservations merges changed reservations into the adapter and re-arms
 * that same timer. The list itself is kept by the parent through getReservations/setReservations.
 * The selected customer decides whether requests are filtered by customer id.
 */
package com.zendavio.basebookingapp.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.activities.DeleteReservationActivity;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.adapter.MyReservationsAdapter;
import com.zendavio.basebookingapp.enums.CustomerSelectionMode;
import com.zendavio.basebookingapp.enums.InternalUsageState;
import com.zendavio.basebookingapp.tools.EndlessScrollListener;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.Customer;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.requests.GetReservations;
import com.zendavio.cocosoftrestapi.session.Login;
import com.zendavio.cocosoftrestapi.session.VolleySingleton;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The Class MyReservationsFragment. List of reservations of a user.
 */
public class MyReservationsFragment extends AbstractMainFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Page size: each GetReservations request asks for this many reservations, and the next offset
     * is the count already listed, e.g. 15 after the first page.
     */
    public static final int RESERVATIONS_LOADING_PACKET = 15;

    /**
     * Delay in milliseconds before each sync run: 1000 * 20 = 20000 ms, i.e. 20 seconds after the
     * timer is armed or re-armed.
     */
    public static final int SYNC_INTERVAL = 1000 * 20;
    /**
     * Request code passed to showReservationDetails so onActivityResult can tell a returning
     * detail screen from other results.
     */
    private static final int REQUEST_OPEN_RESERVATION = 1234;
    private StickyListHeadersListView stickyListHeadersListView;
    private MyReservationsAdapter myReservationsAdapter;
    private SwipeRefreshLayout swipeContainer;
    private SwipeRefreshLayout swipeContainerEmpty;

    private View view;
    /**
     * Cached customer; null means the next getSelectedCustomer asks the parent again. It may also
     * hold the all-customers pseudo customer.
     */
    private Customer selectedCustomer;
    /**
     * Login seen when the view was created or last re-initialised; onResume compares it with the
     * current login.
     */
    private Login lastUsedLogin;
    /**
     * Timer of the current sync chain; null until startSyncing first creates one, and replaced by
     * a new Timer on each start.
     */
    private Timer timer;


    public MyReservationsFragment() {
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_my_reservations, container, false);
        lastUsedLogin = getRequestParameter().getLogin();
        initializeCustomer();
        stickyListHeadersListView = (StickyListHeadersListView) view.findViewById(R.id.my_reservations_listView);
        // Seeded with the list the parent already holds, so stored reservations show before any
        // new request answers.
        myReservationsAdapter = new MyReservationsAdapter(getParent(),
                getRuntimeConfiguration().getGeneralConfiguration().getUseKM(), getRuntimeConfiguration().getGeneralConfiguration().getUsePrices(),
                getProviderConfiguration().getCurrencySymbol(), false, getReservations());

        stickyListHeadersListView.setAdapter(myReservationsAdapter);
        stickyListHeadersListView.setEmptyView(view.findViewById(R.id.my_reservations_textView_empty));

        // Load more reservations when the end of the list is reached
        stickyListHeadersListView.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // totalItemsCount is the next offset: with 15 items shown, the next page starts at
                // 15 and is appended, because clearWhenReady is false.
                startGetReservationsTask(totalItemsCount, false);
            }
        });

        stickyListHeadersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Opening from the list passes false for justCreated and startDirect;
                // onReservationClicked also stops syncing first.
                onReservationClicked(myReservationsAdapter.getItem(position), false, false);
            }
        });
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.my_reservations_swipeContainer);
        swipeContainerEmpty = (SwipeRefreshLayout) view.findViewById(R.id.my_reservations_swipeContainer_empty);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(this);
        // The two containers wrap the list and the empty view; both get the listener so a swipe
        // works whichever one onReservationsLoaded left visible.
        swipeContainerEmpty.setOnRefreshListener(this);
        // Configure the refreshing colors
        Tools.initializeSwipeRefreshLayout(getParent(), swipeContainer);
        Tools.initializeSwipeRefreshLayout(getParent(), swipeContainerEmpty);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.my_reservations_toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.my_reservations_title);
            // The menu icon is tinted with the action bar text colour; SRC_IN keeps the icon's
            // shape and replaces its colour.
            Drawable drawable = getResources().getDrawable(R.drawable.ic_action_menu);
            int color = getResources().getColor(R.color.actionbar_text);
            if (drawable != null)
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            toolbar.setNavigationIcon(drawable);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startMenu();
                }
            });
        }
        // In trial mode the login dialog opens on creation, and onReservationsLoaded hides it only
        // outside trial mode, so it stays up.
        if (isInTrialMode())
            showLoginDialog(new Bundle());

        return view;
    }

    /**
     * Shows the customer spinner or the customer button depending on the customer selection mode and hides the
     * other one. If neither mode applies, both are hidden.
     */
    private void initializeCustomer() {
        Spinner customerSpinner = (Spinner) view.findViewById(R.id.my_reservations_spinner_customer);
        Button customerButton = (Button) view.findViewById(R.id.my_reservations_button_customer);
        // Resetting to null makes the next getSelectedCustomer fall back to the parent's customer,
        // which matters after a new login.
        selectedCustomer = null;
        if (getCustomerSelectionMode() == CustomerSelectionMode.spinner) {
            setupCustomerSpinner(customerSpinner, true, true);
            customerSpinner.setVisibility(View.VISIBLE);
            customerButton.setVisibility(View.GONE);
        } else if (getCustomerSelectionMode() == CustomerSelectionMode.activity) {
            setupCustomerButton(customerButton);
            customerButton.setVisibility(View.VISIBLE);
            customerSpinner.setVisibility(View.GONE);
        } else {
            customerButton.setVisibility(View.GONE);
            customerSpinner.setVisibility(View.GONE);
        }
    }

    /**
     * Initialize customer, after the session was lost.
     *
     * @param login Login
     */
    @Override
    public void onLoginSuccessful(Login login, LoginDialogFragment dialogFragment) {
        super.onLoginSuccessful(login, dialogFragment);
        initializeCustomer();
        // Reloads from offset 0 so the list matches the new session and its customer.
        onRefresh();
    }

    private void setupCustomerButton(Button customerButton) {
        // The text comes from getSelectedCustomer, which refills the cache from the parent when it
        // is null.
        customerButton.setText(getSelectedCustomer().getName());
        customerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCustomerSelectionActivity(true);
            }
        });
    }

    @Override
    public boolean setSelectedCustomer(Customer customer) {
        boolean result = false;
        // The all-customers pseudo customer is stored locally only: it turns the customer badge
        // on, since the list then mixes customers, and skips super, so the method returns false
        // for it.
        if (customer.getId() != AbstractWebserviceActivity.ALL_CUSTOMERS_CUSTOMER_ID) {
            myReservationsAdapter.setShowCustomerBadge(false);
            selectedCustomer = customer;
            if (getCustomerSelectionMode() == CustomerSelectionMode.activity) {
                Button customerButton = (Button) view.findViewById(R.id.my_reservations_button_customer);
                customerButton.setText(selectedCustomer.getName());
            }
            result = super.setSelectedCustomer(customer);

        } else {
            myReservationsAdapter.setShowCustomerBadge(true);
            selectedCustomer = customer;
        }
        return result;
    }

    @Override
    public Customer getSelectedCustomer() {
        if (selectedCustomer == null)
            selectedCustomer = super.getSelectedCustomer();
        return selectedCustomer;
    }

    @Override
    public void onCustomerSelected(Customer customer) {
        setLastUIAction("onCustomerSelected");
        log("onCustomerSelected");
        // Selecting the customer already shown does nothing; otherwise the list reloads from
        // offset 0 for the new one.
        if (!customer.equals(getSelectedCustomer())) {
            setSelectedCustomer(customer);
            onRefresh();
        }
    }

    @Override
    public String getName() {
        return "MyReservations";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                startMenu();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void startMenu() {
        getParent().openDrawer();
    }


    /**
     * Calls {@link #startGetReservationsTask(int, boolean) GetReservations-Request} with an offset of 0 to reload all
     * reservations and clear existing list.
     */
    @Override
    public void onRefresh() {
        startGetReservationsTask(0, true);
    }

    @Override
    public void setLoading(boolean loading) {
        super.setLoading(loading);

        // The null checks let this run before onCreateView has assigned the containers.
        if (swipeContainer != null)
            swipeContainer.setRefreshing(loading);

        if (swipeContainerEmpty != null)
            swipeContainerEmpty.setRefreshing(loading);

    }

    /**
     * Start a GetReservations-Request, to load reservations with an offset and a current customerId.
     *
     * @param startAt          index of loaded reservations
     * @param clearWhenReady clears the current list of reservations when the request is finished if true and only
     *                       adds new
     *                       reservations to the list if false
     */
    public void startGetReservationsTask(int startAt, final boolean clearWhenReady) {
        setLoading(true);

        // A null customer or the all-customers id requests reservations without a customer filter;
        // any other customer adds its id.
        if (getSelectedCustomer() == null || getSelectedCustomer().getId() == AbstractWebserviceActivity.ALL_CUSTOMERS_CUSTOMER_ID) {
            GetReservations getReservations = new GetReservations(getParent(), RESERVATIONS_LOADING_PACKET,
                    startAt) {

                @Override
                protected void deliverResponse(ListResponse<Reservation> response) {
                    // clearWhenReady is captured from the call, so each reply knows whether it
                    // replaces or extends the list.
                    onReservationsLoaded(response.getListData(), clearWhenReady);
                }

                @Override
                public void deliverRequestError(RequestError requestError) {
                    // On failure only the loading indicator stops; the list keeps its current
                    // content.
                    setLoading(false);
                }
            };
            addRequestToQueue(getReservations);
        } else {
            GetReservations getReservations = new GetReservations(getParent(),
                    getSelectedCustomer().getId(), RESERVATIONS_LOADING_PACKET, startAt) {

                @Override
                protected void deliverResponse(ListResponse<Reservation> response) {
                    onReservationsLoaded(response.getListData(), clearWhenReady);
                }

                @Override
                public void deliverRequestError(RequestError requestError) {
                    setLoading(false);
                }
            };
            addRequestToQueue(getReservations);
        }
    }

    @Override
    public void onResume() {
        log("MyReservationsFragment onResume()");
        super.onResume();
        // check if login matches the last used login
        boolean loginIsNewer = lastUsedLogin != null && !lastUsedLogin.equals(getRequestParameter().getLogin());
        // Only a login that differs from the one seen last counts as newer; a null
        // lastUsedLogin never triggers a customer re-init.
        if (loginIsNewer) {
            lastUsedLogin = getRequestParameter().getLogin();
            // re-init customer when the session was lost e.g.
            initializeCustomer();
        } else {
            // if there aren't any reservations start load them
            if (getReservations().isEmpty())
                onRefresh();
            // Rebinds the adapter to the stored list; if onRefresh was just started, its reply
            // arrives later and replaces both.
            myReservationsAdapter.setReservations(getReservations());
        }
        // onPause and onReservationClicked stop the sync timer; it starts again here.
        startSyncing();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If a reservation was revoked show a message and refresh reservations
        if (requestCode == REQUEST_OPEN_RESERVATION) {
            // Only a deletion result rebinds the list, from the stored reservations and without a
            // new request; other result codes for this request do nothing.
            if (resultCode == DeleteReservationActivity.RESULT_CODE_DELETED) {
                myReservationsAdapter.setReservations(getReservations());
                showInfo(R.string.reservation_revoked_message);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Delegates to the adapter and returns its result.
     */
    public boolean removeReservation(Object object) {
        return myReservationsAdapter.remove(object);
    }

    /**
     * Callback if a {@link #startGetReservationsTask(int, boolean) GetReservations-Request} was succesful.
     *
     * @param  resArray loaded reservations
     * @param  clearWhenReady  parameter which was used when the
     *                       request was started
     */
    private void onReservationsLoaded(ArrayList<Reservation> resArray, boolean clearWhenReady) {
        if (!isInTrialMode())
            hideLoginDialog();
        if (clearWhenReady) {
            // A full reload clears the request cache held by VolleySingleton before the new list
            // is stored.
            VolleySingleton.getInstance().clearCache();

            setReservations(resArray);

            // The adapter is emptied here and refilled by the addAll below, which both branches
            // reach.
            myReservationsAdapter.clear();
            // An empty result shows the second container with the empty text, so a swipe can still
            // reload.
            if (resArray.isEmpty()) {
                swipeContainer.setVisibility(View.GONE);
                swipeContainerEmpty.setVisibility(View.VISIBLE);
            } else {
                swipeContainer.setVisibility(View.VISIBLE);
                swipeContainerEmpty.setVisibility(View.GONE);
            }
            // Restarting creates a fresh timer for a new sync chain, counted from this reload.
            stopSyncing();
            startSyncing();
        } else {
            ArrayList<Reservation> reservations = getReservations();
            // Appends the page to the stored list; the adapter gets the same items through addAll
            // below.
            reservations.addAll(resArray);
            setReservations(reservations);
        }
        myReservationsAdapter.addAll(resArray);
        setLoading(false);
        if (clearWhenReady) {
            // After a full reload the list scrolls to the chosen reservation, placed 100 pixels
            // below the top; if none qualifies, the position is left as it is.
            Reservation mostActualReservation = findMostActualReservation(resArray);
            if (mostActualReservation != null) {
                stickyListHeadersListView.smoothScrollToPositionFromTop(resArray.indexOf(mostActualReservation), 100);
            }
        }
    }

    /**
     * Walks the whole list and keeps the last reservation whose state at the current time is
     * upcoming or in use; e.g. with states past, upcoming, in use, past it returns the third.
     * Returns null for an empty list or when none matches.
     */
    private Reservation findMostActualReservation(ArrayList<Reservation> reservations) {
        Reservation reservation = null;

        for (Reservation res : reservations) {
            InternalUsageState usageState = Tools.getRealUsageStateForReservation(res, DateTime.now());
            if (usageState == InternalUsageState.Upcoming || usageState == InternalUsageState.NotInUseYet
                    || usageState == InternalUsageState.CurrentlyInUse || usageState == InternalUsageState.CurrentlyInUseAndDelayed
                    || usageState == InternalUsageState.CurrentlyNotUsedButHasAlreadyBeenUsedBefore) {
                reservation = res;
            }
        }
        return reservation;
    }


    private void stopSyncing() {
        log("stopSyncing");
        try {
            // timer is null before the first startSyncing; the resulting exception is swallowed,
            // as is any other.
            timer.cancel();
        } catch (Exception e) {
        }
    }

    private void startSyncing() {
        log("startSyncing");
        try {
            // Check versions
            if (getProviderConfiguration().getVersions() != null && getProviderConfiguration().getVersions().canGetReservationsWithChangesInLastXSeconds()) {
                timer = new Timer();

                scheduleTimerTask(timer);
            }
        } catch (IllegalStateException e) {
            log("resume error");
        }
    }

    /**
     * Schedules a single run on the given timer after SYNC_INTERVAL. If that timer is already
     * cancelled, for a reply that arrives after stopSyncing, schedule throws and the exception is
     * swallowed, which ends that sync chain.
     */
    private void scheduleTimerTask(Timer syncTimer) {
        log("scheduleTimerTask");
        try {
            final TimerTask timerTask = new TimerTask() {

                @Override
                public void run() {
                    // Timer runs its task on a background thread, so the request is started on the
                    // UI thread.
                    getParent().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getUpdatedReservations();
                        }
                    });
                }
            };

            // One-shot: the task runs once, and the next run is armed from the request callbacks
            // in getUpdatedReservations.
            syncTimer.schedule(timerTask, SYNC_INTERVAL);
        } catch (Exception e) {
        }
    }

    /**
     * Show details of the clicked reservation.
     * @param res         {@link Reservation} which was clicked
     * @param justCreated passed on to the reservation details
     * @param startDirect passed on to the reservation details
     */
    public void onReservationClicked(Reservation res, boolean justCreated, boolean startDirect) {
        // Stops syncing while the details are open; onResume starts it again on return.
        stopSyncing();
        showReservationDetails(res, justCreated, startDirect, REQUEST_OPEN_RESERVATION, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        stopSyncing();
    }

    private void getUpdatedReservations() {
        log("start getUpdatedReservations");
        // Captures this chain's timer before the request goes out, since the timer field may be
        // replaced by the time the reply arrives.
        final Timer syncTimer = timer;
        if (getSelectedCustomer() == null || getSelectedCustomer().getId() == AbstractWebserviceActivity.ALL_CUSTOMERS_CUSTOMER_ID) {
            // The numeric arguments are passed to GetReservations as they stand; both callbacks
            // re-arm the timer they were sent under, so a failed request does not end the syncing,
            // and a reply after a restart does not start a second sync chain.
            GetReservations getReservations = new GetReservations(getParent(), 35, false) {

                @Override
                protected void deliverResponse(ListResponse<Reservation> response) {
                    syncUpdatedReservations(response);
                    scheduleTimerTask(syncTimer);
                }

                @Override
                public void deliverRequestError(RequestError requestError) {
                    scheduleTimerTask(syncTimer);
                }
            };
            addRequestToQueue(getReservations);
        } else {
            // A specific customer adds its id, as in startGetReservationsTask.
            GetReservations getReservations = new GetReservations(getParent(),
                    getSelectedCustomer().getId(), 21, false) {

                @Override
                protected void deliverResponse(ListResponse<Reservation> response) {
                    syncUpdatedReservations(response);
                    scheduleTimerTask(syncTimer);
                }

                @Override
                public void deliverRequestError(RequestError requestError) {
                    scheduleTimerTask(syncTimer);
                }
            };
            addRequestToQueue(getReservations);
        }
    }

    private void syncUpdatedReservations(ListResponse<Reservation> reservationListResponse) {
        log(reservationListResponse.toString());
        // Hands the returned reservations to the adapter's syncReservations; the list held by
        // getReservations is not updated here.
        if (myReservationsAdapter != null) {
            myReservationsAdapter.syncReservations(reservationListResponse.getListData());
        }
    }

    @Override
    public int getMenuItemId() {
        return MainActivity.MY_RESERVATIONS_ID;
    }
}
