package pi.makeedu.kis;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES/CBC with a 16-character key that serves as the IV too; hex output, which a URL query carries as it is. */
public class CipherUtils {
    private final byte[] key;

    public CipherUtils(String key) {
        this.key = key.getBytes();
    }

    public String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        return Util.toHex(cipher.doFinal(text.getBytes("UTF-8")));
    }
}
