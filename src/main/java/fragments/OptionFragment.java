/*
 * Empty fragment whose factory only calls the no-argument constructor, so no arguments bundle is
 * attached.
 */
package fragments;

import androidx.fragment.app.Fragment;

public class OptionFragment extends Fragment {

    public static OptionFragment newInstance() {
        return new OptionFragment();
    }
}
