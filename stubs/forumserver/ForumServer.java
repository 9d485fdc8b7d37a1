/*
 * Stand-in for the forum's server (its site's XML-RPC "mobiquo" endpoint), for tests and the start under
 * Robolectric. A small XML-RPC server on a free loopback port that answers the methods ForumService calls
 * from in-memory state, loaded from a data file (stubs/forum.json): users, forums, topics, replies,
 * subscriptions, read marks and conversations. Every answer is computed from that state; a signed-in user
 * comes with each call as HTTP basic authentication.
 */
package forumserver;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.webserver.WebServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class ForumServer {
    public final Map<String, Object> state;
    public WebServer webServer;
    public String address;

    public ForumServer(File data) throws Exception {
        state = (Map<String, Object>) plain(new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)));
    }

    /** Starts serving; returns the forum site's address. */
    public String start() throws Exception {
        webServer = new WebServer(0, InetAddress.getLoopbackAddress());
        webServer.getXmlRpcServer().setHandlerMapping(new XmlRpcHandlerMapping() {
            @Override
            public XmlRpcHandler getHandler(final String method) {
                return new XmlRpcHandler() {
                    @Override
                    public Object execute(XmlRpcRequest request) throws XmlRpcException {
                        return handle(method, request);
                    }
                };
            }
        });
        webServer.start();
        address = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + webServer.getPort() + "/";
        return address;
    }

    public void stop() {
        webServer.shutdown();
    }

    /** JSON as maps and lists; "time" fields as dates. */
    public static Object plain(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<String, Object>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = plain(((JSONObject) json).get(key));
                map.put(key, key.equals("time") ? new SimpleDateFormat("yyyy-MM-dd HH:mm").parse((String) value) : value);
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(plain(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json;
    }

    public List<Map<String, Object>> all(String key) {
        return (List<Map<String, Object>>) state.get(key);
    }

    public Map<String, Object> find(String key, String field, Object value) {
        for (Map<String, Object> m : all(key)) {
            if (m.get(field).equals(value)) {
                return m;
            }
        }
        return null;
    }

    /** A user's list under a key of state (subscriptions, read marks), made when first needed. */
    public List<Object> userList(String key, Map<String, Object> user, String sub) {
        Map<String, Object> byUser = (Map<String, Object>) state.get(key);
        Map<String, Object> lists = (Map<String, Object>) byUser.get(user.get("id"));
        if (lists == null) {
            lists = new HashMap<String, Object>();
            byUser.put((String) user.get("id"), lists);
        }
        if (!lists.containsKey(sub)) {
            lists.put(sub, new ArrayList<Object>());
        }
        return (List<Object>) lists.get(sub);
    }

    /** A user's avatar address on this server, or "" for none. */
    public String icon(Map<String, Object> user) {
        String icon = (String) user.get("icon");
        return icon.isEmpty() ? "" : address + icon;
    }

    public static Map<String, Object> answer(boolean result, String text) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("result", result);
        m.put("result_text", text);
        return m;
    }

    public static <T> List<T> page(List<T> list, Object start, Object end) {
        int from = Math.min((Integer) start, list.size());
        return list.subList(from, Math.max(from, Math.min((Integer) end + 1, list.size())));
    }

    public Map<String, Object> topicList(List<Map<String, Object>> topics, Map<String, Object> user) {
        List<Map<String, Object>> sorted = new ArrayList<Map<String, Object>>(topics);
        sorted.sort(Comparator.comparing(t -> (Date) t.get("time"), Comparator.reverseOrder()));
        List<Object> out = new ArrayList<Object>();
        for (Map<String, Object> t : sorted) {
            Map<String, Object> author = find("users", "id", t.get("author"));
            Map<String, Object> m = new HashMap<String, Object>();
            m.put("topic_id", t.get("id"));
            m.put("forum_id", t.get("forum"));
            m.put("forum_name", find("forums", "id", t.get("forum")).get("name"));
            m.put("topic_title", t.get("title"));
            m.put("topic_author_name", author.get("name"));
            m.put("icon_url", icon(author));
            m.put("post_time", t.get("time"));
            m.put("reply_number", t.get("replies"));
            m.put("view_number", t.get("views"));
            m.put("short_content", t.get("content"));
            m.put("is_closed", Boolean.TRUE.equals(t.get("closed")));
            m.put("is_subscribed", user != null && userList("subscriptions", user, "topics").contains(t.get("id")));
            m.put("new_post", user != null && !userList("read", user, "topics").contains(t.get("id")));
            out.add(m);
        }
        Map<String, Object> m = answer(true, "");
        m.put("total", out.size());
        m.put("topics", out.toArray());
        return m;
    }

    public List<Map<String, Object>> topicsWhere(String field, Object value) {
        List<Map<String, Object>> topics = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> t : all("topics")) {
            if (value == null || value.equals(t.get(field))) {
                topics.add(t);
            }
        }
        return topics;
    }

    /** The topics a user posted a reply in. */
    public List<Map<String, Object>> repliedBy(Map<String, Object> user) {
        List<Map<String, Object>> topics = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> post : all("posts")) {
            Map<String, Object> t = find("topics", "id", post.get("topic"));
            if (post.get("author").equals(user.get("id")) && !topics.contains(t)) {
                topics.add(t);
            }
        }
        return topics;
    }

    public Map<String, Object> namedUser(Object name, Object id) {
        Map<String, Object> user = find("users", "name", name);
        return user != null ? user : find("users", "id", id);
    }

    public Map<String, Object> forumStruct(Map<String, Object> f, Map<String, Object> user) {
        boolean unread = false;
        for (Map<String, Object> t : topicsWhere("forum", f.get("id"))) {
            unread |= user != null && !userList("read", user, "topics").contains(t.get("id"));
        }
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("forum_id", f.get("id"));
        m.put("parent_id", f.get("parent"));
        m.put("forum_name", f.get("name"));
        m.put("url", f.containsKey("link") ? f.get("link") : "");
        m.put("sub_only", Boolean.TRUE.equals(f.get("category")));
        m.put("new_post", unread);
        return m;
    }

    public synchronized Object handle(String method, XmlRpcRequest request) throws XmlRpcException {
        XmlRpcHttpRequestConfig config = (XmlRpcHttpRequestConfig) request.getConfig();
        Map<String, Object> user = find("users", "name", config.getBasicUserName());
        if (user != null && !user.get("password").equals(config.getBasicPassword())) {
            user = null;
        }
        Object[] p = new Object[request.getParameterCount()];
        for (int i = 0; i < p.length; i++) {
            p[i] = request.getParameter(i);
        }
        switch (method) {
            case "get_config":
                return state.get("config");
            case "login": {
                Map<String, Object> u = find("users", "name", p[0]);
                if (u == null || !u.get("password").equals(p[1])) {
                    return answer(false, "Wrong user name or password.");
                }
                Map<String, Object> m = answer(true, "");
                m.put("user_id", u.get("id"));
                return m;
            }
            case "get_forum": {
                List<Object> forums = new ArrayList<Object>();
                for (Map<String, Object> f : all("forums")) {
                    forums.add(forumStruct(f, user));
                }
                Map<String, Object> m = answer(true, "");
                m.put("forums", forums.toArray());
                return m;
            }
            case "get_topic": {
                List<Map<String, Object>> topics = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> t : topicsWhere("forum", p[0])) {
                    boolean sticky = Boolean.TRUE.equals(t.get("sticky"));
                    boolean announcement = Boolean.TRUE.equals(t.get("announcement"));
                    if ("TOP".equals(p[3]) ? sticky : "ANN".equals(p[3]) ? announcement : !sticky && !announcement) {
                        topics.add(t);
                    }
                }
                return paged(topicList(topics, user), p[1], p[2]);
            }
            case "get_latest_topic":
                return paged(topicList(all("topics"), user), p[0], p[1]);
            case "search_topic": {
                String query = ((String) p[0]).toLowerCase();
                List<Map<String, Object>> topics = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> t : all("topics")) {
                    if ((t.get("title") + " " + t.get("content")).toLowerCase().contains(query)) {
                        topics.add(t);
                    }
                }
                return paged(topicList(topics, user), p[1], p[2]);
            }
            case "get_user_topic":
            case "get_user_reply_post":
            case "get_participated_topic": {
                Map<String, Object> named = namedUser(p[0], p[p.length - 1]);
                if (named == null) {
                    return answer(false, "There is no user " + p[0] + ".");
                }
                List<Map<String, Object>> topics = method.equals("get_user_topic") ? topicsWhere("author", named.get("id")) : repliedBy(named);
                if (method.equals("get_participated_topic")) {
                    for (Map<String, Object> t : topicsWhere("author", named.get("id"))) {
                        if (!topics.contains(t)) {
                            topics.add(t);
                        }
                    }
                    return paged(topicList(topics, user), p[1], p[2]);
                }
                return topicList(topics, user);
            }
        }
        if (user == null) {
            return answer(false, "Please sign in first.");
        }
        switch (method) {
            case "get_unread_topic": {
                List<Map<String, Object>> topics = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> t : all("topics")) {
                    if (!userList("read", user, "topics").contains(t.get("id"))) {
                        topics.add(t);
                    }
                }
                return paged(topicList(topics, user), p[0], p[1]);
            }
            case "get_subscribed_topic": {
                List<Map<String, Object>> topics = new ArrayList<Map<String, Object>>();
                for (Object id : userList("subscriptions", user, "topics")) {
                    topics.add(find("topics", "id", id));
                }
                return paged(topicList(topics, user), p[0], p[1]);
            }
            case "get_subscribed_forum": {
                List<Object> forums = new ArrayList<Object>();
                for (Object id : userList("subscriptions", user, "forums")) {
                    forums.add(forumStruct(find("forums", "id", id), user));
                }
                Map<String, Object> m = answer(true, "");
                m.put("forums", forums.toArray());
                return m;
            }
            case "subscribe_topic":
            case "unsubscribe_topic": {
                if (find("topics", "id", p[0]) == null) {
                    return answer(false, "There is no such topic.");
                }
                List<Object> topics = userList("subscriptions", user, "topics");
                topics.remove(p[0]);
                if (method.equals("subscribe_topic")) {
                    topics.add(p[0]);
                }
                return answer(true, "");
            }
            case "new_topic": {
                Map<String, Object> forum = find("forums", "id", p[0]);
                if (forum == null || Boolean.TRUE.equals(forum.get("category")) || forum.containsKey("link")) {
                    return answer(false, "Topics can't be posted here.");
                }
                if (((String) p[1]).trim().isEmpty() || ((String) p[2]).trim().isEmpty()) {
                    return answer(false, "A topic needs a subject and a text.");
                }
                Map<String, Object> t = new HashMap<String, Object>();
                t.put("id", String.valueOf(1000 + all("topics").size()));
                t.put("forum", p[0]);
                t.put("title", p[1]);
                t.put("content", p[2]);
                t.put("author", user.get("id"));
                t.put("time", new Date());
                t.put("replies", 0);
                t.put("views", 0);
                all("topics").add(t);
                userList("read", user, "topics").add(t.get("id"));
                Map<String, Object> m = answer(true, "");
                m.put("topic_id", t.get("id"));
                return m;
            }
            case "get_conversations": {
                List<Map<String, Object>> mine = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> c : all("conversations")) {
                    if (c.get("from").equals(user.get("id")) || ((List<Object>) c.get("to")).contains(user.get("id"))) {
                        mine.add(c);
                    }
                }
                mine.sort(Comparator.comparing(c -> (Date) c.get("time"), Comparator.reverseOrder()));
                List<Object> out = new ArrayList<Object>();
                for (Map<String, Object> c : page(mine, p[0], p[1])) {
                    Map<String, Object> participants = new HashMap<String, Object>();
                    List<Object> ids = new ArrayList<Object>((List<Object>) c.get("to"));
                    ids.add(c.get("from"));
                    for (Object id : ids) {
                        Map<String, Object> u = find("users", "id", id);
                        Map<String, Object> info = new HashMap<String, Object>();
                        info.put("username", ((String) u.get("name")).getBytes(StandardCharsets.UTF_8));
                        info.put("icon_url", icon(u));
                        participants.put((String) id, info);
                    }
                    Map<String, Object> m = new HashMap<String, Object>();
                    m.put("conv_id", c.get("id"));
                    m.put("conv_subject", c.get("title"));
                    m.put("starter_id", c.get("from"));
                    m.put("last_time", c.get("time"));
                    m.put("participants", participants);
                    out.add(m);
                }
                Map<String, Object> m = answer(true, "");
                m.put("conversations", out.toArray());
                return m;
            }
            case "new_conversation": {
                Map<String, Object> to = find("users", "name", p[0]);
                if (to == null) {
                    return answer(false, "There is no user " + p[0] + ".");
                }
                Map<String, Object> c = new HashMap<String, Object>();
                c.put("id", String.valueOf(1000 + all("conversations").size()));
                c.put("title", p[1]);
                c.put("content", p[2]);
                c.put("from", user.get("id"));
                c.put("to", new ArrayList<Object>(List.of(to.get("id"))));
                c.put("time", new Date());
                all("conversations").add(c);
                return answer(true, "");
            }
        }
        throw new XmlRpcException("No such method: " + method);
    }

    public static Map<String, Object> paged(Map<String, Object> topicList, Object start, Object end) {
        List<Object> topics = List.of((Object[]) topicList.get("topics"));
        topicList.put("topics", page(topics, start, end).toArray());
        return topicList;
    }
}
