/*
 * Builds the contact screen of the main navigation from the provider's contact information and the
 * runtime configuration. onCreateView inflates the layout, tints the icons and shows, fills and
 * wires a row only when its data or flag is present; the rows are address, phone and hours,
 * website, e-mail and rate. Each click handler hands off to another app through an intent or a
 * helper: the map, dialer, browser, mail client, store page or social networks. The view field is
 * set in onCreateView and is read by initializeSocialLinks, so that method must run after
 * inflation.
 */
package com.zendavio.basebookingapp.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavio.androidtools.ViewTools;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.tools.SocialIntentOpener;
import com.zendavio.cocosoftrestapi.entities.ContactInformation;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class ContactFragment extends AbstractMainFragment {

    private View view;

    @Override
    public String getName() {
        return "contact";
    }

    @Override
    public int getMenuItemId() {
        return MainActivity.CONTACT_ID;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, so the returned view is attached by the caller. It
        // must be stored in the field before initializeSocialLinks runs.
        view = inflater.inflate(R.layout.fragment_contact, container,
                false);

        // load logo image if needed
        String contactLogoUrl = getRuntimeConfiguration().getGeneralConfiguration()
                .getContactLogoUrl();
        // A remote logo is loaded only in multi-provider mode and only with a non-empty URL.
        // Otherwise the logo image keeps whatever the layout defines.
        if (isMultiprovider() && contactLogoUrl != null && !contactLogoUrl.isEmpty()) {
            getVolleySingleton()
                    .loadImage(contactLogoUrl, (ImageView) view.findViewById(R.id.contact_imageView_logo),
                            R.drawable.contact_logo, R.drawable.contact_logo);
        }

        // Every row icon gets the same contact_icon colour so all icons match.
        ViewTools.paintImageInView(view.findViewById(R.id.contact_imageView_address),
                getResources().getColor(R.color.contact_icon));
        ViewTools.paintImageInView(view.findViewById(R.id.contact_imageView_mail), getResources()
                .getColor(R.color.contact_icon));
        ViewTools.paintImageInView(view.findViewById(R.id.contact_imageView_phone),
                getResources().getColor(R.color.contact_icon));
        ViewTools.paintImageInView(view.findViewById(R.id.contact_imageView_web), getResources()
                .getColor(R.color.contact_icon));
        ViewTools.paintImageInView(view.findViewById(R.id.contact_imageView_rate), getResources()
                .getColor(R.color.contact_icon));

        initializeSocialLinks();


        View layout_address = view.findViewById(R.id.contact_layout_address);
        View layout_mail = view.findViewById(R.id.contact_layout_mail);
        View layout_phone = view.findViewById(R.id.contact_layout_phone);
        View layout_web = view.findViewById(R.id.contact_layout_web);
        View layout_rate = view.findViewById(R.id.contact_layout_rate);
        TextView tv_business_hours = (TextView) view.findViewById(R.id.contact_textView_business_hours);
        TextView tv_company_address = (TextView) view.findViewById(R.id.contact_textView_company_address);
        TextView tv_company_name = (TextView) view.findViewById(R.id.contact_textView_company_name);
        TextView tv_mail = (TextView) view.findViewById(R.id.contact_textView_mail);
        TextView tv_phone_number = (TextView) view.findViewById(R.id.contact_textView_phone_number);
        TextView tv_website = (TextView) view.findViewById(R.id.contact_textView_website);

        // Declared final because the click listeners below capture it. The phone number, website
        // and e-mail address are re-read from it when the user taps, not when the screen is built.
        final ContactInformation contactInformation =
                getProviderConfiguration().getContactInformation();

        if(contactInformation.hasAddress()) {
            ContactInformation.Address address = contactInformation.getAddress();

            layout_address.setVisibility(View.VISIBLE);

            // The company name only appears inside the address row, so it is never shown when
            // there is no address.
            if(contactInformation.hasPhoneName()) {
                tv_company_name.setVisibility(View.VISIBLE);
                tv_company_name.setText(contactInformation.getPhoneName());
            } else {
                tv_company_name.setVisibility(View.GONE);
            }

            // The zip code and its trailing space are skipped when null. Street "Main St 1", zip
            // "12345" and city "Springfield" give "Main St 1\n12345 Springfield". With a null zip
            // the result is "Main St 1\nSpringfield".
            final String addressString = address.getStreet() + "\n"
                    + (address.getZipCode() != null ? address.getZipCode() + " " : "")
                    + address.getCity();

            tv_company_address.setText(addressString);

            layout_address.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // URL-encoding keeps the newline and the spaces inside the geo query
                        // string. UTF-8 is always supported on the platform, so the catch branch
                        // only logs.
                        String query = URLEncoder.encode(addressString, "utf-8");

                        showMap(query);

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            layout_address.setVisibility(View.GONE);
        }

        // The phone row is shown if either the hours or the number exists. It only becomes
        // clickable when a number exists, so a row with hours alone does nothing on tap.
        if (contactInformation.hasBusinessHours() || contactInformation.hasPhoneNumber()) {
            layout_phone.setVisibility(View.VISIBLE);

            // init business hours and phone number if needed
            if (contactInformation.hasBusinessHours()) {
                tv_business_hours.setVisibility(View.VISIBLE);
                tv_business_hours.setText(contactInformation.getBusinessHours());
            } else {
                tv_business_hours.setVisibility(View.GONE);
            }

            if (contactInformation.hasPhoneNumber()) {
                tv_phone_number.setVisibility(View.VISIBLE);

                // The two-argument formatNumber, which takes the device locale's country code,
                // exists from API 21 on. Older devices fall back to the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    tv_phone_number.setText(PhoneNumberUtils.formatNumber(contactInformation.getPhoneNumber(), Locale.getDefault().getCountry()));
                } else {
                    tv_phone_number.setText(PhoneNumberUtils.formatNumber(contactInformation.getPhoneNumber()));
                }


                layout_phone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The number handed to callPhoneNumber is always formatted with the
                        // single-argument form. On API 21 and later it can therefore differ from
                        // the text shown in the row.
                        callPhoneNumber(PhoneNumberUtils.formatNumber(contactInformation.getPhoneNumber()));
                    }
                });
            } else {
                tv_phone_number.setVisibility(View.GONE);
            }
        } else {
            layout_phone.setVisibility(View.GONE);
        }

        // initialize website if needed
        if (contactInformation.hasWebsite()) {
            layout_web.setVisibility(View.VISIBLE);
            tv_website.setText(contactInformation.getWebsite());

            layout_web.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openURL(contactInformation.getWebsite());
                }
            });
        } else {
            layout_web.setVisibility(View.GONE);
        }

        // initialize e-mail address if needed
        if (contactInformation.hasEmailAddress()) {
            layout_mail.setVisibility(View.VISIBLE);
            tv_mail.setText(contactInformation.getEmailAddress());

            layout_mail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendDefaultMail(contactInformation.getEmailAddress());
                }
            });
        } else {
            layout_mail.setVisibility(View.GONE);
        }

        // The rate row depends only on a runtime navigation-menu flag and not on the contact
        // information.
        if(getRuntimeConfiguration().getNavigationMenuConfiguration().getStartShowRateButton()) {
            layout_rate.setVisibility(View.VISIBLE);

            layout_rate.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openAppInGooglePlay();
                }
            });
        } else {
            layout_rate.setVisibility(View.GONE);
        }

        // The toolbar and title are set after all rows are built, just before the view is
        // returned.
        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.fragment_toolbar);

        setToolbar(toolbar);
        setTitle(R.string.menu_contact_title);

        return view;
    }

    /**
     * Builds a geo URI centred on 0,0 with the search text as q, for example
     * "geo:0,0?q=Main+St+1%0A12345+Springfield". The map app then searches for the address instead
     * of a fixed point.
     */
    public void showMap(String query) {

        // Use the query to show the location on a map
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("geo:0,0?q=" + query));
        // Without this check, startActivity would throw ActivityNotFoundException on devices with
        // no app for geo URIs. With it, the tap simply does nothing.
        if (intent.resolveActivity(getParent().getPackageManager()) != null) {
            startActivity(intent);
        }

    }

    /**
     * Reads the view field, so it must be called only after onCreateView has inflated the layout.
     * When the show-social-links flag is off, the whole social block is hidden and no button is
     * wired or tinted.
     */
    private void initializeSocialLinks() {
        if (!getRuntimeConfiguration().getNavigationMenuConfiguration().getStartShowSocialLinks()) {
            // Social links should not be displayed, so hide Social Link Layout
            view.findViewById(R.id.contact_social_link_layout).setVisibility(View.GONE);
        } else {
            final View fb_button = view.findViewById(R.id.contact_imageView_fb);
            final View tw_button = view.findViewById(R.id.contact_imageView_tw);
            final View gp_button = view.findViewById(R.id.contact_imageView_gp);
            final View in_button = view.findViewById(R.id.contact_imageView_instagram);

            // The listeners are attached before the visibility checks below. A button hidden with
            // GONE cannot be tapped, so its handler never runs.
            fb_button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onFBClicked(v);
                }
            });

            tw_button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onTWClicked(v);
                }
            });

            gp_button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onGPClicked(v);
                }
            });

            in_button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onInstagramClicked(v);
                }
            });


            ViewTools.paintImageInView(fb_button, getResources()
                    .getColor(R.color.contact_icon));
            ViewTools.paintImageInView(tw_button, getResources()
                    .getColor(R.color.contact_icon));
            ViewTools.paintImageInView(gp_button, getResources()
                    .getColor(R.color.contact_icon));
            ViewTools.paintImageInView(in_button, getResources()
                    .getColor(R.color.contact_icon));

            // disable social links if no username or page IDs specified in runtime configuration
            String fb_id = getRuntimeConfiguration().getNavigationMenuConfiguration().getStartFacebookPageId();
            // Each network is hidden on its own when its identifier is null or empty. Facebook,
            // for example, can stay visible while Twitter is hidden.
            if(fb_id == null || fb_id.isEmpty()) {
                fb_button.setVisibility(View.GONE);
            }

            String tw_id = getRuntimeConfiguration().getNavigationMenuConfiguration().getStartTwitterName();
            if(tw_id == null || tw_id.isEmpty()) {
                tw_button.setVisibility(View.GONE);
            }

            String gp_id = getRuntimeConfiguration().getNavigationMenuConfiguration().getStartGooglePlusId();
            if(gp_id == null || gp_id.isEmpty()) {
                gp_button.setVisibility(View.GONE);
            }

            String in_id = getRuntimeConfiguration().getNavigationMenuConfiguration().getStartInstagramName();
            if(in_id == null || in_id.isEmpty()) {
                in_button.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Records the action name, then opens the configured Facebook page through SocialIntentOpener
     * with the parent as context. The page ID is read again from the runtime configuration at tap
     * time. Any exception is swallowed, so a failure leaves the screen unchanged.
     */
    public void onFBClicked(View view) {
        setLastUIAction("onFBClicked");
        try {
            SocialIntentOpener.openFacebook(getRuntimeConfiguration()
                    .getNavigationMenuConfiguration().getStartFacebookPageId(), getParent());
        } catch (Exception e) {
        }
    }

    /**
     * Same pattern as onFBClicked, using the configured Twitter name. Any exception is swallowed,
     * so a failed open does nothing visible.
     */
    public void onTWClicked(View view) {
        setLastUIAction("onTWClicked");
        try {
            SocialIntentOpener.openTwitter(getRuntimeConfiguration()
                    .getNavigationMenuConfiguration().getStartTwitterName(), getParent());

        } catch (Exception e) {
        }
    }

    /**
     * Same pattern as onFBClicked, using the configured Google+ ID. Errors are swallowed the same
     * way.
     */
    public void onGPClicked(View view) {
        setLastUIAction("onGPClicked");
        try {
            SocialIntentOpener.openGPlus(getRuntimeConfiguration()
                    .getNavigationMenuConfiguration().getStartGooglePlusId(), getParent());

        } catch (Exception e) {
        }
    }

    /**
     * Same pattern as onFBClicked, using the configured Instagram name. Any exception raised while
     * opening is ignored.
     */
    public void onInstagramClicked(View view) {
        setLastUIAction("onInstagramClicked");
        try {
            SocialIntentOpener.openInstagram(getRuntimeConfiguration()
                    .getNavigationMenuConfiguration().getStartInstagramName(), getParent());

        } catch (Exception e) {
        }
    }
}
