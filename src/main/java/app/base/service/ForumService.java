/*
 * Talks to each module's forum over XML-RPC and keeps per-module state in ForumList objects that
 * getForumList creates on first use. Every remote method goes through call, which builds a fresh
 * client config from that list's url and stored credentials, turns null parameters into empty
 * strings, and returns the reply struct. Static helpers then turn that map into result objects,
 * TopicItem lists or ForumItem lists. The forum tree needs loadForums before notifyChanged, since
 * parent marking reads the cache that load fills. Credentials go on later calls only after login
 * succeeds, and paging uses inclusive indexes from start and end.
 */
package app.base.service;

import com.appyet.context.ApplicationContext;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.base.data.forum.ForumItem;
import app.base.data.forum.ForumList;
import app.base.data.forum.TopicItem;
import app.core.data.model.ConversationItem;
import app.core.data.model.ConversationPage;

/**
 * The forum client: XML-RPC to the module's forum server at its site's "mobiquo" address. A signed-in
 * user's name and password go with every call (HTTP basic authentication).
 */
public class ForumService {
    /**
     * Source of the module list and the selected module id; getForumList reads a module's url from
     * it once, when it first creates that module's ForumList.
     */
    public ApplicationContext app;
    /**
     * One client shared by all modules; each call passes its own config, so server address and
     * credentials are chosen per request.
     */
    public final XmlRpcClient client = new XmlRpcClient();
    /**
     * ForumList per module id, filled lazily by getForumList; the instance methods read and write
     * per-module state through it.
     */
    public final Map<Long, ForumList> forumLists = new HashMap<Long, ForumList>();

    public ForumService(ApplicationContext app) {
        this.app = app;
    }

    /**
     * Synchronized so concurrent first requests for one module share a single ForumList; the url
     * is copied from the module at creation and not refreshed later.
     */
    public synchronized ForumList getForumList(long moduleId) {
        ForumList list = forumLists.get(moduleId);
        if (list == null) {
            list = new ForumList(moduleId, app.moduleManager.getModule(moduleId).url);
            forumLists.put(moduleId, list);
        }
        return list;
    }

    /**
     * Null when forums were never loaded, after clearForumItems, or when the id is unknown.
     */
    public ForumItem getForumItem(long moduleId, String forumId) {
        Map<String, ForumItem> cache = getForumList(moduleId).forumCache;
        return cache == null ? null : cache.get(forumId);
    }

    /**
     * Runs one remote method against the module's server and returns its reply; the cast means a
     * reply that is not a struct fails with ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> call(long moduleId, String method, Object... params) throws Exception {
        ForumList list = getForumList(moduleId);
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        // Appends the endpoint name directly, so ForumList.url must end in a slash: a site url
        // ending in /forum/ yields /forum/mobiquo.
        config.setServerURL(new URL(list.url + "mobiquo"));
        // Times are milliseconds: 5 s to connect, 15 s to wait for the reply.
        config.setConnectionTimeout(5000);
        config.setReplyTimeout(15000);
        // userName is set only by a successful login, so anonymous calls carry no basic
        // authentication.
        if (list.userName != null) {
            config.setBasicUserName(list.userName);
            config.setBasicPassword(list.password);
        }
        // Rewrites the caller's varargs array in place; a null mode from getTopicList, for
        // example, goes out as an empty string.
        for (int i = 0; i < params.length; i++) {
            // XML-RPC has no null
            params[i] = params[i] == null ? "" : params[i];
        }
        return (Map<String, Object>) client.execute(config, method, params);
    }

    /**
     * A missing result key, or any value but Boolean.TRUE, counts as failure.
     */
    public static boolean ok(Map<String, Object> response) {
        return Boolean.TRUE.equals(response.get("result"));
    }

    /**
     * Builds the list and the id map fresh and swaps both in only after the whole reply is parsed,
     * so an exception keeps the previous tree; hasChildren stays false until notifyChanged runs.
     */
    public void loadForums(long moduleId) throws Exception {
        ForumList list = getForumList(moduleId);
        List<ForumItem> forums = new ArrayList<ForumItem>();
        Map<String, ForumItem> cache = new HashMap<String, ForumItem>();
        // The result flag is not checked here, and a reply without a forums array throws
        // NullPointerException. A duplicate id keeps both rows in the list but only the later one
        // in the map.
        for (Object o : (Object[]) call(moduleId, "get_forum").get("forums")) {
            ForumItem item = toForum(o);
            forums.add(item);
            cache.put(item.id, item);
        }
        list.forums = forums;
        list.forumCache = cache;
    }

    @SuppressWarnings("unchecked")
    public static ForumItem toForum(Object o) {
        Map<String, Object> m = (Map<String, Object>) o;
        ForumItem item = new ForumItem();
        item.id = (String) m.get("forum_id");
        item.parentId = (String) m.get("parent_id");
        item.name = (String) m.get("forum_name");
        item.url = (String) m.get("url");
        item.isCategory = Boolean.TRUE.equals(m.get("sub_only"));
        item.read = !Boolean.TRUE.equals(m.get("new_post"));
        return item;
    }

