package com.lanreza.kaman_reincarnated.core.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hashing {
    /**
     * Lowercase hex SHA-1 of the UTF-8 bytes.
     */
    public static String sha1(String data) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] digest = md.digest(data.getBytes(Charset.forName("UTF-8")));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Same digest as sha1, so a password set at registration or reset matches the one sent at login.
     */
    public static String hash(String data) throws NoSuchAlgorithmException {
        return sha1(data);
    }
}
