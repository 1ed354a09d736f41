/*
 * Hosts the app's tabbed screen: a swipeable pager of six pages, most of them web pages, plus an
 * overlay container where switchFragment stacks extra pages opened from intent links or scanned QR
 * codes. Each page change updates the three title views, passes session settings to the selected
 * page and lets placeholder tabs fire an action before snapping back to the last real tab. Image
 * results from camera, gallery or crop go through uploadCallback to a confirm dialog and a
 * multipart upload to uploadUrl, after which the current web page may reload pendingUrl. URLs
 * handed to web pages pass through appendPushToken first.
 */
package tw.com.peltanor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.TabPageIndicator;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import adapter.TabPagerAdapter;

import badge.BadgeHelper;

import fragments.LoginFragment;
import fragments.MemberFragment;
import fragments.OptionFragment;
import fragments.QrScanFragment;
import fragments.UploadFragment;

import helper.BitmapLoader;
import helper.ImageHelper;
import helper.LogUtil;
import helper.MemberHelper;
import helper.NetworkChecker;
import helper.PreferenceHelper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import tw.com.peltanor.app.util.ApplicationHelper;
import tw.com.peltanor.app.util.MyViewPager;
import tw.com.peltanor.app.util.NetworkConnectListener;
import tw.com.peltanor.ma_kuang.R;

public class MainActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, TabPageIndicator.OnTabReselectedListener {

    /**
     * Six tab drawables handed to TabPagerAdapter together with the six pages built by
     * createFragments.
     */
    private static final int[] tabIcons = new int[]{R.drawable.btn_homepage_selected,
            R.drawable.btn_news_selected,
            R.drawable.btn_online_register_selected,
            R.drawable.btn_intro_clinic_selected,
            R.drawable.btn_share_selected,
            R.drawable.btn_pel_selected
    };

    /**
     * Overlay that switchFragment makes visible and fills; onPageSelected hides it again whenever
     * a tab is selected.
     */
    public RelativeLayout container;
    private MyViewPager viewPager;
    private RelativeLayout topBar;

    private Boolean hideHeader = false;

    private Intent launchIntent;
    /**
     * Index of the last selected tab that is not an EmptyFragment; handleTabAction returns the
     * pager here after a placeholder tab fires its action.
     */
    private int pendingPosition;

    private String pendingUrl;
    /**
     * Target of uploadImage, normalised by setUploadUrl; the upload is skipped while it is null.
     */
    private String uploadUrl;
    /**
     * Local file that uploadImage sends; set by setImagePath and replaced by the crop output in
     * cameraCallback.
     */
    private String imagePath;
    private ImageHelper imageHelper;

    private TextView titleView1;
    private TextView titleView2;
    private TextView titleView3;
    private ApplicationHelper appHelper;


