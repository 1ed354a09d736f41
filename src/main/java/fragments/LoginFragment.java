/*
 * Empty fragment whose factory only calls the no-argument constructor, so no arguments bundle is
 * attached.
 */
package fragments;

import androidx.fragment.app.Fragment;

public class LoginFragment extends Fragment {

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }
}
