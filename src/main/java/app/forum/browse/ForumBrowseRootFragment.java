/*
 * Hosts the forum browser. Its layout supplies forum_browse_root_frame, into which it places the
 * first ForumBrowseFragment for the module, and where deeper levels are pushed through this
 * fragment's child manager. On resume it registers a ForumBrowseCallback with MainActivity.
 */
package app.forum.browse;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.el.androide.libre.R;

import app.core.callback.ForumBrowseCallback;
import app.base.util.ErrorLogger;

public class ForumBrowseRootFragment extends Fragment {

    public long moduleId;

    public ForumBrowseRootFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle data = getArguments();
        // ModuleId is read here, before onActivityCreated posts the runnable that passes it on.
        moduleId = data.getLong("ModuleId");

        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Posting with zero delay runs the transaction on a later message-loop pass; the
            // isAdded check skips it if the fragment has been detached by then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) return;

                    // A child already tagged ForumBrowseFragment, such as one the child manager
                    // restored, is kept. Otherwise a new one is added, retained across
                    // configuration changes and committed without failing when state is already
                    // saved.
                    if (getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") == null) {
                        final Fragment newFragment = new ForumBrowseFragment();
                        final Bundle args = new Bundle();
                        args.putLong("ModuleId", moduleId);
                        newFragment.setArguments(args);
                        newFragment.setRetainInstance(true);

                        final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                        transaction.replace(R.id.forum_browse_root_frame, newFragment, "ForumBrowseFragment");
                        // fragment open transition
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        transaction.commitAllowingStateLoss();
                    }
                }
            }, 0);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            setMenuVisibility(true);

            final MainActivity mainActivity = (MainActivity) getActivity();
            // Gives MainActivity a callback bound to this root fragment each time it resumes.
            mainActivity.setRootCallback(new ForumBrowseCallback(mainActivity, this));
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }
}
