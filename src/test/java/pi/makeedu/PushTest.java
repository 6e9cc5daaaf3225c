/*
 * Tests push setup and delivery. Launching MainActivity reports the Firebase token to
 * /getDeviceInfo.do and stores it under "fcmId" in "pref" and under "makeedu_fcm_id" in the
 * "MainActivity" preferences; getNewFcmKey reports a new token. A token refresh reports with c set
 * to "nt" only while "pref" still holds ANDROID_ID. SFMessagingService reports each message to
 * /pushResult.do and posts a notification opening MainActivity with the link. Further tests check
 * that the link extra loads once, waits for permissions, and that the portal loads without Play
 * services.
 */
package pi.makeedu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import pi.makeedu.gcm.MyFirebaseInstanceIdService;
import pi.makeedu.gcm.SFMessagingService;

public class PushTest extends AppTest {

    @Test
    public void startRegistersTokenAndNewFcmKeyRegistersAgain() throws Exception {
        MainActivity activity = launch();
        // The report is sent in the background, so the test waits until the server has recorded
        // it.
        await(() -> received("/getDeviceInfo.do").size() == 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, app.getSharedPreferences("pref", 0).getString("fcmId", ""));
        assertEquals(token, app.getSharedPreferences("MainActivity", 0).getString("makeedu_fcm_id", ""));
        assertTrue(received("/getDeviceInfo.do").get(0).get("deviceCode").length() > 0);

        bridge(activity).getNewFcmKey("01012345678");
        await(() -> received("/getDeviceInfo.do").size() == 2);
        // A second report must arrive and the stored token must differ from the first.
        assertNotEquals(token, app.getSharedPreferences("pref", 0).getString("fcmId", ""));
    }

    @Test
    public void tokenRefreshReportsOnlyWithKeptAndroidId() throws Exception {
        launch();
        await(() -> received("/getDeviceInfo.do").size() == 1);
        MyFirebaseInstanceIdService service = Robolectric.setupService(MyFirebaseInstanceIdService.class);
        service.onTokenRefresh();
        // The refresh's report is the second one recorded, after the launch's.
        assertEquals("nt", received("/getDeviceInfo.do").get(1).get("c"));

        // With ANDROID_ID removed from "pref", a refresh must send nothing, leaving two reports.
        app.getSharedPreferences("pref", 0).edit().remove("ANDROID_ID").commit();
        service.onTokenRefresh();
        assertEquals(2, received("/getDeviceInfo.do").size());
    }

    @Test
    public void messageIsReportedAndNotified() {
        // The report's pid must be this stored token.
        app.getSharedPreferences("pref", 0).edit().putString("fcmId", "token-1").commit();
        SFMessagingService service = Robolectric.setupService(SFMessagingService.class);
        service.onMessageReceived(message("공지", "/board/7"));

        Map<String, String> report = received("/pushResult.do").get(0);
        assertEquals("token-1", report.get("pid"));
        assertEquals("d1", report.get("dkey"));
        assertEquals("s1", report.get("skey"));
        Notification notification = notifications().getNotification(SFMessagingService.NOTIFICATION_ID);
        assertEquals("공지", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("본문", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("/board/7", open.getStringExtra("link"));

        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        service.onMessageReceived(message("공지", "/board/8"));
        // A second message must release the first wake lock and hold a new one.
        assertFalse(first.isHeld());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void messageWithoutTitleReadsNewPostAndEmptyMessageShowsNothing() {
        SFMessagingService service = Robolectric.setupService(SFMessagingService.class);
        // A message with no data must post no notification.
        service.onMessageReceived(new RemoteMessage("sender", new HashMap<String, String>()));
        assertEquals(0, notifications().getAllNotifications().size());

        // With a null title the notification must fall back to a fixed title.
        service.onMessageReceived(message(null, "/board/8"));
        assertEquals("새글등록", notifications().getNotification(SFMessagingService.NOTIFICATION_ID)
                .extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void linkExtraLoadsOnce() {
        Intent intent = new Intent(app, MainActivity.class).putExtra("link", "/board/7");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The link extra is appended to the portal's base address.
        assertEquals("https://portal.example/board/7", lastUrl(controller.get()));
        webView(controller.get()).loadUrl("https://portal.example/other");
        // Pausing and resuming must not load the link again, so the last URL stays the one loaded
        // by the test.
        controller.pause().resume();
        assertEquals("https://portal.example/other", lastUrl(controller.get()));
    }

    @Test
    public void linkExtraWaitsForPermissions() {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        // With the permissions denied the link waits; once onRequestPermissionsResult reports them
        // granted, the next resume loads it.
        shadowOf(app).denyPermissions(permissions);
        Intent intent = new Intent(app, MainActivity.class).putExtra("link", "/board/7");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(app).grantPermissions(permissions);
        controller.get().onRequestPermissionsResult(controller.get().MY_PERMISSIONS_REQUEST_CAMERA_STORAGE, permissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        controller.pause().resume();
        assertEquals("https://portal.example/board/7", lastUrl(controller.get()));
    }

    @Test
    public void withoutPlayServicesPortalStillLoads() {
        // Without Play services the activity must still load the portal root and show a dialog
        // naming Google Play services.
        shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
        MainActivity activity = launch();
        assertEquals("https://portal.example", lastUrl(activity));
        assertTrue(dialogMessage().contains("Google Play services"));
    }

    private static RemoteMessage message(String title, String link) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("msg", "본문");
        data.put("title", title);
        data.put("link", link);
        data.put("dkey", "d1");
        data.put("skey", "s1");
        return new RemoteMessage("sender", data);
    }

    private org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
