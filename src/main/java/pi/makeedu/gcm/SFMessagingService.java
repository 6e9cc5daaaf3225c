/*
 * Turns each Firebase data message into a system notification and reports its receipt to the
 * server. onCreate gets the notification manager and, on Android O and later, creates the channel
 * that the builder later names. onMessageReceived hands the payload to setNotification, which
 * extracts msg, title, link, dkey and skey. sendNotification then posts a pushResult.do report,
 * wakes the screen and shows a notification. Tapping it opens MainActivity with the link as an
 * extra.
 */
package pi.makeedu.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import pi.makeedu.MainActivity;
import pi.makeedu.R;
import pi.makeedu.util.AESEncrypt;
import pi.makeedu.util.Utility;

public class SFMessagingService extends FirebaseMessagingService {
    private static final String DOMAIN = "app.service.example";

    /**
     * Every notification is posted under this one ID, so a new message replaces the one still
     * showing instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    public static final String TAG = "makeedu_log";

    private NotificationManager mNotificationManager = null;
    private NotificationCompat.Builder mBuilder = null;


    /**
     * The same ID both creates the channel in onCreate and is passed to the builder on O and
     * later.
     */
    String CHANNEL_ID = "MAKEEDU_CHANNEL_ID";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e("NEW Firebase", "FirebaseInstanceIDService : "+token);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        /* NotificationChannel 은 API 26 이상 부터 지원합니다. 따라서 26보다 아래 버전을 지원할경우 예외처리 필수.*/
        /* NotificationChannel Description 은 설정에서 알림 소리 설정 화면 등에서 자세히 알리기 위한 설명입니다.*/

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "모든알림", NotificationManager.IMPORTANCE_DEFAULT);

            notificationChannel.setDescription("메이크에듀 알림 서비스");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.enableVibration(true);
            // Off and on durations in milliseconds alternate: wait 100, vibrate 200, wait 100,
            // vibrate 200.
            notificationChannel.setVibrationPattern(new long[]{100, 200, 100, 200});
            // On the lock screen the notification appears, but its content is hidden.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            mNotificationManager.createNotificationChannel(notificationChannel);
        }

    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("LOG", "From: " + remoteMessage.getFrom());

        setNotification(this, remoteMessage);

    }




    private void setNotification( Context context, RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // A message whose data map is empty produces neither a server report nor a notification.
        if (data.isEmpty())
            return;

        Log.d("LOG", "From: " + data.toString());

        // Keys missing from the map come back as null. Only the title gets a fallback, in
        // sendNotification.
        String msg = data.get("msg");
        String subject = data.get("title");
        String url = data.get("link");
        String dkey = data.get("dkey");
        String skey = data.get("skey");

        sendNotification(msg, subject, url, dkey, skey);
    }


    private void sendNotification(String msg, String subject, final String url, String dkey, String skey) {


        // The receipt report is sent before the notification is built. pid is the saved fcmId, or
        // empty if none is stored. ikey is the device's local IP address encrypted with
        // AESEncrypt.encrypt2.
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add( new BasicNameValuePair("pid", getPreferences("fcmId")));
        params.add( new BasicNameValuePair("dkey", dkey));
        params.add( new BasicNameValuePair("skey", skey));
        params.add( new BasicNameValuePair("ikey", AESEncrypt.encrypt2(MainActivity.getLocalIpAddress())));

        Utility.sendServerSSL("https://"+DOMAIN+"/pushResult.do", params);



        Intent myIntent= new Intent(SFMessagingService.this, MainActivity.class);
        myIntent.putExtra("link", url);
        myIntent.putExtra("address", "address11");
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A random request code from 0 to 543253 usually keeps each message's PendingIntent
        // distinct, so its link extra is not shared. FLAG_ONE_SHOT lets the intent fire only once.
        PendingIntent contentIntent = PendingIntent.getActivity(this, new Random().nextInt(543254), myIntent, PendingIntent.FLAG_ONE_SHOT);


        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // A null or empty title falls back to a fixed default.
        if (subject == null || subject.equals(""))
            subject = "새글등록";

        // WakeUpScreen first releases any lock it already holds, then keeps the screen on for 8000
        // ms so the arriving notification is visible.
        WakeUpScreen.acquire(getApplicationContext(), 8000);
        // Before O the builder takes no channel. Both branches set the same text, default sound,
        // auto-cancel, and a vibration of no delay followed by 1000 ms.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.gcm)
                    .setContentTitle(subject)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                    .setContentText(msg)
                    .setSound(defaultSoundUri)
                    .setAutoCancel(true)
                    .setVibrate(new long[]{0, 1000});
        }else{
            mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.gcm)
                    .setContentTitle(subject)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                    .setContentText(msg)
                    .setSound(defaultSoundUri)
                    .setAutoCancel(true)
                    .setVibrate(new long[]{0, 1000});
        }

        mBuilder.setContentIntent(contentIntent);

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

    }

    /**
     * Reads the private "pref" SharedPreferences file and returns an empty string when the key is
     * absent.
     */
    public String getPreferences(String key) {
        SharedPreferences pref = getSharedPreferences("pref", Context.MODE_PRIVATE);

        return pref.getString(key, "");
    }

}
