package com.lanreza.kaman_reincarnated.core.request;

import android.util.Log;

import com.a.a.j;
import com.a.a.k;
import com.a.a.l;
import com.a.a.m;
import com.a.a.o;
import com.a.a.q;
import com.a.a.s;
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
 * Request that parses a JSON body into responseType with the shared Gson, applies an optional
 * post-processor, and resends itself once when the server reports a token mismatch.
 */
public class GsonRequest<T> extends com.a.a.m<T>
{

    final private int method;
    private final Class<T> responseType;
    private final Map<String, String> headers;
    private m.a_2 priority;
    private ResponseListener<T> listener;
    private ResponseTransformer<T> postProcessor;
    private Gson gson;

    public GsonRequest(int method, String url, Class<T> responseType, Map<String, String> headers,
                       ResponseListener<T> listener, o.a_2 errorListener)
    {
        super(method, url, errorListener);
        this.method = method;
        this.responseType = responseType;
        this.headers = headers;
        this.listener = listener;
        this.priority = m.a_2.NORMAL;
        this.postProcessor = null;
        // Shares ApiClient's Gson, so any configuration on it applies to every response parsed
        // here.
        gson = ApiClient.getInstance().getGson();
        a(new com.a.a.d(30000, 0, 1f));
    }

    public GsonRequest(int method, String url, Class<T> responseType, Map<String, String> headers,
                       ResponseListener<T> listener, ResponseTransformer<T> postProcessor, o.a_2 errorListener)
    {
        super(method, url, errorListener);
        this.method = method;
        this.responseType = responseType;
        this.headers = headers;
        this.listener = listener;
        this.priority = m.a_2.NORMAL;
        this.postProcessor = postProcessor;
        gson = ApiClient.getInstance().getGson();
        a(new com.a.a.d(30000, 0, 1f));
    }

    /**
     * Function to get the request headers
     *
     * @return Map type object of headers, empty when none are set
     */
    @Override
    public Map<String, String> p()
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
    protected void b(T response)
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
     * @return m.a_2 type object priority
     */
    @Override
    public m.a_2 u()
    {
        return priority;
    }

    /**
     * Function that get retry policy of request
     *
     * @return q type object, a new default retry policy
     */
    @Override
    public q w()
    {
        return new com.a.a.d();
    }

    /**
     * Function to process error
     *
     * @param error Volley Error Object
     * @return t type object mode error
     */
    @Override
    protected t a(t error)
    {
        ModelError modelError = toModelError(error);
        // Status is logged as -1 when the error carries no network response.
        Log.e("Nemo", String.format("Request INTERNAL ERROR[%s]: %s | Status: %d",
                modelError.getMessage(), modelError.Wrapper.Message, error.networkResponse != null ? error.networkResponse.a : -1));
        return modelError;
    }

    /**
     * Function to get model error from Volley Error Object
     *
     * @param error Volley Error Object
     * @return ModelError object
     */
    public static ModelError toModelError(t error)
    {
        // Defaults: empty first field, -1 and "Internal Error". Only the branches below replace
        // the message.
        ModelError modelError = new ModelError("", -1, "Internal Error");

        if (error.networkResponse != null) {

            // Only these four statuses take ApiClient's error message. Any other status keeps
            // "Internal Error".
            switch (error.networkResponse.a) {
                case 403:
                case 500:
                case 502:
                case 504:
                    modelError.Wrapper.Message = ApiClient.getInstance().getErrorMessage();
                    break;
                default:
                    break;
            }

        } else if (error.getClass().equals(s.class)) {
            // Used only when there is no network response and the error's class is exactly s.
            // Subclasses of s do not match.
            modelError.Wrapper.Message = "پاسخی از سرور دریافت نشد. لطفا کمی صبر کنید و دوباره تلاش کنید.";
        }


        // Runs last and uses instanceof, so a k or any subclass overrides every message set above,
        // including the status-based ones.
        if (error instanceof k) {
            modelError.Wrapper.Message = "اتصال به اینترنت برقرار نیست";
        }

        return modelError;

    }

    /**
     * Function to process response
     *
     * @param response Volley Json Object
     * @return o type object result Parse
     */
    @Override
    protected o<T> a(j response)
    {

        o result;
        try {
            String json = new String(response.b,
                    com.a.a.b.d.a(response.c));

            // Set last sync from server-time
            String date = response.c.get("Date");
            // Every parsed response updates lastSyncTime from the Date header, including error
            // bodies.
            ApiClient.getInstance().lastSyncTime = PersianCalendar.getInstance().convertHttpDate(date);

            // Set new sessionId.
            if (response.c.containsKey("X-Auth")) {
                String session = response.c.get("X-Auth");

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
                    result = o.a(responseJson,
                            com.a.a.b.d.a(response));
                } else {
                    result = o.a(null,
                            com.a.a.b.d.a(response));
                }
            }
        } catch (UnsupportedEncodingException e) {
            Log.i("Nemo", "Exeption " + e);
            result = o.a(new l(e));
        } catch (JsonSyntaxException e) {
            Log.i("Nemo", "Exeption " + e.toString());
            result = o.a(new l(e));
        }catch (StackOverflowError e) {
            Log.i("Nemo", "Exeption " + e.toString());
            // StackOverflowError is an Error, so the catch (Exception) below would not catch it.
            // Deep or cyclic input fails the request here.
            result = o.a(new l(e));
        }catch (Exception e) {
            Log.i("Nemo", "Exeption " + e.toString());
            // Any other runtime failure, such as from the date conversion, also becomes an error
            // result instead of escaping.
            result = o.a(new l(e));
        }

        return result;
    }

    private o<T> retryOnTokenMismatch(String json)
    {

        // Every error body gets an error result, whether or not a retry is queued.
        ModelError err = gson.fromJson(json, ModelError.class);

        if (err.isTokenMismatchException()) {
            Log.e("Nemo", "Token Miss Match, Retrying request, with Updated CSRF...");
            // onInit must run before the retry is queued so that the new request is sent with
            // refreshed state.
            ApiClient.getInstance().onInit();
            // Retry request with new token...
            GsonRequest<T> retryRequest = new GsonRequest<T>(this.a(), this.e(),
                    responseType, headers, listener, c());
            // The retry keeps the method, URL, headers, listener and error listener. It is built
            // without this request's post-processor.
            ApiClient.getInstance().addRequest(retryRequest);
            // clean old reference
            listener = null;
            // Cleared so this request no longer reaches the listener or post-processor once the
            // retry owns them.
            postProcessor = null;
        }
        return o.a(err);
    }
}
