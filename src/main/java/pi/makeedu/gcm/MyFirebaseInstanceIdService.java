/*
 * Runs when the Firebase token changes and reports the new token to the server's getDeviceInfo.do
 * endpoint. The stored Android ID and the token are joined with "^.^" separators, encrypted by
 * AESEncrypt and posted as deviceCode, together with a fixed c=nt parameter. Nothing is sent if no
 * ID is stored yet or if any step throws.
 */
package pi.makeedu.gcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import pi.makeedu.MainActivity;
import pi.makeedu.util.AESEncrypt;
import pi.makeedu.util.RbPreference;
import pi.makeedu.util.Utility;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {
    private static final String DOMAIN = "app.service.example";
    private RbPreference pref = null;

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("LOG", "Refreshed token: " + refreshedToken);

        try {
            // Preferences are opened through the static MainActivity.context; any exception there
            // falls into the catch and skips the report.
            pref = new RbPreference(MainActivity.context);
            String androidID = pref.getValue("ANDROID_ID", "");

            if (androidID == null || androidID.equals(""))
                return;
            String deviceCode = AESEncrypt.encrypt(androidID+"^.^"+refreshedToken+"^.^");

            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("deviceCode", deviceCode));
            params.add(new BasicNameValuePair("c", "nt"));
            Utility.sendServerSSL("https://" + DOMAIN + "/getDeviceInfo.do", params);
        }catch(Exception e){
            return;
        }
    }
}
