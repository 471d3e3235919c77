/*
 * Static helpers that turn booking data into what the screens show: localized strings, string and
 * drawable resource ids, colors, map marker icons and drawn bitmaps. Reservation state flows
 * through getRealUsageStateForReservation, which combines the server usage state with the current
 * time and the reservation's times into an InternalUsageState. That state then keys the message,
 * description and color lookups. Distance, mileage and fuel-level text read unit, cap and
 * zero-fuel settings from the activity's runtime configuration, and the item info builders combine
 * licence plate, fuel level and a price. The only non-final static field is a shared Gson
 * instance, and no method writes any static field.
 */
package com.zendavio.basebookingapp.tools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.zendavio.androidtools.GeneralTools;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.configurations.AdditionalContent;
import com.zendavio.basebookingapp.enums.InternalUsageState;
import com.zendavio.cocosoftrestapi.entities.CostEstimate;
import com.zendavio.cocosoftrestapi.entities.Item;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.entities.ReservationOffer;
import com.zendavio.cocosoftrestapi.entities.c2_25.PriceInfo;
import com.zendavio.cocosoftrestapi.enums.CheckResult;
import com.zendavio.cocosoftrestapi.enums.MapElementType;
import com.zendavio.cocosoftrestapi.enums.UsageStateType;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * Every member is static. Several lookup methods signal an unmapped input by returning -1 rather
 * than throwing, so a returned resource id must be checked before it reaches getString.
 */
public class Tools {
	/**
	 * A String constant containing the delimiter separating label and value
	 * within an event label.<br>
	 */
	public static final String EVENT_LABEL_VALUE_DELIMITER = ";";

	/**
	 * A Integer constant defining the length of the duration of a snackbar
	 * shown on screen.
	 */
	public static final int SNACKBAR_VISIBILITY_LENGTH = 4000;

	private static final double MILES_KONSTANT = 0.621371192;

	//	Used for development and logging purposes
	private static final String LOG_TAG = "ExampleApp";

	private static final String PLACES_API_BASE = "https://maps.googleapis.com/maps/api/place";
	private static final String TYPE_AUTOCOMPLETE = "/autocomplete";
	private static final String TYPE_DETAILS = "/details";
	private static final String OUT_JSON = "/json";

	/**
	 *  A reusable {@link com.google.gson.Gson Gson} instance.
	 */
	private static Gson gson = new Gson();
	
	/**
	 * Builds a new Joda-Time formatter on each call, because the suffixes and separators come from
	 * the given Context's localized strings. Days, hours and minutes each take the singular suffix
	 * for a value of 1 and the plural otherwise, and the localized "and" appears only between two
	 * printed fields. With the builder's default zero handling, zero fields are skipped, so 1 day
	 * 0 hours 5 minutes prints as "1 day and 5 minutes" in English resources. Seconds are never
	 * printed.
	 */
	public static PeriodFormatter getPeriodFormatter(Context context){
		PeriodFormatter periodFormatter = new PeriodFormatterBuilder()
		    .appendDays()
		    .appendSuffix(" " + context.getString(R.string.day), " " + context.getString(R.string.days))
		    .appendSeparator(" " + context.getString(R.string.and) + " ")
		    .appendHours()
		    .appendSuffix(" " + context.getString(R.string.hour), " " + context.getString(R.string.hours))
		    .appendSeparator(" " + context.getString(R.string.and) + " ")
		    .appendMinutes()
		    .appendSuffix(" " + context.getString(R.string.minute), " " + context.getString(R.string.minutes))
		    .toFormatter();
		return periodFormatter;
	}

	/**
	 * Maps each listed CheckResult to its error string resource. Any other value returns -1, which
	 * is not a valid resource id, so callers must test for it before calling getString. A null
	 * argument throws NullPointerException, because switching on a null enum does.
	 */
	public static final int getErrorStringRessourceIdForCheckResult(CheckResult cr) {
		int ressourceId = -1;
		switch (cr) {
		case changeStartDatebackBeforeBegin: {
			ressourceId = R.string.changestartdatebackbeforebegin;
			break;
		}
		case beginMinimum: {
			ressourceId = R.string.beginminimum;
			break;
		}
		case durationMaximum: {
			ressourceId = R.string.durationmaximum;
			break;
		}
		case changeStopPostponeAfterEnd: {
			ressourceId = R.string.changestoppostponeafterend;
			break;
		}
		case changeStopDatebackBeforeBegin: {
			ressourceId = R.string.changestopdatebackbeforebegin;
			break;
		}
		case terminationDate: {
			ressourceId = R.string.terminationdate;
			break;
		}
		case revokeReservation: {
			ressourceId = R.string.revokereservation;
			break;
		}
		case changeStartPostponeBeforeBegin: {
			ressourceId = R.string.changestartpostponebeforebegin;
			break;
		}
		case changeReservationData: {
			ressourceId = R.string.changereservationdata;
			break;
		}
		case changeStopPostponeBeforeBegin: {
			ressourceId = R.string.changestoppostponebeforebegin;
			break;
		}
		case bookingQuotaCheck: {
			ressourceId = R.string.bookingquotacheck;
			break;
		}
		case durationMinimum: {
			ressourceId = R.string.durationminimum;
			break;
		}
		case beginMaximum: {
			ressourceId = R.string.beginmaximum;
			break;
		}
		case nonMovableReservationsWillBeCancelled: {
			ressourceId = R.string.nonmovablereservationswillbecancelled;
			break;
		}
		case changeStopDatebackAfterEnd: {
			ressourceId = R.string.changestopdatebackafterend;
			break;
		}
		case itemNormallyNotAllowedForCustomer: {
			ressourceId = R.string.itemNormallyNotAllowedForCustomer;
			break;
		}
		default: {
			break;
		}
		}
		return ressourceId;
	}

