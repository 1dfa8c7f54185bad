/*
 * Loads everything shown for one word and keeps its bookmark state in sync. loadWord reads all
 * tblVocabulary rows for the word, adding a translation column chosen by getLocaleColumn, and then
 * reads the bookmark timestamp from the user schema. setBookmark writes that timestamp back and
 * asks for a backup. A timestamp greater than zero means bookmarked.
 */
package app.vocab;

import android.app.backup.BackupManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.lesson.DatabaseHelper;

public class WordDetails {

    public String wordText;
    public List<WordRecord> entries;
    public boolean bookmarked;

    /**
     * entries holds one record per matching tblVocabulary row, in hiddenRank order.
     */
    public WordDetails(String wordText, List<WordRecord> entries, boolean bookmarked) {
        this.wordText = wordText;
        this.entries = entries;
        this.bookmarked = bookmarked;
    }

    public void setBookmark(Context context, boolean set) {
        bookmarked = set;
        SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();
        // INSERT OR REPLACE keeps one row per word. Clearing the bookmark stores 0 instead of
        // deleting the row, and loadWord reads 0 as not bookmarked.
        String sql =
                "INSERT OR REPLACE INTO user.tblBookmark (wordText, bookmarkTimeStamp) "
                        + " values (?, "
                        + (set ? System.currentTimeMillis() : 0)
                        + "); ";
        database.execSQL(sql, new Object[] { String.valueOf(wordText) });

        BackupManager backupManager = new BackupManager(context.getApplicationContext());
        backupManager.dataChanged();
    }

    /**
     * Caches the last device language and the column chosen for it, so the chain below runs only
     * when the language changes.
     */
    public static String locale, wordLocale;

    public static String getLocaleColumn() {
        String lang = Locale.getDefault().getLanguage();
        if(locale != null && locale.equals(lang) && wordLocale != null) {
            return wordLocale;
        }

        locale = lang;
        if ("fr".equals(lang)) {
            wordLocale = "wordFR";
        } else if("ko".equals(lang)) {
            wordLocale = "wordKO";
        } else if("ar".equals(lang)) {
            wordLocale = "wordAR";
        } else if("bn".equals(lang)) {
            wordLocale = "wordBN";
        } else if("hi".equals(lang)) {
            wordLocale = "wordHI";
        } else if("ta".equals(lang)) {
            wordLocale = "wordTA";
        } else if("zh".equals(lang)) {
            wordLocale = "wordCN";
        } else if("de".equals(lang)) {
            wordLocale = "wordDE";
        } else if("iw".equals(lang) || "he".equals(lang)) {
            wordLocale = "wordIL";
        } else if("in".equals(lang) || "id".equals(lang)) {
            wordLocale = "wordID";
        } else if("it".equals(lang)) {
            wordLocale = "wordIT";
        } else if("ja".equals(lang)) {
            wordLocale = "wordJA";
        } else if("pl".equals(lang)) {
            wordLocale = "wordPL";
        } else if("pt".equals(lang)) {
            wordLocale = "wordPT";
        } else if("ru".equals(lang)) {
            wordLocale = "wordRU";
        } else if("es".equals(lang)) {
            wordLocale = "wordES";
        } else if("th".equals(lang)) {
            wordLocale = "wordTH";
        } else if("tr".equals(lang)) {
            wordLocale = "wordTR";
        } else if("vi".equals(lang)) {
            wordLocale = "wordVI";
        } else {
            // Inserted as the SQL literal NULL, so unsupported languages get a null
            // wordTextLocale.
            wordLocale = "NULL";
        }

        return wordLocale;
    }

    public static WordDetails loadWord(SQLiteDatabase database, String wordText) {
        String localeColumn = getLocaleColumn();

        List<WordRecord> entries = new ArrayList<WordRecord>();
        String sql = ""
                + "SELECT wordText, rank, section, level, part, audioPath, meaning, "
                + " usage1, example1, usage2, example2, usage3, example3, usage4, example4, usage5, example5, usage6, example6, "
                + localeColumn + " wordTextLocale "
                + " FROM tblVocabulary "
                + " WHERE wordText=? "
                + " ORDER BY hiddenRank ASC";
        Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(wordText) });
        if (cursor.moveToFirst()) {
            do {
                WordRecord entry = WordRecord.fromCursor(cursor);
                entries.add(entry);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // A word with no bookmark row counts as not bookmarked.
        boolean bookmarked = false;
        sql = ""
                + "SELECT bookmarkTimeStamp FROM user.tblBookmark"
                + " WHERE wordText=? ";
        cursor = database.rawQuery(sql, new String[] { String.valueOf(wordText) });
        if (cursor.moveToFirst()) {
            int index = cursor.getColumnIndex("bookmarkTimeStamp");
            bookmarked = cursor.getLong(index) > 0;
        }
        cursor.close();

        return new WordDetails(wordText, entries, bookmarked);
    }
}
