/*
 * Robolectric tests of the lesson screen: its HTML page, stepping through a section, returning a
 * bookmark, downloading, playing and seeking the word audio, reusing cached audio, and recording
 * and playing back the user's voice. Pages are read back from the WebView shadow, and audio taps
 * go through the same JavaScript bridge object the page would call. Host supplies a local download
 * server, a 3000 ms duration for every media file, and static state reset before each test.
 */
package com.ralvivex.englishvocab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.lesson.LessonAudioProvider;
import app.vocab.FileEntry;

import com.ralvivex.englishvocab.activity.LessonActivity;
import com.ralvivex.englishvocab.activity.MainActivity;
import com.ralvivex.englishvocab.activity.WordListActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LessonTest {
    @Before
    public void setUp() {
        Host.start();
    }

    /**
     * Starts a lesson directly for a word of section 1; Host.mainMenu() is called first so
     * products are loaded and English is chosen, and its activity serves as the intent's context.
     */
    private static LessonActivity lesson(String word) {
        Intent intent = new Intent(Host.mainMenu(), LessonActivity.class)
                .putExtra("word", word).putExtra("list_type", "section").putExtra("section", 1);
        return Robolectric.buildActivity(LessonActivity.class, intent).setup().get();
    }

    private static String html(LessonActivity lesson) {
        // The lesson page is the data of the last loadDataWithBaseURL call.
        return shadowOf(lesson.webView).getLastLoadDataWithBaseURL().data;
    }

    /** What the page's word link hands the bridge: SetURL(audioPath + word + "01.mp3"). */
    private static void tapWordAudio(LessonActivity lesson) {
        // Captures the quoted argument of the first SetURL call that ends in 01.mp3, as in
        // SetURL('.../house01.mp3').
        Matcher link = Pattern.compile("SetURL\\('([^']*01\\.mp3)'\\)").matcher(html(lesson));
        // Fails here if the page has no such link.
        assertTrue(link.find());
        ((LessonActivity.AudioBridge) shadowOf(lesson.webView).getJavascriptInterface("AndroidFunction"))
                .playAudio(link.group(1));
        // Lets the main thread run whatever the bridge call posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lessonFromWordListShowsEntriesStepsThroughSectionAndReturnsBookmark() {
        MainActivity main = Host.mainMenu();
        // French is set after the menu is built and before the lesson opens, so the page shows the
        // French gloss "(maison)".
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("force_language", "fr").commit();
        WordListActivity words = WordsTest.openSection(main, 0);
        // The lesson is opened by clicking the first column of the first row in section 0's word
        // list.
        LessonActivity lesson = Host.open(words, WordsTest.row(words, 0).findViewById(R.id.word_list_item_col0));

        String page = html(lesson);
        assertTrue(page, page.contains("<b>house</b></font></a> <font size=\"4\">(maison)</font> "
                + "<font size=\"3\">(n): </font>"));
        assertTrue(page.contains("a building that people live in"));
        assertTrue(page.contains("<u>house keys</u></b></font><br /><br />I left my house keys on the table."));

        TextView next = lesson.findViewById(R.id.lesson_next);
        // The next label names the following word in the section.
        assertEquals("(Next) water >>", next.getText().toString());
        next.performClick();
        assertEquals("water", ((TextView) lesson.findViewById(R.id.lesson_title)).getText().toString());
        lesson.findViewById(R.id.lesson_prev).performClick();
        // Previous goes back from water to house.
        assertEquals("house", lesson.lesson.wordText);

        // Marking a favourite sets RESULT_OK with the word and favorite=true as extras.
        shadowOf(lesson).clickMenuItem(R.id.favorite);
        assertEquals(Activity.RESULT_OK, shadowOf(lesson).getResultCode());
        assertEquals("house", shadowOf(lesson).getResultIntent().getStringExtra("word"));
        assertTrue(shadowOf(lesson).getResultIntent().getBooleanExtra("favorite", false));
    }

    @Test
    public void wordAudioIsDownloadedWithProgressPlayedFollowedSoughtAndReused() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Counts server hits, so reuse of the cached file can be proved at the end.
        HttpServer server = Host.serveDownloads(requests);
        try {
            LessonActivity lesson = lesson("house");
            tapWordAudio(lesson);
            // The player is created only once the download has finished.
            Host.idleUntil(() -> lesson.audioPlayer != null);
            File file = LessonAudioProvider.getInstance().getCacheFile(lesson);
            // The echoed path shows which URL was fetched: the original host becomes the first
            // path segment.
            assertEquals("audio of /downloads.example/apps/vocab/audio/book01/house01.mp3",
                    new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            // Download progress ends at 1, the scroller's full range.
            assertEquals(1f, lesson.downloadProgress.progress, 0f);
            assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(lesson.audioPlayer).getDataSource());
            assertTrue(lesson.audioPlayer.isPlaying());

            // Every file lasts 3000 ms here, so after 1000 ms of looper time the bar sits near
            // 1000 / 3000, about 0.33; the 0.1 tolerance allows for the update interval.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            assertEquals(1000 / 3000f, lesson.audioProgress.progress, 0.1f);

            lesson.audioButton.performClick();
            View bar = lesson.audioProgress;
            long now = SystemClock.uptimeMillis();
            // The scroller maps x to (x - r) / (width - 2r) over its track, so the exact midpoint
            // gives 0.5, and 0.5 × 3000 ms is the 1500 ms seek checked below.
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 1, 0));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1500, lesson.audioPlayer.getCurrentPosition());
            assertTrue(lesson.audioPlayer.isPlaying());

            // A second tap must play the cached file: the request count stays at 1.
            tapWordAudio(lesson);
            assertTrue(lesson.audioPlayer.isPlaying());
            assertEquals(1, requests.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cachedAudioPlaysWithoutDownload() throws Exception {
        LessonActivity lesson = lesson("house");
        // The cache path for the same relative audio path the download would use.
        String path = FileEntry.getCachePathFor(lesson, "/audio/book01/house01.mp3");
        Files.write(new File(path).toPath(), "mp3".getBytes("UTF-8"));
        // The recorded length 3 equals the byte length of "mp3", so the provider plays the file
        // without starting a download task.
        lesson.getSharedPreferences("AudioDownloader", 0).edit().putLong(path, 3).commit();
        tapWordAudio(lesson);
        assertNull(LessonAudioProvider.getInstance().downloadTask);
        assertEquals(DataSource.toDataSource(path), shadowOf(lesson.audioPlayer).getDataSource());

    }

    @Test
    public void voiceIsRecordedThenPlayedBack() throws Exception {
        LessonActivity lesson = lesson("house");
        // The permission is granted first, so a record click starts recording instead of asking
        // for it.
        shadowOf(lesson.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        View record = lesson.findViewById(R.id.btn_voice_record);
        View play = lesson.findViewById(R.id.btn_voice_play);
        // Playback stays disabled until a recording exists.
        assertFalse(play.isEnabled());

        record.performClick();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(lesson.recorder).getState());
        // The shadow recorder writes nothing, so the test writes the bytes a recording would have
        // left.
        Files.write(lesson.getRecordFile().toPath(), "voice".getBytes("UTF-8"));
        // The second click stops recording and releases the recorder.
        record.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(lesson.recorder);

        // Checks that a recorder whose stop() throws IllegalStateException is still cleared and
        // the click does not fail.
        lesson.recorder = new MediaRecorder() { // a device's recorder, stopped before it captured any audio
            @Override
            public void stop() {
                throw new IllegalStateException();
            }
        };
        record.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(lesson.recorder);

        // The file from the first recording is still there, so playback is enabled.
        assertTrue(play.isEnabled());
        play.performClick();
        assertTrue(lesson.voicePlayer.isPlaying());
        // The voice player plays the recording file.
        assertEquals(DataSource.toDataSource(lesson.getRecordFile().getPath()),
                shadowOf(lesson.voicePlayer).getDataSource());
    }
}
