package app.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public class AudioFileStatus {
    public static String tag = "a";
    /**
     * A file counts as downloaded when its size matches the saved one. An empty existing file also
     * counts as downloaded. With no saved size the expected value is 0, so only an empty file
     * matches.
     */
    public static boolean isDownloaded(Context context, String audioFileAbsolutePath) {
        SharedPreferences prefs = context.getSharedPreferences("AudioDownloader", Context.MODE_PRIVATE);
        long expectedSize = prefs.getLong(audioFileAbsolutePath, 0);
        File file = new File(audioFileAbsolutePath);
        return file.exists() && (file.length() == expectedSize || file.length() == 0);
    }

    /**
     * Reads the same preferences as isDownloaded; true only for a stored size above 0.
     */
    public static boolean hasSavedSize(Context context, String audioFileAbsolutePath) {
        SharedPreferences prefs = context.getSharedPreferences("AudioDownloader", Context.MODE_PRIVATE);
        long expectedSize = prefs.getLong(audioFileAbsolutePath, 0);
        return expectedSize > 0;
    }
}
