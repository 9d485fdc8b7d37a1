/*
 * Plain holder for one forum-tree node, filled by ForumService.toForum from server maps.
 */
package app.base.data.forum;

public class ForumItem {
    public String id;
    public String parentId;
    public String name;
    public String url;
    public boolean isCategory;
    public boolean hasChildren;
    public boolean read;
}
