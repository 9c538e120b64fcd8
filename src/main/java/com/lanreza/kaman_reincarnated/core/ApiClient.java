/*
 * Central HTTP client singleton: after init it owns a Volley request queue that runs over an
 * OkHttp-based, cookie-aware network stack and a disk cache. Callers turn API paths into full URLs
 * with buildUrl, then send JSON requests through sendRequest or its get/post/fetch shortcuts, raw
 * string requests, image loads or multipart file requests. In each route with an error listener,
 * Volley failures that are not already ModelError are wrapped into ModelError before the caller's
 * listener sees them. sendRequest tags every request with a rising counter, and cancelRequest uses
 * that tag later. init must run first, because the queue, stack and Gson builder stay null until
 * then.
 */
package com.lanreza.kaman_reincarnated.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.widget.ImageView;

import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanreza.kaman_reincarnated.core.network.CookieAwareUrlFactory;
import com.lanreza.kaman_reincarnated.core.request.GsonRequest;
import com.lanreza.kaman_reincarnated.core.request.MultipartRequest;
import com.lanreza.kaman_reincarnated.core.request.ObjectDeserializer;
import com.lanreza.kaman_reincarnated.core.request.ResponseListener;
import com.lanreza.kaman_reincarnated.core.request.ResponseTransformer;
import com.lanreza.kaman_reincarnated.core.request.StringRequest;
import com.lanreza.kaman_reincarnated.education.AccountManager;
import com.lanreza.kaman_reincarnated.models.ModelAccessToken;
import com.lanreza.kaman_reincarnated.models.ModelError;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ApiClient {

    private RequestQueue requestQueue;
    /**
     * Shared by the queue's network layer, getCookies and openConnection, so cookies set by queued
     * responses are visible to both accessors.
     */
    private CookieAwareUrlFactory httpStack;
    /**
     * Returned unchanged by getErrorMessage, and nothing in this class reassigns it.
     */
    private String defaultErrorMessage = "خطای شبکه. از اتصال به اینترنت اطمینان حاصل کنید!";
    private GsonBuilder gsonBuilder;
    /**
     * Read from a throwaway WebView in init, so init has to run on the main thread, where Android
     * allows a WebView to be built.
     */
    public String userAgent;
    public String sessionId;
    public String lastSyncTime;
    /**
     * Incremented before each sendRequest tag is taken, so the first tag after init is 1, then 2,
     * 3 and so on.
     */
    private int requestCounter;
    /**
     * Searched by cancelRequest before it falls back to cancelling through the queue.
     */
    private ArrayList<Request> pendingRequests;

    /**
     * The JVM builds the instance once, when getInstance first touches this holder class.
     */
    private static class InstanceHolder {
        static final ApiClient instance = new ApiClient();
    }

    public static synchronized ApiClient getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Every call replaces the queue, cache, stack and Gson builder and resets the session fields,
     * so a second call drops the previous queue's state.
     */
    public void init(Context context) {
        Context applicationContext = context.getApplicationContext();
        File cacheDir = new File(applicationContext.getCacheDir(), "def_cache_dir");

        httpStack = new CookieAwareUrlFactory(new OkHttpClient(), applicationContext);
        com.android.volley.toolbox.BasicNetwork network = new com.android.volley.toolbox.BasicNetwork(httpStack);
        // Cache size is 1024 * 1024 = 1,048,576 bytes, kept in def_cache_dir under the app's cache
        // directory.
        DiskBasedCache cache = new DiskBasedCache(cacheDir, 1024 * 1024);

        gsonBuilder = new GsonBuilder();
        // Any HashMap target is parsed through ObjectDeserializer; getGson builds its instances
        // from this builder.
        gsonBuilder.registerTypeAdapter(HashMap.class, new ObjectDeserializer());

        userAgent = new WebView(context).getSettings().getUserAgentString();

        pendingRequests = new ArrayList<>();

        // Three network dispatcher threads; the queue processes nothing until start() is called.
        requestQueue = new RequestQueue(cache, network, 3);
        requestQueue.start();

        lastSyncTime = "0000-00-00 00:00:00";
        sessionId = "";
        requestCounter = 0;

        // Runs last, so an override sees a started queue and filled-in fields.
        onInit();
    }

    /**
     * Empty hook; a subclass can override it to add setup once init has finished.
     */
    public void onInit() {
    }

    public Gson getGson() {
        // Builds a new Gson on every call, and throws NullPointerException if init has not run.
        return gsonBuilder.create();
    }

    /**
     * Builds full request path
     *
     * @param path Request path
     * @return Full url of request
     */
    public String buildUrl(String path) {
        // The base comes from the system property kaman.api.url, or from a built-in default when
        // that is unset. Uri.encode leaves the listed characters as they are, so slashes, query
        // separators and existing %-escapes pass through, while a space is escaped: "/video/5 a"
        // becomes "/video/5%20a".
        return System.getProperty("kaman.api.url", "https://api.learning-platform.example") + Uri.encode(path, "@#&=*+-_.,:!?()/~'%");
    }

    /**
     * Logged in with video 42, quality "low" and token 7/"abc", this gives
     * /video/42/download/low/7/abc; logged out it gives /video/42/download/low. The logged-in
     * route needs getAccessToken to return a token.
     */
    public String buildVideoDownloadUrl(long videoID, String videoQuality) {
        if (AccountManager.getInstance().isLoggedIn()) {
            ModelAccessToken token = AppSettings.getInstance().getAccessToken();
            // Locale.UK keeps %d output in ASCII digits whatever the device locale is.
            return buildUrl(String.format(Locale.UK, "/video/%s/download/%s/%s/%s",
                    String.format(Locale.UK, "%d", videoID),
                    videoQuality,
                    String.format(Locale.UK, "%d", token.TokenID),
                    token.Token
            ));
        } else
            return buildUrl(String.format(Locale.UK, "/video/%s/download/%s",
                    String.format(Locale.UK, "%d", videoID),
                    videoQuality
            ));
    }

    public String getErrorMessage() {
        return defaultErrorMessage;
    }

    /**
     * No tag is set here, so a request added this way can only be cancelled by a tag the caller
     * set on it.
     */
    public void addRequest(Request<?> request) {
        requestQueue.add(request);
    }

    /**
     * Tags are compared by reference, so pass the exact object that sendRequest returned. If a
     * match is found in pendingRequests, it is only removed from that list and the queue is left
     * as it is. Otherwise every queued request carrying that tag is cancelled.
     */
    public void cancelRequest(Object tag) {
        for (Request request : pendingRequests) {
            if (request.getTag() == tag) {
                pendingRequests.remove(request);
                return;
            }
        }
        requestQueue.cancelAll(tag);
    }

    /**
     * Sends a general request
     *
     * @param method                Request method
     * @param url                   Full url of the request
     * @param params                Parameters to send
     * @param outputClass           Output class type
     * @param rListener             Success handler
     * @param responseTransformerer Response transformer
     * @param <T>                   Output class object type
     * @return Request tag
     */
    public <T> Object sendRequest(int method, String url, final Map<String, String> params, Class<T> outputClass, final ResponseListener<T> rListener, ResponseTransformer<T> responseTransformerer) {
        GsonRequest<T> gs = new GsonRequest<T>(method, url, outputClass, params, rListener, responseTransformerer, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (volleyError instanceof ModelError) {
                    if (rListener != null)
                        rListener.onResponseError((ModelError) volleyError);
                } else {
                    // Non-ModelError failures get code 0 and the label "Volley Error", so the
                    // listener always receives a ModelError.
                    ModelError error = new ModelError(volleyError.getMessage(), 0, "Volley Error");

                    if (rListener != null)
                        rListener.onResponseError(error);
                }
            }
        });

        requestCounter++;
        Integer tag = Integer.valueOf(requestCounter);
        gs.setTag(tag);

        requestQueue.add(gs);

        return tag;
    }

    /**
     * Sends a general request
     *
     * @param path   Request path
     * @param params Parameters
     * @param cls    Output class type
     * @param cb     Success Handler
     * @param <T>    Output type
     * @return Request Tag
     */
    public <T> Object get(String path, Map<String, String> params, Class<T> cls, final ResponseListener<T> cb) {
        return sendRequest(Request.Method.POST, buildUrl(path), params, cls, cb, null);
    }

    public <T> Object post(String path, Map<String, String> params, Class<T> cls, final ResponseListener<T> cb) {
        return sendRequest(Request.Method.PUT, buildUrl(path), params, cls, cb, null);
    }

    public <T> Object fetch(String path, Class<T> cls, ResponseListener<T> cb) {
        return sendRequest(Request.Method.GET, buildUrl(path), null, cls, cb, null);
    }

    public <T> Object fetchWithFallback(String path, Class<T> cls, ResponseListener<T> cb, ResponseTransformer<T> transformer) {
        return sendRequest(Request.Method.GET, buildUrl(path), null, cls, cb, transformer);
    }

    /**
     * Takes a complete URL rather than a path and returns no tag. Errors are dropped when the
     * listener is null.
     */
    public void sendRawRequest(int method, String url, Map<String, String> params, final StringRequest.StringResponseListener listener) {
        StringRequest sr = new StringRequest(method, url, params, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (listener != null) {
                    if (volleyError instanceof ModelError) {
                        listener.onError((ModelError) volleyError);
                    } else
                        listener.onError(new ModelError(volleyError));
                }
            }
        });

        requestQueue.add(sr);
    }

    /**
     * The decoded bitmap is limited to 512x512 with CENTER scaling and ARGB_8888. On failure the
     * error is logged and the listener gets null, so listeners must treat a null bitmap as a
     * failed load.
     */
    public void loadImage(String url, Map<String, String> headers, final Response.Listener<Bitmap> listener) {
        Log.d("AppCore", "Loading image: " + buildUrl(url));
        com.android.volley.toolbox.ImageRequest imageRequest = new com.android.volley.toolbox.ImageRequest(buildUrl(url),
                listener, 512, 512,
                ImageView.ScaleType.CENTER, Bitmap.Config.ARGB_8888,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (volleyError instanceof ModelError)
                            Log.e("AppCore", String.format("Image load error: %s", ((ModelError) volleyError).Wrapper.Message));
                        else
                            Log.e("AppCore", String.format("Image load error: %s", volleyError.getMessage()));

                        if (listener != null)
                            listener.onResponse(null);
                    }
                });
        requestQueue.add(imageRequest);
    }

    /**
     * The URL is built from the path through buildUrl. Success and failure are forwarded to the
     * ResponseListener, and non-ModelError failures are converted with the ModelError(VolleyError)
     * constructor.
     */
    public <T> void downloadFile(String url, File file, Class<T> cls, HashMap<String, String> headers, final ResponseListener<T> listener) {
        MultipartRequest<T> multipartRequest = new MultipartRequest<>(buildUrl(url), file, cls, headers, new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                if (listener != null)
                    listener.onResponseSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (volleyError instanceof ModelError) {
                    if (listener != null)
                        listener.onResponseError((ModelError) volleyError);
                } else {
                    ModelError error = new ModelError(volleyError);
                    if (listener != null)
                        listener.onResponseError(error);
                }
            }
        });

        requestQueue.add(multipartRequest);
    }

    /**
     * Reads the stack's cookie store, which holds cookies gathered by queued requests; this needs
     * init first.
     */
    public List<HttpCookie> getCookies() {
        return httpStack.getCookieStore().getCookies();
    }

    /**
     * Opens a connection through the stack's authenticated route, outside the Volley queue.
     */
    public HttpURLConnection openConnection(URL url) {
        return httpStack.openAuthenticatedConnection(url);
    }
}
