/*
 * Builds the main screen: it selects the module, colours the toolbar from the theme, gives the
 * navigation bar to the UI controller and adds one button per section name. showSection turns a
 * section index into a root fragment with its arguments and clears the back callback, which a
 * topic list's root fragment sets again when it resumes. The back key goes to that callback first.
 * Picked topics and conversations open their forum web pages in another app.
 */
package com.appyet.activity;

import android.animation.Animator;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.el.androide.libre.R;

import app.base.constant.types.ForumDisplayMode;
import app.base.data.forum.ForumList;
import app.base.service.ServiceResponse;
import app.core.callback.ForumBrowseCallback;
import app.forum.browse.ForumBrowseFragment;
import app.forum.browse.ForumBrowseRootFragment;
import app.forum.browse.ForumConversationFragment;
import app.forum.browse.ForumTopicFragment;
import app.forum.browse.ForumTopicRootFragment;

/** The app's start: a toolbar, a navigation bar of sections, and the section shown below them. */
public class MainActivity extends AppCompatActivity implements ForumBrowseFragment.ForumSelectListener,
        ForumTopicFragment.TopicSelectedListener, ForumConversationFragment.OnConversationSelectedListener {

    /** The forum module this app shows. */
    public static final long MODULE_ID = 1;

    /** What each section of R.array.sections shows: the forum tree (Browse), then topic lists; the conversations last. */
    public static final ForumDisplayMode[] SECTION_MODES = {ForumDisplayMode.Browse, ForumDisplayMode.Subscribed,
            ForumDisplayMode.Unread, ForumDisplayMode.Timeline, ForumDisplayMode.Participated,
            ForumDisplayMode.StartedBy, ForumDisplayMode.RepliedBy};

    public ApplicationContext app;
    public Toolbar toolbar;
    public View appBar;
    public boolean toolbarShown = true;
    public ForumBrowseCallback rootCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        app = (ApplicationContext) getApplicationContext();
        app.moduleManager.selectModule(MODULE_ID);

        appBar = findViewById(R.id.app_bar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // parseColor throws on a stored action_bar_color that is not a valid colour string.
        toolbar.setBackgroundColor(Color.parseColor(app.themeManager.getTheme().ActionBarBgColor));
        setSupportActionBar(toolbar);
        // Kept on the shared controller so the back callback and other screens can show and hide
        // the bar.
        app.uiController.navigationBar = findViewById(R.id.navigation_bar);

        ViewGroup sections = (ViewGroup) findViewById(R.id.navigation_sections);
        String[] names = getResources().getStringArray(R.array.sections);
        for (int i = 0; i < names.length; i++) {
            // Copied to a final local so each button's listener keeps its own index.
            final int section = i;
            Button button = new Button(this);
            button.setText(names[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSection(section);
                }
            });
            sections.addView(button);
        }

        // After a restore, the fragment manager brings back the shown section, so a section is
        // only added on a fresh start.
        if (savedInstanceState == null) {
            showSection(0);
        }
    }

    public void showSection(int section) {
        Bundle args = new Bundle();
        Fragment fragment;
        // Index one past SECTION_MODES is the conversations: with seven modes, index 7, while 0 to
        // 6 map to modes. R.array.sections thus needs exactly one more entry than SECTION_MODES.
        if (section == SECTION_MODES.length) {
            args.putLong("ARG_MODULE_ID", MODULE_ID);
            fragment = new ForumConversationFragment();
        } else if (SECTION_MODES[section] == ForumDisplayMode.Browse) {
            // The browse root reads its module id under a different key from the other sections.
            args.putLong("ModuleId", MODULE_ID);
            fragment = new ForumBrowseRootFragment();
        } else {
            // the signed-in user, or the one who signs in with the stored name
            ForumList forum = app.forumService.getForumList(MODULE_ID);
            args.putLong("ARG_MODULE_ID", MODULE_ID);
            args.putSerializable("ARG_DISPLAY_MODE", SECTION_MODES[section]);
            // The signed-in name, else the stored one, which is null when no sign-in was saved.
            args.putString("ARG_USER_NAME", forum.isLoggedIn() ? forum.userName : app.credentials.getUsername(forum));
            args.putString("ARG_USER_ID", forum.userId);
            fragment = new ForumTopicRootFragment();
        }
        fragment.setArguments(args);

        // Cleared before the swap so back does not reach the old section's callback; a topic root
        // sets its own in onResume.
        rootCallback = null;
        // One tag and no back stack entry: the new section replaces the old, and back leaves the
        // activity rather than returning to an earlier section.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, "Section").commit();
    }

    public void setRootCallback(ForumBrowseCallback callback) {
        rootCallback = callback;
    }

    @Override
    public void onBackPressed() {
        // The callback returns false when its child back stack is empty, and the activity then
        // handles back normally.
        if (rootCallback != null && rootCallback.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    public boolean isToolbarShown() {
        return toolbarShown;
    }

    public void hideToolbar(Animator.AnimatorListener listener) {
        toolbarShown = false;
        // Slides the app bar up by the toolbar's height; the flag changes at once, before the
        // animation ends.
        appBar.animate().translationY(-toolbar.getHeight()).setListener(listener);
    }

    public void showToolbar(Animator.AnimatorListener listener) {
        toolbarShown = true;
        // A null listener, as the back callback passes, clears any listener left from an earlier
        // animation on this view.
        appBar.animate().translationY(0).setListener(listener);
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        // The announcement flag comes from the last picked item in the shared navigation state, so
        // that item must be set before a topic is opened; the title argument is not used by the
        // address builder.
        app.openUrl(ServiceResponse.buildShareText(app.forumService.getForumList(moduleId), topicId, null, forumId,
                app.navigation.selectedItem.announcement));
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        // Opens the conversation's private message page on the forum site.
        app.openUrl(app.forumService.getForumList(moduleId).url + "ucp.php?i=pm&mode=view&p=" + conversationId);
    }
}
