/*
 * Keeps one process-wide, lazily created Volley RequestQueue and an ImageLoader backed by a small
 * in-memory bitmap LRU. Requests are tagged with the calling Context or Fragment so that
 * cancelRequests can drop all of them at once. Image URLs follow a fixed Images/<type>/<id>/first
 * pattern. The MapElement, Location and ReservationOffer overloads pick which entity's image and
 * placeholders to use before delegating to the URL-based loadImage. Whichever of addRequestToQueue
 * or getImageLoader runs first creates the queue, and the other reuses it.
 */
package com.zendavio.cocosoftrestapi.session;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.zendavio.cocosoftrestapi.entities.Location;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.entities.ReservationOffer;
import com.zendavio.cocosoftrestapi.enums.EntityType;
import com.zendavio.cocosoftrestapi.enums.MapElementType;
import com.zendavio.cocosoftrestapi.tools.OkHttpStack;

public class VolleySingleton {

    private static VolleySingleton mInstance = null;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    /**
     * LruCache counts entries by default, so at most 10 bitmaps are held whatever their size.
     */
    private final LruCache<String, Bitmap> mCache = new LruCache<>(10);

    private VolleySingleton() {}

    public static VolleySingleton getInstance() {
        if (mInstance == null)
            mInstance = new VolleySingleton();

        return mInstance;
    }

    /**
     * Generate the URL for the ImageLoader
     *
     * @return the URL of the first image of the given entity
     */
    public static String createImageUrl(String baseURL, int id, EntityType entityType, int maxWidth, int maxHeight) {
        // following format is applied: <BaseUrl>Images/<EntityType>/<Id>/first?maxWidth=<maxWidth>&maxHeight=<maxHeight>
        return baseURL + "Images/" + entityType.name() + "/" + id + "/first?maxWidth=" + maxWidth + "&maxHeight=" + maxHeight;
    }

    /**
     * A Location element shows its own image unless exactly one item is available there; every
     * other case uses the representative item. With 3 or 0 available items a Location gives the
     * Location image, and with 1 it gives the item image.
     */
    public static String createImageUrl(String baseURL, MapElement mapElement, int maxWidth, int maxHeight) {

        String url;

        if (mapElement.getType() == MapElementType.Location && mapElement.getNumberOfAvailableItems() != 1)
            url = createImageUrl(baseURL, mapElement.getId(), EntityType.Location, maxWidth, maxHeight);
        else // = Item
            url = createImageUrl(baseURL, mapElement.getRepresentativeItem().getId(), EntityType.Item, maxWidth, maxHeight);

        return url;
    }

    /**
     * Clears only the bitmap LRU; clearCache empties Volley's response cache.
     */
    public void clearImageCache() {
        mCache.evictAll();
    }

    public void loadImage(String baseUrl, int id, EntityType entityType, ImageView imageView,
                          int defaultImageResId, int errorImageResId, int maxWidth, int maxHeight) {

        // No slash is inserted, so baseUrl must end with one. A base ".../api/" with id 7, Item
        // and 200x100 gives ".../api/Images/Item/7/first?maxWidth=200&maxHeight=100".
        String url = createImageUrl(baseUrl, id, entityType, maxWidth, maxHeight);
        loadImage(url, imageView, defaultImageResId, errorImageResId);
    }

    public void loadImage(String baseUrl, MapElement mapElement, ImageView imageView,
                          int defaultItemImageResId, int errorItemImageResId,
                          int defaultLocationImageResId, int errorLocationImageResId,
                          int maxWidth, int maxHeight) {

        // Makes the same choice as createImageUrl(MapElement) and also picks the matching
        // placeholder images.
        if (mapElement.getType() == MapElementType.Location
                && mapElement.getNumberOfAvailableItems() != 1)
            loadImage(baseUrl, mapElement.getId(), EntityType.Location, imageView, defaultLocationImageResId, errorLocationImageResId, maxWidth, maxHeight);
        else // Item
            loadImage(baseUrl, mapElement.getRepresentativeItem().getId(), EntityType.Item, imageView, defaultItemImageResId, errorItemImageResId, maxWidth, maxHeight);
    }