	/**
	 * Returns an empty string for a null calendar and the localized "today" when the date falls on
	 * the current day. Any other date is printed in the device's short date format, which follows
	 * the user's locale and date-order setting.
	 */
	public static String getDateString(Calendar beginCal, Context context) {
		String sDate = "";
		if (beginCal == null) {
			sDate = "";
		} else {
			// Converts to epoch milliseconds once, so the same value feeds both the today check
			// and the formatter.
			long date = beginCal.getTime().getTime();
			DateFormat df = android.text.format.DateFormat.getDateFormat(context);
			// The today check uses the device's current day in the default time zone, so a date
			// just past midnight elsewhere can still count as today here.
			if (DateUtils.isToday(date)) {
				sDate = context.getString(R.string.today);
				return sDate;
			} else {
				sDate = df.format(date);
			}
		}
		return sDate;
	}

	/**
	 * Draws the given text centered onto a bitmap of the given size containing
	 * an outer and an inner circle. The colors are given as color strings.
	 * 
	 * @param context The context of the formatting process
	 * @param textColorString The color of the text
	 * @param innerColorString The color of the inner circle
	 * @param outerColorString The color of the outer circle
	 * @param size The size of the bitmap in dp
	 * @param text The text to draw
	 */
	public static Bitmap drawTextToBitmap(Context context, String textColorString,
			String innerColorString, String outerColorString, int size, String text) {
		// Each string is parsed with Color.parseColor, which accepts forms such as "#RRGGBB" and
		// throws IllegalArgumentException for an unrecognized color, before the bitmap is drawn.
		int textColor = Color.parseColor(textColorString);
		int innerColor = Color.parseColor(innerColorString);
		int outerColor = Color.parseColor(outerColorString);
		return drawTextToBitmap(context, textColor, innerColor, outerColor, size, text);
	}

	/**
	 * Draws the given text centered onto a mutable copy of the given drawable.
	 * 
	 * @param gContext The context of the formatting process
	 * @param resId The id of the drawable to draw onto
	 * @param color The color of the text
	 * @param gText The text to draw
	 */
	public static Bitmap drawTextToBitmap(Context gContext, int resId,
			int color, String gText) {
		// Unlike the circle variant, the bitmap size here comes from the drawable itself; only the
		// text size is scaled by display density.
		Resources resources = gContext.getResources();
		float scale = resources.getDisplayMetrics().density;
		// resId must name a decodable bitmap resource, since decodeResource returns null otherwise
		// and the next step calls getConfig on the result.
		Bitmap bitmap = BitmapFactory.decodeResource(
				resources,
				resId);
		// getConfig can be null for some decoded formats, so ARGB_8888 is used as a fallback for
		// the mutable copy.
		Bitmap.Config bitmapConfig =
				bitmap.getConfig();
		// set default bitmap config if none
		if (bitmapConfig == null) {
			bitmapConfig = Bitmap.Config.ARGB_8888;
		}
		// resource bitmaps are imutable,
		// so we need to convert it to mutable one
		bitmap = bitmap.copy(bitmapConfig, true);
		Canvas canvas = new Canvas(bitmap);
		// new antialised Paint
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		// text size in pixels
		paint.setTextSize((int) (14 * scale));
		// A one-pixel white shadow offset one pixel downward keeps dark text readable on a busy
		// drawable.
		paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);

		// draw text to the Canvas center
		Rect bounds = new Rect();
		paint.getTextBounds(gText, 0, gText.length(), bounds);
		// x centers the measured text horizontally. y is a baseline, so adding the text height
		// before halving places the text box in the vertical middle. For a 48 px bitmap and text
		// bounds 20 by 14, x = 14 and y = 31.
		int x = (bitmap.getWidth() - bounds.width()) / 2;
		int y = (bitmap.getHeight() + bounds.height()) / 2;

