/*
 * Sends a VirtualCardSwipe, a reservation id plus an action, as the body to VirtualCardSwipes and
 * reads the answer as a string, with caching off.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.zendavio.cocosoftrestapi.entities.VirtualCardSwipe;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;

/**
 * Asks the vehicle's device to open or close.
 */
public abstract class PostVirtualCardSwipe extends GsonRequest<String> {

    private static final String NAME = "VirtualCardSwipes";

    public PostVirtualCardSwipe(RequestCaller caller, VirtualCardSwipe virtualCardSwipe) {
        super(caller, Method.POST, NAME, String.class);
        setBodyObject(virtualCardSwipe);
        setShouldCache(false);
    }
}
