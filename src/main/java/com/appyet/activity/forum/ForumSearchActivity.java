/*
 * Shows search results: it makes a bare frame the layout, titles the screen with the query, and
 * places a ForumTopicFragment in Search mode in that frame, with the module and query from its
 * intent. Picked topics open their web pages.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.el.androide.libre.R;

import app.base.constant.types.ForumDisplayMode;
import app.base.service.ServiceResponse;
import app.forum.browse.ForumTopicFragment;

/** The topics that match a query: ForumTopicFragment in Search mode. */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.TopicSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frame = new FrameLayout(this);
        // Gets the same id as the main screen's frame so the fragment can be placed by that id.
        frame.setId(R.id.content_frame);
        setContentView(frame);
        String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
        setTitle(query);

        // On a restore the fragment manager recreates the fragment, so it is added only on first
        // creation.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            args.putString("ARG_SEARCH_QUERY", query);
            args.putSerializable("ARG_DISPLAY_MODE", ForumDisplayMode.Search);
            Fragment fragment = new ForumTopicFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        }
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        ApplicationContext app = (ApplicationContext) getApplicationContext();
        // Reads the announcement flag from the last picked item in the shared navigation state, so
        // that item must be set first.
        app.openUrl(ServiceResponse.buildShareText(app.forumService.getForumList(moduleId), topicId, null, forumId,
                app.navigation.selectedItem.announcement));
    }
}
