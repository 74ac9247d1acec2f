/*
 * Opens the stream with a metadata request and skips the first stretch of audio given by the
 * icy-metaint header. It then reads one metadata block, which starts with a length byte, and
 * parses its key='value'; pairs into a map. setStreamUrl must be called first. Each refreshMeta
 * call opens its own connection and disconnects it.
 */
package allradio.streamer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the ICY (Shoutcast) metadata of a stream: asked for with "Icy-MetaData: 1", the server
 * puts a metadata block after every icy-metaint bytes of audio.
 */
public class IcyStreamMeta {
    /**
     * Each value ends at the first "';", so a title that contains that pair of characters is cut
     * short.
     */
    private static final Pattern FIELD = Pattern.compile("(\\w+)='(.*?)';");
    private URL streamUrl;

    public void setStreamUrl(URL streamUrl) {
        this.streamUrl = streamUrl;
    }

    /**
     * The fields of the first metadata block (StreamTitle, StreamUrl, ...); empty when the stream
     * sends none.
     */
    public Map<String, String> refreshMeta() throws IOException {
        Map<String, String> fields = new HashMap<>();
        HttpURLConnection connection = (HttpURLConnection) streamUrl.openConnection();
        connection.setRequestProperty("Icy-MetaData", "1");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            String metaInt = connection.getHeaderField("icy-metaint");
            if (metaInt == null) return fields;
            InputStream in = connection.getInputStream();
            // Skips the audio before the first block, e.g. icy-metaint 16000 skips 16000 bytes.
            skipFully(in, Integer.parseInt(metaInt.trim()));
            // The length byte counts 16-byte units, e.g. 2 means a 32-byte block; a zero byte
            // means no metadata, and end of stream (-1) gives a negative length.
            int length = in.read() * 16;
            if (length <= 0) return fields;
            ByteArrayOutputStream block = new ByteArrayOutputStream(length);
            for (int i = 0; i < length; i++) {
                int b = in.read();
                // A block cut short by the end of the stream is parsed as far as it was read.
                if (b < 0) break;
                block.write(b);
            }
            Matcher matcher = FIELD.matcher(block.toString("UTF-8"));
            while (matcher.find()) {
                fields.put(matcher.group(1), matcher.group(2));
            }
            return fields;
        } finally {
            connection.disconnect();
        }
    }

    private static void skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            // skip may return 0 before the end of the stream, so one byte is read to tell progress
            // from the end.
            if (skipped <= 0) {
                if (in.read() < 0) throw new IOException("stream ended before its metadata");
                skipped = 1;
            }
            count -= skipped;
        }
    }
}
