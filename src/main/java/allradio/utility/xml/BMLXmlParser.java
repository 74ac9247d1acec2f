/*
 * Turns a feed stream into model lists in two passes: parseEntries first collects each entry
 * element's children as name-to-text maps, then parseCategory or parseStations copies the wanted
 * keys into new models. The stream is always closed once parsing ends, whether it succeeds or
 * throws.
 */
package allradio.utility.xml;

import allradio.utility.models.CategoryModel;
import allradio.utility.models.StationModel;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses the catalogue feeds (and the bundled res/raw copies):
 * {@code <xml><categories><category><id/><name/></category>...</categories></xml>} and
 * {@code <xml><stations><station><id/><name/><url/>...</station>...</stations></xml>}.
 */
public class BMLXmlParser {

    public List<CategoryModel> parseCategory(InputStream in) throws XmlPullParserException, IOException {
        List<CategoryModel> categories = new ArrayList<>();
        // A child missing from an entry leaves its field null; children with other names are
        // ignored.
        for (Map<String, String> fields : parseEntries(in, "category")) {
            CategoryModel category = new CategoryModel();
            category.setId(fields.get("id"));
            category.setName(fields.get("name"));
            categories.add(category);
        }
        return categories;
    }

    public List<StationModel> parseStations(InputStream in) throws XmlPullParserException, IOException {
        List<StationModel> stations = new ArrayList<>();
        for (Map<String, String> fields : parseEntries(in, "station")) {
            StationModel station = new StationModel();
            station.setId(fields.get("id"));
            station.setName(fields.get("name"));
            station.setUrl(fields.get("url"));
            station.setLogo(fields.get("logo"));
            station.setBitrate(fields.get("bitrate"));
            station.setCategory(fields.get("category"));
            station.setCountry(fields.get("country"));
            station.setLoc(fields.get("loc"));
            station.setGenre_category(fields.get("genre_category"));
            station.setCountry_culture(fields.get("country_culture"));
            station.setComment(fields.get("comment"));
            stations.add(station);
        }
        return stations;
    }

    /**
     * The text of each child element of every entry element, by child name; a malformed document
     * throws XmlPullParserException.
     */
    private List<Map<String, String>> parseEntries(InputStream in, String entry)
            throws XmlPullParserException, IOException {
        List<Map<String, String>> entries = new ArrayList<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser work out the encoding from the stream itself.
            parser.setInput(in, null);
            Map<String, String> current = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    // Names are matched exactly, case included; the start of a new entry discards
                    // any unfinished one.
                    if (parser.getName().equals(entry)) {
                        current = new HashMap<>();
                    } else if (current != null) {
                        // nextText returns the element's text and moves to its end tag, so a child
                        // holding elements of its own throws XmlPullParserException.
                        current.put(parser.getName(), parser.nextText().trim());
                    }
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals(entry) && current != null) {
                    entries.add(current);
                    current = null;
                }
            }
        } finally {
            in.close();
        }
        return entries;
    }
}
