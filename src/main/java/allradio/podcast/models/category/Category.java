/*
 * A Simple XML model of one category element; both children are optional and parsing is not
 * strict, so unknown elements are skipped and a missing id or name leaves that field null.
 */
package allradio.podcast.models.category;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One podcast category of the feed.
 */
@Root(name = "category", strict = false)
public class Category {
    @Element(name = "id", required = false)
    private String id;
    @Element(name = "name", required = false)
    private String name;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
