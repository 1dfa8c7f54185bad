/*
 * Robolectric tests of platform glue: backup of scores and bookmarks, the installable HTTP
 * response cache, and the small Firebase factories, encoders and heartbeat call. The backup test
 * inspects private fields of the framework's backup helpers through ReflectionHelpers. The cache
 * test changes the JVM-wide ResponseCache default and restores it in finally.
 */
package com.ralvivex.englishvocab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.backup.BackupHelper;
import android.app.backup.BackupManager;

import app.component.factory.BuilderRegistrarProvider;
import app.component.factory.EmptyOptionalProvider;
import app.component.factory.IntoSetFactory;
import app.component.factory.OfFactory;
import app.component.factory.OfOtherFactory;
import app.component.factory.RegistrarProvider;
import app.encoder.json.JsonEncoder;
import app.encoder.proto.ProtoEncoder;
import app.heartbeat.HeartBeatCallable;
import app.http.cache.HttpResponseCache;
import app.vocab.ScoreCell;
import app.vocab.WordDetails;

import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.heartbeatinfo.DefaultHeartBeatController;
import com.ralvivex.englishvocab.activity.EnglishVocabBackupAgent;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.ResponseCache;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Backup of scores and bookmarks, the bundled HTTP response cache and the Firebase glue. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    @Test
    public void scoresAndBookmarksAreBackedUp() throws Exception {
        // Only this test needs the reset statics and billing binding from Host.start().
        Host.start();
        Application app = RuntimeEnvironment.getApplication();
        // Saving a score and setting a bookmark each notify BackupManager, hence a count of 2.
        ScoreCell.getCell(app, 1, 1).saveScore(app, 90);
        new WordDetails("house", null, false).setBookmark(app, true);
        assertEquals(2, shadowOf(new BackupManager(app)).getDataChangedCount());
        EnglishVocabBackupAgent agent = Robolectric.buildBackupAgent(EnglishVocabBackupAgent.class).create().get();
        // Reads the agent's helpers from the framework's private map: "prefs" for shared
        // preferences and "files" for files.
        Map<String, BackupHelper> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
        // The preferences helper backs up exactly one group, the score preferences.
        assertArrayEquals(new String[] {"EnglishVocabScore"}, ReflectionHelpers.getField(helpers.get("prefs"), "mPrefGroups"));
        String[] files = ReflectionHelpers.getField(helpers.get("files"), "mFiles");
        // The file helper names the database relative to the files directory; both sides are made
        // canonical so ".." segments resolve before comparing.
        assertEquals(app.getDatabasePath("user.sqlite").getCanonicalFile(), new File(agent.getFilesDir(), files[0]).getCanonicalFile());
    }

    @Test
    public void responseCacheIsReusedReplacedServesFromDiskAndUninstallsOnClose() throws Exception {
        Host.start();
        // The default is saved because install() replaces it for the whole JVM.
        ResponseCache before = ResponseCache.getDefault();
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = Host.serveDownloads(requests);
        try {
            HttpResponseCache cache = HttpResponseCache.install(dir, 1 << 20);
            // Installing again with the same directory and size returns the installed instance.
            assertSame(cache, HttpResponseCache.install(dir, 1 << 20));
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3");
            assertEquals("audio of /a.mp3", get(url));
            // The second read comes from the cache; the final request count of 1 proves it.
            assertEquals("audio of /a.mp3", get(url));
            // A different size builds a new cache and closes the old one's store.
            HttpResponseCache bigger = HttpResponseCache.install(dir, 2 << 20);
            assertNotSame(cache, bigger);
            assertTrue(cache.cacheStore.cache().isClosed());
            // The new cache serves the entry the old one wrote to the same directory, still
            // without a request.
            assertEquals("audio of /a.mp3", get(url));
            assertEquals(1, requests.get());
            bigger.close();
            // Closing the installed cache removes it as the default.
            assertNull(ResponseCache.getDefault());
        } finally {
            server.stop(0);
            // Restores whatever default was there before, even if an assertion failed.
            ResponseCache.setDefault(before);
        }
    }

    @Test
    public void firebaseGlueHandsBackItsValuesAndReportsMissingEncoders() {
        Object value = new Object();
        ComponentRegistrar registrar = new ComponentRegistrar() { };
        // Each factory and provider hands back the object it wraps; the null container argument is
        // never needed.
        assertSame(value, new OfFactory(value).create(null));
        assertSame(value, new OfOtherFactory(value).create(null));
        assertSame(value, new IntoSetFactory(value).create(null));
        assertSame(registrar, new RegistrarProvider(registrar).get());
        assertSame(registrar, new BuilderRegistrarProvider(registrar).get());
        assertNull(EmptyOptionalProvider.INSTANCE.get());
        // Neither encoder has any type registered here, so encoding a String throws with the
        // type's name in the message.
        for (ObjectEncoder encoder : new ObjectEncoder[] {JsonEncoder.INSTANCE, ProtoEncoder.INSTANCE}) {
            assertEquals("Couldn't find encoder for type java.lang.String",
                    assertThrows(EncodingException.class, () -> encoder.encode("text", null)).getMessage());
        }
        DefaultHeartBeatController controller = new DefaultHeartBeatController();
        // The heartbeat call returns null and records exactly one heartbeat on its controller.
        assertNull(new HeartBeatCallable(controller).call());
        assertEquals(1, controller.heartBeatCount);
    }

    private static String get(URL url) throws Exception {
        // Try-with-resources closes the stream after the whole body has been read.
        try (InputStream in = url.openConnection().getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
