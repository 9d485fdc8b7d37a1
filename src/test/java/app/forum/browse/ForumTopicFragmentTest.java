/*
 * Checks the topic list fragment in each navigation section: paging, refresh, opening a forum or
 * topic, long-press actions and server errors, all against the local forum server. section() taps
 * the bar button at the index of the mode in activity.SECTION_MODES, then waits until the topic
 * root frame shows a ForumTopicFragment in that mode. Several tests change server data in the
 * middle of the test through server.find and server.userList, which return the server's own maps
 * and lists rather than copies. They then check how the app reacts when it reloads.
 */
package app.forum.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.el.androide.libre.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.base.constant.types.ForumDisplayMode;
import app.base.support.AsyncLoadTask;

public class ForumTopicFragmentTest extends ForumTestBase {

    public ForumTopicFragment section(ForumDisplayMode mode) {
        ViewGroup bar = (ViewGroup) activity.findViewById(R.id.navigation_sections);
        // A mode missing from SECTION_MODES gives index -1, and getChildAt(-1) returns null, so
        // the click throws.
        bar.getChildAt(Arrays.asList(activity.SECTION_MODES).indexOf(mode)).performClick();
        // Checking displayMode as well matters because the previous section's fragment is also a
        // ForumTopicFragment.
        waitFor(() -> shown(R.id.forum_topic_root_frame) instanceof ForumTopicFragment
                && ((ForumTopicFragment) shown(R.id.forum_topic_root_frame)).displayMode == mode);
        return shown(R.id.forum_topic_root_frame);
    }

    public List<String> rows(ForumTopicFragment fragment) {
        // Both ids are used because the Subscribed section mixes forum rows, which use title, with
        // topic rows, which use topictitle.
        return rows(fragment.listView, R.id.topictitle, R.id.title);
    }

    @Test
    public void eachSectionListsItsTopicsAPageAtATime() {
        signIn("alice", "wonderland");
        start();
        // The two forum names come before the subscribed topics.
        assertEquals(Arrays.asList("Help", "Off topic", "Favourite books", "How to ask a good question"),
                rows(section(ForumDisplayMode.Subscribed)));
        assertEquals(Arrays.asList("Holiday pictures", "Favourite books", "Cannot sign in"), rows(section(ForumDisplayMode.Unread)));
        List<String> timeline = rows(section(ForumDisplayMode.Timeline));
        // Only the first page is loaded: 20 of the 32 topics that the paging test reaches in the
        // end.
        assertEquals(20, timeline.size());
        assertEquals(Arrays.asList("Holiday pictures", "Favourite books", "How to ask a good question"), timeline.subList(0, 3));
        List<String> participated = rows(section(ForumDisplayMode.Participated));
        assertEquals(17, participated.size());
        assertEquals(Arrays.asList("Favourite books", "How to ask a good question", "Weekly news 25"), participated.subList(0, 3));
        List<String> started = rows(section(ForumDisplayMode.StartedBy));
        assertEquals(15, started.size());
        // The first and last of the 15 topics the user started, newest first.
        assertEquals(Arrays.asList("Weekly news 25", "Cannot sign in"), Arrays.asList(started.get(0), started.get(14)));
        assertEquals(Arrays.asList("Favourite books", "How to ask a good question"), rows(section(ForumDisplayMode.RepliedBy)));
    }

    @Test
    public void aSubscribedForumOpensItsTopicsOrItsTreeAndBackReturns() {
        signIn("alice", "wonderland");
        start();
        ForumTopicFragment subscribed = section(ForumDisplayMode.Subscribed);
        rows(subscribed);
        shadowOf(subscribed.listView).performItemClick(2);
        // Waits until the frame holds a different fragment, meaning the forum's topic list
        // replaced the section list.
        waitFor(() -> shown(R.id.forum_topic_root_frame) != subscribed);
        assertEquals(Arrays.asList("Holiday pictures", "Favourite books"), rows((ForumTopicFragment) shown(R.id.forum_topic_root_frame)));
        activity.onBackPressed();
        // Identity rather than equality: back must restore the same fragment instance, not a new
        // one.
        waitFor(() -> shown(R.id.forum_topic_root_frame) == subscribed);

        shadowOf(subscribed.listView).performItemClick(1);
        // A forum with subforums opens as a tree in the browse frame instead of a topic list.
        waitFor(() -> shown(R.id.forum_browse_root_frame) instanceof ForumBrowseFragment);
        assertEquals(Arrays.asList("Help", "Help archive"), rows(((ForumBrowseFragment) shown(R.id.forum_browse_root_frame)).listView, R.id.title));
        activity.onBackPressed();
        // Back empties the browse frame completely, and shown() then gives null.
        waitFor(() -> shown(R.id.forum_browse_root_frame) == null);
    }

