/*
 * Tests the photo upload flow against a MockWebServer. A generated JPEG is passed into
 * onActivityResult, and the confirmation dialog is answered. The first test then checks the
 * multipart POST, the progress dialog and the first tab loading the pending URL. The second checks
 * that crop and camera results still ask for confirmation but send nothing without an upload URL
 * or after declining.
 */
package tw.com.peltanor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import helper.ImageHelper;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.peltanor.app.Launch.launch;
import static tw.com.peltanor.app.Launch.tabUrl;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /**
     * As a JUnit rule, the server starts before each test and shuts down after it.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();

    /**
     * Writes a real 8x8 JPEG so BitmapFactory can decode it along the path the flows use.
     */
    static File picture(String path) throws Exception {
        File file = new File(path);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Idles so the confirmation dialog gets shown, checks its title, clicks the chosen button,
     * then idles again so work posted by the click runs.
     */
    static void answer(MainActivity activity, int button) {
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("確定要上傳這張照片嗎？", shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void pickedPhotoIsPostedAndPageRefreshed() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        MainActivity activity = launch();
        // The query should become form fields: member=5, kind=photo, and draft with an empty value
        // and Content-Length 0. The request path itself keeps the full query.
        activity.setUploadUrl(server.url("/upload.php?member=5&kind=photo&draft").toString());
        activity.setPendingUrl("http://clinic.example/app/done.php");
        File file = picture(activity.getCacheDir() + "/picked.jpg");
        // ISO-8859-1 maps each byte to one char, so the raw JPEG bytes can be matched inside the
        // body text between \Q and \E.
        String picture = new String(Files.readAllBytes(file.toPath()), ISO_8859_1);

        activity.onActivityResult(ImageHelper.REQUEST_GALLERY, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        answer(activity, DialogInterface.BUTTON_POSITIVE);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("照片上傳中…", shadowOf(progress).getMessage().toString());

        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        assertEquals("/upload.php?member=5&kind=photo&draft", request.getPath());
        String body = request.getBody().readString(ISO_8859_1);
        // The file part must be named image with a filename of img_, 8 digits, an underscore, 6
        // digits and .jpg, followed by the exact picture bytes.
        assertTrue(body.matches("(?s).*name=\"image\"; filename=\"img_\\d{8}_\\d{6}\\.jpg\"\r\nContent-Type: image/jpeg\r\n"
                + "Content-Length: \\d+\r\n\r\n\\Q" + picture + "\\E\r\n.*"));
        assertTrue(body.contains("name=\"member\"\r\nContent-Length: 1\r\n\r\n5\r\n"));
        assertTrue(body.contains("name=\"kind\"\r\nContent-Length: 5\r\n\r\nphoto\r\n"));
        assertTrue(body.contains("name=\"draft\"\r\nContent-Length: 0\r\n\r\n\r\n"));

        // The upload runs apart from the test thread, which blocks in takeRequest. The test
        // therefore polls up to 250 rounds, each sleeping 20 ms and advancing the looper 500 ms,
        // until the first tab loads done.php; by then the progress dialog must be closed.
        for (int i = 0; i < 250 && !"http://clinic.example/app/done.php".equals(tabUrl(activity, 0)); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertFalse(progress.isShowing());
        assertEquals("http://clinic.example/app/done.php", tabUrl(activity, 0));
    }

    @Test
    public void cancelOrNoUploadUrlSendsNothing() throws Exception {
        MainActivity activity = launch();
        ImageHelper images = activity.getImageHelper();
        // cropImage sets outputPath to a new file before starting the crop screen, and the picture
        // written there stands in for the crop output.
        images.cropImage(Uri.parse("content://media/picture/1"), ImageHelper.CROP_X, ImageHelper.CROP_Y, ImageHelper.REQUEST_CROP);
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(ImageHelper.CROP_X, crop.getIntExtra("outputX", 0));
        assertEquals(Uri.fromFile(new File(images.outputPath)), crop.getParcelableExtra("output"));
        picture(images.outputPath);
        // No upload URL has been set yet, so confirming the crop result must not send a request.
        activity.onActivityResult(ImageHelper.REQUEST_CROP, Activity.RESULT_OK, null);
        answer(activity, DialogInterface.BUTTON_POSITIVE);

        activity.setUploadUrl(server.url("/upload.php").toString());
        // Pointing outputPath at a new picture mimics the camera writing its file; declining must
        // also send nothing, and the final count covers both flows.
        images.outputPath = picture(activity.getCacheDir() + "/camera.jpg").getPath();
        activity.onActivityResult(ImageHelper.REQUEST_CAMERA, Activity.RESULT_OK, null);
        answer(activity, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, server.getRequestCount());
    }
}
