/*
 * Runs the main screen: a navigation drawer whose menu is built from runtime and provider
 * configuration, and a content frame that shows one fragment at a time. onCreate sets up the
 * drawer, menu, header logo and social links, then processIntent picks the first fragment. Drawer
 * clicks go through onNavigationItemSelected to handlers that mostly call addFragment, which
 * returns to an existing back stack entry or pushes a new one. The fragment stored through
 * setActiveFragment receives forwarded location, login, customer and activity-result callbacks,
 * and its id drives the checked menu entry. Logout unregisters push, clears stored data and
 * restarts at LoginActivity.
 */
package com.zendavio.basebookingapp.activities;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.zendavio.androidtools.ViewTools;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.configurations.AdditionalContent;
import com.zendavio.basebookingapp.configurations.RuntimeConfiguration;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.fragments.AbstractMapFragment;
import com.zendavio.basebookingapp.fragments.AbstractWebserviceFragment;
import com.zendavio.basebookingapp.fragments.ContactFragment;
import com.zendavio.basebookingapp.fragments.LibrariesFragment;
import com.zendavio.basebookingapp.fragments.LoginDialogFragment;
import com.zendavio.basebookingapp.fragments.MapFragment;
import com.zendavio.basebookingapp.fragments.MyReservationsFragment;
import com.zendavio.basebookingapp.fragments.PrivacyFragment;
import com.zendavio.basebookingapp.fragments.WebViewFragment;
import com.zendavio.basebookingapp.tools.BookResult;
import com.zendavio.basebookingapp.tools.CacheAdapter;
import com.zendavio.basebookingapp.tools.PreferenceAdapter;
import com.zendavio.basebookingapp.tools.SocialIntentOpener;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.Customer;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.entities.Versions;
import com.zendavio.cocosoftrestapi.session.Login;

import org.jboss.aerogear.android.core.Callback;

import java.text.MessageFormat;
import java.util.ArrayList;

