/*
 * Decodes an image file on the calling thread and hands the bitmap, with the path as its tag, to
 * the callback at once.
 */
package helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

// 讀取圖檔後交給 Callback
public class BitmapLoader {

    public interface Callback {
        void onResult(Bitmap result, Object tag);
    }

    public static void load(String path, Callback callback) {
        callback.onResult(BitmapFactory.decodeFile(path), path);
    }
}
