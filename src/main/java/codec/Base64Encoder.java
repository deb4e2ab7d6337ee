package codec;

import android.util.Base64;

/**
 * Standard Base64 on one line (no wraps), as the server API answers and the app sends its
 * URL parameters and posted data.
 */
public class Base64Encoder {
    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
