/*
 * Turns camera, gallery and crop results into a local image file for MainActivity. cropImage
 * stores a fresh target in outputPath and then starts the system crop screen. The camera and crop
 * handlers later read that same outputPath, so it must be set before their result arrives. The
 * gallery handler instead copies the picked content into a new file. Each handler that reaches
 * load records the path on the activity before decoding the bitmap for the callback.
 */
package helper;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import tw.com.peltanor.app.MainActivity;

// 相機、相簿與裁切的結果交給 MainActivity 上傳
public class ImageHelper {

    /**
     * Request codes that let MainActivity's onActivityResult tell the flows apart; QR scans use
     * the same numbering.
     */
    public static final int REQUEST_CAMERA = 1;
    public static final int REQUEST_GALLERY = 2;
    public static final int REQUEST_CROP = 3;
    public static final int REQUEST_QR_CODE = 4;
    /**
     * Used as both aspect ratio and output size, so a crop with these values comes out square at
     * 600 by 600.
     */
    public static final int CROP_X = 600;
    public static final int CROP_Y = 600;

    /**
     * Shared by cropImage and the camera and crop handlers; each cropImage call replaces it, so
     * only the latest target is read back.
     */
    public String outputPath;

    private final MainActivity activity;

    public ImageHelper(MainActivity activity) {
        this.activity = activity;
    }

    public void cropImage(Uri uri, int x, int y, int requestCode) {
        outputPath = newImageFile().getPath();
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", x);
        intent.putExtra("aspectY", y);
        intent.putExtra("outputX", x);
        intent.putExtra("outputY", y);
        intent.putExtra("outputFormat", "JPEG");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(outputPath)));
        activity.startActivityForResult(intent, requestCode);
    }

    public void handleCameraResult(BitmapLoader.Callback callback) {
        load(outputPath, callback);
    }

    public void handleCropResult(BitmapLoader.Callback callback) {
        load(outputPath, callback);
    }

    public void handleGalleryResult(Intent data, BitmapLoader.Callback callback) {
        File file = newImageFile();
        // The loop copies until read returns -1 at end of stream; an IOException during the open
        // or the copy is logged, and the method returns without calling the callback.
        try (InputStream in = activity.getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            LogUtil.log("Gallery Error", e);
            return;
        }
        load(file.getPath(), callback);
    }

    private void load(String path, BitmapLoader.Callback callback) {
        activity.setImagePath(path);
        BitmapLoader.load(path, callback);
    }

    /**
     * Each name is built from the current time in milliseconds, inside the app-specific external
     * files directory.
     */
    private File newImageFile() {
        return new File(activity.getExternalFilesDir(null), "img_" + System.currentTimeMillis() + ".jpg");
    }
}