    /** The forum tree changed: mark the forums that have children. */
    public void notifyChanged(long moduleId) {
        // Parents are looked up in forumCache, so list and cache must come from the same load;
        // with no cache every lookup is null and all flags end false.
        List<ForumItem> forums = getForumList(moduleId).forums;
        if (forums == null) {
            return;
        }
        // The first pass clears stale flags, so a forum that lost its children is unmarked before
        // the parents are set again.
        for (ForumItem item : forums) {
            item.hasChildren = false;
        }
        // Example: forums 1 (parent -1) and 2 (parent 1); -1 is not in the cache, so only forum 1
        // is marked.
        for (ForumItem item : forums) {
            ForumItem parent = getForumItem(moduleId, item.parentId);
            if (parent != null) {
                parent.hasChildren = true;
            }
        }
    }

    /**
     * Drops the tree list and settings but keeps forumCache, subscribed forums and credentials;
     * clearForumItems drops the cache separately.
     */
    public void clearForumList(long moduleId) {
        ForumList list = getForumList(moduleId);
        list.forums = null;
        list.sessionCache = null;
    }

    public void clearForumItems(long moduleId) {
        getForumList(moduleId).forumCache = null;
    }

    /**
     * login and isSignedIn act on whichever module moduleManager has selected at call time.
     */
    public ForumList selected() {
        return getForumList(app.moduleManager.selectedModuleId);
    }

    public boolean isSignedIn() {
        return selected().isLoggedIn();
    }

    /** Signs in to the selected module's forum; nothing is asked without a user name. */
    public ServiceResponse.ActionResult login(String username, String password) throws Exception {
        ForumList list = selected();
        // A null name or password returns failure with no message and makes no network call.
        if (username == null || password == null) {
            return new ServiceResponse.ActionResult(false, null);
        }
        // Sent before the new credentials are stored, so it carries the previously signed-in
        // user's basic authentication, if any.
        Map<String, Object> response = call(list.moduleId, "login", username, password);
        // Credentials and user id change only on success; a failed attempt leaves an earlier
        // sign-in intact.
        if (ok(response)) {
            list.userName = username;
            list.password = password;
            list.userId = (String) response.get("user_id");
        }
        return new ServiceResponse.ActionResult(ok(response), (String) response.get("result_text"));
    }

    /** Fetches the forum's settings. */
    public void syncForums(long moduleId) throws Exception {
        // Replaces the whole settings map with the raw reply, unchecked; canSearch and
        // isReadTrackingEnabled then read Boolean flags from it.
        getForumList(moduleId).sessionCache = call(moduleId, "get_config");
    }

    /**
     * Zero-based page times size: page 2 of size 20 starts at index 40.
     */
    public static int start(int page, int pageSize) {
        return page * pageSize;
    }

    /**
     * Inclusive last index: page 2 of size 20 ends at 59, so each request spans exactly pageSize
     * items.
     */
    public static int end(int page, int pageSize) {
        return page * pageSize + pageSize - 1;
    }

    public List<TopicItem> getTopicList(long moduleId, String forumId, int page, int pageSize, String mode) throws Exception {
        return topics(call(moduleId, "get_topic", forumId, start(page, pageSize), end(page, pageSize), mode));
    }

