/*
 * Returns the MD5 digest of a string's platform-default bytes as 32 lowercase hex digits, or null
 * if MD5 is unavailable.
 */
package org.wordpress.passcodelock;

import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {
    public static String getMd5Hash(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] messageDigest = md.digest(input.getBytes());
            BigInteger number = new BigInteger(1,messageDigest);
            String md5 = number.toString(16);

            // BigInteger drops leading zero digits, so a digest whose first byte is 0x0a prints 31
            // digits and gets one zero put back.
            while (md5.length() < 32)
                md5 = "0" + md5;

            return md5;
        } catch (NoSuchAlgorithmException e) {
            Log.e("MD5", e.getLocalizedMessage());
            return null;
        }
    }
}
