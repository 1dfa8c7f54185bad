/*
 * Turns one full vocabulary row into a WordRecord: core fields, meaning, audio path and an
 * optional locale text. Usage/example pairs come from six numbered column pairs, collected in
 * order until the first pair with an empty or missing half.
 */
package app.vocab;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class WordRecord{

    public static class UsageExample {
        public String usage;
        public String example;

        public UsageExample(String usage, String example) {
            this.usage = usage;
            this.example = example;
        }
    }

    public String wordText;
    public int rank;
    public int section;
    public int level;
    public String part;
    public String audioPath;
    public String meaning;
    /**
     * Holds 0 to 6 pairs, always filled from usage1/example1 upward with no gaps.
     */
    public List<UsageExample> usageExamples;
    public String wordTextLocale;

    public static WordRecord fromCursor(Cursor cursor) {
        WordRecord record = new WordRecord();
        record.wordText = cursor.getString(cursor.getColumnIndex("wordText"));
        record.rank = cursor.getInt(cursor.getColumnIndex("rank"));
        record.section = cursor.getInt(cursor.getColumnIndex("section"));
        record.level = cursor.getInt(cursor.getColumnIndex("level"));
        record.part = cursor.getString(cursor.getColumnIndex("part"));
        record.audioPath = cursor.getString(cursor.getColumnIndex("audioPath"));
        record.meaning = cursor.getString(cursor.getColumnIndex("meaning"));

        ArrayList<UsageExample> usageExamples = new ArrayList<>();
        // The two arrays are indexed together, so usage3 pairs with example3; both need the same
        // length.
        String[] usageColNames = new String[]{"usage1", "usage2", "usage3", "usage4", "usage5", "usage6"};
        String[] exampleColNames = new String[]{"example1", "example2", "example3", "example4", "example5", "example6"};
        // stops at the first incomplete usage/example pair
        for(int i = 0;i < usageColNames.length;i++) {
            // Example: if usage3 is empty, pairs 1 and 2 are kept and columns 4 to 6 are never
            // read, even if they hold text.
            if (!addUsageExample(usageExamples,
                    cursor.getString(cursor.getColumnIndex(usageColNames[i])),
                    cursor.getString(cursor.getColumnIndex(exampleColNames[i])))) break;
        }
        record.usageExamples = usageExamples;

        int index = cursor.getColumnIndex("wordTextLocale");
        // Checked with isNull so a NULL column gives a null locale field.
        record.wordTextLocale = cursor.isNull(index) ? null : cursor.getString(index);

        return record;
    }

    /**
     * Adds the pair only when both strings are non-null and non-empty. The false result is what
     * ends fromCursor's loop.
     */
    public static boolean addUsageExample(ArrayList<UsageExample> usageExamples, String usage, String example) {
        if (usage == null || usage.length() == 0 ||
            example == null || example.length() == 0)
            return false;
        usageExamples.add(new UsageExample(usage, example));
        return true;
    }

}