    public void scrollToTheEnd(ForumTopicFragment fragment) {
        // Selecting one past the last row scrolls to the end, which should start loading the next
        // page.
        fragment.listView.setSelection(fragment.adapter.getCount());
        waitFor(() -> fragment.loadTask.getStatus() == AsyncLoadTask.TaskStatus.FINISHED);
    }

    @Test
    public void aFailedPageOrARefreshLeavesTheNextPageToLoad() {
        start();
        ForumTopicFragment timeline = section(ForumDisplayMode.Timeline);
        rows(timeline);
        // With the author pointing at no user, the server's topic list fails when it reads that
        // author's name. The whole list is built before paging, so every timeline page request
        // fails, not just the one holding topic 600.
        Map<String, Object> topic = server.find("topics", "id", "600");
        // put returns the old author, which is kept so it can be restored below.
        Object author = topic.put("author", "no such user");
        scrollToTheEnd(timeline);
        // After the failed page the empty view shows and loading is false.
        assertEquals(View.VISIBLE, timeline.emptyView.getVisibility());
        assertFalse(timeline.loading);
        topic.put("author", author);

        // the first refresh comes after the failed page, the second after the last page
        for (int refresh = 0; refresh < 2; refresh++) {
            // Each refresh starts again from the first page, and scrolling to the end must load
            // the rest, up to 32 rows: more than the first page of 20, so at least one more page.
            shadowOf(activity).clickMenuItem(R.id.menu_refresh);
            waitFor(() -> !timeline.loading);
            scrollToTheEnd(timeline);
            waitFor(() -> timeline.adapter.getCount() == 32);
        }
    }

    @Test
    public void tappingATopicOpensIt() {
        start();
        ForumTopicFragment timeline = section(ForumDisplayMode.Timeline);
        rows(timeline);
        shadowOf(timeline.listView).performItemClick(2);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Opening a topic starts a view intent on its web address rather than an activity inside
        // the app.
        assertTrue(intent.getDataString().endsWith("/viewtopic.php?f=6&t=600"));
    }

    @Test
    public void longPressSubscribesAndSharesThatTopic() {
        signIn("alice", "wonderland");
        start();
        ForumTopicFragment unread = section(ForumDisplayMode.Unread);
        rows(unread);
        // The server's own list of topic ids that user 1 subscribes to, so the wait below sees the
        // change when the app's request arrives.
        List<Object> subscribed = server.userList("subscriptions", server.find("users", "id", "1"), "topics");
        assertFalse(subscribed.contains("601"));

        AlertDialog menu = contextMenu(unread.listView, 1);
        assertEquals("Holiday pictures", shadowOf(menu).getTitle().toString());
        choose(menu, "Subscribe");
        View icon = unread.listView.getChildAt(1 - unread.listView.getFirstVisiblePosition()).findViewById(R.id.subscribe_icon);
        // Checked before waiting on the server and with no idle in between, so the row must show
        // the icon before any answer from the server has been handled.
        assertEquals(View.VISIBLE, icon.getVisibility());
        waitFor(() -> subscribed.contains("601"));

        choose(contextMenu(unread.listView, 1), "Share");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Holiday pictures", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text is the title, a blank line, then the topic address with t=601; the ? is
        // escaped for the regular expression.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).matches("Holiday pictures\n\nhttp://.*/viewtopic.php\\?f=6&t=601"));
    }

    @Test
    public void refreshInSubscribedDropsTheCachedForums() {
        signIn("alice", "wonderland");
        start();
        ForumTopicFragment subscribed = section(ForumDisplayMode.Subscribed);
        rows(subscribed);
        // Unsubscribes forum 6 on the server directly, so only a real refetch can show the change.
        server.userList("subscriptions", server.find("users", "id", "1"), "forums").remove("6");
        // Lets the first load finish so that the refresh is not racing it.
        waitFor(() -> subscribed.loadTask.getStatus() == AsyncLoadTask.TaskStatus.FINISHED);

        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> !subscribed.loading);
        // "Off topic" is gone from the list, so the refresh fetched the forums again instead of
        // reusing the earlier ones.
        assertEquals(Arrays.asList("Help", "Favourite books", "How to ask a good question"), rows(subscribed));
    }

    @Test
    public void startedByAnUnknownUserShowsTheServersMessage() {
        // The server knows no user by this name, so each call is answered as if signed out.
        signIn("zed", "secret");
        start();
        ForumTopicFragment started = section(ForumDisplayMode.StartedBy);
        waitFor(() -> started.emptyView.getVisibility() == View.VISIBLE);
        // The server looks up the name, then the last parameter as an id; with neither found it
        // answers false with this text, which the app shows as a toast while leaving the adapter
        // unset.
        assertEquals("There is no user zed.", ShadowToast.getTextOfLatestToast());
        assertNull(started.adapter);
    }
}
