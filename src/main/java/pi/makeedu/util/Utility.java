/*
 * Static helpers. sendServerSSL turns name/value pairs into a form-encoded body, POSTs it over
 * HTTPS with the socket factory from getHttpClientTest, and reads the reply with readAll, which
 * WebViewImageUploadHelper also uses for its upload answer. The remaining helpers read the
 * package's version code and name, and format the current time in a caller's pattern with the
 * Korean locale.
 */
package pi.makeedu.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.NameValuePair;

public class Utility {

    /** POSTs the pairs form-encoded to an https URL and returns the answer's body, or "" when the call fails. */
    public static String sendServerSSL(String url, List<NameValuePair> pairs) {
        HttpsURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            for (NameValuePair pair : pairs) {
                // Adds '&' only before the second and later pairs, and a null value still writes
                // its name, so pairs (a,"1") and (b,null) give "a=1&b=".
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
                if (pair.getValue() != null) body.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
            conn = (HttpsURLConnection) new URL(url).openConnection();
            conn.setSSLSocketFactory(getHttpClientTest());
            // Connecting and reading are each capped at ten seconds; a timeout throws into the
            // catch, which logs the URL and returns "".
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            return readAll(conn.getInputStream());
        } catch (Exception e) {
            Log.e("Utility", "sendServerSSL " + url, e);
            return "";
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** The TLS socket factory of the app's HTTPS client: the platform's, with its default certificate checks. */
    public static SSLSocketFactory getHttpClientTest() {
        return HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    public static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        // Stops at the first read returning 0 or -1, and decodes as UTF-8 only after all bytes are
        // collected, so a character split across two chunks stays whole.
        for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
        in.close();
        return buffer.toString("UTF-8");
    }

    public static int getAppVersion(Context context) {
        return getPackageInfo(context).versionCode;
    }

    public static String getVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing own package becomes an unchecked exception, so getAppVersion and
            // getVersionName never return a value on that path.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static String getCurrentDate(String pattern) {
        return new SimpleDateFormat(pattern, Locale.KOREA).format(new Date());
    }
}
