/*
 * Encrypts strings and decrypts Base64 streams with AES in CBC mode with PKCS5 padding, using one
 * Cipher held by the instance. The key and IV come from the password and iv strings. Their UTF-8
 * bytes are copied into fixed 32- and 16-byte buffers, cut off when longer and zero-filled when
 * shorter. encryptString goes through transform and returns Base64 ciphertext. decryptStream goes
 * through transformStream, which Base64-decodes the stream into a temporary file from
 * OfflineStorage, reads it back through a CipherInputStream and deletes the file. The cipher and
 * both buffers are instance fields that each call resets, so one instance must not serve two calls
 * at once.
 */
package com.lanreza.kaman_reincarnated.core;

import android.util.Base64;
import android.util.Base64InputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipherHelper
{
    private enum CipherMode
    {
        ENCRYPT, DECRYPT
    };

    /**
     * Re-initialised on every call with that call's key, IV and mode, so no earlier mode or key
     * carries over.
     */
    Cipher cipher;
    /**
     * 32 bytes, so every key handed to SecretKeySpec is AES-256 whatever the password length.
     */
    byte[] key = new byte[32];
    byte[] iv = new byte[16];

    /**
     * Throws here if the platform provider lacks the AES/CBC/PKCS5Padding transformation.
     */
    public AesCipherHelper() throws NoSuchAlgorithmException, NoSuchPaddingException {
        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding"); // NoSuchAlgorithmException , NoSuchPaddingException
    }

    private String transform(String input, String password, CipherMode cipherMode, String iv) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        String base64 = "";
        // Zeroing first matters because a shorter password than the previous call's would
        // otherwise leave that call's trailing bytes in the key.
        Arrays.fill(this.key, (byte) 0);
        Arrays.fill(this.iv, (byte) 0);

        int size1 = password.getBytes("UTF-8").length;
        // Clamp to the buffer size: a 10-byte password gives 10 and leaves bytes 10 to 31 zero,
        // while a 40-byte password gives 32 and drops the last 8 bytes.
        int size2 = password.getBytes("UTF-8").length > this.key.length ? this.key.length : size1;

        int size3 = iv.getBytes("UTF-8").length;
        // Same clamp for the IV: a 20-byte iv string keeps only its first 16 bytes.
        int size4 = iv.getBytes("UTF-8").length > this.iv.length ? this.iv.length : size3;

        System.arraycopy(password.getBytes("UTF-8"), 0, this.key, 0, size2);
        System.arraycopy(iv.getBytes("UTF-8"), 0, this.iv, 0, size4);

        SecretKeySpec skeySpec = new SecretKeySpec(this.key, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(this.iv);

        if (cipherMode.equals(CipherMode.ENCRYPT)) {
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec); // InvalidKeyException, InvalidAlgorithmParameterException
            // Base64.DEFAULT wraps the output with line breaks, so the returned text can span
            // several lines.
            base64 = Base64.encodeToString(cipher.doFinal(input.getBytes("UTF-8")), Base64.DEFAULT); // IllegalBlockSizeException, BadPaddingException
        }
        if (cipherMode.equals(CipherMode.DECRYPT)) {
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec); // InvalidKeyException , InvalidAlgorithmParameterException

            byte[] decodedValue = Base64.decode(input.getBytes(), Base64.DEFAULT);

            byte[] decryptedVal = cipher.doFinal(decodedValue); // IllegalBlockSizeException, BadPaddingException
            base64 = new String(decryptedVal);
        }

        return base64;
    }

    /**
     * Returns the decrypted text. Failures inside the stream work come back as RuntimeException,
     * not as the checked exceptions declared here.
     */
    public String decryptStream(InputStream iStream, String password, String iv) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException {
        return this.transformStream(iStream, password, CipherMode.DECRYPT, iv);
    }

    public String encryptString(String inputText, String password, String iv) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        return this.transform(inputText, password, CipherMode.ENCRYPT, iv);
    }

    private String transformStream(InputStream iStream, String password, CipherMode cipherMode, String iv) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException {
        String outputText = "";
        Arrays.fill(this.key, (byte) 0);
        Arrays.fill(this.iv, (byte) 0);

        int size1 = password.getBytes("UTF-8").length;
        int size2 = password.getBytes("UTF-8").length > this.key.length ? this.key.length : size1;

        int size3 = iv.getBytes("UTF-8").length;
        int size4 = iv.getBytes("UTF-8").length > this.iv.length ? this.iv.length : size3;

        System.arraycopy(password.getBytes("UTF-8"), 0, this.key, 0, size2);
        System.arraycopy(iv.getBytes("UTF-8"), 0, this.iv, 0, size4);

        SecretKeySpec skeySpec = new SecretKeySpec(this.key, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(this.iv);

        // In this branch any failure after init is printed and swallowed, so the method then
        // returns the empty string.
        if (cipherMode.equals(CipherMode.ENCRYPT)) {
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec); // InvalidKeyException, InvalidAlgorithmParameterException
            try {
                //create output file
                //get a reference to the location where we'd like to store the file
                File targetFile = OfflineStorage.getInstance().getNewDownloadFile();
                //use Base64InputStream to read through the encoded source stream as we're writing to the target stream
                InputStream in = new Base64InputStream(iStream, Base64.DEFAULT);
                // The Base64InputStream decodes while it reads, so the temporary file receives raw
                // ciphertext bytes.
                OutputStream out = new FileOutputStream(targetFile);
                int read;
                byte[] buffer = new byte[1024];
                // read returns -1 at end of stream, which ends the copy loop.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                out.close();
                in.close();

                FileInputStream fis = new FileInputStream(targetFile);
                // CipherInputStream calls doFinal when the file is exhausted, so the final block
                // and its padding are handled without a separate doFinal call.
                CipherInputStream cis = new CipherInputStream(fis, cipher);
                buffer = new byte[1024];
                StringBuilder sb = new StringBuilder();
                while ((read = cis.read(buffer)) > 0) {
                    sb.append(new String(buffer, 0, read));
                }
                outputText = sb.toString();
                fis.close();
                cis.close();
                // The temporary file is removed once its contents have been read into the builder.
                targetFile.delete();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (cipherMode.equals(CipherMode.DECRYPT)) {
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec); // InvalidKeyException , InvalidAlgorithmParameterException
            // Declared outside the try so the finally block can close whatever was opened before a
            // failure.
            File targetFile = null;
            InputStream in = null;
            OutputStream out = null;
            FileInputStream fis = null;
            CipherInputStream cis = null;
            try {
                //create output file
                //get a reference to the location where we'd like to store the file
                targetFile = OfflineStorage.getInstance().getNewDownloadFile();

                //use Base64InputStream to read through the encoded source stream as we're writing to the target stream
                in = new Base64InputStream(iStream, Base64.DEFAULT);
                out = new FileOutputStream(targetFile);
                int read;
                byte[] buffer = new byte[1024];
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                out.close();
                in.close();

                fis = new FileInputStream(targetFile);
                cis = new CipherInputStream(fis, cipher);
                buffer = new byte[1024];
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                while ((read = cis.read(buffer)) > 0) {
                    bos.write(buffer, 0, read);
                }
                // Bytes are collected first and turned into a String once, so a multi-byte
                // character split across two 1024-byte reads is not cut apart.
                outputText = new String(bos.toByteArray());
            }
            catch (Exception ex) {
                ex.printStackTrace();
                // Wrapped so the caller sees the failure even though no I/O exception is declared.
                throw new RuntimeException(ex);
            }
            finally {
                // Closed in reverse order of opening: the cipher stream before the file it wraps.
                OfflineStorage.closeQuietly(cis);
                OfflineStorage.closeQuietly(fis);
                OfflineStorage.closeQuietly(out);
                OfflineStorage.closeQuietly(in);
                // targetFile is still null when getNewDownloadFile failed, so there is nothing to
                // delete.
                if (targetFile != null) {
                    targetFile.delete();
                }
            }
        }

        return outputText;
    }

    /**
     * Returns the lowercase hex SHA-256 digest of the UTF-8 bytes, which is 64 characters. maxLen
     * 16 keeps the first 16, while maxLen 64 or more returns all 64. A negative maxLen makes
     * substring throw.
     */
    public static String sha256Hex(String data, int maxLen) throws UnsupportedEncodingException, NoSuchAlgorithmException { // UnsupportedEncodingException , NoSuchAlgorithmException
        MessageDigest md = MessageDigest.getInstance("SHA-256"); // NoSuchAlgorithmException
        md.update(data.getBytes("UTF-8")); // NullPointerException
        byte byteData[] = md.digest();

        //convert the byte to hex format
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < byteData.length; i++) {
            // %02x keeps leading zeros and prints a negative byte as two digits: 0x0a gives "0a"
            // and -1 gives "ff".
            sb.append(String.format("%02x", byteData[i]));
        }

        return maxLen > sb.toString().length() ? sb.toString() : sb.toString().substring(0, maxLen);
    }
}
