/*
 * Callback for a typed successful response, or a ModelError on failure.
 */
package com.lanreza.kaman_reincarnated.core.request;

import com.lanreza.kaman_reincarnated.models.ModelError;

public interface ResponseListener<T> {
    public void onResponseSuccess(T response);
    public void onResponseError(ModelError error);
}
