package com.zendavio.basebookingapp.tools;

/**
 * Reports an error answer of the booking server to the crash log.
 */
public class CocosoftInternalErrorException extends Exception {

    /**
     * Carries only a message, with no cause.
     */
    public CocosoftInternalErrorException(String message) {
        super(message);
    }
}
