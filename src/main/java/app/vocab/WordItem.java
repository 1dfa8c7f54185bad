/*
 * Loads vocabulary entries from tblVocabulary, alone or joined with user.tblBookmark, into
 * WordItem lists and single items. Each list loader walks a cursor and merges consecutive rows
 * with the same wordText into one item whose parts list gathers every row's part. The navigation
 * methods step by rank within a section, or by bookmark time among bookmarked words. fromCursor
 * reads columns by name, which is why every query aliases its columns to wordText, rank, part,
 * section, level and indexInLevel.
 */
package app.vocab;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class WordItem implements Comparable<String>, Comparator<String> {
    public String word;
    public int rank;
    /**
     * One entry per merged row, in query order; fromCursor always starts it with exactly one part.
     */
    public List<String> parts;
    public int section;
    public int level;
    /**
     * Computed in SQL as rank minus headRank, e.g. rank 57 with headRank 50 gives 7.
     */
    public int indexInLevel;

    /**
     * Lists only words with a bookmark time above 0, newest first, with ties ordered by
     * hiddenRank. Merging joins only rows that come out next to each other, so it relies on this
     * ORDER BY keeping a word's rows together.
     */
    public static List<WordItem> loadBookmarked(SQLiteDatabase db) {
        List<WordItem> wordItems = new ArrayList<>();
        String cmd = "SELECT " +
                "W.wordText, " +
                "W.rank, " +
                "W.part, " +
                "W.section, " +
                "W.level, " +
                "W.rank-W.headRank indexInLevel " +
                "FROM tblVocabulary W, user.tblBookmark U " +
                " WHERE U.bookmarkTimeStamp>0 AND W.wordText=U.wordText " +
                " ORDER BY U.bookmarkTimeStamp DESC, hiddenRank ASC";
        Cursor cursor = db.rawQuery(cmd, null);
        boolean wordEquals;
        WordItem previousWordItem = null;
        WordItem curWordItem;
        if (cursor.moveToFirst()) {
            do {
                curWordItem = WordItem.fromCursor(cursor);
                // consecutive rows of the same word are merged into one item with several parts
                wordEquals = (previousWordItem != null) &&
                        previousWordItem.word.equals(curWordItem.word);
                if (!wordEquals)
                    wordItems.add(curWordItem);
                else
                    previousWordItem.parts.add(curWordItem.getPart());
                // Advances only to a new item, so a third row of the same word is added to the
                // same first item.
                if (!wordEquals)
                    previousWordItem = curWordItem;
            } while (cursor.moveToNext());
        }
        cursor.close();

        return wordItems;
    }

    /**
     * Sorted by lower(wordText), so order ignores case. The merge test uses equals, so "Word" and
     * "word" stay separate items.
     */
    public static List<WordItem> loadAll(SQLiteDatabase db) {
        List<WordItem> wordItems = new ArrayList<>();
        try {
            String cmd = "SELECT " +
                    "wordText, " +
                    "rank, " +
                    "part, " +
                    "section, " +
                    "level, " +
                    "rank-headRank indexInLevel " +
                    "FROM tblVocabulary " +
                    " ORDER BY lower(wordText) ASC";
            Cursor cursor = db.rawQuery(cmd, null);
            boolean wordEquals;
            WordItem previousWordItem = null;
            WordItem curWordItem;
            if (cursor.moveToFirst()) {
                do {
                    curWordItem = WordItem.fromCursor(cursor);
                    wordEquals = (previousWordItem != null) &&
                            previousWordItem.word.equals(curWordItem.word);
                    if (!wordEquals)
                        wordItems.add(curWordItem);
                    else
                        previousWordItem.parts.add(curWordItem.getPart());
                    if (!wordEquals)
                        previousWordItem = curWordItem;
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {

        }
        return wordItems;
    }

    /**
     * Same merge as loadAll, limited to one section and ordered by hiddenRank.
     */
    public static List<WordItem> loadBySection(SQLiteDatabase db, int section) {
        List<WordItem> wordItems = new ArrayList<>();
        try {
            String cmd = "SELECT " +
                    "wordText, " +
                    "rank, " +
                    "part, " +
                    "section, " +
                    "level, " +
                    "rank-headRank indexInLevel " +
                    "FROM tblVocabulary " +
                    " WHERE section=" + section +
                    " ORDER BY hiddenRank ASC";
            Cursor cursor = db.rawQuery(cmd, null);
            boolean wordEquals;
            WordItem previousWordItem = null;
            WordItem curWordItem;
            if (cursor.moveToFirst()) {
                do {
                    curWordItem = WordItem.fromCursor(cursor);
                    wordEquals = (previousWordItem != null) &&
                            previousWordItem.word.equals(curWordItem.word);
                    if (!wordEquals)
                        wordItems.add(curWordItem);
                    else
                        previousWordItem.parts.add(curWordItem.getPart());
                    if (!wordEquals)
                        previousWordItem = curWordItem;
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {

        }
        return wordItems;
    }


    /**
     * The subquery finds the given word's rank and section. The outer query takes the row with
     * rank one higher in that section. Returns null at the end of a section or for an unknown
     * word. LIMIT 1 keeps only one row, so the item carries a single part.
     */
    public static WordItem getNextWord(SQLiteDatabase db, String word) {
        WordItem w = null;
        String cmd = "SELECT " +
                "W.wordText wordText, " +
                "W.rank rank, " +
                "W.part part, " +
                "W.section section, " +
                "W.level level, " +
                "W.rank-W.headRank indexInLevel " +
                " FROM tblVocabulary W, (SELECT rank, section FROM tblVocabulary" +
                " WHERE wordText=?) C " +
                " WHERE W.rank=C.rank+1 AND W.section=C.section " +
                " LIMIT 1";
        Cursor cursor = db.rawQuery(cmd, new String[]{String.valueOf(word)});
        if (cursor.moveToFirst()) {
            w = fromCursor(cursor);
        }
        cursor.close();

        return w;
    }

    /**
     * Returns the bookmark made just before the given word's: the strict less-than and DESC order
     * pick the newest older timestamp. That is the item after this word in loadBookmarked's list.
     * Returns null if the word has no bookmark row or nothing older exists.
     */
    public static WordItem getPreviousBookmarked(SQLiteDatabase db, String word) {
        WordItem w = null;
        String cmd = "SELECT " +
                "W.wordText wordText, " +
                "W.rank rank, " +
                "W.part part, " +
                "W.section section, " +
                "W.level level, " +
                "W.rank-W.headRank indexInLevel " +
                " FROM tblVocabulary W, user.tblBookmark U, " +
                "(SELECT bookmarkTimeStamp" +
                " FROM user.tblBookmark" +
                " WHERE wordText=?) C " +
                " WHERE U.bookmarkTimeStamp>0 AND " +
                "W.wordText=U.wordText AND " +
                "U.bookmarkTimeStamp<C.bookmarkTimeStamp" +
                " AND W.wordText!=? " +
                " ORDER BY U.bookmarkTimeStamp DESC, " +
                "hiddenRank ASC LIMIT 1";
        Cursor cursor = db.rawQuery(cmd, new String[]{String.valueOf(word), String.valueOf(word)});
        if (cursor.moveToFirst()) {
            w = fromCursor(cursor);
        }
        cursor.close();

        return w;
    }
    /**
     * Mirror of getNextWord, matching rank one lower in the same section; null at a section's
     * start.
     */
    public static WordItem getPreviousWord(SQLiteDatabase db, String word) {
        WordItem w = null;
        String cmd = "SELECT " +
                "W.wordText wordText, " +
                "W.rank rank, " +
                "W.part part, " +
                "W.section section, " +
                "W.level level, " +
                "W.rank-W.headRank indexInLevel " +
                " FROM tblVocabulary W, (SELECT rank, section FROM tblVocabulary" +
                " WHERE wordText=?) C " +
                " WHERE W.rank=C.rank-1 AND W.section=C.section " +
                " LIMIT 1";
        Cursor cursor = db.rawQuery(cmd, new String[]{String.valueOf(word)});
        if (cursor.moveToFirst()) {
            w = fromCursor(cursor);
        }
        cursor.close();

        return w;
    }
    /**
     * Returns the bookmark made just after the given word's, which is the item before it in
     * loadBookmarked's list. Because the comparison is strict, words with the same timestamp are
     * skipped. Returns null when nothing is newer.
     */
    public static WordItem getNextBookmarked(SQLiteDatabase db, String word) {
        WordItem w = null;
        String cmd = "SELECT " +
                "W.wordText wordText, " +
                "W.rank rank, " +
                "W.part part, " +
                "W.section section, " +
                "W.level level, " +
                "W.rank-W.headRank indexInLevel " +
                " FROM tblVocabulary W, user.tblBookmark U, " +
                "(SELECT bookmarkTimeStamp" +
                " FROM user.tblBookmark" +
                " WHERE wordText=?) C " +
                " WHERE U.bookmarkTimeStamp>0 AND " +
                "W.wordText=U.wordText AND " +
                "U.bookmarkTimeStamp>C.bookmarkTimeStamp" +
                " AND W.wordText!=? " +
                " ORDER BY U.bookmarkTimeStamp ASC, hiddenRank DESC LIMIT 1";


        Cursor cursor = db.rawQuery(cmd, new String[]{String.valueOf(word), String.valueOf(word)});
        if (cursor.moveToFirst()) {
            w = fromCursor(cursor);
        }
        cursor.close();

        return w;
    }

    /**
     * Builds one item from the cursor's current row; the cursor must expose all six aliased
     * columns.
     */
    public static WordItem fromCursor(Cursor cursor) {
        WordItem w = new WordItem();
        w.word = cursor.getString(cursor.getColumnIndex("wordText"));
        w.rank = cursor.getInt(cursor.getColumnIndex("rank"));
        w.parts = new ArrayList<>();
        w.parts.add(cursor.getString(cursor.getColumnIndex("part")));
        w.section = cursor.getInt(cursor.getColumnIndex("section"));
        w.level = cursor.getInt(cursor.getColumnIndex("level"));
        w.indexInLevel = cursor.getInt(cursor.getColumnIndex("indexInLevel"));
        return w;
    }

    /**
     * Ignores this item and compares the two strings lexicographically.
     */
    @Override
    public int compare(String o1, String o2) {
        return o1.compareTo(o2);
    }

    /**
     * Compares this item's word to a plain string, e.g. "apple" against "banana" gives a negative
     * result.
     */
    @Override
    public int compareTo(String other) {
        return word.compareTo(other);
    }

    public boolean isAvailable() {
        return true;
    }

    public String getPart() {
        // The first merged part, or null when there are none.
        return (parts == null || parts.size() == 0) ? null : parts.get(0);
    }

    /**
     * Wraps each part in parentheses with no separator, e.g. ["noun", "verb"] becomes
     * "(noun)(verb)". Returns null for no parts.
     */
    public String getPartsText() {
        if(parts == null || parts.size() == 0)
            return null;
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append("(");
            sb.append(part);
            sb.append(")");
        }
        return sb.toString();
    }
}
