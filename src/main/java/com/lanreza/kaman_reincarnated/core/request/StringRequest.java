package com.lanreza.kaman_reincarnated.core.request;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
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
public class StringRequest extends Request<String>
{
    /**
     * Request whose body is delivered as a raw string. Error bodies are parsed into ModelError.
     */
    final private int method;
    private final Map<String, String> headers;
    private StringResponseListener listener;
    private Request.Priority priority;

    @Override
    protected void deliverResponse(String response)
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
                         StringResponseListener listener, Response.ErrorListener eListener)
    {
        super(method, url, eListener);
        this.method = method;

        this.headers = headers;
        this.listener = listener;
        // Priority starts at NORMAL and can be changed later through setPriority.
        setPriority(Request.Priority.NORMAL);

        setRetryPolicy(new com.android.volley.DefaultRetryPolicy(30000, 0, 1f));
    }

    @Override
    public Map<String, String> getParams()
    {
        // A fresh empty table is returned when no headers were given, so callers never see null.
        return headers != null ? headers :
                new Hashtable<String, String>();
    }

    @Override
    public Request.Priority getPriority()
    {
        return priority;
    }

    public void setPriority(Request.Priority priority)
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
    protected VolleyError parseNetworkError(VolleyError error)
    {
        // Uses the same message mapping as GsonRequest, without logging.
        return GsonRequest.toModelError(error);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response)
    {
        Response result;
        try {
            String json = new String(response.data,
                    com.android.volley.toolbox.HttpHeaderParser.parseCharset(response.headers));

            // Get last sync from server-time
            String date = response.headers.get("Date");
            // Every parsed response, error or not, updates lastSyncTime from the Date header.
            ApiClient.getInstance().lastSyncTime = PersianCalendar.getInstance().convertHttpDate(date);

            // Only a body that starts exactly with {"error":. is treated as an error.
            if (json.startsWith("{\"error\":")) {
                result = parseErrorResponse(json);
            } else {
                // A successful body is passed through unparsed, and X-Auth is not read here.
                result = Response.success(json,
                        com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
            }
        } catch (UnsupportedEncodingException e) {
            Log.e("Nemo", "Exeption " + e);

            result = Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            Log.e("Nemo", "Exeption " + e.toString());

            result = Response.error(new ParseError(e));
        }

        return result;
    }

    private Response<String> parseErrorResponse(String json)
    {
        // Uses a plain Gson rather than ApiClient's instance.
        ModelError err = new Gson().fromJson(json, ModelError.class);

        // On mismatch, state is re-initialised before the retry is queued. This request still
        // returns the error.
        if (err.isTokenMismatchException()) {
            Log.e("Nemo", "Token Miss Match, Retrying request, with Updated CSRF...");
            ApiClient.getInstance().onInit();

            // Retry request with new session id generated...
            StringRequest retryRequest = new StringRequest(this.getMethod(), this.getUrl(),
                    headers, listener, getErrorListener());
            // The retry reuses the method, URL, headers, listener and error listener. This
            // request's listener is not cleared.
            ApiClient.getInstance().addRequest(retryRequest);
        }
        return Response.error(err);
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
