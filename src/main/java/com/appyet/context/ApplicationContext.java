/*
 * Holds app-wide state for the process: on start it sets up the image library and the settings
 * store, then creates one of each helper, which screens reach by casting the application context.
 * The helpers read the shared settings for the forum address, the theme and stored sign-ins, and
 * Navigation carries the user's last pick between screens.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import com.appyet.data.Module;
import com.el.androide.libre.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

import app.base.data.forum.BrowseItem;
import app.base.data.forum.ForumList;
import app.base.service.ForumService;
import app.base.util.ColorUtils;
import app.core.data.model.ConversationItem;

public class ApplicationContext extends Application {

    /** The app's settings: forum_url, dark_theme, action_bar_color, search_placement, and the stored sign-ins. */
    public SharedPreferences settings;
    public ModuleManager moduleManager;
    public ForumService forumService;
    public Credentials credentials;
    public ThemeManager themeManager;
    public UiController uiController;
    public NavigationSettings navigationSettings;
    public Analytics analytics;
    public Navigation navigation;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco must be initialised before any of its views are inflated, so it happens here
        // before any screen starts.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
        // Created before the helpers, since their methods read it.
        settings = getSharedPreferences("settings", MODE_PRIVATE);
        moduleManager = new ModuleManager();
        forumService = new ForumService(this);
        credentials = new Credentials();
        themeManager = new ThemeManager();
        uiController = new UiController();
        navigationSettings = new NavigationSettings();
        analytics = new Analytics();
        navigation = new Navigation();
    }

    public void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Required because the start comes from the application context, not from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public class ModuleManager {
        /**
         * -1 until a screen selects a module.
         */
        public long selectedModuleId = -1;

        public Module getModule(long id) {
            // Builds a new Module on each call; a stored forum_url overrides the bundled default.
            return new Module(id, getString(R.string.module_name),
                    settings.getString("forum_url", getString(R.string.forum_url)));
        }

        public void selectModule(long id) {
            selectedModuleId = id;
        }
    }

    /** The user name and password kept on the device for each forum. */
    public class Credentials {
        public String getUsername(ForumList forumList) {
            // Null when no sign-in was saved for that module.
            return settings.getString("username_" + forumList.moduleId, null);
        }

        public String getPassword(ForumList forumList) {
            return settings.getString("password_" + forumList.moduleId, null);
        }

        public void save(ForumList forumList, String username, String password) {
            // apply writes to disk in the background, while the new values can be read at once.
            settings.edit().putString("username_" + forumList.moduleId, username)
                    .putString("password_" + forumList.moduleId, password).apply();
        }
    }

    public static class Theme {
        public String ActionBarBgColor;
        public String ActionBarTextColor;
        public String FloatActionButtonBgColor = "#FF4081";
    }

    public class ThemeManager {
        public boolean isDarkTheme() {
            return settings.getBoolean("dark_theme", false);
        }

        public Theme getTheme() {
            Theme theme = new Theme();
            // A stored action_bar_color wins; otherwise the default depends on dark_theme.
            theme.ActionBarBgColor = settings.getString("action_bar_color", isDarkTheme() ? "#212121" : "#3F51B5");
            // Example: a bar colour with luminance under 0.5 gets contrast level -1 and white
            // text; a lighter one gets the dark text colour.
            theme.ActionBarTextColor = ColorUtils.getContrastLevel(theme.ActionBarBgColor) == -1 ? "#FFFFFF" : "#212121";
            return theme;
        }
    }

    /** Shows and hides the main screen's navigation bar. */
    public static class UiController {
        public View navigationBar;

        public void hideNavigationBar() {
            // Does nothing until MainActivity has set the bar.
            if (navigationBar != null) {
                navigationBar.setVisibility(View.GONE);
            }
        }

        public void showNavigationBar() {
            if (navigationBar != null) {
                navigationBar.setVisibility(View.VISIBLE);
            }
        }
    }

    public class NavigationSettings {
        /** 1: search in the app bar menu, 2: the app_bar_search field. */
        public int getSearchPlacement() {
            // 1 when nothing is stored.
            return settings.getInt("search_placement", 1);
        }
    }

    /** What the user picked last, for the screen that opens it. */
    public static class Navigation {
        /**
         * Set by the screen the user picks from and read later by the topic openers; null until
         * then.
         */
        public BrowseItem selectedItem;
        public ConversationItem selectedConversation;
    }
}
