/*
 * Gives Volley's HurlStack connections opened through OkHttp's URL factory and adds the ApiClient
 * session id as an X-Auth header, plus its user agent, to each one. The constructor empties a
 * PersistentCookieStore and wires it into the OkHttp client through a CookieManager whose policy
 * accepts no cookies; getCookieStore exposes that store.
 */
package com.lanreza.kaman_reincarnated.core.network;

import android.content.Context;

import com.android.volley.toolbox.HurlStack;
import com.android.volley.Request;
import com.lanreza.kaman_reincarnated.core.ApiClient;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class CookieAwareUrlFactory extends HurlStack {

    private final OkUrlFactory urlFactory;
    private final PersistentCookieStore cookieStore;

    public CookieAwareUrlFactory(OkHttpClient client, Context context) {
        // Checked before any state is built, so a null client fails without creating a cookie
        // store.
        if (client == null) throw new NullPointerException("Client must not be null.");
        cookieStore = new PersistentCookieStore(context);
        cookieStore.removeAll();
        CookieManager cookieManager = new CookieManager(cookieStore, CookiePolicy.ACCEPT_NONE);
        // This mutates the passed client, so every other user of the same OkHttpClient gets this
        // cookie handler too.
        client.setCookieHandler(cookieManager);
        this.urlFactory = new OkUrlFactory(client);
    }

    @Override protected HttpURLConnection createConnection(URL url) {
        return openAuthenticatedConnection(url);
    }

    public HttpURLConnection openAuthenticatedConnection(URL url) {
        HttpURLConnection httpURLConnection = urlFactory.open(url);
        httpURLConnection.setRequestProperty("Accept-Encoding", "");
        // Without a session id, this method sets neither X-Auth nor User-Agent.
        if (ApiClient.getInstance().sessionId != null) {
            // An X-Auth value already on the connection is left as it is.
            if (!httpURLConnection.getRequestProperties().containsKey("X-Auth")) {
                httpURLConnection.setRequestProperty("X-Auth", ApiClient.getInstance().sessionId);
            }
            httpURLConnection.setRequestProperty("User-Agent", ApiClient.getInstance().userAgent);
        }
        return httpURLConnection;
    }

    public PersistentCookieStore getCookieStore() {
        return cookieStore;
    }

    @Override
    public com.android.volley.toolbox.HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, com.android.volley.AuthFailureError {
        // Delegates unchanged to HurlStack, whose request path opens connections through
        // createConnection and so gets the headers above.
        return super.executeRequest(request, additionalHeaders);
    }
}
