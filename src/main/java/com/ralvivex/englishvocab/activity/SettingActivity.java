package com.ralvivex.englishvocab.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import app.lesson.AnalyticsLogger;
import app.vocab.BillingProduct;

import com.android.vending.billing.IInAppBillingService;
import com.ralvivex.englishvocab.R;
import com.ralvivex.englishvocab.common.CommonActivity;

/**
 * Offline audio settings: each of the 11 books with its offline state, and a Download button for
 * the owned books that are not offline yet. While it lives it is app.settingActivity, so the app's
 * DownloadTask can show its progress here.
 */
public class SettingActivity extends CommonActivity {
    /**
     * Indexed by book, 1..11; index 0 is unused.
     */
    public TextView[] statusViews = new TextView[12];
    /**
     * Same 1..11 indexing as statusViews.
     */
    public View[] downloadButtons = new View[12];
    /**
     * Ownership per book from the last product load; false until products are known.
     */
    public boolean[] owned = new boolean[12];

    public View downloadWindow;
    public ProgressBar downloadProgressBar;

    @Override
    public boolean needsBillingService() {
        return true;
    }

    @Override
    public void onBillingConnected(IInAppBillingService billingService) {
        loadProducts();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.setting_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        downloadWindow = findViewById(R.id.setting_download_window);
        downloadProgressBar = findViewById(R.id.setting_download_progress);
        // Hidden until a download reports progress.
        downloadWindow.setVisibility(View.GONE);

        LayoutInflater inflater = getLayoutInflater();
        LinearLayout container = findViewById(R.id.setting_book_container);
        for (int book = 1; book <= 11; book++) {
            View row = inflater.inflate(R.layout.setting_book_item, container, false);
            ((TextView) row.findViewById(R.id.setting_book_name)).setText(SectionListActivity.sectionNames[book - 1]);
            ((TextView) row.findViewById(R.id.setting_book_title)).setText(SectionListActivity.sectionTitles[book - 1]);
            statusViews[book] = row.findViewById(R.id.setting_book_status);
            downloadButtons[book] = row.findViewById(R.id.setting_book_download);
            // Copied to a final local so each listener keeps its own book; the loop variable
            // cannot be captured.
            final int downloadBook = book;
            downloadButtons[book].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startDownload(downloadBook);
                }
            });
            container.addView(row);
        }
        // owned is still all false here, so no download button shows until products load.
        updateBooks();

        // Set only after every row exists, since progress callbacks update these views.
        app.settingActivity = this;
        // A task already running (e.g. resumed at app start) shows its progress at once.
        if (app.downloadTask != null && app.downloadQueue.size() > 0 && app.totalDownloads > 0) {
            showDownloadProgress((float) app.downloadedCount / app.totalDownloads);
        }

        AnalyticsLogger.logScreenView(getApplication(), "Setting Screen");
    }

    @Override
    public void onStart() {
        super.onStart();
        // On a later start the service is already bound, so ownership is checked again here.
        if (getBillingService() != null) {
            loadProducts();
        }
    }

    @Override
    public void onDestroy() {
        // Clears only its own registration; a newer SettingActivity may already have replaced it.
        if (app.settingActivity == this) {
            app.settingActivity = null;
        }
        super.onDestroy();
    }

    public final void loadProducts() {
        SparseArray<BillingProduct> products = BillingProduct.loadProducts(this, getBillingService(), new BillingProduct.ProductListener() {
            @Override
            public void onLoaded(SparseArray<BillingProduct> products) {
                onProductsLoaded(products);
            }

            @Override
            public void onFailed() {
                onProductsLoaded(null);
            }
        });
        // The cached list, if any, is applied now; the listener applies the fresh one later.
        if (products != null) {
            onProductsLoaded(products);
        }
    }

    /**
     * A failed load (null) keeps the ownership already known, so a hiccup does not hide buttons.
     */
    public final void onProductsLoaded(SparseArray<BillingProduct> products) {
        if (products == null) {
            return;
        }
        for (int book = 1; book <= 11; book++) {
            BillingProduct product = products.get(book);
            // A book missing from products counts as not owned.
            owned[book] = product != null && product.owned;
        }
        updateBooks();
    }

    public final boolean isBookOffline(int book) {
        SharedPreferences prefs = getSharedPreferences("AudioDownloader", MODE_PRIVATE);
        // Offline means pref "OfflineMode" + book is 1, e.g. "OfflineMode3" for book 3; a missing
        // pref counts as 0.
        return prefs.getInt("OfflineMode" + book, 0) == 1;
    }

    public final void updateBooks() {
        for (int book = 1; book <= 11; book++) {
            updateBook(book, isBookOffline(book));
        }
    }

    /**
     * Status text: offline, queued for download, or not downloaded. The button shows only for an
     * owned book that is neither offline nor queued.
     */
    public final void updateBook(int book, boolean offline) {
        boolean queued = app.downloadQueue.contains(book);
        // Offline takes precedence over queued, and queued over not downloaded.
        if (offline) {
            statusViews[book].setText(R.string.setting_offline);
            statusViews[book].setTextColor(getResources().getColor(R.color.text_correct));
        } else if (queued) {
            statusViews[book].setText(R.string.setting_queued);
            statusViews[book].setTextColor(getResources().getColor(R.color.text_normal));
        } else {
            statusViews[book].setText(R.string.setting_not_downloaded);
            statusViews[book].setTextColor(getResources().getColor(R.color.text_normal));
        }
        downloadButtons[book].setVisibility(owned[book] && !offline && !queued ? View.VISIBLE : View.GONE);
    }

    public final void startDownload(int book) {
        AnalyticsLogger.logActionEvent(getApplication(), "Download Book", Integer.toString(book));
        app.enqueueDownload(book);
        app.startDownloadTask();
        // false: the book just queued shows as queued and its button hides.
        updateBook(book, false);
    }

    /**
     * Called by the app's DownloadTask when a book has finished downloading.
     */
    public void setBookOfflineIcon(Integer book, boolean offline) {
        updateBook(book, offline);
    }

    public void resetDownloadProgress() {
        downloadProgressBar.setProgress(0);
        downloadWindow.setVisibility(View.VISIBLE);
    }

    /**
     * progress runs from 0 to 1; the bar's max is 1000.
     */
    public void showDownloadProgress(float progress) {
        // 0.75 gives 750 of 1000; the cast truncates toward zero.
        downloadProgressBar.setProgress((int) (progress * 1000));
        downloadWindow.setVisibility(View.VISIBLE);
    }

    public void hideDownloadWindow() {
        downloadWindow.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
