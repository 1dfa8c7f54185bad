package app.http.cache.internal;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Returns null for every protocol, so each URL scheme keeps the platform's built-in handler and a
 * scheme the platform lacks stays unknown.
 */
public final class StreamHandlerFactory implements URLStreamHandlerFactory {
    // HttpURLConnection already consults ResponseCache.getDefault(), so returning null keeps the
    // platform's own http and https handlers.
    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        return null;
    }
}
