package com.lanreza.kaman_reincarnated.core.request;

import android.util.Log;

import com.a.a.j;
import com.a.a.l;
import com.a.a.m;
import com.a.a.o;
import com.a.a.t;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lanreza.kaman_reincarnated.core.ApiClient;
import com.lanreza.kaman_reincarnated.core.util.PersianCalendar;
import com.lanreza.kaman_reincarnated.models.ModelError;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Map;

/**
 * string request whose response from the server is delivered
 * as a plain string
 */
public class StringRequest extends com.a.a.m<String>
{
    /**
     * Request whose body is delivered as a raw string. Error bodies are parsed into ModelError.
     */
    final private int method;
    private final Map<String, String> headers;
    private StringResponseListener listener;
    private m.a_2 priority;

    @Override
    protected void b(String response)
    {
        notifySuccess(response);
    }

    /**
     * Configure the request before it is started
     *
     * @param method    the HTTP method
     * @param url       URL to the API call
     * @param headers   HTTP headers
     * @param listener  Listener to provide the response to
     * @param eListener Error listener if the request fails
     */
    public StringRequest(int method, String url, Map<String, String> headers,
                         StringResponseListener listener, o.a_2 eListener)
    {
        super(method, url, eListener);
        this.method = method;

        this.headers = headers;
        this.listener = listener;
        // Priority starts at NORMAL and can be changed later through setPriority.
        setPriority(m.a_2.NORMAL);

        a(new com.a.a.d(30000, 0, 1f));
    }

    @Override
    public Map<String, String> p()
    {
        // A fresh empty table is returned when no headers were given, so callers never see null.
        return headers != null ? headers :
                new Hashtable<String, String>();
    }

    @Override
    public m.a_2 u()
    {
        return priority;
    }

    public void setPriority(m.a_2 priority)
    {
        this.priority = priority;
    }

    /**
     * Callback for successful response
     *
     * @param response the response string returned by the server
     */
    protected void notifySuccess(String response)
    {
        if (listener != null)
            listener.onSuccess(response);
    }

    @Override
    protected t a(t error)
    {
        // Uses the same message mapping as GsonRequest, without logging.
        return GsonRequest.toModelError(error);
    }

    @Override
    protected o<String> a(j response)
    {
        o result;
        try {
            String json = new String(response.b,
                    com.a.a.b.d.a(response.c));

            // Get last sync from server-time
            String date = response.c.get("Date");
            // Every parsed response, error or not, updates lastSyncTime from the Date header.
            ApiClient.getInstance().lastSyncTime = PersianCalendar.getInstance().convertHttpDate(date);

            // Only a body that starts exactly with {"error":. is treated as an error.
            if (json.startsWith("{\"error\":")) {
                result = parseErrorResponse(json);
            } else {
                // A successful body is passed through unparsed, and X-Auth is not read here.
                result = o.a(json,
                        com.a.a.b.d.a(response));
            }
        } catch (UnsupportedEncodingException e) {
            Log.e("Nemo", "Exeption " + e);

            result = o.a(new l(e));
        } catch (JsonSyntaxException e) {
            Log.e("Nemo", "Exeption " + e.toString());

            result = o.a(new l(e));
        }

        return result;
    }

    private o<String> parseErrorResponse(String json)
    {
        // Uses a plain Gson rather than ApiClient's instance.
        ModelError err = new Gson().fromJson(json, ModelError.class);

        // On mismatch, state is re-initialised before the retry is queued. This request still
        // returns the error.
        if (err.isTokenMismatchException()) {
            Log.e("Nemo", "Token Miss Match, Retrying request, with Updated CSRF...");
            ApiClient.getInstance().onInit();

            // Retry request with new session id generated...
            StringRequest retryRequest = new StringRequest(this.a(), this.e(),
                    headers, listener, c());
            // The retry reuses the method, URL, headers, listener and error listener. This
            // request's listener is not cleared.
            ApiClient.getInstance().addRequest(retryRequest);
        }
        return o.a(err);
    }

    /**
     * Interface for reporting back the response
     */
    public interface StringResponseListener
    {
        public void onSuccess(String response);

        public void onError(ModelError error);
    }
}
