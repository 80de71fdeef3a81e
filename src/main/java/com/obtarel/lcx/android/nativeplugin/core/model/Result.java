/*
 * Every answer takes one of two shapes: data with the three error fields null, or data null with a
 * message, a type and a code. Error messages are prefixed with the method name, so an exception
 * with the message "timeout" in purchase becomes "purchase: timeout".
 */
package com.obtarel.lcx.android.nativeplugin.core.model;

import com.google.gson.Gson;

/**
 * The answer of every LCXSDK call, returned to the game as JSON. Gson leaves out null fields.
 */
public class Result {
    private String data;
    private String errorMessage;
    private String errorType;
    private String errorCode;

    public Result(String data, String errorMessage, String errorType, String errorCode) {
        this.data = data;
        this.errorMessage = errorMessage;
        this.errorType = errorType;
        this.errorCode = errorCode;
    }

    public String toJsonString() {
        return new Gson().toJson(this);
    }

    /**
     * "methodName: message"; the exception's class name stands in for a null message.
     */
    public static String getErrorMessage(Exception e, String methodName) {
        String message = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
        return getErrorMessage(message, methodName);
    }

    public static String getErrorMessage(String message, String methodName) {
        return methodName + ": " + message;
    }
}
