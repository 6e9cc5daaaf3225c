/*
 * Drives the page's image upload end to end. open through the bridge starts a gallery or camera
 * request, a faked activity result delivers the image, the page receives a preview call, and send
 * posts the image to StandInServer, whose recorded request must hold the value and exactly the
 * same bytes. A third test checks that the WebView's file chooser offers the camera apps beside an
 * image pick and passes back the picked Uri, or null when cancelled.
 */
package pi.makeedu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import server.StandInServer;

public class ImageUploadTest extends AppTest {
    /**
     * Includes zero, carriage return and line feed bytes, so the byte comparison on the server's
     * copy fails if the multipart body alters any byte.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, '\r', '\n', 3};

    @Test
    public void pickedImageIsPreviewedAndSent() throws Exception {
        install("com.nice.appcard");
        MainActivity activity = launch();
        // a payment started before the upload leaves the upload's results to the helper
        bridge(activity).callPayReal("C1", "S1", "1000", "100", "a0001", "BAA123", "1234567890", "2222222829", "CAT1", "T");
        // The payment's request code 100 differs from the helper's 10002 and 10003, so the pick
        // result below must still reach the helper.
        assertEquals(100, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        IntentForResult pick = open(activity, "gallery");
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals(10002, pick.requestCode);
        File picked = new File(app.getCacheDir(), "picked.png");
        Files.write(picked.toPath(), IMAGE);
        // The returned Intent's data is a file Uri, which the activity passes on to
        // updateContent(Uri).
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals("javascript:fnPreview('" + Uri.fromFile(picked) + "');", lastUrl(activity));

        assertUploaded(activity, "42");
    }

    @Test
    public void photoTakenIsSent() throws Exception {
        MainActivity activity = launch();
        IntentForResult capture = open(activity, "camera");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(10003, capture.requestCode);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writing through the capture's output Uri does the camera's part, filling the helper's
        // own file.
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(IMAGE);
        }
        // The camera returns no data, so the helper rebuilds the Uri from its file and the preview
        // shows the same Uri as EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals("javascript:fnPreview('" + output + "');", lastUrl(activity));

        assertUploaded(activity, "7");
    }

    @Test
    public void fileInputOffersCameraAppsAndReturnsThePick() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        MainActivity activity = launch();
        Uri[] chosen = new Uri[1];
        MainActivity.CustomWebChromeClient chrome = (MainActivity.CustomWebChromeClient) shadowOf(webView(activity)).getWebChromeClient();
        chrome.openFileChooser(uri -> chosen[0] = uri);

        ShadowActivity shadow = shadowOf(activity);
        IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Parcelable[] cameras = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(new ComponentName("com.example.camera", "com.example.camera.Capture"), ((Intent) cameras[0]).getComponent());
        Uri picked = Uri.parse("content://media/external/images/1");
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, chosen[0]);

        // A second chooser that is cancelled must report null to its callback, overwriting the Uri
        // from the first.
        chrome.openFileChooser(uri -> chosen[0] = uri);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);
    }

    private static IntentForResult open(MainActivity activity, String source) {
        // After the source come the upload path, the file field "file", the preview and result
        // functions, and the value field "seq".
        bridge(activity).open(source, StandInServer.UPLOAD_PATH, "file", "fnPreview", "fnUploaded", "seq");
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static void assertUploaded(MainActivity activity, String seq) throws Exception {
        bridge(activity).send(seq);
        // send runs on an AsyncTask, so the looper is pumped until onPostExecute has called
        // fnUploaded.
        await(() -> lastUrl(activity).startsWith("javascript:fnUploaded("));
        Map<String, String> upload = received(StandInServer.UPLOAD_PATH).get(0);
        assertEquals(seq, upload.get("seq"));
        // The server records where it saved the file under the file field's name; the answer
        // passed to the page must name that file.
        File kept = new File(upload.get("file"));
        assertArrayEquals(IMAGE, Files.readAllBytes(kept.toPath()));
        assertTrue(lastUrl(activity), lastUrl(activity).contains(kept.getName()));
    }
}
