package app.core.data.model;

import java.util.Date;
import java.util.Map;

public class ConversationItem {
    public String id;
    public String title;
    /** The starter's key in userInfo. */
    public String username;
    /**
     * This is the conversation's last_time, not the time it started.
     */
    public Date date;
    /** The participants by key, each with "username" (bytes) and "icon_url". */
    public Map<String, Object> userInfo;
}
