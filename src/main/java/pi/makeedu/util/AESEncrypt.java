package pi.makeedu.util;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES with the app's own key; the random IV leads the cipher text, and both go out as Base64 text. */
public class AESEncrypt {
    private static final byte[] KEY = "MAKEEDU_AES_KEY!".getBytes();

    public static String encrypt(String text) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        byte[] sealed = cipher.doFinal(text.getBytes("UTF-8"));
        byte[] out = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /** encrypt for callers without a try: "" when there is nothing to encrypt or it fails. */
    public static String encrypt2(String text) {
        try {
            return encrypt(text);
        } catch (Exception e) {
            return "";
        }
    }
}
