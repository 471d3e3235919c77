package com.zendavio.basebookingapp.tools.push;

/**
 * Keys used by the push handlers (PushBackgroundHandler, and AbstractWebserviceActivity in the foreground)
 */
public class PushConstants {
    /**
     * The message is read under this key on every push.
     */
    public static final String MESSAGE_KEY = "alert"; //Use the key which always exists in the push bundle
    public static final String TITLE_KEY = "title"; //Optional title of the push message

    /**
     * This key is not read by PushBackgroundHandler.
     */
    public static final String PRESENTATION_TYPE_KEY = "presentation-type";
}
