/*
 * Drives MainActivity under Robolectric against the local forum server to check three flows:
 * searching from the forum tree, from a topic list and from the app-bar field; posting a new
 * topic, which goes through sign-in first; and signing in with a wrong and then a right password.
 * Helpers open whichever activity the app last started, after checking that its component is the
 * expected class. Every step is followed by waitFor, because loads run on background threads while
 * the main looper stays paused. Each test keeps one topics fragment across sign-in, refresh and
 * the new-topic result, and reads its loading flag and adapter directly.
 */
package app.forum.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.el.androide.libre.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;


public class ForumSearchSignInNewTopicTest extends ForumTestBase {

    public <T extends Activity> T open(Class<T> type, Intent intent) {
        // Checking the target class first makes a wrong navigation fail as a clear mismatch rather
        // than later in set-up; a null intent (nothing started) or one with no component fails
        // here with an exception instead.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Lists the topics that a submitted query opens ForumSearchActivity with. */
    public List<String> searched(androidx.appcompat.widget.SearchView searchView, String query) {
        // Passing true submits the query, and the started ForumSearchActivity intent is then taken
        // from the shadow's queue, so each call consumes exactly one started activity.
        searchView.setQuery(query, true);
        ForumSearchActivity search = open(ForumSearchActivity.class, shadowOf(app).getNextStartedActivity());
        ForumTopicFragment results = (ForumTopicFragment) search.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Requiring loadTask as well means the wait cannot pass before any load has begun,
        // whatever the loading flag holds at that moment.
        waitFor(() -> results.loadTask != null && !results.loading);
        // A hidden list gives null rather than an empty list, and the "nothing like this" search
        // below relies on that.
        return results.listView.getVisibility() == View.VISIBLE ? rows(results.listView, R.id.topictitle) : null;
    }

    public ForumTopicFragment openOffTopic() {
        waitFor(() -> shown(R.id.forum_browse_root_frame) instanceof ForumBrowseFragment);
        ForumBrowseFragment root = shown(R.id.forum_browse_root_frame);
        // performItemClick takes a list position, while indexOf counts only rows that produced
        // title text, so the +1 covers one leading position without a title; if the title were
        // missing, -1 + 1 would click position 0 rather than fail.
        shadowOf(root.listView).performItemClick(rows(root.listView, R.id.title).indexOf("Off topic") + 1);
        waitFor(() -> shown(R.id.forum_browse_root_frame) instanceof ForumTopicFragment);
        ForumTopicFragment topics = shown(R.id.forum_browse_root_frame);
        // Called only for its wait: the list must be visible with an adapter before the fragment
        // is returned; the titles are discarded.
        rows(topics.listView, R.id.topictitle);
        return topics;
    }

    public void signInWith(String user, String password) {
        // Clearing old toasts keeps an earlier toast, such as one from a previous failed attempt,
        // from ending the wait below at once.
        ShadowToast.reset();
        ForumSignInActivity signIn = open(ForumSignInActivity.class, shadowOf(app).getNextStartedActivity());
        ((EditText) signIn.findViewById(R.id.user_name)).setText(user);
        ((EditText) signIn.findViewById(R.id.password)).setText(password);
        signIn.findViewById(R.id.sign_in).performClick();
        // Ends on either outcome, the screen finishing or any toast appearing, so callers must
        // assert which one happened.
        waitFor(() -> signIn.isFinishing() || ShadowToast.getLatestToast() != null);
    }

    @Test
    public void searchFromTheTreeATopicListAndTheAppBarField() {
        start();
        waitFor(() -> shown(R.id.forum_browse_root_frame) instanceof ForumBrowseFragment);
        ForumBrowseFragment root = shown(R.id.forum_browse_root_frame);
        waitFor(() -> root.searchView != null);
        // The server lower-cases both the query and title plus content and matches substrings, so
        // "weekly news 2" matches 20 to 25 and 2 itself, seven in all, listed newest first.
        assertEquals(Arrays.asList("Weekly news 25", "Weekly news 24", "Weekly news 23", "Weekly news 22", "Weekly news 21",
                "Weekly news 20", "Weekly news 2"), searched(root.searchView, "weekly news 2"));

        ForumTopicFragment topics = openOffTopic();
        waitFor(() -> topics.searchView != null);
        // The upper-case query still matches, because the match ignores case.
        assertEquals(Arrays.asList("Favourite books"), searched(topics.searchView, "BOOKS"));
        assertEquals(null, searched(topics.searchView, "nothing like this"));

        // commit writes synchronously, so the setting is stored before the next start() builds a
        // new MainActivity that reads it.
        app.settings.edit().putInt("search_placement", 2).commit();
        start();
        TextView field = (TextView) activity.findViewById(R.id.app_bar_search);
        waitFor(() -> field.getVisibility() == View.VISIBLE && ((ForumBrowseFragment) shown(R.id.forum_browse_root_frame)).searchView != null);
        field.performClick();
        ForumBrowseFragment again = shown(R.id.forum_browse_root_frame);
        // Tapping the app-bar field should expand the root fragment's search action view, which
        // makes its searchView usable.
        assertTrue(again.searchItem.isActionViewExpanded());
        assertEquals(Arrays.asList("Cannot sign in"), searched(again.searchView, "sign in"));
    }

    @Test
    public void newThreadSignsInFirstThenPostsAndTheListShowsIt() {
        start();
        ForumTopicFragment topics = openOffTopic();
        shadowOf(activity).clickMenuItem(R.id.menu_new_thread);
        signInWith("alice", "wonderland");

        topics.fab.performClick();
        // The same request intent is handed back to receiveResult later so that the shadow can
        // match the result to its request code.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ForumNewTopicActivity newTopic = open(ForumNewTopicActivity.class, intent);
        ((EditText) newTopic.findViewById(R.id.subject)).setText("Board games");
        ((EditText) newTopic.findViewById(R.id.text)).setText("Which ones do you play?");
        newTopic.findViewById(R.id.send).performClick();
        waitFor(newTopic::isFinishing);
        // 1 is Activity.RESULT_FIRST_USER, not RESULT_OK, which is -1.
        assertEquals(1, shadowOf(newTopic).getResultCode());

        shadowOf(activity).receiveResult(intent, 1, null);
        // The count of 3 includes the new topic; it comes first because the server stamps new
        // topics with the current time and sorts topics newest first.
        waitFor(() -> !topics.loading && topics.adapter.getCount() == 3);
        assertEquals("Board games", rows(topics.listView, R.id.topictitle).get(0));
    }

    @Test
    public void signInRefusesAWrongPasswordAndTheRightOneShowsUserFeatures() {
        start();
        ForumTopicFragment topics = openOffTopic();
        shadowOf(activity).clickMenuItem(R.id.menu_new_thread);
        signInWith("alice", "rabbit");
        // The server's login answer is false with this text, and the app shows that text as a
        // toast.
        assertEquals("Wrong user name or password.", ShadowToast.getTextOfLatestToast());
        assertFalse(topics.forum.isLoggedIn());

        shadowOf(activity).clickMenuItem(R.id.menu_new_thread);
        signInWith("alice", "wonderland");
        assertTrue(topics.forum.isLoggedIn());
        // Reloading makes the server answer as the signed-in user, so is_subscribed and new_post
        // are filled per user instead of false.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> !topics.loading);
        AlertDialog menu = contextMenu(topics.listView, 1);
        assertEquals("Subscribe", menu.getListView().getAdapter().getItem(0).toString());
        // The row is built fresh with no recycled view, so its colour comes from the reloaded
        // data.
        View row = topics.adapter.getView(0, null, topics.listView);
        assertEquals(app.getColor(R.color.theme_light_footer), ((TextView) row.findViewById(R.id.topictitle)).getCurrentTextColor());
    }
}
