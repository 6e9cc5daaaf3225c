/*
 * Robolectric tests that launch MainActivity through the helpers it inherits from AppTest and
 * check what its WebView shell does. The checks cover the first page it loads and its user agent,
 * what happens when permissions are refused or the device is offline, and how links, Back and
 * certificate errors are handled. They also cover how page alerts and confirms are answered, how
 * the page's JavaScript bridge behaves, and how a deep link is turned into a portal URL. Each test
 * drives the real client objects taken from the WebView's shadow and reads back the last URL
 * loaded, the intents started, the dialogs shown and the toasts.
 */
package pi.makeedu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.Toast;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The WebView shell's own jobs: launch, offline page, navigation, page dialogs, bridge basics, deep link. */
public class ShellTest extends AppTest {

    @Test
    public void launchLoadsPortalWithDeviceDetails() {
        MainActivity activity = launch();
        assertEquals("https://portal.example", lastUrl(activity));
        // The portal learns the app and device from suffixes on the user agent: an app tag, the
        // device id between devid_ and __=, and version 1 between ver_ and __+. Each is checked
        // with contains, so their order is not fixed.
        String userAgent = webView(activity).getSettings().getUserAgentString();
        assertTrue(userAgent, userAgent.contains(";makeedu_android"));
        assertTrue(userAgent, userAgent.contains(";devid_" + ANDROID_ID + "__="));
        assertTrue(userAgent, userAgent.contains(";ver_1__+"));
        // The same id must also be saved under ANDROID_ID in the "pref" preferences file, opened
        // with mode 0 (MODE_PRIVATE).
        assertEquals(ANDROID_ID, app.getSharedPreferences("pref", 0).getString("ANDROID_ID", null));
    }

    @Test
    public void refusedPermissionsToastAndFinish() {
        // Robolectric shows no permission prompt, so the test denies both permissions before
        // launch and then hands the denial to the activity itself.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = launch();
        // The result lists storage before camera, the reverse of the deny call, and both are
        // refused; the activity must toast that every permission is needed and then finish.
        activity.onRequestPermissionsResult(activity.MY_PERMISSIONS_REQUEST_CAMERA_STORAGE,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("모든 권한을 허용하여야 사용이 가능합니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineShowsLocalPageAndNetworkDialog() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both mobile and Wi-Fi are marked disconnected, so the device reads as offline whichever
        // network type the activity checks.
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, false, NetworkInfo.State.DISCONNECTED));
        }
        MainActivity activity = launch();
        // Offline, the activity loads the bundled asset page instead of the portal and shows a
        // dialog asking the user to check the internet connection.
        assertEquals("file:///android_asset/index.html", lastUrl(activity));
        assertEquals("인터넷 연결상태를 확인해 주세요.", dialogMessage());
    }

    @Test
    public void navigationKeepsPortalLinksAndSendsOthersOut() {
        MainActivity activity = launch();
        WebView view = webView(activity);
        MainActivity.AxaWebViewClient client = (MainActivity.AxaWebViewClient) shadowOf(view).getWebViewClient();
        // A portal URL stays inside the WebView and becomes the last loaded URL.
        client.shouldOverrideUrlLoading(view, "https://portal.example/board");
        assertEquals("https://portal.example/board", lastUrl(activity));
        // A URL on any other host is handed to the system as an ACTION_VIEW intent.
        client.shouldOverrideUrlLoading(view, "https://other.example/page");
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse("https://other.example/page"), outside.getData());
        // The portal's name appears only in the query string here, and the URL must still go out.
        // The last URL staying at the board page shows that the host is what decides, not a
        // substring match.
        client.shouldOverrideUrlLoading(view, "https://other.example/?r=//portal.example");
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("https://portal.example/board", lastUrl(activity));
        // A tel: link opens the dialer with ACTION_DIAL, which does not place the call.
        client.shouldOverrideUrlLoading(view, "tel:0212345678");
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());

        // With history present, Back must go back one page in the WebView rather than close the
        // activity.
        shadowOf(view).setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(view).getGoBackInvocations());

        // The handler records whether cancel() was called. The SslError argument is null, so the
        // client must not read it. The load must be cancelled, not proceeded, and a dialog must
        // say the certificate is untrusted.
        boolean[] cancelled = {false};
        client.onReceivedSslError(view, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
        assertEquals("이 사이트의 보안 인증서는 신뢰할 수 없습니다.", dialogMessage());
    }

    @Test
    public void pageAlertAndConfirmAnswerThePage() {
        MainActivity activity = launch();
        WebView view = webView(activity);
        MainActivity.CustomWebChromeClient chrome = (MainActivity.CustomWebChromeClient) shadowOf(view).getWebChromeClient();
        boolean[] confirmed = {false};
        // The receiver copies the JsResult's answer, so pressing OK on the alert dialog must
        // confirm the page's result.
        chrome.onJsAlert(view, "https://portal.example", "저장했습니다", new JsResult(result -> confirmed[0] = result.getResult()));
        assertEquals("저장했습니다", dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(confirmed[0]);
        // No receiver is needed here because Robolectric's shadow records cancel(). Pressing the
        // negative button must cancel the confirm, which the page then reads as false.
        JsResult confirm = new JsResult(null);
        chrome.onJsConfirm(view, "https://portal.example", "삭제할까요?", confirm);
        assertEquals("삭제할까요?", dialogMessage());
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(confirm).wasCancelled());
    }

    @Test
    public void bridgeBasics() throws InterruptedException {
        MainActivity activity = launch();
        MainActivity.WebViewInterface bridge = bridge(activity);
        bridge.toastLong("long");
        assertEquals("long", ShadowToast.getTextOfLatestToast());
        bridge.toastShort("short");
        assertEquals("short", ShadowToast.getTextOfLatestToast());
        // The first argument picks the length: 0 gives LENGTH_LONG and 1 gives LENGTH_SHORT, the
        // reverse of Toast's own constants (LENGTH_SHORT is 0, LENGTH_LONG is 1).
        bridge.toast(0, "zero");
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        bridge.toast(1, "one");
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());

        // The call is posted to the main looper, so the looper must be idled before the URL
        // changes. A single quote in an argument is backslash-escaped so it stays inside the
        // JavaScript string: a'b becomes 'a\'b'.
        activity.gotoPage("a'b");
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("javascript:fnGotoUrl('a\\'b');", lastUrl(activity));
        activity.callWebPayResult("OK", "x'y");
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("javascript:fnPayResult('OK','x\\'y');", lastUrl(activity));
        // the page calls the bridge on a thread of its own: the WebView is reloaded on the main thread
        Thread pageThread = new Thread(bridge::reloadPage);
        pageThread.start();
        pageThread.join();
        // Just after join nothing has reloaded yet; only idling the main looper brings back the
        // portal URL, which shows the reload was posted rather than run on the page's thread.
        assertEquals("javascript:fnPayResult('OK','x\\'y');", lastUrl(activity));
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("https://portal.example", lastUrl(activity));
        // A finish call from the page closes the activity.
        bridge.finish();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deepLinkOpensPaymentDetail() {
        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("makeedu://nicepay?p=123")));
        assertEquals("https://portal.example/achild/payInfoDe_detail.do?lk=ap&p=123", lastUrl(activity));
    }
}
