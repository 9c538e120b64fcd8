package com.lanreza.kaman_reincarnated.core.request;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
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
 * Request that parses a JSON body into responseType with the shared Gson, applies an optional
 * post-processor, and resends itself once when the server reports a token mismatch.
 */
public class GsonRequest<T> extends Request<T>
{

    final private int method;
    private final Class<T> responseType;
    private final Map<String, String> headers;
    private Request.Priority priority;
    private ResponseListener<T> listener;
    private ResponseTransformer<T> postProcessor;
    private Gson gson;

    public GsonRequest(int method, String url, Class<T> responseType, Map<String, String> headers,
                       ResponseListener<T> listener, Response.ErrorListener errorListener)
    {
        super(method, url, errorListener);
        this.method = method;
        this.responseType = responseType;
        this.headers = headers;
        this.listener = listener;
        this.priority = Request.Priority.NORMAL;
        this.postProcessor = null;
        // Shares ApiClient's Gson, so any configuration on it applies to every response parsed
        // here.
        gson = ApiClient.getInstance().getGson();
        setRetryPolicy(new com.android.volley.DefaultRetryPolicy(30000, 0, 1f));
    }

    public GsonRequest(int method, String url, Class<T> responseType, Map<String, String> headers,
                       ResponseListener<T> listener, ResponseTransformer<T> postProcessor, Response.ErrorListener errorListener)
    {
        super(method, url, errorListener);
        this.method = method;
        this.responseType = responseType;
        this.headers = headers;
        this.listener = listener;
        this.priority = Request.Priority.NORMAL;
        this.postProcessor = postProcessor;
        gson = ApiClient.getInstance().getGson();
        setRetryPolicy(new com.android.volley.DefaultRetryPolicy(30000, 0, 1f));
    }

    /**
     * Function to get the request headers
     *
     * @return Map type object of headers, empty when none are set
     */
    @Override
    public Map<String, String> getParams()
    {
        // A fresh empty table is returned on each call when no headers were given, so callers
        // never see null.
        return headers != null ? headers : new Hashtable<String, String>();
    }

    /**
     * Function to pass to response listener
     *
     * @param response a type of response (Etc JSON, Integer, Long, String) Object
     */
    @Override
    protected void deliverResponse(T response)
    {

        if (listener != null) {
            listener.onResponseSuccess(response);
        }
        // onComplete always runs after the listener, never before it.
        if (postProcessor != null) {
            postProcessor.onComplete();
        }
    }

    /**
     * Function that get priority of request
     *
     * @return Request.Priority type object priority
     */
    @Override
    public Request.Priority getPriority()
    {
        return priority;
    }

    /**
     * Function that get retry policy of request
     *
     * @return RetryPolicy type object, the retry policy set on this request
     */
    @Override
    public RetryPolicy getRetryPolicy()
    {
        return super.getRetryPolicy();
    }

    /**
     * Function to process error
     *
     * @param error Volley Error Object
     * @return VolleyError type object mode error
     */
    @Override
    protected VolleyError parseNetworkError(VolleyError error)
    {
        ModelError modelError = toModelError(error);
        // Status is logged as -1 when the error carries no network response.
        Log.e("Nemo", String.format("Request INTERNAL ERROR[%s]: %s | Status: %d",
                modelError.getMessage(), modelError.Wrapper.Message, error.networkResponse != null ? error.networkResponse.statusCode : -1));
        return modelError;
    }

