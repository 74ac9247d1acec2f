/*
 * A Simple XML model of the category feed: the root holds an optional categories element, whose
 * category children are read inline into a list.
 */
package allradio.podcast.models.category;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * The podcast category feed: {@code <xml><categories><category>...</category></categories></xml>}.
 */
@Root(name = "xml", strict = false)
public class XMLFile {
    @Element(name = "categories", required = false)
    private Categories categories;

    public Categories getCategories() { return categories; }

    @Root(name = "categories", strict = false)
    public static class Categories {
        /**
         * Because the list is not required, a feed without category entries leaves it null instead
         * of empty.
         */
        @ElementList(entry = "category", inline = true, required = false)
        private List<Category> category;

        public List<Category> getCategory() { return category; }
    }
}
