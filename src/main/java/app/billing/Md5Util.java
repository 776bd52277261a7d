/*
 * Hashes a string's UTF-8 bytes with MD5 into a 32-character lowercase hex string, or returns an
 * empty string if either checked exception is caught. The result is also printed to standard
 * output.
 */
package app.billing;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    public static String md5(String key) {
        String cacheKey = "";
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(key.getBytes("UTF-8"));
            byte[] byteArray = digest.digest();
            StringBuffer md5StrBuff = new StringBuffer("");
            for (int i = 0; i < byteArray.length; i++) {
                // Bytes are signed, so -1 becomes 255 ("ff"), and values under 16 get a leading
                // zero, so 10 becomes "0a", keeping two digits per byte.
                int tmp = byteArray[i];
                if (tmp < 0) {
                    tmp = 256 + tmp;
                }
                if (tmp < 16) {
                    md5StrBuff.append("0");
                }
                md5StrBuff.append(Integer.toHexString(tmp));
            }
            cacheKey = md5StrBuff.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        System.out.println("result = " + cacheKey);
        return cacheKey;
    }
}
