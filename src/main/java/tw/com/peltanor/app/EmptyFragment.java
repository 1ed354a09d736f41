/*
 * Placeholder pager page whose only data is the int type read from its arguments in onCreate.
 * MainActivity's tab handling reads that type through getType to pick an action, and the page
 * itself shows only the fragment_empty layout.
 */
package tw.com.peltanor.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import tw.com.peltanor.ma_kuang.R;

public class EmptyFragment extends Fragment {

    private View rootView;
    private int type;

    // 建立新的 EmptyFragment
    public static EmptyFragment newInstance() {
        return new EmptyFragment();
    }

    int getType() {
        return type;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are required, since a null bundle throws here; a missing key gives type 0.
        this.type = getArguments().getInt("EMPTY_BUNDLE_KEY");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // 重新加載 Fragment 時, onCreateView 會再被呼叫
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_empty, container, false);
        }

        return rootView;
    }
}
