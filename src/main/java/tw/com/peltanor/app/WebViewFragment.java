/*
 * Shows one web page per fragment, driven by its arguments: WEBVIEW_URL is the start page and
 * REFRESH_SESSION sets the reload flag. The WebView is created once and reused when the view is
 * rebuilt, so page history survives. onReselected reloads the start page, and canGoBack and goBack
 * let the host step back through history.
 */
package tw.com.peltanor.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

public class WebViewFragment extends Fragment {

    private WebView webView;
    private Boolean refreshSession;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be attached before the fragment is created, because both keys are read
        // from them.
        refreshSession = getArguments().getBoolean("REFRESH_SESSION");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 重新加載 Fragment 時沿用同一個 WebView, 保留瀏覽紀錄
        if (webView == null) {
            webView = new WebView(getActivity());
            webView.getSettings().setJavaScriptEnabled(true);
            // A plain WebViewClient keeps clicked links inside this WebView instead of opening a
            // browser.
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(getArguments().getString("WEBVIEW_URL"));
        }
        return webView;
    }

    public void setRefreshSession(Boolean refreshSession) {
        this.refreshSession = refreshSession;
    }

    public boolean shouldReload() {
        return refreshSession;
    }

    /**
     * Needs onCreateView to have run first, since webView is only created there.
     */
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void onReselected() {
        loadUrl(getArguments().getString("WEBVIEW_URL"));
    }

    /**
     * Returns false before the view exists, so the host can fall back to its own back handling.
     */
    public boolean canGoBack() {
        return webView != null && webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }
}
