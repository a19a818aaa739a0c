package app.ui.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.evsario.insight.AppController;

import java.util.List;

import app.net.RequestClient;
import app.storage.UserPreferences;

/**
 * Base for the app's fragments. It fills a request client and a preference store in b, so both
 * stay null until that call.
 */
public class BaseFragment extends Fragment {
    public UserPreferences preferenceStore;
    public RequestClient requestManager;

    // True while the fragment is added and its view is attached to a window.
    public final boolean isViewAttached() {
        if (t()) {
            View mView = H;
            if (mView != null && mView.getWindowToken() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Forwards the same flag to every fragment in the list from j().h(). A null list forwards
     * nothing.
     */
    @Override
    public void a(boolean hidden) {
        List<Fragment> allFragments = j().h();
        if (allFragments != null) {
            for (Fragment fragment : allFragments) {
                fragment.a(hidden);
            }
        }
    }

    @Override
    public void b(Bundle savedInstanceState) {
        // The superclass call runs before the two shared fields are assigned.
        super.b(savedInstanceState);
        requestManager = AppController.getRequestClient();
        preferenceStore = UserPreferences.getInstance(k());
    }
}
