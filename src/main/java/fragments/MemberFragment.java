/*
 * Empty fragment whose factory only calls the no-argument constructor, so no arguments bundle is
 * attached.
 */
package fragments;

import androidx.fragment.app.Fragment;

public class MemberFragment extends Fragment {

    public static MemberFragment newInstance() {
        return new MemberFragment();
    }
}
