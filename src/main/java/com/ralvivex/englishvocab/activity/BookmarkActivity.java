/*
 * Lists the user's bookmarked words from the local database, opens a lesson when a word is tapped,
 * and drops that word from the list if the lesson reports it is no longer a favorite. onCreate
 * builds the views first; loadBookmarks then fills WordAdapter or shows the empty message.
 * startLesson records the tapped word in pendingWord, so onActivityResult can check that the
 * returned word is the same one. Billing is queried on each start and on connection, and ads are
 * shown only when a non-null product list holds no premium item.
 */
package com.ralvivex.englishvocab.activity;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import app.lesson.AnalyticsLogger;
import app.lesson.DatabaseHelper;
import app.vocab.BillingProduct;
import app.vocab.WordItem;

import com.android.vending.billing.IInAppBillingService;
import com.ralvivex.englishvocab.R;
import com.ralvivex.englishvocab.common.CommonActivity;

import java.util.List;

public class BookmarkActivity extends CommonActivity {
    public WordAdapter adapter;
    /**
     * Message shown in place of listView when there are no bookmarks to list.
     */
    public View emptyView;
    public ListView listView;
    /**
     * The word last sent to LessonActivity. onActivityResult ignores results while it is null and
     * compares the returned word against it.
     */
    public WordItem pendingWord;

    /**
     * Backs listView with a list of WordItem that starts as null; getCount reports 0 until
     * setWords is called, so the list asks for no rows before then.
     */
    public class WordAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        public List<WordItem> words;

        /**
         * Holds the four child views of one row, stored in the row's tag, so recycled rows skip
         * the findViewById lookups.
         */
        public class WordViewHolder {
            public View rowView;
            public TextView partView;
            public View upperDivider;
            public TextView wordView;

            public WordViewHolder(View convertView) {
                this.upperDivider = convertView.findViewById(R.id.upper_divider);
                this.rowView = convertView.findViewById(R.id.word_list_item_row);
                this.wordView = convertView.findViewById(R.id.word_list_item_word);
                this.partView = convertView.findViewById(R.id.word_list_item_part);
            }
        }

        public WordAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        /**
         * Removes only the first entry whose word text equals the argument, then refreshes the
         * list; a null list, a null word or no match leaves it unchanged. For example, [cat, dog,
         * cat] with "cat" becomes [dog, cat].
         */
        public void removeWord(String word) {
            if (this.words == null || word == null) {
                return;
            }
            int i = 0;
            while (true) {
                if (i < this.words.size()) {
                    if (!word.equals(this.words.get(i).word)) {
                        i++;
                    } else {
                        this.words.remove(i);
                        notifyDataSetChanged();
                        break;
                    }
                } else {
                    break;
                }
            }
        }

        /**
         * Keeps the given list object itself, so removeWord later changes that same list.
         */
        public void setWords(List<WordItem> words) {
            this.words = words;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.words == null ? 0 : this.words.size();
        }

