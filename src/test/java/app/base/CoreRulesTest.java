/*
 * JUnit checks, run on ForumTestBase's app and server, of rules that cut across the app: bar text
 * contrast, share-link form, cancelled tasks, sign-in without credentials together with forum-tree
 * parent marking, and pull-to-refresh and back-key handling at the browse root.
 */
package app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.appyet.activity.MainActivity;
import com.el.androide.libre.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import app.base.data.forum.ForumItem;
import app.base.data.forum.ForumList;
import app.base.service.ServiceResponse;
import app.base.support.AsyncLoadTask;
import app.base.util.ColorUtils;
import app.forum.browse.ForumBrowseFragment;
import app.forum.browse.ForumTestBase;

public class CoreRulesTest extends ForumTestBase {

    @Test
    public void barTextContrastsWithTheBar() {
        // #3F51B5 is (0.299·63 + 0.587·81 + 0.114·181)/255 ≈ 0.34, below 0.5, so -1; #FFEB3B works
        // out to about 0.87, so 1.
        assertEquals(-1, ColorUtils.getContrastLevel("#3F51B5"));
        assertEquals(1, ColorUtils.getContrastLevel("#FFEB3B"));
        assertEquals("#FFFFFF", app.themeManager.getTheme().ActionBarTextColor);
        // commit writes synchronously, so the next theme read sees the white bar and must pick
        // dark text.
        app.settings.edit().putString("action_bar_color", "#FFFFFF").commit();
        assertEquals("#212121", app.themeManager.getTheme().ActionBarTextColor);
    }

    @Test
    public void aTopicsAddressHasItsForumUnlessItIsAnAnnouncement() {
        ForumList forum = new ForumList(1, "http://forum.test/");
        assertEquals("http://forum.test/viewtopic.php?f=6&t=600", ServiceResponse.buildShareText(forum, "600", "x", "6", false));
        // The announcement flag drops the forum parameter even though forum id 2 is passed.
        assertEquals("http://forum.test/viewtopic.php?t=100", ServiceResponse.buildShareText(forum, "100", "x", "2", true));
    }

    @Test
    public void aCancelledTaskRunsNothingAfterItsStart() {
        AtomicBoolean ran = new AtomicBoolean();
        AsyncLoadTask<Void, Void, Void> task = new AsyncLoadTask<Void, Void, Void>() {
            @Override
            public void onPreExecute() {
                // Cancelling before the background step begins must skip doInBackground, yet the
                // task still has to reach FINISHED for waitFor to return.
                cancel(false);
            }

            @Override
            public Void doInBackground(Void... params) {
                ran.set(true);
                return null;
            }
        };
        task.execute();
        waitFor(() -> task.getStatus() == AsyncLoadTask.TaskStatus.FINISHED);
        assertFalse(ran.get());
    }

    @Test
    public void signInWithoutAStoredNameAsksNothingAndTheTreeMarksParents() throws Exception {
        // With the server stopped any network attempt would throw, so a plain failure result shows
        // login asked nothing.
        server.stop();
        app.moduleManager.selectModule(1);
        assertFalse(app.forumService.login(null, null).success);

        ForumList list = app.forumService.getForumList(1);
        list.forums = new ArrayList<ForumItem>();
        list.forumCache = new HashMap<String, ForumItem>();
        // Forum 1 hangs off -1, which is not in the cache, and forum 2 is its child.
        for (String[] f : new String[][]{{"1", "-1"}, {"2", "1"}}) {
            ForumItem item = new ForumItem();
            item.id = f[0];
            item.parentId = f[1];
            list.forums.add(item);
            list.forumCache.put(item.id, item);
        }
        app.forumService.notifyChanged(1);
        assertTrue(app.forumService.getForumItem(1, "1").hasChildren);
        assertFalse(app.forumService.getForumItem(1, "2").hasChildren);
        app.forumService.clearForumItems(1);
        assertNull(app.forumService.getForumItem(1, "1"));
    }

    @Test
    public void aPullRefreshesOnlyFromAShownListAtItsTopAndBackAtTheRootLeaves() {
        MainActivity activity = start();
        waitFor(() -> shown(R.id.forum_browse_root_frame) instanceof ForumBrowseFragment);
        ForumBrowseFragment root = shown(R.id.forum_browse_root_frame);
        rows(root.listView, R.id.title);
        // With rows shown at the top the list cannot scroll up, so a pull may refresh; with list
        // and empty view both gone the check returns true and blocks the pull.
        assertFalse(root.swipeRefresh.canChildScrollUp());
        root.listView.setVisibility(View.GONE);
        root.emptyView.setVisibility(View.GONE);
        assertTrue(root.swipeRefresh.canChildScrollUp());

        // At the root the child back stack is empty, so the callback declines and the activity's
        // own back handling finishes it.
        assertFalse(activity.rootCallback.onBackPressed());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
