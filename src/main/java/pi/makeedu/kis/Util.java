package pi.makeedu.kis;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Util {

    /** The SHA-256 of the text, as lowercase hex. */
    public static String getParamHash256(String text) {
        try {
            return toHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The current date and time, to the millisecond. */
    public static String getSystemDate() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.KOREA).format(new Date());
    }

    static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }
}
