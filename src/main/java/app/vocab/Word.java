/*
 * Reads vocabulary rows into Word objects for building quizzes. The two queries differ only in
 * taking one section or all earlier sections. Both limit rows by level and, optionally,
 * hiddenRank, and both return rows in ascending hiddenRank order.
 */
package app.vocab;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class Word {
    public int rank;
    public String wordText;
    public String meaning;

    public static List<Word> queryWords(SQLiteDatabase database, int section, int level, int hiddenRank) {
        String sql;
        // A hiddenRank of zero or less removes the hiddenRank limit, so every word in the section
        // at or below the level is returned.
        if (hiddenRank > 0) {
            sql = "SELECT rank, wordText, meaning FROM tblVocabulary "
                    + " WHERE section=" + section + " AND level<=" + level
                    + " AND hiddenRank<=" + hiddenRank
                    + " ORDER BY hiddenRank ASC";
        } else {
            sql = "SELECT rank, wordText, meaning FROM tblVocabulary "
                    + " WHERE section=" + section + " AND level<=" + level
                    + " ORDER BY hiddenRank ASC";
        }

        Cursor cursor = database.rawQuery(sql, null);
        List<Word> words = new ArrayList<Word>();
        // An empty result returns an empty list, never null.
        if (cursor.moveToFirst()) {
            do {
                Word word = Word.fromCursor(cursor);
                words.add(word);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return words;
    }

    // get words from the sections before the given one
    public static List<Word> queryWordsBefore(SQLiteDatabase database, int section, int level, int hiddenRank) {
        String sql;
        if (hiddenRank > 0) {
            sql = "SELECT rank, wordText, meaning FROM tblVocabulary "
                   + " WHERE section<" + section + " AND level<=" + level
                   + " AND hiddenRank<=" + hiddenRank
                   + " ORDER BY hiddenRank ASC";
        } else {
            sql = "SELECT rank, wordText, meaning FROM tblVocabulary "
                    + " WHERE section<" + section + " AND level<=" + level
                    + " ORDER BY hiddenRank ASC";
        }

        Cursor cursor = database.rawQuery(sql, null);
        List<Word> words = new ArrayList<Word>();
        if (cursor.moveToFirst()) {
            do {
                Word word = Word.fromCursor(cursor);
                words.add(word);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return words;
    }

    /**
     * Looks up columns by name, so the SELECT order does not matter. All three columns must be
     * present, because a missing one gives index -1.
     */
    public static Word fromCursor(Cursor cursor) {
        Word word = new Word();

        int index = cursor.getColumnIndex("rank");
        word.rank = cursor.getInt(index);

        index = cursor.getColumnIndex("wordText");
        word.wordText = cursor.getString(index);

        index = cursor.getColumnIndex("meaning");
        word.meaning = cursor.getString(index);

        return word;
    }
}
