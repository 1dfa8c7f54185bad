/*
 * Immutable pair of an event type string and the URI it concerns.
 */
package app.http.cache.internal.events.core;

import java.net.URI;

public class CacheEvent {
    public final String type;
    public final URI uri;

    public CacheEvent(String type, URI uri) {
        this.type = type;
        this.uri = uri;
    }
}
