/*
 * Checks the version handshake against the HTTPS server. The first launch must send the push id,
 * version code and version name to /getDeviceInfo_ver.do. A later launch that finds a newer
 * version must show one update dialog without sending the report again, and the dialog's positive
 * button opens the store page.
 */
package pi.makeedu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.StandInServer;

public class VersionCheckTest extends AppTest {

    @Test
    public void updateOfferedOnlyForNewerVersionAndReportSentOncePerDay() throws Exception {
        launch();
        // The report arrives asynchronously, so the test polls until the server has recorded
        // exactly one.
        await(() -> received("/getDeviceInfo_ver.do").size() == 1);
        Map<String, String> report = received("/getDeviceInfo_ver.do").get(0);
        SharedPreferences pref = app.getSharedPreferences("pref", 0);
        assertEquals(pref.getString("fcmId", ""), report.get("pid"));
        assertEquals("1", report.get("vcode"));
        assertEquals("1.0", report.get("vcode1"));

        // Raising the server's version to 2, above the app's code 1, must make the second launch
        // offer an update. The report count staying at 1 shows that the second launch the same day
        // sends nothing.
        StandInServer.latestVersion = 2;
        MainActivity second = launch();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(1, received("/getDeviceInfo_ver.do").size());

        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The update button opens the app's Play Store page by its package id.
        assertEquals("market://details?id=pi.makeedu", shadowOf(second).getNextStartedActivity().getDataString());
    }
}
