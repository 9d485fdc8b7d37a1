package app.base.data.forum;

/** A row of a topic list: a forum or a topic. */
public class BrowseItem extends TopicItem {

    public enum ItemType {
        Forum, Topic
    }

    public ItemType type;
    public String name;
}
