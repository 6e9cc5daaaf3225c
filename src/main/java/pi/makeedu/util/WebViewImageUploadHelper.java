/*
 * Carries the page's image upload across several calls. open stores the page's field and callback
 * names, then starts either a camera capture into a file exposed through the FileProvider or a
 * gallery pick. The activity's result reaches updateContent, which keeps the image Uri and calls
 * the page's preview function. send posts that image and a value as multipart form data on an
 * AsyncTask and hands the portal's answer to the result function. One shared instance holds this
 * state, so open must come before updateContent and send.
 */
package pi.makeedu.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import pi.makeedu.MainActivity;

/**
 * The page's image upload (Android.open and Android.send). open's six values, as the page passes them:
 * the source ("camera" takes a photo, anything else picks one from the gallery), the portal's upload path,
 * the form field of the image, the page's function shown the chosen image's Uri, the page's function told
 * the portal's answer, and the form field that send's value goes in.
 */
public class WebViewImageUploadHelper {
    public static final int REQUEST_PICK_IMAGE = 10002;
    public static final int REQUEST_TAKE_PHOTO = 10003;
    private static final String AUTHORITY = "pi.makeedu.fileprovider";
    /**
     * getInstance rebinds this one instance to the caller's activity and WebView on each call,
     * while the fields that open set stay in place.
     */
    private static WebViewImageUploadHelper instance;

    private Activity activity;
    private WebView webView;
    private String uploadPath, fileField, previewFunction, resultFunction, valueField, domain;
    private File photoFile;
    private Uri imageUri;

    public static synchronized WebViewImageUploadHelper getInstance(Activity activity, WebView webView) {
        if (instance == null) instance = new WebViewImageUploadHelper();
        instance.activity = activity;
        instance.webView = webView;
        return instance;
    }

    public void open(String source, String uploadPath, String fileField, String previewFunction,
                     String resultFunction, String valueField, String domain) {
        this.uploadPath = uploadPath;
        this.fileField = fileField;
        this.previewFunction = previewFunction;
        this.resultFunction = resultFunction;
        this.valueField = valueField;
        this.domain = domain;
        // Clears any earlier image, so send does nothing until this pick or photo has come back
        // through updateContent.
        imageUri = null;
        if ("camera".equals(source)) {
            File root = new File(Environment.getExternalStorageDirectory(), "test");
            root.mkdirs();
            // The millisecond time gives each capture its own file; updateContent() later builds
            // the content Uri from this same file, so photoFile must still be set when the
            // camera's result arrives.
            photoFile = new File(root, "photo_" + System.currentTimeMillis() + ".jpg");
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            capture.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, AUTHORITY, photoFile));
            // The camera app writes the photo through the content Uri, so it needs write
            // permission on that Uri.
            capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.startActivityForResult(capture, REQUEST_TAKE_PHOTO);
        } else {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            activity.startActivityForResult(pick, REQUEST_PICK_IMAGE);
        }
    }

    /** The image picked from the gallery. */
    public void updateContent(Uri uri) {
        // A cancelled pick brings no Uri; returning here leaves imageUri unchanged, which is null
        // right after open.
        if (uri == null) return;
        imageUri = uri;
        callPage(previewFunction, uri.toString());
    }

    /** The photo just taken into the helper's own file. */
    public void updateContent() {
        updateContent(FileProvider.getUriForFile(activity, AUTHORITY, photoFile));
    }

    /** Posts the chosen image, with value in the form field named at open, and tells the page the answer. */
    public void send(final String value) {
        if (imageUri == null) return;
        // Captures the Uri now, so the background task uploads this image even if a later open
        // clears the field.
        final Uri image = imageUri;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    return upload(image, value);
                } catch (Exception e) {
                    Log.e("upload", "image upload failed", e);
                    // A failed upload still reaches the page, because the result function is then
                    // called with "".
                    return "";
                }
            }

            @Override
            protected void onPostExecute(String answer) {
                // onPostExecute runs on the main thread, where the WebView may be called.
                callPage(resultFunction, answer);
            }
        }.execute();
    }

    private String upload(Uri image, String value) throws Exception {
        String boundary = "----makeedu" + System.currentTimeMillis();
        HttpsURLConnection conn = (HttpsURLConnection) new URL("https://" + domain + uploadPath).openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        String type = activity.getContentResolver().getType(image);
        OutputStream out = conn.getOutputStream();
        // The body holds the value part under valueField, then the file part under fileField,
        // named by the Uri's last path segment and typed with the resolver's MIME type or
        // image/jpeg when the resolver gives none; the image bytes and the closing boundary
        // follow.
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + valueField + "\"\r\n\r\n"
                + value + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField
                + "\"; filename=\"" + image.getLastPathSegment() + "\"\r\nContent-Type: "
                + (type == null ? "image/jpeg" : type) + "\r\n\r\n").getBytes("UTF-8"));
        InputStream in = activity.getContentResolver().openInputStream(image);
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) out.write(chunk, 0, n);
        in.close();
        out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        out.close();
        return Utility.readAll(conn.getInputStream());
    }

    private void callPage(String function, String value) {
        // Wraps the escaped value in single quotes, so function "fnPreview" with value "x" loads
        // javascript:fnPreview('x');.
        webView.loadUrl("javascript:" + function + "('" + MainActivity.escapeJs(value) + "');");
    }
}
