/*
 * Fetches a catalogue feed over HTTP and parses it into category or station models. Each public
 * loader calls download for the response body and passes that stream straight to a new
 * BMLXmlParser, which reads it to the end and closes it, so no caller handles the stream itself.
 */
package allradio.utility.HTTP;

import allradio.utility.models.CategoryModel;
import allradio.utility.models.StationModel;
import allradio.utility.xml.BMLXmlParser;

import android.content.Context;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads the catalogue feeds and parses them with BMLXmlParser.
 */
public class NetworkUtility {

    public static List<CategoryModel> loadXmlFromNetworkForCategory(Context context, String url)
            throws IOException, XmlPullParserException {
        return new BMLXmlParser().parseCategory(download(url));
    }

    public static List<StationModel> loadXmlFromNetworkForFullStationListing(Context context, String url)
            throws IOException, XmlPullParserException {
        return new BMLXmlParser().parseStations(download(url));
    }

    /**
     * The response body; an HTTP error status throws IOException.
     */
    private static InputStream download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connecting and each read give up after 15 seconds, and the timeout reaches the loader's
        // caller as an IOException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // getResponseCode sends the request; any status from 400 up, such as 404 or 503, ends here
        // with the connection dropped instead of a body being returned.
        int code = connection.getResponseCode();
        if (code >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection.getInputStream();
    }
}
