/*
 * Converts an HttpCookie to a lowercase hex string and back through Java serialization. encode
 * stores the cookie in the transient field and serializes this wrapper, whose private writeObject
 * writes the cookie's values one by one. decode turns the hex back into bytes, and readObject
 * rebuilds a new cookie in the same order.
 */
package com.lanreza.kaman_reincarnated.core.network;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpCookie;

/**
 * Turns a cookie into a hex string for the preferences file and back.
 */
public class CookieSerializer implements Serializable {
    private static final String TAG = CookieSerializer.class.getSimpleName();

    /**
     * Transient, so default serialization skips it and only the values written by writeObject are
     * stored.
     */
    private transient HttpCookie cookie;

    public String encode(HttpCookie cookie) {
        this.cookie = cookie;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            ObjectOutputStream outputStream = new ObjectOutputStream(os);
            outputStream.writeObject(this);
            outputStream.close();
        } catch (IOException e) {
            Log.d(TAG, "IOException in encodeCookie", e);
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : os.toByteArray()) {
            // Masking gives the unsigned value, so byte -1 becomes 255 and prints as "ff". Every
            // byte takes exactly two characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public HttpCookie decode(String encodedCookie) {
        // There are two hex characters per byte, so an odd trailing character is dropped. A
        // non-hex pair makes parseInt throw, and the catch below does not handle that exception.
        byte[] bytes = new byte[encodedCookie.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(encodedCookie.substring(i * 2, i * 2 + 2), 16);
        }
        try {
            ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(bytes));
            return ((CookieSerializer) objectInputStream.readObject()).cookie;
        } catch (IOException | ClassNotFoundException e) {
            Log.d(TAG, "Exception in decodeCookie", e);
            return null;
        }
    }

    /**
     * readObject reads these values back by position, so both methods must keep the same order and
     * types.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(cookie.getName());
        out.writeObject(cookie.getValue());
        out.writeObject(cookie.getComment());
        out.writeObject(cookie.getCommentURL());
        out.writeObject(cookie.getDomain());
        out.writeLong(cookie.getMaxAge());
        out.writeObject(cookie.getPath());
        out.writeObject(cookie.getPortlist());
        out.writeInt(cookie.getVersion());
        out.writeBoolean(cookie.getSecure());
        out.writeBoolean(cookie.getDiscard());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Name and value are read first because the constructor needs them.
        cookie = new HttpCookie((String) in.readObject(), (String) in.readObject());
        cookie.setComment((String) in.readObject());
        cookie.setCommentURL((String) in.readObject());
        cookie.setDomain((String) in.readObject());
        cookie.setMaxAge(in.readLong());
        cookie.setPath((String) in.readObject());
        cookie.setPortlist((String) in.readObject());
        cookie.setVersion(in.readInt());
        cookie.setSecure(in.readBoolean());
        cookie.setDiscard(in.readBoolean());
    }
}
