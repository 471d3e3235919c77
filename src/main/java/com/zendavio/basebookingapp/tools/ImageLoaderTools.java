/*
 * Loads images into ImageViews with Picasso for map elements, locations, reservation offers,
 * reservations and bare entity ids. Every path first picks a placeholder drawable by entity type
 * and by whether the view is round. Each path then tries a URL taken from the entity's own image
 * list or the map element's image map. When there is no such URL, the URL is built on the server
 * side by VolleySingleton.createImageUrl from the runtime configuration's base URL. The runtime
 * configuration is read from the activity, so it must be set before these methods run.
 */
package com.zendavio.basebookingapp.tools;

import android.widget.ImageView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.enums.ImageSize;
import com.zendavio.cocosoftrestapi.entities.AbstractImageEntity;
import com.zendavio.cocosoftrestapi.entities.Category;
import com.zendavio.cocosoftrestapi.entities.Item;
import com.zendavio.cocosoftrestapi.entities.Location;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.entities.ReservationOffer;
import com.zendavio.cocosoftrestapi.enums.EntityType;
import com.zendavio.cocosoftrestapi.enums.MapElementType;
import com.zendavio.cocosoftrestapi.session.VolleySingleton;
import com.squareup.picasso.Picasso;

public class ImageLoaderTools {

	public static void loadImageForMapElement(AbstractWebserviceActivity context, MapElement mapElement,
											  ImageView imageView, boolean isRound, ImageSize imageSize) {
		int placeholderRes;
		if (isRound) {
			if (mapElement.getType() == MapElementType.Item)
				placeholderRes = R.drawable.ic_item_dummy_round;
			else
				placeholderRes = R.drawable.ic_location_dummy_round;
		} else {
			if (mapElement.getType() == MapElementType.Item)
				placeholderRes = R.drawable.ic_item_dummy;
			else
				placeholderRes = R.drawable.ic_location_dummy;
		}

		// 700 by 700 is the size for every ImageSize other than listThumbnail (100) and
		// fabThumbnail (150).
		int maxWidth = 700, maxHeight = 700;

		switch (imageSize) {
			case listThumbnail:
				maxWidth = 100;
				maxHeight = 100;
				break;
			case fabThumbnail:
				maxWidth = 150;
				maxHeight = 150;
				break;
		}

		if (mapElement.hasImageMap()) {
			String url = null;
			MapElement.ImageMap map = mapElement.getImageMap();
			// The location's own image is chosen only for Location elements whose available item
			// count is not exactly 1, so a location holding one item shows that item's image
			// instead.
			boolean loadLocationImage = mapElement.getType() == MapElementType.Location &&
					mapElement.getNumberOfAvailableItems() != 1;
			// Any failure while picking a URL, such as an empty image list, is logged and leaves
			// url null, which sends control to the server-built URL below.
			try {
				if (isRound && useLastImageForCircle(context)) {
					if (loadLocationImage)
						url = map.getLastLocationURL();
					else
						url = map.getLastItemURL();
				} else
					if (loadLocationImage)
						url = map.getLocation().get(0).getUrl();
					else
						url = map.getItem().get(0).getUrl();
			} catch (Exception e) {
				context.log("no image url found for " + mapElement);
			}

			// For listThumbnail, a URL ending in "/a.jpg" becomes
			// "/a.jpg?maxWidth=100&maxHeight=100".
			if (url != null) {
				// append url with additional parameters
				url += "?maxWidth=" + maxWidth + "&maxHeight=" + maxHeight;

				// Returning here keeps the fallback below from starting a second load into the
				// same view.
				loadImageByURL(context, url, imageView, placeholderRes);
				return;
			}
		}

		// Fallback when the element has no image map or no URL was found; unlike loadImageByURL it
		// also sets the placeholder as the error drawable.
		String url = VolleySingleton.createImageUrl(context.getRuntimeConfiguration()
				.getGeneralConfiguration().getBaseUrl(), mapElement, maxWidth, maxHeight);
		Picasso.with(context).load(url).placeholder(placeholderRes)
				.error(placeholderRes).into(imageView);
	}

	private static Boolean useLastImageForCircle(AbstractWebserviceActivity context) {
		return context.getRuntimeConfiguration().getGeneralConfiguration().getUseLastImageForCircle();
	}

