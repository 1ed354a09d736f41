/*
 * Contract for tab pages that react when their tab is selected or selected again, and that can
 * take over the back key.
 */
package tw.com.peltanor.app;

import androidx.fragment.app.Fragment;

// 自行處理分頁選取與返回鍵的 Fragment
public abstract class BackHandlingFragment extends Fragment {

    public abstract void onSelected();

    public abstract void onReselected();

    public abstract boolean canGoBack();

    public abstract void goBack();
}
