package com.lanreza.kaman_reincarnated.fragments;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.lanreza.kaman_reincarnated.activity.toolbox.NemoActionBar;

import stub.console.Device;

/** Steps shared by the tests: signing in on the device, reading its action bar, and another account using the backend over HTTP. */
public final class Backend {
    private Backend() {
    }

    public static void signIn(Device device, String phone, String password) {
        device.scroll(true);
        device.type("شماره همراه یا پست الکترونیک", phone);
        device.type("رمز عبور", password);
        device.tap("ورود");
        device.tap("خب");
    }

    /** The colour of the action bar that shows V (its title or one of its buttons). */
    public static int barColor(View v) {
        while (!(v instanceof NemoActionBar)) v = (View) v.getParent();
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    /** Signs in as another account, as its own client would (the password as its SHA-1 hex), and returns the session. */
    static String session(String phone, String password) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(password.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return call("POST", "/signin", null, "username=" + phone + "&password=" + hex).getHeaderField("X-Auth");
    }

    /** Sends a form to the backend under the session and returns the reply's body. */
    static String send(String method, String path, String session, String form) throws Exception {
        HttpURLConnection c = call(method, path, session, form);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    static String form(String key, String value) throws Exception {
        return key + "=" + URLEncoder.encode(value, "UTF-8");
    }

    private static HttpURLConnection call(String method, String path, String session, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Device.server().url() + path).openConnection();
        c.setRequestMethod(method);
        if (session != null) c.setRequestProperty("X-Auth", session);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        c.getResponseCode();
        return c;
    }
}
