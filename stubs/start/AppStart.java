/*
 * The app's start here, with Robolectric standing in for the Android host: starts the forum stand-in
 * (stubs/forumserver) on its data file, points the forum address at it, launches MainActivity, prints
 * what the first screen lists and saves what it shows to target/start.png.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.el.androide.libre.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import app.forum.browse.ForumBrowseFragment;
import app.forum.browse.ForumTestBase;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends ForumTestBase {

    @Test
    public void launch() throws Exception {
        start();
        waitFor(() -> shown(R.id.forum_browse_root_frame) instanceof ForumBrowseFragment);
        ForumBrowseFragment forums = shown(R.id.forum_browse_root_frame);
        System.out.println(activity.getSupportActionBar().getTitle());
        for (String row : rows(forums.listView, R.id.title)) {
            System.out.println("  " + row);
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }
}
