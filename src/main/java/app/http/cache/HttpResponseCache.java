/*
 * Disk-backed, JVM-wide response cache for URL connections: the class registers itself as the
 * default ResponseCache and forwards every lookup, store, flush, tracking and event call to a
 * DiskResponseStore that owns a DiskLruCache. Callers obtain it through install, which reuses or
 * replaces the current default, and end it with close, which unregisters it before closing the
 * disk cache.
 */
package app.http.cache;

import app.http.cache.internal.StreamHandlerFactory;
import app.http.cache.internal.events.core.CacheEvent;
import app.http.cache.internal.events.core.CacheListener;
import app.http.cache.internal.net.ssl.verify.HostnameVerifierAdapter;
import app.http.cache.internal.util.io.CacheClearer;
import app.http.cache.internal.util.store.disk.DiskResponseStore;

import com.jakewharton.DiskLruCache;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public final class HttpResponseCache extends ResponseCache implements Closeable, CacheListener {
    // The URL stream handler factory can only be set once per JVM.
    public static boolean handlerInstalled;

    public final DiskResponseStore cacheStore;
    public HttpResponseCache(File dir, long maxSize) {
        cacheStore = new DiskResponseStore(dir, maxSize);
    }

    @Override
    public void trackResponse(CacheResponse trackerResponse, HttpURLConnection conn) {
        cacheStore.track(trackerResponse, conn);
    }

    @Override
    public void close() throws IOException {
        // Clears the global default only while it still points at this instance, so closing an old
        // cache does not unregister a newer one installed later.
        if (ResponseCache.getDefault() == this) {
            ResponseCache.setDefault(null);
        }

        cacheStore.cache().close();
    }

    @Override
    public void flush() {
        cacheStore.flush();
    }

    @Override
    public CacheResponse get(URI uri, String requestMethod, Map<String, List<String>> requestHeaders) {
        return cacheStore.get(uri, requestMethod, requestHeaders);
    }

    @Override
    public void handleEvent(CacheEvent event) {
        cacheStore.handleEvent(event);
    }

    @Override
    public CacheRequest put(URI uri, URLConnection conn) {
        return cacheStore.put(uri, conn);
    }

    /**
     * Returns null both when no default is set and when the default is some other ResponseCache
     * implementation.
     */
    public static HttpResponseCache getDefaultCache() {
        ResponseCache defaultCache = ResponseCache.getDefault();
        if (defaultCache instanceof HttpResponseCache) {
            return (HttpResponseCache) defaultCache;
        }

        return null;
    }

    // Reuses the installed cache if it still matches the directory and size; otherwise replaces it.
    public static HttpResponseCache install(File dir, long maxSize) {
        HttpResponseCache installed = getDefaultCache();
        if (installed != null) {
            DiskLruCache installedCache = installed.cacheStore.cache();
            boolean isSameDir = installedCache.getDirectory().equals(dir);
            boolean isSameMaxSize = installedCache.getMaxSize() == maxSize;

            // Reuse needs all three checks: install(dir, 10485760) after an identical earlier call
            // returns the same object, while a different size or a closed cache falls through to
            // replacement.
            if (isSameDir && isSameMaxSize && !installedCache.isClosed()) {
                return installed;
            } else {
                CacheClearer.clear(installed);
            }
        }

        installed = new HttpResponseCache(dir, maxSize);
        ResponseCache.setDefault(installed);
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifierAdapter());
        // URL.setURLStreamHandlerFactory throws an Error once a factory is already set in this
        // JVM, so the static flag limits the call to the first install.
        if (!handlerInstalled) {
            handlerInstalled = true;
            URL.setURLStreamHandlerFactory(new StreamHandlerFactory());
        }

        return installed;
    }
}
