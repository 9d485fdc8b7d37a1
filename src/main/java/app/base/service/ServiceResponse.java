/*
 * Holds what service calls return: a generic response with message and data, a list of items, and
 * a success flag with error message for actions, plus the builder of a topic's web address.
 */
package app.base.service;

import java.util.List;

import app.base.data.forum.ForumList;

public class ServiceResponse<T> {
    public boolean success;
    public String message;
    public T data;

    public static class ListResult<T> {
        public boolean success;
        public String errorMessage;
        public List<T> items;
    }

    public static class ActionResult {
        public boolean success;
        public String errorMessage;

        public ActionResult(boolean success, String errorMessage) {
            this.success = success;
            this.errorMessage = errorMessage;
        }
    }

    /** A topic's address on the forum's site; an announcement's has no forum id. */
    public static String buildShareText(ForumList forum, String topicId, String title, String forumId, boolean announcement) {
        // Example: forum id 5 and topic 12 give the forum url plus viewtopic.php?f=5&t=12, while
        // an announcement or a null forum id gives viewtopic.php?t=12.
        if (announcement || forumId == null) {
            return forum.url + "viewtopic.php?t=" + topicId;
        }
        return forum.url + "viewtopic.php?f=" + forumId + "&t=" + topicId;
    }
}
