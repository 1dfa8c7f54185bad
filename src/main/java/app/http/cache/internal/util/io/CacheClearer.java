package app.http.cache.internal.util.io;

import app.http.cache.HttpResponseCache;

import java.io.IOException;

/**
 * Static helpers only; never instantiated.
 */
public final class CacheClearer {
    private CacheClearer() {
    }

    // Closes a cache that is being replaced; a failure to close must not block the new install.
    public static void clear(HttpResponseCache cache) {
        // Null means no cache was installed, so there is nothing to close.
        if (cache == null) {
            return;
        }
        try {
            cache.close();
        } catch (IOException e) {
            // The old cache is abandoned either way.
        }
    }
}
