/*
 * Lists recommended apps and sends a tap to that app's store listing. onCreate loads both string
 * arrays, binds the names to the list through an ArrayAdapter, and uses the tapped position as the
 * index into appIds, so appIds needs at least as many entries as appNames or a tap on a later row
 * throws. Each screen view and each tap is logged through AnalyticsLogger before anything opens.
 */
package com.ralvivex.englishvocab.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import app.lesson.AnalyticsLogger;

import com.ralvivex.englishvocab.R;
import com.ralvivex.englishvocab.common.CommonActivity;

/**
 * Lists recommended apps from the recommended_app_names / recommended_app_ids arrays (same order);
 * a tap opens the app's store page.
 */
public class RecommendedAppsActivity extends CommonActivity {
    public String[] appNames;
    public String[] appIds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommended);
        // The toolbar is installed first so that getSupportActionBar returns it for the title and
        // up arrow.
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.recommended_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        appNames = getResources().getStringArray(R.array.recommended_app_names);
        appIds = getResources().getStringArray(R.array.recommended_app_ids);

        ListView listView = findViewById(R.id.recommended_list_view);
        listView.setAdapter(new ArrayAdapter<String>(this, R.layout.recommended_app_item, R.id.recommended_app_name, appNames));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is the 0-based row, the same index as in appNames, since the adapter
                // shows that array unchanged.
                openStorePage(appIds[position]);
            }
        });

        AnalyticsLogger.logScreenView(getApplication(), "Recommended Apps Screen");
    }

    /**
     * Opens the Play Store app, or the store's web page when no store app is installed.
     */
    public final void openStorePage(String packageId) {
        AnalyticsLogger.logActionEvent(getApplication(), "Recommended App", packageId);
        try {
            // The market scheme is handled only by an installed store app; without one
            // startActivity throws ActivityNotFoundException, which selects the web page.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageId)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageId)));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow just finishes this screen, returning to whichever screen started
        // it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
