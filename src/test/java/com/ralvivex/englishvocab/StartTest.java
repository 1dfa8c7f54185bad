/*
 * Checks app start and the main menu: what EnglishVocabApp.onCreate sets up, which activity it
 * tracks, the first-run language choice and one-time tutorial, switching the forced language, and
 * where each menu entry leads. It also checks the rate and remove-ads prompts, which are driven by
 * countdowns kept in the default preferences. Dialogs are read through ShadowDialog after the main
 * looper idles, because they are shown from posted work. Started activities are read from the
 * shadow's queue of started intents and are not launched.
 */
package com.ralvivex.englishvocab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import app.vocab.BillingProduct;

import com.android.vending.billing.StoreBillingService;
import com.ralvivex.englishvocab.activity.*;

import java.net.ResponseCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private EnglishVocabApp app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Host.start();
        app = (EnglishVocabApp) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void appStartInstallsCacheSetsUserAgentAndTracksActivity() {
        // Both are cleared first so the asserts show that onCreate itself sets them.
        ResponseCache.setDefault(null);
        System.clearProperty("http.agent");
        app.onCreate();
        assertNotNull(ResponseCache.getDefault());
        assertEquals("com.example.wordsmith1.0 Android", System.getProperty("http.agent"));
        MainActivity main = Host.mainMenu();
        // The app tracks the resumed activity, and the next one resumed replaces it.
        assertSame(main, app.getCurrentActivity());
        ActivityController<AppInfoActivity> info = Robolectric.buildActivity(AppInfoActivity.class).setup();
        assertSame(info.get(), app.getCurrentActivity());
        info.pause();
        // Pausing clears it, so null means no screen is in front.
        assertNull(app.getCurrentActivity());
    }

    @Test
    public void firstRunAsksLanguageThenShowsMenuAndTutorialOnce() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity first = controller.get();
        ListView list = first.findViewById(R.id.lang_list_view);
        // The language list offers 20 entries.
        assertEquals(20, list.getAdapter().getCount());

        list.getChildAt(0).performClick();
        // Declining keeps no language stored and keeps the same instance, with the language picker
        // still visible (0 is View.VISIBLE).
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(prefs.getString("force_language", null));
        assertSame(first, controller.get());
        assertEquals(0, first.findViewById(R.id.layout_language_setting).getVisibility());

        list.getChildAt(0).performClick();
        // Accepting stores the first entry's language, "en", and recreates the activity, so the
        // controller then holds a new instance.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        MainActivity main = controller.get();
        assertTrue(main != first);
        assertEquals("en", prefs.getString("force_language", null));
        assertEquals(0, main.findViewById(R.id.layout_main).getVisibility());
        // The tutorial starts on the first showing of the menu.
        assertEquals(TutorialActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // A full stop-and-restart cycle does not start it again.
        controller.pause().stop().restart().start().resume();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void clearingTheLanguageRecreatesAScreenBehindInTheSystemLanguage() {
        // A forced French language is stored before launch, so the screen reports "fr" as its
        // deviceLanguage.
        prefs.edit().putString("force_language", "fr").putBoolean("tutorial_shown", true).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertEquals("fr", main.deviceLanguage);
        controller.pause().stop();
        // Clearing the forced language from another screen returns true; the menu behind it is
        // recreated when it restarts, now in "en".
        assertTrue(Robolectric.buildActivity(AppInfoActivity.class).setup().get().setForcedLanguage(""));
        controller.restart();
        idle();
        assertTrue(controller.get() != main);
        assertEquals("en", controller.get().deviceLanguage);
        // The old instance's forced locale reads null as well.
        assertNull(main.getForcedLocale());
    }

    @Test
    public void menuEntriesOpenTheirScreensAndShareSendsStoreLink() {
        MainActivity main = Host.mainMenu();
        // ids and screens are parallel arrays: tapping ids[i] must start screens[i].
        int[] ids = {R.id.main_menu_lessons, R.id.main_menu_quiz, R.id.main_menu_report, R.id.main_menu_info,
                R.id.main_menu_bookmark, R.id.main_menu_setting, R.id.main_menu_recommended, R.id.main_menu_offline,
                R.id.main_menu_removeads};
        Class<?>[] screens = {SectionListActivity.class, QuizLevelListActivity.class, ReportActivity.class,
                AppInfoActivity.class, BookmarkActivity.class, SettingActivity.class, RecommendedAppsActivity.class,
                PurchaseActivity.class, PurchaseRemoveAdsActivity.class};
        for (int i = 0; i < ids.length; i++) {
            main.findViewById(ids[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // The share entry wraps an ACTION_SEND intent in a chooser, with the app's store listing
        // as its text.
        assertTrue(shadowOf(main).clickMenuItem(R.string.share_button));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.ralvivex.englishvocab",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void startPromptButtonsSetCountdowns() {
        Host.mainMenu();
        // after[i] is the countdown that each button leaves behind: 0 for positive and negative,
        // 80 for neutral.
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};
        int[] after = {0, 80, 0};
        for (String key : new String[] {"ads_countdown", "rate_countdown"}) {
            for (int i = 0; i < buttons.length; i++) {
                // Setting the key under test to 1 brings up its prompt on this launch; for the ads
                // key, the later put of 1 wins over the 0.
                prefs.edit().putInt("ads_countdown", 0).putInt(key, 1).commit();
                MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
                dialog().getButton(buttons[i]).performClick();
                idle();
                assertEquals(key, after[i], prefs.getInt(key, -1));
                Intent next = shadowOf(main).getNextStartedActivity();
                // Only the positive button starts anything: the remove-ads screen for the ads
                // prompt, or a market view for the rating prompt.
                if (i > 0) {
                    assertNull(next);
                } else if (key.startsWith("ads")) {
                    assertEquals(PurchaseRemoveAdsActivity.class.getName(), next.getComponent().getClassName());
                } else {
                    assertEquals(Intent.ACTION_VIEW, next.getAction());
                    assertTrue(next.getDataString().startsWith("market://details?id="));
                }
            }
        }
    }

    @Test
    public void promptCountersArmCountDownAndSkipPremium() {
        Host.mainMenu();
        // Across launches, the first menu arms rate at 60, the second arms ads at 80, and the
        // third takes ads to 79 and rate to 58, with no prompt shown.
        assertEquals(60, prefs.getInt("rate_countdown", 0));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(80, prefs.getInt("ads_countdown", 0));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(79, prefs.getInt("ads_countdown", 0));
        assertEquals(58, prefs.getInt("rate_countdown", 0));
        assertNull(ShadowDialog.getLatestDialog());

        StoreBillingService.setOwned("ev.book.ads3", true);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until the billing check has marked the user premium.
        Host.idleUntil(() -> BillingProduct.isPremium());
        prefs.edit().putInt("ads_countdown", 1).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // For a premium user, an ads countdown of 1 is left unchanged and no prompt appears.
        assertEquals(1, prefs.getInt("ads_countdown", 0));
        assertNull(ShadowDialog.getLatestDialog());
    }

    private static androidx.appcompat.app.AlertDialog dialog() {
        idle();
        // Idles first so that a dialog shown from posted work exists; the cast gives access to
        // getButton.
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
