package app.base.data.forum;

import java.util.List;
import java.util.Map;

/** One module's forum: its tree, its settings and who is signed in to it. */
public class ForumList {
    public long moduleId;
    /** The forum site's address, ending in a slash. */
    public String url;
    public List<ForumItem> forums;
    /** The forums by id. */
    public Map<String, ForumItem> forumCache;
    /** The forum's settings, as the server gives them once signed in or not. */
    public Map<String, Object> sessionCache;
    public List<ForumItem> subscribedForums;
    public String userName;
    public String userId;
    public String password;

    public ForumList(long moduleId, String url) {
        this.moduleId = moduleId;
        this.url = url;
    }

    public boolean isLoggedIn() {
        return userName != null;
    }

    public boolean canSearch() {
        return setting("can_search");
    }

    public boolean isReadTrackingEnabled() {
        return setting("read_tracking");
    }

    public boolean setting(String key) {
        return sessionCache != null && Boolean.TRUE.equals(sessionCache.get(key));
    }
}
