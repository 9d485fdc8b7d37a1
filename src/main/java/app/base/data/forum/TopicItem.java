/*
 * Mutable record of one topic row. ForumService.toTopics sets only ids, forum name, title, author,
 * post time, reply and view counts, short content, icon and the subscribed, closed and read flags;
 * the other fields keep Java defaults there.
 */
package app.base.data.forum;

import java.util.Date;

public class TopicItem {
    public String forumId;
    public String topicId;
    public String title;
    public boolean sticky;
    public boolean announcement;
    public boolean closed;
    public boolean deleted;
    public boolean hidden;
    /**
     * True unless the server flagged new posts.
     */
    public boolean read;
    public boolean subscribed;
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public String author;
    public String authorNickname;
    public String authorDisplayName;
    public Date topicTime;
    public Date lastPostTime;
    public String shortContent;
    public String avatarUrl;
    public String forumName;
    public String forumIconUrl;
    public String forumTitle;
    public String lastPosterId;
    public String lastPosterName;
    public String lastPosterAvatar;
}
