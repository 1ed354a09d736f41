/*
 * Empty fragment whose factory only calls the no-argument constructor, so no arguments bundle is
 * attached.
 */
package fragments;

import androidx.fragment.app.Fragment;

public class UploadFragment extends Fragment {

    public static UploadFragment newInstance() {
        return new UploadFragment();
    }
}
