package pi.makeedu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The WebView shell's own jobs: launch, offline page, navigation, page dialogs, bridge basics, deep link. */
public class ShellTest extends AppTest {

    @Test
    public void launchLoadsPortalWithDeviceDetails() {
        MainActivity activity = launch();
        assertEquals("https://portal.example", lastUrl(activity));
        String userAgent = webView(activity).getSettings().getUserAgentString();
        assertTrue(userAgent, userAgent.contains(";makeedu_android"));
        assertTrue(userAgent, userAgent.contains(";devid_" + ANDROID_ID + "__="));
        assertTrue(userAgent, userAgent.contains(";ver_1__+"));
        assertEquals(ANDROID_ID, app.getSharedPreferences("pref", 0).getString("ANDROID_ID", null));
    }

    @Test
    public void refusedPermissionsToastAndFinish() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = launch();
        activity.onRequestPermissionsResult(activity.MY_PERMISSIONS_REQUEST_READ_CONTACTS,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("모든 권한을 허용하여야 사용이 가능합니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
