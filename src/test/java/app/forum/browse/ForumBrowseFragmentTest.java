/*
 * Robolectric tests of forum browsing in the root frame: walking the tree down to a topic list and
 * back, paging topics, opening a forum's link, refreshing after the test server gains data, the
 * empty view on an unreachable server, and bar hiding with a readable title.
 */
package app.forum.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import app.base.support.AsyncLoadTask;

import com.el.androide.libre.R;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ForumBrowseFragmentTest extends ForumTestBase {

    /**
     * Fragment transactions land asynchronously, so it polls until the root frame holds a browse
     * fragment before returning it.
     */
    public ForumBrowseFragment browse() {
        waitFor(() -> shown(R.id.forum_browse_root_frame) instanceof ForumBrowseFragment);
        return shown(R.id.forum_browse_root_frame);
    }

    /**
     * The list view position is one past the index in rows(), hence the + 1; it then waits until
     * the frame holds a different fragment.
     */
    public void open(ForumBrowseFragment fragment, String name) {
        int index = rows(fragment.listView, R.id.title).indexOf(name);
        shadowOf(fragment.listView).performItemClick(index + 1);
        waitFor(() -> shown(R.id.forum_browse_root_frame) != fragment);
    }

    @Test
    public void browsesTheTreeDownToTopicsAndBackUp() {
        start();
        ForumBrowseFragment root = browse();
        assertEquals(Arrays.asList("General", "Project site", "Off topic"), rows(root.listView, R.id.title));

        open(root, "General");
        ForumBrowseFragment general = browse();
        assertEquals(Arrays.asList("News and Announcements", "Help"), rows(general.listView, R.id.title));

        // a forum with children lists itself first, then its children
        open(general, "Help");
        assertEquals(Arrays.asList("Help", "Help archive"), rows(browse().listView, R.id.title));
        // Back pops the child back stack to the General listing, whose forumId is 1.
        activity.onBackPressed();
        waitFor(() -> shown(R.id.forum_browse_root_frame) instanceof ForumBrowseFragment
                && ((ForumBrowseFragment) shown(R.id.forum_browse_root_frame)).forumId.equals("1"));

        open(browse(), "News and Announcements");
        // News and Announcements opens a topic list in the same frame rather than another forum
        // listing.
        ForumTopicFragment topics = shown(R.id.forum_browse_root_frame);
        List<String> titles = rows(topics.listView, R.id.topictitle);
        assertEquals(22, titles.size());
        assertEquals(Arrays.asList("Read this first", "Roadmap for next year", "Weekly news 25"), titles.subList(0, 3));

        // Selecting past the last row triggers the next page, growing the adapter from 22 to 27
        // and ending with the oldest weekly item.
        topics.listView.setSelection(topics.adapter.getCount());
        waitFor(() -> topics.adapter.getCount() == 27);
        assertEquals("Weekly news 1", topics.adapter.getItem(26).title);

        // Two backs: topic list to General, then General to the root listing, whose forumId is -1.
        activity.onBackPressed();
        activity.onBackPressed();
        waitFor(() -> ((ForumBrowseFragment) shown(R.id.forum_browse_root_frame)).forumId.equals("-1"));
    }

    @Test
    public void aForumWithALinkOpensIt() {
        start();
        ForumBrowseFragment root = browse();
        // Project site carries a url, so a tap starts a view intent for it instead of navigating.
        shadowOf(root.listView).performItemClick(rows(root.listView, R.id.title).indexOf("Project site") + 1);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/", intent.getDataString());
    }

    @Test
    public void refreshFromTheMenuAndByPullingShowsWhatTheServerAdded() {
        start();
        ForumBrowseFragment root = browse();
        rows(root.listView, R.id.title);
        Map<String, Object> forum = new HashMap<String, Object>();
        forum.put("id", "7");
        forum.put("parent", "-1");
        forum.put("name", "Market");
        // Added straight to the server's data after the first load, so only a reload can show it.
        server.all("forums").add(forum);

        // The menu refresh must refetch the tree for the new forum to appear.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> rows(root.listView, R.id.title).contains("Market"));

        open(root, "Market");
        ForumTopicFragment topics = shown(R.id.forum_browse_root_frame);
        // The new forum has no topics yet, so the empty view shows.
        waitFor(() -> topics.emptyView.getVisibility() == View.VISIBLE);
        Map<String, Object> topic = new HashMap<String, Object>(server.find("topics", "id", "600"));
        topic.put("id", "700");
        topic.put("forum", "7");
        topic.put("title", "Selling a bike");
        server.all("topics").add(topic);
        // Waits for the first load to end, so that onRefresh starts a fresh fetch that sees the
        // added topic.
        waitFor(() -> topics.loadTask.getStatus() == AsyncLoadTask.TaskStatus.FINISHED);

        topics.onRefresh();
        assertEquals(Arrays.asList("Selling a bike"), rows(topics.listView, R.id.topictitle));
    }

    @Test
    public void anUnreachableServerShowsTheEmptyViewAndTheErrorMessage() {
        // Stopped before start, so the very first load fails.
        server.stop();
        start();
        ForumBrowseFragment root = browse();
        waitFor(() -> root.emptyView.getVisibility() == View.VISIBLE);
        // On failure the list hides, the empty view shows, and the standard error text is toasted.
        assertEquals(View.GONE, root.listView.getVisibility());
        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scrollingHidesAndShowsTheBarsAndTheTitleIsReadable() {
        start();
        ForumBrowseFragment root = browse();
        rows(root.listView, R.id.title);

        // Scrolling up hides both the toolbar and the navigation bar; scrolling down restores
        // them.
        root.onUpOrCancelMotionEvent(ScrollState.UP);
        assertFalse(activity.isToolbarShown());
        assertEquals(View.GONE, activity.findViewById(R.id.navigation_bar).getVisibility());
        root.onUpOrCancelMotionEvent(ScrollState.DOWN);
        assertTrue(activity.isToolbarShown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.navigation_bar).getVisibility());

        CharSequence title = activity.getSupportActionBar().getTitle();
        assertEquals(app.getString(R.string.module_name), title.toString());
        // The title's colour comes from a ForegroundColorSpan: white here, and not the bar's own
        // background colour.
        int color = ((Spanned) title).getSpans(0, title.length(), ForegroundColorSpan.class)[0].getForegroundColor();
        assertEquals(Color.WHITE, color);
        assertNotEquals(Color.parseColor(app.themeManager.getTheme().ActionBarBgColor), color);
    }
}
