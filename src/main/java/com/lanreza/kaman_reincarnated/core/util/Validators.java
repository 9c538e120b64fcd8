/*
 * Checks form input strings and, on each failed check, shows an error dialog with shaped Persian
 * text through DialogFactory before returning false.
 */
package com.lanreza.kaman_reincarnated.core.util;

import android.content.Context;
import android.util.Patterns;

import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Validators {
    /**
     * Compares case-sensitively and throws NullPointerException if s1 is null; the mismatch dialog
     * is always the password one.
     */
    public static boolean validateConfirmation(String s1, String s2, Context context) {
        boolean result;
        if (!s1.equals(s2)) {
            DialogFactory.showPasswordMismatchDialog(context);
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Rejects any whitespace anywhere or fewer than 4 characters, e.g. "ab cd" fails despite its
     * length of 5; the pattern is recompiled on every call.
     */
    public static boolean validatePassword(String password, Context context) {
        Pattern white_space = Pattern.compile("\\s");
        Matcher matcher = white_space.matcher(password);
        boolean result;
        if (matcher.find() || password.length() < 4) {
            DialogFactory.showMessageDialog(context, ArabicShaper.shape("خطا!"), ArabicShaper.shape("رمزعبور حداقل باید ۴ کاراکتر باشد"), null);
            result = false;
        } else {
            result = true;
        }
        return result;
    }
    /**
     * Uses Android's built-in email pattern and requires the whole string to match, not just a
     * part of it.
     */
    public static boolean validateEmail(String email, Context context) {
        Pattern emailPattern =Patterns.EMAIL_ADDRESS;

        boolean result;
        if (emailPattern.matcher(email).matches()) {
            result = true;
        } else {
            DialogFactory.showMessageDialog(
                    context,
                    ArabicShaper.shape("خطا!"),
                    ArabicShaper.shape("پست الکترونیک وارد شده صحیح نیست"),
                    null);
            result = false;
        }
        return result;
    }
    /**
     * Only the length is checked: any 11-character string passes, digits or not.
     */
    public static boolean validatePhone(String phone, Context context) {
        boolean result;
        if (phone.length()==11) {
            result = true;
        } else {
            DialogFactory.showMessageDialog(
                    context,
                    ArabicShaper.shape("خطا!"),
                    ArabicShaper.shape("شماره همراه وارد شده صحیح نیست"),
                    null);
            result = false;
        }
        return result;
    }
}
