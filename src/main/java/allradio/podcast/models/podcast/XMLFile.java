/*
 * A Simple XML model of the podcast feed: the root holds an optional podcasts element, whose
 * podcast children are read inline into a list.
 */
package allradio.podcast.models.podcast;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * The podcast feed: {@code <xml><podcasts><podcast>...</podcast></podcasts></xml>}.
 */
@Root(name = "xml", strict = false)
public class XMLFile {
    @Element(name = "podcasts", required = false)
    private Podcasts podcasts;

    public Podcasts getPodcasts() { return podcasts; }

    @Root(name = "podcasts", strict = false)
    public static class Podcasts {
        /**
         * Because the list is not required, a feed without podcast entries leaves it null.
         */
        @ElementList(entry = "podcast", inline = true, required = false)
        private List<Podcast> podcast;

        public List<Podcast> getPodcast() { return podcast; }
    }
}
