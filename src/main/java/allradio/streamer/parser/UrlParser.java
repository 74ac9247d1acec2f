package allradio.streamer.parser;

import allradio.HomeActivityActivity;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Finds what a station URL plays. The response headers of the stream are kept in
 * HomeActivityActivity.currentStreamHeader, with case-insensitive names and the status line under
 * the null name, as Android gives them.
 */
public class UrlParser {

    /**
     * "Shoutcast" when the URL is itself an audio stream, the first stream URL of a .pls or .m3u
     * playlist, and null when nothing playable is found.
     */
    public String parseUrl(String url, Context context) {
        HomeActivityActivity.currentStreamHeader = Collections.emptyMap();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.getResponseCode();
            Map<String, List<String>> headers = headersOf(connection);
            String type = connection.getContentType() == null ? "" : connection.getContentType().toLowerCase();
            String path = new URL(url).getPath().toLowerCase();
            if (type.contains("scpls") || type.contains("mpegurl") || path.endsWith(".pls") || path.endsWith(".m3u")) {
                String stream = firstStream(connection);
                connection.disconnect();
                connection = null;
                if (stream == null) return null;
                HttpURLConnection streamConnection = (HttpURLConnection) new URL(stream).openConnection();
                streamConnection.setConnectTimeout(15000);
                streamConnection.setReadTimeout(15000);
                try {
                    streamConnection.getResponseCode();
                    HomeActivityActivity.currentStreamHeader = headersOf(streamConnection);
                } finally {
                    streamConnection.disconnect();
                }
                return stream;
            }
            HomeActivityActivity.currentStreamHeader = headers;
            if (type.startsWith("audio/") || type.startsWith("application/ogg")) return "Shoutcast";
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static Map<String, List<String>> headersOf(HttpURLConnection connection) {
        Map<String, List<String>> headers = new TreeMap<>(Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));
        headers.putAll(connection.getHeaderFields());
        return Collections.unmodifiableMap(headers);
    }

    /**
     * The first URL of a playlist: the first FileN= entry of a .pls, or the first line of an .m3u
     * that is not a comment.
     */
    private static String firstStream(HttpURLConnection connection) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                line = line.trim();
                if (line.toLowerCase().startsWith("file") && line.contains("=")) {
                    return line.substring(line.indexOf('=') + 1).trim();
                }
                if (line.startsWith("http://") || line.startsWith("https://")) {
                    return line;
                }
            }
        }
        return null;
    }
}