    /**
     * Function to get model error from Volley Error Object
     *
     * @param error Volley Error Object
     * @return ModelError object
     */
    public static ModelError toModelError(VolleyError error)
    {
        // Defaults: empty first field, -1 and "Internal Error". Only the branches below replace
        // the message.
        ModelError modelError = new ModelError("", -1, "Internal Error");

        if (error.networkResponse != null) {

            // Only these four statuses take ApiClient's error message. Any other status keeps
            // "Internal Error".
            switch (error.networkResponse.statusCode) {
                case 403:
                case 500:
                case 502:
                case 504:
                    modelError.Wrapper.Message = ApiClient.getInstance().getErrorMessage();
                    break;
                default:
                    break;
            }

        } else if (error.getClass().equals(TimeoutError.class)) {
            // Used only when there is no network response and the error's class is exactly TimeoutError.
            // Subclasses of TimeoutError do not match.
            modelError.Wrapper.Message = "پاسخی از سرور دریافت نشد. لطفا کمی صبر کنید و دوباره تلاش کنید.";
        }


        // Runs last and uses instanceof, so a NoConnectionError or any subclass overrides every message set above,
        // including the status-based ones.
        if (error instanceof NoConnectionError) {
            modelError.Wrapper.Message = "اتصال به اینترنت برقرار نیست";
        }

        return modelError;

    }

    /**
     * Function to process response
     *
     * @param response Volley Json Object
     * @return Response type object result Parse
     */
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response)
    {

        Response result;
        try {
            String json = new String(response.data,
                    com.android.volley.toolbox.HttpHeaderParser.parseCharset(response.headers));

            // Set last sync from server-time
            String date = response.headers.get("Date");
            // Every parsed response updates lastSyncTime from the Date header, including error
            // bodies.
            ApiClient.getInstance().lastSyncTime = PersianCalendar.getInstance().convertHttpDate(date);

            // Set new sessionId.
            if (response.headers.containsKey("X-Auth")) {
                String session = response.headers.get("X-Auth");

                // An empty X-Auth value keeps the current sessionId rather than clearing it.
                if (!session.isEmpty()) ApiClient.getInstance().sessionId = session;
            }

            // check data is error or not?
            if (json.startsWith("{\"error\":")) {
                // A body counts as an error only if it starts exactly with {"error":. Leading
                // whitespace or another first key is parsed as responseType.
                result = retryOnTokenMismatch(json);
            } else {
                // normal response
                if (responseType != null) {
                    T responseJson = gson.fromJson(json, responseType);
                    // The transformer's result, not the raw Gson object, is what gets delivered.
                    if (postProcessor != null) responseJson = postProcessor.transform(responseJson);
                    result = Response.success(responseJson,
                            com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
                } else {
                    result = Response.success(null,
                            com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
                }
            }
        } catch (UnsupportedEncodingException e) {
            Log.i("Nemo", "Exeption " + e);
            result = Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            Log.i("Nemo", "Exeption " + e.toString());
            result = Response.error(new ParseError(e));
        }catch (StackOverflowError e) {
            Log.i("Nemo", "Exeption " + e.toString());
            // StackOverflowError is an Error, so the catch (Exception) below would not catch it.
            // Deep or cyclic input fails the request here.
            result = Response.error(new ParseError(e));
        }catch (Exception e) {
            Log.i("Nemo", "Exeption " + e.toString());
            // Any other runtime failure, such as from the date conversion, also becomes an error
            // result instead of escaping.
            result = Response.error(new ParseError(e));
        }

        return result;
    }

    private Response<T> retryOnTokenMismatch(String json)
    {

        // Every error body gets an error result, whether or not a retry is queued.
        ModelError err = gson.fromJson(json, ModelError.class);

        if (err.isTokenMismatchException()) {
            Log.e("Nemo", "Token Miss Match, Retrying request, with Updated CSRF...");
            // onInit must run before the retry is queued so that the new request is sent with
            // refreshed state.
            ApiClient.getInstance().onInit();
            // Retry request with new token...
            GsonRequest<T> retryRequest = new GsonRequest<T>(this.getMethod(), this.getUrl(),
                    responseType, headers, listener, postProcessor, getErrorListener());
            // The retry keeps the method, URL, headers, listener, post-processor and error
            // listener.
            ApiClient.getInstance().addRequest(retryRequest);
            // clean old reference
            listener = null;
            // Cleared so this request no longer reaches the listener or post-processor once the
            // retry owns them.
            postProcessor = null;
        }
        return Response.error(err);
    }
}