public class MainActivity extends AbstractLocationListenerActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Intent extra keys read by processIntent: this one holds a serialized Reservation, the next a
     * serialized BookResult.
     */
    public static final String EXTRA_RESERVATION = "reservation";
    public static final String EXTRA_BOOK_RESULT = "bookResult";
    // Navigation Menu
    public final static int NEW_RESERVATION_ID = 100;
    /**
     * Menu item ids are compared in an if-chain in onNavigationItemSelected, because most of them
     * are not final and cannot be switch labels. Fixed ids are tested before the
     * additional-content fallback, so a content id that equals one of them would reach that fixed
     * handler instead.
     */
    public static int MY_RESERVATIONS_ID = 200;
    public static int CONTACT_ID = 300;
    /**
     * Additional content items get ADD_CONTENT_BASE_ID plus their list index, so the third entry
     * (index 2) gets 402.
     */
    public static int ADD_CONTENT_BASE_ID = 400;
    public static final int VERSION_ID = 6000;
    /**
     * Only added to the menu in trial mode, where it replaces the logout entry.
     */
    private final static int LOGIN_ID = 10;
    public static int PRIVACY_ID = 3500;
    public static int LICENSES_ID = 4000;
    public static int LOGOUT_ID = 5000;
    /**
     * Null until setActiveFragment is called. addFragment compares its name to skip re-adding the
     * shown screen, and the activity forwards callbacks to it.
     */
    private AbstractWebserviceFragment activeFragment;
    /**
     * Set by generateMenu. setActiveFragment uses it, so generateMenu must run before any fragment
     * becomes active.
     */
    private Menu menu;
    private NavigationView navigationView;
    /**
     * First drawer header, found in onCreate and used by initializeSocialLinks, which must run
     * after it is assigned.
     */
    private View headerView;
    @Override
    public StyleType getStyleType() {
        // No action bar style, which matches the drawer toggle being created without a toolbar in
        // onCreate.
        return StyleType.noActionbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toolbar argument is null, so the toggle only tracks drawer open and close events.
        // syncState aligns its state with the drawer.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, null,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Runs before processIntent so the menu exists when the first fragment marks its item as
        // checked.
        generateMenu();

        // Header view is always the first
        headerView = navigationView.getHeaderView(0);
        View logoImageView = headerView.findViewById(R.id.main_imageView_logo);
        final String menuLogoUrl = getRuntimeConfiguration().getGeneralConfiguration().getMenuLogoUrl();
        // A remote logo is loaded only for multiprovider builds with a non-empty URL. The bundled
        // menu_logo serves as both placeholder and error image.
        if (isMultiprovider() && menuLogoUrl != null && !menuLogoUrl.isEmpty()) {
            getVolleySingleton().loadImage(menuLogoUrl, (ImageView) logoImageView,
                    R.drawable.menu_logo, R.drawable.menu_logo);
        }
        final Versions versions = getProviderConfiguration().getVersions();
        if (versions != null) {
            // A long press on the logo shows the two version values from the provider
            // configuration. The listener is attached only when versions are present.
            logoImageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showInfo("C: "+versions.getCocosoft()+"\nI: "+versions.getIcs());
                    return true;
                }
            });
        }

        initializeSocialLinks();

        // Chooses the first content fragment from the launch intent.
        processIntent(getIntent());
    }

    /**
     * Generates navigation menu items depending on current state (trial mode, contact information, additional contents)
     */
    private void generateMenu() {
        // The menu is rebuilt from scratch on each call. clear prevents duplicate entries when
        // this runs again after a login change.
        menu = navigationView.getMenu();
        menu.clear();
        // The group numbers 0 to 4 keep the sections in order: login, reservations, contact and
        // privacy, additional content, then logout, licenses and version.
        boolean checkable = getResources().getBoolean(R.bool.menu_checked);
        if (isInTrialMode()) {
            menu.add(0, LOGIN_ID, 0, R.string.menu_entry_login_title)
                    .setIcon(R.drawable.ic_menu_login);
        }
        menu.add(1, NEW_RESERVATION_ID, 0, R.string.new_reservation_title)
                .setIcon(R.drawable.ic_menu_new_reservation).setCheckable(checkable);
        menu.add(1, MY_RESERVATIONS_ID, 0, R.string.my_reservations_title)
                .setIcon(R.drawable.ic_menu_my_reservations).setCheckable(checkable);
        // With contact information the entry opens ContactFragment and is checkable. Without it,
        // the entry dials the call center, opens no screen, and so is left uncheckable.
        if (getProviderConfiguration().getContactInformation() != null) {
            menu.add(2, CONTACT_ID, 0, R.string.menu_contact_title).
                    setIcon(R.drawable.ic_menu_contact).setCheckable(checkable);
        } else {
            menu.add(2, CONTACT_ID, 0, R.string.menu_call_callcenter_title).
                    setIcon(R.drawable.ic_menu_add_cont_phone);
        }
        menu.add(2, PRIVACY_ID, 0, R.string.title_activity_privacy).
                setIcon(R.drawable.ic_menu_privacy).setCheckable(checkable);

        // Additional contents
        ArrayList<AdditionalContent> additionalContents = getRuntimeConfiguration()
                .getNavigationMenuConfiguration().getAdditionalContents();

        // onNavigationItemSelected subtracts the base id to index this same list. The list order
        // must therefore match between building and clicking, for example id 402 maps to get(2).
        for (int i = 0; i < additionalContents.size(); i++) {
            AdditionalContent addContent = additionalContents.get(i);
            MenuItem menuItem = menu.add(3, ADD_CONTENT_BASE_ID + i, 0, addContent.getTitle())
                    .setIcon(Tools.getDrawableResForAdditionalContent(addContent, true));
            // Only internally opened contents become a WebViewFragment in the content frame, so
            // only they can show as checked.
            if (addContent.getOpeningMode() != null &&
                    addContent.getOpeningMode() == AdditionalContent.OpeningMode.internal) {
                menuItem.setCheckable(checkable);
            }
        }

        // If we are in trial mode, logout shouldn't be shown
        if (!isInTrialMode()) {
            menu.add(4, LOGOUT_ID, 0, R.string.menu_logout_title);
        }
        menu.add(4, LICENSES_ID, 0, R.string.menu_open_source_licences_title)
                .setCheckable(checkable);

        // Restores the checked entry after a rebuild. On the first call from onCreate
        // activeFragment is still null, and a missing item would make findItem return null; both
        // exceptions are swallowed and nothing is checked.
        try {
            menu.findItem(activeFragment.getMenuItemId()).setChecked(true);
        } catch (Exception e) {
        }

        // Copyright / version
        String versionString = MessageFormat.format(getString(R.string.menu_version_and_copyright_pattern),
                    getCompleteVersionName(), getRuntimeConfiguration().getNavigationMenuConfiguration()
                            .getCopyright());
        MenuItem versionItem = menu.add(4, VERSION_ID, 0, versionString);
        SpannableString s = new SpannableString(versionItem.getTitle());
        s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_grey)), 0, s.length(), 0);
        s.setSpan(new RelativeSizeSpan(0.9f), 0, s.length(), 0);
        versionItem.setTitle(s);
    }

    /**
     * Asks for confirmation before opening the store page. "No" only closes the dialog.
     */
    private void onVersionClicked() {
        // Show google play link
        AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogStyle());
        builder.setTitle(getString(R.string.menu_search_for_update_title))
                .setMessage(getString(R.string.menu_search_for_update_message))
                .setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openAppInGooglePlay();
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.general_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Initializes the visibility and behaviour of social links
     */
    private void initializeSocialLinks() {

        // Show social links if
        // 1) runtime configuration says to show them and
        // 2) provider configuration doesn't contain
        // contact information (else they will appear in the "Contact" area) and
        // 3) social links are configured.
        if (!getRuntimeConfiguration().getNavigationMenuConfiguration().getStartShowSocialLinks() ||
                getProviderConfiguration().getContactInformation() != null ||
                !getRuntimeConfiguration().getNavigationMenuConfiguration().hasSocialLinks()) {
            // The whole social row is hidden when the configuration disables it, when contact
            // information exists, or when no social links are configured. The return skips all
            // per-button setup.
            headerView.findViewById(R.id.main_social_link_layout).setVisibility(View.GONE);
            return;
        }
        View fb_button, tw_button, gp_button, rate_button, mail_button, instagram_button;
        fb_button = headerView.findViewById(R.id.main_imageView_fb);
        tw_button = headerView.findViewById(R.id.main_imageView_tw);
        gp_button = headerView.findViewById(R.id.main_imageView_gp);
        rate_button = headerView.findViewById(R.id.main_imageView_rate);
        mail_button = headerView.findViewById(R.id.main_imageView_mail);
        instagram_button = headerView.findViewById(R.id.main_imageView_instagram);
        // Every icon is tinted with the contact icon color first, and the unconfigured ones are
        // hidden below.
        ViewTools.paintImageInView(fb_button, getResources().getColor(R.color.contact_icon));
        ViewTools.paintImageInView(tw_button, getResources().getColor(R.color.contact_icon));
        ViewTools.paintImageInView(gp_button, getResources().getColor(R.color.contact_icon));
        ViewTools.paintImageInView(rate_button, getResources().getColor(R.color.contact_icon));
        ViewTools.paintImageInView(mail_button, getResources().getColor(R.color.contact_icon));
        ViewTools.paintImageInView(instagram_button, getResources().getColor(R.color.contact_icon));


        // If Social links aren't set, don't show them
        String fb_id = getRuntimeConfiguration().getNavigationMenuConfiguration().getStartFacebookPageId();
        // Each button is hidden on its own when its id or name is null or empty. The rate button
        // instead depends on a boolean flag.
        if (fb_id == null || fb_id.isEmpty()) {
            fb_button.setVisibility(View.GONE);
        }
        String tw_id = getRuntimeConfiguration().getNavigationMenuConfiguration().getStartTwitterName();
        if (tw_id == null || tw_id.isEmpty()) {
            tw_button.setVisibility(View.GONE);
        }
        String gp_id = getRuntimeConfiguration().getNavigationMenuConfiguration().getStartGooglePlusId();
        if (gp_id == null || gp_id.isEmpty()) {
            gp_button.setVisibility(View.GONE);
        }
        String instagram_id = getRuntimeConfiguration().getNavigationMenuConfiguration().getStartInstagramName();
        if (instagram_id == null || instagram_id.isEmpty()) {
            instagram_button.setVisibility(View.GONE);
        }
        if (!getRuntimeConfiguration().getNavigationMenuConfiguration().getStartShowRateButton()) {
            rate_button.setVisibility(View.GONE);
        }
        String emailAddress = getRuntimeConfiguration().getNavigationMenuConfiguration().getStartEmailAddress();
        if (emailAddress == null || emailAddress.isEmpty()) {
            mail_button.setVisibility(View.GONE);
        }
    }

    /**
     * Processes intent. Either shows a reservation or a book result. Default: Show map with spots.
     *
     * @param intent to process
     */
    private void processIntent(Intent intent) {

        // Process intent
        // Check if we should show a reservation
        // Or if the user has already a book result
        if (intent.hasExtra(EXTRA_RESERVATION)) {
            // The reservation's details are shown, and the reservations list is also put into the
            // content frame.
            Reservation reservation = (Reservation) intent.getSerializableExtra(EXTRA_RESERVATION);
            showReservationDetails(reservation, false, false, -1, false);
            // Add fragment to stack
            addFragment(new MyReservationsFragment());
        } else if (intent.hasExtra(EXTRA_BOOK_RESULT)) {
            // Same path as a plain reservation, but the second argument is true and the book
            // result's openDirectly flag is passed on.
            BookResult bookResult = (BookResult) intent.getSerializableExtra(EXTRA_BOOK_RESULT);
            showReservationDetails(bookResult.getReservation(), true,
                    bookResult.isOpenDirectly(), -1, false);
            // Add fragment to stack
            addFragment(new MyReservationsFragment());
        } else {
            // Open first fragment
            addFragment(new MapFragment());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Re-run for intents delivered to the running activity. addFragment does nothing if the
        // requested screen is already active.
        processIntent(intent);
    }

    /**
     * @return true if map is active fragment
     */
    private boolean isOnMap() {
        return activeFragment != null && activeFragment instanceof MapFragment;
    }


    @Override
    protected void onBaseInitialized() {

    }

    @Override
    public void onBackPressed() {
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back handling order: close the drawer, else let the map consume the press, else pop the
        // back stack.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // Give the map the chance to close its elements first
            if (isOnMap()) {
                MapFragment mapFragment = (MapFragment) activeFragment;
                if (mapFragment.onBackPressed()) {
                    return;
                }
            }
            // Else handle back press and remove elements from back stack
            FragmentManager fm = getFragmentManager();
            // The limit is 1, not 0, because addFragment puts even the first fragment on the back
            // stack. Popping it would leave an empty frame, so the activity finishes instead.
            if (fm.getBackStackEntryCount() > 1) {
                Log.i("MainActivity", "popping backstack");
                fm.popBackStack();
            } else {
                Log.i("MainActivity", "nothing on backstack, calling super");
                finish();
            }
        }
    }

    /**
     * The fragment's menu item id must exist in the current menu, because findItem's result is
     * used directly.
     */
    public void setActiveFragment(AbstractWebserviceFragment activeFragment) {
        log("Setting active fragment to " + activeFragment.getName());
        this.activeFragment = activeFragment;
        menu.findItem(activeFragment.getMenuItemId()).setChecked(true);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == LOGOUT_ID) {
            onLogoutClicked();
        } else if (id == LOGIN_ID) {
            onLoginClicked();
        } else if (id == MY_RESERVATIONS_ID) {
            onMyReservationsClicked();
        } else if (id == NEW_RESERVATION_ID) {
            onNewReservationClicked();
        } else if (id == CONTACT_ID) {
            onContactClicked();
        } else if (id == LICENSES_ID) {
            onLicensesClicked();
        } else if (id == PRIVACY_ID) {
            onPrivacyClicked();
        } else if (id == VERSION_ID) {
            onVersionClicked();
        } else {
            // Additional menu items
            try {
                // Any other id is treated as additional content at index id minus the base. An
                // out-of-range index throws, the error is only printed, and the drawer still
                // closes.
                ArrayList<AdditionalContent> additionalContents = getRuntimeConfiguration()
                        .getNavigationMenuConfiguration().getAdditionalContents();
                onAdditionalContentClicked(additionalContents.get(id - ADD_CONTENT_BASE_ID), id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        // Returning true marks the selected item as handled.
        return true;
    }

    private void onLoginClicked() {
        showLoginDialog(new Bundle());
    }

    private void onPrivacyClicked() {
        Log.i("MainActivity", "onPrivacyClicked");
        // A privacy URL ending in ".pdf" is passed to openURL. Any other URL, or none, shows
        // PrivacyFragment.
        if (getRuntimeConfiguration().getGeneralConfiguration().getPrivacyUrl() != null &&
                getRuntimeConfiguration().getGeneralConfiguration().getPrivacyUrl().endsWith(".pdf")) {
            openURL(getRuntimeConfiguration().getGeneralConfiguration().getPrivacyUrl());
        } else {
            AbstractWebserviceFragment fragment = new PrivacyFragment();
            addFragment(fragment);
        }
    }

    private void onLicensesClicked() {
        Log.i("MainActivity", "onLicensesClicked");
        AbstractWebserviceFragment fragment = new LibrariesFragment();
        addFragment(fragment);
    }

    private void onNewReservationClicked() {
        Log.i("MainActivity", "onNewReservationClicked");
        AbstractWebserviceFragment fragment = new MapFragment();
        addFragment(fragment);
    }

    private void onMyReservationsClicked() {
        Log.i("MainActivity", "onMyReservationsClicked");
        AbstractWebserviceFragment fragment = new MyReservationsFragment();
        addFragment(fragment);
    }

    private void onLogoutClicked() {
        Log.i("MainActivity", "onLogoutClicked");
        setLastUIAction("onLogoutClicked");
        // Pending Volley requests tagged with this activity are cancelled before logout starts.
        getVolleySingleton().cancelRequests(this);
        // Unregister device in push server
        showProgressDialog(R.string.general_please_wait);
        // Both callbacks continue to onDeviceUnregistered, so a failed unregister still logs the
        // user out.
        unregisterDeviceOnPushServer(new Callback<Void>() {
            @Override
            public void onSuccess(Void data) {
                log("Device unregistered: succeeded");
                onDeviceUnregistered();
            }

            @Override
            public void onFailure(Exception e) {
                log("Device unregistered: failed - " + e);
                // In case of failure. perform logout as well
                onDeviceUnregistered();
            }
        });
    }

    private void onDeviceUnregistered() {
        // For multiprovider builds the runtime configuration is read before the cache is cleared,
        // then handed to LoginActivity.
        RuntimeConfiguration runtimeConfiguration = null;
        if (isMultiprovider()) {
            runtimeConfiguration = getRuntimeConfiguration();
        }
        // Delete Preferences/Cache
        CacheAdapter.clear(this);
        // Reset default customer ID
        PreferenceAdapter.removeDefaultCustomerId(getSecurePreferences());
        // Remove password from login
        com.zendavio.cocosoftrestapi.session.Login login = PreferenceAdapter.getLogin(getSecurePreferences());
        // The stored login record is kept and saved again with only its password set to null.
        login.setPassword(null);
        // Update login
        PreferenceAdapter.setLogin(getSecurePreferences(), login);
        setLoading(false);
        // Start login activity
        Intent i = new Intent(MainActivity.this, LoginActivity.class);
        // CLEAR_TOP plus NEW_TASK, together with finish below, leaves LoginActivity without this
        // screen behind it.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (isMultiprovider()) {
            // The configuration is cast to Parcelable for the extra. RuntimeConfiguration must
            // implement it, or this cast throws.
            i.putExtra("runtime_config", (Parcelable) runtimeConfiguration);
        }
        startActivity(i);
        finish();
        useBackTransition();
    }

    /**
     * Public, so code outside the activity can open the drawer.
     */
    public void openDrawer() {
        ((DrawerLayout) findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
    }

    private void onContactClicked() {
        // Contact information specified?
        if (getProviderConfiguration().getContactInformation() != null) {
            // Show contact screen
            AbstractWebserviceFragment fragment = new ContactFragment();
            addFragment(fragment);
        } else {
            // Let the user call the callcenter
            callPhoneNumber(getCallcenterNumber());
        }
    }

    /**
     * The fragment's name is used as both tag and back stack name. If that screen is already
     * active, nothing happens.
     */
    private void addFragment(AbstractWebserviceFragment fragment) {
        String backStateName = fragment.getName();
        if (activeFragment == null || !activeFragment.getName().equals(backStateName)) {
            // Pop or add fragment
            FragmentManager fragmentManager = getFragmentManager();
            // With flag 0 this pops every entry above the newest one with this name and keeps that
            // entry. For example, Map then MyReservations then Contact, with Map selected, leaves
            // only Map, and the passed-in instance is discarded.
            boolean fragmentPopped = fragmentManager.popBackStackImmediate(backStateName, 0);
            if (!fragmentPopped) {
                // Fragment not in back stack, create it.
                fragmentManager.beginTransaction()
                        .replace(R.id.main_content_frame, fragment, backStateName)
                        .addToBackStack(backStateName)
                        .commit();
            }
        }
    }

    /**
     * Ignores null content or an empty value. Internally opened URLs get a WebViewFragment that
     * receives the menu id for its checked state, and everything else goes to the superclass.
     */
    public void onAdditionalContentClicked(AdditionalContent contents, int menuItemId) {
        setLastUIAction("onAdditionalContentClicked");
        if (contents == null || contents.getValue() == null || contents.getValue().isEmpty()) {
            return;
        }
        switch (contents.getType()) {
            case URL:
                if (contents.getOpeningMode() != null &&
                        contents.getOpeningMode() == AdditionalContent.OpeningMode.internal) {
                    addFragment(WebViewFragment.newInstance(contents, menuItemId));
                    return;
                }
                break;
            default:
                break;
        }
        super.onAdditionalContentClicked(contents);
    }


    @Override
    public void onLocationPermissionGranted() {
        // The map is notified only when it is the active fragment. Other fragments are not told.
        super.onLocationPermissionGranted();
        log("onLocationPermissionGranted");
        // Notify map
        if (isOnMap()) {
            MapFragment mapFragment = (MapFragment) activeFragment;
            mapFragment.onLocationPermissionGranted();
        }
    }

    @Override
    public void onUpdateLocation(Location location) {
        // Notify map
        if (isOnMap()) {
            MapFragment mapFragment = (MapFragment) activeFragment;
            mapFragment.onUpdateLocation(location);
        }
    }

    /**
     * Assumes a fragment is active, since activeFragment is used without a null check.
     */
    @Override
    public void onCustomerSelected(Customer customer) {
        super.onCustomerSelected(customer);
        activeFragment.onCustomerSelected(customer);
    }

    /*
        Social Media methods
     */
    public void onFBClicked(View view) {
        // Each social handler is public and takes a View, the signature Android needs for onClick
        // handlers declared in layout XML. Exceptions from the opener are swallowed, so a failed
        // open does nothing.
        setLastUIAction("onFBClicked");
        try {
            SocialIntentOpener.openFacebook(getRuntimeConfiguration().getNavigationMenuConfiguration()
                    .getStartFacebookPageId(), this);
        } catch (Exception e) {
        }
    }

    public void onTWClicked(View view) {
        setLastUIAction("onTWClicked");
        try {
            SocialIntentOpener.openTwitter(getRuntimeConfiguration().getNavigationMenuConfiguration()
                    .getStartTwitterName(), this);
        } catch (Exception e) {
        }
    }

    public void onGPClicked(View view) {
        setLastUIAction("onGPClicked");
        try {
            SocialIntentOpener.openGPlus(getRuntimeConfiguration().getNavigationMenuConfiguration()
                    .getStartGooglePlusId(), this);
        } catch (Exception e) {
        }
    }

    public void onRateClicked(View view) {
        setLastUIAction("onRateClicked");
        // Opens the store page directly, without the confirmation that the version item shows.
        openAppInGooglePlay();
    }

    public void onMailClicked(View view) {
        setLastUIAction("onMailClicked");
        String emailAddress = getRuntimeConfiguration().getNavigationMenuConfiguration().getStartEmailAddress();
        // Uses the configured address, whose button initializeSocialLinks hides when it is null or
        // empty.
        sendDefaultMail(emailAddress);
    }

    public void onInstagramClicked(View view) {
        setLastUIAction("onInstagramClicked");
        try {
            SocialIntentOpener.openInstagram(getRuntimeConfiguration().getNavigationMenuConfiguration()
                    .getStartInstagramName(), this);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The active fragment sees the result before the superclass does.
        if (activeFragment != null) {
            activeFragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onGeoFencesReady() {
        super.onGeoFencesReady();
        if (isOnMap()) {
            MapFragment mapFragment = (MapFragment) activeFragment;
            mapFragment.onGeoFencesReady();
        }
    }

    @Override
    public void onLoginSuccessful(Login login, LoginDialogFragment loginDialogFragment) {
        super.onLoginSuccessful(login, loginDialogFragment);
        // The menu is rebuilt because leaving trial mode swaps the login entry for logout.
        generateMenu();
        if (activeFragment != null) {
            activeFragment.onLoginSuccessful(login, loginDialogFragment);
        }
    }

    @Override
    public void onLoginChanged() {
        super.onLoginChanged();
        generateMenu();
    }

    @Override
    public void onLocationPermissionRefused() {
        super.onLocationPermissionRefused();
        if (isOnMap()) {
            try {
                // Any exception from the map's handler is swallowed.
                activeFragment.onLocationPermissionRefused();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onLocationAvailable() {
        super.onLocationAvailable();
        // isOnMap guarantees activeFragment is a non-null MapFragment before it is cast here for
        // the callback.
        if (isOnMap()) {
            ((AbstractMapFragment)activeFragment).onLocationAvailable();
        }
    }

    @Override
    public void onLocationUnavailable() {
        super.onLocationUnavailable();
        // Same forwarding as onLocationAvailable, only while the map is active.
        if (isOnMap()) {
            ((AbstractMapFragment)activeFragment).onLocationUnavailable();
        }
    }
}
