/*
 * Lists the quiz levels as 11 expandable sections of 10 levels each, shows the current section and
 * level, and opens QuizActivity for the level chosen. onStart rebuilds the adapter, expands the
 * current section, fills the progress labels and loads the billing inventory. Inventory results
 * toggle ads and redraw the list. Picking a level starts the quiz at once when ads are hidden.
 * Otherwise an interstitial is shown first and the quiz starts from its callback, which also
 * finishes this screen. Each row looks up its score cell when bound, so Begin or Retake follows
 * the stored scores.
 */
package com.ralvivex.englishvocab.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.ads.InterstitialAdManager;
import app.lesson.AnalyticsLogger;
import app.vocab.BillingProduct;
import app.vocab.ScoreCell;

import com.android.vending.billing.IInAppBillingService;
import com.ralvivex.englishvocab.R;
import com.ralvivex.englishvocab.common.CommonActivity;

public class QuizLevelListActivity extends CommonActivity {
    /**
     * Interstitial helper created in onCreate; launchQuizAfterAd is the only caller of its showAd.
     */
    private InterstitialAdManager adManager;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_list);
        
        Toolbar toolbar = findViewById(R.id.toolbar);           
        setSupportActionBar(toolbar);
        adManager = new InterstitialAdManager(this, this);
        
        sectionList = findViewById(R.id.expandable_listview);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(R.string.vocab_quiz_01);
            bar.setDisplayHomeAsUpEnabled(true);
        }
        
        AnalyticsLogger.logScreenView(getApplication(), "Quiz List Screen");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) { 
        case android.R.id.home:
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Indexed with current.level - 1 by showCurrentProgress.
     */
    private final int[] sectionNames = {       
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
            R.string.section_11
        };

    /**
     * Indexed with step - 1, both for the current-progress label and for each level row's title.
     */
    static final int[] levelNames = new int[] {
            R.string.vocab_quiz_27,
            R.string.vocab_quiz_28,
            R.string.vocab_quiz_29,
            R.string.vocab_quiz_30,
            R.string.vocab_quiz_31,
            R.string.vocab_quiz_32,
            R.string.vocab_quiz_33,
            R.string.vocab_quiz_34,
            R.string.vocab_quiz_35,
            R.string.vocab_quiz_36
    };
    
    private ExpandableListView sectionList;
    private QuizLevelAdapter adapter;
    
    /**
     * Builds a fresh adapter on each start, whose constructor registers the expand listeners
     * before expandGroup runs, so the expanded group is recorded; for example, current level 4
     * expands group 3.
     */
    private void setupList() {
        adapter = new QuizLevelAdapter();
        sectionList.setAdapter(adapter);
        ScoreCell current = ScoreCell.getCurrentCell(this);
        sectionList.expandGroup(current.level - 1);
     }
    

    
    private void handleInventoryLoaded(SparseArray<BillingProduct> products) {
        if (products == null || BillingProduct.isPremiumIn(products)) {
            hideAds();
        } else {
            showAds();
        }
        // Redraws the rows once the ad state is known.
        adapter.notifyDataSetChanged(); 
    }
    
    /**
     * When adHidden is true the quiz opens directly. Otherwise an interstitial is shown first and
     * the quiz is launched from its callback.
     */
    private void onLevelSelected(int section, int level) {
        // Event label is section-level, for example "2-7".
        AnalyticsLogger.logActionEvent(getApplication(), "Quiz Page", section + "-" + level);
        
        // adHidden is inherited, and it decides between a direct start and an interstitial first.
        if (adHidden) {
            Intent intent = new Intent(this, QuizActivity.class);
            intent.putExtra("section", section);
            intent.putExtra("level", level);
            startActivity(intent);
        } else {
            // The extras are added only inside the ad callback in launchQuizAfterAd.
            Intent intent = new Intent(this, QuizActivity.class);
            launchQuizAfterAd(intent, section, level);
        }
    }
    
    /**
     * After the ad, the runnable fills the extras, starts the quiz and finishes this list. The
     * direct path instead leaves the list on the back stack.
     */
    public void launchQuizAfterAd(final Intent intent, final int newSection, final int newLevel) {
        adManager.showAd(new Runnable() {
            @Override
            public void run() {
                intent.putExtra("section", newSection);
                intent.putExtra("level", newLevel);
                startActivity(intent);
                finish();
            }
        });
    }
    
    /**
     * The current cell's level picks the section label and its step picks the level label; level 2
     * step 7 shows section_02 and vocab_quiz_33.
     */
    private void showCurrentProgress() {
        ScoreCell current = ScoreCell.getCurrentCell(this);
        
        TextView sectionTextView = findViewById(R.id.quiz_list_current_section);
        TextView levelTextView = findViewById(R.id.quiz_list_current_level);
        
        sectionTextView.setText(sectionNames[current.level - 1]);
        levelTextView.setText(levelNames[current.step - 1]);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        setupList();
        showCurrentProgress();
        loadInventory();
    }
    
    @Override
    public boolean needsBillingService() {
        return true;
    }
    
    @Override
    public void onBillingConnected(IInAppBillingService billingService) {
        loadInventory();
    }
    
    /**
     * The same two paths as in the quiz screen can both call handleInventoryLoaded, which here
     * only toggles ads and redraws, so repeated calls only repeat that work.
     */
    private void loadInventory() { 
        SparseArray<BillingProduct> products = BillingProduct.loadProducts(this, getBillingService(), new BillingProduct.ProductListener() {
            @Override
            public void onLoaded(SparseArray<BillingProduct> products) {
                handleInventoryLoaded(products);
            }
            @Override
            public void onFailed() {
                handleInventoryLoaded(null);
            }
        });
        handleInventoryLoaded(products);
    }
    
    /**
     * Fixed shape of 11 groups by 10 children with no backing data objects; each row is derived
     * from its group and child positions alone.
     */
    private class QuizLevelAdapter extends BaseExpandableListAdapter {
        private LayoutInflater inflater;
        /**
         * One flag per section, 1 while expanded; getGroupView reads it to choose the arrow icon.
         */
        private int[] expandedGroups = new int[11];
                        
        public QuizLevelAdapter() {
            this.inflater = getLayoutInflater();
            // Listeners are set on the list itself, so each new adapter replaces the earlier ones
            // and starts with every flag at 0.
            registerExpandListeners();
        }
        
        private void registerExpandListeners() {
            sectionList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                @Override
                public void onGroupExpand(int groupPosition) {
                    expandedGroups[groupPosition] = 1;
                }
            });
                
            sectionList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
                @Override
                public void onGroupCollapse(int groupPosition) {
                    expandedGroups[groupPosition] = 0;
                }
            });
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Must match the 10 entries of levelNames and descResIds.
            return 10;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public int getGroupCount() {
            // Must match the 11 entries of expandedGroups and the section arrays.
            return 11;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Recycles rows through the holder stored in the view tag. Group 2 child 4 loads the cell
         * for section 3 level 5 and shows levelNames[4] with descResIds[4].
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            
            LevelViewHolder holder = null;
            
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.quiz_level_item, null);
                holder = new LevelViewHolder(convertView);
            } else {
                holder = (LevelViewHolder)convertView.getTag();
            }   
            
            // Get an item
            
            final ScoreCell cell = ScoreCell.getCell(QuizLevelListActivity.this, groupPosition + 1, childPosition + 1);

            // Set values
            
            int[] descResIds = {
                    R.string.vocab_quiz_17, 
                    R.string.vocab_quiz_18, 
                    R.string.vocab_quiz_19,
                    R.string.vocab_quiz_20,
                    R.string.vocab_quiz_21, 
                    R.string.vocab_quiz_22,
                    R.string.vocab_quiz_23,
                    R.string.vocab_quiz_24,
                    R.string.vocab_quiz_25,
                    R.string.vocab_quiz_26
                };
            holder.title.setText(levelNames[cell.step - 1]);
            holder.description.setText("(" + getString(descResIds[cell.step - 1]) + ")");
            holder.button.setVisibility(View.VISIBLE);
            // Scored levels show the vocab_quiz_03 text on the retake background; unscored levels
            // show vocab_quiz_04 on the begin background.
            if (cell.isScored()) {
                holder.button.setText(R.string.vocab_quiz_03);
                holder.button.setBackgroundResource(R.drawable.rounded_retake);
            } else {
                holder.button.setText(R.string.vocab_quiz_04);
                holder.button.setBackgroundResource(R.drawable.rounded_begin);
            }         
            // Set again on every bind, since a recycled row may have been bound to another level.
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLevelSelected(cell.level, cell.step);
                }
            });

            return convertView;
        }
        
        /**
         * Caches the child row's views; the constructor stores the holder as the view's tag for
         * reuse.
         */
        private class LevelViewHolder {
            private TextView title;
            private TextView description;
            private TextView button;
            
            public LevelViewHolder(View view) {
                title = view.findViewById(R.id.title);
                description = view.findViewById(R.id.descr);
                button = view.findViewById(R.id.btn);
                view.setTag(this);
            }
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            
            SectionViewHolder holder = null;
            
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.quiz_section_item, null);
                holder = new SectionViewHolder(convertView);
            } else {
                holder = (SectionViewHolder)convertView.getTag();
            }
            
            // The arrow follows expandedGroups, which the expand and collapse listeners keep up to
            // date.
            if (expandedGroups[groupPosition] == 0) {
                holder.accessory.setImageResource(R.drawable.ic_arrowforward);
            } else {
                holder.accessory.setImageResource(R.drawable.ic_arrowdown);
            }
             
            // Same order as sectionNames, one entry per group position.
            int[] sectionIds = {R.string.section_01, R.string.section_02, R.string.section_03,
                    R.string.section_04, R.string.section_05, R.string.section_06, R.string.section_07,
                    R.string.section_08, R.string.section_09, R.string.section_10, R.string.section_11};
            
            holder.sectionText.setText(sectionIds[groupPosition]);   
            
            // One title per section, indexed by group position.
            int[] titleIds = {R.string.vocab_quiz_06, R.string.vocab_quiz_07, R.string.vocab_quiz_08,
                    R.string.vocab_quiz_09, R.string.vocab_quiz_10, R.string.vocab_quiz_11, R.string.vocab_quiz_12,
                    R.string.vocab_quiz_13, R.string.vocab_quiz_14, R.string.vocab_quiz_15, R.string.vocab_quiz_16};

            holder.titleText.setText(titleIds[groupPosition]);
            
            return convertView;
        }

        /**
         * Caches the group row's views and stores itself as the view's tag, as LevelViewHolder
         * does.
         */
        private class SectionViewHolder {
            View row;
            TextView sectionText;
            TextView titleText;
            ImageView accessory;
            
            public SectionViewHolder(View view) {
                this.row = view.findViewById(R.id.quiz_section_row);
                this.sectionText = view.findViewById(R.id.quiz_section_txt_section);
                this.titleText = view.findViewById(R.id.quiz_section_txt_title);
                this.accessory = view.findViewById(R.id.accessory);
                view.setTag(this);
            }
        }
    }
}
