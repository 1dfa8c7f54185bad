package app.http.cache.internal.events.core;

import java.net.CacheResponse;
import java.net.HttpURLConnection;

/**
 * Callbacks for cache activity: events, the response each connection was served with, and a flush
 * of buffered state.
 */
public interface CacheListener {
    void handleEvent(CacheEvent event);

    // Told which cached response (null on a miss) a connection was served with.
    void trackResponse(CacheResponse response, HttpURLConnection conn);

    // Writes out whatever the listener has buffered.
    void flush();
}