	public static void loadImageForLocation(AbstractWebserviceActivity context, Location location,
											 ImageView imageView, boolean isRound) {
		loadImageForImageEntity(context, location, imageView, isRound);
	}

	public static void loadImageForReservationOffer(AbstractWebserviceActivity context, ReservationOffer reservationOffer,
													ImageView imageView, boolean isRound) {
		AbstractImageEntity imageEntity;
		// Class-booked offers show the category image; otherwise the offered item's image is used.
		if (reservationOffer.isClassbooked())
			imageEntity = reservationOffer.getCategory();
		else
			imageEntity = reservationOffer.getItem();

		loadImageForImageEntity(context, imageEntity, imageView, isRound);
	}

	public static void loadImageForEntitiyType(AbstractWebserviceActivity context, EntityType type, int id,
											   ImageView imageView, boolean isRound) {
		int placeholderRes = getPlaceholderRes(type, isRound);

		String url;
		// Always requests 700 by 700, with no size choice as in loadImageForMapElement.
		url = VolleySingleton.createImageUrl(context.getRuntimeConfiguration()
				.getGeneralConfiguration().getBaseUrl(), id, type, 700, 700);
		Picasso.with(context).load(url).placeholder(placeholderRes)
				.error(placeholderRes).into(imageView);
	}

	/**
	 * Only Location gets location drawables; Category, Item and every other type get item
	 * drawables. A null type makes the switch throw NullPointerException.
	 */
	private static int getPlaceholderRes(EntityType type, boolean isRound) {
		int placeholderRes;
		switch (type) {
			case Location:
				if (isRound)
					placeholderRes = R.drawable.ic_location_dummy_round;
				else
					placeholderRes = R.drawable.ic_location_dummy;
				break;
			default:
				if (isRound)
					placeholderRes = R.drawable.ic_item_dummy_round;
				else
					placeholderRes = R.drawable.ic_item_dummy;
				break;
		}
		return placeholderRes;
	}

	/**
	 * Returns null for any subclass other than Category, Item or Location.
	 */
	private static EntityType mapAbstractImageEntityOnEntityType(AbstractImageEntity entity) {
		if (entity instanceof Category) {
			return EntityType.Category;
		} else
		if (entity instanceof Item) {
			return EntityType.Item;
		} else
		if (entity instanceof Location) {
			return EntityType.Location;
		} else
			return null;
	}

	public static void loadImageForImageEntity(AbstractWebserviceActivity context, AbstractImageEntity entity,
			ImageView imageView, boolean isRound) {

		EntityType entityType = mapAbstractImageEntityOnEntityType(entity);
		int placeholderRes = getPlaceholderRes(entityType, isRound);

		// With images present, the first image is used, or the last one for round views when
		// configured. Entities without images, or without a URL for the chosen one, fall back to
		// the server URL built from type and id.
		if (entity.hasImages()) {
			String url = null;
			try {
				if (isRound && useLastImageForCircle(context))
					url = entity.getUrlOfLastImage();
				else
					url = entity.getImages().get(0).getUrl();
			} catch (Exception e) {
				context.log("no image url found for " + entity);
			}

			if (url != null) {
				loadImageByURL(context, url, imageView, placeholderRes);
			} else {
				loadImageForEntitiyType(context, entityType, entity.getId(), imageView, isRound);
			}

		} else {
			loadImageForEntitiyType(context, entityType, entity.getId(), imageView, isRound);
		}
	}

	public static void loadImageForReservation(AbstractWebserviceActivity context, Reservation reservation,
												ImageView imageView, boolean isRound) {
		AbstractImageEntity entity;
		// Tools.showItemForReservation decides whether the reserved item or its category supplies
		// the image.
		if (com.zendavio.cocosoftrestapi.tools.Tools.showItemForReservation(reservation))
			entity = reservation.getItem();
		else
			entity = reservation.getCategory();

		loadImageForImageEntity(context, entity, imageView, isRound);
	}

	/**
	 * Sets only a placeholder and no error drawable, unlike the server URL paths.
	 */
	private static void loadImageByURL(AbstractWebserviceActivity context, String url, ImageView imageView, int placeholderRes) {
		Picasso.with(context).load(url).placeholder(placeholderRes)
				.into(imageView);
	}

}
