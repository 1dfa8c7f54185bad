/*
 * Sets up the HTTP response cache and the http.agent property at launch, keeps static references
 * to the application, and runs a queue of book audio downloads that survives restarts. Book ids
 * added by enqueueDownload are stored in the DownloadSeq preferences, so loadDownloadQueue can
 * restore them and onCreate can resume. DownloadTask works on the head of the queue and fetches
 * that book's files in order. The number of finished files is saved in CurrentDownloadCount, so a
 * later run resumes at that index, and each saved file's byte size goes to AudioDownloader. A
 * finished book is marked offline and dequeued, and the next book gets a new task; a null result
 * that is not a cancel starts a new task for the same book.
 */
package com.ralvivex.englishvocab.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;

import app.config.AudioFileStatus;
import app.vocab.core.lifecycle.ActivityTracker;
import app.vocab.FileEntry;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;

public class EnglishVocabApp extends Application {
    public static EnglishVocabApp instance = null;
    public static Context appContext = null;
    /**
     * Book ids waiting for download, head first; saveDownloadQueue mirrors them to the DownloadSeq
     * preferences.
     */
    public ArrayList<Integer> downloadQueue = new ArrayList<>();
    /**
     * The task being tracked, or null when none is; startDownloadTask checks it before starting
     * another.
     */
    public DownloadTask downloadTask = null;
    /**
     * Files finished for the head book; onProgressUpdate divides it by totalDownloads.
     */
    public int downloadedCount = 0;
    public static boolean trimmedMemory = false;
    public final String logTag = "WordsmithApplication";
    public Activity currentActivity = null;
    public FirebaseAnalytics analytics = null;
    /**
     * Not assigned in this class; while it is null, every download UI callback below is skipped.
     */
    public SettingActivity settingActivity = null;
    public static ActivityTracker lifecycleCallbacks = null;
    public int totalDownloads = 0;

    /**
     * Downloads each file of the book at the head of downloadQueue, one at a time, on the thread
     * pool; onPreExecute, onProgressUpdate, onPostExecute and onCancelled run on the main thread.
     */
    public class DownloadTask extends AsyncTask<String, Integer, String> {
        public DownloadTask() {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // With a network, this resets the settings progress and sets a provisional total from
            // FileEntry.countBookFiles. With an empty queue it sets 1 of 1, so the progress ratio
            // reads 1 and never divides by zero.
            if (EnglishVocabApp.this.isNetworkAvailable()) {
                if (EnglishVocabApp.this.settingActivity != null) {
                    EnglishVocabApp.this.settingActivity.resetDownloadProgress();
                }
                if (EnglishVocabApp.this.downloadQueue.size() > 0) {
                    int downloadBook = EnglishVocabApp.this.downloadQueue.get(0);
                    EnglishVocabApp.this.totalDownloads = FileEntry.countBookFiles(EnglishVocabApp.this.getApplicationContext(), downloadBook);
                    EnglishVocabApp.this.downloadedCount = 0;
                } else {
                    EnglishVocabApp.this.totalDownloads = 1;
                    EnglishVocabApp.this.downloadedCount = 1;
                }
            }
        }

