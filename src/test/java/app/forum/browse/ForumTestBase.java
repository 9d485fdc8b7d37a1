/*
 * Sets up the forum UI tests. Before each test a fresh server is loaded from the data file and
 * started on a loopback port, and its address is written to the app's forum_url setting, so the
 * MainActivity that start() builds later talks to it; the server is stopped after each test. With
 * the looper paused, nothing posted to the main thread runs until a test idles it, which waitFor
 * does in a polling loop while background work runs on real threads. The remaining helpers read
 * the fragment shown in a section frame, collect row texts, and open and pick from a list's
 * context menu.
 */
package app.forum.browse;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import forumserver.ForumServer;

/** Starts the forum stand-in in-process, points the app's forum address at it and starts MainActivity. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class ForumTestBase {
    /**
     * A new instance per test, so the subscriptions, topics and read marks one test changes do not
     * leak into the next.
     */
    public ForumServer server;
    public ApplicationContext app;
    public MainActivity activity;

    @Before
    public void startServer() throws Exception {
        // A relative path, resolved against the test process's working directory.
        server = new ForumServer(new File("stubs/forum.json"));
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // as on a device: an activity started from outside an activity needs FLAG_ACTIVITY_NEW_TASK
        app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.P;
        // start() binds a free port and returns the address; commit stores it synchronously before
        // any activity reads it.
        app.settings.edit().putString("forum_url", server.start()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    public void signIn(String user, String password) {
        // Stores the credentials without contacting the server, and the tests call it before
        // start(). The server checks the password on every call and treats a wrong pair or an
        // unknown name as signed out.
        app.credentials.save(app.forumService.getForumList(MainActivity.MODULE_ID), user, password);
    }

    public MainActivity start() {
        // Each call builds a new MainActivity and replaces the activity field that shown,
        // contextMenu and the tests use.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    /** Runs the main looper until the condition holds; background tasks run on real threads meanwhile. */
    public void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling before the check lets results posted by background threads run, so the
            // condition sees them.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition that first holds on the
            // last poll still passes.
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // The short sleep gives the background threads time between polls without
                // busy-waiting.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The fragment shown in a frame of the section's root fragment. */
    @SuppressWarnings("unchecked")
    public <T extends Fragment> T shown(int frameId) {
        // Throws a NullPointerException if no fragment is tagged "Section" yet.
        Fragment root = activity.getSupportFragmentManager().findFragmentByTag("Section");
        // Gives null when the frame is empty, and the back-navigation test waits for exactly that.
        return (T) root.getChildFragmentManager().findFragmentById(frameId);
    }

    /** Waits for a list to be shown and loaded, then gives the text of each row's first view with one of the ids. */
    public List<String> rows(ListView list, int... textIds) {
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null);
        List<String> texts = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        // Builds every row from the adapter with no recycled view, so rows scrolled off screen are
        // read too.
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // The first id in textIds order that finds a TextView wins. A row with none adds
            // nothing, so list indices can be lower than list positions.
            for (int id : textIds) {
                View text = row == null ? null : row.findViewById(id);
                if (text instanceof android.widget.TextView) {
                    texts.add(((android.widget.TextView) text).getText().toString());
                    break;
                }
            }
        }
        return texts;
    }

    public AlertDialog contextMenu(ListView list, int position) {
        // getChildAt counts only on-screen children, so the position is shifted by the first
        // visible one, and it must be on screen to give a child.
        list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
        // Idling lets the context menu dialog show before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public void choose(AlertDialog menu, String title) {
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Needs an exact match on the item text; the first match is clicked.
            if (items.getAdapter().getItem(i).toString().equals(title)) {
                shadowOf(items).performItemClick(i);
                return;
            }
        }
        // An AssertionError, so a missing entry fails the test like a failed assert.
        throw new AssertionError(title + " not in the menu");
    }
}