    public List<TopicItem> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(call(moduleId, "get_subscribed_topic", start(page, pageSize), end(page, pageSize)));
    }

    public List<TopicItem> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws Exception {
        return topics(call(moduleId, "get_participated_topic", userName, start(page, pageSize), end(page, pageSize), userId));
    }

    public List<TopicItem> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(call(moduleId, "get_unread_topic", start(page, pageSize), end(page, pageSize)));
    }

    public List<TopicItem> getTimelineTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(call(moduleId, "get_latest_topic", start(page, pageSize), end(page, pageSize)));
    }

    public List<TopicItem> searchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
        return topics(call(moduleId, "search_topic", query, start(page, pageSize), end(page, pageSize)));
    }

    public ServiceResponse.ListResult<TopicItem> getStartedByUser(long moduleId, String userName, String userId) throws Exception {
        // Unpaged, and failure is reported in the ListResult rather than thrown, unlike the topic
        // list methods above.
        return listResult(call(moduleId, "get_user_topic", userName, userId));
    }

    public ServiceResponse.ListResult<TopicItem> getRepliedByUser(long moduleId, String userName, String userId) throws Exception {
        return listResult(call(moduleId, "get_user_reply_post", userName, userId));
    }

    /** The subscribed forums, fetched once until clearSubscribed. */
    public void prepareSubscribed(long moduleId) throws Exception {
        ForumList list = getForumList(moduleId);
        // Cached until clearSubscribed; check throws before the field is set, so a failed fetch
        // leaves null and the next call retries.
        if (list.subscribedForums == null) {
            Map<String, Object> response = call(moduleId, "get_subscribed_forum");
            check(response);
            List<ForumItem> forums = new ArrayList<ForumItem>();
            for (Object o : (Object[]) response.get("forums")) {
                forums.add(toForum(o));
            }
            list.subscribedForums = forums;
        }
    }

    public List<ForumItem> getSubscribedForums(long moduleId) {
        return getForumList(moduleId).subscribedForums;
    }

    public void clearSubscribed(long moduleId) {
        getForumList(moduleId).subscribedForums = null;
    }

    public ServiceResponse.ActionResult subscribeTopic(long moduleId, String topicId) throws Exception {
        return actionResult(call(moduleId, "subscribe_topic", topicId));
    }

    public ServiceResponse.ActionResult unsubscribeTopic(long moduleId, String topicId) throws Exception {
        return actionResult(call(moduleId, "unsubscribe_topic", topicId));
    }

    public ServiceResponse.ActionResult newTopic(long moduleId, String forumId, String subject, String text) throws Exception {
        return actionResult(call(moduleId, "new_topic", forumId, subject, text));
    }

    public ServiceResponse.ActionResult newConversation(long moduleId, String recipient, String subject, String text) throws Exception {
        return actionResult(call(moduleId, "new_conversation", recipient, subject, text));
    }

    @SuppressWarnings("unchecked")
    public ServiceResponse<ConversationPage> getConversationPage(long moduleId, int page, int pageSize) throws Exception {
        // Failure is reported, not thrown: success and message come from the reply, and data stays
        // null unless the call succeeded.
        Map<String, Object> response = call(moduleId, "get_conversations", start(page, pageSize), end(page, pageSize));
        ServiceResponse<ConversationPage> result = new ServiceResponse<ConversationPage>();
        result.success = ok(response);
        result.message = (String) response.get("result_text");
        if (result.success) {
            result.data = new ConversationPage();
            result.data.items = new ArrayList<ConversationItem>();
            for (Object o : (Object[]) response.get("conversations")) {
                Map<String, Object> m = (Map<String, Object>) o;
                ConversationItem item = new ConversationItem();
                item.id = (String) m.get("conv_id");
                item.title = (String) m.get("conv_subject");
                item.username = (String) m.get("starter_id");
                item.date = (Date) m.get("last_time");
                item.userInfo = (Map<String, Object>) m.get("participants");
                result.data.items.add(item);
            }
        }
        return result;
    }

    /**
     * Turns a failed reply into an IOException carrying the server's text, which may be null.
     */
    public static void check(Map<String, Object> response) throws IOException {
        if (!ok(response)) {
            throw new IOException((String) response.get("result_text"));
        }
    }

    public static List<TopicItem> topics(Map<String, Object> response) throws IOException {
        check(response);
        return toTopics(response);
    }

    @SuppressWarnings("unchecked")
    public static List<TopicItem> toTopics(Map<String, Object> response) {
        List<TopicItem> topics = new ArrayList<TopicItem>();
        Object[] list = (Object[]) response.get("topics");
        for (int i = 0; list != null && i < list.length; i++) {
            Map<String, Object> m = (Map<String, Object>) list[i];
            TopicItem topic = new TopicItem();
            topic.topicId = (String) m.get("topic_id");
            topic.forumId = (String) m.get("forum_id");
            topic.forumName = (String) m.get("forum_name");
            topic.title = (String) m.get("topic_title");
            topic.author = (String) m.get("topic_author_name");
            topic.topicTime = (Date) m.get("post_time");
            topic.replyCount = (Integer) m.get("reply_number");
            topic.viewCount = (Integer) m.get("view_number");
            topic.shortContent = (String) m.get("short_content");
            topic.avatarUrl = (String) m.get("icon_url");
            topic.subscribed = Boolean.TRUE.equals(m.get("is_subscribed"));
            topic.closed = Boolean.TRUE.equals(m.get("is_closed"));
            topic.read = !Boolean.TRUE.equals(m.get("new_post"));
            topics.add(topic);
        }
        return topics;
    }

    /**
     * Topics are parsed whatever the result flag says; with no topics key the item list is just
     * empty.
     */
    public static ServiceResponse.ListResult<TopicItem> listResult(Map<String, Object> response) {
        ServiceResponse.ListResult<TopicItem> result = new ServiceResponse.ListResult<TopicItem>();
        result.success = ok(response);
        result.errorMessage = (String) response.get("result_text");
        result.items = toTopics(response);
        return result;
    }

    public static ServiceResponse.ActionResult actionResult(Map<String, Object> response) {
        return new ServiceResponse.ActionResult(ok(response), (String) response.get("result_text"));
    }
}
