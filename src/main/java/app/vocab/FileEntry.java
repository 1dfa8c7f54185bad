/*
 * Describes a downloadable book file read from tblFileName and works out where it is cached and
 * where it is downloaded from. Local paths are MD5 hex names inside an app-specific "cache"
 * folder, so any file name maps to a flat, filesystem-friendly name. The download URL is a base
 * URL passed through the shared TextReplacerHolder, with the file name and suffix appended.
 */
package app.vocab;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import app.config.TextReplacerHolder;
import app.lesson.DatabaseHelper;

public class FileEntry {

    public int id;
    public String bookName;
    public String fileName; // file name, for creating local path and download path
    public String fileSuffix; // for creating local path and download path

    //
    // static helpers and creator
    //

    static public String getCacheDir(Context context) {
        // Puts the cache under the app's external files directory and creates it on first use.
        String cacheDirPath = context.getExternalFilesDir(null) + "/cache";
        File cacheDir = new File(cacheDirPath);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDirPath;
    }

    // list the FileEntry rows of a book
    static public ArrayList<FileEntry> getBookFiles(Context context, int book) {
        SQLiteDatabase database = DatabaseHelper.getInstance(context).getReadableDatabase();

        ArrayList<FileEntry> files = new ArrayList<>();
        // Books are stored as text such as 'Book 3', so the number is wrapped into that form.
        String sql = "SELECT * FROM tblFileName WHERE Book = 'Book " + book + "'";
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                FileEntry file = FileEntry.fromCursor(cursor);
                files.add(file);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return files;
    }

    static public int countBookFiles(Context context, int book) {
        SQLiteDatabase database = DatabaseHelper.getInstance(context).getReadableDatabase();

        String sql = "SELECT COUNT(*) FROM tblFileName WHERE Book = 'Book " + book + "'";
        Cursor cursor = database.rawQuery(sql, null);
        int count = 0;
        // COUNT(*) returns a single row, so the loop reads it once. If no row comes back, 0 is
        // returned.
        if (cursor.moveToFirst()) {
            do {
                count = cursor.getInt(0);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return count;
    }

    static public String getCachePathFor(Context context, String fileName) {
        fileName = fileName.trim();
        // Trims the name and hashes it in the same way as getLocalPath, so passing fileName plus
        // fileSuffix gives the same path.
        return FileEntry.getCacheDir(context) + "/" + FileEntry.md5(fileName);
    }

    static public String md5(String origString) {
        String md5 = origString;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            md.update(md5.getBytes());
            byte[] digest = md.digest();

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // Adding 0x100 and dropping the first character pads each byte to two lowercase
                // hex digits. For example, 0x0a becomes "10a" and then "0a".
                sb.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
            }
            md5 = sb.toString();
        } catch (NoSuchAlgorithmException e) {
        }

        // If MD5 is unavailable, the input string is returned unchanged.
        return md5;
    }

    static public FileEntry fromCursor(Cursor cursor) {
        FileEntry entry = new FileEntry();

        // Reads columns by position, so it depends on tblFileName's column order under SELECT *.
        entry.id = cursor.getInt(0);
        entry.bookName = cursor.getString(1);
        entry.fileName = cursor.getString(2);
        entry.fileSuffix = cursor.getString(3);

        return entry;
    }

    public String getLocalPath(Context context) {
        // Trims the combined name, so spaces around the stored suffix do not change the hash.
        String fileName = (this.fileName + this.fileSuffix).trim();
        return FileEntry.getCacheDir(context) + "/" + FileEntry.md5(fileName);
    }

    public String getDownloadUrl() {
        // The base URL goes through replaceSafely with the holder's source and replacement texts,
        // and then the raw file name and suffix are appended.
        return TextReplacerHolder.getInstance().replaceSafely("https://www.wordstudy.example/apps/vocab", TextReplacerHolder.getInstance().sourceText, TextReplacerHolder.getInstance().replacementText) + fileName + fileSuffix;
    }
}
