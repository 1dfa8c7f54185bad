/*
 * Exercises the word screens on the bundled vocabulary: a section's word list and the lesson a
 * word opens, both with and without the interstitial ad. It also covers the search screen's sorted
 * list and prefix selection, how the loaders merge parts of speech, and the bookmark list.
 * openSection builds the word list from the intent that the section list started, because
 * Robolectric does not launch started activities. unbookmarkFirst passes a lesson's result back to
 * the bookmark list by hand.
 */
package com.ralvivex.englishvocab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.lesson.DatabaseHelper;
import app.vocab.WordDetails;
import app.vocab.WordItem;

import com.android.vending.billing.StoreBillingService;
import com.ralvivex.englishvocab.activity.BookmarkActivity;
import com.ralvivex.englishvocab.activity.LessonActivity;
import com.ralvivex.englishvocab.activity.MainActivity;
import com.ralvivex.englishvocab.activity.SectionListActivity;
import com.ralvivex.englishvocab.activity.WordListActivity;
import com.ralvivex.englishvocab.activity.WordSearchActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WordsTest {
    @Before
    public void setUp() {
        Host.start();
    }

    /** Taps the section at position and builds the word list it started. */
    static WordListActivity openSection(MainActivity main, int position) {
        SectionListActivity sections = Host.open(main, main.findViewById(R.id.main_menu_lessons));
        // 11 sections are listed.
        assertEquals(11, sections.listView.getCount());
        // The click passes position + 1 as the row id; position 10 later reaches the lesson as
        // section 11.
        sections.listView.performItemClick(null, position, position + 1);
        // Idles so the click's posted work runs and the started intent is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        WordListActivity words = Robolectric.buildActivity(WordListActivity.class,
                shadowOf(sections).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return words;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static View row(Activity activity, int position) {
        return ((ListView) activity.findViewById(R.id.list_view)).getChildAt(position);
    }

    @Test
    public void sectionShowsItsWordsInPairsAndAWordOpensItsLessonAfterTheInterstitial() {
        WordListActivity words = openSection(Host.mainMenu(), 10);
        // Each row holds two words, so 10 rows cover section 11's 20 words, ranks 201 to 220.
        assertEquals(10, words.adapter.getCount());
        View first = row(words, 0);
        assertEquals("201", text(first, R.id.word_list_item_rank0));
        assertEquals("abstruse (adj)", text(first, R.id.word_list_item_txt0));
        // The last row is built through getView, since it may not be laid out as a child of the
        // list.
        View last = words.adapter.getView(9, null, (ListView) words.findViewById(R.id.list_view));
        assertEquals("220", text(last, R.id.word_list_item_rank1));
        assertEquals("ferment (n)(v)", text(last, R.id.word_list_item_txt1));

        // Column 1 of the first row is the section's second word, "anachronism".
        LessonActivity lesson = Host.open(words, first.findViewById(R.id.word_list_item_col1));
        // A nonzero lastShowTime shows that the interstitial was shown before the lesson opened.
        assertTrue(words.adManager.lastShowTime > 0);
        assertEquals("anachronism", lesson.getIntent().getStringExtra("word"));
        assertEquals("section", lesson.getIntent().getStringExtra("list_type"));
        assertEquals(11, lesson.getIntent().getIntExtra("section", 0));
    }

    @Test
    public void withAdsRemovedAWordOpensItsLessonDirectly() {
        StoreBillingService.setOwned("ev.book.ads3", true);
        WordListActivity words = openSection(Host.mainMenu(), 0);
        LessonActivity lesson = Host.open(words, row(words, 0).findViewById(R.id.word_list_item_col0));
        assertEquals("house", lesson.lesson.wordText);
        // With ads removed the interstitial is not shown, so lastShowTime stays 0.
        assertEquals(0, words.adManager.lastShowTime);
    }

    @Test
    public void searchFieldOpensSortedWordSearchAtTheTypedWord() {
        MainActivity main = Host.mainMenu();
        SectionListActivity sections = Host.open(main, main.findViewById(R.id.main_menu_lessons));
        sections.searchBox.setText("fri");
        WordSearchActivity search = Host.open(sections, sections.findViewById(R.id.section_list_search_btn));
        // Search lists all 220 words in strictly ascending order, so no word appears twice.
        assertEquals(220, search.adapter.getCount());
        for (int i = 1; i < 220; i++) {
            assertTrue(search.adapter.words.get(i - 1).word.compareTo(search.adapter.words.get(i).word) < 0);
        }
        // Typing "fri" in the section list selects the first word that starts with it.
        assertEquals("friend", search.adapter.words.get(search.adapter.selectedPosition).word);

        search.searchBox.setText("co");
        // Idles so the text change's posted work can select the word and scroll to it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("coherent", search.adapter.words.get(search.adapter.selectedPosition).word);
        // The list is scrolled so the selected word is the top row, which row 0 then opens.
        assertEquals(search.adapter.selectedPosition, search.listView.getFirstVisiblePosition());
        LessonActivity lesson = Host.open(search, row(search, 0).findViewById(R.id.word_list_item_row));
        assertEquals("coherent", lesson.lesson.wordText);
    }

    @Test
    public void searchMatchesNothingPastTheLastWordOrWithoutPrefix() {
        Host.mainMenu();
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("keyword", "zzz");
        WordSearchActivity search = Robolectric.buildActivity(WordSearchActivity.class, intent).setup().get();
        // "zzz" sorts past the last word, so nothing is selected (-1).
        assertEquals(-1, search.adapter.selectedPosition);
        search.searchBox.setText("hz");
        // No word starts with "hz", so nothing is selected, even though words sort after it.
        assertEquals(-1, search.adapter.selectedPosition);
        search.searchBox.setText("water");
        // An exact word selects itself.
        assertEquals("water", search.adapter.words.get(search.adapter.selectedPosition).word);
    }

    @Test
    public void aWordWithThreePartsKeepsThemAllInEveryList() {
        MainActivity main = Host.mainMenu();
        SQLiteDatabase db = DatabaseHelper.getInstance(main).getWritableDatabase();
        // Copies ferment's verb row as an adjective with hiddenRank one higher, so the word now
        // has three parts across its rows.
        db.execSQL("INSERT INTO tblVocabulary (wordText, rank, part, section, level, headRank, hiddenRank, audioPath, meaning)"
                + " SELECT wordText, rank, 'adj', section, level, headRank, hiddenRank + 1, audioPath, meaning"
                + " FROM tblVocabulary WHERE wordText = 'ferment' AND part = 'v'");
        // Bookmarked so that loadBookmarked returns it too.
        new WordDetails("ferment", null, false).setBookmark(main, true);
        for (List<WordItem> words : Arrays.asList(WordItem.loadAll(db), WordItem.loadBySection(db, 11), WordItem.loadBookmarked(db))) {
            WordItem ferment = words.stream().filter(w -> w.word.equals("ferment")).findFirst().get();
            // Each loader merges a word's rows into one item listing every part, with the added
            // one last.
            assertEquals("(n)(v)(adj)", ferment.getPartsText());
        }
    }

    /** Opens the first bookmark's lesson, unbookmarks it there and hands the result back. */
    private static LessonActivity unbookmarkFirst(BookmarkActivity bookmarks) {
        LessonActivity lesson = Host.open(bookmarks, row(bookmarks, 0).findViewById(R.id.word_list_item_row));
        shadowOf(lesson).clickMenuItem(R.id.favorite);
        // Robolectric does not deliver activity results between screens, so the lesson's result is
        // handed to the bookmark list here.
        shadowOf(bookmarks).receiveResult(lesson.getIntent(), Activity.RESULT_OK, shadowOf(lesson).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return lesson;
    }

    @Test
    public void bookmarksListNewestFirstAndDropAWordUnbookmarkedInItsLesson() {
        MainActivity main = Host.mainMenu();
        BookmarkActivity bookmarks = Host.open(main, main.findViewById(R.id.main_menu_bookmark));
        // The empty view shows before anything is bookmarked.
        assertEquals(View.VISIBLE, bookmarks.emptyView.getVisibility());
        for (String word : new String[] {"house", "water"}) {
            Intent intent = new Intent(main, LessonActivity.class).putExtra("word", word);
            // Tapping favorite in each lesson bookmarks its word; water is bookmarked last.
            shadowOf(Robolectric.buildActivity(LessonActivity.class, intent).setup().get())
                    .clickMenuItem(R.id.favorite);
        }

        bookmarks = Host.open(main, main.findViewById(R.id.main_menu_bookmark));
        // The newest bookmark comes first: water, then house.
        assertEquals("water", text(row(bookmarks, 0), R.id.word_list_item_word));
        assertEquals("house", text(row(bookmarks, 1), R.id.word_list_item_word));
        LessonActivity water = unbookmarkFirst(bookmarks);
        assertEquals("water", water.lesson.wordText);
        // After unbookmarking water, its lesson still links to the next bookmark, house.
        assertEquals("(Next) house >>", ((TextView) water.findViewById(R.id.lesson_next)).getText().toString());
        assertEquals("house", unbookmarkFirst(bookmarks).lesson.wordText);
        // Both words are now unbookmarked, so the list is empty and the empty view shows again.
        assertEquals(0, bookmarks.adapter.getCount());
        assertEquals(View.VISIBLE, bookmarks.emptyView.getVisibility());
    }
}
