/*
 * Implements java.net.CookieStore on top of SharedPreferences so cookies survive restarts. An
 * in-memory map from URI to a set of cookies mirrors the preferences, whose entries are keyed by
 * the URI string plus the cookie name and hold encoded cookies. The constructor rebuilds the map
 * from every entry. Each public method is synchronized, updates the map and writes the matching
 * entry with apply; lookups match by host and path and drop expired cookies.
 */
package com.lanreza.kaman_reincarnated.core.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PersistentCookieStore implements CookieStore {
    private static final String TAG = PersistentCookieStore.class.getSimpleName();

    private SharedPreferences prefs;
    /**
     * Keys are the normalized URIs from add; within a set, a cookie that is equal by
     * HttpCookie.equals replaces the earlier one.
     */
    private Map<URI, Set<HttpCookie>> cookieMap;

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences("cookieStore", Context.MODE_PRIVATE);

        loadCookies();
    }

    private void loadCookies() {
        cookieMap = new HashMap<URI, Set<HttpCookie>>();
        String encodedCookie;
        Map<String, ?> keys = prefs.getAll();
        HttpCookie cookie;
        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            // Keys have the form "<uri>|<cookie name>"
            String[] cookieNameParts = entry.getKey().split("\\|", 2);
            try {
                URI uri = new URI(cookieNameParts[0]);
                encodedCookie = (String) entry.getValue();
                cookie = new CookieSerializer().decode(encodedCookie);

                Set<HttpCookie> cookies = cookieMap.get(uri);
                if (cookies == null) {
                    cookies = new HashSet<HttpCookie>();
                    cookieMap.put(uri, cookies);
                }

                cookies.add(cookie);
            } catch (URISyntaxException e) {
                Log.w(TAG, e);
            }
        }
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        // Normalizing first means the same cookie received from /a and /b under one domain lands
        // in a single set.
        uri = normalizeUri(uri, cookie);

        Set<HttpCookie> cookies = cookieMap.get(uri);
        if (cookies == null) {
            cookies = new HashSet<HttpCookie>();
            cookieMap.put(uri, cookies);
        }

        // Removing before adding swaps in the new object, since HashSet.add keeps an existing
        // equal element; this way an updated value or expiry replaces the old one.
        cookies.remove(cookie);
        cookies.add(cookie);

        saveCookie(uri, cookie);
    }

    private static URI normalizeUri(URI uri, HttpCookie cookie) {
        String cookieDomain = cookie.getDomain();
        try {
            if (cookieDomain != null) {
                // Keep the scheme of the given URI, but use the cookie's domain and path
                uri = new URI(uri.getScheme() == null ? "http" : uri.getScheme(), cookie.getDomain(), cookie.getPath() == null ? "/" : cookie.getPath(), null);
            }
        } catch (URISyntaxException e) {
            Log.w(TAG, e);
        }
        return uri;
    }

    private void saveCookie(URI uri, HttpCookie cookie) {
        final SharedPreferences.Editor editor = prefs.edit();

        editor.putString(uri.toString() + "|" + cookie.getName(), new CookieSerializer().encode(cookie));
        editor.apply();
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        return getCookiesFor(uri);
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        List<HttpCookie> cookies = new ArrayList<HttpCookie>();
        // Gathers cookies per stored URI through getCookiesFor, so cookies under a root-path URI
        // are added again for each other stored URI on the same host.
        for (URI uri : cookieMap.keySet()) {
            cookies.addAll(getCookiesFor(uri));
        }
        return cookies;
    }

    private List<HttpCookie> getCookiesFor(URI uri) {
        Set<HttpCookie> cookies = new HashSet<HttpCookie>();
        for (URI storedUri : cookieMap.keySet()) {
            // Requires an exact host match, and a path match only when the stored path is absent,
            // the root, or equal to the requested path; a cookie stored for /a is not returned for
            // /a/b.
            if (storedUri.getHost().equals(uri.getHost())) {
                if (storedUri.getPath() == null || storedUri.getPath().equals("/") || storedUri.getPath().equals(uri.getPath())) {
                    cookies.addAll(cookieMap.get(storedUri));
                }
            }
        }

        if (cookies != null) {
            // Prune expired cookies
            List<HttpCookie> toRemove = new ArrayList<HttpCookie>();

            // Expired cookies are dropped from the result, and their preference entries are
            // deleted under the requested URI's key.
            Iterator<HttpCookie> it = cookies.iterator();
            while (it.hasNext()) {
                HttpCookie cookie = it.next();
                if (cookie.hasExpired()) {
                    toRemove.add(cookie);
                    it.remove();
                }
            }
            if (!toRemove.isEmpty()) {
                deleteCookies(uri, toRemove);
            }
        }

        return new ArrayList<HttpCookie>(cookies);
    }

    private void deleteCookies(URI uri, List<HttpCookie> toRemove) {
        final SharedPreferences.Editor editor = prefs.edit();

        for (HttpCookie cookie : toRemove) {
            editor.remove(uri.toString() + "|" + cookie.getName());
        }

        editor.apply();
    }

    @Override
    public synchronized List<URI> getURIs() {
        return new ArrayList<URI>(cookieMap.keySet());
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        // Looks up the exact URI key without normalizing it, so the URI must match a key produced
        // by add or returned by getURIs.
        Set<HttpCookie> cookies = cookieMap.get(uri);
        boolean removed = cookies != null ? cookies.remove(cookie) : false;
        if (removed) {
            // Update cookie archive
            deleteCookie(uri, cookie);
        }
        return removed;
    }

    private void deleteCookie(URI uri, HttpCookie cookie) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.remove(uri.toString() + "|" + cookie.getName());
        editor.apply();
    }

    @Override
    public synchronized boolean removeAll() {
        // Clears memory and storage together and returns true even when nothing was stored.
        cookieMap.clear();
        clearStorage();
        return true;
    }

    private void clearStorage() {
        prefs.edit().clear().apply();
    }
}