        @Override
        public String doInBackground(String... sUrl) {
            try {
                if (EnglishVocabApp.this.isNetworkAvailable()) {
                    if (EnglishVocabApp.this.downloadQueue.size() > 0) {
                        int bookId = EnglishVocabApp.this.downloadQueue.get(0);
                        // The saved count is the index of the first unfinished file. For example,
                        // a stored 3 with 10 files starts at bookFiles[3] and counts 3 of 10 as
                        // done.
                        SharedPreferences countPrefs = EnglishVocabApp.this.getApplicationContext().getSharedPreferences("CurrentDownloadCount", Context.MODE_PRIVATE);
                        int downloadCount = countPrefs.getInt("DownloadCount", 0);
                        ArrayList<FileEntry> bookFiles = FileEntry.getBookFiles(EnglishVocabApp.this.getApplicationContext(), bookId);
                        EnglishVocabApp.this.totalDownloads = bookFiles.size();
                        EnglishVocabApp.this.downloadedCount = downloadCount;
                        int index = downloadCount;
                        while (index < bookFiles.size()) {
                            FileEntry entry = bookFiles.get(index);
                            // A file that AudioFileStatus reports as having a saved size is
                            // counted as done without downloading it again.
                            if (AudioFileStatus.hasSavedSize(EnglishVocabApp.this.getApplicationContext(), entry.getLocalPath(EnglishVocabApp.this.getApplicationContext()))) {
                                EnglishVocabApp.this.downloadedCount++;
                                SharedPreferences.Editor countVolumeEditor = countPrefs.edit();
                                countVolumeEditor.putInt("DownloadCount", EnglishVocabApp.this.downloadedCount);
                                countVolumeEditor.apply();
                                countVolumeEditor.commit();
                            } else {
                                String downUrl = entry.getDownloadUrl();
                                // One failed file ends the run with null; the count saved so far
                                // lets the next attempt resume at this file.
                                if (!downloadFile(downUrl, entry.getLocalPath(EnglishVocabApp.this.getApplicationContext()))) {
                                    return null;
                                }
                                EnglishVocabApp.this.downloadedCount++;
                                SharedPreferences.Editor editcountVolume = countPrefs.edit();
                                editcountVolume.putInt("DownloadCount", EnglishVocabApp.this.downloadedCount);
                                editcountVolume.apply();
                                editcountVolume.commit();
                                // Progress is published only after a real download, not for
                                // skipped files.
                                publishProgress(EnglishVocabApp.this.downloadedCount);
                            }
                            index++;
                        }
                        // Reached only after every file from the saved index to the end is done;
                        // onPostExecute treats any non-null result as success.
                        return "Success";
                    }
                    return null;
                }
                // With no network, the exception thrown here is caught below, so the run returns
                // null like any other failure.
                throw new IOException();
            } catch (CancellationException e) {
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Streams the URL to the path in 4096-byte chunks and checks for cancellation before
         * writing each one. Only a complete copy records its byte count in AudioDownloader, keyed
         * by the path, and returns true. A non-200 reply, an I/O error or a cancellation returns
         * false.
         */
        public final boolean downloadFile(String urlStr, String destFilePath) {
            try {
                URL url = new URL(urlStr);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // 2000 ms for the connect; a read that stalls for 10 s fails the file.
                conn.setConnectTimeout(2000);
                conn.setReadTimeout(10 * 1000);
                conn.connect();
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException();
                }
                File file = new File(destFilePath);
                InputStream input = conn.getInputStream();
                // Opening the output truncates any partial file left by an earlier attempt at this
                // path.
                OutputStream output = new FileOutputStream(file);
                byte[] buffer = new byte[4096];
                long totalBytes = 0;
                while (true) {
                    int count = input.read(buffer);
                    if (count != -1) {
                        if (!isCancelled()) {
                            totalBytes += count;
                            output.write(buffer, 0, count);
                        } else {
                            throw new CancellationException();
                        }
                    } else {
                        output.flush();
                        output.close();
                        input.close();
                        SharedPreferences audioDownloaderPrefs = EnglishVocabApp.this.getApplicationContext().getSharedPreferences("AudioDownloader", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = audioDownloaderPrefs.edit();
                        edit.putLong(destFilePath, totalBytes);
                        edit.apply();
                        return true;
                    }
                }
            } catch (CancellationException e) {
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        public void onPostExecute(String result) {
            // Runs on the main thread after doInBackground, and the download window is hidden
            // whatever the result.
            SettingActivity settingActivity = EnglishVocabApp.this.settingActivity;
            if (settingActivity != null) {
                settingActivity.hideDownloadWindow();
            }
            if (result == null) {
                // A null result that is not a cancel immediately starts a fresh task for the same
                // head book.
                if (!isCancelled()) {
                    EnglishVocabApp.this.downloadTask = new DownloadTask();
                    EnglishVocabApp.this.downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    return;
                }
            } else {
                // On success the book gets the flag "OfflineMode" + id = 1, and the resume count
                // is reset to 0 so the next book starts from its first file.
                Integer bookId = EnglishVocabApp.this.downloadQueue.get(0);
                SharedPreferences audioDownloaderPrefs = EnglishVocabApp.this.getApplicationContext().getSharedPreferences("AudioDownloader", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = audioDownloaderPrefs.edit();
                edit.putInt("OfflineMode" + bookId, 1);
                edit.apply();
                edit.commit();
                SharedPreferences countPrefs = EnglishVocabApp.this.getApplicationContext().getSharedPreferences("CurrentDownloadCount", Context.MODE_PRIVATE);
                SharedPreferences.Editor editcountVolume = countPrefs.edit();
                editcountVolume.putInt("DownloadCount", 0);
                editcountVolume.apply();
                editcountVolume.commit();
                // The book is dequeued only after its flags are saved; then the next queued book,
                // if there is one, gets its own task.
                EnglishVocabApp.this.dequeueDownload();
                if (settingActivity != null) {
                    settingActivity.setBookOfflineIcon(bookId, true);
                }
                if (EnglishVocabApp.this.downloadQueue.size() > 0) {
                    EnglishVocabApp.this.downloadTask = new DownloadTask();
                    EnglishVocabApp.this.downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    return;
                }
            }
            // downloadTask is cleared only when nothing more will run, so startDownloadTask can
            // start a new one later.
            EnglishVocabApp.this.downloadTask = null;
        }

        @Override
        public void onCancelled(String result) {
            SettingActivity settingActivity = EnglishVocabApp.this.settingActivity;
            if (settingActivity != null) {
                settingActivity.hideDownloadWindow();
            }
            EnglishVocabApp.this.downloadTask = null;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            SettingActivity settingActivity = EnglishVocabApp.this.settingActivity;
            if (settingActivity != null) {
                settingActivity.showDownloadProgress((float) EnglishVocabApp.this.downloadedCount / EnglishVocabApp.this.totalDownloads);
            }
        }
    }

    /**
     * Appends the id and saves the queue at once; this does not start the task.
     */
    public void enqueueDownload(int volume) {
        this.downloadQueue.add(volume);
        saveDownloadQueue();
    }

    public Activity getCurrentActivity() {
        return this.currentActivity;
    }

    /**
     * Creates the analytics instance on first use; synchronized, so two threads cannot both create
     * it.
     */
    public synchronized FirebaseAnalytics getAnalytics() {
        if (this.analytics == null) {
            this.analytics = FirebaseAnalytics.getInstance(this);
        }
        return this.analytics;
    }

    /**
     * Returns false when the connectivity service or the active network is missing, or when the
     * network is not connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conMgr != null ? conMgr.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public EnglishVocabApp() {
    }

    /**
     * Rebuilds the queue from downloadSeqCount and the keys downloadSeq0 to downloadSeq(n-1)
     * written by saveDownloadQueue; a missing entry reads as 0.
     */
    public void loadDownloadQueue() {
        this.downloadQueue = new ArrayList<>();
        int downloadCount = getApplicationContext().getSharedPreferences("DownloadSeq", Context.MODE_PRIVATE).getInt("downloadSeqCount", 0);
        this.downloadQueue.clear();
        for (int i = 0; i < downloadCount; i++) {
            int downloadSeq = getApplicationContext().getSharedPreferences("DownloadSeq", Context.MODE_PRIVATE).getInt("downloadSeq" + i, 0);
            this.downloadQueue.add(downloadSeq);
        }
    }

    /**
     * Requires a non-empty queue, since ArrayList.remove(0) throws otherwise; only the finished
     * head is removed.
     */
    public void dequeueDownload() {
        this.downloadQueue.remove(0);
        saveDownloadQueue();
    }

    /**
     * Writes the count first, then one key per position. Keys past a smaller new count remain
     * stored, but loadDownloadQueue reads only up to the count.
     */
    public void saveDownloadQueue() {
        SharedPreferences downloadQueuePref = getApplicationContext().getSharedPreferences("DownloadSeq", Context.MODE_PRIVATE);
        SharedPreferences.Editor downloadQueueEdit = downloadQueuePref.edit();
        int downloadCount = this.downloadQueue.size();
        downloadQueueEdit.putInt("downloadSeqCount", downloadCount);
        downloadQueueEdit.apply();
        downloadQueueEdit.commit();
        for (int i = 0; i < downloadCount; i++) {
            SharedPreferences.Editor entryEdit = downloadQueuePref.edit();
            entryEdit.putInt("downloadSeq" + i, this.downloadQueue.get(i));
            entryEdit.apply();
            entryEdit.commit();
        }
    }

    public void setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
    }

    /**
     * Starts a task only when none is tracked or the tracked one was cancelled, so repeated calls
     * while a task runs do nothing.
     */
    public void startDownloadTask() {
        if (this.downloadTask == null || this.downloadTask.isCancelled()) {
            this.downloadTask = new DownloadTask();
            this.downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Installs the HTTP response cache before super.onCreate, then records the static references,
     * replaces the main thread policy, extends http.agent and resumes any saved download queue.
     */
    @Override
    public void onCreate() {
        File cacheDir = null;
        lifecycleCallbacks = new ActivityTracker(this);
        int sdk = Build.VERSION.SDK_INT;
        // Prefers the external cache directory and falls back to internal storage when that
        // returns null.
        if (sdk >= Build.VERSION_CODES.FROYO) {
            cacheDir = getExternalCacheDir();
        }
        if (cacheDir == null) {
            cacheDir = getCacheDir();
        }
        File httpCacheDir = new File(cacheDir, "cache");
        // Older platforms, or a failed platform install, fall back to the bundled cache
        boolean tryResponseCache = sdk <= Build.VERSION_CODES.JELLY_BEAN;
        if (!tryResponseCache) {
            try {
                // Looks up the platform HttpResponseCache by reflection and installs it with a
                // byte cap of 12582912. Any failure switches to the bundled app.http.cache class
                // with the same directory and cap.
                Class<?> httpResponseCache = Class.forName("android.net.http.HttpResponseCache");
                Method install = httpResponseCache.getMethod("install", File.class, Long.TYPE);
                install.invoke(null, httpCacheDir, 12582912L);
            } catch (Throwable e) {
                tryResponseCache = true;
            }
        }
        if (tryResponseCache) {
            try {
                app.http.cache.HttpResponseCache.install(httpCacheDir, 12582912L);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        registerActivityLifecycleCallbacks(lifecycleCallbacks);
        super.onCreate();
        instance = this;
        appContext = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            try {
                // Replaces the main thread's policy with one that permits all operations; any
                // error while doing so is ignored.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().penaltyLog().build();
                StrictMode.setThreadPolicy(policy);
            } catch (Throwable th) {
            }
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
        // Adds the label (com.example.wordsmith followed directly by the version name, or alone if
        // the lookup fails) to the agent. An agent "X (Y)" becomes "X (Y; label)", an agent "X"
        // becomes "X (label)", and a missing agent becomes "label Android".
        String sAgent = System.getProperty("http.agent");
        String pkgName = "com.example.wordsmith";
        try {
            String pkgVer = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionName;
            pkgName = "com.example.wordsmith" + pkgVer;
        } catch (Throwable th) {
        }
        if (sAgent != null) {
            if (sAgent.endsWith(")")) {
                sAgent = sAgent.substring(0, sAgent.length() - 1) + "; " + pkgName + ")";
            } else {
                sAgent = sAgent + " (" + pkgName + ")";
            }
        } else {
            sAgent = pkgName + " Android";
        }
        System.setProperty("http.agent", sAgent);
        // Loads the AsyncTask class now, on the main thread during startup; any failure is
        // ignored.
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable th) {
        }
        // Restores the saved queue and starts downloading if any book is waiting; the count in
        // CurrentDownloadCount lets the task skip files already finished.
        loadDownloadQueue();
        if (this.downloadQueue.size() > 0) {
            startDownloadTask();
        }
    }

    @Override
    public void onTerminate() {
        unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Raised when the app's UI is no longer visible.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            trimmedMemory = true;
        }
    }
}
