/*
 * STAND-IN for a Google Cast receiver device and its session (no device exists here). A test
 * connects a device with connect(); HomeActivityActivity.tryCast loads media on the connected
 * session and stopCast ends it. With no device connected, getCurrentSession() is null.
 */
package stubs.cast;

import com.google.android.gms.cast.MediaInfo;

public final class CastSession {
    private static CastSession current;

    private MediaInfo loadedMedia;

    /** A Cast device connects and its session becomes the current one. */
    public static synchronized CastSession connect() {
        current = new CastSession();
        return current;
    }

    /** The connected session, or null when no device is connected. */
    public static synchronized CastSession getCurrentSession() {
        return current;
    }

    /** The device starts playing this media. */
    public synchronized void load(MediaInfo media) {
        loadedMedia = media;
    }

    /** What the device plays; null when nothing was loaded or the session ended. */
    public synchronized MediaInfo getLoadedMedia() {
        return loadedMedia;
    }

    /** The device stops and disconnects. */
    public void end() {
        synchronized (CastSession.class) {
            if (current == this) current = null;
        }
        synchronized (this) {
            loadedMedia = null;
        }
    }
}
