/*
 * Starts MainActivity the way the home-screen launcher would. It then prints the three titles, the
 * tab count and the first tab's URL, and renders the window to target/screen.png. Its static
 * helpers are also imported by the other tests to reach tabs and pages.
 */
package tw.com.peltanor.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import adapter.TabPagerAdapter;

import tw.com.peltanor.ma_kuang.R;

import static org.robolectric.Shadows.shadowOf;

// 啟動 App: 如桌面啟動器一般開啟 MainActivity, 印出標題列、分頁數與首頁網址, 並存下畫面
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Launch {

    static MainActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int tabCount(MainActivity activity) {
        // The indicator's first child holds one view per tab, so its child count is the number of
        // tabs.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.indicator)).getChildAt(0)).getChildCount();
    }

    static WebView tabPage(MainActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // The cast relies on the tab fragment's view being the WebView itself.
        return (WebView) ((TabPagerAdapter) pager.getAdapter()).getItem(position).getView();
    }

    static String tabUrl(MainActivity activity, int position) {
        // The shadow records the last URL passed to loadUrl, so the URL can be checked without
        // fetching anything.
        return shadowOf(tabPage(activity, position)).getLastLoadedUrl();
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = launch();
        System.out.println("標題: [" + text(activity, R.id.titleTextView1) + "] [" + text(activity, R.id.titleTextView2)
                + "] [" + text(activity, R.id.titleTextView3) + "]");
        System.out.println("分頁數: " + tabCount(activity));
        System.out.println("首頁網址: " + tabUrl(activity, 0));

        View screen = activity.getWindow().getDecorView();
        // The qualifiers fix a 411 by 891 dp xxhdpi screen, so the decor view size and the bitmap
        // follow that layout; NATIVE graphics mode makes drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("畫面: target/screen.png");
    }
}