		canvas.drawText(gText, x, y, paint);
		return bitmap;

	}

	/**
	 * Draws the given text centered onto a bitmap of the given size containing
	 * an outer and an inner circle.
	 * 
	 * @param gContext The context of the formatting process
	 * @param textColor The color of the text
	 * @param innerColor The color of the inner circle
	 * @param outerColor The color of the outer circle
	 * @param size The size of the bitmap in dp
	 * @param text The text to draw
	 */
	public static Bitmap drawTextToBitmap(Context gContext, int textColor,
			int innerColor, int outerColor, int size, String text) {
		// The square side is size in dp times display density, truncated to an int. For example,
		// size 40 at density 1.5 gives 60 px. A result of 0 makes createBitmap throw
		// IllegalArgumentException.
		Resources resources = gContext.getResources();
		float scale = resources.getDisplayMetrics().density;
		int px = (int) (size * scale);
		// A new ARGB_8888 bitmap starts fully transparent, so the corners outside the outer circle
		// stay transparent on the map.
		Bitmap bitmap = Bitmap.createBitmap( 
				px, // Width
				px, // Height
				Bitmap.Config.ARGB_8888 // Config
				);
		// Initialize a new Canvas instance
		Canvas canvas = new Canvas(bitmap); 

		Paint circleBackgroundPaint = new Paint();
		circleBackgroundPaint.setColor(outerColor);
		// The outer circle's radius is half the side, so it touches all four edges. With px = 60,
		// it is centered at (30, 30) with radius 30.
		canvas.drawCircle(
				px/2, //cx
				px/2, //cy
				px/2, //radius
				circleBackgroundPaint
				);

		Paint innerCirclePaint = new Paint();
		innerCirclePaint.setColor(innerColor);
		// Integer division gives a ring whose width is about one sixth of the side. With px = 60,
		// the inner radius is 20, leaving a 10 px ring of the outer color.
		int innerRadius = px/3;
		canvas.drawCircle(
				px/2, //cx
				px/2, //cy
				innerRadius, //innerRadius
				innerCirclePaint
				);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(textColor);
		// text size in pixels
		int textSize = (int) (14 * scale);
		// The text size does not depend on the bitmap size. Text wider than the circle gives a
		// negative x and is clipped at the bitmap's edges.
		paint.setTextSize(textSize);
		paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);

		// draw text to the Canvas center
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		int x = (bitmap.getWidth() - bounds.width()) / 2;
		int y = (bitmap.getHeight() + bounds.height()) / 2;

		canvas.drawText(text, x, y, paint);
		return bitmap;

	}

	/**
	 * Looks up a message string for each listed negative success code. Any other code, including
	 * zero and positive values, returns -1, so callers need their own fallback message.
	 */
	public static int getMessageResIdForSuccesscode(Context context, int successcode) {
		int messageId = -1;
		switch (successcode) {
		case -10205012: {
			messageId = R.string.error_message_no_item_found;
			break;
		}
		case -10205032: {
			messageId = R.string.error_message_end_time_before_start;
			break;
		}
		case -10205105: {
			messageId = R.string.error_message_check_results_not_ok;
			break;
		}
		case -10205106: {
			messageId = R.string.error_message_missing_destination;
			break;
		}
		case -10205033: {
			messageId = R.string.error_message_reservation_revoke_failed;
			break;
		}
		case -10300100: {
			messageId = R.string.error_message_no_device_found_or_item_inactive;
			break;
		}
		case -12002009: {
			messageId = R.string.error_message_ReservationPaymentGeneralUserFault;
			break;
		}
		case -12002010: {
			messageId = R.string.error_message_ReservationPaymentGeneralTechnicalFault;
			break;
		}
		case -12002011: {
			messageId = R.string.error_message_ReservationPaymentUserFaultAuthorizationDeclined;
			break;
		}
		case -12002012: {
			messageId = R.string.error_message_ReservationPaymentUserFaultCardExpired;
			break;
		}
		case -12002013: {
			messageId = R.string.error_message_ReservationPaymentUserFaultRestrictedCard;
			break;
		}
		case -12002014: {
			messageId = R.string.error_message_ReservationPaymentUserFaultAmountNoLongerAvailable;
			break;
		}
		case -10205104: {
			messageId = R.string.error_message_change_insurance_when_began;
			break;
		}
		case -10205054: {
			messageId = R.string.error_message_customer_has_no_insurance_paket;
			break;
		}
		case -10205053: {
			messageId = R.string.error_message_callcenter_comment_missing;
			break;
		}
		case -10205014: {
			messageId = R.string.error_message_item_is_not_on_location_at_timespan;
			break;
		}
		default: {
			break;
		}
		}
		return messageId;

	}

	/**
	 * Starts from the default locale's currency format, so grouping, decimal places and symbol
	 * position follow that locale, and swaps in the given currency symbol. The fresh
	 * DecimalFormatSymbols also uses the default locale, which keeps separators consistent. In a
	 * US locale, 1234.5 with "$" gives "$1,234.50". The cast assumes getCurrencyInstance returns a
	 * DecimalFormat.
	 */
	public static String formatMoneyAmount(double amount, String currencySymbol) {
		DecimalFormat df = (DecimalFormat) NumberFormat.getCurrencyInstance();
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setCurrencySymbol(currencySymbol);
		df.setDecimalFormatSymbols(dfs);
		df.setDecimalSeparatorAlwaysShown(false);
		return df.format(amount);
	}

	/**
	 * When both locations are known, the straight-line distance in meters is rendered in
	 * kilometers or miles per configuration. Above the configured maximum, an "over max" text
	 * carrying that maximum is shown instead. With metric units, 2,460 m becomes "2.5" km and 80 m
	 * stays "80" m. With imperial units, 20 m is about 66 ft, and 1,609 m is about 5,279 ft, or
	 * 0.9998 mi, shown as "1".
	 */
	public static String formatDistance(AbstractWebserviceActivity context,
			String distanceString, Location currentLocation,
			Location referencePointLocation) {
		// Without both locations the given distanceString is returned unchanged
		if (currentLocation != null && referencePointLocation != null) {
			// Distance is always given in m
			float distance = currentLocation.distanceTo(referencePointLocation);

			// The cap has no unit of its own. It is compared with kilometers in metric mode and
			// with miles otherwise, and is printed without decimals.
			int maxDisplayDistance = context.getRuntimeConfiguration().getGeneralConfiguration().getDistanceMaxValue();
			// A default-locale number format, so the decimal separator matches the user's locale,
			// for example "2,5" in German.
			NumberFormat nf = NumberFormat.getNumberInstance();
			if (context.getRuntimeConfiguration().getGeneralConfiguration().getUseKM()) { // 100 is the number of
				// meters when it is switched to
				// km
				if (distance > 100) {
					// Example: maximum 50 and a distance of 75,000 m gives 75 km, which exceeds
					// 50, so the over-max text with "50" is used.
					float distanceKM = distance / 1000;
					if (distanceKM > maxDisplayDistance) {
						nf.setMaximumFractionDigits(0);
						distanceString = MessageFormat.format(context.getString(R.string.format_distance_kilometer_over_max), nf.format(maxDisplayDistance));
					} else {
						nf.setMaximumFractionDigits(1);
						String formatDistance = nf.format(distanceKM);
						distanceString = MessageFormat.format(context.getString(R.string.format_distance_kilometer), formatDistance);
					}
				} else {
					nf.setMaximumFractionDigits(0);
					String formatDistance = nf.format(distance);
					distanceString = MessageFormat.format(context.getString(R.string.format_distance_meter), formatDistance);
				}
			} else {
				// 3.2808 converts meters to feet. The 100 threshold below is then in feet, not
				// meters.
				float distanceFeet = distance * 3.2808f;
				if (distanceFeet > 100) {
					// 0.00018939 is 1/5280, converting feet to miles.
					float distanceMiles = distanceFeet * 0.00018939f;
					if (distanceMiles > maxDisplayDistance) {
						nf.setMaximumFractionDigits(0);
						distanceString = MessageFormat.format(context.getString(R.string.format_distance_miles_over_max), nf.format(maxDisplayDistance));
					} else {
						nf.setMaximumFractionDigits(1);
						String formatDistance = nf.format(distanceMiles);
						distanceString = MessageFormat.format(context.getString(R.string.format_distance_miles), formatDistance);
					}
				} else {
					nf.setMaximumFractionDigits(0);
					String formatDistance = nf.format(distanceFeet);
					distanceString = MessageFormat.format(context.getString(R.string.format_distance_feet), formatDistance);
				}
			}
		}
		return distanceString;
	}

	/**
	 * Treats mileage as meters and uses the same thresholds and units as formatDistance, but
	 * without a display cap. For example, 12,345 gives "12.3" km in metric mode. In imperial mode
	 * it becomes about 40,502 ft, which is about 7.67 mi, shown as "7.7". Negative values fall
	 * into the meter or feet branch.
	 */
	@NonNull
	public static String formatMileage(AbstractWebserviceActivity context, double mileage) {
		String mileageString;
		NumberFormat nf = NumberFormat.getNumberInstance();
		if (context.getRuntimeConfiguration().getGeneralConfiguration().getUseKM()) { // 100 is the number of
			// meters when it is switched to
			// km
			if (mileage > 100) {
				mileage = mileage / 1000;
				nf.setMaximumFractionDigits(1);
				String formatDistance = nf.format(mileage);
				mileageString = MessageFormat.format(context.getString(R.string.format_distance_kilometer), formatDistance);

			} else {
				nf.setMaximumFractionDigits(0);
				String formatDistance = nf.format(mileage);
				mileageString = MessageFormat.format(context.getString(R.string.format_distance_meter), formatDistance);
			}
		} else {
			// The float literal is widened to double for the multiplication, and only the product
			// is narrowed to float.
			float distanceFeet = (float) (mileage * 3.2808f);
			if (distanceFeet > 100) {
				float distanceMiles = distanceFeet * 0.00018939f;
				nf.setMaximumFractionDigits(1);
				String formatDistance = nf.format(distanceMiles);
				mileageString = MessageFormat.format(context.getString(R.string.format_distance_miles), formatDistance);
			} else {
				nf.setMaximumFractionDigits(0);
				String formatDistance = nf.format(distanceFeet);
				mileageString = MessageFormat.format(context.getString(R.string.format_distance_feet), formatDistance);
			}
		}
		return mileageString;
	}

	/**
	 * Returns a string to display for the given TimeSpan using the platform's
	 * default time format. The date of the end is only shown if it differs
	 * from the day of the start.
	 * 
	 * @param context
	 * @param start
	 *            the start date
	 * @param end
	 *            the end date
	 * @return the formatted string
	 */
	public static String getStringForTimePeriod(final Context context, final Date start, final Date end) {
		// Uses the device's time format, so the 12- or 24-hour setting is honored.
		DateFormat formatter = android.text.format.DateFormat.getTimeFormat(context);
		// The start always carries a date part, which may be "today", "tomorrow" or a medium date.
		// The end carries one only when it lies on a different day.
		String begin = formatDateOnly(context, start);
		
		begin += " " + formatter.format(start);
		String timeperiodString = "";

		// Example: 10:00 to 12:00 today gives begin "Today 10:00" and end "12:00". If the end is
		// the next day, it becomes "Tomorrow 12:00".
		if (!GeneralTools.isSameDay(start, end)) {
			timeperiodString += formatDateOnly(context, end) + " ";
		}
		timeperiodString += formatter.format(end);
		// The resource pattern receives the start text as {0} and the end text as {1}. As with any
		// MessageFormat pattern, single quotes in the resource act as quoting characters.
		return MessageFormat.format(context.getString(R.string.time_span_string), begin, timeperiodString);
	}

	/**
	 * The result is the licence plate followed by a parenthesized, comma-joined list of fuel level
	 * and starting price. Each part is left out when absent, and an empty string is returned when
	 * nothing is known. Without a plate but with info, the result begins with " (". The item must
	 * be non-null.
	 */
	public static String formatAddInfoForItem(AbstractWebserviceActivity context, Item item, String currencySymbol,
			CostEstimate costs) {
		String addInfo = "";
		ArrayList<String> infoList = new ArrayList<String>();

		if (item.getLicencePlate() != null) {
			addInfo += item.getLicencePlate();
		}

		// Interpret FuelLevel: -1 = unavailable, 0 = empty, 100 = full
		String fuelLevel = interpretFuelLevel(context, item.getFuelLevel());
		if (fuelLevel != null) {
			infoList.add(MessageFormat.format(context.getString(R.string.fuelled), fuelLevel));
		}

		if (costs != null) {
			// The total is formatted with the given symbol through formatMoneyAmount, so locale
			// rules apply to the number.
			infoList.add(MessageFormat.format(context.getString(R.string.price_from_x), Tools.formatMoneyAmount(costs.getTotal(), currencySymbol)));
		}
		
		if (!infoList.isEmpty()) {
			addInfo += " (" + TextUtils.join(", ", infoList) + ")";
		}
		return addInfo;
	}

	/**
	 * Same layout as the CostEstimate overload, but the price text is taken ready-made from
	 * PriceInfo rather than formatted here.
	 */
	public static String formatAddInfoForItem(AbstractWebserviceActivity context, Item item, PriceInfo priceInfo) {
		String addInfo = "";
		ArrayList<String> addInfos = new ArrayList<String>();

		if (item.getLicencePlate() != null) {
			addInfo += item.getLicencePlate();
		}

		// Interpret FuelLevel: -1 = unavailable, 0 = empty, 100 = full
		String fuelLevel = interpretFuelLevel(context, item.getFuelLevel());
		if (fuelLevel != null) {
			addInfos.add(MessageFormat.format(context.getString(R.string.fuelled), fuelLevel));
		}

		if (priceInfo != null) {
			addInfos.add(MessageFormat.format(context.getString(R.string.price_from_x), priceInfo.
					getPreferredTotalText())); 
		}
		
		if (!addInfos.isEmpty()) {
			addInfo += " (" + TextUtils.join(", ", addInfos) + ")";
		}
		
		return addInfo;
	}

	/**
	 * -1 selects the home marker and 0 to 9 select a marker showing that count. Any other value,
	 * 10 and above or below -1, falls to the "9more" marker. The selected flag only switches
	 * between the two icon sets.
	 */
	public static BitmapDescriptor getDescriptorForLocation(boolean selected, int avItems, Resources res) {
		if (selected) {
			switch (avItems) {
			case -1:
				return BitmapDescriptorFactory.fromResource(R.drawable.map_home_marker_selected);
			case 0:
				return BitmapDescriptorFactory.fromResource(R.drawable.base0_selected);
			case 1:
				return BitmapDescriptorFactory.fromResource(R.drawable.base1_selected);
			case 2:
				return BitmapDescriptorFactory.fromResource(R.drawable.base2_selected);
			case 3:
				return BitmapDescriptorFactory.fromResource(R.drawable.base3_selected);
			case 4:
				return BitmapDescriptorFactory.fromResource(R.drawable.base4_selected);
			case 5:
				return BitmapDescriptorFactory.fromResource(R.drawable.base5_selected);
			case 6:
				return BitmapDescriptorFactory.fromResource(R.drawable.base6_selected);
			case 7:
				return BitmapDescriptorFactory.fromResource(R.drawable.base7_selected);
			case 8:
				return BitmapDescriptorFactory.fromResource(R.drawable.base8_selected);
			case 9:
				return BitmapDescriptorFactory.fromResource(R.drawable.base9_selected);
			default:
				return BitmapDescriptorFactory.fromResource(R.drawable.base9more_selected);
			}
		}
		else {
			switch (avItems) {
			case -1:
				return BitmapDescriptorFactory.fromResource(R.drawable.map_home_marker);
			case 0:
				return BitmapDescriptorFactory.fromResource(R.drawable.base0);
			case 1:
				return BitmapDescriptorFactory.fromResource(R.drawable.base1);
			case 2:
				return BitmapDescriptorFactory.fromResource(R.drawable.base2);
			case 3:
				return BitmapDescriptorFactory.fromResource(R.drawable.base3);
			case 4:
				return BitmapDescriptorFactory.fromResource(R.drawable.base4);
			case 5:
				return BitmapDescriptorFactory.fromResource(R.drawable.base5);
			case 6:
				return BitmapDescriptorFactory.fromResource(R.drawable.base6);
			case 7:
				return BitmapDescriptorFactory.fromResource(R.drawable.base7);
			case 8:
				return BitmapDescriptorFactory.fromResource(R.drawable.base8);
			case 9:
				return BitmapDescriptorFactory.fromResource(R.drawable.base9);
			default:
				return BitmapDescriptorFactory.fromResource(R.drawable.base9more);
			}
		}
	}

	/**
	 * Returns the single-item marker, highlighted when selected.
	 */
	public static BitmapDescriptor getDescriptorForItem(boolean selected, Resources res) {
		if (selected) {
			return BitmapDescriptorFactory.fromResource(R.drawable.single_base_selected);
		} else {
			return BitmapDescriptorFactory.fromResource(R.drawable.single_base);
		}
	}

	/**
	 * The keyman flag takes priority over the element's type. mapElement is only dereferenced when
	 * keyman is false, and any non-Item type is treated as a location keyed by its available item
	 * count.
	 */
	public static BitmapDescriptor getDescriptorForMapElement(MapElement mapElement, boolean selected, boolean keyman,	Resources res) {
		if (keyman) {
			return getDescriptorForKeymanager(res, selected);
		} else if (mapElement.getType() == MapElementType.Item) {
			return getDescriptorForItem(selected, res);
		} else {
			return getDescriptorForLocation(selected, mapElement.getNumberOfAvailableItems(), res);
		}
	}

	private static BitmapDescriptor getDescriptorForKeymanager(Resources res, boolean selected) {
		if (selected) {
			return BitmapDescriptorFactory.fromResource(R.drawable.keymanager_map_marker_selected);
		} else {
			return BitmapDescriptorFactory.fromResource(R.drawable.keymanager_map_marker);
		}
	}

	/**
	 * Evaluated against the current time. A reservation counts as over only in the two ended
	 * states, including one that was never used before its end time passed.
	 */
	public static boolean isReservationOver(Reservation rez) {
		InternalUsageState realState = Tools.getRealUsageStateForReservation(rez, DateTime.now());
		return realState == InternalUsageState.HasBeenUsedAndUsageIsEnded ||
				realState == InternalUsageState.HasNeverBeenUsedAndUsageTimeIsOver;
	}

	/**
	 * Reads the raw server usage state, not the time-adjusted state, so only the two in-use states
	 * count as opened.
	 */
	public static boolean isItemOpened(Reservation reservation) {
		return reservation.getUsageState() == UsageStateType.CurrentlyInUse 
				|| reservation.getUsageState() == UsageStateType.CurrentlyInUseAndDelayed;
	}

	/**
	 * The exact complement of isItemOpened, so every other state, including a null usage state,
	 * counts as closed.
	 */
	public static boolean isItemClosed(Reservation reservation) {
		return !isItemOpened(reservation);
	}

	/**
	 * Returns an empty string when the state has no message, so the caller can show it without a
	 * null check.
	 */
	public static String getMessageForUsageState(Context context, InternalUsageState usageState) {
		int id =getMessageIdForUsageState(usageState);
		if (id !=-1) {
			return context.getString(id);
		}
		return "";
	}

	/**
	 * Checks in order. A reservation still NotInUseYet after untilUtc is reported as never used
	 * and over. Otherwise, with behaviour data, any time before the opening time is Upcoming,
	 * whatever the server state. Without behaviour data, a NotInUseYet reservation before fromUtc
	 * is Upcoming until the last 15 minutes, then NotInUseYet. All other cases map the server
	 * state directly. Example: with a 10:00 start, 09:50 gives NotInUseYet, while 09:30 and
	 * exactly 09:45 give Upcoming.
	 */
	public static InternalUsageState getRealUsageStateForReservation(Reservation reservation, DateTime now) {
		if (now.isAfter(reservation.getUntilUtc()) && 
				reservation.getUsageState() == UsageStateType.NotInUseYet) {
			return InternalUsageState.HasNeverBeenUsedAndUsageTimeIsOver;
		} else {
			if (reservation.getBehaviour() != null) {
				if (now.isBefore(reservation.getBehaviour().getUtcTimeWhenCarCanBeOpened())) {
					return InternalUsageState.Upcoming;
				}
			} else {
				DateTime utcFrom = reservation.getFromUtc();
				if (now.isBefore(utcFrom) && reservation.getUsageState() == UsageStateType.NotInUseYet) {
					// Shortly before the start the reservation is no longer just upcoming
					int startXMinBeforeRezStart = 15;
					// isAfter is strict, so the exact moment 15 minutes before the start still
					// counts as Upcoming.
					if (now.isAfter(utcFrom.minusMinutes(startXMinBeforeRezStart))) {
						return InternalUsageState.NotInUseYet;
					}
					return InternalUsageState.Upcoming;
				}
			}
			return mapToInternalUsageState(reservation.getUsageState());
		}
	}

	/**
	 * Maps server states one to one by name. Upcoming is never produced here, only by
	 * getRealUsageStateForReservation, and any unlisted value returns null.
	 */
	private static InternalUsageState mapToInternalUsageState(	UsageStateType usageState) {
		InternalUsageState state = null;
		switch (usageState) {
		case NotInUseYet: {
			state = InternalUsageState.NotInUseYet;
			break;
		}
		case CurrentlyInUse: {
			state = InternalUsageState.CurrentlyInUse;
			break;
		}
		case CurrentlyInUseAndDelayed: {
			state = InternalUsageState.CurrentlyInUseAndDelayed;
			break;
		}
		case CurrentlyNotUsedButHasAlreadyBeenUsedBefore: {
			state = InternalUsageState.CurrentlyNotUsedButHasAlreadyBeenUsedBefore;
			break;
		}
		case HasNeverBeenUsedAndUsageTimeIsOver: {
			state = InternalUsageState.HasNeverBeenUsedAndUsageTimeIsOver;
			break;
		}
		case HasBeenUsedAndUsageIsEnded: {
			state = InternalUsageState.HasBeenUsedAndUsageIsEnded;
			break;
		}
		default: {
			break;
		}
		}
		return state;
	}

	/**
	 * Same fallback as getMessageForUsageState, but for the longer description text.
	 */
	public static String getMessageForUsageStateDesc(Context context, InternalUsageState usageState) {
		int id =getMessageIdForUsageStateDesc(usageState);
		if (id !=-1) {
			return context.getString(id);
		}
		return "";
	}

	/**
	 * Resolves the background color for each internal state. Unmapped states return -1, which as
	 * an ARGB int is 0xFFFFFFFF, opaque white, so it cannot be told apart from a real white color.
	 */
	public static int getBackColorForUsageState(Context context, InternalUsageState usageState) {
		int color = -1;
		switch (usageState) {
		case Upcoming: {
			color = context.getResources().getColor(R.color.reservation_usage_state_upcoming_back);
			break;
		}
		case NotInUseYet: {
			color = context.getResources().getColor(R.color.reservation_usage_state_not_in_use_yet_back);
			break;
		}
		case CurrentlyInUse: {
			color = context.getResources().getColor(R.color.reservation_usage_state_currently_in_use_back);
			break;
		}
		case CurrentlyInUseAndDelayed: {
			color = context.getResources().getColor(R.color.reservation_usage_state_currently_in_use_and_delayed_back);
			break;
		}
		case CurrentlyNotUsedButHasAlreadyBeenUsedBefore: {
			color = context.getResources().getColor(R.color.reservation_usage_state_currently_not_used_but_was_used_before_back);
			break;
		}
		case HasNeverBeenUsedAndUsageTimeIsOver: {
			color = context.getResources().getColor(R.color.reservation_usage_state_currently_has_never_been_used_and_usage_time_is_over_back);
			break;
		}
		case HasBeenUsedAndUsageIsEnded: {
			color = context.getResources().getColor(R.color.reservation_usage_state_currently_has_been_used_and_usage_is_ended_back);
			break;
		}
		default: {
			break;
		}
		}
		return color;
	}

	/**
	 * Foreground counterpart of getBackColorForUsageState, with the same -1 fallback that reads as
	 * opaque white.
	 */
	public static int getFrontColorForUsageState(Context context, InternalUsageState usageState) {
		int color = -1;
		switch (usageState) {
		case Upcoming: {
			color = context.getResources().getColor(R.color.reservation_usage_state_upcoming_front);
			break;
		}
		case NotInUseYet: {
			color = context.getResources().getColor(R.color.reservation_usage_state_not_in_use_yet_front);
			break;
		}
		case CurrentlyInUse: {
			color = context.getResources().getColor(R.color.reservation_usage_state_currently_in_use_front);
			break;
		}
		case CurrentlyInUseAndDelayed: {
			color = context.getResources().getColor(R.color.reservation_usage_state_currently_in_use_and_delayed_front);
			break;
		}
		case CurrentlyNotUsedButHasAlreadyBeenUsedBefore: {
			color = context.getResources().getColor(R.color.reservation_usage_state_currently_not_used_but_was_used_before_front);
			break;
		}
		case HasNeverBeenUsedAndUsageTimeIsOver: {
			color = context.getResources().getColor(R.color.reservation_usage_state_currently_has_never_been_used_and_usage_time_is_over_front);
			break;
		}
		case HasBeenUsedAndUsageIsEnded: {
			color = context.getResources().getColor(R.color.reservation_usage_state_currently_has_been_used_and_usage_is_ended_front);
			break;
		}
		default: {
			break;
		}
		}
		return color;
	}

	/**
	 * Returns a short label resource for each internal state, or -1 when there is none.
	 * getMessageForUsageState relies on that -1 to return an empty string.
	 */
	public static int getMessageIdForUsageState(	InternalUsageState usageState) {
		int id =-1;
		switch (usageState) {
		case Upcoming: {
			id = R.string.reservation_usage_state_upcoming;
			break;
		}
		case NotInUseYet: {
			id = R.string.reservation_usage_state_not_in_use_yet;
			break;
		}
		case CurrentlyInUse: {
			id = R.string.reservation_usage_state_currently_in_use;
			break;
		}
		case CurrentlyInUseAndDelayed: {
			id = R.string.reservation_usage_state_currently_in_use_and_delayed;
			break;
		}
		case CurrentlyNotUsedButHasAlreadyBeenUsedBefore: {
			id = R.string.reservation_usage_state_currently_not_used_but_was_used_before;
			break;
		}
		case HasNeverBeenUsedAndUsageTimeIsOver: {
			id = R.string.reservation_usage_state_currently_has_never_been_used_and_usage_time_is_over;
			break;
		}
		case HasBeenUsedAndUsageIsEnded: {
			id = R.string.reservation_usage_state_currently_has_been_used_and_usage_is_ended;
			break;
		}
		default: {
			break;
		}
		}
		return id;
	}

	/**
	 * Description counterpart of getMessageIdForUsageState, with the same -1 sentinel consumed by
	 * getMessageForUsageStateDesc.
	 */
	public static int getMessageIdForUsageStateDesc(	InternalUsageState usageState) {
		int id =-1;
		switch (usageState) {
		case Upcoming: {
			id = R.string.reservation_usage_state_upcoming_desc;
			break;
		}
		case NotInUseYet: {
			id = R.string.reservation_usage_state_not_in_use_yet_desc;
			break;
		}
		case CurrentlyInUse: {
			id = R.string.reservation_usage_state_currently_in_use_desc;
			break;
		}
		case CurrentlyInUseAndDelayed: {
			id = R.string.reservation_usage_state_currently_in_use_and_delayed_desc;
			break;
		}
		case CurrentlyNotUsedButHasAlreadyBeenUsedBefore: {
			id = R.string.reservation_usage_state_currently_not_used_but_was_used_before_desc;
			break;
		}
		case HasNeverBeenUsedAndUsageTimeIsOver: {
			id = R.string.reservation_usage_state_currently_has_never_been_used_and_usage_time_is_over_desc;
			break;
		}
		case HasBeenUsedAndUsageIsEnded: {
			id = R.string.reservation_usage_state_currently_has_been_used_and_usage_is_ended_desc;
			break;
		}		
		default: {
			break;
		}
		}
		return id;
	}

	/**
	 * The provider name is empty and only latitude and longitude are set. The result suits
	 * distance calculations such as formatDistance but carries no accuracy or time.
	 */
	public static Location latLngToLocation(LatLng latLng) {
		Location location = new Location("");
		location.setLatitude(latLng.latitude);
		location.setLongitude(latLng.longitude);
		return location;
	}

	public static LatLng locationToLatLng(Location location) {
		return new LatLng(location.getLatitude(), location.getLongitude());
	}

	/**
	 * Wraps the date in a Joda DateTime in the default time zone. Joda treats a null argument as
	 * the current instant, so a null date prints as "today".
	 */
	public static String formatDateOnly(Context context, Date date) {
		DateTime dateTime = new DateTime(date);
		return formatDateOnly(context, dateTime);
	}

	/**
	 * The today check runs first. The tomorrow check compares with the same wall time one day
	 * ahead, and any other day is printed in the medium date format.
	 */
	public static String formatDateOnly(Context context, DateTime dateTime) {
		DateTime DATETIME_OF_TOMORROW = DateTime.now().plusDays(1);
		if (DateUtils.isToday(dateTime.getMillis())) { 
			return context.getString(R.string.today);
		}
		else if (GeneralTools.isSameDay(DATETIME_OF_TOMORROW.toDate(), dateTime.toDate())){ 
			return context.getString(R.string.tomorrow);
		}
		DateFormat formatter = android.text.format.DateFormat.getMediumDateFormat(context);
		return formatter.format(dateTime.toDate());
	}

	@NonNull
	public static Timepoint[] createTimepointArray(final int minuteUnit) {
		ArrayList<Timepoint> timepointArrayList = new ArrayList<Timepoint>();
		for (int hour = 0; hour < 24; hour ++){
			for (int minute = 0; minute < 60; minute+=minuteUnit) {
				timepointArrayList.add(new Timepoint(hour, minute));
			}
		}
		Timepoint[] availableHours = timepointArrayList.toArray(new Timepoint[timepointArrayList.size()]);

		return availableHours;
	}

	/**
	 * Reads a whole asset as UTF-8 text, sizing the buffer from available() and filling it with a
	 * single read. A missing asset or any other IOException returns null rather than throwing.
	 */
	public static String loadAssetJSONString(Context context, String filename) {
		String json = null;
		InputStream is;
		try {
			is = context.getAssets().open(filename);

			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			json = new String(buffer, "UTF-8");
		} catch (IOException e) {
			return null;
		}
		return json;
	}
	
	/**
	 * menuItem chooses between the menu icon set and the content icon set. Any type other than
	 * URL, EMAIL or PHONE gets the URL icon.
	 */
	public static int getDrawableResForAdditionalContent(AdditionalContent additionalContent, boolean menuItem) {
		int drawableRes = 0;
		switch (additionalContent.getType()) {
		case URL : {
			drawableRes = menuItem ? R.drawable.ic_menu_add_cont_url : R.drawable.ic_additional_content_url;
			break;
		}
		case EMAIL : {
			drawableRes = menuItem ? R.drawable.ic_menu_add_cont_mail : R.drawable.ic_additional_content_email;
			break;
		}
		case PHONE : {
			drawableRes = menuItem ? R.drawable.ic_menu_add_cont_phone : R.drawable.ic_additional_content_phone;
			break;
		}
		default : {
			drawableRes = menuItem ? R.drawable.ic_menu_add_cont_url : R.drawable.ic_additional_content_url;
			break;
		}
		}
		return drawableRes;
	}

	/**
	 * Returns formatted text only for levels from 0 to 100. Null, -1 and values above 100 return
	 * null. A level of 0 is shown only when the configuration enables zero fuel levels. For
	 * example, 75 is passed as {0} to the fuel level format.
	 */
	public static String interpretFuelLevel(AbstractWebserviceActivity context, Integer fuelLevelPercent) {
		String fuelLevelString = null;

		// Interpret FuelLevel: -1 = unavailable, 0 = empty, 100 = full
		if (fuelLevelPercent != null && fuelLevelPercent >= 0 && fuelLevelPercent <= 100 && (!(fuelLevelPercent == 0) || context.getRuntimeConfiguration().getGeneralConfiguration().getShowZeroFuelLevel())) {
			fuelLevelString = MessageFormat.format(context.getString(R.string.fuellevel_format), fuelLevelPercent);
		}
		return fuelLevelString;
	}

	public static void initializeSwipeRefreshLayout(	AbstractWebserviceActivity context, SwipeRefreshLayout swipeContainer) {
		// The spinner uses the accent color and is offset by the action bar's height, so it
		// appears below the bar instead of behind it.
		swipeContainer.setColorSchemeResources(R.color.accent);

		TypedValue typed_value = new TypedValue();
		// Resolves the theme's actionBarSize. Its resourceId is then looked up as a dimension, so
		// the attribute must reference a dimension resource.
		context.getTheme().resolveAttribute(R.attr.actionBarSize, typed_value, true);
		// set progress bar offset to the action bar height
		swipeContainer.setProgressViewOffset(false, 0, 
				context.getResources().getDimensionPixelSize(typed_value.resourceId));
	}

	/**
	 * Finds a string resource by name in the app's own package. An unknown name yields id 0, which
	 * getString rejects. Any failure is rethrown as a new NotFoundException without the original
	 * exception attached.
	 */
	public static String getStringForResName(AbstractWebserviceActivity context, String messageResName) throws Resources.NotFoundException {
		String message = null;
		try {
			message = context.getString(context.getResources().getIdentifier(messageResName, "string",
					context.getPackageName()));
		} catch (Exception e) {
			throw new Resources.NotFoundException();
		}
		return message;
	}

	/**
	 * A resource name takes priority over a direct title. If the lookup fails, the direct title is
	 * kept, and without one the resource name itself is shown. With no resource name, a null title
	 * becomes "Missing title". Example: title "Help" with a missing resource gives "Help", and a
	 * null title gives the resource name.
	 */
	public static String getTitleForAdditionalContent(AbstractWebserviceActivity context, AdditionalContent additionalContent) {
		// Either: Set directly
		String text = additionalContent.getTitle();
		String titleResourceName = additionalContent.getTitleResourceName();

		// or: Set by resource name
		if (titleResourceName != null) {
			try {
				text = getStringForResName(context, titleResourceName);
			} catch (Resources.NotFoundException e) {
				// If both title and resource do not produce a result,
				// use the resource name for display
				if (text == null) {
					text = titleResourceName;
				}
			} 

		} else if (text == null) {
			text = "Missing title";
		}

		return text;
	}

	/**
	 * Loads layers.json from the app's assets. Like loadAssetJSONString, it returns null when the
	 * asset cannot be read.
	 */
	public static String loadLayersJSON(final AbstractWebserviceActivity context) {
		return Tools.loadAssetJSONString(
				context, "layers.json");
	}

	/**
	 * Splits the given String into an array of Strings, say chunks, of
	 * given size or less (the latter only applies to the last chunk).
	 * 
	 * @param aString The String to be split into smaller chunks
	 * @param chunkSize The maximum size of each chunk to produce
	 * @return An array of chunks, whose size is at most the given
	 * chunkSize
	 */
	public static String[] splitStringInChunks(String aString, int chunkSize) {
		char[] data = aString.toCharArray();
		// Ceiling division sizes the array: 10 characters with a chunk size of 4 give (10 + 3) / 4
		// = 3 chunks. An empty string gives an empty array. chunkSize must be positive, since zero
		// divides by zero here.
		String[] chunks = new String[(data.length + chunkSize - 1) / chunkSize] ;

		// chunkIndex counts chunks while i is the character offset of the chunk start, and the two
		// always advance together.
		for (int chunkIndex = 0, i = 0; i < data.length; chunkIndex++, i += chunkSize) {
			// Math.min shortens only the last chunk. In the example, i = 8 gives min(4, 2) = 2, so
			// the chunks have 4, 4 and 2 characters.
			chunks[chunkIndex] = new String(data, i, Math.min(chunkSize, data.length - i));
		}

		return chunks;
	}
	
	/**
	 * Compares each UTC time with its local counterpart through
	 * GeneralTools.areTimesInSameTimezone. Both the start and end pairs must agree, so a mismatch
	 * at either end returns false.
	 */
	public static boolean isUserInSameTimezoneAsItem(Reservation reservation) {
		return GeneralTools.areTimesInSameTimezone(
				reservation.getFromUtc(), reservation.getFrom())
				&& GeneralTools.areTimesInSameTimezone(
						reservation.getUntilUtc(), reservation.getUntil());

	}
	
	/**
	 * Same two-ended check as for a Reservation, applied to a ReservationOffer's start and end
	 * times.
	 */
	public static boolean isUserInSameTimezoneAsItem(
			ReservationOffer reservationOffer) {
		return GeneralTools.areTimesInSameTimezone(
				reservationOffer.getFromUtc(), reservationOffer.getFrom())
				&& GeneralTools.areTimesInSameTimezone(
						reservationOffer.getUntilUtc(), reservationOffer.getUntil());

	}
	
}
