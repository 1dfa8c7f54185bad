/*
 * Stores HTTP GET responses with status 200 on disk through DiskLruCache and serves them back as
 * CacheResponse objects. put writes the encoded status line and headers into entry value 0
 * straight away and returns a CacheRequest whose stream fills value 1; the entry is committed only
 * when that stream is closed. get finds the entry by the same MD5 key, decodes the headers and
 * returns a body stream whose close releases the snapshot. track and handleEvent only increment
 * shared counters, under the instance lock.
 */
package app.http.cache.internal.util.store.disk;

import app.http.cache.internal.events.core.CacheEvent;

import com.jakewharton.DiskLruCache;

import java.io.File;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DiskResponseStore {
    private static final int APP_VERSION = 1;
    // Entry value 0 holds the status line and headers, value 1 the body.
    private static final int ENTRY_METADATA = 0;
    private static final int ENTRY_BODY = 1;

    private final DiskLruCache cache;

    /**
     * Filled by track: each call adds one request, and a non-null response also adds a hit, so
     * three calls with one cached response give 3 and 1.
     */
    public int requestCount;
    public int hitCount;
    public int eventCount;

    public DiskResponseStore(File dir, long maxSize) {
        try {
            // Each entry holds two values, metadata and body; maxSize is the byte total
            // DiskLruCache evicts least-recently-used entries to stay under.
            cache = DiskLruCache.open(dir, APP_VERSION, 2, maxSize);
        } catch (IOException e) {
            // The final field must be assigned, so an open failure is rethrown unchecked and no
            // store is created.
            throw new IllegalStateException("cannot open cache in " + dir, e);
        }
    }

    public DiskLruCache cache() {
        return cache;
    }

    public void flush() {
        try {
            cache.flush();
        } catch (IOException e) {
            // Nothing to flush into; the journal is rebuilt on the next open.
        }
    }

    public synchronized void track(CacheResponse response, HttpURLConnection conn) {
        requestCount++;
        if (response != null) {
            hitCount++;
        }
    }

    public synchronized void handleEvent(CacheEvent event) {
        eventCount++;
    }

    /**
     * Null tells the caller not to cache: returned for non-HTTP connections, non-GET methods, any
     * status other than 200, an entry already being edited, or any I/O or state failure.
     */
    public CacheRequest put(URI uri, URLConnection conn) {
        if (!(conn instanceof HttpURLConnection)) {
            return null;
        }
        HttpURLConnection http = (HttpURLConnection) conn;
        try {
            if (!"GET".equals(http.getRequestMethod()) || http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            DiskLruCache.Editor editor = cache.edit(key(uri));
            if (editor == null) {
                // Another write to this entry is in progress.
                return null;
            }
            try {
                // encodeHeaders throws IllegalStateException when there is no status line; that or
                // a write failure aborts the edit so later puts to this key are not blocked.
                editor.set(ENTRY_METADATA, encodeHeaders(http.getHeaderFields()));
                // The metadata is only staged here; get sees nothing until BodyRequest commits.
                return new BodyRequest(editor);
            } catch (IOException | IllegalStateException e) {
                editor.abortUnlessCommitted();
                return null;
            }
        } catch (IOException | IllegalStateException e) {
            return null;
        }
    }

    /**
     * Request headers are not consulted: a hit depends only on the method being GET and the URI's
     * key.
     */
    public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
        if (!"GET".equals(method)) {
            return null;
        }
        final DiskLruCache.Snapshot snapshot;
        try {
            snapshot = cache.get(key(uri));
        } catch (IOException | IllegalStateException e) {
            return null;
        }
        if (snapshot == null) {
            return null;
        }
        final Map<String, List<String>> stored;
        try {
            // If the metadata cannot be read no body stream will exist to close the snapshot, so
            // it is closed here.
            stored = decodeHeaders(snapshot.getString(ENTRY_METADATA));
        } catch (IOException e) {
            snapshot.close();
            return null;
        }
        // Closing the body closes the whole snapshot, so the caller's close on the body is what
        // frees its streams.
        final InputStream body = new FilterInputStream(snapshot.getInputStream(ENTRY_BODY)) {
            @Override
            public void close() throws IOException {
                snapshot.close();
            }
        };
        return new CacheResponse() {
            @Override
            public Map<String, List<String>> getHeaders() {
                return stored;
            }

            @Override
            public InputStream getBody() {
                return body;
            }
        };
    }

    // The status line goes first, under the null key as HttpURLConnection reports it.
    private static String encodeHeaders(Map<String, List<String>> headers) {
        StringBuilder out = new StringBuilder();
        List<String> status = headers.get(null);
        // Example: a status "HTTP/1.1 200 OK" and Content-Type [text/html] encode as "HTTP/1.1 200
        // OK\nContent-Type: text/html\n".
        if (status == null || status.isEmpty()) {
            throw new IllegalStateException("no status line");
        }
        out.append(status.get(0)).append('\n');
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (header.getKey() == null) {
                continue;
            }
            for (String value : header.getValue()) {
                out.append(header.getKey()).append(": ").append(value).append('\n');
            }
        }
        return out.toString();
    }

    private static Map<String, List<String>> decodeHeaders(String text) {
        Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
        String[] lines = text.split("\n");
        List<String> status = new ArrayList<String>();
        status.add(lines[0]);
        headers.put(null, status);
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(": ");
            if (colon <= 0) {
                continue;
            }
            String name = lines[i].substring(0, colon);
            // Repeated names are gathered back into one list in line order, undoing the
            // one-line-per-value encoding.
            List<String> values = headers.get(name);
            if (values == null) {
                values = new ArrayList<String>();
                headers.put(name, values);
            }
            values.add(lines[i].substring(colon + 2));
        }
        return headers;
    }

    // DiskLruCache keys must match [a-z0-9_-]{1,64}; an md5 hex digest always does.
    private static String key(URI uri) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(uri.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Each byte gives two lowercase hex digits, high nibble first; the 0xf masks keep
                // a negative byte's sign bits out, so 0xAB gives "ab".
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // Every Java platform must provide MD5 and UTF-8, so these checked exceptions are only
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    // Writes the body into the entry; closing the stream commits it, abort() discards it.
    private static final class BodyRequest extends CacheRequest {
        private final DiskLruCache.Editor editor;
        private OutputStream raw;
        private OutputStream body;
        /**
         * Set once, under this request's lock, by whichever of close or abort runs first, so the
         * editor is finished only once.
         */
        private boolean done;

        BodyRequest(DiskLruCache.Editor editor) {
            this.editor = editor;
        }

        @Override
        public synchronized OutputStream getBody() throws IOException {
            if (body == null) {
                raw = editor.newOutputStream(ENTRY_BODY);
                body = new FilterOutputStream(raw) {
                    @Override
                    public void write(byte[] buffer, int offset, int length) throws IOException {
                        // Passes the whole range straight through instead of FilterOutputStream's
                        // default of one write per byte.
                        out.write(buffer, offset, length);
                    }

                    @Override
                    public void close() throws IOException {
                        // Only the check-and-set holds the lock; once done is set, a concurrent
                        // abort returns early and cannot also finish the editor.
                        synchronized (BodyRequest.this) {
                            if (done) {
                                return;
                            }
                            done = true;
                        }
                        super.close();
                        editor.commit();
                    }
                };
            }
            return body;
        }

        @Override
        public void abort() {
            synchronized (this) {
                if (done) {
                    return;
                }
                done = true;
            }
            // raw is null when getBody was never called, leaving only the staged metadata to
            // discard.
            if (raw != null) {
                try {
                    raw.close();
                } catch (IOException e) {
                    // The entry is discarded below anyway.
                }
            }
            editor.abortUnlessCommitted();
        }
    }
}
