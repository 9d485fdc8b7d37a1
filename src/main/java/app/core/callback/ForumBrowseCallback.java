package app.core.callback;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;

/** Takes the back key for a root fragment: goes up one level of its child back stack while it has one, with the bars shown again. */
public class ForumBrowseCallback {
    public MainActivity mainActivity;
    public Fragment rootFragment;

    public ForumBrowseCallback(MainActivity mainActivity, Fragment rootFragment) {
        this.mainActivity = mainActivity;
        this.rootFragment = rootFragment;
    }

    public boolean onBackPressed() {
        FragmentManager manager = rootFragment.getChildFragmentManager();
        if (manager.getBackStackEntryCount() == 0) {
            return false;
        }
        manager.popBackStack();
        mainActivity.showToolbar(null);
        mainActivity.app.uiController.showNavigationBar();
        return true;
    }
}