        @Override
        public Object getItem(int position) {
            return this.words.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0L;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row gets a holder in its tag; a recycled row reuses the holder it already has.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.word_search_item, null);
                convertView.setTag(new WordViewHolder(convertView));
            }
            WordViewHolder holder = (WordViewHolder) convertView.getTag();
            // Only the first row shows the divider above it.
            holder.upperDivider.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            final WordItem word = this.words.get(position);
            holder.wordView.setText(word.word);
            holder.partView.setText(word.getPartsText());
            // A fresh listener is set on every bind and captures this position's word, so a
            // recycled row opens the word it now shows.
            holder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BookmarkActivity.this.startLesson(word);
                }
            });
            // Alternates two backgrounds by position: rows 0, 2, 4 use the f6f6f6 drawable and
            // rows 1, 3, 5 use the e7e7e7 one.
            if (position % 2 == 0) {
                holder.rowView.setBackgroundResource(R.drawable.clickable_bg_f6f6f6);
            } else {
                holder.rowView.setBackgroundResource(R.drawable.clickable_bg_e7e7e7);
            }
            return convertView;
        }
    }

    @Override
    public boolean needsBillingService() {
        return true;
    }

    @Override
    public void onBillingConnected(IInAppBillingService billingService) {
        // The passed service is not used; queryBilling reads it through getBillingService.
        queryBilling();
    }

    /**
     * Must run before loadBookmarks and showEmptyState, which use adapter, listView and emptyView.
     * The empty message starts hidden.
     */
    public final void setupViews() {
        AnalyticsLogger.logScreenView(getApplication(), "Bookmark Screen");
        setContentView(R.layout.activity_bookmark);
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.bookmark_01);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        LayoutInflater inflater = getLayoutInflater();
        this.adapter = new WordAdapter(inflater);
        this.listView = findViewById(R.id.list_view);
        this.listView.setAdapter(this.adapter);
        this.emptyView = findViewById(R.id.empty_msg);
        this.emptyView.setVisibility(View.GONE);
    }

    /**
     * Reads the bookmarks on the calling thread. A non-empty result replaces the adapter's list
     * and shows the list; an empty one shows the message instead.
     */
    public final void loadBookmarks() {
        SQLiteDatabase db = DatabaseHelper.getInstance(this).getReadableDatabase();
        List<WordItem> bookmarked = WordItem.loadBookmarked(db);
        if (bookmarked.size() > 0) {
            this.adapter.setWords(bookmarked);
            this.listView.setVisibility(View.VISIBLE);
            this.emptyView.setVisibility(View.GONE);
            return;
        }
        showEmptyState();
    }

    public final void handleBillingResult(SparseArray<BillingProduct> products) {
        // Ads stay hidden when no product data is available or a premium item is owned
        if (products == null || BillingProduct.isPremiumIn(products)) {
            hideAds();
        } else {
            showAds();
        }
    }

    public final void showEmptyState() {
        this.listView.setVisibility(View.GONE);
        this.emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the word text and the list type "bookmark" to LessonActivity, and waits for the result
     * under request code 1234, which onActivityResult matches.
     */
    public final void startLesson(WordItem word) {
        this.pendingWord = word;
        Intent i = new Intent(this, LessonActivity.class);
        i.putExtra("word", word.word);
        i.putExtra("list_type", "bookmark");
        startActivityForResult(i, 1234);
    }

    /**
     * Applies the array returned at once, which may be null and so hides ads. The listener applies
     * later results the same way, with onFailed passing null.
     */
    public final void queryBilling() {
        BillingProduct.ProductListener listener = new BillingProduct.ProductListener() {
            @Override
            public void onLoaded(SparseArray<BillingProduct> products) {
                BookmarkActivity.this.handleBillingResult(products);
            }

            @Override
            public void onFailed() {
                BookmarkActivity.this.handleBillingResult(null);
            }
        };
        SparseArray<BillingProduct> products = BillingProduct.loadProducts(this, getBillingService(), listener);
        handleBillingResult(products);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled lesson or missing data leaves the list untouched.
        if (requestCode == 1234 && resultCode == RESULT_OK && data != null && this.pendingWord != null) {
            String word = data.getStringExtra("word");
            boolean isFavorite = data.getBooleanExtra("favorite", false);
            // A row is removed only for a result about the same word that is not a favorite. A
            // missing "favorite" extra reads as false, so it also removes the row. If that empties
            // the list, the empty message replaces it.
            if (!isFavorite && word != null && word.equals(this.pendingWord.word)) {
                this.adapter.removeWord(word);
                if (this.adapter.getCount() == 0) {
                    showEmptyState();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views must exist before loadBookmarks fills the adapter.
        setupViews();
        loadBookmarks();
    }

    @Override
    public void onStart() {
        super.onStart();
        queryBilling();
    }

    @Override
    public void onStop() {
        super.onStop();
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
