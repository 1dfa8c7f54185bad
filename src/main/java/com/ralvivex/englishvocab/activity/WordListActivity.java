/*
 * Shows the words of one numbered section in a two-column list read from the local database, under
 * section and lesson-range titles. Billing product data, loaded on each start and again when the
 * billing service connects, decides whether ads are shown and whether words that aren't available
 * become selectable. Tapping an enabled word opens LessonActivity with the word and section,
 * directly when ads are hidden or through the interstitial ad manager otherwise.
 */
package com.ralvivex.englishvocab.activity;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.ads.InterstitialAdManager;
import app.config.SpanUtils;
import app.lesson.AnalyticsLogger;
import app.lesson.DatabaseHelper;
import app.vocab.BillingProduct;
import app.vocab.WordItem;

import com.android.vending.billing.IInAppBillingService;
import com.ralvivex.englishvocab.R;
import com.ralvivex.englishvocab.common.CommonActivity;

import java.util.List;

public class WordListActivity extends CommonActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// initLayout must come first because updateTitles and loadWordList use the title views and
		// adapter it creates.
		initLayout();
		
		// Sections are numbered from 1, and a missing extra falls back to section 1.
		section = getIntent().getIntExtra("section", 1);
		updateTitles();
		
		loadWordList();
		
		adManager = new InterstitialAdManager(this, this);
	}
	
	@Override
	public boolean needsBillingService() {
		// Returning true opts this screen into the billing service from CommonActivity;
		// onBillingConnected below reloads the products when it connects.
		return true;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		loadSections();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onBillingConnected(IInAppBillingService service) {
		loadSections();
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	public final void initLayout() {
		AnalyticsLogger.logScreenView(getApplication(), "Section Screen");
		
		setContentView(R.layout.activity_word_list);
		
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.main_page_01);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		LayoutInflater inflater = getLayoutInflater();
		
		ListView list = findViewById(R.id.list_view);
		sectionTitleView = findViewById(R.id.word_list_title_section);
		rangeTitleView = findViewById(R.id.word_list_title_range);
		adapter = new WordAdapter(inflater);
		list.setAdapter(adapter);
	}
	
	public final void loadWordList() {
		DatabaseHelper helper = DatabaseHelper.getInstance(this);
		SQLiteDatabase db = helper.getReadableDatabase();
		try {
			// A failing lookup is logged and leaves the adapter without items, so the list shows
			// zero rows.
			adapter.setItems(WordItem.loadBySection(db, section));
		} catch (IndexOutOfBoundsException e) {
			AnalyticsLogger.logActionEvent(getApplication(), "ERROR on LoadData", e.toString());
		}
	}
	
	public final void loadSections() {
		// updateSections can run twice, once with the value returned right away and once from the
		// listener; a failure passes null.
		SparseArray<BillingProduct> products = BillingProduct.loadProducts(this, getBillingService(), new BillingProduct.ProductListener() {
			@Override public void onLoaded(SparseArray<BillingProduct> products) {
				updateSections(products);
			}
			
			@Override public void onFailed() {
				updateSections(null);
			}
		});
		
		updateSections(products);
	}
	
	public final void updateSections(final SparseArray<BillingProduct> products) {
		// A null product set, from a failure or no result yet, hides ads just as a premium
		// purchase does.
		if (products == null || BillingProduct.isPremiumIn(products)) {
			hideAds();
		} else {
			showAds();
		}
		// Owning this section's product unlocks all its words, and nothing here locks them again.
		if (products != null && products.get(section) != null && products.get(section).owned) {
			adapter.enableAllWords();
		}
	}
	
	public final void updateTitles() {
		final int[] sections = {
				R.string.section_01,
				R.string.section_02,
				R.string.section_03,
				R.string.section_04,
				R.string.section_05,
				R.string.section_06,
				R.string.section_07,
				R.string.section_08,
				R.string.section_09,
				R.string.section_10,
				R.string.section_11};
		final int[] lessons = {
				R.string.vocab_lesson_01,
				R.string.vocab_lesson_02,
				R.string.vocab_lesson_03,
				R.string.vocab_lesson_04,
				R.string.vocab_lesson_05,
				R.string.vocab_lesson_06,
				R.string.vocab_lesson_07,
				R.string.vocab_lesson_08,
				R.string.vocab_lesson_09,
				R.string.vocab_lesson_10,
				R.string.vocab_lesson_11};
		// Section n uses index n-1, so section 3 shows section_03 and vocab_lesson_03; numbers
		// outside 1..11 clear both titles.
		if (1 <= section  &&  section <= 11 ) {
			sectionTitleView.setText(sections[section - 1]);
		} else {
			sectionTitleView.setText(null);
		}
		if (1 <= section  &&  section <= 11 ) {
			rangeTitleView.setText(lessons[section - 1]);
		}else {
			rangeTitleView.setText(null);
		}
	}
	
	public InterstitialAdManager adManager;
	public WordAdapter adapter;
	public int section;
	public TextView sectionTitleView;
	public TextView rangeTitleView;
	
	public final void startLessonActivity(final String word) {
		
		// adHidden comes from CommonActivity; when it is false the same intent is built inside the
		// runnable handed to the ad manager.
		if (adHidden) {
			Intent intent = new Intent(WordListActivity.this, LessonActivity.class);
			intent.putExtra("word", word);
			intent.putExtra("list_type", "section");
			intent.putExtra("section", section);
			startActivity(intent);
		} else {
			adManager.showAd(new Runnable() {
				@Override public void run() {
					Intent intent = new Intent(WordListActivity.this, LessonActivity.class);
					intent.putExtra("word", word);
					intent.putExtra("list_type", "section");
					intent.putExtra("section", section);
					WordListActivity.this.startActivity(intent);
				}
			});
		}
	}
	
	public class WordAdapter extends BaseAdapter {
		public List<WordItem> items;
		
		/**
		 * Row count is based on this value, while getView reads the fixed indices pos*2 and
		 * pos*2+1.
		 */
		public int columns = 2;
		
		public int normalColor;
		
		public LayoutInflater inflater;
		
		public WordAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
			// Enabled words use this color, while disabled words, the separator and the parts text
			// use a fixed grey.
			normalColor = getResources().getColor(R.color.linkable_text_normal);
		}
		
		public void setItems(List<WordItem> list) {
			AnalyticsLogger.logActionEvent(getApplication(), "SetList on WordListActivity", Integer.toString(list.size()));
			items = list;
			notifyDataSetChanged();
		}
		
		public void enableAllWords() {
			// Skips a redundant refresh when repeated product updates call this again.
			if (allEnabled) {
				return;
			}
			allEnabled = true;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			if (items == null) {
				return 0;
			}else {
				// Rounds up so an odd last word still gets a row: 5 words in 2 columns give
				// (5+1)/2 = 3 rows.
				return (items.size() + columns  - 1) / columns;
			}
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			
			final View view;
			final ViewHolder holder;
			
			// New rows inflate the layout and keep their child views in a ViewHolder tag, and
			// recycled rows reuse that holder.
			if (convertView == null) {
				view = inflater.inflate(R.layout.word_list_item, null);
				holder = new ViewHolder(view);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			
			// Only the first row shows the top divider; setting GONE on other rows resets recycled
			// views.
			holder.upperDivider.setVisibility(pos == 0 ? View.VISIBLE : View.GONE);
			
			WordItem item0 = items.get(pos * 2);
			// A word is selectable if all words were unlocked or the item reports itself
			// available; a disabled column doesn't deliver its click.
			boolean enabled0 = allEnabled || item0.isAvailable();
			holder.rank0.setText(String.valueOf(item0.rank));
			
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			String txt0 = item0.word;
			if (enabled0) {
				SpanUtils.appendWithSpans(ssb, txt0,
						new ForegroundColorSpan(normalColor));
			} else {
				SpanUtils.appendWithSpans(ssb, txt0,
						new ForegroundColorSpan(0xFF7E7E7E));
			}
			SpanUtils.appendWithSpans(ssb, " ", 
					new ForegroundColorSpan(0xFF7E7E7E));
			// The parts text follows a grey space, in grey at 80% size.
			SpanUtils.appendWithSpans(ssb, item0.getPartsText(), 
					new ForegroundColorSpan(0xFF7E7E7E),
					new RelativeSizeSpan(0.8f));
			
			holder.text0.setText(ssb);
			holder.column0.setEnabled(enabled0);
			holder.column0.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					startLessonActivity(item0.word);
				}
			});

			// With 5 words, row 2 holds word 4 only and takes the else branch.
			if (pos * 2 + 1 < items.size()) {
				WordItem item1 = items.get(pos * 2 + 1);
				boolean enabled1 = allEnabled || item1.isAvailable();
				holder.rank1.setText(String.valueOf(item1.rank));
				
				ssb = new SpannableStringBuilder();
				String txt1 = item1.word;
				if (enabled1) {
					SpanUtils.appendWithSpans(ssb, txt1,
							new ForegroundColorSpan(normalColor));
				} else {
					SpanUtils.appendWithSpans(ssb, txt1,
							new ForegroundColorSpan(0xFF7E7E7E));
				}
				SpanUtils.appendWithSpans(ssb, " ", 
						new ForegroundColorSpan(0xFF7E7E7E));
				SpanUtils.appendWithSpans(ssb, item1.getPartsText(), 
						new ForegroundColorSpan(0xFF7E7E7E),
						new RelativeSizeSpan(0.8f));
				
				holder.text1.setText(ssb);
				holder.column1.setEnabled(enabled1);
				holder.column1.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						startLessonActivity(item1.word);
					}
				});
			} else {
				// The right column is cleared, disabled and stripped of its listener so a recycled
				// row doesn't keep the previous word or its click target.
				holder.rank1.setText(null);
				holder.text1.setText(null);
				holder.column1.setEnabled(false);
				holder.column1.setOnClickListener(null);
			}
			
			return view;
		}

		/**
		 * Holds the row's child lookups so recycled rows avoid repeated findViewById calls.
		 */
		public class ViewHolder {
			public View upperDivider;
			public View column0;
			public TextView rank0;
			public TextView text0;
			public View column1;
			public TextView rank1;
			public TextView text1;
			
			public ViewHolder(View view) {
				upperDivider = view.findViewById(R.id.upper_divider);
				column0 = view.findViewById(R.id.word_list_item_col0);
				rank0 = view.findViewById(R.id.word_list_item_rank0);
				text0 = view.findViewById(R.id.word_list_item_txt0);
				column1 = view.findViewById(R.id.word_list_item_col1);
				rank1 = view.findViewById(R.id.word_list_item_rank1);
				text1 = view.findViewById(R.id.word_list_item_txt1);
			}
		}
		
		/**
		 * Set once by enableAllWords and never reset here.
		 */
		public boolean allEnabled;
	}
}
