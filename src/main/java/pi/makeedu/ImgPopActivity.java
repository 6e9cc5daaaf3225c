/*
 * Shows one image, whose address arrives in the launching intent's "url" extra, with pinch zoom,
 * and lets the user save it to the public Downloads folder. onCreate stores the address in imgUrl,
 * which both background tasks read. ImageLoadTask starts at once to fetch and display the bitmap.
 * ImageDownload runs on each button press to copy the raw bytes to a time-named file and ask the
 * media scanner to index it. The back key returns to MainActivity.
 */
package pi.makeedu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImgPopActivity extends AppCompatActivity {
    String imgUrl = "";

    ImageView imgView;
    PhotoViewAttacher mAttacher;
    Context context;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_img_pop);
        context = getApplicationContext();

        Bundle bundle = getIntent().getExtras();
        imgUrl = bundle.getString("url");


        Button button = this.findViewById(R.id.button);
        button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press starts a new task. Two presses within the same second produce the
                // same file name, and the second download overwrites the first.
                new ImageDownload().execute(imgUrl);
            }
        } );



        imgView = findViewById(R.id.item_image);
        // Started only after imgView is bound, because onPostExecute writes the bitmap into it.
        new ImageLoadTask().execute();





    }


    /**
     * For a path "/a/pic.jpg" the last dot comes after the last slash, so the result is ".jpg".
     * For "/a.b/pic" the dot lies before the last slash, so the result is empty.
     */
    public String getFileExeType(String url) {
        // includes the leading "."; empty when the address's path has no extension
        String path = Uri.parse(url).getPath();
        if (path.lastIndexOf(".") <= path.lastIndexOf("/")) return "";
        String fileTypeName = path.substring(path.lastIndexOf("."), path.length());
        return fileTypeName;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of creating
        // another; this screen is then finished.
        if(keyCode==KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();

            return false;
        }
        return false;
    }

    /**
     * Saves the address given as the first execute argument and returns the written File. It
     * returns null on any exception, and onPostExecute then does nothing.
     */
    private class ImageDownload extends AsyncTask<String, Void, File> {
        private final String SAVE_FOLDER = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
        private String fileName;

        @Override
        protected File doInBackground(String... urls) {
            File dirs = new File(SAVE_FOLDER);
            if (!dirs.exists()) {
                dirs.mkdirs();
            }
            Date now  = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.KOREA);

            // The name is the local time to the second in yyyyMMdd_HHmmss form. The extension from
            // getFileExeType, possibly empty, is appended below.
            fileName = formatter.format(now);

            String downloadUrl = urls[0];

            String fileType = getFileExeType(downloadUrl);
            String filePath = SAVE_FOLDER + "/" + fileName + fileType;
            FileOutputStream fos;
            try {
                URL url = new URL(downloadUrl);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                byte[] tmpByte = new byte[8192];
                InputStream is = con.getInputStream();
                File file1 = new File(filePath);
                fos = new FileOutputStream(file1);
                for (; ; ) {
                    int nRead = is.read(tmpByte);
                    // read returns -1 at end of stream, which ends the copy; the buffer holds up
                    // to 8192 bytes per pass.
                    if (nRead <= 0) {
                        break;
                    }
                    fos.write(tmpByte, 0, nRead);
                }
                is.close();
                fos.close();
                con.disconnect();
                return file1;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);
            if (file != null) {
                try {
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                }catch (Exception e){
                    Uri contentUri = FileProvider.getUriForFile( MainActivity.context, "pi.makeedu.fileprovider", file);

                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri));
                }
                // Shown only when a file was written.
                Toast.makeText(context, "저장 되었습니다.", Toast.LENGTH_SHORT).show();
            }
        }
    }



    /**
     * Decodes the image at imgUrl off the main thread. Any exception yields null, which
     * setImageBitmap accepts and which leaves the view without an image.
     */
    private class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Void... params) {

            try {
                URL aURL = new URL(imgUrl);
                URLConnection conn = aURL.openConnection();
                conn.connect();
                BufferedInputStream buf = new BufferedInputStream(conn.getInputStream());
                Bitmap bm = BitmapFactory.decodeStream(buf);
                buf.close();
                return bm;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            imgView.setImageBitmap(bitmap);

            // enables pinch zoom on the image
            mAttacher = new PhotoViewAttacher(imgView);
        }
    }
}