    public void loadImage(String baseUrl, Location location, ImageView imageView,
                          int defaultLocationImageResId, int errorLocationImageResId,
                          int maxWidth, int maxHeight) {

        loadImage(baseUrl, location.getId(), EntityType.Location, imageView, defaultLocationImageResId, errorLocationImageResId, maxWidth, maxHeight);
    }

    public void loadImage(String baseUrl, ReservationOffer reservationOffer, ImageView imageView,
                          int defaultImageResId, int errorImageResId, int maxWidth, int maxHeight) {

        // Class-booked offers show their category image, others the specific item's.
        if (reservationOffer.isClassbooked()) {
            loadImage(baseUrl, reservationOffer.getCategory().getId(), EntityType.Category, imageView, defaultImageResId, errorImageResId, maxWidth, maxHeight);
        } else
            loadImage(baseUrl, reservationOffer.getItem().getId(), EntityType.Item, imageView, defaultImageResId, errorImageResId, maxWidth, maxHeight);
    }

    /**
     * Load image with the error response resource
     *
     * @param defaultImageResId image shown while loading the image
     * @param errorImageResId image shown if the image could not have been loaded from the server
     */
    public void loadImage(String imageUrl, ImageView imageView, int defaultImageResId, int errorImageResId) {
        // The ImageLoader looks in the LRU first, shows the default image while fetching and the
        // error image if the fetch fails.
        getImageLoader(imageView.getContext()).get(imageUrl, ImageLoader.getImageListener(imageView, defaultImageResId, errorImageResId));
    }

    public void clearCache() {
        // Does nothing before any queue exists.
        if (mRequestQueue != null)
            mRequestQueue.getCache().clear();
    }

    public void addRequestToQueue(Request<?> request, Context callingContext) {
        if (mRequestQueue == null) {
            // The application context keeps the queue from holding on to the first Activity, and
            // OkHttpStack carries out the HTTP calls.
            mRequestQueue = Volley.newRequestQueue(callingContext.getApplicationContext(), new OkHttpStack());
            mRequestQueue.start(); // calls mCacheDispatcher.start();
        }

        // Volley's cancelAll compares tags by identity, so only requests tagged with this exact
        // object are cancelled.
        request.setTag(callingContext);

        mRequestQueue.add(request);
    }

    public void addRequestToQueue(Request<?> request, Fragment callingFragment) {
        if (mRequestQueue == null) {
            // getActivity is null for a detached fragment, so the first call through this overload
            // needs an attached fragment.
            mRequestQueue = Volley.newRequestQueue(callingFragment.getActivity().getApplicationContext(), new OkHttpStack());
            mRequestQueue.start(); // calls mCacheDispatcher.start();
        }

        request.setTag(callingFragment);

        mRequestQueue.add(request);
    }

    public void cancelRequests(Context callingContext) {
        if (mRequestQueue != null)
            mRequestQueue.cancelAll(callingContext);
    }

    public void cancelRequests(Fragment callingFragment) {
        if (mRequestQueue != null)
            mRequestQueue.cancelAll(callingFragment);
    }

    public ImageLoader getImageLoader(Context context) {

        if (mRequestQueue == null) {
            // When images are loaded before any request, this queue uses Volley's default stack
            // instead of the OkHttpStack of addRequestToQueue.
            mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }

        if (mImageLoader == null) {
            // The loader keeps the queue it was built with. Since that queue is never replaced,
            // images and requests share it.
            mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    mCache.put(url, bitmap);
                }

                @Override
                public Bitmap getBitmap(String url) {
                    return mCache.get(url);
                }
            });
        }

        return mImageLoader;
    }
}
