/*
 * Lists every word loaded from the database and, as the user types, scrolls to and highlights the
 * first word that matches the search text. onCreate builds the views and adapter. On the first
 * onStart the adapter is filled and the search box is seeded from the "keyword" extra, which runs
 * the first search through the text watcher. Billing results arrive from queryWordsWithBilling and
 * its listener, and both go through applyResults, which toggles ads and redraws the rows. Tapping
 * a row opens that word's lesson, behind an interstitial ad only while ads are shown.
 */
package com.ralvivex.englishvocab.activity;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.ads.InterstitialAdManager;
import app.lesson.AnalyticsLogger;
import app.lesson.DatabaseHelper;
import app.vocab.BillingProduct;
import app.vocab.WordItem;

import com.android.vending.billing.IInAppBillingService;
import com.ralvivex.englishvocab.R;
import com.ralvivex.englishvocab.common.CommonActivity;

import java.util.Collections;
import java.util.List;

public class WordSearchActivity extends CommonActivity{
    /**
     * Created in onCreate after initViews; openWord uses it only when ads are not hidden.
     */
    public InterstitialAdManager adHelper;

    public EditText searchBox;
    public ListView listView;
    public WordAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before onStart, because onStart reads adapter.getCount() and the text
        // watcher calls searchFor, and both need the adapter and list view created here.
        initViews();

