package app.ui.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.evsario.insight.AppController;

import java.util.List;

import app.net.RequestClient;
import app.storage.UserPreferences;

/**
 * Base for the app's fragments. It fills a request client and a preference store in onCreate, so both
 * stay null until that call.
 */
public class BaseFragment extends Fragment {
    public UserPreferences userPrefs;
    public RequestClient apiClient;

    // True while the fragment is added and its view is attached to a window.
    public final boolean isViewAttached() {
        if (isAdded()) {
            View view = getView();
            if (view != null && view.getWindowToken() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Forwards the same flag to every child fragment in getFragments(). A null list forwards
     * nothing.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        List<Fragment> allFragments = getChildFragmentManager().getFragments();
        if (allFragments != null) {
            for (Fragment fragment : allFragments) {
                fragment.onHiddenChanged(hidden);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass call runs before the two shared fields are assigned.
        super.onCreate(savedInstanceState);
        apiClient = AppController.getRequestClient();
        userPrefs = UserPreferences.getInstance(getContext());
    }
}
