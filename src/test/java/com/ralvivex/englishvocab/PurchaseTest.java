/*
 * Drives the purchase, ad-removal and settings screens against a store whose ownership is set
 * through StoreBillingService.setOwned, and checks prices, purchase results and offline audio
 * downloads. purchase() answers each buy: it reads the buy intent the screen started, checks it,
 * and returns a store result that echoes its payload, which the test then passes to
 * onActivityResult. The download tests start a local HttpServer through Host.serveDownloads and
 * count its requests. They then wait until the app's downloadTask is cleared before checking
 * progress, status text, preferences and the saved file.
 */
package com.ralvivex.englishvocab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.vocab.FileEntry;

import com.android.vending.billing.StoreBillingService;
import com.ralvivex.englishvocab.activity.EnglishVocabApp;
import com.ralvivex.englishvocab.activity.MainActivity;
import com.ralvivex.englishvocab.activity.PurchaseActivity;
import com.ralvivex.englishvocab.activity.PurchaseRemoveAdsActivity;
import com.ralvivex.englishvocab.activity.SettingActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Buying books and ad removal from the store, and downloading owned books for offline audio. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Cast to EnglishVocabApp because the download tests read and reset its downloadTask and
     * downloadQueue fields.
     */
    private final EnglishVocabApp app = (EnglishVocabApp) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.start();
    }

    /** The store's answer to the buy it was asked for, with that buy's payload (plus a suffix). */
    private static Intent purchase(Activity activity, String sku, String payloadSuffix) throws Exception {
        // Takes the pending start-for-result that the click produced, so the buy must already have
        // been started before this is called.
        ShadowActivity.IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
        // 12315 is the request code the screens use when starting a buy, and the tests send it
        // back unchanged to onActivityResult.
        assertEquals(12315, buy.requestCode);
        assertEquals(sku, buy.intent.getStringExtra("sku"));
        // The payload is copied from the buy intent so the screen's payload check passes; any
        // non-empty suffix makes it differ.
        JSONObject data = new JSONObject().put("productId", sku)
                .put("developerPayload", buy.intent.getStringExtra("developerPayload") + payloadSuffix)
                .put("packageName", activity.getPackageName()).put("purchaseState", 0);
        // A response code and purchase state of 0 mark a successful, purchased item in the in-app
        // billing result format.
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data.toString());
    }

    private static TextView button(PurchaseActivity screen, int item) {
        // itemViews is indexed by the item's position on the screen, so item 0 is the top offer.
        return screen.itemViews.get(item).findViewById(R.id.btn_purchase);
    }

    private static PurchaseActivity purchaseScreen() {
        MainActivity main = Host.mainMenu();
        PurchaseActivity screen = Host.open(main, main.findViewById(R.id.main_menu_offline));
        // The offers load asynchronously, and the scroll view turns visible only once the screen
        // is ready to be checked.
        Host.idleUntil(() -> screen.scrollView.getVisibility() == View.VISIBLE);
        return screen;
    }

    /** The settings screen, with the store owning sku, once book's download button shows. */
    private static SettingActivity settingScreen(String sku, int book) {
        // Set before the screen opens, so the settings screen sees the book as owned when it asks
        // the store.
        StoreBillingService.setOwned(sku, true);
        MainActivity main = Host.mainMenu();
        SettingActivity screen = Host.open(main, main.findViewById(R.id.main_menu_setting));
        // Waits for the owned book's download button, which shows only after ownership has been
        // read.
        Host.idleUntil(() -> screen.downloadButtons[book].getVisibility() == View.VISIBLE);
        return screen;
    }

    @Test
    public void buyingASectionOpensTheSettingsWithTheSectionOwned() throws Exception {
        PurchaseActivity screen = purchaseScreen();
        assertEquals("$9.99", button(screen, 0).getText().toString());
        // The discount agrees with the two prices: 1 − 9.99 / 21.89 ≈ 0.54.
        assertEquals("-54%", ((TextView) screen.findViewById(R.id.txt_discount)).getText().toString());
        assertEquals("$21.89", ((TextView) screen.findViewById(R.id.txt_original_price)).getText().toString());
        assertEquals("$1.99", button(screen, 3).getText().toString());
        button(screen, 3).performClick();
        // Item 3 is the "ev.book.03" offer; after the result its button shows the bought label and
        // is disabled, and the screen opens the settings and finishes.
        screen.onActivityResult(12315, Activity.RESULT_OK, purchase(screen, "ev.book.03", ""));
        assertEquals(screen.getString(R.string.purchase_03), button(screen, 3).getText().toString());
        assertFalse(button(screen, 3).isEnabled());
        assertEquals(SettingActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void purchaseWithAnotherPayloadIsNotTaken() throws Exception {
        PurchaseActivity screen = purchaseScreen();
        button(screen, 0).performClick();
        // Suffix "x" makes the returned payload differ from the one sent, so the purchase is not
        // taken: the screen stays open and the button stays enabled.
        screen.onActivityResult(12315, Activity.RESULT_OK, purchase(screen, "ev.book.all", "x"));
        assertFalse(screen.isFinishing());
        assertTrue(button(screen, 0).isEnabled());
    }

    @Test
    public void removeAdsListsPricesAndShowsTheStatusOnceBought() throws Exception {
        MainActivity main = Host.mainMenu();
        PurchaseRemoveAdsActivity screen = Host.open(main, main.findViewById(R.id.main_menu_removeads));
        TextView price = screen.findViewById(R.id.ui_price);
        // The price text is empty until the store answers, so waiting on its length avoids reading
        // it too early.
        Host.idleUntil(() -> price.getText().length() > 0);
        assertEquals("$2.99", price.getText().toString());
        assertEquals("$4.99", ((TextView) screen.findViewById(R.id.ui_price1)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.ui_purchase_status).getVisibility());
        screen.findViewById(R.id.ui_btn_purchase).performClick();
        // Once the purchase is taken, the status line shows and the whole purchase section is
        // hidden.
        screen.onActivityResult(12315, Activity.RESULT_OK, purchase(screen, "ev.book.ads3", ""));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ui_purchase_status).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.section_purchase).getVisibility());
    }

    @Test
    public void ownedBookDownloadsForOffline() throws Exception {
        SettingActivity screen = settingScreen("ev.book.03", 3);
        // Book 2 is not owned here, so its download button stays hidden.
        assertEquals(View.GONE, screen.downloadButtons[2].getVisibility());
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = Host.serveDownloads(requests);
        try {
            screen.downloadButtons[3].performClick();
            // The queued status is set on the click itself, before the download task has run.
            assertEquals(screen.getString(R.string.setting_queued), screen.statusViews[3].getText().toString());
            Host.idleUntil(() -> app.downloadTask == null);
        } finally {
            // Stopped in finally so a failed wait does not leave the server running into later
            // tests.
            server.stop(0);
        }
        // 80 is the number of requests the test server counted for the whole book.
        assertEquals(80, requests.get());
        // 1000 is the progress bar's value once the book completes.
        assertEquals(1000, screen.downloadProgressBar.getProgress());
        assertEquals(screen.getString(R.string.setting_offline), screen.statusViews[3].getText().toString());
        assertEquals(View.GONE, screen.downloadButtons[3].getVisibility());
        // OfflineMode3 set to 1 records that book 3 is stored for offline use.
        assertEquals(1, app.getSharedPreferences("AudioDownloader", 0).getInt("OfflineMode3", 0));
        FileEntry first = FileEntry.getBookFiles(app, 3).get(0);
        // The saved first file must hold "audio of " plus its request path, the body the test
        // server answers with.
        assertEquals("audio of /www.wordstudy.example/apps/vocab" + first.fileName + first.fileSuffix,
                new String(Files.readAllBytes(new File(first.getLocalPath(app)).toPath()), "UTF-8"));
    }

    @Test
    public void aFileWhoseBodyStallsIsFetchedAgainAndTheBookCompletes() throws Exception {
        SettingActivity screen = settingScreen("ev.book.03", 3);
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = Host.serveDownloads(requests);
        FileEntry first = FileEntry.getBookFiles(app, 3).get(0);
        // The same path that the plain download fetches for the book's first file.
        String path = "/www.wordstudy.example/apps/vocab" + first.fileName + first.fileSuffix;
        CountDownLatch end = new CountDownLatch(1);
        // HttpServer routes a request to the context with the longest matching path prefix, so
        // this exact-path handler takes the first request for that file ahead of the general
        // handler.
        server.createContext(path, exchange -> { // the first answer sends a little of its body, then stalls
            // Removing itself first sends the next request for the same path back to the general
            // handler, which answers in full.
            server.removeContext(path);
            // Declares 100 bytes but writes only 10, so the client is left waiting for a body that
            // never completes.
            exchange.sendResponseHeaders(200, 100);
            exchange.getResponseBody().write(new byte[10]);
            exchange.getResponseBody().flush();
            try {
                // Blocks this handler thread until the test releases the latch in its finally
                // block.
                end.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        try {
            screen.downloadButtons[3].performClick();
            // Uses the overload with the extra 20, since the stalled file has to fail and be
            // fetched again before the task ends.
            Host.idleUntil(20, () -> app.downloadTask == null);
        } finally {
            // Released before the server stops so the blocked handler thread can return.
            end.countDown();
            server.stop(0);
        }
        // The count and the saved body match those of the plain download, so the stalled file
        // ended up complete.
        assertEquals(80, requests.get());
        assertEquals(1, app.getSharedPreferences("AudioDownloader", 0).getInt("OfflineMode3", 0));
        assertEquals("audio of " + path, new String(Files.readAllBytes(new File(first.getLocalPath(app)).toPath()), "UTF-8"));
    }

    @Test
    public void queuedBookResumesAfterARestart() throws Exception {
        SettingActivity screen = settingScreen("ev.book.all", 5); // owns every book
        HttpServer server = Host.serveDownloads(new AtomicInteger());
        try {
            screen.downloadButtons[5].performClick();
            app.downloadTask.cancel(true); // the process ends while the book downloads
            Host.idleUntil(() -> app.downloadTask == null);
            // Clearing the in-memory queue leaves only what was persisted, so any resume has to
            // come from stored state.
            app.downloadQueue.clear();
            // Calling onCreate again stands for a new process start, and the book is then expected
            // to finish downloading.
            app.onCreate();
            Host.idleUntil(() -> app.downloadTask == null);
        } finally {
            server.stop(0);
        }
        assertEquals(1, app.getSharedPreferences("AudioDownloader", 0).getInt("OfflineMode5", 0));
        // downloadSeqCount back at 0 shows the stored queue is empty once the book completes.
        assertEquals(0, app.getSharedPreferences("DownloadSeq", 0).getInt("downloadSeqCount", -1));
    }
}