        adHelper = new InterstitialAdManager(this, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean needsBillingService()
    {
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // An empty adapter means the words have not been loaded yet. On later starts the list and
        // the typed text are kept. The words are loaded before setText, so the search that setText
        // triggers runs against a filled list. A missing extra gives null, and setText(null)
        // leaves the box empty, which clears the highlight.
        if(adapter.getCount()==0) {
            loadWordsFromDb();

            String keyword = getIntent().getStringExtra("keyword");
            searchBox.setText(keyword);
        }

        // This runs on every start so that the ads follow the current purchase state. Until the
        // service connects, getBillingService() returns null, and onBillingConnected repeats the
        // query after that.
        queryWordsWithBilling();
    }

    @Override
    public void onBillingConnected(IInAppBillingService billingService)
    {
        queryWordsWithBilling();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public final void initViews()
    {
        AnalyticsLogger.logScreenView(getApplication(), "Search Screen");

        setContentView(R.layout.activity_word_search);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();

        if(ab != null) {
            ab.setTitle(R.string.main_page_01);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        LayoutInflater layoutInflater = getLayoutInflater();

        searchBox = findViewById(R.id.word_search_txt);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                String keyword = charSequence.toString().trim();
                searchFor(keyword);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        adapter = new WordAdapter(layoutInflater);

        listView = findViewById(R.id.list_view);
        listView.setAdapter(adapter);
    }

    /**
     * findPosition binary-searches this list, so it must be sorted by word.
     */
    public final void loadWordsFromDb()
    {
        DatabaseHelper helper = DatabaseHelper.getInstance(this);
        SQLiteDatabase db = helper.getReadableDatabase();

        adapter.setWords(WordItem.loadAll(db));
    }

    /**
     * Whatever loadProducts returns is applied at once, and the listener's callbacks also forward
     * to applyResults, so one query can update the screen more than once.
     */
    public final void queryWordsWithBilling()
    {
        SparseArray<BillingProduct> products;
        products = BillingProduct.loadProducts(this, getBillingService(), new BillingProduct.ProductListener() {
            @Override
            public void onLoaded(SparseArray<BillingProduct> list) {
                applyResults(list);
            }

            @Override
            public void onFailed() {
                applyResults(null);
            }
        });

        applyResults(products);
    }

    public final void applyResults(SparseArray<BillingProduct> products)
    {
        // A null list, whether from onFailed or from nothing being returned, hides ads just as a
        // premium purchase does; any other list without premium shows them.
        if(products == null || BillingProduct.isPremiumIn(products)) {
            hideAds();
        }
        else
        {
            showAds();
        }

        if(adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The list jumps when the match is more than 30 rows from the first visible row and scrolls
     * smoothly otherwise. For example, match 200 with first visible row 10 differs by 190 and
     * jumps, while match 25 with first visible row 10 differs by 15 and scrolls. Posting the
     * scroll runs it after the current text-change callback returns. A negative index leaves the
     * list where it is.
     */
    public final void searchFor(String keyword)
    {
        int index = adapter.findPosition(keyword);
        if(index >= 0)
        {
            if(Math.abs(index - listView.getFirstVisiblePosition()) > 30)
            {
                listView.setSelection(index);
            }
            else
            {
                searchBox.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.smoothScrollToPosition(index);
                    }
                });
            }
        }
    }

    /**
     * Both branches start LessonActivity with the same extras, word and list_type "search". With
     * ads showing, the start goes into a runnable handed to adHelper.showAd instead of running
     * directly.
     */
    public final void openWord(final String word)
    {
        if (adHidden)
        {
            Intent intent = new Intent(this, LessonActivity.class);
            intent.putExtra("word", word);
            intent.putExtra("list_type", "search");
            startActivity(intent);
        }
        else
        {
            Runnable onAdDismiss = new Runnable() {

                @Override
                public void run() {
                    Intent intent = new Intent(WordSearchActivity.this, LessonActivity.class);
                    intent.putExtra("word", word);
                    intent.putExtra("list_type", "search");
                    startActivity(intent);
                }
            };
            adHelper.showAd(onAdDismiss);
        }
    }

    /**
     * Holds the word list and the position to highlight, and getView paints that row differently
     * from the alternating stripes.
     */
    public class WordAdapter extends BaseAdapter {
        public List<WordItem> words;
        public LayoutInflater inflater;
        public int selectedPosition;

        public WordAdapter(LayoutInflater inflater)
        {
            super();
            this.inflater = inflater;
            // -1 means no row is highlighted.
            this.selectedPosition = -1;
        }

        public void setWords(List<WordItem> words)
        {
            this.words = words;
            notifyDataSetChanged();
        }

        /**
         * Returns the row to highlight, or -1. An exact match from binarySearch is used first,
         * otherwise the first word that starts with the keyword. Example with [apple, apply,
         * bank]: "app" has no exact match, findInsertionIndex gives 0, and "apple" starts with
         * "app", so 0. With "az", the index is 2 and "bank" does not start with "az", so -1.
         * Matching is case-sensitive. An empty keyword clears the highlight, and the redraw shows
         * the new state.
         */
        public int findPosition(String keyword)
        {
            if(keyword.length()==0)
            {
                selectedPosition = -1;
            }
            else
            {
                selectedPosition = Collections.binarySearch(words, keyword);
                if(selectedPosition < 0)
                {
                    selectedPosition = findInsertionIndex(keyword);
                    // findInsertionIndex can return words.size() when keyword sorts after every
                    // word, which matches nothing and is checked before words.get.
                    if(selectedPosition >= 0) {
                        if (selectedPosition == words.size() || !words.get(selectedPosition).word.startsWith(keyword))
                        {
                            selectedPosition = -1;
                        }
                    }
                }
            }
            notifyDataSetChanged();
            return selectedPosition;
        }

        // Binary search for the first word starting with the keyword, or the insertion point
        public final int findInsertionIndex(String keyword)
        {
            // An empty list skips the loop and returns 0, which findPosition rejects as equal to
            // size. When mid matches but so does the word before it, the search keeps going left
            // to reach the first match. Words that start with the keyword sort at or after it, so
            // compareTo steers toward them. With no match, left ends in 0..size.
            int left = 0, right = words.size() - 1;
            while (left <= right) {
                int mid = (right + left) / 2;
                String word = words.get(mid).word;

                if (word.startsWith(keyword)) {
                    if (mid == 0 || !words.get(mid - 1).word.startsWith(keyword)) {
                        return mid;
                    }
                    right = mid - 1;

                } else if (keyword.compareTo(words.get(mid).word) > 0) {
                    left = mid + 1;
                } else {
                    right = mid - 1;
                }
            }

            return left;
        }


        @Override
        public int getCount() {
            // Words stay null until loadWordsFromDb runs, and the count of 0 is what tells onStart
            // to load them.
            return words == null ? 0 : words.size();
        }

        @Override
        public Object getItem(int i) {
            return words.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so a holder is created only for new views. Every property set
            // below (divider, click listener, enabled state, background) must be set for each
            // position to overwrite the previous row's state.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.word_search_item, null);
                convertView.setTag(new WordRowHolder(convertView));
            }

            WordRowHolder holder = (WordRowHolder)convertView.getTag();

            // Only the first row shows the divider above it.
            holder.divider.setVisibility(position == 0 ? View.VISIBLE : View.GONE);

            final WordItem item = words.get(position);
            boolean available = item.isAvailable();

            holder.wordView.setText(item.word);
            holder.partView.setText(item.getPartsText());
            holder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    openWord(item.word);
                }
            });

            // Rows whose item is not available are disabled, so they ignore taps and show their
            // disabled look.
            holder.rowView.setEnabled(available);
            holder.wordView.setEnabled(available);

            // The highlight overrides the striping; otherwise even positions take one background
            // and odd positions the other.
            if(selectedPosition == position)
            {
                holder.rowView.setBackgroundResource(R.drawable.clickable_bg_69a3cc);
            }
            else if(position%2==0)
            {
                holder.rowView.setBackgroundResource(R.drawable.clickable_bg_f6f6f6);
            }
            else
            {
                holder.rowView.setBackgroundResource(R.drawable.clickable_bg_e7e7e7);
            }
            return convertView;
        }

        /**
         * Caches the child views once per inflated row so that getView avoids repeated
         * findViewById calls.
         */
        public class WordRowHolder{
            public View rowView, divider;
            public TextView wordView, partView;

            public WordRowHolder(View convertView)
            {
                divider = convertView.findViewById(R.id.upper_divider);

                rowView = convertView.findViewById(R.id.word_list_item_row);
                wordView = convertView.findViewById(R.id.word_list_item_word);
                partView = convertView.findViewById(R.id.word_list_item_part);
            }
        }
    }
}
