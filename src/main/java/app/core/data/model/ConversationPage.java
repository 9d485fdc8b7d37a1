/*
 * Holds one page of conversations as a list of items.
 */
package app.core.data.model;

import java.util.List;

public class ConversationPage {
    public List<ConversationItem> items;
}
