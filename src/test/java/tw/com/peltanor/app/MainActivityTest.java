/*
 * Robolectric tests that drive MainActivity through its views and check its visible effects. They
 * cover the tab count and start page, title labels and page loads on selection, and the share
 * tab's chooser. They also cover reloading on reselect, the back key with and without web history,
 * and link extras and QR results opening a page over the tabs. Further tests check the stored push
 * token being appended to URLs, the network error dialog and the bound network listener. Helpers
 * idle the main looper so posted work runs before each assertion.
 */
package tw.com.peltanor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import helper.ImageHelper;
import helper.PreferenceHelper;
import tw.com.peltanor.app.util.NetworkConnectListener;
import tw.com.peltanor.ma_kuang.R;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.peltanor.app.Launch.tabPage;
import static tw.com.peltanor.app.Launch.tabUrl;
import static tw.com.peltanor.app.Launch.launch;
import static tw.com.peltanor.app.Launch.tabCount;
import static tw.com.peltanor.app.Launch.text;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The first tab's start page; other tests expect it with ?appToken=... appended once a push id
     * is stored.
     */
    private static final String HOME = "http://clinic.example/app/index.php";

    /**
     * Clicks the tab view inside the indicator's first child, then idles the main looper so
     * anything the click posts runs before the caller asserts.
     */
    static void tapTab(MainActivity activity, int position) {
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.indicator)).getChildAt(0)).getChildAt(position).performClick();
        shadowOf(getMainLooper()).idle();
    }

    static String[] titles(MainActivity activity) {
        return new String[]{text(activity, R.id.titleTextView1), text(activity, R.id.titleTextView2), text(activity, R.id.titleTextView3)};
    }

    /**
     * Idles first so a pending fragment transaction commits, then returns the WebView of the
     * fragment in the overlay container.
     */
    static WebView shownPage(MainActivity activity) {
        shadowOf(getMainLooper()).idle();
        return (WebView) activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    /**
     * Replaces the active network with a Wi-Fi entry in the given state, which NetworkChecker then
     * reads as connected or not.
     */
    static void setNetwork(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void launcherShowsSixTabsAndHomePage() {
        MainActivity activity = launch();
        assertEquals(6, tabCount(activity));
        assertEquals(HOME, tabUrl(activity, 0));
    }

    @Test
    public void selectingATabShowsItsNeighboursAndLoadsItsPage() {
        MainActivity activity = launch();
        // Tapping tab 2 should set the three titles to these labels and load reservation.php into
        // that tab.
        tapTab(activity, 2);
        assertArrayEquals(new String[]{"最新消息", "線上掛號", "院所介紹"}, titles(activity));
        assertEquals("http://clinic.example/app/reservation.php", tabUrl(activity, 2));

        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(5);
        shadowOf(getMainLooper()).idle();
        assertArrayEquals(new String[]{"分享", "設定", ""}, titles(activity));
        assertEquals("http://clinic.example/app/set.php", tabUrl(activity, 5));
    }

    @Test
    public void shareTabOpensChooserAndReturnsToPreviousTab() {
        MainActivity activity = launch();
        // Tab 3 is selected first so the test can check where the pager lands after the share tab.
        tapTab(activity, 3);
        tapTab(activity, 4);
        // Tapping tab 4 should start a plain-text share chooser with the fixed message and link,
        // and the pager should go back to tab 3.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("診所App好用，推薦給你！http://clinic.example/app/", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void reselectingATabReloadsItsPage() {
        MainActivity activity = launch();
        WebView home = tabPage(activity, 0);
        // Moves the home WebView away from its start page; tapping its already selected tab must
        // load the start URL again into the same WebView.
        home.loadUrl("http://clinic.example/app/other.php");
        tapTab(activity, 0);
        assertEquals(HOME, shadowOf(home).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInPageHistory() {
        MainActivity activity = launch();
        WebView home = tabPage(activity, 0);
        // Two history entries make canGoBack true, so back should call goBack exactly once and
        // show no exit dialog.
        shadowOf(home).pushEntryToHistory(HOME);
        shadowOf(home).pushEntryToHistory("http://clinic.example/app/other.php");
        activity.onBackPressed();
        assertEquals(1, shadowOf(home).getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backWithoutHistoryAsksBeforeLeaving() {
        MainActivity activity = launch();
        // With no history, back opens the exit confirmation; the negative button only dismisses it
        // and the activity keeps running.
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("離開診所", shadowOf(dialog).getTitle().toString());
        assertEquals("確定要離開嗎？", shadowOf(dialog).getMessage().toString());
        assertEquals("確定", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void linkExtraShowsPageOverTheTabs() {
        // An empty link extra leaves the overlay container hidden.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("link", "");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, activity.container.getVisibility());

        // A later intent with a real link, delivered through newIntent, should show the container
        // and load that exact URL.
        controller.newIntent(new Intent(intent).putExtra("link", "http://clinic.example/app/news.php?id=7"));
        assertEquals(View.VISIBLE, activity.container.getVisibility());
        assertEquals("http://clinic.example/app/news.php?id=7", shadowOf(shownPage(activity)).getLastLoadedUrl());
    }

    @Test
    public void storedPushIdIsAppendedToEveryPageUrl() {
        // With push_id stored as tok42, the token is appended to the URL. A URL with no query gets
        // ?appToken=tok42, and one that already has a query gets &appToken=tok42, so
        // event.php?id=3 becomes event.php?id=3&appToken=tok42.
        new PreferenceHelper(RuntimeEnvironment.getApplication()).putString("push_id", "tok42");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("link", "http://clinic.example/app/event.php?id=3");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(HOME + "?appToken=tok42", tabUrl(activity, 0));
        assertEquals("http://clinic.example/app/event.php?id=3&appToken=tok42", shadowOf(shownPage(activity)).getLastLoadedUrl());
    }

    @Test
    public void scannedQrCodeShowsItsPageWithPushToken() {
        new PreferenceHelper(RuntimeEnvironment.getApplication()).putString("push_id", "tok42");
        MainActivity activity = launch();
        // Calls onActivityResult directly with the QR request code; the URL in the QR_CODE_URL
        // extra should open in the overlay with the token added.
        activity.onActivityResult(ImageHelper.REQUEST_QR_CODE, Activity.RESULT_OK,
                new Intent().putExtra("QR_CODE_URL", "http://clinic.example/app/x.php"));
        assertEquals(View.VISIBLE, activity.container.getVisibility());
        assertEquals("http://clinic.example/app/x.php?appToken=tok42", shadowOf(shownPage(activity)).getLastLoadedUrl());
    }

    @Test
    public void networkErrorDialogShowsAgainUntilConnected() {
        MainActivity activity = launch();
        setNetwork(false);
        // Offline: the warning dialog cannot be cancelled, and its positive button must replace it
        // with a new dialog that is showing.
        activity.showNetworkError();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("警告", shadowOf(dialog).getTitle().toString());
        assertEquals("網路連線中斷，請確認網路已連線", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("離開", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != dialog && again.isShowing());

        // Once connected, the positive button on the retry dialog only dismisses it; the latest
        // dialog is still that same instance, so no further dialog appeared.
        setNetwork(true);
        assertEquals("確定已連線", again.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == again && !again.isShowing());
    }

    @Test
    public void boundNetworkListenerWarnsWhenNetworkGoesAway() {
        MainActivity activity = launch();
        // Launch is expected to have requested NetworkConnectListener. Building the service from
        // that intent and calling onCreate registers its receiver.
        Intent bound = shadowOf(activity).getNextStartedService();
        assertEquals(NetworkConnectListener.class.getName(), bound.getComponent().getClassName());
        NetworkConnectListener listener = Robolectric.buildService(NetworkConnectListener.class, bound).create().get();
        listener.onBind(bound);

        setNetwork(true);
        // A connectivity broadcast while connected must show no toast; the same broadcast after
        // going offline shows the network error text.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());

        setNetwork(false);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        assertEquals("網路連線中斷，請確認網路已連線", ShadowToast.getTextOfLatestToast());
    }
}
