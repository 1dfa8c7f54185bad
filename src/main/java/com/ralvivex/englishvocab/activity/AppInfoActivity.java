/*
 * Shows the app information screen: a toolbar with an up arrow, one button that opens a help video
 * chosen by the device language, and one that opens the in-app tutorial. On start, and again when
 * the billing service connects, queryBilling asks BillingProduct for the product list. The value
 * returned at once is applied immediately, and the listener may deliver results again later, so
 * handleBillingResult can run several times per query. Ads are shown only when a non-null product
 * list contains no premium item.
 */
package com.ralvivex.englishvocab.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import app.lesson.AnalyticsLogger;
import app.vocab.BillingProduct;

import com.android.vending.billing.IInAppBillingService;
import com.ralvivex.englishvocab.R;
import com.ralvivex.englishvocab.common.CommonActivity;

import java.util.Locale;

public class AppInfoActivity extends CommonActivity {
    @Override
    public boolean needsBillingService() {
        return true;
    }

    @Override
    public void onBillingConnected(IInAppBillingService billingService) {
        // The passed service is not used here; queryBilling reads the service through
        // getBillingService instead.
        queryBilling();
    }

    /**
     * Maps the default locale's language code to a video link, and any unmatched language, English
     * included, gets the final default. Hebrew and Indonesian are matched under both their older
     * codes (iw, in) and newer codes (he, id), because Locale.getLanguage may report either form.
     * For example, a device set to fr_CA yields "fr" and gets the first link.
     */
    public final String getVideoUrl() {
        String locale = Locale.getDefault().getLanguage();
        if ("fr".equals(locale)) {
            return "https://youtu.be/WzjIt7x7324";
        }
        if ("ko".equals(locale)) {
            return "https://youtu.be/_9YyeCOlmeY";
        }
        if ("ar".equals(locale)) {
            return "https://youtu.be/9RLQTEZoMAA";
        }
        if ("bn".equals(locale)) {
            return "https://youtu.be/zK4zlZ8Ge54";
        }
        if ("hi".equals(locale)) {
            return "https://youtu.be/75_4wMgxkIY";
        }
        if ("ta".equals(locale)) {
            return "https://youtu.be/rgSq667LQjg";
        }
        if ("zh".equals(locale)) {
            return "https://youtu.be/kLO17Ca1x5s";
        }
        if ("de".equals(locale)) {
            return "https://youtu.be/ZqPK-yaE1k0";
        }
        if ("iw".equals(locale)) {
            return "https://youtu.be/44uc1fJkylM";
        }
        if ("he".equals(locale)) {
            return "https://youtu.be/44uc1fJkylM";
        }
        if ("in".equals(locale)) {
            return "https://youtu.be/j4ZAeWYwPIk";
        }
        if ("id".equals(locale)) {
            return "https://youtu.be/j4ZAeWYwPIk";
        }
        if ("it".equals(locale)) {
            return "https://youtu.be/yqs7VhrLy60";
        }
        if ("ja".equals(locale)) {
            return "https://youtu.be/firXSB2aWps";
        }
        if ("pl".equals(locale)) {
            return "https://youtu.be/NnvrHoAPrbA";
        }
        if ("pt".equals(locale)) {
            return "https://youtu.be/5KjWgTWAefM";
        }
        if ("ru".equals(locale)) {
            return "https://youtu.be/OdjXGFc8n4U";
        }
        if ("es".equals(locale)) {
            return "https://youtu.be/VyfJ1cyDs34";
        }
        if ("th".equals(locale)) {
            return "https://youtu.be/jj8_-sdB1VY";
        }
        if ("tr".equals(locale)) {
            return "https://youtu.be/k_2rTC6i8_A";
        }
        if ("vi".equals(locale)) {
            return "https://youtu.be/WZHhXRh2rS8";
        }
        return "https://youtu.be/nmd74ivVTjg";
    }

    public final void queryBilling() {
        BillingProduct.ProductListener listener = new BillingProduct.ProductListener() {
            @Override
            public void onLoaded(SparseArray<BillingProduct> products) {
                handleBillingResult(products);
            }

            @Override
            public void onFailed() {
                handleBillingResult(null);
            }
        };
        // The returned array may be null and is applied straight away; with null, ads stay hidden
        // until the listener reports a list.
        SparseArray<BillingProduct> products = BillingProduct.loadProducts(this, getBillingService(), listener);
        handleBillingResult(products);
    }

    /**
     * Called directly from queryBilling and from both listener callbacks. onFailed passes null,
     * which takes the same hide branch as a missing list.
     */
    public final void handleBillingResult(SparseArray<BillingProduct> products) {
        // Ads stay hidden when no product data is available or a premium item is owned
        if (products == null || BillingProduct.isPremiumIn(products)) {
            hideAds();
        } else {
            showAds();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The content view must be set before the findViewById calls below, or they find nothing.
        setContentView(R.layout.activity_appinfo);
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.main_page_07);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Logs an action event, then opens the language-specific video link with an ACTION_VIEW
        // intent, so the system picks the app that handles it.
        findViewById(R.id.btn_video1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsLogger.logActionEvent(AppInfoActivity.this.getApplication(), "App Info Video1 Page", "");
                AppInfoActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppInfoActivity.this.getVideoUrl())));
            }
        });
        // Logs a screen view and opens TutorialActivity inside the app.
        findViewById(R.id.btn_video2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsLogger.logScreenView(AppInfoActivity.this.getApplication(), "App Info Video2 Screen");
                Intent intent = new Intent(AppInfoActivity.this, TutorialActivity.class);
                AppInfoActivity.this.startActivity(intent);
            }
        });
        // Logged once per creation, not on every start.
        AnalyticsLogger.logScreenView(getApplication(), "App Information Screen");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Queried again on each start, so the ad state follows the latest product list whenever
        // the screen becomes visible.
        queryBilling();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar's up arrow just closes this screen.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
