package com.ralvivex.englishvocab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.ralvivex.englishvocab.activity.AppInfoActivity;
import com.ralvivex.englishvocab.activity.MainActivity;
import com.ralvivex.englishvocab.activity.RecommendedAppsActivity;
import com.ralvivex.englishvocab.activity.TutorialActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** App info, the tutorial video and the recommended apps. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {
    private MainActivity main;

    @Before
    public void setUp() {
        Host.start();
        // A fresh main menu per test, so activities started in one test are not queued for the
        // next.
        main = Host.mainMenu();
    }

    @Test
    public void appInfoOpensTheVideoOfTheLanguageAndTheTutorial() {
        // The language is switched only after the main menu exists, but before AppInfoActivity
        // opens, so the video link asserted below is the one picked for this preference.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("force_language", "fr").commit();
        AppInfoActivity info = Host.open(main, main.findViewById(R.id.main_menu_info));
        info.findViewById(R.id.btn_video1).performClick();
        // getNextStartedActivity removes the intent it returns, so the next call sees only the
        // tutorial's intent.
        Intent video = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://youtu.be/WzjIt7x7324", video.getDataString());
        info.findViewById(R.id.btn_video2).performClick();
        assertEquals(TutorialActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tutorialDownloadsThenPlaysAndSkipAppearsAfterFiveSeconds() throws Exception {
        HttpServer server = Host.serveDownloads(new AtomicInteger());
        try {
            AppInfoActivity info = Host.open(main, main.findViewById(R.id.main_menu_info));
            TutorialActivity tutorial = Host.open(info, info.findViewById(R.id.btn_video2));
            // Until the download ends, the loading view shows and the skip button stays hidden.
            assertEquals(View.VISIBLE, tutorial.findViewById(R.id.tutorial_loading).getVisibility());
            assertEquals(View.INVISIBLE, tutorial.findViewById(R.id.btn_skip).getVisibility());
            // downloadTask is cleared when the download finishes; idleUntil keeps running the main
            // looper for up to 10 s while the server thread answers.
            Host.idleUntil(() -> tutorial.downloadTask == null);
            // The cache name carries "en" because mainMenu() set the language to English.
            File video = new File(tutorial.getExternalCacheDir(), "tutorial_en.mp4");
            // The rewrite keeps the original host as the first path segment: an https URL on
            // media.example becomes a request for /media.example/... on the local server, and the
            // server echoes that path back.
            assertEquals("audio of /media.example/apps/vocab/video/vocabapp/instructions/en_instruction.mp4",
                    new String(Files.readAllBytes(video.toPath()), "UTF-8"));
            // The progress bar reaches 1000 once the whole file is written.
            assertEquals(1000, tutorial.downloadProgress.getProgress());
            assertEquals(video.getPath(), shadowOf(tutorial.videoView).getVideoPath());
            // Advancing the main looper clock by 5 s runs the delayed work that reveals the skip
            // button.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertEquals(View.VISIBLE, tutorial.findViewById(R.id.btn_skip).getVisibility());
            tutorial.findViewById(R.id.btn_skip).performClick();
            assertTrue(tutorial.isFinishing());
        } finally {
            // Stopped in finally so the port and the server's threads do not outlive a failing
            // test.
            server.stop(0);
        }
    }

    @Test
    public void cachedTutorialPlaysAtOnceAndFollowsTheOrientation() throws Exception {
        // A one-byte file under the cached name is enough for the tutorial to skip the download,
        // since the shadow player does not decode it.
        Files.write(new File(main.getExternalCacheDir(), "tutorial_en.mp4").toPath(), new byte[] {1});
        AppInfoActivity info = Host.open(main, main.findViewById(R.id.main_menu_info));
        info.findViewById(R.id.btn_video2).performClick();
        // The controller is kept so that configuration changes can be delivered to this same
        // activity.
        ActivityController<TutorialActivity> controller =
                Robolectric.buildActivity(TutorialActivity.class, shadowOf(info).getNextStartedActivity()).setup();
        TutorialActivity tutorial = controller.get();
        assertNull(tutorial.downloadTask);
        assertTrue(tutorial.videoView.isPlaying());

        // In landscape the video moves to the landscape container, the action bar hides and
        // playback goes on.
        rotate(controller, "+land");
        assertEquals(tutorial.findViewById(R.id.container_landscape), tutorial.videoView.getParent());
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.container_landscape).getVisibility());
        assertFalse(tutorial.getSupportActionBar().isShowing());
        assertTrue(tutorial.videoView.isPlaying());

        // Back in portrait the video returns to the portrait container and the action bar
        // reappears.
        rotate(controller, "+port");
        assertEquals(tutorial.findViewById(R.id.container_portrait), tutorial.videoView.getParent());
        assertTrue(tutorial.getSupportActionBar().isShowing());
    }

    /** Turns the device: orientation and screen size change, which TutorialActivity handles itself. */
    private static void rotate(ActivityController<TutorialActivity> controller, String qualifier) {
        // Changing the qualifiers updates the application's resources, which supply the
        // configuration passed on to the activity below.
        RuntimeEnvironment.setQualifiers(qualifier);
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        // With orientation and screen size among the changed flags, Robolectric delivers the
        // change to the existing activity rather than recreating it, which is what the playback
        // assertions depend on.
        controller.configurationChange(resources.getConfiguration(), resources.getDisplayMetrics(),
                ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_SCREEN_SIZE);
        // Runs the work posted while the configuration change was handled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recommendedAppOpensItsStorePage() {
        RecommendedAppsActivity apps = Host.open(main, main.findViewById(R.id.main_menu_recommended));
        ListView list = apps.findViewById(R.id.recommended_list_view);
        // Position 1 in the list is the idioms app.
        assertEquals("Daily English Idioms", list.getItemAtPosition(1));
        // The view, position and id passed here are those of the row at position 1.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent store = shadowOf(apps).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The click starts a VIEW intent for that app's store page, addressed by its package id.
        assertEquals("market://details?id=com.example.englishidioms", store.getDataString());
    }
}
