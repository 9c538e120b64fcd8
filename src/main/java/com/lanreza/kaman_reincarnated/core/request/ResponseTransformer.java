package com.lanreza.kaman_reincarnated.core.request;

/**
 * Post-processes the object converted from the json string,
 * and is notified once the response has been delivered.
 *
 * @param <T> Object type
 */
public interface ResponseTransformer<T>
{
    /**
     * Called during parsing with the Gson result. The return value is delivered.
     */
    public T transform(T response);

    /**
     * Called after the listener has received the response.
     */
    public void onComplete();
}
