package com.lanreza.kaman_reincarnated.models;

import com.android.volley.VolleyError;
import com.google.gson.annotations.SerializedName;

/**
 * The serialization class for error responses
 */
public class ModelError extends VolleyError {

    @SerializedName("error")
    public ErrorWrapper Wrapper;

    public ModelError(String message, int code, String error) {
        Wrapper = new ErrorWrapper();
        Wrapper.Message = message;
        Wrapper.Code = code;
        Wrapper.Type = error;
    }

    /**
     * Keeps only the message of the given error; code is 0 and type is "Volley Error".
     */
    public ModelError(VolleyError error) {
        Wrapper = new ErrorWrapper();
        Wrapper.Message = error.getMessage();
        Wrapper.Code = 0;
        Wrapper.Type = "Volley Error";
    }

    /**
     * Check if this error has been caused by token mismatch exception
     *
     * @return true: if error type is token mismatch exception
     */
    public boolean isTokenMismatchException() {
        // Wrapper and Wrapper.Type must be non-null, otherwise this throws NullPointerException.
        return Wrapper.Type.equals("Illuminate\\Session\\TokenMismatchException");
    }

    public boolean isInternalError() {
        return Wrapper.Type.equals("Internal Error");
    }
}
