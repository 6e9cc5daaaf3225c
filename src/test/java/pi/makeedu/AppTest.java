/*
 * Base for the app's Robolectric tests. Before each test it starts the shared HTTPS server on port
 * 443 once, clears its recorded requests, resets MainActivity's statics and FileProvider's cache,
 * sets the ANDROID_ID, grants camera and storage permissions and installs a Play services package;
 * after each test it waits for queued AsyncTasks. Its helpers launch MainActivity, reach its
 * WebView and "Android" JavaScript bridge, pump the main looper until a condition holds, work the
 * latest alert dialog, and filter the server's recorded requests by path.
 */
package pi.makeedu;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpsServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StandInServer;

/** Runs the app under Robolectric with the stand-in server of stubs/ answering for the maker's hosts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String ANDROID_ID = "a1b2c3d4";
    /**
     * Static, so one server answers for every test in the JVM until a test stops and replaces it.
     */
    protected static HttpsServer server;
    protected Application app;

    @Before
    public void resetApp() throws Exception {
        if (server == null) server = StandInServer.start(443);
        app = RuntimeEnvironment.getApplication();
        StandInServer.received.clear();
        StandInServer.latestVersion = 1;
        // the app's statics outlive a test as they would outlive an activity: each test starts a fresh process
        MainActivity.context = null;
        setStatic(MainActivity.class, "PER_CHECK", false);
        setStatic(MainActivity.class, "abd", null);
        // FileProvider keeps the roots it read, and Robolectric gives each test a new external storage
        setStatic(FileProvider.class, "sCache", new HashMap<Object, Object>());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        install("com.google.android.gms");
    }

    /** Lets the background tasks of a test (reports, payment, upload) end before the next test starts. */
    @After
    public void drainBackgroundTasks() throws Exception {
        FutureTask<Void> marker = new FutureTask<Void>(() -> null);
        // The serial executor runs tasks one at a time in order, so when this marker runs every
        // task queued before it has finished; get fails after ten seconds otherwise.
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get(10, TimeUnit.SECONDS);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // setAccessible allows writing a non-public field, and null as the target means a static
        // field.
        field.setAccessible(true);
        field.set(null, value);
    }

    protected void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    protected MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    protected MainActivity launch() {
        return launch(new Intent(app, MainActivity.class));
    }

    protected static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    protected static MainActivity.WebViewInterface bridge(MainActivity activity) {
        return (MainActivity.WebViewInterface) shadowOf(webView(activity)).getJavascriptInterface("Android");
    }

    protected static String lastUrl(MainActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** Runs the main looper until the condition holds, while background tasks and the server do their part. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds with a 50 ms sleep allow about ten seconds; the looper is idled before each
        // check so main-thread posts such as onPostExecute have run.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    protected static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    protected static void clickDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling lets the click's handlers, and anything they post, run before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static List<Map<String, String>> received(String path) {
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        for (Map<String, String> request : StandInServer.received) {
            // Matches the "path" entry exactly and keeps the order in which requests arrived.
            if (path.equals(request.get("path"))) found.add(request);
        }
        return found;
    }
}
