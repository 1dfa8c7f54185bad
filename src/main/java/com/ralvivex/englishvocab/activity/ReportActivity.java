/*
 * Builds a score report for every section and level each time the screen starts. showReport clears
 * the container and, for sections 1 to 11, inflates a section block named from
 * SectionListActivity's shared arrays, then adds ten level rows filled from ScoreCell.getCell. A
 * scored level shows its score with a percent sign and its grade; any other level shows the
 * report_no_grade text in both columns. Nothing is kept between starts, so the rows reflect the
 * scores stored at the moment the screen starts.
 */
package com.ralvivex.englishvocab.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import app.lesson.AnalyticsLogger;
import app.vocab.ScoreCell;

import com.ralvivex.englishvocab.R;
import com.ralvivex.englishvocab.common.CommonActivity;

/**
 * Quiz report: for each of the 11 sections, its 10 levels with the best score and grade of the
 * levels taken so far, and "-" for the others.
 */
public class ReportActivity extends CommonActivity {
    public LinearLayout container;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.report_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // container must be set here, since onStart follows onCreate and showReport fills it.
        container = findViewById(R.id.report_container);
        AnalyticsLogger.logScreenView(getApplication(), "Report Screen");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilt on every start so a quiz finished in the meantime shows up.
        showReport();
    }

    public final void showReport() {
        LayoutInflater inflater = getLayoutInflater();
        // Clearing first keeps a second start from appending a duplicate copy of the report.
        container.removeAllViews();
        // section runs 1 to 11, so section - 1 indexes the 11-entry name and title arrays.
        for (int section = 1; section <= 11; section++) {
            // Inflated against container for its layout params but not attached; addView attaches
            // it once all its level rows are in.
            View sectionView = inflater.inflate(R.layout.report_section_item, container, false);
            ((TextView) sectionView.findViewById(R.id.report_section_name)).setText(SectionListActivity.sectionNames[section - 1]);
            ((TextView) sectionView.findViewById(R.id.report_section_title)).setText(SectionListActivity.sectionTitles[section - 1]);
            ViewGroup levels = sectionView.findViewById(R.id.report_section_levels);
            for (int level = 1; level <= 10; level++) {
                // getCell is asked for every level, taken or not; isScored decides which of the
                // two displays the row gets.
                ScoreCell cell = ScoreCell.getCell(this, section, level);
                View levelView = inflater.inflate(R.layout.report_level_item, levels, false);
                ((TextView) levelView.findViewById(R.id.report_level_name)).setText(QuizLevelListActivity.levelNames[level - 1]);
                TextView scoreView = levelView.findViewById(R.id.report_level_score);
                TextView gradeView = levelView.findViewById(R.id.report_level_grade);
                if (cell.isScored()) {
                    // A stored score of 85 shows as "85 %".
                    scoreView.setText(cell.score + " %");
                    gradeView.setText(cell.getGrade());
                } else {
                    scoreView.setText(R.string.report_no_grade);
                    gradeView.setText(R.string.report_no_grade);
                }
                levels.addView(levelView);
            }
            container.addView(sectionView);
        }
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
