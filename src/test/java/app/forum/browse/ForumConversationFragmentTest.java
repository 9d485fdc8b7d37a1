/*
 * Robolectric tests of the conversations section: paged listing with refresh, opening a
 * conversation as a view intent, the not-signed-in path to the sign-in screen, and sending a new
 * conversation through the compose activity and its result.
 */
package app.forum.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.el.androide.libre.R;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.base.support.AsyncLoadTask;

public class ForumConversationFragmentTest extends ForumTestBase {

    /**
     * Waits for the browse root to show its list, taps the last button of the section bar, then
     * waits until the fragment tagged Section is a conversation list whose load task has finished.
     */
    public ForumConversationFragment conversations() {
        waitFor(() -> shown(R.id.forum_browse_root_frame) instanceof ForumBrowseFragment
                && ((ForumBrowseFragment) shown(R.id.forum_browse_root_frame)).listView.getVisibility() == View.VISIBLE);
        ViewGroup bar = (ViewGroup) activity.findViewById(R.id.navigation_sections);
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("Section") instanceof ForumConversationFragment);
        ForumConversationFragment fragment = (ForumConversationFragment) activity.getSupportFragmentManager().findFragmentByTag("Section");
        waitFor(() -> fragment.loadTask != null && fragment.loadTask.getStatus() == AsyncLoadTask.TaskStatus.FINISHED);
        return fragment;
    }

    @Test
    public void listsTheUsersConversationsPageByPageAndRefreshes() {
        signIn("alice", "wonderland");
        start();
        ForumConversationFragment fragment = conversations();
        List<String> titles = rows(fragment.listView, R.id.conversationtitle);
        // The first page shows 20 conversations; the next check covers the starter names of the
        // first two.
        assertEquals(20, titles.size());
        assertEquals(Arrays.asList("Message 1", "Message 2"), titles.subList(0, 2));
        assertEquals(Arrays.asList("bob", "carol"), rows(fragment.listView, R.id.conversationauthor).subList(0, 2));
        // Row 0 gets a non-empty time; its icon ends with no controller while row 1's gets one,
        // following the participants data.
        assertFalse(((TextView) fragment.adapter.getView(0, null, fragment.listView).findViewById(R.id.conversationtime)).getText().toString().isEmpty());
        assertFalse(((SimpleDraweeView) fragment.adapter.getView(0, null, fragment.listView).findViewById(R.id.usericon)).hasController());
        assertTrue(((SimpleDraweeView) fragment.adapter.getView(1, null, fragment.listView).findViewById(R.id.usericon)).hasController());

        // Selecting past the last row loads the next page, taking the count from 20 to 22.
        fragment.listView.setSelection(fragment.adapter.getCount());
        waitFor(() -> fragment.adapter.getCount() == 22);

        // A copy of conversation 1 with a new id, title and the current time, expected at the top
        // after the menu refresh.
        Map<String, Object> conversation = new HashMap<String, Object>(server.find("conversations", "id", "1"));
        conversation.put("id", "99");
        conversation.put("title", "Fresh news");
        conversation.put("time", new Date());
        server.all("conversations").add(conversation);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> fragment.adapter.getCount() > 0);
        assertEquals("Fresh news", fragment.adapter.getItem(0).title);
        // The refreshed list pages again, now to 23 with the added item.
        fragment.listView.setSelection(fragment.adapter.getCount());
        waitFor(() -> fragment.adapter.getCount() == 23);
    }

    @Test
    public void tappingAConversationOpensIt() {
        signIn("alice", "wonderland");
        start();
        ForumConversationFragment fragment = conversations();
        rows(fragment.listView, R.id.conversationtitle);
        // Position 2 opens a view intent addressed to private message 2 on the forum site.
        shadowOf(fragment.listView).performItemClick(2);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().endsWith("/ucp.php?i=pm&mode=view&p=2"));
    }

    @Test
    public void notSignedInTheListShowsTheServersMessageAndNewOpensSignIn() {
        // Not signed in: the server's refusal text is toasted and the empty view shows.
        start();
        ForumConversationFragment fragment = conversations();
        assertEquals(View.VISIBLE, fragment.emptyView.getVisibility());
        assertEquals("Please sign in first.", ShadowToast.getTextOfLatestToast());
        // New conversation starts the sign-in activity instead of compose when nobody is signed
        // in.
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sendingANewConversationReloadsTheList() {
        signIn("alice", "wonderland");
        start();
        ForumConversationFragment fragment = conversations();
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        // Signed in, the menu starts compose for a result; the test builds that activity from the
        // same intent.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ForumNewConversationActivity compose = Robolectric.buildActivity(ForumNewConversationActivity.class, intent).setup().get();
        ((EditText) compose.findViewById(R.id.recipient)).setText("zed");
        ((EditText) compose.findViewById(R.id.subject)).setText("Lunch");
        ((EditText) compose.findViewById(R.id.text)).setText("Tomorrow at noon?");
        compose.findViewById(R.id.send).performClick();
        // An unknown recipient gets the server's message, and the compose screen stays open.
        waitFor(() -> "There is no user zed.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(compose.isFinishing());

        ((EditText) compose.findViewById(R.id.recipient)).setText("carol");
        compose.findViewById(R.id.send).performClick();
        waitFor(compose::isFinishing);
        // Hands the compose result back to the main activity, which must reload so the new subject
        // comes first.
        shadowOf(activity).receiveResult(intent, shadowOf(compose).getResultCode(), null);
        waitFor(() -> fragment.adapter.getCount() > 0);
        assertEquals("Lunch", fragment.adapter.getItem(0).title);
    }
}
