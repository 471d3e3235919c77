package com.zendavio.cocosoftrestapi.entities;

/**
 * The error body of the booking server: a code that tells what failed, and a text for the user.
 */
public class CocosoftErrorResponse {

    /**
     * 0 when the body has no code, as this is a primitive.
     */
    private int successCode;
    private String message;

    public int getSuccessCode() {
        return successCode;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "CocosoftErrorResponse [successCode=" + successCode + ", message=" + message + "]";
    }
}
