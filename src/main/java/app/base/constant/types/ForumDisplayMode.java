/*
 * Lists which set of topics a topic list shows, from plain forum browsing to search results.
 */
package app.base.constant.types;

public enum ForumDisplayMode {
    Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
}
