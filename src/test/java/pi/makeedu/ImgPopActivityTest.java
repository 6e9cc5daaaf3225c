/*
 * Tests the image viewer's flow: a bridge call to img_zoom on MainActivity starts ImgPopActivity
 * with the URL as its "url" extra. The viewer then loads that URL from the shared test server,
 * saves the image to Downloads and confirms with a toast, and on the back key starts MainActivity
 * and finishes.
 */
package pi.makeedu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

public class ImgPopActivityTest extends AppTest {
    /**
     * Its path matches the context registered in viewerShowsSavesAndGoesBack, which serves the
     * bytes of the image.
     */
    private static final String IMAGE_URL = "https://portal.example/images/photo.png";

    @Test
    public void imgZoomOpensTheViewer() {
        MainActivity activity = launch();
        bridge(activity).img_zoom(IMAGE_URL);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImgPopActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(IMAGE_URL, started.getStringExtra("url"));
    }

    @Test
    public void viewerShowsSavesAndGoesBack() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 4x4 PNG; its byte count is compared with the saved file's length, so the save
        // must write exactly the bytes served.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        server.createContext("/images/photo.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        try {
            ImgPopActivity viewer = Robolectric.buildActivity(ImgPopActivity.class,
                    new Intent(app, ImgPopActivity.class).putExtra("url", IMAGE_URL)).setup().get();
            ImageView image = viewer.findViewById(R.id.item_image);
            // Saving needs a loaded image, so this waits until the viewer has set a drawable
            // before the button is clicked.
            await(() -> image.getDrawable() != null);

            viewer.findViewById(R.id.button).performClick();
            await(() -> "저장 되었습니다.".equals(ShadowToast.getTextOfLatestToast()));
            File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
            // Exactly one file is expected, so the Downloads directory must hold no other file at
            // this point.
            assertEquals(1, saved.length);
            // The name must be eight digits, an underscore, six digits and ".png", as in
            // 12345678_123456.png.
            assertTrue(saved[0].getName(), saved[0].getName().matches("\\d{8}_\\d{6}\\.png"));
            assertEquals(png.size(), saved[0].length());

            viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertEquals(MainActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
            assertTrue(viewer.isFinishing());
        } finally {
            // The server is shared across tests, and HttpServer rejects a second context on a path
            // already registered, so this path is removed even when an assertion fails.
            server.removeContext("/images/photo.png");
        }
    }
}