    /**
     * Both callbacks are empty; the binding keeps the bound service alive while this activity
     * holds it, and onDestroy releases it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };


    //region Handle 自訂相機
    private BitmapLoader.Callback cameraCallback = new BitmapLoader.Callback() {

        // Turns the captured file at imagePath into a content URI through the FileProvider
        // registered under the package name plus .provider, then starts a crop with the
        // ImageHelper crop size.
        @Override
        public void onResult(Bitmap result, Object tag) {

            try {
                File newFile = new File(imagePath);
                Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", newFile);
                imageHelper.cropImage(contentUri, ImageHelper.CROP_X, ImageHelper.CROP_Y, ImageHelper.REQUEST_CROP);
                // From here on imagePath points at the crop output, so a later upload sends the
                // cropped image rather than the raw capture.
                imagePath = imageHelper.outputPath;
                LogUtil.log("Image Uri: ", contentUri);
            } catch (Exception e) {
                LogUtil.log("Error On Camera", e);
            }
        }
    };
    //endregion

    //region Handle 拍照上傳
    private final BitmapLoader.Callback uploadCallback = new BitmapLoader.Callback() {
        // Receives camera, gallery and crop results from onActivityResult and asks the user to
        // confirm before anything is sent; cancelling sends nothing.
        @Override
        public void onResult(Bitmap result, Object tag) {

            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(getString(R.string.upload_confirm));
                builder.setPositiveButton(getString(R.string.ok_text), (dialog, which) -> {
                    // A null uploadUrl only logs, since uploadImage splits it and would throw.
                    if (uploadUrl != null) {
                        uploadImage();
                    } else {
                        LogUtil.log("NULL UPLOAD URL: ", "");
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel_text), (dialog, which) -> {

                });
                builder.show();
            } catch (Exception e) {
                LogUtil.log("Error On Camera", e);
            }
        }
    };
    //endregion

    /*
    將圖片以 multipart 表單上傳至 uploadUrl
     */
    private void uploadImage() {

        // Cancelable progress dialog; its button and the back key both only close the dialog,
        // while the enqueued request keeps running.
        final ProgressDialog uploadProgress = new ProgressDialog(this);
        uploadProgress.setCancelable(true);
        uploadProgress.setMessage(getString(R.string.upload_processing));
        uploadProgress.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel_btn), (dialog, which) -> dismissDialog(uploadProgress, dialog, which));
        uploadProgress.show();

        final MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpeg");
        OkHttpClient client = new OkHttpClient();

        // Timestamp that names the uploaded part, so the file field reads img_yyyyMMdd_HHmmss.jpg
        // from the device clock.
        String newFileName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM)
                .addFormDataPart("image", "img_" + newFileName + ".jpg", RequestBody.create(MEDIA_TYPE_JPG, new File(imagePath)));

        // 網址中的查詢參數同時以表單欄位送出
        String[] urlParts = uploadUrl.split("\\?", 2);
        String postUrl;
        // Without a query the URL is posted as is; with one, the full URL is still posted and each
        // query pair is also added as a form field. Splitting on the first ? only keeps any later
        // ? inside the query. Example: x/up.php?id=5&t gives fields id with value 5 and t with an
        // empty value.
        if (!uploadUrl.contains("?")) {
            postUrl = urlParts[0];
        } else {
            postUrl = uploadUrl;
            String query = urlParts[1];
            if (query != null) {
                String[] fields = query.split("&");
                for (String field : fields) {
                    // Limit 2 keeps any = inside a value, so a=b=c becomes field a with value b=c.
                    String[] pair = field.split("=", 2);
                    builder.addFormDataPart(pair[0], pair.length > 1 ? pair[1] : "");
                }
            }
        }

        MultipartBody requestBody = builder.build();
        Request request = new Request.Builder().url(postUrl).post(requestBody).build();

        // Enqueued, so OkHttp runs both callbacks on a background thread; UI work therefore goes
        // through runOnUiThread or a posted runnable.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                uploadProgress.dismiss();
                LogUtil.log(" IOException e ", e);
                runOnUiThread(() -> Toast.makeText(MainActivity.this, R.string.upload_failed, Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, final Response response) {
                uploadProgress.dismiss();

                // Any HTTP reply lands here whatever its status, which is only logged; closing
                // releases the response body unread.
                LogUtil.log("statusCode ", response.code());
                response.close();

                // Waits 500 ms on the UI thread before checking the current page, which decides
                // through shouldReload whether to load pendingUrl with the push token.
                viewPager.postDelayed(this::refreshPage, 500);
            }

            private void refreshPage() {
                // Asks the adapter for the fragment at the current index instead of holding a
                // reference, the same lookup onPageSelected and onBackPressed use.
                Fragment currentFragment = (Fragment) viewPager.getAdapter().instantiateItem(viewPager, viewPager.getCurrentItem());
                if (currentFragment instanceof WebViewFragment) {
                    WebViewFragment webViewFragment = (WebViewFragment) currentFragment;
                    if (webViewFragment.shouldReload()) {
                        webViewFragment.loadUrl(appendPushToken(pendingUrl));
                    }
                }
            }
        });
    }

    /**
     * Fails fast with a message naming the missing setting, built from the error_config string.
     */
    private void checkConfig(Object configValue, String configName) {
        if (configValue == null) {
            throw new NullPointerException(getString(R.string.error_config, configName));
        }
    }

    /**
     * Empties the preference stored under pref.key and clears the launcher badge count.
     */
    private void initServices() {

        PreferenceHelper pref = new PreferenceHelper(this);
        pref.putString(pref.key, "");

        BadgeHelper.removeCount(this);
    }

    /**
     * Placeholder tabs act instead of showing content: type 100 opens a text share chooser, 200
     * opens the tutorial activity, 400 opens a view intent for a web page, and any other type does
     * nothing; each then returns to pendingPosition. Selecting any other tab records its index.
     * Example: from tab 2, tapping the share tab at index 4 opens the chooser and selects tab 2
     * again.
     */
    private void handleTabAction(Fragment fragment, int pos) {

        if (fragment instanceof EmptyFragment) {
            Intent intent;
            switch (((EmptyFragment) fragment).getType()) {
                case 100:
                    intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + "App" + getString(R.string.good_msg) + getString(R.string.share_link));
                    intent.setType("text/plain");
                    // The chooser wrapper makes the user pick a share target every time.
                    intent = Intent.createChooser(intent, getString(R.string.share_btn));
                    startActivity(intent);
                    break;
                case 200:
                    intent = new Intent();
                    intent.setClass(MainActivity.this, AppTutorialActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    break;
                case 400:
                    Uri uri = Uri.parse("http://www.google.com");
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    break;
            }
            // This re-enters onPageSelected for a normal tab, which records the same index again,
            // so no loop starts.
            viewPager.setCurrentItem(pendingPosition);
        } else {
            //將要從EmptyFragment 跳回前一個Tab
            pendingPosition = pos;
        }
    }

    /**
     * Opens the link extra, with the push token, in the overlay and removes the extra so later
     * calls on the same intent skip it; an empty or missing extra does nothing.
     */
    private void handleIntentLink(Intent intent) {
        String link = intent.getStringExtra("link");
        if (!TextUtils.isEmpty(link)) {
            switchFragment(WebViewFragment.class, appendPushToken(link));
            intent.removeExtra("link");
        }
    }

    /**
     * The pager pages are the six fragments added at the end, in that order: home, information,
     * reservation, shop, the type 100 share placeholder and settings.
     */
    private List<Fragment> createFragments() {

        List<Fragment> list = new ArrayList<>();
        Fragment homeFragment = new WebViewFragment();
        homeFragment.setArguments(this.createWebBundle("http://clinic.example/app/index.php", true));

        Fragment informationFragment = new WebViewFragment();
        informationFragment.setArguments(this.createWebBundle("http://clinic.example/app/information.php", true));


        //立即掛號
        new WebViewFragment().setArguments(this.createWebBundle("http://clinic.example/app/signup.php", true));

        new WebViewFragment().setArguments(this.createWebBundle("http://clinic.example/app/category.php", true));

        //最新動態 活動訊息
        new WebViewFragment().setArguments(this.createWebBundle("http://clinic.example/app/event.php", true));

        Fragment shopFragment = new WebViewFragment();
        shopFragment.setArguments(this.createWebBundle("http://clinic.example/app/shop.php", true));

        //APP會員登入
        new WebViewFragment().setArguments(this.createWebBundle("http://clinic.example/app/member.php", true));

        //設定
        Fragment settingFragment = new WebViewFragment();
        settingFragment.setArguments(this.createWebBundle("http://clinic.example/app/set.php", true));

        //推播LOG
        new WebViewFragment().setArguments(this.createWebBundle("http://clinic.example/app/pushLog.php", true));

        new WebViewFragment().setArguments(this.createWebBundle("http://clinic.example/app/pel.php", true));

        //Facebook
        new WebViewFragment().setArguments(this.createWebBundle("https://m.facebook.com/", true));

        new WebViewFragment().setArguments(this.createWebBundle("http://clinic.example/app/phone.php", true));

        //醫療服務
        new WebViewFragment().setArguments(this.createWebBundle("http://clinic.example/app/service-h.php", true));

        //聯絡院所
        new WebViewFragment().setArguments(this.createWebBundle("http://clinic.example/app/contact.php", true));

        //院所活動
        new WebViewFragment().setArguments(this.createWebBundle("http://clinic.example/app/activity.php", true));

        Fragment reservationFragment = new WebViewFragment();
        reservationFragment.setArguments(this.createWebBundle("http://clinic.example/app/reservation.php", true));

        MemberFragment.newInstance();
        QrScanFragment.newInstance();
        UploadFragment.newInstance();
        LoginFragment.newInstance();
        Fragment shareFragment = EmptyFragment.newInstance();
        shareFragment.setArguments(this.createEmptyBundle(100));
        EmptyFragment.newInstance().setArguments(this.createEmptyBundle(200));
        EmptyFragment.newInstance().setArguments(this.createEmptyBundle(400));
        OptionFragment.newInstance();

        list.add(homeFragment);
        list.add(informationFragment);
        list.add(reservationFragment);
        list.add(shopFragment);
        list.add(shareFragment);
        list.add(settingFragment);

        return list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound with BIND_AUTO_CREATE so the network listener service is created for this
        // activity.
        bindService(new Intent(this, NetworkConnectListener.class), serviceConnection, BIND_AUTO_CREATE);

        // Must be set before initViews, because building the page bundles calls appendPushToken,
        // which reads appHelper.
        appHelper = ((ApplicationHelper) getApplicationContext());

        PreferenceManager.getDefaultSharedPreferences(this).getBoolean("IsShortCutExists", false);

        // Member data is only initialised when a national id is already stored.
        if (appHelper.getValue("national_id") != null) {
            MemberHelper.init(this);
        }

        imageHelper = new ImageHelper(this);

        initViews();
        initServices();

    }

    @Override
    protected void onDestroy() {
        // Releases the binding made in onCreate.
        unbindService(serviceConnection);
        super.onDestroy();
    }

    /**
     * Replays link handling for launchIntent once the pager is set up; a link already opened was
     * removed from the intent, so the replay does nothing for it.
     */
    private void handleLaunchIntent() {
        handleIntentLink(launchIntent);
    }

    /**
     * Ends the whole process rather than only finishing the activity.
     */
    private static void exitApp(DialogInterface dialog, int which) {
        System.exit(0);
    }

    private static void doNothing(DialogInterface dialog, int which) {
    }

    /**
     * While still offline the same builder is shown again as a new dialog, so the user stays
     * blocked until connected or chooses to leave.
     */
    private void retryNetworkCheck(AlertDialog.Builder builder, DialogInterface dialog, int which) {
        NetworkChecker networkChecker = new NetworkChecker();
        if (!networkChecker.isConnected(this)) {
            builder.show();
        }
    }

    private static void dismissAndExit(DialogInterface dialog, int which) {
        dialog.dismiss();
        System.exit(0);
    }

    /**
     * Only closes the progress dialog; the upload request is not cancelled.
     */
    private static void dismissDialog(ProgressDialog progress, DialogInterface dialog, int which) {
        progress.dismiss();
    }

    /**
     * Non-cancelable, so back or outside touches can't dismiss it; OK ends the process and cancel
     * just closes the dialog.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(getString(R.string.exit_msg1) + getString(R.string.app_name));
        builder.setMessage(getString(R.string.exit_msg2));
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.ok_text), MainActivity::exitApp);
        builder.setNegativeButton(getString(R.string.cancel_text), MainActivity::doNothing);
        builder.show();
    }

    /**
     * Builds the pager and tab indicator, wires their listeners and handles any launch link; the
     * two config checks throw if a value is null.
     */
    private void initViews() {

        setContentView(R.layout.activity_main);

        // 檢查初始化配置
        checkConfig("http://push-server.example/push", "SERVER_URL");
        checkConfig("YOUR_SENDER_ID", "SENDER_ID");

        viewPager = findViewById(R.id.viewpager);
        topBar = findViewById(R.id.top);
        titleView1 = findViewById(R.id.titleTextView1);
        titleView2 =  findViewById(R.id.titleTextView2);
        titleView3 = findViewById(R.id.titleTextView3);
        container =  findViewById(R.id.container);

        // Keeps one page on each side of the current one alive, so neighbouring web pages are not
        // rebuilt on every swipe.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), createFragments(), tabIcons));

        TabPageIndicator indicator = findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);
        indicator.setOnPageChangeListener(this);
        indicator.setOnTabReselectedListener(this);
        indicator.setCurrentItem(0);

        if (hideHeader) {
            topBar.setVisibility(View.GONE);
            indicator.setVisibility(View.GONE);
        }

        viewPager.setIsSwipable(true);
        // Kept for the delayed replay at 1.5 s; onNewIntent replaces it.
        launchIntent = getIntent();
        handleIntentLink(getIntent());
        viewPager.postDelayed(this::handleLaunchIntent, 1500);
        BadgeHelper.applyCount(this, 1);
    }

    /**
     * Delivered when the activity already exists; the new intent's link opens right away and
     * becomes the target of any pending replay.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.launchIntent = intent;
        handleIntentLink(intent);
    }

    //region ViewPager Listener
    @Override
    public void onPageScrolled(int pos, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Runs on every tab change: hides the overlay, sets titles, passes REFRESH_SESSION to web
     * pages, notifies back-handling pages and finally lets handleTabAction act on placeholder
     * tabs.
     */
    @Override
    public void onPageSelected(int pos) {

        container.setVisibility(View.GONE);
        String title1 = "";
        String title2 = "";
        String title3 = "";
        // The three titles show the names around pos: left title_pos, middle title_(pos+1), right
        // title_(pos+2), with the left blank at 0 and the right blank at 13. Example: pos 3 shows
        // title_3, title_4, title_5; pos 0 shows blank, title_1, title_2; an index above 13 leaves
        // all three blank.
        switch (pos) {
            case 0:
                title2 = getString(R.string.title_1);
                title3 = getString(R.string.title_2);
                break;
            case 1:
                title1 = getString(R.string.title_1);
                title2 = getString(R.string.title_2);
                title3 = getString(R.string.title_3);
                break;
            case 2:
                title1 = getString(R.string.title_2);
                title2 = getString(R.string.title_3);
                title3 = getString(R.string.title_4);
                break;
            case 3:
                title1 = getString(R.string.title_3);
                title2 = getString(R.string.title_4);
                title3 = getString(R.string.title_5);
                break;
            case 4:
                title1 = getString(R.string.title_4);
                title2 = getString(R.string.title_5);
                title3 = getString(R.string.title_6);
                break;
            case 5:
                title1 = getString(R.string.title_5);
                title2 = getString(R.string.title_6);
                title3 = getString(R.string.title_7);
                break;
            case 6:
                title1 = getString(R.string.title_6);
                title2 = getString(R.string.title_7);
                title3 = getString(R.string.title_8);
                break;
            case 7:
                title1 = getString(R.string.title_7);
                title2 = getString(R.string.title_8);
                title3 = getString(R.string.title_9);
                break;
            case 8:
                title1 = getString(R.string.title_8);
                title2 = getString(R.string.title_9);
                title3 = getString(R.string.title_10);
                break;
            case 9:
                title1 = getString(R.string.title_9);
                title2 = getString(R.string.title_10);
                title3 = getString(R.string.title_11);
                break;
            case 10:
                title1 = getString(R.string.title_10);
                title2 = getString(R.string.title_11);
                title3 = getString(R.string.title_12);
                break;
            case 11:
                title1 = getString(R.string.title_11);
                title2 = getString(R.string.title_12);
                title3 = getString(R.string.title_13);
                break;
            case 12:
                title1 = getString(R.string.title_12);
                title2 = getString(R.string.title_13);
                title3 = getString(R.string.title_14);
                break;
            case 13:
                title1 = getString(R.string.title_13);
                title2 = getString(R.string.title_14);
                title3 = "";
                break;
        }

        titleView1.setText(title1);
        titleView2.setText(title2);
        titleView3.setText(title3);

        Fragment fragment = (Fragment) viewPager.getAdapter().instantiateItem(viewPager, pos);

        if (fragment instanceof WebViewFragment) {
            Bundle bundle = fragment.getArguments();
            // Read from the bundle built by createWebBundle; an absent key yields false.
            Boolean refreshSession = bundle.getBoolean("REFRESH_SESSION");
            ((WebViewFragment) fragment).setRefreshSession(refreshSession);
        }

        // A fragment of both kinds gets both hooks.
        if (fragment instanceof BackHandlingFragment) {
            ((BackHandlingFragment) fragment).onSelected();
        }

        //將要從EmptyFragment 跳回前一個Tab
        handleTabAction(fragment, pos);
    }

    /**
     * Tapping the already selected tab forwards onReselected to the page; a page of both kinds
     * gets both calls.
     */
    @Override
    public void onTabReselected(int pos) {

        Fragment fragment = (Fragment) viewPager.getAdapter().instantiateItem(viewPager, pos);

        if (fragment instanceof WebViewFragment) {
            ((WebViewFragment) fragment).onReselected();
        }

        if (fragment instanceof BackHandlingFragment) {
            ((BackHandlingFragment) fragment).onReselected();
        }
    }
    //endregion

    public ImageHelper getImageHelper() {
        return this.imageHelper;
    }

    //建構EmptyFragment Bundle 在這集中控管
    public Bundle createEmptyBundle(int type) {
        // EmptyFragment.onCreate reads this type back under the same key, and handleTabAction acts
        // on it.
        Bundle bundle = new Bundle();
        bundle.putInt("EMPTY_BUNDLE_KEY", type);
        return bundle;
    }

    //建構WebViewFragment Bundle 在這集中控管
    public Bundle createWebBundle(String url, boolean refreshSession) {
        Bundle bundle = new Bundle();
        // The push token is appended once, when the bundle is made, so a push id stored later is
        // not in bundles built earlier.
        bundle.putString("WEBVIEW_URL", this.appendPushToken(url));
        bundle.putBoolean("REFRESH_SESSION", refreshSession);
        return bundle;
    }

    /**
     * Only RESULT_OK results act; a cancelled camera, gallery, crop or scan does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ImageHelper.REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
            imageHelper.handleCameraResult(uploadCallback);
        } else if (requestCode == ImageHelper.REQUEST_GALLERY && resultCode == Activity.RESULT_OK) {
            imageHelper.handleGalleryResult(data, uploadCallback);
        } else if (requestCode == ImageHelper.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            imageHelper.handleCropResult(uploadCallback);
        } else if (requestCode == ImageHelper.REQUEST_QR_CODE && resultCode == Activity.RESULT_OK) {
            // The scanner returns a full URL; it gains the push token and opens in the overlay.
            String url = appendPushToken(data.getStringExtra("QR_CODE_URL"));
            this.switchFragment(WebViewFragment.class, url);
        }
    }

    /**
     * Back goes through web history first, then a back-handling page's own stack, and only then
     * asks to exit. super is never called, so back presses do not pop the overlay's back stack.
     */
    @Override
    public void onBackPressed() {
        PagerAdapter adapter = viewPager.getAdapter();
        Fragment fragment = (Fragment) adapter.instantiateItem(viewPager, viewPager.getCurrentItem());

        // Because of the else-if, a WebViewFragment that is also back-handling only uses its web
        // history here.
        if (fragment instanceof WebViewFragment) {
            final WebViewFragment webFragment = (WebViewFragment) fragment;
            if (webFragment.canGoBack()) {
                webFragment.goBack();
                return;
            }

        } else if (fragment instanceof BackHandlingFragment) {

            BackHandlingFragment backHandlingFragment = (BackHandlingFragment) fragment;
            if (backHandlingFragment.canGoBack()) {
                backHandlingFragment.goBack();
                return;
            }
        }

        showExitDialog();
    }

    /**
     * Non-cancelable warning; one button re-checks connectivity, the other closes the dialog and
     * ends the process.
     */
    public void showNetworkError() {

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.err_network);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);

        builder.setPositiveButton("確定已連線", (DialogInterface dialog, int which) -> retryNetworkCheck(builder, dialog, which));

        builder.setNegativeButton("離開", (DialogInterface dialog, int which) -> dismissAndExit(dialog, which));
        builder.show();
    }

    /*
        callFragmentClass 是 url 為 null 時要建立的Fragment
        url 不為 null 時以 WebViewFragment 載入該網址
     */
    public void switchFragment(Class<?> callFragmentClass, String url) {

        // The overlay shows above the pager until a tab change hides it.
        container.setVisibility(View.VISIBLE);

        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment;

            // A url wins over callFragmentClass; with a url the class is ignored.
            if (url != null) {
                fragment = new WebViewFragment();
                fragment.setArguments(this.createWebBundle(url, true));
            } else {
                // Needs a public no-arg constructor; failures are caught and only logged.
                fragment = (Fragment) callFragmentClass.newInstance();
            }

            transaction.replace(R.id.container, fragment, null);
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            // Each switch adds a back stack entry.
            transaction.addToBackStack(null);
            transaction.commit();
        } catch (Exception e) {
            LogUtil.log("Switch Fragment Error", e);
        }
    }

    /**
     * Adds appToken=<push id> to url unless no push id is stored or url already contains it, which
     * keeps a URL passed through twice from gaining two tokens. Example with id T: a.php becomes
     * a.php?appToken=T, and a.php?x=1 becomes a.php?x=1&appToken=T. url must be non-null when a
     * push id is stored.
     */
    public String appendPushToken(String url) {

        if ((appHelper.getValue("push_id") != null) && !url.contains(appHelper.getValue("push_id"))) {
            url += ((url.contains("?") ? "&" : "?") + "appToken=" + appHelper.getValue("push_id"));
        }
        return url;
    }

    public String getPendingUrl() {
        return pendingUrl;
    }

    public void setPendingUrl(String url) {
        if (!url.startsWith("http")) {
            url = "https://" + url;
        }
        this.pendingUrl = url;
    }

    /**
     * Same normalisation as setPendingUrl.
     */
    public void setUploadUrl(String url) {
        if (!url.startsWith("http")) {
            url = "https://" + url;
        }
        this.uploadUrl = url;
    }

    public void setImagePath(String path) {
        this.imagePath = path;
    }
}
