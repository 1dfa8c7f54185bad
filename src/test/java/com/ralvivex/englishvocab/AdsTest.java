/*
 * Robolectric tests of ad behaviour: the banner shows only when no remove-ads product is owned,
 * the interstitial is throttled by its last show and load times, and analytics events appear in
 * the log. Each test starts with Host.start(), which clears the app's static state and binds the
 * billing service, so ownership set in one test cannot leak into the next. The banner test then
 * drives the main menu and the screens it opens through Host.mainMenu() and Host.open().
 */
package com.ralvivex.englishvocab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import app.ads.InterstitialAdManager;
import app.vocab.BillingProduct;

import com.android.vending.billing.StoreBillingService;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.ralvivex.englishvocab.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @Before
    public void setUp() {
        // Clears static state, such as owned SKUs and cached products, that would otherwise
        // survive from an earlier test in the same JVM.
        Host.start();
    }

    @Test
    public void bannerFollowsRemoveAdsOwnership() {
        // null stands for owning nothing, the only case where the banner must stay visible; each
        // listed SKU on its own must hide it.
        for (String sku : new String[] {null, "ev.book.ads3", "ev.book.ads5"}) {
            StoreBillingService.ownedSkus.clear();
            // Host.mainMenu() waits until products is non-null again, so resetting it here makes
            // the menu wait for a product load that reflects the ownership just set.
            BillingProduct.products = null;
            if (sku != null) {
                StoreBillingService.setOwned(sku, true);
            }
            int shown = sku == null ? View.VISIBLE : View.GONE;
            MainActivity main = Host.mainMenu();
            // The SKU is the failure message, so a failing assertion names the ownership case that
            // broke.
            assertEquals(sku, shown, main.findViewById(R.id.adView).getVisibility());
            for (int item : new int[] {R.id.main_menu_quiz, R.id.main_menu_info, R.id.main_menu_bookmark}) {
                // Host.open clicks the menu item and builds whichever activity that click started,
                // so every screen is checked as a real user would reach it.
                Activity screen = Host.open(main, main.findViewById(item));
                assertEquals(sku + " " + screen, shown, screen.findViewById(R.id.adView).getVisibility());
            }
        }
    }

    @Test
    public void interstitialShowsOncePerMinuteAndReloadsEveryTwo() {
        MainActivity main = Host.mainMenu();
        // The main activity serves as both constructor arguments.
        InterstitialAdManager ads = new InterstitialAdManager(main, main);
        AtomicInteger done = new AtomicInteger();
        InterstitialAd first = ads.interstitialAd;
        ads.showAd(done::incrementAndGet);
        // A fresh manager shows its loaded ad: a full-screen callback is attached, the completion
        // runs once, and a newly loaded ad replaces the one shown.
        assertNotNull(first.fullScreenContentCallback);
        assertEquals(1, done.get());
        assertNotSame(first, ads.interstitialAd);

        InterstitialAd second = ads.interstitialAd;
        // 59 s since the last show is under the one-minute gap, so nothing is shown and the
        // callback stays null, yet the completion still runs; the load 100 s ago is under two
        // minutes, so the same ad is kept.
        ads.lastShowTime = System.currentTimeMillis() - 59_000;
        ads.lastLoadTime = System.currentTimeMillis() - 100_000;
        ads.showAd(done::incrementAndGet);
        assertEquals(2, done.get());
        assertNull(second.fullScreenContentCallback);
        assertSame(second, ads.interstitialAd);

        // A load 121 s ago is past two minutes, so the ad is replaced even though the show is
        // still held back by the 59 s gap.
        ads.lastLoadTime = System.currentTimeMillis() - 121_000;
        ads.showAd(done::incrementAndGet);
        assertEquals(3, done.get());
        assertNull(second.fullScreenContentCallback);
        assertNotSame(second, ads.interstitialAd);

        // 61 s since the last show is past the minute, so the current ad is shown again.
        ads.lastShowTime = System.currentTimeMillis() - 61_000;
        InterstitialAd third = ads.interstitialAd;
        ads.showAd(done::incrementAndGet);
        assertEquals(4, done.get());
        assertNotNull(third.fullScreenContentCallback);

        // A last show time of 0 puts the gap far in the past, and this ad reports a failure from
        // show(); the completion must run anyway, taking the count to 5.
        ads.lastShowTime = 0;
        ads.interstitialAd = new InterstitialAd() {
            @Override
            public void show(Activity activity) {
                fullScreenContentCallback.onAdFailedToShowFullScreenContent(new AdError());
            }
        };
        ads.showAd(done::incrementAndGet);
        assertEquals(5, done.get());
    }

    @Test
    public void analyticsEventsReachTheLog() {
        MainActivity main = Host.mainMenu();
        // Opening the lesson list is what logs the Section List Page event.
        main.findViewById(R.id.main_menu_lessons).performClick();
        List<String> events = new ArrayList<>();
        // Analytics events are read back as log messages under the FirebaseAnalytics tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            events.add(item.msg);
        }
        // The main screen logs view_item when it starts, and the section list logs its event with
        // an empty Action value.
        assertTrue(events.toString(), events.contains("event view_item {item_category=screen, item_name=Main Screen}"));
        assertTrue(events.toString(), events.contains("event Section List Page {Action=}"));
    }
}
