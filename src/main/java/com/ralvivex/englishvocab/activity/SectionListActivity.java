/*
 * Lets the user pick one of 11 vocabulary sections or start a word search. SectionAdapter turns
 * each list position into a row with the section's name and title from the shared static arrays,
 * and a tap turns position 0..10 into section number 1..11 for WordListActivity. The search
 * field's editor action and the search button both go through openSearch, which passes the trimmed
 * text to WordSearchActivity. Both navigations log an analytics event before the next activity
 * starts.
 */
package com.ralvivex.englishvocab.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import app.lesson.AnalyticsLogger;

import com.ralvivex.englishvocab.R;
import com.ralvivex.englishvocab.common.CommonActivity;

/**
 * Lists the 11 sections; a tap opens that section's word list. The search field above the list
 * opens the word search with the typed keyword.
 */
public class SectionListActivity extends CommonActivity {
    /**
     * Section names and titles by section, shared with the report and settings screens.
     */
    public static final int[] sectionNames = {
            R.string.section_01, R.string.section_02, R.string.section_03, R.string.section_04,
            R.string.section_05, R.string.section_06, R.string.section_07, R.string.section_08,
            R.string.section_09, R.string.section_10, R.string.section_11};
    /**
     * Must stay parallel to sectionNames: index i holds the title of section i + 1, and other
     * screens index both arrays the same way.
     */
    public static final int[] sectionTitles = {
            R.string.vocab_lesson_01, R.string.vocab_lesson_02, R.string.vocab_lesson_03,
            R.string.vocab_lesson_04, R.string.vocab_lesson_05, R.string.vocab_lesson_06,
            R.string.vocab_lesson_07, R.string.vocab_lesson_08, R.string.vocab_lesson_09,
            R.string.vocab_lesson_10, R.string.vocab_lesson_11};

    public EditText searchBox;
    public ListView listView;

    /**
     * The row count comes from sectionNames, so a new section means extending both arrays in step.
     */
    public class SectionAdapter extends BaseAdapter {
        public LayoutInflater inflater;

        public SectionAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return sectionNames.length;
        }

        @Override
        public Object getItem(int position) {
            // Items and ids are 1-based section numbers rather than positions, so position 0 gives
            // 1.
            return position + 1;
        }

        @Override
        public long getItemId(int position) {
            return position + 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused and only given new text, so scrolling does not inflate a
            // view per row.
            if (convertView == null) {
                // Inflated against parent without attaching, because ListView adds the row itself.
                convertView = inflater.inflate(R.layout.section_list_item, parent, false);
            }
            TextView nameView = convertView.findViewById(R.id.section_list_item_name);
            TextView titleView = convertView.findViewById(R.id.section_list_item_title);
            nameView.setText(sectionNames[position]);
            titleView.setText(sectionTitles[position]);
            return convertView;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_section_list);
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.section_list_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        listView = findViewById(R.id.section_list_view);
        listView.setAdapter(new SectionAdapter(getLayoutInflater()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Converts the 0-based row to the 1-based section number openSection expects, so
                // the third row opens section 3.
                openSection(position + 1);
            }
        });

        searchBox = findViewById(R.id.section_list_search_txt);
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The IME search action, or Enter on a hardware keyboard, runs the search.
                boolean enterDown = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN;
                // Returning true consumes the action; any other action, including the Enter
                // key-up, returns false so the field handles it as usual.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || enterDown) {
                    openSearch();
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.section_list_search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSearch();
            }
        });

        AnalyticsLogger.logScreenView(getApplication(), "Section List Screen");
    }

    /**
     * section is 1..11, the value WordListActivity reads from the "section" extra.
     */
    public final void openSection(int section) {
        // The section number is logged as text, e.g. "3".
        AnalyticsLogger.logActionEvent(getApplication(), "Section Page", Integer.toString(section));
        Intent intent = new Intent(this, WordListActivity.class);
        intent.putExtra("section", section);
        startActivity(intent);
    }

    /**
     * An empty keyword still opens the search, which then shows the whole word list.
     */
    public final void openSearch() {
        // Trimming keeps surrounding spaces out of the keyword, so a field of only spaces gives
        // the empty keyword.
        String keyword = searchBox.getText().toString().trim();
        AnalyticsLogger.logActionEvent(getApplication(), "Search Page", keyword);
        Intent intent = new Intent(this, WordSearchActivity.class);
        // The extra is always set, even when empty, so WordSearchActivity always receives a
        // keyword value.
        intent.putExtra("keyword", keyword);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow finishes this screen instead of starting a new parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
